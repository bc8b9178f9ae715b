/*
 * Wires the four count buttons at the top of a profile (posts, followers, following, likes) and
 * fills in their numbers and singular or plural labels. The constructors find the views, either in
 * the activity's profile_top_layout or in a given view. They attach click handlers only when the
 * profile belongs to the logged-in user. initData stores the UserBean that the click handlers and
 * the friend-removal flow read later, so it must run before any button is used. A confirmed friend
 * removal sends a delete request and, on success, updates the local friend record and redraws the
 * counts.
 */
package com.fenlabex.view.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.IMenuDialogSelectedCallBack;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.chat.Chat;
import com.global.context.helper.GlobalContextHelper;

public class MyProfileBtnsNew<T extends DigiBaseActivity> {
    private T context;
    public UserBean userBean;
    private LinearLayout profile_btn_post;
    private LinearLayout profile_btn_follower;
    private LinearLayout profile_btn_following;
    private LinearLayout profile_btn_like;

    private TextView profile_btn_post_txt;
    private TextView profile_btn_post_name_txt;
    private TextView profile_btn_follower_txt;
    private TextView profile_btn_following_txt;
    private TextView profile_btn_like_txt;

    private View view;
    private int uid;

    public DigiApplication getApp() {
        return (DigiApplication) context.getApplicationContext();
    }

    /**
     * Looks up the buttons inside the activity's profile_top_layout, so the activity's layout must
     * already be set.
     */
    public MyProfileBtnsNew(T context, int uid) {
        this.view = context.findViewById(R.id.profile_top_layout);
        this.context = context;
        this.uid = uid;
        initUI();
    }

    /**
     * Same setup, but looks up the buttons inside the given view.
     */
    public MyProfileBtnsNew(T context, int uid, View view2) {
        this.view = view2;
        this.context = context;
        this.uid = uid;
        initUI();
    }

