/*
 * Shows the user's notifications in a list whose footer reports the loading state, and pages them
 * in through the shared NotificationManager. onCreate builds the list and its footer, registers
 * for the NotificationsLoadFinished broadcast and starts the first load through initIntent. Each
 * broadcast then drives UIcontroller, which updates the footer and calls setListView to filter the
 * adapter to new items or to all items. The flags isEnd and newSwitch gate loading on scroll, and
 * the progress dialog stays up until the first setListView call.
 */
package com.fenlabex.view.notify;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.baseinfo.FeedNotiInfo;
import com.fenlabex.baseinfo.NotiFeedBean;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.feed.NotificationManager;

import java.util.ArrayList;

public class Notifications extends DigiBaseActivity {
	/** Keys of the picture-changed broadcasts (a chosen background or avatar). */
	public enum NotiParam { LocalFilePath, LocalGroupId }

	private NotificationManager manager;
	private NotifyListAdapter mNotifyadapter;
	private ListView notifyList;
	/**
	 * isEnd comes from each load-finished broadcast and stops loading on scroll. newSwitch is true
	 * while only new notifications are shown and is cleared when the footer's more text is
	 * clicked. isSuccess is false after a failed load, and then UIcontroller alerts error_msg.
	 */
	private boolean isEnd = false, newSwitch = false, isSuccess = true;
	private Dialog progressDlg;
	private View foot;
	private TextView foot_more;
	private ImageView foot_progress, foot_img;
	private FeedbackUIReceiver receiver;
	private String error_msg = "";
	/**
	 * One listener serves every delete dialog, so the long-click handler stores the row position
	 * in it before showing the dialog.
	 */
	private MyOnDeleteMsgItemClickListener mOnDeleteItemClickListener = new MyOnDeleteMsgItemClickListener();
	
	/**
	 * The field is cleared even when dismiss throws, so that showProcessDlg can create a fresh
	 * dialog later.
	 */
	private void removeProgressDlg(){
		if (progressDlg != null) {
			try{
				progressDlg.dismiss();
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}
			progressDlg = null;
		}
	}
	
