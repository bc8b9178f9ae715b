/*
 * Shows a swipeable pager of MediaItem pages, with an action bar title of the form "N of M" and a
 * bottom bar holding the owner's name, sent time, share button and delete button. The host must
 * call setDataAndInitPosition before the view is created, because onCreateView builds the adapter
 * from mDataList and mInitPosition. Page changes, menu picks and broadcasts all lead into
 * updateInfoUI, which refreshes the title, the menu group and the bottom bar from the current
 * pager item. The action bar and bottom bar hide five seconds after showControlView through a
 * weak-reference handler message, and most user actions push that deadline back.
 */
package com.fenlabex.multiplemedia.gallery;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.multiplemedia.mediaitem.MediaItem;
import com.fenlabex.multiplemedia.util.ConstantsUtility;
import com.fenlabex.multiplemedia.util.CopyAsyncTask;
import com.fenlabex.multiplemedia.util.FragmentActionBarUtil;
import com.fenlabex.multiplemedia.util.WeakReferenceHandler;
import com.fenlabex.multiplemedia.view.GalleryViewPager;
import com.fenlabex.multiplemedia.view.ImagePagerAdapter;
import com.fenlabex.multiplemedia.view.VideoView;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.videoalbum.service.VideoAlbumManager;
import com.fenlabex.videoalbum.service.VideoHttpProxyServer;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.FragmentStackActivity;
import com.fenlabex.view.fragment.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import net.frakbot.imageviewex.ImageViewNext;

/**
 * A Fragment which can display media items in gallery.
 * 
 * 用于Gallery展示多媒体多个MediaItem的Fragment. （即：可将多个MediaItem放入Gallery中，看完一个可以切换到下一个）。
 *
 */
public class ImageGalleryFragment extends BaseFragment
{
	private static final String TAG = "ImageGalleryFragment";

	/**
	 * 动画正向（View从上方出现，往下移动）
	 */
	public static final int ANIMATION_DIRECTION_FROM_ABOVE = -1;
	/**
	 * 动画正向（View从下方出现，往上移动）
	 */
	public static final int ANIMATION_DIRECTION_FROM_BELOW = -2;
	/**
	 * 动画负向（View往上消失，往上移动）
	 */
	public static final int ANIMATION_DIRECTION_TO_ABOVE = 1;
	/**
	 * 动画负向（View往下消失，往下移动）
	 */
	public static final int ANIMATION_DIRECTION_TO_BELOW = 2;

	/**
	 * ActionBar ActionView的Menu分组ID
	 */
	public static final int ACTIONBAR_ACTIONVIEW_GROUP_GALLERY_MENU = 0;

	/**
	 * Read only in onCreateOptionsMenu and updateOptionsMenu, so a change made after the menu is
	 * built takes effect at the next updateInfoUI or menu rebuild.
	 */
	private boolean mIsGalleryMenuVisible = true;
	/**
	 * Applied to mImageViewDelete by initiateDeleteViewVisibility. The hidden state uses
	 * INVISIBLE, so the button still keeps its layout space.
	 */
	private boolean mDeleteViewVisible = true;
	/**
	 * Menu from the last onCreateOptionsMenu. It is null until then, and while it is null
	 * updateOptionsMenu does nothing.
	 */
	private Menu mMenu;

	/**
	 * Handed to the adapter and to the album fragment. Pager positions index straight into it, so
	 * it must be set before onCreateView.
	 */
	private ArrayList<MediaItem> mDataList;
	/**
	 * When true, the gallery menu group is shown for every item, and its popup offers the
	 * all-media album entry.
	 */
	private boolean mIsShowAllMediaEnabled;
	/**
	 * Page to open on. It is overwritten by the saved MEDIA_ITEM_POSITION when the view is
	 * recreated.
	 */
	private int mInitPosition;
	private GalleryViewPager mViewPager;
	private ImagePagerAdapter mPagerAdapter;
	private View mBottomView;
	private TextView mTextViewOwnerName;
	private TextView mTextViewSentTime;
	private ImageView mImageViewShare;
	private ImageView mImageViewDelete;
	/**
	 * When true, hiding the controls leaves the action bar showing and hides only the bottom bar.
	 */
	private boolean mSameActivity = false;
	/**
	 * Passed to the pager only in findViews, so it must be set before onCreateView to have any
	 * effect.
	 */
	private GalleryViewPager.IPhotoViewer mPhotoViewerHandler = null;
	/**
	 * Performs deletes for the delete button. When it is null, a tap on delete only extends the
	 * hide timer.
	 */
	private ImageGalleryOperater mOperator;

