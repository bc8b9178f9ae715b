/*
 * Maps numeric error codes in JSON replies to localized message strings and builds error JSON in
 * the same shape. A reply carries its code under "error_code"; getSystemErrorMsg reads it, and
 * getErrorStringId turns it into a string resource id. A missing resource or an unreadable code
 * falls back to fixed text or the raw JSON. createErrorJsonObj lets local failures produce objects
 * the same path can read, and LOCAL_ERROR and LOCAL_NETWORK_ERROR are negative, which keeps them
 * apart from the positive codes.
 */
package com.fenlabex.service;

import android.content.Context;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;

public class ERROR_CODE {

	/**
	 * Key for the code in both parsed replies and locally built errors; hasSystemErrorCode tests
	 * only that it is present.
	 */
	public final static String ERROR_CODE_KEY = "error_code";
	
	public static final int SYSTEM_ERROR = 10001;
	public static final int SERVICE_UNAVAILABLE = 10002;
	public static final int REMOTE_SERVICE_ERROR = 10003;
	public static final int IP_LIMIT = 10004;
	public static final int PERMISSION_DENIED = 10005;
	public static final int SOURCE_PARAMTER_IS_MISSING = 10006;
	public static final int UNSUPPORT_MEDIATYPE = 10007;
	
	public static final int PARAM_ERROR = 10008;
    public static final int TOO_MANY_PENDING_TASKS = 10009;
	public static final int JOB_EXPIRED = 10010;
	public static final int RPC_ERROR = 10011;
	public static final int ILLEGAL_REQUEST = 10012;
	public static final int INVALID_USER = 10013;
	public static final int INSUFFICIENT_APP_PERMISSIONS = 10014;
	
	public static final int MISS_REQUIRED_PARAMETER = 10016;
	public static final int PARAMETER_INVALID_INVALID = 10017;
	public static final int REQUEST_BODY_LENGTH_OVER_LIMIT = 10018;
	public static final int REQUEST_API_NOT_FOUND = 10020;
	public static final int HTTP_METHOD_IS_NOT_SUPORTED = 10021;
	public static final int IP_REQUESTS_OUT_OF_RATE_LIMIT = 10022;
	public static final int USER_REQUESTS_OUT_OF_RATE_LIMIT = 10023;
	public static final int USER_REQUESTS_FOR_OUT_OF_RATE_LIMIT = 10024; 
	
	public static final int OAUTH_PASSWORD_WRONG = 10025; 
	public static final int REGISTER_ACCOUNT_EXIST_ALREADY = 10026; 
	
	public static final int CAN_NOT_ACCESS_NETWORK =10027; //can not access internet
	
	public static final int OAUTH_EXCEPTION_OAUTH =10028;
	
	public static final int FAILED_TO_FETCH_FACEBOOK_USER_ID = 10030;
	public static final int FAILED_TO_FETCH_FACEBOOK_USER_INFO = 10031;
	public static final int FAILED_TO_FETCH_FACEBOOK_CONTACT_LIST = 10032;
	
	public static final int CANNOT_FIND_USER_BY_DATA = 10043;
	public static final int VERIFIER_CODE_ERROR = 10044; //verifier code error
	public static final int VERIFIER_CODE_TIMEOUT = 10045;//verifier code timeout
	public static final int USER_BIND_ALREADY = 10046;
	/**
	 * Shares 10046 with USER_BIND_ALREADY, so the PASSWORD_IS_SAME case in the switch also matches
	 * that code.
	 */
	public static final int PASSWORD_IS_SAME = 10046;
	
	public static final int MOBILE_HAD_BINDED = 10048;
	
	public static final int LOCAL_ERROR = -10000;
	
	/**
	 * Equals -10027; getErrorStringId gives it the same string as CAN_NOT_ACCESS_NETWORK.
	 */
	public static final int LOCAL_NETWORK_ERROR = -CAN_NOT_ACCESS_NETWORK;
	
	public static boolean hasSystemErrorCode(FastJSONObject json) {
		return null != json && json.has(ERROR_CODE_KEY);
	}

