/*
 * Shows media items as swipeable full-screen pages so the user can pick which ones to share. A
 * checkbox in the bottom bar marks or unmarks the current page, and an action-bar button reports
 * the chosen positions. setMediaItems (and optionally setPosition, setPhotoViewerHandler and
 * setSameActivity) must run before the view is created, because onCreateView builds the adapter
 * and the starting page from them. The set of checked positions is shared state: setMediaItems
 * fills it, the checkbox listener edits it, page changes read it to sync the checkbox, and the
 * complete button shows its size and hands it to the listener. A playing video is paused when its
 * page is left or the fragment pauses.
 */
package com.fenlabex.multiplemedia.gallery;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fenlabex.multiplemedia.mediaitem.MediaItem;
import com.fenlabex.multiplemedia.util.FragmentActionBarUtil;
import com.fenlabex.multiplemedia.view.ComplexImageView;
import com.fenlabex.multiplemedia.view.GalleryViewPager;
import com.fenlabex.multiplemedia.view.PZSImageView;
import com.fenlabex.multiplemedia.view.VideoView;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;
import com.fenlabex.view.fragment.BaseFragment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageShareGalleryFragment extends BaseFragment {
    private static final String TAG = ImageShareGalleryFragment.class.getSimpleName();
    /**
     * Default value of position for updating.
     */
    private int mPosition = -1;
    /**
     * Created only in initiateViews when mItems is non-null, so every other use null-checks it.
     */
    ImagePagerAdapter mPagerAdapter;
    private OnCompleteButtonClickListener mOnCompleteButtonClickListener;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private Button mBtnComplete;
    private CheckBox mCBImageCheck;
    private View mRootView;
    /**
     * Holds the page shown before the latest selection; onPageSelected reads it to find the page
     * whose video must be paused, then overwrites it.
     */
    private int mLastPosition;
    private GalleryViewPager mViewPager;
    private List<MediaItem> mItems;
    private View mBottomView;
    /**
     * Indices into mItems that are currently checked. The complete button passes this same set
     * object to the listener, not a copy.
     */
    private Set<Integer> mCheckedPositionSet = new HashSet<Integer>();
    /**
     * Only reaches the view pager if it is set before onCreateView, because findViews is the only
     * place it is passed on.
     */
    private GalleryViewPager.IPhotoViewer mPhotoViewerHandler = null;
    /**
     * When true, hideControlView leaves the action bar visible and hides only the bottom bar.
     */
    private boolean mSameActivity = false;

    /**
     * <b>Must call this interface to set up the instance first!</b>
     *
     * @param items media list.
     */
    public void setMediaItems(List<MediaItem> items) {
        // Every position starts checked, so three items give the set {0, 1, 2}; entries already in
        // the set are kept.
        this.mItems = items;
        if (this.mItems != null) {
            for (int i = 0; i < this.mItems.size(); i++) {
                mCheckedPositionSet.add(i);
            }
        }
        // The adapter exists only after the view was created; notifying it makes the pager reread
        // getCount for the new list.
        if (this.mPagerAdapter != null) {
            this.mPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Get this instance's position.
     */
    public int getPosition() {
        return mPosition;
    }

    /**
     * Set this instance's position.
     */
    public void setPosition(int position) {
        // Only affects the starting page if set before onCreateView; a saved page position from a
        // previous instance takes precedence.
        this.mPosition = position;
    }

    public OnCompleteButtonClickListener getOnCompleteButtonClickListener() {
        return mOnCompleteButtonClickListener;
    }

    /**
     * While no listener is set, tapping the complete button does nothing and the fragment stays
     * open.
     */
    public void setOnOnCompleteButtonClickListener(OnCompleteButtonClickListener onFinishButtonClickListener) {
        this.mOnCompleteButtonClickListener = onFinishButtonClickListener;
    }

    @Override
    protected int getContentViewLayout() {
        return R.layout.gallery_share_layout;
    }

    @Override
    public boolean enableSwipeGesture() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtility.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not run and the complete button would never be
        // created.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: findViews supplies the checkbox and bottom bar the listeners attach to,
        // and the page-change listener must exist before initiateViews attaches it to the pager.
        LogUtility.debug(TAG, "onCreateView");
        //get root view.
        this.mRootView = super.onCreateView(inflater, container, savedInstanceState);
        //find views.
        findViews();
        //set View xxx listeners.
        setViewsOnXXXListeners();
        //initiate listeners.
        initViewPagerListener();
        //initiate views.
        initiateViews(savedInstanceState);
        return mRootView;
    }

    @Override
    public void onStart() {
        LogUtility.debug(TAG, "onStart");
        super.onStart();
        //initiate action bar.
        initiateActionBar();
    }

    @Override
    public void onPause() {
        // Pauses a playing video on the visible page; the adapter's cache returns null if that
        // page view is not live.
        if (mViewPager != null) {
            int position = mViewPager.getCurrentItem();
            if (null != mPagerAdapter) {
                ComplexImageView imageView = mPagerAdapter.getViewAtPosition(position);
                if (imageView != null) {
                    VideoView videoView = (VideoView) imageView.findViewById(R.id.fl_video_view);
                    if (null != videoView && videoView.isPlaying()) {
                        videoView.pause();
                    }
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        if (null != mPagerAdapter) {
            // Drops the cached page views so the adapter stops referring to them after detach.
            mPagerAdapter.removeAllKey();
        }
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtility.debug(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // Page sizes change with the new configuration, so fixLayout nudges the pager once before
        // the next draw.
        fixLayout();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LogUtility.debug(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items already in the menu, so the complete action is the only item this fragment
        // shows.
        menu.clear();
        MenuItem menuItem = menu.add(null);
        // Support menus take the compat path; native menus need API 11 for action views. Below
        // that, no action view exists, mBtnComplete stays null and updateCompleteButton does
        // nothing.
        if (menuItem instanceof SupportMenuItem) {
            SupportMenuItem supportMenuItem = (SupportMenuItem) menuItem;
            supportMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            supportMenuItem.setActionView(R.layout.complete_action_item_layout);

        } else if (Build.VERSION.SDK_INT >= 11) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setActionView(R.layout.complete_action_item_layout);
        }
        View actionView = null;
        if (menuItem instanceof SupportMenuItem) {
            SupportMenuItem supportMenuItem = (SupportMenuItem) menuItem;
            actionView = supportMenuItem.getActionView();
        } else if (Build.VERSION.SDK_INT >= 11) {
            actionView = menuItem.getActionView();
        }
        if (actionView != null) {
            mBtnComplete = (Button) actionView.findViewById(R.id.share);
            if (mBtnComplete != null) {
                mBtnComplete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the checked set and closes the fragment only when a listener is
                        // registered.
                        if (mOnCompleteButtonClickListener != null) {
                            mOnCompleteButtonClickListener.onClick(mCheckedPositionSet);
                            finishFragment();
                        }
                    }
                });
            }
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        LogUtility.debug(TAG, "onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);
        // The button is created in onCreateOptionsMenu, after the views, so its count label is
        // refreshed each time the menu is prepared.
        updateCompleteButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.debug(TAG, "onOptionsItemSelected");
        if (item != null) {
            switch (item.getItemId()) {
                // The up button closes the gallery without reporting any selection.
                case android.R.id.home:
                    finishFragment();
                    return true;
            }


        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the view pager through the ControlHandler set in findViews. INVISIBLE hides the
     * bottom bar but keeps its layout space.
     */
    private void hideControlView() {
        LogUtility.debug(TAG, "hideControlView");
        if (mBottomView != null) {
            if (!isSameActivity()) {
                FragmentActionBarUtil.hideActionBar(ImageShareGalleryFragment.this);
            }
            mBottomView.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mViewPager != null) {
            int position = mViewPager.getCurrentItem();
            // Read back in initiateViews so a recreated fragment reopens on the same page.
            outState.putInt("MEDIA_ITEM_POSITION", position);
        }
    }

    /**
     * initiate action bar.
     */
    private void initiateActionBar() {
        FragmentActionBarUtil.setActionBarDisplayShowTitleEnabled(this, true);
        FragmentActionBarUtil.setActionBarDisplayShowHomeEnabled(this, false);
        FragmentActionBarUtil.setActionBarDisplayHomeAsUpEnabled(this, true);
        FragmentActionBarUtil.setActionBarDisplayUseLogoEnabled(this, false);
        FragmentActionBarUtil.setActionBarBackgroundDrawable(this, getResources().getDrawable(R.drawable.transparent_black_bg));


    }

    private void findViews() {
        if (this.mRootView != null) {
            // The pager gets this fragment and the optional photo viewer before any adapter is
            // attached.
            this.mViewPager = (GalleryViewPager) this.mRootView.findViewById(R.id.gallery_view_pager);
            this.mViewPager.setParentFragment(this);
            if (mPhotoViewerHandler != null) {
                this.mViewPager.setPhotoViewer(this.mPhotoViewerHandler);
            }

            // Gives the pager a way to ask the fragment to hide its controls without knowing the
            // fragment's type.
            GalleryViewPager.ControlHandler handler = new GalleryViewPager.ControlHandler() {

                @Override
                public void hideControlView() {
                    ImageShareGalleryFragment.this.hideControlView();
                }
            };
            this.mViewPager.setControlHandler(handler);
            this.mBottomView = this.mRootView.findViewById(R.id.ll_bottom_view);
            this.mCBImageCheck = (CheckBox) this.mBottomView.findViewById(R.id.cb_image);
        }
    }

    private void initiateViews(Bundle savedInstanceState) {
        // The 20 is in dp; on a density of 2.0 the gap between pages is 40 pixels.
        this.mViewPager.setPageMargin((int) (20 * getResources().getDisplayMetrics().density));
        // Keeps one page on each side alive, so at most three pages, and three cache entries,
        // exist at once.
        this.mViewPager.setOffscreenPageLimit(1);
        // With no items, no adapter is attached, so the title, checkbox and video handling all
        // stay idle.
        if (this.mItems != null) {
            this.mViewPager.setOnPageChangeListener(mOnPageChangeListener);
            mPagerAdapter = new ImagePagerAdapter();
            this.mViewPager.setAdapter(mPagerAdapter);
            mLastPosition = this.mPosition;
            // A saved position overrides mPosition; a missing key yields 0.
            if (savedInstanceState != null) {
                mLastPosition = savedInstanceState.getInt("MEDIA_ITEM_POSITION", 0);
            }
            // Moving to page 0 on a pager already at 0 fires no onPageSelected, so the title and
            // checkbox are refreshed here by hand.
            if (mLastPosition == 0) {
                updateTitle();
                updateChechBoxUI();
            }
            this.mViewPager.setCurrentItem(mLastPosition);
        }
    }

    /**
     * Builds one ComplexImageView per page and caches live pages by position, so the fragment can
     * reach a page's video view to pause it.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private SparseArray<ComplexImageView> mPositionObjectSparseArray = new SparseArray<ComplexImageView>();

        /**
         * Returns null for a position that was never instantiated or has been destroyed.
         */
        public ComplexImageView getViewAtPosition(int position) {
            ComplexImageView imageView = mPositionObjectSparseArray.get(position);
            return imageView;
        }

        public void removeAllKey() {
            mPositionObjectSparseArray.clear();
        }

        @Override
        public int getCount() {
            int count = 0;
            if (mItems != null) {
                count = mItems.size();
            }
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, so identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
                // The new page fills the container, loads its media item and is cached under its
                // position until destroyItem removes it.
                ComplexImageView complexImageView = new ComplexImageView(container.getContext());
                complexImageView.setVisibility(View.VISIBLE);
                container.addView(complexImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                MediaItem mediaItem = null;
                if (mItems != null) {
                    mediaItem = mItems.get(position);
                }
                complexImageView.loadImage(mediaItem);
                mPositionObjectSparseArray.put(position, complexImageView);
                return complexImageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes both the view and its cache entry, keeping the cache limited to live pages.
            container.removeView((View) object);
            mPositionObjectSparseArray.remove(position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Tells the GalleryViewPager which page is current: the PZSImageView with id
            // page_image inside it, and the page itself when it is a ComplexImageView.
            if (container != null && object != null) {
                //获取当前页面
                ((GalleryViewPager) container).mCurrentView = (PZSImageView) ((View) object).findViewById(R.id.page_image);
                if (object instanceof ComplexImageView) {
                    ((GalleryViewPager) container).mCurrentComplexView = (ComplexImageView) object;
                }
            }
        }
    }

    private void initViewPagerListener() {
        // Built here but attached to the pager only in initiateViews, and only when items exist.
        mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Leaving a page pauses its video. The previous page may already be destroyed, in
                // which case the lookup returns null and nothing is paused.
                if (mLastPosition != position && mPagerAdapter != null) {
                    ComplexImageView imageView = mPagerAdapter.getViewAtPosition(mLastPosition);
                    if (imageView != null) {
                        VideoView videoView = (VideoView) imageView.findViewById(R.id.fl_video_view);
                        if (null != videoView && videoView.isPlaying()) {
                            videoView.pause();
                        }
                    }

                }
                // Record the new page before refreshing, so the next selection pauses the right
                // page.
                mLastPosition = position;
                updateTitle();
                updateChechBoxUI();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

    }

    /**
     * The title is 1-based: position 2 of 5 items gives "3", the Of string, and "5". With no
     * items, the title is empty.
     */
    private void updateTitle() {
        if (this.mViewPager != null) {
            int currentPosition = this.mViewPager.getCurrentItem();
            StringBuilder sbTitle = new StringBuilder();
            if (mItems != null) {
                sbTitle.append((currentPosition + 1));
                sbTitle.append(" ");
                sbTitle.append(getString(R.string.Of));
                sbTitle.append(" ");
                sbTitle.append(this.mItems.size());
            }
            FragmentActionBarUtil.setActionBarTitle(this, sbTitle);

        }
    }

    /**
     * setChecked notifies the checked-change listener only when the state actually changes. That
     * listener then re-applies the same position to the set, leaving it unchanged, and refreshes
     * the button label.
     */
    private void updateChechBoxUI() {
        if (this.mViewPager != null) {

            int currentPosition = mViewPager.getCurrentItem();
            if (mCBImageCheck != null) {
                if (mCheckedPositionSet.contains(currentPosition)) {
                    mCBImageCheck.setChecked(true);
                } else {
                    mCBImageCheck.setChecked(false);
                }
            }
        }
    }

    private void setViewsOnXXXListeners() {
        if (mCBImageCheck != null) {
            // Adds or removes the current page's position from the shared set, then updates the
            // count on the complete button.
            mCBImageCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mViewPager != null) {
                        int currentPosition = mViewPager.getCurrentItem();
                        if (currentPosition >= 0) {
                            if (isChecked) {
                                mCheckedPositionSet.add(currentPosition);
                            } else {
                                mCheckedPositionSet.remove(currentPosition);
                            }
                            updateCompleteButton();
                        }
                    }

                }
            });
        }
        if (this.mBottomView != null) {
            // A tap anywhere on the bottom bar toggles the checkbox, which then runs the listener
            // above.
            this.mBottomView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCBImageCheck != null) {
                        if (mCBImageCheck.isChecked()) {
                            mCBImageCheck.setChecked(false);
                        } else {
                            mCBImageCheck.setChecked(true);
                        }
                    }

                }
            });
        }

    }

    /**
     * The label is the done string followed by the count in parentheses; three checked items give
     * the done text then "(3)".
     */
    private void updateCompleteButton() {
        if (this.mBtnComplete != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.common_done));
            sb.append("(");
            sb.append(this.mCheckedPositionSet.size());
            sb.append(")");
            mBtnComplete.setText(sb);
        }
    }

    @SuppressLint("NewApi")
    private void fixLayout() {
        if (mViewPager != null) {
            ViewTreeObserver obs = mViewPager.getViewTreeObserver();
            obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    mViewPager.beginFakeDrag();
                    if (mViewPager.isFakeDragging()) {
                        mViewPager.fakeDragBy(1f);
                        mViewPager.endFakeDrag();
                    }
                    mViewPager.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            });
        }
    }

    /**
     * Receives the live set of checked positions just before the fragment finishes.
     */
    public interface OnCompleteButtonClickListener {
        public void onClick(Set<Integer> checkIndexSet);
    }

    public GalleryViewPager.IPhotoViewer getPhotoViewerHandler() {
        return mPhotoViewerHandler;
    }

    /**
     * Must be called before onCreateView to take effect.
     */
    public void setPhotoViewerHandler(GalleryViewPager.IPhotoViewer mPhotoViewerHandler) {
        this.mPhotoViewerHandler = mPhotoViewerHandler;
    }

    public boolean isSameActivity() {
        return mSameActivity;
    }

    /**
     * Read each time the controls are hidden, so it can change at any time.
     */
    public void setSameActivity(boolean mSameActivity) {
        this.mSameActivity = mSameActivity;
    }
}