	/**
	 * 设置该Fragment的<b>顶部的菜单选项GalleryMenu</b>是否可见
	 */
	public void setGalleryMenuVisible(boolean isGalleryMenuVisible)
	{
		// Only stored here. The action bar group is not refreshed until the next updateOptionsMenu
		// or menu rebuild.
		mIsGalleryMenuVisible = isGalleryMenuVisible;
	}

	/**
	 * ImageView（删除图片或视频）是否可见
	 * 
	 * @return
	 */
	public boolean isDeleteViewVisible()
	{
		return mDeleteViewVisible;
	}

	/**
	 * 设置ImageView（删除图片或视频）可见或者不可见
	 * 
	 * @param imageViewDeleteVisible
	 *            是否可见
	 */
	public void setDeleteViewVisible(boolean imageViewDeleteVisible)
	{
		mDeleteViewVisible = imageViewDeleteVisible;
		// Takes effect at once if the view exists. Before onCreateView the null check skips it,
		// and initiateViews applies the stored value later.
		initiateDeleteViewVisibility();
	}

	/**
	 * 是否允许显示所有的媒体（相册视图）
	 * 
	 * @return
	 */
	public boolean isIsShowAllMediaEnabled()
	{
		return mIsShowAllMediaEnabled;
	}

	public void setShowAllMediaEnabled(boolean isShowAllMediaEnabled)
	{
		// Only stored here. It affects the menu from the next updateOptionsMenu call or the next
		// popup build.
		mIsShowAllMediaEnabled = isShowAllMediaEnabled;
	}

	@Override
	protected int getContentViewLayout()
	{
		return R.layout.gallery_layout;
	}

	@Override
	public boolean enableSwipeGesture()
	{
		// Turns off the swipe gesture offered by BaseFragment for this screen.
		return false;
	}

	private void initiateActionBar()
	{
		// Shows the title and the up arrow, hides the home icon and logo, and draws the bar over
		// the transparent_black_bg drawable.
		FragmentActionBarUtil.setActionBarDisplayShowTitleEnabled(this, true);
		FragmentActionBarUtil.setActionBarDisplayShowHomeEnabled(this, false);
		FragmentActionBarUtil.setActionBarDisplayHomeAsUpEnabled(this, true);
		FragmentActionBarUtil.setActionBarDisplayUseLogoEnabled(this, false);

		FragmentActionBarUtil.setActionBarBackgroundDrawable(this, getResources().getDrawable(R.drawable.transparent_black_bg));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Marks video playback as active for the fragment's whole life. onDestroy clears the flag
		// again.
		VideoAlbumManager.getInstance().setIsPlayingVideo(true);
		// Must call this method to update the ActionBar menu config
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		// findViews must run before initiateViews, which uses mViewPager without a null check.
		findViews(rootView);

		// 初始化pager
		initViewPagerListener();

		// A recreated view reopens on the page saved in onSaveInstanceState rather than the one
		// given to setDataAndInitPosition.
		if (savedInstanceState != null)
		{
			mInitPosition = savedInstanceState.getInt("MEDIA_ITEM_POSITION", 0);
		}

		// Attaches mOnPageChangeListener, so it must run after initViewPagerListener.
		initiateViews();

		setViewsOnXXXListeners();

		// Registers for the control-view broadcasts and VideoAlbumDataList, all handled by
		// mUIBroadcastCenterReceiver.
		addUpdateViewReceiver(mUIBroadcastCenterReceiver);

		return rootView;
	}

	public void setDataAndInitPosition(ArrayList<MediaItem> dataList, int position)
	{
		// The list is stored by reference and is read again each time the current position is
		// resolved to an item.
		this.mDataList = dataList;
		this.mInitPosition = position;
	}

