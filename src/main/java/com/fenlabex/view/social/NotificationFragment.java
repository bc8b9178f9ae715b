/*
 * Shows a paged list of notifications kept by the shared NotificationManager singleton, which
 * reports each finished load through a broadcast. onCreateView registers two receivers and builds
 * the list footer. onActivityCreated wires scrolling and long-press, then asks the manager for
 * more items. When the load-finished broadcast arrives, FeedbackUIReceiver copies the end, success
 * and error flags into fields, updates the footer through UIcontroller, and refilters the adapter,
 * which is created on first use over the manager's notiLocalFeeds. A long press opens a one-item
 * dialog that passes the pressed position to the adapter's delListItem, and a tab-button broadcast
 * for the social tab scrolls back to the top.
 */
package com.fenlabex.view.social;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.constant.Constant;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.NewMainFrameActivity;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiTabActivity;
import com.fenlabex.view.notify.NotifyListAdapter;

public class NotificationFragment extends ListFragment {
	private DigiTabActivity localContext;
	private ListView notifyList;
	private NotificationManager manager;
	private View foot;
	private TextView foot_more;
	private ImageView foot_progress, foot_list_end;
	/**
	 * Only FeedbackUIReceiver writes this; while it is false, every scroll-state change requests
	 * another page.
	 */
	private Boolean isEnd = false;
	/**
	 * isSuccess and error_msg hold the result of the last load broadcast; while isSuccess is
	 * false, every UIcontroller call first shows error_msg in an alert.
	 */
	private boolean isSuccess = true;
	private String error_msg = "";
	private TextView profile_no_post;
	private TabClickReceiver tabClickReceiver;
	private MyOnDeleteMsgItemClickListener mOnDeleteItemClickListener = new MyOnDeleteMsgItemClickListener();
	private NotifyListAdapter mNotifyadapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host activity to be a DigiTabActivity, otherwise it throws
		// ClassCastException.
		localContext = (DigiTabActivity) getActivity();
		manager = NotificationManager.getSingleton();
	}

	public DigiApplication getApp() {
		return (DigiApplication) localContext.getApplicationContext();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The receivers registered here are unregistered in onDestroy; the null checks inside keep
		// a recreated view from registering them twice.
		createReceiver();
		View v = inflater.inflate(R.layout.notifications, container, false);
		notifyList = (ListView) v.findViewById(android.R.id.list);
		foot = inflater.inflate(R.layout.pull_to_refresh_foot, null);
		foot_more = (TextView) foot.findViewById(R.id.listview_foot_more);
		profile_no_post = (TextView) foot.findViewById(R.id.profile_no_post);
		foot_progress = (ImageView) foot
				.findViewById(R.id.listview_foot_progress);
		foot_list_end = (ImageView) foot.findViewById(R.id.listview_end);
		notifyList.addFooterView(foot);// 为listview添加底部view,必须在setAdapter前
		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// This fires on every scroll-state change (touch, fling, idle), not only at the
				// bottom of the list, so one gesture can issue several loadMore calls; the
				// fragment does not debounce them.
				if (!isEnd) {
					refreshNewsList(7);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		getListView().setOnItemLongClickListener(new MyOnItemLongClickListener());
		// Before the first request, case 7 picks the footer state: hidden if the manager is empty,
		// end marker if isEnd, otherwise the loading text with its animation.
		UIcontroller(7);
		refreshNewsList(7);
	}

	@Override
	public void onDestroy() {
		destroyReceiver();
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter exists only after the first load broadcast, so clicks before then are
		// ignored.
		if (mNotifyadapter != null) {
			mNotifyadapter.intentJump(position);
		}
	}

	/**
	 * 6 asks the manager for new items and 7 for older ones; any other value does nothing.
	 */
	public void refreshNewsList(int type) {
		switch (type) {
		case 6:
			manager.loadNew();
			break;
		case 7:
			manager.loadMore();
			break;
		default:
			break;
		}
	}

	public void setListView(String type) {
		// The adapter is built once over manager.notiLocalFeeds; later calls only rerun its filter
		// with the given type string, which is how refreshed data reaches the list.
		if (mNotifyadapter == null) {
			mNotifyadapter = new NotifyListAdapter(localContext,
					manager.notiLocalFeeds);
			setListAdapter(mNotifyadapter);
		}
		mNotifyadapter.getFilter().filter(type);
	}

	private FeedbackUIReceiver receiver;

	private void createReceiver() {
		if (receiver == null) {
			IntentFilter feedbackFilter = new IntentFilter(
					Constant.SocialBroastFlag.NOTIFICATIONS_LOAD_FINISHED.name());
			receiver = new FeedbackUIReceiver();
			getActivity().registerReceiver(receiver, feedbackFilter);
		}
		if (tabClickReceiver == null) {
			IntentFilter tabButtonClickFilter = new IntentFilter(
					NewMainFrameActivity.ON_TAB_BUTTON_CLICK);
			tabClickReceiver = new TabClickReceiver();
			getActivity().registerReceiver(tabClickReceiver,
					tabButtonClickFilter);
		}
	}

	public void destroyReceiver() {
		if (receiver != null) {
			// Unregisters through localContext, the activity captured in onCreate, which is the
			// same one getActivity returned when the receivers were registered.
			localContext.unregisterReceiver(receiver);
			receiver = null;
		}
		if (tabClickReceiver != null) {
			localContext.unregisterReceiver(tabClickReceiver);
			tabClickReceiver = null;
		}
	}

	/**
	 * Type codes: 1 shows the no-post text, 3 hides the whole footer, 8 shows the end marker, and
	 * 6 and 7 choose among these from isEnd and the manager state.
	 */
	private void UIcontroller(int type) {
		if (!isSuccess) {
			DialogBuilder.alert(localContext, error_msg,
					getString(R.string.app_tip));
		}
		switch (type) {
		case 1:
			foot_more.setVisibility(View.GONE);
			foot_progress.setVisibility(View.GONE);
			foot_list_end.setVisibility(View.GONE);
			((AnimationDrawable) foot_progress.getBackground()).stop();
			profile_no_post.setText(R.string.profile_nopost);
			profile_no_post.setVisibility(View.VISIBLE);
			break;
		case 3:
			foot_more.setVisibility(View.GONE);
			foot_progress.setVisibility(View.GONE);
			foot_list_end.setVisibility(View.GONE);
			((AnimationDrawable) foot_progress.getBackground()).stop();
			profile_no_post.setVisibility(View.GONE);
			break;
		case 6:
			if (isEnd) {
				UIcontroller(3);
			}
			break;
		case 7:
			// Example: with items loaded and isEnd false, the footer shows the loading text, and
			// the animation is started only when foot_more was not already visible, so repeated
			// calls do not restart it.
			if (manager.isEmpty()) {
				UIcontroller(3);
			} else if (isEnd) {
				UIcontroller(8);
			} else {
				profile_no_post.setVisibility(View.GONE);
				foot_list_end.setVisibility(View.GONE);
				if (foot_more.getVisibility() != View.VISIBLE) {
					foot_more.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.app_loading_data);
					foot_progress.setVisibility(View.VISIBLE);
					((AnimationDrawable) foot_progress.getBackground())
							.start();
				}
			}
			break;
		case 8:
			foot_more.setVisibility(View.GONE);
			foot_progress.setVisibility(View.GONE);
			((AnimationDrawable) foot_progress.getBackground()).stop();
			foot_list_end.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	public void clearNoti() {
		manager.clearNotiData();
		// The footer is hidden before the adapter is refiltered with "clear", so no loading or end
		// marker stays under an emptied list.
		UIcontroller(3);
		setListView("clear");
	}

	private class MyOnDeleteMsgItemClickListener implements DialogInterface.OnClickListener {
		/**
		 * One listener instance is shared by every dialog; the long-press handler sets this just
		 * before showing the dialog, so a delete acts on the row pressed most recently.
		 */
		public int position;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (mNotifyadapter != null) {
				mNotifyadapter.delListItem(position);
			}
		}
	}

	class MyOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			mOnDeleteItemClickListener.position = position;
			Dialog dialog = new AlertDialog.Builder(localContext)
					.setTitle(R.string.settings_notification_item)
					.setItems(
							new String[] { getResources().getString(
									R.string.dialog_del) },
							mOnDeleteItemClickListener).show();
			dialog.setCanceledOnTouchOutside(true);
			// Returning true consumes the long press, so the ListView does not also deliver
			// onListItemClick for it.
			return true;
		}
	}

	class TabClickReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					NewMainFrameActivity.ON_TAB_BUTTON_CLICK)) {
				// only react to clicks on the social tab
				String tabname = intent
						.getStringExtra(NewMainFrameActivity.UpdateUI_Param.TabName
								.name());
				if (!tabname.equals("SOCIAL_FRAME")) {
					return;
				}

				// scroll the notification list back to the top
				if (notifyList != null && notifyList.getCount() > 0) {
					notifyList.setSelection(0);
				}
			}
		}
	}

	class FeedbackUIReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Missing extras fall back to a more-load (7), not at the end, and a successful
				// load.
				int type = intent.getIntExtra("type", 7);
				isEnd = intent.getBooleanExtra("isEnd", false);
				isSuccess = intent.getBooleanExtra("isSuccess", true);
				error_msg = intent.getStringExtra("error_msg");
				UIcontroller(type);
				// The adapter is refiltered only after the footer update, with "more" as the
				// filter text.
				setListView("more");
			}
		}
	}
}
