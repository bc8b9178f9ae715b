/*
 * Provides the reply input bar of a post detail screen, which switches between hold-to-talk voice,
 * text typing and an emoticon panel according to mType, with updateView applying the mode to the
 * views. initUI must run first, because it binds every view, creates the record popup and wires
 * the listeners that the other methods use. A text reply is added to the comment list at once as a
 * placeholder with a temporary id and then sent; the network result overwrites the entry that
 * carries that id. Voice replies take the same path after pressDown starts recording to a cache
 * file and pressUp stops it, checks its size and sends it.
 */
package com.fenlabex.view.modules;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.CommentBean;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.task.ReplyPostTask;
import com.fenlabex.utils.FileManager;
import com.fenlabex.utils.MultiStyleText;
import com.fenlabex.utils.Utils;
import com.fenlabex.utils.VoiceManager;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.emoticonview.EmoticonPanel;
import com.fenlabex.view.post.PostDetail;
import com.ralmevex.digisocial.RalmeVexLib;

import java.io.File;
import java.util.Date;
import java.util.UUID;

public class PostReplyBar extends LinearLayout implements RecordAction{
	/**
	 * Mode values for mType: 0 shows the talk button, while 1 and 2 show the text field, and 2
	 * also gives btn_face its pressed icon.
	 */
	public final static int VIEW_TALK = 0;
	public final static int VIEW_WRITE = 1;
	public final static int VIEW_FACE = 2;
	private LayoutInflater layoutInflater;
	private Context context;
	private RecordPopupWindow recordPopupWindow;
	
	private ImageButton btn_face, btn_write, btn_speak;
	private View input_view;
	public ImageButton btn_send;
	private View press_to_speak_view;
	
	private LinearLayout chat_layout_txt;
	public FaceEditText input_txt;
	public Button press_to_speak_btn;
	public TextView press_to_speak_txt;
	public ImageView rec_ico;

	/**
	 * Set by a touch CANCEL or by deleteVoice(); pressUp then discards the finished recording
	 * instead of sending it.
	 */
	private boolean deleteVoice = false;
	/**
	 * Set by holdOn(); while true, pressUp leaves the recording running and the next pressDown
	 * clears the flag instead of starting a new recording.
	 */
	private boolean isHoldOnToSpeak = false;
	
	// 是否禁用回复按钮
	private boolean disableSend = false;

	/**
	 * Passed to the recorder as a string and also used as a size unit: a file of fewer than
	 * mBitRate*128 bytes (2048 at 16) is rejected, and bytes/(mBitRate*128) gives the reported
	 * voice length.
	 */
	private int mBitRate = 16;
	
	/**
	 * Largest screen bottom edge seen by onLayout; 0 until the first changed layout.
	 */
	private int mMaxBottom = 0;
	private TextView disable_comment;
	public int mType = VIEW_TALK;
	private boolean mIsRecording;
	private ImageButton btn_face_right;
	
