package com.fenlabex.view.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlabex.baseinfo.FacebookInfo;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.constant.Constant;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.FileManager;
import com.fenlabex.utils.ImageUtils;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.IMenuDialogSelectedCallBack;
import com.fenlabex.view.NewMainFrameActivity;
import com.fenlabex.view.R;
import com.fenlabex.view.TwitterLogin;
import com.fenlabex.view.activity.DigiTabActivity;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.fenlabex.view.profile.MyProfileBtnsNew;
import com.fenlabex.view.profile.ProfilePostListAdapter;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.global.context.helper.GlobalContextHelper;
import com.zalvano.spycamera.SpyCamActivity;

import java.util.Map;

/**
 * 
 * @ClassName: SpaceFragment
 * @Description: 用户自己的个人中心
 * 
 */
public class SpaceFragment extends ListFragment {

    private LinearLayout profileTop;// 顶部布局
    private LinearLayout profile_img_big;// 大背景
    private ImageView profile_avatar;// 头像
    private TextView profile_id;// Id
    private TextView profile_intro;// 简介
    private TextView profile_name;// 昵称
    private TextView space_no_post;// 顶部布局中显示无数据的文字
    private ListView space_post_list;// postlist
    private View foot;// 底部布局
    private TextView foot_more;// 自定义底部布局中第一行的文字
    private ImageView foot_progress;// 自定义底部布局中的进度条
    private ImageView foot_img;// 显示已经到达底部的图片
    private MyProfileBtnsNew<DigiTabActivity> btnViewNew;// profile按钮
    private Button btn_share_profile;// 分享
    private int roundAvatarSize = 64;
    private DigiTabActivity localContext;// 上下文Activity
    private ProfilePostListAdapter<DigiTabActivity> spacePostListAdapter;// 显示数据用的ListAdapter
    private FeedbackUIReceiver receiver;// 更新UI的接收器
    private TabClickReceiver tabClickReceiver;
    private SpaceManager<DigiTabActivity> manager;
    private Bitmap sendBitmap;
    private int uid;
    private UserBean userBean;
    private boolean isEnd = false;
    private boolean isSuccess = true;
    private String error_msg = "";
    private Bitmap screenShot;
    private boolean isPressed = false;// 分享按钮是否按下过
    private boolean isUpdateAvatar = false;

    public Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

    private boolean isSwitch = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (OutOfMemoryError e) {
            // If the base onCreate runs out of memory, the fragment removes itself and skips all
            // setup. commitAllowingStateLoss lets the removal go through even if the activity
            // state was already saved.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            e.printStackTrace();
            return;
        }
        isSwitch = true;
        // 初始化用户的信息
        localContext = (DigiTabActivity) getActivity();
        uid = LoginInfo.getSingleton().getId();
        userBean = MyUserInfo.getSingleton().getUserBean();
        SocialManager.getInstance().setUserData(uid);
        manager = new SpaceManager<DigiTabActivity>(localContext, userBean);

