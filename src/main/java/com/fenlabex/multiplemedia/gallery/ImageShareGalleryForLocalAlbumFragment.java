/*
 * Shows a list of media items as full-screen swipeable pages, lets the user tick items with a
 * checkbox in a bottom bar, and confirms the choice with a "done (N)" action-bar button. The host
 * sets the items, the start position and the listener before the view is created, because
 * initiateViews builds the adapter only when mItems is non-null. A page change goes through
 * mOnPageChangeListener, which pauses video on the page being left and refreshes the title and
 * checkbox. A checkbox change writes the select state into the MediaItem, notifies the listener's
 * onSelect and refreshes the button count. The adapter keeps a position-to-view map, which onPause
 * and onPageSelected use to reach a page's VideoView.
 */
package com.fenlabex.multiplemedia.gallery;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

import java.util.ArrayList;
import java.util.List;

public class ImageShareGalleryForLocalAlbumFragment extends BaseFragment implements GalleryViewPager.IPhotoViewer {
	private static final String TAG = ImageShareGalleryForLocalAlbumFragment.class.getSimpleName();
	private List<MediaItem> mItems;
	/**
	 * Start page requested by the host; stays -1 until setPosition is called.
	 */
	private int mPosition = -1;
	private View mRootView;
	private Button mBtnComplete;
	private GalleryViewPager mViewPager;
	ImagePagerAdapter mPagerAdapter;
	/**
	 * Index of the page selected last, used to find the page whose video must pause when another
	 * page is selected.
	 */
	private int mLastPosition;
	private View mBottomView;
	private CheckBox mCBImageCheck;
	private OnCompleteButtonClickListener mOnCompleteButtonClickListener;
	private ViewPager.OnPageChangeListener mOnPageChangeListener;
	/**
	 * Black page background whose alpha is set in onCreateView; handed to the pager through
	 * getBackgDrawable.
	 */
	private ColorDrawable backgroundDrawable = new ColorDrawable(Color.BLACK);
	private ArrayList<GalleryViewPager.PlaceItemObject> mObjList = null;
	
	
	
	/**
	 * Maps a media item's unique id to a place object in getItemObjectFromList; while it is null,
	 * every lookup returns null.
	 */
	private GalleryViewPager.IItemObjectHandler mItemObjectHander = null; 
	
	public List<MediaItem> getMediaItems() {
		return mItems;
	}

	/**
	 * The list is kept by reference and select states are written into its items; an existing
	 * adapter is told to refresh so getCount sees the new size.
	 */
	public void setMediaItems(List<MediaItem> items) {
		mItems = items;	
		if(mPagerAdapter != null) {
			mPagerAdapter.notifyDataSetChanged();
		}
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		this.mPosition = position;
	}

	public OnCompleteButtonClickListener getOnCompleteButtonClickListener() {
		return mOnCompleteButtonClickListener;
	}

	/**
	 * The listener's onClick runs when done is tapped, before the fragment finishes; onSelect runs
	 * whenever the checkbox flips an item's state.
	 */
	public void setOnOnCompleteButtonClickListener(OnCompleteButtonClickListener onFinishButtonClickListener) {
		this.mOnCompleteButtonClickListener = onFinishButtonClickListener;
	}
	
	public void setItemList(ArrayList<GalleryViewPager.PlaceItemObject> list) {
		this.mObjList = list;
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
		
		// Needed so that onCreateOptionsMenu is called and the done button gets added.
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtility.debug(TAG, "onCreateView");
		mRootView = super.onCreateView(inflater, container, savedInstanceState);
		
		// 254 of 255, so the background is very nearly opaque.
		backgroundDrawable.setAlpha(254);
		mRootView.setBackgroundDrawable(backgroundDrawable);
		
		// Order matters: findViews fills the view fields the next steps use, and the listener must
		// exist before initiateViews installs it on the pager.
		findViews();
		setViewsOnXXXListeners();
		initViewPagerListener();
		initiateViews(savedInstanceState);
		return mRootView;
	}

	@Override
	public void onStart() {
		LogUtility.debug(TAG, "onStart");
		super.onStart();
		initiateActionBar();
	}

