/*
 * Reuses the chat picker to forward an existing message. Its server id comes from the
 * ForwardServerMsgId extra. The done button asks for confirmation, listing the selected names, and
 * on yes the parent builds and opens the chat before the message is sent into it.
 */
package com.fenlabex.view.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.view.R;

public class CreateChatForForwardMsgActivity extends CreateChatActivity {
    public enum IntentParam {
        ForwardServerMsgId,
    }

    public enum ResultCode {
        None,
        Success,
    }

    /**
     * The extra defaults to 0, which means there is no message to forward.
     */
    private int mForwardServerMsgId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mForwardServerMsgId = getIntent().getIntExtra(IntentParam.ForwardServerMsgId.name(), 0);
    }

    @Override
    protected void clickOk() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.really_want_to_forward)
                .setMessage(getSelectedNames())
                .setNegativeButton(R.string.app_no, null)
                .setPositiveButton(R.string.app_yes, new OnDialogYesListener()).show()
                .setCanceledOnTouchOutside(true);
    }

    public class OnDialogYesListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Calls createChat directly instead of clickOk, so finishing happens only inside the
            // override below.
            CreateChatForForwardMsgActivity.this.createChat();
        }

    }

    @Override
    protected ChatSessionInfo createChat() {
        // When a message id is set and a session was created, the message is forwarded and the
        // result is set to Success's ordinal, 1, before finishing. Otherwise the screen stays
        // open.
        ChatSessionInfo info = super.createChat();
        if (mForwardServerMsgId != 0 && info != null) {
            info.sendForwardMsg(mForwardServerMsgId);
            setResult(ResultCode.Success.ordinal());
            finish();
        }
        return info;
    }
}
