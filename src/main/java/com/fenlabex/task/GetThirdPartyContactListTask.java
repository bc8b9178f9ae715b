/*
 * Uploads a user's third-party friend list and, if that succeeds, fetches the matched contacts,
 * passing the final JSON to a listener. execute(listener) feeds the constructor's token, code,
 * expiry and provider into doInBackground. The match request is started only inside the upload
 * callback, so the two calls run one after the other.
 */
package com.fenlabex.task;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.activity.DigiBaseActivity;

public class GetThirdPartyContactListTask {

	private DigiBaseActivity view = null;

	private String accessToken = null;

	private String code = null;

	private String expired = null;

	private String provider_type = null;

	private ITaskResultListener listener = null;

	public GetThirdPartyContactListTask(DigiBaseActivity _view,
			String _accessToken, String _code, String _expired,
			String _provider_type) {
		view = _view;
		accessToken = _accessToken;
		code = _code;
		expired = _expired;
		provider_type = _provider_type;
	}

	public void execute(ITaskResultListener listener) {
		this.listener = listener;

		// This argument order defines info[0] to info[3] as read by doInBackground; the match
		// request reads provider_type from the field rather than from info.
		execute(accessToken, code, expired, provider_type);
	}

	public void execute(String... info) {
		doInBackground(info);
	}

	protected void doInBackground(String... info) {
		// If any of the first three values is null the task ends silently: no request is made and
		// the listener is never called.
		if (null == info[0] || null == info[1] || null == info[2])
			return;

		NetworkEngine.getSingleton().uploadFacebookFriendList(info[0], info[1],
				info[2], new DigiJsonHttpResponseHandler() {

					@Override
					public void onFinish(FastJSONObject content) {
						FastJSONObject result = content;
						
						// A null or error upload reply goes straight to the listener, so the
						// caller sees the upload's result instead of a match list.
						if (null != result
								&& !ERROR_CODE.hasSystemErrorCode(result)) {
							NetworkEngine.getSingleton().getMactchContactsList(
									provider_type, "0",
									new DigiJsonHttpResponseHandler() {

										@Override
										public void onFinish(
												FastJSONObject content) {
											onPostExecute(content);
										}
									});
						} else {
							onPostExecute(result);
						}
					}

				});
	}

	protected void onPostExecute(FastJSONObject result) {
		if (listener != null)
			listener.onResult(result);
	}
}
