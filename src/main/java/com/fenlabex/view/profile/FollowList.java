/*
 * Shows, in a paged list, the users that one user follows, fetching countPerLoad entries per
 * request into the following list of the UserDataBean shared through SocialManager. onCreate
 * resolves the user, builds the footer and starts the first load. Scroll-state changes then
 * request later pages through loadmore. GetFollowlistServer sends each request, its nested handler
 * stores the response, and onPostExecute decides whether paging has ended before refreshing the
 * adapter. isLoading keeps loadmore from starting a second request while one is pending.
 */
package com.fenlabex.view.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.UserDataBean;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.utils.OnPostExecuteParam;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.adapter.SearchBarListAdapter;

public class FollowList extends DigiBaseActivity {
	private View footView;// 添加在foot中
	private TextView foot_more;// 更多
	private ImageView foot_progress;
	private ImageView foot_img;
	private ListView listView;
	private int userId;
	/**
	 * Cursor sent with the latest request, kept so onPostExecute can tell whether the returned
	 * cursor moved forward.
	 */
	private int prev_cursor=0;
	private int countPerLoad = 30;
	private Handler handler;
	/**
	 * Set in onPreExecute and cleared in onPostExecute when the network callback finishes.
	 */
	private boolean isLoading = false;
	private boolean isEnd = false;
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
		getSupportActionBar().setTitle(R.string.profile_following);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// While a page is pending the list is left for onPostExecute to refresh.
		if( !isLoading )
			setListView();
	}
	
	/**
	 * The field is cleared even if dismiss throws IllegalArgumentException, so showProcessDlg can
	 * open a new dialog later.
	 */
	private void removeProgressDlg(){
        if (progressDlg != null) {
            try{ progressDlg.dismiss();}  
            catch(IllegalArgumentException e){e.printStackTrace();}
            progressDlg = null;
        }
    }
    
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
		// Footer states: 0 hides everything, 1 shows only the end image, and 2 shows the spinner
		// and the more text. Each cast assumes the spinner's background is an AnimationDrawable.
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
				}
				return false;
			}
		});
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
			userId = Utils.toInt(bundle.getString("userId"),0);
		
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
		listView.addFooterView(footView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Hides the keyboard on every scroll-state change, not only the first.
				getApp().hideSoftKeyBoard(FollowList.this);//隐藏键盘
				// Once paging has ended only the end image shows; otherwise the spinner shows and
				// loadmore requests the next page unless one is already pending.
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
		// Type "1" starts at cursor 0, and its response is the one that closes the dialog.
		if( !isLoading ) new GetFollowlistServer().execute("1");
	}
	

	private void setListView() {
		if (!isSearch) {
			if(listViewAdapter == null){
				// The adapter holds the following list object itself and gets no handler, so later
				// pages show after notifyDataSetChanged.
				listViewAdapter=new SearchBarListAdapter(this,userData.getFollowingList(), null);
	            listView.setAdapter(listViewAdapter);             
			}else{
				listViewAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void loadmore() {
		if( !isLoading ){
			isLoading = true;
			new GetFollowlistServer().execute("2");
		}
	}
	
	/**
	 * execute runs onPreExecute and doInBackground synchronously. onPostExecute waits for the
	 * response handler's onFinish.
	 */
	class GetFollowlistServer {
		public void execute(String... info) {
			onPreExecute();
			doInBackground(info);
		}

		protected void onPreExecute() {
			isLoading = true;
		}

		protected void doInBackground(String... info) {
			String type = info[0];// 第一次查询还是往下翻页查询
			// A later page resumes from the cursor that the previous response stored in the
			// following list.
			if (type.equals("1")) prev_cursor=0;
			else 
				prev_cursor = userData.getFollowingList().prev_cursor;
			
			MyHttpResponseHandler handler = new MyHttpResponseHandler();
			handler.type = type;
			NetworkEngine.getSingleton().getFollowList(userId,""+countPerLoad,""+prev_cursor,handler);
		}

		protected void onPostExecute(OnPostExecuteParam param) {
			isLoading = false;
			FastJSONObject result = param.result;
			String ErrorMsg = param.ErrorMsg;
			if (param.type.equals("1"))
				removeProgressDlg();
			
			// On failure isLoading is already false, so the next scroll retries from the same
			// cursor.
			if ( result == null || ERROR_CODE.hasSystemErrorCode(result))
			{
				DialogBuilder.alert(FollowList.this, 
						ErrorMsg, 
						getString(R.string.app_tip));
			}else
			{
				// A returned cursor of 0 ends paging and hides the footer. A cursor not past the
				// one sent, such as 30 sent and 30 returned, also ends it. Otherwise, fewer than 8
				// entries in the whole list shows the end image but paging continues.
				if( userData.getFollowingList().prev_cursor==0 ){	//查询完毕
					isEnd = true;
					handler.sendEmptyMessage(0);
				}else if( userData.getFollowingList().prev_cursor<=prev_cursor ){
					isEnd = true;
				}
				else if( userData.getFollowingList().list.size()<8 ){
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
				// The response is stored first so the end checks in onPostExecute read the updated
				// cursor.
				if ( content != null && !ERROR_CODE.hasSystemErrorCode(content))
					userData.setFollowingList(content, type);
				else
					ErrorMsg = ERROR_CODE.getSystemErrorMsg(getApplicationContext(), content);
				GetFollowlistServer.this.onPostExecute(new OnPostExecuteParam(content, type, ErrorMsg, 0));
			}
		}
	}
}
