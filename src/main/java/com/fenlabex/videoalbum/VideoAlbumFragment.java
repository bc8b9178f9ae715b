/*
 * Shows the cloud album: a list of uploaded photos and videos, a panel for the item being
 * uploaded, and a footer with the item counts. Three broadcast receivers, registered in
 * onCreateView, drive the refresh methods. onDataListChanged rebuilds the filtered
 * mUploadInfoList, the footer, the adapter and the gallery list. onUploadingItemChange redraws the
 * upload panel, and onSyncStateChange toggles the empty view and the title. Selection mode is a
 * support ActionMode, started from the overflow popup or a long press: taps then select items,
 * share opens VideoAlbumShareActivity, and discard confirms and deletes through VideoAlbumManager.
 * Outside selection mode a tap opens ImageGalleryFragment over mMediaDataList, which is built in
 * the same order as mUploadInfoList so that one index means the same item in both.
 */
package com.fenlabex.videoalbum;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.multiplemedia.gallery.ImageGalleryFragment;
import com.fenlabex.multiplemedia.gallery.ImageGalleryOperater;
import com.fenlabex.multiplemedia.mediaitem.MediaItem;
import com.fenlabex.multiplemedia.mediaitem.MediaSource;
import com.fenlabex.multiplemedia.util.FragmentActionBarUtil;
import com.fenlabex.multiplemedia.view.GalleryViewPager.IPhotoViewer;
import com.fenlabex.multiplemedia.view.GalleryViewPager.PlaceItemObject;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.settings.preference.SettingsSharePreferences;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.ui.dialog.DigiDialogListener;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.videoalbum.VideoAlbumListAdapter.MySubHolder;
import com.fenlabex.videoalbum.VideoAlbumShareActivity.IntentParam;
import com.fenlabex.videoalbum.service.VideoAlbumManager;
import com.fenlabex.videoalbum.service.VideoAlbumManager.DeleteListener;
import com.fenlabex.videoalbum.service.VideoAlbumMetaData;
import com.fenlabex.videoalbum.service.VideoAlbumService.ServiceSyncState;
import com.fenlabex.videoalbum.service.VideoAlbumService.ServiceUploadState;
import com.fenlabex.videoalbum.service.VideoAlbumUploadInfo;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.FragmentStackActivity;
import com.fenlabex.view.adapter.BaseMultiColListAdapter.BaseHolder;
import com.fenlabex.view.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.frakbot.imageviewex.ImageViewNext;

/**
 * Receives the adapter's tap and long-press callbacks, and acts as the gallery's operator so that
 * a delete inside the gallery comes back through delete(int, DeleteCallback).
 */
public class VideoAlbumFragment extends BaseFragment implements VideoAlbumListAdapter.OnItemClickListener, ImageGalleryOperater {

	/**
	 * Only the ordinal is used, as the startActivityForResult request code; None fills ordinal 0,
	 * so Share is sent as 1.
	 */
	private enum RequestCode {
		None, Share
	}

	private View mEmptyView;
	private ImageView mUploadControlView;
	private TextView mPhotoNumTextView;
	private TextView mUploadRemain;
	private ProgressBar mUploadProgress;
	private ImageViewNext mUploadingImageView;
	private TextView mUploadingState;
	private View mUploadingView;
	private Dialog progressDlg;
	private ListView mListView;
	private ActionMode mActionMode;
	private ActionMode.Callback mActionModeCallback;
	private VideoAlbumListAdapter mListAdapter;
	/**
	 * Gallery items rebuilt by genMediaDataList, one per entry of mUploadInfoList and in the same
	 * order.
	 */
	private ArrayList<MediaItem> mMediaDataList = new ArrayList<MediaItem>();
	/**
	 * The filtered list shown by the adapter; delete(int, ...) also indexes it with gallery
	 * positions.
	 */
	private ArrayList<VideoAlbumUploadInfo> mUploadInfoList = new ArrayList<VideoAlbumUploadInfo>();
	private ImageView mOverflowView;
	/**
	 * True when the filtered list is non-empty; updateOverflowMenuItem uses it to show or hide the
	 * overflow button.
	 */
	private boolean mHasData;
	/**
	 * Id of the only item added in onCreateOptionsMenu, matched again in onOptionsItemSelected.
	 */
	private static final int OVERFLOW_ITEM_ID = 1;
	private SupportMenuItem mOverflowMenuItem;
	private View mFooterView;

