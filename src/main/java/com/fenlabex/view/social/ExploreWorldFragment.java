/*
 * Shows the shared hot-post list and drives its reloads through an ExploreWorldManager. Loads
 * start from four places: onActivityCreated (cached or new), pull-to-refresh and a detected shake
 * (both forced), and a tab-click broadcast for SOCIAL_FRAME (scroll to top, then cached or new).
 * Each load ends with the manager broadcasting EXPLORE_WORLD_LOAD_FINISHED. FeedbackUIReceiver
 * handles that broadcast by showing any error, dismissing the progress dialog and refreshing the
 * list. Receivers live from onCreateView to onDestroy, and the accelerometer listener from
 * onResume to onPause.
 */
package com.fenlabex.view.social;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenlabex.constant.Constant;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.NewMainFrameActivity;
import com.fenlabex.view.R;
import com.fenlabex.view.SocialFrame;
import com.fenlabex.view.activity.DigiTabActivity;
import com.fenlabex.view.adapter.HotListViewAdapter;
import com.fenlabex.view.modules.ShowTopButton;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class ExploreWorldFragment extends Fragment implements SensorEventListener {
	public static String TAG = "ExploreWorldFragment";
	
	private SocialFrame fragmenInstance = null;
	private DigiTabActivity localContext;
	private ExploreWorldManager<DigiTabActivity> manager;

	private PullToRefreshListView mPullRefreshListView;
	private HotListViewAdapter listViewAdapter;
	private ListView actrualListView;

	private boolean isSuccess  = true;
	private String  error_msg  = "";

	//摇一摇
	private SensorManager mSensorMgr;
	/**
	 * Scaled acceleration change per sample that counts as one shake step; see onSensorChanged.
	 */
	private static final int SHAKE_THRESHOLD = 500;
	private float mLastX;
	private float mLastY;
	private float mLastZ;
	private float mCurrX;
	private float mCurrY;
	private float mCurrZ;
	/**
	 * Zero means no earlier accelerometer sample has been stored yet.
	 */
	private long mLastUpdate = 0L;
	/**
	 * Shake steps counted toward the three that trigger a forced reload.
	 */
	private int shake_num = 0;

	// 底部控件
	private View foot;
	private ImageView shake_foot;

	/**
	 * Only one progress dialog exists at a time; null means none is shown.
	 */
	private Dialog progressDlg = null;

	private void removeProgressDlg() {
		if(progressDlg!=null) {
			try {
				// dismiss can throw IllegalArgumentException, for example when the window is
				// already gone. It is caught so the field is still cleared and a later
				// showProcessDlg can create a new dialog.
				progressDlg.dismiss();
			}catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
			progressDlg = null;
		}
	}


	private void showProcessDlg() {
		// Repeated calls while a dialog is up show nothing extra.
		if(progressDlg==null) {
			progressDlg = DialogBuilder.showProgress(localContext,
					getString(R.string.app_tip),
					getString(R.string.app_waiting), true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancelling clears the field, so the next load can show a dialog again.
					removeProgressDlg();
				}
			});
		}
	}
	
	public DigiApplication getApp() {
		return localContext.getApp();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localContext  = (DigiTabActivity) getActivity();
		this.manager = new ExploreWorldManager<DigiTabActivity>(localContext);
		this.fragmenInstance = (SocialFrame)getFragmentManager().findFragmentByTag("SOCIAL_FRAME");
		
		// The dialog is shown only when the shared list is empty, since cached posts can be
		// displayed at once. The identity check works because isOnLoaded returns the Boolean
		// constants.
		if(manager.isOnLoaded()==Boolean.FALSE) {
			showProcessDlg();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Receivers are registered here and only removed in onDestroy, so a load-finished
		// broadcast can arrive while the fragment is paused.
		createReceiver();
		
		View v = inflater.inflate(R.layout.social_listview_extend, container, false);

		mPullRefreshListView = (PullToRefreshListView) v.findViewById(R.id.social_pull_refresh_list);
		mPullRefreshListView.setCountToRefresh(6);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Labels the pull header with the current abbreviated date and time.
				String label = DateUtils.formatDateTime(getApp(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				forceLoadNew();

				Utils.PlaySound(localContext, R.raw.pull_ok, 2);
			}
		});

		actrualListView = (ListView) mPullRefreshListView.getRefreshableView();
		
		// 打榜时间控件
		show_top = new ShowTopButton(getActivity());
		show_top.setOnClickListener(topBtnClickListener);
		// Header and footer are added here, before setListView sets the adapter in
		// onActivityCreated, as older platform versions require.
		actrualListView.addHeaderView(show_top);

		// 底部
		foot = inflater.inflate(R.layout.pull_to_refresh_foot, null);

		shake_foot = (ImageView) foot.findViewById(R.id.shake_foot);
		// Stays hidden until the first load-finished broadcast shows it.
		shake_foot.setVisibility(View.GONE);

		actrualListView.addFooterView(foot);

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setListView();
		// Type 6 reuses cached posts when present, so a rebuilt view does not always refetch.
		this.refreshNewsList(6);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		enableSensor();
	}

	@Override
	public void onPause() {
		super.onPause();
		disableSensor();
	}
	
	@Override
	public void onDestroy() {
		destroyReceiver();
		super.onDestroy();
	}

	private void setListView() {
		// Ends the pull indicator and restores the right button that refreshNewsList swapped for a
		// progress indicator.
		mPullRefreshListView.onRefreshComplete();
		if(fragmenInstance!=null) {
			fragmenInstance.setRightButtonVisibility(View.VISIBLE);
			fragmenInstance.hideRightBtnProgress();
		}

		// The adapter is created once over SocialManager's hotWorldList, which the manager
		// refills; later calls only notify it.
		if(listViewAdapter == null) {
			listViewAdapter = new HotListViewAdapter(getActivity());
			listViewAdapter.setDataList(SocialManager.getInstance().hotWorldList);
			actrualListView.setAdapter(listViewAdapter);
		}else {
			listViewAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * type 6 means load new (cached if available) and type 9 means force a network reload; other
	 * values start nothing but still switch the right button to progress.
	 */
	private void refreshNewsList (int type) {
		switch(type) {
		case 6 :	// load new
			manager.loadNew();
			break;

		case 9 :	// force load new
			// Puts the pull list into its refreshing state so a forced reload from a shake looks
			// like a pull.
			mPullRefreshListView.setRefreshing(false);

			manager.forceLoadNew();
			break;

		default:
			break;
		}
		if(fragmenInstance!=null) {
			fragmenInstance.setRightButtonVisibility(View.GONE);
			fragmenInstance.showRightBtnProgress();
		}
	}

	public void forceLoadNew() {
		this.refreshNewsList(9);
	}

	private void createReceiver() {
		// Null checks keep a second onCreateView from registering a second receiver.
		if(receiver == null) {
			IntentFilter filter  = new IntentFilter();
			filter.addAction(Constant.SocialBroastFlag.EXPLORE_WORLD_LOAD_FINISHED.name());
			receiver  = new FeedbackUIReceiver();
			getActivity().registerReceiver(receiver, filter);
		}
		
		if(tabClickReceiver == null) {
			IntentFilter filter  = new IntentFilter();
			filter.addAction(NewMainFrameActivity.ON_TAB_BUTTON_CLICK);
			tabClickReceiver  = new TabClickReceiver();
			getActivity().registerReceiver(tabClickReceiver, filter);
		}
	}
	
	public void destroyReceiver() {
		if(receiver != null) {
			localContext.unregisterReceiver(receiver); 
			receiver = null;
		}
		
		if(tabClickReceiver != null) {
			localContext.unregisterReceiver(tabClickReceiver); 
			tabClickReceiver = null;
		}
	}

	private FeedbackUIReceiver receiver;
	class FeedbackUIReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent == null) 
				return;
			
			// A missing isSuccess extra counts as success. The alert appears only on failure with
			// a non-empty message.
			isSuccess  = intent.getBooleanExtra("isSuccess", true);
			error_msg  = intent.getStringExtra("error_msg");
			
			if(isSuccess==Boolean.FALSE&&Utils.isEmpty(error_msg)==Boolean.FALSE) {
				DialogBuilder.alert(localContext,
						error_msg,
						getString(R.string.app_tip));
			}

			if(shake_foot.getVisibility()==View.GONE) {
				shake_foot.setVisibility(View.VISIBLE);
			}
			
			removeProgressDlg();
			setListView();
		}
	}
	
	private TabClickReceiver tabClickReceiver;
	class TabClickReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(NewMainFrameActivity.ON_TAB_BUTTON_CLICK)) {
				String tab_name = intent.getStringExtra(NewMainFrameActivity.UpdateUI_Param.TabName.name());
				if(tab_name.equals("SOCIAL_FRAME")) {
					refreshNewsListAndGotoTop();
				}
			}
		}
	}
	
	private void refreshNewsListAndGotoTop() {
		// getCount also counts the header and footer views, so this is true once the view exists.
		if(actrualListView!=null&&actrualListView.getCount()>0) {
			actrualListView.setSelection(0);
		}
		mPullRefreshListView.setRefreshing(false);
		// With posts cached, loadNew only re-broadcasts, so the list is redrawn without a request.
		manager.loadNew();
	}

	// 摇一摇调入
	@Override
	public void onAccuracyChanged(Sensor sensor, int arg1) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor==null)
			return ;
		
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		long curTime = System.currentTimeMillis();
		// Samples are taken only after more than 100 ms have passed, so diffTime is always over
		// 100.
		if ((curTime - mLastUpdate) > 100) {
			long diffTime = (curTime - mLastUpdate);
			this.mCurrX = event.values[0];
			this.mCurrY = event.values[1];
			this.mCurrZ = event.values[2];
			if (mLastUpdate != 0) {
				// The change in the summed axes is scaled to a rate. For example, a change of 6
				// over 110 ms gives 6 / 110 * 10000 ≈ 545, which is above 500 and counts as a
				// step.
				float f1 = Math.abs(mCurrX + mCurrY + mCurrZ - mLastX - mLastY - mLastZ)
						/ diffTime * 10000.0F;
				if (f1 > SHAKE_THRESHOLD) {
					this.shake_num += 1;
					// Steps need not be consecutive, and the counter resets only when a reload
					// fires. While a load runs, steps keep accumulating, so the first step after
					// it ends triggers at once.
					if (shake_num >= 3 && manager.isOnLoading() == Boolean.FALSE) {
						Utils.PlaySound(localContext, R.raw.shake_sound_male2, 2);
						forceLoadNew();
						shake_num = 0;
					}
				}
			}
			// The first sample only seeds these values, since there is no previous sample to
			// compare with.
			mLastX = this.mCurrX;
			mLastY = this.mCurrY;
			mLastZ = this.mCurrZ;
			mLastUpdate = curTime;
		}
	}

	//用于关闭摇一摇的监听
	public void disableSensor(){
		if (mSensorMgr != null) {
			// Clearing the field lets enableSensor register again on the next onResume.
			mSensorMgr.unregisterListener(this);
			mSensorMgr = null;
		}
	}

	//用于启动摇一摇的监听
	@SuppressWarnings("deprecation")
	public void enableSensor(){
		// Registers only when not already registered; if no sensor service is returned, shakes are
		// simply not detected.
		if(mSensorMgr==null) {
			mSensorMgr = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
			if (mSensorMgr != null) {
				Sensor sensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				mSensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}
	
	//---------------------------------------------------------------------
	// 头部空间的调用
	//---------------------------------------------------------------------
	// 打榜实现
	private ShowTopButton show_top;
	View.OnClickListener topBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Opens the TopGroupDate screen from the header button.
			Intent topBtn = new Intent(getActivity(), TopGroupDate.class);
			startActivity(topBtn);
		}
	};
}
