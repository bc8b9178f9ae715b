/*
 * Provides a common base for the app's screens: it builds each screen inside a shared root layout
 * with an optional 48dp title bar above the subclass's content, adds the activity to the
 * application's live list, and logs each lifecycle step with the instance's toString. Subclasses
 * supply the content layout and may replace the title layout; the title helpers forward to the
 * TitleSubclass created in onCreate, so they work only after super.onCreate has run. Broadcast
 * receivers are kept in two lists, one torn down on every pause and one on destroy. A debug menu,
 * reached by pressing the menu key ten times in quick succession, offers log sending, log reset,
 * restart and exit.
 */
package com.fenlabex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.ExceptionMailHelper;
import com.fenlabex.baseinfo.FacebookInfo;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.utils.DigiBaseBroadcastReceiver;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.utils.VoiceManager;
import com.fenlabex.view.DIGIMobile;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.NewMainFrameActivity;
import com.fenlabex.view.R;
import com.fenlabex.view.modules.FaceEditText;
import com.fenlabex.view.modules.MMImageButton;
import com.fenlabex.view.post.ShareDialog;

import java.io.FileOutputStream;
import java.util.LinkedList;

/**
 * Abstract base that subclasses extend by returning a content layout id; it also acts as its own
 * gesture listener and touch listener, and every gesture callback is a no-op so subclasses
 * override only the ones they need.
 */
public abstract class DigiBaseActivity extends FragmentActivity implements GestureDetector.OnGestureListener, View.OnTouchListener{
    /**
     * Created lazily by setIsEnableGesture(true) only; onTouch checks it for null, so touches are
     * ignored until gestures are enabled.
     */
    GestureDetector mGestureDetector;
    /**
     * Assigned in onCreate from the inflated mm_activity layout, so any method using it (such as
     * setIsEnableGesture) throws a NullPointerException if called before onCreate.
     */
    private DigiRootView rootView;
    
    private View activity;
    private View contentView;
    private ShareDialog shareDialog;
    /**
     * Set on the first back press and never cleared in this class, so every later back press on
     * the same instance is swallowed; this keeps a quick double press from finishing or popping
     * twice.
     */
    private boolean backAlreadyPressed;
    /**
     * 通过这个类来实现手势。
     */
    private Boolean isEnableGesture = false;
    /**
     * Defaults to true, so finish() plays the right-slide exit animation unless a subclass turns
     * it off with enableFinishLeftAnim(false).
     */
    private Boolean isEnableFinishLeftAnim = true;
    
    
    public DigiApplication getApp(){
        return (DigiApplication)super.getApplication();
    }
    
    public Boolean getIsEnableGesture() {
        return isEnableGesture;
    }
    
    public void enableFinishLeftAnim(Boolean isEnable){
        isEnableFinishLeftAnim = isEnable;
    }
    
    /**
     * Long-click must be enabled on the root view for the GestureDetector to report long presses;
     * the detector is built once and kept, so calling this again with false leaves the detector in
     * place but clears the flag and long-click.
     */
    public void setIsEnableGesture(Boolean isEnableGesture) {
        rootView.setLongClickable(isEnableGesture);
        this.isEnableGesture = isEnableGesture;
        if (isEnableGesture && mGestureDetector==null) {
            mGestureDetector = new GestureDetector(this);
            mGestureDetector.setIsLongpressEnabled(true);
        }
    }
    
    /**
     * 子类重写该方法可以在页面产生时检测相关信息。
     */
    public void checkAndReInit(){}
    
