/*
 * Holds the app-wide in-memory social state: feed, hot and topic post lists, a map of PostBean by
 * post id, per-user like and follow records, and tag lists. Lookups and like updates check the
 * id-keyed post map first and then postList, matching either a post's own id or the id of the post
 * it retweets. Removing a post touches several places: delPostShow clears postList, the map and
 * the app's deleted mark, manageUserData clears the profile, hot and topic lists, and separate
 * tasks delete it locally or on the server. One instance is created lazily by getInstance, and
 * init must run before cityInfo is read.
 */
package com.fenlabex.utils;

import android.content.Context;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.SparseArray;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserDataBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.constant.UserDataType;
import com.fenlabex.location.LocationFromHttp;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DelLocalPostTask;
import com.fenlabex.task.DelPostTask;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.view.DigiApplication;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SocialManager {

	private static SocialManager instance = null;
    
    private Context context;

    public LocationFromHttp cityInfo;

    /**
     * Creates the instance on the first call, so the constructor reads GlobalContextHelper's
     * context at that moment; every later call returns the same object.
     */
    public static SocialManager getInstance()
    {
        if(instance == null)
            instance = new SocialManager();
            
        return instance;
    }
  
	private static final int MEM_CACHE_CAPACITY = 50;

    /**
     * Holds at most MEM_CACHE_CAPACITY (50) entries, because LruCache counts each entry as size 1
     * unless sizeOf is overridden; the least recently used entry is evicted past that.
     */
    public LruCache<String, FastJSONObject> mMemoryCache;
	/**
	 * Keyed by the post id string with no size bound; delPostShow is the only method here that
	 * removes entries.
	 */
	public HashMap<String, PostBean> mMemoryPostBeanCache; // 缓存Post的地方是一个数组，一个是话题甲，一个是热门，一个是中国，排它的操作都很困难，所以直接整了个总的退也清爽，只要有关联的地方都可以到这搞
    /**
     * Entries are created on demand by getUserData and setUserData and are never removed in this
     * class.
     */
    public SparseArray<UserDataBean> mUserDataCache;//以userid为索引,用户点赞和关注的数据记录器,记录用户deslike list follow list等用户依据进行修饰
        
    public ArrayList<PostBean> postList;//好玩里面的列表

	public ArrayList<PostBean> hotCommList;//热门里面的评论列表
    public ArrayList<PostBean> hotWorldList;//热门里面的世界列表
	public ArrayList<RowData> topCommList;//话题更新信息(gallery) ... 主要有：话题贴，头像和名称
	public String oldTopCommDate;//话题专用，刷新topic文章列表的时候所靠的时间戳。

    public ArrayList<UserBean> atAdapterSrc; //用于@功能

    public  ArrayList<String> tagsList; //新tagList
    public  ArrayList<String> tagsAdapterSrc; //用于tags功能

    /**
     * 0 means tags are not loaded or the last server load failed, 1 means the server request is
     * pending or returned no tags, and 2 means server tags were added; initTagList only works when
     * it is 0.
     */
    public int tagInitedStat;
	
    private SocialManager() {
		mMemoryCache = new LruCache<String, FastJSONObject>(MEM_CACHE_CAPACITY);
		mMemoryPostBeanCache = new HashMap<String, PostBean>();
		mUserDataCache = new SparseArray<UserDataBean>();
		
        postList = new ArrayList<PostBean>();
        
        hotCommList = new ArrayList<PostBean>();
        hotWorldList = new ArrayList<PostBean>();
        
		topCommList = new ArrayList<RowData>();
		oldTopCommDate = "0";

        atAdapterSrc = new ArrayList<UserBean>();

        tagsList = new ArrayList<String>();
        tagsAdapterSrc = new ArrayList<String>();

        this.context = GlobalContextHelper.getContext();

        tagInitedStat = 0;

	}

    /**
     * Casts the application object, so this throws ClassCastException if the app's Application
     * class is not DigiApplication.
     */
    public DigiApplication getApp(){
        return (DigiApplication)this.context.getApplicationContext();   
    }

    public void init(){

        if (LogUtility.isEnable())
			LogUtility.trace();

        // cityInfo stays null until this runs, so init must precede any use of it.
        cityInfo = LocationFromHttp.getInstance();
        cityInfo.init(context);
    }

	//删除好玩的列表中，也可以为每一个列表添加Del方法，不过这里ID是唯一的，所以统一用这个函数了
	public void delPostShow(String id)
	{
		//更新好玩列表
		deletePostFromList(postList, id);
        // Removed from the map as well, otherwise getPost would still find the post there after it
        // left postList.
        mMemoryPostBeanCache.remove(id);
        getApp().setPostDeleted(id);
	}

	//从一个post列表中删除一个post，本地可能是timeline列表，总体好玩列表，新鲜新鲜列表...
	private void deletePostFromList(ArrayList<PostBean> pList, String id)
	{
		// A null or empty id matches nothing, so it is ignored.
		if(id == null||id.equals(""))
			return;
		// count is read once, so the break after removal is required: continuing would index past
		// the shortened list and throw IndexOutOfBoundsException. Only the first post whose own id
		// or retweeted id equals id is removed.
		for (int i = 0, count = pList.size(); i < count; i++)
        {
			PostBean pb = pList.get(i);
			if(pb.id.equals(id)||(pb.retweeted_status!=null&&pb.retweeted_status.id.equals(id)))
			{
				pList.remove(i);
				break;
			}
		}
	}

	//执行一个删除本地文件请求的Task
	public void delPostLocal(String id)
	{
		if(id==null||id.equals(""))
			return;
		DelLocalPostTask delLPTask = new DelLocalPostTask(this.context, id);
		// The listener is empty, so the task's result, success or error, is ignored here.
		delLPTask.execute(new ITaskResultListener() {
			@Override
			public void onResult(FastJSONObject result) {
			}
		});
	}

	//删除服务器ID所指的文章
	public void delPostServer(String id)
	{
		if(id==null||id.equals(""))
			return;
		DelPostTask delPostTask = new DelPostTask(this.context, id);
		// The server reply is discarded and no local list is touched; delPostShow handles those.
		delPostTask.execute(new ITaskResultListener() {
			@Override
			public void onResult(FastJSONObject result) {
			}
		});
	}

	//以下操作，都优先在缓存的bean中搜索，搜索不到才到主数据列表中去搜索,这个主要针对于列表删除时使用
	public PostBean getPost(String id)
	{
		PostBean pb = null;

		// Own-id matches (map, then postList) are tried before retweet matches, so a post whose
		// own id equals id always wins over a post that retweets it.
		pb = getPostById(id);
		if(pb==null)
		{
			pb = getPostByReId(id);
		}
		return pb;
	}

	public PostBean getPostById(String id)
	{
		PostBean pb = null;
		//合计先从PostBeanCache里面找
		pb = mMemoryPostBeanCache.get(id);
		// A map hit returns at once; on a miss the first postList entry with exactly this id is
		// returned, or null if none.
		if(pb==null) //找不到再去列表中找一下
		{
			for (int i = 0, count = postList.size(); i < count; i++)
			{
				if(postList.get(i).id.equals(id))
				{
					pb = postList.get(i);
					break;
				}
			}
		}
		else
			return pb;
		return pb;
	}

	public PostBean getPostByReId(String id)
	{
		PostBean pb = null;
		// postList is searched before the map here, the reverse order of getPostById.
		for (int i = 0, count = postList.size(); i < count; i++)
		{
			pb = postList.get(i);
			if(pb.retweeted_status!=null&&pb.retweeted_status.id.equals(id))
				return pb;
		}
		// The map is keyed by a post's own id, so this only finds an entry stored under id and
		// accepts it only if its retweeted post also has that id.
		pb = mMemoryPostBeanCache.get(id);
		if(pb==null)
		{
			return null;
		}
		if(pb!=null&&pb.retweeted_status!=null&&pb.retweeted_status.id.equals(id))
		{
			return pb;
		}
		return null;
	}
	
	//因为信息流中的那么多文章都是用同一个数据集，因此如果一篇文章像赞了，则所有缓存的文章都们个像赞了，统一处理更新，而不用进行散发流动。
	public void updateAllPostLikeStatus(String id, int likeStat, String likeNum)
	{
		PostBean pb = null;
		//首先在正式缓存的文章中更新
		pb = mMemoryPostBeanCache.get(id);
		if(pb!=null)
		{
			updateAllPostLikeStatus(pb, likeStat, likeNum);
		}
		//再在表层的文章缓存中进行更新
		pb = getPost(id, postList);
		if(pb!=null)
		{
			updateAllPostLikeStatus(pb, likeStat, likeNum);
		}
	}
	//更新一个单篇文章
	private void updateAllPostLikeStatus(PostBean pb, int likeStat, String likeNum)
	{
		if(pb!=null)
		{
			// Only likeStat 1 marks the post liked; 0, 2 or any other value marks it not liked.
			pb.favorited = ((likeStat==1)?true:false);
			pb.favorate_num = likeNum;
			// likeNum must be a decimal integer string such as "12"; null, "" or other text makes
			// Integer.valueOf throw NumberFormatException after favorited and favorate_num were
			// already set.
			pb.favorate_num_int = Integer.valueOf(likeNum);
		}
	}
	//在列表中寻找基于ID的文章，找不到再按转贴的ID寻找
	private PostBean getPost(String id, ArrayList<PostBean> list)
	{
		// Two passes rather than one, so an exact id match anywhere in the list beats an earlier
		// retweet match; e.g. [post retweeting 5, post 5] returns the second element.
		for (int i = 0, count = list.size(); i < count; i++)
        {
			if(list.get(i).id.equals(id))
				return list.get(i);
		}
		for (int i = 0, count = list.size(); i < count;i++)
		{
			if(list.get(i).retweeted_status!= null&&list.get(i).retweeted_status.id.equals(id))
				return list.get(i);
		}
		return null;
	}
	

  public void setTagHandler(Handler _tagHandler){  	  
  	 	if(tagInitedStat!=2)
  	 	{
  	 	}  	 		  
  }
  
  public void initTagList(Context ctx){
    //get caches first
    if(tagInitedStat==0)
    {
    	// The cached value is a JSON array of tag strings.
    	String jsoStr = MyUserInfo.getSingleton().getCacheTaglist(ctx);
    	if (jsoStr != null) {
            try {
                FastJSONArray tagList = JSON.parseArray(jsoStr);
                // A null parse result or an empty array returns here with tagInitedStat still 0,
                // so this call makes no server request; a parse exception instead falls through
                // and the request is made.
                if (tagList == null || tagList.length() == 0) {
                    return;
                }
                 for (int i = 0, count = tagList.length(); i < count; ++i) {
                    tagsList.add(tagList.getString(i));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        
        // Set before the request so further calls while it is pending do nothing.
        tagInitedStat = 1;
        //reget tag from server
        NetworkEngine.getSingleton().GetHotTagList(new DigiJsonHttpResponseHandler() {
            @Override
            public void onFinish(FastJSONObject result) {
                // On failure the state returns to 0, so the next initTagList call reloads the
                // cache and retries the server, appending to the tags already in tagsList.
                if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
                    //error
                    tagInitedStat = 0;
                }
                else
                {
                    try
                    {
                        // The reply is read as an object whose "array" holds objects with a "tag"
                        // string.
                        FastJSONArray ja = result.getJSONArray("array");
                        if (ja == null || ja.length() == 0) {
                            //not have json
                            
                        }
                        else
                        {
                            for (int i = 0, count = ja.length(); i < count; ++i) {
                                // Inserting at index i puts server tags at the front in server
                                // order, ahead of cached ones; e.g. cached [a,b] and server [x,y]
                                // give [x,y,a,b].
                                tagsList.add(i,ja.getJSONObject(i).getString("tag"));
                            }
                            

                            // An empty server array leaves the state at 1, so later initTagList
                            // calls skip loading.
                            tagInitedStat = 2;
                        }
                    }
                    catch(Throwable e)
                    {
                        //error
                        tagInitedStat = 0;
                        e.printStackTrace();
                    
                    }
                    
                }
                
            }
            });
    }
  }


						
/**
 * p[0] is the id the action applies to; DETAIL_SPAN also reads p[1], so it needs two values or
 * throws ArrayIndexOutOfBoundsException. With no values nothing happens.
 */
public void manageUserData(UserDataType type, int... p){
	if(p.length>=1)
	{
		int pr = p[0];
		
		switch(type){
			case UNLIKE:{
				// Only the logged-in user's record is touched, and only its first like entry with
				// post id pr is removed.
				UserDataBean udb = mUserDataCache.get(LoginInfo.getSingleton().getId());
				if(udb!=null)
				{
					ArrayList<PostBean> likeList = udb.getLikelist();
					
					for (int i = 0, size = likeList.size(); i < size;i++)
					{
						if(pr==(likeList.get(i).getIdInt()))
						{
							likeList.remove(i);
							break;
						}
					}
				}
				UserBean ub = MyUserInfo.getSingleton().getUserBean();
				int likeNums = Utils.toInt(ub.liked_nums, 0);
				// Decrement, then clamp: a parsed 3 is stored as "2", and any result at or below
				// zero is stored as "0", so the count never goes negative.
				ub.liked_nums = (--likeNums<=0 ? 0 : likeNums)+"";
				break;
			}
			case DEL_POST:{
				UserBean ub = MyUserInfo.getSingleton().getUserBean();
				ArrayList<PostBean> postList = ub.postList;//个人信息片段中的文章列表

				// Unlike UNLIKE, every profile post with id pr is removed; the iterator makes
				// removal during the walk allowed.
				Iterator<PostBean> iter = postList.iterator();

                while (iter.hasNext()) 
                {
					PostBean pb = iter.next();
                    if(pr==(pb.getIdInt()))
                    {
                        iter.remove();
                    }
                }

				int postNums = Utils.toInt(ub.posts_count, 0);
				ub.posts_count = (--postNums<=0 ? 0 : postNums)+"";
				break;
				
			}
			case DETAIL_FOLLOW:
			{
			  	// Here pr is a user id; an unknown user is ignored, and each listed post must have
			  	// a non-null userBean.
			  	UserBean ub = UserInfoManager.getSingleton().getUser(pr);
					if(ub != null)
					{
				  ub.isFollow = 1;
				  for(PostBean pb : ub.postList)
				  {
				  	pb.userBean.isFollow = 1;
				  }
					}
			break;
			}
			case DETAIL_SPAN:{
			  UserBean ub = UserInfoManager.getSingleton().getUser(pr);
					if(ub != null){
						// From here pr is the post id from p[1]; p[0] only selected the author.
						// Each list below drops at most one matching post.
						pr = p[1];
					//个人信息
					ArrayList<PostBean> postList = ub.postList;	
							Iterator<PostBean> iter = postList.iterator();
					
							while (iter.hasNext()) {
					PostBean pb = iter.next();
					
					if(pr == pb.getIdInt()){
									iter.remove();
									break;
								}			
							}
					//好玩，世界列表删掉
							iter = hotWorldList.iterator();
					
							while (iter.hasNext()) {
					PostBean pb = iter.next();
					
					if(pr == pb.getIdInt()){
									iter.remove();
									break;
								}			
							}
					//热门评论
							iter = hotCommList.iterator();
					
							while (iter.hasNext()) {
						PostBean pb = iter.next();
						
						if(pr == pb.getIdInt()){
								iter.remove();
								break;
							}			
							}
					//话题
					
							Iterator<RowData> iter1 = topCommList.iterator();
					
							// Per topic row only slot 0, or slot 1 when the row holds exactly two
							// posts, is checked, and the break ends the search over all rows after
							// the first removal.
							while (iter1.hasNext()) {
						RowData rd = iter1.next();
						ArrayList<PostBean> pblst = rd.post;
						if(pblst!=null)
						{
							int count = pblst.size();
							
							if(count > 0&&pr == pblst.get(0).getIdInt()){
								pblst.remove(0);
								break;
							}
								if(count == 2&&pr == pblst.get(1).getIdInt()){
								pblst.remove(1);
									break;
								}
						}
							}	
					}
					break;
			}
			default:
				break;
		}

	}
	
}

//取得uid对应的用户数据，缓存中没有则新建一个
public UserDataBean getUserData(int id){
	// Stores a new record on a miss, so the result is never null; unlike setUserData, any id,
	// including 0 or negative, gets an entry.
	UserDataBean udb = mUserDataCache.get(id);
	if(udb==null)
	{
		mUserDataCache.put(id, new UserDataBean(id));
	}
	return mUserDataCache.get(id);
}
//设置一个uid到缓存中   
public void setUserData(int uid){
	// Ids below 1 are ignored, and an existing record is never replaced.
	if(uid >=1){
		if(mUserDataCache.get(uid) == null)
		{
			mUserDataCache.put(uid, new UserDataBean(uid));
		}
	}
}

//这个方法传入pb，如果已有同样的post id，则以本post内容覆盖已有的post，否则把pb放入缓存
public PostBean addCachePost1(PostBean pb)
{
	PostBean postInQue = null;
	// pb must be non-null; its id is the map key.
	String key = pb.id;
	
	// On a hit the stored object is kept and refilled from pb.postJso, so the returned bean, not
	// pb, is the one held in the map.
	if (mMemoryPostBeanCache.containsKey(key)) {
        postInQue = mMemoryPostBeanCache.get(key);
        //重新加入，把后面加入的参数全部当作是覆盖
        postInQue.setJson(getApp(), pb.postJso);
    } 
	else 
	{
		postInQue = pb;
		mMemoryPostBeanCache.put(key, pb);
	}
	return postInQue;
}

  /**
   * 将Post放到内存PostBean缓冲列队中
   */
  public PostBean addCachePost(FastJSONObject json) {
    PostBean postInQue = null;
    // Falls back to the key "0" when json has no id or reading it throws, so all such posts share
    // one slot and each overwrites the previous one's fields.
    String key = "0";
    try {
      if (json.has("id")) {
        key = json.getString("id");
      }      
    } catch (Throwable e) {
        LogUtility.error(e);
    }
	
    // A hit refills the existing PostBean in place, so every list holding that object sees the new
    // fields; a miss builds a new bean from json.
    if (mMemoryPostBeanCache.containsKey(key)) {
        postInQue = mMemoryPostBeanCache.get(key);
        //重新加入，把后面加入的参数全部当作是覆盖
        postInQue.setJson(getApp(), json);
    } 
	else 
	{
        postInQue = new PostBean().setJson(getApp(), json);
        mMemoryPostBeanCache.put(key, postInQue);
    }
    return postInQue;
  }

	
}
