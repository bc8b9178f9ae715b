/*
 * Replies to a say-hi from a user through NetworkEngine.replySayHi and forwards the raw JSON reply
 * to the listener. Unlike ReplySayHiTask it keeps no context, so it can be built without an
 * activity. All values are fixed at construction, and execute(listener) starts the request.
 */
package com.fenlabex.task;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;

public class NewFriendReplySayHiTask {
    
    private String mId;
    private String mType;
    private String fromType;

    private ITaskResultListener mListener = null;

    public NewFriendReplySayHiTask(String uid, String type, String fromType) {
        
        mId = uid;
        mType = type;
        this.fromType = fromType;
    }

    public void execute(ITaskResultListener listener) {
        mListener = listener;
        
        execute();
    }

    public void execute(String... info) {
        doInBackground(info);
    }
    
    protected void doInBackground(String... params) {
        
        NetworkEngine.getSingleton().replySayHi(mId, mType, fromType,
            new DigiJsonHttpResponseHandler() {
                @Override
                public void onFinish(FastJSONObject content) {
                    onPostExecute(content);
                }
            });
    }
    
    protected void onPostExecute(FastJSONObject result) {
        if (mListener != null)
            mListener.onResult(result);
    }
}
