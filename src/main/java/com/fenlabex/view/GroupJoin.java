/*
 * Shows the people attached to one notification (who followed, requested friendship, was
 * recommended or joined a group) as a list with accept and ignore buttons per row. On create it
 * reads the notification id, type and unread count from the launching intent, asks the server for
 * the notification detail and, in parallel, loads the last cached copy of that detail from the
 * local database. Both paths end in dealWithJson, which rebuilds the shared listItems rows in
 * reverse order of the server list and installs a fresh adapter. Pressing accept or ignore sends a
 * confirmation request, and on success a message to viewHandler hides that user's buttons.
 * Pressing back returns the number of loaded entries to the caller.
 */
package com.fenlabex.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.JGroupJoin;
import com.fenlabex.baseinfo.JGroupJoinList;
import com.fenlabex.baseinfo.JNotiUser;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.adapter.MyListViewAdapter;
import com.fenlabex.view.profile.ProfileCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.frakbot.imageviewex.ImageViewNext;

public class GroupJoin extends DigiBaseActivity implements AdapterView.OnItemClickListener {
	public static final int UPDATE = 3000;
	private ListView listView;
	/**
	 * Row maps shared by dealWithJson, the handler, onItemClick and the adapter; each map is keyed
	 * by strings such as "digi_id_2", "showNewIcon", "hide_btn" and "show_ok".
	 */
	private List<Map<String, Object>> listItems;
	public String NOTI_TYPE = "";
	private JGroupJoinList groupJoinList;
	private GroupJoinListAdapter adapter;
	private String notiId;
	/**
	 * How many entries, counted from the start of the server list, are drawn with the new-item
	 * icon; it is 0 when the intent has no "unreadCnt" extra.
	 */
	private int unreadCnt;
	public static final int UPDATE_MESSAGELIST = 5000;
	public Handler viewHandler;
	/**
	 * Raw cached JSON text filled in by GetGroupDetailCache; dealWithJson compares against it to
	 * skip redrawing identical data.
	 */
	private String jsonStrLocal = "";


	@Override
	protected int getContentViewLayout() {
		return R.layout.group_join_list;
	}