	@Override
	public void onPause() {
		// Pauses any video playing on the visible page; getViewAtPosition returns null for a page
		// the adapter has not instantiated.
		if(mViewPager != null) {
			int position = mViewPager.getCurrentItem();
			if(mPagerAdapter != null) {
				ComplexImageView complexImageView = mPagerAdapter.getViewAtPosition(position);
				if(complexImageView != null) {
					VideoView videoView = (VideoView) complexImageView.findViewById(R.id.fl_video_view);
					if(videoView!=null && videoView.isPlaying()) {
						videoView.pause();
					}
				}
			}
			
		}
		
		super.onPause();
	}

	@Override
	public void onDetach() {
		
		if(mPagerAdapter != null) {
			// Empties the position map so it no longer holds page views after detach.
			mPagerAdapter.removeAllKey();
		}

		super.onDetach();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogUtility.debug(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		fixLayout();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		LogUtility.debug(TAG, "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
		
		// Removes items added by others, leaving the single untitled done item.
		menu.clear();
		MenuItem itemFinish = menu.add(null);
		// support ActionBar
		if (itemFinish instanceof SupportMenuItem) {
			SupportMenuItem supportItem = (SupportMenuItem) itemFinish;
			supportItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			supportItem.setActionView(R.layout.complete_action_item_layout);
		} 
		// Android 3.0+ ActionBar
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			itemFinish.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			itemFinish.setActionView(R.layout.complete_action_item_layout);
		} 
		View actionView = null;
	    if (itemFinish instanceof SupportMenuItem) {
	        SupportMenuItem supportMenuItem = (SupportMenuItem) itemFinish;
	        actionView = supportMenuItem.getActionView();
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        actionView = itemFinish.getActionView();
	    }
	    
	    if(actionView != null) {
			mBtnComplete = (Button) actionView.findViewById(R.id.share);
	    	
	    	if(mBtnComplete != null) {
	    		mBtnComplete.setOnClickListener(new View.OnClickListener(){

	    			@Override
	    			public void onClick(View v) {
	    				// The done tap does nothing without a listener; with one, the listener
	    				// runs first and the fragment then closes.
	    				if(mOnCompleteButtonClickListener != null) {
	    					mOnCompleteButtonClickListener.onClick();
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
		// Recomputes the selected count each time the menu is prepared.
		updateCompleteButton();
		
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LogUtility.debug(TAG, "onOptionsItemSelected");
		if(item != null) {
	        switch (item.getItemId()) {
	            case android.R.id.home:
	                finishFragment();
	                return true;
	        }
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mViewPager != null) {
            int position = mViewPager.getCurrentItem();
            // Read back by initiateViews so the same page is shown after the fragment is
            // recreated.
            outState.putInt("MEDIA_ITEM_POSITION", position);
        }
	}
	
	private void initiateActionBar() {
		FragmentActionBarUtil.setActionBarDisplayShowTitleEnabled(this, true);
		FragmentActionBarUtil.setActionBarDisplayShowHomeEnabled(this, false);
		FragmentActionBarUtil.setActionBarDisplayHomeAsUpEnabled(this, true);
		FragmentActionBarUtil.setActionBarDisplayUseLogoEnabled(this, false);
		
		FragmentActionBarUtil.setActionBarBackgroundDrawable(this, getResources().getDrawable(R.drawable.transparent_black_bg));
	}

	private void hideControlView() {
        LogUtility.debug(TAG, "hideControlView");
        if (mBottomView != null && mBottomView.getVisibility() == View.VISIBLE) {
        	// INVISIBLE keeps the bar's layout space, so pages do not resize.
        	mBottomView.setVisibility(View.INVISIBLE);
        }
    }
	
	private void findViews() {
		if (mRootView != null) {
			mViewPager = (GalleryViewPager) mRootView.findViewById(R.id.gallery_view_pager);
			// The fragment serves as the pager's parent and its IPhotoViewer, which supplies the
			// background, place objects and rotation flags.
			mViewPager.setParentFragment(this);
			mViewPager.setPhotoViewer(this);
			GalleryViewPager.ControlHandler controlHandler = new GalleryViewPager.ControlHandler() {
                
                @Override
                public void hideControlView() {
                    ImageShareGalleryForLocalAlbumFragment.this.hideControlView();
                }
            };
            
            mViewPager.setControlHandler(controlHandler);
            
			mBottomView = mRootView.findViewById(R.id.ll_bottom_view);
			mCBImageCheck = (CheckBox) mBottomView.findViewById(R.id.cb_image);
		}
		
	}
	
	private void initiateViews(Bundle savedInstanceState) {
		float density = getResources().getDisplayMetrics().density;
		// Gap between pages is 20 dp; at density 2.0 that is 40 px.
		mViewPager.setPageMargin((int) (20 * density));
		// Keeps one neighbour on each side alive, so the adapter map usually holds the current
		// page and its neighbours.
		mViewPager.setOffscreenPageLimit(1);
		if(mItems != null) {
			mViewPager.setOnPageChangeListener(mOnPageChangeListener);
			mPagerAdapter = new ImagePagerAdapter();
			mViewPager.setAdapter(mPagerAdapter);
			
			// A saved position overrides the host's start position.
			mLastPosition = mPosition;
			if(savedInstanceState != null) {
			    mLastPosition = savedInstanceState.getInt("MEDIA_ITEM_POSITION", 0);
			}
			
			// ViewPager reports a selection only when the index changes, so starting on page 0
			// fires no onPageSelected; title and checkbox are refreshed directly instead.
			if(mLastPosition == 0) {
				updateTitle();
				updateChechBoxUI();
			}
			mViewPager.setCurrentItem(mLastPosition);
			
			
		}
		
	}
	
	private void setViewsOnXXXListeners() {
		if(mCBImageCheck != null) {
			mCBImageCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if(mViewPager != null) {
						int index = mViewPager.getCurrentItem();
						MediaItem item = mItems.get(index);
						if(index >= 0) {
							// updateChechBoxUI calls setChecked with the item's own state, so that
							// path leaves isChecked equal to the stored state and skips onSelect;
							// only a user toggle gets through here.
							if(item.getSelectState() != isChecked) {
								if(mOnCompleteButtonClickListener != null) {
									// Called before the item is updated, so the listener still
									// sees the old state.
									mOnCompleteButtonClickListener.onSelect(index);
								}
								
								item.setSelectState(isChecked);
							}
							updateCompleteButton();
						}
					}
				}
			});
		}
		if(mBottomView != null) {
			// Tapping anywhere on the bar toggles the checkbox, which then goes through the
			// checked-change listener above.
			mBottomView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mCBImageCheck != null) {
						if(mCBImageCheck.isChecked()) {
							mCBImageCheck.setChecked(false);
						}else {
							mCBImageCheck.setChecked(true);
						}
					}
				}
			});
		}
	}
	
