/*
 * Shows a confirm dialog for sending a friend request with an optional note, and reports the
 * server's answer. initiateAlertDialogTitle and initiateAlertDialogView build the dialog's title
 * and body, and the view step also reads the target user id and source type from the fragment
 * arguments. onPositiveButtonClicked looks that user up in UserInfoManager and sends the request
 * through UserBean.addFriend. The reply callback shows an error alert or a success or failure
 * toast, then notifies the async-finish listener.
 */
package com.fenlabex.view.profile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.NewFriendInfo;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.settings.ui.BaseSettingsAlertDialogFragment;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;

public class ProfileCardAddFriendAlertDialog extends BaseSettingsAlertDialogFragment
{
    /**添加好友的用户的id，不传入时默认为无效值-1*/
    public static final String  EXTRA_KEY_FRIEND_USER_ID     = "user_id";
    /**添加好友的用户的来源类型，不传入时默认为无效值-1*/
    public static final String  EXTRA_KEY_ADDFRIEND_USER_FROMTYPE     = "user_fromtype";
    
    /**添加好友用户的id无效值*/
    public static final int EXTRA_VALUE_FRIEND_USER_ID_UNAVALIABLE = -1;
    /**添加好友用户的来源类型无效值*/
    public static final int EXTRA_VALUE_ADDFRIEND_FROMTYPE_UNAVALIABLE = -1;
    /**添加好友的用户的id*/
    private int mUserId;
    /**添加好友用户的来源类型*/
    private int mUserFromType;
    /**添加好友时输入的附加语*/
    private EditText mEtAddFriend;
    /**添加好友的对话框的页面*/
    private View mAlertDialogView;
    
    @Override
    protected void initiateAlertDialogTitle()
    {
        super.initiateAlertDialogTitle();
        String title = getString(R.string.profile_sayhi_txt);
        setAlertDialogTitle(title);
    }
    
    @Override
    protected void initiateAlertDialogView()
    {
        super.initiateAlertDialogView();
        // The layout is inflated with no parent because the dialog hosts it, and
        // setAlertDialogView hands it to the base dialog.
        mAlertDialogView = getActivity().getLayoutInflater().inflate(R.layout.profilecard_dialog_view_addfriend, null);
        mEtAddFriend = (EditText) mAlertDialogView.findViewById(R.id.et_add_friend);
        setAlertDialogView(mAlertDialogView);
        
        // With no bundle at all, both fields keep Java's default of 0; the -1 defaults apply only
        // when a bundle exists but lacks the key.
        Bundle args = getArguments();
        if(null != args)
        {
            mUserId = args.getInt(EXTRA_KEY_FRIEND_USER_ID, EXTRA_VALUE_FRIEND_USER_ID_UNAVALIABLE);
            mUserFromType = args.getInt(EXTRA_KEY_ADDFRIEND_USER_FROMTYPE, EXTRA_VALUE_ADDFRIEND_FROMTYPE_UNAVALIABLE);
        }
    }
    
    @Override
    protected void onPositiveButtonClicked()
    {
        super.onPositiveButtonClicked();
        // No request is sent when the id is the -1 marker or the user is not in the
        // UserInfoManager cache, and in those cases the finish listener is not notified either.
        if(EXTRA_VALUE_FRIEND_USER_ID_UNAVALIABLE != mUserId)
        {
            UserBean userBean = UserInfoManager.getSingleton().getUser(mUserId);
            if(null != userBean)
            {
                //获取添加好友附加语
                String addReason = mEtAddFriend.getText().toString();
                // The dialog is dismissed before the reply comes, so the reply uses the card.
                final Activity activity = getActivity();
                // The locally stored source-type code is converted to the server's code before the
                // request goes out.
                userBean.addFriend(addReason, NewFriendInfo.UserFromType.convertToServerType(mUserFromType), new ITaskResultListener() {
                    @Override
                    public void onResult(FastJSONObject result)
                    {
                        // A null reply and a reply carrying a system error code are handled alike:
                        // an alert titled with the app tip string shows the message ERROR_CODE
                        // derives from the reply.
                        if (null == result || ERROR_CODE.hasSystemErrorCode(result))
                        {
                            DialogBuilder.alert(activity,
                                    ERROR_CODE.getSystemErrorMsg(activity,result),
                                    activity.getString(R.string.app_tip));
                        }
                        else
                        {
                            try
                            {
                                // Only the exact string "true" in the "status" field counts as
                                // success; any other value shows the failure toast. Any exception
                                // while reading it is swallowed, so no toast appears, but the
                                // listener below still runs.
                                String status = result.getString("status");
                                if (status.equals("true"))
                                {
                                    // 加好友申请发出成功提示
                                    DialogBuilder.showToast(R.string.common_done);
                                }
                                else
                                {
                                    // 加好友申请发出失败提示
                                    DialogBuilder.showToast(R.string.failed);
                                }
                            }
                            catch (Throwable e)
                            {
                            }
                        }
                        
                        //通知异步任务结束
                        OnAsyncTaskFinishListener listener = getOnAsyncTaskFinishListener();
                        // The listener is fetched when the reply arrives, so whichever listener is
                        // set at that moment is notified, on both the error and the non-error
                        // path.
                        if(null != listener)
                        {
                            listener.onFinish();
                        }
                    }
                });
            }
        }
    }
    
    @Override
    protected void onNegativeButtonClicked()
    {
        super.onNegativeButtonClicked();
    }
}