	/**
	 * Everything except the handler setup runs only when the intent carries extras. The network
	 * fetch and the cache load both start only for a non-empty notiId, because the cache key is
	 * that id parsed as an int.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {

			NOTI_TYPE = bundle.getString("noti_type");
			notiId = bundle.getString("notiId");
			if (notiId != null && !notiId.equals("")) {
				new GetNotiDetailTask().execute(notiId);
			}
			unreadCnt = bundle.getInt("unreadCnt");
			if (notiId != null && !notiId.equals("")) {
				new GetGroupDetailCache().execute();
			}

			listView = (ListView) findViewById(R.id.friend_list_view);
			listView.setScrollingCacheEnabled(false);
			listItems = new ArrayList<Map<String, Object>>();
			listView.setOnItemClickListener(this);

			String str = getIntent().getStringExtra("fromview");
			if (str != null && str.equals("MessageInTab")) {
				String unreadMsgsStr = "";
				int unreadCount = ChatMsgInfoManager.getSingleton()
						.getUnreadNum();
				if (unreadCount > 0) {
					if (unreadCount > 99) {
						unreadMsgsStr = "99+";
					} else {
						unreadMsgsStr = unreadCount + "";
					}
				}
				if (!unreadMsgsStr.equals("")) {
					String aa = getString(R.string.common_back);
					String bb = "(" + unreadMsgsStr + ")";
					aa = aa + bb;
				} else {
					getString(R.string.common_back);
				}
			} else {
				getString(R.string.common_back);
			}

			// Picks the title from the notification type; any other type keeps the layout's
			// default title.
			if ("noti_follow".equals(NOTI_TYPE)) {
				setTitle(getString(R.string.followed_you));
			} else if ("noti_friend_confirm".equals(NOTI_TYPE)) {
				setTitle(getString(R.string.friend_request_confirm_title));
			} else if ("noti_friend_recommend".equals(NOTI_TYPE)) {
				setTitle(getString(R.string.hardcode_plugin_fmessage_nick));
			} else if ("noti_friend".equals(NOTI_TYPE)) {
				setTitle(getString(R.string.friend_requests));

			}

		}
		// Runs on the main thread. It receives what == 1 from JoinConfirmTask.onPostExecute,
		// carrying the uid and flag of a finished confirmation.
		viewHandler = new Handler(new android.os.Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					Bundle b = msg.getData();
					String uid = b.getString("uid");
					String flag = b.getString("flag");
					// Only the first row whose "digi_id_2" equals the uid is changed. Any non-null
					// "hide_btn" hides its buttons, and flag "1" (accept) also sets "show_ok" so
					// getView shows the friend_type icon.
					for (int i = 0; i < listItems.size(); i++) {
						Map<String, Object> map = listItems.get(i);
						if (map.containsKey("digi_id_2")) {
							String id = (String) map.get("digi_id_2");
							if (id.equals(uid)) {
								listItems.get(i).put("hide_btn", true);
								if (flag.equals("1")) {
									listItems.get(i).put("show_ok", true);
								}
								adapter.notifyDataSetChanged();
								break;
							}

						}
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Rows are stored in reverse, so position p maps back to list index size - 1 - p; with 4
	 * entries, position 0 opens the profile of index 3. The user id string must parse as an int,
	 * or parseInt throws.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent uintent = new Intent(this, ProfileCard.class);
		// the list is shown in reverse order
		uintent.putExtra("USER_ID",
				Integer.parseInt(
						groupJoinList.list.get(groupJoinList.list.size() - 1 - arg2).user.id));
		startActivityForResult(uintent, 0);
		
		
		// Clears the new-item flag on every row once any profile has been opened; the rows show
		// the change the next time they are drawn.
		if (unreadCnt != 0) {
			for (int i = 0; i < listItems.size(); i++) {
				listItems.get(i).put("showNewIcon", "");
			}

		}
	}

	/**
	 * Coming back from the profile card refetches the notification so the list reflects changes
	 * made there, whatever the request or result codes are.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (notiId != null && !notiId.equals("")) {
			new GetNotiDetailTask().execute(notiId);
		}
	}

	/**
	 * Mimics the AsyncTask shape but runs on the calling thread; the actual work is the
	 * asynchronous NetworkEngine request, whose onFinish hands the JSON to onPostExecute.
	 */
	class GetNotiDetailTask {
		protected void onPreExecute() {
		}

		public void execute(String... info) {
			onPreExecute();
			doInBackground(info);

		}

		protected void doInBackground(String... info) {
			NetworkEngine.getSingleton().getNotificationDetail(info[0],
					new DigiJsonHttpResponseHandler() {

						@Override
						public void onFinish(FastJSONObject content) {
							onPostExecute(content);
						}

					});
		}

		/**
		 * A null response is dropped silently here; non-null responses with an error code reach
		 * dealWithJson's alert branch.
		 */
		protected void onPostExecute(FastJSONObject result) {

			if (result != null) {
				dealWithJson(result, true);
			}
		}
	}
	
