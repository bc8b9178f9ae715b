/*
 * Builds the settings screen: it takes its root view from the base fragment, fills in the user's
 * name and account number, and wires each row to start its activity or, for logout, a confirmation
 * dialog. Three broadcast receivers registered at the end of onCreateView keep badges current: one
 * for the new-version marker, one for the chat-bubble row and one for the new-stickers marker.
 * They reach their views through mRootView or the img_new_stickers field, and both are set before
 * the receivers are registered. onResume refreshes the name and avatar and has the hosting
 * LaunchActivity show and update its action bar. applySelfActionBar turns that bar into a plain
 * "Settings" title with an up arrow.
 */
package com.fenlabex.view.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlabex.baseinfo.ChatBubbleInfoBase;
import com.fenlabex.baseinfo.ChatBubbleInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.NewVersionInfo;
import com.fenlabex.baseinfo.RedPointType;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.service.WebLog;
import com.fenlabex.settings.ui.SettingsMainActivity;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.ui.dialog.DigiDialogListener;
import com.fenlabex.ui.more.AboutActivity;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.EmoticonManager;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.ChatBubbleSettingActivity;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.emoticonview.CustomStickerHome;
import com.fenlabex.view.emoticonview.StickerBase;
import com.fenlabex.view.setting.UpdateProfile;

import net.frakbot.imageviewex.ImageViewNext;

public class DigiSettingsFragment extends BaseFragment {
    /**
     * Keys for the fragment's argument Bundle; each constant's name() is the key string.
     */
    public enum IntentParams
    {
        ENABLE_LEFT_BACK_BUTTON,
    }

    /**
     * Keeps the new-version marker in step with NewVersionInfo whenever a NewVersionInfo broadcast
     * arrives.
     */
    class NewVersionReceiver extends UIBroadcastCenterReceiver
    {
        @Override
        public BroadcastId getActionName()
        {
            return BroadcastId.NewVersionInfo;
        }

        public void onReceive(BroadcastId id, Object...args)
        {
            View newVersion = mRootView.findViewById(R.id.new_version);
            // The marker shows only while the installed build is not the newest; INVISIBLE rather
            // than GONE keeps its layout space when hidden.
            newVersion.setVisibility(NewVersionInfo.getSingleton().isNewestVersion() ? View.INVISIBLE:View.VISIBLE);
        }
    }

    /**
     * Updates the chat-bubble row's badge on each ChatBubbleInfo broadcast.
     */
    class ChatBubbleReceiver extends UIBroadcastCenterReceiver
    {
        @Override
        public BroadcastId getActionName()
        {
            return BroadcastId.ChatBubbleInfo;
        }