        // Replaces the default of 64 with the device-scaled value from Utils.dipToInt.
        roundAvatarSize = Utils.dipToInt(localContext, 64);

    }

    public DigiApplication getApp() {
        return (DigiApplication) localContext.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createReceiver skips receivers that already exist, so a repeated onCreateView does not
        // register twice. They are unregistered only in onDestroy.
        createReceiver();
        // 加载总布局
        View view = inflater.inflate(R.layout.profile, container, false);
        space_post_list = (ListView) view.findViewById(android.R.id.list);

        // 加载顶部布局
        profileTop = (LinearLayout) inflater.inflate(R.layout.profile_top, null);
        // The header and footer are added here, before setListView attaches the adapter. Older
        // ListView versions reject addHeaderView and addFooterView after an adapter is set.
        space_post_list.addHeaderView(profileTop);
        // 给顶部布局上的各个组件分配对象
        profile_img_big = (LinearLayout) profileTop.findViewById(R.id.profile_bg);
        profile_avatar = (ImageView) profileTop.findViewById(R.id.profile_avatar);

        profile_name = (TextView) profileTop.findViewById(R.id.profile_name);
        profile_name.setShadowLayer(1, 2, 2, 0xFF000000);
        profile_id = (TextView) profileTop.findViewById(R.id.profile_id);
        profile_id.setShadowLayer(1, 1, 1, 0xFF000000);
        profile_intro = (TextView) profileTop.findViewById(R.id.profile_intro);

        profile_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This flag tells onActivityResult whether the returned image is the avatar or the
                // background. It picks the resize target and the upload type.
                isUpdateAvatar = true;
                DialogBuilder.ShowSelectPhotoMenu(SpaceFragment.this, 1, 2);
            }
        });

        profile_img_big.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isUpdateAvatar = false;
                DialogBuilder.ShowSelectPhotoMenu(SpaceFragment.this, 0, 3);
            }
        });

        space_no_post = (TextView) profileTop.findViewById(R.id.profile_no_post);
        space_no_post.setVisibility(View.GONE);

        btn_share_profile = (Button) profileTop.findViewById(R.id.profile_btn_share);
        btn_share_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPressed blocks a second share menu while one is pending. It is reset when the
                // screenshot fails, when an item is chosen, or when the menu is cancelled.
                if (!isPressed) {
                    isPressed = true;
                    showShareProfileMenu();
                }

            }
        });

        // profile按钮
        btnViewNew = new MyProfileBtnsNew<DigiTabActivity>(localContext, userBean.getId(), profileTop);
        // 加载自定义的foot
        foot = inflater.inflate(R.layout.pull_to_refresh_foot, null);
        foot_more = (TextView) foot.findViewById(R.id.listview_foot_more);
        foot_progress = (ImageView) foot.findViewById(R.id.listview_foot_progress);
        // 启动动画
        ((AnimationDrawable) foot_progress.getBackground()).start();
        foot_img = (ImageView) foot.findViewById(R.id.listview_end);
        space_post_list.addFooterView(foot);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With isEnd still false this shows the loading footer. isSuccess starts true, so no alert
        // appears yet.
        UIcontroller(7);
        initData();
        // 下载用户信息和列表
        manager.loadUserInfo();
        manager.loadMore();
    }

    @Override
    public void onDestroy() {
        destroyReceiver();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate sets isSwitch, so the first onResume skips the refresh that onActivityCreated
        // has just done. Every later resume reloads the header and refreshes the list.
        if (isSwitch) {
            isSwitch = false;
        } else {
            initData();
            setListView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 如果接收到的requestCode为从图库中取图时的回调
        if (requestCode == 1025) {
            // 如果返回的数据不为空且数据的data不为空
            if (data != null && data.getData() != null) {
                SpyCamActivity.startPhotoZoom(this, data.getData());
            }
            // 如果为剪切图片后的回调
        } else if (requestCode == 1024) {
            // Both the 1024 and 1026 results read the same temp.jpg from the image cache
            // directory. The avatar is resized to roundAvatarSize, the background to 640.
            String newAvatarPath = FileManager.getImageCachePath(getApp()) + "temp.jpg";
            // 将图片缩放后读取到内存
            if (newAvatarPath != null) {
                if (isUpdateAvatar) {
                    sendBitmap = Utils.readFileAndResize(newAvatarPath, roundAvatarSize);
                } else {
                    sendBitmap = Utils.readFileAndResize(newAvatarPath, 640);
                }
            }
            // 如果读取到内存中的图片不为空且图片的path不为空
            if (sendBitmap != null && newAvatarPath != null) {
                // The upload uses the file path. sendBitmap is kept until header state 24 or 25
                // displays it and clears it.
                manager.uploadImg(isUpdateAvatar, newAvatarPath);
            } else {
                Toast.makeText(getApp(), R.string.common_cancel, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 1026) {
            String newAvatarPath = FileManager.getImageCachePath(getApp()) + "temp.jpg";
            // 将图片缩放后读取到内存
            if (isUpdateAvatar) {
                sendBitmap = Utils.readFileAndResize(newAvatarPath, roundAvatarSize);
            } else {
                sendBitmap = Utils.readFileAndResize(newAvatarPath, 640);
            }

            // 如果读取到内存中的图片为空则提示取消
            if (sendBitmap == null) {
                Toast.makeText(getActivity(), R.string.common_cancel, Toast.LENGTH_LONG).show();
            } else {
                manager.uploadImg(isUpdateAvatar, newAvatarPath);
            }
        } else if (requestCode == 2013) {
            // twitter login
        } else {
            // The Twitter login returns under 2013. Every other request code is handed to the
            // Facebook SDK to finish the login started in loginFacebook.
            facebook.authorizeCallback(requestCode, resultCode, data);
        }
    }

    // 设置列表
    private void setListView() {
        if (spacePostListAdapter == null) {
            spacePostListAdapter = new ProfilePostListAdapter<DigiTabActivity>(localContext, userBean);
            setListAdapter(spacePostListAdapter);
        } else {
            spacePostListAdapter.notifyDataSetChanged();
        }
    }

    // 初始化用户个人信息
    private void initData() {
        // profile头像
        String avatarUrl = userBean.getLargeHeadUrl();
        // The tag holds the URL last requested. The callbacks apply a result only while it still
        // matches, so a slower, older load cannot overwrite a newer one.
        profile_avatar.setTag(avatarUrl);
        getApp().getAsyncImageLoader().loadDrawable(avatarUrl, profile_avatar, 128, 128, avatarImageCallBack);
        // profile背景
        loadBackground();
        // Concatenating with an empty string passes text to setText; passing the int alone would
        // be read as a string resource id.
        profile_id.setText("" + userBean.getId());
        updateDescription(userBean.description);

        btnViewNew.initData(userBean);
    }

    // 更新Description
    public void updateDescription(String string) {
        if (string != null && !string.equals("")) {
            profile_intro.setVisibility(View.VISIBLE);
            profile_intro.setText(string);
        } else {
            // INVISIBLE rather than GONE keeps the intro's space in the header layout.
            profile_intro.setVisibility(View.INVISIBLE);
        }
    }

    // 加载背景图片
    private void loadBackground() {
        String bgImg = userBean.backgroud;
        // With no background URL, the current background and tag are left as they are.
        if (Utils.isEmpty(bgImg)) {// 如果bgImg为空
            return;
        }
        profile_img_big.setTag(bgImg);
        // No ImageView is passed here, so bgImageCallBack reads the tag from profile_img_big
        // instead.
        getApp().getAsyncImageLoader().loadDrawable(bgImg, null, bgImageCallBack);
    }

    // 更新Avatar头像图标
    public void updateAvatar(Bitmap bitmap) {
        // 如果传递进来的图标不为空
        if (bitmap != null) {
            try {
                // 调用Utils中的截取正方形缩略图
                Bitmap cropImage = Utils.cropBitmap(bitmap);
                // 调用ImageUtils中的实现图片圆角功能
                Bitmap roundImage = ImageUtils.toRoundCorner(cropImage, cropImage.getWidth() / 2);
                // 清空图片
                if (cropImage != null && cropImage != roundImage && cropImage != bitmap) {
                    cropImage.recycle();
                }
                // 调用Utils的重新设定图片大小和旋转
                Bitmap avatarImage = Utils.reSizeAndRotaBitmap2(roundImage, roundAvatarSize);
                // 清空图片
                if (roundImage != null && roundImage != avatarImage && roundImage != bitmap) {
                    roundImage.recycle();
                }
                profile_avatar.setImageBitmap(avatarImage);
                // 让展示图片的控件与图片大小相同
                int width = avatarImage.getWidth();
                profile_avatar.getLayoutParams().width = width;
                profile_avatar.getLayoutParams().height = width;

                // 获取头像阴影的linearLayout
                LinearLayout shadow = (LinearLayout) profileTop.findViewById(R.id.avatar_shadow);
                // The shadow frame is the avatar width plus 18dp, so it stays square around the
                // avatar.
                width += Utils.dipToInt(localContext, 18);
                shadow.getLayoutParams().width = width;
                shadow.getLayoutParams().height = width;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    // 头像加载完成后更新头像
    AsyncImageLoader.ImageCallback avatarImageCallBack = new AsyncImageLoader.ImageCallback() {
        public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl) {
            String tagUrl = (String) imageView.getTag();
            if (imageDrawable != null && imageUrl.equals(tagUrl)) {
                updateAvatar(imageDrawable);
            }
        }
    };

    // 使用Drawable更新大图片
    AsyncImageLoader.ImageCallback bgImageCallBack = new AsyncImageLoader.ImageCallback() {
        public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl) {
            String tagUrl = (String) profile_img_big.getTag();
            if (imageDrawable != null && tagUrl != null && tagUrl.equals(imageUrl)) {
                try {
                    // getResources() throws when the fragment is no longer attached, and this
                    // callback can arrive after it has been detached.
                    if (isAdded()) {

                        BitmapDrawable ds = new BitmapDrawable(getResources(), imageDrawable);

                        profile_img_big.setBackgroundDrawable(ds);
                        // The background is made a square with the screen width as its side.
                        int width = GlobalContextHelper.getSingleton().getScreenWidth();
                        profile_img_big.getLayoutParams().height = width;
                        profile_img_big.getLayoutParams().width = width;
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 
     * @Title: UIcontroller
     * @Description: 状态控制器
     * @param what 状态值
     * 
     */
    private void UIcontroller(int what) {
        // The alert reflects the latest broadcast. It is shown before any state is applied.
        if (!isSuccess) {// 如果没有成功则弹出提示框
            DialogBuilder.alert(localContext, error_msg, getString(R.string.app_tip));
        }
        switch (what) {
        case 1:// 没有数据
            foot_more.setVisibility(View.GONE);
            foot_progress.setVisibility(View.GONE);
            // 停止显示动画
            ((AnimationDrawable) foot_progress.getBackground()).stop();
            foot_img.setVisibility(View.GONE);
            // 显示没有数据
            if (userBean.getId() == (LoginInfo.getSingleton().getId())) {
                space_no_post.setText(R.string.profile_nopost_self);
            } else {
                space_no_post.setText(R.string.profile_nopost);
            }
            space_no_post.setVisibility(View.VISIBLE);
            break;
        case 6:// 更新用户信息
            initData();
            break;
        case 7:// 读取完成
            // list没有更多
            if (isEnd) {
                if (userBean != null && userBean.postList.size() == 0) {// 用户数据不为空且文字列表为0则显示无数据
                    UIcontroller(1);
                } else {// 否则写入已经到达底部
                    UIcontroller(8);
                }

            } else {
                space_no_post.setVisibility(View.GONE);
                foot_img.setVisibility(View.GONE);
                // The animation is restarted only when the footer text was hidden, so repeated
                // state 7 updates do not restart it.
                if (foot_more.getVisibility() != View.VISIBLE) {
                    foot_more.setVisibility(View.VISIBLE);
                    foot_more.setText(R.string.app_loading_data);
                    foot_progress.setVisibility(View.VISIBLE);
                    // 开始显示加载进度圈的动画
                    ((AnimationDrawable) foot_progress.getBackground()).start();
                }
            }
            break;
        case 8:// 底层显示已经到结尾
            // Relies on the adapter existing. The receiver calls setListView before dispatching
            // any list state.
            spacePostListAdapter.notifyDataSetChanged();
            foot_more.setVisibility(View.GONE);
            foot_progress.setVisibility(View.GONE);
            // 停止显示动画
            ((AnimationDrawable) foot_progress.getBackground()).stop();
            foot_img.setVisibility(View.VISIBLE);
            break;
        case 18:// 更新截图
            screenShot = null;
            break;
        case 24:// 更新头像
            // updateAvatar ignores a null bitmap, so a repeated state 24 does nothing.
            updateAvatar(sendBitmap);
            sendBitmap = null;
            break;
        case 25:// 更新大图片
            profile_img_big.setBackgroundDrawable(new BitmapDrawable(sendBitmap));
            int width = GlobalContextHelper.getSingleton().getScreenWidth();
            profile_img_big.getLayoutParams().height = width;
            profile_img_big.getLayoutParams().width = width;
            sendBitmap = null;
            break;
        default:
            break;
        }
    }

    // 接受到发送信息Intent之后所建立的处理数据更新Ui的接收器
    class FeedbackUIReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent != null) {// 如果intent对象不为空
                // UI刷新类型
                int post_type = intent.getIntExtra("post_type", 7);
                int head_type = intent.getIntExtra("head_type", 24);
                int type_tag = intent.getIntExtra("type_tag", 22);
                // 接收是否成功标识
                isSuccess = intent.getBooleanExtra("isSuccess", true);
                // 接收错误信息内容
                error_msg = intent.getStringExtra("error_msg");
                isEnd = intent.getBooleanExtra("isEnd", false);
                // type_tag 22 carries a list state in post_type. Any other tag carries a header
                // state in head_type, for example 24 or 25 after an image upload.
                if (type_tag == 22) {// 如果类型为空间
                    setListView();
                    // 更新UI
                    UIcontroller(post_type);
                } else {
                    UIcontroller(head_type);
                }
            }
        }
    }

    // 创建信息更新的接收器
    private void createReceiver() {
        // 当FeedbackUIReceiver为空时
        if (receiver == null) {
            // 建立一个意向过滤器
            IntentFilter filter = new IntentFilter(Constant.SocialBroastFlag.SPACE_LOAD_FINISHED.name());
            // 初始化
            receiver = new FeedbackUIReceiver();
            // 注册！
            getActivity().registerReceiver(receiver, filter);
        }
        if (tabClickReceiver == null) {
            IntentFilter filter = new IntentFilter(NewMainFrameActivity.ON_TAB_BUTTON_CLICK);
            tabClickReceiver = new TabClickReceiver();
            // 注册
            getActivity().registerReceiver(tabClickReceiver, filter);
        }
    }

    /**
     * 
     * @ClassName: TabClickReceiver
     * @Description: 底部的TabManu点击事件监听器
     * 
     */
    class TabClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if (arg1.getAction().equals(NewMainFrameActivity.ON_TAB_BUTTON_CLICK)) {
                if (arg1.getStringExtra(NewMainFrameActivity.UpdateUI_Param.TabName.name()).equals(
                        "SOCIAL_FRAME")) {
                    // getCount includes the header and footer. Tapping the social tab again
                    // scrolls back to the top.
                    if (space_post_list != null && space_post_list.getCount() > 0) {
                        space_post_list.setSelection(0);
                    }
                }
            }
        }
    }

    // 取消注册Receiver
    public void destroyReceiver() {
        // Clearing each field after unregistering lets destroyReceiver run twice without
        // unregistering a receiver that is no longer registered.
        if (receiver != null) {
            localContext.unregisterReceiver(receiver);
            receiver = null;
        }
        if (tabClickReceiver != null) {
            localContext.unregisterReceiver(tabClickReceiver);
            tabClickReceiver = null;
        }
    }

    // 展示分享配置界面
    private void showShareProfileMenu() {

        // The screenshot is taken before the menu opens and is kept until sharing finishes (state
        // 18) or the flow is cancelled.
        screenShot = Utils.takeScreenShot(localContext);
        if (screenShot == null) {
            isPressed = false;
            DialogBuilder.alert(localContext, getString(R.string.take_screen_shot_failed), getString(R.string.app_tip));
        } else {
            DialogBuilder.show(localContext, "", new String[] { getString(R.string.share_on_facebook_menu),
                    getString(R.string.share_on_twitter_menu) }, "", false, new IMenuDialogSelectedCallBack() {
                @Override
                public void onMenuSelected(int paramInt) {
                    isPressed = false;
                    switch (paramInt) {
                    case 0:
                        doShareOnFacebook();
                        break;
                    case 1:
                        doShareOnTwitter();
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    screenShot = null;
                    isPressed = false;
                }
            });
        }
    }

    private void doShareOnFacebook() {
        // Without a stored token the user is asked to connect. Connecting runs loginFacebook,
        // which shares the same screenshot on completion.
        if (FacebookInfo.getSingleton().getAccessToken(getApp()) != null) {
            String fbToken = FacebookInfo.getSingleton().getAccessToken(getApp());
            manager.shareSpace(screenShot, fbToken);
        } else {
            DialogBuilder.alert(localContext, R.string.connect_to_facebook_hint, R.string.connect_to_facebook_title,
                    R.string.common_cancel, R.string.connect_btn_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            screenShot = null;
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            loginFacebook();
                        }
                    });
        }
    }

    private void doShareOnTwitter() {
        Map<String, String> info = TwitterLogin.readSessionInfo(getApp());
        // Both the token and the secret must be present before sharing on Twitter.
        if (info == null || !info.containsKey("oauth_token") || !info.containsKey("oauth_token_secret")) {
            DialogBuilder.alert(localContext, R.string.connect_to_twitter_hint, R.string.connect_to_twitter_title,
                    R.string.common_cancel, R.string.connect_btn_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            screenShot = null;
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            loginTwitter();

                        }
                    });

        } else {
            String tw_token = info.get("oauth_token");
            String tw_secret = info.get("oauth_token_secret");
            manager.shareSpace(screenShot, tw_token, tw_secret);
        }

    }

    private void loginFacebook() {
        // The authorize result reaches onComplete through onActivityResult's call to
        // authorizeCallback. Errors and cancellation drop the screenshot.
        facebook.authorize(localContext, AVC.FACEBOOK_PERMISSIONS, new FacebookInfo.MyDialogListener() {

            @Override
            public void onComplete(String token, long expires) {
                String fbToken = token;
                manager.shareSpace(screenShot, fbToken);
            }

            @Override
            public void onFacebookError(FacebookError error) {
                DialogBuilder.alert(localContext, error.toString(), "Facebook");
                screenShot = null;
            }

            @Override
            public void onError(DialogError e) {
                DialogBuilder.alert(localContext, e.toString(), "Facebook");
                screenShot = null;
            }

            @Override
            public void onCancel() {
                screenShot = null;
            }
        });
    }

    private void loginTwitter() {
        Intent intent = new Intent(localContext, TwitterLogin.class);
        startActivityForResult(intent, 2013);
    }

}
