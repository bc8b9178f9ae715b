/*
 * Builds the popup action menus for one post, choosing the owner menu or the other-user menu and,
 * within each, a list-screen or detail-screen layout. init must run before any show method,
 * because it stores the post and decides ownership, and every menu reads that post. A menu choice
 * either calls SocialManager directly or starts a task: deleting, hiding or reporting sends
 * HANDLER_POST_DEL to the handler. Mute is flipped locally before its request, while the comment
 * toggle waits for the shared resultListener to apply the server reply and refresh the optional
 * reply bar.
 */
package com.fenlabex.view.post;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.constant.Constant;
import com.fenlabex.constant.UserDataType;
import com.fenlabex.task.EnableCommentTask;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.task.MutePostTask;
import com.fenlabex.task.ReportPostTask;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.IMenuDialogSelectedCallBack;
import com.fenlabex.view.R;
import com.fenlabex.view.modules.PostReplyBar;

public class ReportDialog {
	Context context;
	Handler uiHandler;
	static final int POSTLIST_CLASS = 1;
	static final int POSTDETAIL_CLASS = 2;
	/**
	 * Compared against POSTLIST_CLASS and POSTDETAIL_CLASS; any value other than POSTLIST_CLASS
	 * gets the four-item owner menu, while in showReport it leaves the second label empty.
	 */
	int viewType = 0;
	PostBean postBean;
	/**
	 * Set only by init; showReport uses it to route to showReportForMe.
	 */
	boolean isMyPost = false;
	/**
	 * Optional; resultListener skips it when null.
	 */
	private PostReplyBar reply_bar;

