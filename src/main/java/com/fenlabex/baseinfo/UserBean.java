/*
 * Holds one user's profile, follow and friend state and a paged list of their posts, and moves
 * that profile between JSON, the local user cache and the network. parseJson overwrites only the
 * fields whose keys are present, so a partial response updates some fields and leaves the rest
 * alone. toJsonStr and saveToLocal write a full snapshot keyed by id, and loadLocal reads it back
 * once per instance. Follow, unfollow and say-hi calls start background work whose callbacks
 * change isFollow or isFriend when the server answers. Screens learn of changes through
 * BroadcastCenter: updateUI sends the user id and notifyDataLoadError sends the error.
 */
package com.fenlabex.baseinfo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.feed.FeedBean;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.FollowTask;
import com.fenlabex.task.GetPostListInUserBeanTask;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.task.ReplySayHiTask;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;

import java.util.ArrayList;
import java.util.Random;

public class UserBean implements java.lang.Cloneable {
	public static enum UpdateUI_Param{
		UserId,
	}
	
	/**
	 * 1 means followed and 0 means not; parseJson maps a boolean true to 1 and false to 0.
	 * Starting at 1 makes follow and followShowTip return at once until a parse sets another
	 * value.
	 */
	public int isFollow = 1;
	public String profile_image_url = "";
	public String profile_image_url2 = "";
	public String profile_image_url3 = "";
	public String profile_image_url4 = "";
	private int id;
	public int isFriend;
	public String description = "";
	private String name = "";
	public int gender;
	public int followers_count = 0;
	public int fans_count = 0;
	private String original_name = "";
	public String backgroud;
	/** This user's posts as the friend space last loaded them, newest first. */
	public ArrayList<FeedBean> feedList = new ArrayList<FeedBean>();
	/** The change version of the last load of feedList. */
	public long lastUpdatetime;
	public int from_type;
	public boolean hasFromType = false;
    private String screen_name = "";
	public String fb_name = "";
    public String mobile = "";
    public String clientVer = "";
    /**
     * Stays -1 until a parsed JSON carries "isFollowed".
     */
    public int isFollowed = -1;
    /**
     * Kept as a string and written and read under the key "like_count".
     */
    public String liked_nums = "0";
    /**
     * Written under the key "blockByMe"; parseJson accepts an integer (any non-zero is true) or a
     * boolean.
     */
    public boolean isBlocked = false;
    public String posts_count;
    /**
     * Set when a FollowTask starts and cleared in its callback; while it is true, follow,
     * followShowTip and unFollow all return without starting a second task.
     */
    private boolean isFollowing = false;
	/**
	 * binarySearch requires this list to be ordered by post id, largest first.
	 */
	public ArrayList<PostBean> postList = new ArrayList<PostBean>();  
	public String postListNextCursor = "0";
	public String postListPrevCursor = "0";
	/**
	 * True while a getPostList task is running, so a second call returns at once.
	 */
	public boolean isUpdatePostList = false;
	/**
	 * Set to false once a normal-mode page comes back empty; only setLoadingState sets it to true
	 * again.
	 */
	public boolean canUpdatePostList = true;
	/**
	 * Passed to GetPostListInUserBeanTask; set by setLoadingState and cleared after the first
	 * empty reply in that mode.
	 */
	public boolean isSwitch =false;
	
	/**
	 * Guards loadNewest against a second request; copyData is the code here that clears it.
	 */
	protected boolean mIsLoadingNew = false;
	protected boolean mIsNewest = false;
	/**
	 * Makes loadLocal read the cache at most once per instance, even though getUser calls it on
	 * every lookup.
	 */
	protected boolean mIsHadLoadOld = false;
	public int onlined = 0;
	public long last_seen = 0;
	/**
	 * Set to the current time when online state arrives from a parse that may stamp it; a cached
	 * copy keeps its stored value.
	 */
	public long statusUpdateTime = 0;
	
	public int getId(){
		return id;
	}
	
	public void setId(int idInt){
		id = idInt;
	}
	
	public boolean isNewest()
	{
		return mIsNewest;
	}
	
	public void setIsNewest( boolean isNewest )
	{
		mIsNewest = isNewest;
	}
	