	/**
	 * Opaque black drawable shared with the gallery through getBackgDrawable; its alpha is set to
	 * 0xfe just before the gallery is presented.
	 */
	private ColorDrawable backgroundColorDrawable = new ColorDrawable(0xff000000);

	/* picture mode */

	private ArrayList<PlaceItemObject> mObjList = new ArrayList<PlaceItemObject>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called and the overflow action item gets created.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base class inflates the layout returned by getContentViewLayout.
		View retView = super.onCreateView(inflater, container, savedInstanceState);
		// Asks the manager to refresh its server list; the results reach this fragment through the
		// receivers registered below.
		VideoAlbumManager.getInstance().trggerUpdateServerList();
		mListView = (ListView) retView.findViewById(R.id.list);
		// Inflated with no parent and added before setAdapter, an order that older ListView
		// versions require for footers.
		mFooterView = inflater.inflate(R.layout.video_album_list_footer_view, null);
		mListView.addFooterView(mFooterView);
		mPhotoNumTextView = (TextView)mFooterView.findViewById(R.id.photo_num_text);
		mListAdapter = new VideoAlbumListAdapter();
		mListView.setAdapter(mListAdapter);
		// Registers this fragment for the adapter's item events, which arrive in onClick and
		// onLongClick below.
		mListAdapter.setOnItemLongClickListener(this);
		mUploadingView = (View) retView.findViewById(R.id.loading_view);
		mUploadingImageView = (ImageViewNext) retView.findViewById(R.id.uploading_photo);
		mUploadingState = (TextView) retView.findViewById(R.id.uploading_text);
		mUploadRemain = (TextView) retView.findViewById(R.id.remain_photo_text);
		mUploadProgress = (ProgressBar) retView.findViewById(R.id.uploading_progress);
		mUploadControlView = (ImageView) retView.findViewById(R.id.upload_button);
		mEmptyView = retView.findViewById(R.id.empty_view);

