/*
 * Shows VideoAlbumManager's upload list so the user can pick up to nine items to send back to the
 * chat. A VideoAlbumDataList broadcast rebuilds the adapter items and the footer count, and a
 * VideoAlbumUploadItem broadcast calls onUploadingItemChange. Tapping an item goes through the
 * adapter's select set, which drives both the action bar title and the send button in the menu.
 * The send button calls ok, which returns the selection as an intent result and finishes. The
 * upload button pauses or resumes the manager's upload depending on its current state.
 */
package com.fenlabex.videoalbum;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.Utils;
import com.fenlabex.videoalbum.service.VideoAlbumManager;
import com.fenlabex.videoalbum.service.VideoAlbumService;
import com.fenlabex.videoalbum.service.VideoAlbumUploadInfo;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.FragmentStackActivity;
import com.fenlabex.view.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.frakbot.imageviewex.ImageViewNext;

public class ChatVideoAlbumFragment extends BaseFragment implements LocalAlbumListAdapter.OnItemClickListener {
    private enum RequestCode {
        None,
    }

    private ListView mListView;
    private LocalAlbumListAdapter mListAdapter;
    private static final int SHARE_ITEM_ID = 1;

    private View mUploadingView;
    private ImageViewNext mUploadingImageView;
    private TextView mUploadingState;
    private TextView mUploadRemain;
    private ImageView mUploadControlView;
    private ProgressBar mUploadProgress;
    private View mFooterView;
    private TextView mPhotoNumTextView;
    /**
     * Set from whether the manager's data list is empty each time the list is rebuilt.
     */
    private boolean mHasData;
    private ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback;
    private SupportMenuItem mShareMenuItem;
    private Button mShareView;
    /**
     * Holds at most one wait dialog: it is created only when null and cleared on dismissal.
     */
    private Dialog progressDlg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and adds the send button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retView = super.onCreateView(inflater, container, savedInstanceState);
        mListView = (ListView)retView.findViewById(R.id.list);
        // The footer is added before setAdapter, because ListView on older platform releases
        // accepts footers only before an adapter is set.
        mFooterView = inflater.inflate(R.layout.video_album_list_footer_view, null);
        mListView.addFooterView(mFooterView);
        mPhotoNumTextView = (TextView)mFooterView.findViewById(R.id.photo_num_text);
        mListAdapter = new LocalAlbumListAdapter();
        mListView.setAdapter(mListAdapter);
        // This fragment is the adapter's item listener, and onClick and onLongClick below receive
        // its events.
        mListAdapter.setOnItemLongClickListener(this);

        mUploadingView = retView.findViewById(R.id.loading_view);
        mUploadingView.setVisibility(View.GONE);
        mUploadingImageView = (ImageViewNext)retView.findViewById(R.id.uploading_photo);
        mUploadingState = (TextView)retView.findViewById(R.id.uploading_text);
        mUploadRemain = (TextView)retView.findViewById(R.id.remain_photo_text);

        mUploadProgress = (ProgressBar)retView.findViewById(R.id.uploading_progress);

