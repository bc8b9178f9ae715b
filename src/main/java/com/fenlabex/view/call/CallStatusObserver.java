/*
 * Keeps a status strip for the current WebRTC call in step across any number of container views. A
 * single instance listens for WebRTC and connectivity broadcasts. For each broadcast with a
 * non-null call status it queues a hide when the status is None or CallEnded, then queues an
 * update. Every show, hide and update request is posted as a message to one Handler, whose
 * handleMessage calls the matching ...Just method, so the view work runs on that handler's thread
 * and pending requests of the same kind collapse into one. Containers register a
 * CallStatusViewHolder through setCallStatusView, and the shared mShowCallStatusViewEnable flag
 * decides whether a newly attached view starts shown or hidden.
 */
package com.fenlabex.view.call;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.CallActivity;
import com.global.context.helper.GlobalContextHelper;

import java.util.HashMap;
import java.util.Map;

public class CallStatusObserver
{

	/**
	 * Last applied visibility, written only when a queued show or hide actually runs;
	 * setStatusView reads it so views attached later match the rest.
	 */
	private boolean mShowCallStatusViewEnable;
	/**
	 * Keyed by container, so each container holds at most one holder; setCallStatusView clears an
	 * existing entry before adding a new one.
	 */
	private Map<View, CallStatusViewHolder> mContainerStatusViews = new HashMap<View, CallStatusViewHolder>();
	/**
	 * Built inside the singleton's constructor during static initialization, so the no-argument
	 * Handler binds to the Looper of the thread that first touches this class; that thread must
	 * have a Looper or construction throws.
	 */
	private MyHandler mMyHandler = new MyHandler();
	
	private static CallStatusObserver mSingleInstance = new CallStatusObserver();
	public static CallStatusObserver getSingleInstance()
	{
		return mSingleInstance;
	}
	
	private CallStatusObserver()
	{
		
		// Both ids get the same receiver body; the broadcast arguments are ignored and the status
		// is pulled from WebRTCManager instead.
		BroadcastId[] receiverIds = {BroadcastId.WebRTC, BroadcastId.ConnectivityAction};
		
		for (BroadcastId id : receiverIds)
		{
			BroadcastCenter.getInstance().addObserver(new BroadcastCenter.Receiver()
			{
				@Override
				public void onReceive(BroadcastId id, Object... args)
				{
					final WebRTCManager.CallStatus callStatus = WebRTCManager.getSingleton().getCallStatus();
					if (callStatus != null)
					{
						// Ending states queue a hide; any other status leaves visibility alone,
						// because nothing here queues a show. The update still runs after a hide,
						// so the text reflects the final state.
						switch (callStatus) 
						{
							case None:
							case CallEnded:
							{
								hideCallStatusViews();
								break;
							}
							
							default:
							{
								break;
							}
						}
						
						updateCallStatusViews();
					}
				}
			}, id);
		}
	}
	
	public boolean isShowCallStatusViewEnable()
	{
		return mShowCallStatusViewEnable;
	}
	