	/**@return 返回可用的最大头像*/
	public String getLargeHeadUrl(){
		// Tries url4, then url3, then returns url2 without checking it, so the result can be
		// empty. Example: url4 "" and url3 "a" gives "a".
		if(profile_image_url4!=null&&profile_image_url4.length()>0){
			return profile_image_url4;
		}else if (profile_image_url3!=null&&profile_image_url3.length()>0){
			return profile_image_url3;
		}else{
			return profile_image_url2;
		}
	}
	
	/**
	 * Only url3 is written, so while url4 is non-empty getLargeHeadUrl still returns url4.
	 */
	public void setLargeHeadUrl(String url){
		profile_image_url3 = url;
	}
	public String getBackgroud(){
		return backgroud;
	}
	
	public void setBackgroud(String u){
		backgroud = u;
	}
	


	/**
	 * Example: screen_name "" and name "amy" gives "amy"; a non-empty screen_name always wins.
	 */
	public String getDisplayName(){
		if(screen_name != null && !screen_name.equals("")){
			return screen_name;
		}else
			return name;
	}
	
	/**
	 * @return 昵称，没名字获取名字 
	 */
	public String getOriginalName(){
		if(original_name != null && !original_name.equals(""))
			 return original_name;
		else
			return name;
	}

	/**
	 * Returns the raw field with no fallback to name, unlike getOriginalName.
	 */
	public String getRealOriginalName() {
		return original_name;
	}
	
	/**
	 * Uses the same keys parseJson reads, so the result can be parsed back into a bean; note the
	 * renamed keys like_count, blockByMe and ver. from_type is written only when the last parse
	 * saw it.
	 */
	public FastJSONObject getJsonObject(){
		FastJSONObject jso = new FastJSONObject();
		jso.put("isFollow", isFollow);
		jso.put("profile_image_url", profile_image_url);
		jso.put("profile_image_url2", profile_image_url2);
		jso.put("profile_image_url3", profile_image_url3);
		jso.put("profile_image_url4", profile_image_url4);
		jso.put("id", id);
		jso.put("isFriend", isFriend);
		jso.put("description", description);
		jso.put("name", name);
		jso.put("gender", gender);
		jso.put("followers_count", followers_count);
		jso.put("fans_count", fans_count);
		jso.put("original_name", original_name);
    	jso.put("backgroud", backgroud);
    	if(hasFromType){
    		jso.put("from_type", from_type);
    	}
    	jso.put("screen_name", screen_name);
    	jso.put("fb_name", fb_name);
    	jso.put("mobile", mobile);
    	jso.put("like_count", liked_nums);
    	jso.put("isFollowed", isFollowed);
    	jso.put("blockByMe", isBlocked);
    	jso.put("posts_count", posts_count);
    	jso.put("ver", clientVer);
    	jso.put("last_seen", last_seen);
    	jso.put("onlined", onlined);
    	jso.put("statusUpdateTime", statusUpdateTime);
		return jso;
	}
	
	public int getGender(){
		return gender;
	}
	
	public void setGender(int value){
		gender = value;
	}
	
	public String getProfile_image_url(){
		return profile_image_url;
	}
	
	public String getProfile_image_url2(){
		return profile_image_url2;
	}
	
	public String getProfile_image_url3(){
		return profile_image_url3;
	}
	
	public String getProfile_image_url4(){
		return profile_image_url4;
	}
	
	public void setProfile_image_url(String value){
		profile_image_url = value;
	}
	
	public void setProfile_image_url2(String value){
		profile_image_url2 = value;
	}
	
	public void setProfile_image_url3(String value){
		profile_image_url3 = value;
	}
	
	public void setProfile_image_url4(String value){
		profile_image_url4 = value;
	}
	
	public String getName(){
		return name;
	}
	

	public void setName(String value){
		name = value;
	}
	
	public void setOriginName(String value) {
		original_name = value;
	}
    public void setScreen_name(String name) {
        this.screen_name = name;
    }

