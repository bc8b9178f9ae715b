/*
 * Shows one user's followers in a paged list, fetching countPerLoad entries per request and
 * storing them in the UserDataBean shared through SocialManager. onCreate picks the user, builds
 * the list footer and starts the first load. After that, each scroll-state change may ask for the
 * next page through loadmore. GetFansListServer sends the request, its nested handler writes the
 * response into userData, and onPostExecute then decides whether paging has ended and refreshes
 * the adapter. isLoading is shared by these paths so loadmore never starts a second request while
 * one is pending, and the Handler's what codes drive the footer's state.
 */
package com.fenlabex.view.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserDataBean;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.utils.OnPostExecuteParam;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.adapter.SearchBarListAdapter;

public class FansList extends DigiBaseActivity {
	
	public static final int RESULT_CODE = 10001;
	private View footView;// 添加在foot中
	private TextView foot_more;// 更多
	private ImageView foot_progress;
	private ImageView foot_img;
	private ListView listView;
	private int userId;
	/**
	 * Cursor sent with the latest request: 0 for the first page, otherwise the follower list's
	 * cursor at send time. onPostExecute compares the updated cursor with it to detect a page that
	 * made no progress.
	 */
	private int prev_cursor=0;
	private int countPerLoad = 50;
	private Handler handler;
	/**
	 * True from onPreExecute until onPostExecute runs from the network callback.
	 */
	private Boolean isLoading = false;
	/**
	 * Once true, scrolling only shows the end marker and no further requests start.
	 */
	private Boolean isEnd = false;
	/**
	 * Set true after the scroll listener first hides the soft keyboard, so later scroll-state
	 * changes skip hiding it.
	 */
	private Boolean isShowKeyBord=false;
	private boolean isSearch = false;
	public UserDataBean userData;
	private SearchBarListAdapter listViewAdapter;
	private Dialog progressDlg;

	@Override
	protected int getContentViewLayout() {
		return R.layout.fans_list;
	}

	@Override
	public void applySelfActionBar() {
		super.applySelfActionBar();
		getSupportActionBar().setTitle(R.string.profile_follower);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// While a request is pending the list is left alone; onPostExecute calls setListView when
		// the data arrives.
		if( !isLoading )
			setListView();
	}
	
	/**
	 * Clearing the field, even when dismiss throws IllegalArgumentException, lets showProcessDlg
	 * create a fresh dialog later.
	 */
	private void removeProgressDlg(){
        if (progressDlg != null) {
            try{ progressDlg.dismiss();}  
            catch(IllegalArgumentException e){e.printStackTrace();}
            progressDlg = null;
        }
    }
    
