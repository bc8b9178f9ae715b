/*
 * Renders one comment row under a post and its per-comment action panel (reply, report, delete,
 * ban). initData(PostBean) supplies the post, and initData(CommentBean) binds the avatar, the
 * name, either the text or a voice play button, and a small block for the comment being replied
 * to. A row tap records the comment id in a static field shared by every row and flips the
 * comment's isVisiable flag. On each rebind, only the row whose id matches keeps its panel.
 * Actions report back through uiHandler: what 1501 carries reply data, and 1500 asks the owner to
 * refresh. Delete and report also remove the comment from the post's commentList straight away.
 */
package com.fenlabex.view.post;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.CommentBean;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DelCommentTask;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.task.ReportUidForFeedTask;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.IMenuDialogSelectedCallBack;
import com.fenlabex.view.R;
import com.fenlabex.view.modules.MyPlayBtn;
import com.fenlabex.view.profile.Profile;

import net.frakbot.imageviewex.ImageViewNext;

public class MyReplyItem extends LinearLayout {

	public PostBean postBean;
	private CommentBean commentBean;
	private TextView reply_name;
	private TextView reply_txt;
	private TextView replay_time;
	private ImageViewNext reply_avatar;
	/**
	 * Read by showView to choose which action panel appears.
	 */
	public boolean isMyPost = false;
	/**
	 * When true, the commenter's name uses the color_red list instead of the link color.
	 */
	public boolean isPosterComment = false;

	private MyPlayBtn reply_play_btn;
	private LinearLayout comment_view1;
	private LinearLayout comment_view2;
	private LinearLayout comment_btn_reply;
	private LinearLayout comment_btn_reply2;
	private LinearLayout comment_btn_delete;
	private LinearLayout comment_btn_ban;
	private LinearLayout comment_btn_report;
	private RelativeLayout at_view_play;
	private TextView at_user_name;
	private ImageViewNext at_avatar;
	private MyPlayBtn at_play_btn;
	private FrameLayout comment_view;
	/**
	 * Static, so all rows share it: it holds the id of the comment whose panel was toggled last.
	 * It starts as an empty string.
	 */
	private static String showOperateCommentid = "";
	/**
	 * Row taps are ignored unless the owner sets this to true.
	 */
	public boolean canShowCommentOpreate = false;

	ColorStateList colorMyPost;
	ColorStateList colorOtherPost;
	/**
	 * Must be set through setViewUpdateHandler before any button is tapped, because every action
	 * sends on it without a null check.
	 */
	public Handler uiHandler;

	public MyReplyItem(Context context) {
		super(context);
		this.context = context;

		LayoutInflater inf = LayoutInflater.from(this.context);
		inf.inflate(R.layout.post_list_item_reply, this, true);
		initUI();
	}

