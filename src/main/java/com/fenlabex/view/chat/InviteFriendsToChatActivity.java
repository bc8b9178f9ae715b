/*
 * Lets the user pick contacts to add to an existing chat session, which is looked up from the
 * ClientSessionId extra. The activity lists friends, the groups, or one group's members, and
 * tracks picks in id sets, item maps and a row of avatar thumbnails. On Done it does one of three
 * things: switches to a single chat, turns a single chat into a local discuss session, or asks the
 * server to add members to a discuss group. It then saves the session and returns result 10002
 * with the session's client id. VIEW_TYPE is shared by back navigation, row clicks and the network
 * callbacks, and onCreate must seed the already-present members before initList runs so that they
 * are left out of the list.
 */
package com.fenlabex.view.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.JGroup;
import com.fenlabex.baseinfo.JGroupList;
import com.fenlabex.baseinfo.JGroupMember;
import com.fenlabex.baseinfo.JGroupMemberList;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngineImpl;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.ContactListBaseActivity;
import com.fenlabex.utils.ImageUtils;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.fenlabex.view.profile.ProfileCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Extends ContactListBaseActivity, which supplies the list adapter, the search box and the title
 * bar used throughout.
 */
public class InviteFriendsToChatActivity extends ContactListBaseActivity {

	/**
	 * Names of the intent extras this activity reads; ClientSessionId carries a long.
	 */
	public enum IntentParam {
		ClientSessionId,
	}

	/**
	 * Done handler. It chooses a path from the session's type and server id, and every path except
	 * the first early return ends in finish().
	 */
	private View.OnClickListener click_ok = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With nothing picked, Done does nothing.
			if (true == selectedUIHashList.isEmpty()) {
				return;
			}

			// With more than one pick, the logged-in user's own id is removed from both the id set
			// and the item maps. A single pick is kept even if it is the user.
			if (selectedUIHashList.size() > 1) {
				selectedUIHashList.remove(""+LoginInfo.getSingleton().getId());
				delMap(""+LoginInfo.getSingleton().getId());
			}

