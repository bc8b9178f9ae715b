/*
 * Holds one feed post with its author, text, media, comments and likes, built either from scalar
 * values through the package-private constructor or from a server JSON object through setJsonNew.
 * setJsonNew resolves author and liker ids to UserBean instances via UserInfoManager, and media
 * entries to VideoAlbumUploadInfo via VideoAlbumUploadManager. The like methods keep isLike and
 * likeList in step, and the add methods skip duplicates. Equality and hashing rest on feedId
 * alone, while compareTo orders feeds in descending order.
 */
package com.fenlabex.feed;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.videoalbum.service.VideoAlbumUploadInfo;
import com.fenlabex.videoalbum.service.VideoAlbumUploadManager;

import java.util.ArrayList;
import java.util.Collections;

public class FeedBean implements Comparable<FeedBean> {

  public UserBean authorUserBean; //发送人
  public long feedId = 0;
  public long checkUpdateTime = 0;
  public long createTime = 0;
  public String rawText;
  /**
   * Filled by setJsonNew in server order, one entry per element of photo_hashids.
   */
  public ArrayList<VideoAlbumUploadInfo> mediaList = new ArrayList<VideoAlbumUploadInfo>();
  public boolean isLike = false;
  public boolean isSend = false;

  public ArrayList<CommentBean> commentList = new ArrayList<CommentBean>();
  public ArrayList<UserBean> likeList = new ArrayList<UserBean>();
  public int privacy;
  public ArrayList<Integer> canSeeFriendList = new ArrayList<Integer>();
  public String voiceOriginal;
  public int voiceTime;
  public boolean isShowAlltext = false;
  public int linesCount = -1;
  public String bmiddlePic;

  public String originalPic;

  public int originaHeight;
  public int originaWidth;
  public int bmHeight;

  public int bmWidth;

  public FeedBean() {
  }

  /**
   * Copies only scalar values, so authorUserBean stays null and every list stays empty, and
   * getUserId returns 0 until an author is set.
   */
  FeedBean(boolean isSend, long feedId, long createTime, String rawText, boolean isLike, int privacy, String voiceOriginal, int voiceTime, String originalPic,
      String bmiddlePic, int originaHeight, int originaWidth, int bmHeight, int bmWidth, long checkUpdateTime) {
    super();
    this.isSend = isSend;
    this.feedId = feedId;
    this.createTime = createTime;
    this.rawText = rawText;
    this.isLike = isLike;
    this.privacy = privacy;
    this.voiceOriginal = voiceOriginal;
    this.voiceTime = voiceTime;
    this.originalPic = originalPic;
    this.bmiddlePic = bmiddlePic;
    this.originaHeight = originaHeight;
    this.originaWidth = originaWidth;
    this.bmHeight = bmHeight;
    this.bmWidth = bmWidth;
    this.checkUpdateTime = checkUpdateTime;
  }

