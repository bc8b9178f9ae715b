package com.fenlabex.view.post;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlabex.baseinfo.CommentBean;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.utils.AnimUtils;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.VoiceManager;
import com.fenlabex.view.R;
import com.fenlabex.view.modules.MyPlayBtn;

import java.util.ArrayList;

import net.frakbot.imageviewex.ImageViewNext;

public class PostDetailPlayView{
	// 播放器类型
	public static final int NORMAL = 100;
	public static final int LOADING = 110;
	public static final int ANIMATION = 120;

	public static final int VIEW_NORMAL = 10;
	public static final int VIEW_PLAYING = 20;
	public static final int VIEW_STOP = 30;
	public static final int VIEW_HIDE = 40;

	public static boolean isPlayViewShowing = false;

	public static final int PLAY_PREV = -1;
	public static final int PLAY_CUR = 0;
	public static final int PLAY_NEXT = 1;

	public static int VIEW_TYPE = 0;

	private PostDetail view;
	
	private LinearLayout play_view;
	private ImageViewNext play_avatar;
	private TextView play_name;
	private MyPlayBtn top_play_btn;
	public ImageView auto_mplay;

	private Handler uiHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			}
			return false;
		}
	});

	private Handler ralmevexHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 播放完成
				if (msg.arg1 == 1) {
					initAndPlay();
				} else if (msg.arg1 == 0) {
					uiHandler.sendEmptyMessage(VIEW_STOP);
				}
				break;
			}
			return false;
		}
	});

	public PostDetailPlayView(PostDetail postDetail) {
		view = postDetail;
		initView();
		if (!LoginInfo.getSingleton().isAuthorized()) {
			auto_mplay.setVisibility(View.INVISIBLE);
			play_view.setVisibility(View.GONE);
		}
	}

	private void initView() {
		play_view = (LinearLayout) view.findViewById(R.id.play_view);
		play_view.setVisibility(View.INVISIBLE);
		play_avatar = (ImageViewNext) view.findViewById(R.id.play_avatar);
		play_name = (TextView) view.findViewById(R.id.play_name);
		top_play_btn = (MyPlayBtn) view.findViewById(R.id.top_play_btn);
		top_play_btn.initUI();
	}

	private void initAndPlay() {
		curIdx++;
		checkComment(0);
		initDataWithComment();
		checkToPlay();
	}
	private ArrayList<CommentBean> commentList = new ArrayList<CommentBean>();
	private CommentBean curPlayComment;
	private int curIdx=-1;

	private void stopPlay() {
		VoiceManager.getSingleton().stopPlayingVoice();
		VoiceManager.getSingleton().stopPlayingAnimtion();
	}

	private void checkToPlay() {
		if (curPlayComment != null) {
			top_play_btn.playVoiceLikeClick(ralmevexHandler, null);
			view.uiHandler.sendEmptyMessage(1500);
		}
	}

	/**
	 * 检查要播放的录音,-1上一个,0自己,1下一个
	 * 
	 * @param dir
	 */
	private void checkComment(int dir) {
		curPlayComment = null;
		switch (dir) {
		case PLAY_PREV: {
			if (curIdx - 1 >= 0) {
				curIdx--;
			}
		}
			break;
		case PLAY_CUR: {

		}
			break;
		case PLAY_NEXT: {
			if (curIdx + 1 < commentList.size()) {
				curIdx++;
			}
		}
			break;
		}
		if (curIdx >= 0 && curIdx < commentList.size()) {
			curPlayComment = commentList.get(curIdx);
		}
		if (curPlayComment == null) {
			isPlayViewShowing=false;
			AnimUtils.getSingleton().hideTopPlayViewAnim(play_view);
			auto_mplay.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 初始化播放链表
	 */
	public void initData() {
		if (view.postBean != null) {
			ArrayList<CommentBean> tempList;
			if (view.postBean.retweeted_status == null) {
				tempList = view.postBean.commentList;
			} else {
				tempList = view.postBean.retweeted_status.commentList;
			}
			for (int i = 0; i < tempList.size(); i++) {
				CommentBean cb = tempList.get(i);
				if (cb.voice_original != null
						&& !cb.voice_original.equals("")
						&& !view.getApp().getVoiceCommentIsRead(cb.id)) {
					commentList.add(cb);
				}
			}
			if (checkCanShow()) {
				auto_mplay.setVisibility(View.VISIBLE);
			} else {
				auto_mplay.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void initDataWithComment() {
		if (curPlayComment != null) {
			String avatarUrl = curPlayComment.userBean.profile_image_url2;
			play_avatar.setImageResource(DefaultAvatarUtils
					.getDefaultDrawableId(curPlayComment.userBean.getId()));
			play_avatar.loadFromDiskOrUrl(avatarUrl, null);
			play_name.setText(curPlayComment.userBean.getName());
			top_play_btn.initData(curPlayComment);
		}
	}
	
	private boolean checkCanShow() {
		for (int i = 0; i < commentList.size(); i++) {
			if (!view.getApp().getVoiceCommentIsRead(commentList.get(i).id)) {
				return true;
			}
		}
		return false;
	}
	

	public void onPause() {
		isPlayViewShowing = false;
	}
	private void updateCommentList(){
		for (int i = commentList.size()-1; i >=0; i--) {
			if (view.getApp().getVoiceCommentIsRead(commentList.get(i).id)) {
				commentList.remove(i);
				if(curIdx>=i){
					curIdx--;
				}
			}
		}
	}
}