	public PostDetail postDetail;
	public EmoticonPanel face_panel;
	
	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}

	/**
	 * Both constructors only inflate the layout into this view; the child fields stay null until
	 * initUI binds them.
	 */
	public PostReplyBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.layoutInflater.inflate(R.layout.post_reply_bar, this, true);
	}

	public PostReplyBar(Context context) {
		super(context);
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.layoutInflater.inflate(R.layout.post_reply_bar, this, true);
	}
	
	public void setDisableSend(boolean disableSend) {
		this.disableSend = disableSend;
	}

	public void initUI(PostDetail postDetail,
			FragmentManager fmManager) {
		recordPopupWindow = new RecordPopupWindow(context,this,this);
		this.postDetail = postDetail;

		btn_face = (ImageButton) findViewById(R.id.btn_face);
		btn_face_right = (ImageButton) findViewById(R.id.btn_face_right);
		
		btn_write = (ImageButton) findViewById(R.id.btn_write);
		btn_speak = (ImageButton) findViewById(R.id.btn_speak);

		input_view = findViewById(R.id.input_view);
		input_txt = (FaceEditText) findViewById(R.id.input_txt);
		btn_send = (ImageButton) findViewById(R.id.btn_send);

		press_to_speak_view = findViewById(R.id.press_to_speak_view);
		press_to_speak_btn = (Button) findViewById(R.id.press_to_speak_btn);
		press_to_speak_txt = (TextView) findViewById(R.id.press_to_speak_txt);
		rec_ico = (ImageView) findViewById(R.id.rec_ico);
		disable_comment = (TextView) findViewById(R.id.disable_comment);

		chat_layout_txt = (LinearLayout) findViewById(R.id.chat_layout_txt);
		face_panel = (EmoticonPanel) findViewById(R.id.face_panel);
		face_panel.initUI(fmManager);
		face_panel.setFaceEditText(input_txt);

		// Send is enabled only while the field holds at least one character.
		this.input_txt.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0) {
					btn_send.setEnabled(true);
				} else {
					btn_send.setEnabled(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
			}
		});
		// Clearing the field fires onTextChanged with length 0, so the send button starts
		// disabled.
		input_txt.setText("");
		// replyBtnClick runs after the mode switch but still reads input_txt, which updateView
		// only hides and does not clear.
		btn_send.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				hideKeyBoard();
				hideFacePanel();
				mType = VIEW_TALK;
				updateView();
				replyBtnClick();
				//发送文字评论
			}
		});

		btn_write.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				showKeyBoard();
				mType = VIEW_WRITE;
				updateView();
			}
		});

		btn_speak.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideKeyBoard();
				hideFacePanel();
				mType = VIEW_TALK;
				updateView();
			}
		});

		// Returning false lets the EditText still handle the touch itself, for example to place
		// the cursor.
		input_txt.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				hideFacePanel();
				showKeyBoard();
				mType = VIEW_WRITE;
				updateView();
				return false;
			}
		});

		// Done from the keyboard sends the text but, unlike the send button, does not change the
		// mode.
		input_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE){
					replyBtnClick();
				}
				return false;
			}
		});

		// Both emoticon buttons share one toggle.
		btn_face.setOnClickListener(faceListener);
		btn_face_right.setOnClickListener(faceListener);

		// Applies the starting mode, VIEW_TALK.
		updateView();
	
		// The popup sees every event. Returning true for DOWN, UP and MOVE keeps the rest of the
		// gesture coming here; CANCEL stops and discards the recording; other actions return false.
		press_to_speak_btn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View touchedView,
					MotionEvent touchEvent) {
				boolean bool = true;
				recordPopupWindow.update(touchEvent);
				switch (touchEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					PostReplyBar.this.pressDown();
					break;
				case MotionEvent.ACTION_UP:
					PostReplyBar.this.pressUp();
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_CANCEL:
					// The discard flag must be set before forceStopRecord, whose pressUp checks
					// it.
					deleteVoice = true;
					PostReplyBar.this.forceStopRecord();
					break;
				default:
					bool = false;
					break;
				}
				return bool;
			}
		});		
	}
	
	/**
	 * 重置输入栏状态
	 */
	public void resetUI() {
		// Face mode falls back to write mode; talk mode is left as is.
		if(mType == VIEW_FACE){
			mType = VIEW_WRITE;
		}
		hideKeyBoard();
		hideFacePanel();
		updateView();
	}
	/**
	 * 更新视图，切换按钮之类等
	 */
	public void updateView() {
		// Only VIEW_TALK shows btn_face_right and hides send, and any other mType value leaves
		// every view unchanged.
		switch (mType) {
		case VIEW_TALK:
			// 手动语音
			this.btn_write.setVisibility(View.VISIBLE);
			this.btn_face.setVisibility(View.VISIBLE);
			this.btn_face_right.setVisibility(View.VISIBLE);
			
			this.btn_speak.setVisibility(View.GONE);
			this.btn_send.setVisibility(View.GONE);
			this.press_to_speak_view.setVisibility(View.VISIBLE);

			this.input_view.setVisibility(View.GONE);
			break;
		case VIEW_WRITE:
			this.btn_speak.setVisibility(View.VISIBLE);
			this.btn_face.setVisibility(View.VISIBLE);
			this.btn_face.setBackgroundResource(R.drawable.chat_ico_input_smile);
			this.btn_send.setVisibility(View.VISIBLE);
			
			this.btn_write.setVisibility(View.GONE);
			
			this.input_view.setVisibility(View.VISIBLE);
			this.press_to_speak_view.setVisibility(View.GONE);
			btn_face_right.setVisibility(View.GONE);
			break;
		case VIEW_FACE:
			this.btn_speak.setVisibility(View.VISIBLE);
			this.btn_face.setVisibility(View.VISIBLE);
			this.btn_face.setBackgroundResource(R.drawable.chat_ico_input_smile_pressed);
			this.btn_face_right.setVisibility(View.GONE);

			this.btn_write.setVisibility(View.GONE);
			this.input_view.setVisibility(View.VISIBLE);
			this.press_to_speak_view.setVisibility(View.GONE);
			this.btn_send.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Focus is requested first because the input method shows itself for the focused view; the
	 * emoticon panel is hidden so the two never show together.
	 */
	public void showKeyBoard() {
	
		input_txt.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(input_txt, 0);
		hideFacePanel();
	}
	private boolean hideKeyBoard() {
		return hideKeyBoard(null);
	}
	
	/**
	 * Uses the window token of the view that has focus in postDetail, and returns false when
	 * nothing has focus or the keyboard was not hidden; activeFacePanel relies on this result.
	 */
	private boolean hideKeyBoard(ResultReceiver resultReceiver) {
		boolean hideSoftInputFromWindow;
		if ((this.postDetail.getCurrentFocus() != null)
				&& (this.postDetail.getCurrentFocus().getWindowToken() != null)) {
			InputMethodManager inputMethodManager = (InputMethodManager) this.postDetail.getSystemService(Activity.INPUT_METHOD_SERVICE);
			hideSoftInputFromWindow = inputMethodManager.hideSoftInputFromWindow(this.postDetail.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, resultReceiver);
		} else {
			hideSoftInputFromWindow = false;
		}
		return hideSoftInputFromWindow;
	}
	
	
	/**
	 * Same steps as resetUI, only in a different order.
	 */
	public void hideAllPanel(){
		hideKeyBoard();
		hideFacePanel();
		if(mType == VIEW_FACE){
			mType = VIEW_WRITE;
		}
		updateView();
	}
	private void hideFacePanel() {
		if(this.face_panel.getVisibility() != View.GONE)
			this.face_panel.setVisibility(View.GONE);
	}
	
	private View.OnClickListener faceListener = new View.OnClickListener() {
		@Override
		public void onClick(View clickedView) {
			PostReplyBar.this.activeFacePanel();
		}
	};
	/**
	 * When this call hides the keyboard, the panel is not shown here; onLayout shows it once the
	 * bar returns to its lowest position. Trace: in write mode with the keyboard up, hideKeyBoard
	 * returns true and mType becomes VIEW_FACE, so the panel appears after the keyboard closes.
	 * Pressing again from face mode brings back the keyboard, which hides the panel, and returns
	 * to VIEW_WRITE.
	 */
	private void activeFacePanel(){
		boolean ret = hideKeyBoard(null);
		if(!ret){
			showFacePanel();
		}
		if(mType == VIEW_FACE){
			showKeyBoard();
			mType = VIEW_WRITE;
		}else{
			mType = VIEW_FACE;
		}
		updateView();
	}
	

	public void showFacePanel() {
		if(this.face_panel.getVisibility() != View.VISIBLE)
			this.face_panel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * A press that ends a hold-on only clears the flag, and the recording started earlier
	 * continues; the recording look is applied in both cases.
	 */
	public void pressDown() {
		if (!isHoldOnToSpeak)
			startRecordAudio();
		else
			isHoldOnToSpeak = false;
		press_to_speak_txt.setText(R.string.recording);
		press_to_speak_txt.setTextColor(Color.WHITE);
		press_to_speak_btn
				.setBackgroundResource(R.drawable.chat_btn_pressed);
		rec_ico.setImageResource(R.drawable.chat_ico_voice_light);
	}
	
	/**
	 * While a hold-on is active, releasing only shows the end-recording prompt and the recording
	 * keeps running.
	 */
	public void pressUp() {
		
		if(!isHoldOnToSpeak) {
			// Captured before stopRecordAudio, which sets recordingFileName to null.
			String recordedFileName = recordingFileName;
			if (stopRecordAudio()) {
				// The discard flag is consumed after every stop, whether or not the file was long enough.
				if (!deleteVoice) {
					sendVoiceReply(recordedFileName);
				} else {
					deleteVoice = false;
				}
			}
			deleteVoice = false;
			this.press_to_speak_btn.setBackgroundResource(R.drawable.chat_btn_normal);
			this.press_to_speak_txt.setText(R.string.push_to_comment);
			this.press_to_speak_txt.setTextColor(context.getResources()
					.getColor(R.color.color_txt_dark_gray));
			this.rec_ico.setImageResource(R.drawable.chat_ico_voice);
		}else {
			press_to_speak_txt.setText(R.string.record_end_recording);
			rec_ico.setImageResource(R.drawable.ico_rec);
		}
	}
	
	/**
	 * The hold flag is cleared first so that pressUp really stops the recording instead of taking
	 * the hold branch.
	 */
	public void forceStopRecord() {
		isHoldOnToSpeak = false;
		pressUp();
		recordPopupWindow.hideRecordHint();
	}
	//录音 RalmeVexLib 开始============================
	protected RalmeVexLib ralmevexLib;
	/**
	 * Creates the recorder once and attaches the state handler, so later recordings reuse the same
	 * instance.
	 */
	private synchronized void createRalmevexLib() {
		if (ralmevexLib == null) {
			ralmevexLib = new RalmeVexLib();
			ralmevexLib.setStateHandler(ralmevexHandler);
		}
	}
	/**
	 * Any voice that is playing is stopped first, and a wake lock keeps the screen on while
	 * recording.
	 */
	protected void startRecordAudio(){
		mIsRecording = true;
		if ( VoiceManager.getSingleton().isVoicePlaying()) {
			VoiceManager.getSingleton().stopPlayingVoice();
			VoiceManager.getSingleton().stopPlayingAnimtion();
			VoiceManager.getSingleton().resetVoiceUrl();
		}
		requireWakeLock();
		long tBegin = System.currentTimeMillis();
		createRalmevexLib();
		
		// A random UUID file name in the voice cache directory gives each recording its own file.
		String fn = FileManager.getVoiceCachePath(context)+UUID.randomUUID().toString()+".wb+";
		ralmevexLib.record(fn, mBitRate+"");
		recordingFileName = fn;
		long tEnd = System.currentTimeMillis();
	}
	PowerManager.WakeLock voiceWakeLock = null;
	/**
	 * The lock is created once, and acquired only when it is not already held, so repeated starts
	 * never stack acquisitions.
	 */
	private void requireWakeLock(){
		if (voiceWakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			voiceWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CHAT_VOICE_WAKE_LOCK");
		}
		if(!voiceWakeLock.isHeld()){
			voiceWakeLock.acquire();
		}
	}
	private void releaseWakeLock(){
		if(voiceWakeLock != null){
			if(voiceWakeLock.isHeld()){
				voiceWakeLock.release();
			}
		}
	}
	public synchronized void breakRecordAudio(){
	}
	/**
	 * Returns true only when the file exists and holds at least mBitRate*128 bytes. A short or
	 * missing file is deleted and the popup warns that it is too short. The method returns false
	 * with no warning when no recording name is set.
	 */
	private boolean stopRecordAudio(){
		mIsRecording = false;
		releaseWakeLock();
		if(ralmevexLib!=null){
			ralmevexLib.stopRecord();
		}
		if(recordingFileName!=null){
			File f = new File(recordingFileName);
			recordingFileName = null;
			if(f.exists() && f.length() >= mBitRate*128){
				return true;
			}else{
				if(f.exists()){
					f.delete();
				}
				recordPopupWindow.alertRecordTooShort();
			}
		}
		return false;
	}
	private String recordingFileName = null;
	/**
	 * Message 1 from the recorder releases the wake lock, and message 3 forwards arg1 to the
	 * popup's handler as the message code.
	 */
	private Handler ralmevexHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				releaseWakeLock();
				break;
			case 3:
				// 音量变化 
				int nVolume = msg.arg1;
				recordPopupWindow.uiHandler.sendEmptyMessage(nVolume);
			default:
				break;
			}
			return false;
		}
	});
	
	//录音 RalmeVexLib 结束============================
	
	public void replyBtnClick() {
		// Does nothing when sending is disabled or the text is empty. When postDetail.replyId is
		// set, a mention prefix is added in front of the text, using replyOriginName if it is
		// non-null and otherwise replyName; for example, replyId "7" with name "x" turns "hi" into
		// "@[7:x]hi".
		if (!disableSend) {
			String replyContent = input_txt.getText().toString();
			String replyId = postDetail.postBean.id;
			if (!replyContent.equals("")) {
				String mentionPrefix = "";
				if (this.postDetail.replyId != null
						&& !this.postDetail.replyId
								.equals("")) {
					String replyName;
					if (this.postDetail.replyOriginName != null)
						replyName = this.postDetail.replyOriginName;
					else
						replyName = this.postDetail.replyName;
					mentionPrefix = "@[" + this.postDetail.replyId + ":"
							+ replyName + "]";
				}
				// execute runs onPreExecute synchronously, and that step reads input_txt for the
				// placeholder text, so it must come before the field is cleared; only replyId is
				// reset afterwards, not replyCommentId.
				new ReplyTxtTask().execute(replyId, mentionPrefix + replyContent);
				input_txt.setText("");
				this.postDetail.at_view.setVisibility(View.INVISIBLE);
				this.postDetail.replyId = "";
			}
		}
	}
	/**
	 * Does nothing when sending is disabled, although the recorded file is kept.
	 */
	private void sendVoiceReply(String fileName) {
		if (!disableSend) {
			this.postDetail.at_view.setVisibility(View.INVISIBLE);
			final String replyId = postDetail.postBean.id;

			String voice_len = "";
			File f = new File(fileName);
			if(f != null && f.exists()){
				// Integer division: an 8192-byte file at bit rate 16 gives "4".
				voice_len = f.length()/(mBitRate*128)+"";
			}
			String temp_id = Utils.getTempId();
			// The part before the first ':' becomes the placeholder's id, and the server callback
			// later searches for this same value.
			final String temp_id_front = temp_id.split(":")[0];
			
			//自己发的语音评论显示在列表里
			UserBean ub = new UserBean();
			ub.profile_image_url = MyUserInfo.getSingleton().getProfile_image_url();
			ub.setName(MyUserInfo.getSingleton().getName());
			CommentBean cb = new CommentBean();
			cb.id = temp_id_front;
			cb.userBean = ub;
			cb.created_at = new Date().toGMTString();
			if (cb.created_at != null && !cb.created_at.equals(""))
					cb.created_at_ok = Utils.getTimeForPost(cb.created_at);
			cb.localVoiceUrl = fileName;
			cb.voice_original = fileName;
			cb.voice_time = voice_len;
			
			// The user's own placeholder is marked as already read.
			getApp().saveVoiceCommentIsRead(cb.id);
			postDetail.getPost().commentList.add(0, cb);
			String numStr = postDetail.getPost().comment_num;
			// The count is held as a string: null or empty becomes "1", otherwise it is parsed and
			// incremented.
			if (numStr != null && !numStr.equals(""))
				postDetail.getPost().comment_num = (Integer.valueOf(numStr)+1)+"";
			else
				postDetail.getPost().comment_num = "1";
			// The comment list has changed, so postDetail's uiHandler is sent message 1515.
			postDetail.uiHandler.sendEmptyMessage(1515);
			
			String replyCommentId = postDetail.replyCommentId;
			// A missing reply target is sent as "0".
			if (replyCommentId == null || replyCommentId.equals(""))
				replyCommentId = "0";
					
			ReplyPostTask rTask = new ReplyPostTask(postDetail, replyId,
					voice_len, "high", fileName, Utils.getTempId(),replyCommentId,"","","");
			
			rTask.execute(new ITaskResultListener() {
				@Override
				public void onResult(FastJSONObject result) {
					// On success the placeholder with the temporary id is updated from the result,
					// in the retweeted post's list when retweeted_status is set and otherwise in
					// the post's own list; an error result or a null result shows an alert.
					if (result != null&&!ERROR_CODE.hasSystemErrorCode(result)) {
						CommentBean cb = new CommentBean();
						cb.setJson(getApp(), result);
						if(postDetail.postBean.retweeted_status==null){
							cb.postId = postDetail.postBean.id;
							for(int i=0;i<postDetail.postBean.commentList.size();i++){
								if(postDetail.postBean.commentList.get(i).id.equals(temp_id_front)){
									postDetail.postBean.commentList.get(i).setJson(getApp(), result);
									postDetail.uiHandler.sendEmptyMessage(1515);
									break;
								}
							}
						}else{
							cb.postId = postDetail.postBean.retweeted_status.id;
							for(int i=0;i<postDetail.postBean.retweeted_status.commentList.size();i++){
								if(postDetail.postBean.retweeted_status.commentList.get(i).id.equals(temp_id_front)){
									postDetail.postBean.retweeted_status.commentList.get(i).setJson(getApp(), result);
									postDetail.uiHandler.sendEmptyMessage(1515);
									break;
								}
							}
						}
					}else{
						DialogBuilder.alert((Activity)context, ERROR_CODE.getSystemErrorMsg(context, result), context.getString(R.string.app_tip));
					}
				}
			});
		}
	}

	@Override
	public void deleteVoice() {
		this.deleteVoice = true;
		this.isHoldOnToSpeak = false;
	}

	@Override
	public void holdOn() {
		this.isHoldOnToSpeak = true;
	}
	
	/**
	 * Turning the notice off restores the input row, but the emoticon panel stays hidden.
	 */
	public void showDisableCommentView(boolean b) {
		if (b) {
			this.disable_comment.setVisibility(View.VISIBLE);
			this.chat_layout_txt.setVisibility(View.GONE);
			this.face_panel.setVisibility(View.GONE);
		}else{
			this.disable_comment.setVisibility(View.GONE);
			this.chat_layout_txt.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Not an AsyncTask: execute runs both steps on the caller's thread, and doInBackground only
	 * starts the network request, whose callback does the replacement. temp_id is sent to the
	 * server, while temp_id_front identifies the placeholder.
	 */
	private class ReplyTxtTask {
		String id;
		String temp_id;
		String temp_id_front;
		public void execute(String... params){
			onPreExecute();
			doInBackground(params);
		}
		/**
		 * Builds the placeholder from the current field text and stores the reply target id, with
		 * "0" when none is set.
		 */
		public void onPreExecute() {
			temp_id = Utils.getTempId();
			temp_id_front = temp_id.split(":")[0];
			
			//自己发的文字评论显示在列表里
			UserBean ub = new UserBean();
			ub.profile_image_url = MyUserInfo.getSingleton().getProfile_image_url();
			ub.setName(MyUserInfo.getSingleton().getName());
			CommentBean cb = new CommentBean();
			cb.id = temp_id_front;
			cb.userBean = ub;
			cb.created_at = new Date().toGMTString();
			if (cb.created_at != null && !cb.created_at.equals(""))
					cb.created_at_ok = Utils.getTimeForPost(cb.created_at);
			cb.text = MultiStyleText.parsePlainTextToSpannable(input_txt.getText().toString());
			postDetail.getPost().commentList.add(0, cb);
			String numStr = postDetail.getPost().comment_num;
			if (numStr != null && !numStr.equals(""))
				postDetail.getPost().comment_num = (Integer.valueOf(numStr)+1)+"";
			else
				postDetail.getPost().comment_num = "1";
			postDetail.uiHandler.sendEmptyMessage(1515);
			
			String replyCommentId = postDetail.replyCommentId;
			if (replyCommentId == null || replyCommentId.equals(""))
				replyCommentId = "0";
			id = replyCommentId;
			
		}
		public void doInBackground(String... params) {
			NetworkEngine.getSingleton().commentFeed(params[0], params[1],temp_id,id, new DigiJsonHttpResponseHandler() {
				@Override
				public void onFinish(FastJSONObject result) {
					// Updates the matching placeholder in the same way as the voice reply
					// callback, or shows an alert on error or null.
					if (result != null&&!ERROR_CODE.hasSystemErrorCode(result)) {
						CommentBean cb = new CommentBean();
						cb.setJson(getApp(), result);
						if(postDetail.postBean.retweeted_status==null){
							cb.postId = postDetail.postBean.id;
							for(int i=0;i<postDetail.postBean.commentList.size();i++){
								if(postDetail.postBean.commentList.get(i).id.equals(temp_id_front)){
									postDetail.postBean.commentList.get(i).setJson(getApp(), result);
									postDetail.uiHandler.sendEmptyMessage(1515);
									break;
								}
							}
						}else{
							cb.postId = postDetail.postBean.retweeted_status.id;
							for(int i=0;i<postDetail.postBean.retweeted_status.commentList.size();i++){
								if(postDetail.postBean.retweeted_status.commentList.get(i).id.equals(temp_id_front)){
									postDetail.postBean.retweeted_status.commentList.get(i).setJson(getApp(), result);
									postDetail.uiHandler.sendEmptyMessage(1515);
									break;
								}
							}
						}
					}else{
						DialogBuilder.alert((Activity)context, ERROR_CODE.getSystemErrorMsg(context, result), context.getString(R.string.app_tip));
					}
				}
			});
			}
		}
	
	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			int[] location = new int[2];
			getLocationOnScreen(location);
			int bottom = location[1] + getHeight();
			if (bottom <= this.mMaxBottom && this.mMaxBottom != 0) {
				// 键盘收起后，表情面板模式下再显示表情面板
				if (this.mMaxBottom == bottom
						&& this.mType == PostReplyBar.VIEW_FACE) {
					// Posting to a handler defers the visibility change until after this layout
					// pass.
					this.mFacePanelHandler.sendEmptyMessage(0);
				}
			} else {
				this.mMaxBottom = bottom;
			}
		}
	}
	
	Handler mFacePanelHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// mType is checked again because the mode may have changed between posting and
			// handling.
			if (PostReplyBar.this.mType == PostReplyBar.VIEW_FACE) {
				PostReplyBar.this.showFacePanel();
			}
		}
	};
	/**
	 * 语音录制时，正在停止录制区域
	 */
	public boolean isShouldStopRecord(int x, int y) {
		int[] location = new int[2];
		press_to_speak_btn.getLocationOnScreen(location);
		Rect r = new Rect(location[0], location[1], location[0]+ press_to_speak_btn.getWidth(), location[1] + press_to_speak_btn.getHeight());
		return r.contains(x, y);
	}
	/**
	 * 判断是否正在录制语音
	 */
	public boolean isRecording(){
		// True from startRecordAudio until stopRecordAudio.
		return mIsRecording;
	}

	/**
	 * 收起表情面板和键盘
	 */
	public void hideReplyBar() {
		// Unlike hideAllPanel, this always sets write mode, even from talk mode, and does not call
		// updateView, so the views change only at the next updateView.
		if ( face_panel.getVisibility() == View.VISIBLE) {
			face_panel.setVisibility(View.GONE);
		}
		hideKeyBoard();
		mType = VIEW_WRITE;
	}
	
}
