/*
 * Singleton holding the chat input's emoticon state: a table from text codes to drawables, the "+"
 * menu entries with per-chat-type exclusions, and the sticker tab bar with per-group sticker lists
 * cached in stickersMap. Sticker lists load lazily from a plist parser, the local database or the
 * emoji table, are cached by group name, and getStickerData cuts them into pages. Adding or
 * removing recent, collected and keyword stickers updates both the cache and the database, and
 * collect and keyword tabs are placed around tab index 3. getNewStickers fetches the sticker
 * catalog, compares it with a per-user max seq kept in SharedPreferences, and broadcasts when
 * anything newer arrives.
 */
package com.fenlabex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.EmoTabBarBean;
import com.fenlabex.baseinfo.EmoticonBean;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.RedPointType;
import com.fenlabex.baseinfo.StickerCatalogBean;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.constant.Constant;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.view.R;
import com.fenlabex.view.emoticonview.CustomStickerHome;
import com.fenlabex.view.emoticonview.StickerBase;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class EmoticonManager {
	/**
	 * The single shared instance, created on the first getInstace call.
	 */
	private static EmoticonManager		mReplyBarManager=null;
	/**
	 * Several codes share one drawable, for example ":)" and ":-)", so the key count is larger
	 * than the number of distinct faces.
	 */
	private HashMap<String, Integer>	emojiMap = new HashMap<String, Integer>();
	/**
	 * Sticker lists keyed by group name such as "emoji", "recent", "collect", "cat" or a keyword;
	 * once a group is present here, getStickerList returns it without reloading.
	 */
	private HashMap<String, ArrayList<EmoticonBean>>	stickersMap = new HashMap<String, ArrayList<EmoticonBean>>();
	/**
	 * Only read by getCacheStickersMap, which returns an empty list for any key not present.
	 */
	private HashMap<String,ArrayList<EmoticonBean>>  cacheStickersMap = new HashMap<String, ArrayList<EmoticonBean>>();
	/**
	 * With custom stickers on, the order is recent, emoji, cat, then collect at index 3 when any
	 * are collected, then keyword tabs; addOrDelCollectTab and addAllKeyWordList depend on index
	 * 3.
	 */
	private ArrayList<EmoTabBarBean>    emocTabList = new ArrayList<EmoTabBarBean>();
	/**
	 * Catalog entries from getNewStickers; each response's entries are prepended, so newer batches
	 * come first.
	 */
	public  CustomStickerHome.LoaderList 					stickerList = new CustomStickerHome.LoaderList();	// 贴纸的最新tab信息
	/**
	 * Insertion order is kept, so the panel reads call, photos, camera, group chat, then video
	 * call when enabled.
	 */
	private LinkedHashMap<Integer, Integer> menuPanel = new LinkedHashMap<Integer, Integer>();
	/**
	 * Regex alternation of every emoji code, built once by facePattern and then reused.
	 */
	private String						facePattern  = null;
	/**
	 * Delete key that getStickerData appends to the end of each emoji page.
	 */
	public EmoticonBean                 backDelBean = new EmoticonBean();
	/**
	 * Keyed by MenuType ordinal; each value lists menu string ids that getMenuList removes from
	 * the full panel for that chat type.
	 */
	private SparseArray<ArrayList<Integer>>	chatTypeTable = new SparseArray<ArrayList<Integer>>();
	private StickerBase.StickerSource  source = StickerBase.StickerSource.Unknow;
	private boolean                     isTabNewsTip = false;
	private boolean                     isOpenNewsTip = false;
	private boolean                     isCollectNewsTip = false;
	/**
	 * Keeps getNewStickers from starting a second request while one is pending; cleared inside the
	 * response callback.
	 */
	private boolean						isLoading = false;	// false:无loading, true:loading中
	
	/**
	 * Chat categories used as chatTypeTable keys; Unknow means no menu is offered at all.
	 */
	private enum MenuType {
		Unknow,
		Single,
		Discuss,
		Group,
		Digisocial,
		Self
	}

	/**
	 * createEmojiMap must run first because it also builds the "emoji" sticker list from the
	 * finished map; createDeEmocTabList reads the database when custom stickers are enabled.
	 */
	public EmoticonManager() {
		createEmojiMap();
		createMenuPanel();
		createChatTypeTable();
		createDeEmocTabList();
	}
	
	public static EmoticonManager getInstace() {
		if(mReplyBarManager == null) {
			mReplyBarManager = new EmoticonManager();
		}
		return mReplyBarManager;
	}
	
	public HashMap<String,Integer> getDigiBqMap() {
		return emojiMap;
	}
	
	public HashMap<Integer,Integer> getMenuPanelMap() {
		return menuPanel;
	}
	
	/* 创建表情库 */
	private void createEmojiMap() {
		// emoji
		emojiMap.put(":)", R.drawable.face_smile);
		// Hyphen-nose variants point at the same drawable as the short form; filterFaceList keeps
		// only one code per drawable for the picker.
		emojiMap.put(":-)", R.drawable.face_smile);
		emojiMap.put(":(", R.drawable.face_sad);
		emojiMap.put(":-(", R.drawable.face_sad);
		emojiMap.put(":D", R.drawable.face_laugh);
		emojiMap.put(":-D", R.drawable.face_laugh);
		emojiMap.put("8-)", R.drawable.face_cool);
		emojiMap.put(":O", R.drawable.face_surprised);
		emojiMap.put(":-O", R.drawable.face_surprised);
		emojiMap.put(":P", R.drawable.face_naughty);
		emojiMap.put(":-P", R.drawable.face_naughty);
		emojiMap.put(";(", R.drawable.face_crying);
		emojiMap.put(";-(", R.drawable.face_crying);
		emojiMap.put(":}", R.drawable.face_titter);
		emojiMap.put(":-}", R.drawable.face_titter);
		emojiMap.put(":*", R.drawable.face_kiss);
		emojiMap.put(":-*", R.drawable.face_kiss);
		emojiMap.put("[shy]", R.drawable.face_shy);
		emojiMap.put(":{", R.drawable.face_angry);
		emojiMap.put(":-{", R.drawable.face_angry);
		emojiMap.put(":`(", R.drawable.face_tears);
		emojiMap.put("[crazy]", R.drawable.face_crazy);
		emojiMap.put("[coldcaught]", R.drawable.face_cold_caught);
		emojiMap.put("[curse]", R.drawable.face_cursing);
    	emojiMap.put("[abash]",R.drawable.face_abashed);
    	emojiMap.put("[cute]",R.drawable.face_cute);
    	emojiMap.put("[question]",R.drawable.face_question_here);
    	emojiMap.put("[whew]",R.drawable.face_relieved);
    	emojiMap.put("[tired]",R.drawable.face_tired);
    	emojiMap.put("[shhh]",R.drawable.face_shhh);
    	emojiMap.put("[sleep]",R.drawable.face_sleeping);
    	emojiMap.put("|-)",R.drawable.face_sleepy);
    	emojiMap.put("[despise]",R.drawable.face_despising);
    	emojiMap.put(":x",R.drawable.face_shut_up);
    	emojiMap.put(":-x",R.drawable.face_shut_up);
    	emojiMap.put("[disdain]",R.drawable.face_disdaining);
    	emojiMap.put("[dislike]",R.drawable.face_dislike);
    	emojiMap.put("[dismissive]",R.drawable.face_dismissive);
    	emojiMap.put("[yourehot]",R.drawable.face_youre_hot);
    	emojiMap.put("[grin]",R.drawable.face_grinning);
    	emojiMap.put("[happy]",R.drawable.face_happy);
    	emojiMap.put("[hungry]",R.drawable.face_hungry);
    	emojiMap.put("[mischievous]",R.drawable.face_giggle);
    	emojiMap.put("[great]",R.drawable.face_great);
    	emojiMap.put("[negative]",R.drawable.face_negative);
    	emojiMap.put("[bye]",R.drawable.face_bye);
    	emojiMap.put("[daze]",R.drawable.face_drowsing);
    	emojiMap.put("[embarrass]",R.drawable.face_embarrassed);
    	emojiMap.put("[evil]",R.drawable.face_evil);
    	emojiMap.put("[eyeroll]",R.drawable.face_eyes_rolling);
    	emojiMap.put("[scare]",R.drawable.face_scared);
    	emojiMap.put("[confused]",R.drawable.face_giddy);
    	emojiMap.put("[proud]",R.drawable.face_inflatable);
    	emojiMap.put("[aggrieved]",R.drawable.face_it_wasnt_me);
    	emojiMap.put("[knock]",R.drawable.face_knock);
    	emojiMap.put("[fume]",R.drawable.face_fumed);
    	emojiMap.put("[hardwork]",R.drawable.face_hard_working);
    	emojiMap.put("[haughty]",R.drawable.face_haughty);
    	emojiMap.put("[oops]",R.drawable.face_pops);
    	emojiMap.put("[pitiful]",R.drawable.face_poor);
    	emojiMap.put("[wronged]",R.drawable.face_wronged);
    	emojiMap.put("[puke]",R.drawable.face_puking);
    	emojiMap.put("[sick]",R.drawable.face_sick);
    	emojiMap.put(":S", R.drawable.face_skull);
    	emojiMap.put(":-S",R.drawable.face_skull);
    	emojiMap.put("[unlucky]",R.drawable.face_unlucky);
    	emojiMap.put("[birthday]",R.drawable.face_cake);
    	emojiMap.put("[gift]",R.drawable.face_gift);
    	emojiMap.put("[ok]",R.drawable.face_ok);
    	emojiMap.put("[beer]",R.drawable.face_bear);
    	emojiMap.put("[football]",R.drawable.face_football);
    	emojiMap.put("[handshake]",R.drawable.face_handshake);
    	
    	// "[back_del]" is not a key of emojiMap, so facePattern never matches it and
    	// filterFaceList never lists it.
    	backDelBean.setName("[back_del]");
    	backDelBean.setImgResId(R.drawable.ic_action_backspace);
    	
    	// Runs after the last put so the list covers every drawable; storing it under "emoji" lets
    	// getStickerList return it directly.
    	ArrayList<EmoticonBean> emojis = filterFaceList();
    	if( emojis != null ) {
    		stickersMap.put( "emoji", emojis );
    	}
	}
	
	/**
	 * Menu string ids map to their icons; the video call entry exists only when
	 * AVC.enabled_video_call is set.
	 */
	private void createMenuPanel() {
		menuPanel.put( R.string.free_call, R.drawable.chat_plus_call );
		menuPanel.put( R.string.photos, R.drawable.chat_plus_img );
		menuPanel.put( R.string.camera, R.drawable.chat_plus_camera );
		menuPanel.put( R.string.group_chat, R.drawable.chat_plus_group );
		if( AVC.enabled_video_call ) {
			menuPanel.put( R.string.video_call, R.drawable.chat_plus_video );
		}
	}
	
	/**
	 * Single and Digisocial chats hide call and video only when WebRTC is unsupported; Discuss and
	 * Self always hide both; Group hides both plus group chat. Removing an id that menuPanel
	 * lacks, such as video call when disabled, has no effect.
	 */
	private void createChatTypeTable() {
		ArrayList<Integer> singleValues = new ArrayList<Integer>();
		if( !WebRTCManager.getSingleton().isSupport() ) {
			singleValues.add( R.string.free_call );
			singleValues.add( R.string.video_call );
		}
		// SparseArray.append with a key below the largest so far falls back to put, so the
		// non-ascending ordinals used here still land correctly.
		chatTypeTable.append( MenuType.Single.ordinal(), singleValues );
		
		ArrayList<Integer> discussValues = new ArrayList<Integer>();
		discussValues.add( R.string.free_call );
		discussValues.add( R.string.video_call );
		chatTypeTable.append( MenuType.Discuss.ordinal(), discussValues );
		
		// Self shares the same list object as Discuss, so changing one list changes both.
		chatTypeTable.append( MenuType.Self.ordinal(), discussValues );
		
		ArrayList<Integer> digisocialValues = new ArrayList<Integer>();
		if( !WebRTCManager.getSingleton().isSupport() ) {
			digisocialValues.add( R.string.free_call );
			digisocialValues.add( R.string.video_call );
		}
		chatTypeTable.append( MenuType.Digisocial.ordinal(), digisocialValues );
		
		ArrayList<Integer> groupValues = new ArrayList<Integer>();
		groupValues.add( R.string.free_call );
		groupValues.add( R.string.video_call );
		groupValues.add( R.string.group_chat );
		chatTypeTable.append( MenuType.Group.ordinal(), groupValues );
	}
	
	/**
	 * 初始化贴纸的tab信息栏
	 */
	private void createDeEmocTabList() {
		if(emocTabList == null) {
			emocTabList = new ArrayList<EmoTabBarBean>();
		}
		// Cleared so that a rebuild from getEmocTabList replaces entries instead of duplicating
		// them.
		emocTabList.clear();

		// Recent takes index 0 here, which pushes emoji and cat to 1 and 2 and leaves index 3 for
		// collect.
		if (AVC.enabled_custom_sticker) {
			EmoTabBarBean bean = new EmoTabBarBean();
			bean.setGroupId("recent");
			bean.setFavCoverHighlightUrl("sticker_tab_recent");
			bean.setType("Recent");
			emocTabList.add(bean);
		}
		
		EmoTabBarBean bean = new EmoTabBarBean();
		bean.setGroupId("emoji");
		bean.setFavCoverHighlightUrl("sticker_tab_default");
		bean.setType("Emoji");
		emocTabList.add(bean);

		EmoTabBarBean catBean = new EmoTabBarBean();
		catBean.setGroupId("cat");
		catBean.setFavCoverHighlightUrl("sticker_tab_cat");
		catBean.setType("StickerDefault");
		emocTabList.add(catBean);
		
		/* 只有大于等于一组collect的时候，才展示homePage的tab */
		if( AVC.enabled_custom_sticker ) {
			// The collect tab is shown only if the database already holds at least one collected
			// sticker.
			ArrayList<EmoticonBean> stickers = DataHelper.getOauthStickersType( Constant.EmocType.StickerCollect.name(), "desc" );
			if( stickers != null && stickers.size() > 0 ) {
				EmoTabBarBean collectBean = new EmoTabBarBean();
				collectBean.setGroupId("collect");
				collectBean.setFavCoverHighlightUrl("sticker_tab_favorite");
				collectBean.setType("StickerCollect");
				emocTabList.add(collectBean);
			}
		}

		/* 判断是否有图标任务库表情的信息需要从数据库拉出来 */
		if( AVC.enabled_custom_sticker ) {
			// Keyword tabs saved earlier by addAllKeyWordList are appended after the built-in
			// tabs.
			ArrayList<EmoTabBarBean> lists = DataHelper.getTabBarList();
			if (lists != null && lists.size() > 0) {
				emocTabList.addAll(lists);
			}				
		}
	}
	
	/* 获取不同的表情符, */
	public String facePattern() {
		// Each code has its regex metacharacters escaped and is joined with "|"; for example
		// "[shy]" becomes "\[shy\]" and ":-)" becomes ":\-\)". The order of alternatives follows
		// HashMap iteration.
		if( Utils.isEmpty(facePattern) ) {
			facePattern = "";
			Set<String> keySet = emojiMap.keySet();
			for (String key : keySet) {
				String temp = key.replace("[","\\[").replace("]","\\]")
						.replace("(","\\(").replace(")","\\)")
						.replace("-","\\-").replace("|","\\|")
						.replace("<","\\<").replace(">","\\>")
						.replace("*","\\*").replace("{","\\{")
						.replace("}","\\}");
				
				facePattern += temp + "|";
			}

			// Drops the trailing "|" left by the last loop pass.
			facePattern = facePattern.substring(0, facePattern.length()-1);
		}
		return facePattern;
	}
	
	/**
	 * Builds one bean per distinct drawable: each key's drawable id is compared with the ids of
	 * beans already kept, and only the first key seen for a drawable is kept, so which of ":)" or
	 * ":-)" appears depends on HashMap iteration order.
	 */
	public ArrayList<EmoticonBean> filterFaceList() {
		ArrayList<EmoticonBean> myFaceList = new ArrayList<EmoticonBean>();
		
		Iterator<String> keyEm = emojiMap.keySet().iterator();
		
		while (keyEm.hasNext()) {
			EmoticonBean bean = new EmoticonBean();
			boolean isAdded = false;
			
			Object key = keyEm.next();
			int resId = emojiMap.get((String) key);

			for( int j = 0; j < myFaceList.size(); j++ ) {
				// Kept beans carry an emojiMap key as their name, so this lookup always finds a
				// value.
				int existingResId = emojiMap.get( myFaceList.get(j).getName() );
				if ( resId == existingResId) {
					isAdded = true;
					break;
				}
			}
			
			if( !isAdded ) {
				bean.setName((String)key);
				bean.setImgResId( resId );
			
				myFaceList.add(bean);
			}
		}
		return myFaceList;
	}
	
	/**
	 * Returns Unknow for a null session or an unlisted type; a single chat with server id 10000 is
	 * Digisocial, one with the user's own id is Self, and others are Single.
	 */
	private MenuType calMenuType( ChatSessionInfo info ) {
		MenuType type = MenuType.Unknow;
		
		if( info == null ) {
			return type;
		}
		
		ChatSessionInfo.Type chatType = info.getType();
		switch (chatType) {
		case Single:
			// 判断对话人是否是digisocial
			if (info.getServerId() == 10000) {
				type = MenuType.Digisocial;
			} else {
				if (LoginInfo.getSingleton().isMyId(info.getServerId())) {
					type =  MenuType.Self;
				} else {
					type = MenuType.Single;
				}
			}
			break;

		case Discuss:
			type = MenuType.Discuss;
			break;

		case Group:
			type = MenuType.Group;
			break;
		default:
			type = MenuType.Unknow;
			break;
		}
		
		return type;
	}
	
	/**
	 * Returns null when the chat type is Unknow, so callers must handle null. Example: a Group
	 * chat with video enabled starts as [free_call, photos, camera, group_chat, video_call], loses
	 * free_call, video_call and group_chat, and ends as [photos, camera].
	 */
	public ArrayList<Integer> getMenuList( ChatSessionInfo info ) {
		MenuType type = calMenuType( info );
		if( type == MenuType.Unknow ) {
			return null;
		}
		
		// 默认先将menu列表都添加
		ArrayList<Integer> menuList = new ArrayList<Integer>();
		Iterator<Integer> keyEm = menuPanel.keySet().iterator();
		
		while( keyEm.hasNext() ) {
			Object key = keyEm.next();
			menuList.add((Integer)key);
		}
		
		// 去掉当前对话类型指定的menu列表
		ArrayList<Integer> diffList = chatTypeTable.get( type.ordinal() );
		if( diffList != null ) {
			menuList.removeAll( diffList );
		}
		
		return menuList;
	}

	/**
	 * @description 获取贴纸库某个表情库有几页
	 * @method getStickerListCount
	 * @param stickerType 表情库类型
	 * @param strGroupName 表情库名称
	 */
	public int getStickerListCount(Context ctx, Constant.EmocType stickerType, String strGroupName) {
		int per_page_size = 8;
		int page_count = 0;
		List<EmoticonBean> list = getStickerList(ctx, stickerType, strGroupName);
		per_page_size = getPageSize(stickerType);
		int size = list.size();
		page_count = (size % per_page_size == 0) ? (size / per_page_size) : (size / per_page_size + 1);

		return page_count;
	}
	
	/**
	 * @description 根据表情名来加载
	 * @method getStickerList
	 * @param type
	 * @param groupName
	 */
	public ArrayList<EmoticonBean> getStickerList(Context ctx, Constant.EmocType type, String groupName) {

		ArrayList<EmoticonBean> stickers = null;
		
		if( stickersMap.containsKey(groupName) ) {
			stickers = stickersMap.get( groupName );
		} else {
			switch (type) {
			case StickerDefault:
				stickers = PlistParserUntils.getStickerList(ctx, groupName);
				break;
			case StickerCustom:
				stickers = DataHelper.getOauthStickers( type.name(), groupName, "asc" );
				break;
			case StickerCollect:
				stickers = DataHelper.getOauthStickersType( type.name(), "desc" );
				break;
			case Recent:
				stickers = DataHelper.getOauthStickersType( type.name(), "desc" );
				break;
			case Emoji:
				stickers = filterFaceList();
				break;
			default:
				stickers = new ArrayList<EmoticonBean>();
			}
	
			// Stored even when the loaded list is empty, so that group is not reloaded on later
			// calls.
			stickersMap.put( groupName, stickers );
		}
		
		return stickers;
	}
	
	/**
	 * Fills a group only when it is absent or empty, leaving a non-empty cached list untouched; an
	 * empty group name is ignored.
	 */
	public void addStickerList( String groupName, ArrayList<EmoticonBean> list ) {
		if( !Utils.isEmpty(groupName) ) {
			if( !stickersMap.containsKey(groupName) || stickersMap.get(groupName).size() <= 0 ) {
				stickersMap.put( groupName, list );
			}
		}
	}
	
	/**
	 * Emoji pages hold 20 entries and every other type holds 8.
	 */
	private int getPageSize( Constant.EmocType type ) {
		int count = 0;
		
		switch (type) {
		case Emoji:
			count = 20;
			break;
			
		default:
			count = 8;
			break;
		}
		
		return count;
	}
	
	/**
	 * Bundle defaults are group "", type Emoji, position 0 and page_size 0. Bounds are clamped: 45
	 * items with page_size 20 at position 2 give items 40 to 44, and position 3 gives an empty
	 * page.
	 */
	public List<EmoticonBean> getStickerData(Context ctx, Bundle bundle) {
		if (bundle == null) {
			return new ArrayList<EmoticonBean>();
		}
		String groupName = bundle.containsKey("groupName") ? bundle.getString("groupName") : "";
		Constant.EmocType type = bundle.containsKey("type") ? (Constant.EmocType) bundle.getSerializable("type") : Constant.EmocType.Emoji;
		int position = bundle.containsKey("position") ? bundle.getInt("position") : 0;
        int page_size = bundle.containsKey("page_size") ? bundle.getInt("page_size") : 0;
		int startIndex = 0;
		int endIndex = 0;

		// Reads the cache directly first and falls back to getStickerList, which loads and caches
		// the group.
		List<EmoticonBean> list = stickersMap.get(groupName);
		if (list == null) {
			list = getStickerList(ctx, type, groupName);
		}

		switch (type) {
		default:
			startIndex = position * page_size;
			if (startIndex > list.size()) {
				startIndex = list.size();
			}
			endIndex = startIndex + page_size;
			if (endIndex > list.size()) {
				endIndex = list.size();
			}
			
			if( groupName.equals("emoji") ) {
				// Copies the page before adding the delete key so the cached emoji list itself is
				// not changed.
				List<EmoticonBean> newList = new ArrayList<EmoticonBean>(list.subList(startIndex, endIndex));
				newList.add(backDelBean);
				
				return newList;
			}
			
			// Returns a subList view of the cached list; a structural change to that list, such as
			// an insert by addRecentSticker, makes later use of the view throw
			// ConcurrentModificationException.
			return list.subList(startIndex, endIndex);
		}
	}
	
	/**
	 * A list built without custom stickers holds only two tabs, so each call rebuilds it; with
	 * custom stickers the recent tab brings it to at least three and the cached list is reused.
	 */
	public ArrayList<EmoTabBarBean> getEmocTabList() {
		if(emocTabList.size()<3) {
			createDeEmocTabList();
		}
		return emocTabList;
	}

	/**
	 * Tags the bean as Recent, loads stored recents into the cache if the group is missing, drops
	 * any entry with the same id, puts the bean first, trims to 24, and writes the bean to the
	 * database.
	 */
	public void addRecentSticker(EmoticonBean bean) {
		if (bean == null) {
			return;
		}

		bean.setType(Constant.EmocType.Recent.name());
		if (!stickersMap.containsKey("recent")) {
			ArrayList<EmoticonBean> stored = DataHelper.getOauthStickersType(Constant.EmocType.Recent.name(), "desc");
			if (stored != null && stored.size() > 0) {
				stickersMap.put("recent", stored);
			}
		}
		if (stickersMap.containsKey("recent")) {
			ArrayList<EmoticonBean> beanList = stickersMap.get("recent");

			Iterator<EmoticonBean> it = beanList.iterator();
			while (it.hasNext()) {
				EmoticonBean temp = it.next();

				if(temp.getId() == bean.getId()) {
					it.remove();
				}
			}
			
			beanList.add(0, bean);
			int count = beanList.size();
			// Example: 25 entries after the insert means one pass, removing index 24, the oldest;
			// each removal shifts the rest, so index 24 is removed again on each pass.
			if(count > 24) {
				for(int i = 0; i < count - 24; i++) {
					EmoticonBean delBean = beanList.remove(24);
					if(delBean != null) {
						DataHelper.deleteOauthSticker(delBean);
					}
				}
			}
		} else {
			ArrayList<EmoticonBean> beanList = new ArrayList<EmoticonBean>();
			beanList.add(0, bean);
			
			stickersMap.put("recent", beanList);
		}

		/* 并且需要将sticker写入数据库  */
		DataHelper.insertOauthSticker(bean);
	}

	/**
	 * @description 收藏一个贴纸信息到本地
	 * @method addCollectSticker
	 */
	public void addCollectSticker( EmoticonBean bean ) {
		if( bean == null ) {
			return;
		}

		bean.setType( Constant.EmocType.StickerCollect.name() );
		if (!stickersMap.containsKey("collect")) {
			ArrayList<EmoticonBean> stored = DataHelper.getOauthStickersType( Constant.EmocType.StickerCollect.name(), "desc" );
			if (stored != null && stored.size() > 0) {
				stickersMap.put("collect", stored);
			}
		}
		
		if (stickersMap.containsKey("collect")) {
			ArrayList<EmoticonBean> beanList = stickersMap.get("collect");
			boolean isRepeat = false;

			Iterator<EmoticonBean> it = beanList.iterator();
			while (it.hasNext()) {
				EmoticonBean temp = it.next();

				if(temp.getId() == bean.getId()) {
					isRepeat = true;
				}
			}
			
			if(!isRepeat) {
				beanList.add(0, bean);
			}
			
		} else {
			ArrayList<EmoticonBean> beanList = new ArrayList<EmoticonBean>();
			beanList.add(0, bean);
			stickersMap.put("collect", beanList);
			
			// 主页的tab栏添加一个
			addOrDelCollectTab( true );
		}

		/* 并且需要将sticker写入数据库  */
		DataHelper.insertOauthSticker(bean);
	}

	/**
	 * Adding inserts a collect tab at index 3 unless one is already there, or appends it when
	 * fewer than four tabs exist; removing takes out the entry at index 3 when at least four tabs
	 * exist, without checking its group id.
	 */
	private void addOrDelCollectTab( boolean isAdd ) {
		if( isAdd ) {
			if( emocTabList.size() >= 4 ) {
				EmoTabBarBean tempbean = emocTabList.get(3);
				if(!tempbean.getGroupId().equals("collect")) {
					EmoTabBarBean bean = new EmoTabBarBean();
					bean.setGroupId("collect");
					bean.setFavCoverHighlightUrl("sticker_tab_favorite");
					bean.setType("StickerCollect");
					emocTabList.add(3, bean);
				}
			} else {
				EmoTabBarBean bean = new EmoTabBarBean();
				bean.setGroupId("collect");
				bean.setFavCoverHighlightUrl("sticker_tab_favorite");
				bean.setType("StickerCollect");
				emocTabList.add(bean);
			}
		} else {
			if( emocTabList.size() >= 4 ) {
				emocTabList.remove(3);
			}
		}
	}
	/**
	 * @description 去收藏
	 * @method delCollectSticker
	 * @param bean
	 */
	public void delCollectSticker(EmoticonBean bean) {
		if( bean == null ) {
			return;
		}

		if (stickersMap.containsKey("collect")) {
			ArrayList<EmoticonBean> beanList = stickersMap.get("collect");

			Iterator<EmoticonBean> it = beanList.iterator();
			while (it.hasNext()) {
				EmoticonBean temp = it.next();

				if(temp.getId() == bean.getId()) {
					it.remove();
				}
			}
			
			if(beanList.size() == 0) {
				// 主页的tab栏去掉一个
				addOrDelCollectTab( false );
			}
		}

		/* 这里需要去数据库去拿出这条收藏数据并删除  */
		DataHelper.deleteOauthSticker( bean );
	}
	
	/**
	 * @description 是否已经收藏
	 * @method isCollected
	 * @param bean
	 */
	public boolean isCollected(EmoticonBean bean) {
		if( bean == null ) {
			return false;
		}
		
		boolean result = false;
		
		if (stickersMap.containsKey("collect")) {
			ArrayList<EmoticonBean> beanList = stickersMap.get("collect");

			Iterator<EmoticonBean> it = beanList.iterator();
			while (it.hasNext()) {
				EmoticonBean temp = it.next();

				if(temp.getId() == bean.getId()) {
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * @description  打开一项关键词，表示打开一个图标任务类别
	 * @method addAllKeyWordList
	 */
	public void addAllKeyWordList( String keyword, String cover_url, List<EmoticonBean> keyList ) {
		if (Utils.isEmpty(keyword)) {
			return;
		}
		
		if (isHasTabList(keyword)) {
			return;
		}
		
		if (keyList != null && keyList.size() > 0) {
			// Copied so later changes to the caller's list do not affect the cache.
			ArrayList<EmoticonBean> list = new ArrayList<EmoticonBean>(keyList);

			stickersMap.put(keyword, list);

			EmoTabBarBean bean = new EmoTabBarBean();
			bean.setGroupId(keyword);
			bean.setFavCoverUrl(cover_url);
			bean.setFavCoverHighlightUrl("face_tab_cat");
			bean.setType("StickerCustom");

			Iterator<EmoTabBarBean> it = emocTabList.iterator();
			while (it.hasNext()) {
				EmoTabBarBean tempbean = it.next();
				
				if(tempbean.getGroupId().equals(keyword)) {
					it.remove();
				}
			}

			int count = emocTabList.size();
			if(count >= 4){
				EmoTabBarBean tempbean = emocTabList.get(3);
				if(tempbean.getGroupId().equals("collect")) {
					emocTabList.add(4, bean);
				} else {
					emocTabList.add(3, bean);
				}
			} else {
				emocTabList.add(bean);
			}

			for (EmoticonBean item : list) {
				DataHelper.insertOauthSticker(item);
			}

			DataHelper.insertEmocBarTab(bean);
		}
	}

	/**
	 * @description 根据关键字去掉贴纸信息库
	 * @method delKeyWordList
	 * @param keyword
	 */
	public void delKeyWordList(String keyword) {
		if( Utils.isEmpty(keyword) ) {
			return;
		}
		
		if(emocTabList != null && emocTabList.size() != 0) {
			Iterator<EmoTabBarBean> it = emocTabList.iterator();
			
			while(it.hasNext()) {
				EmoTabBarBean bean = it.next();
				String groudid = bean.getGroupId();
				
				if(keyword.equals(groudid)) {
					it.remove();
				}
			}

			if(stickersMap.containsKey(keyword)) {
				stickersMap.remove(keyword);
			}

			DataHelper.deleteTabAndStickers(keyword);
		}
	}

	/**
	 * @description 根据关键字去掉贴纸信息库
	 * @method delKeyWordList
	 * @param list
	 */
	public void delKeyWordList(ArrayList<EmoTabBarBean> list) {
		if (list != null && list.size() != 0) {

			for(EmoTabBarBean bean: list) {
				String keyword = bean.getGroupId();
				if (stickersMap.containsKey(keyword)) {
					stickersMap.remove(keyword);
				}
			}

			DataHelper.deleteTabAndStickers(list);
		}
	}
	
	/**
	 * @description 判断是否检测的图标库信息已经存在
	 * @method isHasTabList
	 * @param keyword
	 */
	public boolean isHasTabList(String keyword) {
		if(!Utils.isEmpty(keyword)) {
			Iterator<EmoTabBarBean> it = emocTabList.iterator();
			while(it.hasNext()) {
				EmoTabBarBean bean = it.next();
				if(keyword.equals(bean.getGroupId())) {
					return true;
				}
			}
		} else {
			return false;
		}

		return false;
	}
	
	/**
	 * @description 获取缓存的贴纸删除列表信息
	 * @method getCacheStickersMap
	 * @param keyword
	 */
	public ArrayList<EmoticonBean> getCacheStickersMap( String keyword ) {
		if( cacheStickersMap == null ) {
			cacheStickersMap = new HashMap<String, ArrayList<EmoticonBean>>();
		}
		
		if( cacheStickersMap.containsKey(keyword) ) {
			return cacheStickersMap.get(keyword);
		}
		
		return new ArrayList<EmoticonBean>();
	}

	/**
	 * @description 获取source
	 * @method getSource
	 */
	public StickerBase.StickerSource getSource() {
		return source;
	}
	/**
	 * @description 设置showSticker的来源
	 * @method setSource
	 * @param source
	 */
	public void setSource(StickerBase.StickerSource source) {
		this.source = source;
	}

    /**
     * @description 拉取最新的贴纸信息
     * @method getNewStickers
     */
    public void getNewStickers() {
		if (isLoading) {
			return;
		}
		isLoading = true;

		int type = 1;
		final int seq = getMaxSeq();

		if (LogUtility.isEnable()) {
			LogUtility.trace("getNewStickers:type:" + type + ":seq:" + seq);
		}
        NetworkEngine.getSingleton().getStickerList(type, seq, new DigiJsonHttpResponseHandler() {

			@Override
			public void onFinish(FastJSONObject response) {

				if (LogUtility.isEnable()) {
					LogUtility.trace("getNewStickers:response:" + response);
				}

				if(response != null && response.length() > 0 && response.has("array")) {
                    FastJSONArray arr = response.optJSONArray("array");
                    int count = arr.length();
					// An empty array also clears the loading flag, so the next call can fetch
					// again.
					if (count == 0) {
						isLoading = false;

						return;
					}
					CustomStickerHome.LoaderList gridData = new CustomStickerHome.LoaderList();
					boolean isNew = false;

					for (int i = 0; i < count; i++) {
						FastJSONObject item = arr.optJSONObject(i);
						StickerCatalogBean bean = new StickerCatalogBean();
						bean.setJson(item);
						if (bean.getSeq() > seq) {
							// seq大于0时设置最新标记
							if (seq > 0) {
								bean.setNew(true);
							}
							isNew = true;
						} else {
							bean.setNew(false);
						}
						gridData.add(bean);
					}

					int size = gridData.size();

					if (size > 0) {
						// Only the first entry's seq is compared and stored. Example: stored seq 5
						// and entries 7, 6, 5 flag 7 and 6 as new, store 7, and broadcast.
						StickerCatalogBean bean = (StickerCatalogBean) gridData.get(0);
						if (bean.getSeq() > seq) {
							setMaxSticker(bean.getSeq());
						}

						stickerList.addAll(0, gridData);

						if (isNew) {
							sendBroast();
						}
					}
				}

				isLoading = false;
			}
		});
    }
    
    /**
     * The tip flags are set by sendBroast, cleared only through their setters, and live only in
     * memory.
     */
    public boolean isTabNewsTip() {
		return isTabNewsTip;
	}


	public void setTabNewsTip(boolean isTabNewsTip) {
		this.isTabNewsTip = isTabNewsTip;
	}


	public boolean isOpenNewsTip() {
		return isOpenNewsTip;
	}


	public void setOpenNewsTip(boolean isOpenNewsTip) {
		this.isOpenNewsTip = isOpenNewsTip;
	}
    
    
    public boolean isCollectNewsTip() {
		return isCollectNewsTip;
	}


	public void setCollectNewsTip(boolean isCollectNewsTip) {
		this.isCollectNewsTip = isCollectNewsTip;
	}
	
	/**
	 * cache_max_seq is fixed at 0, so this returns the stored per-user value, or 0 if that value
	 * is negative.
	 */
	private int getMaxSeq() {
		int local_seql = getMaxSticker();

		int cache_max_seq = 0;

		return Math.max(cache_max_seq, local_seql);
	}
	
	/**
	 * The key is the logged-in user id plus ".max_sticker_id", so each account keeps its own
	 * value, defaulting to 0.
	 */
	private int getMaxSticker() {
		SharedPreferences max_sticker = GlobalContextHelper.getContext()
				.getSharedPreferences("com.digi.MAX_STICKER_DATA", Context.MODE_PRIVATE);
		return max_sticker.getInt(LoginInfo.getSingleton().getId() + ".max_sticker_id", 0);
	}

	/**
	 * commit writes synchronously, so the new max is stored before the callback continues.
	 */
	private void setMaxSticker(int maxseq) {
		SharedPreferences history = GlobalContextHelper.getContext()
				.getSharedPreferences("com.digi.MAX_STICKER_DATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putInt(LoginInfo.getSingleton().getId()+".max_sticker_id",maxseq);
		ed.commit();
	}

	/**
	 * @description 获取小红点个人最大seq ID
	 * @method getMaxStickerId
	 * @param redPointType 小红点类型
	 * @return int 个人最大seq ID
	 */
	private int getMaxStickerId(RedPointType redPointType) {
		SharedPreferences max_sticker = GlobalContextHelper.getContext()
				.getSharedPreferences("com.digi.MAX_STICKER_DATA", Context.MODE_PRIVATE);
		return max_sticker.getInt(LoginInfo.getSingleton().getId() + ".max_sticker_id." + redPointType.name(), 0);
	}

	/**
	 * @description 设置小红点个人最大seq ID
	 * @method setMaxStickerId
	 * @param redPointType 小红点类型
	 */
	private void setMaxStickerId(RedPointType redPointType) {
		int maxStickerId = getMaxSticker();
		SharedPreferences history = GlobalContextHelper.getContext()
				.getSharedPreferences("com.digi.MAX_STICKER_DATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putInt(LoginInfo.getSingleton().getId() + ".max_sticker_id." + redPointType.name(), maxStickerId);
		ed.commit();
	}

	/**
	 * @description 判断小红点当前维度下是否为最新
	 * @method isLocalNewest
	 * @param type 小红点类型
	 * @return boolean true:本地已经是最新, false:本地不是最新
	 */
	public boolean isLocalNewest(RedPointType type) {
		int maxStickerId = getMaxSeq();
		int redPointMaxStickerId = getMaxStickerId(type);
		return redPointMaxStickerId >= maxStickerId;
	}
	/**
	 * @description 设置小红点当前个人的最大seq ID
	 * @method setLocalNewest
	 * @param type 小红点类型
	 */
	public void setLocalNewest(RedPointType type) {
		setMaxStickerId(type);
	}

	/**
	 * Sets the tab and open tips but not the collect tip, then broadcasts StickerNewBroadcast with
	 * isNew true.
	 */
	private void sendBroast() {
    	isTabNewsTip = true;
    	isOpenNewsTip = true;
    	Bundle feedback = new Bundle();
        feedback.putBoolean("isNew", true);
        BroadcastCenter.getInstance().send(BroadcastId.StickerNewBroadcast, feedback);//更新红点显示
    }
}
