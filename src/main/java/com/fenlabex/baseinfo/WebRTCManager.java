/*
 * Runs one-to-one WebRTC audio or video calls through a server-side room, with a single instance
 * holding all call state and stepping it through the CallStatus phases until the call reaches
 * Recording. Server pushes enter through processChannelPacket, which filters them by session id
 * and dispatches each by action; outgoing signalling goes through NetworkEngine RTC requests, and
 * a response is dropped when its handler field has since been replaced or cleared. DelayHandler
 * drives the timed parts: call and offer resends every 5000 ms, a 120000 ms connect timeout, a
 * 30000 ms grace period after TURN drops and the delayed close. Every state change is broadcast on
 * BroadcastId.WebRTC, and both the call screens and the audio-routing observer react to it. Two
 * signalling variants coexist: an older one where join, call and offer travel separately, and a
 * newer one where the SDP rides inside the call or join packet.
 */
package com.fenlabex.baseinfo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.android.androidutil.SimpleTimer;
import com.selnoto.features.CpuFeatures;
import com.fenlabex.service.AudioWebLog;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.DigiStringHttpResponseHandler;
import com.fenlabex.ui.UIVisibilityManager;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.activity.CallActivity;
import com.fenlabex.view.activity.VideoCallActivity;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.PeerConnectionFactory;

/**
 * Audio focus callbacks are accepted but ignored. All use goes through getSingleton, so every
 * field below describes the one call currently in progress.
 */
public class WebRTCManager implements AudioManager.OnAudioFocusChangeListener {
	public static final Object ON_INFO_CHANGED = WebRTCManager.class;
	
	/**
	 * Drives what the call screen shows. BusyNow is set on a decline, HungUp when the other side
	 * leaves, NoAnswer or Cancelled when the caller leaves before talking, and Count once
	 * readyToRecording starts the timer. init does not reset it; close sets it back to Unknow.
	 */
	public static enum ActionState { // 界面交互状态机
		Unknow, BusyNow, HungUp, Connecting, CallEnding, CallEnded, Count,  Ringing, NoAnswer, Calling, 
		ConnectingFailed,
		Cancelled
	}
	/**
	 * A secondary label shown beside the action state: NetworkUnavailable when a join request
	 * fails, BusyNow when the callee is on another call, AnotherClient when join returns status 0,
	 * and ConnectingFailed when TURN drops before talking starts.
	 */
	public static enum LabelState { 
		Unknow, NetworkUnavailable, BusyNow, AnotherClient, ConnectingFailed, NetworkSignalWeak 
	}// 状态标签
	public static enum CallEndType {
		Normal, Cancel, Decline
	}
	/**
	 * Parsed from the call packet's "type" field by stringToDeviceType. A web caller skips the
	 * callee's pre-connect in incomingCall.
	 */
	public static enum CallDeviceType {
		ios, android, web
	}
	public static enum SignalState {
		Disable, Busy, Enable
	}
	/**
	 * Reported by the media layer through setTurnStatus. Connected can start talking by itself
	 * when the call was already answered.
	 */
	public static enum TurnStatus { 
		Unknow, Begin, Connecting, Connected, Disconnected, Closed
	}
	
	public static enum CallType {
		Audio, Video
	}
	
	/**
	 * The caller moves through Joining, Calling, Offering and then Recording; the callee through
	 * BeingCalled, Ringing, Joining, Offering and then Recording. Under the newer protocol some
	 * steps are skipped. CallEnded lasts from delayClose until close resets the status to None,
	 * and channel packets are ignored during that window.
	 */
	public static enum CallStatus { // RTC不同阶段状态
		None, Caller_Joining, Caller_Calling, Caller_Offering, Callee_BeingCalled,
		Callee_Ringing, Callee_Joining, Callee_Offering, Recording, CallEnded
	}
	
	/**
	 * Posts timed retries and timeouts back into this manager on the handler's looper. Each what
	 * value maps to exactly one manager method in handleMessage.
	 */
	private class DelayHandler extends Handler {
		private static final int CALL = 0;
		private static final int RESEND_OFFER = 1;
		private static final int LEAVE_BY_CONNECT_TIME_OUT = 2;
		private static final int NEW_CALL = 5;
		private static final int CLOSE = 3;
		private static final int DELAY_CLOSE_BY_TURN_DISCONNECTED = 4;

		public String convertIntToWhatString(int what) {
			String whatString = "UNKNOW";
			switch (what) {
			case CALL:
				whatString = "CALL";
				break;
			case RESEND_OFFER:
				whatString = "RESEND_OFFER";
				break;
			case CLOSE:
				whatString = "CLOSE";
				break;
			case LEAVE_BY_CONNECT_TIME_OUT:
				whatString = "LEAVE_BY_CONNECT_TIME_OUT";
				break;
			case DELAY_CLOSE_BY_TURN_DISCONNECTED:
				whatString = "DELAY_CLOSE_BY_TURN_DISCONNECTED";
				break;

			default:
				break;
			}
			return whatString;
		}

		@Override
		public void handleMessage(Message msg) {
			if (LogUtility.isEnable()) {
				LogUtility.trace("delay handler handleMessage: what:" + convertIntToWhatString(msg.what));
			}
			// Each case re-enters the state machine, and the target method checks the current
			// status again, so a message that fires after the status has moved on is logged and
			// ignored.
			switch (msg.what) {
			case CALL: // 5秒后重发call包
				call();
				break;
			case NEW_CALL: // 5秒后使用新协议重发call包
				newcall();
				break;
			case RESEND_OFFER: // 发送offer之后 5秒
				resendOffer();
				break;
			case CLOSE: // 离开房间/自动挂断 2秒
				close();
				break;
			case LEAVE_BY_CONNECT_TIME_OUT: // 自动挂断离开
				leaveByConnnectTimeOut();
				break;
			case DELAY_CLOSE_BY_TURN_DISCONNECTED:
				delayCloseByTurnDisconnected();
				break;
			default:
				break;
			}
		}

		/**
		 * This does not drop earlier messages of the same kind, so callers call myRemoveMessages
		 * first. For example, call() removes CALL and then posts it 5000 ms later, which keeps at
		 * most one pending.
		 */
		public void mySendEmptyMessageDelayed(int what, int time) {
			if (LogUtility.isEnable()) {
				LogUtility.trace("what:" + convertIntToWhatString(what) + " time:" + time);
			}
			this.sendEmptyMessageDelayed(what, time);
		}

		public void myRemoveMessages(int what) {
			if (LogUtility.isEnable()) {
				LogUtility.trace("what:" + convertIntToWhatString(what));
			}
			this.removeMessages(what);
		}

		/**
		 * Called from init and leave so that no retry or timeout from a finished call can fire
		 * into the next one.
		 */
		public void removeAll() {
			myRemoveMessages(CALL);
			myRemoveMessages(NEW_CALL);
			myRemoveMessages(RESEND_OFFER);
			myRemoveMessages(LEAVE_BY_CONNECT_TIME_OUT);
			myRemoveMessages(CLOSE);
			myRemoveMessages(DELAY_CLOSE_BY_TURN_DISCONNECTED);
		}
	}

	/**
	 * Polls the room membership for the remote party and writes the server reply into the status
	 * log as a debugging aid. Every call setup cancels any running instance.
	 */
	class GetRoomMembersTimer extends SimpleTimer { // 定时获取房间里有多少人
		@Override
		public void onTimer() {
			if (_caller != null) {
				NetworkEngine.getSingleton().RTCMember(getSessionId(), _caller.getRoomId(), new DigiJsonHttpResponseHandler() {
					@Override
					public void onFinish(FastJSONObject response) {
						showStatus("room member:" + response);
					}

				});
			}
		}
	}

	public enum IntentParam {
		UserId
	}
	
	/**
	 * Created lazily by getSingleton. Its construction also registers the audio-routing broadcast
	 * observer, so exactly one such observer exists per instance.
	 */
	private static WebRTCManager sSingleton;
	
	/**
	 * mIsInit is set once the WebRTC globals initialise. mIsSupport is decided in the constructor
	 * from the CPU and cleared if initialisation throws. While it is false, all channel packets
	 * are ignored.
	 */
	private boolean mIsInit = false;
	boolean mIsSupport = false;
	
	private CallStatus _callStatus;
	private boolean _isCaller;
	private CallEndType _callEndType;
	private CallDeviceType _callDeviceType;
	private CallType _callType;
	private TurnStatus _turnStatus;
	private String _sessionId;
	/**
	 * Session ids of calls that have already ended, added by init when resetInfo is true. A late
	 * packet that carries one of these msg_id values is dropped in processChannelPacket.
	 */
	private HashSet<String> _dicSessionId  = new HashSet<String>();
	/**
	 * Holds the remote party in both roles, caller or callee; getTarget and setTarget read and
	 * write it. Most packet handlers compare its id with the packet's "from" field.
	 */
	private UserBean _caller;
	
	/**
	 * Each holds the handler of the latest request of its kind. A response runs only while its
	 * handler is still the field's value, so nulling a field makes any in-flight response be
	 * ignored.
	 */
	private DigiJsonHttpResponseHandler mRTCCallHandler;
	private DigiJsonHttpResponseHandler mRTCJoinHandler;
	private DigiJsonHttpResponseHandler mRTCSendMessageHandler;
	
	/**
	 * _offer is the local SDP message, an offer for the caller or an answer for the callee, taken
	 * from sendPeerMessage. _otherSideOffer is the SDP embedded in an incoming call packet under
	 * the newer protocol. The two _isReceive flags record that the remote SDP has been handed to
	 * the conversation.
	 */
	private String _offer;
	private boolean _isReceiveCalleeOffer;
	private boolean _isReceiveCallerOffer;
	private String _otherSideOffer;
	/**
	 * Allow only one join or call request in flight at a time. joinReceived and callReceived clear
	 * them when the server replies, and the own joined push clears _isJoining.
	 */
	private boolean _isJoining;
	private boolean _isCalling;

	private RTCConversation _conv;
	
	/**
	 * True until the first call packet is sent, so "push" is 1 only on that first packet of a
	 * call.
	 */
	private boolean _isFirstCall;
	private SimpleTimer _timer;
	private int _callTime;
	private boolean _isCallFailed;
	private boolean _isDeclined; // the callee turned the ringing call down
	private boolean _isAnswered;
	/**
	 * Reference time for the 50-second window in isOnFreeCall. init sets it to 0.
	 */
	private long _bgBeingCallTime;
	private DelayHandler mDelayHandler = new DelayHandler();
	/**
	 * _callCount numbers the call packets: the dial tone plays only when it is 0, and callReceived
	 * checks for concurrent dialling only on the first packet. _offerCount only numbers offer
	 * resends in the log.
	 */
	private int _callCount;
	private int _offerCount;
	/**
	 * Set when callReceived detects that both sides dialled at the same time. The next
	 * incomingCall then answers at once instead of showing the call screen, and it also skips
	 * pre-connect.
	 */
	private boolean _waitingCall;

	/*
	 * 查问题用
	 */
	private SimpleTimer mGetRoomMembersTimer;
	/**
	 * Timestamps for the call phases, each set only while still 0, so a retry keeps the first
	 * moment.
	 */
	private long _startCallTime;
	private long _startCalleeJoin;
	private long _startTurnConnectTime;
	private long _startRecordingTime;

	/**
	 * The highest RTC View revision seen in any channel packet. updateView sends it so the server
	 * returns only newer packets.
	 */
	private int _revision; // rtc view 版本号
	private String mStatusInfo; // 状态记录
	private boolean mIsReceiveChannelJoin;
	private boolean mIsSendedJoinWebLog;
	/**
	 * True when the callee joined the room before the user answered, because only one of its
	 * clients was online.
	 */
	private boolean _isAutoConnect;
    private boolean mhadSendLeaveWebLog;
    private ActionState mActionState;
    private LabelState mLabelState;
    
    private String _exceptionLog; // 异常 log
    
