/*
 * Shows the chat message list in a tab. It builds the entries from ChatMsgInfoManager, puts a
 * set-avatar prompt and a mobile-contacts entry in front, and refreshes them when chat, network or
 * own-profile broadcasts arrive through receivers registered with the base fragment. Tapping an
 * entry opens its chat; when no chat session matches it, the entry's type string picks an extra
 * screen such as group join, avatar picking or friend invitation. Long-pressing offers to hide the
 * entry's messages. An avatar pick returns in onActivityResult, where GetUserIconTask loads,
 * compresses and uploads the image behind a progress dialog and then rebuilds the list.
 */
package com.fenlabex.view.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.NotificationThread;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.dialog.ListDialogFragment;
import com.fenlabex.ui.dialog.ListDialogListener;
import com.fenlabex.ui.more.MainNoNet;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.FileManager;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.GroupJoin;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiTabActivity;
import com.fenlabex.view.activity.InviteFriendsActivity;
import com.fenlabex.view.adapter.ChatMessageListAdapter;
import com.global.context.helper.GlobalContextHelper;
import com.zalvano.spycamera.SpyCamActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ChatMessagesFragment extends DigiBaseFragment {

	/**
	 * Progress dialog for the avatar upload; it is null whenever none is showing, which is how
	 * showProcessDlg avoids opening a second one.
	 */
	private Dialog mProgressDlg = null;
	private ChatMessageListAdapter mListAdapter ;
	private ListView mListView;
	private View mNotConnectedView;
	/**
	 * One instance serves every long press, and each press overwrites its mMsgItem, so the hide
	 * action applies to the most recently long-pressed entry.
	 */
	private MyOnDeleteMsgItemClickListener mOnDeleteItemClickListener = new MyOnDeleteMsgItemClickListener();
	private long lastClickTime = 0;

	// for load more.
	public boolean AutoLoadMore = true;

	@Override
	protected int getContentViewLayout() {
		return R.layout.messages_intab_list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View retView = super.onCreateView(inflater, container, savedInstanceState);

		// The list lives in the subclass layout that the base class inflated into its root view,
		// so the lookup goes through the returned view.
		mListView = (ListView) retView.findViewById(R.id.main_chatting_lv);
		mListAdapter = new ChatMessageListAdapter();
		mListView.setAdapter(mListAdapter);

		mListView.setScrollingCacheEnabled(false);
		
		mNotConnectedView = retView.findViewById(R.id.no_net_warn_ll);
		mNotConnectedView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoNoNet();
			}
		});
		
		mListAdapter.setOnItemClickListener(new MyOnItemClickListener());

		mListAdapter.setOnItemLongClickListener(new MyOnItemLongClickListener());
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Runs only when scrolling stops and the list has more than 5 rows. loadMore fires
				// once the last visible position is within 8 of the end; e.g. with 20 rows it
				// fires from position 11 on (11 >= 20 - 1 - 8).
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getCount() > 5) {
					int lastItem = view.getLastVisiblePosition();
					int itemCount = view.getCount();//return the number of items this adapter is holding
					if (lastItem >= itemCount - 1 - 8//8: the item numbers have not attach in screen 
							) {
						loadMore();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
			}
		});

        updateSoundView();
		
		// Registered through the base class so they are unregistered again in onDestroyView; each
		// refreshes part of the screen when its broadcast arrives.
		addUpdateViewReceiver(new NetworkReceiver());
		addUpdateViewReceiver(new ReadNewMsgReceiver());
		addUpdateViewReceiver(new MyUserInfoReceiver());
		
		// scroll to the first item
		mListView.setSelection(mListView.getHeaderViewsCount()); 
		return retView;
	}

	class MyOnItemLongClickListener implements ChatMessageListAdapter.OnItemLongClickListener{

		@Override
		public boolean onItemLongClick(View view, int position) {
			boolean result = false;
			// The position is used as the adapter index directly here; returning false when there
			// is no entry reports the long press as not handled.
			ChatMsgInfoManager.ItemType msgItem = (ChatMsgInfoManager.ItemType) mListAdapter.getItem(position);
			if (msgItem != null) {
				// Stored before the dialog opens because the dialog callback only gets the chosen
				// text and index, not the entry.
				mOnDeleteItemClickListener.mMsgItem = msgItem;
				
				ListDialogFragment.show(getChildFragmentManager(), msgItem.getName(), new String[] {getString(R.string.hide)}, mOnDeleteItemClickListener);
				result = true;
			}
			return result;
		}
	}
	
	private class MyOnDeleteMsgItemClickListener implements ListDialogListener{
		public ChatMsgInfoManager.ItemType mMsgItem;
		
		@Override
		public void onListItemSelected(String value, int number) {
			// The dialog offers only the hide option, so any selection deletes the stored messages
			// of the entry's session id.
			ChatMsgInfoManager.getSingleton().getDbHelper().delChatMsg(mMsgItem.getSessionId());
		}
		
	}
	
	class MyOnItemClickListener implements ChatMessageListAdapter.OnItemClickListener{
		@Override
		public void onItemClick(View view, int pos) {
			if (LogUtility.isEnable()) {
				LogUtility.traceBegin();
			}


			// Converts the list position to an adapter index by removing header rows; e.g. with
			// one header, pos 4 becomes index 3. An index equal to getCount() is treated as the
			// row past the data and triggers loadMore.
			int i = pos - mListView.getHeaderViewsCount();
			if (i == mListView.getCount()) {
				loadMore();
				
			} else if (i < mListView.getCount() && !mListAdapter.isHasAlwaysSelectedItemByIndex()) {
                // Reached only while the adapter has no always-selected item; the chat is opened
                // first for every entry type.
                ChatMsgInfoManager.ItemType item = (ChatMsgInfoManager.ItemType) mListAdapter.getItem(i);

                ChatMsgInfoManager.getSingleton().gotoChat(getActivity(), item.getSessionId(), item.getType());

                ChatSessionInfo sessionInfo =
                        ChatSessionInfoManager
                                .getSingleton()
                                .getSessionByServerId(item.getSessionId(), ChatSessionInfoManager.serverStrType2ClientType(item.getType()));
                // When no session matches the entry's server id and type, the type string picks an
                // extra screen to open; any other type opens nothing more.
                if (sessionInfo == null) {

                    String msgType = item.getType();
                    if ("noti_group_join".equals(msgType)) {
                        gotoGroupJoin(i);

                    } else if ("set_avatar".equals(msgType)) {
                        gotoSetAvatar(i);
                    } else if ("mobile_contact".equals(msgType)) {
                        gotoMobileFriend();
                    } else if ("facebook_contact".equals(msgType)){
                        gotoFaceBookFriend();
                    }
                }
                if (LogUtility.isEnable()) {
                    LogUtility.traceEnd();
                }

			}
		}
	}

	private void gotoGroupJoin(int position) {
		// The position is an adapter index that the caller has already corrected for header rows.
		ChatMsgInfoManager.ItemType item = (ChatMsgInfoManager.ItemType) mListAdapter.getItem(position);
		String userId = "" + item.getSessionId();
		Intent intent = new Intent(getActivity(), GroupJoin.class);
		intent.putExtra("notiId", userId);
		intent.putExtra("noti_type", "noti_group_join");
		int unreadCnt = item.getUnreadCount();
		intent.putExtra("unreadCnt", unreadCnt);
		// The unread count is passed to GroupJoin and then zeroed on the entry itself, so the
		// entry shows as read when the list is redrawn.
		item.setUnreadCount(0);
		intent.putExtra("fromview", "MessageInTab");
		startActivity(intent);
	}
	
	private void loadMore(){
	}


	private void gotoNoNet() {
		Intent intent = new Intent(getActivity(), MainNoNet.class);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void gotoFaceBookFriend() {

		Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
		// The enum constant's name is the extra key that selects the starting tab of
		// InviteFriendsActivity.
		intent.putExtra(DigiTabActivity.IntentParam.ACTIVE_TAB.name(), "facebook_friends");
		startActivity(intent);
	}
	
	private void gotoMobileFriend() {
		Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
		intent.putExtra(DigiTabActivity.IntentParam.ACTIVE_TAB.name(), "contact_friends");
		startActivity(intent);
	}
	
	private void gotoSetAvatar(int position) {

		DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mListAdapter.setNoAlwaysSelectedItem();
				mListAdapter.notifyDataSetChanged();
			}
		};

		String[] strs = new String[] {getString(R.string.selectattach_camera), getString(R.string.choose_from_album) };
		ListDialogFragment.show(getFragmentManager(), getString(R.string.settings_photo), strs, new ListDialogListener() {
			public void onListItemSelected(String value, int number) {
				// The chosen option is matched by its localized text, so these comparisons must
				// use the same string resources as the options array. Either option does nothing
				// when Utils.checkIsCardExist returns false.
				if (getString(R.string.selectattach_camera).equals(value)) {
						if (Utils.checkIsCardExist(getActivity())) {
							SpyCamActivity.takePhoto(ChatMessagesFragment.this, 1, 2);
						}
				} else if(getString(R.string.choose_from_album).equals(value)){
						if (Utils.checkIsCardExist(getActivity())) {
							SpyCamActivity.selectFromAlbum(ChatMessagesFragment.this);
						}
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 0 is Activity.RESULT_CANCELED, so cancelled picks stop here before data is read.
		if (resultCode == 0) {
			return;
		}

		if (requestCode == 1025) {
			// The returned URI goes on to startPhotoZoom; the other two request codes both upload
			// temp.jpg from the image cache directory.
			SpyCamActivity.startPhotoZoom(ChatMessagesFragment.this, data.getData());

		} else if (requestCode == 1024) {
			String newAvatarPath = FileManager.getImageCachePath(GlobalContextHelper.getContext()) + "temp.jpg";
			// The dialog opens before execute, and onPostExecute dismisses it.
			showProcessDlg();
			new GetUserIconTask().execute(newAvatarPath);
		} else if (requestCode == 1026) {
			String newAvatarPath = FileManager.getImageCachePath(GlobalContextHelper.getContext()) + "temp.jpg";

			showProcessDlg();

			new GetUserIconTask().execute(newAvatarPath);
		}
	}
	
	/**
	 * Uses AsyncTask-style method names, but execute calls doInBackground directly on the caller's
	 * thread; the upload reply comes back through the network handler's onFinish.
	 */
	private class GetUserIconTask{

		private byte[] loadPhotoFromDisk(String fullpath) {
			// Reads the file through Utils.readFileAndResize with 640 and re-encodes it as JPEG at
			// quality 100; a null bitmap shows an out-of-memory toast and returns null.
			Bitmap sendBitmap = Utils.readFileAndResize(fullpath, 640);
			if (sendBitmap == null) {
				Toast.makeText(GlobalContextHelper.getContext(), R.string.app_out_of_memory, Toast.LENGTH_LONG).show();
				return null;
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			sendBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
			byte[] streamByte = os.toByteArray();
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return streamByte;
		}

		public void execute(String...info){
			doInBackground(info);
		}
		
		protected void doInBackground(String... info) {
			byte[] streamByte = loadPhotoFromDisk(info[0]);

			// A null image skips the upload but still calls onPostExecute, so the progress dialog
			// is removed.
			if (streamByte == null) {
				onPostExecute(null);

			} else {
				NetworkEngine.getSingleton().updateMyIcon("jpg", streamByte, new DigiJsonHttpResponseHandler() {
					@Override
					public void onFinish(FastJSONObject content) {
						// The JSON reply is handed to onPostExecute, which ends the progress
						// dialog.
						GetUserIconTask.this.onPostExecute(content);
					}
				});
			}
		}

		protected void onPostExecute(FastJSONObject result) {
			// The dialog is removed for every result; a null result stops here with no alert and
			// no list refresh.
			removeProgressDlg();
			if (result != null) {
				try {

					// A reply without a system error code carries the new avatar, which MyUserInfo
					// stores; otherwise its error message is shown in an alert. Anything thrown is
					// printed, so the list refresh below still runs.
					if (result != null && !ERROR_CODE.hasSystemErrorCode(result)) {
						MyUserInfo.getSingleton().setAvatarByJson(result);
					} else {
						DialogBuilder.alert(getActivity(), ERROR_CODE.getSystemErrorMsg(GlobalContextHelper.getContext(), result), getString(R.string.app_tip));
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}

				// Rebuilding the list drops the set-avatar entry once the stored icon is no longer
				// empty or a default image.
				updateListView();
			}
		}
	}
	
	private void removeProgressDlg() {
		if (mProgressDlg != null) {
			try{
				// dismiss may throw IllegalArgumentException; the field is cleared either way, so
				// a later showProcessDlg creates a new dialog.
				mProgressDlg.dismiss();
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}
			mProgressDlg = null;
		}
	}
	
	private void showProcessDlg() {
		if (mProgressDlg == null) {
			// Cancelling the dialog goes through removeProgressDlg, so the field is cleared when
			// the user cancels.
			mProgressDlg = DialogBuilder.showProgress(getActivity(), getString(R.string.app_tip), getString(R.string.app_waiting), true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					removeProgressDlg();
				}
			});
		}
	}
	
	private void updateNetStateUI() {
		// The warning bar shows while the app cannot reach the network and hides otherwise;
		// tapping it opens MainNoNet.
		if (!GlobalContextHelper.getSingleton().isCanAccessNetwork()) {
			mNotConnectedView.setVisibility(View.VISIBLE);

		} else {
			mNotConnectedView.setVisibility(View.GONE);
		}
	}
	
	private class NetworkReceiver extends UIBroadcastCenterReceiver{

		@Override
		public BroadcastId[] getActionNames() {
			// All three connection broadcasts lead to the same refresh of the warning bar and
			// title.
			return new BroadcastId[]{BroadcastId.ConnectivityAction,BroadcastId.OnChannelConnect,BroadcastId.OnChannelShowDisconnect};
		}

		@Override
		public void onReceive(BroadcastId actionName, Object... objs) {
			updateNetStateUI();
			updateTitle();
		}
	}
	
	private void updateTitle() {
		if (ChatMsgInfoManager.getSingleton().isLoadingNew() || !NotificationThread.getSingleton().isShowDisconnected()) {

		}
		
	}

	private class ReadNewMsgReceiver extends UIBroadcastCenterReceiver {

		@Override
		public BroadcastId getActionName() {
			return BroadcastId.ChatMsgInfo;
		}

		@Override
		public void onReceive(BroadcastId actionName, Object... objs) {
			updateTitle();
			// Each chat message broadcast rebuilds the whole list from the manager.
			updateListView();
		}
	}

	public void updateSoundView() {
	}


	public void updateListView() {

        // The key is always empty here, so the branch below always runs and builds the full list.
        String searchKey = "";
		ChatMsgInfoManager.ItemListType itemList = new ChatMsgInfoManager.ItemListType();
		if( searchKey.length() == 0){
			// The set-avatar entry is added only when the profile info is current and the icon URL
			// is null, empty or one of the two default images.
			if(MyUserInfo.getSingleton().isNewest()){
				String icon = MyUserInfo.getSingleton().getProfile_image_url();
				if(icon == null || icon.equals("") || icon.contains("pic_default_s.png") ||
						icon.contains("pic_default_q.png")){

					itemList.add(ChatMsgInfoManager.createSetAvatarMsgItem(getActivity()));
				}
			}
			
			// mobile contact entry
			itemList.add(ChatMsgInfoManager.createMobileFriendMsgItem(getActivity()));
			itemList.addAll(ChatMsgInfoManager.getSingleton().getInAppMsgList());
			// The final order comes from ChatMsgInfoManager.sortMsgList, not from the order in
			// which entries were added.
			ChatMsgInfoManager.sortMsgList(itemList);

		}
		
		// The new list replaces the adapter data wholesale before the view is notified.
		mListAdapter.setDataList(itemList);
		mListAdapter.notifyDataSetChanged();

		if(ChatMsgInfoManager.getSingleton().isNewest()){
			// user has reached to the end
			AutoLoadMore =  false;
		}
	}
	
	private class MyUserInfoReceiver extends UIBroadcastCenterReceiver {
		
		@Override
		public BroadcastId getActionName() {
			return BroadcastId.UserBean;
		}

		@Override
		public boolean isFirstCallOnReceiver() {
			// Returning false keeps registration from calling onReceive with null arguments, so
			// refreshes happen only on real UserBean broadcasts.
			return false;
		}

		@Override
		public void onReceive(BroadcastId actionName, Object... objs) {
			if (objs != null && objs.length > 0) {
				// The first argument must be a Bundle holding the UserId key; only updates for the
				// signed-in user rebuild the list.
				Bundle bundle = (Bundle) objs[0];
				int userId = bundle.getInt(UserBean.UpdateUI_Param.UserId.name());
				if (userId == MyUserInfo.getSingleton().getId()) {
					updateListView();
				}
			}
		}
	}
	
}
