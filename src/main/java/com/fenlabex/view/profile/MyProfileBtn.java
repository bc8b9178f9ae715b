/*
 * Builds one tile for the profile header, with an icon, a main text and a caption inflated from a
 * layout. initUI(int) fixes the tile's kind from the TYPE_* constants and chooses whether the icon
 * or the count text shows. setFans and setFollowing write the count only when the tile's kind
 * matches. A container creates one tile per kind and calls initUI(int) on it before any setter.
 */
package com.fenlabex.view.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;

/*
 * 
 * 头部的关注数字等按钮
 * 
 */
public class MyProfileBtn extends FrameLayout {

	private Context context;

	public static final int TYPE_FANS = 101;// 粉丝
	public static final int TYPE_FOLLOWING = 102;// 已关
	public static final int TYPE_CHAT = 104;
	public static final int TYPE_ADDFRIEND = 105;
	public static final int TYPE_DELFRIEND = 106;
	public static final int TYPE_RENAME = 107;
	public static final int TYPE_BLOCK = 108;

	/**
	 * Starts at 0, which matches no TYPE_* constant, so both count setters do nothing until
	 * initUI(int) has run.
	 */
	public int TYPE = 0;

	public ImageView btn_ico;
	public TextView btn_txt;
	public TextView btn_txt2;

	public UserBean userBean;

	public MyProfileBtn(Context context) {
		super(context);
		this.context = context;
		// The layout must be inflated before initUI runs, because findViewById finds nothing until
		// the child views exist.
		LayoutInflater.from(context).inflate(R.layout.profile_top_btn, this,
				true);
		initUI();
	}

	public MyProfileBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.profile_top_btns, this,
				true);
		initUI();
	}

	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}

	private void initUI() {
		btn_ico = (ImageView) findViewById(R.id.btn_ico);
		btn_txt = (TextView) findViewById(R.id.btn_txt);
		btn_txt2 = (TextView) findViewById(R.id.btn_txt2);
	}

	/**
	 * Only stores the bean; no view is changed here.
	 */
	public void initData(UserBean ub) {
		this.userBean = ub;

	}

	/**
	 * The TYPE guard makes the same call harmless on a tile of another kind; for example, a tile
	 * set to TYPE_FOLLOWING (102) keeps its text unchanged here.
	 */
	public void setFans(String fanscount) {
		if (TYPE == TYPE_FANS) {
			btn_txt.setText(fanscount);
		}
	}

	public void setFollowing(String fanscount) {
		if (TYPE == TYPE_FOLLOWING) {
			btn_txt.setText(fanscount);
		}
	}

	public void initUI(int TYPE) {
		this.TYPE = TYPE;
		// Count tiles hide the icon and show the number, while action tiles do the reverse and
		// also set an icon. INVISIBLE keeps the hidden view's space, so every tile keeps the same
		// layout. An unknown value falls to default, which stores TYPE but changes no view.
		switch (this.TYPE) {
		case TYPE_FANS:// 粉丝
			btn_ico.setVisibility(View.INVISIBLE);
			btn_txt.setVisibility(View.VISIBLE);
			btn_txt2.setText(R.string.profile_fans);
			break;

		case TYPE_FOLLOWING:// 已关注
			btn_ico.setVisibility(View.INVISIBLE);
			btn_txt.setVisibility(View.VISIBLE);
			btn_txt2.setText(R.string.profile_following);
			break;

		case TYPE_CHAT:// 聊天
			btn_ico.setVisibility(View.VISIBLE);
			btn_txt.setVisibility(View.INVISIBLE);
			btn_txt2.setText(R.string.profile_chat);
			btn_ico.setImageResource(R.drawable.pro_ico_chat);
			break;

		case TYPE_ADDFRIEND:// 加好友
			btn_ico.setVisibility(View.VISIBLE);
			btn_txt.setVisibility(View.INVISIBLE);
			btn_txt2.setText(R.string.profile_addfriend);
			btn_ico.setImageResource(R.drawable.pro_ico_add);
			break;

		case TYPE_DELFRIEND:// 删好友
			btn_ico.setVisibility(View.VISIBLE);
			btn_txt.setVisibility(View.INVISIBLE);
			btn_txt2.setText(R.string.profile_unfriend);
			btn_ico.setImageResource(R.drawable.pro_ico_delete);
			break;

		case TYPE_RENAME:// 重命名
			btn_ico.setVisibility(View.VISIBLE);
			btn_txt.setVisibility(View.INVISIBLE);
			btn_txt2.setText(R.string.profile_rename);
			btn_ico.setImageResource(R.drawable.pro_ico_rn);
			break;

		case TYPE_BLOCK:// 拉黑
			btn_ico.setVisibility(View.VISIBLE);
			btn_txt.setVisibility(View.INVISIBLE);
			btn_txt2.setText(R.string.profile_block);
			btn_ico.setImageResource(R.drawable.pro_ico_block);
			break;

		default:
			break;
		}

	}

}