	public void setOperator(ImageGalleryOperater operator)
	{
		this.mOperator = operator;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The action bar styling is applied again on every resume.
		initiateActionBar();

		if (parentActivity instanceof FragmentStackActivity)
		{
			((FragmentStackActivity) parentActivity).showActionBar();

			((FragmentStackActivity) parentActivity).updateActionBar();
		}

		Activity activity = getActivity();
		if (activity != null)
		{
			// Lets the sensor rotate the gallery. Both onDestroy and onSaveInstanceState hand
			// orientation back to Utils.setActivityOrientation.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		// Shows the bars on each resume and starts the five-second auto-hide timer.
		showControlView();
	}

	@Override
	public void onDestroy()
	{
		// restore the activity's screen orientation
		Utils.setActivityOrientation(getActivity());

		// Pairs with the setIsPlayingVideo(true) call in onCreate.
		VideoAlbumManager.getInstance().setIsPlayingVideo(false);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (mViewPager != null)
		{
			// Saved only when the pager exists. Otherwise a recreated view falls back to page 0
			// through the getInt default.
			int position = mViewPager.getCurrentItem();
			outState.putInt("MEDIA_ITEM_POSITION", position);
		}

		// Orientation is also restored here, so it is reset even when the fragment is saved
		// without being destroyed.
		Utils.setActivityOrientation(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Kept so that updateOptionsMenu can toggle the gallery group later.
		mMenu = menu;

		// Removes every item already in the menu, so when the gallery menu is hidden the action
		// bar shows no options at all.
		menu.clear();

		if (this.mIsGalleryMenuVisible)
		{
			inflater.inflate(R.menu.gallery_menu, menu);

			// Needs mMenu, which is why it runs after the assignment above.
			updateOptionsMenu();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		/*
		 * fake a small drag before the next draw so the pager re-lays out its
		 * pages after the configuration change.
		 */
		fixLayout();
	}

	private void fixLayout()
	{
		if (mViewPager != null)
		{
			// Runs once before the next draw, when the pager already has its new size.
			ViewTreeObserver obs = mViewPager.getViewTreeObserver();
			obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
			{

				@Override
				public boolean onPreDraw()
				{
					// A one-pixel fake drag makes ViewPager recompute page offsets for the new
					// width. It continues only if beginFakeDrag succeeded, which it does not while
					// a real drag is in progress.
					mViewPager.beginFakeDrag();
					if (mViewPager.isFakeDragging())
					{
						mViewPager.fakeDragBy(1);
						mViewPager.endFakeDrag();
					}
					// The listener is one-shot and removes itself. Returning false cancels this
					// one frame, so the frame is drawn again with the corrected layout.
					mViewPager.getViewTreeObserver().removeOnPreDrawListener(this);
					return false;
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			// app icon in ActionBar clicked; go home
			case android.R.id.home:
				finishFragment();
				break;

			case R.id.gallery_menu:
				delayHideControlView();
				// The popup anchors to the view the activity holds under the menu item's id. If
				// that lookup gives null, showGalleryPopupMenu only logs.
				showGalleryPopupMenu(getActivity().findViewById(R.id.gallery_menu));
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * 是否显示GalleryMenu
	 * 
	 * @return
	 */
	private boolean isShowGalleryPopupMenu()
	{
		boolean isShowGalleryPopupMenu = false;

		// Show all media is first condition
		if (!isShowGalleryPopupMenu)
		{
			isShowGalleryPopupMenu |= mIsShowAllMediaEnabled;
		}

		// Show save to album
		if (!isShowGalleryPopupMenu)
		{
			MediaItem mediaItem = getCurrentItem();
			if (mediaItem != null)
			{
				final String strMimeType = mediaItem.getMimeType();
				// Collapses the exact MIME type to the wildcard form that is compared below.
				final String strMimeTypeAll = ConstantsUtility.getMimeTypeAll(strMimeType);
				if ("image/*".equals(strMimeTypeAll))
				{
					isShowGalleryPopupMenu = true;
				}
				else if ("video/*".equals(strMimeTypeAll))
				{
					String strUrl = mediaItem.getRealUrlBySource();
					if (strUrl != null)
					{
						strUrl = strUrl.trim().toLowerCase(Locale.getDefault());
					}
					if (strUrl != null && !strUrl.startsWith("/") && strUrl.startsWith("file://"))
					{
					}
				}
			}
		}

		return isShowGalleryPopupMenu;
	}

	private void showGalleryPopupMenu(View view)
	{
		if (view != null)
		{
			// Built fresh on each tap from the current item, so its entries match the page being
			// shown.
			PopupMenu popupMenu = new PopupMenu(view.getContext(), view);

			if (mIsShowAllMediaEnabled)
			{
				// A text-only entry with no id. Its click listener does all the work.
				MenuItem menuItem = popupMenu.getMenu().add(R.string.ShowAllMedia);
				menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					private static final String ImageAlbumFragment_TAG = "ImageAlbumFragment";

					public boolean onMenuItemClick(MenuItem item)
					{
						// 显示所有媒体的相册
						FragmentManager fm = getFragmentManager();
						if (fm != null)
						{
							// Cancels the pending auto-hide so it does not fire while the album
							// replaces this fragment.
							mHandler.removeMessages(MyWeakReferenceHandler.MSG_WHAT_HIDE_CONTROL_VIEW);
							ImageAlbumFragment imageAlbumFragment = new ImageAlbumFragment();
							// The album gets the same list, so a tapped position maps directly to
							// a pager index.
							imageAlbumFragment.setDataList(mDataList);
							imageAlbumFragment.setAdapterViewOnClickCallback(new ImageAlbumFragment.MediaitemViewOnClickCallback()
							{
								@Override
								public void onClick(View view, final int position)
								{
									FragmentManager fm = getFragmentManager();
									if (fm != null)
									{
										// popBackStack is asynchronous, so the page change is
										// posted 10 ms later through mHandler instead of being
										// applied at once.
										fm.popBackStack();
									}
									mHandler.postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											if (mViewPager != null)
											{
												mViewPager.setCurrentItem(position);
											}
										}

									}, 10);
								}

							});

							FragmentTransaction ft = fm.beginTransaction();
							ft.addToBackStack(null);
							// Replaces the fragment in this fragment's own container (getId()).
							// The back-stack entry lets Back return to the gallery.
							ft.replace(getId(), imageAlbumFragment, ImageAlbumFragment_TAG);

							ft.commit();
						}
						return true;
					}
				});
			}

			// Show save to album
			final MediaItem mediaItem = getCurrentItem();
			if (mediaItem != null)
			{
				final String strMimeType = mediaItem.getMimeType();
				final String strMimeTypeAll = ConstantsUtility.getMimeTypeAll(strMimeType);
				if ("image/*".equals(strMimeTypeAll))
				{
					MenuItem menuItem = popupMenu.getMenu().add(R.string.SaveToAlbum);
					menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(MenuItem item)
						{
							delayHideControlView();
							// The copy runs in the background through CopyAsyncTask.
							saveMediaItem(mediaItem);
							return true;
						}
					});
				}
			}

			popupMenu.show();
		}
		else
		{
			LogUtility.debug(TAG, "showGalleryPopupMenu. view = null");
		}
	}

