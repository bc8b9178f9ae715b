/*
 * Chat input bar that switches between hold-to-talk voice recording and text entry, with an
 * emoticon panel and a menu panel below it. Two fields, the input type and the panel type, hold
 * its state: each action method changes them, shows or hides the soft keyboard, then calls
 * updateView to bring the buttons and panels in line. Setup order matters: set the panels and size
 * layout, call init with the chat, then initUI and initMenuPanel. Touches on the talk button drive
 * pressDown, pressUp and forceStopRecord. These record through RalmeVexLib into a file in the
 * voice cache while a wake lock is held, and send the file through the chat's info when it is long
 * enough.
 */
package com.fenlabex.view.modules;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlabex.ui.SizeNotifierRelativeLayout;
import com.fenlabex.utils.EmoticonManager;
import com.fenlabex.utils.FileManager;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;
import com.fenlabex.view.chat.Chat;
import com.fenlabex.view.emoticonview.EmoticonPanel;
import com.ralmevex.digisocial.RalmeVexLib;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class ChatReplyBar extends LinearLayout implements RecordAction,SizeNotifierRelativeLayout.SizeNotifierRelativeLayoutDelegate{

	/**
	 * Set by deleteVoice or forceStopRecord; once a recording stops successfully, pressUp checks
	 * it, skips sending if set, and clears it.
	 */
	private boolean deleteVoice = false; // 是否是删除录制的语音
	/**
	 * While true, pressUp leaves the recording running and pressDown skips starting another;
	 * holdOn sets it, and the next pressDown, deleteVoice or forceStopRecord clears it.
	 */
	private boolean isHoldOnToSpeak = false; // 是否是切换成单击模式

	private RotateAnimation rotate;
	private RotateAnimation rotatoBack;
	/**
	 * Milliseconds for both rotate animations.
	 */
	private int DURATION = 100;
	
    public interface OnLayoutChangeListener{
    	public void onLayoutChange(View v, int left, int top, int right,
                int bottom, int oldLeft, int oldTop, int oldRight,
                int oldBottom);
    }
    

	
	public enum InputType{
		Talk,
		Text
	}
	
	public enum PanelType{
		None,
		Face,
		More
	}
	
	private ImageButton btn_write ;
	public ImageButton btn_send;
	private ImageButton btn_speak;
	private ImageButton btn_face;
	private ImageButton btn_more;
	private View input_view;
	private View press_to_speak_view;
	
	private GridView menu_panel;

	public Chat chat;


	/**
	 * Starts in Talk mode with no panel, so the first updateView shows the press-to-speak area.
	 */
	private InputType mInputType = InputType.Talk;
	private PanelType mPanelType = PanelType.None;

	private EmoticonPanel face_panel;
	private SizeNotifierRelativeLayout mSizeLayout;

	
	private Context context;
	private LayoutInflater layoutInflater;
	
	public ImageView rec_ico;

	private RecordPopupWindow recordPopupWindow;
	public FaceEditText input_txt;
	public TextView press_to_speak_txt;
	public Button press_to_speak_btn;
	
	private OnLayoutChangeListener mLayoutChangeListener;

	protected RalmeVexLib ralmevexLib;
	/**
	 * Passed to the recorder as a string and reused as a size unit: mBitRate * 128 bytes is one
	 * second of audio, so 12 gives 1536 bytes per second.
	 */
	private int mBitRate = 12;
	/**
	 * Any message just re-runs updateView on the looper of the thread that created this bar.
	 */
	Handler mFacePanelHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			updateView();
		}
		
	};
	
	public ChatReplyBar(Context context){
		super(context);
		this.context =context;
		layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.chat_reply_bar, this, true);
	}

	public ChatReplyBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context =context;
		layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.chat_reply_bar, this, true);
	}
	
	public void setSizeNotifierRelativeLayout(SizeNotifierRelativeLayout layout){
		this.mSizeLayout = layout;
	}
	
	/**
	 * Must run before initUI, because the listeners installed there call into the chat.
	 */
	public void init(Chat _chat){
		this.chat = _chat;
	}
	
	/**
	 * Requires face_panel, menu_panel and the size layout to be set first: face_panel is used
	 * directly here and updateView touches both panels.
	 */
	public void initUI(){
		initAnim();
		btn_write = (ImageButton)findViewById(R.id.btn_write);
		btn_speak = (ImageButton)findViewById(R.id.btn_speak);
		// 文本编辑布局
		input_view = findViewById(R.id.input_view);
		
		input_txt = (FaceEditText)findViewById(R.id.input_txt);
		btn_send = (ImageButton)findViewById(R.id.btn_send);

		// 按住录音
		press_to_speak_view = findViewById(R.id.press_to_speak_view);
		press_to_speak_btn = (Button)findViewById(R.id.press_to_speak_btn);
		press_to_speak_txt = (TextView)findViewById(R.id.press_to_speak_txt);
		rec_ico = (ImageView)findViewById(R.id.rec_ico);
		
		// 更多/表情
		btn_more = (ImageButton)findViewById(R.id.btn_more);
		btn_more.setOnClickListener(listener);
		btn_face = (ImageButton)findViewById(R.id.btn_face);
		btn_face.setOnClickListener(faceListener);
		
		input_txt.setHorizontallyScrolling(false);
		// 当文本内部改变时调用
		input_txt.addTextChangedListener(new TextWatcher() {

			// Each edit recomputes the send or more button and forwards the change to the chat.
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				updateRightButton();
				chat.onInputTextChanged(input_txt, arg0, arg1, arg2, arg3);
			}

			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}

			public void afterTextChanged(Editable arg0) {
				
				
			}

		});
		
		// 发送文本消息
		btn_send.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				sendWord();
			}
		});
		// 输入文本
		btn_write.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View arg0) {
				activeInputText();
			}
		});
		// 语音
		btn_speak.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				activeTalk();
			}
		});
		// 输入文本
		input_txt.setOnTouchListener(new OnTouchListener() {

			// Returns false so the EditText still handles the touch itself, for example to place
			// the cursor.
			public boolean onTouch(View v, MotionEvent event) {
				activeInputText();
				chat.showListLastItem();
				return false;
			}
		});
		// 按住录音
		press_to_speak_btn.setOnTouchListener(new OnTouchListener(){

			// Returning true for a down event keeps later move and up events coming here;
			// pressDown runs before the first update so a new popup window exists.
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					pressDown();
					// In hold mode pressDown creates no window, so the one from the earlier press
					// is reused.
					recordPopupWindow.update(event);
					result = true;
					break;
				case MotionEvent.ACTION_UP:
					recordPopupWindow.update(event);
					pressUp();
					result = true;
					break;
				case MotionEvent.ACTION_MOVE:
					recordPopupWindow.update(event);
					result = true;
					break;
				case MotionEvent.ACTION_CANCEL:
					// A cancelled gesture discards the recording rather than sending it.
					forceStopRecord();
					result = true;
					break;

				}
				return result;
			}
			
		});
		
		// 表情
		face_panel.setFaceEditText(input_txt);
		
		updateView();
	}

	private void updateInputView(){
		if(mInputType == InputType.Text){
			btn_write.setVisibility(GONE);
			input_view.setVisibility(VISIBLE);
			
			if(mPanelType == PanelType.Face){
				// 表情面板是激活状态
				btn_face.setBackgroundResource(R.drawable.chat_ico_input_smile_pressed);
			}else{
				btn_face.setBackgroundResource(R.drawable.chat_ico_input_smile);
			}
		}else{
			btn_write.setVisibility(VISIBLE);
			input_view.setVisibility(GONE);
		}
	}

	private void updateTalkView(){
		if(mInputType == InputType.Talk){
			btn_speak.setVisibility(GONE);
			press_to_speak_view.setVisibility(VISIBLE);
		}else{
			btn_speak.setVisibility(VISIBLE);
			press_to_speak_view.setVisibility(GONE);
		}
	}

	private void updateRightButton(){
		if(mInputType == InputType.Text){
			String s = input_txt.getText().toString();
			// Whitespace-only text counts as empty, so input of only spaces hides the send button.
			if(s.trim().length()>0){
				btn_send.setVisibility(VISIBLE);
			}else{
				btn_send.setVisibility(GONE);
			}
		}else{
			btn_send.setVisibility(GONE);
		}
		
		// The more button fills the slot whenever send is hidden, so exactly one of the two shows.
		btn_more.setVisibility(GONE);
		if(btn_send.getVisibility() != VISIBLE){
			btn_more.setVisibility(VISIBLE);
		}
	}
	
	public PanelType getPanelType(){
		return this.mPanelType;
	}
	
	private void updatePanel(){
		if(mPanelType == PanelType.None){
			face_panel.setVisibility(GONE);
			menu_panel.setVisibility(GONE);
		}else{

			// Switching to Face or More while not in full window with both panels hidden changes
			// only the state; the panel appears on a later updateView, such as from
			// onBottomChanged, once isFullWindow reports true.
			int fv = face_panel.getVisibility();
			int mv = menu_panel.getVisibility();
			// 非全屏且两个面板都未显示时，保持面板隐藏
			if(!mSizeLayout.isFullWindow() && mv != View.VISIBLE && fv != View.VISIBLE){
				face_panel.setVisibility(GONE);
				menu_panel.setVisibility(GONE);
				return;
			}
			// Hiding both first means a direct switch between Face and More leaves only the
			// selected panel visible.
			face_panel.setVisibility(GONE);
			menu_panel.setVisibility(GONE);
			if(LogUtility.isEnable()){
				LogUtility.trace("test_chat_reply_bar: " + mPanelType);
			}
			if(mPanelType == PanelType.Face){
				face_panel.setVisibility(VISIBLE);
			}else if(mPanelType == PanelType.More){
				menu_panel.setVisibility(VISIBLE);
			}
			
		}	
	}
	
	public void updateView(){
		updateInputView();
		updateTalkView();
		updateRightButton();
		updatePanel();
	}
	
	private void showKeyBoard(){
		input_txt.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(input_txt, 0);
	}
	
	private boolean hideKeyBoard(){
		return hideKeyBoard(null);
	}
	
	/**
	 * Returns false without calling the input method manager when nothing in the chat's activity
	 * has focus; otherwise returns the manager's own result.
	 */
	private boolean hideKeyBoard(ResultReceiver receiver){
		boolean rslt = false;
		if(chat.getActivity().getCurrentFocus() != null){
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			rslt = imm.hideSoftInputFromWindow(chat.getActivity().getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS, receiver);
		}
		
		return rslt;
	}
	
	/**
	 * Closes one layer per call: an open panel first, and the keyboard only when no panel is open.
	 * Returns true for a closed panel, otherwise the keyboard hide result.
	 */
	public boolean hideAllPanel(){
		boolean result ;
		if(mPanelType != PanelType.None){
			mPanelType = PanelType.None;
			result = true;
		}else{
			result = hideKeyBoard();
		}
		
		updateView();
		return result;
	}
	
	private View.OnClickListener listener = new View.OnClickListener(){
		public void onClick(View arg0) {
			activeMenuPanel();
		}};
		
	private View.OnClickListener faceListener = new View.OnClickListener(){

		public void onClick(View v) {
			activeFacePanel();
		}
		
	};
	
	/**
	 * Needs the chat set; a clicked position is mapped through the chat's menu list, and positions
	 * past its end are ignored.
	 */
	public void initMenuPanel(){
		menu_panel.setAdapter(new ReplyBarAdapter(this.context, chat.getInfo()));
		menu_panel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				ArrayList<Integer> menuList = EmoticonManager.getInstace().getMenuList(chat.getInfo());
				if(menuList.size() > arg2){
					activeButtonClick(menuList.get(arg2));
				}
			}
		});
	}

	/**
	 * Opening the face panel hides the keyboard; closing it brings the keyboard back only in Text
	 * mode. The input type is not changed.
	 */
	public void activeFacePanel(){
			if(mPanelType != PanelType.Face){
				mPanelType = PanelType.Face;
				hideKeyBoard();
			}else{
				mPanelType = PanelType.None;
				if(mInputType == InputType.Text){
					showKeyBoard();
				}
			}
		
		updateView();
	}
	
	private void activeButtonClick(int res_id){
		// res_id must be a key of the menu panel map; a missing key yields null, which fails when
		// unboxed to int. Ids not matched below do nothing.
		int mClickButtonId = (Integer)EmoticonManager.getInstace().getMenuPanelMap().get(res_id);
		switch(mClickButtonId){
		case R.drawable.chat_plus_camera:
			chat.takePhoto();
			break;
		case R.drawable.chat_plus_img:
			chat.selectPhoto();
			break;
		case R.drawable.chat_plus_group:
			chat.selectCreateChat();
			break;
		case R.drawable.chat_plus_call:
			chat.selectFreeCall();
			break;
		case R.drawable.chat_plus_video:
			chat.selectVideoCall();
			break;
		}
	}
	
	/**
	 * True when the screen point lies inside the talk button's on-screen bounds. Rect.contains
	 * excludes the right and bottom edges, so for a button at (100, 500) sized 200 by 80, the
	 * point (300, 540) is outside.
	 */
	public boolean isShouldStopRecord(int x,int y){
		int[] location = new int[2];
		press_to_speak_btn.getLocationOnScreen(location);
		Rect rect = new Rect(location[0], location[1], location[0] + press_to_speak_btn.getWidth() , location[1] + press_to_speak_btn.getHeight());
		boolean isContain = rect.contains(x, y);
	
		return isContain;

	}
	/**
	 * A press in hold mode does not start a new recording; it only clears hold mode so the
	 * following pressUp stops and sends the one already running.
	 */
	public void pressDown(){
		if(!isHoldOnToSpeak){
			startRecordAudio(); // 开始录音
			recordPopupWindow = new RecordPopupWindow(context,this, this);
		}
		isHoldOnToSpeak = false;
		press_to_speak_txt.setText(R.string.recording);
		press_to_speak_txt.setTextColor(Color.WHITE);
		press_to_speak_btn.setBackgroundResource(R.drawable.chat_btn_pressed);
		rec_ico.setImageResource(R.drawable.chat_ico_voice_light);
	}
	
	/**
	 * Outside hold mode, a release stops recording and sends only when the file was long enough
	 * and not marked for deletion; in hold mode the recording keeps running and only the label and
	 * icon change.
	 */
	public void pressUp() {
		if (!isHoldOnToSpeak) {
			/**
			 * 先记住文件名, stopRecordAudio中会将其清空
			 */
			String recordedFileName = recordingFileName;
			
			if (stopRecordAudio()) {
				if (!deleteVoice) {
					sendVoiceItem(recordedFileName);
				}
				deleteVoice = false;
			}
			
			press_to_speak_btn.setBackgroundResource(R.drawable.chat_btn_normal);
			press_to_speak_txt.setText(R.string.push_to_talk);
			press_to_speak_txt.setTextColor(context.getResources().getColor(R.color.color_txt_dark_gray));
			rec_ico.setImageResource(R.drawable.chat_ico_voice);

		} else {
			press_to_speak_txt.setText(R.string.record_end_recording);
			rec_ico.setImageResource(R.drawable.ico_rec);
		}
	}
	
	/**
	 * Forcing hold mode off routes pressUp through the stop path, with deleteVoice set so nothing
	 * is sent. If no recording was active, stopRecordAudio leaves the popup untouched, so it is
	 * dismissed here.
	 */
	public void forceStopRecord(){
		isHoldOnToSpeak = false;
		deleteVoice = true;
		pressUp();
		deleteVoice = false;
		
		if(recordPopupWindow != null){
			recordPopupWindow.hideRecordHint();
			recordPopupWindow = null;
		}
	}
	
	/**
	 * recordingFileName is set only after the recorder starts and is cleared by stopRecordAudio.
	 */
	public boolean isRecording(){
		return recordingFileName != null;
	}
	
	/* 同步创建,保证wbplusLib只有一个实例   */
	private synchronized void createRalmevexLib(){
		if(ralmevexLib == null){
			ralmevexLib = new RalmeVexLib();
			// The state handler is attached once, at creation, so recorder messages reach
			// ralmevexHandler.
			ralmevexLib.setStateHandler(ralmevexHandler);
		}
	}
	
	private String recordingFileName = null;
	
	PowerManager.WakeLock voiceWakeLock = null;
	
	// 开始录音
	protected void startRecordAudio() {
		// Order: stop any playing voice, hold the wake lock, make sure the recorder exists, record
		// to a random UUID file with the ".wb+" suffix in the voice cache, then store the name and
		// notify the chat.
		chat.stopPlayVoiceManually();
		
		// 需要保持屏幕常亮
		requireWakeLock();
		
		// 创建动态库使用对象
		createRalmevexLib();
		
		// 开始录音
		String fn = FileManager.getVoiceCachePath(context)
				+ UUID.randomUUID().toString() + ".wb+";
		ralmevexLib.record(fn, "" + mBitRate);
		
		recordingFileName = fn;
		chat.startRecord();
	}
	
	/**
	 * The lock is created once and reused. acquire is skipped when the lock is already held
	 * because wake locks are reference-counted by default, and one release would not balance two
	 * acquires.
	 */
	private void requireWakeLock(){
		if (voiceWakeLock == null) {
			voiceWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
					PowerManager.FULL_WAKE_LOCK, "CHAT_VOICE_WAKE_LOCK");
		}
		
		if(!voiceWakeLock.isHeld()){
			voiceWakeLock.acquire();
		}
	}
	
	private void releaseWakeLock(){
		if(voiceWakeLock != null && voiceWakeLock.isHeld()){
			voiceWakeLock.release();
		}
	}
	
	/**
	 * Message 1 releases the wake lock; message 3 carries the current volume in arg1. Returning
	 * false lets the Handler's own handleMessage run too, which the base class leaves empty.
	 */
	private Handler ralmevexHandler = new Handler(new Handler.Callback(){

		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				releaseWakeLock();
				break;
			case 3:
				// arg1为当前音量
				int nVolume = msg.arg1;
				if (recordPopupWindow != null) {
					// The volume becomes the what code of the message sent to the popup.
					recordPopupWindow.uiHandler.sendEmptyMessage(nVolume);
				}
				break;
			default:
				break;
			}
			return false;
		}
		
	});
	
	/**
	 * Stops the recorder and releases the lock but leaves recordingFileName and the chat
	 * untouched, so isRecording stays true afterwards.
	 */
	public synchronized void breakRecordAudio(){
		releaseWakeLock();
		if(ralmevexLib != null){
			ralmevexLib.stopRecord();
		}
	}

	private void initAnim() {
		// 以中心为轴旋转45度及转回的动画
		rotate = new RotateAnimation(0, 45, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// rotate keeps its 45-degree end state; rotatoBack needs no fill because the view returns
		// to 0 degrees anyway.
		rotate.setFillAfter(true);
		rotate.setDuration(DURATION);
		rotatoBack = new RotateAnimation(45, 0, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotatoBack.setDuration(DURATION);
	}

	/**
	 * Returns true only for an existing file of at least mBitRate * 128 bytes, one second of
	 * audio. At 12 that is 1536 bytes, so a 1000-byte file is deleted and the too-short alert is
	 * shown. Whenever a file name was set, the popup window must exist and is released.
	 */
	protected boolean stopRecordAudio() {
		boolean recorded = false;
		if (LogUtility.isEnable()) {
			LogUtility.trace();
		}
		releaseWakeLock();
		
		if(ralmevexLib != null){
			ralmevexLib.stopRecord();
		}
		
		chat.stopRecord();
		
		String recordedFileName = recordingFileName;
		// Cleared before the file checks so isRecording is false whatever the outcome.
		recordingFileName = null;
		
		if(recordedFileName != null){
			File file = new File(recordedFileName);
			if (file.exists() && file.length() >= mBitRate * 128) {
				recordPopupWindow.hideRecordHint();
				recordPopupWindow = null;
				recorded = true;
			} else if (file.exists()) {
				// 若文件少于1秒，则丢弃
				file.delete();
				recordPopupWindow.alertRecordTooShort();
				recordPopupWindow = null;
			} else {
				recordPopupWindow.alertRecordTooShort();
				recordPopupWindow = null;
			}
		}
		return recorded;
	}
	
	private void sendVoiceItem(String recordedFileName){
	
		File file = new File(recordedFileName);

		int voice_len = 0;
		if (file != null && file.exists()) {
			// Whole seconds by integer division: a 5000-byte file at 12 gives 5000 / 1536 = 3. A
			// missing file is sent with length 0.
			voice_len = (int) (file.length() / (mBitRate * 128));
		}
		
		chat.getInfo().sendVoice(voice_len, recordedFileName);
	}

	/**
	 * Marks the current recording to be discarded on the next successful stop and leaves hold
	 * mode, so the next pressUp takes the stop path.
	 */
	public void deleteVoice() {

		deleteVoice = true;
		isHoldOnToSpeak = false;

	}

	/**
	 * The next pressUp keeps recording; a later pressDown ends hold mode.
	 */
	public void holdOn() {

		isHoldOnToSpeak = true;

	}
	
	// 切换输入语音
	public void activeTalk(){
		// Closes an open panel, or if none is open, the keyboard, before switching to Talk.
		hideAllPanel();
		mInputType = InputType.Talk;
		updateView();
	}
	
	// 切换到文本输入
	private void activeInputText(){
		// Closes any panel and shows the keyboard.
		mInputType = InputType.Text;
		mPanelType = PanelType.None;
		
		input_txt.requestFocus();
		showKeyBoard();
		updateView();
	}
	
	// more panel toggle
	public void activeMenuPanel(){
		// Opening the menu forces Text mode and focuses the field but hides the keyboard; closing
		// it brings the keyboard back in Text mode.
		if(mPanelType != PanelType.More){
				mInputType = InputType.Text;
				mPanelType = PanelType.More;
				input_txt.requestFocus();
				hideKeyBoard();
		}else{
			mPanelType = PanelType.None;
			if(mInputType == InputType.Text){
				showKeyBoard();
			}
		}
		updateView();
	}
	
	public InputType getInputType(){
		return mInputType;
	}
	
	public void setInputType(InputType type){
		// Null or unchanged types are ignored, so there is no redundant refresh.
		if(type != null && mInputType != type){
			this.mInputType = type;
			updateView();
		}
	}
	
	public void sendWord(){
		String txt = input_txt.getText().toString();
		txt = txt.trim();
		
		// Whitespace-only input is neither sent nor cleared; clearing after a send fires the text
		// watcher, which swaps send back to more.
		if (txt.length() > 0) {
			chat.sendAWord(txt);
			input_txt.setText("");
		}
	}
	
	// =======Interface=================
	public void onBottomChanged(int bottom){
		// Size layout callback; re-running updateView here lets a pending Face or More panel
		// appear once the layout reports full window.
		LogUtility.trace("bottom:" + bottom);
			updateView();
	}

	public OnLayoutChangeListener getLayoutChangeListener() {
		return mLayoutChangeListener;
	}


	public void setLayoutChangeListener(OnLayoutChangeListener mLayoutChangeListener) {
		this.mLayoutChangeListener = mLayoutChangeListener;
	}

	public GridView getMenu_panel() {
		return menu_panel;
	}

	public void setMenu_panel(GridView menu_panel) {
		this.menu_panel = menu_panel;
	}

	public LinearLayout getFace_panel() {
		return face_panel;
	}

	public void setFace_panel(EmoticonPanel face_panel) {
		this.face_panel = face_panel;
	}

	/**
	 * Forwards the bundle only when a face panel has been set.
	 */
	public void managerTabBar(Bundle bundle) {
		if(this.face_panel != null){
			this.face_panel.managerTabBar(bundle);
		}
	}

}
