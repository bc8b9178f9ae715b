/*
 * Base for fragments that share one screen frame: a root view with an optional title bar of fixed
 * height above the subclass's content layout. The title bar is driven through a NewTitleSubclass
 * that onCreateView builds, so every title helper here needs onCreateView to have run. It keeps
 * two receiver lists with different lifetimes. Update-view receivers stay registered until
 * onDestroyView, and foreground receivers until the next onPause. Both can be fed one immediate
 * onReceive(null, null) when added. Pause, resume and hide changes are reported to
 * UIVisibilityManager. Most lifecycle callbacks and activity launches are traced with toString as
 * the tag.
 */
package com.fenlabex.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenlabex.ui.DigiRootView;
import com.fenlabex.ui.NewTitleSubclass;
import com.fenlabex.ui.UIVisibilityManager;
import com.fenlabex.utils.DigiBaseBroadcastReceiver;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;
import com.fenlabex.view.modules.MMImageButton;

import java.util.LinkedList;

public abstract class DigiBaseFragment extends Fragment {
    /**
     * Null until onCreateView runs; every title helper below dereferences it.
     */
    protected NewTitleSubclass mTitle;
    /**
     * Stays null when getContentViewLayout returns -1.
     */
    private View mContentView;
    /**
     * Receivers registered with the host activity until onDestroyView.
     */
    private ReceiverList mUpdateViewReceivers = new ReceiverList();
    /**
     * Receivers registered with the host activity until the next onPause.
     */
    private ReceiverList mForegroundReceivers = new ReceiverList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtility.trace(toString());
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        LogUtility.trace(toString());
        super.onDestroy();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtility.trace(toString());
        // Inflated without a parent; the children added below get their sizes from the addView
        // calls instead.
        View retView = inflater.inflate(R.layout.mm_activity, null);

        DigiRootView mRootView = (DigiRootView) retView.findViewById(R.id.mm_root_view);
        int titleLayout = getTitleLayout();
        // -1 means no title bar; the default comes from getTitleLayout.
        if (titleLayout != -1) {
            View titleView = inflater.inflate(titleLayout, null);
            // The title is full width and 48 dp tall, converted to pixels for the current screen
            // density.
            mRootView.addView(titleView, ViewGroup.LayoutParams.MATCH_PARENT, Utils.dipToInt(getActivity(), 48));
        }

