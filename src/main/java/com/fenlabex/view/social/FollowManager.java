/*
 * Loads the feed of posts from followed users into the post list it shares with SocialManager, and
 * broadcasts FollowLoadFinished after each load. loadData picks request cursors by load type,
 * onStartLoading asks the server for 20 posts, and parseFilterData filters the reply and merges it
 * at the head or tail of the list; for head loads it also caches up to 20 head posts. nextPostId
 * and prePostId track the newest and oldest post ids seen. isLoading blocks overlapping loads
 * until feedbackUI clears it.
 */
package com.fenlabex.view.social;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.FeedNotiInfo;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FollowManager {
	private Context context;
	private ArrayList<PostBean> postList;
	private boolean isLoading = false;
	private boolean isEnd = false;
	private boolean isSuccess = true;
	private String error_msg = "";

	private int nextPostId = 0;
	private int prePostId = 0;
	private int type;
	private int temp_next_id = 0;
	private int temp_pre_id = 0;

	public FollowManager(Context context) {
		this.context = context;
		// The same list object is held here and in SocialManager, so posts added or removed here
		// are visible there too.
		this.postList = SocialManager.getInstance().postList;
	}

	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}

	/**
	 * 按类型加载数据
	 */
	public void loadData(int type) {
		// A call made while a request is in flight is dropped, not queued; only feedbackUI clears
		// isLoading.
		if(isLoading)
			return;

		isLoading = true;
		this.type = type;

		boolean isCotinue = false;

		switch (type) {
		case 6:
			// The list is newest first, so the head gives the newer-than cursor and the tail the
			// older-than cursor; the cached posts are reported at once and no request is sent.
			if (postList.size() > 0) {// 集合中有数据,需要做设置操作
				nextPostId = postList.get(0).getIdInt();
				prePostId = postList.get(postList.size() - 1).getIdInt();
				isCotinue = true;
				feedbackUI();
			} else {
				// The older-than cursor is zeroed so only posts newer than nextPostId are asked
				// for; types 9 and 19 do the same even when the list already has posts.
				temp_next_id = nextPostId;
				temp_pre_id = 0;
				LogUtility.trace("FollowManager:LOAD_NEW");
			}
			break;
		case 9:
			temp_next_id = nextPostId;
			temp_pre_id = 0;
			LogUtility.trace("FollowManager:LOAD_NEW_FORCED");
			break;
		case 7:
			// Type 7 pages backwards from the oldest known id.
			temp_pre_id = prePostId;
			temp_next_id = 0;
			LogUtility.trace("FollowManager:LOAD_MORE");
			break;
		case 19:
			temp_next_id = nextPostId;
			temp_pre_id = 0;
			LogUtility.trace("FollowManager:NEW_FEEDS_TIPS");
			break;
		}

		// Only the cached branch of type 6 skips the request; a type outside the switch keeps the
		// old temp cursors and still sends one.
		if (isCotinue != true) {
			onStartLoading();
		}
	}

	public boolean isOnLoaded() {
		return postList.size() > 0;
	}

	/**
	 * 是否正在加载数据
	 */
	public boolean isOnLoading() {
		return isLoading;
	}
	
	public boolean isEmpty(){
		return postList == null || postList.size() <= 0;
	}

	/**
	 * 重置变量
	 */
	private void resetVar() {
		// Clears the previous failure before a new request, so an old error is not reported with
		// the next result.
		if (isSuccess == false) {
			isSuccess = true;
			error_msg = "";
		}
	}

	private void onStartLoading() {
		resetVar();

		NetworkEngine.getSingleton().getNewsFeedList(
				LoginInfo.getSingleton().getId(), temp_pre_id, temp_next_id,
				20, new DigiJsonHttpResponseHandler() {
					@Override
					public void onFinish(FastJSONObject result) {
						parseFilterData(result);
					}
				});
	}

	/**
	 * Parse errors are logged and the method returns without calling feedbackUI, so nothing is
	 * broadcast.
	 */
	private void parseFilterData(String result) {
		try {
			FastJSONObject obj = JSON.parseObject(result);
			parseFilterData(obj);
		} catch (Throwable e) {
			LogUtility.error(e);
		}
	}

	private void parseFilterData(FastJSONObject result) {
		// A null reply or one with a system error code takes the error branch at the end.
		if (result != null && !ERROR_CODE.hasSystemErrorCode(result)) {
			LogUtility.trace("parseFilterData:" + result.toString());
			ArrayList<PostBean> reslist = getResultPostDataFromFastJSONArray(result);

			if (reslist == null || reslist.size() == 0) {
				// Only an empty page of older posts marks the end; an empty head load leaves isEnd
				// as it was.
				if (type == 7) {
					isEnd = true;
				}
			} else {
				int listSize = reslist.size();
				switch (type) {
				// Type 19 falls through after counting, so new-feed tips are merged at the head
				// like types 6 and 9.
				case 19:
					// 加上新feeds的数量
					FeedNotiInfo.getSingleton().new_feeds_num += listSize;
				case 6:
				case 9:
					// Captured before temp posts are removed and new posts are prepended; the
					// subList bound below uses the live size, so the range stays valid.
					int postListSize = postList.size();

					// Temp local posts are dropped before server posts are prepended.
					if (FeedNotiInfo.getSingleton().isHasLocalFeed) {
						// 把本地的feed去掉
						Iterator<PostBean> iter = postList.iterator();
						while (iter.hasNext()) {
							PostBean bean = iter.next();
							if (bean.isTemp)
								iter.remove();
						}
						FeedNotiInfo.getSingleton().isHasLocalFeed = false;
					}

					postList.addAll(0, reslist);

					/**最新post数量不够20 要补齐后加入缓存 */
					if (listSize < 20) {
						// The cache is topped up with older posts up to 20. Example: 5 new posts
						// and 30 old ones give diff 15, so 20 posts are saved; with 8 old posts
						// diff becomes 8, giving 13.
						int diff = 20 - listSize;
						if (diff > postListSize) {
							diff = postListSize;
						}
						ArrayList<PostBean> savelist = new ArrayList<PostBean>();
						List<PostBean> sublist = postList.subList(listSize,
								Math.min(listSize + diff, postList.size()));
						savelist.addAll(reslist);
						savelist.addAll(sublist);

						FastJSONArray arr = new FastJSONArray();
						int count = savelist.size();
						for (int i = 0; i < count; i++) {
							arr.put(savelist.get(i).postJso);
						}

						try {
							// The reply's statuses array is replaced, so the cached JSON holds the
							// merged posts.
							result.remove("statuses");
							result.put("statuses", arr);
							MyUserInfo.getSingleton().setCacheNewsList(context,
									result.toString());
						} catch (Throwable e) {
							LogUtility.error(e);
						}
					} else {
						MyUserInfo.getSingleton().setCacheNewsList(context,
								result.toString());
					}
					break;
				case 7:
					// 加载更多，追加到列表末尾
					postList.addAll(reslist);
					break;
				}

				// The batch listener calls feedbackUI again when user info arrives, so the UI gets
				// a second broadcast.
				batchRequestUidsQueue();

				// Any non-empty page clears the end flag, including a head load after the end was
				// reached.
				isEnd = false;
			}
		} else {
			isSuccess = false;
			error_msg = ERROR_CODE.getSystemErrorMsg(getApp(), result);
		}

		// Reached on success, empty and error, so the UI always hears back; isLoading is cleared
		// here.
		feedbackUI();
	}

	/**
	 * 根据当前列表更新游标
	 */
	public void updateCursor() {
		// The first non-temp post from the head can only raise nextPostId, which is then stored as
		// the last feed id; the last non-temp post from the tail sets prePostId whether it is
		// higher or lower.
		if (postList.size() > 0) {
			int count = postList.size();
			for (int i = 0; i < count; ++i) {
				if (postList.get(i).isTemp)
					continue;
				
				int max_feed_id = postList.get(i).getIdInt();
				if (max_feed_id > nextPostId) {
					FeedNotiInfo.getSingleton().max_feed_id = max_feed_id;
					MyUserInfo.getSingleton().setLastFeedId(context,
							max_feed_id);
					nextPostId = max_feed_id;
				}
				break;
			}

			for (int i = count - 1; i >= 0; --i) {
				if (postList.get(i).isTemp)
					continue;

				prePostId = postList.get(i).getIdInt();
				break;
			}
		}
	}

	public void clearPostList(Context ctx, int uid, int targetId) {
		Iterator<PostBean> it = postList.iterator();
		while (it.hasNext()) {
			PostBean b = it.next();
			// Posts with original user id 0 are kept, so a targetId of 0 removes nothing; the news
			// cache is cleared in every case.
			if (b.getOrignalUserId() == 0) {
			} else if (b.getOrignalUserId() == targetId) {
				it.remove();
			}
		}

		DataHelper.clearNewsCache();
	}

	public ArrayList<PostBean> parsePostListJsonString(String jsoStr) {
		ArrayList<PostBean> list = null;
		try {
			// Returns null for a null or empty string, a parse failure, or a reply with no
			// statuses.
			if (jsoStr != null && !jsoStr.equals("")) {
				FastJSONObject jso = JSON.parseObject(jsoStr);
				list = getResultPostDataFromFastJSONArray(jso);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return list;
	}

	public ArrayList<PostBean> getResultPostDataFromFastJSONArray(
			FastJSONObject jso) {
		// Returns null when statuses is missing, empty or throws, and a list, possibly empty,
		// otherwise. Posts are dropped when they have no user, are deleted (for shares, when the
		// share or its original is deleted), fail the family-safe check, or duplicate by original
		// post id a post already taken or already in postList.
		ArrayList<PostBean> reslist = new ArrayList<PostBean>();
		try {
			FastJSONArray pList = jso
					.optJSONArray("statuses");
			if (pList != null && pList.length() != 0) {
				int count = pList.length();
				// After a duplicate is found, the flag is reset at its use below so the next entry
				// starts as not found.
				boolean isExist = false;
				int j = 0;
				PostBean tempBean;

				for (int i = 0; i < count; i++) {
					PostBean pb = new PostBean().setJson( getApp(),
							pList.getJSONObject(i));
					if (pb.userBean == null)
						continue; // 跳过没有用户信息的post
					// Duplicates are compared by this id, so two shares of the same post count as
					// one.
					PostBean reShare = getPost(pb);
					// Cursors move from the first and last raw entries, including ones filtered
					// out below.
					if (i == 0 || i == count - 1) {
						updateCursor(pb);
					}
					if (pb.retweeted_status == null) {// 是原创 判断第一层
						if (getApp().getIsPostDeleted(pb.id)) {
							continue;
						}
					} else {// 是分享 判断第二层
						if (getApp().getIsPostDeleted(pb.id)) {
							continue;
						}
						if (getApp().getIsPostDeleted(reShare.id)) {
							continue;
						}
					}
					if (Utils.checkCanAddPostToList(pb, MyUserInfo.getSingleton().getFamily_safe())) {
						for (j = 0; j < reslist.size(); j++) {
							tempBean = getPost(reslist.get(j));

							if (reShare.id.equals(tempBean.id)) {
								isExist = true;
								break;
							}
						}
						if (!isExist) {
							for (j = 0; j < postList.size(); j++) {
								tempBean = getPost(postList.get(j));
								if (reShare.id.equals(tempBean.id)) {
									isExist = true;
									break;
								}
							}
						}
						if (isExist) {
							isExist = false;
						} else {
							reslist.add(pb);
						}

					}
				}
			} else {
				reslist = null;
			}
		} catch (Throwable e) {
			LogUtility.error(e);
			reslist = null;
		}
		return reslist;
	}

	/**
	 * 分享的post返回被分享的原post，否则返回自身
	 */
	private PostBean getPost(PostBean pb) {
		// A null argument returns null; only one level of sharing is followed.
		if (pb == null) {
			pb = null;
		} else if (pb.retweeted_status != null) {
			pb = pb.retweeted_status;
		}
		return pb;
	}

	/**
	 * 更新前后游标等信息
	 */
	private void updateCursor(PostBean pb) {
		// Temp posts never move the cursors. nextPostId only grows and is stored; prePostId takes
		// any id while it is below 1, then only smaller ones. Example: prePostId 0, id 120 sets
		// 120; id 90 then sets 90.
		if (!pb.isTemp) {
			if (pb.getIdInt() > nextPostId) {
				nextPostId = pb.getIdInt();
				FeedNotiInfo.getSingleton().max_feed_id = nextPostId;
				MyUserInfo.getSingleton().setLastFeedId(context, nextPostId);
			}

			if (prePostId < 1 || pb.getIdInt() < prePostId) {
				prePostId = pb.getIdInt();
			}
		}
	}

	public void batchRequestUidsQueue() {
		UserInfoManager.getSingleton().batchRequestUidsQueue(
				new ITaskResultListener() {
					@Override
					public void onResult(FastJSONObject obj) {
						feedbackUI();
					}
				});
	}

	private void feedbackUI() {
		// Cleared before the broadcast, so a receiver can start the next load at once.
		isLoading = false;

		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putBoolean("isEnd", isEnd);
		bundle.putBoolean("isSuccess", isSuccess);
		bundle.putString("error_msg", error_msg);
		BroadcastCenter.getInstance().send(BroadcastId.FollowLoadFinished,
				bundle);
	}
}
