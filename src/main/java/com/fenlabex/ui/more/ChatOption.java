package com.fenlabex.ui.more;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.ui.dialog.DigiDialogListener;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.GroupMemberList;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.activity.InviteFriendsToChatActivity;
import com.fenlabex.view.adapter.tempGroupSettingAdapter;
import com.fenlabex.view.modules.MyGridView;
import com.fenlabex.view.profile.ProfileCard;

import java.util.ArrayList;
import java.util.HashMap;

import net.frakbot.imageviewex.ImageViewNext;

/**
 * Settings screen for one chat session. The session is looked up by the server id and type passed
 * in the intent extras, and the screen finishes at once if no session matches.
 */
public class ChatOption extends DigiBaseActivity {

	private MyGridView gridviewImageList;
	private RelativeLayout relativeGroupInfo;
	private ImageViewNext imageviewGroupIcon;
	private TextView texviewGroupName,texviewGroupNumber,texviewGroupMembers;
	private TextView texviewDiscName;
	
	private LinearLayout linearEdittopic,linearPushNotification,linearInappNotification,viewBackground;
	private ToggleButton togglePushNotification,toggleInappNotification;
	private Button btnQuitDisc,btnGroupChat;
	private View notiSettings;
	
	private String chatTopic = "";
	private int chatGroupMembers = 0;
	protected static final int NONE = 0;
	private ChatSessionInfo mSessionInfo;
	
	public static enum IntentParam {
		ServerSessionId,
		Type
	}
	