		mUploadControlView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts as a toggle: uploading, waiting for wifi and waiting all pause; pause
				// resumes; any other state does nothing.
				ServiceUploadState state = VideoAlbumManager.getInstance().getUploadState();
				if (state == ServiceUploadState.uploding
						|| state == ServiceUploadState.pause4wifi
						|| state == ServiceUploadState.waiting) {
					VideoAlbumManager.getInstance().pause();
				} else if (state == ServiceUploadState.pause) {
					VideoAlbumManager.getInstance().resume();
				}
			}
		});
		// Reads the theme's action bar height and pads the top of the content by it, so the list
		// starts below the bar.
		float h = retView.getContext().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize}).getDimension(0, 0);
		retView.setPadding(0, (int) h, 0, 0);

		// Each receiver maps one BroadcastId to one refresh method; data list changes go to
		// onDataListChanged.
		addUpdateViewReceiver(new UIBroadcastCenterReceiver() {
			@Override
			public BroadcastId getActionName() {
				return BroadcastId.VideoAlbumDataList;
			}

			@Override
			public void onReceive(BroadcastId id, Object... args) {
				onDataListChanged();
			}
		});

		addUpdateViewReceiver(new UIBroadcastCenterReceiver() {
			@Override
			public BroadcastId getActionName() {
				return BroadcastId.VideoAlbumUploadItem;
			}

			@Override
			public void onReceive(BroadcastId id, Object... args) {
				onUploadingItemChange();
			}
		});

		addUpdateViewReceiver(new UIBroadcastCenterReceiver() {
			@Override
			public BroadcastId getActionName() {
				return BroadcastId.VideoAlbumSyncState;
			}

			@Override
			public void onReceive(BroadcastId id, Object... args) {
				onSyncStateChange();
			}
		});
		return retView;
	}

	@Override
	protected int getContentViewLayout() {
		return R.layout.video_album_main;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the menu so that the single overflow item is the only entry.
		menu.clear();
		// Added with no title because the custom action view set below is what gets drawn.
		mOverflowMenuItem = (SupportMenuItem) menu.add(Menu.NONE, OVERFLOW_ITEM_ID, Menu.NONE, null);

		mOverflowMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mOverflowMenuItem.setActionView(R.layout.share_action_item_layout);
		mOverflowView = (ImageView) mOverflowMenuItem.getActionView().findViewById(R.id.share);
		// Clicks on a custom action view don't reach onOptionsItemSelected, so the view opens the
		// popup itself.
		mOverflowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				overflow();
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onResume() {
		super.onResume();
		((FragmentStackActivity) parentActivity).showActionBar();
		((FragmentStackActivity) parentActivity).updateActionBar();
	}

	@Override
	public void applySelfActionBar() {
		super.applySelfActionBar();
		((FragmentStackActivity) parentActivity).showActionBar();
		ActionBar actionBar = parentActivity.getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setTitle(R.string.cloud_album_title);
		FragmentActionBarUtil.setActionBarBackgroundDrawable(this, getResources().getDrawable(R.drawable.action_bar_background));
		// Does nothing until onCreateOptionsMenu has created the overflow item.
		updateOverflowMenuItem();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		// Acts only when this fragment is the last added one; otherwise it returns false and the
		// item is left for whichever fragment is on top.
		List<Fragment> list = Utils.getAddedFragmentList(parentActivity.getSupportFragmentManager());
		if (null != list && !list.isEmpty()) {
			Fragment fragment = list.get(list.size() - 1);
			if (fragment == this) {
				switch (item.getItemId()) {
				case android.R.id.home:
					// Up finishes the whole activity rather than popping a fragment.
					getActivity().finish();
					retValue = true;
					break;

				case OVERFLOW_ITEM_ID:
					overflow();
					retValue = true;
					break;

				default:
					retValue = super.onOptionsItemSelected(item);
					break;
				}
			}
		}
		return retValue;
	}

	private void overflow() {
		ServiceUploadState state = VideoAlbumManager.getInstance().getUploadState();
		PopupMenu popup = new PopupMenu(getActivity(), mOverflowView);
		popup.inflate(R.menu.video_album_overflow_menu);
		// Auto upload shows as checked in every state except pause.
		popup.getMenu().findItem(R.id.enable_auto_upload).setChecked(state != ServiceUploadState.pause);
		// The screenshot toggle is shown, with its saved value, only when AVC.isAlpha() is true.
		if (AVC.isAlpha()) {
			boolean isShow = SettingsSharePreferences.getSingleInstance().isVideoAlbumShowScreenshot();
			MenuItem i = popup.getMenu().findItem(R.id.show_screenshot);
			i.setVisible(true);
			i.setChecked(isShow);
		} else {
			popup.getMenu().findItem(R.id.show_screenshot).setVisible(false);
		}
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.select_item) {
					actionMode();
					updateContextualMenuTitle();
				} else if (item.getItemId() == R.id.enable_auto_upload) {
					// Reads the state again at click time, since it can change while the popup is
					// open.
					ServiceUploadState state = VideoAlbumManager.getInstance().getUploadState();
					if (state == ServiceUploadState.pause) {
						VideoAlbumManager.getInstance().resume();
						item.setChecked(true);
					} else {
						VideoAlbumManager.getInstance().pause();
						item.setChecked(false);
					}
				} else if (item.getItemId() == R.id.show_screenshot) {
					boolean isShow = SettingsSharePreferences.getSingleInstance().isVideoAlbumShowScreenshot();
					SettingsSharePreferences.getSingleInstance().setVideoAlbumShowScreenshot(!isShow);
					// Rebuilds the list so the new screenshot filter takes effect at once.
					onDataListChanged();
				}
				return true;
			}
		});
	}

	public void updateOverflowMenuItem() {
		// mOverflowView is created together with mOverflowMenuItem, so checking the item also
		// guards the view.
		if (null != mOverflowMenuItem) {
			mOverflowView.setVisibility(mHasData ? View.VISIBLE : View.GONE);
			mOverflowView.setEnabled(mHasData);
			if (!mHasData) {
				mOverflowView.setImageDrawable(null);
			} else {
				mOverflowView.setImageResource(R.drawable.ic_action_overflow);
			}
		}
	}

	private void onSyncStateChange() {
		// The empty view appears only when the adapter has no rows and no sync is running; during
		// a sync the list stays visible even when it is empty.
		if (mListAdapter.getDataList().size() < 1 && VideoAlbumManager.getInstance().getSyncState() != ServiceSyncState.Sync) {
			mEmptyView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			mEmptyView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
		// The title only changes while this fragment is on top: "updating" during a sync, the
		// album title otherwise.
		List<Fragment> list = Utils.getAddedFragmentList(parentActivity.getSupportFragmentManager());
		if (null != list && !list.isEmpty()) {
			Fragment fragment = list.get(list.size() - 1);
			if (fragment == this) {
				((FragmentStackActivity) parentActivity).showActionBar();
				ActionBar actionBar = parentActivity.getSupportActionBar();
				if (VideoAlbumManager.getInstance().getSyncState() == ServiceSyncState.Sync) {
					actionBar.setTitle(R.string.updating);
				} else {
					actionBar.setTitle(R.string.cloud_album_title);
				}
			}
		}
	}

	private void onDataListChanged() {
		// Broadcasts can arrive while the fragment is detached, when getString and the views can't
		// be used, so the update is skipped.
		if (getActivity() != null) {
			// Rebuilt from scratch on every call from the manager's uploaded list.
			mUploadInfoList.clear();
			boolean isShow = SettingsSharePreferences.getSingleInstance().isVideoAlbumShowScreenshot();

			if (isShow) {
				mUploadInfoList.addAll(VideoAlbumManager.getInstance().getUploadedList());
			} else {
				ArrayList<VideoAlbumUploadInfo> list = VideoAlbumManager.getInstance().getUploadedList();
				for (int i = 0; i < list.size(); i++) {
					VideoAlbumUploadInfo info = list.get(i);
					// With the setting off, entries whose metadata is flagged as a screenshot are
					// left out.
					if (!info.getMetaData().isScreenshot()) {
						mUploadInfoList.add(info);
					}
				}
			}
			mHasData = false;
			if (!mUploadInfoList.isEmpty()) {
				mHasData = true;
			}
			int videoNum = 0;
			int picNum = 0;
			for (VideoAlbumUploadInfo info : mUploadInfoList) {
				// Type 1 counts as a video and type 0 as a photo; items of any other type stay in
				// the list but fall in neither count.
				if (info.getMetaData().getType() == 1) {
					videoNum = videoNum + 1;
				} else if(info.getMetaData().getType() == 0){
					picNum = picNum + 1;
				}
			}
			String photoNumStr = "";
			// Zero and one both take the singular word; for example 3 photos and 1 video give "3 "
			// + photo_plural + ", 1 " + video_singlur.
			if(picNum <= 1){
				photoNumStr = picNum + " " + getString(R.string.photo_singlur);
			}else{
				photoNumStr = picNum + " " + getString(R.string.photo_plural);
			}
			String videoNumStr = "";
			if(videoNum <= 1){
				videoNumStr = videoNum + " " + getString(R.string.video_singlur);
			}else{
				videoNumStr = videoNum + " " + getString(R.string.video_plural);
			}
			String totalNumStr = "";
			// With no videos only the photo string is shown; with no items at all that string is
			// "0 ..." but the footer is hidden below.
			if(videoNum > 0 && picNum > 0){
				totalNumStr = photoNumStr + ", " + videoNumStr;
			}else if (videoNum > 0){
				totalNumStr = videoNumStr;
			}else{
				totalNumStr = photoNumStr;
			}
			if(picNum + videoNum <= 0){
				mFooterView.setVisibility(View.INVISIBLE);
			}else{
				mFooterView.setVisibility(View.VISIBLE);
			}
			mPhotoNumTextView.setText(totalNumStr);			
			// The adapter is notified straight after its data is replaced, so the list redraws
			// with the new rows.
			mListAdapter.setDataList(mUploadInfoList);
			mListAdapter.notifyDataSetChanged();

			// Must run after mUploadInfoList is filled, which keeps gallery indexes aligned with
			// list indexes.
			genMediaDataList();
			// Runs after setDataList because it decides on the empty view from the adapter's list
			// size.
			onSyncStateChange();
			updateOverflowMenuItem();
		}
	}

	private void onUploadingItemChange() {
		if (getActivity() != null) {
			ServiceUploadState state = VideoAlbumManager.getInstance().getUploadState();
			// While the service is waiting, the upload panel is hidden.
			if (state == ServiceUploadState.waiting) {
				mUploadingImageView.setImageDrawable(null);
				mUploadingView.setVisibility(View.GONE);
			} else {
				int remain = VideoAlbumManager.getInstance().getUploadingList().size();
				// When paused with nothing left to upload, the panel is hidden as well.
				if (state == ServiceUploadState.pause && remain <= 0) {
					mUploadingImageView.setImageDrawable(null);
					mUploadingView.setVisibility(View.GONE);
				} else {
					// Waiting for wifi shows the pause icon, because a click in that state pauses.
					if (state == ServiceUploadState.uploding) {
						mUploadControlView.setImageResource(R.drawable.ic_action_pause_over_video);
						mUploadingState.setText(R.string.cloud_album_sync);
					} else if (state == ServiceUploadState.pause) {
						mUploadControlView.setImageResource(R.drawable.ic_action_play_over_video);
						mUploadingState.setText(R.string.cloud_album_pause);
					} else if (state == ServiceUploadState.pause4wifi) {
						mUploadControlView.setImageResource(R.drawable.ic_action_pause_over_video);
						mUploadingState.setText(R.string.cloud_album_waiting_wifi);
					}
					mUploadingView.setVisibility(View.VISIBLE);
					VideoAlbumUploadInfo uploadingInfo = VideoAlbumManager.getInstance().getCurrentUploadingItem();
					if (uploadingInfo != null) {
						String uri = uploadingInfo.getMetaData().getLocalURI();
						// Videos (type 1) show their thumbnail URL; photos load from their local
						// URI.
						if (uploadingInfo.getMetaData().getType() == 1) {
							uri = uploadingInfo.getMetaData().getVideoThumbnailsUrl();
						}
						mUploadingImageView.loadFromDiskOrUrl(uri);
						float progress = uploadingInfo.getProgress();
						// Progress is scaled by 100, so a value of 0.42 sets the bar to 42.
						mUploadProgress.setProgress((int) (progress * 100));
					} else {
						mUploadingImageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
						mUploadProgress.setProgress(0);
					}

					// The singular word is used for 0 or 1 remaining items, the plural for 2 and
					// up.
					int itemStrId = R.string.item_singlur;
					if(remain > 1){
						itemStrId = R.string.item_plural;
					}
					String itemStr = remain + " " + getString(itemStrId);
					String itemLeftStr = getString(R.string.cloud_album_unupload_num, itemStr);
					mUploadRemain.setText(itemLeftStr);					
				}
			}
		}
	}

	public void updateContextualMenuTitle() {
		if (mActionMode != null) {
			// The title shows how many items are in the adapter's selection set; nothing happens
			// when no action mode is active.
			String title = getString(R.string.videoalbum_selected_photo_number, mListAdapter.getSelectSet().size());
			mActionMode.setTitle(title);
		}
	}

	public void actionMode() {
		// The callback is built once and reused for every later action mode.
		if (mActionModeCallback == null) {
			mActionModeCallback = new ActionMode.Callback() {

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					mode.getMenuInflater().inflate(R.menu.video_album_contextual_menu, menu);
					return true;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// Returns false, meaning the contextual menu needs no update on prepare.
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					switch (item.getItemId()) {
					case R.id.share:
						share();
						return true;

					case R.id.discard:
						Set<VideoAlbumUploadInfo> selectedHashIds = mListAdapter.getSelectSet();
						// Copies the selection into a list and deletes with no callback; the
						// confirmation dialog comes first.
						if (!selectedHashIds.isEmpty()) {
							ArrayList<VideoAlbumUploadInfo> shareDataList = new ArrayList<VideoAlbumUploadInfo>();
							shareDataList.addAll(selectedHashIds);
							delete(shareDataList, null);
						}
						return true;

					default:
						return false;
					}
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					// Clearing mActionMode and deselecting every item means the next action mode
					// starts with nothing selected.
					mActionMode = null;
					mListAdapter.selectAll(false);
				}
			};
		}

		// Guards against starting a second action mode while one is active.
		if (mActionMode == null) {
			mActionMode = parentActivity.startSupportActionMode(mActionModeCallback);
		}

	}

	private void share() {
		Set<VideoAlbumUploadInfo> selectedHashIds = mListAdapter.getSelectSet();
		if (!selectedHashIds.isEmpty()) {
			// A selection of 10 or more items only shows a limit dialog, and the share activity is
			// not started.
			if(selectedHashIds.size() > 9){
				DigiDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
				.setTitle(R.string.app_tip)
				.setMessage(R.string.mediaPicker_choosePhotos_limit)
				.show();				
			}else{
				ArrayList<VideoAlbumUploadInfo> shareDataList = new ArrayList<VideoAlbumUploadInfo>();
				shareDataList.addAll(selectedHashIds);
				Intent intent = new Intent(getActivity(), VideoAlbumShareActivity.class);
				intent.putParcelableArrayListExtra(IntentParam.DataList.name(), shareDataList);
				// IsLocal false tells the share activity that these are cloud items.
				intent.putExtra(IntentParam.IsLocal.name(), false);
				startActivityForResult(intent, RequestCode.Share.ordinal());
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RequestCode.Share.ordinal()) {
			// A successful send ends selection mode.
			if (resultCode == VideoAlbumShareActivity.ResultCode.SendSuccess.ordinal()) {
				if (null != mActionMode) {
					mActionMode.finish();
				}
			}
			// The share activity can return an edited selection, which then replaces the adapter's
			// selection set.
			if (data != null) {
				ArrayList<VideoAlbumUploadInfo> newSelectedDataList = data
						.getParcelableArrayListExtra(IntentParam.DataList
								.name());
				if (null != newSelectedDataList) {
					mListAdapter.getSelectSet().clear();
					mListAdapter.selectItemList(newSelectedDataList);
					updateContextualMenuTitle();
				}
			}
		}
	}

	private void removeProgressDlg() {
		// The field is nulled after dismissing, so createWaitPorgressDialog can show a new dialog
		// next time.
		if (null != progressDlg && null != parentActivity) {
			progressDlg.dismiss();
			progressDlg = null;
		}
	}

	private void createWaitPorgressDialog() {
		// Ensures at most one progress dialog exists at a time.
		if (null == progressDlg) {
			progressDlg = DialogBuilder.showProgress(getActivity(),
					getString(R.string.app_tip),
					getString(R.string.app_waiting), false,
					new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeProgressDlg();
							LoginInfo.getSingleton().cancelAllLoginAndRegister();
						}
					});
		}
	}

	private void delete(final List<VideoAlbumUploadInfo> deleteList, final DeleteCallback callback) {
		getActivity().getString(R.string.cloud_album_delete_alert);
		// The counts pick the message: only videos gives multi_video, or video when there is one;
		// only photos gives multi_photo, or photo when there is one; a mix or other types gives
		// multi_item.
		int videoNum = 0;
		int picNum = 0;
		for (VideoAlbumUploadInfo info : deleteList) {
			if (info.getMetaData().getType() == 1) {
				videoNum = videoNum + 1;
			} else if(info.getMetaData().getType() == 0){
				picNum = picNum + 1;
			}
		}
		int strId = R.string.cloud_delete_multi_item;
		if(videoNum > 0 && picNum <= 0){
				strId = R.string.cloud_delete_multi_video;
				if(videoNum <= 1){
					strId = R.string.cloud_delete_video;
				}
		}else if (videoNum <= 0 && picNum > 0){
				strId = R.string.cloud_delete_multi_photo;
				if(picNum <= 1){
					strId = R.string.cloud_delete_photo;
				}
		}
		// Formatted with the whole list size, which includes items of other types; for example 2
		// videos give cloud_delete_multi_video with 2.
		String itemStr = getActivity().getString(strId, deleteList.size());
		DigiDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
		.setPositiveButtonText(R.string.common_ok)
		.setNegativeButtonText(R.string.common_cancel)
		.setDialogListener(new DigiDialogListener() {

			@Override
			public void onPositiveButtonClicked(int requestCode) {
				// The progress dialog stays up until the manager reports back; then selection mode
				// ends, the dialog is dismissed, and the result goes to the callback if one was
				// given.
				createWaitPorgressDialog();
				VideoAlbumManager.getInstance().delete(deleteList, new DeleteListener() {

					@Override
					public void onDeleteFinish(boolean isSuccess) {
						if (null != mActionMode) {
							mActionMode.finish();
						}
						removeProgressDlg();
						if (callback != null) {
							callback.onDeleteFinish(isSuccess);
						}
					}
				});
			}

			@Override
			public void onNegativeButtonClicked(int requestCode) {
			}

		})
		.setMessage(itemStr).show();	
	}

	@Override
	public boolean onLongClick(View view, int pos, VideoAlbumUploadInfo info) {
		// Rows without metadata can't be selected, so the long press is left unhandled.
		if (info.getMetaData() == null) {
			return false;
		}
		// Starts selection mode if needed, then passes the pressed item to the adapter's
		// selection.
		actionMode();
		mListAdapter.selectItem(info);
		updateContextualMenuTitle();
		return true;
	}

	private void genMediaDataList() {
		mMediaDataList.clear();
		int indexCount = 0;
		for (VideoAlbumUploadInfo videoAlbumUploadInfo : mUploadInfoList) {
			String hashId = null;
			String mimeType = null;
			String thumbnaiUrl = null;
			String url = null;
			int rotation = 0;
			VideoAlbumMetaData metaData = videoAlbumUploadInfo.getMetaData();
			if (metaData != null) {
				hashId = metaData.getHashId();
				int type = metaData.getType();
				switch (type) {
				case 0:
					mimeType = "image/*";
					thumbnaiUrl = metaData.getPictrueThumbnailsUrl();
					url = metaData.getPictureUrl();
					rotation = metaData.getPictureRotation();
					break;
				case 1:
					mimeType = "video/*";
					thumbnaiUrl = metaData.getVideoThumbnailsUrl();
					url = metaData.getVideoUrl();
					rotation = metaData.getVideoRotation();
					break;
				default:
					mimeType = "*/*";
					break;
				}
			}

			MediaItem item = new MediaItem();
			item.SetHashId(hashId);
			item.setMediaSource(MediaSource.createDefaultMediaSource());
			item.setMimeType(mimeType);
			item.setThumbnaiUrl(thumbnaiUrl);
			item.setUrl(url);
			item.setRotation(rotation);

			if (metaData != null) {
				item.setUniqueId(metaData.getHashId());
			} else {
				// Without metadata, the list index becomes the unique id, for example "3" for the
				// fourth item.
				item.setUniqueId("" + indexCount);
			}

			mMediaDataList.add(item);
			indexCount = indexCount + 1;
		}
	}

	@Override
	public void onClick(View view, int pos, VideoAlbumUploadInfo info) {
		if (info.getMetaData() == null) {
			return;
		}
		LogUtility.debug("VideoAlbumFragment", info.toString());

		// Outside selection mode a tap opens the gallery; inside it, the tap goes to the adapter's
		// selection.
		if (mActionMode == null) {
			backgroundColorDrawable.setAlpha(0xfe);
			parentActivity.getWindow().setBackgroundDrawable(backgroundColorDrawable);
			ImageGalleryFragment mImageGalleryFragment = new ImageGalleryFragment();
			// pos is used directly as an index into mMediaDataList, matching the order of
			// mUploadInfoList.
			mImageGalleryFragment.setDataAndInitPosition(mMediaDataList, pos);
			mImageGalleryFragment.setOperator(this);
			mImageGalleryFragment.setSameActivity(true);	

			IPhotoViewer viewHandler = new IPhotoViewer() {

				@Override
				public PlaceItemObject getItemObjectFromList(int position) {
					PlaceItemObject ret = null;
					if (mObjList != null && mObjList.size() > 0) {
						if (position >= 0 && position < mMediaDataList.size()) {
							MediaItem mItem = mMediaDataList.get(position);
							String tClientId = mItem.getUniqueId();
							for (int i=0;i < mObjList.size(); i++) {
								PlaceItemObject object = mObjList.get(i);								
								if (object.mClientId.equals(tClientId)) {
									ret = object;
									break;
								}
							}
						}
					}
					return ret;
				}

				@Override
				public ColorDrawable getBackgDrawable() {
					return backgroundColorDrawable;
				}

				@Override
				public boolean needHideActionBarWhenDrag() {
					return false;
				}

				@Override
				public int getLastRotation() {
					return 0;
				}

				@Override
				public boolean needCheckRotation() {
					return true;
				}

			};
			mImageGalleryFragment.setPhotoViewerHandler(viewHandler);
			// Captured again on each tap, and only from rows currently attached to the ListView,
			// so off-screen items get no entry.
			mObjList.clear();
			if (mListView != null) {
				int pCount = mListView.getChildCount();
				for (int i = 0; i < pCount; i++) {
					View pView = mListView.getChildAt(i);
					if (pView != null &&
							pView.getTag() != null &&
							pView.getTag() instanceof BaseHolder) {
						// Each row is a ViewGroup whose children tagged MySubHolder are single
						// cells.
						int len = ((ViewGroup)pView).getChildCount();
						for (int k=0; k < len; k++) {
							View v1 = ((ViewGroup)pView).getChildAt(k);
							if (v1 != null &&
									v1.getTag() != null &&
									v1.getTag() instanceof MySubHolder) {
								View iView = ((MySubHolder)v1.getTag()).getImageView();	
								if (iView != null &&
										iView.getTag() instanceof VideoAlbumUploadInfo) {
									VideoAlbumUploadInfo iViewInfo = (VideoAlbumUploadInfo) iView.getTag();
									// Cells without metadata have no hash id to match, so they are
									// skipped.
									if (iViewInfo.getMetaData() == null) {
										continue;
									}
									Rect viewRect = new Rect();
									// Window location gives the view's origin, and the visible
									// rect gives the part shown on screen.
									iView.getGlobalVisibleRect(viewRect);
									int[] location = new int[2];           
									iView.getLocationInWindow(location);  
									PlaceItemObject obj = new PlaceItemObject();
									obj.viewX = location[0];
									obj.viewY = location[1];
									// Measured from the view's origin to the far edge of its
									// visible part; for example viewY 50, visible top 80 and
									// visible height 120 give viewHeight 150.
									obj.viewWidth = viewRect.left - obj.viewX + viewRect.width();
									obj.viewHeight = viewRect.top - obj.viewY + viewRect.height();
									obj.mClientId = iViewInfo.getMetaData().getHashId();
									obj.screenY = 0;
									// When the top of the view is clipped, screenY is the clipped
									// amount; in the example above that is 80 - 50 = 30.
									if (viewRect.top > obj.viewY) {
										obj.screenY = viewRect.top - obj.viewY;
									} else {
										//partial
										int theight = iView.getHeight();
										// When the bottom is clipped, the full height is restored
										// and screenY turns negative; for example a visible 120 of
										// 200 gives screenY -80 and viewHeight 200.
										if (obj.viewHeight < theight) {
											obj.screenY = obj.viewHeight - theight;
											obj.viewHeight = theight;
										}
									}
									mObjList.add(obj);
								}
							}
						}						
					}
				}
			}
			FragmentStackActivity activity = (FragmentStackActivity) parentActivity;
			// The gallery is presented in this same activity under the tag "image_gallery".
			activity.presentFragment(mImageGalleryFragment, "image_gallery", false);
		} else {
			mListAdapter.selectItem(info);
			updateContextualMenuTitle();
		}

	}

	@Override
	public void delete(int position, final DeleteCallback callback) {
		final List<VideoAlbumUploadInfo> deleteList = new LinkedList<VideoAlbumUploadInfo>();
		// A position outside mUploadInfoList deletes nothing and never calls the callback.
		if (position >= 0 && position < mUploadInfoList.size()) {
			deleteList.add(mUploadInfoList.get(position));
		}

		if (!deleteList.isEmpty()) {
			delete(deleteList, callback);
		}
	}

}
