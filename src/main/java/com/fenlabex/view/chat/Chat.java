/*
 * Runs one chat conversation screen: it resolves a session from its arguments or saved state,
 * loads the newest stored messages, and shows them in a list above a reply bar that sends text,
 * pictures, stickers, files and voice. onResume marks the session as the one being viewed and
 * reads it, while onPause saves the draft and input mode to per-session preferences and stops
 * recording, playback and location requests. Receivers registered in init refresh the list, title
 * and network banner when the session, user data, connectivity or stickers change. A static helper
 * holds the fragment only through a weak reference and owns the message handlers, the
 * background-loading task and the recording timer. It also drives delayed voice playback and the
 * chain that moves on to the next unplayed incoming voice message.
 */
package com.fenlabex.view.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.android.androidutil.SimpleTimer;
import com.fenlabex.baseinfo.ChatItem;
import com.fenlabex.baseinfo.ChatMsgInfo;
import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.ChatNotiInfoWrapper;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.ChatVoiceItem;
import com.fenlabex.baseinfo.ConfigManager;
import com.fenlabex.baseinfo.ConversationStatusManager;
import com.fenlabex.baseinfo.EmoticonBean;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.constant.Constant;
import com.fenlabex.location.IAddressTask;
import com.fenlabex.location.LocationInfo;
import com.fenlabex.location.MLocationListener;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.SizeNotifierRelativeLayout;
import com.fenlabex.ui.more.ChatOption;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.FileManager;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.MultiStyleText;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.LocationMap;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.ChatListForForwardMsgActivity;
import com.fenlabex.view.activity.InviteFriendsToChatActivity;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.call.CallStatusObserver;
import com.fenlabex.view.emoticonview.EmoticonPanel;
import com.fenlabex.view.filechooser.FileChooserActivity;
import com.fenlabex.view.fragment.BaseFragment;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.fenlabex.view.modules.ChatReplyBar;
import com.global.context.helper.GlobalContextHelper;
import com.zalvano.spycamera.SpyCamActivity;
import com.ralmevex.digisocial.RalmeVexLib;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Chat extends BaseFragment implements MLocationListener,SensorEventListener{
	/**
	 * Result code that closes this chat in onActivityResult. It is checked only after the
	 * CreateDiscuss and ChatForward request branches have been ruled out.
	 */
	public static final int DISCUSS_EXIT = 10008;

	/**
	 * When true, a voice clip that ends naturally makes checkNeedGoonPlay look for the next clip.
	 * It is set false by a manual stop, by an interrupted clip, or when no next clip is found.
	 */
	private boolean autoContinuePlay = true;
	
	private RalmeVexLib ralmevexLib;

	/**
	 * Becomes true on the first playVoice call and is not reset afterwards. Incoming voice
	 * notifications start auto-play only once it is true.
	 */
	private boolean isVoicePlayed = false;
	/**
	 * Server message id of the current clip in an auto-play chain. A value of 0 means there is no
	 * chain, and checkNeedGoonPlay does nothing while it is 0.
	 */
	private int curPlayingVoiceMsgId = 0;
	/**
	 * Item whose playing animation is shown in the list. Non-null also tells stopPlayVoiceManually
	 * and the incoming-message path that playback is pending or running.
	 */
	private ChatItem lastPlayVoiceItem = null;
	private LocationInfo locationInfo = null;

	private MenuItem mRingMenuItem;
	private MenuItem mSingleMenuItem;
	private MenuItem mGroupMenuItem;
	
	public ChatSessionInfo mSessionInfo;

	private static final int NONE = 0;
	/**
	 * What codes handled by uiHandler: 4 loads and plays a voice item after a delay, and 9 hides
	 * the new-message tip.
	 */
	private static final int UI_PLAY_VOICE_DELAYED = 4;

	private ImageView view_bg;
	private static final int UI_HIDE_YELLOW_TIP = 9;
	
	private View mNetStateView;
	private LinearLayout mNewMsgView;
	private View mListHeader;
	private ListView mListView;
	private ChatListViewAdapter mListViewAdapter;
	private ChatReplyBar mReplyBar;
	/**
	 * Created lazily by requireWakeLock and reused. It is released when a clip stops and in
	 * onPause.
	 */
	private PowerManager.WakeLock voiceWakeLock = null;
	
	/**
	 * Makes initUI find views and attach listeners only once. Later calls only refresh the menu
	 * panel.
	 */
	private boolean mHasInitUI = false;
	private AsyncHelper mAsyncHelper = new AsyncHelper(this);
	/**
	 * Only the first successful session update scrolls the list to the bottom.
	 */
	private boolean mIsFirstUpdate = true;
	/**
	 * Set when stickers change. onResume then rebuilds the favourite sticker tab and clears the
	 * flag.
	 */
	private boolean isUpdateSticker = false;

	/**
	 * The ordinals serve as request codes (None 0, ChatForward 1, CreateDiscuss 2), so reordering
	 * the constants changes the codes matched in onActivityResult.
	 */
	private enum RequestCode {
		None,
		ChatForward,
		CreateDiscuss,
	}
	
	/**
	 * Names used as bundle keys for the session's server id and type, both in fragment arguments
	 * and in saved state.
	 */
	public static enum IntentParam{
		ServerSessionId,
		Type,
	}
		
	@Override
	protected int getContentViewLayout() {
		return R.layout.chat;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle bundle = savedInstanceState;
		if(bundle == null){
			bundle = getArguments();
			if(bundle == null){
				finish();
				return;
			}
		}
		// getInt yields 0 when the key is absent.
		int serverSessionId = bundle.getInt(IntentParam.ServerSessionId.name());
		ChatSessionInfo.Type type = (ChatSessionInfo.Type) bundle.getSerializable(IntentParam.Type.name());
		mSessionInfo = ChatSessionInfoManager.getSingleton().createOrGetSessionByServerId(serverSessionId, type);
		ChatMsgInfo msgInfo = ChatMsgInfoManager.getSingleton().findMsgBySessionId(serverSessionId);
		if(msgInfo != null){
			mSessionInfo.setName(msgInfo.getName());
			mSessionInfo.setIcon(msgInfo.getIconUrl());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View retView = super.onCreateView(inflater, container, savedInstanceState);
    	loadDbData();
    	
    	cvsReceiver = new BroadcastCenter.Receiver(){
    		@Override
    		public void onReceive(BroadcastId id, Object... args) {
    			didReceivedNotification(id, args);
    		}
    	};
		BroadcastCenter.getInstance().addObserver(cvsReceiver, BroadcastId.ConversationStatus);
		CallStatusObserver.getSingleInstance().setDefaultCallStatusView((ViewGroup)retView);
		return retView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CallStatusObserver.getSingleInstance().clearCallStatusView((ViewGroup)getView());
	}
	
	/**
	 * The stored message's id becomes the upper bound for loading the newest messages, for example
	 * 57 gives loadNewest(57). With no stored message, or an id of 0, Integer.MAX_VALUE is passed
	 * so nothing is cut off.
	 */
	private void loadDbData() {
		ChatMsgInfo msgInfo = ChatMsgInfoManager.getSingleton().findMsgBySessionId(mSessionInfo.getServerId());
        int maxMsgId = Integer.MAX_VALUE;
        if (msgInfo != null) {
            maxMsgId = msgInfo.getId();
        }
        if (maxMsgId == 0) {
        	maxMsgId = Integer.MAX_VALUE;
        }
        mSessionInfo.loadNewest(maxMsgId);
	}

	@Override
	public void onDestroyView() {
		stopPlayVoiceManually();
		if(cvsReceiver != null){
			BroadcastCenter.getInstance().removeObserver(cvsReceiver, BroadcastId.ConversationStatus);
			cvsReceiver = null;
		}
		super.onDestroyView();
	}
	
	/**
	 * The order matters. Type-specific setup runs first, then initUI creates the views that
	 * loadData, initBg and updateList write into. The list finally scrolls to its last row.
	 */
	private void init() {
		ChatSessionInfo.Type chat_type = mSessionInfo.getType();
		switch (chat_type) {
		case Single:
			initChat();
			break;
		case Discuss:
			initTempChat();
			break;
		case Group:
			// Group chats need no extra setup here.
			break;
		default:
			LogUtility.error("chat type: " + mSessionInfo.getType());
			break;
		}
		
		initUI();
		loadData();
		initBg();
		updateList();
		
		// Old receivers are removed before new ones are added, so re-creating the view does not
		// register duplicates.
		removeUpdateViewReceivers();
		addUpdateViewReceiver(new NewSocketConectReceiver());
		addUpdateViewReceiver(new ChatSessionInfoReceiver());
		addUpdateViewReceiver(new UserInfoReceiver());
		addUpdateViewReceiver(new StickerReceiver());
		addUpdateViewReceiver(new StickerNewReceiver());
		
		// A picture path that onActivityResult had to keep, because no session existed yet, is
		// sent here once and then cleared.
		if(mSendBitmapPath != null){
			sendPictureFile(mSendBitmapPath);
			mSendBitmapPath = null;
		}
		
		initLoadMoreView();
		if(LogUtility.isEnable()){
			LogUtility.trace("test_chat init:" + mListView.getCount());
		}
		
		mListView.setSelection(mListView.getCount() - 1);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		ChatNotiInfoWrapper.getSingleton().clear();
		
		ChatSessionInfoManager.getSingleton().setChatingSessionInfo(mSessionInfo);
		if(isResumed()) {
			mSessionInfo.markReaded();
		}
		
		updateNetStateHeader();
		
		if(isUpdateSticker){
			Bundle bundle = new Bundle();
			bundle.putString("type", Constant.EmocType.StickerFavor.name());
			mReplyBar.managerTabBar(bundle);
			isUpdateSticker = false;
		}
				
		LaunchActivity activity = (LaunchActivity)parentActivity;
		activity.showActionBar();
		activity.updateActionBar();
				
		updateTitle();
		
		if(mReplyBar.input_txt != null){
			mReplyBar.input_txt.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mReplyBar.input_txt != null){
						mReplyBar.input_txt.requestFocus();
					}
				}
			}, 400);
		}
	}

	@Override
	public void onPause() {
		saveData();
		
		ChatMsgInfoManager.getSingleton().updateByChatSession(mSessionInfo);
		
		ChatSessionInfoManager.getSingleton().setChatingSessionInfo(null);
		mReplyBar.forceStopRecord();
		mReplyBar.hideAllPanel();
		mReplyBar.clearFocus();

		releaseWakeLock();
		stopPlayVoiceManually();
		if (mReplyBar != null) {
			mReplyBar.breakRecordAudio();
		}
		
		removeGpsListener();
		super.onPause();
	}

	/**
	 * Builds the per-session key suffix; server id 42 gives "server_42". Combined with the class
	 * name, it selects one preferences file per session.
	 */
	private String getSessionPreferencesId() {
		String idPrefix = "server_";
		int id = mSessionInfo.getServerId();
		String idStr = idPrefix + id;
		return idStr;
	}

	/**
	 * 恢复持久化数据
	 */
	private void loadData() {
		if(mSessionInfo == null) {
			return;
		}

		String idStr = getSessionPreferencesId();
		SharedPreferences sharedPref = ConfigManager.getSingleton().getPreferencesMyself(getClass().getName() + "_" + idStr);
		String inputTypeStr = sharedPref.getString("input_type", null);
		if (inputTypeStr == null || inputTypeStr.equals("Text")) {
			mReplyBar.setInputType(ChatReplyBar.InputType.valueOf("Text"));
		} else {
			ChatReplyBar.InputType inputType = ChatReplyBar.InputType.valueOf(inputTypeStr);
			mReplyBar.setInputType(inputType);
		}
		
		String backupText = sharedPref.getString("input_text", "");
		SpannableString spaanebleBackupText = MultiStyleText.parsePlainTextToSpannable(backupText);
		mReplyBar.input_txt.setText(spaanebleBackupText);
		
		if (spaanebleBackupText != null) {
			int length = spaanebleBackupText.length();
			mReplyBar.input_txt.setSelection(length);
		}
	}

	/**
	 * 保存持久化数据
	 */
	private void saveData() {
		if(mSessionInfo == null) {
			return;
		}   		
        
		String idStr = getSessionPreferencesId();
		String	text = mReplyBar.input_txt.getText().toString();
		SharedPreferences.Editor editor = ConfigManager.getSingleton().getEditorMySelf(getClass().getName() + "_" + idStr);
		editor.putString("input_text", text);
		editor.putString("input_type", mReplyBar.getInputType().name());
		editor.commit();
	}
	
	public void finish() {
		finishFragment();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(IntentParam.ServerSessionId.name(), mSessionInfo.getServerId());
		outState.putSerializable(IntentParam.Type.name(), mSessionInfo.getType());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event == null) {
			return;
		}
		if (event.sensor == null) {
			return;
		}
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			int nDistance = (int) event.values[0];
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(LogUtility.isEnable()) {
			LogUtility.trace();
		}
		// A discussion created from the options or invite screen replaces the current session. The
		// menu panel, title and list are then rebuilt for it. A missing type or an id of 0 keeps
		// the current session.
		if(requestCode == RequestCode.CreateDiscuss.ordinal() && data != null) {
			int serverSessionId = data.getIntExtra(IntentParam.ServerSessionId.name(), 0);
			ChatSessionInfo.Type type = (ChatSessionInfo.Type) data.getSerializableExtra(IntentParam.Type.name());
			if(type != null && serverSessionId != 0) {
				mSessionInfo = ChatSessionInfoManager.getSingleton().createOrGetSessionByServerId(serverSessionId, type);
				ChatMsgInfo msgInfo = ChatMsgInfoManager.getSingleton().findMsgBySessionId(serverSessionId);
				if(msgInfo != null){
					mSessionInfo.setName(msgInfo.getName());
					mSessionInfo.setIcon(msgInfo.getIconUrl());
				}
				mReplyBar.initMenuPanel();
				updateTitle();
				updateList();
			}
		} else if(requestCode == RequestCode.ChatForward.ordinal()) {
			// A successful forward closes this chat.
			if(resultCode == ChatListForForwardMsgActivity.ResultCode.Success.ordinal()) {
				finish();
			}
		} else if(resultCode == 0) {
		} else if(resultCode == 10005) {
			// 10005 reloads the background on the calling thread.
			sycnInitBg();
		} else if(resultCode == DISCUSS_EXIT) {
			finish();
		} else{
			switch (requestCode) {
			// Requests 1024 and 1026 both expect the picture at temp.jpg in the image cache.
			// Without a session, the path is parked in mSendBitmapPath for init to send.
			case 1024:
			case 1026:
			{	  
				String newAvatarPath = FileManager.getImageCachePath(GlobalContextHelper.getContext()) + "temp.jpg";
			    if (mSessionInfo != null) {
			        sendPictureFile(newAvatarPath);
			    } else {
			        mSendBitmapPath = newAvatarPath;
			    }
			}
			break;
			case 1027:
			{
				// Request 1027 passes the selected image's URI on to the preview screen with code
				// 4.
				boolean isValid = (data != null && data.getData() != null);
				if(isValid){
					Uri uri = data.getData();
					if (uri != null) {
			    		SpyCamActivity.selectPhotoPreview(this, uri, 4);
					}
				}
				break;
			}
			// Request 10006 returns a sticker chosen in the emoticon panel. It is sent, the Recent
			// tab is shown, and the flag makes onResume refresh the favourites tab.
			case 10006:
				if (data!=null) {
					if (data.hasExtra("SendSticker")) {
						EmoticonBean bean = (EmoticonBean) data.getParcelableExtra("SendSticker");
				        if (bean != null) {
				            sendOpenSticker(bean.getId(), bean.getSmallUrl(), bean.getSticker_width(), bean.getSticker_height(), bean.getBigUrl());
				            
				            Bundle bundle = new Bundle();
				            bundle.putString("type", Constant.EmocType.Recent.name());
				            mReplyBar.managerTabBar(bundle);
				        }
				        isUpdateSticker = true;
					}
				}
				break;
			case 255:
			{
				finish();
				break;
			}
			default:
				break;
			}
			
			// Result code 4 with a locationFn extra comes from the map screen. The named file is
			// sent as a picture.
			if(resultCode == 4) {
				Bundle bundle = null;
				if(data != null) {
					bundle = data.getExtras();
				}
				if(bundle != null) {
					String locationFn = bundle.getString("locationFn");
					loadLocationBitmap(locationFn);
				}	
			}
			// A file picked in FileChooserActivity is sent as a file message.
			if(data != null && data.hasExtra(FileChooserActivity.RESULT_KEY_FILE)) {
				mSessionInfo.sendFile((File) data.getSerializableExtra(FileChooserActivity.RESULT_KEY_FILE),
						data.getStringExtra(FileChooserActivity.RESULT_KEY_MIME));
			}
		}
	}

	/**
	 * Picture path waiting for a session; set in onActivityResult and consumed in init.
	 */
	private String mSendBitmapPath;
	/**
	 * A single chat with someone for whom checkShowAddFriendFristDialog returns true gets the
	 * dialog instead of a send.
	 */
	private void sendPictureFile(String bmpFileName) {
		if (checkShowAddFriendFristDialog()) {
			return;
		}
		mSessionInfo.sendPictureFile(bmpFileName);
	}
	
	@Override
	public void applySelfActionBar() {
		if(parentActivity == null) {
			return;
		}
		ActionBar actionBar = parentActivity.getSupportActionBar();		
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setSubtitle(null);
		actionBar.setCustomView(null);
		
		TextView title = (TextView) parentActivity.findViewById(R.id.action_bar_title);
		if (title == null) {
			int subtitleId = parentActivity.getResources().
			getIdentifier("action_bar_title", "id", "android");
			title = (TextView) parentActivity.findViewById(subtitleId);
		}
		if (title != null) {
			title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			title.setCompoundDrawablePadding(0);
			title.setTextColor(GlobalContextHelper.getSingleton().getColor(R.color.color_white));
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.chat_menu, menu);
		mRingMenuItem = menu.findItem(R.id.action_ring);
		mSingleMenuItem = menu.findItem(R.id.action_person);
		mGroupMenuItem = menu.findItem(R.id.action_group);
		updateMenuItems();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
    	boolean result = true;
    	switch(itemId){
        case android.R.id.home:
            finishFragment();
            break;
        case R.id.action_ring:
            selectFreeCall();
            break;
        case R.id.action_person:
        case R.id.action_group:{
			Intent optionIntent = new Intent(getActivity(), ChatOption.class);
			optionIntent.putExtra(ChatOption.IntentParam.ServerSessionId.name(), mSessionInfo.getServerId());
			optionIntent.putExtra(ChatOption.IntentParam.Type.name(), mSessionInfo.getType());
			startActivityForResult(optionIntent, RequestCode.CreateDiscuss.ordinal());
        }
			break;
    	default:
    		result = false;
    		break;
    	}
		return result;
	}
	
	/**
	 * In a single chat, the ring item shows only if WebRTC is supported, and the person item
	 * shows. Other types show only the group item. It returns early until both the menu and the
	 * session exist, which is why both onCreateOptionsMenu and initUI call it.
	 */
	private void updateMenuItems(){
		if(mRingMenuItem == null || mSingleMenuItem == null || mGroupMenuItem == null || mSessionInfo == null){
			return;
		}
		if(mSessionInfo.getType() == ChatSessionInfo.Type.Single){
			if(WebRTCManager.getSingleton().isSupport() == true){
				mRingMenuItem.setVisible(true);
			} else {
				mRingMenuItem.setVisible(false);
			}
			mSingleMenuItem.setVisible(true);
			mGroupMenuItem.setVisible(false);
		} else {
			mRingMenuItem.setVisible(false);
			mSingleMenuItem.setVisible(false);
			mGroupMenuItem.setVisible(true);
		}
	}
	
	/***************************init UI**************************************/
	protected void initUI() {
		updateMenuItems();
		
		if(mHasInitUI){
			if(mReplyBar != null){
				mReplyBar.initMenuPanel();
			}
			return;
		}
		mHasInitUI = true;
		
		view_bg = (ImageView) getView().findViewById(R.id.view_bg);
		mNetStateView = getView().findViewById(R.id.no_net_warn_ll);
		mNewMsgView = (LinearLayout)getView().findViewById(R.id.linear_update);
		mListView = (ListView)getView().findViewById(R.id.chat_listview);
		mListView.setScrollingCacheEnabled(false);
		
		mListHeader = LayoutInflater.from(getActivity()).inflate(R.layout.chat_header, null);
		// The header is added before setAdapter, which older platform versions require.
		mListView.addHeaderView(mListHeader);
		
		mListViewAdapter = new ChatListViewAdapter(getActivity());
		mListViewAdapter.chat = this;
		mListView.setAdapter(mListViewAdapter);
		mListView.setOnItemClickListener(new ItemClickListener());
		// A touch-down hides the reply bar panels. Returning false leaves scrolling and clicks to
		// the list.
		mListView.setOnTouchListener(new  View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
		        if(event.getAction() == MotionEvent.ACTION_DOWN) {
		        	mReplyBar.hideAllPanel();
		        }
		        return false;
		    }
		});
		// Normal transcript mode scrolls to new rows only when the list is already at its bottom.
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView v, int state) {
				// Header rows are subtracted, so 0 or less means the header or the first message
				// is on screen. For example, one header and first visible position 1 gives 0 and
				// loads older messages on every scroll-state change.
				int firstPos = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
                if (firstPos <= 0) {
                    loadMore();
                }
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
		mReplyBar = (ChatReplyBar)getView().findViewById(R.id.bottom_view);
		mReplyBar.init(this);

		mReplyBar.setMenu_panel((GridView) getView().findViewById(R.id.menu_panel));
		mReplyBar.initMenuPanel();
		
		EmoticonPanel emoticonPanel = (EmoticonPanel) getView().findViewById(R.id.face_panel);
		emoticonPanel.initUI(getChildFragmentManager());
		// Activities started from the emoticon panel go through this fragment, so their results
		// (such as 10006) reach onActivityResult.
		emoticonPanel.setStartActivityHelper(new EmoticonPanel.StartActivityHelper() {
			@Override
			public void startActivityForResult(Intent intent, int requestCode) {
				Chat.this.startActivityForResult(intent, requestCode);
			}
		});		
		mReplyBar.setFace_panel(emoticonPanel);
				
		SizeNotifierRelativeLayout sizeLayout = (SizeNotifierRelativeLayout) getView().findViewById(R.id.size_layout);
		// The layout reports its size changes, such as the keyboard opening, to the reply bar.
		sizeLayout.setDelegate(mReplyBar);
		
		mReplyBar.setSizeNotifierRelativeLayout(sizeLayout);
		mReplyBar.initUI();
		mReplyBar.input_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Both Done and Send send the text. Returning false lets the editor's default
		        // handling continue.
		        if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND)
		        {
		        	mReplyBar.sendWord();
		        }
				return false;
			}
		});
	}
	
	/**
	 * In a single chat the server id is the peer's user id. A session without an icon takes that
	 * friend's profile image.
	 */
	private void initChat() {
		if(mSessionInfo.getIcon() == null) {
			UserBean ub = FriendInfoManager.getSingleton().getFriendById(Integer.valueOf(mSessionInfo.getServerId()));
			if(ub != null) {
				mSessionInfo.setIcon(ub.profile_image_url);
			}
		}
	}
	
	/**
	 * Shows "updating" while new messages load. Otherwise it shows the session title with a
	 * subtitle: typing text if there is any, else, only when AVC.isAlpha() is true, a member and
	 * online count or the peer's state. For a peer, no friend record or a last_seen of 0 shows
	 * Offline, a non-zero onlined shows Online, and anything else shows a formatted last-seen
	 * time.
	 */
	private void updateTitle() {
		if(isRemoving() || mSessionInfo == null || parentActivity == null) {
			return;
		}
		ActionBar actionBar = parentActivity.getSupportActionBar();
		actionBar.setSubtitle(null);
		if (mSessionInfo.isLoadingNew()) {
			actionBar.setTitle(R.string.updating);
		} else {
			String title = mSessionInfo.getTitle();
			if (title != null) {
				actionBar.setTitle(title);
				if (mSessionInfo != null) {
					String dialog_id = mSessionInfo.getConversationStrId();
					CharSequence printString = ConversationStatusManager.getSingleton().printingStrings.get(dialog_id);
					if (printString == null || printString.length() == 0) {
						setTypingAnimation(false);
						int onlineCount = mSessionInfo.getOnlinetCount();
						if(AVC.isAlpha()){
							if (mSessionInfo.getType() != ChatSessionInfo.Type.Single) {
								if (mSessionInfo.getMemberCount() > 0) {
									// An online count of 0 is shown as 1; for example, 5 members
									// with 0 online reads as 5 members, 1 online.
									if(onlineCount == 0) {
										onlineCount = 1;
									}
									actionBar.setSubtitle(String.format("%d %s, %d %s", mSessionInfo.getMemberCount(), getString(R.string.Members), onlineCount,  getString(R.string.Online)));
								} else {
									actionBar.setSubtitle(null);
								}
							} else {
								UserBean info = FriendInfoManager.getSingleton().getFriendById(mSessionInfo.getServerId());
								if(info == null) {
									actionBar.setSubtitle(getString(R.string.Offline));
								} else if(info.onlined != 0) {
									actionBar.setSubtitle(getString(R.string.Online));
								} else if (info.last_seen == 0){
									actionBar.setSubtitle(getString(R.string.Offline));
								} else {
									String statusStr = Utils.formatDateOnline(info.last_seen);
									actionBar.setSubtitle(statusStr);
								}
							}
						}
					} else {
						actionBar.setSubtitle(printString);
						setTypingAnimation(true);
					}
				}
			}
		}
	}
	
	/**
	 * For a discussion with a server id but no member names, it fetches the member list. On a
	 * result without a system error code, it stores the list array and refreshes the title.
	 * Parsing errors are printed and otherwise ignored.
	 */
	private void initTempChat() {
		if(mSessionInfo.getServerId() != 0) {
			if(mSessionInfo.getUserNameList() == null || mSessionInfo.getUserNameList().length() <= 0) {
				NetworkEngine.getSingleton().getDiscussMemberList("" + mSessionInfo.getServerId(), new DigiJsonHttpResponseHandler() {
					@Override
					public void onFinish(FastJSONObject result) {
						boolean isOk = result != null && !ERROR_CODE.hasSystemErrorCode(result);
						if(isOk) {
							try {
								FastJSONArray discussMemberListArray = result.getJSONArray("list");
								if(discussMemberListArray != null) {
									mSessionInfo.setUserNameList(discussMemberListArray);
									updateTitle();
								}
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Shows the no-network banner and hides it again when the network is reachable. It returns
	 * true when offline.
	 */
	private boolean updateNetStateHeader() {
	    boolean isOffline = false;
		mNetStateView.setVisibility(View.VISIBLE);
		if(GlobalContextHelper.getSingleton().isCanAccessNetwork() == true){
			mNetStateView.setVisibility(View.GONE);
		} else {
			isOffline = true;
		}
		return isOffline;
	}
	
	/**
	 * Stops GPS updates and the timeout timer. Nulling locationInfo lets getLocation start a new
	 * request later.
	 */
	private void removeGpsListener(){
		if(locationInfo != null){
			locationInfo.removeGpsUpdate();
			locationInfo.removeTimer();
			locationInfo = null;
		}
	}
	
	/**************************user event********************************************/
	public void takePhoto() {
		if (checkShowAddFriendFristDialog()) {
			return;
		}
		if (Utils.checkIsCardExist(getActivity())) {
		    SpyCamActivity.takePhoto(this, 0, 4);
		}
	}

	/**
	 * Same checks as takePhoto, then opens the album picker without cropping.
	 */
	public void selectPhoto() {
		if (checkShowAddFriendFristDialog()) {
			return;
		}
		if (Utils.checkIsCardExist(getActivity())) {
			SpyCamActivity.selectFromAlbumNotCrop(this);
		}
	}

	/**
	 * Opens the invite screen with the CreateDiscuss request code, so a discussion created there
	 * replaces this session.
	 */
	public void selectCreateChat() {
		Intent intent = new Intent(getActivity(), InviteFriendsToChatActivity.class);
		intent.putExtra(InviteFriendsToChatActivity.IntentParam.ServerSessionId.name(), mSessionInfo.getServerId());
		intent.putExtra(InviteFriendsToChatActivity.IntentParam.Type.name(), mSessionInfo.getType());
		startActivityForResult(intent, RequestCode.CreateDiscuss.ordinal());
	}

	/**
	 * The session's server id is used as the peer's user id for an audio call.
	 */
	public void selectFreeCall() {
		if (checkShowAddFriendFristDialog()) {
			return;
		}
		WebRTCManager.getSingleton().call(UserInfoManager.getSingleton().getUser(mSessionInfo.getServerId()), WebRTCManager.CallType.Audio);
	}

	public void selectVideoCall() {
		if (checkShowAddFriendFristDialog()) {
			return;
		}
		WebRTCManager.getSingleton().call(UserInfoManager.getSingleton().getUser(mSessionInfo.getServerId()), WebRTCManager.CallType.Video);
	}
	
	public void activeFacePanel(){
		mReplyBar.activeFacePanel();
	}
	
	/**
	 * Time of the last typing notification sent. sendAWord resets it to 0 so the next keystroke
	 * notifies at once.
	 */
	private long lastTypingTimeSend = 0;
	public void showListLastItem(){
		mListView.setSelection(mListView.getCount());
	}
	
	// init background
	private void initBg() {
		mAsyncHelper.initBg();
	}
	
	/**
	 * Background type 2 decodes a resource, using bg5 when the stored id is 0. Type 1 reads the
	 * stored file scaled with readFileAndResize(fn, 960, 0). Other types leave the background
	 * unchanged. Any Throwable, including running out of memory, is only logged.
	 */
	private void sycnInitBg() {
	    try {
	        int backgroundType = DigiApplication.getSingleton().getChatBgType(mSessionInfo.getServerId());
	        if (backgroundType == 2) {// 本地图片
	            int rid = DigiApplication.getSingleton().getChatBgResId(mSessionInfo.getServerId());
	            if (rid == 0) {
	                rid = R.drawable.bg5;
	            }
	            Bitmap bmp = BitmapFactory.decodeResource(getResources(), rid);
	            view_bg.setImageBitmap(bmp);
	        } else if (backgroundType == 1) {// 外部图片
	            String fn = DigiApplication.getSingleton().getChatBgFileName(mSessionInfo.getServerId());
	            if (fn != null && !fn.equals("")) { //指定了显示图片
	                Bitmap bmp = Utils.readFileAndResize(fn, 960, 0);
	                view_bg.setImageBitmap(bmp);
	            }
	        }
	    } catch (Throwable e) {
	        LogUtility.error(e);
	    }
	}
	
	
	private void setBackground(Bitmap bmp) {
		view_bg.setImageBitmap(bmp);
	}
	// //////////////////////////////////////////////////////////////----------listView
	protected void initLoadMoreView() {
		if(!mSessionInfo.isCanLoadMore()) {
			mListView.removeHeaderView(mListHeader); // 删除 "searching" 的图标
		} else {
			ImageView message_footer_pb = (ImageView) mListHeader.findViewById(R.id.chat_header_pb);			
			if(mSessionInfo.getNetHelper().isLoadingOld()) {
				mListHeader.setVisibility(View.VISIBLE);
				((AnimationDrawable) message_footer_pb.getBackground()).start();
			} else {
				mListHeader.setVisibility(View.GONE);
				((AnimationDrawable) message_footer_pb.getBackground()).stop();
			}
		}
	}
	
	/**
	 * Only one request runs at a time, with a 60000 ms GPS timeout. The outcome arrives in
	 * doLocation.
	 */
	public void getLocation(){
		if(locationInfo == null){
			locationInfo = new LocationInfo(getActivity(), this);
			locationInfo.setGpsTimeout(1 * 60 * 1000);
			// 请求定位
			locationInfo.requestLongtidueAndLatidue();
		}
	}
	
	/**
	 * Clicks are ignored while older messages load. Otherwise panels close, and position 0, which
	 * is the header while it is attached, loads older messages.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			boolean isLoadingOld = mSessionInfo.getNetHelper().isLoadingOld();
			if(!isLoadingOld) {
				mReplyBar.hideAllPanel();
				if(position == 0) {
					loadMore();
				}
			}
		}
	}
	
	/**
	 * Both this method and createRalmevexLib are synchronized on the fragment.
	 */
	private synchronized void cleanRalmevexLib(){
		if(ralmevexLib != null) {
			ralmevexLib.stopPlay();
			ralmevexLib.stopRecord();
			ralmevexLib = null;
		}
	}
	
	private synchronized void createRalmevexLib(){
		// Created lazily and reused; its state handler routes playback state to ralmevexHandler.
		if(ralmevexLib == null) {
			ralmevexLib = new RalmeVexLib();
			ralmevexLib.setStateHandler(mAsyncHelper.ralmevexHandler);
		}
	}
	
	/**
	 * Clears the previous animation, holds the wake lock and makes sure the player exists. The
	 * item is marked played even when its file is missing. Only a local file gets the list
	 * highlight and is played in the user's sound mode; otherwise lastPlayVoiceItem is cleared.
	 * The end of playback is reported through ralmevexHandler.
	 */
	public void playVoice(ChatVoiceItem item) {
		stopLastPlayVoiceAnimation();
		requireWakeLock();
		createRalmevexLib();
		
		isVoicePlayed = true;
		mSessionInfo.markVoicePlayed(item);
		if(item != null && item.isVoiceLocalFileExists()) {
			mListViewAdapter.setPlayingVoiceItem(item);
			mListViewAdapter.notifyDataSetChanged();
			ralmevexLib.play(item.getLocal_voice_file(), MyUserInfo.getSingleton().getSoundMode(getActivity()));
			lastPlayVoiceItem = item;
		} else {
			lastPlayVoiceItem = null;
		}
	}

	/**
	 * Schedules a one-shot 1000 ms timer whose firing adds a recording placeholder to the session.
	 * A recording stopped after 0.6 s cancels the timer, so no placeholder appears.
	 */
	public void startRecord() {
		mAsyncHelper.mTimerHelper.start();
	}

	/**
	 * Cancels any pending timer and removes a placeholder that was already added.
	 */
	public void stopRecord() {
		mAsyncHelper.mTimerHelper.stop();
		mSessionInfo.removeRecrodingVoiceItem();
	}

	/**
	 * Clears the adapter's playing highlight only when an item is tracked.
	 */
	public void stopLastPlayVoiceAnimation() {
		if(lastPlayVoiceItem != null) {
			mListViewAdapter.setPlayingVoiceItem(null);
			mListViewAdapter.notifyDataSetChanged();
			lastPlayVoiceItem = null;
		}
	}

	/**
	 * Acts only when an item is tracked. It also ends any auto-play chain by disabling auto-play
	 * and resetting the chain id.
	 */
	public void stopPlayVoiceManually() {
		if(lastPlayVoiceItem != null) {
			stopLastPlayVoiceAnimation();  // 手动停止，停止播放
			if(ralmevexLib != null) {
				ralmevexLib.stopPlay();
			}
			setAutoPlay(false);
			curPlayingVoiceMsgId = 0;
		}		
	}
	
	/**
	 * Empty text is ignored. Resetting the typing time lets the next input send a typing notice
	 * immediately.
	 */
	public void sendAWord(String txt) {
		if (checkShowAddFriendFristDialog()) {
			return;
		}
		if(txt.length() > 0) {
			lastTypingTimeSend = 0;
			mSessionInfo.sendText(txt);
		}		
	}
	
	/**
	 * An id of 0 is ignored. A successful forward result later closes this chat.
	 */
	public void forwardMsg(int serverMsgId) {
		if(serverMsgId != 0) {
			Intent intent = new Intent(getActivity(), ChatListForForwardMsgActivity.class);
			intent.putExtra(ChatListForForwardMsgActivity.IntentParam.ForwardServerMsgId.name(), serverMsgId);
			startActivityForResult(intent, RequestCode.ChatForward.ordinal());
		}
	}
	
	public void setAutoPlay(boolean b) {
		autoContinuePlay = b;
	}
	
	@Override
	public void doLocation(IAddressTask.MLocation location) {
		if(location != null){
			Intent intentSelectLoc = new Intent(getActivity(),LocationMap.class);
			intentSelectLoc.putExtra("lat", String.valueOf(location.Latitude));
			intentSelectLoc.putExtra("lng", String.valueOf(location.Longitude));
			intentSelectLoc.putExtra("json", location.mJson.toString());
			startActivityForResult(intentSelectLoc, 4);
			removeGpsListener();
		} else if (locationInfo != null) {
			removeGpsListener();
			DialogBuilder.alert(getActivity(), getString(R.string.nearby_friend_locate_fail), getString(R.string.app_tip));
		}
	}
	
	/**
	 * Copies the display list into a new list so the adapter does not hold the session's own list.
	 * It marks messages read only while resumed.
	 */
	public void updateList() {
		List<ChatItem> itemList = new ArrayList<ChatItem>();
		itemList.addAll(mSessionInfo.getDisplayDataList());
		mListViewAdapter.setItemList(itemList);
		mListViewAdapter.notifyDataSetChanged();
		
		if(isResumed()) {
			mSessionInfo.markReaded();
		}
	}
	
	/**
	 * Records the item as current and posts UI_PLAY_VOICE_DELAYED after the given milliseconds.
	 * The handler loads the file and calls playVoice. Nothing is posted while the fragment is
	 * being removed.
	 */
	public void playVoiceAfter(ChatVoiceItem item, long time) {
		if(!isRemoving()){
			stopLastPlayVoiceAnimation();
			lastPlayVoiceItem = item;
			Message msg = new Message();
			msg.what = UI_PLAY_VOICE_DELAYED;
			msg.obj = item;
			mAsyncHelper.uiHandler.sendMessageDelayed(msg, time);
		}
	}
	
	/**
	 * Runs only in MODE_IN_COMMUNICATION with a chain id set. It walks the messages in order and,
	 * after the current id, picks the first voice message from someone else that has not been
	 * played. For example, with current 10, then 11 (own), 12 (peer, played) and 13 (peer,
	 * unplayed), 13 plays after 500 ms. With no candidate the chain ends.
	 */
	private void checkNeedGoonPlay() {
		boolean findCurVoice = false;
		ChatVoiceItem nextPlayItem = null;
		if(MyUserInfo.getSingleton().getSoundMode(getActivity()) == AudioManager.MODE_IN_COMMUNICATION && curPlayingVoiceMsgId != 0) {
			for(int i = 0; i < mSessionInfo.getDataList().size(); i++) {
				ChatItem temp = (ChatItem) mSessionInfo.getDataList().get(i);
				if(temp.getMsgType() == ChatItem.MsgType.Voice) {
					ChatVoiceItem item = (ChatVoiceItem)temp;
					if(findCurVoice && 
						item.getMsgType() == ChatItem.MsgType.Voice &&
						item.getOwner_uid() != LoginInfo.getSingleton().getId() &&
						!item.getIs_voice_played()) {
						int nextPlayingMsgId = item.getServerMsgId();
						nextPlayItem = item;
						curPlayingVoiceMsgId = nextPlayingMsgId;
						mListViewAdapter.notifyDataSetChanged();
						break;
					}
					// This check follows the candidate test, so the current clip itself is never
					// picked as next.
					if(item.getServerMsgId() == curPlayingVoiceMsgId) {
						findCurVoice = true;
					}
				}
			}
			if(nextPlayItem != null) { 
				setAutoPlay(true);
				playVoiceAfter(nextPlayItem, 500);
			} else {
				setAutoPlay(false);
				curPlayingVoiceMsgId = 0;
			}
		}
	}

	/**
	 * Starts an auto-play chain from the given message id.
	 */
	public void setCurPlayingVoiceMsgId(int id) {
		this.curPlayingVoiceMsgId = id;
	}
		
	/**
	 * A full wake lock keeps the screen on during playback. It is acquired without a timeout and
	 * held until releaseWakeLock.
	 */
	private void requireWakeLock() {
		if(voiceWakeLock == null) {
			voiceWakeLock = ((PowerManager)getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "CHAT_VOICE_WAKE_LOCK");
		}
		if(voiceWakeLock.isHeld() == false){
			voiceWakeLock.acquire();
		}
	}
	
	private void releaseWakeLock() {
		if(voiceWakeLock != null && voiceWakeLock.isHeld() == true){
			voiceWakeLock.release();
		}
	}
	
	/**
	 * ************** 异步方法 *****************
	 */
	private static class AsyncHelper {
		WeakReference<Chat> mChat;

		public AsyncHelper(Chat chat){
			mChat = new WeakReference<Chat>(chat);
		}
		/**
		 * For a delayed play, it marks the item as loading and prefers the local file, falling
		 * back to the remote URL. It then loads through AsyncImageLoader. On load it stores the
		 * local path and plays only if the fragment still has a view.
		 */
		public Handler uiHandler = new Handler() {
			public void handleMessage(Message msg) {
				Chat chat = mChat.get();
				if(chat != null) {
					switch(msg.what){
					case UI_PLAY_VOICE_DELAYED:
						if(msg.obj != null) {
							final ChatVoiceItem item = (ChatVoiceItem) msg.obj;
							item.setLoadState(ChatItem.LoadState.Loading);
							mChat.get().mListViewAdapter.notifyDataSetChanged();
							String voiceUrl = item.getLocal_voice_file();
							if(voiceUrl == null) {
								voiceUrl = item.getVoice_url();
							}
							if(voiceUrl != null) {
								AsyncImageLoader.getSingleton().loadVoice(voiceUrl, new AsyncImageLoader.VoiceCallback() {
									@Override
									public void voiceLoaded(String localPath, String voiceUrl) {
										item.setLoadState(ChatItem.LoadState.Loaded);
										item.setLocal_voice_file(localPath);
										if(mChat.get() != null && mChat.get().getView() != null) {
											mChat.get().playVoice(item);
										}
									}
								});
							}
						}
						break;
					// Hides the new-message tip that was posted 1000 ms earlier.
					case UI_HIDE_YELLOW_TIP:
						mChat.get().mNewMsgView.setVisibility(View.GONE);
						break;						
					default:
						break;
					}
				}
				super.handleMessage(msg);
			}
		};
		
		/**
		 * Handles state 1 only. The wake lock is released and Bluetooth SCO switched off whatever
		 * the cause. With arg1 1 the animation stops, a finish sound plays and, if auto-play is
		 * on, the next clip is sought. With arg1 0 auto-play is turned off.
		 */
		Handler ralmevexHandler = new Handler() {
			public void handleMessage(Message msg) {
				Chat chat = mChat.get();
				if(chat != null){
					switch (msg.what) {
					case 1:
						{
							chat.releaseWakeLock();
							AudioManager am = (AudioManager)chat.getActivity().getSystemService(Context.AUDIO_SERVICE);
							am.setBluetoothScoOn(false);
							am.stopBluetoothSco();
							if(msg.arg1 == 1) {// 自然停止，自动播放
								chat.stopLastPlayVoiceAnimation();
								Utils.PlaySoundMusicMode(chat.getActivity(),R.raw.audio_over , 0);
								if(chat.autoContinuePlay){
									chat.checkNeedGoonPlay();
								}			
							} else if(msg.arg1 == 0) {
								chat.setAutoPlay(false);
							}
						}
						break;
					default:
						break;
					}
				}
				super.handleMessage(msg);
			}
		};

		public void initBg() {
			// 后台加载 不要阻塞主线程
			new InitBgTask().execute();
		}

		/**
		 * Captures the session id on the main thread in onPreExecute, and cancels when the
		 * fragment is already gone. It decodes in the background with the same rules as
		 * sycnInitBg, returning null on errors or out-of-memory so the background stays unchanged.
		 * The result is applied only if the fragment is still reachable.
		 */
		private class InitBgTask extends AsyncTask<String, Void, Bitmap> {
			long mServerSessionId = 0;
			public void onPreExecute() {
				if(mChat.get() == null) {
					this.cancel(false);
				} else {
					mServerSessionId = mChat.get().getInfo().getServerId();
				}
			}

			protected Bitmap doInBackground(String... info) {
				Bitmap bmp = null;
				if(mChat.get() != null) {
					try {
						int backgroundType = DigiApplication.getSingleton().getChatBgType(mServerSessionId);
						if (backgroundType == 2) {// 本地图片
							int rid = DigiApplication.getSingleton().getChatBgResId(mServerSessionId);
							if (rid == 0) {
								rid = R.drawable.bg5;
							}

							bmp = BitmapFactory.decodeResource(mChat.get().getResources(), rid);
						} else if (backgroundType == 1) {// 外部图片
							String fn = DigiApplication.getSingleton().getChatBgFileName(mServerSessionId);

							if (fn != null && !fn.equals("")) { //指定了显示图片
								bmp = Utils.readFileAndResize(fn, 960, 0);
							}
						}
					} catch (OutOfMemoryError e) {
					} catch (Exception e) {

					}
				}
				return bmp;
			}

			protected void onPostExecute(Bitmap result) {
				if(result != null) {
					if(mChat.get() != null) {
						mChat.get().setBackground(result);
					}
				}
			}
		}
		
		/**
		 * At most one timer is pending. It fires once after 1000 ms, and the reference is cleared
		 * in onTimer only when the fragment is still alive.
		 */
		public class RecordTimerHelper {
			public SimpleTimer mRecordingFooterTimer;
			
			public void start(){
				if(mRecordingFooterTimer == null){
					mRecordingFooterTimer = new SimpleTimer() {					
						public void onTimer() {
							Chat chat = mChat.get();
							if(chat != null){
								chat.mSessionInfo.addRecordingVoiceItem();
								RecordTimerHelper.this.mRecordingFooterTimer = null;
							}
						}					
					};
					mRecordingFooterTimer.schedule(1000);
				}
			}

			public void stop() {
				if(mRecordingFooterTimer != null){
					mRecordingFooterTimer.stop();
					mRecordingFooterTimer = null;
				}	
			}
		}
		
		RecordTimerHelper mTimerHelper = new RecordTimerHelper();
	}
	
	/**
	 * Sends the file named by the map screen as a picture, subject to the same friend check.
	 */
	private void loadLocationBitmap(String locationFn) {
		sendPictureFile(locationFn); 
	}
	
	/**
	 * Requests older messages, then updates the header spinner to match the loading state.
	 */
	private void loadMore() {
		mSessionInfo.loadOld();
		initLoadMoreView();
	}
	
	public ChatSessionInfo getInfo(){
		return mSessionInfo;
	}
	
	/**
	 * Returns true when a send must be blocked: there is no session, or a single chat whose peer
	 * fails isFriendOrMeOrDigisocial. In that second case it also shows a dismissable dialog.
	 * Other chat types are not blocked.
	 */
	public boolean checkShowAddFriendFristDialog() {
		if (mSessionInfo == null) {
			return true;
		}
		if (mSessionInfo.getType() != ChatSessionInfo.Type.Single) {
			return false;
		}
		if (FriendInfoManager.getSingleton().isFriendOrMeOrDigisocial(mSessionInfo.getServerId())) {
			return false;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.add_friend_first);
		builder.setNegativeButton(R.string.app_confirm, null);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		return true;
	}
	
	public void sendLocalSticker(String gifName) {
        if (checkShowAddFriendFristDialog()) {
            return;
        }
        mSessionInfo.sendLocalSticker(gifName);
	}
	
	/**
	 * Sends a sticker chosen from the panel or returned by request 10006, after the same friend
	 * check.
	 */
	public void sendOpenSticker(int stickerId, String middleImagePath, int middleImageWidth, int middleImageHeight,
			String originImagePath) {
		if (checkShowAddFriendFristDialog()) {
			return;
		}
		mSessionInfo.sendOpenSticker(stickerId, middleImagePath, middleImageWidth, middleImageHeight, originImagePath);
	}
	
	/**
	 * Two clicks within 300 ms jump to the list end. Time is stored only by clicks that do not
	 * jump, so a third quick click is still measured from the first one.
	 */
	class OnTitleDoubleClickListener implements View.OnClickListener {

		private long mLastClickTime = 0;

		@Override
		public void onClick(View v) {
			long time = System.currentTimeMillis();
			if (time - mLastClickTime < 300) {
				mListView.setSelection(mListView.getCount());
			} else {
				mLastClickTime = time;
			}
		}

	};

	@Override
	public boolean enableSwipeGesture() {
		boolean result = false;
		if(mReplyBar != null){
			boolean isShowingPanel = mReplyBar.getPanelType() != ChatReplyBar.PanelType.None;
			boolean isRecording = mReplyBar.isRecording();
			result = !(isShowingPanel || isRecording);
		}
		return result;
	}
		
	@Override
	public boolean onBackPressed() {
		if(mReplyBar != null) {
			boolean isRecording = mReplyBar.isRecording();
			if(isRecording){
				mReplyBar.forceStopRecord();
				return false;
			}
		}
		return super.onBackPressed();
	}
	
	/***************Notification*******************/
	private BroadcastCenter.Receiver cvsReceiver = null;

	/**
	 * Shared base for this fragment's receivers, each answering false to isFirstCallOnReceiver.
	 */
	abstract class ChatBaseBroadcastReceiver extends UIBroadcastCenterReceiver{
		@Override
		public boolean isFirstCallOnReceiver() {
			return false;
		}		
	}
	
	private void setTypingAnimation(boolean start) {
		parentActivity.getSupportActionBar().getSubtitle();
	}

	/**
	 * Only ConversationStatus, which carries typing text, refreshes the title.
	 */
	public void didReceivedNotification(Object id, Object...args) {
		if(id == BroadcastId.ConversationStatus) {
			updateTitle();
		}
		
	}

	/**
	 * Ignores updates for other sessions. Before refreshing, it records the first visible item and
	 * the top offset of the first data row. A successful update scrolls to the end only the first
	 * time. A notification for a visible new message scrolls or shows the tip. Any other update,
	 * such as older messages loading, restores the recorded item at the same offset.
	 */
	class ChatSessionInfoReceiver extends ChatBaseBroadcastReceiver {
		@Override
		public BroadcastId getActionName() {
			return BroadcastId.ChatSessionInfo;
		}

		@Override
		public void onReceive(BroadcastId id, Object... args) {
			if(mSessionInfo == null) {
				return;
			}
			Bundle bundle = (Bundle)args[0];
			int	serverSessionId = bundle.getInt(ChatSessionInfo.UpdateUIParam.SERVER_SESSION_ID.name(), 0);
			if(serverSessionId != mSessionInfo.getServerId()){
				return;
			}
			
			updateTitle();
			int index = 0;
			int top = 0;
			int firstPosition = mListView.getFirstVisiblePosition();
			ChatItem firstItem = (ChatItem) mListViewAdapter.getItem(firstPosition);
			View itemView = mListView.getChildAt(mListView.getHeaderViewsCount());
			if (itemView != null) {
				top = itemView.getTop();
			}
			initLoadMoreView();
			updateList();
				boolean isUpdateSuccess = bundle.getBoolean(ChatSessionInfo.UpdateUIParam.IS_UPDATE_SUCCESS.name(), false);
			boolean isNoti = bundle.getBoolean(ChatSessionInfo.UpdateUIParam.IS_NOTI.name(), false);
			if(LogUtility.isEnable()){
				LogUtility.trace("test_chat " + isUpdateSuccess + " " + isNoti);
			}
			if(isUpdateSuccess){
				if(mIsFirstUpdate){
					if(LogUtility.isEnable()){
						LogUtility.trace("test_chat list:" + mListView.getCount());
					}
					mListView.setSelection(mListView.getCount());
					mIsFirstUpdate = false;
				}
			} else if(isNoti) {
				int itemServerMsgId = bundle.getInt(ChatSessionInfo.UpdateUIParam.ITEM_ID.name(), 0);
				ChatItem  item = mSessionInfo.getDataByServerMsgId(itemServerMsgId);
				if(item != null && item.isDel() == false && item.isClientDel() == false){
					if(mListViewAdapter.getItemList().contains(item)){
						// Scrolls only when the user is within two rows of the bottom; for
						// example, last visible 18 and 20 items gives 20 >= 20.
						if(mListView.getLastVisiblePosition() + 2 >= mListViewAdapter.getItemList().size()){
							mListView.setSelection(mListView.getCount());
							
							if(item != null && isVoicePlayed) {
								if(item.getMsgType() == ChatItem.MsgType.Voice && item.getOwner_uid() != LoginInfo.getSingleton().getId()) {
									ChatVoiceItem voiceItem = (ChatVoiceItem)item;
									// Auto-play starts only when nothing is tracked as playing,
									// the sound mode is MODE_IN_COMMUNICATION and the fragment is
									// resumed. The new message then becomes the chain id.
									if(lastPlayVoiceItem == null && MyUserInfo.getSingleton().getSoundMode(getActivity()) == AudioManager.MODE_IN_COMMUNICATION && isResumed()){
										setAutoPlay(true);
										playVoiceAfter(voiceItem, 200);
										curPlayingVoiceMsgId = itemServerMsgId;
									}
								}
							}
						} else {
							ChatItem newItem = (ChatItem) mSessionInfo.getDataList().get(mSessionInfo.getDataList().size() - 1);
							int ownerId = newItem.getOwner_uid();
							// The tip appears for 1000 ms only when the newest message's owner id
							// is neither the logged-in user nor 1.
							if(ownerId != LoginInfo.getSingleton().getId()&& ownerId != 1) {
								mNewMsgView.setVisibility(View.VISIBLE);
								mAsyncHelper.uiHandler.sendEmptyMessageDelayed(UI_HIDE_YELLOW_TIP, 1000);
							}
						}
					}
				}
			} else {
				if(firstItem != null) {
					index = mListViewAdapter.getItemList().indexOf(firstItem);
					if (index != -1) {
						// Header rows are added back because adapter indexes exclude the header.
						mListView.setSelectionFromTop(mListView.getHeaderViewsCount() + index, top);
					}
				} else {
					if(LogUtility.isEnable()){
						LogUtility.trace("first item is null");
					}	
				}
			}
		}		
	}

	/**
	 * Any user info broadcast redraws all rows.
	 */
	class UserInfoReceiver extends ChatBaseBroadcastReceiver {
		@Override
		public BroadcastId getActionName() {
			return BroadcastId.UserBean;
		}

		@Override
		public void onReceive(BroadcastId id, Object... args) {
			mListViewAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * A connectivity change, channel connect or channel disconnect display loads new messages,
	 * retries unsent items, and refreshes the title and network banner.
	 */
	class NewSocketConectReceiver extends ChatBaseBroadcastReceiver {

		@Override
		public BroadcastId[] getActionNames() {
			return new BroadcastId[] { BroadcastId.ConnectivityAction,
					BroadcastId.OnChannelConnect,
					BroadcastId.OnChannelShowDisconnect };
		}

		@Override
		public void onReceive(BroadcastId id, Object... args) {
			mSessionInfo.getNetHelper().loadNew();
			mSessionInfo.triggerResendChatItems();
			updateTitle();
			updateNetStateHeader();
		}
	}

	/**
	 * Passes the nested "bundle" to the reply bar's tab manager and flags the favourites tab for
	 * refresh on resume.
	 */
	class StickerReceiver extends ChatBaseBroadcastReceiver {
		@Override
		public BroadcastId getActionName() {
			return BroadcastId.StickerBroadcast;
		}

		@Override
		public void onReceive(BroadcastId id, Object... args) {
			if(args != null){
				Bundle bundle = (Bundle)args[0];
				bundle = bundle.getBundle("bundle");
				if(bundle != null) {
					mReplyBar.managerTabBar(bundle);
					isUpdateSticker = true;
				}
			}
		}
	}

	/**
	 * Acts only when the isNew key is present and true. It then switches to the new-sticker tab
	 * and sets the refresh flag.
	 */
	class StickerNewReceiver extends ChatBaseBroadcastReceiver {
		@Override
		public BroadcastId getActionName() {
			return BroadcastId.StickerNewBroadcast;
		}

		@Override
		public void onReceive(BroadcastId id, Object... args) {
			if(args != null){
				Bundle bundle = (Bundle)args[0];
				if(bundle != null && bundle.containsKey("isNew")){
					boolean isNew = bundle.getBoolean("isNew", true);
					if(isNew){
						Bundle bundle2 = new Bundle();
						bundle2.putString("type", Constant.EmocType.StickerNewBroast.name());
						mReplyBar.managerTabBar(bundle2);
						isUpdateSticker = true;
					}
				}
			}
		}
	}
	
	/**
	 * The text is trimmed with runs of blank lines and spaces collapsed, and only whether it is
	 * empty matters. A typing notice goes out at most once per 5000 ms; keystrokes at 0 s, 3 s and
	 * 6 s notify at 0 s and 6 s.
	 */
	public void onInputTextChanged(TextView input,CharSequence charSequence,int start,int before,int count){
		String text = charSequence.toString().trim().replaceAll("\n\n+", "\n\n").replaceAll(" +", " ");
		if (text.length() == 0) {
			return;
		}
		if(lastTypingTimeSend < System.currentTimeMillis() - 5000){
			lastTypingTimeSend = System.currentTimeMillis();
			NetworkEngine.getSingleton().setChatTyping(mSessionInfo.getServerId(), ChatSessionInfoManager.clientType2ServerType(mSessionInfo.getType()), null);
		}		
	}
	
	@Override
	public void onSwipeLeft() {
		Intent optionIntent = new Intent(getActivity(), ChatOption.class);
		optionIntent.putExtra(ChatOption.IntentParam.ServerSessionId.name(), mSessionInfo.getServerId());
		optionIntent.putExtra(ChatOption.IntentParam.Type.name(), mSessionInfo.getType());
		optionIntent.putExtra("ANIM_ACTION_KEY", 6);
		startActivityForResult(optionIntent, RequestCode.CreateDiscuss.ordinal());
	}
}