	private void findViews(View rootView)
	{
		mViewPager = (GalleryViewPager) rootView.findViewById(R.id.gallery_view_pager);
		if (mPhotoViewerHandler != null)
		{
			mViewPager.setPhotoViewer(mPhotoViewerHandler);
		}

		mViewPager.setParentFragment(this);
		// Lets the pager hide the bars without animation by calling the boolean overload directly,
		// which skips the animated path.
		GalleryViewPager.ControlHandler handler = new GalleryViewPager.ControlHandler()
		{
			@Override
			public void hideControlView()
			{
				ImageGalleryFragment.this.hideControlView(false);
			}
		};
		mViewPager.setControlHandler(handler);

		// The share, owner, time and delete widgets are all looked up inside mBottomView, so the
		// layout must nest them there.
		mBottomView = rootView.findViewById(R.id.ll_bottom_view);
		mImageViewShare = (ImageView) mBottomView.findViewById(R.id.iv_share);
		mTextViewOwnerName = (TextView) mBottomView.findViewById(R.id.tv_owner_name);
		mTextViewSentTime = (TextView) mBottomView.findViewById(R.id.tv_sent_time);
		mImageViewDelete = (ImageView) mBottomView.findViewById(R.id.iv_delete);

	}

	public boolean isSameActivity()
	{
		return mSameActivity;
	}

	public void setSameActivity(boolean mSameActivity)
	{
		this.mSameActivity = mSameActivity;
	}

	/**
	 * Created in initViewPagerListener, before initiateViews attaches it.
	 */
	private ViewPager.OnPageChangeListener mOnPageChangeListener;

	private void initViewPagerListener()
	{
		mOnPageChangeListener = new ViewPager.OnPageChangeListener()
		{
			public void onPageSelected(int position)
			{
				LogUtility.debug(TAG, "onPageSelected. position = " + position);
				// Relies on each adapter position matching the same index in mDataList.
				MediaItem item = mDataList.get(position);

				// pause other video view's player and update share button
				int count = mViewPager.getChildCount();
				// Offscreen pages are pager children too. Each child whose tag is not the selected
				// item has its VideoView paused, so only the shown page can keep playing.
				for (int i = 0; i < count; i++)
				{
					View child = mViewPager.getChildAt(i);
					if (item.equals(child.getTag()))
					{

					}
					else
					{
						VideoView videoView = (VideoView) child.findViewById(R.id.fl_video_view);
						if (videoView != null)
						{
							if (videoView.isPlaying())
							{
								videoView.pause();
							}
						}
					}
				}

				// Share clickability is set here, and again by updateBottomView through
				// updateInfoUI below.
				boolean clickable = isMediaItemShareable(item);
				if (mImageViewShare != null)
				{
					mImageViewShare.setClickable(clickable);
				}

				// Reschedules the auto-hide only if one is pending, so swiping while the bars are
				// hidden leaves them hidden.
				delayHideControlView();

				updateInfoUI();
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			public void onPageScrollStateChanged(int state)
			{
			}

		};
	}

	private void initiateViews()
	{
		// 20dp margin between pages
		mViewPager.setPageMargin((int) (getResources().getDisplayMetrics().density * 20));

		// Keeps one page on each side alive, so the pager normally holds three children, which
		// bounds the pause loop in onPageSelected.
		mViewPager.setOffscreenPageLimit(1);

		// Attached before setCurrentItem, so opening on a page other than 0 fires onPageSelected.
		// The updateInfoUI call below covers page 0.
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);

		// create ImagePager
		mPagerAdapter = new ImagePagerAdapter();
		// The adapter gets the same list and start position as this fragment.
		mPagerAdapter.setDataAndInitPosition(mDataList, mInitPosition);
		mViewPager.setAdapter(mPagerAdapter);

		// 设置默认位置
		mViewPager.setCurrentItem(mInitPosition);

		updateInfoUI();
		// The bottom bar starts INVISIBLE. The showControlView call in onResume then animates it
		// in, because it acts only on INVISIBLE.
		initiateBottomViewVisibility();
		initiateDeleteViewVisibility();
	}

