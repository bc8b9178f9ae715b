/*
 * Shows friend requests in a NewFriendListView and reacts to their buttons. Whenever the
 * new-friend, friend or contact-friend info changes, and on resume, it reloads a sorted copy of
 * NewFriendInfoManager's list. Tapping a user opens a profile card. "Add" asks for a greeting and
 * sends a say-hi task, "Accept" sends a reply task, and long-press offers deletion. Both tasks
 * share one blocking loading dialog that their result listeners dismiss before handling the
 * response.
 */
package com.fenlabex.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.ContactFriendInfoManager;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.NewFriendInfo;
import com.fenlabex.baseinfo.NewFriendInfoManager;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.task.NewFriendReplySayHiTask;
import com.fenlabex.task.NewFriendSayHiTask;
import com.fenlabex.ui.NewFriendListView;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.profile.ProfileCard;
import com.global.context.helper.GlobalContextHelper;

import java.util.Collections;
import java.util.Comparator;

public class NewFriendListFragment extends Fragment implements NewFriendListView.OnUserClickListener, NewFriendListView.OnButtonClickListener {
	public static final String LAYOUT_ID = "LAYOUT_ID";
	public static final String CONTROL_ID = "CONTROL_ID";
	private int mLayoutId;
	private int mControlId;
	private NewFriendListView mListView;

