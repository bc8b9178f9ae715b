/*
 * Shows a list of new-friend entries in a layout chosen by the fragment arguments, and handles
 * taps, button presses and long presses on its rows. onCreateView finds the NewFriendListView and
 * registers this fragment as its user and button listener, along with a long-click listener. It
 * also registers a receiver that, on new-friend, friend or contact broadcasts, sorts a copy of the
 * manager's data and pushes it into the list. Accepting an entry shows a loading dialog and runs a
 * reply task; its listener dismisses the dialog and, on success, adds the user to the friend
 * manager. Adding opens a greeting text dialog that targets this fragment, and a long press offers
 * a one-entry delete menu.
 */
package com.fenlabex.view.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.NewFriendInfo;
import com.fenlabex.baseinfo.NewFriendInfoManager;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.task.NewFriendReplySayHiTask;
import com.fenlabex.ui.NewFriendListView;
import com.fenlabex.ui.dialog.BaseDialogFragment;
import com.fenlabex.ui.dialog.EditTextDialogFragment;
import com.fenlabex.ui.dialog.ListDialogFragment;
import com.fenlabex.ui.dialog.ListDialogListener;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.profile.ProfileCard;

import java.util.Collections;
import java.util.Comparator;

public class NewFriendListFragment extends DigiBaseFragment implements NewFriendListView.OnUserClickListener, NewFriendListView.OnButtonClickListener {
    /**
     * Argument keys that onCreateView reads; callers must put both ints into the arguments bundle.
     */
    public static final String CONTROL_ID = "CONTROL_ID";
    public static final String LAYOUT_ID = "LAYOUT_ID";

    /**
     * Returned by getContentViewLayout, so it is assigned before super.onCreateView runs.
     */
    private int mLayoutId;
    /**
     * Zero means the inflated root view is itself the list; any other value is the list's view id
     * inside that root.
     */
    private int mControlId;
    /**
     * One shared progress dialog: createLoadingDialog reuses it if it is already open, and
     * destroyLoadingDialog dismisses it and clears it.
     */
    private Dialog mLoadingDialog;

    private NewFriendListView mListView;
    /**
     * Shared by every long press, which writes the chosen entry's id into it before showing the
     * menu.
     */
    private MyOnDelItemClickListener mOnDelItemClickListener = new MyOnDelItemClickListener();


    @Override
    public void OnClickUser(int uid, int type, int from) {
        // Opens the profile card, passing the user id, type and source as extras.
        Intent i = new Intent(getActivity(), ProfileCard.class);
        i.putExtra("USER_ID", uid);
        i.putExtra("TYPE", type);
        i.putExtra("FROM", from);
        startActivity(i);
    }


    @Override
    public void OnClickAdd(int uid, int type) {
        // The dialog keeps the id and type in its arguments rather than fields, so they are still
        // there if the dialog is recreated.
        AddFriendDialog dialog = new AddFriendDialog(this, uid, type);
        dialog.show(getFragmentManager(), null);
    }


    @Override
    public void OnClickAccept(int uid, NewFriendInfo item) {
        createLoadingDialog();
        // The uid is sent as a string, and the item's from-type is converted to the server's form
        // before sending.
        NewFriendReplySayHiTask newFriendReplySayHiTask = new NewFriendReplySayHiTask(uid + "", "1", NewFriendInfo.UserFromType.convertToServerType(item.getFromType()));
        AcceptTaskResultListener acceptTaskResultListener = new AcceptTaskResultListener();
        // The listener keeps the item so it can build the new friend's UserBean once the server
        // reports success.
        acceptTaskResultListener.mItem = item;
        newFriendReplySayHiTask.execute(acceptTaskResultListener);
    }


    @Override
    public int getContentViewLayout() {
        return mLayoutId;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both ids are read first, so getContentViewLayout already returns the argument's layout
        // when super.onCreateView runs.
        mLayoutId = getArguments().getInt(LAYOUT_ID);
        mControlId = getArguments().getInt(CONTROL_ID);

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (mControlId == 0) {
            mListView = ((NewFriendListView) view);
        } else {
            mListView = ((NewFriendListView) view.findViewById(mControlId));
        }
        mListView.setOnUserClickListener(this);
        mListView.setOnButtonClickListener(this);
        // mItemLongListener is an instance field initialised at construction, so it is already set
        // here even though it is declared lower down.
        mListView.setOnItemLongClickListener(mItemLongListener);
        // The receiver refreshes this list whenever one of its broadcasts arrives.
        super.addUpdateViewReceiver(new UnreadFriendsReceiver());
        return view;
    }