	/**
	 * The flag is set before the holders are walked, so a holder attached after this pass starts
	 * shown.
	 */
	private void showCallStatusViewsJust()
	{	
		mShowCallStatusViewEnable = true;
		// One try wraps the whole loop, so an exception from one holder skips the holders after it
		// for this pass.
		try
		{
			for (CallStatusViewHolder callStatusViewHolder : mContainerStatusViews.values())
			{
				if (callStatusViewHolder != null)
				{	
					callStatusViewHolder.showView();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void hideCallStatusViewsJust()
	{	
		mShowCallStatusViewEnable = false;
		try
		{
			for (CallStatusViewHolder callStatusViewHolder : mContainerStatusViews.values())
			{
				if (callStatusViewHolder != null)
				{	
					callStatusViewHolder.hideView();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	

	private void updateCallStatusViewsJust()
	{
		try
		{
			for (CallStatusViewHolder callStatusViewHolder : mContainerStatusViews.values())
			{
				if (callStatusViewHolder != null)
				{	
					callStatusViewHolder.updateView();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void showCallStatusViews()
	{
		// Pending show and hide messages are both dropped first, so whichever of
		// showCallStatusViews and hideCallStatusViews is called last decides the final visibility.
		mMyHandler.removeMessages(MyHandler.MSG_WHAT_HIDE_CALLSTATUSVIEW);
		mMyHandler.removeMessages(MyHandler.MSG_WHAT_SHOW_CALLSTATUSVIEW);
		Message msg = mMyHandler.obtainMessage(MyHandler.MSG_WHAT_SHOW_CALLSTATUSVIEW);
		mMyHandler.sendMessage(msg);
	}

	/**
	 * Nothing is removed here, but any later show or hide call removes this delayed message before
	 * it fires. For example, a delay of 3000 followed one second later by hideCallStatusViews
	 * leaves the views hidden.
	 */
	public void showCallStatusViewsDelay(long delayMillis)
	{
		Message msg = mMyHandler.obtainMessage(MyHandler.MSG_WHAT_SHOW_CALLSTATUSVIEW);
		mMyHandler.sendMessageDelayed(msg, delayMillis);
	}
	
	public void hideCallStatusViews()
	{
		mMyHandler.removeMessages(MyHandler.MSG_WHAT_SHOW_CALLSTATUSVIEW);
		mMyHandler.removeMessages(MyHandler.MSG_WHAT_HIDE_CALLSTATUSVIEW);
	
		Message msg = mMyHandler.obtainMessage(MyHandler.MSG_WHAT_HIDE_CALLSTATUSVIEW);
		mMyHandler.sendMessage(msg);
	}
	
	public void updateCallStatusViews()
	{
		// At most one update is pending at a time, so a burst of broadcasts yields a single
		// refresh when the handler runs.
		mMyHandler.removeMessages(MyHandler.MSG_WHAT_UPDATE_CALLSTATUSVIEW);
		
		Message msg = mMyHandler.obtainMessage(MyHandler.MSG_WHAT_UPDATE_CALLSTATUSVIEW);
		mMyHandler.sendMessage(msg);
	}
	
	//
	//定义包装了实际的CallStatusView创建、更新、显示、隐藏的抽象类
	//
	
	//可用它来做你需要的UI显示，显示在画面上或隐藏在画面之外
	public abstract class CallStatusViewHolder
	{
		/**
		 * Root view this holder manages; setCallStatusView registers the holder only if this is
		 * non-null.
		 */
		private View mCallStatusView;
		
		public View getStatusView()
		{
			return mCallStatusView;
		}	
		/**
		 * Applies the current shared visibility flag, then refreshes the content, so a holder
		 * built while a call is active starts visible with current text.
		 */
		public void setStatusView(View callStatusView)
		{
			mCallStatusView = callStatusView;
			if (isShowCallStatusViewEnable())
			{
				showView();
			}
			else
			{
				hideView();
			}
			
			updateView();
		}
		
		public abstract void showView();
		public abstract void hideView();
		public abstract void updateView();
	}
	
	//
	//定义一个默认的 calltip 实现, containter ViewGroup作为默认容器
	//
	public final void setCallStatusView(ViewGroup callStatusViewContainer,
			                            CallStatusViewHolder callStatusViewHolder)
	{
		setCallStatusView(callStatusViewContainer, callStatusViewHolder, null);
	}
	
	public final void setCallStatusView(ViewGroup callStatusViewContainer,
            							CallStatusViewHolder callStatusViewHolder,
            							ViewGroup.LayoutParams params)
	{
		if (callStatusViewContainer != null)
		{
			// Replacing a registration first detaches the old holder's view from this container.
			if (mContainerStatusViews.get(callStatusViewContainer) != null)
			{
				clearCallStatusView(callStatusViewContainer);
			}
		
			if (callStatusViewHolder != null)
			{
				View callStatusView = callStatusViewHolder.getStatusView();
				if (callStatusView != null)
				{
					// Index 0 puts the strip first among the container's children. Without params
					// it gets width -1 (match parent) and height -2 (wrap content). A holder with
					// no view is never registered, though any old one was already removed above.
					callStatusViewContainer.addView(callStatusView, 0, params == null ? new ViewGroup.LayoutParams(-1, -2) : params);
					mContainerStatusViews.put(callStatusViewContainer, callStatusViewHolder);
					callStatusViewHolder.updateView();
				}
			}
		}
	}
	
	public final void clearCallStatusView(ViewGroup callStatusViewContainer)
	{
		if (callStatusViewContainer != null)
		{
			// The entry is removed before the null check, so even a mapping to null is cleaned
			// out.
			CallStatusViewHolder callStatusViewHolder = mContainerStatusViews.get(callStatusViewContainer);
			mContainerStatusViews.remove(callStatusViewContainer);
			
			if (callStatusViewHolder == null)
			{
				return;
			}
			
			View callStatusView = callStatusViewHolder.getStatusView();
			if (callStatusView != null)
			{
				callStatusViewContainer.removeView(callStatusViewHolder.getStatusView());
			}
		}
		
	}
	
	/**
	 * Builds a holder around the calling_tip layout and registers it, replacing any earlier strip
	 * in that container.
	 */
	public void setDefaultCallStatusView(ViewGroup callStatusViewContainer)
	{
		CallStatusViewHolder callStatusViewHolder = createDefaultCallStatusViewHolder(callStatusViewContainer);
		setCallStatusView(callStatusViewContainer, callStatusViewHolder);
	}
	
	private CallStatusViewHolder createDefaultCallStatusViewHolder(ViewGroup callStatusViewContainer)
	{
		//定义一个call tip view的所有UI资源
		Context context = callStatusViewContainer.getContext();
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The container is passed only for layout params (attachToRoot is false);
		// setCallStatusView attaches the view later.
		final ViewGroup callStatusView = (ViewGroup)layoutInflater.inflate(R.layout.calling_tip, callStatusViewContainer, false);
		
		final TextView tvCallingTargetView = (TextView)callStatusView.findViewById(R.id.tv_call_target);
		final TextView tvCallStatusView    = (TextView)callStatusView.findViewById(R.id.tv_call_status);
		
		if (callStatusView != null)
		{
			// Tapping the strip starts CallActivity from the application-wide context, which
			// requires FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP reuses a running CallActivity by
			// finishing the activities above it.
			callStatusView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(GlobalContextHelper.getContext(), CallActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					GlobalContextHelper.getContext().startActivity(intent);
				}
			});
		}
		
		ViewGroup callStatusViewF = callStatusView;
		TextView  tvCallTargetF   = tvCallingTargetView;
		TextView  tvCallStatusViewF = tvCallStatusView;
		//利用所有的UI资源创建一个默认的callStatusViewHolder
		CallStatusViewHolder callStatusViewHolder = new CallStatusViewHolder()
		{
			{
				// Runs during construction, so the shown or hidden state and the text are applied
				// before the holder is returned.
				this.setStatusView(callStatusViewF);
			}
			
			@Override
			public void showView()
			{
				// Only the children change visibility; the root keeps its own visibility and its
				// click listener.
				for (int index = 0; index < callStatusViewF.getChildCount(); index++)
				{
					callStatusViewF.getChildAt(index).setVisibility(View.VISIBLE);
				}
			}
	
			@Override
			public void hideView()
			{
				for (int index = 0; index < callStatusViewF.getChildCount(); index++)
				{
					callStatusViewF.getChildAt(index).setVisibility(View.GONE);
				}
			}
			
			@Override
			public void updateView()
			{
				// Both strings stay null when the action state is null or matches no case below,
				// and TextView shows null as empty text.
				String strCallTarget = null;
				String strCallStatus = null;

				//根据当前 webrtcmanager 的情况，更新callStatusView上的文字
				UserBean userBean = WebRTCManager.getSingleton().getTarget();
				if (userBean != null)
				{
					strCallTarget = userBean.getDisplayName();
				}
				
				WebRTCManager.ActionState actionState = WebRTCManager.getSingleton().getActionState();
				Context context = callStatusViewF.getContext();
				
				if (actionState != null)
				{
					switch (actionState) 
					{
						case Cancelled:		
						{
							strCallStatus = context.getString(R.string.cancelled);
							break;
						}
						case Calling:
						{
							strCallStatus = WebRTCManager.getSingleton().isCallee() ?
									context.getString(R.string.Incoming_Call___)
									:
									context.getString(R.string.calling___);
							break;
						}
						case Count:      
						{ 
							// Count re-reads the target and expects it to be non-null. The time is
							// in seconds: 125 gives minute 2 and second 5, shown as "02 : 05".
							strCallTarget = WebRTCManager.getSingleton().getTarget().getDisplayName();
							int time = WebRTCManager.getSingleton().getTimeCount();
							int minute = time / 60;
							int second = time % 60;
							strCallStatus = String.format("%02d : %02d", minute, second);
							break;
						}
						case BusyNow: 
						{
							strCallStatus = context.getString(R.string.busy_now);
							break;
						}
						case Connecting:	
						{
							strCallStatus = context.getString(R.string.connecting___);
							break;
						}
						case ConnectingFailed: 
						{
							strCallStatus = context.getString(R.string.connecting_failed);
							break;
						}
						case CallEnded:    
						{ 
							strCallStatus = context.getString(R.string.call_ended);
							break;
						}
						case HungUp:    
						{ 
							strCallStatus = context.getString(R.string.___hung_up__call_ended_, "");
							break;
						}
						case NoAnswer:      
						{ 
							strCallStatus = context.getString(R.string.no_answer);
							break;
						}
						case Ringing: 
						{
							strCallStatus = context.getString(R.string.ringing___);
							break;
						}
						case CallEnding: 
						{ 
							strCallStatus = context.getString(R.string.call_ending);
							break;
						}
					}
				}
				
				//刷新 calltip view上的文字
				tvCallTargetF.setText(strCallTarget);
				tvCallStatusViewF.setText(strCallStatus);
			}
		};
		
		return callStatusViewHolder;
	}

	//
	//实现在 ui thread 中更新整个系统中所有的tipview,
	//如果有大量的callStatusViews 并且有频繁的刷新就会阻塞住UI线程
	//
	public static class MyHandler extends Handler
	{
		/**
		 * Each kind has its own value, because the observer's removeMessages calls cancel by this
		 * code.
		 */
		public final static int MSG_WHAT_SHOW_CALLSTATUSVIEW   = 10;
		public final static int MSG_WHAT_HIDE_CALLSTATUSVIEW   = 20;
		public final static int MSG_WHAT_UPDATE_CALLSTATUSVIEW = 30;
		
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			if (msg != null)
			{
				switch (msg.what) 
				{
					case MSG_WHAT_SHOW_CALLSTATUSVIEW:
					{
						CallStatusObserver.getSingleInstance().showCallStatusViewsJust();
						break;
					}
					
					case MSG_WHAT_HIDE_CALLSTATUSVIEW:
					{
						CallStatusObserver.getSingleInstance().hideCallStatusViewsJust();
						break;
					}
					
					case MSG_WHAT_UPDATE_CALLSTATUSVIEW:
					{
						CallStatusObserver.getSingleInstance().updateCallStatusViewsJust();
						break;
					}
				}
			}
		}
	}
}
