/*
 * Shows a notification list with a footer that reports loading, end of list, an empty list or
 * errors. On creation it registers a receiver for the load-finished broadcast and then asks the
 * shared NotificationManager for the newest entries. Each broadcast carries a Bundle whose values
 * set isEnd, isSuccess and error_msg before UIcontroller updates the footer. A long press stores
 * the row position in the shared delete listener, and that listener later removes the row through
 * the adapter.
 */
package com.fenlabex.view.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.notify.NotifyListAdapter;
import com.fenlabex.view.social.NotificationManager;

public class OldNotificationActivity extends DigiBaseActivity {
	private View foot;
	private ListView notifyList;
	private TextView profile_no_post;
	private TextView foot_more;
	private ImageView foot_progress;
	private ImageView foot_list_end;
	private Boolean isEnd = false;
	private NotifyListAdapter mNotifyadapter;
	private NotificationManager manager;
	private FeedbackUIReceiver receiver;
	private boolean isSuccess = true;
	private String error_msg = "";
	private LayoutInflater inflater = null;
	private MyOnDeleteMsgItemClickListener mOnDeleteItemClickListener = new MyOnDeleteMsgItemClickListener();

	@Override
	protected int getContentViewLayout() {
		return R.layout.notifications;
	}

	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		// The receiver is registered before the first load so that a load-finished broadcast sent
		// by that load can reach it.
		createReceiver();
		inflater = getLayoutInflater();
		manager = NotificationManager.getSingleton();
		initUI();
		// 6 selects loadNew in refreshNewsList.
		refreshNewsList(6);
	}

	@Override
	public void onDestroy() {
		destroyReceiver();
		super.onDestroy();
	}

	// 6 loads the newest notifications, 7 loads the next page
	public void refreshNewsList(int type) {
		// Values other than 6 and 7 fall through both cases and load nothing.
		switch (type) {
		case 7: {
			manager.loadMore();
			break;
		}
		case 6: {
			manager.loadNew();
			break;
		}
		}
	}

	public void setListView(String type) {
		// The adapter is built once over the manager's notiLocalFeeds list, so later calls only
		// re-run its filter with the given type.
		if (mNotifyadapter == null) {
			mNotifyadapter = new NotifyListAdapter(this,
					manager.notiLocalFeeds);
			notifyList.setAdapter(mNotifyadapter);
		}
		mNotifyadapter.getFilter().filter(type);
	}

	private void createReceiver() {
		// The null check keeps a second call from registering a second observer.
		if (receiver == null) {
			receiver = new FeedbackUIReceiver();
			BroadcastCenter.getInstance().addObserver(receiver,
					BroadcastId.NotificationsLoadFinished);
		}
	}

	public void destroyReceiver() {
		if (receiver != null) {
			BroadcastCenter.getInstance().removeObserver(receiver,
					BroadcastId.NotificationsLoadFinished);
			// Clearing the field lets a later createReceiver register again.
			receiver = null;
		}
	}

	// Updates the list footer: 1 no posts, 3 footer hidden, 6 new data loaded,
	// 7 more data loading, 8 end of list reached
	private void UIcontroller(int type) {
		// The error alert comes before the switch, so it appears whatever footer type follows.
		if (!isSuccess)
			DialogBuilder.alert(this, error_msg,
					getString(R.string.app_tip));
		switch (type) {
		case 6:
			// A fresh load changes the footer only when the list has reached its end, and then it
			// hides the footer.
			if (isEnd)
				UIcontroller(3);
			break;
		case 7: {
			// Empty data wins over isEnd, so an empty list hides the footer instead of showing the
			// end marker.
			if (manager.isEmpty()) {
				UIcontroller(3);
			} else if (isEnd) {
				UIcontroller(8);
			} else {
				profile_no_post.setVisibility(View.GONE);
				foot_list_end.setVisibility(View.GONE);
				// The visibility check starts the loading animation only once while the footer is
				// already showing.
				if (foot_more.getVisibility() != View.VISIBLE) {
					foot_more.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.app_loading);
					foot_progress.setVisibility(View.VISIBLE);
					((AnimationDrawable) foot_progress.getBackground())
							.start();
				}
			}
			break;
		}
		case 1: {
			foot_more.setVisibility(View.GONE);
			foot_progress.setVisibility(View.GONE);
			foot_list_end.setVisibility(View.GONE);
			((AnimationDrawable) foot_progress.getBackground()).stop();
			profile_no_post.setText(R.string.profile_nopost_he);
			profile_no_post.setVisibility(View.VISIBLE);
			break;
		}
		case 3: {
			foot_more.setVisibility(View.GONE);
			foot_progress.setVisibility(View.GONE);
			foot_list_end.setVisibility(View.GONE);
			((AnimationDrawable) foot_progress.getBackground()).stop();
			profile_no_post.setVisibility(View.GONE);
			break;
		}
		// The end marker replaces the loading views, and the no-post text keeps whatever state it
		// had.
		case 8: {
			foot_more.setVisibility(View.GONE);
			foot_progress.setVisibility(View.GONE);
			((AnimationDrawable) foot_progress.getBackground()).stop();
			foot_list_end.setVisibility(View.VISIBLE);
			break;
		}
		}
	}

	private void initUI() {
		notifyList = (ListView) findViewById(R.id.notification_list);
		// The footer views are looked up inside the inflated footer, since they are not in the
		// activity layout.
		foot = inflater.inflate(R.layout.pull_to_refresh_foot, null);
		foot_more = (TextView) foot.findViewById(R.id.listview_foot_more);
		profile_no_post = (TextView) foot
				.findViewById(R.id.profile_no_post);
		foot_progress = (ImageView) foot
				.findViewById(R.id.listview_foot_progress);
		foot_list_end = (ImageView) foot
				.findViewById(R.id.listview_end);
		notifyList.addFooterView(foot);
	}
	class MyOnItemLongClickListener implements
			AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The position goes into the shared delete listener before the dialog opens, because
			// the dialog's click does not carry the row.
			OldNotificationActivity.this.mOnDeleteItemClickListener.position = position;
			Dialog alertDialog = new AlertDialog.Builder(OldNotificationActivity.this)
					.setTitle(R.string.settings_notification_item)
					.setItems(	new String[] { getResources().getString(R.string.delete) },
									 mOnDeleteItemClickListener).show();
		
			alertDialog.setCanceledOnTouchOutside(true);
			// Returning true consumes the long press.
			return true;
		}
	}
	class FeedbackUIReceiver implements BroadcastCenter.Receiver {
		public void onReceive(BroadcastId broadcastId, Object... args) {
			// Broadcasts that lack exactly one argument are ignored, and the single argument must
			// be a Bundle.
			if (args == null || args.length != 1) {
				return;
			}
			Bundle bundle = (Bundle) args[0];
			// Missing keys default to type 7, not at the end and successful, so a bare Bundle is
			// handled as a load-more update.
			int type = bundle.getInt("type", 7);
			isEnd = bundle.getBoolean("isEnd", false);
			isSuccess = bundle.getBoolean("isSuccess", true);
			error_msg = bundle.getString("error_msg");
			UIcontroller(type);
		}
	}

	private class MyOnDeleteMsgItemClickListener implements
			DialogInterface.OnClickListener {
		public int position;

		/**
		 * The dialog has only the delete item, so which is not checked, and the row removed is the
		 * one from the last long press.
		 */
		public void onClick(DialogInterface dialog, int which) {
			if (mNotifyadapter != null) {
				mNotifyadapter.delListItem(position);
			}
		}
	}

}