	/**
	 * Turns a notification detail JSON into list rows. update is true for a network response,
	 * which is cached first, and false for the cached copy, which is skipped when its text equals
	 * jsonStrLocal.
	 */
	private void dealWithJson(FastJSONObject result, boolean update){
		if (result != null && !ERROR_CODE.hasSystemErrorCode(result)) {
			if (update) {
				DataHelper.InsertNotiDetailCache(Integer.parseInt(notiId),
						result.toString());
			} else {
				// skip redrawing when the cached json is unchanged
				if (jsonStrLocal != null && !jsonStrLocal.equals("")) {
					if (jsonStrLocal.equals(result.toString())) {
						return;
					}
				}
			}
			groupJoinList = new JGroupJoinList();
			groupJoinList.setJSONObject(result);
			// An empty server list only shows a toast and still goes on to clear the rows, so the
			// list ends up empty.
			if(update && (groupJoinList.list == null || groupJoinList.list.size() == 0)){
				DialogBuilder.showToast(R.string.no_more_msg);
			}
			listItems.clear();
			for (int i = 0; i < groupJoinList.list.size(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();

				// Display row i gets the new icon when i >= size - unreadCnt; with 5 entries and
				// unreadCnt 2, rows 3 and 4 are marked, which hold source entries 1 and 0.
				if (i >= groupJoinList.list.size() - unreadCnt) {
					map.put("showNewIcon", "true");
				} else {
					map.put("showNewIcon", "");
				}

				// Reads the source list back to front, so row 0 holds the last server entry.
				JNotiUser user = groupJoinList.list.get(groupJoinList.list
						.size() - i - 1).user;
				JGroupJoin jGroupJoin = groupJoinList.list
						.get(groupJoinList.list.size() - i - 1);
				map.put("last_time", jGroupJoin.triggertime);
				String nickname = "";
				// Shows the screen name when it is non-empty, otherwise the plain name.
				if (user.screenName != null && !user.screenName.equals("")) {
					nickname = user.screenName;
				} else {
					nickname = user.name;
				}
				map.put("friend_name", nickname);

				map.put("avatar_iv", user.profile_image_url);
				map.put("friend_name_big", nickname);
				map.put("sex", user.gender);
				map.put("digi_id_2", user.id);
				map.put("isFriend", user.isFriend);
				map.put("isFollow", user.isFollow);
				map.put("contact_type", user.from_type);
				// Only recommendations add extra fields. Their contact_type, when present,
				// overwrites the user's from_type; it is a String, so getView then draws no source
				// icon for it.
				if (NOTI_TYPE.equals("noti_follow")) {

				} else if (NOTI_TYPE.equals("noti_friend_recommend")) {

					String c_name = jGroupJoin.contact_name;
					if (c_name != null) {
						map.put("contact_name", c_name);
					}
					String c_type = jGroupJoin.contact_type;
					if (c_type != null) {
						map.put("contact_type", c_type);
					}

				} else if (NOTI_TYPE.equals("noti_friend")) {

				}
				
				

				// Every row carries the list-level title and object id, which getView uses as the
				// group name and the accept and ignore buttons send as gid.
				map.put("group", groupJoinList.title);
				map.put("notification_id", jGroupJoin.notification_id);
				map.put("gid", groupJoinList.objectid);
				listItems.add(map);
			}

			// A new adapter is built on each call, and the selection moves to the last row so the
			// list opens scrolled to its end.
			adapter = new GroupJoinListAdapter(this, listItems);
			listView.setAdapter(adapter);
			listView.setSelection(listItems.size());
		} else {
			// Reached for a null result or one carrying a system error code; the message comes
			// from ERROR_CODE.
			DialogBuilder.alert(
					GroupJoin.this,
					ERROR_CODE.getSystemErrorMsg(getApplicationContext(),
							result), getString(R.string.app_tip));
		}
	}
	

	/**
	 * Reads the cache off the main thread into jsonStrLocal, then parses and draws it on the main
	 * thread. The result is passed through the field, not the return value.
	 */
	class GetGroupDetailCache extends
			AsyncTask<String, Void, FastJSONObject> {

		@Override
		protected FastJSONObject doInBackground(String... info) {
			jsonStrLocal = DataHelper.GetNotiDetailCache(Integer
					.parseInt(notiId));
			return null;
		}

		@Override
		protected void onPostExecute(FastJSONObject result) {
			try {
				// Any failure while parsing or drawing the cached copy is caught and only printed,
				// so a broken cache never stops the screen.
				if (jsonStrLocal != null && !jsonStrLocal.equals("")) {
					FastJSONObject jobj = JSON.parseObject(jsonStrLocal);
					result = jobj;
					dealWithJson(result, false);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Sends an accept or ignore decision. Arguments are, in order, notification id, user id, group
	 * id and flag ("1" accept, "0" ignore); uid and flag are kept in fields so the response
	 * callback can report which row to update.
	 */
	class JoinConfirmTask {
		String uid = "";
		String flag = "";
		public void execute(String... info) {
			doInBackground(info);

		}

		protected void doInBackground(String... info) {
			uid = info[1];
			flag = info[3];
			NetworkEngine.getSingleton().joinConfirm(info[0], info[1], info[2],info[3],
					new DigiJsonHttpResponseHandler() {

						@Override
						public void onFinish(FastJSONObject content) {
							onPostExecute(content);
						}

					});
		}

		/**
		 * On success a toast is shown and the handler marks the row; on failure only a toast
		 * appears and the buttons stay.
		 */
		protected void onPostExecute(FastJSONObject result) {

			if (result != null && !ERROR_CODE.hasSystemErrorCode(result)) {
				DialogBuilder.showToast(R.string.common_done);
			
				Message msg = new Message();
				msg.what = 1;
				Bundle b = new Bundle();
				b.putString("uid", uid);
				b.putString("flag", flag);
				msg.setData(b);
				viewHandler.sendMessage(msg);


			} else {
				DialogBuilder.showToast(R.string.failed);
			}

		}
	}

	class GroupJoinListAdapter extends MyListViewAdapter {

		public GroupJoinListAdapter(Context context,
				List<Map<String, Object>> listItems) {
			super(context, listItems);
		}

		@Override
		public int getCount() {
			return this.listItems.size();
		}

		@Override
		public Object getItem(int i) {
			return listItems.get(i);
		}

		/**
		 * Every row reports id 0, so callers cannot tell rows apart by id.
		 */
		@Override
		public long getItemId(int i) {
			return 0;
		}
		
		public final class ViewHolder {
			public TextView time;
			public ImageView friend_icon;
			public TextView noti_info;
			public ImageViewNext avatar;
			public TextView friend_name_big;
			public ImageView sex;
			public TextView digi_id_1;
			public TextView digi_id_2;
			public ImageView icon;
			public TextView friend_tag;
			public ImageView friend_type;
			public Button agree;
			public Button ignore;
			public LinearLayout btn_layout;
		}

		/**
		 * Reuses a recycled row view through its ViewHolder tag and inflates the item layout only
		 * when none is given.
		 */
		@Override
		public View getView(final int position,
				View v, ViewGroup parent) {
			ViewHolder viewHolder;
			if (v == null) {
				viewHolder = new ViewHolder();

				v = LayoutInflater.from(getApp()).inflate(
						R.layout.group_join_list_item, null);

				viewHolder.time = (TextView) v.findViewById(R.id.time);

				viewHolder.friend_icon = (ImageView) v
						.findViewById(R.id.friend_icon);
				viewHolder.noti_info = (TextView) v
						.findViewById(R.id.noti_info);

				viewHolder.avatar = (ImageViewNext) v
						.findViewById(R.id.avatar);
				viewHolder.friend_name_big = (TextView) v
						.findViewById(R.id.friend_name_big);
				viewHolder.sex = (ImageView) v.findViewById(R.id.sex);
				viewHolder.digi_id_1 = (TextView) v
						.findViewById(R.id.digi_id_1);
				viewHolder.digi_id_2 = (TextView) v
						.findViewById(R.id.digi_id_2);
				viewHolder.icon = (ImageView) v.findViewById(R.id.icon);

				viewHolder.friend_tag = (TextView) v
						.findViewById(R.id.friend_tag);
				viewHolder.friend_type = (ImageView) v
						.findViewById(R.id.friend_type);
				viewHolder.agree = (Button) v.findViewById(R.id.btn_accept);
				viewHolder.ignore = (Button) v.findViewById(R.id.btn_ignore);
				viewHolder.btn_layout = (LinearLayout) v
						.findViewById(R.id.btn_layout);
				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}
			Long timeL = (Long) listItems.get(position).get("last_time");
			// values already in milliseconds are used as they are, seconds are converted
			if(timeL > System.currentTimeMillis()/1000*2){
				viewHolder.time.setText(Utils.getDateString(GroupJoin.this, timeL));
			}else{
				viewHolder.time.setText(Utils.getDateString(GroupJoin.this, timeL*1000));
			}
			final String name = (String) listItems.get(position).get(
					"friend_name");
			viewHolder.friend_name_big.setText(name);

			Object from_type;

			final String url = (String) listItems.get(position).get(
					"avatar_iv");
			if(name.contains("liver")){
				Log.i("", "url="+url);
			}
			if (url != null && !url.equals("")) {
				viewHolder.avatar.loadFromDiskOrUrl(url, null);
			} else {
				viewHolder.avatar.setTag("");
				viewHolder.avatar
						.setImageResource(R.drawable.default_avatar);
			}
			// Only integer source types get an icon; string contact types from recommendations
			// leave the previous image in a recycled view.
			from_type = (Object) listItems
					.get(position).get("contact_type");
			if (from_type instanceof Integer) {
				viewHolder.friend_icon.setImageResource(Utils
						.getFromImgId((Integer) from_type));
			}
			final int isFriend = (Integer) listItems
					.get(position).get("isFriend");
			final int isFollow = (Integer) listItems
					.get(position).get("isFollow");

			String join_info = name
					+ getString(R.string.group_join_txt)
					+ (String) listItems.get(position)
							.get("group");
			viewHolder.noti_info.setText(join_info);

			final String sex = (String) listItems
					.get(position).get("sex");
			// Gender "1" shows the female icon; every other value shows the male one.
			if (sex.equals("1")) {
				viewHolder.sex
						.setImageResource(R.drawable.ico_card_female);
			} else {
				viewHolder.sex
						.setImageResource(R.drawable.ico_card_male);
			}
			viewHolder.digi_id_2.setText((String) listItems
					.get(position).get("digi_id_2"));
			String showNewIcon = (String) listItems.get(
					position).get("showNewIcon");

			if (showNewIcon.equals("true")) {
				viewHolder.icon
						.setImageResource(R.drawable.ico_new_tip);
			} else {
				viewHolder.icon
						.setImageResource(R.drawable.ico_unread);
			}
			
			// Rows are reused, so visibility is set in both directions every time; only the
			// presence of the key matters, not its value.
			Object hideBtn = (Object) listItems.get(position).get("hide_btn");
			if(hideBtn != null){
				viewHolder.btn_layout.setVisibility(View.GONE);
			}else{
				viewHolder.btn_layout.setVisibility(View.VISIBLE);
			}
			Object showOk = (Object)listItems.get(position).get("show_ok");
			if(showOk != null){
				viewHolder.friend_type.setVisibility(View.VISIBLE);
			}else {
				viewHolder.friend_type.setVisibility(View.GONE);
			}
			
			// Accept sends id "0"; ignore, below, sends the row's notification id. Both read the
			// row map at click time by the captured position.
			viewHolder.agree.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String id = "0";
					String uid = (String) listItems.get(position).get(
							"digi_id_2");
					String gid = (String) listItems.get(position).get(
							"gid");
					String flag = "1";
					new JoinConfirmTask().execute(id,uid,gid,flag);
				}
			});

			viewHolder.ignore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String id = (String) listItems.get(position).get(
							"notification_id");
					String uid = (String) listItems.get(position).get(
							"digi_id_2");
					String gid = (String) listItems.get(position).get(
							"gid");
					String flag = "0";
					new JoinConfirmTask().execute(id,uid,gid,flag);
				}
			});
			return v;
		}
	}





	/**
	 * Back returns the entry count as a string under "recommendDataList count" with result code
	 * UPDATE_MESSAGELIST, but only once a list has loaded; otherwise the activity finishes with no
	 * result set. The key is consumed either way.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(groupJoinList != null && groupJoinList.list!= null){
				Bundle bundle = new Bundle();
				Intent intent = new Intent();
				bundle.putString("recommendDataList count", groupJoinList.list.size()+"");
				intent.putExtras(bundle);
				this.setResult(UPDATE_MESSAGELIST, intent);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