	/**
	 * _isChangeProtocol records that the caller fell back to the old protocol after receiving a
	 * joined packet without an offer. _isCreateSDP is set once the local SDP exists and gates when
	 * remote candidates can be applied.
	 */
	private boolean _isChangeProtocol; // 兼容新老协议
	private boolean _isCreateSDP;
	/**
	 * _arrCandidate holds remote candidates, as JSON strings, that arrived before both SDPs were
	 * in place. _sendCandidate holds local candidates that cannot be sent yet. Both are flushed
	 * later and recreated by init.
	 */
	private ArrayList<String> _arrCandidate;
	private ArrayList<String> _sendCandidate;
	private boolean _isUsedNewProtocol;
	
	/**
	 * Counters of sent candidates by kind, reported by getCandidateLog in the exception log. The
	 * matching receive counters live in the conversation.
	 */
	private int sendCandidateCount; // 发送Candidate包数量
	private int hostGeneration; // 生成host generation
	private int srflxRaddr; // 生成srflx raddr
	private int relayRaddr; // 生成relay raddr
	private int errorRaddr; // 生成error raddr

	private boolean _isViewTested;
	
    /**
     * Audio device results as read by sendExceptionLog: 0 means not initialised, 1 means succeeded
     * and -1 means failed. They are written outside this class and zeroed by init.
     */
    public int isRecording;
    public int isPlayout;
	/**
	 * Per-call speaker and microphone choices, stored in private SharedPreferences and applied by
	 * setAudio once Recording starts.
	 */
	private static final String WEBRTC_PREFERENCE = "webrtc_preference";
	private static final String KEY_SPEAK_OPEN = "speak_open";
	private static final String KEY_MIC_MUTE = "mic_mute";

	public static WebRTCManager getSingleton() {
		if (sSingleton == null) {
			sSingleton = new WebRTCManager();
		}

		return sSingleton;
	}
	
	/**
	 * Runs init(true) first so every field has a defined value, then decides support. Support
	 * needs an ARM os.arch whose first digit run is at least 7, and an ARM CPU family with the
	 * NEON feature. Any exception, or a null context, leaves support false.
	 */
	private WebRTCManager() {
		init(true);
		try {
			if (GlobalContextHelper.getContext() == null) {
				if (LogUtility.isEnable())
					LogUtility.trace("GlobalContextHelper.getContext() is null");
			} else {
				String osArch = System.getProperty("os.arch");
				if (LogUtility.isEnable())
					LogUtility.trace("os.arch: " + osArch);
				if (osArch != null) {
					if (osArch.startsWith("arm")) {
						// The pattern skips leading non-digits and captures the first run of
						// digits. For "armv7l" the capture is "7", giving 7 >= 7 and support;
						// "armv6l" gives 6 and stays unsupported. If no digit appears, find fails
						// and group(1) throws, and the outer catch logs it.
						Pattern pattern = Pattern.compile("[^\\d]*([\\d]+).*");
						Matcher matcher = pattern.matcher(osArch); 
						matcher.find();
						if (LogUtility.isEnable())
							LogUtility.trace("group count" + matcher.groupCount());
						if (matcher.groupCount() >= 1) {
							String ver = matcher.group(1);
							int iver = Integer.parseInt(ver);
							if (iver >= 7) {
								mIsSupport = true;
							}
						}
					}
				}
				if (mIsSupport) {
					try {
						int cpuFamily = CpuFeatures.getCpuFamily();
						if (cpuFamily == CpuFeatures.AndroidCpuFamily.FAMILY_ARM
								.ordinal()) {
							long cpuFeatures = CpuFeatures.getCpuFeatures();
							if ((cpuFeatures & CpuFeatures.ARM_FEATURE.NEON) == 0) {
								mIsSupport = false;
							}
						} else {
							mIsSupport = false;
						}
					} catch (Throwable e) {
						LogUtility.warn(e);
						mIsSupport = false;
					}
				}
			}
		} catch (Exception exception) {
			LogUtility.error("Failed to initializeAndroidGlobals", exception);
		}

		// Reacts to every WebRTC broadcast but applies audio routing only when the call status
		// differs from the last one seen. updateUI fires many times per status, for example every
		// timer tick, so routing changes only on transitions. lastState starts null, so the first
		// broadcast always applies.
		BroadcastCenter.getInstance().addObserver(new BroadcastCenter.Receiver() {
			
			private CallStatus lastState;

			@Override
			public void onReceive(BroadcastId id, Object... params) {
				CallStatus current = getSingleton().getCallStatus();
                if(lastState!=current){
                	setAudio(current);
                }
                lastState = current;
			}
		}, BroadcastId.WebRTC);
	}
	
