/*
 * Chat picker for forwarding a message whose server id arrives in the intent. Tapping a chat asks
 * for confirmation. On yes, enterChat opens that chat, looks up its local session, sends the
 * forward and finishes with Success. The "new chat" row starts CreateChatForForwardMsgActivity
 * with the same id, and a Success result from it is passed back as this activity's own Success.
 */
package com.fenlabex.view.activity;

import android.content.Intent;
import android.os.Bundle;

import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;

public class ChatListForForwardMsgActivity extends ChatListBaseActivity
{
	/**
	 * The enum name is the intent extra key, so callers must put the id under
	 * "ForwardServerMsgId".
	 */
	public enum IntentParam
	{
		ForwardServerMsgId
	}
	
	/**
	 * Results are sent as ordinals, so Success arrives as 1 and callers compare against
	 * ResultCode.Success.ordinal().
	 */
	public enum ResultCode
	{
		None,
		
		Success
	}
	
	private int mForwardServerMsgId;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// 0 is the default when the extra is absent, so it is treated as a missing message id and
		// the activity closes.
		mForwardServerMsgId = getIntent().getIntExtra(IntentParam.ForwardServerMsgId.name(), 0);
		if (mForwardServerMsgId == 0)
		{
			LogUtility.error("mForwardServerMsgId == 0");
			finish();
		}
	}
	
    @Override
    protected void onItemClick(ChatMsgInfoManager.ItemType item)
    {
    	// Asks for confirmation; the listener's positive button calls enterChat with this item.
    	DigiDialogFragment.createBuilder(this, getSupportFragmentManager())
    		.setTitle(R.string.really_want_to_forward)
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
    	Intent intent = new Intent(this, CreateChatForForwardMsgActivity.class);
    	intent.putExtra(CreateChatForForwardMsgActivity.IntentParam.ForwardServerMsgId.name(), mForwardServerMsgId);
    	startActivityForResult(intent, RequestCode.CreateChat.ordinal());
    }
	
    @Override
    protected void enterChat(ChatMsgInfoManager.ItemType item)
    {
    	// The chat is opened first, then the forward is sent into the matching session.
    	super.enterChat(item);
    	
    	ChatSessionInfo chatSessionInfo = ChatSessionInfoManager.getSingleton().getSessionByServerId(
    			item.getSessionId(), ChatSessionInfoManager.serverStrType2ClientType(item.getType()));
    	// When no local session matches the server id and type, nothing is sent and the picker
    	// stays open.
    	if (chatSessionInfo != null)
    	{
    		chatSessionInfo.sendForwardMsg(mForwardServerMsgId);
    		
    		setResult(ResultCode.Success.ordinal());
    		finish();
    	}
    }
    
    @Override
    protected void updateTitle()
    {
    	// The title reads "updating" until the manager reports its data as newest.
    	if (ChatMsgInfoManager.getSingleton().isNewest())
    	{
    		setTitle(R.string.forward);
    	}
    	else
    	{
    		setTitle(R.string.updating);
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Only the create-chat request is handled; its Success closes this picker with Success
    	// too.
    	if (requestCode == RequestCode.CreateChat.ordinal())
    	{
    		if (resultCode == CreateChatForForwardMsgActivity.ResultCode.Success.ordinal())
    		{
        		setResult(ResultCode.Success.ordinal());
        		finish();
    		}
    	}
    }
}