	@Override
	protected int getContentViewLayout() {
		return R.layout.setting_chat;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A missing extra gives 0. Server id 0 is treated throughout as "no server session": the
		// toggles send nothing and the settings rows are hidden.
		int ServerSessionID = getIntent().getIntExtra(IntentParam.ServerSessionId.name(), 0);
		ChatSessionInfo.Type type = (ChatSessionInfo.Type) getIntent().getSerializableExtra(IntentParam.Type.name());
		mSessionInfo = ChatSessionInfoManager.getSingleton().getSessionByServerId(ServerSessionID, type);
		// All later code reads mSessionInfo without a null check, so the screen must not stay open
		// without a session.
		if(null == mSessionInfo) {
			LogUtility.error("session info is null: " + ServerSessionID);
			finish();
			return;
		}
		
		gridviewImageList = (MyGridView)findViewById(R.id.chat_option_member_list);
		relativeGroupInfo = (RelativeLayout)findViewById(R.id.chat_option_group_info);
		imageviewGroupIcon = (ImageViewNext)findViewById(R.id.chat_option_group_icon);
		texviewGroupName = (TextView)findViewById(R.id.chat_option_group_name);
		texviewGroupNumber = (TextView)findViewById(R.id.chat_option_group_diginumber);
		texviewGroupMembers = (TextView)findViewById(R.id.chat_option_group_members);
		linearEdittopic = (LinearLayout)findViewById(R.id.chat_option_edit_topic);
		texviewDiscName = (TextView)findViewById(R.id.chat_option_text_discname);
		notiSettings = findViewById(R.id.noti_settings);
		linearPushNotification = (LinearLayout)findViewById(R.id.chat_option_toggle_push);
		togglePushNotification = (ToggleButton)findViewById(R.id.chat_option_push);
		linearInappNotification = (LinearLayout)findViewById(R.id.chat_option_toggle_inapp);
		toggleInappNotification = (ToggleButton)findViewById(R.id.chat_option_inapp);
		viewBackground = (LinearLayout)findViewById(R.id.chat_option_background);
		btnQuitDisc = (Button)findViewById(R.id.chat_option_btn_quit);
		btnGroupChat = (Button)findViewById(R.id.chat_option_btn_group);
		// initGUI runs only from this receiver, so it is registered after every view field is
		// assigned. The screen is filled when a ChatSessionInfo broadcast arrives.
		this.addUpdateViewReceiver(new ChatSessionInfoReceiver());

		TextView descriptionView = (TextView) findViewById(R.id.tv_edit_topic_description);

		TextView pushView = (TextView) findViewById(R.id.tv_enable_push);

		TextView inappView = (TextView) findViewById(R.id.tv_enable_inapp_notifications_description);

		TextView backgroundView = (TextView) findViewById(R.id.tv_chat_background);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// For a discuss session, back sets result NONE (0, the same value as RESULT_CANCELED) with
		// an empty intent. Other types finish without setting a result here.
		if(keyCode == KeyEvent.KEYCODE_BACK){  
            if(mSessionInfo.getType() == ChatSessionInfo.Type.Discuss){
            	Intent data=new Intent();
				setResult(NONE, data);
            }            
			finish();
            return true;
        }
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Prompts for a new discuss name, prefilled with the current topic and with the cursor at its
	 * end.
	 */
	private void showRenameDialog() {
		
		final EditText inputNewname = new EditText(this);
		inputNewname.setHint(R.string.input_disc_name_hint);
		inputNewname.setText(chatTopic);
		inputNewname.setSelection(chatTopic.length());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(R.string.input_disc_name)
		.setView(inputNewname);
		
		builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newName = inputNewname.getText().toString();
				
				// An empty entry keeps the old name. Whitespace-only text is still accepted.
				if(newName.length() > 0){
					mSessionInfo.setName(newName);
					mSessionInfo.rename(newName);
					texviewDiscName.setText(newName);
					chatTopic = newName;
				}
			}
		});
		
		builder.setNegativeButton(R.string.common_cancel, null);
		
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		// Focus and the soft keyboard are requested on show, once the EditText is attached to the
		// dialog window.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				inputNewname.requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(inputNewname, 0);
			}
		});
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result codes 10002 and 10005 from child screens are passed up unchanged and close this
		// screen too. Any other code leaves it open.
		if(resultCode == 10002) {
			setResult(resultCode, data);
			this.finish();
		} else if(resultCode == 10005) {
			setResult(resultCode, data);
			this.finish();
		}
		
	}
	
	/**
	 * Runs again on every matching broadcast, so visibilities are reset first and then narrowed by
	 * session type.
	 */
	private void initGUI() {
		
		notiSettings.setVisibility(View.VISIBLE);
		btnQuitDisc.setVisibility(View.VISIBLE);
		viewBackground.setVisibility(View.VISIBLE);
		
		// A session whose server id is the user's own id gets no notification settings.
		if(LoginInfo.getSingleton().isMyId(mSessionInfo.getServerId())){
			notiSettings.setVisibility(View.GONE);
		}

		if(mSessionInfo.getType() == ChatSessionInfo.Type.Single){
			this.setTitle(R.string.setting_chat_option);
			initImageItem();
			relativeGroupInfo.setVisibility(View.GONE);
			linearEdittopic.setVisibility(View.GONE);
			btnQuitDisc.setVisibility(View.GONE);
			btnGroupChat.setVisibility(View.GONE);
		}else if(mSessionInfo.getType() == ChatSessionInfo.Type.Discuss) {
			this.setTitle(R.string.setting_chat_tempdisc);
			
			// This catch keeps the rest of the discuss setup running if building the grid fails.
			try {
				// With no cached members, the title shows "updating" and the list is fetched. The
				// grid is rebuilt when the reply arrives.
				if(mSessionInfo.getUserNameList() == null || mSessionInfo.getUserNameList().length() <= 0){
					this.setTitle(R.string.updating);
					new getDiscussMemberList().execute();
				}				
				initImageItem();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			relativeGroupInfo.setVisibility(View.GONE);
			// A missing or empty name falls back to a topic built from member names.
			if(null != mSessionInfo.getName() && !mSessionInfo.getName().equals("")) {
				chatTopic = mSessionInfo.getName();
			} else {
				setTopicByUserList();
			}
			texviewDiscName.setText(chatTopic);
			
			linearEdittopic.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					showRenameDialog();
				}
			});
			
			btnQuitDisc.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					DigiDialogFragment.createBuilder(ChatOption.this, getSupportFragmentManager())
					.setTitle(R.string.quit)
					.setMessage(R.string.you_will_no_more_receive_messages_from_this_group_chat_)
					.setNegativeButtonText(R.string.common_cancel)
					.setPositiveButtonText(R.string.common_ok)
					.setDialogListener(new OnDialogYesListener())
					.setCancelableOnTouchOutside(true)
					.show();
				}
			});
			
			btnGroupChat.setVisibility(View.GONE);
			
		}else if(mSessionInfo.getType() == ChatSessionInfo.Type.Group){
			this.setTitle(R.string.setting_chat_group_profile);
			gridviewImageList.setVisibility(View.GONE);
			
			// Only icons starting with "http" are loaded. Anything else gets the placeholder and
			// an empty tag.
			if(null != mSessionInfo.getIcon() && mSessionInfo.getIcon().startsWith("http")) {
				imageviewGroupIcon.loadFromDiskOrUrl(mSessionInfo.getIcon(), null);
			} else {
				imageviewGroupIcon.setTag("");
				imageviewGroupIcon.setBackgroundResource(R.drawable.ic_action_new);
			}
			
			texviewGroupName.setText(mSessionInfo.getName());
			String strGroupNumber = "ID:"+ mSessionInfo.getServerId();
			texviewGroupNumber.setText(strGroupNumber);	
			
			texviewGroupMembers.setText(R.string.updating);
			
			try {
				// The count comes from the cached member JSON. No cache, a parse failure or an
				// empty list leaves it at 0, which triggers the server fetch below.
				String strMembersifo = DataHelper.GetGroupMemberCache(mSessionInfo.getServerId());
				if(null != strMembersifo && !strMembersifo.equals("")) {
					chatGroupMembers =  JSON.parseObject(strMembersifo).getJSONArray("list").length();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			if(chatGroupMembers == 0){
				new setGroupMembersServer().execute();
			}else{
				String strGroupMembers = chatGroupMembers + " Members";
				texviewGroupMembers.setText(strGroupMembers);
			}
						
			texviewGroupMembers.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			texviewGroupMembers.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					Intent it = new Intent(ChatOption.this, GroupMemberList.class);
					it.putExtra("group_id",""+ mSessionInfo.getServerId());
					it.putExtra("group_name", mSessionInfo.getName());
					it.putExtra("group_icon", mSessionInfo.getIcon());
					startActivity(it);
				}
			});
			
			linearEdittopic.setVisibility(View.GONE);
			btnQuitDisc.setVisibility(View.GONE);
			btnGroupChat.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
		}
		
		togglePushNotification.setChecked(isPushOpen());
		
		togglePushNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isEnable) {
				// With server id 0 the change is neither sent nor stored, and the switch just
				// keeps its new visual state.
				if(mSessionInfo.getServerId() == 0) {
					
				}else{
					SendPushSettingsTask task = new SendPushSettingsTask();
					task.mIsEnable = isEnable;
					task.execute();
					// The local flag is updated right after the request is issued. No response
					// handler is passed, so a failed request does not revert it.
					mSessionInfo.setPushOpen(isEnable);
				}
			}
		});
		
		toggleInappNotification.setChecked(mSessionInfo.isInappOpen());
		
		toggleInappNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean check) {
				
				if(mSessionInfo.getType() == ChatSessionInfo.Type.Group 
						|| mSessionInfo.getType() == ChatSessionInfo.Type.Discuss
						|| mSessionInfo.getType() == ChatSessionInfo.Type.Single){
					if(mSessionInfo.getServerId() == 0) {
						
					}else{
						SendInAppSettingsTask task = new SendInAppSettingsTask();
						task.mIsEnable = check;
						task.execute();
						mSessionInfo.setInappOpen(check);
					}
				}
			}
		});
		
		viewBackground.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(ChatOption.this, ChatBackground.class);
				intent.putExtra(ChatBackground.IntentParam.ServerSessionId.name(), mSessionInfo.getServerId());
				ChatOption.this.startActivityForResult(intent, NONE);
			}
		});
		
		// Runs last so that, for server id 0, it overrides the visibilities set above.
		if(mSessionInfo.getServerId() == 0){
			notiSettings.setVisibility(View.GONE);
			btnQuitDisc.setVisibility(View.GONE);
			viewBackground.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Leaves the discuss session and reports result 10008 to the caller.
	 */
	private void exitDisc() {
		
		mSessionInfo.exitDisc();
		setResult(10008);
		finish();
	}
	
	class OnDialogYesListener implements DigiDialogListener {

		@Override
		public void onPositiveButtonClicked(int requestCode) {
			
			exitDisc();
		}

		@Override
		public void onNegativeButtonClicked(int requestCode) {
			
		}
	}
	
	/**
	 * Builds the member grid. The user's own entry is skipped unless they are the only member, and
	 * an empty cell is always appended. Example: members [me, A, B] give cells A, B and a blank, 3
	 * in all.
	 */
	private void initImageItem() {
		FastJSONArray userNameList = mSessionInfo.getUserNameList();
		
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
			       
        // A failing member entry is skipped by the inner catch, and the loop continues.
        for(int i=0;i<userNameList.length();i++){
			try {
				FastJSONObject memberObject = userNameList.getJSONObject(i);
				             
		        if (userNameList.length() != 1 && LoginInfo.getSingleton().isMyId(memberObject.getIntValue("uid"))){
		        	
		        }else{
		        	HashMap<String, Object> map = new HashMap<String, Object>();
		        	map.put("avatar", memberObject.getString("profile_image_url"));
		            map.put("name", memberObject.getString("name"));
		            map.put("uid", memberObject.getString("uid"));
		            lstImageItem.add(map);
		        }
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
        }
        
        // empty entry; clicking it opens the invite screen
        HashMap<String, Object> map = new HashMap<String, Object>();
    	map.put("uid", "");
        map.put("name", "");
        map.put("avatar", "");
        lstImageItem.add(map);
		        
		tempGroupSettingAdapter saImageItems = new tempGroupSettingAdapter(this, lstImageItem);
		gridviewImageList.setAdapter(saImageItems);
		gridviewImageList.setOnItemClickListener(new ItemClickListener());
		 		      
	}
	
	class ItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent,//The AdapterView where the click happened 
                View view,//The view within the AdapterView that was clicked 
                int position,//The position of the view in the adapter 
                long id//The row id of the item that was clicked 
                ) {
            
        	tempGroupSettingAdapter itemAdapter = (tempGroupSettingAdapter)gridviewImageList.getAdapter();
        	String strUID = itemAdapter.getUserID(position);
        	
        	// The appended blank cell has an empty uid, so it opens the invite screen. Any other
        	// uid must parse as an int.
        	if(strUID != null && !strUID.equals("")){
        		Intent intentProfile = new Intent(ChatOption.this, ProfileCard.class);
            	intentProfile.putExtra("USER_ID", Integer.parseInt(strUID));
	            startActivity(intentProfile);
        	}else{
        		Intent intent = new Intent(getBaseContext(),InviteFriendsToChatActivity.class);
        		intent.putExtra(InviteFriendsToChatActivity.IntentParam.ServerSessionId.name(), mSessionInfo.getServerId());
        		intent.putExtra(InviteFriendsToChatActivity.IntentParam.Type.name(), mSessionInfo.getType());
        		startActivityForResult(intent, NONE);
        	} 	        	
        }
    }
	
	/**
	 * Maps the session type to the string sent to the server. An unknown type gives "".
	 */
	private String getSessionType() {
		
		return mSessionInfo.getType() == ChatSessionInfo.Type.Single
				? "friend" : mSessionInfo.getType() == ChatSessionInfo.Type.Discuss
				? "discuss" : mSessionInfo.getType() == ChatSessionInfo.Type.Group
				? "group" : "";
	}
	
	/**
	 * Despite the name, this runs on the caller's thread: execute calls doInBackground directly.
	 * The null handler means the result is ignored.
	 */
	protected class SendPushSettingsTask{

		public boolean mIsEnable;

		public void execute(){
			doInBackground();
		}
		public void doInBackground(String... params) {
			
			if(mSessionInfo.getType() == ChatSessionInfo.Type.Single){
				NetworkEngine.getSingleton().enableFriendPush(mSessionInfo.getServerId(), mIsEnable, null);
			} else if(mSessionInfo.getType() == ChatSessionInfo.Type.Discuss) {
				NetworkEngine.getSingleton().enableGroupPush(mSessionInfo.getServerId(), getSessionType(), mIsEnable, null);
			} else if(mSessionInfo.getType() == ChatSessionInfo.Type.Group) {
				NetworkEngine.getSingleton().enableGroupPush(mSessionInfo.getServerId(), getSessionType(), mIsEnable, null);
			}
		}
		
	}
	
	protected class SendInAppSettingsTask{

		public boolean mIsEnable;

		public void execute(){
			doInBackground();
		}
		public void doInBackground(String... params) {
			NetworkEngine.getSingleton().enableInApp(mSessionInfo.getServerId(), getSessionType(), mIsEnable, null);
		}
		
	}
	
	/**
	 * Sets chatTopic to the visible member names, comma-separated. The user's own name is skipped
	 * unless they are the only member. Example: [me, A, B] gives "A,B".
	 */
	private void setTopicByUserList() {
		chatTopic = "";
		try {
			FastJSONArray userNameList = mSessionInfo.getUserNameList();
			
	        for(int i=0;i<userNameList.length();i++){   
	        	FastJSONObject memberObject = userNameList.getJSONObject(i);
		        if (userNameList.length() != 1 && LoginInfo.getSingleton().isMyId(memberObject.getIntValue("uid"))){
		        }else{
		        	chatTopic += memberObject.getString("name") + ",";
		        }
	        }
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
		
		// Drops the single trailing comma left by the loop.
		if(null != chatTopic && chatTopic.endsWith(",")){
			chatTopic = chatTopic.substring(0 , chatTopic.length() -1);
		}
	}
	
	/**
	 * Fetches the group member list. The reply arrives through the handler, not the return of
	 * execute.
	 */
	class setGroupMembersServer {
		public void execute(String... info){
			
			onPreExecute();
			doInBackground(info);
		}
		
		protected void onPreExecute() {
			
		}
		
		protected void doInBackground(String... info) {
			
			NetworkEngine.getSingleton().getGroupMemberList("" + mSessionInfo.getServerId(), "", "", new DigiJsonHttpResponseHandler() {
				
				@Override
				public void onFinish(FastJSONObject content) {
					setGroupMembersServer.this.onPostExecute(content);
				}
			});
		}
		
		protected void onPostExecute(FastJSONObject result) {
			try {
				// A null or malformed reply keeps the previous count, so the label shows "0
				// Members" after a failed fetch.
				chatGroupMembers = result.getJSONArray("list").length();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			String strGroupMembers = chatGroupMembers + " Members";
			if(null != texviewGroupMembers){
				texviewGroupMembers.setText(strGroupMembers);
			}
		}
	}
		
	class getDiscussMemberList {
		
		public void execute(){
			doInBackground();
		}
		
		protected void doInBackground(String... info) {
			NetworkEngine.getSingleton().getDiscussMemberList("" + mSessionInfo.getServerId(), new DigiJsonHttpResponseHandler() {
				
				@Override
				public void onFinish(FastJSONObject content) {
					getDiscussMemberList.this.onPostExecute(content);
				}
			});
		}
		
		protected void onPostExecute(FastJSONObject result) {
			
			// A null reply or one with a system error code shows an alert. Otherwise the list is
			// stored on the session and the grid is rebuilt.
			if(null != result && !ERROR_CODE.hasSystemErrorCode(result)){
				try {
					FastJSONArray memberListArray = result.getJSONArray("list");
					mSessionInfo.setUserNameList(memberListArray);
					
					if(null != memberListArray && null != gridviewImageList){
						initImageItem();	
						ChatOption.this.setTitle(R.string.setting_chat_tempdisc);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}else{
				DialogBuilder.alert(ChatOption.this, ERROR_CODE.getSystemErrorMsg(getApplicationContext(), result), getString(R.string.app_tip));
			}
				
		}
		
	}
	
	class ChatSessionInfoReceiver extends UIBroadcastCenterReceiver {
		@Override
		public BroadcastId getActionName() {
			return BroadcastId.ChatSessionInfo;
		}

		@Override
		public void onReceive(BroadcastId id, Object... args) {
			
			// A broadcast without arguments refreshes unconditionally. Otherwise args[0] must be a
			// Bundle, and only an update for this session's server id refreshes.
			if(args == null) {
				initGUI();
				return;
			}
			
			Bundle bundle = (Bundle)args[0];
			int serverId = bundle.getInt(ChatSessionInfo.UpdateUIParam.SERVER_SESSION_ID.name(), 0);
			if(serverId != mSessionInfo.getServerId()) {
				return;
			}
			
			initGUI();
		}
	}
	
	private boolean isPushOpen() {
		
		return mSessionInfo.isPushOpen();
	}
}
