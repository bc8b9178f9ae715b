package com.fenlabex.view.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.baseinfo.FeedNotiInfo;
import com.fenlabex.constant.Constant;
import com.fenlabex.service.ReceiverFilterType;
import com.fenlabex.utils.DigiLinkableNotifyReceiver;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.NewMainFrameActivity;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiTabActivity;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.fenlabex.view.notify.Notifications;
import com.fenlabex.view.post.PostListAdapter;
import com.fenlabex.view.post.ShareDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvano.spycamera.SpyCamActivity;

/**
 * Shows the followed-posts feed from SocialManager.getInstance().postList. FollowManager is given
 * numeric load codes, and FeedbackUIReceiver turns each FOLLOW_LOAD_FINISHED broadcast back into
 * UI updates through UIcontroller.
 */
public class FollowFragment extends Fragment {
    
    public static String TAG = "FollowFragment";
    private PullToRefreshListView 				mPullRefreshListView;
    private ListView 							actualListView;
    public LinearLayout							linear_update;	
    public TextView								txt_update_num;
    private LinearLayout						zone_linear;
    
    public View no_post;
    
    private  View               news_bar ;
    
    private DigiTabActivity      	localContext;
    private boolean                 isEnd = false;
    private boolean                 isSuccess = true;
    private boolean                 isSwitch = false;
    private String                  error_msg = "";
    private View 					foot;
    private TextView 				foot_more;
    private ImageView 				foot_progress;
    private ImageView 				foot_list_end;
    private ImageView                news_bar_imgview;
    private TextView                news_bar_text;
    private FollowManager<DigiTabActivity> manager;
    private PostListAdapter<DigiTabActivity>  listViewAdapter;
    private int 			index = 0;
    private int 			offsetY = 0;
    
    private  Dialog			 progressDlg = null;
    
    public  ShareDialog					shareDialog;
    
    private FeedbackUIReceiver receiver;
    private NotificationReceiver mNotificationReceiver;
    private NotiFeedsReceiver 	 mNotiFeedsReceiver;
    private DigiLinkableNotifyReceiver multiSyleTextReceiver = null;
    private TabClickReceiver 	tabClick = null;
    private RefreshReceiver		mRefreshReceiver = null;
    
    
 
    /**
     * dismiss may throw IllegalArgumentException. It is caught so the field is still set to null
     * and a later showProcessDlg can build a new dialog.
     */
    private void removeProgressDlg(){
        if (progressDlg != null){
            try{
                progressDlg.dismiss();
            }catch(IllegalArgumentException e){
                e.printStackTrace();
            }
            progressDlg = null;
        }
    }
    