        public void onReceive(BroadcastId id, Object...args)
        {
            // Both badges are hidden first so that exactly one of them is visible when the method
            // returns.
            View newTextView = mRootView.findViewById(R.id.chat_bubble_new);
            newTextView.setVisibility(View.GONE);
            ImageView icon = (ImageView) mRootView.findViewById(R.id.chat_bubble_icon);
            icon.setVisibility(View.GONE);
            // When the local bubble info is newest for the Setting red point, the current bubble's
            // icon is shown; otherwise the "new" label is shown instead.
            if (ChatBubbleInfoManager.getSingleton().isLocalNewest(RedPointType.Setting))
            {
                ChatBubbleInfoBase info = ChatBubbleInfoManager.getSingleton().getCurInfo();
                Drawable drawable = info.getIconDrawable();
                icon.setImageDrawable(drawable);
                icon.setVisibility(View.VISIBLE);
            }
            else
                newTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Raises the new-stickers marker on each StickerNewBroadcast.
     */
    class NewStickersReceiver extends UIBroadcastCenterReceiver
    {
        @Override
        public BroadcastId getActionName()
        {
            return BroadcastId.StickerNewBroadcast;
        }

        @Override
        public void onReceive(BroadcastId id, Object... args)
        {
            // Acts only when EmoticonManager's news-tip flag is on, the marker view was found, and
            // it is not already visible.
            if(EmoticonManager.getInstace().isOpenNewsTip() && img_new_stickers != null &&  img_new_stickers.getVisibility() != View.VISIBLE){
                img_new_stickers.setVisibility(View.VISIBLE);
            }
        }

    }


    public static final int RESULT_SIGNATURE = 1000;
    public static final int RESULT_MATCH_CONTACTS = 1001;
    private TextView account_txt_digi;
    private ImageViewNext my_avatar;
    private TextView friend_name;
    private LinearLayout chat_pops, open_sticker;
    private LinearLayout setting_feedback_layout;
    private LinearLayout setting_mark_a_score_layout,  setting_about_layout,   setting;
    private View setting_logout_layout;
    private LinearLayout setting_privacy;
    private LinearLayout setting_blacklist;
    public static final int RESULT_LOGOUT = 1002;
    private RelativeLayout setting_edit_profile;
    private Dialog progressDlg = null;
    private View mRootView ;
    private ImageView img_new_stickers;

    /**
     * Layout resource for this screen; onCreateView takes its root from the superclass rather than
     * inflating here.
     */
    protected int getContentViewLayout() {
        return R.layout.setting_view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed so this fragment receives onOptionsItemSelected, where the up/home press is
        // handled.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root is kept in mRootView because the badge receivers look their views up through it
        // later.
        mRootView = super.onCreateView(inflater, container, savedInstanceState);

        // Defaults to false when there are no arguments or the key is absent.
        boolean isEanbleLeftBackBtn = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            isEanbleLeftBackBtn = bundle
                    .getBoolean(IntentParams.ENABLE_LEFT_BACK_BUTTON.name(), false);
        }
        setting_edit_profile = (RelativeLayout) mRootView
                .findViewById(R.id.setting_edit_profile);
        setting_edit_profile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(getActivity(),
                        UpdateProfile.class);

                startActivity(intent);
            }
        });
        my_avatar = (ImageViewNext) mRootView.findViewById(R.id.my_avatar);
        friend_name = (TextView) mRootView.findViewById(R.id.friend_name);

        friend_name.setText(MyUserInfo.getSingleton().getName());

        account_txt_digi = (TextView) mRootView
                .findViewById(R.id.account_txt_digi);
        // The login id is turned into its decimal text by concatenation with an empty string and
        // then formatted into didi_number_s.
        account_txt_digi.setText(getString(R.string.didi_number_s, ""+LoginInfo.getSingleton().getId()));

        open_sticker = (LinearLayout) mRootView.findViewById(R.id.open_sticker);
        open_sticker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 打开表情选择页面
                Intent intent = new Intent(getActivity(), CustomStickerHome.class);
                startActivity(intent);
                // 为打开表情商店设置source
                EmoticonManager.getInstace().setSource(StickerBase.StickerSource.Setting);
                // Opening the sticker home counts as seeing the tip: the marker is hidden and the
                // tip flag cleared, so NewStickersReceiver will not raise it again until the flag
                // is set once more.
                if(img_new_stickers != null && img_new_stickers.getVisibility() == View.VISIBLE) {
                    img_new_stickers.setVisibility(View.GONE);
                    EmoticonManager.getInstace().setOpenNewsTip(false);
                }
                // Logs that the sticker page was opened from this screen.
                WebLog.getSingleton().openStickerFromMe();

            }
        });

        img_new_stickers = (ImageView) mRootView.findViewById(R.id.img_new_stickers);

        chat_pops = (LinearLayout) mRootView
                .findViewById(R.id.chat_pops);
        chat_pops.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChatBubbleSettingActivity.class);
                startActivity(intent);
                // Logs that the bubble list was opened from this screen.
                WebLog.getSingleton().bubbleListFromMe();
            }
        });

        setting_logout_layout = mRootView
                .findViewById(R.id.setting_logout_layout);
        setting_logout_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            // The dialog is hosted on the child fragment manager; only the positive button logs
            // out, and the negative button does nothing.
            DigiDialogFragment.createBuilder(getActivity(), getChildFragmentManager())
                    .setTitle(R.string.login_title)
                    .setMessage(R.string.are_you_sure_proceed)
                    .setPositiveButtonText(R.string.common_ok)
                    .setNegativeButtonText(R.string.common_cancel)
                    .setDialogListener(new DigiDialogListener()
                    {
                        @Override
                        public void onPositiveButtonClicked(int requestCode)
                        {
                            LaunchActivity.logout(getActivity());
                        }
                        @Override
                        public void onNegativeButtonClicked(int requestCode)
                        {

                        }
                    })
                    .show();
            }
        });

        setting_about_layout = (LinearLayout) mRootView
                .findViewById(R.id.setting_about_layout);
        setting_about_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent it = new Intent(getActivity(),
                        AboutActivity.class);
                DigiSettingsFragment.this.startActivity(it);
            }
        });

        setting = (LinearLayout) mRootView.findViewById(R.id.setting);
        setting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                startActivity(new Intent(getActivity(),
                        SettingsMainActivity.class));
            }
        });
        // Each receiver names its BroadcastId through getActionName and is registered through the
        // base fragment once the views it touches have been found.
        addUpdateViewReceiver(new NewVersionReceiver());
        addUpdateViewReceiver(new ChatBubbleReceiver());
        addUpdateViewReceiver(new NewStickersReceiver());
        if (mRootView != null) {
            TextView view;
            view = (TextView) mRootView.findViewById(R.id.tv_open_stickers);
            view = (TextView) mRootView.findViewById(R.id.tv_setting_themes);
            view = (TextView) mRootView.findViewById(R.id.tv_chat_bubbles);
            view = (TextView) mRootView.findViewById(R.id.tv_app_set);
            view = (TextView) mRootView.findViewById(R.id.tv_setting_about);
            view = (TextView) mRootView.findViewById(R.id.tv_setting_logout);
        }
        return mRootView;
    }


    /**
     * Dismisses the progress dialog if there is one; an IllegalArgumentException from dismiss is
     * printed and swallowed, and the field is reset to null either way.
     */
    private void cancelProgressDlg()
    {
        if (progressDlg != null) {
            try
            {
                progressDlg.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            progressDlg = null;
        }
    }

    public void updateUserInfo() {
    }


    /**
     * Returns early when no parentActivity is attached; otherwise it clears the subtitle, custom
     * view, logo and home icon and shows the title with an up arrow.
     */
    @Override
    public void applySelfActionBar()
    {
        ActionBar actionBar = null;
        if (parentActivity == null)
            return;
        actionBar = parentActivity.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);

        actionBar.setSubtitle(null);
        actionBar.setCustomView(null);

        actionBar.setTitle(R.string.Settings);

        // The title view is looked up by the app's own id first, then by the platform's
        // "action_bar_title" id; getIdentifier returns 0 when no such id exists.
        TextView title = (TextView) parentActivity.findViewById(R.id.action_bar_title);
        if (title == null)
        {
            // fall back to the platform action bar title view
            int subtitleId = parentActivity.getResources().getIdentifier("action_bar_title", "id", "android");
            title = (TextView) parentActivity.findViewById(subtitleId);
        }
        if (title != null) {
            // Removes any compound drawables and their padding from the title so only the text
            // shows.
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            title.setCompoundDrawablePadding(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up/home press closes this fragment through finishFragment; every item, handled or
        // not, is reported as consumed by returning true.
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                finishFragment();
            }
            break;
        }
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        updateUserInfo();

        // Re-read on every resume so a name changed in UpdateProfile shows after returning.
        friend_name.setText(MyUserInfo.getSingleton().getName());

        String avatarUrl = MyUserInfo.getSingleton().getLargeHeadUrl();
        // The avatar is loaded only when a large head URL is known, from disk if cached or else
        // from the URL.
        if (avatarUrl != null) {
            my_avatar.loadFromDiskOrUrl(avatarUrl, null);
        }

        ((LaunchActivity)parentActivity).showActionBar();
        ((LaunchActivity)parentActivity).updateActionBar();

    }
}
