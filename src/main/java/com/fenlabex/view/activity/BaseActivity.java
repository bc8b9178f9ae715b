/*
 * Base activity that traces each lifecycle callback, activity launch and finish through LogUtility
 * when logging is enabled, and keeps two lists of UIBroadcastCenterReceiver objects registered
 * with BroadcastCenter. Subclasses register receivers through the add methods, which observe each
 * receiver for every BroadcastId it reports and remember it in its list. onPause unregisters and
 * clears the foreground list, and onDestroy does the same for the update-view list. So foreground
 * receivers last only while the activity is resumed, and update-view receivers last until it is
 * destroyed. onStop also tells the application singleton that this activity has stopped.
 */
package com.fenlabex.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DigiApplication;

import java.util.LinkedList;

/**
 * 提供一些重载都要用的一些基本方法，如：{@link DigiBaseActivity}
 * <p>
 * <b>注意:</b>重载了onCreate()/onPause()/onResume()/onDestroy()方法的子类继承此类时，
 * 可以继续调用对应的方法扩展功能，但应该注意重载方法的调用顺序，
 * 其重载方法应该为：<br>
 * onCreate(){<br>
 * super.onCreate();<br>
 * ...<br>
 * ...<br>
 * }<br>
 * <br>
 * onDestroy(){<br>
 * ...<br>
 * ...<br>
 * super.onDestroy();<br>
 * }<br>
 * <br>
 * onPause(){<br>
 * ...<br>
 * ...<br>
 * super.onPause();<br>
 * }<br>
 * <br>
 * onResume(){<br>
 * super.onResume();<br>
 * ...<br>
 * ...<br>
 * }<br>
 */
public abstract class BaseActivity extends ActionBarActivity {

    /**
     * 定制 {@code LinkedList}
     */
    private static class ReceiverList extends LinkedList<UIBroadcastCenterReceiver> {
        /**
         * LinkedList is Serializable, so this subclass declares its own serial version id.
         */
        public static final long serialVersionUID = 0L;
    }

    /** 当前显示的activity更新UI的接收器队列 */
    private ReceiverList mUpdateViewReceivers = new ReceiverList();

