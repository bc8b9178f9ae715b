package com.fenlabex.feed;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlabex.baseinfo.IReplyBar;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.ui.dialog.ListDialogFragment;
import com.fenlabex.ui.dialog.ListDialogListener;
import com.fenlabex.view.R;

/**
 * The rows of a feed's comments: "name: text", or "name reply name: text" for a reply. A tap on
 * one's own comment offers to delete it; a tap on another's replies to it where the list has a
 * reply bar.
 */
public class CommentListAdapter extends BaseAdapter {

	private final FragmentActivity activity;
	private final IReplyBar replyBar;
	private FeedBean feedBean;

	public CommentListAdapter(FragmentActivity activity, IReplyBar replyBar) {
		this.activity = activity;
		this.replyBar = replyBar;
	}

	public void setFeedBean(FeedBean feedBean) {
		this.feedBean = feedBean;
	}

	@Override
	public int getCount() {
		return feedBean == null ? 0 : feedBean.commentList.size();
	}

	@Override
	public CommentBean getItem(int position) {
		return feedBean.commentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).commentId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FeedBean feed = feedBean;
		final CommentBean comment = getItem(position);
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
		StringBuilder sb = new StringBuilder();
		sb.append(comment.authorUserBean == null ? "" : comment.authorUserBean.getShowName());
		if (comment.replyUserBean != null) {
			sb.append(' ').append(activity.getString(R.string.reply)).append(' ').append(comment.replyUserBean.getShowName());
		}
		sb.append(": ").append(comment.rawText);
		row.setText(sb);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (comment.authorUserBean != null && comment.authorUserBean.getId() == MyUserInfo.getSingleton().getId()) {
					final String delete = activity.getString(R.string.delete);
					ListDialogFragment.show(activity.getSupportFragmentManager(), null, new String[] { delete },
							new ListDialogListener() {
								@Override
								public void onListItemSelected(String value, int number) {
									if (delete.equals(value)) {
										FeedsManager.getInstance().deleteComment(feed, comment);
									}
								}
							});
				} else if (replyBar != null) {
					replyBar.showReplyBar(feed, comment.commentId, comment.authorUserBean);
				}
			}
		});
		return row;
	}
}