    /**
     * The order matters: the window feature must be requested before setContentView, the root view
     * must exist before title and content are added, and the title helper must be built after the
     * content is set because setLeftBackBtn uses it right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtility.trace(toString());
        super.onCreate(savedInstanceState);
        // Runs before any view is built, so an override must not touch views or the title helper.
        checkAndReInit();
        
        ((DigiApplication)getApplication()).addAliveActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater layoutInfater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        activity = layoutInfater.inflate(R.layout.mm_activity, null);
        rootView = (DigiRootView) activity.findViewById(R.id.mm_root_view);
        rootView.setBaseActivity(this);
        int titleLayout = getTitleLayout();
        // A title layout id of -1 skips the bar; otherwise it is added first with a fixed height
        // of 48dp so it sits above the content.
        if(titleLayout != -1) {
            View view = layoutInfater.inflate(titleLayout, null);
            rootView.addView(view, LayoutParams.MATCH_PARENT, Utils.dipToInt(this, 48));
        }
        int contentLayout = getContentViewLayout();
        // Content also honours -1, in which case the root view holds only the title bar.
        if(contentLayout != -1) {
            contentView = layoutInfater.inflate(contentLayout, null);
            rootView.addView(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        // Calls the superclass directly so the whole inflated layout, not just the content,
        // becomes the window content.
        super.setContentView(activity);
        
        title = new TitleSubclass(this);
        // The animation comes from the starting intent's ANIM_ACTION_KEY extra; with no extra it
        // defaults to 0, the left-slide entry.
        playSwithAnim(getIntent().getIntExtra("ANIM_ACTION_KEY", 0));
        setLeftBackBtn();
        
        // Makes the hardware volume keys adjust media volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        shareDialog = new ShareDialog(this);
    }
    
    /**
     * Gives the receiver lists a concrete named type; the serialVersionUID only satisfies
     * LinkedList being Serializable.
     */
    private static class ReceiverList extends LinkedList<DigiBaseBroadcastReceiver>{
        public static final long serialVersionUID = 0;
    }

    /**
     * Receivers that live for the whole activity; they are unregistered only in onDestroy.
     */
    private ReceiverList mUpdateViewReceivers = new ReceiverList();
    
    /**
     * Registers the receiver for every action it names, then, if it asks for it, calls onReceive
     * once at once with a null context and a null intent so the view can fill itself before any
     * broadcast comes; the receiver must therefore handle null arguments.
     */
    public void addUpdateViewReceiver(DigiBaseBroadcastReceiver dbbReceiver){
        String[] actionNames = dbbReceiver.getActionNames();
        IntentFilter filter = new IntentFilter();
        for (int i=0; i<actionNames.length; i++){
            filter.addAction(actionNames[i]);
        }
        registerReceiver(dbbReceiver, filter);
        if (dbbReceiver.isFirstCallOnReceiver()){
            dbbReceiver.onReceive(null, null);
        }
        mUpdateViewReceivers.add(dbbReceiver);
    }
    
    /**
     * Unregisters every stored receiver and empties the list, so a second call does nothing.
     */
    public void removeUpdateViewReceivers(){
        for (int i=0; i<mUpdateViewReceivers.size(); i++){
            BroadcastReceiver receiver = mUpdateViewReceivers.get(i);
            unregisterReceiver(receiver);
        }
        mUpdateViewReceivers.clear();
    }
    
    /**
     * Receivers that should only hear broadcasts while the screen is in front; onPause unregisters
     * and drops them all, so a receiver must be added again after each resume to keep listening.
     */
    private ReceiverList mForegroundReceivers = new ReceiverList();
    
    /**
     * Same registration and optional immediate null-argument onReceive as addUpdateViewReceiver,
     * but the receiver goes into the foreground list.
     */
    public void addForegroundReceiver(DigiBaseBroadcastReceiver dbbReceiver){
        String[] actionNames = dbbReceiver.getActionNames();
        IntentFilter filter = new IntentFilter();
        for (int i=0; i<actionNames.length; i++){
            filter.addAction(actionNames[i]);
        }
        registerReceiver(dbbReceiver, filter);
        if (dbbReceiver.isFirstCallOnReceiver()){
            dbbReceiver.onReceive(null, null);
        }
        mForegroundReceivers.add(dbbReceiver);
    }
    
