/*
 * Reuses the chat picker to send a sticker, read as a Parcelable from the StickerInfo extra. The
 * done button asks for confirmation, listing the selected names, and on yes the parent builds and
 * opens the chat before the sticker is sent into it.
 */
package com.fenlabex.view.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.EmoticonBean;
import com.fenlabex.view.R;

public class CreateChatForSendOpenStickerActivity extends CreateChatActivity {
    public enum IntentParam {
        StickerInfo,
    }

    public enum ResultCode {
        None,
        Success,
    }

    /**
     * Null when the intent carries no StickerInfo extra. In that case createChat still opens the
     * chat but sends nothing and does not finish.
     */
    private EmoticonBean mEmoticonBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEmoticonBean = getIntent().getParcelableExtra(IntentParam.StickerInfo.name());
    }

    @Override
    protected void clickOk() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.send_to_)
                .setMessage(getSelectedNames())
                .setNegativeButton(R.string.app_no, null)
                .setPositiveButton(R.string.app_yes, new OnDialogYesListener()).show()
                .setCanceledOnTouchOutside(true);
    }

    public class OnDialogYesListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Goes straight to createChat instead of clickOk, so finishing happens only inside the
            // override below.
            CreateChatForSendOpenStickerActivity.this.createChat();
        }

    }

    @Override
    protected ChatSessionInfo createChat() {
        // The sticker's id, small URL, width, height and big URL are sent into the new session,
        // then the result is set to Success's ordinal, 1, and the screen finishes.
        ChatSessionInfo info = super.createChat();
        if (mEmoticonBean != null && info != null) {
            info.sendOpenSticker(mEmoticonBean.getId(), mEmoticonBean.getSmallUrl(),
                    mEmoticonBean.getSticker_width(), mEmoticonBean.getSticker_height(),
                    mEmoticonBean.getBigUrl());
            setResult(ResultCode.Success.ordinal());
            finish();
        }
        return info;
    }
}