    /**
     * A dialog is created only when none is held, and cancelling it clears the field through
     * removeProgressDlg.
     */
    private void showProcessDlg(){
    	if (progressDlg == null){
    		progressDlg = DialogBuilder.showProgress(this, 
    			getString(R.string.app_tip), 
    			getString(R.string.app_waiting), 
    			true,
    			new DialogInterface.OnCancelListener(){
    				public void onCancel(DialogInterface dialog) {
    					removeProgressDlg();
    				}
    		});
    	}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Code 0 hides the whole footer, 1 shows only the end image, and 2 shows the spinner and
		// the more text. 1601 and 1602 refresh the list and move the follower count up or down by
		// one. The casts assume the spinner's background is an AnimationDrawable.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					foot_progress.setVisibility(View.GONE);
					((AnimationDrawable) foot_progress.getBackground()).stop();
					foot_more.setVisibility(View.GONE);
					foot_img.setVisibility(View.GONE);
					break;
				case 1:
					foot_progress.setVisibility(View.GONE);
					((AnimationDrawable) foot_progress.getBackground()).stop();
					foot_more.setVisibility(View.GONE);
					foot_img.setVisibility(View.VISIBLE);
					break;
				case 2:
					foot_progress.setVisibility(View.VISIBLE);
					((AnimationDrawable) foot_progress.getBackground()).start();
					foot_more.setVisibility(View.VISIBLE);
					foot_img.setVisibility(View.GONE);
					break;
				case 1601:	// follower added
					listViewAdapter.notifyDataSetChanged();
					modifyUserState(userId,"follow");
					break;
				case 1602:	// follower removed
					listViewAdapter.notifyDataSetChanged();
					modifyUserState(userId,"unfollow");
					break;
				}
				return false;
			}
		});
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
			userId = bundle.getInt("userId");
		
		// A missing extra leaves userId at 0, so any value below 1 falls back to the logged-in
		// user.
		if(userId<1) userId= LoginInfo.getSingleton().getId();
		userData = SocialManager.getInstance().getUserData(userId);
		listView = (ListView) findViewById(R.id.list);
		footView = this.getLayoutInflater().inflate(
				R.layout.pull_to_refresh_foot, null);
		foot_more = (TextView) footView.findViewById(R.id.listview_foot_more);
		foot_progress = (ImageView) footView
				.findViewById(R.id.listview_foot_progress);
		((AnimationDrawable) foot_progress.getBackground()).start();
		foot_img = (ImageView) footView.findViewById(R.id.listview_end);
		// The footer is added before setListView calls setAdapter.
		listView.addFooterView(footView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if( isShowKeyBord==false){
					getApp().hideSoftKeyBoard(FansList.this);//隐藏键盘
		            isShowKeyBord=true;
				}
				Log.d("setOnScrollListener", "scroll change");
				// Runs on every scroll-state change: after the end only the end image shows,
				// otherwise the spinner shows and loadmore asks for the next page unless one is
				// already pending.
				if (isEnd || isSearch)
					handler.sendEmptyMessage(1);
				else
				{
					handler.sendEmptyMessage(2);
					loadmore();
				}
			}
		});
		showProcessDlg();
		// Type "1" resets the cursor to 0; the dialog opened here is closed only by a first-load
		// response.
		if( !isLoading ) new GetFansListServer().execute("1");
	}
	
	private void setListView() {
		if (!isSearch) {
			if(listViewAdapter == null){
				// The adapter holds the follower list object itself, so pages later written into
				// it appear after notifyDataSetChanged; it also receives handler, the target of
				// codes 1601 and 1602.
				listViewAdapter=new SearchBarListAdapter(this, userData.getFollowerList(), handler);
				listViewAdapter.setFollowSwitch(true);
	            listView.setAdapter(listViewAdapter);             
			}else{
				listViewAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void loadmore() {
		if( !isLoading ){
			isLoading = true;
			new GetFansListServer().execute("2");
		}
	}
	
	/**
	 * Changes the bean held by MyUserInfo: "follow" adds one, and any other arg subtracts one.
	 */
	private void modifyUserState(int uid,String arg){
		if(uid>=1){
			UserBean userbean= MyUserInfo.getSingleton().getUserBean();
			if(arg.equals("follow"))
				++userbean.followers_count;
			else
				--userbean.followers_count;
		}
	}
	
	
	/**
	 * Follows the AsyncTask call order, but execute runs onPreExecute and doInBackground directly
	 * on the calling thread. onPostExecute runs only when the handler's onFinish calls it.
	 */
	class GetFansListServer {
		public void execute(String... info) {
			onPreExecute();
			doInBackground(info);
		}

		protected void onPreExecute() {
			isLoading = true;
		}

		protected void doInBackground(String... info) {
			String type = info[0];// 第一次查询还是往下翻页查询
			// Any type other than "1" continues from the cursor that the previous response stored
			// in the follower list.
			if (type.equals("1")) prev_cursor=0;
			else 
				prev_cursor = userData.getFollowerList().prev_cursor;
			
			MyHttpResponseHandler handler = new MyHttpResponseHandler();
			handler.type = type;
			NetworkEngine.getSingleton().getFansList(userId,""+countPerLoad,""+prev_cursor,handler);
		}

		protected void onPostExecute(OnPostExecuteParam param) {
			isLoading = false;
			FastJSONObject result = param.result;
			String ErrorMsg = param.ErrorMsg;
			// loadmore never opens the dialog, so only a first-load response closes it.
			if (param.type.equals("1"))
				removeProgressDlg();
			
			// isLoading is already cleared here, so after a failure the next scroll retries from
			// the same cursor.
			if ( result == null || ERROR_CODE.hasSystemErrorCode(result))
			{
				DialogBuilder.alert(FansList.this, 
						ErrorMsg, 
						getString(R.string.app_tip));
			}else
			{
				// The cursor here is the one setFollowerList just stored. A value of 0 ends paging
				// and hides the footer. A value not past the one sent also ends paging, for
				// example when 50 is sent and 50 comes back. Otherwise, fewer than 8 entries in
				// the whole list shows the end image while paging stays open.
				if( userData.getFollowerList().prev_cursor==0 ){	//查询完毕
					isEnd = true;
					handler.sendEmptyMessage(0);
				}else if( userData.getFollowerList().prev_cursor<=prev_cursor ){
					isEnd = true;
				}
				else if( userData.getFollowerList().list.size()<8 ){
					handler.sendEmptyMessage(1);
				}
				SocialManager.getInstance().mUserDataCache.put(userId, userData);
				setListView();
			}
		}

		public class MyHttpResponseHandler extends
				DigiJsonHttpResponseHandler {
			String type;
			String ErrorMsg = "";

			@Override
			public void onFinish(final FastJSONObject content)
			{
				// The response is stored before onPostExecute runs so its end checks see the new
				// cursor; on failure the error text is kept for the alert.
				if ( content != null && !ERROR_CODE.hasSystemErrorCode(content))
					userData.setFollowerList(content, type);
				else
					ErrorMsg = ERROR_CODE.getSystemErrorMsg(getApplicationContext(), content);
				GetFansListServer.this.onPostExecute(new OnPostExecuteParam(content, type, ErrorMsg, 0));
			}
		}
	}

	public static final int RESULT_LIKESHARE_CODE = 5002;
	public static final int RESULT_SHARE_CODE = 5003;

}