    /**
     * At most one progress dialog exists at a time. Cancelling it by the user clears the field the
     * same way dismissal does.
     */
    private void showProcessDlg() {
        if (progressDlg == null)
            progressDlg = DialogBuilder.showProgress(localContext, 
                    getString(R.string.app_tip), 
                    getString(R.string.app_waiting),
                    true,
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    removeProgressDlg();
                }
            });
    }
    
    @Override 
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        // The host activity must be a DigiTabActivity, or this cast throws ClassCastException.
        localContext = (DigiTabActivity) getActivity();
        manager = new FollowManager<DigiTabActivity>(localContext);
        // Makes the first onResume skip restoring the scroll position, because nothing has been
        // scrolled yet.
        isSwitch = true;
        shareDialog = localContext.getShareDialog();
        LogUtility.trace("FollowFragment:onCreate");
    }
    
    public DigiApplication getApp(){
        return (DigiApplication) localContext.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	LogUtility.trace("FollowFragment:onCreateView");
            // Receivers are registered before any load starts, so the load-finished broadcast is
            // not missed. Each one is registered only while its field is null, so repeated
            // onCreateView calls do not register it twice.
            createReceiver();

            // The blocking dialog appears only before the first load completes. UIcontroller(6)
            // removes it.
            if (!manager.isOnLoaded()) {
                showProcessDlg();
            } 
            
            View view = inflater.inflate(R.layout.social_listview_extend, container, false);
            mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.social_pull_refresh_list);
            mPullRefreshListView.setCountToRefresh(6);
            actualListView = mPullRefreshListView.getRefreshableView();
            
            linear_update = (LinearLayout)view.findViewById(R.id.linear_update);
            linear_update.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					linear_update.setVisibility(View.INVISIBLE);
					listViewAdapter.notifyDataSetChanged();
					actualListView.setSelection(0);
					FeedNotiInfo.getSingleton().noti_new_feeds_num = 0;
				}
			});
            txt_update_num = (TextView)view.findViewById(R.id.text_update_num);

            
                        
            news_bar = inflater.inflate(R.layout.zone_newinfo_tip, null);
            news_bar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    Intent intent = new Intent(localContext, Notifications.class);
                    intent.putExtra("type", "notifications");
                    startActivity(intent);
                    zone_linear.setVisibility(View.GONE);
                    FeedNotiInfo.getSingleton().noti_feeds_num = 0;
                    NotificationManager.getSingleton().clearNotiSet();
				}
			});
            zone_linear = (LinearLayout)news_bar.findViewById(R.id.zone_linear);
            news_bar_imgview = (ImageView)news_bar.findViewById(R.id.friend_avatar);
            news_bar_text = (TextView)news_bar.findViewById(R.id.friend_name);
            zone_linear.setVisibility(View.GONE);
            // The header occupies list position 0, so every post position is shifted by one.
            actualListView.addHeaderView(news_bar);//添加最新页intro头部,并隐藏
         
            
            foot = inflater.inflate(R.layout.pull_to_refresh_foot, null);
            foot_more = (TextView) foot.findViewById(R.id.listview_foot_more);
            foot_progress = (ImageView) foot.findViewById(R.id.listview_foot_progress);
            foot_list_end = (ImageView) foot.findViewById(R.id.listview_end);
            actualListView.addFooterView(foot);
            no_post = inflater.inflate(R.layout.no_post, null);
            View send_post = no_post.findViewById(R.id.send_post);
            send_post.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Utils.checkIsCardExist(getActivity())) {
						Intent sendphoto = new Intent(getActivity(), SpyCamActivity.class);
						sendphoto.putExtra("ANIM_ACTION_KEY", 4);
						startActivity(sendphoto);
					}
				}
			});
            actualListView.setScrollingCacheEnabled(false);
            mPullRefreshListView.setOnRefreshListener(new  PullToRefreshBase.OnRefreshListener<ListView>(){
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    String label = DateUtils.formatDateTime(getApp(),
                    System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
                    // Update the LastUpdatedLabel
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    manager.loadData(9);
                    Utils.PlaySound(localContext , R.raw.pull_ok , 2);
                }
            });
         
            mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount) {
                    // Saved on every scroll so that onResume and a type 19 load can restore both
                    // the row and its pixel offset.
                    index = firstVisibleItem;
                    if (actualListView.getChildAt(0) != null)
                    {
                    	offsetY = actualListView.getChildAt(0) .getTop() ;  
                    }
                    // Position 0 is the news_bar header, so reaching it means the user is at the
                    // top and the whole new-feed banner is cleared. Further down, each onScroll
                    // call at or above the new-feed count takes one off it. Repeated calls at the
                    // same position keep counting down until the count falls below
                    // firstVisibleItem: with a count of 3 at item 2, it ends at 1.
                    if(firstVisibleItem == 0)
                    {
                    	FeedNotiInfo.getSingleton().noti_new_feeds_num = 0;
                        UIcontroller(19);
                    }
                    else if(firstVisibleItem <= FeedNotiInfo.getSingleton().noti_new_feeds_num)
                    {
                    	FeedNotiInfo.getSingleton().noti_new_feeds_num --;
                    	UIcontroller(19);
                    }
                }
            });
            mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
                @Override
                public void onLastItemVisible() {
                    // Paging stops once a load has reported isEnd.
                    if(!isEnd)
                        manager.loadData(7);
                }
            });

            return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The first load starts only after the views exist, because its feedback touches the list
        // and footer.
        manager.loadData(6);
        LogUtility.trace("FollowFragment:onActivityCreated");
    }
    
    @Override
    public void onResume(){
    	super.onResume();
        setListView();
        
        // Only a resume that follows an earlier pause restores the saved row and offset.
        if(isSwitch){
        	isSwitch = false;
        }else{
        	actualListView.setSelectionFromTop(index, offsetY);
        }
        LogUtility.trace("FollowFragment:onResume");
    }
    
    @Override 
    public void onDestroy() { 
        // Receivers are unregistered on localContext. That is the same activity getActivity()
        // returned when they were registered.
        destroyReceiver();
        super.onDestroy();
        LogUtility.trace("FollowFragment:onDestroy");
    }
    
    private void setListView(){
        // Always ends the pull-to-refresh animation. The adapter is created once over the shared
        // postList and only notified after that.
        mPullRefreshListView.onRefreshComplete();  
        if(listViewAdapter == null){
            listViewAdapter = new PostListAdapter<DigiTabActivity>(localContext , SocialManager.getInstance().postList);
            actualListView.setAdapter(listViewAdapter);
        }
        else{
            listViewAdapter.notifyDataSetChanged();
        }
    }
    
    private void createReceiver(){
        if(mNotificationReceiver == null){    
            IntentFilter filter = new IntentFilter(Constant.SocialBroastFlag.FOLLOW_NEW_FEED_TIPS.name());
            mNotificationReceiver = new NotificationReceiver();
            getActivity().registerReceiver(mNotificationReceiver, filter);
        }
        if(mNotiFeedsReceiver == null){    
            IntentFilter filter = new IntentFilter(ReceiverFilterType.ON_NET_NOTI_FEEDS.name());
            mNotiFeedsReceiver = new NotiFeedsReceiver();
            getActivity().registerReceiver(mNotiFeedsReceiver, filter);
        }
        if(receiver == null){    
            IntentFilter filter = new IntentFilter(Constant.SocialBroastFlag.FOLLOW_LOAD_FINISHED.name());
            receiver = new FeedbackUIReceiver();
            getActivity().registerReceiver(receiver, filter);
        }
        if(multiSyleTextReceiver == null){
            IntentFilter filter = new IntentFilter( "com.fenlabex.utils.MultiStyleText.clicked.notification");
            multiSyleTextReceiver = new DigiLinkableNotifyReceiver(localContext);
            getActivity().registerReceiver(multiSyleTextReceiver, filter);
        }
        if(tabClick == null){
            IntentFilter filter = new IntentFilter(NewMainFrameActivity.ON_TAB_BUTTON_CLICK);
            tabClick = new TabClickReceiver();
            getActivity().registerReceiver(tabClick, filter);
        }        
        if(mRefreshReceiver == null){
            IntentFilter filter = new IntentFilter( ReceiverFilterType.ON_NET_REFRESH.name());
            mRefreshReceiver = new RefreshReceiver();
            getActivity().registerReceiver(mRefreshReceiver, filter);
        }
    }
    
    public void destroyReceiver(){
        if(mNotificationReceiver != null){
            localContext.unregisterReceiver(mNotificationReceiver);
            mNotificationReceiver = null;
        }
        
        if(mNotiFeedsReceiver != null){
            localContext.unregisterReceiver(mNotiFeedsReceiver);
            mNotiFeedsReceiver = null;
        }
        
        if(receiver != null){
            localContext.unregisterReceiver(receiver);
            receiver = null;
        }
        
        if(multiSyleTextReceiver != null){
            localContext.unregisterReceiver(multiSyleTextReceiver);
            multiSyleTextReceiver = null;
        }  
        
        if(mRefreshReceiver != null){
            localContext.unregisterReceiver(mRefreshReceiver);
            mRefreshReceiver = null;
        }
        
        if(tabClick != null){
            localContext.unregisterReceiver(tabClick);
            tabClick = null;
        }         
    }
    
    /**
     * Handled codes: 1 shows the empty view, 6 ends the first load, 7 shows the loading footer, 8
     * shows the end-of-list footer, 19 updates the new-feed banner. Any other code does nothing.
     */
    private void UIcontroller(int type){
        switch(type){           
            case 1:
                actualListView.setEmptyView(no_post);             
                break;
            case 6:
                removeProgressDlg();
                {
                    int noti_num = NotificationManager.getSingleton().getNotiSize();
                    // Notifications that arrived during the first load are shown in the header
                    // once it finishes.
                    if(noti_num > 0)
                    	setNewNoti(noti_num);
                }
                if(manager != null && manager.isEmpty()){ 	
                    UIcontroller(1);
                }else{                    
                    if(!isEnd){
                        UIcontroller(7);
                    }
                }
                break;
            case 7:
                if(isEnd){
                    UIcontroller(8);
                }else{
                    foot_list_end.setVisibility(View.GONE);
                    // The loading animation is started only when the footer is not already
                    // showing, so it is not restarted on every page.
                    if(foot_more.getVisibility() != View.VISIBLE){
                        foot_more.setVisibility(View.VISIBLE);
                        foot_more.setText(R.string.app_loading_data);
                        foot_progress.setVisibility(View.VISIBLE);
                        ((AnimationDrawable)foot_progress.getBackground()).start();
                    }                    
                }
                break;
            case 8:
                foot_more.setVisibility(View.GONE);
                foot_progress.setVisibility(View.GONE);
                ((AnimationDrawable)foot_progress.getBackground()).stop();
                foot_list_end.setVisibility(View.VISIBLE);
                break;
            case 19:
            	int new_feed = FeedNotiInfo.getSingleton().noti_new_feeds_num;
            	if(new_feed > 0)
            	{
            		linear_update.setVisibility(View.VISIBLE);
            		// A count of 1 uses the singular string and anything larger uses the plural.
            		if (new_feed > 1) {
                        txt_update_num.setText(getString(R.string.feed_multi_tips,new_feed));
                    } else {
                        txt_update_num.setText(getString(R.string.feed_one_tips,new_feed));
                    }
            	}
            	else
            	{
            		linear_update.setVisibility(View.GONE);
            		txt_update_num.setText("0");
            	}
            	LogUtility.trace("FOLLOW_NEW_FEED:NEW_FEEDS_TIPS:"+new_feed);
            	break;
        }
    }
    
    public void messageTipsUIShow(int num , int when){
        // Broadcasts can arrive while the fragment is not attached. getString and the views need
        // it attached, so such calls are ignored.
        if(isAdded()){
            switch(when){
            	case 19:
                    setNewFeeds(num);
                	break;
                case 20:
                    // set new notification
                    setNewNoti(num);
                    break; 
                case 21:
                	// Code 21 comes from the network refresh broadcast. It reloads the manager's
                	// cursor and then redraws the list.
                	manager.updateCursor();
                    setListView();
                	break;
            }
        }
    }
        
    private void setNewNoti(int num){
        String icon_url = getApp().getNotiFeedImgUrl();
        // A zero or negative count leaves the header as it is.
        if(num > 0){
            String text ;
            if (num == 1) {
                text = getString(R.string.feed_one_message, num);
            } else {
                text = getString(R.string.feed_multi_messages, num);
            }
            
            // The tag records which URL this view expects. imageCallBack compares against it, so a
            // late result for an older URL is dropped.
            news_bar_imgview.setTag(icon_url);
            getApp().getAsyncImageLoader().loadDrawable(icon_url, news_bar_imgview, imageCallBack) ;
            
            news_bar_text.setText(text);
            if(zone_linear.getVisibility() == View.GONE){
                zone_linear.setVisibility(View.VISIBLE);
            }
            setListView();
        }
    }
    
    private void setNewFeeds(int num){
        // Only a positive unread count triggers a load. A broadcast without num_unread arrives
        // here as 0 and does nothing.
        if(num > 0){
            manager.loadData(19);
        }
    }   
    
    private void refreshNewsListAndGotoTop(){
        // Jumps to the top only when the list has rows. The header and footer are included in
        // getCount.
        if(actualListView != null && actualListView.getCount() > 0){
            actualListView.setSelection(0);
        }
        mPullRefreshListView.setRefreshing(false);
        manager.loadData(9);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // A cancelled result skips all handling, including the call to super.
        if(resultCode != Activity.RESULT_CANCELED){
            // Request 2014 returns a Twitter OAuth token and secret. Sharing goes ahead only when
            // both are non-empty; otherwise the Twitter share flag is cleared.
            if (requestCode == 2014) {
                if (data != null) {
                    String tw_token = data.getStringExtra("oauth_token");
                    String tw_secret = data.getStringExtra("oauth_token_secret");
                    if (tw_token != null && tw_token.length() > 0
                            && tw_secret != null && tw_secret.length() > 0) {
                        shareDialog.setShareTW(true);
                        shareDialog.doShareTwitter(tw_token, tw_secret,
                                "3");
                    } else {
                        shareDialog.setShareTW(false);
                    }
                } else {
                    shareDialog.setShareTW(false);
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
        	
            if (arg1.getAction().equals(
            		ReceiverFilterType.ON_NET_REFRESH.name())) {
                messageTipsUIShow(0 , 21);
            }
            
        }
    }
    
    class NotiFeedsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
        	
            if (arg1.getAction().equals(
            		ReceiverFilterType.ON_NET_NOTI_FEEDS.name())) {
            	// The count is read from FeedNotiInfo, not from the intent. Zero or less is
            	// ignored.
            	int num = FeedNotiInfo.getSingleton().noti_feeds_num;
                if(num > 0){
                    messageTipsUIShow(num , 20);
                }
            }
            
        }
    }
    
    class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
        	
            if (arg1.getAction().equals(
                    Constant.SocialBroastFlag.FOLLOW_NEW_FEED_TIPS.name())) {
            	int unreadNews = arg1.getIntExtra("num_unread", 0);
                messageTipsUIShow(unreadNews , 19);
            }
        }
    }
    
    class TabClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
        	
            if (arg1.getAction().equals(NewMainFrameActivity.ON_TAB_BUTTON_CLICK)){
                String tab_name = arg1.getStringExtra(NewMainFrameActivity.UpdateUI_Param.TabName.name());
                // Only a click on the social tab refreshes this list and scrolls it to the top.
                if(tab_name.equals("SOCIAL_FRAME")){
                    refreshNewsListAndGotoTop();
                }
            } 
        }
    }
    
    class FeedbackUIReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {

            if (intent != null) {
                // Missing extras read as type 6, more pages available and success. UIcontroller
                // ignores codes it has no case for, but setListView still runs.
                int type = intent.getIntExtra("type", 6);
                
                isEnd       = intent.getBooleanExtra("isEnd", false);
                isSuccess   = intent.getBooleanExtra("isSuccess", true);
                error_msg   = intent.getStringExtra("error_msg");
                
                UIcontroller(type);

                setListView();
                // New feeds were added above the saved position, so the saved index moves down by
                // their count to keep the same post on screen. For example, index 4 with 3 new
                // feeds becomes 7, shown at the old offsetY.
                if(type == 19){
                	
                	index += FeedNotiInfo.getSingleton().noti_new_feeds_num;
                    actualListView.setSelectionFromTop(index, offsetY);
                    
                    LogUtility.trace("FOLLOW_NEW_FEED:onReceive");
                }
            }

        }
    }
    
    AsyncImageLoader.ImageCallback imageCallBack = new AsyncImageLoader.ImageCallback() {
		@Override
		public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl) {
			boolean openAnim = false;
			String icon_url = (String) imageView.getTag();
			// A null bitmap leaves the view as it is. So does a URL that no longer matches the
			// view's tag.
			if(imageDrawable!=null && imageUrl.equals(icon_url)){
				if(!openAnim){
					imageView.setImageBitmap(imageDrawable);
				}  
			}
		}
	};
}
