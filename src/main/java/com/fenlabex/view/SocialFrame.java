/*
 * Hosts a social tab that shows one of three inner fragments (follow, notifications, space) in
 * fragment_container under the tag "SOCIAL". Tapping the title toggles a drop-down menu with slide
 * animations. Picking an item swaps in the matching fragment, resets the title and right button
 * through titleSwitch, and closes the menu again. The fragment field always names the current
 * inner fragment; the notification clear button and onActivityResult both act on it. The class
 * also posts a status-bar notification and passes key presses on to the host activity or its
 * parent.
 */
package com.fenlabex.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenlabex.fragment.DigiBaseFragment;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.social.FollowFragment;
import com.fenlabex.view.social.NotificationFragment;
import com.fenlabex.view.social.SpaceFragment;
import com.zalvano.spycamera.SpyCamActivity;

public class SocialFrame extends DigiBaseFragment
{
    @Override
    protected int getContentViewLayout()
    {
        // Layout id for the base class; it must contain select_drop_menu, the three menu items and
        // fragment_container, which onCreateView looks up.
        return R.layout.social_frame_layout;
    }

    private LinearLayout select_drop_menu;
    private FrameLayout menu_item_follow, menu_item_notifications, menu_item_space;
    /**
     * Current inner fragment: set to a FollowFragment in onCreateView and replaced only by
     * clickListener when a different type is chosen.
     */
    private Fragment fragment = null;
    private FragmentManager manager = null;
    private View mRootView;
    /**
     * Loaded in onCreate so both exist before showHideMenu can first run from the title click.
     */
    private Animation slideUp, slideDown;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // load animation for slide down
        slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.outdowntoup);
        // load animation for slide up
        slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.inputodown);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Root view from the base class; every lookup below is done on it.
        mRootView = super.onCreateView(inflater, container, savedInstanceState);

        // hide the left button
        setLeftButtonVisibility(View.GONE);

        // setup the title and right button
        setTitleArrowAndListener(R.string.following,new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                showHideMenu();
            }
        });

        // The camera opens only when Utils.checkIsCardExist returns true; the same button is set
        // again by titleSwitch(10).
        setRightImageIdAndListener(R.drawable.action_bar_ico_camera, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (Utils.checkIsCardExist(getActivity())) {
                    Intent intent = new Intent(getActivity(), SpyCamActivity.class);
                    intent.putExtra("ANIM_ACTION_KEY", 4);
                    startActivity(intent);
                }
            }
        });

        // init the UI
        select_drop_menu = (LinearLayout)mRootView.findViewById(R.id.select_drop_menu);
        menu_item_follow = (FrameLayout)mRootView.findViewById(R.id.menu_item_follow);
        menu_item_follow.setOnClickListener(clickListener);
        menu_item_notifications = (FrameLayout)mRootView.findViewById(R.id.menu_item_notifications);
        menu_item_notifications.setOnClickListener(clickListener);
        menu_item_space = (FrameLayout)mRootView.findViewById(R.id.menu_item_space);
        menu_item_space.setOnClickListener(clickListener);

        // init the inner fragment
        fragment = new FollowFragment();
        manager = getFragmentManager();
        // If a "SOCIAL" fragment is already present, it is replaced instead of added again, so the
        // container holds one inner fragment; commitAllowingStateLoss lets the commit go through
        // even after state has been saved.
        if (manager.findFragmentByTag("SOCIAL") != null)
            manager.beginTransaction().replace(R.id.fragment_container, fragment, "SOCIAL").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitAllowingStateLoss();
        else
            manager.beginTransaction().add(R.id.fragment_container, fragment, "SOCIAL").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitAllowingStateLoss();

        return mRootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        LogUtility.trace();
    }

    private void showHideMenu(){
        // The menu's visibility is the only state: a visible menu is hidden, anything else (GONE
        // or INVISIBLE) is shown, each with its own animation started first.
        if (select_drop_menu.getVisibility() == View.VISIBLE){
            select_drop_menu.startAnimation(slideDown);
            select_drop_menu.setVisibility(View.GONE);
        }
        else{
            select_drop_menu.startAnimation(slideUp);
            select_drop_menu.setVisibility(View.VISIBLE);
        }
    }

    // type: 10 = following, 12 = notifications, 13 = my space
    private void titleSwitch(int type){
        // Each known type sets the title, the right button and hides its progress; any other value
        // leaves the bar as it is.
        switch (type){
            case 10:
                setTitleArrow(R.string.following);

                // Restores the camera action that the notifications and space cases replace or
                // hide.
                setRightImageIdAndListener(R.drawable.action_bar_ico_camera, new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if (Utils.checkIsCardExist(getActivity())) {
                            Intent intent = new Intent(getActivity(), SpyCamActivity.class);
                            intent.putExtra("ANIM_ACTION_KEY", 4);
                            startActivity(intent);
                        }
                    }
                });
                hideRightBtnProgress();  // hide right button progress
                break;

            case 12:
                setTitleArrow(R.string.notifications);

                // The cast depends on fragment being the NotificationFragment assigned just before
                // titleSwitch(12) was called.
                setRightStrIdAndListener(R.string.clear, new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        ((NotificationFragment)fragment).clearNoti();
                    }
                });

                hideRightBtnProgress();  // hide right button progress
                break;

            case 13:
                setTitleArrow(R.string.myspace);
                // INVISIBLE hides the button and keeps its space in the bar.
                setRightButtonVisibility(View.INVISIBLE);
                hideRightBtnProgress();
                break;
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new fragment and title are made only when the chosen type differs from the current
            // one; picking the shown item keeps the same instance.
            switch(v.getId()){
                case R.id.menu_item_follow:
                    if (!(fragment instanceof FollowFragment)){
                        fragment = new FollowFragment();
                        titleSwitch(10);
                    }
                    break;
                case R.id.menu_item_notifications:
                    if (!(fragment instanceof NotificationFragment)){
                        fragment = new NotificationFragment();
                        titleSwitch(12);
                    }
                    break;
                case R.id.menu_item_space:
                    if (!(fragment instanceof SpaceFragment)){
                        fragment = new SpaceFragment();
                        titleSwitch(13);
                    }
                    break;
            }

            // The replace runs on every click, including when the fragment did not change.
            getFragmentManager().beginTransaction().replace(R.id.fragment_container,fragment, "SOCIAL").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitAllowingStateLoss();

            // The menu was open when its item was tapped, so this toggle closes it.
            showHideMenu();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results go only to the current inner fragment; the null check covers calls before
        // onCreateView has set it.
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The given text serves as both ticker and body under the fixed title "POST", stamped with the
     * current time.
     */
    public void ShowSendFeedNoti(int iconID,String szContext){

        String ns = Context.NOTIFICATION_SERVICE;

        NotificationManager  mNotificationManager  = (NotificationManager)getActivity().getSystemService(ns);
        int icon         = iconID;

        CharSequence tickerText = szContext;
        long when       = System.currentTimeMillis();

        Notification notification   = new Notification(icon, tickerText, when);


        // Ongoing keeps the notification from being cleared by the user; insistent repeats its
        // sound until it is acted on.
        notification.flags    |=   Notification.FLAG_ONGOING_EVENT ;

        notification.flags    |= Notification.FLAG_INSISTENT ;

        Context context  = SocialFrame.this.getActivity();
        CharSequence contentTitle= "POST";
        CharSequence contentText = szContext;


        // Tapping the notification relaunches the host activity with its own starting intent,
        // request code 0.
        Intent notificationIntent  = getActivity().getIntent();
        PendingIntent contentIntent  = PendingIntent.getActivity(getActivity(), 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        // The drawable id is used as the notification id, so each later call replaces this
        // notification instead of adding another.
        mNotificationManager.notify(R.drawable.sending, notification);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the host activity runs inside a parent activity, the key goes to that parent;
        // otherwise it goes to the host, and that call's result is returned.
        return getActivity().getParent()!=null ? getActivity().getParent().onKeyDown(keyCode, event) : getActivity().onKeyDown(keyCode, event);
    }
}
