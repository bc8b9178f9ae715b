/*
 * Lets the user pick album items to share and returns them to the hosting activity's caller. The
 * activity injects the initial selection, the temp upload list and the local flag through the
 * setters before the view is built. onCreateView restores these from the saved bundle when one
 * exists, creates the list adapter and registers two broadcast receivers. Each VideoAlbumDataList
 * broadcast rebuilds the grid from VideoAlbumManager plus the temp items, then refreshes the
 * footer count and the Done button. Pressing Done, or a photo returned from the camera, packs the
 * selection and the temp list into the result intent and finishes the activity.
 */
package com.fenlabex.videoalbum;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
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

import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.Utils;
import com.fenlabex.videoalbum.LocalAlbumListAdapter.ItemInfo;
import com.fenlabex.videoalbum.service.VideoAlbumManager;
import com.fenlabex.videoalbum.service.VideoAlbumMetaData;
import com.fenlabex.videoalbum.service.VideoAlbumService;
import com.fenlabex.videoalbum.service.VideoAlbumUploadInfo;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.FragmentStackActivity;
import com.fenlabex.view.fragment.BaseFragment;
import com.zalvano.spycamera.SpyCamActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class VideoAlbumShareAddFragment extends BaseFragment implements LocalAlbumListAdapter.OnItemClickListener {

	/**
	 * The ordinal is used as the request code for the camera launch, so TakePhoto is 0 and
	 * onActivityResult compares against that.
	 */
	private enum RequestCode {    
    	TakePhoto,
    };
    
	private Dialog progressDlg;
	
	private ListView mListView;
	private View mFooterView;
	private TextView mPhotoNumTextView;
	
	private SupportMenuItem mShareMenuItem;
	private Button mShareView;
	
    private LocalAlbumListAdapter mListAdapter;
    
    /**
     * Holds only the initial selection; the live selection is the adapter's select set, which
     * onSaveInstanceState and ok() read back.
     */
    private ArrayList<VideoAlbumUploadInfo> mSelectedDataList;
    /**
     * Items created from captured photos; merged into the grid by onDataListChanged, appended to
     * by onActivityResult and returned with every result.
     */
    private ArrayList<VideoAlbumUploadInfo> mTempUploadList;
    /**
     * True lists VideoAlbumManager's data list with a camera tile first; false lists the uploaded
     * list with no camera tile.
     */
    private boolean mIsLocal;
    
    public void setSelectedDataList(ArrayList<VideoAlbumUploadInfo> dataList) {
    	mSelectedDataList = dataList;
    }
    
    public void setTempUploadList(ArrayList<VideoAlbumUploadInfo> tempUploadList) {
    	mTempUploadList = tempUploadList;
    }
    
    public void setIsLocal(boolean isLocal) {
    	mIsLocal = isLocal;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so onCreateOptionsMenu is called and the Done action view gets added.
        setHasOptionsMenu(true);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saves the adapter's current selection rather than mSelectedDataList, so picks made after
		// creation survive recreation; mListAdapter is only assigned in onCreateView.
		Set<VideoAlbumUploadInfo> selectedHashIds = mListAdapter.getSelectSet();
        ArrayList<VideoAlbumUploadInfo> shareDataList = new ArrayList<VideoAlbumUploadInfo>();
        if(selectedHashIds.isEmpty() == false) {
        	shareDataList.addAll(selectedHashIds);
        }
        outState.putParcelableArrayList("mSelectedDataList", shareDataList);
        outState.putParcelableArrayList("mTempUploadList", mTempUploadList);
        outState.putBoolean("mIsLocal", mIsLocal);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View retView = super.onCreateView(inflater, container, savedInstanceState);
		
		// On recreation the setters are not called again, so these keys, which match
		// onSaveInstanceState, are the only source of the lists and the flag.
		if(savedInstanceState != null ) {
			mSelectedDataList = savedInstanceState.getParcelableArrayList("mSelectedDataList");
			mTempUploadList = savedInstanceState.getParcelableArrayList("mTempUploadList");
			mIsLocal = savedInstanceState.getBoolean("mIsLocal");
		}
        
        mListView = (ListView)retView.findViewById(R.id.list);

        mFooterView = inflater.inflate(R.layout.video_album_list_footer_view, null);
        // The footer carries the photo and video count text; onDataListChanged hides it when the
        // count is zero.
        mListView.addFooterView(mFooterView);
        mPhotoNumTextView = (TextView) mFooterView.findViewById(R.id.photo_num_text);
        
        mListAdapter = new LocalAlbumListAdapter();
        mListView.setAdapter(mListAdapter);
        mListAdapter.setOnItemLongClickListener(this);
		// Marks the initial selection in the adapter; the grid items themselves are only filled by
		// onDataListChanged when a VideoAlbumDataList broadcast arrives.
		mListAdapter.selectItemList(mSelectedDataList);
		
		mUploadingView = retView.findViewById(R.id.loading_view);
		mUploadingView.setVisibility(View.GONE);
		mUploadControlView = (ImageView)retView.findViewById(R.id.upload_button);
		mUploadControlView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the upload: uploading pauses it, paused resumes it, and any other state
				// leaves the click with no effect.
				VideoAlbumService.ServiceUploadState state = VideoAlbumManager.getInstance().getUploadState();
				if(state == VideoAlbumService.ServiceUploadState.uploding){
					VideoAlbumManager.getInstance().pause();
				} else if(state == VideoAlbumService.ServiceUploadState.pause){
					VideoAlbumManager.getInstance().resume();
				}
			}
		});
		
        // Pads the content by the theme's action bar height so the list starts below the action
        // bar; the padding is 0 if the attribute is not set.
        TypedArray actionbarTyped = retView.getContext().obtainStyledAttributes(
        		new int[] { android.R.attr.actionBarSize });
        float actionbarHeigth = actionbarTyped.getDimension(0, 0); 
        retView.setPadding(0, (int)actionbarHeigth, 0, 0);
        
        // Any data list broadcast triggers a full rebuild of the grid items.
        addUpdateViewReceiver(new UIBroadcastCenterReceiver() {
			@Override
			public BroadcastId getActionName() {
				return BroadcastId.VideoAlbumDataList;
			}
			
			@Override
			public void onReceive(BroadcastId actionName,
					Object... objs) {
				onDataListChanged();
			}
		});
        
        addUpdateViewReceiver(new UIBroadcastCenterReceiver() {
			@Override
			public BroadcastId getActionName() {
				return BroadcastId.VideoAlbumUploadItem;
			}
			
			@Override
			public void onReceive(BroadcastId actionName,
					Object... objs) {
				onUploadingItemChange();
			}
		});
        
		return retView;
	}
	
	private View mUploadingView;
	private ImageView mUploadControlView;
	
	@Override
	protected int getContentViewLayout() {
		return R.layout.video_album_main;
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds item id 0 with a custom action view; its taps go to the button's own listener, not
		// to onOptionsItemSelected.
		mShareMenuItem = (SupportMenuItem)menu.add(0, 0, 0, null);
		mShareMenuItem.setShowAsAction(SupportMenuItem.SHOW_AS_ACTION_ALWAYS);
		mShareMenuItem.setActionView(R.layout.complete_action_item_layout);
        
        mShareView = (Button)mShareMenuItem.getActionView().findViewById(R.id.share);
        mShareView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ok();
			}
		});
        
		// The menu may be built after the data arrives, so the button state is set here as well;
		// updateShareMenuItem does nothing while mShareView is null.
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
    	ActionBar scuba = parentActivity.getSupportActionBar();
        scuba.setDisplayShowHomeEnabled(false);
        scuba.setDisplayHomeAsUpEnabled(true);
        scuba.setDisplayUseLogoEnabled(false);
        
        updateTitle();
    }

    private void updateTitle() {

		((FragmentStackActivity)parentActivity).showActionBar();
		ActionBar scuba = parentActivity.getSupportActionBar();

    	// The title shows the selected count only when there is both a selection and data; for
    	// example, 3 selected of 20 items gives the formatted count string, and anything else
    	// gives the cloud album title.
    	int dataListSize = mListAdapter.getDataList().size();
    	int size = mListAdapter.getSelectSet().size();
    	
        if(size > 0 && dataListSize > 0) {
        	
        	String title = getString(R.string.videoalbum_selected_photo_number, size);
        	scuba.setTitle(title);
        }
        else {
        	scuba.setTitle(R.string.cloud_album_title);
        }
		
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;

        // Acts only when this fragment is the top added fragment; otherwise it returns false. Home
        // finishes the whole activity with no result set here.
        List<Fragment> list = Utils.getAddedFragmentList(parentActivity.getSupportFragmentManager());

        if(list != null && list.isEmpty() == false) {
            Fragment current = list.get(list.size() - 1);
            if(current == this) {
                switch (item.getItemId()) {
                    case android.R.id.home: {
                        getActivity().finish();
                        res = true;
                        break;
                    }
                    default: {
                        res = super.onOptionsItemSelected(item);
                        break;
                    }
                }
            }
        }

        return res;
    }

    private void onDataListChanged() {
		if(getActivity() != null) {
			
			List<VideoAlbumUploadInfo> dataList;
			if(mIsLocal){
				dataList = VideoAlbumManager.getInstance().getDataList();
			} else {
				dataList = VideoAlbumManager.getInstance().getUploadedList();
			}
	        
			int videoNum = 0;
			int picNum = 0;
	        // Type 1 counts as a video and type 0 as a photo; items of any other type are counted
	        // in neither but still appear in the grid.
	        for(VideoAlbumUploadInfo item : dataList) {
	        	if(item.getMetaData().getType() == 1){
	        		videoNum++;
	        	} else if (item.getMetaData().getType() == 0){
	        		picNum++;
	        	}
	        }
	        
	        String photoNumStr;
	        // Zero and one both take the singular form, so 0 photos gives "0 " plus the singular
	        // photo string.
	        if(picNum <= 1) {
	        	photoNumStr = picNum + " " + getString(R.string.photo_singlur);
	        } else {
	        	photoNumStr = picNum + " " + getString(R.string.photo_plural);
	        }
	        
	        String videoNumStr;
	        if(videoNum <= 1) {
	        	videoNumStr	 = videoNum + " " + getString(R.string.video_singlur);
	        } else {
	        	videoNumStr = videoNum + " " + getString(R.string.video_plural);
	        }
	        
	        String totalNumStr;
	        // With 2 photos and 1 video this gives "2 <photo plural>, 1 <video singular>"; with
	        // none of either it falls to the photo string, while the footer is hidden below.
	        if(videoNum > 0 && picNum > 0){
	        	totalNumStr = photoNumStr + ", " + videoNumStr;
	        } else if(videoNum > 0){
	        	totalNumStr = videoNumStr;
	        } else {
	        	totalNumStr = photoNumStr;
	        }
	        
	        if(picNum + videoNum <= 0) {
	            mFooterView.setVisibility(View.INVISIBLE);
	        }
	        else {
	            mFooterView.setVisibility(View.VISIBLE);
	        }
	        
            mPhotoNumTextView.setText(totalNumStr);

            // Load Data
            List<ItemInfo> mItemList = new LinkedList<ItemInfo>();
        	if(mIsLocal){
        		final ItemInfo cameraItemInfo = new ItemInfo();
        		cameraItemInfo.setCameraDrawableId(R.drawable.take_photo);
        		mItemList.add(cameraItemInfo);
        	}
            for(VideoAlbumUploadInfo item : dataList) {
                final ItemInfo itemInfo = new ItemInfo();
                itemInfo.setVideoAlbumUploadInfo(item);
                mItemList.add(itemInfo);
            }
    		// A temp item that dataList already contains, by equals, is skipped so it is not shown
    		// twice.
    		for (int i = 0; i < mTempUploadList.size(); i++) {
    			VideoAlbumUploadInfo mItem = mTempUploadList.get(i);
    			if (!dataList.contains(mItem)) {
    				final ItemInfo itemInfo = new ItemInfo();
                    itemInfo.setVideoAlbumUploadInfo(mItem);
                    // Each insert goes to index 1 (index 0 while the list is empty), after the
                    // camera tile in local mode, so temp items appear in reverse order of the list.
                    mItemList.add(Math.min(1, mItemList.size()), itemInfo);
    			}
    		}
            mListAdapter.setDataList(mItemList);
	        mListAdapter.notifyDataSetChanged();
	        
            // The Done button depends on the data list size, so it is refreshed after every
            // rebuild.
            updateShareMenuItem();
		}
	}

	private void onUploadingItemChange() {
		
	}
    
	private void ok() {

        // The result list follows the set's iteration order, not the order the items were tapped.
        Set<VideoAlbumUploadInfo> selectedHashIds = mListAdapter.getSelectSet();
        ArrayList<VideoAlbumUploadInfo> shareDataList = new ArrayList<VideoAlbumUploadInfo>();
        if(selectedHashIds.isEmpty() == false) {
        	shareDataList.addAll(selectedHashIds);
        }
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(VideoAlbumShareAddActivity.IntentParam.DataList.name(), shareDataList);
        intent.putParcelableArrayListExtra(VideoAlbumShareAddActivity.IntentParam.TempList.name(), mTempUploadList);
        // The result code is the ordinal of ResultCode.Success, which is 1, so the caller must
        // compare against that ordinal.
        getActivity().setResult(VideoAlbumShareAddActivity.ResultCode.Success.ordinal(), intent);
        getActivity().finish();
	}

	@Override
	public boolean onLongClick(View view, int pos, ItemInfo itemInfo) {
		// Consumes long clicks without taking any action.
		return true;
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// -1 is Activity.RESULT_OK; a result without an intent or without the file path extra is
		// ignored.
		if(requestCode == RequestCode.TakePhoto.ordinal() && resultCode == -1 && data != null) {
			
			String mAddImageFilePath = data.getStringExtra("OututFilePath");
			
			if(mAddImageFilePath == null) {
				return;
			}
			
			// If the captured file is already in the grid, matched by local URI, it is selected
			// and the path is cleared, so no temp item is created for it.
			List<ItemInfo> dataList = mListAdapter.getDataList();
			for(ItemInfo itemInfo : dataList){
				VideoAlbumUploadInfo info = itemInfo.getVideoAlbumUploadInfo();
				if (info == null) {
					continue;
				}
				String localUri = info.getMetaData().getLocalURI();
				if (localUri != null && localUri.equals(mAddImageFilePath)) {
					mListAdapter.selectItem(info);
					mAddImageFilePath = null;
					break;
				}
			}
			
			// The result holds every selected item plus, for a path not found in the grid, a new
			// Waiting item, which also goes into the temp list so later rebuilds show it.
			ArrayList<VideoAlbumUploadInfo> shareDataList = new ArrayList<VideoAlbumUploadInfo>();
	        
	        Set<VideoAlbumUploadInfo> selectedHashIds = mListAdapter.getSelectSet();
	        shareDataList.addAll(selectedHashIds);

			if(mAddImageFilePath != null) {
				final VideoAlbumMetaData mItemData = new VideoAlbumMetaData(mAddImageFilePath, false);
				VideoAlbumUploadInfo mItem = new VideoAlbumUploadInfo(VideoAlbumUploadInfo.UploadState.Waiting, mItemData, 0);
				shareDataList.add(mItem);
				mTempUploadList.add(mItem);
			}
	        
	        // The picker returns right after one capture instead of going back to the grid.
	        Intent intent = new Intent();
	        intent.putParcelableArrayListExtra(VideoAlbumShareAddActivity.IntentParam.DataList.name(), shareDataList);
	        intent.putParcelableArrayListExtra(VideoAlbumShareAddActivity.IntentParam.TempList.name(), mTempUploadList);
	        getActivity().setResult(VideoAlbumShareAddActivity.ResultCode.Success.ordinal(), intent);
	        getActivity().finish();
		}
	}

	@Override
	public void onClick(View view, int pos, ItemInfo itemInfo) {
		
		// Might be Take Photo button
		VideoAlbumUploadInfo info = itemInfo.getVideoAlbumUploadInfo();
		if (info == null) {
			Set<VideoAlbumUploadInfo> selectedSet = mListAdapter.getSelectSet();
	        int size = selectedSet.size();
			// The camera is blocked once nine items are selected, because the captured photo would
			// join the selection.
			if (size >= 9) {
				DigiDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
						.setTitle(R.string.app_tip).setMessage(R.string.mediaPicker_choosePhotos_limit).show();
			} else {
				Intent intent = new Intent(getActivity(), SpyCamActivity.class);
				intent.putExtra("PhotoMakerMode", 6);
				startActivityForResult(intent, RequestCode.TakePhoto.ordinal());
			}

		} else if (info.getMetaData() != null) {
			Set<VideoAlbumUploadInfo> selectedSet = mListAdapter.getSelectSet();
	        int size = selectedSet.size();
			// The limit only blocks items not already in the set; an item that is already selected
			// reaches selectItem even at nine.
			if(size >= 9 
					&& !selectedSet.contains(info)) {
				
				DigiDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
							.setTitle(R.string.app_tip)
							.setMessage(R.string.mediaPicker_choosePhotos_limit)
							.show();
			}
			else {
				mListAdapter.selectItem(info);
				updateShareMenuItem();
			}
			// The title is refreshed even when the limit dialog was shown instead of a change
			// being made.
			updateTitle();
		}
	}
	
	private void updateShareMenuItem() {
		
		// mShareView is null until onCreateOptionsMenu has run.
		if(mShareView == null) {
			return;
		}
		
		boolean disabled = true;
		if(mListAdapter != null) {
			// Disabled only when both the selection and the data list are empty; with data present
			// and nothing selected, the button stays visible and enabled. When there is no
			// adapter, it stays disabled.
			disabled = mListAdapter.getSelectSet().isEmpty();
			disabled = disabled & mListAdapter.getDataList().isEmpty();
		}
		
		mShareView.setVisibility(disabled ? View.GONE : View.VISIBLE);
		mShareView.setEnabled(disabled ? false : true);
		
		if(disabled){
			// Besides being hidden, the button loses its background and text while disabled, and
			// these are restored in the else branch.
			mShareView.setBackgroundDrawable(null);
			mShareView.setText("");
		}
		else {
			mShareView.setBackgroundResource(R.drawable.btn_style_green);
			mShareView.setText(R.string.common_done);
		}
	}
}
