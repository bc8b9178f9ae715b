/*
 * Chat picker for sending a sticker described by an EmoticonBean from the intent. Tapping a chat
 * asks for confirmation. On yes, enterChat opens that chat, sends the sticker into its local
 * session and finishes with Success. The "new chat" row passes the same bean to
 * CreateChatForSendOpenStickerActivity, and a Success result from it is passed back as this
 * activity's Success.
 */
package com.fenlabex.view.activity;

import android.content.Intent;
import android.os.Bundle;

import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.EmoticonBean;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.view.R;

public class ChatListForSendOpenStickerActivity extends ChatListBaseActivity
{
	/**
	 * The enum name "StickerInfo" is the intent extra key for the parcelable bean.
	 */
	public enum IntentParam
	{
		StickerInfo
	}
	
	/**
	 * Results are sent as ordinals, so Success arrives as 1.
	 */
	public enum ResultCode
	{
		None,
		
		Success
	}
	
	private EmoticonBean mEmoticonBean;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The same bean is forwarded to the create-chat screen and read field by field in
		// enterChat.
		mEmoticonBean = getIntent().getParcelableExtra(IntentParam.StickerInfo.name());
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
    	Intent intent = new Intent(this, CreateChatForSendOpenStickerActivity.class);
    	intent.putExtra(CreateChatForSendOpenStickerActivity.IntentParam.StickerInfo.name(), mEmoticonBean);
    	startActivityForResult(intent, RequestCode.CreateChat.ordinal());
    }
	
    @Override
    protected void enterChat(ChatMsgInfoManager.ItemType item)
    {
    	super.enterChat(item);
    	
    	// The server-side string type is converted to the client type before the session lookup;
    	// without a match nothing is sent and the picker stays open.
    	ChatSessionInfo chatSessionInfo = ChatSessionInfoManager.getSingleton().getSessionByServerId(
    			item.getSessionId(), ChatSessionInfoManager.serverStrType2ClientType(item.getType()));
    	if (chatSessionInfo != null)
    	{
    		int stickerId = mEmoticonBean.getId();
    		String sticker_bigURL = mEmoticonBean.getBigUrl();
    		String sticker_thumbURL = mEmoticonBean.getSmallUrl();
    		int sticker_width = mEmoticonBean.getSticker_width();
    		int sticker_height = mEmoticonBean.getSticker_height();
			// Argument order differs from the reads above: thumbnail URL, width, height, then the
			// big URL last.
			chatSessionInfo.sendOpenSticker(stickerId, sticker_thumbURL, sticker_width, sticker_height, sticker_bigURL);
    		
    		setResult(ResultCode.Success.ordinal());
    		finish();
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Only the create-chat request is handled; its Success closes this picker with Success as
    	// well.
    	if (requestCode == RequestCode.CreateChat.ordinal())
    	{
    		if (resultCode == CreateChatForSendOpenStickerActivity.ResultCode.Success.ordinal())
    		{
        		setResult(ResultCode.Success.ordinal());
        		finish();
    		}
    	}
    }
}
