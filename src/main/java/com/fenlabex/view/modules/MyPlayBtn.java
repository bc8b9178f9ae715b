package com.fenlabex.view.modules;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlabex.baseinfo.CommentBean;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.utils.VoiceManager;
import com.fenlabex.view.DigiApplication;
import com.ralmevex.digisocial.RalmeVexLib;

/**
 * Play button of a voice post or voice comment: a play/stop icon and the length in seconds. A tap
 * plays the voice through VoiceManager (downloading it first when it is only on the server) and a
 * second tap stops it. Playing a comment marks it heard; playing a post counts one play.
 */
public class MyPlayBtn extends LinearLayout {
	public ImageView dot_tip;
	public boolean needToUpdatePlayCount;

	private ImageView icon;
	private TextView length;
	private String voiceUrl;
	private PostBean post;
	private CommentBean comment;
	private Handler clickHandler;
	private Handler updatePlayCountHandler;
	private Handler outStateHandler;

	/** Told by VoiceManager when this voice starts, loads or stops. */
	private Handler animHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			showPlaying(msg.what == VoiceManager.ANIMATION || msg.what == VoiceManager.LOADING);
			return false;
		}
	});

	/** The player's state; the end of playback frees the player, then goes on to the caller's handler. */
	private Handler stateHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if (msg.what == RalmeVexLib.MSG_PLAYBACK_FINISHED) {
				VoiceManager.getSingleton().releaseWakeLock();
				if (voiceUrl != null && voiceUrl.equals(VoiceManager.getSingleton().playingVoiceUrl)) {
					VoiceManager.getSingleton().resetVoiceUrl();
				}
				showPlaying(false);
			}
			if (outStateHandler != null) {
				outStateHandler.sendMessage(Message.obtain(msg));
			}
			return false;
		}
	});

	public MyPlayBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		icon = new ImageView(context);
		length = new TextView(context);
		addView(icon);
		addView(length);
		initUI();
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playVoiceLikeClick(null, null);
				if (clickHandler != null) {
					// the list redraws its rows' play state
					clickHandler.sendEmptyMessage(1500);
				}
			}
		});
	}

	private void initSize(int iconDp, int textSp) {
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iconDp, getResources().getDisplayMetrics());
		icon.setLayoutParams(new LinearLayout.LayoutParams(px, px));
		length.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
		showPlaying(isPlaying());
	}

	public void initUI() {
		initSize(32, 12);
	}

	public void initUIBIG() {
		initSize(48, 14);
	}

	public void initSmall() {
		initSize(24, 10);
	}

	public void initData(PostBean pb) {
		post = pb;
		comment = null;
		setVoice(pb.localVoiceUrl, pb.voice_original, pb.voice_time + "");
	}

	public void initData(CommentBean cb) {
		comment = cb;
		post = null;
		setVoice(cb.localVoiceUrl, cb.voice_original, cb.voice_time);
		if (dot_tip != null && cb != null) {
			dot_tip.setVisibility(getApp().getVoiceCommentIsRead(cb.id) ? View.GONE : View.VISIBLE);
		}
	}

	public void initData(String voicePath, String lengthText) {
		post = null;
		comment = null;
		setVoice(voicePath, voicePath, lengthText);
	}

	private void setVoice(String local, String remote, String len) {
		voiceUrl = VoiceManager.getSingleton().isLocalVoiceFileExists(local) ? local : remote;
		length.setText(len == null ? "" : len + "\"");
		showPlaying(isPlaying());
	}

	public void setClickHandler(Handler handler) {
		clickHandler = handler;
	}

	public void setUpdatePlayCountHandler(Handler handler) {
		updatePlayCountHandler = handler;
	}

	/**
	 * Plays this button's voice as a tap would, or stops it when it is the one playing. The
	 * player's state messages (what 1 at the end, arg1 1 when the voice ran out) also go to
	 * stateHandler; playingHandler, when given, gets VoiceManager's start/stop messages instead
	 * of this button.
	 */
	public void playVoiceLikeClick(Handler stateHandler, Handler playingHandler) {
		if (voiceUrl == null || voiceUrl.length() == 0) {
			return;
		}
		outStateHandler = stateHandler;
		final VoiceManager vm = VoiceManager.getSingleton();
		if (!vm.checkCanPlay(playingHandler != null ? playingHandler : animHandler, voiceUrl)) {
			showPlaying(false);
			return;
		}
		if (comment != null) {
			getApp().saveVoiceCommentIsRead(comment.id);
			if (dot_tip != null) {
				dot_tip.setVisibility(View.GONE);
			}
		}
		if (post != null && needToUpdatePlayCount) {
			post.play_num++;
			if (updatePlayCountHandler != null) {
				updatePlayCountHandler.sendEmptyMessage(2005);
			}
		}
		if (voiceUrl.startsWith("http")) {
			showPlaying(true);
			final String url = voiceUrl;
			AsyncImageLoader.getSingleton().loadVoice(url, new AsyncImageLoader.VoiceCallback() {
				public void voiceLoaded(String localPath, String u) {
					if (url.equals(vm.playingVoiceUrl)) {
						play(localPath);
					}
				}
			});
		} else {
			play(voiceUrl);
		}
	}

	private void play(String localPath) {
		VoiceManager vm = VoiceManager.getSingleton();
		if (localPath == null || vm.playVoicePost(localPath, stateHandler) < 0) {
			vm.stopPlayingVoice();
			vm.stopPlayingAnimtion();
			vm.resetVoiceUrl();
		}
	}

	private boolean isPlaying() {
		return voiceUrl != null && voiceUrl.equals(VoiceManager.getSingleton().playingVoiceUrl);
	}

	private void showPlaying(boolean playing) {
		icon.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	private DigiApplication getApp() {
		return (DigiApplication) getContext().getApplicationContext();
	}
}