    public String getScreen_name() {
        return screen_name;
    }

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}    
	
    public String getMobileNumber() {
        return mobile;
    }
    
    public void setMobileNumber(String mobile) {
        this.mobile = mobile;
    }
    
    
    public void saveToLocal(){
		// An id of 0 means the bean has no user yet, so nothing is cached. The entry is keyed by
		// id and read back by loadLocal.
		if(id != 0){
    		DataHelper.insertUserCache(id, this.toJsonStr());
		}
    }
	
	/**
	 * Unlike getJsonObject, from_type is always written, so a bean reloaded from this string has
	 * hasFromType true even if the server never sent the key.
	 */
	private String toJsonStr() {
		FastJSONObject jo = new FastJSONObject();
		jo.put("isFollow", isFollow);
		jo.put("profile_image_url", profile_image_url);
		jo.put("profile_image_url2", profile_image_url2);
		jo.put("profile_image_url3", profile_image_url3);
		jo.put("profile_image_url4", profile_image_url4);
		jo.put("id", id);
		jo.put("isFriend", isFriend);
		jo.put("description", description);
		jo.put("name", name);
		jo.put("gender", gender);
		jo.put("followers_count", followers_count);
		jo.put("fans_count", fans_count);
		jo.put("original_name", original_name);
    	jo.put("backgroud", backgroud);
    	jo.put("from_type", from_type);
    	jo.put("screen_name", screen_name);
    	jo.put("fb_name", fb_name);
    	jo.put("mobile", mobile);
    	jo.put("like_count", liked_nums);
    	jo.put("isFollowed", isFollowed);
    	jo.put("blockByMe", isBlocked);
    	jo.put("posts_count", posts_count);
    	jo.put("ver", clientVer);
    	jo.put("onlined", onlined);
    	jo.put("last_seen", last_seen);
    	jo.put("statusUpdateTime", statusUpdateTime);
		return jo.toJSONString();
	}

	/**
	 * Null or unparseable input leaves every field unchanged; the error is only printed. Returns
	 * this so it can be chained.
	 */
	public UserBean setJsonStr(String jsoStr, boolean dontUpdateStatusTime) {
		if(jsoStr != null){
    		try {
				FastJSONObject jso = JSON.parseObject(jsoStr);
				this.parseJson(jso,dontUpdateStatusTime);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return this;
	}
    
	/**
	 * The whole parse sits in one try, so an exception part way leaves the earlier fields updated
	 * and the later ones as they were. dontUpdateStatusTime chooses whether online state is
	 * stamped with the current time or keeps a stored time.
	 */
	public void parseJson(FastJSONObject jso,boolean dontUpdateStatusTime){
    	try {
    		if(jso.has("isFollow")){
    			Object obj = jso.get("isFollow");
    			// Values other than an integer or a boolean leave isFollow unchanged.
    			if(obj instanceof Integer){
    				this.isFollow = jso.getIntValue("isFollow");
    			}else if(obj instanceof Boolean){
    				this.isFollow = jso.getBoolean("isFollow") ? 1 : 0;
    			}
    		}
    		if(jso.has("profile_image_url"))
    			this.profile_image_url = jso.getString("profile_image_url");
    		if(jso.has("profile_image_url2"))
    			this.profile_image_url2 = jso.getString("profile_image_url2");
    		
    		if(jso.has("profile_image_url3"))
    			this.profile_image_url3 = jso.getString("profile_image_url3");
    		
			if(jso.has("profile_image_url4"))
				this.profile_image_url4 = jso.getString("profile_image_url4");
    		if(jso.has("id"))
    			this.id = jso.getIntValue("id");
    		// Read after "id", so when both keys are present "uid" wins.
    		if(jso.has("uid"))
    			this.id = jso.getIntValue("uid");
    		if(jso.has("isFriend"))
    			this.isFriend = jso.getIntValue("isFriend");
    		if(jso.has("description"))
    			this.description = jso.getString("description");
    		if(jso.has("name"))
    			this.name = jso.getString("name");
    		if(jso.has("gender"))
    			this.gender = jso.getIntValue("gender");
    		if(jso.has("followers_count"))
    			this.followers_count = jso.getIntValue("followers_count");
    		if(jso.has("fans_count"))
    			this.fans_count = jso.getIntValue("fans_count");
    		if(jso.has("original_name"))
    			this.original_name = jso.getString("original_name");
    		if(jso.has("backgroud"))
    			this.backgroud = jso.getString("backgroud");
    		// hasFromType follows each parse: an absent key clears it but leaves the old from_type
    		// value in place.
    		if(jso.has("from_type")){
    			hasFromType = true;
    			this.from_type = jso.getIntValue("from_type");
    		}else{
    			hasFromType = false;
    		}
    		if(jso.has("screen_name"))
    			this.setScreen_name(jso.getString("screen_name"));
    		// Written on every parse, even when the key is absent, with whatever optString gives
    		// for a missing key.
    		fb_name = jso.optString("fb_name");
    		if(jso.has("mobile"))
    		    this.mobile = jso.getString("mobile");
    		if(jso.has("like_count"))
    		    this.liked_nums = jso.getString("like_count");
    		if(jso.has("isFollowed"))
    		    this.isFollowed = jso.getIntValue("isFollowed");
    		if(jso.has("blockByMe")){
				Object obj = jso.get("blockByMe");
				if(obj instanceof Integer){
					this.isBlocked = (((Integer)obj == 0)?false:true);
				}else if(obj instanceof Boolean){
					this.isBlocked = (Boolean)obj;
				}
			}
    		if(jso.has("posts_count"))
    			this.posts_count = jso.getString("posts_count");
    		if(jso.has("ver"))
    			this.clientVer = jso.getString("ver");
    		// last_seen and statusUpdateTime change only when "onlined" is present. Example: a
    		// network parse with dontUpdateStatusTime false stamps the current time; a cache
    		// reload passes true and keeps the stored statusUpdateTime if there is one.
    		if(jso.has("onlined")){
    			this.last_seen = jso.optLong("last_seen");
    			this.onlined = jso.optInt("onlined");
    			if(!dontUpdateStatusTime){
    				this.statusUpdateTime = System.currentTimeMillis();
    			}else if(jso.has("statusUpdateTime")){
    				this.statusUpdateTime = jso.optLong("statusUpdateTime");
    			}
    		}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	//快速从UserBean中复制数据
	public void copyData(UserBean in){
		// Copies profile and status fields only; feedList, postList and the paging flags of this
		// bean are kept.
		this.isFollow = in.isFollow;
		this.profile_image_url = in.profile_image_url;
		this.profile_image_url2 = in.profile_image_url2;
		this.profile_image_url3 = in.profile_image_url3;
		this.profile_image_url4 = in.profile_image_url4;
		this.id = in.id;
		this.isFriend = in.isFriend;
		this.description = in.description;
		this.name = in.name;
		this.gender = in.gender;
		this.followers_count = in.followers_count;
		this.fans_count = in.fans_count;
		this.original_name = in.original_name;
		this.backgroud = in.backgroud;
		this.from_type = in.from_type;
		this.hasFromType = in.hasFromType;
		this.screen_name = in.screen_name;
	    this.fb_name = in.fb_name;
		this.mobile = in.mobile;
		this.clientVer = in.clientVer;
		this.isFollowed = in.isFollowed;
		this.liked_nums = in.liked_nums;
		this.isBlocked = in.isBlocked;
		this.posts_count = in.posts_count;
		this.last_seen = in.last_seen;
		this.onlined = in.onlined;
		this.statusUpdateTime = in.statusUpdateTime;
		// Marks this bean as up to date and ends any pending loadNewest, then broadcasts the id so
		// screens refresh.
		mIsLoadingNew = false;
		mIsNewest = true;
		
		updateUI();
	}
	
	public void notifyDataLoadError( ERROR_CODE.ErrorInfo errorInfo )
	{
		// Listeners registered for UserBeanError receive the error info as sent.
		BroadcastCenter.getInstance().send(BroadcastId.UserBeanError, errorInfo );
	}
	
	/**
	 * Unlike follow, the callback sets isFollow to 1 whatever the reply, including a null or error
	 * reply, and shows no toast.
	 */
	public void followShowTip(Context context){
		if (this.isFollow == 1) {
			return;
		} else {
			if(!isFollowing){
	    		isFollowing = true;
	    		FollowTask task = new FollowTask(context, ""+this.id , 1);
	        	task.execute(new ITaskResultListener() {

					@Override
					public void onResult(FastJSONObject obj) {
						isFollowing = false;
						UserBean.this.isFollow = 1;
					}
	        	});
	    	}
		}
	}
	
	public void follow(Context context){
		follow(context,null);
	}
	
    /**
     * hd, if given, gets a message only when the server confirms the follow.
     */
    public void follow(Context context, final Handler hd) {
    	if (this.isFollow == 1) {
			return;
		} else {
			if(!isFollowing){
	    		isFollowing = true;
	    		FollowTask task = new FollowTask(context, ""+this.id , 1);
	        	task.execute(new ITaskResultListener() {
	        		
	        		@Override
					public void onResult(FastJSONObject obj) {
						if(obj != null && !ERROR_CODE.hasSystemErrorCode(obj)){
							try {
								int status = obj.getIntValue("status");
								// Status -1 sets isFollow to 0 and shows the request_sent toast;
								// status 1 sets isFollow to 1; any other status leaves it
								// unchanged.
								switch (status) {
								case -1:
									UserBean.this.isFollow = 0;
									DialogBuilder.showToast(R.string.request_sent);
									break;
								case 1:
									UserBean.this.isFollow = 1;
									if(hd != null){
										hd.sendEmptyMessage(1601);
									}
									break;
	
								default:
									break;
								}
							} catch (Throwable e) {
								e.printStackTrace();
							}
	                	}
						// Cleared after every reply, including null or error replies, so a later
						// follow can start a new task.
						isFollowing = false;
					}
	        	});
	    	}
		}
		
    }
    

		
    public void unFollow(Context context) {
    	unFollow(context, null);
	}
    
	/**
	 * A null or error reply leaves isFollow unchanged.
	 */
	public void unFollow(Context context, final Handler hd) {
		if (this.isFollow == 0) {
			return;
		} else {
			if(!isFollowing){
	    		isFollowing = true;
	    		FollowTask task = new FollowTask(context, ""+this.id , 2);
	        	task.execute(new ITaskResultListener() {
	        		
	        		@Override
					public void onResult(FastJSONObject obj) {
						if(obj != null && !ERROR_CODE.hasSystemErrorCode(obj)){
							try {
								String status = obj.getString("status");
								// status is compared as the string "true"; any other value sets
								// isFollow back to 1.
								if("true".equals(status)){
									UserBean.this.isFollow = 0;
									if(hd != null){
										hd.sendEmptyMessage(1602);
									}
									DialogBuilder.showToast(R.string.successful);
								}else{
									UserBean.this.isFollow = 1;
								}
							} catch (Throwable e) {
								e.printStackTrace();
							}
	                	}
						isFollowing = false;
					}
	        	});
 
	    	}
		}
		
	}
	
	public void replySayHi(Activity activity, String fromType, ITaskResultListener listener) {
	    // Sends this user's id with the fixed argument "1"; no field of this bean changes here and
	    // the listener gets the task's result directly.
	    new ReplySayHiTask(activity, ""+id, "1", fromType).execute(listener);
	}

	/**
	 * A successful reply of type "single_friend" makes this user a friend and registers them with
	 * FriendInfoManager; any other type only records the say-hi state in the application. updateUI
	 * runs only on success, while the listener is called for every reply, null included.
	 */
	public void addFriend(String content, String fromType, final ITaskResultListener listener){
	    NetworkEngine.getSingleton().sayHi(this.id, content, fromType, new DigiJsonHttpResponseHandler(){
            @Override
            public void onFinish(FastJSONObject obj) {
                if(obj != null && !ERROR_CODE.hasSystemErrorCode( obj )){
                    String message_type = obj.optString("type");
					if(message_type.equals("single_friend"))
					{
						isFriend = 1;
	                    FriendInfoManager.getSingleton().addFriend(UserBean.this);
					}
					else
					{
						DigiApplication.getSingleton().saveSayhiState(id,true);
					}

                    updateUI();
                    
                }
                if(listener != null){
                    listener.onResult(obj);
                }
            }
	        
	    });
	}
	
	/**
	 * Reopens paging after it was closed and makes the next getPostList run in switch mode.
	 */
	public void setLoadingState(){
    	canUpdatePostList = true;
    	isSwitch = true;
    }
    /**
     * Pages posts by calling itself from the task callback until a stop case. An empty postList
     * outside switch mode sends 1 and stops; a null reply stops; a non-empty reply sends 3, then
     * 0, and fetches again. An empty reply outside switch mode closes paging and sends 2. Example:
     * in switch mode an empty first reply clears isSwitch, sends 0 and fetches again in normal
     * mode, where a second empty reply sends 2.
     */
    public void getPostList(final DigiApplication app, final int curVisiableItem, final Handler handler){
    	if(!canUpdatePostList || isUpdatePostList){
    		return;
    	}else{
    		final GetPostListInUserBeanTask preTask = new GetPostListInUserBeanTask(app, this, isSwitch, "20");
    		isUpdatePostList = true;
    		preTask.execute(new ITaskResultListener() {
    			
    			@Override
    			public void onResult(FastJSONObject obj) {
    				// Cleared first, so the recursive call below is not blocked by the guard at
    				// the top.
    				isUpdatePostList = false;
    				if(postList.size() == 0 && !isSwitch){
    					handler.sendEmptyMessage(1); // 空帖子
    				}else{
    					if(obj == null){
    						return;
    					}
    					if(obj.length() > 0){
    						handler.sendEmptyMessage(3); // 加载不完全
    					}else{
    						if(!isSwitch){
    							canUpdatePostList = false;
    							handler.sendEmptyMessage(2);
    							return;
    						}
    						isSwitch =false;
    					}
    					if(handler != null){
    						handler.sendEmptyMessage(0);
    					}
    					getPostList(app, curVisiableItem, handler);
    				}
    			}
    		});
    	}
    }

	/**
	 * Requires postList sorted by id, largest first; on a match the stored post takes postBean's
	 * JSON. Example: ids [30, 20, 10], pid 25: middle 1 (20), 25 > 20 so high 0; middle 0 (30), 25
	 * < 30 so low 1; the loop ends and returns false.
	 */
	public boolean binarySearch(DigiApplication app, PostBean postBean) {
		if(postList.size()<1){
			return false;
		}
		
		int pid = postBean.getIdInt();
	    int low = 0;
	    int high = postList.size() - 1;
	    int middle;
	    while (low <= high){
	        middle = (low + high) / 2;
	        if (pid == postList.get(middle).getIdInt()){
	            postList.get(middle).setJson(app, postBean.postJso);
	            return true;
	        }else if (pid > postList.get(middle).getIdInt()){
	            high = middle - 1;
	        }else{
	            low = middle + 1;
	        }
	    }
		return false;
	}

	public void loadLocal() {
		// The flag is set before reading, so an empty cache is not retried. Parsing with
		// dontUpdateStatusTime true keeps the cached statusUpdateTime.
		if ( !mIsHadLoadOld )
		{
			mIsHadLoadOld = true;
			String userStr = DataHelper.getUserCache(id);
			if(userStr != null){
				setJsonStr(userStr, true);
			}
		}
	}
	
	public void loadNewest()
	{
		// At most one request is in flight; the request is given this bean. Once mIsNewest is true
		// this does nothing until forceLoadNewest.
		if ( !mIsNewest && !mIsLoadingNew )
		{
			mIsLoadingNew = true;
			NetworkEngine.getSingleton().getMyUserInfo(this,"1");
		}
	}
	
	public void forceLoadNewest()
	{
		// While a request is still in flight, loadNewest below still does nothing.
		mIsNewest = false;
		loadNewest();
	}
	
	public String getRoomId()
	{
		// The smaller id always comes first, so both users get the same room. Example: login id 42
		// and this id 7 give "friend_7_42".
		int minId = Math.min(LoginInfo.getSingleton().getId(), id);
		int maxId = Math.max(LoginInfo.getSingleton().getId(), id);
		String roomid = "friend_" + minId + "_" +maxId;
		
		return roomid;
	}
	
	public String getMsgId()
	{
		Random ran = new Random();
		// Current time in milliseconds, a colon, then a random int that can be negative; no field
		// of this bean is used.
		String id = System.currentTimeMillis()+":"+ran.nextInt();
		return id;
	}
	
	public void updateUI() {
		Bundle bundle = new Bundle();
		// Receivers read the id under the key "UserId".
		bundle.putInt(UpdateUI_Param.UserId.name(), id);
		BroadcastCenter.getInstance().send( BroadcastId.UserBean, bundle );
	}
	
	/**get show name*/
	public String getShowName() {
	    // Same rule as getDisplayName: screen_name when non-empty, otherwise name.
	    return getScreen_name() != null && !getScreen_name().equals("") ? getScreen_name() : getName();
	}
	
	@Override
	public Object clone(){
		Object result = null;
		try{
			// super.clone makes a shallow copy, so the clone shares feedList and postList with
			// this bean.
			result = super.clone();
		}catch (CloneNotSupportedException cnse){
			cnse.printStackTrace();
		}
		return result;
	}
	
	public boolean isSupportNewProtocol(){
		return true;
	}
    
}