    @Override
    public void onDestroyView() {
        // Cleared so the receiver and the add dialog's callback see null and skip updates once the
        // view is gone.
        mListView = null;
        super.onDestroyView();
    }


    /**
     * Sorts in place: network entries come before the rest, and within each group newer times come
     * first. For example, two network entries with times 100 and 50 give subRet 50, which returns
     * -1, so the entry with 100 goes first; equal times return 0 and keep their order.
     */
    public void sort(NewFriendInfoManager.ItemListType dataList) {
        Collections.sort(dataList, new Comparator<NewFriendInfoManager.ItemType>() {
            @Override
            public int compare(NewFriendInfoManager.ItemType lhs, NewFriendInfoManager.ItemType rhs) {
                // Only the sign of the difference is used.
                long subRet = lhs.getTime() - rhs.getTime();
                NewFriendInfoManager.ItemType friend1 = lhs;
                NewFriendInfoManager.ItemType friend2 = rhs;
                int result = 0;

                // network items first, then newest first
                if (friend1.isNetData() && !friend2.isNetData()) {
                    result = -1;
                } else if (!friend1.isNetData() && friend2.isNetData()) {
                    result = 1;
                } else {
                    if (subRet > 0) {
                        result = -1;
                    } else if (subRet < 0) {
                        result = 1;
                    }
                }
                return result;
            }
        });
    }


    private void createLoadingDialog() {
        // Skipping creation when a dialog already exists keeps repeated accepts from stacking
        // several dialogs.
        if (mLoadingDialog == null) {
            mLoadingDialog = DialogBuilder.showProgressNotCancel(getActivity(), getString(R.string.app_tip), getString(R.string.app_loading), true);
        }
    }


    private void destroyLoadingDialog() {
        // Calling this when no dialog is open does nothing.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }


    /**
     * Text-entry dialog that sends an add request with the typed greeting for one user.
     */
    public static class AddFriendDialog extends EditTextDialogFragment {
        private static final String ARG_ID = "id";
        private static final String ARG_FROM_TYPE = "from_type";
        private NewFriendListFragment mOwner;
        private int mId;
        private int mFromType;


        /**
         * No-argument constructor that the fragment framework uses to recreate the dialog; state
         * then comes back from the arguments in build.
         */
        public AddFriendDialog() {
        }


        private AddFriendDialog(NewFriendListFragment owner, int id, int fromType) {
            // The owner is stored as the target fragment rather than in a field, so build can look
            // it up again after the dialog is recreated.
            setTargetFragment(owner, 0);
            Bundle args = new Bundle();
            args.putInt(ARG_ID, id);
            args.putInt(ARG_FROM_TYPE, fromType);
            setArguments(args);
        }


        @Override
        public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
            super.build(builder);
            // Owner, id and type are reloaded on every build, so a recreated dialog gets them from
            // the target fragment and the arguments.
            mOwner = (NewFriendListFragment) getTargetFragment();
            mId = getArguments().getInt(ARG_ID);
            mFromType = getArguments().getInt(ARG_FROM_TYPE);
            builder.setTitle(R.string.profile_sayhi_txt);
            builder.setPositiveButton(R.string.send, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks up the user by id and sends the current edit-text contents with the
                    // converted from-type.
                    UserBean user = UserInfoManager.getSingleton().getUser(mId);
                    String txt = getEditText().getText().toString();
                    user.addFriend(txt, NewFriendInfo.UserFromType.convertToServerType(mFromType), new ITaskResultListener() {
                        @Override
                        public void onResult(FastJSONObject obj) {
                            mOwner.destroyLoadingDialog();
                            // A null result or a system error code shows an alert with the error
                            // message and stops.
                            if (obj == null || ERROR_CODE.hasSystemErrorCode(obj)) {
                                DialogBuilder.alert(mOwner.getActivity(), ERROR_CODE.getSystemErrorMsg(mOwner.getActivity(), obj), mOwner.getActivity().getString(R.string.app_tip));
                                return;
                            }
                            try {
                                // A "status" of "true" marks the greeting as sent for this id and
                                // refreshes the owner's list if its view still exists.
                                if (obj.getString("status").equals("true")) {
                                    DialogBuilder.showToast(R.string.successful);
                                    DigiApplication.getSingleton().saveSayhiState(mId, true);
                                    if (mOwner.mListView != null) {
                                        mOwner.mListView.notifyDataSetChanged();
                                    }
                                } else {
                                    DialogBuilder.showToast(R.string.failed);
                                }
                            } catch (Throwable e) {
                                LogUtility.error(e);
                            }
                        }
                    });
                    // The dialog closes right after the request starts; the callback works through
                    // mOwner rather than through this dialog.
                    dismiss();
                }
            });