	private BroadcastReceiver mUnreadFriendsReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter(NewFriendInfoManager.ON_INFO_CHANGED);
		filter.addAction(FriendInfoManager.ON_INFO_CHANGED);
        filter.addAction(ContactFriendInfoManager.ON_INFO_CHANGED);
		mUnreadFriendsReceiver = new UnreadFriendsReceiver();
		// Registration on the activity is undone in onDestroy, so the receiver lives for the
		// fragment's whole lifetime.
		getActivity().registerReceiver(mUnreadFriendsReceiver, filter);
		mUnreadFriendsReceiver.onReceive(null, null);
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mUnreadFriendsReceiver);
		super.onDestroy();
	}

	@Override
	public void OnClickUser(int id, int type, int from) {
		Intent i = new Intent(getActivity(), ProfileCard.class);
		i.putExtra("USER_ID", id);
		i.putExtra("TYPE", type);
		i.putExtra("FROM", from);
		startActivity(i);
	}
	/**
	 * Each tap makes a fresh listener holding the target id, source type and input field. The
	 * message is read only when "send" is pressed.
	 */
	@Override
	public void OnClickAdd(int id, int fromType) {
		final EditText input = new EditText(getActivity());
		
		final OnAddFriendClickListener listener = new OnAddFriendClickListener();
		listener.mId = id;
		listener.mInputMsg = input;
		listener.mFromType = fromType;
		AlertDialog d = new AlertDialog.Builder(getActivity()).setTitle(R.string.profile_sayhi_txt)
		.setView(input).setPositiveButton(R.string.app_send, listener)
		.setNegativeButton(R.string.common_cancel, null).create();
		// Forces the keyboard open so the user can type the greeting at once.
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		d.show();
	}
	@Override
	public void OnClickAccept(int id, NewFriendInfo item) {
		createLoadingDialog();
		// The id is sent as a string, and the source type is mapped to the server's form.
		NewFriendReplySayHiTask task = new NewFriendReplySayHiTask(""+id, "1", NewFriendInfo.UserFromType.convertToServerType(item.getFromType()));
		AcceptTaskResultListener listener = new AcceptTaskResultListener();
		listener.mItem = item;
		task.execute(listener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onReceive ignores its context and intent, so it can be called directly to refresh the
		// list after returning to the screen.
		if (mUnreadFriendsReceiver != null) {
			mUnreadFriendsReceiver.onReceive(null, null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayoutId = getArguments().getInt(LAYOUT_ID);
		mControlId = getArguments().getInt(CONTROL_ID);
		View view = inflater.inflate(mLayoutId, container, false);
		// A CONTROL_ID of 0 means the inflated root is itself the list; otherwise the list is
		// looked up by that id.
		if (mControlId == 0) {
			mListView = (NewFriendListView) view;
		} else {
			mListView = (NewFriendListView) view.findViewById(mControlId);
		}

		mListView.setOnUserClickListener(this);
		mListView.setOnButtonClickListener(this);
		mListView.setOnItemLongClickListener(mItemLongListener);
		return view;
	}
	
	@Override
	public void onDestroyView () {
		// Clearing the reference makes later broadcasts skip refreshing while no view exists.
		mListView = null;
		super.onDestroyView();
	}
	
	class UnreadFriendsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts arriving before onCreateView or after onDestroyView do nothing.
			if (mListView != null) {
				NewFriendInfoManager info = NewFriendInfoManager.getSingleton();
				NewFriendInfoManager.ItemListType dataList = new NewFriendInfoManager.ItemListType();
				// The rows go into a new ItemListType so that sorting reorders this list, not the
				// one returned by getDataList.
				dataList.addAll(info.getDataList());
	    		sort(dataList);
	    		mListView.setDataList(dataList);
	    		mListView.notifyDataSetChanged();
			}
		}
		
	};
	
	class MyOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			NewFriendInfo friend = (NewFriendInfo)parent.getItemAtPosition(position);
			// One shared delete listener is reused, so the id is stored just before its dialog
			// appears.
			mOnDelItemClickListener.mFriendId = friend.getId();
			
			Dialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(friend.getOriginalName())
			.setItems(new String[] {
					getResources().getString(R.string.dialog_del),
			},  mOnDelItemClickListener)
			.show();
			dialog.setCanceledOnTouchOutside(true);
			return true;
		}
		
	}
	
	private MyOnItemLongClickListener mItemLongListener = new MyOnItemLongClickListener();
	
	private MyOnDelItemClickListener mOnDelItemClickListener = new MyOnDelItemClickListener();
	
	private class MyOnDelItemClickListener implements DialogInterface.OnClickListener {

		public long mFriendId;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The dialog has a single item, so which is not checked; any choice deletes the stored
			// id.
			NewFriendInfoManager.getSingleton().removeById(mFriendId);
			NewFriendInfoManager.getSingleton().updateUI(GlobalContextHelper.getContext());
		}
	}

	/**
	 * Puts items with network data before those without. Within each group, later times come
	 * first. For example, two network items with times 200 and 100 give subRet=100, so the result
	 * is -1 and 200 sorts first. Only the sign of the long difference is used, which avoids
	 * overflow from casting it to int.
	 */
	public void sort(NewFriendInfoManager.ItemListType dataList) {
    	Collections.sort(dataList, new Comparator<NewFriendInfoManager.ItemType>() {
			@Override
			public int compare(NewFriendInfoManager.ItemType object0, NewFriendInfoManager.ItemType object1) {
				NewFriendInfoManager.ItemType friend0 = (NewFriendInfoManager.ItemType) object0;
				NewFriendInfoManager.ItemType friend1 = (NewFriendInfoManager.ItemType) object1;
				long subRet = (friend0).getTime() - (friend1).getTime();
				int ret;

				if (friend0.isNetData() && !friend1.isNetData()) {
					ret = -1;
				} else if (!friend0.isNetData() && friend1.isNetData()) {
					ret = 1;
				} else {
					ret = (subRet > 0) ? -1 : (subRet < 0) ? 1 : 0;
				}

				return ret;
			}
		});
    }
    
	private Dialog mLoadingDialog;
	/**
	 * At most one loading dialog exists; repeated calls while it is showing reuse it.
	 */
	private void createLoadingDialog() {
		if (mLoadingDialog == null) {
			mLoadingDialog = DialogBuilder.showProgressNotCancel(getActivity(), getString(R.string.app_tip), getString(R.string.app_loading_data), true);
		}
	}

	private void destroyLoadingDialog() {
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
			// Nulling the field lets the next createLoadingDialog build a new one.
			mLoadingDialog = null;
		}
	}
	private class AcceptTaskResultListener implements ITaskResultListener {

		public NewFriendInfo mItem;

		@Override
		public void onResult(FastJSONObject result) {
			destroyLoadingDialog();
			// A missing result or a system error code shows an alert. Only a status of "true"
			// counts as success.
			if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
				DialogBuilder.alert(getActivity(), ERROR_CODE.getSystemErrorMsg(getActivity(), result), getActivity().getString(R.string.app_tip));
			} else {
				try {
					if (result.getString("status").equals("true")) {
						UserBean ub = new UserBean();
						ub.setId(mItem.getId());
						ub.profile_image_url2 = mItem.getIconUrl();
						ub.setName(mItem.getOriginalName());
						// The accepted request becomes a friend entry built from the request's id,
						// icon and name.
						FriendInfoManager.getSingleton().addFriend(ub);
						DialogBuilder.showToast(R.string.successful);
					} else {
						DialogBuilder.showToast(R.string.doing_fail);
					}
				} catch (Throwable e) {
				}
			}
		}
		
	}
	private class OnAddFriendClickListener implements DialogInterface.OnClickListener {

		public int mFromType;
		public int mId;
		public EditText mInputMsg;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String txt = mInputMsg.getText().toString();
			createLoadingDialog();
			NewFriendSayHiTask task = new NewFriendSayHiTask(""+mId, txt, NewFriendInfo.UserFromType.convertToServerType(mFromType));
			AddTaskResultListener mAddTaskResultListener = new AddTaskResultListener();
			mAddTaskResultListener.mId = mId;
			task.execute(mAddTaskResultListener);
		}
		
	}
	class AddTaskResultListener implements ITaskResultListener {
		int mId;

		@Override
		public void onResult(FastJSONObject result) {
			destroyLoadingDialog();
			if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
				DialogBuilder.alert(getActivity(), ERROR_CODE.getSystemErrorMsg(getActivity(), result), getActivity().getString(R.string.app_tip));
			} else {
				try {
					if (result.getString("status").equals("true")) {
						DialogBuilder.showToast(R.string.successful);
						// Records that a greeting was sent to this id, then redraws the list so
						// rows can reflect it.
						DigiApplication.getSingleton().saveSayhiState(mId, true);
						mListView.notifyDataSetChanged();
					} else {
						DialogBuilder.showToast(R.string.doing_fail);
					}
				} catch (Throwable e) {
					LogUtility.error(e);
				}
			}
		}
	}
}