    /** 当前显示activity的前台接收器队列 */
    private ReceiverList mForegroundReceivers = new ReceiverList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every callback below logs toString(), which is the class name plus the hex hash code, so
        // one instance's lifecycle can be followed in the trace; the check avoids building the
        // string when logging is off.
        if (LogUtility.isEnable()) {
            LogUtility.trace(toString());
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (LogUtility.isEnable()) {
            LogUtility.trace(toString());
        }

        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        if (LogUtility.isEnable()) {
            LogUtility.trace(toString());
        }

        // Unregistering happens before super.onDestroy so that no update-view receiver is still
        // observed by BroadcastCenter once the activity is torn down.
        removeUpdateViewReceivers();

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (LogUtility.isEnable()) {
            LogUtility.trace(toString());
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if (LogUtility.isEnable()) {
            LogUtility.trace(toString());
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        if (LogUtility.isEnable()) {
            LogUtility.trace(toString());
        }

        // All foreground receivers are unregistered and forgotten on every pause, and nothing in
        // this class adds them back, so a subclass that needs them while visible must call
        // addForegroundReceiver again after resuming.
        removeForegroundReceivers();

        super.onPause();
    }

    @Override
    protected void onStart() {
        if (LogUtility.isEnable()) {
            LogUtility.trace(toString());
        }

        super.onStart();
    }

    @Override
    protected void onRestart() {
        if (LogUtility.isEnable()) {
            LogUtility.trace(toString());
        }

        super.onRestart();
    }

    @Override
    protected void onStop() {
        if (LogUtility.isEnable()) {
            LogUtility.trace(toString());
        }

        // super.onStop runs first, and only then is the application notified; this happens on
        // every stop.
        super.onStop();

        //当前显示的activity不再显示时通知应用
        DigiApplication.getSingleton().onActivityStop();
    }

    @Override
    protected void onResume() {
        if (LogUtility.isEnable()) {
            LogUtility.trace(toString());
        }

        super.onResume();
    }

    /**
     * 添加一个更新视图接收器。添加之后，即可接收广播对UI进行更新，具体详见{@link UIBroadcastCenterReceiver}
     * 
     * @param receiver 待添加的更新视图接收器
     */
    protected void addUpdateViewReceiver(UIBroadcastCenterReceiver receiver) {

        // Observe the receiver for each of its action ids; an empty array registers nothing, but
        // the receiver is still listed and may still get the initial call below.
        BroadcastId[] actionNames = receiver.getActionNames();
        for (int i = 0; i < actionNames.length; i++) {
            BroadcastCenter.getInstance().addObserver(receiver,
                    actionNames[i]);
        }
        // When the receiver asks for it, onReceive is invoked once, straight away, with two null
        // arguments, so its handler must accept nulls; this runs after registration and on the
        // calling thread.
        if (receiver.isFirstCallOnReceiver()) {
            receiver.onReceive(null, null);
        }

        // Listing the receiver is what lets removeUpdateViewReceivers unregister it later; adding
        // the same receiver twice lists it twice.
        mUpdateViewReceivers.add(receiver);
    }

    /**
     * 删除所有更新视图接收器
     */
    protected void removeUpdateViewReceivers() {

        // getActionNames is read again here rather than saved at add time, so each receiver is
        // removed from the ids it reports now; the list is cleared only after every receiver has
        // been processed.
        for (int i = 0; i < mUpdateViewReceivers.size(); i++) {
            UIBroadcastCenterReceiver receiver = mUpdateViewReceivers
                    .get(i);
            BroadcastId[] actionNames = receiver.getActionNames();
            for (int j = 0; j < actionNames.length; j++) {
                BroadcastCenter.getInstance().removeObserver(receiver,
                        actionNames[j]);
            }
        }
        mUpdateViewReceivers.clear();
    }

    /**
     * 添加一个前台接收器，一般用于消息提示框
     */
    protected void addForegroundReceiver(UIBroadcastCenterReceiver receiver) {

        // Same registration and optional initial onReceive as addUpdateViewReceiver, but the
        // receiver goes on the foreground list, which onPause empties.
        BroadcastId[] actionNames = receiver.getActionNames();
        for (int i = 0; i < actionNames.length; i++) {
            BroadcastCenter.getInstance().addObserver(receiver,
                    actionNames[i]);
        }
        if (receiver.isFirstCallOnReceiver()) {
            receiver.onReceive(null, null);
        }

        mForegroundReceivers.add(receiver);
    }

    /**
     * 删除所有前台接收器
     */
    protected void removeForegroundReceivers() {

        for (int i = 0; i < mForegroundReceivers.size(); i++) {
            UIBroadcastCenterReceiver receiver = mForegroundReceivers
                    .get(i);
            BroadcastId[] actionNames = receiver.getActionNames();
            for (int j = 0; j < actionNames.length; j++) {
                BroadcastCenter.getInstance().removeObserver(receiver,
                        actionNames[j]);
            }
        }
        mForegroundReceivers.clear();
    }

    @Override
    public void startActivity(Intent intent) {
        // Logging needs an explicit component to get the target class name; null intents and
        // intents without a component are passed on unlogged, and the checks keep
        // getShortClassName from being called on null.
        if (intent != null && intent.getComponent() != null && LogUtility.isEnable()) {
            LogUtility.trace(toString() + " " + intent.getComponent().getShortClassName());
        }

        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        if (intent != null && intent.getComponent() != null && LogUtility.isEnable()) {
            LogUtility.trace(toString() + " " + intent.getComponent().getShortClassName());
        }

        super.startActivity(intent, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (intent != null && intent.getComponent() != null && LogUtility.isEnable()) {
            LogUtility.trace(toString() + " " + intent.getComponent().getShortClassName());
        }

        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (intent != null && intent.getComponent() != null && LogUtility.isEnable()) {
            LogUtility.trace(toString() + " " + intent.getComponent().getShortClassName());
        }

        super.startActivityForResult(intent, requestCode, options);
    }
    @Override
    public void finish() {
        // Unlike the other callbacks, the trace here is written after the superclass call returns.
        super.finish();

        if (LogUtility.isEnable()) {
            LogUtility.trace(toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (LogUtility.isEnable()) {
            LogUtility.trace(toString());
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 返回描述该对象的字符串，含有该对象的类名和在内存中的hashCode
     * 
     * @return 类名及hashCode
     */
    @Override
    public String toString() {
        // For example, a subclass named MainActivity whose hashCode is 255 yields "MainActivity @
        // ff".
        return getClass().getSimpleName() + " @ "
                + Integer.toHexString(hashCode());
    }
}