        int contentLayout = getContentViewLayout();
        if (contentLayout != -1) {
            mContentView = inflater.inflate(contentLayout, null);
            mRootView.addView(mContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Built on the root view after the title and content are added.
        mTitle = new NewTitleSubclass(mRootView);
        // Every fragment starts with a back button that finishes the host activity; subclasses
        // replace it by calling setLeftBackBtn(listener) or another left-button setter afterwards.
        setLeftBackBtn();

        return retView;
    }

    @Override
    public void onDestroyView() {
        LogUtility.trace(toString());
        // Unregisters update-view receivers before the view is torn down, because they were
        // registered with the activity, which outlives this view.
        removeUpdateViewReceivers();
        super.onDestroyView();

    }

    /**
     * Registers the receiver with the host activity for all of its action names. When
     * isFirstCallOnReceiver is true it is also invoked once at once with a null context and
     * intent, so its onReceive must handle nulls.
     */
    public void addUpdateViewReceiver(DigiBaseBroadcastReceiver receiver) {
        String[] actionNames = receiver.getActionNames();
        IntentFilter filter = new IntentFilter();
        for (int i = 0; i < actionNames.length; i++) {
            filter.addAction(actionNames[i]);
        }
        getActivity().registerReceiver(receiver, filter);
        if (receiver.isFirstCallOnReceiver())
            receiver.onReceive(null, null);
        mUpdateViewReceivers.add(receiver);
    }

    public void removeUpdateViewReceivers() {
        for (int i = 0; i < mUpdateViewReceivers.size(); i++) {
            BroadcastReceiver mPriorityReceiver = mUpdateViewReceivers.get(i);
            getActivity().unregisterReceiver(mPriorityReceiver);
        }
        // Clearing after unregistering makes a second call a no-op; unregistering the same
        // receiver twice would throw IllegalArgumentException.
        mUpdateViewReceivers.clear();
    }

    /**
     * Same registration as addUpdateViewReceiver, but the receiver is dropped at the next onPause,
     * so one added during onResume has to be added again on each resume.
     */
    public void addForegroundReceiver(DigiBaseBroadcastReceiver receiver) {
        String[] actionNames = receiver.getActionNames();
        IntentFilter filter = new IntentFilter();
        for (int i = 0; i < actionNames.length; i++) {
            filter.addAction(actionNames[i]);
        }
        getActivity().registerReceiver(receiver, filter);
        if (receiver.isFirstCallOnReceiver())
            receiver.onReceive(null, null);
        mForegroundReceivers.add(receiver);
    }

    public void removeForegroundReceivers() {
        for (int i = 0; i < mForegroundReceivers.size(); i++) {
            BroadcastReceiver pReceiver = mForegroundReceivers.get(i);
            getActivity().unregisterReceiver(pReceiver);
        }
        mForegroundReceivers.clear();
    }

    @Override
    public void onPause() {
        LogUtility.trace(toString());
        // Foreground receivers are unregistered first, then the fragment is reported as no longer
        // visible after the framework pause.
        removeForegroundReceivers();
        super.onPause();
        UIVisibilityManager.setVisibilityChanged(this, false);
    }

    @Override
    public void onStart() {
        LogUtility.trace(toString());
        super.onStart();

    }

    @Override
    public void onResume() {
        LogUtility.trace(toString());
        super.onResume();

        // A hidden fragment does not report itself visible on resume; onHiddenChanged reports it
        // when it is shown.
        if (!isHidden()) {
            UIVisibilityManager.setVisibilityChanged(this, true);
        }
    }

    @Override
    public void onStop() {
        LogUtility.trace(toString());
        super.onStop();

    }

    @Override
    public void startActivity(Intent intent) {
        // Only explicit intents are logged, with the target's short class name; implicit intents
        // are started without a trace.
        if (null != intent && null != intent.getComponent()) {
            LogUtility.trace(toString() + " " + intent.getComponent().getShortClassName());
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (null != intent && null != intent.getComponent()) {
            LogUtility.trace(toString() + " " + intent.getComponent().getShortClassName());
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onAttach(Activity activity) {
        LogUtility.trace(toString());
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        LogUtility.trace(toString());
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        LogUtility.trace(toString() + " " + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        LogUtility.trace(toString() + " " + hidden);
        super.onHiddenChanged(hidden);

        // Reported visible only when shown and resumed; any other hide or show change reports it
        // as not visible.
        if (isVisible() && isResumed()) {
            UIVisibilityManager.setVisibilityChanged(this, true);
        } else {
            UIVisibilityManager.setVisibilityChanged(this, false);
        }
    }

    /**
     * Subclasses return a layout resource, or -1 for no content view.
     */
    protected abstract int getContentViewLayout();

    /**
     * Override and return -1 to build the fragment with no title bar.
     */
    protected int getTitleLayout() {
        return R.layout.digi_def_title;
    }

    public final void setTitle(int resourceId) {
        mTitle.setTitle(resourceId);
    }

    public final void setTitleListener(View.OnClickListener onClickListener) {
        mTitle.setTitleOnClickListener(onClickListener);
    }

    public final void setTitleAndListener(int string, View.OnClickListener onClickListener) {
        mTitle.setTitle(string);
        mTitle.setTitleOnClickListener(onClickListener);
    }

    public final void setTitleArrowAndListener(int string, View.OnClickListener onClickListener) {
        mTitle.setTitleArrowImg(string);
        mTitle.setTitleOnClickListener(onClickListener);
    }

    public final void setTitleArrow(int string) {
        mTitle.setTitleArrowImg(string);
    }

    public final void setTitle(String title) {
        mTitle.setTitle(title);
    }

    public final void setLeftButtonVisibility(int isShow) {
        mTitle.setLeftBtnVisibility(isShow);
    }

    public final void setLeftStrIdAndListener(int leftStrId, View.OnClickListener onClickListener) {
        mTitle.setLeftStrIdAndListener(leftStrId, onClickListener);
    }

    public final MMImageButton setLeftStringAndListener(String leftStr, View.OnClickListener onClickListener) {
        return mTitle.setLeftBtnAndListener(leftStr, onClickListener);
    }

    public final void setLeftImageIdAndListener(int leftImageId, View.OnClickListener onClickListener) {
        mTitle.setLeftBtnAndListener(leftImageId, onClickListener);
    }

    public final void setRightStrIdAndListener(int leftStrId, View.OnClickListener onClickListener) {
        mTitle.setRightStrIdAndListener(leftStrId, onClickListener);
    }

    public final MMImageButton setRightStringAndListener(String leftStr, View.OnClickListener onClickListener) {
        return mTitle.setRightBtnAndListener(leftStr, onClickListener);
    }

    /**
     * Returns the image view inside the button that the title returns, so callers can change the
     * icon later.
     */
    public final ImageView setRightImageIdAndListener(int leftImageId, View.OnClickListener onClickListener) {
        return mTitle.setRightBtnAndListener(leftImageId, onClickListener).getImageView();
    }

    public final void setRightButtonListener(View.OnClickListener onClickListener) {
        mTitle.setRightButtonListener(onClickListener);
    }

    public final void setRightButtonClickable(boolean enable) {
        mTitle.setRightButtonClickable(enable);
    }

    public final void setRightButtonVisibility(int isShow) {
        mTitle.setRightBtnVisibility(isShow);
    }

    public final void setRightTxtAndImageId(String content, int imageId) {
        mTitle.setRightBtnTxtAndImage(content, imageId);
    }

    /**
     * Back button that finishes the whole host activity, not just this fragment.
     */
    public final void setLeftBackBtn() {
        mTitle.setLeftBtnAndListener(R.drawable.action_bar_ico_back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }

        });
    }

    /**
     * Same back icon, but the caller decides what a press does.
     */
    public final void setLeftBackBtn(View.OnClickListener listener) {
        mTitle.setLeftBtnAndListener(R.drawable.action_bar_ico_back, listener);
    }

    public final Drawable getSkinDrawable(int resId) {
        return getResources().getDrawable(resId);
    }

    public NewTitleSubclass getTitleSubclass() {
        return mTitle;
    }

    public void showTitleProgressIcon() {
        mTitle.showProgressIcon();
    }

    public void hideTitleProgressIcon() {
        mTitle.hideProgressIcon();
    }

    public void showRightBtnProgress() {
        mTitle.showRightBtnProgress();
    }

    public void hideRightBtnProgress() {
        mTitle.hideRightBtnProgress();
    }

    public void hideTitle() {
        mTitle.setTitleHidden(true);
    }

    private void showEarIcon() {
        mTitle.showEarIcon();
    }

    private void hideEarIcon() {
        mTitle.hideEarIcon();
    }

    /**
     * Routes to the private show or hide helpers on the title.
     */
    public void setEarIconVisible(boolean visible) {
        if (visible) {
            showEarIcon();
        } else {
            hideEarIcon();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtility.trace(toString());
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Typed list for the two receiver registries; the serialVersionUID is there because LinkedList
     * is Serializable.
     */
    private static class ReceiverList extends LinkedList<DigiBaseBroadcastReceiver> {
        public static final long serialVersionUID = 0L;
    }

    @Override
    public String toString() {
        // Used as the trace tag above: simple class name plus hex identity hash, e.g.
        // "ChatFragment @ 1b2c3d", so separate instances of one class can be told apart in the
        // log.
        return getClass().getSimpleName() + " @ " + Integer.toHexString(hashCode());
    }
}
