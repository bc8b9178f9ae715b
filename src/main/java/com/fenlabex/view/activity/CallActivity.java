package com.fenlabex.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;
import com.fenlabex.view.call.CallStatusObserver;
import com.fenlabex.view.chat.Chat;
import com.global.context.helper.GlobalContextHelper;

import net.frakbot.imageviewex.ImageViewNext;

/**
 * Screen for the single call held by WebRTCManager. It finishes at once when there is no call
 * target or the target's id is 0.
 */
public class CallActivity extends DigiBaseActivity
{
	private View mViewDecline;
	private View mButtonEndCall;
	private View mLayoutCalled;
	private TextView mLabelView;
	private TextView mActionView;
	private TextView mStatusView;
	private TextView mElapsedtimeTextView;
	private View mLayoutEndCall;
	ImageButton mChatButton;
	ImageButton mMuteButton;
	ImageButton mAudioButton;
	ImageButton mVideoButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initActionBar();
		// Passing 0 for both animations opens the call screen without a transition.
		overridePendingTransition(0, 0);	
		
		UserBean user = WebRTCManager.getSingleton().getTarget();
		// finish() does not return, so the setup below is skipped only because it sits in the else
		// branch.
		if(WebRTCManager.getSingleton().getTarget() == null)
		{
			if(LogUtility.isEnable())
			{
				LogUtility.trace("finish 1");
			}
			finish();
		}
		else
		{
			final int mUserId = user.getId();			
			// An id of 0 is treated as no valid user.
			if(mUserId == 0)
			{
				if(LogUtility.isEnable())
				{
					LogUtility.trace("finish 2");
				}
				LogUtility.error("user id is 0");
				finish();
			}
			else
			{					
				// These flags keep the display on and let the call screen show over the lock
				// screen and wake the device.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				
				mLabelView = (TextView)findViewById(R.id.label);	
				mActionView = (TextView)findViewById(R.id.action);
				mElapsedtimeTextView = (TextView)findViewById(R.id.tv_elapsedtime);
				mStatusView = (TextView)findViewById(R.id.status);
				mLayoutEndCall = findViewById(R.id.layout_end_call);
				mButtonEndCall = findViewById(R.id.end_call);
				mLayoutCalled = findViewById(R.id.view_called);
				mViewDecline = findViewById(R.id.decline);
				View viewAnswer = findViewById(R.id.answer);		
				
				// Each of these handlers clears its own listener first, so a second tap cannot
				// end, decline or answer the call twice.
				mButtonEndCall.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						v.setOnClickListener(null);
						if(LogUtility.isEnable())
						{
							LogUtility.trace("End Call button click");
						}
						WebRTCManager.getSingleton().leave(false, 1000);
					}
				});
				
				mViewDecline.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						v.setOnClickListener(null);
						if(LogUtility.isEnable())
						{
							LogUtility.trace("decline button click");
						}
						
						WebRTCManager.getSingleton().decline(false, 1000);
					}
				});
				
				viewAnswer.setOnClickListener(new OnClickListener() 
				{				
					@Override
					public void onClick(View v) 
					{
						// Swap to the end-call layout before answering, so the answer/decline
						// controls cannot be pressed again.
						v.setOnClickListener(null);
						mLayoutEndCall.setVisibility(View.VISIBLE);
						mLayoutCalled.setVisibility(View.GONE);
						WebRTCManager.getSingleton().answer();
					}
				});
				
				// Must run after the layouts above are looked up, because it sets their
				// visibility.
				updateResponseViews();
				mChatButton = (ImageButton)findViewById(R.id.chatButton);
				mMuteButton = (ImageButton)findViewById(R.id.muteButton);
				mAudioButton = (ImageButton)findViewById(R.id.audioButton);
				mVideoButton = (ImageButton)findViewById(R.id.videoButton);
				// The four control buttons may be absent from the layout, so every use is
				// null-checked.
				if(null != mChatButton)
				{
					mChatButton.setOnClickListener(new OnClickListener() 
					{
				        @Override
				        public void onClick(View v) 
				        {
		                    // Opens or creates the single chat with the call target, saves its
		                    // name and icon, and switches to that chat. This screen then finishes.
		                    UserBean userBean = UserInfoManager.getSingleton().getUser(mUserId);
		                    
		                    ChatSessionInfo info = ChatSessionInfoManager.getSingleton().createOrGetSessionByServerId(userBean.getId(), ChatSessionInfo.Type.Single);   
		                    info.setName(userBean.getDisplayName());
		                    info.setIcon(userBean.profile_image_url);
		                    info.saveToDataBase();
		                    
				            Intent intent = new Intent(GlobalContextHelper.getContext(), LaunchActivity.class);
							intent.setAction(LaunchActivity.Action.CHAT.name());
							intent.putExtra(LaunchActivity.IntentParam.IsAnim.name(), LaunchActivity.IsActive());
							intent.putExtra(Chat.IntentParam.ServerSessionId.name(), info.getServerId());
							intent.putExtra(Chat.IntentParam.Type.name(), info.getType());
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							LaunchActivity.startFragment(CallActivity.this, intent);
							finish();
				        }
				    });
				}
								
				if(null != mAudioButton)
				{
					mAudioButton.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							// The speaker is switched on the AudioManager only while Recording. In
							// every state the stored preference is flipped.
							if(WebRTCManager.getSingleton().getCallStatus() == WebRTCManager.CallStatus.Recording)
							{							
								boolean isSpeakerphoneOn = WebRTCManager.getSingleton().isSpeakerOpenInCommunication();
								boolean newSpeakerState = !isSpeakerphoneOn;
								AudioManager am = GlobalContextHelper.getSingleton().getAudioManager();
								am.setSpeakerphoneOn(newSpeakerState);
							}
							
							boolean isSpeakerphoneOn = WebRTCManager.getSingleton().isSpeakerOpenInCommunication(); 	
							boolean newSpeakerState = !isSpeakerphoneOn;
							WebRTCManager.getSingleton().setSpeakerOpenInCommunication(newSpeakerState);
							updateAudioButton();
						}						
					});
					updateAudioButton();
				}
				
				if(null != mMuteButton)
				{
					mMuteButton.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							// The live mute is applied only while Recording. In every state the
							// stored mute flag is flipped.
							if(WebRTCManager.getSingleton().getCallStatus() == WebRTCManager.CallStatus.Recording)
							{
								boolean isMute = WebRTCManager.getSingleton().isMicMuteInCommunication();
								boolean newMuteState = !isMute;
								WebRTCManager.getSingleton().mute(newMuteState);
							}
							
							boolean isMute = WebRTCManager.getSingleton().isMicMuteInCommunication();
							boolean newMuteState = !isMute;
							WebRTCManager.getSingleton().setMicMuteInCommunication(newMuteState);
							updateMuteButton();
						}						
					});
					updateMuteButton();
				}
				// The receiver is built once and unregistered in onDestroy.
				if(null == mNoisyAudioStreamReceiver)
				{
					mNoisyAudioStreamReceiver = new BroadcastReceiver()
					{
					    @Override
					    public void onReceive(Context context, Intent intent)
					    {
					        // Sent when audio output is about to move to the loudspeaker, for
					        // example when a headset is unplugged. The buttons are refreshed to
					        // match.
					        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
					        {
					            updateAudioButton();
					            updateMuteButton();
					        }
					    }
					};
				}
				
				IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
				registerReceiver(mNoisyAudioStreamReceiver, intentFilter);

				updateAudioButton();
				updateMuteButton();
				
				// Start a fresh user load before registering the receivers that redraw on its
				// update broadcast.
				user.loadNewest();
				addUpdateViewReceiver(new UserInfoChangedReceiver());
				addUpdateViewReceiver(new CallInfoChangedReceiver());	
				
				// Volume keys adjust the call stream instead of the ringer or media stream.
				setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				// A missing or blank large avatar URL forces a reload of the target's profile.
				if(WebRTCManager.getSingleton().getTarget().getProfile_image_url4() == null 
						|| WebRTCManager.getSingleton().getTarget().getProfile_image_url4().trim().equals(""))
				{
					WebRTCManager.getSingleton().getTarget().forceLoadNewest();
				}
			}
		}
	}
	
	@Override
	public void onResume() 
	{		
		super.onResume();
		CallStatusObserver.getSingleInstance().showCallStatusViewsDelay(1000L);
	}
	
	private BroadcastReceiver mNoisyAudioStreamReceiver;
	@Override
	protected void onDestroy()
	{
	    // Null when onCreate finished early, so nothing was registered. It is set back to null
	    // after unregistering, so the receiver is never unregistered twice.
	    if(null != mNoisyAudioStreamReceiver)
		{
			unregisterReceiver(mNoisyAudioStreamReceiver);
			mNoisyAudioStreamReceiver = null;	
		}
		
		super.onDestroy();		
	}
	
	@Override
	protected int getContentViewLayout()
	{
		return R.layout.calling;
	}
	
	/**
	 * A callee keeps the answer/decline layout until the status is None, Recording or CallEnded. A
	 * caller always sees the end-call layout. A null status leaves visibility unchanged.
	 */
	private void updateResponseViews()
	{
		if(WebRTCManager.getSingleton().isCallee())
		{
			WebRTCManager.CallStatus status = WebRTCManager.getSingleton().getCallStatus();
			if(status != null)
			{
				switch(status)
				{
    				case None:
    				case Recording:
    				case CallEnded:
    					mLayoutEndCall.setVisibility(View.VISIBLE);
    					mLayoutCalled.setVisibility(View.GONE);
    					break;
    				default:
    					mLayoutEndCall.setVisibility(View.GONE);
    					mLayoutCalled.setVisibility(View.VISIBLE);
    					break;
				}
			}			
		}
		else
		{
			mLayoutEndCall.setVisibility(View.VISIBLE);
			mLayoutCalled.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The background must be a LayerDrawable with both speakerphone layers. Alpha 255 shows a
	 * layer and 0 hides it, so exactly one icon is visible.
	 */
	private void updateAudioButton() 
	{	

		boolean isSpeakerphoneOn = WebRTCManager.getSingleton().isSpeakerOpenInCommunication(); 		
		
		if(mAudioButton != null)
		{
			mAudioButton.setSelected(isSpeakerphoneOn);		
			
			boolean showSpeakerphoneOnIcon = isSpeakerphoneOn; 
			boolean showSpeakerphoneOffIcon = !showSpeakerphoneOnIcon; 	
			
			LayerDrawable layers = (LayerDrawable)mAudioButton.getBackground();   	
			layers.findDrawableByLayerId(R.id.speakerphoneOnItem).setAlpha(showSpeakerphoneOnIcon ? 255 : 0);
			layers.findDrawableByLayerId(R.id.speakerphoneOffItem).setAlpha(showSpeakerphoneOffIcon ? 255 : 0); 
		}
	} 
	
	private void updateMuteButton() 
	{		
		boolean isMute = WebRTCManager.getSingleton().isMicMuteInCommunication(); 		
		if(mMuteButton != null)
		{
			mMuteButton.setSelected(isMute); 
		}
	} 
	
	public void updateTargetView() 
	{
		UserBean user = WebRTCManager.getSingleton().getTarget();
		if(user != null)
		{
			TextView id = (TextView) findViewById(R.id.id);
			TextView name = (TextView) findViewById(R.id.name);
			ImageViewNext avatar = (ImageViewNext) findViewById(R.id.avatar);
			id.setText(""+user.getId());
			name.setText(user.getDisplayName());	
			
			String avatarUrl = user.getLargeHeadUrl();
			avatar.loadFromDiskOrUrl(avatarUrl, null);
		}
	}

	/**
	 * A user id of 0 means the hung-up message names the current call target.
	 */
	public void updateAction() 
	{
		updateAction(0);
	}

	/**
	 * The safe icon is hidden first and shown again only in the Count state.
	 */
	public void updateAction(int userId) 
	{
		View safeView = findViewById(R.id.ico_safe);
		if(safeView != null)
			safeView.setVisibility(View.GONE);
		
		WebRTCManager.ActionState state = WebRTCManager.getSingleton().getActionState();
		// In Count the action text gives way to the elapsed-time view.
		if(state == WebRTCManager.ActionState.Count)
		{
			mActionView.setText(null);
			mActionView.setVisibility(View.GONE);
			if(mElapsedtimeTextView != null)
				mElapsedtimeTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			mActionView.setVisibility(View.VISIBLE);
		}
		
		if(state == WebRTCManager.ActionState.BusyNow)
		{
			mActionView.setText(R.string.busy_now);
		}
		else if(state == WebRTCManager.ActionState.HungUp)
		{
			UserBean user = WebRTCManager.getSingleton().getTarget();
			// A non-zero id from the broadcast picks who hung up. If no user is found, the action
			// text is left as it was.
			if(userId != 0)
				user = UserInfoManager.getSingleton().getUser(userId);
			
			if(user != null)
			{
				if(LogUtility.isEnable())
				{
					LogUtility.trace("HungUp user not null " + user.getId());
				}

				String callend = getString(R.string.___hung_up__call_ended_, user.getDisplayName());			
				mActionView.setText(callend);
			}
		}
		else if(state == WebRTCManager.ActionState.Connecting)
		{
			mActionView.setText(R.string.connecting___);			
		}
		else if(state == WebRTCManager.ActionState.Ringing)
		{
			mActionView.setText(R.string.ringing___);
		}
		else if(state == WebRTCManager.ActionState.CallEnded)
		{
			mActionView.setText(R.string.call_ended);
		}
		else if(state == WebRTCManager.ActionState.CallEnding)
		{
			mActionView.setText(R.string.call_ending);
		}
		else if(state == WebRTCManager.ActionState.Calling)
		{
			if(WebRTCManager.getSingleton().isCallee())
				mActionView.setText(R.string.Incoming_Call___);
			else
				mActionView.setText(R.string.calling___);
		}
		else if(state == WebRTCManager.ActionState.ConnectingFailed)
		{
			mActionView.setText(R.string.connecting_failed);
		}
		else if(state == WebRTCManager.ActionState.Count)
		{
			// For example, 125 s gives "02 : 05". Minutes are not capped, so 3725 s gives "62 :
			// 05".
			int time = WebRTCManager.getSingleton().getTimeCount();
			int minutes = time / 60;
			int seconds = time % 60;
			
    		String timeStr = String.format("%02d : %02d", minutes, seconds);
    		if(mElapsedtimeTextView != null)
    			mElapsedtimeTextView.setText(timeStr);
    		
			if(LogUtility.isEnable())
				LogUtility.trace(state + " " + timeStr);
			
			if(safeView != null)
				safeView.setVisibility(View.VISIBLE);
		}
		else if(state == WebRTCManager.ActionState.NoAnswer)
		{
			mActionView.setText(R.string.no_answer);
		}
		else if(state == WebRTCManager.ActionState.Cancelled)
		{
			mActionView.setText(R.string.cancelled);
		}
	}
	
	public void updateLabel()
	{
		if(WebRTCManager.getSingleton().getActionState() == WebRTCManager.ActionState.Count)
		{
			mLabelView.setVisibility(View.GONE);
		}
		
		mLabelView.setVisibility(View.VISIBLE);		
		WebRTCManager.LabelState labelState = WebRTCManager.getSingleton().getLabelState();

		// No network access or a weak signal overrides every other label state.
		if(!GlobalContextHelper.getSingleton().isCanAccessNetwork() || labelState == WebRTCManager.LabelState.NetworkSignalWeak)
		{
			mLabelView.setText(R.string.network_signal_is_weak_);
			return;
		}

		if(labelState == WebRTCManager.LabelState.NetworkUnavailable)
		{
			// A callee sees the weak-signal text instead of the dial-later advice.
			if(WebRTCManager.getSingleton().isCallee())
				mLabelView.setText(R.string.network_signal_is_weak_);
			else 
				mLabelView.setText(R.string.network_is_unavailable__please_dial_later_);
		}
		else if(labelState == WebRTCManager.LabelState.BusyNow)
		{
			mLabelView.setText(R.string.the_user_you_dialed_is_busy_now_);
		}
		else if(labelState == WebRTCManager.LabelState.AnotherClient)
		{
			mLabelView.setText(R.string.you_are_making_voice_call_on_another_client_);
		}
		else if(labelState == WebRTCManager.LabelState.ConnectingFailed)
		{
			mLabelView.setText(R.string.connecting_failed);
		}
		else
		{
			// The cellular-data warning shows on any non-WIFI connection. On WIFI the label is
			// INVISIBLE, so it still holds its space.
			if(GlobalContextHelper.getSingleton().getNetType() != GlobalContextHelper.NetState.WIFI)
				mLabelView.setText(R.string.please_be_advised_cellular_data_is_turned_on_now_);
			else
				mLabelView.setVisibility(View.INVISIBLE);
		}
	}

	public void updateStatus() 
	{
		if(mStatusView != null)
		{
			// A null status hides the view.
			if(WebRTCManager.getSingleton().getStatusInfo() == null)
				mStatusView.setVisibility(View.GONE);
			else
				mStatusView.setText(WebRTCManager.getSingleton().getStatusInfo());
		}
	}
	
	/**
	 * The call screen runs without an action bar.
	 */
	private void initActionBar()
	{
		ActionBar actionBar = super.getSupportActionBar();
		actionBar.hide();
	}
	/**
	 * Redraws on WebRTC and connectivity broadcasts. It finishes once the call has no target and
	 * the status is None.
	 */
	private class CallInfoChangedReceiver extends UIBroadcastCenterReceiver
	{
		@Override
		public BroadcastId[] getActionNames()
		{
			return new BroadcastId[]{BroadcastId.WebRTC, BroadcastId.ConnectivityAction};
		}

		@Override
		public void onReceive(BroadcastId id, Object... args)
		{
			if(WebRTCManager.getSingleton().getTarget() == null && WebRTCManager.getSingleton().getCallStatus() == WebRTCManager.CallStatus.None)
			{
				if(LogUtility.isEnable())
				{
					LogUtility.trace("finish 3");
				}
				finish();
			}
			else
			{
				int userId = 0;
				// args[0] must be a Bundle. A missing UserId keeps 0, which means the call target.
				if(args != null && args.length > 0) 
				{
					Bundle bundle = (Bundle) args[0];
					userId = bundle.getInt(WebRTCManager.IntentParam.UserId.name(), userId);
				}
				
				updateAction(userId);
				updateLabel();
				updateStatus();
				updateMuteButton();
			}
		}
		
	}
	
	/**
	 * Redraws the target's name and avatar. When an id is given, updates for any other user are
	 * ignored.
	 */
	private class UserInfoChangedReceiver extends UIBroadcastCenterReceiver
	{
		@Override
		public BroadcastId getActionName()
		{
			return BroadcastId.UserBean;
		}

		@Override
		public void onReceive(BroadcastId id, Object... args)
		{
			if(null != id)
			{
				// When id is non-null, args[0] must be a Bundle.
				Bundle bundle = (Bundle) args[0];
				UserBean user = WebRTCManager.getSingleton().getTarget();
				int tempUserId = bundle.getInt(UserBean.UpdateUI_Param.UserId.name(), 0);
				if(null == user || tempUserId != user.getId())
				{
					return;
				}
			}

			updateTargetView();
		}
		
	}
	
	/**
	 * Swipe gestures are disabled on the call screen.
	 */
	@Override
	public void onSwipeRight() 
	{
	}

	@Override
	public void onSwipeLeft() 
	{
	}
	
}