	public ReportDialog(Context coonText, Handler handl, int type) {
		this.context = coonText;
		uiHandler = handl;
		viewType = type;
	}

	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}

	/**
	 * Marks the post as the viewer's own when the author id equals the logged-in id.
	 */
	public void init(PostBean post) {
		postBean = post;
		if (post.userBean.getId() == LoginInfo.getSingleton().getId())
			isMyPost = true;
		else
			isMyPost = false;
	}
	public void setDisableCommentView(PostReplyBar disable_comment_view)
	{
		reply_bar = disable_comment_view;
	}

	/**
	 * List layout: delete, comment toggle, copy. Any other layout inserts the notification toggle
	 * at index 2, which moves copy to index 3, so onMenuSelected must branch on viewType for
	 * indexes 2 and 3.
	 */
	public void showReportForMe() {
		String buttons[] = null;
		int[] imgRes = null;
		String enable_comments = "";
		if(viewType == POSTLIST_CLASS)
		{
			// The label offers the opposite of the current state: when comments are enabled it
			// offers to disable them.
			if (getPost().enable_comment)
				enable_comments = context
						.getString(R.string.report_disable_comments);
			else
				enable_comments = context.getString(R.string.enable_comments);

			buttons = new String[] { context.getString(R.string.delete),enable_comments,
					context.getString(R.string.report_copy) };
			imgRes = new int[] { 2, 0, 0 };
		}
		else
		{
			if (getPost().enable_comment)
				enable_comments = context
						.getString(R.string.report_disable_comments);
			else
				enable_comments = context.getString(R.string.enable_comments);
			
			String [] clist;
			int[] imgList;
			String enable_noti = "";
			// mute is a string flag; "1" selects the enable-notifications label.
			if (getPost().mute.equals("1"))
				enable_noti = context.getString(R.string.report_enable_noti);
			else
				enable_noti = context.getString(R.string.report_disable_noti);
				
			clist = new String[] { context.getString(R.string.delete),enable_comments,
					enable_noti,
					context.getString(R.string.report_copy) };
			imgList = new int[] {2,0,0,0 };
				
			buttons = clist;
			imgRes = imgList;
			
		}
		DialogBuilder.show(context, "", buttons,imgRes,
				new IMenuDialogSelectedCallBack() {

					@Override
					public void onMenuSelected(int index) {
						if (index == 0) { // delete
							delPost();
						} else if (index == 1) { // enable/disable comments
							// Requests the inverse of enable_comment but leaves the local flag
							// alone; resultListener updates it from the reply.
							new EnableCommentTask(context, getPost().id, getPost().enable_comment? false : true).execute(resultListener);
						}
						else if (index == 2) { // copy link in list, mute toggle in detail
							if(viewType == POSTLIST_CLASS)
							{
								copy();
							}
							else if(viewType == POSTDETAIL_CLASS)
							{
								// Flips "1" to "0" and back before sending, so the next menu shows
								// the new label even though the reply is ignored.
								getPost().mute = getPost().mute.equals("1")?"0":"1";
								new MutePostTask(context,getPost().id,getPost().mute).execute(
										new ITaskResultListener (){

											@Override
											public void onResult(FastJSONObject result) {
												
											}});
							}
						}
						else if (index == 3) { // copy link;
							// Index 3 appears only in the four-item menu, so the list layout never
							// reaches copy here.
							if(viewType != POSTLIST_CLASS)
								copy();
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
	}
	public void showReport() {
		if (isMyPost) {
			showReportForMe();
		} else {
			String strDisableNoti = "";
			// The second slot means hide on the list screen and a mute toggle on the detail
			// screen.
			if(viewType == POSTLIST_CLASS)
			{
				strDisableNoti = context.getString(R.string.hide);
			}
			else if(viewType == POSTDETAIL_CLASS)
			{
				
				if(getPost().mute.equals("1"))
				{
					strDisableNoti = context.getString(R.string.report_enable_noti);
				}
				else
				{
					strDisableNoti = context.getString(R.string.report_disable_noti);
				}
			}
			String[] buttons = new String[] { context.getString(R.string.report),
					strDisableNoti, context.getString(R.string.report_copy) };
			int[] imgRes = new int[] { 2, 0, 0, 0 };
			DialogBuilder.show(context, "", buttons,imgRes,
					new IMenuDialogSelectedCallBack() {

						@Override
						public void onMenuSelected(int index) {
							if (index == 0) {// report abuse
								showReportAs();
							} else if (index == 1) { // hide in list, mute toggle in detail
								if(viewType == POSTLIST_CLASS)
								{
									// Hides the post from the feed and local storage, tells the
									// handler, then sends ReportPostTask with "0","0"; the reply
									// is ignored.
									SocialManager.getInstance()
									.delPostShow(postBean.id);
									SocialManager.getInstance()
									.delPostLocal(postBean.id);
									if (uiHandler != null)
										uiHandler.sendEmptyMessage(Constant.HANDLER_POST_DEL);
									new ReportPostTask(context,getPost().id,"0","0").execute(new ITaskResultListener(){

										@Override
										public void onResult(FastJSONObject result) {
										}});
								}
								else if(viewType == POSTDETAIL_CLASS)
								{
									// Flips mute locally first; if the reply names this post, its
									// mute value replaces the local one. A parse failure is
									// swallowed, so the local flip stays.
									getPost().mute = getPost().mute.equals("1")?"0":"1";
									new MutePostTask(context,getPost().id,getPost().mute).execute(
											new ITaskResultListener (){

												@Override
												public void onResult(
														FastJSONObject result) {
													try {
														String feed_id = "";
														int mute = 0;
														feed_id = result.getString("feed_id");
														mute = result.getIntValue("mute");
														if(feed_id!=null && getPost().id.equals(feed_id))
															getPost().mute = mute+"";
													} catch (Throwable e) {

													}
												}});
								}
									
							} else if (index == 2) { // copy link;
								copy();
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
		}
	}

	/**
	 * Both reasons remove the post locally, notify the handler, show a thank-you toast and send
	 * ReportPostTask with "1" and a reason code, "1" for spam and "2" for inappropriate content.
	 */
	public void showReportAs() {
		String[] buttons;
		buttons = new String[] { context.getString(R.string.report_spam),
				context.getString(R.string.report_inappropriate_content) };
		int[] imgRes = new int[] { 2, 2 };

		DialogBuilder.show(context, context.getString(R.string.report_report_as), buttons,imgRes,
				new IMenuDialogSelectedCallBack() {

					@Override
					public void onMenuSelected(int index) {
						if (index == 0) {
							SocialManager.getInstance().delPostShow(postBean.id);
							SocialManager.getInstance().delPostLocal(postBean.id);
							if (uiHandler != null)
								uiHandler.sendEmptyMessage(Constant.HANDLER_POST_DEL);
							DialogBuilder.showToast(R.string.thanks_we_ll_review_this_post);
							// Only the spam choice also records DETAIL_SPAN data for the author
							// and post id.
							SocialManager.getInstance().manageUserData(UserDataType.DETAIL_SPAN, postBean.getUserId(),getPost().getIdInt());
							new ReportPostTask(context,getPost().id,"1","1").execute(new ITaskResultListener(){

								@Override
								public void onResult(FastJSONObject result) {
								}});
						} else if (index == 1) {
							SocialManager.getInstance().delPostShow(postBean.id);
							SocialManager.getInstance().delPostLocal(postBean.id);
							if (uiHandler != null)
								uiHandler.sendEmptyMessage(Constant.HANDLER_POST_DEL);
							DialogBuilder.showToast(R.string.thanks_we_ll_review_this_post);
							new ReportPostTask(context,getPost().id,"1","2").execute(new ITaskResultListener(){

								@Override
								public void onResult(FastJSONObject result) {
								}});
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
	}
	/**
	 * Shared by EnableCommentTask; a missing key leaves its value empty. The reply is applied only
	 * when feed_id ends with the current post id, with "1" meaning comments are enabled, and then
	 * the reply bar shows the disabled-comment view when comments are off.
	 */
	ITaskResultListener resultListener = new ITaskResultListener (){

		@Override
		public void onResult(FastJSONObject result) {
			try {
				String feed_id = "";
				String enable_comment = "";
				if (result.has("feed_id"))
					feed_id = result.getString("feed_id");
				if (result.has("enable_comment"))
					enable_comment = result.getString("enable_comment");
				
				if (feed_id.endsWith(getPost().id))
				{
					getPost().enable_comment = enable_comment.equals("1");
					if(reply_bar!=null)
					  reply_bar.showDisableCommentView(!getPost().enable_comment);
				}
			} catch (Throwable e) {

				e.printStackTrace();
			}
		}};
	/**
	 * Unlike hide and report, this also deletes on the server through SocialManager.
	 */
	private void delPost() {
		SocialManager.getInstance().delPostShow(postBean.id);
		SocialManager.getInstance().delPostLocal(postBean.id);
		SocialManager.getInstance().delPostServer(postBean.id);
		if (uiHandler != null)
			uiHandler.sendEmptyMessage(Constant.HANDLER_POST_DEL);
	}

	/**
	 * Builds a share link from the post id and copies it to the clipboard; any exception is
	 * swallowed and no toast appears.
	 */
	private void copy() {
		try {
			String url = "http://posts.example/p/" + getPost().id;
			Utils.pustTextToClipBoard(url, context);
			DialogBuilder.showToast(R.string.report_copy_ok);
		} catch (Exception ex) {
		}
	}

	/**
	 * Resolves a retweet to its original, so toggles, mute, copy and report task ids target the
	 * original, while delete and hide use postBean.id of the wrapper. Returns null before init.
	 */
	private PostBean getPost() {
		return postBean == null ? null
				: postBean.retweeted_status == null ? postBean
						: postBean.retweeted_status;
	}
}