	private void initiateBottomViewVisibility()
	{
		if (mBottomView != null)
		{
			mBottomView.setVisibility(View.INVISIBLE);
		}
	}

	private void initiateDeleteViewVisibility()
	{
		if (mImageViewDelete != null)
		{
			int visibility = mDeleteViewVisible ? View.VISIBLE : View.INVISIBLE;
			mImageViewDelete.setVisibility(visibility);
		}
	}

	private void setViewsOnXXXListeners()
	{
		if (mImageViewShare != null)
		{
			mImageViewShare.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					delayHideControlView();

					// Builds the intent for the item that is current at tap time. A null intent,
					// from no item or no usable URI, does nothing.
					Intent shareIntent = createShareIntent(getCurrentItem());
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
			});
		}

		if (mImageViewDelete != null)
		{
			mImageViewDelete.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					delayHideControlView();
					// Deletes by pager position. This fragment never edits mDataList itself;
					// removing the item is left to the operator.
					int position = mViewPager.getCurrentItem();

					// Delete the item
					if (mOperator != null)
					{
						mOperator.delete(position, new ImageGalleryOperater.DeleteCallback()
						{
							@Override
							public void onDeleteFinish(boolean isSuccess)
							{
								// Refreshes the pager whatever isSuccess says.
								mPagerAdapter.notifyDataSetChanged();
							}

						});
					}
				}
			});
		}
	}

	private void updateInfoUI()
	{
		// Called at setup, on each page selection and on VideoAlbumDataList.
		updateTitle();
		updateOptionsMenu();
		updateBottomView();
	}

	private void updateTitle()
	{
		int position = 0;
		if (mViewPager != null)
		{
			position = mViewPager.getCurrentItem();
		}

		int count = getCount();
		// For example, page index 2 with 5 items gives "3 <Of> 5", where the middle word comes
		// from R.string.Of.
		String title = (position + 1) + " " + getString(R.string.Of) + " " + count;

		FragmentActionBarUtil.setActionBarTitle(this, title);
	}

	private void updateOptionsMenu()
	{
		// Update ActionBar, just ensure the menu showd or not.
		if (mMenu != null)
		{
			// The group is shown only when both the fragment-level flag and the per-item check
			// allow it.
			boolean visible = mIsGalleryMenuVisible && isShowGalleryPopupMenu();
			mMenu.setGroupVisible(R.id.item_group_gallery_menu, visible);
		}
	}

	private void updateBottomView()
	{
		MediaItem item = getCurrentItem();
		final boolean shareable = isMediaItemShareable(item);

		if (mImageViewShare != null)
		{
			mImageViewShare.setClickable(shareable);
			// INVISIBLE keeps the bar's layout steady when moving between shareable and
			// non-shareable pages.
			mImageViewShare.setVisibility(shareable ? View.VISIBLE : View.INVISIBLE);
		}

		// A null name or time clears the text, so a value from the previous page never stays on
		// screen.
		String ownerName = getOwnerName(item);
		if (mTextViewOwnerName != null)
		{
			mTextViewOwnerName.setText(ownerName);
		}

		String sentTimeStr = null;
		if (item != null)
		{
			long sentTime = item.getSentTime();
			// Zero or negative sent times count as unknown and leave the field blank.
			if (sentTime > 0)
			{
				sentTimeStr = Utils.getDateString(getActivity(), sentTime);
			}
		}

		if (mTextViewSentTime != null)
		{
			mTextViewSentTime.setText(sentTimeStr);
		}
	}

	private Integer getCurrentPosition()
	{
		// Returns 0 before the pager exists.
		Integer position = 0;
		if (mViewPager != null)
		{
			position = mViewPager.getCurrentItem();
		}

		return position;
	}

	private MediaItem getCurrentItem()
	{
		MediaItem item = null;

		int position = getCurrentPosition();
		// Guards against a position past the end, for example after a delete shrinks the list.
		// mDataList must be set before this runs.
		if (position < mDataList.size())
		{
			item = mDataList.get(position);
		}

		return item;
	}

	private int getCount()
	{
		int count = 0;
		if (mPagerAdapter != null)
		{
			// Counts from the adapter rather than mDataList, so the title follows what the pager
			// shows.
			count = mPagerAdapter.getCount();
		}

		return count;
	}

	private Intent createShareIntent(MediaItem item)
	{
		Intent shareIntent = null;

		if (item != null)
		{
			Object uriValue = null;
			// When the type maps to null, uriValue stays null and the method returns null.
			String type = ConstantsUtility.getMimeTypeAll(item.getMimeType());
			if (type != null)
			{
				if (type.equals("video/*"))
				{
					String source = item.getRealUrlBySource();
					// Video is shared as plain text. The source passes through
					// VideoHttpProxyServer.convertLocalUrl2ServerUrl, so the recipient gets a link
					// rather than a file.
					source = VideoHttpProxyServer.convertLocalUrl2ServerUrl(source);

					Intent textIntent = new Intent();
					textIntent.setAction(Intent.ACTION_SEND);
					textIntent.setType("text/plain");
					textIntent.putExtra(Intent.EXTRA_TEXT, source);

					return (Intent) textIntent;

				}
				else
				{

					// Prefers an existing local or cached file. Otherwise it shares the parsed
					// source URL, which may be remote.
					File localFile = getShareableMediItemFile(item);
					if (localFile != null && localFile.exists())
					{
						uriValue = Uri.fromFile(localFile);
					}
					else
					{
						uriValue = Uri.parse(item.getRealUrlBySource());
					}
				}
			}

			if (uriValue != null)
			{
				shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType(type);
				shareIntent.putExtra(Intent.EXTRA_STREAM, (Uri) uriValue);
			}
		}

		return (Intent) shareIntent;
	}

	private boolean isMediaItemShareable(MediaItem item)
	{
		boolean shareable = false;

		if (item != null)
		{
			String strMimeType = item.getMimeType();
			strMimeType = ConstantsUtility.getMimeTypeAll(strMimeType);

			// Video is shareable only in dev or alpha builds of AVC.compile_version, and only for
			// ftp, http or https URLs. Images need an existing local or cached file. Every other
			// type is never shareable.
			if ("video/*".equalsIgnoreCase(strMimeType))
			{
				shareable = false;

				if (AVC.compile_version == AVC.CompileVersion.dev || AVC.compile_version == AVC.CompileVersion.alpha)
				{
					String url = item.getRealUrlBySource();
					if (url != null)
					{
						int firstBackslashIndex = url.indexOf("//");
						if (firstBackslashIndex != -1)
						{
							// get the protocol
							String protocol = url.substring(0, firstBackslashIndex + "//".length());
							if ("ftp://".equalsIgnoreCase(protocol) || "http://".equalsIgnoreCase(protocol)
							        || "https://".equalsIgnoreCase(protocol))
							{
								shareable = true;
							}
						}
					}
				}
			}
			else if ("image/*".equalsIgnoreCase(strMimeType))
			{
				File shareableFile = getShareableMediItemFile(item);
				if (shareableFile != null && shareableFile.exists())
				{
					shareable = true;
				}
				else
				{
					shareable = false;
				}
			}
		}
		return shareable;
	}

	/**
	 * Returns the local file to share for the item: the file itself if the
	 * MediaItem is local, the cached file if it is a cached network image,
	 * otherwise null.
	 * 
	 * @param item
	 * @return
	 */
	private File getShareableMediItemFile(MediaItem item)
	{
		File file = null;
		if (item != null)
		{
			String uriUrl = null;
			String realUrl = item.getRealUrlBySource();
			if (realUrl != null)
			{
				String trimmedUrl = realUrl.trim();
				if (trimmedUrl.startsWith(File.separator))
				{
					uriUrl = trimmedUrl;
				}
				else if (trimmedUrl.toLowerCase(Locale.getDefault()).startsWith("file://"))
				{
					uriUrl = trimmedUrl.substring("file://".length());
				}
				else
				{
					String strMimeType = item.getMimeType();
					strMimeType = ConstantsUtility.getMimeTypeAll(strMimeType);
					if (strMimeType.equals("image/*"))
					{
						// The cache lookup only yields a path. The existence check below decides
						// whether the image was actually cached.
						uriUrl = ImageViewNext.getDefaultDrawableCacheManager().getFileCacheManager().getCacheFilePath(realUrl);
					}
				}
			}

			if (uriUrl != null)
			{
				File localFile = new File(uriUrl);
				// A path whose file does not exist gives null, and callers treat null as not
				// shareable.
				if (localFile.exists())
				{
					file = localFile;
				}
			}
		}
		return file;
	}

	private String getOwnerName(MediaItem item)
	{
		String ownerName = null;

		if (item != null)
		{
			int ownerUID = item.getOwnerUID();
			// An owner UID unknown to UserInfoManager gives a null name.
			UserBean userBean = UserInfoManager.getSingleton().getUser(ownerUID);
			if (userBean != null)
			{
				ownerName = userBean.getDisplayName();
			}
		}

		return ownerName;
	}

	private void showOrHideControlView()
	{
		// Only the bottom bar's visibility is checked. A missing bottom bar falls through to hide,
		// which then does nothing.
		boolean toShow = mBottomView != null && mBottomView.getVisibility() == View.INVISIBLE;
		if (toShow)
		{
			showControlView();
		}
		else
		{
			hideControlView();
		}
	}

	private void showControlView()
	{
		LogUtility.debug(TAG, "showControlView");

		// Animates in only from INVISIBLE. If the bar is already visible, the call just restarts
		// the timer.
		if (mBottomView != null && mBottomView.getVisibility() == View.INVISIBLE)
		{
			FragmentActionBarUtil.showActionBar(this);

			showBottomView();
		}

		// Any pending hide is replaced, so repeated calls restart a full 5000 ms countdown.
		mHandler.removeMessages(MyWeakReferenceHandler.MSG_WHAT_HIDE_CONTROL_VIEW);
		long delayMillis = 5000;
		mHandler.sendEmptyMessageDelayed(MyWeakReferenceHandler.MSG_WHAT_HIDE_CONTROL_VIEW, delayMillis);
	}

	private void delayHideControlView()
	{
		// Does nothing when no hide is pending, so it never brings the bars back. It only extends
		// the countdown while they are shown.
		if (mHandler.hasMessages(MyWeakReferenceHandler.MSG_WHAT_HIDE_CONTROL_VIEW))
		{
			mHandler.removeMessages(MyWeakReferenceHandler.MSG_WHAT_HIDE_CONTROL_VIEW);
			long delayMillis = 5000;
			mHandler.sendEmptyMessageDelayed(MyWeakReferenceHandler.MSG_WHAT_HIDE_CONTROL_VIEW, delayMillis);
		}
	}

	private void hideControlView()
	{
		hideControlView(true);
	}

	private void hideControlView(boolean needAnimation)
	{
		LogUtility.debug(TAG, "hideControlView");
		// Acts only while the bar is VISIBLE, which stays true until a running hide animation
		// ends.
		if (mBottomView != null && mBottomView.getVisibility() == View.VISIBLE)
		{
			if (!isSameActivity())
			{
				FragmentActionBarUtil.hideActionBar(this);
			}
			hideBottomView(needAnimation);
		}
	}

	private void showBottomView()
	{
		LogUtility.debug(TAG, "showBottomView");

		if (mBottomView != null)
		{
			// A 400 ms slide up from one bar-height below. Visibility is set on animation start,
			// so the INVISIBLE bar appears as it enters.
			Animation animation = createViewAnimation(ANIMATION_DIRECTION_FROM_BELOW);
			if (animation != null)
			{
				animation.setDuration(400);
				animation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
						mBottomView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
					}
				});
				mBottomView.startAnimation(animation);
			}

			// Clickable is set at once, even while the slide is still running.
			mBottomView.setClickable(true);
		}
	}

	private void hideBottomView(boolean needAnimation)
	{
		LogUtility.debug(TAG, "hideBottomView");
		if (mBottomView != null)
		{
			// Clickable is cleared before any animation starts.
			mBottomView.setClickable(false);

			if (!needAnimation)
			{
				// On the pager's no-animation path, the bar vanishes at once.
				mBottomView.setVisibility(View.INVISIBLE);
			}
			else
			{
				Animation animation = createViewAnimation(ANIMATION_DIRECTION_TO_BELOW);
				if (animation != null)
				{
					animation.setDuration(400);
					animation.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							// Set to INVISIBLE only after the slide ends, so the bar stays VISIBLE
							// during the animation.
							mBottomView.setVisibility(View.INVISIBLE);
						}
					});
					mBottomView.startAnimation(animation);
				}
			}
		}
	}

	private Animation createViewAnimation(int direction)
	{
		LogUtility.debug(TAG, "createViewAnimation. direction = " + direction);
		Animation animation = null;

		float fromXValue = 0.0f;
		float toXValue = 0.0f;
		float fromYValue = 0.0f;
		float toYValue = 0.0f;

		// Y values are fractions of the view's own height: 1.0 is a full height below its place
		// and -1.0 a full height above. For example, FROM_BELOW goes from 1.0 to 0.0 and slides up
		// into place. An unknown direction gives an all-zero translation.
		switch (direction)
		{
			// To Below
			case ANIMATION_DIRECTION_TO_BELOW:
				fromYValue = 0.0f;
				toYValue = 1.0f;
				break;

			// To Above
			case ANIMATION_DIRECTION_TO_ABOVE:
				fromYValue = 0.0f;
				toYValue = -1.0f;
				break;

			// From Above
			case ANIMATION_DIRECTION_FROM_ABOVE:
				fromYValue = -1.0f;
				toYValue = 0.0f;
				break;

			// From Below
			case ANIMATION_DIRECTION_FROM_BELOW:
				fromYValue = 1.0f;
				toYValue = 0.0f;
				break;

			default:
				break;
		}

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXValue, Animation.RELATIVE_TO_SELF, toXValue, Animation.RELATIVE_TO_SELF, fromYValue, Animation.RELATIVE_TO_SELF, toYValue);

		return animation;
	}

	/**
	 * Reaches the fragment through WeakReferenceHandler's mWeakReference, so queued hide messages
	 * do not keep it reachable, and messages that arrive after it is collected are dropped.
	 */
	private static class MyWeakReferenceHandler<T extends ImageGalleryFragment> extends WeakReferenceHandler<ImageGalleryFragment>
	{
		/**
		 * ShowControlView
		 */
		public static final int MSG_WHAT_SHOW_CONTROL_VIEW = 1;

		/**
		 * Hide control view
		 */
		public static final int MSG_WHAT_HIDE_CONTROL_VIEW = 2;

		MyWeakReferenceHandler(T entry)
		{
			super(entry);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			ImageGalleryFragment imageGalleryFragment = null;

			switch (msg.what)
			{
				case MSG_WHAT_SHOW_CONTROL_VIEW:

					// Show and hide each cancel both kinds of pending message, so only the latest
					// request survives. showControlView then posts a fresh hide.
					this.removeMessages(MSG_WHAT_HIDE_CONTROL_VIEW);
					this.removeMessages(MSG_WHAT_SHOW_CONTROL_VIEW);

					// Null once the fragment has been garbage collected.
					imageGalleryFragment = mWeakReference.get();
					if (imageGalleryFragment != null)
					{
						imageGalleryFragment.showControlView();
					}
					break;

				case MSG_WHAT_HIDE_CONTROL_VIEW:

					this.removeMessages(MSG_WHAT_SHOW_CONTROL_VIEW);
					this.removeMessages(MSG_WHAT_HIDE_CONTROL_VIEW);

					imageGalleryFragment = mWeakReference.get();
					if (imageGalleryFragment != null)
					{
						imageGalleryFragment.hideControlView();
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Registered in onCreateView. It lets other components drive the bars and refresh the pager.
	 */
	private UIBroadcastCenterReceiver mUIBroadcastCenterReceiver = new UIBroadcastCenterReceiver()
	{
		@Override
		public BroadcastId getActionName()
		{
			return null;
		}

		@Override
		public BroadcastId[] getActionNames()
		{
			// The receiver listens for these four ids.
			BroadcastId[] mBroadcastIds = new BroadcastId[] {
			        BroadcastId.RequestImageGalleryShowControlView, BroadcastId.RequestImageGalleryHideControlView, BroadcastId.RequestImageGalleryShowOrHideControlView, BroadcastId.VideoAlbumDataList
			};

			return mBroadcastIds;
		}

		@Override
		public void onReceive(BroadcastId id, Object... args)
		{
			if (id != null)
			{
				switch (id)
				{
					case RequestImageGalleryShowControlView:

						showControlView();

						break;

					case RequestImageGalleryHideControlView:

						hideControlView();
						break;

					case RequestImageGalleryShowOrHideControlView:
						showOrHideControlView();

						break;

					case VideoAlbumDataList:
						// mPagerAdapter exists here because registration happens in onCreateView
						// after initiateViews.
						mPagerAdapter.notifyDataSetChanged();
						updateInfoUI();
						break;

					default:
						break;
				}
			}
		}

	};

	/**
	 * A field initializer, so the handler exists before onResume or any listener first posts to
	 * it.
	 */
	private MyWeakReferenceHandler<ImageGalleryFragment> mHandler = new MyWeakReferenceHandler<ImageGalleryFragment>(this);

	private void saveMediaItem(MediaItem item)
	{
		CopyAsyncTask cat = new CopyAsyncTask();
		MediaItem[] items =
		{
			item
		};
		// Copies the single item off the UI thread. This fragment shows no result for it.
		cat.execute(items);
	}

	public GalleryViewPager.IPhotoViewer getPhotoViewerHandler()
	{
		return mPhotoViewerHandler;
	}

	public void setPhotoViewerHandler(GalleryViewPager.IPhotoViewer mPhotoViewerHandler)
	{
		// Only stored here. The pager picks it up in findViews, so set it before the view is
		// created.
		this.mPhotoViewerHandler = mPhotoViewerHandler;
	}
}