            builder.setNegativeButton(R.string.common_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return builder;
        }
    }


    private class AcceptTaskResultListener implements ITaskResultListener {
        /**
         * Set by OnClickAccept before the task is executed.
         */
        public NewFriendInfo mItem;


        @Override
        public void onResult(FastJSONObject result) {
            // The loading dialog is dismissed first, whatever the outcome.
            destroyLoadingDialog();
            if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
                DialogBuilder.alert(getActivity(), ERROR_CODE.getSystemErrorMsg(getActivity(), result), getActivity().getString(R.string.app_tip));
                return;
            }
            // On a "true" status, builds a UserBean from the item's id, icon URL and original name
            // and adds it to the friend manager; any exception in this block is swallowed without
            // logging.
            try {
                String status = result.getString("status");
                if (status.equals("true")) {
                    UserBean ub = new UserBean();
                    ub.setId(mItem.getId());
                    ub.profile_image_url2 = mItem.getIconUrl();
                    ub.setName(mItem.getOriginalName());
                    FriendInfoManager.getSingleton().addFriend(ub);
                    DialogBuilder.showToast(R.string.successful);
                } else {
                    DialogBuilder.showToast(R.string.failed);
                }
            } catch (Throwable e) {

            }
        }
    }


    private class MyOnDelItemClickListener implements ListDialogListener {
        /**
         * Written by the long-click listener before the menu opens, so it names the entry that was
         * pressed.
         */
        public long mFriendId;


        @Override
        public void onListItemSelected(String value, int number) {
            // The number is the index of the chosen menu entry; the menu has only one entry,
            // Delete, at index 0.
            if (number == 0) {
                NewFriendInfoManager.getSingleton().removeById(mFriendId);
                NewFriendInfoManager.getSingleton().updateUI();
            }
        }
    }

    class MyOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows are assumed to hold NewFriendInfo objects.
            NewFriendInfo friend = (NewFriendInfo) parent.getItemAtPosition(position);
            mOnDelItemClickListener.mFriendId = friend.getId();
            ListDialogFragment.show(getChildFragmentManager(), friend.getOriginalName(), new String[] { NewFriendListFragment.this.getString(R.string.delete) }, mOnDelItemClickListener);
            // Returning true consumes the long press.
            return true;
        }
    }


    private MyOnItemLongClickListener mItemLongListener = new MyOnItemLongClickListener();

    class UnreadFriendsReceiver extends UIBroadcastCenterReceiver {
        @Override
        public BroadcastId[] getActionNames() {
            // Any of these three broadcasts triggers a refresh.
            return new BroadcastId[] { BroadcastId.NewFriendInfo, BroadcastId.FriendInfo, BroadcastId.ContactFriendInfo };
        }


        @Override
        public void onReceive(BroadcastId action, Object... args) {
            // Does nothing when the view has been destroyed.
            if (mListView != null) {
                NewFriendInfoManager info = NewFriendInfoManager.getSingleton();
                // Sorting a copy leaves the order of the manager's own list unchanged.
                NewFriendInfoManager.ItemListType dataList = new NewFriendInfoManager.ItemListType();
                dataList.addAll(info.getDataList());
                sort(dataList);
                mListView.setDataList(dataList);
                mListView.notifyDataSetChanged();
            }
        }
    }
}