	/**
	 * At most one progress dialog exists at a time, and cancelling it goes through
	 * removeProgressDlg so that the field is reset.
	 */
	private void showProcessDlg(){
		if(progressDlg==null){
			progressDlg = DialogBuilder.showProgress(this,
					this.getString(R.string.app_tip),
					this.getString(R.string.app_waiting), true,
					new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							removeProgressDlg();
						}
			});
		}
	}
	
	@Override
	protected int getContentViewLayout() {
		return R.layout.notifications;
	}

	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		manager = NotificationManager.getSingleton();
		notifyList = (ListView) this.findViewById(R.id.notification_list);
		foot = getLayoutInflater().inflate(R.layout.pull_to_refresh_foot, null);
		foot_more = (TextView) foot.findViewById(R.id.listview_foot_more);
		foot_progress = (ImageView) foot.findViewById(R.id.listview_foot_progress);
		foot_img = (ImageView) foot.findViewById(R.id.listview_end);
		// The footer is added before setListView sets the adapter, because older ListView versions
		// accept footers only before setAdapter.
		notifyList.addFooterView(foot);
		notifyList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Every scroll state change asks for another page, unless the last load reported
				// the end or only new notifications are shown.
				if(!(isEnd || newSwitch)) manager.loadMore();
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		notifyList.setOnItemLongClickListener(new MyOnItemLongClickListener());
		notifyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// A click on the footer gives pos equal to the item count, which intentJump
				// rejects; with three rows, the footer is pos 3.
				if(mNotifyadapter!=null)mNotifyadapter.intentJump(pos);
			}
		});
		// The receiver is registered before any load starts, so a NotificationsLoadFinished
		// broadcast sent during the first load still reaches UIcontroller.
		createReceiver();
		showProcessDlg();
		this.initIntent();
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering here keeps broadcasts from reaching UIcontroller after the views are gone.
		destroyReceiver();
		super.onDestroy();
	}
	
	/**
	 * The first call closes the progress dialog and creates the adapter over
	 * manager.notiLocalFeeds, the manager's own list object, which the adapter later clears or
	 * removes items from. A type of "new" first puts the footer in its view-more state and then
	 * filters; an empty type only builds the adapter.
	 */
	private void setListView(String type){
		removeProgressDlg();
		if(mNotifyadapter==null){
			mNotifyadapter = new NotifyListAdapter(this, manager.notiLocalFeeds);
			notifyList.setAdapter(mNotifyadapter);
		}
		if(!Utils.isEmpty(type)){
			if(type.equals("new"))  UIcontroller(5);
			mNotifyadapter.getFilter().filter(type);
		}
	}
	
	private void initIntent(){
		Bundle bu = getIntent().getExtras();
		// When the extras have type "notifications", the screen loads only new items and newSwitch
		// keeps loading on scroll off. Otherwise the footer is hidden (case 3) and a normal page
		// is requested.
		if(bu!=null&&"notifications".equals(bu.getString("type"))){
			newSwitch = true;
			manager.loadNew(new NetworkEngine.NotifyBatchListener() {
				// The new notifications are about to be listed: they are read, and the zone and
				// its count go.
				public void onGetSuccess(ArrayList<NotiFeedBean> list) {
					manager.clearNotiSet();
					FeedNotiInfo.getSingleton().setNotiFeedNum(0);
					BroadcastCenter.getInstance().send(BroadcastId.OnNetNotifyFeeds, new Bundle());
				}
				public void onGetError(int errorCode) {
				}
			});
		}else{
			UIcontroller(3);
			manager.loadMore();
		}
	}
	
	/**
	 * Sets the footer state from type, the value the load broadcast sends: 3 hides everything, 5
	 * shows a clickable view-more text, 6 and 7 show the loading animation and refilter, and 8
	 * shows the end image. An error from the last load is alerted first, and an unknown type only
	 * gets that alert.
	 */
	private void UIcontroller(int type){
		if(isSuccess==false) DialogBuilder.alert(Notifications.this, error_msg, getString(R.string.app_tip));
		switch(type){
			case 3: //初始无数据
				foot_progress.setVisibility(View.GONE);
				((AnimationDrawable) foot_progress.getBackground()).stop();
				foot_more.setVisibility(View.GONE);
				foot_img.setVisibility(View.GONE);
				break;
			case 5: //点击更多前
				foot_progress.setVisibility(View.GONE);
				((AnimationDrawable) foot_progress.getBackground()).stop();
				foot_img.setVisibility(View.GONE);
				foot_more.setVisibility(View.VISIBLE);
				foot_more.setText(R.string.feed_view_more);
				foot_more.setOnClickListener(new View.OnClickListener(){
					// Clicking more leaves the new-only mode, shows all items with the loading
					// footer and asks for the next page.
					public void onClick(View v) {
						newSwitch = false;
						UIcontroller(7);
						manager.loadMore();
					}
				});
				break;
			case 6: //下拉刷新
				foot_progress.setVisibility(View.VISIBLE);
				((AnimationDrawable) foot_progress.getBackground()).start();
				foot_more.setVisibility(View.VISIBLE);
				foot_more.setText(R.string.app_loading);
				foot_img.setVisibility(View.GONE);
				// setListView("new") calls UIcontroller(5), so case 6 ends with the footer in its
				// view-more state, not loading.
				setListView("new");
				break;
			case 7: //上滑更多
				setListView("more");
				// When the load reported the end, case 8 replaces the loading footer with the end
				// image.
				if(isEnd) UIcontroller(8);
				else{
					foot_progress.setVisibility(View.VISIBLE);
					((AnimationDrawable) foot_progress.getBackground()).start();
					foot_more.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.app_loading);
					foot_img.setVisibility(View.GONE);
				}
				break;
			case 8: //无数据
				foot_progress.setVisibility(View.GONE);
				((AnimationDrawable) foot_progress.getBackground()).stop();
				foot_more.setVisibility(View.GONE);
				foot_img.setVisibility(View.VISIBLE);
				break;
		}
	}

	private void createReceiver(){
		receiver = new FeedbackUIReceiver();
		BroadcastCenter.getInstance().addObserver(receiver, BroadcastId.NotificationsLoadFinished);
	}
	
	class FeedbackUIReceiver implements BroadcastCenter.Receiver{
		public void onReceive(BroadcastId id, Object... args) {
			// Only a broadcast carrying exactly one Bundle is handled. Missing keys default to
			// type 7, isEnd false and isSuccess true, while error_msg becomes null.
			if(args==null||args.length!=1) return ;
			Bundle bundle=(Bundle) args[0];
			int type=bundle.getInt("type", 7);
			isEnd=bundle.getBoolean("isEnd", false);
			isSuccess=bundle.getBoolean("isSuccess", true);
			error_msg=bundle.getString("error_msg");
			UIcontroller(type);
		}
	}
	
	public void destroyReceiver(){
		BroadcastCenter.getInstance().removeObserver(receiver, BroadcastId.NotificationsLoadFinished);
		receiver = null;
	}
	
	class MyOnItemLongClickListener implements AdapterView.OnItemLongClickListener{
		/**
		 * Returning true consumes the long press, so it does not also fire the item click.
		 */
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
			mOnDeleteItemClickListener.position = position;
			Dialog dialog = new AlertDialog.Builder(Notifications.this)
				.setTitle(R.string.settings_notification_item)
				.setItems(new String[] {getResources().getString(R.string.delete)}, 
					mOnDeleteItemClickListener).show();
			dialog.setCanceledOnTouchOutside(true);
			return true;
		}
	}
	
	private class MyOnDeleteMsgItemClickListener implements DialogInterface.OnClickListener {
		public int position;
		
		/**
		 * which is ignored because the dialog has a single delete entry; the adapter checks the
		 * stored position against its row count.
		 */
		public void onClick(DialogInterface dialog, int which) {
			if(mNotifyadapter!=null)mNotifyadapter.delListItem(position);
		}
	}
}
