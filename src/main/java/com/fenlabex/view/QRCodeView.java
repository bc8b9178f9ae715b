/*
 * Plays a decoding animation after a QR scan, then opens a one-to-one chat with the user whose id
 * came in the launching intent. onCreate builds the animations and a row of seven letter sprites.
 * It starts the five inner sprites cycling random letters and the light image pulsing, then posts
 * two delayed handler messages. Message 1 at 2400 ms tells the sprites to settle on their final
 * letters, and message 0 at 4200 ms swaps the light for the moving image. When that image's 2000
 * ms upward slide ends, the chat session is created or fetched, saved and handed to
 * LaunchActivity.
 */
package com.fenlabex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.chat.Chat;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;

@SuppressLint("HandlerLeak") public class QRCodeView extends DigiBaseActivity {

	public ImageView imgAnim;

	public TranslateAnimation anim_move; // 2D 移动动画
	private Bundle bundle;

	private TextView tv_decode;
	private ImageView iv_light;

	public AlphaAnimation anim_shadow_light;
	public AlphaAnimation anim_shadow_dark;

	//存放锁定球bean各属性值
	private ArrayList<MySprite> spriteList = new ArrayList<MySprite>();
	//锁定球个数	
	private int count = 7;
	//开始动画
	private boolean isStart = true;
	/**
	 * Every sprite's inflated layout is appended to this row in creation order, so sprite index
	 * equals position from the left.
	 */
	private LinearLayout flash_view;
   @Override
   protected int getContentViewLayout() {
      return R.layout.qr_code_anim;
   }
	// 0: 解码完成，显示移动图片; 1: 停止字母动画
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// clearAnimation is needed because the two alpha animations restart each other from
			// their end callbacks, so the pulse has no end of its own.
			case 0:
				iv_light.clearAnimation();
				iv_light.setVisibility(View.INVISIBLE);
				imgAnim.setVisibility(View.VISIBLE);
				imgAnim.startAnimation(anim_move);
				