    /**
     * Called from onPause; clearing afterwards means receivers are never unregistered twice by
     * this method.
     */
    public void removeForegroundReceivers(){
        for (int i=0; i<mForegroundReceivers.size(); i++){
            BroadcastReceiver receiver = mForegroundReceivers.get(i);
            unregisterReceiver(receiver);
        }
        mForegroundReceivers.clear();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtility.trace(toString());
        super.onRestoreInstanceState(savedInstanceState);
        
        // Uses the right-slide transition when the screen is recreated from saved state, not the
        // intent's entry animation.
        playSwithAnim(1);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        LogUtility.trace(toString());
        super.onSaveInstanceState(savedInstanceState);
    }
    
    /**
     * Marks this screen as not visible for isActive, stops any voice clip and its animation still
     * playing, and drops every foreground receiver.
     */
    protected void onPause() {
        LogUtility.trace(toString());
        super.onPause();
        
        UIVisibilityManager.setVisibilityChanged(this, false);
        
        // Playback is stopped and the clip URL reset together so a clip started on one screen does
        // not keep playing after the user leaves it.
        if(VoiceManager.getSingleton().isVoicePlaying()) {
            VoiceManager.getSingleton().stopPlayingVoice();
            VoiceManager.getSingleton().stopPlayingAnimtion();
            VoiceManager.getSingleton().resetVoiceUrl();
        }
        removeForegroundReceivers();
    }
    
    protected void onStart() {
        LogUtility.trace(toString());
        super.onStart();
        
        // Paired with onActivityStop in onStop so the application can count started screens.
        DigiApplication.getSingleton().onActivityStart();
    }
    
    protected void onRestart(){
        LogUtility.trace(toString());
        super.onRestart();
    }
    
    /**
     * Marks the screen visible again and stops any voice still playing from the previous screen;
     * foreground receivers are not restored here.
     */
    protected void onResume() {
        LogUtility.trace(toString());
        super.onResume();
        
        UIVisibilityManager.setVisibilityChanged(this, true);
        
        if(VoiceManager.getSingleton().isVoicePlaying()) {
            VoiceManager.getSingleton().stopPlayingVoice();
            VoiceManager.getSingleton().stopPlayingAnimtion();
            VoiceManager.getSingleton().resetVoiceUrl();
        }
    }
    
    protected void onStop() {
        LogUtility.trace(toString());
        super.onStop();
        
        DigiApplication.getSingleton().onActivityStop();
    }
    
    @Override
    protected void onDestroy() {
        // Update receivers are unregistered before the activity is removed from the application's
        // list and before the superclass tears the activity down.
        LogUtility.trace(toString());
        
        removeUpdateViewReceivers();
        
        getApp().removeActivity(this);
        super.onDestroy();
    }
    
    /**
     * Each startActivity variant logs the caller and the target's short class name when the intent
     * names an explicit component; implicit intents and null intents are passed on without the
     * extra log line.
     */
    public void startActivity(Intent intent) {
        if(intent != null && intent.getComponent() != null) {
            LogUtility.trace(toString() + " " + intent.getComponent().getShortClassName());
        }
        super.startActivity(intent);
    }
    
    public void startActivity(Intent intent, Bundle options) {
        if(intent != null && intent.getComponent() != null) {
            LogUtility.trace(toString() + " " + intent.getComponent().getShortClassName());
        }
        super.startActivity(intent, options);
    }
    
