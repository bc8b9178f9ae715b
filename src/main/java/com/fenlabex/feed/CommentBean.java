package com.fenlabex.feed;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;

/**
 * A comment on a feed, or a reply to another comment (replyUserBean set). Two comments are equal
 * when their ids are; they sort oldest first.
 */
public class CommentBean implements Comparable<CommentBean> {

	public boolean isSend = false;
	public long commentId;
	public long feedId;
	public long createTime;
	public String rawText = "";
	public UserBean authorUserBean;
	public UserBean replyUserBean;
	public long replyCommentID;

	public CommentBean() {
	}

	CommentBean(boolean isSend, long commentId, long feedId, long createTime, String rawText, UserBean authorUserBean,
			UserBean replyUserBean, long replyCommentID) {
		this.isSend = isSend;
		this.commentId = commentId;
		this.feedId = feedId;
		this.createTime = createTime;
		this.rawText = rawText;
		this.authorUserBean = authorUserBean;
		this.replyUserBean = replyUserBean;
		this.replyCommentID = replyCommentID;
	}

	public CommentBean setJsonNew(long feedId, FastJSONObject jso) {
		this.isSend = true;
		this.feedId = feedId;
		this.commentId = jso.getLongValue("comment_id");
		this.createTime = jso.getLongValue("create_time");
		this.rawText = jso.optString("text", "");
		this.authorUserBean = UserInfoManager.getSingleton().addUser(jso.getIntValue("author"));
		int replyUid = jso.getIntValue("reply_uid");
		if (replyUid != 0) {
			this.replyUserBean = UserInfoManager.getSingleton().addUser(replyUid);
			this.replyCommentID = jso.getLongValue("reply_comment_id");
		}
		return this;
	}

	@Override
	public int hashCode() {
		return (int) (commentId ^ (commentId >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CommentBean && ((CommentBean) obj).commentId == commentId;
	}

	@Override
	public int compareTo(CommentBean another) {
		return createTime < another.createTime ? -1 : (createTime == another.createTime ? 0 : 1);
	}
}