	public MyReplyItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		LayoutInflater inf = LayoutInflater.from(this.context);
		inf.inflate(R.layout.post_list_item_reply, this, true);
		initUI();
	}

	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}

	private Context context;
	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (LoginInfo.getSingleton().isAuthorized()) {
				UserBean ub = (UserBean) v.getTag();
				gotoProfile(ub);
			}
		}
	};

	private void initUI() {
		colorOtherPost = this.context.getResources().getColorStateList(R.color.color_txt_link);
		colorMyPost = this.context.getResources().getColorStateList(R.color.color_red);
		reply_avatar = (ImageViewNext) findViewById(R.id.reply_avatar);
		reply_name = (TextView) findViewById(R.id.reply_name);
		reply_play_btn = (MyPlayBtn) findViewById(R.id.reply_play_btn);
		// The dot is looked up in this row's layout and handed to the play button before the
		// button's initUI runs.
		reply_play_btn.dot_tip = (ImageView) findViewById(R.id.dot_tip);
		reply_play_btn.initUI();
		replay_time = (TextView) findViewById(R.id.replay_time);

		reply_txt = (TextView) findViewById(R.id.reply_txt);

		comment_view = (FrameLayout) findViewById(R.id.comment_view);
		// The action panel starts hidden and is shown only through showView during initData.
		comment_view.setVisibility(View.GONE);
		comment_view1 = (LinearLayout) findViewById(R.id.comment_view1);
		comment_btn_reply = (LinearLayout) findViewById(R.id.comment_btn_reply);
		comment_btn_reply.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (commentBean != null)
					commentBean.isVisiable = false;
				// The reply request carries the commenter's id, name, original name and the
				// comment id, all as strings, under what 1501.
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("ID", "" + commentBean.userBean.getId());
				b.putString("NAME", "" + commentBean.userBean.getName());
				b.putString("ORIGIN_NAME", commentBean.userBean.getRealOriginalName());
				b.putString("COMMENT_ID", "" + commentBean.id);
				msg.setData(b);

				msg.what = 1501;
				uiHandler.sendMessage(msg);
			}
		});
		comment_btn_report = (LinearLayout) findViewById(R.id.comment_btn_report);
		comment_btn_report.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (commentBean != null)
					commentBean.isVisiable = false;
				// Tells the owner to refresh before the report dialog opens.
				uiHandler.sendEmptyMessage(1500);
				showReportAsForComment();
			}
		});

		comment_view2 = (LinearLayout) findViewById(R.id.comment_view2);
		comment_btn_delete = (LinearLayout) findViewById(R.id.comment_btn_delete);
		comment_btn_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				delComment();
			}
		});
		comment_btn_ban = (LinearLayout) findViewById(R.id.comment_btn_ban);
		comment_btn_ban.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (commentBean != null)
					commentBean.isVisiable = false;
				uiHandler.sendEmptyMessage(1500);
				// BanTask calls banFans directly on the click's thread, with the commenter id as
				// its only argument.
				new BanTask().execute("" + commentBean.userBean.getId());
			}
		});

		comment_btn_reply2 = (LinearLayout) findViewById(R.id.comment_btn_reply2);
		comment_btn_reply2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (commentBean != null)
					commentBean.isVisiable = false;
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("ID", "" + commentBean.userBean.getId());
				b.putString("NAME", "" + commentBean.userBean.getName());
				b.putString("ORIGIN_NAME", "" + commentBean.userBean.getRealOriginalName());
				b.putString("COMMENT_ID", "" + commentBean.id);
				msg.setData(b);

				msg.what = 1501;
				uiHandler.sendMessage(msg);
			}
		});

		// A row tap only records state and notifies the owner; see clickView.
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (canShowCommentOpreate)
					clickView();
			}
		});

		at_view_play = (RelativeLayout) findViewById(R.id.at_view_play);
		at_user_name = (TextView) findViewById(R.id.at_user_name);
		at_avatar = (ImageViewNext) findViewById(R.id.at_avatar);
		at_play_btn = (MyPlayBtn) findViewById(R.id.at_play_btn);
		// The quoted reply uses the small variant of the play button.
		at_play_btn.initSmall();
	}

	public void initData(CommentBean cb) {

		commentBean = cb;

		reply_avatar.setTag(commentBean.userBean);
		reply_avatar.setOnClickListener(click);
		// The default drawable, chosen from the user id, stays visible until loadFromDiskOrUrl
		// replaces it.
		reply_avatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(commentBean.userBean.getId()));
		reply_avatar.loadFromDiskOrUrl(commentBean.userBean.profile_image_url2, null);
		if (isPosterComment) {
			reply_name.setTextColor(colorMyPost);
		} else {
			reply_name.setTextColor(colorOtherPost);
		}
		reply_name.setText(commentBean.userBean.getName());
		reply_name.setTag(commentBean.userBean);
		reply_name.setOnClickListener(click);

		replay_time.setText(commentBean.getTimeShow());
		// A comment with no voice_original is shown as text with a 200dp name width. A voice
		// comment hides the text and narrows the name to 140dp so the play button fits.
		if (commentBean.voice_original == null) {
			reply_name.setMaxWidth(Utils.dipToInt(this.context, 200));
			reply_txt.setVisibility(View.VISIBLE);
			reply_txt.setText(commentBean.text);
			reply_play_btn.setVisibility(View.GONE);
			if (reply_play_btn.dot_tip != null)
				reply_play_btn.dot_tip.setVisibility(View.GONE);
		} else {
			reply_name.setMaxWidth(Utils.dipToInt(this.context, 140));
			reply_txt.setVisibility(View.GONE);
			reply_play_btn.setVisibility(View.VISIBLE);
			reply_play_btn.initData(commentBean);
			reply_play_btn.invalidate();
		}

		// Only the comment matching the shared id keeps its panel state. For example, after a tap
		// on comment "42", rebinding shows the panel on row 42 if its isVisiable is true. Every
		// other row resets isVisiable to false and hides its panel.
		if (showOperateCommentid.equals(cb.id)) {
			if (cb.isVisiable) {
				showView();
			} else {
				hideView();
			}
		} else {
			cb.isVisiable = false;
			hideView();
		}

		// If the replied-to comment has voice, its author's name and a mini player are shown. If
		// only this comment has voice, just the name is shown. Otherwise, or when there is no
		// reply_comment, the whole block is hidden.
		if (commentBean.reply_comment != null) {
			if (commentBean.reply_comment.voice_original != null && !commentBean.reply_comment.voice_original.equals("")) {
				at_user_name.setVisibility(View.VISIBLE);
				at_view_play.setVisibility(View.VISIBLE);

				at_user_name.setText(commentBean.reply_comment.userBean.getName());
				String url = commentBean.reply_comment.userBean.profile_image_url2;
				at_avatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(commentBean.reply_comment.userBean.getId()));
				at_avatar.loadFromDiskOrUrl(url, null);
				at_play_btn.initData(commentBean.reply_comment);
				at_play_btn.invalidate();
			} else {
				if (commentBean.voice_original != null && !commentBean.voice_original.equals("")) {
					at_user_name.setVisibility(View.VISIBLE);
					at_user_name.setText(commentBean.reply_comment.userBean.getName());
					at_view_play.setVisibility(View.GONE);
				} else {
					at_user_name.setVisibility(View.GONE);
					at_view_play.setVisibility(View.GONE);
				}

			}
		} else {
			at_user_name.setVisibility(View.GONE);
			at_view_play.setVisibility(View.GONE);
		}
	}

	public void initData(PostBean pb) {
		postBean = pb;
	}

	/**
	 * Reads commentBean, so call it after initData(CommentBean). Text comments never receive the
	 * handler.
	 */
	public void setClickPlayBtnHandler(Handler handler) {
		if (commentBean.voice_original != null) {
			reply_play_btn.setClickHandler(handler);
		}
	}

	public void setViewUpdateHandler(Handler handler) {
		uiHandler = handler;
	}

	private void gotoProfile(UserBean ub) {
		if (ub != null) {
			Intent i = new Intent(this.context, Profile.class);
			i.putExtra("USER_ID", ub.getId());
			this.context.startActivity(i);
		}
	}

	/**
	 * Does not call showView itself. The panel changes only when the owner reacts to message 1500
	 * by rebinding this row through initData, which checks showOperateCommentid.
	 */
	private void clickView() {
		showOperateCommentid = commentBean.id;
		commentBean.isVisiable = !commentBean.isVisiable;
		Log.d("clickView", "commentBean.id: " + commentBean.id + " isVisiable: " + commentBean.isVisiable);
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("COMMENT_ID", "" + commentBean.id);
		b.putBoolean("COMMENT_VISIABLE", commentBean.isVisiable);
		msg.setData(b);

		msg.what = 1500;
		uiHandler.sendMessage(msg);

	}

	/**
	 * execute(String...) runs doInBackground at once, and params[0] is taken as the user id to
	 * ban.
	 */
	class BanTask {

		public void execute(ITaskResultListener listener) {
			execute();
		}

		public void execute(String... info) {
			doInBackground(info);
		}

		protected void doInBackground(String... params) {
			NetworkEngine.getSingleton().banFans(params[0], null);
		}
	}

	/**
	 * For the user's own comment, comment_view2 is shown without the ban and reply2 buttons. On
	 * the user's own post, another user's comment gets comment_view2, with reply2 only when the
	 * post allows comments. On someone else's post, another user's comment gets comment_view1.
	 */
	private void showView() {
		comment_view.setVisibility(View.VISIBLE);
		if (isMyPost) {
			if (commentBean.userBean.getId() == LoginInfo.getSingleton().getId()) {
				comment_view2.setVisibility(View.VISIBLE);
				comment_view1.setVisibility(View.GONE);
				comment_btn_ban.setVisibility(View.GONE);
				comment_btn_reply2.setVisibility(View.GONE);
			} else {
				comment_view2.setVisibility(View.VISIBLE);
				comment_view1.setVisibility(View.GONE);
				comment_btn_ban.setVisibility(View.GONE);
				// postBean comes from initData(PostBean) and must be set before a panel opens
				// here.
				if(postBean.enable_comment)
					comment_btn_reply2.setVisibility(View.VISIBLE);
				else
					comment_btn_reply2.setVisibility(View.GONE);
			}
		} else {// 別人旳贴
			if (commentBean.userBean.getId() == LoginInfo.getSingleton().getId()) {
				comment_view2.setVisibility(View.VISIBLE);
				comment_view1.setVisibility(View.GONE);
				comment_btn_ban.setVisibility(View.GONE);
				comment_btn_reply2.setVisibility(View.GONE);
			} else {
				comment_view1.setVisibility(View.VISIBLE);
				comment_view2.setVisibility(View.GONE);
			}
		}
		// Whatever the branches chose, these lines end with comment_view and comment_view1 both
		// visible.
		comment_view.setVisibility(View.VISIBLE);
		comment_view1.setVisibility(View.VISIBLE);
	}

	private void hideView() {
		comment_view.setVisibility(View.GONE);
	}

	/**
	 * Operates on the original post when postBean is a retweet, matching the post the comments
	 * belong to.
	 */
	private PostBean getPostBean() {
		PostBean postTemp = postBean.retweeted_status;
		if (postTemp == null)
			postTemp = postBean;
		return postTemp;
	}

	/**
	 * Sends the delete request with an empty listener and updates the local list right away,
	 * without waiting for the result.
	 */
	private void delComment() {

		PostBean postTemp = getPostBean();
		new DelCommentTask(context, postTemp.id, commentBean.id).execute(new ITaskResultListener() {
			@Override
			public void onResult(FastJSONObject obj) {
			}
		});

		for (int i = 0; i < postTemp.commentList.size(); i++) {
			if (postTemp.commentList.get(i).id.equals(commentBean.id)) {
				postTemp.commentList.remove(i);
				int num = 0;
				// comment_num is stored as a string and is decremented after parsing: for example,
				// "5" becomes "4". If parsing fails, num stays 0 before the decrement.
				try {
					num = Integer.parseInt(postTemp.comment_num);
				} catch (Exception e) {
					e.printStackTrace();
				}
				num--;
				postTemp.comment_num = "" + num;
				uiHandler.sendEmptyMessage(1500);
				break;
			}
		}
	}

	public void resetView() {
		// Clears the avatar so a reused row does not show the previous user.
		reply_avatar.setImageBitmap(null);
	}

	private void delCommentUI() {
		PostBean postTemp = getPostBean();
		for (int i = 0; i < postTemp.commentList.size(); i++) {
			if (postTemp.commentList.get(i).id.equals(commentBean.id)) {
				postTemp.commentList.remove(i);
				break;
			}
		}
		// Unlike delComment, the count here is recomputed from the list size: three comments with
		// one removed gives "2".
		postTemp.comment_num = "" + postTemp.commentList.size();
		uiHandler.sendEmptyMessage(1500);
	}

	public void showReportAsForComment() {
		String rtxt[] = { context.getString(R.string.report_spam), context.getString(R.string.report_inappropriate_content) };
		int rtype[] = { 2, 2 };
		// The cast requires this row to have been inflated with an Activity context.
		DialogBuilder.show((Activity) context, context.getString(R.string.report_report_as), rtxt, rtype, new IMenuDialogSelectedCallBack() {
			@Override
			public void onMenuSelected(int itemIndex) {
				// Only indices 1 and 2 act. The comment is hidden locally, and the index is sent
				// as the report task's last argument.
				if (itemIndex == 1 || itemIndex == 2) {
					delCommentUI();
					new ReportUidForFeedTask(context, getPostBean().id, "" + commentBean.userBean.getId(), commentBean.id, "" + itemIndex).execute(new ITaskResultListener() {
						@Override
						public void onResult(FastJSONObject obj) {
						}
					});
					DialogBuilder.showToast(R.string.thanks_we_ll_review_this_comment);
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
	}
}