	/**
	 * Routes audio for each phase. When idle or ended, the mode is normal, the speaker is off and
	 * the mic is unmuted. While ringing or calling, the speaker is on and the mic is muted. In
	 * Recording, communication mode is used except on Samsung devices, and the stored speaker and
	 * mute choices are restored. mute goes through conversation(), so this can create a fresh
	 * conversation even right after a reset.
	 */
	private void setAudio(CallStatus current){
		Log.d("tttt", ""+current);
		AudioManager audioManager = GlobalContextHelper.getSingleton().getAudioManager();
		switch (current) {
		case CallEnded:
        case None:
        	audioManager.setMode(AudioManager.MODE_NORMAL);
        	audioManager.setSpeakerphoneOn(false);
        	getSingleton().mute(false);
			break;
		case Callee_Ringing:
        case Callee_Joining:
        case Caller_Calling:
        	audioManager.setMode(AudioManager.MODE_NORMAL);
        	audioManager.setSpeakerphoneOn(true);
        	getSingleton().mute(true);
			break;
		case Recording:
	        if(!Build.BRAND.equals("Samsung") && !Build.BRAND.equals("samsung") ) {
	        	// MODE_IN_COMMUNICATION exists only from API level 11, hence the version check.
	        	if(android.os.Build.VERSION.SDK_INT >= 11)
	        	{
	        		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	        	}
	        }

	        boolean speakerphoneOn = getSingleton().isSpeakerOpenInCommunication();
	        audioManager.setSpeakerphoneOn(speakerphoneOn);
	        

            boolean micMuteInCommunication = getSingleton().isMicMuteInCommunication();
            getSingleton().mute(micMuteInCommunication);
			break;

		default:
			break;
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
	}
	
    /**
     * Defaults to false when nothing is stored. resetStatus writes false at the end of every call,
     * so the choice lasts only for one call.
     */
    public boolean isMicMuteInCommunication() {
        Context context = GlobalContextHelper.getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(WEBRTC_PREFERENCE, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(KEY_MIC_MUTE, false);
    }
    
    public void setMicMuteInCommunication(boolean isMute){
        Context context = GlobalContextHelper.getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(WEBRTC_PREFERENCE, Context.MODE_PRIVATE);
        // commit writes synchronously, so a following isMicMuteInCommunication read, as done in
        // setAudio, sees the new value.
        sharedPreferences.edit().putBoolean(KEY_MIC_MUTE, isMute).commit();
    }

    public boolean isSpeakerOpenInCommunication() {
        Context context = GlobalContextHelper.getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(WEBRTC_PREFERENCE, Context.MODE_PRIVATE);
        boolean openSpeak = sharedPreferences.getBoolean(KEY_SPEAK_OPEN, false);
        return openSpeak;
    }
    
    public void setSpeakerOpenInCommunication(boolean isOpen){
        Context context = GlobalContextHelper.getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(WEBRTC_PREFERENCE, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(KEY_SPEAK_OPEN, isOpen).commit();
    }
	
	/**
	 * Idempotent: it returns at once when unsupported or already initialised. If initialisation
	 * throws, support is disabled for the rest of the process; if it merely returns false, only an
	 * error is logged and the next call tries again.
	 */
	private void initWebrtc() {
		if (!mIsSupport) {
			return;
		}
		
		if (mIsInit) {
			return;
		}
		
		try {
			if (PeerConnectionFactory.initializeAndroidGlobals(GlobalContextHelper.getContext())) {
				mIsInit = true;
			}
		} catch (Throwable e) {
			LogUtility.warn(e);
			mIsSupport = false;
		}
		
		if (!mIsInit) {
			LogUtility.error("Failed to initializeAndroidGlobals");
		}
	}
	
	public boolean isSupport() {
		return mIsSupport;
	}
	
	// //////////////////////////////字段解析///////////////////////////////////////////
	public int getTimeCount() {
		return _callTime;
	}

	public String getSessionId() {
		return _sessionId;
	}
	
	public LabelState getLabelState() {
		return mLabelState;
	}
	
	private void setLabelState(LabelState state) {
		if (LogUtility.isEnable())
			LogUtility.trace("label state: " + state);
		mLabelState = state;
	}
	
	public ActionState getActionState() {
		return mActionState;
	}
	
	private void setActionState(ActionState state) {
		if (LogUtility.isEnable())
			LogUtility.trace("action state: " + state);
		mActionState = state;
	}
	
	private void setCallStatus(CallStatus callStatus) {
		if (LogUtility.isEnable())
			LogUtility.trace("call status: " + callStatus);
		_callStatus = callStatus;
	}
	
	public String getStatusInfo() {
		return mStatusInfo;
	}
	
	public void setMissUserId(int userId) {
	}

	public CallStatus getCallStatus() {
		return _callStatus;
	}

	public CallType getCallType() {
		return _callType;
	}

	public boolean isCaller() {
		return _isCaller;
	}

	public boolean isCallee() {
		return !_isCaller;
	}

	public UserBean getTarget() {
		return _caller;
	}

	public void setTarget(UserBean target) {
		_caller = target;
		if (LogUtility.isEnable()) {
			LogUtility.trace("test_webrtc: " + _caller);
		}
	}

	/**
	 * conversation() creates the conversation and initialises its conductor on demand, so calling
	 * this getter can also create that state.
	 */
	public Conductor getConductor() {
		RTCConversation conversation = conversation();
		return conversation == null ? null : conversation().conductor;
	}

	public boolean isMute() {
		Conductor conductor = getConductor();
		if (conductor != null) {
			return conductor.isMute();
		} else {
			return false;
		}
	}

	// //////////////////////////////函数区域///////////////////////////////////////////
	public void setTurnStatus(TurnStatus status) {
		_turnStatus = status;
		
		//底层开始打洞和断开，为了能马上走标示，做特殊处理
		statusChangeHandler.sendEmptyMessage(0);
	}
	Handler statusChangeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			statusChange();
		};
	};
	
	/**
	 * Connecting records the first connect time and shows Calling or Ringing. Connected cancels
	 * the 30-second disconnect close and, if the call was already answered, the callee confirms
	 * with RTCAnswer and talking starts. Disconnected before talking ends the call after 2000 ms;
	 * during talking it arms a 30000 ms close that a later Connected cancels.
	 */
	private void statusChange(){
		TurnStatus status = _turnStatus;
		
		if (LogUtility.isEnable())
			LogUtility.trace("_turnStatus:" + status);
		if (status == TurnStatus.Connecting) {
			if (_startTurnConnectTime == 0) {
				_startTurnConnectTime = System.currentTimeMillis();
			}
			if (_callStatus == CallStatus.Caller_Calling) {
				setActionState(ActionState.Calling);
				
				updateUI();
			} else if (_callStatus == CallStatus.Callee_Ringing) {
				setActionState(ActionState.Ringing);
				updateUI();
			} else if (_callStatus == CallStatus.CallEnded) {

			}
			showStatus("底层TURN连接中  Connecting");
		}

		if (status == TurnStatus.Connected) {
			if(isCaller())
            	AudioWebLog.getSingleton().callerTurnConnectEnd();
            else
                AudioWebLog.getSingleton().calleeTurnConnectEnd();

			mDelayHandler.myRemoveMessages(DelayHandler.DELAY_CLOSE_BY_TURN_DISCONNECTED);
			if (_isAnswered) {
				if (!_isCaller){
					FastJSONObject dict = new FastJSONObject();
					dict.put("to", _caller.getId());
					
					NetworkEngine.getSingleton().RTCAnswer(getSessionId(), _caller.getRoomId(), dict);
				}
				readyToRecording();
			}
			showStatus("底层TURN已连接  Connected");
		}

		if (status == TurnStatus.Disconnected) {

			if (_callStatus != CallStatus.Recording) {
				// None and CallEnded mean no call is running, so a late disconnect is only logged.
				if (_callStatus == CallStatus.None || _callStatus == CallStatus.CallEnded) {
					
				} else {

					if (LogUtility.isEnable()) {
						LogUtility.trace("_callStatus:" + _callStatus);
					}

					setLabelState(LabelState.ConnectingFailed);
					
					updateUI();
					leave(true, 2000);
					playHangupSound();
				}
			} else { // 通话途中断开，30秒内可恢复
				mDelayHandler.mySendEmptyMessageDelayed(DelayHandler.DELAY_CLOSE_BY_TURN_DISCONNECTED, 30000);
			}
			showStatus("底层TURN已断开  Disconnected");
			
		}
	}

	/**
	 * stopTimer runs first, so _timer is always null here and a fresh timer is created. Each tick
	 * runs timerFire and then broadcasts again.
	 */
	public void startCountTimer() { // 启动计数器
		stopTimer();
		if (_timer == null) {
			_timer = new SimpleTimer() {

				@Override
				public void onTimer() {
					timerFire();
					updateUI();
				}
			};
			if (LogUtility.isEnable()) {
				LogUtility.trace("start count timer");
			}
			_timer.schedule(0, 1000);
		}

	}


	public void stopTimer() {
		if (_timer != null) {
			if (LogUtility.isEnable()) {
				LogUtility.trace("stopTimer");
			}

			_timer.stop();
			_timer = null;
		}
	}

	/**
	 * Carries no payload. Receivers read the state back through the getters, and the constructor's
	 * observer derives audio routing from the same broadcast.
	 */
	public void updateUI() {
		BroadcastCenter.getInstance().send(BroadcastId.WebRTC);
	}
	
	/**
	 * The only broadcast that carries a Bundle, with the remote user id under the key "UserId".
	 * processLeftPacket uses it.
	 */
	public void updateUI(int userId) {
		Bundle bundle = new Bundle();
		bundle.putInt(IntentParam.UserId.name(), userId);
		
		BroadcastCenter.getInstance().send(BroadcastId.WebRTC, bundle);
	}

	/**
	 * Returns every per-call field to its idle value. The current session id is saved to the
	 * history before _sessionId is nulled, so later packets of that session are dropped. With
	 * resetInfo false, as in concurrent dialling, both the target and the history are kept, so the
	 * same session's packets are still accepted. The conversation is unmuted and then closed
	 * before it is dropped.
	 */
	private void init(boolean resetInfo) {
		NotificationInfoManager.getSingleton().setEnable(true);
		mDelayHandler.removeAll();
		if (mGetRoomMembersTimer != null) {
			mGetRoomMembersTimer.cancel();
			mGetRoomMembersTimer = null;
		}
		mRTCCallHandler = null;
		mRTCJoinHandler = null;
		mRTCSendMessageHandler = null;
		
		if (_sessionId != null && _sessionId.length() > 0) {
            if (resetInfo) {
                _dicSessionId.add(_sessionId);
            }
        }

		_isCaller = false;
		setCallStatus(CallStatus.None);
		_callEndType = CallEndType.Normal;
		_callDeviceType = CallDeviceType.ios;
		_callType = CallType.Audio;
		_turnStatus = TurnStatus.Unknow;
		_sessionId = null;
		if (LogUtility.isEnable()) {
			LogUtility.trace("test_webrtc: setTarget: " + ((UserBean)null));
		}
		if (resetInfo) {
            setTarget(null);
        }
		_offer = null;
		_isReceiveCalleeOffer = false;
		_isReceiveCallerOffer = false;
		_otherSideOffer = null;
		_isJoining = false;
		_isCalling = false;
		if (_conv != null) {
			if (!_conv.conductor.isMute()) {
			    
			} else {
				_conv.conductor.mute(false);
			}
			_conv.Close();
		}
		_conv = null;
		_isFirstCall = true;
		if (_timer != null) {
			_timer.cancel();
		}
		_timer = null;
		_callTime = 0;
		_isCallFailed = false;
		_isDeclined = false;
		_isAnswered = false;
		_bgBeingCallTime = 0;
		_callCount = 0;
		_offerCount = 0;
		_waitingCall = false;
		_startCallTime = 0;
		_startCalleeJoin = 0;
		_startTurnConnectTime = 0;
		_startRecordingTime = 0;
		_revision = 0;
		mStatusInfo = null;
		mIsReceiveChannelJoin = false;
		mIsSendedJoinWebLog = false;
		_isAutoConnect = false;
		mhadSendLeaveWebLog = false;
		_isChangeProtocol = false;
		_isCreateSDP = false;
		_arrCandidate = new ArrayList<String>();
		_sendCandidate = new ArrayList<String>();
		_isUsedNewProtocol = false;
		_isChangeProtocol = false;
		sendCandidateCount = 0;
		hostGeneration = 0;
		srflxRaddr = 0;
		relayRaddr = 0;
		errorRaddr = 0;
		
		_isViewTested = false;
		
        isRecording = 0;
        isPlayout = 0;
	}
	
	/**
	 * Beyond init, it clears the stored speaker and mute choices, unmutes the system microphone,
	 * cancels the channel check, and puts NotificationThread back to a 1000 ms reconnect wait with
	 * 1 attempt, instead of the 0 ms and 10 attempts set during a call.
	 */
	private void resetStatus(boolean resetInfo) {
		showLog("重置状态");
		init(resetInfo);
        restoreSpeakerStatus();
        
        getSingleton().setSpeakerOpenInCommunication(false);
        getSingleton().setMicMuteInCommunication(false);
        AudioManager audioManager = (AudioManager) GlobalContextHelper.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(false);
        
		mCheckChannelHandler.removeMessages(0);
		NotificationThread.getSingleton().setReconnectWaitTime(1000);
		NotificationThread.getSingleton().setMaxConnectNum(1);
	}
	
	/**
	 * Created lazily. After init nulls it, the next caller gets a new conversation with a freshly
	 * initialised conductor.
	 */
	public RTCConversation conversation() {
		if (_conv == null) {
			_conv = new RTCConversation();
			_conv.conductor.init();
		}
		return _conv;
	}

	/**
	 * 处理接收到的channel包
	 * 
	 * @param dic
	 */
	public void processChannelPacket(FastJSONObject dic) {
		if (!isSupport()) {
			return;
		}
		
		if (dic == null) {
			showError("processChannelPacket, 逻辑上出错：dic == null");
			return;
		}

		String action = dic.optString("action");
		if (LogUtility.isEnable()) {
			LogUtility.trace("receive channel action: " + action + " dic: " + dic);
		}
		if (_callStatus == CallStatus.CallEnded) {
			showError("processChannelPacket, 当前正在挂断电话，推送来的语音信息不理睬。");
			return;
		}

		// Joined pushes name the user under "member" instead of "from".
		int userId = dic.optInt("from");
		if (userId == 0) {
			userId = dic.optInt("member");
		}
		if (userId == 0) {
			showError("processChannelPacket, 服务器推送来的userId == 0, 不正确。");
			return;
		}
		
		if (_callStatus == CallStatus.None && !action.equals("call")) {
			showError("processChannelPacket: 当前状态是CallStatus_None，但是收到非call包， action: " + action);
			return;
		}
		
		String msg_id = dic.optString("msg_id");
		// 以前已经处理过的会话的数据包不需要处理
		if (msg_id.length() > 0 && _dicSessionId.contains(msg_id)) {
			return;
		}
		
		if (_sessionId == null) {
			_sessionId = msg_id;
		}
		
		// A packet without msg_id gets past the session check; it is logged as an error unless it
		// is "joined".
		if (msg_id.length() > 0) {
			if (_callStatus != CallStatus.Callee_BeingCalled) {
				if (!_sessionId.equals(msg_id)) {
					if (LogUtility.isEnable()) {
						LogUtility.trace("_sessionId: " + _sessionId + ", msg_id: " + msg_id);
					}
					showError("processChannelPacket: 收到不属于当前会话的session id, callStatus: " + callStatusToString(_callStatus)
							+ ", userId: " + userId + ", action: " + action);
					if (_callStatus == CallStatus.None) {
						if (LogUtility.isEnable()) {
							LogUtility.trace("test_webrtc: resetStatus: processChannelPacket:");
						}
						// An idle state with a foreign session id resets so that the adopted id
						// does not stick.
						resetStatus(true);
					}
					return;
				}
			} else {
				if (_sessionId.equals(msg_id)) {
					if (UIVisibilityManager.isAppForground() || action.equals("answered")) {
						_sessionId = msg_id;
					} else {
						return;
					}
				} else {
					_sessionId = msg_id;
				}
			}
		} else {
			if (!action.equals("joined")) {
				showError("processChannelPacket: msg_id为空，action: " + action);
			}
		}

		showLog("处理数据包:" + action);

		if (action.equals("call")) {
			processCallPacket(dic);
		} else if (action.equals("joined")) {
			processJoinedPacket(dic);
		} else if (action.equals("message")) {
			if (msg_id != null && msg_id.length() > 0) {
				processMessagePacket(dic);
			} else {
				LogUtility.warn("" + dic);
			}
		} else if (action.equals("answer")) {
			processAnswerPacket(dic);
		} else if (action.equals("answered")) {
			processAnsweredPacket(dic);
		} else if (action.equals("decline")) {
			processDeclinePacket(dic);
		} else if (action.equals("left")) {
			processLeftPacket(dic);
		} else if (action.equals("oncall")) {
			if (_caller != null) {
				if (_caller.getId() == userId && _callStatus == CallStatus.Caller_Calling) {
					int troubleMaker = dic.optInt("oncall_uid");
					if (troubleMaker != 0 && _caller.getId() != troubleMaker) {
						mRTCCallHandler = null;
						//被叫方已忙
						calleeIsOnCall();
					}
				}
			}
		} else if (action.equals("ring")) {
			processRingPacket(dic);
		} else {
			//未知的数据包
			LogUtility.error("unknow action: " + action);
		}
		
		// Only a positive value above the stored one raises _revision. A repeat or a 0 is logged
		// but the packet has already been processed.
		int revision = dic.optInt("revision");
		if (revision > 0 && revision > _revision) {
			_revision = revision;
		} else {
			showError("RTC View版本 号不正确" + revision + "<" + _revision);
		}
		
	}

	/**
	 * An embedded offer marks the newer protocol. A fresh call moves to Callee_BeingCalled. A
	 * repeated old-protocol call while joining means the caller missed the join, so join is sent
	 * again. A repeated call while ringing is ignored. The first caller becomes the target, and a
	 * call from a different user during ringing is ignored.
	 */
	private void processCallPacket(FastJSONObject dic) {
		int userId = dic.optInt("from");
		_otherSideOffer = dic.optString("offer");
		if (_otherSideOffer.length() > 0) {
			_isUsedNewProtocol = true;
			showLog("收到使用新协议的呼叫");
		} else {
			_isUsedNewProtocol = false;
			showLog("收到使用旧协议的呼叫");
		}
		
		if (_callStatus == CallStatus.None) {
			setCallStatus(CallStatus.Callee_BeingCalled);
		} else if (_callStatus == CallStatus.Callee_Joining && !_isUsedNewProtocol) {
			showError("被叫者正在加入房间，但是又收到呼叫者的call包，呼叫者可能没有正常收到被叫者的加入房间信息，此时重新发送join包");
			showStatus("被叫方重新加入房间");
			join();
			return;
		} else if (_callStatus == CallStatus.Callee_Ringing) {
			return;
		} else if (_callStatus != CallStatus.Callee_BeingCalled) {
			showError("processCallPacket, 状态不正确：_callStatus == "
					+ callStatusToString(_callStatus));
			return;
		}

		String type = dic.optString("type");
		_callDeviceType = stringToDeviceType(type);

		int isVideo = dic.optInt("video");
		// Only the value 1 selects video; a missing field reads as 0 and gives audio.
		_callType = isVideo == 1 ? CallType.Video : CallType.Audio;

		if (_caller == null) {

			UserBean user = UserInfoManager.getSingleton().getUser(userId);
			if (LogUtility.isEnable()) {
				LogUtility.trace("test_webrtc: setTarget: " + user);
			}
			setTarget(user);

		} else if (_caller.getId() != userId) {
			showError("processCallPacket, 当前正在响铃的用户[" + _caller.getId() + "], 又收到了其他用户的call包[" + userId + "]");
			return;
		}
		incomingCall(dic);
	}

	/**
	 * Distinguishes the server's echo of this client's own join from the remote party's join. For
	 * the caller, its own join with member_count 1 starts calling. A higher count means both sides
	 * dialled; under the old protocol this side then becomes an already-answered callee.
	 */
	private void processJoinedPacket(FastJSONObject dic) {
		// 通话中不再处理joined包
		if (_callStatus == CallStatus.Recording) {
			return;
		}

		int userId = dic.optInt("from");
		int number = dic.optInt("member_count");
		if (userId == 0) {
			userId = dic.optInt("member");
		}
		// 自己加入房间的推送
		if (LoginInfo.getSingleton().isMyId(userId)) {
			mRTCJoinHandler = null;

			_isJoining = false;
			// For the callee, checkJoinStatus passes whenever a target exists. For the caller it
			// fails outside Caller_Joining, and it then returns only when the room holds just this
			// client, so concurrent dialling is still handled.
			if (!checkJoinStatus("joinReceived") && number == 1) {
				return;
			}

			if (_isCaller) {
				//除了加入接收频道外，关闭检查定时器
				mCheckChannelHandler.removeMessages(0);
				mIsReceiveChannelJoin = true;
				if (_callStatus == CallStatus.Caller_Calling) {
					return;
				} else {
					if (number == 1) {
						setCallStatus(CallStatus.Caller_Calling);
						showStatus("加入房间服务器返回成功，开始call用户");
						call();
					} else {
						// 本地出现同时拨打
						// 后加入房间者转等待被叫状态
						// 先加入房间者转等待主叫状态
						
						// 老版本
						if (!_isUsedNewProtocol && !_isChangeProtocol) {
							_sessionId = null;
							_isCaller = false;
							_callStatus = CallStatus.Callee_BeingCalled;
							_isAnswered = true;
							showLog("同时拨打,后加入房间者转被叫状态,等待连通2");
						}
					}
				}
			} else { 
				// 被叫者加入房间时接收推送消息
				if (_sessionId == null) {
					showError("processJoinedPacket _sessionId == null");
				} else {
					try {
						FastJSONObject dict = new FastJSONObject();
						dict.put("to", _caller.getId());
						
						if (_callType == CallType.Video) {
                        }
                        if (_isAnswered) {
                            showLog("加入房间成功");
                        } else {
                            showLog("自动连接加入房间服务器返回成功,等待用户点击answer");
                        }
					} catch (Throwable e) {
						LogUtility.error(e);
					}
				}
			}
		} else {
			if (_isCaller) {
				// The remote joined while this side calls, or while it offers under the newer
				// protocol. An offer in the packet carries the callee's SDP answer and is handled
				// through the two-argument calleeJoinRoom. When it comes back null, the call falls
				// back to the old protocol and this side sends its own offer.
				if (_callStatus == CallStatus.Caller_Calling || _isUsedNewProtocol && _callStatus == CallStatus.Caller_Offering) {

					String offer = dic.getString("offer");
					if (offer != null) {
						_isUsedNewProtocol = true;
		                calleeJoinRoom(userId, offer);
					} else {
		                //主动转旧协议进入连接
		                if (_isUsedNewProtocol) {
		                	showError("对方使用的可能是旧协议,转旧协议连通");
		                }
						_isUsedNewProtocol = false;
		                
						_callStatus = CallStatus.Caller_Calling;
						_isChangeProtocol = true;
						calleeJoinRoom(userId);
					}
				} else {
					showError("processJoinedPacket callStatus状态不正确：" + callStatusToString(_callStatus));
				}
			} else {
				showError("processJoinedPacket 被叫方收到呼叫方[%d]加入房间的消息，有点怪！" + userId);
				return;
			}
		}
	}

	/**
	 * Handles peer messages relayed through the room. Their "message" object holds a type (offer,
	 * answer or candidate) and a payload that goes to the conversation.
	 */
	private void processMessagePacket(FastJSONObject dic) {
		// 通话中不再处理房间内消息
		if (_callStatus == CallStatus.Recording) {
			return;
		}
		if (LogUtility.isEnable()) {
			LogUtility.trace("processMessagePacket: " + dic);
		}
		int userId = dic.optInt("from");
		if (_caller.getId() == userId) {
			if (_isAnswered) {
			}

			FastJSONObject message = dic.optJSONObject("message");
			String type = message.optString("type");
			FastJSONObject payload = message.optJSONObject("payload");
			
            if (type.equals("offer")) {// 被叫方接收offer
                // The flag is set on the first offer, so a later offer in the same call skips
                // this whole block until the local answer exists.
                if (!_isReceiveCallerOffer || (_offer != null && _offer.length() > 0)) {
                	_isReceiveCallerOffer=true;
                    if (!_isCaller) {
                    	// With no local answer yet, the caller's offer goes to the conversation,
                    	// and local candidates held back so far are flushed. A later offer, once
                    	// the answer exists, means the caller missed it, so the answer is sent
                    	// again.
                    	if(_offer==null||_offer.length()==0){
                    		setCallStatus(CallStatus.Callee_Offering);
                            showStatus("收到了主叫方的offer，回复被叫方的offer");
                            conversation().handleMessage(type, payload);
        					sendCacheCandidate();
                    	}else if (_callStatus == CallStatus.Callee_Offering) {
						showError("再次受到主叫方的offer，主叫方在5秒钟内没有收到被叫方的answer，重发被叫方answer包");
						resendOffer();
					} else if (_callStatus != CallStatus.Recording) {
						showError("processMessagePacket, offer length > 0, callStatus状态出错："
								+ callStatusToString(_callStatus));
					}
                    } else {
						showError("主叫方收到offer包，逻辑上出错，应该收到answer包");
					}
				}
            } else if (type.equals("answer")) {// 主叫方接收answer
                if (_isCaller) {
					mRTCSendMessageHandler = null;

					if (!_isReceiveCalleeOffer) {
						if (_startTurnConnectTime == 0) {
							_startTurnConnectTime = System.currentTimeMillis();
						}
						_isReceiveCalleeOffer = true;
						mDelayHandler.myRemoveMessages(DelayHandler.RESEND_OFFER);
						showStatus("收到被叫方的offer, 交给底层");
						// 交给底层
						conversation().handleMessage(type, payload);
					} else {
						showError("已经收到了被叫方的offer，又一次收到，丢弃不管");
					}
				} else {
					showError("被叫方收到answer包，逻辑上出错，应该收到offer包");
				}
            } else if (type.equals("candidate")) {
					// 本地SDP已创建则处理Candidate,否则缓存
					if (_isCaller) {
                    if(_isCreateSDP&&_isReceiveCalleeOffer){
                    	showLog("本地SDP已创建,处理candidate");
                    	conversation().handleMessage(type, payload);
                    }else{
                    	showLog("本地SDP未创建,缓存candidate");
                    	_arrCandidate.add(payload.toString());
                    }
					} else {
                    if(_isCreateSDP&&_isReceiveCallerOffer){
                    	showLog("本地SDP已创建,处理candidate");
                    	conversation().handleMessage(type, payload);
                    }else{
                    	showLog("本地SDP未创建,缓存candidate");
                    	_arrCandidate.add(payload.toString());
                    }
                    }
            }
        } else {
            showError("processMessagePacket message包对应的对象[" + userId + "]，与当前正在呼叫的对象[" + _caller.getId()
                    + "]，不一致");
        }
	}

    /**
     * Replays the cached remote candidates in arrival order and then empties the list. It is
     * public so the media layer can call it once the remote description is set.
     */
    public void processCacheCandidate() { //当有SDP时发生
        // 对方SDP设置成功,处理缓存的candidate列表.
        showLog("对方SDP设置成功,处理收到的" + _arrCandidate.size() + "个Candidate包");
        for (int i = 0; i < _arrCandidate.size(); i++) {
            conversation().handleMessage("candidate",
                    FastJSONObject.parseObject(_arrCandidate.get(i)));
        }
        _arrCandidate.clear();

    }

    /**
     * Sends each held-back local candidate through sendPeerMessage and then empties the list. It
     * is called once the peer can accept candidates, which sendPeerMessage checks again.
     */
    private void sendCacheCandidate() {
        // 补发缓存的本地candidate.
        showLog("补发生成的" + _sendCandidate.size() + "个Candidate包");
        for (int i = 0; i < _sendCandidate.size(); i++) {
            sendPeerMessage("candidate", _sendCandidate.get(i).toString());
        }
        _sendCandidate.clear();
    }
	/**
	 * The "answer" action means the callee accepted, not an SDP answer. If TURN is already
	 * connected, talking starts. If the caller is still in Caller_Calling, the answer also counts
	 * as the callee joining. Otherwise statusChange starts talking when Connected arrives, because
	 * _isAnswered is now true.
	 */
	private void processAnswerPacket(FastJSONObject dic) {
		// 通话中不再处理answer包
		if (_callStatus == CallStatus.Recording) {
			return;
		}
		if (_caller == null) {
			showError("processAnswerPacket, 逻辑上出错：caller == null");
			return;
		}
		int userId = dic.optInt("from");
		if (userId == _caller.getId()) {
			AudioWebLog.getSingleton().callerAnswer();

			_isAnswered = true;
			if (LogUtility.isEnable()) {
				LogUtility.trace("_isAnswered = true;");
			}
			if (_turnStatus == TurnStatus.Connected) { // 底层已经连接  直接开始
				readyToRecording();
			} else {
				if (_callStatus == CallStatus.Caller_Calling) {
					
					showStatus("收到对方的answer包，等待对方的joined包");
					calleeJoinRoom(userId);
				} else { // 底层没连接 等连接好之后再开始
					setActionState(ActionState.Connecting);
					Utils.freeCallStarted(GlobalContextHelper.getContext());
					showStatus("收到对方的answer包，等待底层建立连接");
					updateUI();
				}
			}
		} else {
			showError("processAnswerPacket, 收到的answer对象[" + userId
					+ "]不等于当前的caller对象[" + _caller.getId() + "]");
		}
	}
	
	

	/**
	 * Another client of the same account picked up the call, so this client stops ringing and
	 * resets. A call already answered here is left alone.
	 */
	private void processAnsweredPacket(FastJSONObject dic) {
		if (_callStatus == CallStatus.Callee_BeingCalled || _callStatus == CallStatus.Callee_Ringing) {
			
			if (_isAnswered) {
				return;
			}
			cancelPreNotificaion();
            if (LogUtility.isEnable()) {
                LogUtility.trace("test_webrtc: resetStatus: processAnsweredPacket:");
            }
            resetStatus(true);
			
			updateUI();

			Utils.freeCallEnded(GlobalContextHelper.getContext());

			 
			showLog("其他客户端已经接听,自动退出");
		}
	}

	/**
	 * The callee turned the call down, so the busy state is shown and the call ends after 2000 ms
	 * with the hang-up sound.
	 */
	private void processDeclinePacket(FastJSONObject dic) {
		int userId = dic.optInt("from");
		if (_caller.getId() == userId) {
			if (_callStatus != CallStatus.Caller_Calling) {
				showError("processDeclinePacket, 对方挂断，但是当前的状态不太对：_callStatus = " + callStatusToString(_callStatus));
			}
			setActionState(ActionState.BusyNow);
			updateUI();
			otherPartyLeave(true);
		} else {
			showError("processDeclinePacket 收到被叫方[" + userId
					+ "]加入房间的信息，与当前正在呼叫的对象[" + _caller.getId() + "]，不一致");
		}
	}

	/**
	 * otherPartyLeave runs first and resets the call; HungUp is set afterwards because init leaves
	 * the action state alone. It then stays visible until the delayed close sets Unknow.
	 */
	private void processLeftPacket(FastJSONObject dic) {
		if (LogUtility.isEnable()) {
			LogUtility.trace("test_webrtc: processLeftPacket");
		}
		int userId = dic.optInt("from");
		if (_caller.getId() == userId) {
			otherPartyLeave(false);
			setActionState(ActionState.HungUp);
			updateUI(userId);
		} else {
			showError("processLeftPacket 收到被叫方[" + userId
					+ "]加入房间的信息，与当前正在呼叫的对象[" + _caller.getId() + "]，不一致");
		}
	}
	
	/**
	 * Only the caller handles ring packets. One that matches the current session and target just
	 * records that the callee's device is ringing.
	 */
	private void processRingPacket(FastJSONObject dic) {
		if (dic == null || _sessionId == null || _caller == null || isCallee()) {
			return;
		}
		
		String msgId = dic.optString("msg_id", null);
		if (msgId == null) {
			return;
		}
		int from = dic.optInt("from");
		if (from == 0) {
			return;
		}
		
		if (msgId.equals(_sessionId) && from == _caller.getId()) {
			// 呼叫者收到被叫者回复的ring包
			AudioWebLog.getSingleton().callerRing();
		}
	}

	private void otherPartyLeave(boolean isDecline) {
		if (LogUtility.isEnable()) {
			LogUtility.trace("test_webrtc: otherPartyLeave");
		}
		delayClose(2000);
		if (isDecline) {
			playHangupSound();
		}
	}

	private void showLocalNotification(UserBean user) {
	}

	private void cancelPreNotificaion() {
	}

	// //////////////////////////////主叫被叫流程///////////////////////////////////////////
	private void saveSpeakerStatus(){
		
	}
	
	
	private void restoreSpeakerStatus(){

		
	}
	
	// 被叫
	private void incomingCall(FastJSONObject dic) {
		if (_caller == null) {
			showError("incomingCall，逻辑上出错：_caller == null");
			return;
		}
		initWebrtc();

		mDelayHandler.myRemoveMessages(DelayHandler.LEAVE_BY_CONNECT_TIME_OUT);
		mDelayHandler.mySendEmptyMessageDelayed(DelayHandler.LEAVE_BY_CONNECT_TIME_OUT, 120000);

		setCallStatus(CallStatus.Callee_Ringing);
		_isAutoConnect = false;
		// 非web端呼叫时根据在线客户端数决定是否预连
		if (_callDeviceType != CallDeviceType.web) {
			int clientCount = dic.optInt("client_count");
            if (LogUtility.isEnable()) {
                LogUtility.trace("test_webrtc: clientCount: " + clientCount);
            }
			if(clientCount==1 && !_waitingCall){
				if (LogUtility.isEnable()) {
					LogUtility.trace("test_webrtc: _isAutoConnect: " + _isAutoConnect);
				}
				
				_isAutoConnect = true;
				
				_callStatus=CallStatus.Callee_Joining;
				
					showLog("只有一个客户端在线,开始预连");
					join();
			}else{

					FastJSONObject message = FastJSONObject.parseObject(_otherSideOffer);
					if (message != null) {
						String type = message.optString("type");
						FastJSONObject payload = message.optJSONObject("payload");
						if (type != null && type.equals("offer")) {
							conversation().handleMessage(type, payload);
							showLog("有多个客户端在线,准备offer和candidate包");
						}
					}
			}
		}

		// Other notifications are suppressed while a call rings; init enables them again.
		NotificationInfoManager.getSingleton().setEnable(false);
		NotificationInfoManager.getSingleton().cancelAllNoti();

		if (!_isAutoConnect) {
			_callStatus = CallStatus.Callee_Ringing;
			
		}
		Utils.PlayRingSound();
		showStatus("new call 被呼叫- caller id:" + _caller.getId());
		if (mGetRoomMembersTimer != null) {
			mGetRoomMembersTimer.cancel();
			mGetRoomMembersTimer = null;
		}
		

		setActionState(ActionState.Calling);
		updateUI();
		AudioWebLog.getSingleton().calleeRing();
		// During a call, NotificationThread reconnects with no wait and up to 10 attempts, so
		// channel packets keep arriving; resetStatus restores the idle values.
		NotificationThread.getSingleton().setReconnectWaitTime(0);
		NotificationThread.getSingleton().setMaxConnectNum(10);
		
        saveSpeakerStatus();
		

		if (_waitingCall) {
			answer();
			_waitingCall = false;
		} else {
			// 弹出接听界面
			Intent intent = new Intent(GlobalContextHelper.getContext(), getCallActivityClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			GlobalContextHelper.getContext().startActivity(intent);
		}
	}

	/**
	 * Shows the screen of the call going on.
	 */
	public void startActivity() {
		Intent intent = new Intent(GlobalContextHelper.getContext(), getCallActivityClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		GlobalContextHelper.getContext().startActivity(intent);
	}

	// 主叫
	public void call(UserBean user, CallType type) {
		if (user == null) {
			showError("call:type:, 逻辑上出错：user == null");
			return;
		}
		if (user.isSupportNewProtocol()) {
			newcall(user, type);
			return;
		}
		
		if (user == getTarget() && type == _callType) {
			Intent intent = new Intent(GlobalContextHelper.getContext(), getCallActivityClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			GlobalContextHelper.getContext().startActivity(intent);
		} else {
			if (getTarget() == null) {
				initWebrtc();
				if (_callStatus != CallStatus.None) {
					showError("call:type:, callStatus状态出错：" + callStatusToString(_callStatus));
				}
                if (LogUtility.isEnable()) {
                    LogUtility.trace("test_webrtc: resetStatus: call:");
                }
                resetStatus(true);

				_startCallTime = System.currentTimeMillis();
				mDelayHandler.myRemoveMessages(DelayHandler.LEAVE_BY_CONNECT_TIME_OUT);
				mDelayHandler.mySendEmptyMessageDelayed(DelayHandler.LEAVE_BY_CONNECT_TIME_OUT, 120000);
				setCallStatus(CallStatus.Caller_Joining);
				_callType = type;
				if (LogUtility.isEnable()) {
					LogUtility.trace("test_webrtc: setTarget: " + user);
				}
				setTarget(user);
				_isCaller = true;
				_sessionId = _caller.getMsgId();
				
				_turnStatus = TurnStatus.Begin;
				_isFirstCall = true;
				setActionState(ActionState.Calling);

				showStatus("new call 开始加入房间");
				join();

				NotificationInfoManager.getSingleton().setEnable(false);
				NotificationInfoManager.getSingleton().cancelAllNoti();
				Intent intent = new Intent(GlobalContextHelper.getContext(), getCallActivityClass());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				GlobalContextHelper.getContext().startActivity(intent);

				saveSpeakerStatus();

				if (mGetRoomMembersTimer != null) {
					mGetRoomMembersTimer.cancel();
					mGetRoomMembersTimer = null;
				}
				
				NotificationThread.getSingleton().setReconnectWaitTime(0);
				NotificationThread.getSingleton().setMaxConnectNum(10);
			}
		}
	}
	/**
	 * Newer protocol: the status goes straight to Caller_Calling and the conversation is asked for
	 * an offer. The call packet itself is sent later, when the offer arrives through
	 * sendPeerMessage and sendOffer, which calls newcall().
	 */
	private void newcall(UserBean user, CallType type) {
		if (user == null) {
			showError("call:type:, 逻辑上出错：user == null");
		}
		
		if (user == getTarget() && type == _callType) {
			Intent intent = new Intent(GlobalContextHelper.getContext(), getCallActivityClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			GlobalContextHelper.getContext().startActivity(intent);
		} else {
			if (getTarget() == null) {
				initWebrtc();
				if (_callStatus != CallStatus.None) {
					showError("call:type:, callStatus状态出错：" + callStatusToString(_callStatus));
				}
                if (LogUtility.isEnable()) {
                    LogUtility.trace("test_webrtc: resetStatus: call:");
                }
                resetStatus(true);

				_startCallTime = System.currentTimeMillis();
				mDelayHandler.myRemoveMessages(DelayHandler.LEAVE_BY_CONNECT_TIME_OUT);
				mDelayHandler.mySendEmptyMessageDelayed(DelayHandler.LEAVE_BY_CONNECT_TIME_OUT, 120000);
				setCallStatus(CallStatus.Caller_Calling);
				_callType = type;
				if (LogUtility.isEnable()) {
					LogUtility.trace("test_webrtc: setTarget: " + user);
				}
				setTarget(user);
				_isCaller = true;
				_sessionId = _caller.getMsgId();
				
				_turnStatus = TurnStatus.Begin;
				_isFirstCall = true;
				_isUsedNewProtocol=true;
				setActionState(ActionState.Calling);

                showLog("使用新协议开始呼叫,创建offer");
                conversation().sendOffer();
				AudioWebLog.getSingleton().callerJoin();

                saveSpeakerStatus();
                Intent intent = new Intent(GlobalContextHelper.getContext(), getCallActivityClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                GlobalContextHelper.getContext().startActivity(intent);
			}
		}
	}

	/**
	 * Sends an old-protocol call packet and re-arms CALL, so it repeats every 5000 ms until
	 * calleeJoinRoom removes CALL or the status leaves Caller_Calling. A repeat that fires while
	 * the previous request is still unanswered returns without sending.
	 */
	private void call() {
		if (!checkCallStatus("call")) {
			return;
		}
		if (_isCalling) {
			if (LogUtility.isEnable()) {
				LogUtility.trace("调用call接口，服务器还未返回");
			}
			return;
		}
		_isCalling = true;
		if (_callCount == 0) {
			Utils.PlayDuDuSound();
		}
		_callCount++;
		showStatus("使用就协议发送第" + _callCount + "个Call包");
		if (_sessionId == null) {
			showError("call _sessionId == null");
		} else {
			try {
				FastJSONObject dict = new FastJSONObject();
                dict.put("bubbleName", ChatBubbleInfoManager.getSingleton().getCurInfo().getType());
				dict.put("to", _caller.getId());
				dict.put("type", "Android");

				if (_callType == CallType.Video) {
					dict.put("video", 1);
					dict.put("supportH264", true);
					dict.put("screenScale", false);
					dict.put("screenWidth", GlobalContextHelper.getSingleton().getScreenWidth());
					dict.put("screenHeight", GlobalContextHelper.getSingleton().getScreenHeight());
				} else {
					dict.put("video", 0);
				}
				if (_isFirstCall) {
					dict.put("push", 1);
				} else {
					dict.put("push", 0);
				}
				_isFirstCall = false;
				dict.put("msg_id", _sessionId);

				final String roomId = _caller.getRoomId();
				// The response counts only if this is still the latest call handler and the
				// target's room is unchanged; otherwise the reply belongs to an earlier attempt.
				mRTCCallHandler = new DigiJsonHttpResponseHandler() {
					@Override
					public void onFinish(FastJSONObject obj) {
						//已经不是当前的句柄
						if (mRTCCallHandler != this) {
							return;
						}
						mRTCCallHandler = null;
						//已经不是当前处理房间的消息
						if (_caller == null || !_caller.getRoomId().equals(roomId)) {
							return;
						}
						callReceived(obj);
					}
				};
				NetworkEngine.getSingleton().RTCCall(getSessionId(), _caller.getRoomId(), dict.toString(), null, mRTCCallHandler);

				mDelayHandler.myRemoveMessages(DelayHandler.CALL);
				mDelayHandler.mySendEmptyMessageDelayed(DelayHandler.CALL, 5000);
			} catch (Throwable e) {
				LogUtility.error(e);
			}
		}
	}
	/**
	 * Same as call() but for the newer protocol: the packet also carries _offer, and retries use
	 * NEW_CALL, which the two-argument calleeJoinRoom removes.
	 */
	private void newcall() {
		if (!checkCallStatus("call")) {
			return;
		}
		if (_isCalling) {
			if (LogUtility.isEnable()) {
				LogUtility.trace("调用call接口，服务器还未返回");
			}
			return;
		}
		_isCalling = true;
		if (_callCount == 0) {
			Utils.PlayDuDuSound();
		}
		_callCount++;
		showStatus("使用新协议,发送第" + _callCount + "个Call包");
		if (_sessionId == null) {
			showError("call _sessionId == null");
		} else {
			try {
				FastJSONObject dict = new FastJSONObject();
                dict.put("bubbleName", ChatBubbleInfoManager.getSingleton().getCurInfo().getType());
				dict.put("to", _caller.getId());
				dict.put("type", "Android");

				if (_callType == CallType.Video) {
					dict.put("video", 1);
					dict.put("supportH264", true);
					dict.put("screenScale", false);
					dict.put("screenWidth", GlobalContextHelper.getSingleton().getScreenWidth());
					dict.put("screenHeight", GlobalContextHelper.getSingleton().getScreenHeight());
				} else {
					dict.put("video", 0);
				}
				if (_isFirstCall) {
					dict.put("push", 1);
				} else {
					dict.put("push", 0);
				}
				_isFirstCall = false;
				dict.put("msg_id", _sessionId);

				final String roomId = _caller.getRoomId();
				mRTCCallHandler = new DigiJsonHttpResponseHandler() {
					@Override
					public void onFinish(FastJSONObject obj) {
						//已经不是当前的句柄
						if (mRTCCallHandler != this) {
							return;
						}
						mRTCCallHandler = null;
						//已经不是当前处理房间的消息
						if (_caller == null || !_caller.getRoomId().equals(roomId)) {
							return;
						}
						callReceived(obj);
					}
				};
				NetworkEngine.getSingleton().RTCCall(getSessionId(), _caller.getRoomId(), dict.toString(), _offer, mRTCCallHandler);

				mDelayHandler.myRemoveMessages(DelayHandler.NEW_CALL);
				mDelayHandler.mySendEmptyMessageDelayed(DelayHandler.NEW_CALL, 5000);
			} catch (Throwable e) {
				LogUtility.error(e);
			}
		}
	}
	/**
	 * Newer-protocol join, where the callee's SDP answer rides in the join request. If the user
	 * already answered, RTCAnswer is sent first. The request passes the current mRTCJoinHandler,
	 * which this method does not set, so _isJoining is cleared by the own joined push.
	 */
	private void newjoin() {
		if (!checkJoinStatus("join")) {
			return;
		}
		if (_isAnswered) { // 已接听，直接发送answer
			if (LogUtility.isEnable()) {
				LogUtility.trace("test_webrtc: join() RTCAnswer: ");
			}
			FastJSONObject dict = new FastJSONObject();
			dict.put("to", _caller.getId());

			NetworkEngine.getSingleton().RTCAnswer(getSessionId(), _caller.getRoomId(), dict);
		}

		if (_isJoining) {
			if (LogUtility.isEnable()) {
				LogUtility.trace("调用join接口，服务器还未返回");
			}
			return;
		}
		_isJoining = true;

			showLog("使用新协议发送join和offer包,5秒钟后重新发送");
		NetworkEngine.getSingleton().RTCJoin(getSessionId(), _caller.getRoomId(), _offer, mRTCJoinHandler);

	}
	/**
	 * When the caller's offer came inside the call packet, the callee first hands it to the
	 * conversation and returns; the join is sent later, through sendOffer and newjoin, once the
	 * local answer exists. If the answer already exists, the join goes out now along with the
	 * held-back candidates. Otherwise the old-protocol join is sent without an SDP.
	 */
	private void join() {
        if (_isCaller) {
			AudioWebLog.getSingleton().callerJoin();
        } else {
			AudioWebLog.getSingleton().calleeJoin();
        }

        if (_otherSideOffer != null) {
            FastJSONObject json = FastJSONObject.parseObject(_otherSideOffer);
            if (json != null) {
                String type = json.optString("type");
                String payload = json.optString("payload");
                if(type.equals("offer")){
                	_isReceiveCallerOffer=true;
                    if (!_isCaller) {
                        if (_offer == null) {
                            _callStatus = CallStatus.Callee_Joining;

                            showLog("收到了主叫方的call包,并且包含offer,回复被叫方的offer");
                            conversation().handleMessage(type, FastJSONObject.parseObject(payload));
							return;
                        } else if (_callStatus == CallStatus.Callee_Joining) {
                            newjoin();
							sendCacheCandidate();
							return;
                        } else if (_callStatus != CallStatus.Recording) {
							showError("jon,offer length>0, callStatus状态出错:"
									+ callStatusToString(_callStatus));
                        }
                        return;
                    } else {
						showError("join,主叫方收到offer包,逻辑上出错,应该收到answer包");
                        return;
                    }
                }
            }
        }


		if (!checkJoinStatus("join")) {
			return;
		}
		if (_isAnswered) { // 已接听，直接发送answer
			if (LogUtility.isEnable()) {
				LogUtility.trace("test_webrtc: join() RTCAnswer: ");
			}
			FastJSONObject dict = new FastJSONObject();
			dict.put("to", _caller.getId());

			NetworkEngine.getSingleton().RTCAnswer(getSessionId(), _caller.getRoomId(), dict);
		}
		if (_isJoining) {
			if (LogUtility.isEnable()) {
				LogUtility.trace("调用join接口，服务器还未返回");
			}
			return;
		}
		_isJoining = true;
		final String roomId = _caller.getRoomId();
		// The response is processed only if this is still the latest join handler and the target's
		// room matches the room captured when it was sent.
		mRTCJoinHandler = new DigiJsonHttpResponseHandler() {
			@Override
			public void onFinish(FastJSONObject obj) {
				//已经不是当前的句柄
				if (mRTCJoinHandler != this) {
					return;
				}
				mRTCJoinHandler = null;
				//已经不是当前处理房间的消息
				if (_caller == null || _caller == null || !roomId.equals(_caller.getRoomId())) {
					return;
				}
				joinReceived(obj);
			}
		};

		if (!mIsSendedJoinWebLog) {
			mIsSendedJoinWebLog = true;
            if (_isCaller) {
                AudioWebLog.getSingleton().callerJoin();
            } else {
                AudioWebLog.getSingleton().calleeJoin();
            }
		}
		if (LogUtility.isEnable()) {
			LogUtility.trace("RTCJoin");
		}

		showLog("使用旧协议调用join接口加入房间");
		NetworkEngine.getSingleton().RTCJoin(getSessionId(), _caller.getRoomId(), null, mRTCJoinHandler);
	}

	/**
	 * Status 0 means the server refused the join and shows AnotherClient. For the caller, a room
	 * holding only this client starts calling, together with a 5000 ms check that the channel
	 * delivered the own joined push. A fuller room means concurrent dialling: this side drops its
	 * session and waits as an answered callee.
	 */
	private void joinReceived(FastJSONObject notify) {
		if (_isUsedNewProtocol) {
			showLog("join和offer发送成功,取消重发");
		}
		_isJoining = false;
		if (!checkJoinStatus("joinReceived")) {
			return;
		}
		if (notify == null || ERROR_CODE.hasSystemErrorCode(notify)) {
			setLabelState(LabelState.NetworkUnavailable);
			updateUI();
			return;
		}
		int status = notify.optInt("status");
		int number = notify.optInt("member_count");
		if (status == 0) {
			_isCaller = true;
			setLabelState(LabelState.AnotherClient);
			updateUI();
			playHangupSound();
		} else {
			if (_isCaller) {
				if (_callStatus == CallStatus.Caller_Calling) {
					return;
				} else {
					if (number == 1) {
						// If the own joined push has not arrived within 5000 ms,
						// mCheckChannelHandler forces the notification channel to reconnect.
						mCheckChannelHandler.sendEmptyMessageDelayed(0, 5000);
						
						setCallStatus(CallStatus.Caller_Calling);
						showStatus("加入房间服务器返回成功，开始call用户");
						call();
					} else {
						// 本地出现同时拨打
						// 后加入房间者转等待被叫状态
						// 先加入房间者转等待主叫状态

							_sessionId = null;
							_isCaller = false;
							_callStatus = CallStatus.Callee_BeingCalled;
							_isAnswered = true;
							showLog("同时拨打,后加入房间者转被叫状态,等待联通1");
					}
				}
			} else {
				if (_sessionId == null) {
					showError("processJoinedPacket _sessionId == null");
				} else {
					if (_isAnswered) {
							showStatus("加入房间服务器返回成功，发送answer确认包");
						mDelayHandler.removeMessages(DelayHandler.LEAVE_BY_CONNECT_TIME_OUT);
						mDelayHandler.mySendEmptyMessageDelayed(DelayHandler.LEAVE_BY_CONNECT_TIME_OUT, 120000);
					} else {
						showStatus("自动连接加入房间服务器返回成功，等待用户点击answer");
					}
				}
			}
		}
	}

	/**
	 * The caller may join only from Caller_Joining; Caller_Calling is rejected without an error,
	 * because a second join reply is expected there. For the callee, only a target is required.
	 */
	private boolean checkJoinStatus(String tag) {
		if (_caller == null) {
			showError(tag + ", 逻辑上出错：caller == null");
			return false;
		}
		if (_isCaller) {
			if (_callStatus != CallStatus.Caller_Joining) {
				if (_callStatus != CallStatus.Caller_Calling) {
					showError(tag + ", callStatus状态出错：" + callStatusToString(_callStatus));
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Status 0 with an oncall_uid of a third user means the callee is busy. Otherwise, on the
	 * first call packet with two members in the room, the join times are compared. For example,
	 * 100.0 against 98.5 gives 1.5, below 5, so this side resets while keeping the target and
	 * waits, through _waitingCall, to answer the other side's call.
	 */
	private void callReceived(FastJSONObject notify) {
		_isCalling = false;

		if (!checkCallStatus("callReceived")) {
			return;
		}
		if (notify == null || ERROR_CODE.hasSystemErrorCode(notify)) {
			showError("网络状况不好请稍后再拨");
			return;
		}

		int status = notify.optInt("status");
		if (status == 0) {
			int troubleMaker = notify.optInt("oncall_uid");
				
				if (troubleMaker != 0 && _caller.getId() != troubleMaker) {
					// 被叫方忙线
					calleeIsOnCall();
				}
		} else {
			// 同时拨打
			// 服务器返回当前房间的人数
			int memberCount = notify.optInt("member_count");
			int locCount = _callCount;
			if (memberCount == 2 && locCount == 1) {
				FastJSONObject timeDic = notify.optJSONObject("join_time");
				if (timeDic != null) {
					double selfTime = Double.parseDouble(timeDic.optString(String.valueOf(LoginInfo.getSingleton().getId())));
					double otherTime = Double.parseDouble(timeDic.optString(String.valueOf(_caller.getId())));
					double timeErr = selfTime - otherTime;
					// 判断是否是同时拨打的状况
					if (timeErr < 5) {
						// 同时拨打时,之前加入房间的是主叫方,后加入的是被呼方
						resetStatus(false);
						// 同时拨打时,直接进入接听函数
						_waitingCall = true;

						showLog("使用新协议同时拨打,转被叫状态\n" + selfTime + "-" + otherTime + "=" + (selfTime - otherTime));
						return;
					} else {
						showLog("服务器返回房间有两个人,但是加入时间相差大于5秒,忽略\n" + selfTime + "-" + otherTime + "=" + (selfTime - otherTime));
					}
				} else {
					showLog("服务器返回房间里有两个人,但是没有返回加入时间,忽略");
				}
			} else {
				if (locCount == 1) {
					
				}
			}
			showStatus("call用户服务器返回成功");
		}
	}

	/**
	 * Any call step needs a target and the Caller_Calling status.
	 */
	private boolean checkCallStatus(String tag) {
		if (_caller == null) {
			showError(tag + ", 逻辑上出错：caller == null");
			return false;
		} else {
			if (_callStatus != CallStatus.Caller_Calling) {

				showError(tag + ", callStatus状态出错：" + callStatusToString(_callStatus));
				return false;
			}
		}
		return true;
	}

	/**
	 * Only marks the call as failed and shows the busy label; the caller ends the call themselves,
	 * or the 120000 ms timeout does.
	 */
	private void calleeIsOnCall() {
		_isCallFailed = true;
		playHangupSound();
		setLabelState(LabelState.BusyNow);
		updateUI();
	}

	/**
	 * The old-protocol callee joined, so call retries stop and the status becomes Caller_Offering.
	 * The old protocol needs a separate offer: an existing one is resent, otherwise the
	 * conversation creates one. Local candidates follow after it.
	 */
	private void calleeJoinRoom(int userId) {
		mDelayHandler.myRemoveMessages(DelayHandler.CALL);
		mRTCCallHandler = null;
		if (!checkCallStatus("calleeJoinRoom")) {
			return;
		}
		if (_caller.getId() == userId) {
			if (_startCalleeJoin == 0) {
				_startCalleeJoin = System.currentTimeMillis();
			}
			setCallStatus(CallStatus.Caller_Offering);
			if (_isAnswered) {
				Utils.freeCallStarted(GlobalContextHelper.getContext());
			}
			if (!_isUsedNewProtocol) {
				
				
				showStatus("被叫方已经加入房间但是使用的是老的协议，向被叫方发送offer");
				if (_conv != null && _offer != null) {
					resendOffer();
				} else {
					conversation().sendOffer();
				}
				sendCacheCandidate();
			}
		} else {
			showError("calleeJoinRoom 收到被叫方[" + userId + "]加入房间的信息，与当前正在呼叫的对象["
					+ _caller.getId() + "]，不一致");
		}
	}
	/**
	 * The callee's joined packet carries its SDP answer under "payload", so it is handed to the
	 * conversation as an answer once, and the held-back candidates are then flushed.
	 */
	private void calleeJoinRoom(int userId,String offer){
		mDelayHandler.myRemoveMessages(DelayHandler.NEW_CALL);
		mRTCCallHandler = null;
		if (_caller.getId() == userId) {
			if (_startCalleeJoin == 0) {
				_startCalleeJoin = System.currentTimeMillis();
			}
			setCallStatus(CallStatus.Caller_Offering);
			if (_isAnswered) {
				Utils.freeCallStarted(GlobalContextHelper.getContext());
			}
			if (!_isReceiveCalleeOffer) {
				_isReceiveCalleeOffer = true;
				showLog("被叫方已经加入房间并且收到其offer,交给底层处理");
				// 交给底层
				conversation().handleMessage("answer", FastJSONObject.parseObject(offer).getJSONObject("payload"));
				sendCacheCandidate();
			}
			
		} else {
			showError("calleeJoinRoom 收到被叫方[" + userId + "]加入房间的信息，与当前正在呼叫的对象["
					+ _caller.getId() + "]，不一致");
		}

	}

	/**
	 * Offers may be sent only in the role's Offering status.
	 */
	private boolean checkOfferStatus(String tag) {
		if (_caller == null) {
			showError(tag + ", 逻辑上出错：caller == null");
			return false;
		} else {
			if (_isCaller) {
				if (_callStatus != CallStatus.Caller_Offering) {
					showError(tag + ", callStatus状态出错：" + callStatusToString(_callStatus));
					return false;
				}
			} else {
				if (_callStatus != CallStatus.Callee_Offering) {
					showError(tag + ", callStatus状态出错：" + callStatusToString(_callStatus));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Routes a new local SDP according to phase. A calling newer-protocol caller sends it inside
	 * the call packet. A joining newer-protocol callee sends it in the join only if it answered or
	 * pre-connected; otherwise join() sends it later. In either Offering status it goes out as a
	 * peer message.
	 */
	private void sendOffer(String offer) {
		_offer = offer;
		if(_callStatus == CallStatus.Caller_Calling && _isUsedNewProtocol){
			newcall();
		}
		else if (_callStatus == CallStatus.Callee_Joining && _isUsedNewProtocol) {
            if (_isAnswered || _isAutoConnect) {
                newjoin();
            }
		}else if(_isCaller&&_callStatus == CallStatus.Caller_Offering||!_isCaller&&_callStatus == CallStatus.Callee_Offering){
			resendOffer();
		}
	}

	/**
	 * The caller stops resending once the answer has arrived. Only the caller attaches a handler,
	 * whose success re-arms RESEND_OFFER for 5000 ms. The callee sends without one and resends
	 * only when the caller's offer arrives again.
	 */
	private void resendOffer() {
		if (!checkOfferStatus("resendOffer")) {
			return;
		}
		if (_offer == null || _offer.length() == 0) {
			showError("resendOffer, 逻辑上出错：offer length == 0");
			return;
		}
		if (_isReceiveCalleeOffer && _isCaller) {
            if (LogUtility.isEnable()) {
                LogUtility.trace("主叫方已经收到对方的offer，不需要重发了");
            }
			return;
		}
		DigiJsonHttpResponseHandler handler = null;
		if (_isCaller) {
			mRTCSendMessageHandler = new DigiJsonHttpResponseHandler() {
				@Override
				public void onFinish(FastJSONObject response) {
					//已经不是当前的句柄
					if (mRTCSendMessageHandler != this) {
						return;
					}
					mRTCSendMessageHandler = null;
					
					offerReceived(response);
				}
			};
			handler = mRTCSendMessageHandler;
		}
		_offerCount++;
		showStatus("发送第" + _offerCount + "个Offer包");
		NetworkEngine.getSingleton().RTCSendMessage(getSessionId(), _caller.getRoomId(), _offer, handler);
		
	}

	/**
	 * Re-checks the status because the reply can arrive after the call moved on. It re-arms the
	 * resend only while the caller still lacks the answer.
	 */
	private void offerReceived(FastJSONObject notify) {
		if (!checkOfferStatus("resendOffer")) {
			return;
		}
		if (_offer == null || _offer.length() == 0) {
			showError("resendOffer, 逻辑上出错：offer length == 0");
			return;
		}
		if (_isCaller && !_isReceiveCalleeOffer) {

			showStatus("发送offer服务器返回成功，5秒钟后重新发送offer包");
			mDelayHandler.myRemoveMessages(DelayHandler.RESEND_OFFER);
			mDelayHandler.mySendEmptyMessageDelayed(DelayHandler.RESEND_OFFER, 5000);
			
		}
	}

	/**
	 * Allowed while ringing or after pre-connect. A pre-connected callee is already in the room,
	 * so it only confirms with RTCAnswer, and talking starts now or when TURN reports Connected.
	 * Otherwise the callee joins first and confirms the answer after joining.
	 */
	public void answer() {
		if (_caller == null) {
			showError("answer, 逻辑上出错：_caller == null");
			return;
		}
		if (_callStatus != CallStatus.Callee_Ringing && !_isAutoConnect) {
			showError("answer, callStatus状态出错：" + callStatusToString(_callStatus));
			return;
		}
        if (_startCalleeJoin == 0) {
            _startCalleeJoin = System.currentTimeMillis();
        }
        
        Utils.freeCallStarted(GlobalContextHelper.getContext());
        
		_isAnswered = true;
		if (_isAutoConnect) { // 自动连接
			FastJSONObject dict = new FastJSONObject();
			dict.put("to", _caller.getId());

			NetworkEngine.getSingleton().RTCAnswer(getSessionId(), _caller.getRoomId(), dict);

			if (_turnStatus == TurnStatus.Connected) { // 底层已经连接 直接开始
				showStatus("底层打洞已经成功开始准备通话");
				readyToRecording();
			} else { // 底层没连接 等连接好之后再开始
				showStatus("自动连接，发送answer确认包");
			}
		} else {
			setCallStatus(CallStatus.Callee_Joining);

			join();
			setActionState(ActionState.Connecting);
			updateUI();
		}
        AudioWebLog.getSingleton().calleeAnswer();
	}

	public void decline(boolean isAutoEnd, int delayTime) {
		leave(isAutoEnd, delayTime);
        AudioWebLog.getSingleton().calleeDecline();
	}

	/**
	 * Cancels all timed work and then ends the call by role and phase. A ringing callee sends a
	 * decline, and _isDeclined is true only when the user ended the call. Other cases send
	 * RTCLeave with isAutoEnd, and the action state tells talking-ended, no-answer or cancelled
	 * apart. Every path ends in delayClose.
	 */
	public void leave(boolean isAutoEnd, int delayTime) {
		if (LogUtility.isEnable()) {
			LogUtility.trace("isAutoEnd: " + isAutoEnd + " delayTime:" + delayTime);
		}
		mDelayHandler.removeAll();
		if (_caller == null) {
			showError("leave, 逻辑上出错：_caller == null");
			delayClose(delayTime);
		} else if ((_callStatus == CallStatus.None) || (_callStatus == CallStatus.CallEnded)) {
			showError("answer, callStatus状态出错：" + callStatusToString(_callStatus));
			delayClose(delayTime);
		} else {

			if (_isCaller) {
				if (_callStatus == CallStatus.Recording) {
					setActionState(ActionState.CallEnded);
					updateUI();
				} else if (isAutoEnd) {
					setActionState(ActionState.NoAnswer);
					updateUI();
				} else {
					setActionState(ActionState.Cancelled);
					updateUI();
				}
				NetworkEngine.getSingleton().RTCLeave(getSessionId(), _caller.getRoomId(), isAutoEnd, null);
			} else {
				if (_callStatus == CallStatus.Callee_BeingCalled || _callStatus == CallStatus.Callee_Ringing) {
					setActionState(ActionState.CallEnding);
					updateUI();
					_isDeclined = !isAutoEnd;
					try {
						FastJSONObject dict = new FastJSONObject();
						dict.put("to", _caller.getId());
						
						NetworkEngine.getSingleton().RTCDecline(getSessionId(), _caller.getRoomId(), dict.toString());
					} catch (Throwable e) {
						LogUtility.error(e);
					}
				} else {
					setActionState(ActionState.CallEnded);
					updateUI();
					NetworkEngine.getSingleton().RTCLeave(getSessionId(), _caller.getRoomId(), isAutoEnd, null);
				}
			}
			delayClose(delayTime);
		}
	}
	
	/**
	 * Logs the end once per call: the talking-ended event when any second was counted, otherwise
	 * the calling-ended event. It must run before resetStatus zeroes _callTime and the flag.
	 */
	private void sendLeaveWebLog() {
		if (!mhadSendLeaveWebLog) {
			mhadSendLeaveWebLog = true;
			if (isCaller()) {
                if (_callTime != 0) {
                    AudioWebLog.getSingleton().callerEndTalking();
                } else {
                    AudioWebLog.getSingleton().callerEndCalling();
                }
			} else {
				if (_callTime != 0) {
                    AudioWebLog.getSingleton().calleeEndTalking();
				} else {
                    AudioWebLog.getSingleton().calleeEndCalling();
				}
			}
		}
	}

	/**
	 * Records the call log, exception log and end event while target, session and time are still
	 * set, then resets and marks CallEnded. CallEnded blocks channel packets until close runs, for
	 * example 2000 ms later; a delay of 0 or less closes at once.
	 */
	private void delayClose(int delayTime) {
		
		showConnectTimeStatistics();
		if (_caller != null && _sessionId != null) {
			CallLogManager.getInstance().addFreeCallLog(_caller.getId(), _sessionId, _callType == CallType.Video,
					_isCaller, !_isDeclined, _callTime);
		}
		
		sendExceptionLog();
		sendLeaveWebLog();
        if (LogUtility.isEnable()) {
            LogUtility.trace("test_webrtc: resetStatus: delayClose");
        }
        resetStatus(true);
		setCallStatus(CallStatus.CallEnded);
		if (delayTime > 0) {
			mDelayHandler.mySendEmptyMessageDelayed(DelayHandler.CLOSE, delayTime);
		} else {
			close();
		}
	}

	/**
	 * Alpha builds only. The accumulated showLog lines are prefixed with session, version,
	 * candidate counts and audio device results. A call that never started talking sends this text
	 * as a chat message to the other party; one that talked copies it to the clipboard. The log is
	 * then cleared.
	 */
	private void sendExceptionLog() {
		if (AVC.isAlpha()) {
			String extra = "音频设备:\n";
			if (isRecording == 0) {
				extra += "录音设备未初始化\n";
			} else if (isRecording == 1) {
				extra += "录音设备初始化成功\n";
			} else if (isRecording == -1) {
				extra += "录音设备初始化失败\n";
			}
			if (isPlayout == 0) {
				extra += "播放设备未初始化\n";
			} else if (isPlayout == 1) {
				extra += "播放设备初始化成功\n";
			} else if (isPlayout == -1) {
				extra += "播放设备初始化失败\n";
			}

			_exceptionLog = "ID:" + _sessionId + "\n" + "Ver:"
					+ GlobalContextHelper.getSingleton().getVersionName() + "("
					+ GlobalContextHelper.getSingleton().getVersionCode()
					+ ")" + "\n" + _exceptionLog;
			_exceptionLog = "Android实时语音连接日志\n" + "如发生异常,请将以下数据发送开发者100086或者100058\n" + "**********************\n" + getCandidateLog()
					+ extra + _exceptionLog;
            if (_callTime == 0) {
                if (_caller == null) {
                    LogUtility.trace("_caller is null");
                } else {
                    ChatSessionInfo chatSessionInfo = ChatSessionInfoManager.getSingleton().createOrGetSessionByServerId(_caller.getId(), ChatSessionInfo.Type.Single);
                    if (chatSessionInfo != null) {
                        chatSessionInfo.sendText(_exceptionLog);
                    } else {
                        LogUtility.trace("chat session info is null");
                    }
                }
            } else {
                Utils.pustTextToClipBoard(_exceptionLog,
                        GlobalContextHelper.getContext());
            }
			_exceptionLog = null;
		}
	}

	private void showConnectTimeStatistics() {
	}
	
	/**
	 * The final teardown: the status returns to None, the labels are cleared and the UI is told
	 * that the call ended.
	 */
	private void close() {
		if (LogUtility.isEnable()) {
			LogUtility.trace("test_webrtc: resetStatus: close");
		}
		resetStatus(true);
		setActionState(ActionState.Unknow);
		setLabelState(LabelState.Unknow);
		updateUI();

		if (LogUtility.isEnable()) {
			LogUtility.trace("test_webrtc: freeCallEnded");
		}
		Utils.freeCallEnded(GlobalContextHelper.getContext());
	}

	/**
	 * The sound plays only while the app is in the foreground.
	 */
	private void playHangupSound() {
		if (UIVisibilityManager.isAppForground()) {
			Utils.PlayHangupSound(GlobalContextHelper.getContext());
		}
	}

	/**
	 * Entry point for SDP and candidates produced by the conversation. Offers and answers mark the
	 * local SDP as created and are routed by sendOffer. A candidate is held back while the
	 * newer-protocol caller lacks the answer, or while the callee has neither answered nor
	 * pre-connected; otherwise it is counted and sent. It returns true whenever a non-null message
	 * was taken.
	 */
	public boolean sendPeerMessage(String type, String message) {
		boolean result = false;
		if (_caller == null) {
			showError("sendPeerMessage, 逻辑上出错: _caller == nil");
			return result;
		} else if ((_callStatus == CallStatus.None) || (_callStatus == CallStatus.CallEnded)) {
			showError("sendPeermessage, callStatus状态出错：" + callStatusToString(_callStatus));
			return result;
		}
		if (message != null) {
			if (type.equals("offer")) {
                _isCreateSDP=true;
                sendOffer(message);
            } else if (type.equals("answer")) {// 被叫方发送answer
            	_isCreateSDP=true;
                sendOffer(message);
    			
            } else if (type.equals("candidate")) {
    			if (_isCaller && !_isReceiveCalleeOffer && _isUsedNewProtocol) {
    				showLog("缓存生成的candidate");
    				_sendCandidate.add(message);
                    } else if (!_isCaller && !_isAnswered && !_isAutoConnect) {
                        showLog("缓存生成的candidate");
                        _sendCandidate.add(message);
                    } else {
    					// The counters match substrings anywhere after the first character; for
    					// example, a candidate containing "srflx raddr" increments srflxRaddr.
    					if (message.indexOf("host generation") > 0) {
    						hostGeneration++;
    						showLog("发送 host generation");
    					}
    					if (message.indexOf("srflx raddr") > 0) {
    						srflxRaddr++;
    						showLog("发送 srflx raddr");
    					}
    					if (message.indexOf("relay raddr") > 0) {
    						relayRaddr++;
    						showLog("发送 relay raddr");
						}
						
						sendCandidateCount++;
						NetworkEngine.getSingleton().RTCSendMessage(getSessionId(), _caller.getRoomId(), message, mRTCCallHandler);
					}
            } else {
                NetworkEngine.getSingleton().RTCSendMessage(getSessionId(), _caller.getRoomId(), message, mRTCCallHandler);
            }
            result = true;
        }

		return result;
	}

	/**
	 * Fired 120000 ms after a call was placed or received. readyToRecording removes it, so in
	 * Recording it only logs; otherwise the call ends as an automatic leave.
	 */
	private void leaveByConnnectTimeOut() {
		if (_caller == null) {
			showError("leaveByConnnectTimeOut, 逻辑上出错：_caller == null");
			return;
		}

		if ((_callStatus == CallStatus.None) || (_callStatus == CallStatus.CallEnded)) {
			showError("leaveByConnnectTimeOut, callStatus状态出错：" + callStatusToString(_callStatus));
			return;
		} else if (_callStatus == CallStatus.Recording) {
			showError("连接超时的自动挂断离开, callStatus状态出错：CallStatus_Recording");
		} else { // 离开房间
			showError("连接超时，离开房间");
			leave(true, 2000);
			playHangupSound();
		}
	}

	private void showError(final String status) {
		showLog(status);
	}

	/**
	 * Also published as the status text for the UI when AVC.enabled_show_webrtc_log is set.
	 */
	private void showStatus(final String status) {
		showLog(status);

		if (AVC.enabled_show_webrtc_log) {
			mStatusInfo = status;
			updateUI();
		}
	}
	
	/**
	 * Every log line is also appended to _exceptionLog, which sendExceptionLog later sends and
	 * then clears.
	 */
	public void showLog(String status) {
		Log.d("WEBRTC", status);
		if (_exceptionLog == null) {
			_exceptionLog = status + "\n";
		} else {
			_exceptionLog += status + "\n";
		}
	}

	private Class getCallActivityClass() {
		return _callType == CallType.Audio ? CallActivity.class
				: _callType == CallType.Video ? VideoCallActivity.class : null;
	}

	private boolean isUIVisible() {
		return UIVisibilityManager.isVisible(CallActivity.class)
				|| UIVisibilityManager.isVisible(VideoCallActivity.class);
	}

	/**
	 * Matching ignores case, and any value other than ios or android counts as web.
	 */
	private CallDeviceType stringToDeviceType(String type) {
		String lowerCase = type.toLowerCase();
		return lowerCase.equals("ios") ? CallDeviceType.ios
				: lowerCase.equals("android") ? CallDeviceType.android
						: CallDeviceType.web;
	}

	@SuppressWarnings("unused")
	private String deviceTypeToString() {
		return _callDeviceType == CallDeviceType.ios ? "ios"
				: _callDeviceType == CallDeviceType.android ? "android" : "web";
	}

	/**
	 * Goes through conversation(), so it creates a conversation if none exists.
	 */
	public void mute(boolean isMute) {
		conversation().conductor.mute(isMute);
	}

	/*
	 * 开始通话 停止循环响铃，准备录音，可以通话了
	 */
	private void readyToRecording() {
		if (_callStatus == CallStatus.Recording || _callStatus == CallStatus.CallEnded) {
			LogUtility.error("call status not right: " + _callStatus);
			return;
		}
		if (_caller == null) {
			LogUtility.error("_caller is null");
			return;
		}

		if (LogUtility.isEnable()) {
			LogUtility.trace();
		}

		if (_startRecordingTime == 0) {
			_startRecordingTime = System.currentTimeMillis();
		}

		Utils.freeCallStarted(GlobalContextHelper.getContext());
		
		mDelayHandler.myRemoveMessages(DelayHandler.LEAVE_BY_CONNECT_TIME_OUT);

		setCallStatus(CallStatus.Recording);

		// 初始化音频
		boolean ret = initPlayOutAndRecording();
		if (!ret) {
			showError("failed to initPlayOutAndRecording");
			return;
		}
		
		NetworkEngine.getSingleton().RTCStartChat(getSessionId(), _caller.getRoomId());

		setActionState(ActionState.Count);
		updateUI();

		startCountTimer();
		if (_isCaller) {
			AudioWebLog.getSingleton().callerStartTalking();
		} else {
			AudioWebLog.getSingleton().calleeStartTalking();
		}
	}

	/*
	 * 初始化录音和播放
	 */
	private boolean initPlayOutAndRecording() {
		return conversation().initPlayOutAndRecording();
	}

	/*
	 * 30s后turn断开自动离开房间
	 */
	private void delayCloseByTurnDisconnected() { 
		if (LogUtility.isEnable()) {
			LogUtility.trace();
		}
		leave(true, 2000);
		playHangupSound();
	}
	
	/**
	 * Formats the time as minutes and seconds; for example, 75 seconds gives "01 : 15".
	 */
	private void timerFire() { // 每秒更新通话计时
		_callTime++;
		if (LogUtility.isEnable()) {
			LogUtility.trace("_calltime: "
					+ String.format("%02d : %02d", _callTime / 60, _callTime % 60));
		}
		updateUI();

	}

	/**
	 * While BeingCalled, the call counts only within 50 seconds of _bgBeingCallTime. Because of
	 * integer division, a gap of 50999 ms still gives 50 and counts.
	 */
	public boolean isOnFreeCall() { // 是否处于通话流程中
		if (_callStatus == CallStatus.None || _callStatus == CallStatus.CallEnded) {
			return false;
		} else if (_callStatus == CallStatus.Callee_BeingCalled) { // 被呼叫时间<=50s
			return Math.abs(System.currentTimeMillis() - _bgBeingCallTime) / 1000 <= 50;
		} else {
			return true;
		}
	}

	/**
	 * Gives each known status a prefixed name, with the enum name as fallback.
	 */
	private String callStatusToString(CallStatus callStatus) {
		return (callStatus == CallStatus.None)
				? "CallStatus_None"
				: callStatus == CallStatus.Caller_Joining ? "CallStatus_Caller_Joining"
						: callStatus == CallStatus.Caller_Calling
								? "CallStatus_Caller_Calling"
								: callStatus == CallStatus.Caller_Offering
										? "CallStatus_Caller_Offering"
										: callStatus == CallStatus.Callee_BeingCalled
												? "CallStatus_Callee_BeingCalled"
												: callStatus == CallStatus.Callee_Ringing
														? "CallStatus_Callee_Ringing"
														: callStatus == CallStatus.Callee_Joining
																? "CallStatus_Callee_Joining"
																: callStatus == CallStatus.Callee_Offering
																		? "CallStatus_Callee_Offering"
																		: callStatus == CallStatus.Recording
																				? "CallStatus_Recording"
																				: callStatus == CallStatus.CallEnded
																						? "CallStatus_CallEnded"
																						: callStatus.name();
	}
	
    /**
     * The receive counters come from the conversation, which this call creates if none exists.
     */
    public String getCandidateLog() {
		return "SendAll:" + sendCandidateCount + " Host:" + hostGeneration + " Srflx:" + srflxRaddr + " Relay:"
				+ relayRaddr + " Error:" + errorRaddr + "\n" + "ReceAll:" + conversation().receCandidateCount + " Host:" + conversation().hostGeneration
				+ " Srflx:" + conversation().srflxRaddr + " Relay:" + conversation().relayRaddr + " Error:" + conversation().errorRaddr + "\n";
	}
	
	/**
	 * Pulls channel packets newer than _revision that the push channel may have missed, and
	 * replays each through processChannelPacket. A parse or processing failure is only logged.
	 */
	public void updateView() {
		if (isOnFreeCall() && !TextUtils.isEmpty(_sessionId)) {
			showLog("主动更新RTC View:" + _revision);
			NetworkEngine.getSingleton().RTCGetView(_sessionId, "" + _revision, new DigiStringHttpResponseHandler() {

				@Override
				public void onFinish(String response) {
					try {
						FastJSONArray jsonArray = FastJSONObject.parseArray(response);
						if (jsonArray != null) {
							for (int i = 0; i < jsonArray.size(); i++) {
								processChannelPacket(jsonArray.getJSONObject(i));
								showLog("主动更新到" + i + "个RTC信息");
							}
						} else {
							showLog("没有更新到RTC数据");
						}
					} catch (Exception e) {
						showLog("更新RTC View出现异常");
					}
				}

			});
		}
	}
	
	/**
	 * Closes the notification socket once per call, so updates have to arrive through updateView.
	 */
	public void testRTCView() {
		if (!_isViewTested) {
			_isViewTested = true;
			showLog("主动断开channel, 测试RTC View.");
			NotificationThread.getSingleton().closeSocket();
		}
	}
	/**
	 * Posted by joinReceived 5000 ms after the caller joins. If the own joined push has still not
	 * arrived, it forces a reconnect, and setting the flag first keeps it to one reconnect per
	 * call.
	 */
	Handler mCheckChannelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!mIsReceiveChannelJoin) {
				mIsReceiveChannelJoin = true;
				NotificationThread.getSingleton().forceReconnect();
			}
		}
	};
	
}
