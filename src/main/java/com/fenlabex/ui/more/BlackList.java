/*
 * Shows the signed-in user's blocked users as a sorted, searchable list, with an unblock action on
 * each row. Each resume runs GetBlackListTask, which fetches the block list, refills blackList,
 * flags each user as blocked in UserInfoManager and calls initUI. initUI turns blackList into the
 * row maps in ls through prepareDataList and hands them to the base list screen. getItemView draws
 * each row from those maps, and its unblock text starts BlockUserTask, which fetches the list
 * again on success. isBusy holds back a second unblock request until the first reply arrives, and
 * progressDlg keeps at most one waiting dialog.
 */
package com.fenlabex.ui.more;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.BaseUserInfo;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.ContactListBaseActivity;
import com.fenlabex.view.profile.ProfileCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.frakbot.imageviewex.ImageViewNext;

public class BlackList extends ContactListBaseActivity {
	boolean isFirstInit = true;
	private Dialog progressDlg = null;
	/**
	 * Row maps shared by prepareDataList, the item click handler and configListUI; each map holds
	 * name, avatar, catalog, info, userId and sort_key.
	 */
	List ls = new ArrayList();
	/**
	 * Users parsed from the latest block_list reply; cleared and refilled on each successful
	 * fetch.
	 */
	private ArrayList<BlackUserInfo> blackList = new ArrayList<BlackUserInfo>();
	/**
	 * Set when an unblock request starts and cleared in its reply handler, so taps in between are
	 * ignored.
	 */
	private boolean isBusy = false;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			getSupportActionBar().setTitle(R.string.group_blacklist);
		} catch (Exception e) {
        	e.printStackTrace();
		} 
	}
	
	/**
	 * Rebuilds ls from scratch: one header row, then one row per blocked user, sorted by the
	 * sort_key string. The header uses "!" as its sort key and "gone" as its avatar, which
	 * getItemView reads to hide the avatar and widen the name. "!" orders before keys whose first
	 * character is a letter or digit.
	 */
	private List prepareDataList() {
		this.ls.clear();
				// add header
				final Map<String,Object> headerItem = new HashMap<String, Object>();
				final String headertxt = getString(R.string.blocklist_item_txt);
				headerItem.put("name", headertxt);
				headerItem.put("avatar", "gone");
				headerItem.put("catalog", "!");
				headerItem.put("info", "");
				headerItem.put("userId","");
				headerItem.put("sort_key", "!");
				ls.add(headerItem);				
		for(int i=0; i<blackList.size(); i++) {
			BlackUserInfo user = (BlackUserInfo) blackList.get(i);
			final Map<String,Object> item = new HashMap<String, Object>();			
			final String name = user.getName();
			item.put("name", name);
			item.put("avatar",user.getProfile_image_url() );
			// The name must be non-empty, because charAt(0) takes its first character as the
			// catalog.
			item.put("catalog", name.charAt(0));
			item.put("info", "ID:" + user.getId());
			// userId is stored as an Integer here, while the header keeps an empty string, which
			// lets the click handler skip the header.
			item.put("userId",user.getId());
			item.put("sort_key", Utils.getSortKey(name));
			ls.add(item);
		}
		Collections.sort(ls,new BlackListComparor(this));
		return ls;
	}

	@Override
	protected int getContentViewLayout() {
		return R.layout.black_list;		
	}	

	/**
	 * Back always finishes this screen instead of passing the key on.
	 */
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;  
	}
	
	@Override
	protected boolean isSeachKeyMatch(Object item, String key) {
		// Case-insensitive substring match on the display name or the "ID:" info text, so the key
		// "12" matches a user whose info is "ID:123".
		String lowkey = key.toLowerCase();		
		String lowname = ((String) ((Map) item).get("name")).toLowerCase(); 
		String lowinfo = ((String) ((Map) item).get("info")).toLowerCase(); 
		String sortkey = ((String) ((Map) item).get("sort_key")).toLowerCase();
		final boolean ismatch = 
				(lowname.contains(lowkey))
				||	(lowinfo.contains(lowkey));				
		return ismatch;
	}	

	@Override
	public final View getItemView(final int position, View view, ViewGroup parent) {
		// Child views are cached in a TreeMap set as the view's tag, so a recycled view skips the
		// findViewById lookups.
		final Map<String,Object> item = (Map) getListViewAdapter().getItem(position); 
		if (view == null) {
			view = View.inflate(this, R.layout.black_list_item, null);
			
			Map<String, Object> vset1 = new TreeMap<String, Object>();
			View catalog = view.findViewById(R.id.catalog_view);
			TextView catalogtxt = (TextView) view.findViewById(R.id.catalog_text);
			ImageViewNext avatar = (ImageViewNext) view.findViewById(R.id.friend_avatar);
			TextView name = (TextView) view.findViewById(R.id.friend_name);
			TextView lastwords = (TextView) view.findViewById(R.id.friend_lastwords);
			
			vset1.put("catalog", catalog);
			vset1.put("catalog_text", catalogtxt);
			vset1.put("avatar", avatar);
			vset1.put("name", name);
			vset1.put("lastWords", lastwords);
			view.setTag(vset1);
		}
		
		Map<String,Object> vset1 = (Map<String, Object>) view.getTag();		
		View catalog = (View) vset1.get("catalog");
		TextView catalogtxt = (TextView) vset1.get("catalog_text");
		ImageViewNext avatar = (ImageViewNext) vset1.get("avatar");
		TextView name = (TextView) vset1.get("name");
		TextView lastwords = (TextView) vset1.get("lastWords");
		// A catalog heading shows on the first row and wherever the sort key differs from the
		// previous row's, except for '+' keys. The header's '!' key shows the block-list title
		// instead of a letter. For example, keys '!', 'A', 'A', 'B' give headings on rows 0, 1 and
		// 3.
		int[] sortkeyarray = getListViewAdapter().getSortKeys();					
		///catalog setter 
		if (position == 0 || 
				(position>0 && (sortkeyarray[position] != sortkeyarray[position-1])&& (sortkeyarray[position]!=(int)'+'))) {
			catalog.setVisibility(View.VISIBLE);
			if (sortkeyarray[position] == (int)'!')
				catalogtxt.setText(getString(R.string.blocklist_item_title));
			else
			catalogtxt.setText(String.valueOf((char) sortkeyarray[position]));						
		} else {
			catalog.setVisibility(View.GONE);
		} 			
		///name setter	
		name.setMaxWidth(195);
		// Row 0 is treated as the header row, with no avatar and no unblock text.
		if (position == 0) {
			avatar.setVisibility(View.GONE);
			lastwords.setVisibility(View.GONE);
		} else {
			avatar.setVisibility(View.VISIBLE);
			lastwords.setVisibility(View.VISIBLE);
		}
		final String avaterUrl = (String) item.get("avatar");
		// The header's userId is "", so the int cast fails and userId stays 0. The default
		// drawable is set before any load, so a row with no URL does not keep a recycled image.
		int userId = 0;
		try {
			userId = (int) item.get("userId");
		} catch (Throwable e) {
		}
		avatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(userId));
		// "gone" marks the header, whose name gets two lines and a wider limit than the 195 set
		// above. An empty or null URL leaves the default drawable in place.
		if ("gone".equals(avaterUrl)) {
			name.setLines(2);
			name.setMaxWidth(1000);
		} else if (avaterUrl == null || avaterUrl.equals("")){
		} else {
			avatar.loadFromDiskOrUrl(avaterUrl, null);
		}
		lastwords.setText(R.string.unblock);
		lastwords.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
            	 // Sends the row's user id with "0" to setBlackListUser; the tap is dropped while
            	 // an earlier request is still pending.
            	 if(!isBusy)
                 new BlockUserTask().execute(""+(int) item.get("userId"), "0");
             }
		});	 
		name.setText((String) item.get("name"));
		return view;
	}	
	
	/**
	 * Rebuilds the rows and rebinds the list after each successful fetch, passing isFirstInit as
	 * true only on the first call.
	 */
	private void initUI() {
		final ListView lv = (ListView) this.findViewById(R.id.address_contactlist);
		lv.setScrollingCacheEnabled(false);
		prepareDataList();
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 (the header) and positions past the data are ignored. The index into
				// ls is shifted by the list's header view count.
				if (position<=0 || position>getDataList().size())
					return;
				final Object obj = ((Map)ls.get(position-lv.getHeaderViewsCount())).get("userId");
				if(obj==null)
					return;
				// Only Integer ids open a profile, which filters out the header's empty-string id.
				if(obj instanceof Integer == false)
					return ;
				final Integer userId = (Integer) obj;				
				if(userId!=null)
				gotoProfile(userId);
			}
		});
		
		configListUI(lv, ls, isFirstInit);
		isFirstInit = false;		
	}
	public void gotoProfile(final int uid) {
		Intent i = new Intent(this, ProfileCard.class);
		i.putExtra(ProfileCard.IntentParam.USER_ID.name(), uid);
		this.startActivity(i);
	}	
	
    /**
     * Orders rows by plain String comparison of sort_key; the activity passed in is not kept.
     */
    private class BlackListComparor implements Comparator {
    	BlackListComparor(BlackList activity){};
		@SuppressWarnings("unchecked")
		@Override
		public int compare(Object object1, Object object2) {
			String key1 = (String) ((Map<String,Object>)object1).get("sort_key");
			String key2 = (String) ((Map<String,Object>)object2).get("sort_key");
			return key1.compareTo(key2);
		}
    }
    
    /**
     * An IllegalArgumentException from dismiss is only logged. The field is cleared either way, so
     * showProcessDlg can create a new dialog later.
     */
    private void removeProgressDlg() {
        if (progressDlg != null) {
        	try { 
        		progressDlg.dismiss();
        	}catch(IllegalArgumentException e){
        		e.printStackTrace();
        	}
            progressDlg = null;
        }
    
    }
    /**
     * Creates the cancelable waiting dialog only when none is held, so repeated fetches share one
     * dialog; cancelling it clears the field through removeProgressDlg.
     */
    private void showProcessDlg() {
    	if (progressDlg == null) {
    		progressDlg = DialogBuilder.showProgress(this, getString(R.string.app_tip), 
        		getString(R.string.app_waiting), true, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						removeProgressDlg();
					}
				});
    	}
    }    
    
    @Override
	public void onResume() {
		super.onResume();
		// Reloads the block list on every resume, including the return from ProfileCard.
		new GetBlackListTask().execute();
	}
       
	final class ItemViews {
		public TextView catalog;
		public TextView nick;
		public TextView sig;

	}
	
	
	class BlackUserInfo extends BaseUserInfo {
		private int mId;

		public int getId() {
			return mId;
		}
		
		public void setId(int id) {
			mId = id;
		}
		
		public void parseJson(FastJSONObject result, boolean b) {
			super.parseJson(result, b);
			 setId(result.optInt("id"));
		}
	}

	class BlockUserTask {
		public BlockUserTask() {
		}
		
		/**
		 * Runs onPreExecute and then doInBackground in order on the calling thread; the reply
		 * comes later through the handler's onFinish.
		 */
		public void execute(String... params) {
			onPreExecute();
			doInBackground(params);
		}
		
		protected void onPreExecute() {
			isBusy = true;
		}
		
		protected void doInBackground(String... params) {
			NetworkEngine.getSingleton().setBlackListUser(params[0], params[1], new DigiJsonHttpResponseHandler() {
				public void onFinish(FastJSONObject result) {
					// isBusy is cleared first, so an unreadable reply still lets the user unblock
					// again.
					isBusy = false;
					try {
						String blocked = result.getString("status");
						// Only the string "true" counts as success, and success fetches the list
						// again. Any other status shows the failure toast, and exceptions while
						// reading the reply are only logged.
						if (blocked.equals("true")) {
							(new GetBlackListTask()).execute();
							DialogBuilder.showToast(R.string.unblock_successfully);
							}
						else {
							DialogBuilder.showToast(R.string.failed);
						}
					} catch (Exception e) {
				    	e.printStackTrace(); 
						}
					}
				});
		
		}
	}
	
	/**
	 * Shows the waiting dialog, then requests the block list for the logged-in user's id.
	 */
	private class GetBlackListTask {
		public GetBlackListTask() {}
				
		public void execute() {
			onPreExecute();
			doInBackground();
		}
		
		public void onPreExecute() {
			showProcessDlg();
		}
		public void doInBackground(String... info) {
			NetworkEngine.getSingleton().getBlackList("" + LoginInfo.getSingleton().getId(),new DigiJsonHttpResponseHandler() {

				@Override
				public void onFinish(FastJSONObject result) {

					removeProgressDlg();
					// The dialog is removed whatever the outcome. A null result or a system error
					// code shows an alert and leaves the current list unchanged.
					if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
						DialogBuilder.alert(BlackList.this, ERROR_CODE.getSystemErrorMsg(BlackList.this.getApplicationContext(), result),getString(R.string.app_tip));
						return;
					}
					
						try {
							// Without "block_list" nothing changes. With it, blackList is
							// replaced, each entry is also added to UserInfoManager and flagged
							// isBlocked, and initUI rebuilds the rows, giving just the header when
							// the list is empty. Parse failures are logged.
							if (result.has("block_list")) {
								blackList.clear();
								FastJSONArray list = result.getJSONArray("block_list");
								for (int i = 0; i < list.length(); i++) {
									BlackUserInfo user = new BlackUserInfo();
									user.parseJson(list.getJSONObject(i), true);
									 blackList.add(user);	
									 UserInfoManager.getSingleton().addUser(list.getJSONObject(i)).isBlocked = true;
								}
								if(blackList.size() >= 0 )
								initUI();
							}
						} catch (Throwable e) {
							LogUtility.error(e);
						}					

				}
			});		
		}
	}
}