  /**
   * Marks the feed as sent and fills it in place, returning this. Any Throwable stops parsing
   * where it arises and is only printed. Fields set before that point keep their values, and the
   * caller still gets the object back.
   */
  public FeedBean setJsonNew(FastJSONObject jso) {
    try {
      this.isSend = true;
      this.feedId = jso.getLongValue("feed_id");
      jso.getIntValue("type");
      this.createTime = jso.getLongValue("pushlish_time");

      this.isLike = jso.getBoolean("like_or_not");
      this.privacy = jso.getIntValue("privacy");
      this.checkUpdateTime = jso.getLongValue("last_modify");
      int uid = jso.getIntValue("author");
      // addUser hands back the manager's UserBean for this id rather than a new copy built here.
      this.authorUserBean = UserInfoManager.getSingleton().addUser(uid);
      this.voiceOriginal = jso.getString("voice_original");
      this.voiceTime = jso.getIntValue("voice_time");
      FastJSONObject con;
      if (jso.has("content")) {
        con = jso.optJSONObject("content");
        this.rawText = con.getString("text");

        FastJSONArray picList = con.optJSONArray("photo_hashids");
        if (null != picList) {
          String dc ;
          String hashId ;
          int width ;
          int height ;
          double duration;
          int transpose ;
          int len = picList.size();
          // Entries with type 1 become video infos that carry duration and transpose. Any other
          // type becomes a picture info built from hash, size and dc only.
          for (int i = 0; i < len; i++) {
            FastJSONObject media = picList.getJSONObject(i);
            dc = media.getString("dc");
            hashId = media.getString("hashid");
            width = media.getIntValue("width");
            height = media.getIntValue("height");
            duration = media.getDoubleValue("duration");
            transpose = media.getIntValue("transpose");
            int type = media.getIntValue("type");
            VideoAlbumUploadInfo info;
            if(type == 1){
              info = VideoAlbumUploadManager.getInstance().getVideoVideoAlbumUploadInfo(hashId,width,height,dc,duration,transpose);
            }else {
              info = VideoAlbumUploadManager.getInstance().getPictureVideoAlbumUploadInfo(hashId,width,height,dc);
            }
            mediaList.add(info);
          }
        }

        FastJSONArray imgs = con.optJSONArray("images");
        //发送的图片信息
        if (null != imgs && imgs.size() > 0) {
          FastJSONObject img = imgs.getJSONObject(0);
          if (null != img) {
            if (img.has("original_pic")) {
              FastJSONObject ori_pic = img.getJSONObject("original_pic");
              if (ori_pic.has("url")) {
                this.originalPic = ori_pic.getString("url");
              }
              if (ori_pic.has("height")) {
                this.originaHeight = ori_pic.getIntValue("height");
              }
              if (ori_pic.has("width")) {
                this.originaWidth = ori_pic.getIntValue("width");
              }
            }
            if (img.has("middle_pic")) {
              FastJSONObject mid_pic = img.getJSONObject("middle_pic");
              if (mid_pic.has("url")) {
                this.bmiddlePic = mid_pic.getString("url");
              }
              if (mid_pic.has("height")) {
                this.bmHeight = mid_pic.getIntValue("height");
              }
              if (mid_pic.has("width")) {
                this.bmWidth = mid_pic.getIntValue("width");
              }
            }
          }
        }
      }
      //评论信息
      if (jso.has("comments")) {
        FastJSONArray commentJsonArray = jso.getJSONArray("comments");
        for (int i = 0; i < commentJsonArray.length(); i++) {
          CommentBean cb = new CommentBean();
          cb.setJsonNew(this.feedId, commentJsonArray.getJSONObject(i));
          // Comments with empty text are dropped. The rest go through addComment2List, which skips
          // ones already present, and the list is then sorted by CommentBean's natural order.
          if (cb.rawText.length() > 0) {
            this.addComment2List(cb);
          }
        }
        Collections.sort(commentList);
      }
      //喜欢人列表
      if (jso.has("likes")) {
        FastJSONArray likeListJsonArray = jso.getJSONArray("likes");
        for (int i = 0; i < likeListJsonArray.length(); i++) {
          // Each array entry is a user id, and addUserBeanToLikeList drops any id already in the
          // list.
          UserBean ub = UserInfoManager.getSingleton().addUser(likeListJsonArray.getIntValue(i));
          this.addUserBeanToLikeList(ub);
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return this;
  }

  public String getTimeShow() {
    return Utils.getTimeForPost(createTime);
  }

  public void addComment2List(CommentBean cb) {
    // The duplicate check relies on CommentBean's equals.
    if (!this.commentList.contains(cb)) {
      commentList.add(cb);
    }
  }

  /**
   * Removes only the first comment whose id matches; with no match the list is left unchanged.
   */
  public void deleteCommentFromList(long commentId) {
    for (int i = 0; i < commentList.size(); i++) {
      if (commentList.get(i).commentId == commentId) {
        commentList.remove(i);
        break;
      }
    }
  }

  /**
   * The isLike guard makes repeat calls do nothing, so the current user is added at most once and
   * the flag matches the list; unLike mirrors this for removal.
   */
  public void like() {
    if (!this.isLike) {
      this.isLike = true;
      this.addUserBeanToLikeList(MyUserInfo.getSingleton());
    }
  }

  public void unLike() {
    if (this.isLike) {
      this.isLike = false;
      this.deleteUserBeanFromLikeList(MyUserInfo.getSingleton());
    }
  }

  @Override
  public int hashCode() {
    // Folds the high and low halves of feedId into an int and adds 31, so feedId 5 gives 36. This
    // stays consistent with equals, which compares only feedId.
    final int prime = 31;
    return prime + (int) (feedId ^ (feedId >>> 32));
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    FeedBean other = (FeedBean) obj;
    if (feedId != other.feedId)
      return false;
    return true;
  }

  /**
   * Duplicates are judged by getId rather than equals, so two distinct UserBean objects with the
   * same id count as one.
   */
  public void addUserBeanToLikeList(UserBean ub) {
    if (this.likeList != null) {
      boolean canAdd = true;
      for (int i = 0; i < this.likeList.size(); i++) {
        UserBean temp = this.likeList.get(i);
        if (temp.getId() == ub.getId()) {
          canAdd = false;
          break;
        }
      }
      if (canAdd) {
        likeList.add(ub);
      }
    }
  }

  public void deleteUserBeanFromLikeList(UserBean ub) {
    if (this.likeList != null) {
      boolean canDel = false;
      int i;
      // On a match the loop breaks with i left at that index, which the remove below uses.
      for (i = 0; i < this.likeList.size(); i++) {
        UserBean temp = this.likeList.get(i);
        if (temp.getId() == ub.getId()) {
          canDel = true;
          break;
        }
      }
      if (canDel) {
        // remove(int) is chosen by the primitive index, so this deletes by position, not by
        // object.
        likeList.remove(i);
      }
    }
  }

  /**
   * Returns 0 when no author has been set.
   */
  public int getUserId() {
    int id = 0;
    if (this.authorUserBean != null) {
      id = this.authorUserBean.getId();
    }
    return id;
  }

  /**
   * When both feeds are sent, the larger feedId sorts first; otherwise the larger createTime does.
   * For example, with feedIds 3 and 7 both sent, this returns 1, so this feed goes after the
   * other, and equal keys return 0.
   */
  @Override
  public int compareTo(FeedBean another) {
    int ret = -1;
    long k1 = feedId;
    long k2 = another.feedId;
    boolean isSend1 = isSend;
    boolean isSend2 = another.isSend;
    long createTime1 = createTime;
    long createTime2 = another.createTime;
    if (isSend1 && isSend2) {
      ret = k1 <= k2 ? (k1 == k2 ? 0 : 1) : -1;
    } else {
      ret = createTime1 <= createTime2 ? (createTime1 == createTime2 ? 0 : 1) : -1;
    }
    return ret;
  }
}
