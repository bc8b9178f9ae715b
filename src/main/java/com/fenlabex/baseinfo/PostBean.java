/*
 * Holds one feed post parsed from a fastjson object, plus client-side state for its comments, like
 * count and like list. setJson copies each key that is present and derives display values such as
 * time text, spannable text, a location line and an integer like count. It also registers the
 * author with UserInfoManager and parses any retweeted post recursively. updateReplyList and
 * updateLikeList fetch pages through background tasks and merge them into commentList and likeList
 * without duplicates; a boolean flag refuses a second request while one is pending. like and
 * unLike change the count at once, notify a Handler, then overwrite it with the server's reply.
 */
package com.fenlabex.baseinfo;

import android.content.Context;
import android.os.Handler;
import android.text.SpannableString;
import android.util.Log;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.task.GetCommentListTask;
import com.fenlabex.task.GetLikeListInPostBeanTask;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.task.LikeOrUnlikeTask;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.MultiStyleText;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.modules.AsyncImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PostBean{
	public boolean isTemp = false;
	public String in_reply_to_screen_name;
	public String id;
	public String voice_original;
	public String original_pic;
	public String in_reply_to_status_id;
	/**
	 * String form of the like count; setJson turns a server "0" into an empty string, while
	 * favorate_num_int keeps the number that like and unLike do arithmetic on.
	 */
	public String favorate_num;
	public int favorate_num_int;
	public String created_at;
	public String created_at_show;
	public String forward_num;
	public String s_text;
	public int play_num;
	public int privacy;
	public int sensitive;
	public int voice_time;
	public String bmiddle_pic;
	public String weights;
	public String annotations;
	public boolean favorited;
	public int or_width;
	public int or_height;
	public String comment_num;
	public String in_reply_to_user_id;
	public boolean enable_comment;
	public String group_id; 
	public String group_name;
	public String group_picture;
	public String group_picture2;
	public String group_picture3;
	public String group_picture4;
	public int uid;
	public FastJSONObject userObj;
	public UserBean userBean;
	public PostBean retweeted_status;
	public int bm_width;
	public int bm_height;
	public FastJSONArray commentJsonArray;
	public ArrayList<CommentBean> commentList = new ArrayList<>();
	/**
	 * Paging cursor for comments: the smallest comment id merged so far, or "0" before any; sent
	 * to GetCommentListTask as the cursor for the next page.
	 */
	private String prev_cursor_comment_list = "0";
	/**
	 * isUpdateCommentList is true while a comment request is in flight; isEnd becomes true once a
	 * reply has an empty comment_list, after which updateReplyList makes no more requests.
	 */
	private boolean isUpdateCommentList = false;
	private boolean isEnd = false;
	public String localVoiceUrl;
	public FastJSONObject original_pic_size;
	public FastJSONObject bmiddle_pic_size;
	public FastJSONObject postJso;
	public String postJsoStr;
	public boolean isVoicePlaying = false;
	public boolean isVoiceloading = false;
	public boolean isStreamPlaying = false;
	public AsyncImageLoader.StreamVoiceCallback streamCallback = null;
	
	public String prev_cursor;
	public String newLikeUser = "";
	public String oldLikeUser = "";
	public String mute = "0";
	/**
	 * True from the start of likeOrUnLike until its reply arrives.
	 */
	public boolean isLikeNow = false;
	/**
	 * Like total from the last like-list reply, compared with likeList.size() to decide whether
	 * another fetch is needed.
	 */
	public int total;
	public int dtype;
	public ArrayList<UserBean> likeList = new ArrayList<>();
	public FastJSONArray likeListJsonArray;
	public boolean isGetLikeListNow = false;
	public FastJSONObject cityInfo;
	public String cityInfoShow;
	public boolean isDeleted = false;
	/**
	 * Parse errors are printed and swallowed, so invalid JSON returns this bean unchanged.
	 */
	public PostBean setJsonStr(DigiApplication app,String jsoStr){
		try{
			return setJson(app,JSON.parseObject(jsoStr));
		}catch(Throwable e){
			e.printStackTrace();
		}
		return this;
	}
	/**
	 * Returns 0 when Utils.isEmpty accepts the id; a non-numeric id makes Integer.valueOf throw
	 * NumberFormatException to the caller.
	 */
	public int getIdInt(){
		return Utils.isEmpty(id) ? 0 : Integer.valueOf(id);
	}
	/**
	 * Fields are assigned only for keys that are present, so a partial object keeps earlier
	 * values. The raw object and its string are stored first. Any exception stops parsing at that
	 * key, is printed, and leaves the fields set so far; this is returned in every case.
	 */
	public PostBean setJson(DigiApplication app,FastJSONObject jso){
		try{
			postJso = jso;
			postJsoStr = jso.toString();
			if(jso.has("in_reply_to_screen_name")){
				in_reply_to_screen_name = jso.getString("in_reply_to_screen_name");
			}
			if(jso.has("id")){
				id = jso.getString("id");
			}
			if(jso.has("voice_original")){
				voice_original = jso.getString("voice_original");
			}
			if(jso.has("original_pic")){
				original_pic = jso.getString("original_pic");
			}
			if(jso.has("in_reply_to_status_id")){
				in_reply_to_status_id = jso.getString("in_reply_to_status_id");
			}if(jso.has("favorate_num")){
				favorate_num = jso.getString("favorate_num");
				// Example: "12" gives 12 and "" gives 0; a non-numeric value throws into the outer
				// catch and skips every later key.
				if(favorate_num != null && !favorate_num.equals("")){
					favorate_num_int = Integer.valueOf(favorate_num.trim());
				}else{
					favorate_num_int =0;
				}
				if(favorate_num.equals("0")) favorate_num = "";
			}
			// Width and height keep their previous values, 0 on a new bean, when the size object
			// lacks that key.
			if(jso.has("bmiddle_pic_size")){
				bmiddle_pic_size = jso.getJSONObject("bmiddle_pic_size");
				if(bmiddle_pic_size.has("height"))
					bm_height = bmiddle_pic_size.getIntValue("height");
				if(bmiddle_pic_size.has("width"))
					bm_width = bmiddle_pic_size.getIntValue("width");
			}
			if(jso.has("created_at")){
				created_at = jso.getString("created_at");
				if(created_at != null && !created_at.equals("")){
					created_at_show = Utils.getTimeForPost(created_at);
				}
			}
			if(jso.has("forward_num")){
				forward_num = jso.getString("forward_num");
			}
			if(jso.has("original_pic_size")){
				original_pic_size = jso.getJSONObject("original_pic_size");
				if(original_pic_size.has("height"))
					or_height = original_pic_size.getIntValue("height");
				if(original_pic_size.has("width"))
					or_width = original_pic_size.getIntValue("width");
			}
			// The inner try keeps a text-parsing failure from aborting the rest of setJson; s_text
			// is already set then, but text keeps its prior value.
			try{
				if(jso.has("text")){
					s_text = jso.getString("text");
					text = MultiStyleText.parsePlainTextToSpannable(s_text);
				}
			}catch(Exception e){
				Log.i("digi", "postbean:"+jso.getString("text"));
			}
			if(jso.has("play_num")){
				play_num = jso.getIntValue("play_num");
			}
			if(jso.has("privacy")){
				// Read only when the value is a JSON integer; a string such as "1" leaves privacy
				// unchanged.
				Object privacy_o = jso.get("privacy");
				if(privacy_o instanceof Integer){
					privacy = jso.getIntValue("privacy");
				}
			}
			if(jso.has("sensitive")){
				Integer sensitive_o = jso.getIntValue("sensitive");
				if(sensitive_o instanceof Integer){
					sensitive = jso.getIntValue("sensitive");
				}
			}
			if(jso.has("voice_time")){
				voice_time = jso.getIntValue("voice_time");
			}
			if(jso.has("bmiddle_pic")){
				bmiddle_pic = jso.getString("bmiddle_pic");
			}
			if(jso.has("weights")){
				weights = jso.getString("weights");
			}
			if(jso.has("favorited")){
				favorited = jso.getBoolean("favorited");
			}
			if(jso.has("comment_num")){
				comment_num = jso.getString("comment_num");
			}
			if(jso.has("in_reply_to_user_id")){
				in_reply_to_user_id = jso.getString("in_reply_to_user_id");
			}
			if(jso.has("annotations")){
				annotations = jso.getString("annotations");
			}
			if(jso.has("enable_comment")){
				// Accepts a JSON boolean or an integer where 1 means true; any other type leaves
				// enable_comment unchanged.
				Object enable_comment_o = jso.get("enable_comment");
				if(enable_comment_o instanceof Boolean){
					enable_comment = jso.getBoolean("enable_comment");
				}
				if(enable_comment_o instanceof Integer){
					enable_comment = jso.getIntValue("enable_comment") == 1;
				}
			}
			if(jso.has("group_id")){
				group_id = jso.getString("group_id");
			}
			if(jso.has("group_name")){
				group_name = jso.getString("group_name");
			}
			if(jso.has("group_picture")){
				group_picture = jso.getString("group_picture");
			}
			if(jso.has("group_picture2")){
				group_picture2 = jso.getString("group_picture2");
			}
			if(jso.has("group_picture3")){
				group_picture3 = jso.getString("group_picture3");
			}
			if(jso.has("group_picture4")){
				group_picture4 = jso.getString("group_picture4");
			}
			// userBean is first set from uid and then replaced when a user object is also present,
			// so the full user object wins.
			if(jso.has("uid")){
				uid = jso.getIntValue("uid");
				userBean = UserInfoManager.getSingleton().addUser(uid);
			}
			if(jso.has("user")){
				userObj = jso.getJSONObject("user");
				if(userObj != null){
					userBean = UserInfoManager.getSingleton().addUser(userObj);
				}
			}
			if(jso.has("retweeted_status")){//有转发
				// The nested post goes through the same rules into its own bean; getPost, equals
				// and getOrignalUserId prefer it over this one.
				retweeted_status = (new PostBean()).setJson(app,jso.getJSONObject("retweeted_status"));
			}
			// Comments are deduplicated by id, the paging cursor drops to the smallest id, and the
			// list is re-sorted by descending numeric id.
			if(jso.has("commentList")){
				commentJsonArray = jso.getJSONArray("commentList");
				for(int i=0;i<commentJsonArray.length();i++){
					CommentBean cb = new CommentBean();
					cb.setJson(app,commentJsonArray.getJSONObject(i));
					cb.postId = id;
					addAComment(cb);
					updateCommentId(cb.id);
				}
				sortCommentList();
			}
			// Builds cityInfoShow from city, province and country joined by ", ", skipping empty
			// parts; city "Lyon", no province and country "France" give "Lyon, France". A missing
			// country object throws into the outer catch, leaving cityInfoShow unset.
			if(jso.has("cityInfo")){
				cityInfo = jso.getJSONObject("cityInfo");
				String city = cityInfo.getString("city");
				String province_code;
				String province_name = "";
				String country_code = cityInfo.getJSONObject("country").getString("code");
				String country_name = cityInfo.getJSONObject("country").getString("name");
				if(cityInfo.has("province")){
				    province_code = cityInfo.getJSONObject("province").getString("code");
					province_name = cityInfo.getJSONObject("province").getString("name");
				}
				
				cityInfoShow = "";
				if(city != null && !city.equals("")) cityInfoShow += city + ", ";
				if(province_name != null && !province_name.equals("")) cityInfoShow += province_name + ", ";
				if(country_name != null && !country_name.equals("")) cityInfoShow += country_name;
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		return this;
	}
	/**
	 * Recomputes created_at_show through Utils.getTimeForPost on each call instead of using the
	 * value from setJson; with a null or empty created_at it returns the cached value, which may
	 * be null.
	 */
	public String getTimeShow(){
		if (created_at != null && !created_at.equals(""))
			created_at_show = Utils.getTimeForPost(created_at);
		return created_at_show;
	}
	/**
	 * Spannable form of s_text built by MultiStyleText in setJson; null when the post had no text
	 * key or parsing failed.
	 */
	public SpannableString text;
	public Object tagObj;
	
	/**
	 * Prefers the uid from the post JSON and falls back to the user bean; 0 when neither is known.
	 */
	public int getUserId(){
		int id = 0;
		if(uid > 0){
			id = uid;
		}else if(userBean != null){
			id = userBean.getId();
		}
		return id;
	}
	
	/**
	 * Returns 0 while a request is pending, 1 once the end is reached, and 3 after starting a
	 * request for up to 20 comments from the cursor. The callback updates comment_num from total
	 * and merges the page. listener runs only on success: an empty page sets isEnd and returns
	 * before it, and an error shows an alert instead.
	 */
	public int updateReplyList(final DigiBaseActivity _view,final ITaskResultListener listener){
		if(isUpdateCommentList)
			return 0;
		if(isEnd)
			return 1;
		// Cleared first thing in the callback, so failed or empty replies also allow later calls.
		isUpdateCommentList = true;
		new GetCommentListTask(_view, id, 20, prev_cursor_comment_list).execute(new ITaskResultListener() {
			@Override
			public void onResult(FastJSONObject result) {
				isUpdateCommentList = false;
				if(result != null && !ERROR_CODE.hasSystemErrorCode(result)){
					try{
						if(result.has("total")){
				    		comment_num = ""+result.getIntValue("total");
				    	}
						if(result.has("enable_comment")){
							Object enable_comment_o = result.get("enable_comment");
							if(enable_comment_o instanceof Boolean){
								enable_comment = result.getBoolean("enable_comment");
							}
							if(enable_comment_o instanceof Integer){
								enable_comment = result.getIntValue("enable_comment") == 1;
							}
						}
						if(result.has("comment_list")){
							commentJsonArray = result.getJSONArray("comment_list");
							int count = commentJsonArray.length();
							if(count < 1){
								isEnd = true;
								return;
							}
							for(int i=0;i<commentJsonArray.length();i++){
								CommentBean cb = new CommentBean();
								cb.setJson(_view.getApp(),commentJsonArray.getJSONObject(i));
								cb.postId = id;
								addAComment(cb);
								updateCommentId(cb.id);
							}
							sortCommentList();
						}
					}catch(Throwable e){
						LogUtility.error(e);
					}
					if(listener != null){
						listener.onResult(result);
					}
				}else{
					DialogBuilder.alert(_view,
							ERROR_CODE.getSystemErrorMsg(_view, result),
							_view.getString(R.string.app_tip));
				}
			}
		});
		return 3;
	}
	
	/**
	 * Compares this bean's commentList with comment_num of getPost(), which is the retweeted post
	 * when present; with comment_num "5" and 5 comments loaded it returns true.
	 */
	public boolean isCommentListEnd(){
		int icomment_num = Utils.toInt(getPost().comment_num,0);
		if(commentList.size() >= icomment_num){
			return true;
		}else{
			return false;
		}
	}
	
	public PostBean getPost(){
		return retweeted_status!=null?retweeted_status:this;
	}
	
	/**
	 * Keeps the smallest comment id as the cursor: "0" means unset and takes the first id, and
	 * later ids replace it only when smaller. Ids 57, 42, 60 leave "42". Non-numeric ids throw
	 * NumberFormatException, caught by the caller's try.
	 */
	private void updateCommentId(String id){
		int nowId = Integer.valueOf(prev_cursor_comment_list);
		int idInt = Integer.valueOf(id);
		if(nowId == 0)
			prev_cursor_comment_list = id;
		else if(idInt < nowId)
			prev_cursor_comment_list = id;
	}
	
	/**
	 * Linear scan by id string, so a re-fetched overlapping page adds no comment twice.
	 */
	private void addAComment(CommentBean cb){
		for(int i=0;i<commentList.size();i++){
			if(commentList.get(i).id.equals(cb.id))
				return;
		}
		commentList.add(cb);
	}
	
	/**
	 * Orders by id parsed as long, largest first: ids 5, 12, 9 become 12, 9, 5. A non-numeric id
	 * throws from the comparator.
	 */
	private void sortCommentList(){
		Collections.sort(commentList, new Comparator(){
			@Override
			public int compare(Object object1, Object object2) {
				long k1 = Long.valueOf(((CommentBean) object1).id);
				long k2 = Long.valueOf(((CommentBean) object2).id);
				return (k1 > k2) ? -1 : (k1 == k2) ? 0 : 1;
			}
		});
	}
	
	/**
	 * Changes state before the request: flips favorited, raises the count (4 becomes "5") and
	 * messages the UI, then likeOrUnLike overwrites both with the server's values. Does nothing
	 * when already favorited, so repeated calls send one request.
	 */
	public void like(Context _view,Handler uiHandler){
		if(!favorited){
			favorited = true;
			favorate_num_int = favorate_num_int+1;
			favorate_num = favorate_num_int+"";
			uiHandler.sendEmptyMessage(UPDATE_LIKE_NUM_AFTER_LIKE);
			likeOrUnLike(_view,uiHandler, "1");	
		}
	}
	/**
	 * Mirror of like; the count stops at 0 instead of going to -1.
	 */
	public void unLike(Context _view,Handler uiHandler){
		if(favorited){
			favorited = false;
			favorate_num_int = favorate_num_int==0?0:favorate_num_int-1;
			favorate_num = favorate_num_int+"";
			uiHandler.sendEmptyMessage(UPDATE_LIKE_NUM_AFTER_UNLIKE);
			likeOrUnLike(_view,uiHandler, "0");
		}
	}
	/**
	 * Message codes sent to the Handler after a local or server-confirmed change of the like
	 * state.
	 */
	public static final int UPDATE_LIKE_NUM_AFTER_LIKE = 1505;
	public static final int UPDATE_LIKE_NUM_AFTER_UNLIKE = 1506;
	/**
	 * A missing feed_id keeps id. A missing like_num makes Integer.valueOf("") throw after
	 * id, favorited and favorate_num were assigned, and no UI message is sent.
	 */
	private void likeOrUnLike(Context _view,final Handler uiHandler,final String action){
		isLikeNow = true;
		new LikeOrUnlikeTask(_view, id, action, "", "", "").execute(new ITaskResultListener() {
			@Override
			public void onResult(FastJSONObject result) {
				isLikeNow = false;
				try{
					int like =0;
					int feed_id = 0;
					boolean status;
					String like_num = "";
					if(result.has("like")){
						like = result.getIntValue("like");
					}
					if(result.has("feed_id")){
						feed_id = result.getIntValue("feed_id");
						id = feed_id+"";
					}
					if(result.has("status")){
						status = result.getBoolean("status");
					}
					if(result.has("like_num")){
						like_num = result.getString("like_num");
					}
					// True only when the reply has like equal to 1, so a reply without a like key
					// clears favorited.
					favorited = like==1;
					favorate_num = like_num;
					favorate_num_int = Integer.valueOf(like_num);
					// The code follows the requested action, not the like value returned.
					if(action.equals("0")){
						uiHandler.sendEmptyMessage(UPDATE_LIKE_NUM_AFTER_UNLIKE);
					}else{
						uiHandler.sendEmptyMessage(UPDATE_LIKE_NUM_AFTER_LIKE);
					}

				}catch(Throwable e){
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Posts are equal when the ids of their effective posts match, the retweeted original's id if
	 * present, else their own; so a repost equals the original it wraps.
	 */
	@Override
	public boolean equals(Object obj) {
		PostBean object = (PostBean)obj;
		if(retweeted_status == null){
			return object.retweeted_status == null?id.equals(object.id):id.equals(object.retweeted_status.id);
		}else{
			return object.retweeted_status == null?retweeted_status.id.equals(object.id):retweeted_status.id.equals(object.retweeted_status.id);
		}
	}
	/**
	 * Sent to the like-list handler after every reply, on success or error.
	 */
	public static final int RESULT_OK = 1000;
	/**
	 * Skips while a request is pending. When total equals a non-zero loaded count it only sends
	 * message 1: total 3 with 3 loaded sends 1, while total 0 with none loaded still fetches.
	 * Otherwise it starts GetLikeListInPostBeanTask with this bean and 2, records total, dtype and
	 * the max and min values, and merges the returned users into likeList.
	 */
	public void updateLikeList(final DigiBaseActivity view,final Handler getLikeListHandler){
		if(isGetLikeListNow)
			return;
		if(total == likeList.size() && likeList.size() != 0){
			getLikeListHandler.sendEmptyMessage(1);
			return;
		}
		isGetLikeListNow = true;
		new GetLikeListInPostBeanTask(view,PostBean.this, 2,getLikeListHandler).execute(new ITaskResultListener() {

			@Override
			public void onResult(FastJSONObject result) {
				isGetLikeListNow = false;
				if(result != null && !ERROR_CODE.hasSystemErrorCode(result)){
					try{
						if(result.has("total")){
							total = result.getIntValue("total");
				    	}
						if(result.has("dtype")){
							dtype = result.getIntValue("dtype");
				    	}
						if(result.has("max")){
							newLikeUser = result.getString("max");
				    	}
						if(result.has("min")){
							oldLikeUser = result.getString("min");
				    	}
						if(result.has("list")){
							likeListJsonArray = result.getJSONArray("list");
							for(int i=0;i<likeListJsonArray.length();i++){
				    			UserBean ub = new UserBean();
				    			ub.parseJson(likeListJsonArray.getJSONObject(i), true);
				    			addUserBeanToLikeList(ub,false);
				    			UserInfoManager.getSingleton().addUser(uid);
				    		}
				    	}		
					}catch(Throwable e){
						e.printStackTrace();
					}
				}else{
					DialogBuilder.alert(view,
							ERROR_CODE.getSystemErrorMsg(view, result),
							view.getString(R.string.app_tip));
				}

				// Sent after both branches, so the handler hears back from every completed
				// request.
				getLikeListHandler.sendEmptyMessage(PostBean.RESULT_OK);
			
			}
		});
	}
	public static final int LIKE_LIST_TYPE_NEW = 1;
	public static final int LIKE_LIST_TYPE_OLD = 2;
	/**
	 * Adds a user unless one with the same getId() is already listed; addToFirst puts it at index
	 * 0, else at the end. The only call here passes false.
	 */
	private void addUserBeanToLikeList(UserBean ub,boolean addToFirst){
		boolean canAdd = true;
		for(int i=0;i<likeList.size();i++){
			UserBean temp = likeList.get(i);
			if(temp.getId() == ub.getId()){
				canAdd = false;
				break;
			}
		}
		if(canAdd){
			if(addToFirst){
				likeList.add(0, ub);
			}else{
				likeList.add(ub);
			}
			
		}
	}
	
	/**
	 * Author of the original post: the retweeted post's user when present, else this post's user,
	 * else 0. Unlike getUserId it ignores uid.
	 */
	public int getOrignalUserId(){
		return retweeted_status!=null && retweeted_status.userBean!=null?retweeted_status.userBean.getId():
				userBean!=null?userBean.getId():0;
	}
}