	private void initViewPagerListener() {
		mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
				
			}

			@Override
			public void onPageSelected(int position) {
				// mLastPosition still holds the page being left here; it is overwritten only after
				// that page's video is paused.
				if(mLastPosition != position) {
					if(mPagerAdapter != null) {
						ComplexImageView complexImageView = mPagerAdapter.getViewAtPosition(mLastPosition);
						if(complexImageView != null) {
							VideoView videoView = (VideoView) complexImageView.findViewById(R.id.fl_video_view);
							if(videoView!=null && videoView.isPlaying()) {
								videoView.pause();
							}
						}
					}
				}
				mLastPosition = position;
				updateTitle();
				updateChechBoxUI();
				
			}
		};
	}
	
	private void updateTitle() {
		if(mViewPager != null) {
			int index = mViewPager.getCurrentItem();
			StringBuilder sbTitle = new StringBuilder();
			if(mItems != null) {
				// Shows a one-based index: page 2 of 10 items gives "3", a space, the Of string, a
				// space and "10". If mItems is null, the title is empty.
				sbTitle.append(index + 1);
				sbTitle.append(" ");
				sbTitle.append(getString(R.string.Of));
				sbTitle.append(" ");
				sbTitle.append(mItems.size());
			}
			
			FragmentActionBarUtil.setActionBarTitle(this, sbTitle);
		}
	}
	
	private void updateChechBoxUI() {
		if(mViewPager != null) {
			int index = mViewPager.getCurrentItem();
			if(mCBImageCheck != null) {
				MediaItem item = mItems.get(index);
				// Mirrors the current item's stored state; this triggers the checked-change
				// listener only when the box actually changes.
				mCBImageCheck.setChecked(item.getSelectState());
			}
		}
	}
	
	private void updateCompleteButton() {
		if(mBtnComplete != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.common_done));
			sb.append( "(");
			int selectItemCount = 0;
			// Counts across all items on each call; with two items selected the button reads the
			// done text followed by "(2)".
			for(MediaItem item : mItems) {
				if(item.getSelectState()) {
					selectItemCount++;
				}
			}
			sb.append(selectItemCount);
			sb.append(")");
			mBtnComplete.setText(sb);
		}
	}
	
	private void fixLayout() {
		if(mViewPager != null) {
			ViewTreeObserver obs1 = mViewPager.getViewTreeObserver();
			// Runs once, before the next draw after a configuration change, and performs a
			// one-pixel fake drag so the pager repositions its pages for the new size.
			obs1.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			    
			    @Override
			    public boolean onPreDraw() {
			        mViewPager.beginFakeDrag();

			        if (mViewPager.isFakeDragging()) {
			            mViewPager.fakeDragBy(1f);
			            mViewPager.endFakeDrag();
			        }

			        // Removed at once so that the nudge happens only once.
			        mViewPager.getViewTreeObserver().removeOnPreDrawListener(this);
			        // Returning false cancels this drawing pass; the next pass draws the adjusted
			        // pager.
			        return false;
			    }
			});
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {
		/**
		 * Position to live page view, filled in instantiateItem and emptied in destroyItem, so any
		 * instantiated page's VideoView can be reached.
		 */
		private SparseArray<ComplexImageView> mPositionObjectSparseArray = new SparseArray<ComplexImageView>();
		
		public ComplexImageView getViewAtPosition(int position) {
		    ComplexImageView complexImageView = mPositionObjectSparseArray.get(position);
			return complexImageView;
		}
		
		public void removeAllKey() {
			// walk backwards so removals do not shift the entries still to visit
			for(int i = mPositionObjectSparseArray.size() - 1; i >= 0; i--) {
				mPositionObjectSparseArray.remove(mPositionObjectSparseArray.keyAt(i));
			}
		}

		@Override
		public int getCount() {
			return mItems != null ? mItems.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity is the match.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {


			ComplexImageView complexImageView = new ComplexImageView(container.getContext());
			complexImageView.setVisibility(View.VISIBLE);
			// -1 is MATCH_PARENT, so the page fills the pager in both directions.
			container.addView(complexImageView, -1, -1);
			
			
			MediaItem mediaItem = null;
			if(mItems != null) {
				mediaItem = mItems.get(position);
			}
			complexImageView.loadImage(mediaItem);
			// Registers the page so getViewAtPosition can find it until destroyItem removes it.
			mPositionObjectSparseArray.put(position, complexImageView);
			return complexImageView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			
			mPositionObjectSparseArray.remove(position);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			
			// Stores the current page's PZSImageView and ComplexImageView in the pager's fields,
			// so the pager acts on the page now in front.
			if(container != null && object != null) {
				((GalleryViewPager) container).mCurrentView = (PZSImageView) ((View) object).findViewById(R.id.page_image);
				if (object instanceof ComplexImageView)	{
					((GalleryViewPager) container).mCurrentComplexView = ((ComplexImageView) object);
				}
			}
		}
	}

	/**
	 * Host callback for the done tap and for each selection change by index.
	 */
	public static interface OnCompleteButtonClickListener {
		public void onClick();
		public void onSelect(int index);
	}

	@Override
	public ColorDrawable getBackgDrawable() {
		return backgroundDrawable;
	}

	@Override
	public GalleryViewPager.PlaceItemObject getItemObjectFromList(int currIndex) {
		GalleryViewPager.PlaceItemObject returnObj = null;
		if(null != mItemObjectHander) {
			if(currIndex >= 0 && currIndex < mItems.size()) {
				MediaItem mItem = mItems.get(currIndex);
				String tClientId = mItem.getUniqueId();
				returnObj = mItemObjectHander.getItemObjectFromList(tClientId);
			}
		}
		
		return returnObj;
	}

	@Override
	public boolean needHideActionBarWhenDrag() {
		return false;
	}

	@Override
	public int getLastRotation() {
		// Always reports rotation 0 to the pager.
		return 0;
	}

	@Override
	public boolean needCheckRotation() {
		return true;
	}
	
	/**
	 * Must be set for getItemObjectFromList to return anything other than null.
	 */
	public void setItemObjectHandler(GalleryViewPager.IItemObjectHandler handler) {
		this.mItemObjectHander = handler;
	}

}
