/*
 * Shows the local video album as a selectable list whose first tile opens the camera, lets the
 * user pick up to nine photos or videos, and hands the picks to VideoAlbumShareActivity. Data
 * arrives from VideoAlbumManager through a broadcast into onDataListChanged, which rebuilds the
 * adapter's ItemInfo list as camera tile, then temporary items, then the manager's items. The
 * adapter's select set and mTempUploadInfoList are the shared state: both are saved in instance
 * state, sent to the share screen, and merged back in onActivityResult. A long press opens a
 * gallery over the same items, and getItemList reports where the visible thumbnails sit on screen,
 * keyed by hash id.
 */
package com.fenlabex.videoalbum;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.multiplemedia.gallery.ImageShareGalleryForLocalAlbumFragment;
import com.fenlabex.multiplemedia.gallery.ImageShareGalleryForLocalAlbumFragment.OnCompleteButtonClickListener;
import com.fenlabex.multiplemedia.mediaitem.CommonMediaItem;
import com.fenlabex.multiplemedia.mediaitem.MediaItem;
import com.fenlabex.multiplemedia.mediaitem.MediaItemUtility;
import com.fenlabex.multiplemedia.util.FragmentActionBarUtil;
import com.fenlabex.multiplemedia.view.GalleryViewPager;
import com.fenlabex.multiplemedia.view.GalleryViewPager.PlaceItemObject;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.Utils;
import com.fenlabex.videoalbum.LocalAlbumListAdapter.ItemInfo;
import com.fenlabex.videoalbum.LocalAlbumListAdapter.MySubHolder;
import com.fenlabex.videoalbum.VideoAlbumShareActivity.IntentParam;
import com.fenlabex.videoalbum.VideoAlbumShareActivity.ResultCode;
import com.fenlabex.videoalbum.service.VideoAlbumManager;
import com.fenlabex.videoalbum.service.VideoAlbumMetaData;
import com.fenlabex.videoalbum.service.VideoAlbumService;
import com.fenlabex.videoalbum.service.VideoAlbumUploadInfo;
import com.fenlabex.videoalbum.service.VideoAlbumUploadInfo.UploadState;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.FragmentStackActivity;
import com.fenlabex.view.adapter.BaseMultiColListAdapter.BaseHolder;
import com.fenlabex.view.fragment.BaseFragment;
import com.zalvano.spycamera.SpyCamActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class LocalAlbumFragment extends BaseFragment implements LocalAlbumListAdapter.OnItemClickListener {

	/**
	 * Created in onCreateView, so every method that reads the select set needs the view to have
	 * been created first.
	 */
	private LocalAlbumListAdapter mListAdapter;
	/**
	 * Last list fetched from VideoAlbumManager in onDataListChanged; the adapter list is rebuilt
	 * from it on each broadcast.
	 */
	private ArrayList<VideoAlbumUploadInfo> mDataList;
	
	private TextView mPhotoNumTextView;
	private View mFooterView;
	private ListView mListView;
	private ImageView mUploadControlView;
	private Button mShareView;
	/**
	 * Items that are not yet in the manager's list, such as a photo just taken or items returned
	 * by the share screen; they are shown right after the camera tile and are dropped once the
	 * manager's list contains the same local URI.
	 */
	private ArrayList<VideoAlbumUploadInfo> mTempUploadInfoList = new ArrayList<VideoAlbumUploadInfo>();
	
	/**
	 * Stays null until the options menu is created, which is why updateShareMenuItem checks
	 * mShareView before touching it.
	 */
	private SupportMenuItem mShareMenuItem;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true); 		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The selection is stored as a list of parcelables, and onCreateView restores it with
		// selectItemList.
		Set<VideoAlbumUploadInfo> selectedHashIds = mListAdapter.getSelectSet();
		ArrayList<VideoAlbumUploadInfo> shareDataList = new ArrayList<VideoAlbumUploadInfo>();
		shareDataList.addAll(selectedHashIds);
		outState.putParcelableArrayList("shareDataList", shareDataList);
		outState.putParcelableArrayList("mTempUploadInfoList", mTempUploadInfoList);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		View retView = super.onCreateView(inflater, container, savedInstanceState);
		mListAdapter = new LocalAlbumListAdapter();
		if (savedInstanceState != null) {
			ArrayList<VideoAlbumUploadInfo> shareDataList = savedInstanceState.getParcelableArrayList("shareDataList");
			mListAdapter.selectItemList(shareDataList);
			
			// This replaces the empty list from the field initializer, so taken photos still
			// waiting to appear survive a recreation.
			mTempUploadInfoList = savedInstanceState.getParcelableArrayList("mTempUploadInfoList");
		}
		mListView = (ListView) retView.findViewById(R.id.list);
        mFooterView = inflater.inflate(R.layout.video_album_list_footer_view, null);
        // The footer is added before setAdapter, and it holds the photo and video count text.
        mListView.addFooterView(mFooterView);
        mPhotoNumTextView = (TextView) mFooterView.findViewById(R.id.photo_num_text);
		mListView.setAdapter(mListAdapter);
		mListAdapter.setOnItemLongClickListener(this);
		retView.findViewById(R.id.loading_view).setVisibility(View.GONE);
		
		mUploadControlView = (ImageView) retView.findViewById(R.id.upload_button);
		mUploadControlView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button toggles only between uploading and paused; in any other service state
				// a tap does nothing.
				VideoAlbumService.ServiceUploadState state = VideoAlbumManager.getInstance().getUploadState();
				if (state == VideoAlbumService.ServiceUploadState.uploding) {
					VideoAlbumManager.getInstance().pause();
				} else if (state == VideoAlbumService.ServiceUploadState.pause) {
					VideoAlbumManager.getInstance().resume();
				}
			}
		});
		
		// Leave room for the overlaid action bar
		TypedArray actionbarSizeTypedArray = retView.getContext().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
		// The dimension falls back to 0 when the theme has no actionBarSize, which leaves no top
		// padding.
		float h = actionbarSizeTypedArray.getDimension(0, 0);  
		retView.setPadding(0, (int) h, 0, 0);
		
		// Each VideoAlbumDataList broadcast rebuilds the list from the manager; this is the only
		// place the list is first filled.
		addUpdateViewReceiver(new UIBroadcastCenterReceiver() {			
			@Override
			public BroadcastId getActionName() {
				return BroadcastId.VideoAlbumDataList;
			}
			
			@Override
			public void onReceive(BroadcastId actionName, Object... obj) {
				onDataListChanged();
			}
		});
		
		addUpdateViewReceiver(new UIBroadcastCenterReceiver() {			
			@Override
			public BroadcastId getActionName() {
				return BroadcastId.VideoAlbumUploadItem;
			}
			
			@Override
			public void onReceive(BroadcastId actionName, Object... obj) {
				onUploadingItemChange();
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
		// The item has id 0 and no title, and its action view is the custom layout holding the
		// share button.
		mShareMenuItem = (SupportMenuItem) menu.add(Menu.NONE, 0,
		Menu.NONE, null);	
		mShareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	 
		mShareMenuItem.setActionView(R.layout.complete_action_item_layout); 
		mShareView = (Button) mShareMenuItem.getActionView().findViewById(R.id.share);
		mShareView.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) { 
				share();
			}
		});	
		
		// The share button only exists now, so its state is synced here to the selection restored
		// in onCreateView.
		updateShareMenuItem();
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((FragmentStackActivity)parentActivity).showActionBar();
		((FragmentStackActivity)parentActivity).updateActionBar();
	}
	
	@Override
	public void applySelfActionBar() {
		super.applySelfActionBar();
		((FragmentStackActivity)parentActivity).showActionBar();
		ActionBar actionBar = parentActivity.getSupportActionBar();
		// Home is shown as an Up arrow, and onOptionsItemSelected turns that press into finishing
		// the activity.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		
		updateTitle();
		
		FragmentActionBarUtil.setActionBarBackgroundDrawable(this, getResources().getDrawable(R.drawable.action_bar_background));
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handle = false;
		// Menu events reach every added fragment, so this one acts only when it is the last added
		// fragment, that is, the one on top.
		List<Fragment> list = Utils.getAddedFragmentList(parentActivity.getSupportFragmentManager());
		if (list != null && !list.isEmpty()) {
			Fragment fragment = list.get(list.size()-1);
			if (fragment == this) {
				switch (item.getItemId()) {
				case android.R.id.home:
					getActivity().finish();
					handle = true;
					break;
				default:
					handle = super.onOptionsItemSelected(item);
					break;
				}
			}
		}
		
		return handle;
	}
	
	/**
	 * Ordinals are the request codes: None takes 0, so Share is 1 and TakePhoto is 2. Reordering
	 * the values changes the codes matched in onActivityResult.
	 */
	private enum RequestCode {
		None,
		Share,
		TakePhoto,
	}

	private void share() {
		Set<VideoAlbumUploadInfo> selectedHashIds = mListAdapter.getSelectSet();
		// With nothing selected, no share screen is opened.
		if (!selectedHashIds.isEmpty()) {
			ArrayList<VideoAlbumUploadInfo> shareDataList = new ArrayList<VideoAlbumUploadInfo>();
			shareDataList.addAll(selectedHashIds);
			Intent intent = new Intent(getActivity(), VideoAlbumShareActivity.class);
			intent.putParcelableArrayListExtra(IntentParam.DataList.name(), shareDataList);
			// The temporary list goes along so the share screen can hand it back under TempList.
			intent.putParcelableArrayListExtra(IntentParam.TempList.name(), mTempUploadInfoList);
			intent.putExtra(VideoAlbumShareActivity.IntentParam.IsLocal.name(), true);
			startActivityForResult(intent, RequestCode.Share.ordinal());
		}
	}

	
	private void onDataListChanged() {
		// Broadcasts can arrive after the fragment has left its activity, and getString would then
		// fail, so nothing is done.
		if (this.getActivity() != null) {
			mDataList = VideoAlbumManager.getInstance().getDataList();
			int videoNum = 0;
			int picNum = 0;
			Iterator<VideoAlbumUploadInfo> iterator = mDataList.iterator();
			while(iterator.hasNext()) {
				VideoAlbumUploadInfo info = iterator.next();
				// Type 1 counts as video and type 0 as picture; items of any other type are in
				// neither count.
				if (info.getMetaData().getType() == 1) {
					videoNum++;
				} else if (info.getMetaData().getType() == 0) {
					picNum++;
				}
			}

			String photoNumStr;
			// Zero and one both take the singular string, so an empty album reads as 0 followed by
			// the singular photo word.
			if (picNum <= 1) {
				photoNumStr = picNum + " " + getString(R.string.photo_singlur);
			} else {
				photoNumStr = picNum + " " + getString(R.string.photo_plural);
			}
			
			String videoNumStr;
			if (videoNum <= 1) {
				videoNumStr = videoNum + " " + getString(R.string.video_singlur);
			} else {
				videoNumStr = videoNum + " " + getString(R.string.video_plural);
			}
			
			String totalNumStr;
			// For example, 3 pictures and 1 video give "3 <photo plural>, 1 <video singular>", and
			// 0 pictures with 2 videos give only the video part.
			if (videoNum > 0 && picNum > 0) {
				totalNumStr = photoNumStr + ", " + videoNumStr;
			} else if (videoNum > 0) {
				totalNumStr = videoNumStr;
			} else {
				totalNumStr = photoNumStr;
			}
			
			// The footer is hidden rather than removed, so it keeps its place in the list.
			if (picNum + videoNum <= 0) {
				mFooterView.setVisibility(View.INVISIBLE);
			} else {
				mFooterView.setVisibility(View.VISIBLE);
			}
			
			mPhotoNumTextView.setText(totalNumStr);
			List<ItemInfo> itemList = new LinkedList<ItemInfo>();
			// The camera tile carries no upload info, and onClick uses that null to tell it apart
			// from media items.
			ItemInfo cameraItemInfo = new ItemInfo();
			cameraItemInfo.setCameraDrawableId(R.drawable.take_photo);
			itemList.add(cameraItemInfo);
			iterator = mDataList.iterator();
			while(iterator.hasNext()) {
				VideoAlbumUploadInfo info = iterator.next();

				ItemInfo itemInfo = new ItemInfo();
				itemInfo.setVideoAlbumUploadInfo(info);
				itemList.add(itemInfo);
			}
	
			Set<VideoAlbumUploadInfo> selectedSet = mListAdapter.getSelectSet();
			VideoAlbumUploadInfo firstInfo = null;
			// A temporary item whose local URI now appears in the manager's list is dropped from
			// the temporary list, and if it was selected its selection moves to the manager's
			// instance so it is not lost.
			if (!mTempUploadInfoList.isEmpty()) {
				for (final ItemInfo itemInfo : itemList) {
					VideoAlbumUploadInfo info = itemInfo.getVideoAlbumUploadInfo();
					if (info != null) {
						String localUri = info.getMetaData().getLocalURI();
						if (firstInfo == null) firstInfo = info;
						for (VideoAlbumUploadInfo tempInfo : mTempUploadInfoList) {
							if (localUri != null && localUri.equals(tempInfo.getMetaData().getLocalURI())) {
								// The loop breaks straight after removing, so the for-each over
								// mTempUploadInfoList never continues over the changed list.
								mTempUploadInfoList.remove(tempInfo);
								if (selectedSet.remove(tempInfo)) {
									selectedSet.add(info);
								}
								break;
							}
						}
					}
				}
			}
			
			// Temporary items go right after the camera item
			iterator = mTempUploadInfoList.iterator();
			while (iterator.hasNext()) {
				VideoAlbumUploadInfo tempInfo = iterator.next();
				ItemInfo itemInfo = new ItemInfo();
				itemInfo.setVideoAlbumUploadInfo(tempInfo);
				// Each item is inserted at index 1, so the temporary items end up in reverse
				// order: with A then B in the list, the result is camera, B, A, then the manager's
				// items.
				itemList.add(1, itemInfo);
			}
			
			// The title and share button are refreshed afterwards because reconciliation may have
			// changed the select set.
			mListAdapter.setDataList(itemList);
			mListAdapter.notifyDataSetChanged();
			updateTitle();
			updateShareMenuItem();
		}
	}
	
	private void onUploadingItemChange() {

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RequestCode.Share.ordinal()) {
			// A successful send ends the host activity with RESULT_OK; any other result with data
			// brings the share screen's state back into this list.
			if (resultCode == ResultCode.SendSuccess.ordinal()) {
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish(); 
			} else if (data != null) {	
				ArrayList<VideoAlbumUploadInfo> newSelectedDataList = data.getParcelableArrayListExtra(IntentParam.DataList.name());
				ArrayList<VideoAlbumUploadInfo> newTempUploadInfo = data.getParcelableArrayListExtra(IntentParam.TempList.name());
				if (newTempUploadInfo != null) {
					List<ItemInfo> adapterDataList = mListAdapter.getDataList();
					for (int i = 0; i < newTempUploadInfo.size(); i++) {
						VideoAlbumUploadInfo info = newTempUploadInfo.get(i);
						// An item is added only if it is not already in the temporary list, so
						// returning from the share screen several times adds no duplicates.
						if (!adapterDataList.contains(info) && !mTempUploadInfoList.contains(info)) {
							mTempUploadInfoList.add(info);
						}
					}
					// The list is rebuilt right away so the returned temporary items appear after
					// the camera tile.
					onDataListChanged();
				}
				if (newSelectedDataList != null) {
					// The returned list replaces the old selection, so items the user deselected
					// on the share screen are deselected here too.
					mListAdapter.getSelectSet().clear();
					mListAdapter.selectItemList(newSelectedDataList);
					updateTitle();	
				}
			}	
		} else if (requestCode == RequestCode.TakePhoto.ordinal() && resultCode == Activity.RESULT_OK && data != null) {
			// The camera activity returns the saved file path under this key.
			String mAddImageFilePath = data.getStringExtra("OututFilePath");
			
			if (mAddImageFilePath != null) {
				List<ItemInfo> dataList = mListAdapter.getDataList();
				for (final ItemInfo itemInfo : dataList) {
					VideoAlbumUploadInfo info = itemInfo.getVideoAlbumUploadInfo();
					if (info == null) continue;
					String localUri = info.getMetaData().getLocalURI();
					// If the new file is already listed, its existing item is selected, and
					// clearing the path stops a second temporary item from being made.
					if (localUri != null && localUri.equals(mAddImageFilePath)) {
						mListAdapter.selectItem(info);
						mAddImageFilePath = null;
						break;
					}
				}
				if (mAddImageFilePath != null) {				
					// A photo the manager has not listed yet becomes a waiting temporary item with
					// zero progress, placed right after the camera tile and selected.
					VideoAlbumMetaData metaData = new VideoAlbumMetaData(mAddImageFilePath, false);
					VideoAlbumUploadInfo uploadInfo = new VideoAlbumUploadInfo(UploadState.Waiting, metaData, 0.0f);
					mTempUploadInfoList.add(uploadInfo);
					ItemInfo itemInfo = new ItemInfo();
					itemInfo.setVideoAlbumUploadInfo(uploadInfo);
					
					List<ItemInfo> adapterDataList = mListAdapter.getDataList();
					adapterDataList.add(1, itemInfo);
					mListAdapter.setDataList(adapterDataList);
					mListAdapter.selectItem(uploadInfo);
				}
				updateTitle();
				updateShareMenuItem();
				
		
				Set<VideoAlbumUploadInfo> selectedHashIds = mListAdapter.getSelectSet();
				ArrayList<VideoAlbumUploadInfo> shareDataList = new ArrayList<VideoAlbumUploadInfo>();
				shareDataList.addAll(selectedHashIds);
				// After taking a photo the share screen opens directly with the updated selection,
				// built the same way as in share().
				Intent intent = new Intent(getActivity(), VideoAlbumShareActivity.class);
				intent.putParcelableArrayListExtra(IntentParam.DataList.name(), shareDataList);
				intent.putParcelableArrayListExtra(IntentParam.TempList.name(), mTempUploadInfoList);
				intent.putExtra(VideoAlbumShareActivity.IntentParam.IsLocal.name(), true);
				startActivityForResult(intent, RequestCode.Share.ordinal());
			}
		}
	}
	
	@Override
	public boolean onLongClick(View view, int pos, ItemInfo info) {
		// The camera tile has no upload info, so a long press on it opens nothing but still
		// reports the press as handled.
		if (info.getVideoAlbumUploadInfo() != null) {
			ArrayList<MediaItem> items = new ArrayList<MediaItem>();
			Set<VideoAlbumUploadInfo> selectSet = mListAdapter.getSelectSet();
			List<ItemInfo> adapterDataList = mListAdapter.getDataList();
			if (adapterDataList != null) {
				// The gallery is built from the list's items after the camera item, in list order.
				for (final ItemInfo listItem : adapterDataList) {
					VideoAlbumUploadInfo dataInfo = listItem.getVideoAlbumUploadInfo();
					if (dataInfo == null) continue;
					VideoAlbumMetaData metaData = dataInfo.getMetaData();
					String mimeType = null;
					String thumbnaiUrl = null;
					String url = null;
					int rotation = 0;
					if (metaData != null) {
						// The type picks the mime type, URLs and rotation; for an unknown type
						// only a wildcard mime type is set, and for missing metadata all stay
						// null.
						switch (metaData.getType()) {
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
						}
					}
					CommonMediaItem commonItem = new CommonMediaItem();
					commonItem.setMimeType("image/*");
					commonItem.setThumbnaiUrl(thumbnaiUrl);
					commonItem.setUrl(url);
					commonItem.setMimeType(mimeType);
					// The gallery shows each item's current selection state, taken from the
					// adapter's select set.
					boolean isSelect = selectSet.contains(dataInfo);
					
					commonItem.setSelectState(isSelect);
					MediaItem item = MediaItemUtility.convert(commonItem);
					// Items with metadata use their hash id as the unique id, which is what
					// getItemList puts in mClientId, so the handler below can match gallery items
					// to on-screen thumbnails.
					int indexId = items.size();
					if (dataInfo.getMetaData() != null)
						item.setUniqueId(dataInfo.getMetaData().getHashId());					
					else
						item.setUniqueId("index:" + indexId);
					item.setRotation(rotation);
					items.add(item);
				}
			}
            ImageShareGalleryForLocalAlbumFragment galleryFragment = new ImageShareGalleryForLocalAlbumFragment();
            galleryFragment.setMediaItems(items);
            GalleryViewPager.IItemObjectHandler handler = new GalleryViewPager.IItemObjectHandler() {
				
				@Override
				public PlaceItemObject getItemObjectFromList(String clientId) {
					// The visible positions are read again on each lookup, so they match the
					// list's current scroll.
					ArrayList<PlaceItemObject> ls = getItemList();
					for (int i=0; i<ls.size(); i++) {
						PlaceItemObject item = ls.get(i);
						if (item.mClientId.equals(clientId))
							return item;
					}
					return null;
				}
			};
			galleryFragment.setItemObjectHandler(handler);
            // List position 0 is the camera tile, so list position p is gallery index p - 1; for
            // example, a long press at position 3 opens the gallery at index 2.
            galleryFragment.setPosition(pos - 1);
            galleryFragment.setOnOnCompleteButtonClickListener(new OnCompleteButtonClickListener() {
                @Override
                public void onSelect(int pos) {
					// The reverse mapping: gallery index pos is list item pos + 1, and it goes
					// through onClick so the nine-item limit still applies.
					ItemInfo item = (ItemInfo) mListAdapter.getRealItem(pos + 1);
					LocalAlbumFragment.this.onClick(null, pos, item);
                }
				
				@Override
				public void onClick() {
					// The gallery's complete button shares the current selection through the same
					// path as the action bar button.
					share();
				}
            });
            FragmentStackActivity activity = (FragmentStackActivity)parentActivity;
            // The gallery is pushed onto the host's fragment stack; while it is on top,
            // onOptionsItemSelected here ignores menu events.
            activity.presentFragment(galleryFragment, "image_gallery", false);
		}
		return true;
	}
    
    
	/**
	 * Only rows now attached to the ListView are walked, so thumbnails scrolled off screen are
	 * absent and a lookup for them returns null.
	 */
	public ArrayList<PlaceItemObject> getItemList() {
		ArrayList<PlaceItemObject> ls = new ArrayList<PlaceItemObject>();

		if (mListView != null) {
			int len = mListView.getChildCount();
			for (int i = 0; i < len; i++) {
				View v = mListView.getChildAt(i);
				if (v != null && v.getTag() != null
						&& v.getTag() instanceof BaseHolder) {

					int subLen = ((ViewGroup) v).getChildCount();
					for (int k = 0; k < subLen; k++) {
						View v1 = ((ViewGroup) v).getChildAt(k);
						if (v1 != null && v1.getTag() != null
								&& v1.getTag() instanceof MySubHolder) {
							MySubHolder holder = (MySubHolder) v1.getTag();
							View iView = holder.getImageView();
							if (iView != null && 
									iView.getTag() instanceof VideoAlbumUploadInfo){
								VideoAlbumUploadInfo iViewInfo = (VideoAlbumUploadInfo)iView.getTag();
								if (iViewInfo.getMetaData() == null){
									continue;
								}
								
								Rect viewRect = new Rect();
								iView.getGlobalVisibleRect(viewRect);
								
								int location[] = new int[2];
								iView.getLocationInWindow(location);
								
								PlaceItemObject obj = new PlaceItemObject();
								obj.viewX = location[0];
								obj.viewY = location[1];
								// The width runs from the view's left edge to the right edge of
								// its visible part; for example, viewX 10 and a visible rect from
								// 10 to 110 give 100.
								obj.viewWidth = (viewRect.left - obj.viewX + viewRect.width());
								obj.viewHeight = (viewRect.top - obj.viewY + viewRect.height());
								obj.mClientId = iViewInfo.getMetaData().getHashId();
								obj.screenY = 0;
								// When the top is clipped, screenY is the hidden height above the
								// visible part; for example, viewY 100 with a visible top of 140
								// gives 40.
								if (viewRect.top > obj.viewY){
									obj.screenY = viewRect.top - obj.viewY;
								}else{
									// When only the bottom is clipped, screenY becomes negative
									// and the height is reset to the full view height; for
									// example, a 200-pixel view showing 150 gives screenY -50 and
									// viewHeight 200.
									int theight = iView.getHeight();
									if (obj.viewHeight < theight){
										obj.screenY = obj.viewHeight - theight;
										obj.viewHeight = theight; 
									}
								}
								ls.add(obj);
							}
						}
					}
				}
			}
		}
		return ls;
	}

	@Override
	public void onClick(View view, int pos, ItemInfo itemInfo) {
		
		VideoAlbumUploadInfo info = itemInfo.getVideoAlbumUploadInfo();
		// A null upload info means the camera tile; with nine items already selected the camera is
		// blocked, since a new photo would be selected on return.
		if (info == null) {
			Set<VideoAlbumUploadInfo> selectedSet = mListAdapter.getSelectSet();
			int size = selectedSet.size();
			if (size >= 9) {
				DigiDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())						
				.setTitle(R.string.app_tip)
				.setMessage(R.string.mediaPicker_choosePhotos_limit)
				.show();
			} else {
				Intent intent = new Intent(getActivity(),
						SpyCamActivity.class);
				intent.putExtra("PhotoMakerMode",
						6);
				startActivityForResult(intent,
						RequestCode.TakePhoto.ordinal());
			}
		} else if (info.getMetaData() != null) {
			Set<VideoAlbumUploadInfo> selectedSet = mListAdapter.getSelectSet();
			int size = selectedSet.size();
			// At the limit of nine, only items already in the set may still be passed to
			// selectItem; any new pick shows the limit dialog.
			if (size >= 9 && !selectedSet.contains(info)) {
				DigiDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())						
				.setTitle(R.string.app_tip)
				.setMessage(R.string.mediaPicker_choosePhotos_limit)
				.show();
			} else {
				mListAdapter.selectItem(info);
				updateShareMenuItem();
				updateTitle();
			}
		}
	}
	
	private void updateShareMenuItem() {
		if (mShareView != null) {
			boolean isEmpty = true;
			if (mListAdapter != null) {
				isEmpty = mListAdapter.getSelectSet().isEmpty();
			}
			// An empty selection hides and disables the share button and clears its text and
			// background; a non-empty one shows it as a green done button.
			mShareView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
			mShareView.setEnabled(!isEmpty);
			if (isEmpty) {
				mShareView.setBackgroundDrawable(null);
				mShareView.setText("");
			} else {
				mShareView.setBackgroundResource(R.drawable.btn_style_green);
				mShareView.setText(R.string.common_done);
			}
		}
	}

	private void updateTitle() {
		((FragmentStackActivity)parentActivity).showActionBar();
		ActionBar actionBar = parentActivity.getSupportActionBar();
		int size = mListAdapter.getSelectSet().size();
		if (size > 0) {
			// The title shows the selected count, and with nothing selected it falls back to the
			// singular photo string.
			String title = getString(R.string.videoalbum_selected_photo_number, size);
			actionBar.setTitle(title);
		} else {
			actionBar.setTitle(R.string.photo_singlur);
		}
	}
}
