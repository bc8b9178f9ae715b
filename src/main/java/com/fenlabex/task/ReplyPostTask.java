/*
 * Posts a reply to a feed item, with optional voice data and social tokens, and passes the
 * server's JSON reply to a listener. All request values are fixed in the constructor, and
 * execute(listener) starts the call. The callback forwards the reply through onPostExecute, which
 * drops it when no listener is set. The reply is not checked here, so error replies reach the
 * listener as they are.
 */
package com.fenlabex.task;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.activity.DigiBaseActivity;

public class ReplyPostTask {

    private DigiBaseActivity view = null;
    private String id;
    private String has_voice;
    private String voice_type;
    private String voice_file;
    private String temp_id;
    private String reply_comment;
    private String fb_token;
    private String tw_token;
    private String tw_secret;
    private ITaskResultListener listener = null;

    public ReplyPostTask(DigiBaseActivity _view, String id, String has_voice,
            String voice_type, String voice_file, String temp_id,
            String reply_comment, String fb_token, String tw_token,
            String tw_secret) {
        view = _view;
        this.id = id;
        this.has_voice = has_voice;
        this.voice_type = voice_type;
        this.voice_file = voice_file;
        this.temp_id = temp_id;
        this.reply_comment = reply_comment;
        this.fb_token = fb_token;
        this.tw_token = tw_token;
        this.tw_secret = tw_secret;
    }

    public void execute(ITaskResultListener listener) {
        this.listener = listener;

        execute();
    }

    public void execute(String... info) {
        doInBackground(info);
    }

    /**
     * Arguments are forwarded in constructor order; the varargs params are not read.
     */
    protected void doInBackground(String... params) {
        NetworkEngine.getSingleton().replyPost(id, has_voice, voice_type,
                voice_file, temp_id, reply_comment, fb_token, tw_token,
                tw_secret, new DigiJsonHttpResponseHandler() {
                    @Override
                    public void onFinish(FastJSONObject content) {
                        onPostExecute(content);
                    }
                });
    }

    protected void onPostExecute(FastJSONObject result) {
        if (listener != null)
            listener.onResult(result);
    }
}
