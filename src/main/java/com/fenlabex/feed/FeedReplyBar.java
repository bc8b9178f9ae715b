/*
 * Bottom input bar for commenting on a feed post, made of a text field, an emoticon toggle button,
 * an emoticon panel and a send button. The owner calls initUI once with its IReplyBar, then a
 * setFeedBean overload to pick the post and an optional comment and user being replied to. Sending
 * passes the trimmed text to FeedsManager.sendComment. mType records keyboard mode (VIEW_WRITE) or
 * emoticon mode (VIEW_FACE); updateView restyles the face button from it, and onLayout follows the
 * bar's screen position to tell when the soft keyboard opens or closes. Child views are found only
 * in initUI, so every other method needs it to have run.
 */
package com.fenlabex.feed;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlabex.baseinfo.IReplyBar;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.utils.MultiStyleText;
import com.fenlabex.view.R;
import com.fenlabex.view.emoticonview.EmoticonPanel;
import com.fenlabex.view.modules.FaceEditText;

public class FeedReplyBar extends LinearLayout
{
    /**
     * Called when a layout change puts the bar at least MIN_INPUT_HEIGHT pixels, plus its own
     * height, above the root view's bottom, which is taken as the keyboard having opened.
     */
    public static interface InputMethodStateListener {  //键盘弹出监听
        void onInputMethodShow(FeedBean feedBean);
    }

	private final static int MIN_INPUT_HEIGHT = 300;
	
	/**
	 * Values of mType. A value of 0, before any setFeedBean, matches neither case in updateView.
	 */
	private final static int VIEW_WRITE = 1;
	private final static int VIEW_FACE = 2;
	
	private FeedBean feedBean;
	private long replyCommentId = 0;
	private UserBean replyUserBean=null;

	/**
	 * Set by the activity once the post is known to be deleted; while set, replyBtnClick drops
	 * every send.
	 */
	private boolean disableSend = false;
	private boolean user_inputing = false;
	private String input_string = "";
	
	//各个组件

	private View input_view;
	private ImageButton btn_face;
	private FaceEditText input_txt;
	private EmoticonPanel face_panel;
	private ImageButton btn_send;

	/**
	 * Largest screen bottom edge seen for the bar, i.e. its place with the keyboard closed; 0
	 * until the first layout.
	 */
	private int mMaxBottom = 0;
	private int mType = 0;
	private IReplyBar parentFrag;

	/**
	 * Messaged from onLayout when the bar is back at its lowest position in VIEW_FACE mode, so the
	 * emoticon panel opens only after the keyboard has gone.
	 */
	private Handler mFacePanelHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mType == VIEW_FACE)
				showFacePanel();		
		}
	};
	
	public FeedReplyBar(Context context)
	{
		super(context);

		// Both constructors inflate the same layout into this view; its children are looked up
		// later, in initUI.
		LayoutInflater.from(context).inflate(R.layout.post_reply_bar, this, true);
	}

	public FeedReplyBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.post_reply_bar, this, true);
	}

	public boolean isFaceShowing()
	{
		return (face_panel.getVisibility() == VISIBLE);
	}

	public void setDisableSend(boolean b)
	{
		this.disableSend = b;
	}

	/**
	 * parentFrag supplies the Activity used to reach the input method service in showKeyBoard and
	 * hideKeyBoard.
	 */
	public void initUI(IReplyBar parentFrag,FragmentManager fragmentManager)
	{
		this.parentFrag = parentFrag;
		btn_face = (ImageButton) findViewById(R.id.btn_face);
		input_view = findViewById(R.id.input_view);
		input_txt = (FaceEditText) findViewById(R.id.input_txt);
		btn_send = (ImageButton) findViewById(R.id.btn_send);
		face_panel = (EmoticonPanel) findViewById(R.id.face_panel);

        face_panel.initUI(fragmentManager);
        face_panel.setFaceEditText(input_txt);

		input_txt.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Whitespace is stripped only to test for content. Text such as "  \n" becomes "",
				// so send stays disabled.
				String str = s.toString().replaceAll("\\s*", "");

				if (str.length() > 0)
				{
					btn_send.setEnabled(true);
				}
				else
				{
					btn_send.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		setHintText();
		// Setting empty text after the watcher is attached runs onTextChanged, so the send button
		// starts disabled.
		input_txt.setText("");
		
		btn_send.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Send closes the keyboard and panel, posts the comment, then hides the whole bar.
				hideAllPanel();
				replyBtnClick();
				setVisibility(View.GONE);
			}
		});

		input_txt.setOnTouchListener(inputTouchListener);

		input_txt.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The keyboard's Done action also sends but leaves the bar open; returning false
				// keeps the default editor handling.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					replyBtnClick();
				}
				return false;
			}
		});

		btn_face.setOnClickListener(faceListener);
	}