    public void startActivityForResult(Intent intent, int requestCode) {
        if(intent != null && intent.getComponent() != null) {
            LogUtility.trace(toString() + " " + intent.getComponent().getShortClassName());
        }
        super.startActivityForResult(intent, requestCode);
    }
    
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if(intent != null && intent.getComponent() != null) {
            LogUtility.trace(toString() + " " + intent.getComponent().getShortClassName());
        }
        super.startActivityForResult(intent, requestCode, options);
    }
    
    /**
     * Subclasses return the layout resource for the body, or -1 for none.
     */
    protected abstract int getContentViewLayout();
    /**
     * Built in onCreate; every title helper below dereferences it, so they must not be called
     * earlier.
     */
    protected TitleSubclass title;
    
    /**
     * 获取标题布置类的布局资源，用于子类重写返回特定的标题布局.<br/>
     * @return 布局资源ID,返回-1,代表没有标题。默认返回的是digi_def_title
     */
    protected int getTitleLayout(){
        return R.layout.digi_def_title;
    }
    
    /**
     * Like the other title helpers, this only forwards to the TitleSubclass, and being final it
     * cannot be overridden.
     */
    public final void setTitle(int titleResourceId){
        title.setTitle(titleResourceId);
    }
    
    public final void setTitle(SpannableString mSpannableString){
        title.setTitle(mSpannableString);
    }
    
    public final void setTitleListener(android.view.View.OnClickListener onClick){
        title.setTitleOnClickListener(onClick);
    }
    
    public final void setTitleAndListener(int titleResourceId,android.view.View.OnClickListener onClick){
        title.setTitle(titleResourceId);
        title.setTitleOnClickListener(onClick);
    }
    
    public final void setTitleArrowAndListener(int titleArrowId ,android.view.View.OnClickListener onClick){
        title.setTitleArrowImg(titleArrowId);
        title.setTitleOnClickListener(onClick);
    }
    
    public final void setTitleArrow(int titleArrowId){
        title.setTitleArrowImg(titleArrowId);
    }
    
    /**
     * 设置标题的内容
     * @param title 标题内容
     */
    public final void setTitle(String title){
        this.title.setTitle(title);
    }
    
    /**
     * 设置左边按钮的可见性
     * @param visibility 可见性
     */
    public final void setLeftButtonVisibility(int visibility){
        title.setLeftBtnVisibility(visibility);
    }
    
    /**
     * 通过文本ID设置左边按钮并添加事件
     * @param leftButtonStringResourceId 文本id
     * @param onView 左边按钮事件
     */
    public final void setLeftStrIdAndListener(int leftButtonStringResourceId, android.view.View.OnClickListener onView){
        title.setLeftStrIdAndListener(leftButtonStringResourceId, onView);
    }
    
    /**
     * 通过文本内容设置左边按钮并添加事件
     * @param leftButtonString 文本内容
     * @param onView 左边按钮事件
     */
    public final MMImageButton setLeftStringAndListener(String leftButtonString, android.view.View.OnClickListener onView){
        return title.setLeftBtnAndListener(leftButtonString, onView);
    }
    
    public final void setLeftImageIdAndListener(int leftButtonResourceId, android.view.View.OnClickListener onView){
        title.setLeftBtnAndListener(leftButtonResourceId, onView);
    }
    
    /**
     * 通过文本ID设置右边按钮并添加事件
     * @param rightButtonStringResourceId 文本ID
     * @param onView 右边按钮事件
     */
    public final void setRightStrIdAndListener(int rightButtonStringResourceId, android.view.View.OnClickListener onView){
        title.setRightStrIdAndListener(rightButtonStringResourceId, onView);
    }
    
    /**
     * 通过文本内容设置右边按钮并添加事件
     * @param rightButtonString 文本内容
     * @param onView 右边按钮事件
     * @return 右边按钮
     */
    public final MMImageButton setRightStringAndListener(String rightButtonString, android.view.View.OnClickListener onView){
        return title.setRightBtnAndListener(rightButtonString, onView);
    }
    
    /**
     * Returns the image view inside the right button so the caller can change the icon later.
     */
    public final ImageView setRightImageIdAndListener(int marketButtonResourceId, android.view.View.OnClickListener onView) {
        return title.setRightBtnAndListener(marketButtonResourceId, onView).getImageView();
    }
    
    /**
     * 设置右边按钮事件
     * @param onView 右边按钮事件
     */
    public final void setRightButtonListener(android.view.View.OnClickListener onView){
        title.setRightButtonListener(onView);
    }
    
    /**
     * 设置右边按钮能否点击
     */
    public final void setRightButtonClickable(boolean clickable){
        title.setRightButtonClickable(clickable);
    }
    
    public final void setRightButtonVisibility(int visibility){
        title.setRightBtnVisibility(visibility);
    }
    
    public final void setRightTxtAndImageId(String text, int imgResId){
        title.setRightBtnTxtAndImage(text, imgResId);
    }
    
    /**
     * Installs the standard back icon that simply finishes the activity; onCreate calls this, so
     * every screen starts with a back button unless a subclass replaces the left button
     * afterwards.
     */
    public final void setLeftBackBtn(){
        title.setLeftBtnAndListener(R.drawable.action_bar_ico_back, new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DigiBaseActivity.this.finish();
            }
        });
    }
    
    /**
     * Same icon as the default back button but with the caller's click handling instead of
     * finish().
     */
    public final void setLeftBackBtn(android.view.View.OnClickListener onClickListener){
        title.setLeftBtnAndListener(R.drawable.action_bar_ico_back, onClickListener);
    }
    
    public final Drawable getSkinDrawable(int resourceId){
        return getResources().getDrawable(resourceId);
    }
    
    public TitleSubclass getTitleSubclass(){
        return title;
    }
    
    /**
     * 检查登录状态，异常时记录日志
     */
    public void checkNeedToLogin(Activity activity){
        if (getApp() == null){
            LogUtility.error("getApp() is null");
        }
        if (LoginInfo.getSingleton().getId() == 0){
            LogUtility.error("getUserId() is 0");
        }
    }
    
    /**
     * 更新本地缓存中已存在的键的值
     */
    public void updateLoaclCache(String sKey, Object nValue){
        if(sKey != null && !sKey.equals("") && nValue != null) {
            String szCache = DataHelper.getMyUserCache();
            if(szCache != null && !szCache.equals("")){
                try {
                    com.alibaba.fastjson.FastJSONObject jso = JSON.parseObject(szCache);
                    if(jso.has(sKey)){
                        // The whole object is serialised and written back, so the other keys are
                        // kept as they were.
                        jso.put(sKey, nValue);
                        DataHelper.insertMyUserCache(jso.toString());
                    }
                } catch (Throwable e) {
                   e.printStackTrace();
                }
            }
        }
    }
    
    public void showTitleProgressIcon(){
        title.showProgressIcon();
    }
    
    public void hideTitleProgressIcon(){
        title.hideProgressIcon();
    }
    
    public void showRightBtnProgress(){
        title.showRightBtnProgress();
    }
    
    public void hideRightBtnProgress(){
        title.hideRightBtnProgress();
    }
    
    public void hideTitle(){
        title.setTitleHidden(true);
    }
    
    /**
     * Kept private; callers go through setEarIconVisible.
     */
    private void showEarIcon(){
        title.showEarIcon();
    }
    
    private void hideEarIcon(){
        title.hideEarIcon();
    }
    
    public void setEarIconVisible(boolean visible) {
        if(visible) {
            showEarIcon();
        } else {
            hideEarIcon();
        }
    }
    
    /**
     * State for the menu-key unlock: the time of the last menu press and how many presses came in
     * a row.
     */
    private long mLastTime;
    private int mMenuClickNum;
    
    /**
     * The menu key is swallowed until ten presses arrive, each within one second of the previous;
     * a gap over 1000ms resets the count before it is incremented. Example: ten presses 500ms
     * apart give counts 1 to 10 and the tenth reaches the superclass, opening the menu; a 1.5s
     * pause after press 4 drops the count back to 1.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            long nowTime = System.currentTimeMillis();
            // On the very first press there is no previous time, so the gap is treated as zero.
            if (mLastTime == 0){
                mLastTime = nowTime;
            }
            // Once the count reaches 10 this condition never resets it again, so every later menu
            // press on this instance opens the menu straight away.
            if (mLastTime+1000 < nowTime
                && mMenuClickNum < 10){
                mMenuClickNum = 0;
            }
            mLastTime = nowTime;
            mMenuClickNum++;
            LogUtility.trace(mLastTime+" "+mMenuClickNum);
            if (mMenuClickNum < 10){
                return true; //do not calling onCreateOptionsMenu
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        MenuItem sendLogMenuItem = menu.add("send log");
        sendLogMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // If a log mail is already being sent, the click does nothing and no dialog opens.
                if (!ExceptionMailHelper.getSingleton().isSending()){
                    final EditText inputNewname = new EditText(DigiBaseActivity.this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(DigiBaseActivity.this)
                    .setTitle("send log")
                    .setView(inputNewname);
                    builder.setPositiveButton(R.string.common_ok, 
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String newName = inputNewname.getText().toString();
                            // The typed text is written five times into the log so it is easy to
                            // find before the log is mailed.
                            for (int i=0; i<5; i++){
                                LogUtility.trace("++++++++++++++++++++ send log: "+ newName +" ++++++++++++++++++++");
                            }
                            ExceptionMailHelper.getSingleton().send("send log", false);
                            ExceptionMailHelper.getSingleton().showErrorToast();
                        }
                    });
                    builder.setNegativeButton(R.string.common_cancel, null);
                    Dialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    // Focus and the soft keyboard are requested only once the dialog is on screen,
                    // because the text field is not attached to a window before then.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        public void onShow(DialogInterface dialog) {
                            inputNewname.requestFocus();
                            
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.showSoftInput(inputNewname, 0);
                        }
                    });
                    dialog.show();
                }
                return true;
            }
        });
        MenuItem resendLogMenuItem = menu.add("resend log");
        resendLogMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        	@Override
        	public boolean onMenuItemClick(MenuItem item) {
        		// Calls send with no arguments, unlike the send-log item, and shows the helper's
        		// toast right away.
        		ExceptionMailHelper.getSingleton().send();
        		ExceptionMailHelper.getSingleton().showErrorToast();
        		return true;
        	}
        });
        MenuItem addEmptyLogMenuItem = menu.add("add empty log");
        addEmptyLogMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Writes five marker lines so a point in the log can be found later.
                for (int i=0; i<5; i++){
                    LogUtility.trace("--------------------empty log--------------------");
                }
                DialogBuilder.showToast("add empty log success");
                return true;
            }
        });
        MenuItem addCustomLogMenuItem = menu.add("add custom log");
        addCustomLogMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final EditText inputNewname = new EditText(DigiBaseActivity.this);
                AlertDialog.Builder builder = new AlertDialog.Builder(DigiBaseActivity.this)
                .setTitle("custom log")
                .setView(inputNewname);
                builder.setPositiveButton(R.string.common_ok, 
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = inputNewname.getText().toString();
                        for (int i=0; i<5; i++){
                            LogUtility.trace("******************** custom log: "+ newName +" ********************");
                        }
                        DialogBuilder.showToast("add custom log success");
                    }
                });
                builder.setNegativeButton(R.string.common_cancel, null);
                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface dialog) {
                        inputNewname.requestFocus();
                        
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(inputNewname, 0);
                    }
                });
                dialog.show();
                return true;
            }
        });
        MenuItem deleteLogMenuItem = menu.add("reset log file");
        deleteLogMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Dialog dialog = new AlertDialog.Builder(DigiBaseActivity.this)
                .setTitle("delete log file?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String filePath = LogUtility.getLogFilePath();
                            // Opening the file with append set to false truncates it to zero
                            // length; the stream is closed at once, leaving an empty log file.
                            FileOutputStream fileOutputStream = new FileOutputStream(filePath, false);
                            fileOutputStream.close();
                            LogUtility.trace("reset log file success");
                            DialogBuilder.showToast("reset log file success");
                        } catch (Throwable e) {
                            // Any failure, including a missing log path, is reported as a toast
                            // with the exception's class name instead of being thrown.
                            DialogBuilder.showToast("reset log file failed: " + e.getClass().getSimpleName());
                        }
                    }
                })
                .setNegativeButton("No", null)
                .show();
                // Set after show() because the builder's show() returns the dialog that is already
                // displayed.
                dialog.setCanceledOnTouchOutside(true);
                return true;
            }
        });
        MenuItem restartLogMenuItem = menu.add("restart");
        restartLogMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Ends the whole process at once; the return line after it is not reached.
                System.exit(0);
                return true;
            }
        });
        MenuItem exitAllLogMenuItem = menu.add("exit all");
        exitAllLogMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The flag is set before relaunching the launcher activity; with CLEAR_TOP and
                // SINGLE_TOP an existing launcher instance has every activity above it finished
                // and receives the intent instead of being recreated.
                DIGIMobile.isExit = true;
                Intent intent = getBaseContext().getPackageManager(). getLaunchIntentForPackage(getBaseContext().getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return true;
            }
        });
        return true;
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }
    
    /**
     * The exit animation must be applied after super.finish() so it overrides the default
     * transition for this finish.
     */
    @Override
    public void finish() {
        super.finish();
        LogUtility.trace(toString());
        if(isEnableFinishLeftAnim) playSwithAnim(1);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    /**
     * Touches are only handed to the detector after gestures are enabled; otherwise the event is
     * left unconsumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return mGestureDetector != null ? mGestureDetector.onTouchEvent(event) : false;
    }
    
    private int verticalMinDistance = 30;
    private int minVelocity         = 250;
    
    /**
     * 动画方式
     * @param animAction 0:左滑、1:右滑、2:上滑进入、3:下滑退出、4:淡入淡出
     */
    public void playSwithAnim(int animAction){
        switch (animAction) {
        case 0:
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);// 左滑
            break;
        case 1:  
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);// 右滑
            break;
        case 2:  
            overridePendingTransition(R.anim.push_up_in1, R.anim.push_anim_stay);// 上滑进入
            break;
        case 3:  
            overridePendingTransition(R.anim.push_down_out, R.anim.push_anim_stay);// 下滑退出
            break;
        case 4:
            overridePendingTransition(R.anim.push_fade_in, R.anim.push_fade_out);
            break;
        }
    }
    
    /**
     * True between onResume and onPause, as recorded by the visibility manager.
     */
    public boolean isActive() {
        return UIVisibilityManager.isVisible(this);
    }

    /**
     * Every activity result is also passed to the Facebook helper, so a Facebook login started
     * from any screen completes through this base class.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtility.trace(toString());
        super.onActivityResult(requestCode, resultCode, data);
        FacebookInfo.getSingleton().getFacebook().authorizeCallback(requestCode, resultCode, data);
    }
    
    /**
     * Also creates the dialog if it does not exist yet; onCreate normally creates it already, so
     * later calls return the same instance.
     */
    public ShareDialog getShareDialog(){
        if (shareDialog == null){
            shareDialog = new ShareDialog(this);
        }
        return shareDialog;
    }

    /**
     * When this activity is the only one in its task, the app's launcher activity is started and
     * the delayed-start flag cleared; otherwise the main frame is brought forward, with the
     * activities above an existing instance cleared.
     */
    protected void startMainFrame(){
       if(isTaskRoot()){
           DIGIMobile.isDelayStartMainFrame = false;
           Intent intent = getBaseContext().getPackageManager(). getLaunchIntentForPackage(getBaseContext().getPackageName());
           intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
           startActivity(intent);
       }else{
           Intent intent = new Intent(this, NewMainFrameActivity.class);
           intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
           startActivity(intent);  
       }
    }
    
    /**
     * Returns null here; callers must handle null unless the subclass overrides it with its own
     * field.
     */
    public FaceEditText getFaceEditText() {
        return null;
    }
    
    /**
     * Used as the prefix of every trace line, giving the class name and the hash in hex, for
     * example "MyActivity @ 4f3e2a", so two instances of the same screen can be told apart in the
     * log.
     */
    public String toString() {
        return getClass().getSimpleName() + " @ " + Integer.toHexString(hashCode());
    }
    
    @Override
    public void onBackPressed() {
        if (!backAlreadyPressed) {
        	backAlreadyPressed = true;
        	super.onBackPressed();
        }
    }
}