	public static String getSystemErrorMsg(Context context, FastJSONObject json) {
		String errorMsg = null;
		// A null reply is treated as no network and shown with the 10027 message.
		if (null == json) {
			errorMsg = context.getString(getErrorStringId(CAN_NOT_ACCESS_NETWORK));
		} else if (hasSystemErrorCode(json)) {
			try {
				int errorcode = json.getIntValue(ERROR_CODE_KEY);
				int errorStringId = getErrorStringId(errorcode);
				// 0 means no case matched; e.g. 10017 or 99999 get the fixed English text instead
				// of a resource.
				if (errorStringId != 0) {
					errorMsg = context.getString(errorStringId);
				} else {
					errorMsg = "Server unavailable!";
				}
			} catch (Throwable e1) {
				// Reached when the code can't be read as an int or the lookup throws; the message
				// is then built from the raw "error" and code fields, or from the whole JSON if
				// that also fails.
				e1.printStackTrace();
				try {
					errorMsg = "System error: " + json.getString("error") + " code:" + json.getString(ERROR_CODE_KEY);
				} catch (Throwable e) {
					errorMsg = json.toString();
				}
			}

		} else {
			// JSON without a code is shown as is.
			errorMsg = json.toString();
		}

		return errorMsg;
	}
	

	/**
	 * Returns a string resource id for a code, or 0 when the switch has no case for it, so callers
	 * must check for 0 before Context.getString; several codes from 10040 up to 10080 appear only
	 * as literals, each mapped to the resource with the same number.
	 */
	public static int getErrorStringId(int error_code) {
		int errorStringId = R.string.ERROR_CODE_10027;// can not access
														// network
		switch (error_code) {

		case SYSTEM_ERROR:
			errorStringId = R.string.ERROR_CODE_10001;
			break;
		case SERVICE_UNAVAILABLE:
			errorStringId = R.string.ERROR_CODE_10002;
			break;
		case REMOTE_SERVICE_ERROR:
			errorStringId = R.string.ERROR_CODE_10003;
			break;
		case IP_LIMIT:
			errorStringId = R.string.ERROR_CODE_10004;
			break;
		case PERMISSION_DENIED:
			errorStringId = R.string.ERROR_CODE_10005;
			break;
		case SOURCE_PARAMTER_IS_MISSING:
			errorStringId = R.string.ERROR_CODE_10006;
			break;
		case UNSUPPORT_MEDIATYPE:
			errorStringId = R.string.ERROR_CODE_10007;
			break;
		case PARAM_ERROR:
			errorStringId = R.string.ERROR_CODE_10008;
			break;
        case TOO_MANY_PENDING_TASKS:
            errorStringId = R.string.ERROR_CODE_10009;
            break;
		case JOB_EXPIRED:
			errorStringId = R.string.ERROR_CODE_10010;
			break;
		case RPC_ERROR:
			errorStringId = R.string.ERROR_CODE_10011;
			break;
		case ILLEGAL_REQUEST:
			errorStringId = R.string.ERROR_CODE_10012;
			break;
		case INVALID_USER:
			errorStringId = R.string.ERROR_CODE_10013;
			break;
		case INSUFFICIENT_APP_PERMISSIONS:
			errorStringId = R.string.ERROR_CODE_10014;
			break;
		case MISS_REQUIRED_PARAMETER:
			errorStringId = R.string.ERROR_CODE_10016;
			break;
		case REQUEST_BODY_LENGTH_OVER_LIMIT:
			errorStringId = R.string.ERROR_CODE_10018;
			break;
		case REQUEST_API_NOT_FOUND:
			errorStringId = R.string.ERROR_CODE_10020;
			break;

		case OAUTH_PASSWORD_WRONG:
            errorStringId = R.string.ERROR_CODE_10025;
            break;
		
		case REGISTER_ACCOUNT_EXIST_ALREADY:
			errorStringId = R.string.ERROR_CODE_10026;
			break;
		case OAUTH_EXCEPTION_OAUTH:		
			errorStringId = R.string.ERROR_CODE_10028;
			break;
		case FAILED_TO_FETCH_FACEBOOK_USER_ID:
			errorStringId = R.string.ERROR_CODE_10030;
			break;
		case FAILED_TO_FETCH_FACEBOOK_USER_INFO:
			errorStringId = R.string.ERROR_CODE_10031;
			break;
		case FAILED_TO_FETCH_FACEBOOK_CONTACT_LIST:
			errorStringId = R.string.ERROR_CODE_10032;
			break;
		
		case 10040:
			errorStringId = R.string.ERROR_CODE_10040;
			break;
		case 10041:
			errorStringId = R.string.ERROR_CODE_10041;
			break;
		case 10042:
			errorStringId = R.string.ERROR_CODE_10042;
			break;
		case CAN_NOT_ACCESS_NETWORK:
		// The positive and the local network code share one message.
		case LOCAL_NETWORK_ERROR :
			errorStringId = R.string.ERROR_CODE_10027;
			break;
		
		case VERIFIER_CODE_ERROR:
			errorStringId = R.string.ERROR_CODE_10044;
			break;
			
		case VERIFIER_CODE_TIMEOUT:
			errorStringId = R.string.ERROR_CODE_10045;
			break;

		case PASSWORD_IS_SAME:
			errorStringId = R.string.ERROR_CODE_10046;
			break; 
		case 10047:
			errorStringId = R.string.ERROR_CODE_10047;
			break;
		case MOBILE_HAD_BINDED:
			errorStringId = R.string.ERROR_CODE_10048;
			break;
		case 10049:
			errorStringId = R.string.ERROR_CODE_10049;
			break;
		case 10050:
			errorStringId = R.string.ERROR_CODE_10050;
			break;
		case 10051:
			errorStringId = R.string.ERROR_CODE_10051;
			break;
		case 10052:
			errorStringId = R.string.ERROR_CODE_10052;
			break;
		case 10053:
			errorStringId = R.string.ERROR_CODE_10053;
			break;
		case 10054:
			errorStringId = R.string.ERROR_CODE_10054;
			break;
		case 10055:
			errorStringId = R.string.ERROR_CODE_10055;
			break;
		case 10056:
			errorStringId = R.string.ERROR_CODE_10056;
			break;
		case 10057:
			errorStringId = R.string.ERROR_CODE_10057;
			break;
		case 10058:
			errorStringId = R.string.ERROR_CODE_10058;
			break;
		case 10059:
			errorStringId = R.string.ERROR_CODE_10059;
			break;
		case 10061:
			errorStringId = R.string.ERROR_CODE_10061;
			break;
		case 10062:
			errorStringId = R.string.ERROR_CODE_10062;
			break;
		case 10063:
			errorStringId = R.string.ERROR_CODE_10063;
			break;
		case 10064:
			errorStringId = R.string.ERROR_CODE_10064;
			break;
		case 10065:
			errorStringId = R.string.ERROR_CODE_10065;
			break;
		case 10080:
			errorStringId = R.string.ERROR_CODE_10080;
			break;
		default:
			// unknown code: no string resource
			errorStringId = 0;
			break;
		}

		return errorStringId;

	}
	
	public static FastJSONObject createErrorJsonObj(int code, String errorMsg) {
        return createErrorJsonObj(code, errorMsg, null);
	}
	
	/**
	 * Builds an object with error_code, error and, when not null, request; a failed put is logged
	 * and the object is returned with whatever was set, never null.
	 */
	public static FastJSONObject createErrorJsonObj(int code, String errorMsg, String request) {
		FastJSONObject error = new FastJSONObject();
		try {
			error.put(ERROR_CODE.ERROR_CODE_KEY, code);
			error.put("error", errorMsg);
			if (null != request) {
				error.put("request", request);
			}
		} catch (Throwable e) {
			LogUtility.warn(e);
		}
		return error;
	}
	
	/**
	 * Plain holder pairing a code with its message; its fields are public and mutable.
	 */
	public static class ErrorInfo {

        public int errorCode;
        public String errorMessage;

        public ErrorInfo(int code, String message) {
            this.errorCode = code;
            this.errorMessage = message;
        }

	}
	
}
