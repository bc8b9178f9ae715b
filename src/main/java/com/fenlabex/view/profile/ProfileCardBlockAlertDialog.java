/*
 * Confirms blocking a user and, on confirmation, sends the block request and updates local state
 * on success. onCreate reads the user id from the arguments, and the body is a fixed layout.
 * onPositiveButtonClicked shows progress on the optional ProfileCard and calls
 * NetworkEngine.setBlockUser. The reply hides the progress, marks the cached user blocked and
 * drops them from FriendInfoManager on success, shows a toast, and notifies the async-finish
 * listener.
 */
package com.fenlabex.view.profile;

import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.settings.ui.BaseSettingsAlertDialogFragment;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;

public class ProfileCardBlockAlertDialog extends BaseSettingsAlertDialogFragment
{
    /**用户的id*/
    public static final String EXTRA_KEY_USER_ID = "user_id";
    /** 个人主页的引用*/
    public ProfileCard mPprofileCard = null;
    /**用户的id*/
    private int mUserId;
    /**屏蔽用户的对话框的页面*/
    private View mAlertDialogView;
    
    @Override
    public void initiateAlertDialogTitle()
    {
        setAlertDialogTitle(getString(R.string.chat_block_friend));
    }

    @Override
    public void initiateAlertDialogView()
    {
        mAlertDialogView = getActivity().getLayoutInflater().inflate(R.layout.profilecard_dialog_view_block, null);
        setAlertDialogView(mAlertDialogView);
    }

    @Override
    public void onPositiveButtonClicked()
    {
        if(mPprofileCard!=null){
        	mPprofileCard.showProgress();
        }
        int blockflag = 0; 
        // The id is sent as a decimal string.
        NetworkEngine.getSingleton().setBlockUser(String.valueOf(mUserId),blockflag ,new DigiJsonHttpResponseHandler() {
            @Override
            public void onFinish(FastJSONObject result)
            {
            	// Progress is dismissed before the result is checked, so it goes away on success
            	// and on failure alike.
            	if(mPprofileCard!=null){
            		mPprofileCard.dismissProgress();
                }
            	             	
            	if(null!=result && !ERROR_CODE.hasSystemErrorCode(result)){
            		DialogBuilder.showToast(R.string.block_successfully);
            		UserBean userBean = UserInfoManager.getSingleton().getUser(mUserId);
                    if (null != userBean) {
                        userBean.isBlocked = true;
                    }
                    // The friend entry is removed even when the user has no cached UserBean.
                    FriendInfoManager.getSingleton().delById(mUserId);
                }else{
                	DialogBuilder.showToast(R.string.failed);
                }
            	//通知异步任务结束
                OnAsyncTaskFinishListener listener = getOnAsyncTaskFinishListener();
                if(null != listener)
                {
                    listener.onFinish();
                }
            }
        });
    }
    
    

    @Override
    public void onNegativeButtonClicked()
    {
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null)
        {
            // The id is read in onCreate, before any button can be pressed; a missing key leaves
            // it at 0.
            mUserId = bundle.getInt(EXTRA_KEY_USER_ID);
        }
    }
}