			// Single-chat session: the picks either replace the session or turn it into a discuss
			// session.
			if (mSessionInfo.getType() == ChatSessionInfo.Type.Single) {
				// 单聊的情况
				if (true == LoginInfo.getSingleton().isMyId(mSessionInfo.getServerId())) {
					// 与自己的单聊且只选了一个人时，直接切换到与该用户的单聊
					if (selectedUIHashList.size() == 1) {
						// Exactly one id is left here, so one next() call reads it.
						Iterator<String> iter = selectedUIHashList.iterator();
						int id = Integer.parseInt(iter.next());
						UserBean user = UserInfoManager.getSingleton().getUser(id);
						// Builds a new single session for the picked user and names it after that
						// user, so the caller opens a chat with them instead.
						mSessionInfo = ChatSessionInfoManager.getSingleton()
							.createSessionByServerId(id, ChatSessionInfo.Type.Single);
						mSessionInfo.setIcon(user.getProfile_image_url());
						mSessionInfo.setName(user.getDisplayName());
						mSessionInfo.saveToDataBase();

						Intent intent = new Intent(getBaseContext(), Chat.class);
						intent.putExtra(Chat.IntentParam.ClientSessionId.name(), mSessionInfo.getClientId());
						// 10002 is the result code the caller receives, with the new session's
						// client id as the extra.
						setResult(10002, intent);
						finish();
						return;
					}
				}

				// 需要在聊天会话里添加邀请消息
				needAddInviteMsg = true;
				// 将单聊变成讨论组聊天
				mSessionInfo = ChatSessionInfoManager.getSingleton()
					.createSessionByServerId(0, ChatSessionInfo.Type.Discuss);
				// A fresh discuss session starts with no icon and no name.
				mSessionInfo.setIcon("");
				mSessionInfo.setName("");

				// 把自己放在临时聊天会话的用户名列表里
				try {
					// Adds the user's own entry to the name list. onCreate skips the own entry, so
					// it is added back here for the new group.
					FastJSONObject jso = new FastJSONObject();
					jso.put("uid", LoginInfo.getSingleton().getId());
					jso.put("name", MyUserInfo.getSingleton().getName());
					jso.put("profile_image_url", MyUserInfo.getSingleton().getProfile_image_url());
					// The own id goes into the all-members set so that it also appears in the id
					// list saved by startTempChat.
					selectedAllHashList.add(""+LoginInfo.getSingleton().getId());
					selectedAllFastJSONArray.put(jso);
				} catch (Throwable e) {
					e.printStackTrace();
				}

				// 把聊天会话的用户id列表拼接
				selectedAllHashList.addAll(selectedUIHashList);

				// HashSet.toString gives text like "[12, 34]" in no fixed order, and startTempChat
				// stores that text as the session's user id list.
				startTempChat(selectedAllHashList.toString());
			} else {
				// 讨论组的情况
				if (mSessionInfo.getServerId() == 0 && mSessionInfo.getType() == ChatSessionInfo.Type.Discuss) {
					// 如果是本地临时聊天(没有服务器的Server Id)，不需要发服务器请求
					needAddInviteMsg = true;
					// A local discuss session (server id 0) only needs its name cleared and the
					// new picks merged in. No server call is made.
					mSessionInfo.setName("");

					selectedAllHashList.addAll(selectedUIHashList);

					// Needs selectedAllHashList to hold both the old members and the new picks
					// before the id list is stored.
					startTempChat(selectedAllHashList.toString());
				} else if (mSessionInfo.getServerId() != 0 && mSessionInfo.getType() == ChatSessionInfo.Type.Discuss) {
					// 如果是已发给服务器的的讨论组(而且保存在本地，所以会有Server Id)，
					// 更新具有服务器的Server Id的聊天会话信息

					String strUserIDList = "[" + getUISelectedUserListStr() + "]";

					// 发网络请求，向服务器请求添加用户
					NetworkEngineImpl.getSingleton().addFriendtoDiscuss(mSessionInfo.getServerId()+"", strUserIDList, "", null);

					// 把聊天会话的用户id列表拼接
					selectedAllHashList.addAll(selectedUIHashList);

					// The server request above sends ids as ["12","34"] with a null handler. The
					// local session is updated here without waiting for the server's reply.
					startTempChat(selectedAllHashList.toString());
				}
			}
		}
	};

	/**
	 * List modes: friends, the group list, and one group's members.
	 */
	private static final int VIEW_FRIEND = 1;
	private static final int VIEW_GROUP_LIST = 2;
	private static final int VIEW_GROUP_MEMBER_LIST = 3;

	/**
	 * Static, so it outlives a single instance. onCreate resets it to VIEW_FRIEND, and the back
	 * button, row clicks and task callbacks move it between the modes.
	 */
	private static int VIEW_TYPE = VIEW_FRIEND;
	
	/**
	 * Row of picked-user thumbnails. Its last child is always the untagged add icon, and new
	 * thumbnails are inserted just before it.
	 */
	private TableRow row;
	private HorizontalScrollView scroll;
	
	// 相对于UI界面来说，所有已选择的条目的uid和用户名
	private HashSet<String> selectedAllHashList = new HashSet<String>();
	// 相对于服务器来说，所有已选择的条目的用户信息
	private FastJSONArray selectedAllFastJSONArray = new FastJSONArray();

	// 相对于UI界面来说，当前已选择的条目的uid
	private HashSet<String> selectedUIHashList = new HashSet<String>();
	// 相对于UI界面来说，当前已选择的条目的用户名和头像
	private HashSet<Map<String, Object>> selectedUIMapList = new HashSet<Map<String, Object>>();

	/**
	 * Filled from the server response by GetGroupListTask and read by initList for the group-list
	 * mode.
	 */
	public JGroupList groupList = new JGroupList();
	/**
	 * Filled by GetGroupMemberList and read by initList for the member-list mode.
	 */
	public JGroupMemberList groupMemberList = new JGroupMemberList();

	// 当前ChatSession
	private ChatSessionInfo mSessionInfo = null;

	// 是否在聊天会话里加“xxx发起讨论”此类信息
	private boolean needAddInviteMsg = false;


	@Override
	protected int getContentViewLayout() {
		// Layout that holds friend_lv, avatar_row and addcontact_scrollview, which onCreate and
		// setupListView look up.
		return R.layout.add_contacts_list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.start_chat);

		// An unknown client session id closes the activity at once.
		if (getIntent().getExtras() != null) {
			long clientSessionId = getIntent().getExtras().getLong(IntentParam.ClientSessionId.name());
			mSessionInfo = ChatSessionInfoManager.getSingleton().getSessionByClientId(clientSessionId);
			if (mSessionInfo == null) {
				finish();
				return;
			}
		}

		// Seeds the current members so that initList hides them and startTempChat keeps them in
		// the saved member list.
		if (mSessionInfo.getUserNameList() != null && mSessionInfo.getUserNameList().length() > 0) {
			try{
				FastJSONArray jsoArray = mSessionInfo.getUserNameList();
				FastJSONObject jso;

				int id;
				int len = jsoArray.length();
				String name;

				if (len <= 0) {
					return;
				}

				for (int i = 0; i < len; i++) {
					jso = jsoArray.getJSONObject(i);
					// An entry without "uid" is treated as id 0.
					id = 0;
					if (jso.has("uid")) {
						id = jso.getIntValue("uid");
					}

					// Entries whose reg_state is 11 also add their non-empty name string to
					// selectedAllHashList, next to the uids.
					if (jso.has("reg_state") == true && jso.getIntValue("reg_state") == 11) {
						// reg_state为11时，把用户名也加入已选列表
						name = jso.getString("name");
						if (name != null && !name.equals("")) {
							selectedAllHashList.add(name);
						}
					}

					// 已加到聊天会话列表中的好友的uid和用户名、头像
					// 不需要告诉服务器重复地把自己的信息加入到 讨论组/临时讨论组 里
					if (false == LoginInfo.getSingleton().isMyId(id)) {
						// Other members keep both their id and their original JSON entry. The
						// user's own entry is skipped here.
						selectedAllHashList.add(id+"");
						selectedAllFastJSONArray.put(jso);
					}
				}
			} catch(Throwable e){
				e.printStackTrace();
			}
		}

		// Title back button. It steps up from member list to group list to friends, and closes
		// from friends; onKeyDown does the same.
		setLeftBackBtn(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (VIEW_TYPE) {
					case VIEW_FRIEND:
						finish();
						break;
					case VIEW_GROUP_LIST:
						VIEW_TYPE = VIEW_FRIEND;
						initList(VIEW_FRIEND, false);
						break;
					case VIEW_GROUP_MEMBER_LIST:
						VIEW_TYPE = VIEW_GROUP_LIST;
						initList(VIEW_GROUP_LIST, false);
						break;
				}
			}
		});

		scroll = (HorizontalScrollView)findViewById(R.id.addcontact_scrollview);

		// The Done button stays hidden until onCheckChange sees a pick.
		setRightStrIdAndListener(R.string.common_done, click_ok);
		getTitleSubclass().setRightBtnVisibility(View.INVISIBLE);

		row = (TableRow)findViewById(R.id.avatar_row);
		// The add icon must be in the row before any addBottomView call, because that method
		// inserts at getChildCount() - 1.
		addDefaultIcon();

		VIEW_TYPE = VIEW_FRIEND;
		// true lets configListUI set up the list header on this first build only. Later rebuilds
		// pass false.
		initList(VIEW_TYPE, true);
	}

	@Override
	protected boolean isSeachKeyMatch(Object item, String key) {
		// Match ignores case and looks for the key as a substring of show_name or sort_key. For
		// example, key "an" matches "Ann".
		key = key.toUpperCase();
		String name = (String)((Map<String, Object>)item).get("show_name");
		if (name!= null) name = name.toUpperCase();

		String sortkey = (String)((Map<String, Object>)item).get("sort_key");
		if (sortkey!= null) sortkey = sortkey.toUpperCase();

		if (((name != null) && (name.contains(key)))
				|| ((sortkey != null) && sortkey.contains(key))){
			return true;
		}
		else{
			return false;
		}
	}
	
	//从适配器取得item view
	@SuppressWarnings("unchecked")
	@Override 
	public final View getItemView(int position, View convertView, ViewGroup parent){		
		// Item maps come from initList through setupListView's sorted list, and each one is a map
		// made by getFriendMap.
		final Map<String,Object> itemMap = (Map<String,Object>)getListViewAdapter().getItem(position);
		// New views keep their child views in a TreeMap tag so that recycled rows skip
		// findViewById.
		if (convertView == null){
			convertView = View.inflate(getBaseContext(), R.layout.add_contants_item, null);

			//set up the view set
			Map<String,Object> vset = new TreeMap<String,Object>();
			
			TextView catalog = (TextView)convertView.findViewById(R.id.contactitem_catalog);
			ImageView avatar = (ImageView)convertView.findViewById(R.id.friend_avatar);
			TextView name = (TextView)convertView.findViewById(R.id.friend_name);
			TextView info = (TextView)convertView.findViewById(R.id.friend_info);
			CheckBox select = (CheckBox)convertView.findViewById(R.id.checkBox1);
			
			vset.put("catalog", catalog);
			vset.put("avatar", avatar);
			vset.put("name", name);
			vset.put("info", info);
			vset.put("select", select);
			
			convertView.setTag(vset);
			
			select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The checkbox tag is reset to the current item map on every bind, so a
					// recycled row reports the item it now shows.
					onCheckChange((Map<String,Object>)buttonView.getTag(), isChecked);
				}
			});
		}
		
		Map<String,Object> vset = (Map)convertView.getTag();
 
		TextView catalog = (TextView)vset.get("catalog");
		ImageView avatar = (ImageView)vset.get("avatar");
		TextView name = (TextView)vset.get("name");
		TextView info = (TextView)vset.get("info");
		CheckBox select = (CheckBox)vset.get("select");
		
		// The catalog header is shown on the first row, and on any row whose sort key differs from
		// the row above and is not '+'. For example, keys A, A, B show headers on rows 0 and 2. A
		// '!' key shows the group title instead of the letter.
		int[] sortkeyarray = getListViewAdapter().getSortKeys();
		if((position == 0) || (position > 0) && (sortkeyarray[position] != sortkeyarray[position - 1]) && (sortkeyarray[position] != '+')){
			catalog.setVisibility(View.VISIBLE);
			if (sortkeyarray[position] == '!') 
				catalog.setText(getString(R.string.group_list_title));
			else 
				catalog.setText(String.valueOf((char)sortkeyarray[position]));
		}
		else{
			catalog.setVisibility(View.GONE);			
		}
		
		Object type = itemMap.get("item_type");
		final String iconUrl = (String)itemMap.get("avatar");
		// Unboxed without a null check, so every item map must carry avatar_id, as getFriendMap
		// and getGroupItemMap do.
		int iconId = (Integer)itemMap.get("avatar_id");
		
		// Resetting to the default first stops a recycled row from showing the previous item's
		// picture.
		avatar.setImageResource(R.drawable.default_avatar);

		if (iconId != 0) {
			avatar.setImageResource(iconId);
		} else if (iconUrl != null && !iconUrl.equals("")){
			// The millisecond timestamp tags the ImageView. The callback sets the bitmap only if
			// the tag is unchanged, so a late load for a row that has since been rebound is
			// dropped.
			final long avatarTag = System.currentTimeMillis();
			avatar.setTag(avatarTag);
			getApp().getAsyncImageLoader().loadDrawable(iconUrl, avatar, 128, 128, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap imageDrawable, ImageView imageView,
						String imageUrl) {
					if ((imageDrawable != null) && (imageView.getTag() != null) 
						&& (avatarTag == (Long)imageView.getTag()))
						imageView.setImageBitmap(imageDrawable);
				}
			});
		}
		
		
		String infoStr = (String)itemMap.get("info");
		if (infoStr != null && infoStr.equals("") == false) {
			info.setVisibility(View.VISIBLE);
			info.setText(infoStr);
		} else {
			info.setVisibility(View.GONE);
		}
		
		name.setText((String)itemMap.get("show_name"));

		// Avatars open the profile, using the row's uid as an int, in every mode except the group
		// list.
		if (VIEW_TYPE != VIEW_GROUP_LIST) {
			// 如果不是群列表，则可以点击头像查看个人资料
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoProfile(Integer.parseInt((String)itemMap.get("uid")));
				}
			});
		}
		
		// The tag is set before setChecked, so if setChecked fires the listener, the listener gets
		// this row's map.
		select.setTag(itemMap);
		select.setChecked(selectedUIHashList.contains((String)itemMap.get("uid")));
		
		// Group rows cannot be checked; they are opened by clicking the row instead.
		if (type!= null && (type.toString().equals("group") || type.toString().equals("group_item"))) {
			select.setVisibility(View.GONE);
		} else {
			select.setVisibility(View.VISIBLE);
		}
		
		// Row click depends on the mode. In friends mode a "group" row fetches the group list and
		// a "chat" row toggles its checkbox. In group-list mode it fetches that group's members.
		// In member mode it toggles the checkbox. Toggling reaches onCheckChange through the
		// checkbox listener.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String type = (String)itemMap.get("item_type");
				String id = (String)itemMap.get("uid");
				
				switch (VIEW_TYPE) {
					case VIEW_FRIEND:
						if (type.equals("group")) {
							(new GetGroupListTask()).execute("0", "0");
						} else if (type.equals("chat")){
							CheckBox select = (CheckBox)((Map<String,Object>)v.getTag()).get("select");
							if (select != null)
								select.setChecked(!select.isChecked());	
						}
						break;
					case VIEW_GROUP_LIST:
						(new GetGroupMemberList()).execute(id);
						break;
					case VIEW_GROUP_MEMBER_LIST:
						CheckBox select = (CheckBox)((Map<String,Object>)v.getTag()).get("select");
						if (select != null)
							select.setChecked(!select.isChecked());	
						break;
				}
			}
		});

		return convertView;
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean flag = true;	    
	    // Back first clears a non-empty search. Otherwise it steps up one mode like the title back
	    // button, and returns true either way.
	    if(keyCode == KeyEvent.KEYCODE_BACK){
	    	String text = searchEditText.getText().toString();
	    	if (text != null && text.equals("") == false) {
	    		searchEditText.setText("");
	    	} else {
				switch (VIEW_TYPE) {
					case VIEW_FRIEND:
						finish();
						break;
					case VIEW_GROUP_LIST:
						VIEW_TYPE = VIEW_FRIEND;
						initList(VIEW_FRIEND, false);
						break;
					case VIEW_GROUP_MEMBER_LIST:
						VIEW_TYPE = VIEW_GROUP_LIST;
						initList(VIEW_GROUP_LIST, false);
						break;
				}
			}
	    }else{
	        // All other keys go to the base activity.
	        flag = super.onKeyDown(keyCode, event);
	    }   
	    return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 0 from any started activity closes this one too.
		if (resultCode == 0) {
			finish();
		}
	}

	/**
	 * 添加默认的添加图标
	 */
	private void addDefaultIcon() {	
		// Add icon at the end of the thumbnail row. It has no tag, so the tag scans in
		// addBottomView and delBottomView pass over it.
		LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.addcontact_foot_table_item, null);
		ImageView avatar = (ImageView)layout.findViewById(R.id.row_image);
		avatar.setBackgroundResource(R.drawable.g_add);	
		row.addView(layout);	
	}

	/**
	 * 选择或取消选择人时
	 */
	public void onCheckChange(Map<String, Object> map, boolean check) {
		// Picks are ignored in group-list mode, where rows have no checkbox.
		if (VIEW_GROUP_LIST != VIEW_TYPE) {
			String userId = (String)map.get("uid");
			String mobile = (String)map.get("mobile");
			String avatar = (String)map.get("avatar");
			Integer avatar_id = (Integer)map.get("avatar_id");
			// Items without a uid, such as the group entry whose uid is "", cannot be picked.
			if (null == userId || userId.equals("")) return;

			if (check) {
				// 将用户选中
				selectedUIHashList.add(userId);
				addBottomView(userId, avatar, mobile, avatar_id);
				addMap(map);
			} else {
				// 取消用户的选择
				selectedUIHashList.remove(userId);
				delBottomView(userId);
				delMap(map);
			}

			// 更新UI显示，显示选中联系人的数量
			if (selectedUIHashList.size() > 0) {
				// The button text is common_ok followed by the pick count; three picks give "<ok
				// text>(3)".
				String title = getString(R.string.common_ok)+"("+selectedUIHashList.size()+")";
				setRightStringAndListener(title, click_ok);
				getTitleSubclass().setRightBtnVisibility(View.VISIBLE);
			} else {
				getTitleSubclass().setRightBtnVisibility(View.INVISIBLE);
			}

	       	// Refreshes the rows so their checkboxes follow selectedUIHashList.
	       	getListViewAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * 开始聊天
	 */
	private void startTempChat(String strUserIDList) {
		// Appends the picked users' entries to the member JSON list and saves the session. For
		// sessions flagged by click_ok it adds the invite message, then returns 10002 with the
		// client id.
		Intent intent = new Intent(getBaseContext(), Chat.class);

		String chatTitle = "";
		try {
			FastJSONObject jo;
			// Each picked item map becomes a JSON entry with uid, name, avatar URL, and mobile
			// when present, added after the existing entries.
			Iterator<Map<String, Object>> it = selectedUIMapList.iterator();
			while (it.hasNext()) {
				jo = new FastJSONObject();
				Map<String, Object> map = it.next();
				String userId = (String)map.get("uid");
				String name = (String)map.get("show_name");
				String avatar = (String)map.get("avatar");
				String mobile = (String)map.get("mobile");
						
				jo.put("uid", userId);
				jo.put("name", name);
				jo.put("profile_image_url", avatar);
				if (mobile != null) {
					jo.put("mobile", mobile);
				}

				selectedAllFastJSONArray.put(jo);

				// 拼接最终的的邀请消息
				if (!userId.equals(""+LoginInfo.getSingleton().getId())) {
					// The invite text joins the names of the picks other than the user, with
					// commas. The trailing comma is trimmed below, so "Ann,Bob," becomes
					// "Ann,Bob".
					chatTitle += name + ",";
				}
			}

			if (chatTitle != null && chatTitle.endsWith(",")) {
				chatTitle = chatTitle.substring(0, chatTitle.length()-1);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// 把新增的用户存储到聊天会话里
		mSessionInfo.setUserIdListByString(strUserIDList);
		// Replaces the stored name list with the merged array: members seeded in onCreate, the own
		// entry if one was added, then the new picks.
		mSessionInfo.setUserNameList(selectedAllFastJSONArray);
		mSessionInfo.saveToDataBase();

		// 在当前聊天会话中增加“xxx发起讨论”此类信息
		if (true == needAddInviteMsg) {
			// Runs only when click_ok set needAddInviteMsg, which is on the single-to-discuss and
			// local-discuss paths.
			ChatMsgInfoManager.getSingleton().addClientMsg(mSessionInfo.getClientId(), mSessionInfo.getName());
			mSessionInfo.addInviteMsg(chatTitle);
			mSessionInfo.updateLastMsgText();
		}

		intent.putExtra(Chat.IntentParam.ClientSessionId.name(), mSessionInfo.getClientId());
		// Same result code and extra as the direct single-chat switch in click_ok.
		setResult(10002, intent);
		finish();
	}

	/**
	 * 获取UI上选择好的用户id列表
	 */
	public String getUISelectedUserListStr() {
		// Builds a quoted, comma-separated list in HashSet order. For example, picks 12 and 34
		// give "12","34"; no picks give "".
		Iterator<String> iter = selectedUIHashList.iterator();
		String selectedList = "";

		while (iter.hasNext()) {
			selectedList += "\""+iter.next()+"\",";
		}

		// Removes the trailing comma when at least one id was written.
		if (selectedList.length() > 1) {
			selectedList = selectedList.substring(0, selectedList.length()-1);
		}

		return selectedList;
	}

	/**
	 * 跳向profile界面
	 */
	public void gotoProfile(int uid) {
		Intent intent = new Intent(getBaseContext(), ProfileCard.class);
		// ProfileCard reads the user id from the "USER_ID" int extra.
		intent.putExtra("USER_ID", uid);
		startActivity(intent);
	}

	/**
	 * 向已选择好的用户信息HashMap中添加用户
	 */
	private void addMap(Map<String, Object> item) {
		// HashMap equality compares contents, so an equal map passed to delMap(Map) later removes
		// this entry.
		selectedUIMapList.add(item);
	}

	/**
	 * 从已选择好的用户信息HashMap中删除用户
	 */
	private void delMap(Map<String, Object> item) {
		selectedUIMapList.remove(item);
	}

	/**
	 * 从已选择好的用户信息HashMap中删除用户
	 */
	private void delMap(String userId) {
		// Removes the first map whose uid equals userId. Every stored map must have a non-null
		// uid.
		Iterator<Map<String, Object>> iter = selectedUIMapList.iterator();

		while (iter.hasNext()) {
			Map<String, Object> map = iter.next();
			String uid = (String)map.get("uid");

			if (uid.equals(userId)) {
				selectedUIMapList.remove(map);
				// Stopping right after removing through the set, not the iterator, keeps the
				// iterator from being advanced over a changed set.
				break;
			}
		}
	}
	
	/**
	 * 获取相应的好友map
	 */
	private Map<String,Object> getFriendMap(String name, String info, String thumbsrc, String userId, String type, String mobile, int avatar_id) {
		// Every list row is built here. avatar_id 0 makes getItemView load the avatar URL, and
		// sort_key comes from Utils.getSortKey on the shown name.
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("item_type", type);
		map.put("uid", userId);
		map.put("show_name", name);
		map.put("info", info);
		map.put("avatar", thumbsrc);
		map.put("avatar_id", avatar_id);
		map.put("sort_key", Utils.getSortKey(name));
		map.put("mobile", mobile);
		return map;
	}

	/**
	 * 获取"群"的item map
	 */
	private Map<String,Object> getGroupItemMap() {
		// Entry for opening the group list. Its "!" sort key sorts it ahead of letter keys and
		// makes getItemView show the group title header, and its empty uid makes it unpickable.
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("item_type", "group");
		map.put("uid", "");
		map.put("show_name", getString(R.string.add_contact_group_item_txt));
		map.put("info", "");
		map.put("avatar_id", R.drawable.ic_group);
		map.put("avatar", "");
		map.put("sort_key", "!");
		return map;
	}
	/**
	 * Reused for every mode. initList clears it before each rebuild.
	 */
	List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();

	/**
	 * 根据好友管理类初始化列表
	 */
	private void initList(int type, boolean initHeader) {
		// Rebuilds the rows for the given mode, then sorts and shows them through setupListView.
		listItems.clear();

		switch (type) {
			case VIEW_FRIEND:
				String showName;
				FriendInfoManager.DataList friendList = FriendInfoManager.getSingleton().getDataList();
				for (int i=0; i<friendList.size(); i++) {
					FriendInfoManager.ItemType item = friendList.get(i);
					// Friends already in the session are left out. Otherwise screen_name is used
					// as the shown name when non-empty, and the plain name when not.
					if (selectedAllHashList.contains(""+item.getUser().getId())) {
						continue;
					} else if (item.getUser().getScreen_name() != null && !item.getUser().getScreen_name().equals("")) {
						showName = item.getUser().getScreen_name();
					} else {
						showName = item.getUser().getName();
					}

					// Friend rows have type "chat" and an empty mobile, so addBottomView loads
					// their avatar from the URL.
					listItems.add(getFriendMap(showName, "", item.getUser().profile_image_url2, ""+item.getUser().getId(), "chat", "", 0));
				}
				break;
			case VIEW_GROUP_LIST:
				int len = groupList.list.size();
				for (int i = 0; i < len; i++) {
					JGroup jg = groupList.list.get(i);
					// Group rows use the group id as uid and type "group_item", which hides their
					// checkbox.
					listItems.add(getFriendMap(jg.group_name, "", jg.group_picture, jg.group_id, "group_item", "", 0));
				}
				break;
			case VIEW_GROUP_MEMBER_LIST:
				len = groupMemberList.list.size();
				for (int i = 0; i < len; i++) {
					JGroupMember member = groupMemberList.list.get(i);
					// Members already in the session and the user are both left out; an alias,
					// when set, is shown before the name.
					if (selectedAllHashList.contains(member.uid) || member.uid.equals(""+LoginInfo.getSingleton().getId())) {
						continue;
					} else if (member.alias != null && !member.alias.equals("")) {
						showName = member.alias;
					} else {
						showName = member.name;
					}

					listItems.add(getFriendMap(showName, "", member.photo, member.uid, "group_member_item", "", 0));
				}
				break;
		}

		setupListView(listItems, initHeader);
	}

	private void setupListView(List list, boolean initHeader) {
		ListView lv = (ListView)findViewById(R.id.friend_lv);
		// Turns off the scrolling cache on the list view before it is configured.
		lv.setScrollingCacheEnabled(false);

		// Sorts by sort_key with String.compareTo, so '!' (code 33) comes before digits and
		// letters. Every item must have a non-null sort_key.
		Collections.sort(list, new Comparator(){
			@Override
			public int compare(Object o1, Object o2) {
				String k1 = (String)((Map<String,Object>)o1).get("sort_key");
				String k2 = (String)((Map<String,Object>)o2).get("sort_key");
								
				return k1.compareTo(k2);
			}
			
		});
		
		// Hands the sorted list to the base class's adapter and list setup.
		configListUI(lv, list, initHeader);
    	getListViewAdapter().notifyDataSetChanged();
	}

	/**
	 * Like getFriendMap, but also stores isOnline and lastWords.
	 */
	private Map<String,Object> getMap(int avatar_id, int isOnline, String name, String info, String lastWords, String thumbsrc, String userId, String type, String mobile) {
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("item_type", type);
		map.put("uid", userId);
		map.put("isOnline", isOnline);
		map.put("avatar_id", avatar_id);
		map.put("show_name", name);
		map.put("info", info);
		map.put("lastWords", lastWords);
		map.put("avatar", thumbsrc);
		map.put("sort_key", Utils.getSortKey(name));
		map.put("mobile", mobile);
		return map;
	}
	
	
	 
	/**
	 * Mirrors an AsyncTask's stages without being one. execute calls onPreExecute and
	 * doInBackground in turn, and the network handler's onFinish calls onPostExecute later.
	 */
	class GetGroupListTask {
		public void execute(String... info) {
			onPreExecute();
			doInBackground(info);
		}

		protected void onPreExecute() {
			showTitleProgressIcon();
		}

		protected void doInBackground(String... info) {
			// The two arguments come from the row click, which passes "0", "0".
			NetworkEngineImpl.getSingleton().getGroupList(info[0], info[1], new DigiJsonHttpResponseHandler() {
				
				@Override
				public void onFinish(FastJSONObject result) {
					GetGroupListTask.this.onPostExecute(result);
				}
				
			});
		}

		protected void onPostExecute(FastJSONObject result) {
			hideTitleProgressIcon();
			
			// On a null or error response an alert is shown, and VIEW_TYPE and the list stay as
			// they were.
			if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
				DialogBuilder.alert(InviteFriendsToChatActivity.this,
						ERROR_CODE.getSystemErrorMsg(InviteFriendsToChatActivity.this.getApplicationContext(), result),
						getString(R.string.app_tip));
				return ;
			}

			// The mode changes only after a successful response, just before the list is rebuilt
			// from the new data.
			VIEW_TYPE = VIEW_GROUP_LIST;
			groupList.setJson(result);
			initList(VIEW_GROUP_LIST, false);
		}
	}
	
	/**
	 * Same staged pattern as GetGroupListTask, but for one group's members keyed by the group id.
	 */
	class GetGroupMemberList {
		public void execute(String... info) {
			onPreExecute();
			doInBackground(info);
		}

		protected void onPreExecute() {
			showTitleProgressIcon();
		}

		protected void doInBackground(String... info) {
			getApp();
			// Only the group id is passed; the other two parameters are empty strings.
			NetworkEngineImpl.getSingleton().getGroupMemberList(info[0], "", "", new DigiJsonHttpResponseHandler() {
				
				@Override
				public void onFinish(FastJSONObject result) {
					GetGroupMemberList.this.onPostExecute(result);
				}
				
			});
		}

		protected void onPostExecute(FastJSONObject result) {
			hideTitleProgressIcon();
			
			if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
				DialogBuilder.alert(InviteFriendsToChatActivity.this,
						ERROR_CODE.getSystemErrorMsg(InviteFriendsToChatActivity.this.getApplicationContext(), result),
						getString(R.string.app_tip));
				return;
			}

			// Switches to member mode and rebuilds, leaving out current members and the user.
			VIEW_TYPE = VIEW_GROUP_MEMBER_LIST;
			groupMemberList.setJson(result);
			initList(VIEW_GROUP_MEMBER_LIST, false);
		}
	}

	/**
	 * 增加已选择成员
	 */
	private void addBottomView(final String id, String avatarUrl, String mobile, int avatar_id) {
		// Does nothing when a thumbnail tagged with this id is already in the row.
		for (int i=0; i<row.getChildCount(); i++) {
			String tagId = (String)row.getChildAt(i).getTag();
			if (tagId == null || !tagId.equals(id)) continue;
			else return;
		}

		LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.addcontact_foot_table_item, null);
		final ImageView avatar = (ImageView)layout.findViewById(R.id.row_image);
		layout.setTag(id);
		// An empty mobile means the avatar URL is loaded, with corners rounded by 5. Otherwise the
		// avatar_id drawable is used. Every item built in initList passes an empty mobile.
		if (mobile.equals("")) {
			final long avatarTag = System.currentTimeMillis();
			avatar.setTag(avatarTag);
			getApp().getAsyncImageLoader().loadDrawable(avatarUrl, avatar, 128, 128, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap imageDrawable, ImageView imageView,
						String imageUrl) {
					if ((imageDrawable != null) && (imageView != null) && (imageView.getTag() != null) 
						&& (avatarTag == (Long)imageView.getTag()))
						imageView.setImageBitmap(ImageUtils.toRoundCorner(imageDrawable,5));
				}
			});
		}
		else {
			avatar.setImageResource(avatar_id);
		}
		// Tapping a thumbnail fades it out for 150 ms and removes the pick from the row, the item
		// maps and the id set, then updates the Done button and the list.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//添加渐变动画
				AlphaAnimation alphaAni = new AlphaAnimation(1, 0);
				alphaAni.setDuration(150);
				v.setAnimation(alphaAni);
				alphaAni.start(); 
				//end 添加渐变
				
				//移除头像
				delBottomView((String)v.getTag());
				delMap((String)v.getTag());
				selectedUIHashList.remove((String)v.getTag());
				if (selectedUIHashList.size() > 0) {
					getTitleSubclass().setRightBtnVisibility(View.VISIBLE);
				} else {
					getTitleSubclass().setRightBtnVisibility(View.INVISIBLE);
				}

		       	getListViewAdapter().notifyDataSetChanged();
			}
		});
		
		// Inserting at getChildCount() - 1 keeps the add icon last.
		row.addView(layout, row.getChildCount() - 1);
		//添加渐变动画
		AlphaAnimation alphaAni = new AlphaAnimation(0, 1);
		alphaAni.setDuration(300);
		avatar.setAnimation(alphaAni);
		alphaAni.start(); 
		//end 添加渐变
		scroll.scrollBy(200, 0);
	}
	
	/**
	 * 删除已选择成员
	 */
	private void delBottomView(String id) {
		// Removes the first child tagged with this id. The untagged add icon is never removed.
		for (int i=0; i<row.getChildCount(); i++) {
			String tagId = (String)row.getChildAt(i).getTag();
			if (tagId == null || tagId.equals(id) != true) continue;
			else {
				row.removeViewAt(i);
				break;
			}
		}
	}

}