				tv_decode.setText(R.string.qrcode_decoding_succ);
				break;
			// Only sets each sprite's stop flag; every sprite keeps flipping until it lands on its
			// final letter, so the row settles a little after 2400 ms.
			case 1:
				stopAnim();
				break;
			}
		}

	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		
		imgAnim = (ImageView) findViewById(R.id.img_anim);
		
		// Moves the image up by half its own height over 2000 ms and keeps it there (fill after);
		// the chat launch waits for this animation's end.
		anim_move = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, //
				Animation.RELATIVE_TO_SELF, 0.0f, //
				Animation.RELATIVE_TO_SELF, 0.0f, //
				Animation.RELATIVE_TO_SELF, -0.5f //
		);
		anim_move.setDuration(2000);
		anim_move.setFillAfter(true);
		anim_move.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// The uid extra must be a decimal integer string; Integer.parseInt throws
				// NumberFormatException otherwise, including on null.
				int uid = Integer.parseInt(getIntent().getStringExtra("uid"));
				// The session is saved before its server id and type are copied into the launch
				// intent.
				ChatSessionInfo sessionInfo = ChatSessionInfoManager.getSingleton().createOrGetSessionByServerId(uid, ChatSessionInfo.Type.Single);
				sessionInfo.saveToDataBase();
				Intent pIntent = new Intent(GlobalContextHelper.getContext(), LaunchActivity.class);
				pIntent.setAction(LaunchActivity.Action.CHAT.name());
				pIntent.putExtra(LaunchActivity.IntentParam.IsAnim.name(), LaunchActivity.IsActive());
				pIntent.putExtra(Chat.IntentParam.ServerSessionId.name(), sessionInfo.getServerId());
				pIntent.putExtra(Chat.IntentParam.Type.name(), sessionInfo.getType());
				getIntent().getStringExtra("extra_qrcode");
				// CLEAR_TOP removes activities above an existing LaunchActivity in the task
				// instead of stacking another one.
				pIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				LaunchActivity.startFragment(QRCodeView.this, pIntent);

				// Called right after the launch so the new screen pushes up while this one stays
				// in place.
				overridePendingTransition(R.anim.push_up_in1, R.anim.push_anim_stay);
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
		});
		flash_view = (LinearLayout) findViewById(R.id.flash_view);

		// Sprite i for i from 1 to 5 gets character i-1 of the five-letter string as its final
		// text, e.g. i = 3 gets the fourth character; sprites 0 and 6 keep an empty final text.
		for (int i = 0; i < count; i++) {
			MySprite s = new MySprite(flash_view);
			if (i - 1 >= 0 && i - 1 < 5) {
				s.lastStr += "EVONY".charAt(i - 1);
			}
			spriteList.add(s);
		}
		
		iv_light = (ImageView) findViewById(R.id.img_light);
		tv_decode = (TextView) findViewById(R.id.txt_decode);
		
		// lightShadow昏 to 亮
		anim_shadow_light = new AlphaAnimation(0.1f, 1.0f);
		anim_shadow_light.setDuration(600);
		anim_shadow_light.setFillAfter(true);
		// The light and dark animations start each other when they end, giving an endless 600 ms
		// fade between 0.1 and 1.0 opacity until message 0 clears it.
		anim_shadow_light.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				iv_light.startAnimation(anim_shadow_dark);
			}
		});

		// lightShadow亮 to 昏
		anim_shadow_dark = new AlphaAnimation(1.0f, 0.1f);
		anim_shadow_dark.setDuration(600);
		anim_shadow_dark.setFillAfter(true);
		anim_shadow_dark.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				iv_light.startAnimation(anim_shadow_light);
			}
		});

		bundle = getIntent().getExtras();

		tv_decode.setText(R.string.qrcode_decoding);
		iv_light.setVisibility(View.VISIBLE);
		iv_light.startAnimation(anim_shadow_dark);
		imgAnim.setVisibility(View.INVISIBLE);
		
		startAnim();
  	  // 4200 ms for message 0 is 1800 ms after message 1 at 2400 ms, which leaves the sprites time
  	  // to settle before the moving image appears.
  	  handler.sendEmptyMessageDelayed(0, 2000+1300+900);
  	  handler.sendEmptyMessageDelayed(1, 2400);

  	  
  	  // A myid extra only triggers a reload of the current user's data; it does not change the
  	  // animation flow.
  	  if ((bundle != null) && bundle.containsKey("myid")) {
			// 保证用户数据
			MyUserInfo.getSingleton().loadNewest();
		}
	}
	//开始动画
	private void startAnim(){
		// Runs from 1 to count-2, which is the five sprites that received a final letter; the two
		// blank end sprites are never animated.
		for (int i = 1; i < count-1; i++) {
			spriteList.get(i).startAnim();
		}
	}
	
	//停止动画
	private void stopAnim(){
		for (int i = 1; i < count-1; i++) {
			spriteList.get(i).stop();
		}
	}

	//动画单元体	
	class MySprite {
		
		//动画速度
		private int DURATION = 200;
		//停止时文字
		public String lastStr = "";
		/**
		 * Read at the start of every cycle to choose lastStr over a random letter, and at every
		 * cycle's end to decide whether another cycle runs.
		 */
		boolean stop = false;
		private FrameLayout f1;
		private FrameLayout f2;
		private TextView txt1;
		private TextView txt2;
		private View convertView;

		public MySprite(View v) {
			this.convertView = v;
			init();
		}

		private void init() {
			// Inflated without a parent, so it has no layout params until addView gives it
			// LinearLayout defaults; that is why the params are read only after adding, and why
			// the cast holds.
			FrameLayout convertView = (FrameLayout) View.inflate(QRCodeView.this, R.layout.qrcode_sprite, null);
			flash_view.addView(convertView);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) convertView.getLayoutParams();
			// A margin of -5 pulls each sprite 5 px over its left neighbour.
			params.leftMargin = -5;
			convertView.setLayoutParams(params);
			f1 = (FrameLayout) convertView.findViewById(R.id.sprite1);
			f2 = (FrameLayout) convertView.findViewById(R.id.sprite2);
			txt1 = (TextView) convertView.findViewById(R.id.txt1);
			txt2 = (TextView) convertView.findViewById(R.id.txt2);
		}

		public void initTxt(String t) {
			txt1.setText(t);
			txt2.setText(getALetter());
		}

		public void startAnim() {
			doAnim(getALetter());
			// Clearing the flag lets later cycles go back to random letters.
			stop = false;
		}

		/**
		 * One cycle: txt1 shows the current letter t and fades out while f2 drops from 68 dp above
		 * into place showing the next letter s. Both animations share a random 0 to 499 ms start
		 * delay, so the sprites flip out of step. The slide's end callback recurses with s as the
		 * new current letter.
		 */
		private void doAnim(String t) {
			final String s = stop?lastStr:getALetter();
			int offsetTime = (int)(Math.random()*500);
			txt1.setText(t);
			
			// The 68 dp distance is converted to pixels, e.g. 136 px at a density of 2.0.
			TranslateAnimation tAnim = new TranslateAnimation(0, 0, -intToDip(68, QRCodeView.this), 0);
			tAnim.setDuration(DURATION);
			tAnim.setFillAfter(true);
			tAnim.setStartOffset(offsetTime);
			f2.setAnimation(tAnim);
			
			AlphaAnimation aAnim = new AlphaAnimation(1, 0);
			aAnim.setDuration(DURATION);
			aAnim.setFillAfter(true);
			aAnim.setStartOffset(offsetTime);
			f1.setAnimation(aAnim);
			
			final String nextT = s;
			tAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					txt2.setText(nextT);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// 停止后显示到最终文字为止
					if(!stop || !nextT.equals(lastStr)){
						// Example with lastStr "A": after stop, a cycle ending on random "Q" runs
						// one more cycle; that cycle picks "A" because stop is set, and when it
						// ends nextT equals lastStr, so the chain halts showing A.
						doAnim(nextT);
					}
				}
			});
		}

		public void stop() {
			this.stop = true;
		}
	}

	/**
	 * Converts a dp value to pixels with the display density; the cast to int drops the fraction.
	 */
	public static int intToDip(int intVal, Context activity) {  
	    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intVal,  
	    		activity.getResources().getDisplayMetrics());  
	    return px;  
	}
	
	public static final char[] LETTERS = {
		'A' , 'B' , 'C' , 'D' , 'E' , 'F' , 'G' , 'H' , 'I' ,
		'J' , 'K' , 'L' , 'M' , 'N' , 'O' , 'P' , 'Q' , 'R' , 
		'S' , 'T' , 'U' , 'V' , 'W' , 'X' , 'Y' , 'Z'};
	
	public String getALetter(){
		// Math.random() is below 1, so the index runs from 0 to 25 and always falls inside the
		// 26-letter table.
		int index = (int)(Math.random()*LETTERS.length);
		return ""+LETTERS[index];
	}
	
}