    public void initUI() {
        profile_btn_post = (LinearLayout) view.findViewById(R.id.profile_btn_post);
        profile_btn_follower = (LinearLayout) view.findViewById(R.id.profile_btn_follower);
        profile_btn_following = (LinearLayout) view.findViewById(R.id.profile_btn_following);
        profile_btn_like = (LinearLayout) view.findViewById(R.id.profile_btn_like);

        profile_btn_post_txt = (TextView) view.findViewById(R.id.profile_btn_post_txt);
        profile_btn_post_name_txt = (TextView) view.findViewById(R.id.profile_btn_post_txt2);
        profile_btn_follower_txt = (TextView) view.findViewById(R.id.profile_btn_follower_txt);
        profile_btn_following_txt = (TextView) view.findViewById(R.id.profile_btn_following_txt);
        profile_btn_like_txt = (TextView) view.findViewById(R.id.profile_btn_like_txt);

        // Other users' profiles get no click handlers. On one's own profile the post button has a
        // handler that does nothing.
        if (uid == LoginInfo.getSingleton().getId()) {
            profile_btn_post.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                }
            });
            profile_btn_follower.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    fans();
                }
            });
            profile_btn_following.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    follow();
                }
            });
            profile_btn_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    likes();
                }
            });
        }
    }

    public void initData(UserBean ub) {
        userBean = ub;
        // posts_count is a string. Null or empty shows "0" with the singular label; "0" and "1"
        // get the singular label; any other value gets the plural. The raw string is kept as the
        // view's tag.
        if (ub.posts_count != null && ub.posts_count.length() >= 1) {
            profile_btn_post_txt.setText(Utils.numConvert(ub.posts_count));
            profile_btn_post_txt.setTag(ub.posts_count);
            if (ub.posts_count.equals("1") || ub.posts_count.equals("0")) {
                profile_btn_post_name_txt.setText(R.string.post);
            } else {
                profile_btn_post_name_txt.setText(R.string.profile_posts);
            }
        } else {
            profile_btn_post_txt.setText("0");
            profile_btn_post_txt.setTag("0");
            profile_btn_post_name_txt.setText(R.string.post);
        }

        // These label views are looked up on every call rather than kept in fields.
        final TextView fansTextView = (TextView) view.findViewById(R.id.profile_btn_follower_txt2);
        final TextView followingTextView = (TextView) view.findViewById(R.id.profile_btn_following_txt2);
        final TextView likeTextView = (TextView) view.findViewById(R.id.profile_btn_like_txt2);

        // fans_count is a number and takes the plural only above 1, so 0 and 1 use the singular
        // label.
        profile_btn_follower_txt.setText(Utils.numConvert(ub.fans_count));
        if (ub.fans_count > 1) {
            fansTextView.setText(R.string.profile_followers);
        } else {
            fansTextView.setText(R.string.profile_follower);
        }

        // The following button shows followers_count, with the same above-1 rule for the plural.
        profile_btn_following_txt.setText(Utils.numConvert(ub.followers_count));
        followingTextView.setText(R.string.profile_followings);
        if (ub.followers_count > 1) {
            followingTextView.setText(R.string.profile_followings);
        } else {
            followingTextView.setText(R.string.profile_following);
        }

        // liked_nums follows the same string rules as posts_count, but no tag is stored.
        if (ub.liked_nums != null && ub.liked_nums.length() >= 1) {
            profile_btn_like_txt.setText(Utils.numConvert(ub.liked_nums));
            likeTextView.setText(R.string.likes);
            if (ub.liked_nums.equals("1") || ub.liked_nums.equals("0")) {
                likeTextView.setText(R.string.like);
            } else {
                likeTextView.setText(R.string.likes);
            }
        } else {
            profile_btn_like_txt.setText("0");
            likeTextView.setText(R.string.like);
        }
    }

    /**
     * Passes the follower count as a string extra and starts the list for a result with request
     * code 10001. userBean must already be set by initData.
     */
    private void fans() {
        Intent intent = new Intent(context, FansList.class);
        intent.putExtra("fans", "" + userBean.fans_count);
        intent.putExtra("userId", userBean.getId());
        context.startActivityForResult(intent, 10001);
    }

    /**
     * Started without expecting a result. The count goes in the "follows" string extra.
     */
    private void follow() {
        Intent intent = new Intent(context, FollowList.class);
        intent.putExtra("follows", "" + userBean.followers_count);
        intent.putExtra("userId", userBean.getId());
        context.startActivity(intent);
    }

    /**
     * userId and gender are the extras that LikesList reads to load the list and choose its
     * empty-list text.
     */
    private void likes() {
        Intent intent = new Intent(context, LikesList.class);
        intent.putExtra("userId", userBean.getId());
        intent.putExtra("gender", userBean.gender);
        context.startActivity(intent);
    }

    /**
     * Creates or fetches a single-user chat session for this profile and saves it before
     * launching. LaunchActivity receives the CHAT action, the session's server id and type, the
     * IsAnim flag and CLEAR_TOP.
     */
    private void chat() {
        ChatSessionInfo chat = ChatSessionInfoManager.getSingleton()
                .createOrGetSessionByServerId(userBean.getId(), ChatSessionInfo.Type.Single);
        chat.saveToDataBase();
        Intent intent = new Intent(GlobalContextHelper.getContext(), LaunchActivity.class);
        intent.setAction(LaunchActivity.Action.CHAT.name());
        intent.putExtra(LaunchActivity.IntentParam.IsAnim.name(), LaunchActivity.IsActive());
        intent.putExtra(Chat.IntentParam.ServerSessionId.name(), chat.getServerId());
        intent.putExtra(Chat.IntentParam.Type.name(), chat.getType());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        LaunchActivity.startFragment(context, intent);
    }

    /**
     * Only the OK button starts the delete; cancel just closes the dialog.
     */
    private void unfriend() {
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ico_close_dark)
                .setTitle(R.string.address_delcontact)
                .setPositiveButton(R.string.common_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                new DeleteUserTask().execute();
                            }
                        }
                )
                .setNegativeButton(R.string.common_cancel, null)
                .create()
                .show();
    }

    private void block() {
        String title = context.getString(R.string.profile_block_title);
        String b1 = context.getString(R.string.common_ok);
        String b3 = context.getString(R.string.also_report);
        DialogBuilder.show(context, title, new String[] {
                        b3
                }, b1, false,
                new IMenuDialogSelectedCallBack() {
                    @Override
                    public void onMenuSelected(int paramInt) {
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                }
        );
    }

    /**
     * 解除好友
     */
    private class DeleteUserTask {
        /**
         * Sends the delete request with the user id as a string. The outcome is handled in the
         * response handler.
         */
        protected void doInBackground(String... params) {
            NetworkEngine.getSingleton().deleteFriend(userBean.getId() + "", new DigiJsonHttpResponseHandler() {
                @Override
                public void onFinish(FastJSONObject result) {
                    // A null or error response only shows the system error message and leaves
                    // local state as it was.
                    if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
                        DialogBuilder.alert(context, ERROR_CODE.getSystemErrorMsg(context, result),
                                context.getString(R.string.app_tip));
                    } else {
                        DialogBuilder.showToast(R.string.common_done);
                        // On success the friend is removed from the local friend store and the
                        // bean is marked as not a friend. initData then redraws the buttons from
                        // the updated bean.
                        FriendInfoManager.getSingleton().delById(userBean.getId());
                        userBean.isFriend = 0;
                        initData(userBean);
                    }
                }
            });
        }

        /**
         * Calls doInBackground directly on the calling thread.
         */
        public void execute() {
            doInBackground();
        }
    }
}
