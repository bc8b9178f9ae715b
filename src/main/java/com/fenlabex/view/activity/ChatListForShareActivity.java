/*
 * Chat picker for sharing text and picture files described by a ShareInfo from the intent. It
 * closes at once when no ShareInfo is given. Confirming a chat opens it, sends the text and each
 * file into its local session, and finishes with Success. The "new chat" row passes the same
 * ShareInfo to CreateChatForShareActivity and relays its Success.
 */
package com.fenlabex.view.activity;

import android.content.Intent;
import android.os.Bundle;

import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.view.R;

public class ChatListForShareActivity extends ChatListBaseActivity
{
	/**
	 * Results are sent as ordinals, so Success arrives as 1.
	 */
	public enum ResultCode
	{
		None,
		
		Success
	}
	
	private ShareActivity.ShareInfo mShareInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The extra key comes from ShareActivity's IntentParam, the same key used when passing it
		// on in createChat.
		mShareInfo = getIntent().getParcelableExtra(ShareActivity.IntentParam.ShareInfo.name());
		if (mShareInfo == null)
		{
			finish();
		}
	}
	
    @Override
    protected void onItemClick(ChatMsgInfoManager.ItemType item)
    {
    	DigiDialogFragment.createBuilder(this, getSupportFragmentManager())
    		.setTitle(R.string.send_to_)
    		.setMessage(item.getName())
    		.setNegativeButtonText(R.string.no)
    		.setPositiveButtonText(R.string.yes)
    		.setDialogListener(new OnDialogYesListener(item))
    		.setCancelableOnTouchOutside(true)
    		.show();
    }
    
    @Override
    protected void createChat()
    {
    	Intent intent = new Intent(this, CreateChatForShareActivity.class);
    	// Forwarded under the same key, so the create-chat screen reads it the same way.
    	intent.putExtra(ShareActivity.IntentParam.ShareInfo.name(), mShareInfo);
    	startActivityForResult(intent, RequestCode.CreateChat.ordinal());
    }
	
    @Override
    protected void enterChat(ChatMsgInfoManager.ItemType item)
    {
    	super.enterChat(item);
    	
    	ChatSessionInfo chatSessionInfo = ChatSessionInfoManager.getSingleton().getSessionByServerId(
    			item.getSessionId(), ChatSessionInfoManager.serverStrType2ClientType(item.getType()));
    	// Without a matching local session nothing is sent and the picker stays open.
    	if (chatSessionInfo != null)
    	{
    		// Text and files are independent: either or both may be sent, the text first, then
    		// each path as a picture in list order.
    		if (mShareInfo.getText() != null)
    		{
    			chatSessionInfo.sendText(mShareInfo.getText());
    		}
    		
    		if (mShareInfo.getFilePaths() != null)
    		{
				for(String filePath : mShareInfo.getFilePaths())
				{
					chatSessionInfo.sendPictureFile(filePath);
				}
    		}
    		
    		setResult(ResultCode.Success.ordinal());
    		finish();
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Only the create-chat request is handled; its Success closes this picker with Success.
    	if (requestCode == RequestCode.CreateChat.ordinal())
    	{
    		if (resultCode == CreateChatForShareActivity.ResultCode.Success.ordinal())
    		{
        		setResult(ResultCode.Success.ordinal());
        		finish();
    		}
    	}
    }
}