//处理被回复人
	public void setHintText()
	{
		if(replyUserBean!=null)
		{
			input_txt.setHint("@"+replyUserBean.getName()+":");
		}
		else
		{
			input_txt.setHint(R.string.comment_default_text);
		}
	}

	public void setFeedBean(FeedBean feedBean)
	{
		// Plain comment on the post, with no comment or user being replied to.
		setFeedBean(feedBean,0,null);
	}

	public void setFeedBean(FeedBean feedBean, long replyCommentId, UserBean replyUserBean) {
		setFeedBean(feedBean, replyCommentId, replyUserBean, true);
	}

	/**
	 * Stores the target and resets to write mode. The view work is posted to the calling thread's
	 * looper, so it runs after the current call stack, such as the caller's visibility change, has
	 * finished.
	 */
	public void setFeedBean(FeedBean feedBean, long replyCommentId, final UserBean replyUserBean, final Boolean isShowKeyBoard) {
		this.feedBean = feedBean;
		this.replyCommentId = replyCommentId;
		this.replyUserBean = replyUserBean;
		
		this.mType = VIEW_WRITE;
		
		new Handler().post(new Runnable()
		{
			@Override
			public void run() {
				hideFacePanel();		
				updateView();
				setHintText();
				if (isShowKeyBoard)
					showKeyBoard();
			}
		});
	}
	// 动态更新输入框中的组件
		private void updateView()
		{
			// Both modes show the same views; only the face button background differs, marking
			// emoticon mode as active.
			switch (mType)
			{
			case VIEW_WRITE:
				btn_face.setVisibility(View.VISIBLE);
                btn_face.setBackgroundResource(R.drawable.chat_ico_input_smile);
				btn_send.setVisibility(View.VISIBLE);
				input_view.setVisibility(View.VISIBLE);
				break;	
			case VIEW_FACE:
				btn_face.setVisibility(View.VISIBLE);
                btn_face.setBackgroundResource(R.drawable.chat_ico_input_smile_pressed);
				input_view.setVisibility(View.VISIBLE);
				btn_send.setVisibility(View.VISIBLE);
				break;
			}
		}
		
		private void showKeyBoard()
		{	
			input_txt.requestFocus();			
			InputMethodManager imm = (InputMethodManager)parentFrag.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(input_txt, 0);
			// The panel is hidden after the keyboard request, so the two are not shown together.
			hideFacePanel();			
		}
	
		private boolean hideKeyBoard()
		{
			return hideKeyBoard(null);
		}
		
		/**
		 * Returns the input method's report of whether it hid the keyboard. It returns false
		 * without asking when no focused view with a window token exists.
		 */
		private boolean hideKeyBoard(ResultReceiver receiver)
		{
			boolean ret = false;
			if(parentFrag.getActivity().getCurrentFocus() != null && parentFrag.getActivity().getCurrentFocus().getWindowToken() != null)
			{
				InputMethodManager imm = (InputMethodManager)parentFrag.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				ret = imm.hideSoftInputFromWindow(parentFrag.getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, receiver);
			}
			return ret;
		}	
		
		public void hideAllPanel()
		{
			hideKeyBoard();
			hideFacePanel();
			// Emoticon mode falls back to write mode because the panel is now closed.
			if (mType == VIEW_FACE)
				mType = VIEW_WRITE;
			updateView();
			
		}
		
		private void hideFacePanel()
		{
			if (face_panel.getVisibility() != View.GONE)
			{
				face_panel.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Hiding an open keyboard moves the bar, and onLayout then opens the panel once the bar
		 * settles at the bottom. With no keyboard open, the panel opens at once. Pressing again in
		 * VIEW_FACE mode reopens the keyboard, which hides the panel, and returns to VIEW_WRITE.
		 */
		private void activeFacePanel()
		{		
			boolean ret = hideKeyBoard(null);
			if (ret == false)
			{
				showFacePanel();
			}

			if (mType == VIEW_FACE)
			{
				showKeyBoard();
				mType = VIEW_WRITE;
			}
			else
			{
				mType = VIEW_FACE;
			}
			
			updateView();
		}
	
		private void showFacePanel()
		{		
			if (face_panel.getVisibility() != View.VISIBLE)
			{
				face_panel.setVisibility(View.VISIBLE);
			}
		}

	private void replyBtnClick()
	{
		// Nothing is sent without a target post or while sending is disabled; the typed text stays
		// in the field.
		if (disableSend || feedBean == null)
		{
			return;
		}

		String txt = input_txt.getText().toString();
		txt = MultiStyleText.trimFirstAndLastChar(txt);
		// An empty trimmed text sends nothing and leaves the field as typed; otherwise the field
		// is cleared once the comment is handed to FeedsManager.
		if (!txt.equals(""))
		{
			FeedsManager.getInstance().sendComment(feedBean, txt, replyCommentId, replyUserBean);
			input_txt.setText("");
		}
	}

	private OnClickListener faceListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			activeFacePanel();
		}
	};	

	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		super.onLayout(changed, l, t, r, b);
		
		
		final int viewBottom = getRootView().getBottom();
		int[] location = new int[2];
		this.getLocationOnScreen(location);
		final int y = location[1];
		// Example: root bottom 1920, bar height 120, so the threshold is 1920 - 300 - 120 = 1500.
		// A changed layout with the bar's top at y 1500 or above counts as raised by the keyboard.
		int imeShowThreshold = viewBottom - MIN_INPUT_HEIGHT - this.getHeight();
		
       if(changed && y <= imeShowThreshold) {
    	   //键盘弹出时回调change
    	   if(listener != null){
    		   listener.onInputMethodShow(feedBean);
    	   }     		   
       }
       final int height = this.getHeight();
       final int bottom = y + height;
       // mMaxBottom keeps the largest bottom edge. When the bar returns there in VIEW_FACE mode,
       // the keyboard has closed, so the handler shows the panel.
       if(bottom > mMaxBottom || mMaxBottom == 0){
    	   mMaxBottom = bottom;
       }else if(mMaxBottom == bottom && mType == VIEW_FACE){
    	   mFacePanelHandler.sendEmptyMessage(0);
       }
	}

	/**
	 * Closes the panel and keyboard and resets to write mode, but leaves the bar's visibility to
	 * the caller.
	 */
	public void hideReplyBar()
	{
		if (face_panel.getVisibility() == View.VISIBLE)
			face_panel.setVisibility(View.GONE);
		hideKeyBoard();
        mType = VIEW_WRITE;
	}
    /**
     * 键盘弹出监听设置方法
     * @param l
     */
    private InputMethodStateListener listener;
    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    public void setInputMethodListener(InputMethodStateListener l) {
       listener = l;
    }

    private OnTouchListener inputTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent arg1) {
            // Touching the field switches from emoticons to the keyboard. Returning false lets the
            // field still handle the touch and place the cursor.
            hideFacePanel();
            showKeyBoard();
            mType = VIEW_WRITE;
            updateView();
            return false;
        }
    };

}