        mUploadControlView = (ImageView)retView.findViewById(R.id.upload_button);
        mUploadControlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoAlbumService.ServiceUploadState state = VideoAlbumManager.getInstance().getUploadState();
                // Only the uploading and paused states act; a tap in any other state does nothing.
                if (state == VideoAlbumService.ServiceUploadState.uploding) {
                    VideoAlbumManager.getInstance().pause();
                } else if (state == VideoAlbumService.ServiceUploadState.pause) {
                    VideoAlbumManager.getInstance().resume();
                }
            }
        });
        // keep the content below the overlaid action bar
        TypedArray actionbarSizeTypedArray = retView.getContext().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize});
        // Falls back to 0 padding when the theme has no actionBarSize.
        float h = actionbarSizeTypedArray.getDimension(0, 0);
        retView.setPadding(0, (int)h, 0, 0);
        // The data-list broadcast triggers a full rebuild of the list and footer.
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
        return retView;
    }

    @Override
    protected int getContentViewLayout() {
        return R.layout.video_album_main;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item has no id or title. Its action view is the send button, so taps reach
        // mShareView's listener and not onOptionsItemSelected.
        mShareMenuItem = (SupportMenuItem) menu.add(Menu.NONE, Menu.NONE, Menu.NONE, null);
        mShareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mShareMenuItem.setActionView(R.layout.complete_action_item_layout);
        mShareView = (Button) mShareMenuItem.getActionView().findViewById(R.id.share);
        mShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ok();
            }
        });
        // The menu is rebuilt when the activity invalidates it on resume, so the button state is
        // reapplied from the current selection.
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
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        updateTitle();
    }

    private void updateTitle() {
        ((FragmentStackActivity)parentActivity).showActionBar();
        ActionBar actionBar = parentActivity.getSupportActionBar();
        // Example: three selected items give videoalbum_selected_photo_number formatted with 3. No
        // selection gives cloud_album_title.
        int size = mListAdapter.getSelectSet().size();
        if (size > 0) {
            String title = getString(R.string.videoalbum_selected_photo_number, size);
            actionBar.setTitle(title);
        } else{
            actionBar.setTitle(R.string.cloud_album_title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        List<Fragment> fList = Utils.getAddedFragmentList(parentActivity.getSupportFragmentManager());
        if(fList != null && !fList.isEmpty()) {
            final Fragment f = fList.get(fList.size() - 1);
            // Acts only when this fragment is the last one added. Otherwise it returns false so a
            // covered fragment does not consume the event.
            if(f == this) {
                final int itemId = item.getItemId();
                switch (itemId) {
                    case android.R.id.home:
                        // Home/up closes the whole activity rather than popping a fragment.
                        getActivity().finish();
                        ret = true;
                        break;
                    default:
                        ret = super.onOptionsItemSelected(item);
                        break;
                }
            }
        }
        return ret;
    }

    private void onDataListChanged() {
        // Broadcasts can arrive after detach, and getString below needs an attached activity.
        if (getActivity() == null) {
            return;
        }
        ArrayList<VideoAlbumUploadInfo> dataList = VideoAlbumManager.getInstance().getDataList();
        mHasData = false;
        if (!dataList.isEmpty()) {
            mHasData = true;
        }
        int videoNum = 0;
        int picNum = 0;
        // type 1 is a video, type 0 a picture
        for(VideoAlbumUploadInfo info : dataList) {
            // Items without metadata, or with a type other than 0 or 1, count toward neither total
            // but are still listed below.
            if (info.getMetaData() == null) {
                continue;
            }
            if (info.getMetaData().getType() == 1) {
                videoNum ++;
            } else if (info.getMetaData().getType() == 0){
                picNum++;
            }
        }
        String picNumText;
        // Zero and one both use the singular: picNum 0 gives "0 " plus photo_singlur.
        if (picNum <= 1) {
            picNumText = picNum + " " + getString(R.string.photo_singlur);
        } else {
            picNumText = picNum + " " + getString(R.string.photo_plural);
        }

        String videoNumText;
        if (videoNum <= 1) {
            videoNumText = videoNum + " " + getString(R.string.video_singlur);
        } else {
            videoNumText = videoNum + " " + getString(R.string.video_plural);
        }
        String showText;
        // Example: 2 pictures and 1 video give the picture text, ", ", then the video text. With
        // no videos only the picture text is used, even when it reads 0.
        if (videoNum > 0 && picNum > 0) {
            showText = picNumText + ", " + videoNumText;
        } else if (videoNum > 0) {
            showText = videoNumText;
        } else {
            showText = picNumText;
        }
        if (picNum + videoNum <= 0) {
            // INVISIBLE keeps the footer's space in the list while hiding the text.
            mFooterView.setVisibility(View.INVISIBLE);
        } else {
            mFooterView.setVisibility(View.VISIBLE);
        }
        mPhotoNumTextView.setText(showText);
        // Each refresh wraps every info, in data-list order, into a new ItemInfo list that
        // replaces the adapter's items.
        List<LocalAlbumListAdapter.ItemInfo> mItemList = new LinkedList<LocalAlbumListAdapter.ItemInfo>();
        Iterator<VideoAlbumUploadInfo> iterator = dataList.iterator();
        while (iterator.hasNext()) {
            VideoAlbumUploadInfo info = iterator.next();
            LocalAlbumListAdapter.ItemInfo itemInfo = new LocalAlbumListAdapter.ItemInfo();
            itemInfo.setVideoAlbumUploadInfo(info);
            mItemList.add(itemInfo);
        }
        mListAdapter.setDataList(mItemList);
        mListAdapter.notifyDataSetChanged();
        // The send button is reevaluated against the adapter's current select set.
        updateShareMenuItem();
    }

    private void onUploadingItemChange() {
    }

    private void ok() {
        Set<VideoAlbumUploadInfo> selectedHashIds = mListAdapter.getSelectSet();
        if (!selectedHashIds.isEmpty()) {
            ArrayList<VideoAlbumUploadInfo> shareDataList = new ArrayList<VideoAlbumUploadInfo>();
            // Copied into an ArrayList because the extra needs a parcelable ArrayList. Set
            // iteration order decides the order of the result.
            shareDataList.addAll(selectedHashIds);
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra(ChatVideoAlbumActivity.IntentParam.DataList.name(), shareDataList);
            // The result code is 1, not Activity.RESULT_OK, so the caller must compare against
            // this ordinal. With nothing selected no result is set.
            getActivity().setResult(ChatVideoAlbumActivity.ResultCode.Success.ordinal(), intent);
        }
        getActivity().finish();
    }

    private void removeProgressDlg() {
        // Dismisses only while a parent activity is attached; otherwise the dialog reference is
        // kept.
        if (progressDlg != null && parentActivity != null) {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }

    private void createWaitPorgressDialog() {
        if (progressDlg == null) {
            progressDlg = DialogBuilder.showProgress(getActivity(), getString(R.string.app_tip), getString(R.string.app_waiting), false, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    removeProgressDlg();
                    LoginInfo.getSingleton().cancelAllLoginAndRegister();
                }
            });
        }
    }

    @Override
    public boolean onLongClick(View view, int pos, LocalAlbumListAdapter.ItemInfo info) {
        // Consumes long clicks without changing the selection.
        return true;
    }

    @Override
    public void onClick(View view, int pos, LocalAlbumListAdapter.ItemInfo itemInfo) {
        VideoAlbumUploadInfo info = itemInfo.getVideoAlbumUploadInfo();
        if (info.getMetaData() == null) {
            return;
        }
        Set<VideoAlbumUploadInfo> selectedSet = mListAdapter.getSelectSet();
        // Example: with nine selected, tapping a tenth item shows the limit dialog. Tapping one
        // already selected still reaches selectItem.
        int maxSeleteItemNum = 9;
        if (selectedSet.size()>= maxSeleteItemNum && !selectedSet.contains(info)) {
            DigiDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                    .setTitle(R.string.app_tip)
                    .setMessage(R.string.mediaPicker_choosePhotos_limit)
                    .show();
        } else {
            mListAdapter.selectItem(info);
            updateShareMenuItem();
        }
        // Runs in both branches, so the title always matches the set's size.
        updateTitle();
    }

    private void updateShareMenuItem() {
        // Null until the options menu has been created.
        if (mShareView != null) {
            boolean disable = true;
            if (mListAdapter != null) {
                disable = mListAdapter.getSelectSet().isEmpty();
            }
            // An empty selection hides and disables the button and clears its background and text.
            // A non-empty one shows the green send button.
            mShareView.setVisibility(disable ? View.GONE : View.VISIBLE);
            mShareView.setEnabled(!disable);
            if (disable) {
                mShareView.setBackgroundDrawable(null);
                mShareView.setText("");
            } else {
                mShareView.setBackgroundResource(R.drawable.btn_style_green);
                mShareView.setText(R.string.send);
            }
        }
    }
}
