/*
 * Holds app-wide in-memory state for posts, users, tags and city info behind one lazily created
 * instance. Post lookups search the keyed post cache and the shared postList, and match either a
 * post's own id or the id of the post it retweets. Deletions and like updates are applied to both
 * stores so that they stay in step, while the server and local deletions run as tasks whose
 * results are ignored. init needs the global context; it loads cached tags, then refreshes them
 * from the network and tracks progress in tagInitedStat.
 */
package com.fenlabex.utils;

import android.content.Context;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.SparseArray;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserDataBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.constant.UserDataType;
import com.fenlabex.location.LocationFromHttp;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngineImpl;
import com.fenlabex.task.DelLocalPostTask;
import com.fenlabex.task.DelPostTask;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.view.DigiApplication;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataEngine {
	private static DataEngine instance = null;
	
	private static final int MEM_CACHE_CAPACITY = 50;
	private Context context;
	/**
	 * No sizeOf override, so the capacity of 50 counts entries, not bytes.
	 */
	public LruCache<String, JSONObject> mMemoryCache = new LruCache<String, JSONObject>(MEM_CACHE_CAPACITY);
	/**
	 * Keyed by post id string and never evicted.
	 */
	public HashMap<String,PostBean>mMemoryPostBeanCache=new HashMap<String,PostBean>();
	/**
	 * Keyed by user id; filled by getUserData and setUserData.
	 */
	public SparseArray<UserDataBean> mUserDataCache = new SparseArray<UserDataBean>();	
	
	/*存放全局的数据*/
	public ArrayList<PostBean> postList = new ArrayList<PostBean>();
	public ArrayList<PostBean> hotCommList=new ArrayList<PostBean>();
	public ArrayList<PostBean>hotWorldList=new ArrayList<PostBean>();
	public ArrayList<RowData> topCommList = new ArrayList<RowData>();
	/*最新顶贴更新的时间*/
	public String oldTopCommDate = "0";
	public ArrayList<UserBean> atAdapterSrc = new ArrayList<UserBean>(); //@哪些信息将在adapter里用到
	public ArrayList<String> tagsList = new ArrayList<String>();
	public ArrayList<String> tagsAdapterSrc=new ArrayList<String>();
	public LocationFromHttp cityInfo;	
	public int tagInitedStat = 0;// 0:尚未初始化,1:正在初始化2:初始化完成
	
	/**
	 * 私有构造函数，在外面不能实例化。单子模式
	 * */
	private DataEngine() {
		// getApp casts this context's application context, so the running application must be a
		// DigiApplication.
		context = GlobalContextHelper.getContext();
	}

	public DigiApplication getApp(){
		return (DigiApplication)context.getApplicationContext();
	}
	
	/**
	 * 获取唯一实例。单子模式
	 * */
	public static DataEngine getInstance()
	{
		// Built on the first call and returned unchanged after that.
		if(instance == null)
		{
			instance = new DataEngine();
		}
		return instance;
	}	
	public void init(){
		LogUtility.trace();
		initTagList(context);
		cityInfo=LocationFromHttp.getInstance();
		cityInfo.init(context);
	}
	/**
	 * 显示层面删除帖子：从postList和mMemoryPostBeanCache中移除，并标记为已删除。
	 */
	public void delPostShow(String postId) {
		// Only the first list entry matching the id, or matching its retweeted id, is removed.
		deletePostFromList(postList,postId);
		mMemoryPostBeanCache.remove(postId);
		getApp().setPostDeleted(postId);
	}

	/**
	 * 只从list中删除相应符合postId的帖子
	 */
	private void deletePostFromList(ArrayList<PostBean> pList,String postId){
		if(postId==null||postId.equals("")){
			return;
		}
		int count=pList.size();
		for(int i=0;i<count;i++){
			PostBean pb=pList.get(i);
			// Returning right after the removal stops the loop from reading past the shortened
			// list; any later duplicates stay.
			if(pb.id.equals(postId)||(pb.retweeted_status!=null&&pb.retweeted_status.id.equals(postId))){
				pList.remove(i);
				return;
			}
		}
	}
	
	/**
	 * 从本地缓存删除帖子
	 * @param p_id
	 * 	被删除的帖子id
	 */
	public void delPostLocal(String p_id) {
		if(p_id==null||p_id.equals("")){
			return;
		}
		// The listener is empty, so success or failure of the local delete is not reported.
		new DelLocalPostTask(context,p_id).execute(new ITaskResultListener(){
			@Override
			public void onResult(JSONObject result) {
			}});
	}

	/**
	 * 删除服务器中的帖子记录
	 */
	public void delPostServer(String p_id) {
		if(p_id==null||p_id.equals("")){
			return;
		}
		new DelPostTask(context,p_id).execute(new ITaskResultListener(){
			@Override
			public void onResult(JSONObject result) {
			}});
	}
	
	public PostBean getPost(String id) {
		// An own-id match takes priority; the retweet id is only tried when that fails.
		PostBean pb=getPostById(id);
		if(pb==null){
			pb=getPostByReId(id);
		}
		return pb;
	}
	/**
	 * 根据帖子id返回PostBean,先从mMemoryPostBeanCache中找，若有，则返回，否则在postList里面
	 * 找。
	 */
	public PostBean getPostById(String id) {
		// On a cache miss, postList is scanned by own id only; retweet ids are not checked here.
		PostBean pb=mMemoryPostBeanCache.get(id);
		if(pb==null){
			int count=postList.size();
			for(int i=0;i<count;i++){
				if(postList.get(i).id.equals(id)){
					pb=postList.get(i);
					return pb;
				}
			}
		}else{
			return pb;
		}
		return null;
	}

	/*查找所有帖子集合的，reid是指转发id*/
	public PostBean getPostByReId(String id){
		int count=postList.size();
		PostBean pb=null;
		for(int i=0;i<count;i++){
			pb=postList.get(i);
			if(pb.retweeted_status!=null&&pb.retweeted_status.id.equals(id)){
				return pb;
			}
		}
		// The cache is keyed by own id, so this hit counts only when that same entry's retweet
		// also carries this id.
		pb=mMemoryPostBeanCache.get(id);
		if(pb!=null&&pb.retweeted_status!=null&&pb.retweeted_status.id.equals(id)){
			return pb;
		}
		return null;
	}
	/**
	 * 跟新在本app保存的所有帖子的like状态(是否已赞，赞的数量。)。
	 */
	public void updateAllPostLikeStatus(String id,int like,String like_num){
		// Both the cached object and the list object are updated; when they are the same object it
		// is simply written twice with the same values.
		PostBean pb=mMemoryPostBeanCache.get(id);
		if(pb!=null){
			updateAllPostLikeStatus(pb,like,like_num);
		}
		// The whole list is searched by own id first, and only then by retweet id.
		pb=getPost(id,postList);
		if(pb!=null){
			updateAllPostLikeStatus(pb,like,like_num);
		}
		

	}

	private void updateAllPostLikeStatus(PostBean pb, int like,String like_num) {
		if(pb!=null){
			// 1 means liked; any other value means not liked.
			pb.favorited=like==1?true:false;
			pb.favorate_num=like_num;
			// like_num must be a plain integer string such as "12"; otherwise Integer.valueOf
			// throws NumberFormatException after favorate_num is already set.
			pb.favorate_num_int=Integer.valueOf(like_num);
		}
	}

	
	private PostBean getPost(String id,ArrayList<PostBean> list){
		int count=list.size();
		int i=0;
		for ( ; i < count; i++) {
			if(list.get(i).id.equals(id)){
				return list.get(i);
			}	
		}
		for(i=0;i<count;i++){
			if(list.get(i).retweeted_status!=null&&list.get(i).retweeted_status.id.equals(id)){
				return list.get(i);
			}
		}
		return null;
	}

	public void setTagHandler(Handler _tagHandler) {
		if (tagInitedStat != 2) {
		}
	}


	
	// 应用启动的时候初始化
	public void initTagList(Context ctx) {
		// Runs only from state 0, so calls made while loading or after success do nothing.
		if (tagInitedStat == 0) {
			String jsoStr = MyUserInfo.getSingleton().getCacheTaglist(ctx);
			if (jsoStr != null) {
				try {
					JSONArray tagList = new JSONArray(jsoStr);
					if (tagList == null || tagList.length() == 0) {// 防止原始数据是[]的错误情况
						tagList = new JSONArray();
					}
					int count = tagList.length();
					for (int i = 0; i < count; i++) {
						tagsList.add(tagList.getString(i));
					}
				} catch (JSONException e) {
					// If the cached string is malformed, tags read before the error stay in
					// tagsList.
					e.printStackTrace();
				}
			}
			tagInitedStat = 1;			
			// The request is sent whether or not cached tags were found.
			NetworkEngineImpl.getSingleton().GetHotTagList(
							new DigiJsonHttpResponseHandler() {
								@Override
								public void onFinish(JSONObject result) {
									// Resetting to 0 lets a later initTagList call try again.
									if (result == null
											|| ERROR_CODE.hasSystemErrorCode(result)) {
										tagInitedStat = 0;
										return;
									}
									JSONArray ja;
									try {
										ja = result.getJSONArray("array");
										if (ja == null || ja.length() == 0) {
											// An empty server array returns here with the state
											// left at 1.
											return;
										}
										int count = ja.length();
										for (int i = 0; i < count; i++) {
											// Inserting at index i puts the server tags, in order,
											// ahead of the cached ones: cached [a,b] plus server
											// [x,y] gives [x,y,a,b]. Duplicates are kept.
											tagsList.add(i,
													ja.getJSONObject(i)
															.getString("tag"));
										}
										tagInitedStat = 2;
									} catch (JSONException e) {
										tagInitedStat = 0;
										e.printStackTrace();
									}
								}
							});

		}
	}
		

	/*根据UserDataType的类型和参数，缓存用户的数据*/
	public void manageUserData(UserDataType modType,int...params){
		// params[0] is the id for every type; DETAIL_SPAN also reads params[1] as the post id.
		if(params.length<1){
			return;
		}
		int id=params[0];
		UserBean userbean;
		switch (modType) {
		case UNLIKE:
			// Removes the first liked post with this id from the logged-in user's cached likes,
			// then lowers liked_nums; a result below 1 becomes "0", so "3" becomes "2" and "1"
			// becomes "0".
			UserDataBean bean=mUserDataCache.get(LoginInfo.getSingleton().getId());
			if(bean!=null){
				ArrayList<PostBean> list=bean.getLikelist();
				int size=list.size();
				for(int i=0;i<size;i++){
					if(id==list.get(i).getIdInt()){
						list.remove(i);
						break;
					}
				}
			}
			userbean=MyUserInfo.getSingleton().getUserBean();
			int count=Utils.toInt(userbean.liked_nums,0)-1;
			userbean.liked_nums=(count<=0?0:count)+"";
			break;
		case DETAIL_SPAN:	
			//将无关键显示的帖子删除，包括本人的帖子，和数据缓存的相关帖子。
			userbean=UserInfoManager.getSingleton().getUser(id);
			if(userbean!=null){
				int pid=params[1];
				ArrayList<PostBean> postList=userbean.postList;
				Iterator<PostBean> iter=postList.iterator();
				while(iter.hasNext()){
					if(iter.next().getIdInt()==pid){    
	                    iter.remove();  
	                    break;
	                }
				}
				iter=hotWorldList.iterator();
				while(iter.hasNext()){
					if(iter.next().getIdInt()==pid){
	                    iter.remove();  
	                    break;
	                }
				}
				iter=hotCommList.iterator();
				while(iter.hasNext()){
					if(iter.next().getIdInt()==pid){
	                    iter.remove();  
	                    break;
	                }
				}
				Iterator<RowData> iter1=topCommList.iterator();
				while(iter1.hasNext()){
					ArrayList<PostBean> items=iter1.next().post;
					if(items!=null){
						count=items.size();
						// A row is checked at index 0, and at index 1 only when it holds exactly
						// two posts; the scan stops after the first removal.
						if(count>0&&items.get(0).getIdInt()==pid){
							items.remove(0);
							break;
						}else if(count==2&&items.get(1).getIdInt()==pid){
							items.remove(1);
							break;
						}
					}
				}
			}
			break;

		case DEL_POST:
			userbean=MyUserInfo.getSingleton().getUserBean();
			// Unlike the other cases there is no break, so every post with this id is removed;
			// posts_count then drops by one, with a floor of 0.
			Iterator<PostBean> it=userbean.postList.iterator();
			while(it.hasNext()){
				if(id==it.next().getIdInt()){
					it.remove();
				}
			}
			count=Utils.toInt(userbean.posts_count,0)-1;
			userbean.posts_count=(count<=0?0:count)+"";
			break;
		case DETAIL_FOLLOW:
			// Marks the user as followed, along with the author bean attached to each of their
			// posts.
			userbean=UserInfoManager.getSingleton().getUser(id);
			if(userbean!=null){
				userbean.isFollow=1;
				for(PostBean pb:userbean.postList){
					pb.userBean.isFollow=1;
				}
			}
			break;
		default:
			break;
		}		
	}
	
	public UserDataBean getUserData(int uid){
		// A miss stores a new empty UserDataBean, so this never returns null, even for ids below
		// 1.
		UserDataBean bean=mUserDataCache.get(uid);
		if(bean==null){
			mUserDataCache.put(uid, new UserDataBean(uid));
		}
		return mUserDataCache.get(uid);
	}
	
	public void setUserData(int uid){
		// Ids below 1 are ignored, and an existing entry is kept.
		if(uid>=1&&mUserDataCache.get(uid)==null){
			mUserDataCache.put(uid, new UserDataBean(uid));
		}
	}
	
	/*加入帖子缓存，已存在则用新数据更新缓存中的对象。*/
	public PostBean addCachePost1(PostBean pb){
		String pid=pb.id;// status的id
		PostBean cachePost;
		// An existing cached object is updated in place and returned, so references held elsewhere
		// see the new data; the passed bean is not stored in that case.
		if(mMemoryPostBeanCache.containsKey(pid)){
			cachePost=mMemoryPostBeanCache.get(pid);
			cachePost.setJson(getApp(), pb.postJso);
		}else{
			mMemoryPostBeanCache.put(pid,pb);
			cachePost=pb;
		}
		return cachePost;
	}
	public PostBean addCachePost(JSONObject obj) {
		// When obj has no "id" or reading it fails, the key stays "0", so every such object shares
		// one cache entry.
		String pid="0";
		try {
			if(obj.has("id")){
				pid = obj.getString("id");//status的id
			}
		} catch (JSONException e) {
			LogUtility.error(e);
		}
		PostBean cachePost;
		if(mMemoryPostBeanCache.containsKey(pid)){
			cachePost=mMemoryPostBeanCache.get(pid);
			cachePost.setJson(getApp(), obj);
		}else{
			// The object returned by setJson is what gets cached and returned.
			cachePost=new PostBean().setJson(getApp(),obj);
			mMemoryPostBeanCache.put(pid,cachePost);
		}
		return cachePost;
	}
	
	
}
