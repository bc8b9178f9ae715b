/*
 * A Button whose style, label and click action depend on a notification type string and the follow
 * or friend flags of a UserBean. initData must run before any click, because the click handler
 * reads the stored UserBean and type. setHandler must also run first, since every click ends by
 * sending message 100 to that handler. For the follow type a click toggles following and flips the
 * local flag at once, and for the friend-recommend type it opens a chat with a friend or sends a
 * friend request.
 */
package com.fenlabex.view.noti;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.chat.Chat;

public class MyNotiBtn extends Button {
	/**
	 * For the two types without a branch body, a click only sends the message at the end.
	 */
	View.OnClickListener btnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) { 

			if("noti_follow".equals(NOTI_TYPE)) {
				// isFollow 1 means the user is followed; the flag is flipped right after the call,
				// without waiting for its result, so the next click takes the other branch and the
				// style matches what initData would set.
				if(userBean.isFollow == 1) { 
	            	userBean.unFollow(context);
	            	userBean.isFollow = 0;
	            	setBackgroundResource(R.drawable.btn_style_circul_green);
	    			setTextColor(colorWhite);
	    			setText(R.string.profile_follow);
	            } else { 
	            	userBean.follow(context);
	            	userBean.isFollow = 1;
	            	setBackgroundResource(R.drawable.btn_style_circul_gray);
	    			setTextColor(colorBlack);
	    			setText(R.string.profile_unfollow);
	            }
			} else if("noti_friend_confirm".equals(NOTI_TYPE)) {
				
			} else if("noti_friend_recommend".equals(NOTI_TYPE)) {
				// For a friend the button switches to the chat style and opens the chat; otherwise
				// a request is sent, but isFriend is left unchanged, so a later click takes this
				// branch again.
				if(userBean.isFriend == 1) {
	            	setBackgroundResource(R.drawable.btn_style_circul_gray);
	    			setTextColor(colorBlack);
	    			setText(R.string.profile_chat);
	    			gotoChat();
	            } else { 
	            	userBean.addFriend(activity, "");
	            	setBackgroundResource(R.drawable.btn_style_circul_green);
	    			setTextColor(colorWhite);
	    			setText(R.string.friend_request_add);
	            }
			} else if("noti_friend".equals(NOTI_TYPE)) {
				
			}

            // Sent after every click of any type, so setHandler must have supplied a handler
            // first.
            notiUiHandler.sendEmptyMessage(100);
		}
	};
	private Handler notiUiHandler;
	private Activity activity;
	private Context context;
	/**
	 * Loaded once in each constructor and reused by initData and the click handler.
	 */
	ColorStateList colorWhite;
	ColorStateList colorBlack;

	public MyNotiBtn(Context context) {
		super(context);
		this.context = context;
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.noti_btn , null, true);
		// Both constructors register the same shared listener and load the same two colours.
		setOnClickListener(btnClick);
		colorWhite = context.getResources().getColorStateList(R.color.white);
		colorBlack = context.getResources().getColorStateList(R.color.black);
	}
	public MyNotiBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.noti_btn , null, true);
		setOnClickListener(btnClick);
		colorWhite = context.getResources().getColorStateList(R.color.white);
		colorBlack = context.getResources().getColorStateList(R.color.black);
	}
	private UserBean userBean;
	private String NOTI_TYPE;
	
	public void setHandler(Handler handler, Activity activity) { 
		this.notiUiHandler = handler;
		this.activity = activity;
	}
	
	public DigiApplication getApp(){ 
		return (DigiApplication)context.getApplicationContext();
	}
	
	/**
	 * The button stays gray with black text while the user is already followed or already a
	 * friend, and green with white text while the action is still open.
	 */
	public void initData(UserBean ub, String type) {
		this.userBean = ub;
		this.NOTI_TYPE = type;
		if("noti_follow".equals(NOTI_TYPE)) { 
			setVisibility(View.VISIBLE); 
			if(userBean.isFollow == 1) {
            	setBackgroundResource(R.drawable.btn_style_circul_gray);
    			setTextColor(colorBlack);
    			setText(R.string.profile_unfollow);
            } else {
    			setBackgroundResource(R.drawable.btn_style_circul_green);
    			setTextColor(colorWhite);
    			setText(R.string.profile_follow);
            }
		} else if("noti_friend_confirm".equals(NOTI_TYPE)) {
			
		} else if("noti_friend_recommend".equals(NOTI_TYPE)) { 
			setVisibility(View.VISIBLE); 
			if(userBean.isFriend == 1) {
            	setBackgroundResource(R.drawable.btn_style_circul_gray);
    			setTextColor(colorBlack);
    			setText(R.string.profile_chat);
            } else {
            	setBackgroundResource(R.drawable.btn_style_circul_green);
    			setTextColor(colorWhite);
    			setText(R.string.friend_request_add);
            }
		} else if("noti_friend".equals(NOTI_TYPE)) {
			// INVISIBLE hides the button but keeps its layout space.
			setVisibility(View.INVISIBLE); 
		}
	}
	
	private void gotoChat() {
		// The session is looked up or created from the user's server id, and named and given an
		// icon before it is saved.
		ChatSessionInfo chatSessionInfo = ChatSessionInfoManager.getSingleton().createSessionByServerId(userBean.getId(), ChatSessionInfo.Type.Single);
		chatSessionInfo.setName(userBean.getName());
		chatSessionInfo.setIcon(userBean.profile_image_url);
		// Saved before Chat starts, because only the session's client id is passed to it in the
		// Intent.
		chatSessionInfo.saveToDataBase();
	
        Intent intent = new Intent(this.context, Chat.class);
        intent.putExtra(Chat.IntentParam.ClientSessionId.name(), chatSessionInfo.getClientId());
        this.context.startActivity(intent);
	}

	private Handler uiHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 200:
				setText(R.string.chat_resent);
				break;
			default:
				break;
			}

			// Returning false lets the Handler's own handleMessage run as well, after any text
			// change for message 200.
			return false;
		}
	});
}
