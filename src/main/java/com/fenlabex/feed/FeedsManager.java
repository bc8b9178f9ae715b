/*
 * Keeps the in-memory home timeline (feedList), a queue of feeds written on this device but not
 * yet uploaded (sendingFeedList), and a record of deleted feed ids, and tells the UI about each
 * change by broadcasting a Bundle through BroadcastCenter. loadData and loadData4User work out a
 * page window from the current list, ask NetworkEngine for feeds, then fold in cached data, new
 * feeds and per-feed modifications through mergeUpdateData. sendFeed stores a feed in the database
 * and queues it, and procSendingList uploads queued feeds one at a time, moving each into feedList
 * once the server gives it an id. The comment, like, privacy and delete methods change the local
 * beans first and broadcast at once; the network call runs alongside.
 */
package com.fenlabex.feed;

import android.os.AsyncTask;
import android.os.Bundle;

import com.fenlabex.baseinfo.FeedNotiInfo;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.service.NetworkEngine.CommentFeedCallback;
import com.fenlabex.service.NetworkEngine.FeedInfoBatchListener;
import com.fenlabex.service.NetworkEngine.FeedLikeCallback;
import com.fenlabex.service.NetworkEngine.ModifyFeed;
import com.fenlabex.service.NetworkEngine.SendFeedCallback;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.Utils;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FeedsManager {
	private static FeedsManager instance;
	public static final int FEEDS_PAGE_SIZE = 10;
	public static final String REQUEST_TYPE_PRE = "pre";
	public static final String REQUEST_TYPE_POST = "post";

	/**
	 * The single instance is created on the first call and reused for every later call.
	 */
	public static FeedsManager getInstance() {
		if (instance == null) {
			instance = new FeedsManager();
		}
		return instance;
	}

	private FeedsManager() {
	}

	/**
	 * loadData reads element 0 as the upper id boundary and the last element as the lower one, so
	 * the list must stay in the order Collections.sort gives it; every merge ends with a sort for
	 * this reason.
	 */
	private ArrayList<FeedBean> feedList = new ArrayList<FeedBean>();
	/**
	 * Index 0 holds the newest local feed, because sendFeed inserts there; procSendingList scans
	 * from the end, so the oldest unsent feed is uploaded first.
	 */
	private ArrayList<FeedBean> sendingFeedList = new ArrayList<FeedBean>();
	/**
	 * Set while one upload is in flight, so procSendingList never starts a second one; each upload
	 * callback clears it before moving on to the next feed.
	 */
	private boolean isSendingFeed = false;
	/**
	 * Filled by deleteFeed and by server delete notices in mergeUpdateData; isDeleted scans it.
	 */
	private ArrayList<Long> deletedFeedList = new ArrayList<Long>();
	/**
	 * Becomes true after the first successful load of any type other than 7.
	 */
	private boolean isNetworkDataLoaded = false;

	private FeedDatabaseHelper database = new FeedDatabaseHelper(
			GlobalContextHelper.getContext());

	/**
	 * Reloads feeds left unsent in the database, lists them as pending, and restarts uploading;
	 * the broadcast and upload only happen when at least one such feed exists.
	 */
	public void init() {
		new AsyncTask<Void, Void, ArrayList<FeedBean>>() {
			@Override
			protected ArrayList<FeedBean> doInBackground(Void... params) {
				return database.getUnsendFeedList();
			}

			@Override
			protected void onPostExecute(ArrayList<FeedBean> result) {
				if (result.size() > 0) {
					sendingFeedList.addAll(result);
					Collections.sort(sendingFeedList);
					feedbackUI();
					procSendingList();
				}
			}
		}.execute();
	}

	/**
	 * Smallest checkUpdateTime in [startIndex, endIndex); 0 means "none yet", so a 0 is replaced
	 * by the next element. Example: times 50, 30, 70 give 30; an empty range gives 0.
	 */
	private long getMinCheckUpdateTime(int startIndex, int endIndex) {
		long minCheckUpdateTime = 0;
		for (int i = startIndex; i < endIndex; i++) {
			long tempCheckUpdateTime = feedList.get(i).checkUpdateTime;
			if (minCheckUpdateTime == 0) {
				minCheckUpdateTime = tempCheckUpdateTime;
			} else if (minCheckUpdateTime > tempCheckUpdateTime) {
				minCheckUpdateTime = tempCheckUpdateTime;
			}
		}
		return minCheckUpdateTime;
	}

	/**
	 * Type 7 asks for feeds after the last cached one (request "post"); types 6, 9 and 19 ask for
	 * feeds before the first cached one (request "pre"). Any other type sends boundary -1, "pre",
	 * and a check time of 0.
	 */
	public void loadData(final int type) {
		long boundaryFeedId = -1;
		long maxCacheFeedId = -1, minCacheFeedId = -1;
		if (feedList.size() > 0) {
			maxCacheFeedId = feedList.get(0).feedId;
			minCacheFeedId = feedList.get(feedList.size() - 1).feedId;
		}
		String requestType = REQUEST_TYPE_PRE;
		long minCheckUpdateTime = 0;

		switch (type) {
		case 7:
			requestType = REQUEST_TYPE_POST;
			boundaryFeedId = minCacheFeedId;
			// Only the last page counts for type 7. With 25 feeds, startIndex1 is 15, so the max
			// id comes from index 15, the min id from index 24, and the check time from indexes 15
			// to 24.
			int startIndex1 = 0;
			if (feedList.size() > FEEDS_PAGE_SIZE) {
				startIndex1 = feedList.size() - FEEDS_PAGE_SIZE;
				maxCacheFeedId = feedList.get(startIndex1).feedId;
			}
			minCheckUpdateTime = getMinCheckUpdateTime(startIndex1,
					feedList.size());
			break;
		case 6:
		case 9:
		case 19:
			requestType = REQUEST_TYPE_PRE;
			boundaryFeedId = maxCacheFeedId;
			// Only the first page counts here. With 25 feeds, the check time covers indexes 0 to
			// 9, and the min id comes from index 10, the first feed past that page.
			int endIndex2 = FEEDS_PAGE_SIZE;
			if (feedList.size() <= FEEDS_PAGE_SIZE) {
				endIndex2 = feedList.size();
			} else {
				minCacheFeedId = feedList.get(FEEDS_PAGE_SIZE).feedId;
			}
			minCheckUpdateTime = getMinCheckUpdateTime(0, endIndex2);
			break;
		}
		NetworkEngine.getSingleton().getFeedList(database, boundaryFeedId,
				requestType, maxCacheFeedId, minCacheFeedId, minCheckUpdateTime,
				new FeedInfoBatchListener() {

					// Kept for this one request: set if onGetCacheData delivered at least a full
					// page, and read later in onGetSuccess.
					private boolean isCacheCountFullfill = false;

					@Override
					public void onGetSuccess(final ArrayList<FeedBean> newList,
							ArrayList<ModifyFeed> modifyList,
							long checkUpdateTime, long nextFeedId) {
						if (type != 7) {
							isNetworkDataLoaded = true;
						}
						// Drops queued feeds already marked sent; these are the ones
						// procSendingList left in the queue before calling loadData(9). The i--
						// keeps the element that shifts into the freed slot from being skipped.
						int i;
						for (i = 0; i < sendingFeedList.size(); i++) {
							if (sendingFeedList.get(i).isSend) {
								sendingFeedList.remove(i);
								i--;
							}
						}

						// A nextFeedId above the newest cached id means the cache no longer joins
						// up with the server's data, so it is thrown away before merging.
						if (nextFeedId != 0 && feedList.size() > 0
								&& nextFeedId > feedList.get(0).feedId) {
							feedList.clear();
						}
						// Every feed that survives is stamped with the server's checkUpdateTime,
						// which later getMinCheckUpdateTime calls read back.
						for (i = 0; i < feedList.size(); i++) {
							feedList.get(i).checkUpdateTime = checkUpdateTime;
						}
						mergeUpdateData(feedList, type, newList, modifyList);

						// For types other than 7, the list counts as having more once it holds a
						// full page. For type 7 it also needs new feeds from this reply or a full
						// page from the cache.
						boolean isEnd = true;
						if (type != 7
								|| newList.size() > 0 || isCacheCountFullfill) {
							if (feedList.size() >= FEEDS_PAGE_SIZE) {
								isEnd = false;
							}
						}

						feedbackUI(type, isEnd, false);
					}

					@Override
					public void onGetFailed() {
						// A failure reports isEnd false, so the UI keeps offering to load more.
						feedbackUI(type, false, false);
					}

					@Override
					public void onGetCacheData(ArrayList<FeedBean> cacheList,
							String requestType) {
						if (cacheList.size() >= FEEDS_PAGE_SIZE) {
							isCacheCountFullfill = true;
						}
						// Joining through a HashSet drops duplicates by FeedBean equality but
						// loses order, so the list is sorted again.
						Set<FeedBean> temp = new HashSet<FeedBean>();
						temp.addAll(feedList);
						temp.addAll(cacheList);
						feedList.clear();
						feedList.addAll(temp);
						Collections.sort(feedList);

						Boolean isEnd = false;
						// One page or less of cached feeds is reported as the end, with isCache
						// true.
						if (feedList.size() <= FEEDS_PAGE_SIZE) {
							isEnd = true;
						}
						feedbackUI(type, isEnd, true);
					}

				});
	}

	/**
	 * Same paging as loadData, but on the given user's own list, with no page window. The user's
	 * lastUpdatetime is sent and then replaced by the server's value.
	 */
	public void loadData4User(final UserBean user, final int type) {
		long boundaryFeedId = -1;
		long maxCacheFeedId = -1, minCacheFeedId = -1;
		if (user.feedList.size() > 0) {
			maxCacheFeedId = user.feedList.get(0).feedId;
			minCacheFeedId = user.feedList.get(user.feedList.size() - 1).feedId;
		}
		String requestType = REQUEST_TYPE_PRE;
		switch (type) {
		case 7:
			boundaryFeedId = minCacheFeedId;
			requestType = REQUEST_TYPE_POST;
			break;
		case 6:
			boundaryFeedId = maxCacheFeedId;
			requestType = REQUEST_TYPE_PRE;
			break;
		}
		long cache_feed_time = user.lastUpdatetime;
		NetworkEngine.getSingleton().getProfileFeedById(user.getId(),
				boundaryFeedId, requestType, maxCacheFeedId, minCacheFeedId,
				cache_feed_time, new FeedInfoBatchListener() {

					@Override
					public void onGetSuccess(ArrayList<FeedBean> newList,
							ArrayList<ModifyFeed> modifyList, long lasttime,
							long nextFeedId) {
						user.lastUpdatetime = lasttime;
						mergeUpdateData(user.feedList, type, newList,
								modifyList);

						// Type 7 ends when no new feeds came back; type 6 ends when the user's
						// list holds at most one page.
						boolean isEnd = false;
						if (type == 7
								&& newList.size() <= 0) {
							isEnd = true;
						} else if (type == 6
								&& user.feedList.size() <= FEEDS_PAGE_SIZE) {
							isEnd = true;
						}
						feedbackUI4User(type, isEnd, false);
					}

					@Override
					public void onGetFailed() {
						feedbackUI4User(type, false, false);
					}

					// Cached data is ignored for profile feeds; only the network reply updates
					// user.feedList.
					@Override
					public void onGetCacheData(ArrayList<FeedBean> cacheList,
							String type4CacheData) {

					}
				});
	}

	/**
	 * Works in place on whichever list it is given, the timeline or a user's list. New feeds are
	 * only merged for types 6, 7, 9 and 19, and type 19 also raises the new-feed counter by the
	 * reply's size, counted before duplicates are removed.
	 */
	private static void mergeUpdateData(ArrayList<FeedBean> feedList,
			int type, ArrayList<FeedBean> newList,
			ArrayList<ModifyFeed> modifyList) {
		if (newList != null && newList.size() > 0) {
			int listSize = newList.size();
			switch (type) {
			case 6:
			case 7:
			case 9:
			case 19:
				if (type == 19) {
					FeedNotiInfo.getSingleton().new_feeds_num += listSize;
				}
				Set<FeedBean> temp = new HashSet<FeedBean>();
				temp.addAll(feedList);
				temp.addAll(newList);
				feedList.clear();
				feedList.addAll(temp);
				break;
			}
		}

		if (modifyList != null && modifyList.size() != 0) {
			int count = modifyList.size();
			for (int i = 0; i < count; i++) {
				ModifyFeed modifyFeed = modifyList.get(i);
				// A delete notice removes the first feed with that id and records the id on the
				// singleton, even if no such feed was in this list.
				if (modifyFeed.isDelete) {
					for (int j = 0; j < feedList.size(); j++) {
						FeedBean feed = feedList.get(j);
						if (feed.feedId == modifyFeed.feedId) {
							feedList.remove(j);
							break;
						}
					}
					getInstance().addDeleted(modifyFeed.feedId);
				} else {
					// With no replacement feed, the notice carries comment and like changes to
					// apply to the cached feed; if the feed isn't cached, they are dropped.
					if (modifyFeed.newFeed == null) {
						FeedBean feed = null;
						for (int j = 0; j < feedList.size(); j++) {
							FeedBean tempFeed = feedList.get(j);
							if (tempFeed.feedId == modifyFeed.feedId) {
								feed = tempFeed;
								break;
							}
						}
						if (feed != null) {
							for (int j = 0; j < modifyFeed.newCommentList
									.size(); j++) {
								feed.addComment2List(modifyFeed.newCommentList
										.get(j));
							}
							for (int j = 0; j < modifyFeed.delCommentList
									.size(); j++) {
								feed.deleteCommentFromList(modifyFeed.delCommentList
										.get(j));
							}
							for (int j = 0; j < modifyFeed.newLikeList.size(); j++) {
								UserBean ub = UserInfoManager
										.getSingleton()
										.addUser(modifyFeed.newLikeList.get(j));
								feed.addUserBeanToLikeList(ub);
							}
							for (int j = 0; j < modifyFeed.unlikeList.size(); j++) {
								UserBean ub = UserInfoManager
										.getSingleton()
										.addUser(modifyFeed.unlikeList.get(j));
								feed.deleteUserBeanFromLikeList(ub);
							}

							// isLike is worked out again from the updated likeList, by looking for
							// the logged-in user's id, rather than trusting its old value.
							int myUid = LoginInfo.getSingleton().getId();
							feed.isLike = false;
							for (int j = 0; j < feed.likeList.size(); j++) {
								if (feed.likeList.get(j).getId() == myUid) {
									feed.isLike = true;
									break;
								}
							}

							Collections.sort(feed.commentList);
						}
					} else {
						// A notice with a full feed puts it at the front if it is missing; the
						// sort below then places it.
						if (!feedList.contains(modifyFeed.newFeed)) {
							feedList.add(0, modifyFeed.newFeed);
						}
					}
				}
			}
		}

		// Always runs, even with nothing to merge, to restore order after the HashSet union.
		Collections.sort(feedList);
	}

	/**
	 * Receivers read "type", "isEnd" and "isCache" from the Bundle.
	 */
	private static void feedbackUI(int type, boolean isEnd, boolean isCache) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putBoolean("isEnd", isEnd);
		bundle.putBoolean("isCache", isCache);
		BroadcastCenter.getInstance().send(BroadcastId.FeedListChanged, bundle);
	}

	private static void feedbackUI4User(int type, boolean isEnd, boolean isCache) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putBoolean("isEnd", isEnd);
		bundle.putBoolean("isCache", isCache);
		BroadcastCenter.getInstance().send(BroadcastId.FeedListChanged4User,
				bundle);
	}

	/**
	 * Carries only "isError", with no type or isEnd, for a failed upload.
	 */
	private void feedbackUIWithError() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("isError", true);
		BroadcastCenter.getInstance().send(BroadcastId.FeedListChanged, bundle);
	}

	/**
	 * Used after local edits and upload steps; carries only isCache false.
	 */
	private void feedbackUI() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("isCache", false);
		BroadcastCenter.getInstance().send(BroadcastId.FeedListChanged, bundle);
	}

	/**
	 * The feed shows at once as pending, both in the timeline view and in the user's own list.
	 * Uploading starts only after the database insert, so the upload callbacks can update or
	 * delete that row by its local id.
	 */
	public void sendFeed(final FeedBean feed) {
		feed.isSend = false;
		sendingFeedList.add(0, feed);
		MyUserInfo.getSingleton().feedList.add(0, feed);
		feedbackUI();

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				database.insertFeed(feed);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				procSendingList();
			}
		}.execute();
	}

	private void procSendingList() {
		if (isSendingFeed) {
			return;
		}
		FeedBean unsendFeed = null;
		for (int i = sendingFeedList.size() - 1; i >= 0; i--) {
			FeedBean tempBean = sendingFeedList.get(i);
			if (!tempBean.isSend) {
				unsendFeed = tempBean;
				break;
			}
		}
		// The worked feed stays in sendingFeedList until a callback removes it, so
		// getShowingFeedList keeps showing it while it uploads.
		if (unsendFeed != null) {
			isSendingFeed = true;
			final FeedBean feed = unsendFeed;
			NetworkEngine.getSingleton().sendFeed(database, feed,
					new SendFeedCallback() {
						@Override
						public void onFeedSendFinish(long feedId,
								long lastFeedId) {
							try {
								// A negative id is handled like a send error: the feed is dropped,
								// and the finally block then moves on to the next unsent feed.
								if (feedId < 0) {
									sendingFeedList.remove(feed);
									database.deleteFeed(feed.feedId);
									feedbackUIWithError();
									return;
								}
								// feed.feedId still holds the local id here; it is saved before
								// being overwritten so the database row can be found.
								long localFeedId = feed.feedId;
								feed.createTime = System.currentTimeMillis() / 1000;
								feed.isSend = true;
								feed.feedId = feedId;
								// If the server's previous feed is our current head, or the list
								// is empty, the new feed follows on directly and moves into
								// feedList. Otherwise other feeds came between them: the local row
								// is deleted, and a type 9 reload fetches the server copy, while
								// the sent bean stays queued until onGetSuccess clears it.
								if (feedList.size() == 0
										|| (lastFeedId == feedList.get(0).feedId)) {
									sendingFeedList.remove(feed);
									if (!feedList.contains(feed)) {
										feedList.add(0, feed);
									}
									database.updateFeedIdAndSendState(
											localFeedId, feedId);

									feedbackUI();
								} else {
									database.deleteFeed(localFeedId);
									loadData(9);
									feedbackUI();
								}
							} finally {
								isSendingFeed = false;
								procSendingList();
							}
						}

						@Override
						public void onSendFeedError() {
							sendingFeedList.remove(feed);
							long localFeedId = feed.feedId;
							database.deleteFeed(localFeedId);
							feedbackUIWithError();

							isSendingFeed = false;
							procSendingList();
						}

						// The server already holds this feed, so the local bean takes its id and
						// is handled as sent, renaming the database row from the temporary id.
						@Override
						public void onFeedSendDuplicate(long feedId,
								long tempFeedId) {
							sendingFeedList.remove(feed);
							feed.feedId = feedId;
							feed.createTime = System.currentTimeMillis() / 1000;
							feed.isSend = true;
							if (!feedList.contains(feed)) {
								feedList.add(0, feed);
							}
							database.updateFeedIdAndSendState(tempFeedId,
									feedId);
							feedbackUI();

							isSendingFeed = false;
							procSendingList();
						}
					});
		}
	}

	/**
	 * The passed feed may be a different object from the timeline copy with the same id, so both
	 * are changed before the network call.
	 */
	public void deleteComment(final FeedBean feed, final CommentBean comment) {
		feed.deleteCommentFromList(comment.commentId);

		FeedBean tempFeed = getFeedBeanById(feed.feedId);
		if (tempFeed != null) {
			tempFeed.deleteCommentFromList(comment.commentId);
		}
		NetworkEngine.getSingleton().deteleComment(database, feed.feedId,
				comment.commentId);
		feedbackUI();
	}

	/**
	 * Does nothing when the privacy is already set, so no network call is made.
	 */
	public void changePrivacy(FeedBean feed, int privacy) {
		if (feed.privacy == privacy) {
			return;
		}
		feed.privacy = privacy;
		FeedBean tempFeed = getFeedBeanById(feed.feedId);
		if (tempFeed != null) {
			tempFeed.privacy = privacy;
		}
		NetworkEngine.getSingleton().changePrivacy(database, feed.feedId,
				privacy);
		feedbackUI();
	}

	/**
	 * The id is recorded as deleted only if the feed is in the timeline, but the network delete is
	 * sent either way.
	 */
	public void deleteFeed(long feedId) {
		for (int i = 0; i < feedList.size(); i++) {
			FeedBean feed = feedList.get(i);
			if (feed.feedId == feedId) {
				feedList.remove(i);
				deletedFeedList.add(feedId);
				break;
			}
		}
		NetworkEngine.getSingleton().deleteFeed(database, feedId);

		feedbackUI();
	}

	/**
	 * Both loops run from the end, so removing an element never shifts an element that is still to
	 * be checked.
	 */
	public void deleteFeedByUserId(final int userId) {
		for (int i = feedList.size(); i > 0; i--) {
			FeedBean feed = feedList.get(i - 1);
			// 如果用户被删除，则用户所有的东西都要删除
			// 如果feed的作者是userId,删除
			if (feed.authorUserBean != null
					&& feed.authorUserBean.getId() == userId) {
				feedList.remove(i - 1);
			} else { // 如果不是，才去检查comment和like
				if (feed.commentList != null && feed.commentList.size() > 0) {
					for (int j = feed.commentList.size(); j > 0; j--) {
						CommentBean cb = feed.commentList.get(j - 1);
						if (cb.authorUserBean != null
								&& cb.authorUserBean.getId() == userId) {
							feed.commentList.remove(j - 1);
						}
					}
				}
				if (feed.likeList != null && feed.likeList.size() > 0) {
					for (int j = feed.likeList.size(); j > 0; j--) {
						UserBean ub = feed.likeList.get(j - 1);
						if (ub != null && ub.getId() == userId) {
							feed.likeList.remove(j - 1);
						}
					}
				}
			}
		}
		// The database cache for this user is cleared in the background; the broadcast below goes
		// out without waiting for it.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				FeedsManager.this.database.clearCacheForUnfriend(userId);
				return null;
			}
		}.execute();
		feedbackUI();
	}

	public void sendComment(final FeedBean feed, String replyText,
			long replyCommentId, UserBean replyUserBean) {
		// The comment gets a temporary id and shows at once. If the server reports failure, it is
		// removed again from the passed feed by that id.
		CommentBean cb = new CommentBean();
		cb.commentId = Long.parseLong(Utils.getTempId());
		cb.feedId = feed.feedId;
		cb.authorUserBean = MyUserInfo.getSingleton().getUserBean();
		cb.createTime = System.currentTimeMillis() / 1000;
		cb.rawText = replyText;
		if (replyUserBean != null) {
			cb.replyCommentID = replyCommentId;
			cb.replyUserBean = replyUserBean;
		}

		// The reply fields are set only when replyUserBean is given; replyCommentId is ignored
		// otherwise.
		feed.addComment2List(cb);

		FeedBean tempFeed = getFeedBeanById(feed.feedId);
		if (tempFeed != null) {
			tempFeed.addComment2List(cb);
		}
		NetworkEngine.getSingleton().commentFeed(database, feed.feedId, cb,
				new CommentFeedCallback() {
					@Override
					public void onCommentFeedFinish(boolean isSuccess,
							CommentBean comment) {
						if (!isSuccess) {
							feed.deleteCommentFromList(comment.commentId);
							feedbackUI();
						}
					}
				});
		feedbackUI();
	}

	/**
	 * The like shows at once on both copies of the feed. The callback does nothing, so the local
	 * state stays as set whatever the server replies.
	 */
	public void likeFeed(FeedBean feedBean) {
		feedBean.like();

		FeedBean tempFeed = getFeedBeanById(feedBean.feedId);
		if (tempFeed != null) {
			tempFeed.like();
		}
		NetworkEngine.getSingleton().likeFeed(database, feedBean.feedId, true,
				new FeedLikeCallback() {
					@Override
					public void onFeedLikeSuccess(boolean isSuccess) {
					}
				});
		feedbackUI();
	}

	/**
	 * Mirrors likeFeed, sending false to the same likeFeed network call.
	 */
	public void unlikeFeed(FeedBean feedBean) {
		feedBean.unLike();

		FeedBean tempFeed = getFeedBeanById(feedBean.feedId);
		if (tempFeed != null) {
			tempFeed.unLike();
		}
		NetworkEngine.getSingleton().likeFeed(database, feedBean.feedId, false,
				new FeedLikeCallback() {
					@Override
					public void onFeedLikeSuccess(boolean isSuccess) {
					}
				});

		feedbackUI();
	}

	public FeedBean getFeedBeanById(long feedId) {
		for (int i = 0; i < feedList.size(); i++) {
			FeedBean bean = feedList.get(i);
			if (bean.feedId == feedId) {
				return bean;
			}
		}
		return null;
	}

	/**
	 * Indexes the timeline only, not the pending feeds that getShowingFeedList puts first;
	 * ArrayList throws for an index out of range.
	 */
	public FeedBean getFeedByIndex(int index) {
		return feedList.get(index);
	}

	public int getFeedListSize() {
		return feedList.size();
	}

	/**
	 * Pending uploads first, then the timeline, in a new list each call; the FeedBean objects
	 * themselves are shared.
	 */
	public ArrayList<FeedBean> getShowingFeedList() {
		ArrayList<FeedBean> temp = new ArrayList<FeedBean>(
				sendingFeedList.size() + feedList.size());
		temp.addAll(sendingFeedList);
		temp.addAll(feedList);
		return temp;
	}

	/**
	 * Pending uploads are not counted.
	 */
	public boolean isEmpty() {
		return feedList.size() <= 0;
	}

	/**
	 * feedId is a primitive, so each stored Long is unboxed and compared by value.
	 */
	public boolean isDeleted(long feedId) {
		for (int i = 0; i < deletedFeedList.size(); i++) {
			if (deletedFeedList.get(i) == feedId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the id only if it isn't already there.
	 */
	public void addDeleted(long feedId) {
		for (int i = 0; i < deletedFeedList.size(); i++) {
			if (deletedFeedList.get(i) == feedId) {
				return;
			}
		}
		deletedFeedList.add(feedId);
	}

	public boolean isNetworkDataLoaded() {
		return isNetworkDataLoaded;
	}

}
