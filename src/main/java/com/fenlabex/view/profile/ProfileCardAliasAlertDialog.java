/*
 * Lets the user edit the alias shown for another user, limited to 30 characters, and saves it on
 * the server. initiateAlertDialogView reads the user id and current alias from the arguments,
 * fills the EditText and attaches a word-count watcher. It also asks the input method to show the
 * keyboard after half a second. onPositiveButtonClicked sends the text through
 * NetworkEngine.commentUser. Only a reply without a system error updates the cached UserBean's
 * screen name; otherwise an alert is shown. Either way the async-finish listener is notified.
 */
package com.fenlabex.view.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.settings.ui.BaseSettingsAlertDialogFragment;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.more.DIGITextWatcher;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class ProfileCardAliasAlertDialog extends BaseSettingsAlertDialogFragment
{
    /**用户的id*/
    public static final String EXTRA_KEY_USER_ID = "user_id";
    /**用户的别名*/
    public static final String EXTRA_KEY_USER_ALIAS_NAME = "alias_name";
    /**用户的别名*/
    private String mUserAliasName;
    /**用户的id*/
    private int mUserId;
    /**编辑用户别名的EditText*/
    private EditText mEtAlias;
    /**用户别名字数统计的TextView*/
    private TextView mTvWordCount;
    /**最大字数*/
    private int maxCount = 30;
    /**编辑用户别名的对话框的页面*/
    private View mAlertDialogView;
    
    @Override
    public void initiateAlertDialogTitle()
    {
        String title = getString(R.string.profile_rename);
        setAlertDialogTitle(title);
    }

    @Override
    public void initiateAlertDialogView()
    {
        mAlertDialogView = getActivity().getLayoutInflater().inflate(R.layout.profilecard_dialog_view_rename, null);
        mEtAlias = (EditText) mAlertDialogView.findViewById(R.id.content);
        mTvWordCount = (TextView) mAlertDialogView.findViewById(R.id.wordcount);
        setAlertDialogView(mAlertDialogView);
        
        //从Bundle中获取用户id和用户别名信息
        Bundle bundle = getArguments();
        if(null != bundle)
        {
            // getInt with no default yields 0 when the key is missing.
            mUserId = bundle.getInt(EXTRA_KEY_USER_ID);
            mUserAliasName = bundle.getString(EXTRA_KEY_USER_ALIAS_NAME);
            // A longer alias is cut to its first maxCount characters, so the preset text fits the
            // counter's limit; for example, a 35-character alias keeps indices 0 to 29.
            if (mUserAliasName != null && mUserAliasName.length() > maxCount)
            {
                mUserAliasName = mUserAliasName.substring(0, maxCount);
            }
        }
        // The text is set once before the watcher is attached and again after it, so that the
        // attached watcher is also triggered by the preset text.
        mEtAlias.setText(mUserAliasName);
        
        //设置对话框的字数检测
        DIGITextWatcher textWather = new DIGITextWatcher(mEtAlias, mTvWordCount, maxCount);
        textWather.isEnableEmpty = true;
        Activity activity = getActivity();
        // The right-button check is only set up when the host is a DigiBaseActivity; other hosts
        // skip that step.
        if(activity instanceof DigiBaseActivity)
        {
            textWather.initForCheckRightBtn((DigiBaseActivity)getActivity());
        }
        mEtAlias.addTextChangedListener(textWather);
        mEtAlias.setText(mUserAliasName);
        if(null != mUserAliasName)
        {
            // Puts the cursor after the last character; this is skipped when no alias was passed.
            mEtAlias.setSelection(mUserAliasName.length());
        }
        
        //设置EditText自动获取焦点并且弹出输入键盘
        Timer timer = new Timer();
        // The task runs on the Timer's own thread 500 ms later and does nothing if the fragment is
        // no longer attached to an activity by then.
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                Looper.prepare();
                Activity host = getActivity();
                if (null == host)
                {
                    return;
                }
                InputMethodManager flagManager = ((InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE));
                flagManager.showSoftInput(mEtAlias, InputMethodManager.SHOW_IMPLICIT); 
            }
        }, 500);
    }

    @Override
    public void onPositiveButtonClicked()
    {
        // The text is captured when the button is pressed, so the callback writes to the cache the
        // same value that was sent.
        final String strUserAliasName = mEtAlias.getText().toString();
        // The dialog is dismissed before the reply comes, so the reply uses the card.
        final Activity host = getActivity();
        NetworkEngine.getSingleton().commentUser(mUserId, strUserAliasName, new DigiJsonHttpResponseHandler() {

            @Override
            public void onFinish(FastJSONObject httpContent)
            {
                // The cache is only changed after a successful reply, so a failed request leaves
                // the old name in place.
                if (null != httpContent && !ERROR_CODE.hasSystemErrorCode(httpContent))
                {
                    /* 更改成功时才刷新数据 */
                    UserBean userBean = UserInfoManager.getSingleton().getUser(mUserId);
                    if (null != userBean)
                    {
                        userBean.setScreen_name(strUserAliasName);
                    }
                }
                else
                {
                    DialogBuilder.alert(host,
                            ERROR_CODE.getSystemErrorMsg(host,httpContent),
                            host.getString(R.string.app_tip));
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

}
