/*
 * Builds the "me" screen: it shows the logged-in user's name, id and avatar, opens the profile,
 * sticker, chat bubble, about and settings screens on click, and asks through a menu dialog before
 * logging out. onCreateView takes the root view from the base class, wires the click listeners and
 * hands three receivers to addUpdateViewReceiver. Each receiver names its action through
 * getActionName and, on receive, updates the new-version marker, the chat bubble icon or the
 * new-sticker badge. onResume re-reads the name and avatar every time the fragment resumes. The
 * img_new_stickers badge and the emoticon manager's tip flag are shared by the sticker click
 * listener, which clears both, and NewStickersReceiver, which shows the badge only while the flag
 * is set.
 */
package com.fenlabex.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlabex.baseinfo.ChatBubbleInfoBase;
import com.fenlabex.baseinfo.ChatBubbleInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.NewVersionInfo;
import com.fenlabex.constant.Constant;
import com.fenlabex.service.WebLog;
import com.fenlabex.ui.more.AboutActivity;
import com.fenlabex.ui.more.Setting;
import com.fenlabex.utils.DigiBaseBroadcastReceiver;
import com.fenlabex.utils.EmoticonManager;
import com.fenlabex.utils.ImageUtils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.IMenuDialogSelectedCallBack;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.ChatBubbleSettingActivity;
import com.fenlabex.view.emoticonview.CustomStickerHome;
import com.fenlabex.view.emoticonview.StickerBase;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.fenlabex.view.setting.UpdateProfile;

public class DigiSettingsFragment extends DigiBaseFragment {

	private View mRootView;
	private RelativeLayout setting_edit_profile;
	private ImageView my_avatar;
	private TextView friend_name;
	private TextView account_txt_digi;
	private LinearLayout open_sticker;
	private LinearLayout chat_pops;
	private View setting_logout_layout;
	private LinearLayout setting_about_layout;
	private LinearLayout setting;
	private Dialog progressDlg = null;
	
	private ImageView img_new_stickers;
	private LinearLayout setting_feedback_layout;
	private LinearLayout setting_mark_a_score_layout;
	private LinearLayout setting_blacklist;
	private LinearLayout setting_privacy;
	
	
	public static final int RESULT_SIGNATURE = 1000;
	public static final int RESULT_MATCH_CONTACTS = 1001;
	public static final int RESULT_LOGOUT = 1002;
	
	//处理头像
	private AsyncImageLoader.ImageCallback avatarImageCallback = new AsyncImageLoader.ImageCallback() {

		@Override
		public void imageLoaded(Bitmap imageDrawable, ImageView imageView,
	            String imageUrl) {
			// The tag check drops a bitmap whose URL no longer matches the one onResume last set
			// on the view, so a slow earlier load cannot overwrite a newer avatar. A null bitmap
			// from a failed load leaves the current image in place.
			if (imageDrawable != null && imageUrl.equals(imageView.getTag())) {
				imageView.setImageBitmap(ImageUtils.toRoundCorner(imageDrawable, 4));
			}
		}
	};
	

	@Override
	protected int getContentViewLayout() {
		return R.layout.setting_view;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every findViewById call below searches this root, so it must be assigned before any of
		// them.
		mRootView = super.onCreateView(inflater, container, savedInstanceState);
		
		boolean isEanbleLeftBackBtn = false;
		Bundle bundle = getArguments();
		if(bundle != null){
			// The key is the enum constant's name. Missing arguments or a missing key both default
			// to false, which hides the back button.
			isEanbleLeftBackBtn = bundle.getBoolean(DigiSettingsFragment.IntentParams.ENABLE_LEFT_BACK_BUTTON.name(),false);
		}
		// The button is only hidden when the flag is false; INVISIBLE keeps its space in the title
		// bar.
		if(!isEanbleLeftBackBtn)
		setLeftButtonVisibility(View.INVISIBLE);
		
		setTitle(R.string.me);
		
		setting_edit_profile = (RelativeLayout) mRootView.findViewById(R.id.setting_edit_profile);
		setting_edit_profile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), UpdateProfile.class);
				startActivity(intent);
			}
		});
		my_avatar = (ImageView) mRootView.findViewById(R.id.my_avatar);
		friend_name = (TextView) mRootView.findViewById(R.id.friend_name);
		friend_name.setText(MyUserInfo.getSingleton().getName());
		account_txt_digi = (TextView) mRootView.findViewById(R.id.account_txt_digi);
		// The login id is formatted into the setting_self_DiDiID string resource.
		account_txt_digi.setText(getString(R.string.setting_self_DiDiID,
				LoginInfo.getSingleton().getId()));
		
		open_sticker = (LinearLayout) mRootView.findViewById(R.id.open_sticker);
		open_sticker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CustomStickerHome.class);
				startActivity(intent);
				EmoticonManager.getInstace().setSource(StickerBase.StickerSource.Setting);
				// img_new_stickers is assigned only after this listener is created, but it is read
				// when the click happens. Clearing the tip flag together with the badge stops
				// NewStickersReceiver from showing the badge again.
				if(img_new_stickers != null && img_new_stickers.getVisibility() == View.VISIBLE){
					img_new_stickers.setVisibility(View.GONE);
					EmoticonManager.getInstace().setOpenNewsTip(false);
				}
				WebLog.getSingleton().openStickerFromMe();
			}
		});
		
		img_new_stickers = (ImageView) mRootView.findViewById(R.id.img_new_stickers);
		
		chat_pops = (LinearLayout) mRootView.findViewById(R.id.chat_pops);
		chat_pops.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ChatBubbleSettingActivity.class);
				startActivity(intent);
				
				//记录webLog
				WebLog.getSingleton().bubbleListFromMe();
			}
		});
		
		setting_logout_layout = (View) mRootView.findViewById(R.id.setting_logout_layout);
		setting_logout_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The title is empty, no items are passed, and the logout text is given
				// separately. Only a selection with index 0 logs out; any other index, and
				// cancelling, do nothing.
				DialogBuilder.show(getActivity(), "", new String[] {}, getString(
                        R.string.setting_logout), false,
                        new IMenuDialogSelectedCallBack() {
                            @Override
                            public void onMenuSelected(int which) {
                                if (which == 0) {
                                	DigiApplication.getSingleton().logOut();
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
														
							}
						});
			}
		});
		
		setting_about_layout = (LinearLayout) mRootView.findViewById(R.id.setting_about_layout);
		setting_about_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Intent it = new Intent(getActivity(), AboutActivity.class);
	                startActivity(it);
			}
		});
		
		setting = (LinearLayout) mRootView.findViewById(R.id.setting);
		setting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), Setting.class));
			}
		});
		
		// The three receivers are added after all views are found, because each one reads views
		// from mRootView when it runs.
		addUpdateViewReceiver(new NewVersionReceiver());
		addUpdateViewReceiver(new ChatBubbleReceiver());
		addUpdateViewReceiver(new NewStickersReceiver());
		
		return mRootView;
	}

	public void updateUserInfo(){
	}
	
	@Override
	public void onResume() {
	    super.onResume();        
	    updateUserInfo();
	    // The name and avatar are re-read on every resume, not only when the view is created.
	    friend_name.setText(MyUserInfo.getSingleton().getName());
	    	    
	    String avatarUrl = MyUserInfo.getSingleton().getLargeHeadUrl();
	    // A null URL skips the load and leaves the view's current image. The tag is set before
	    // loadDrawable so that avatarImageCallback can match the URL when the 128 by 128 bitmap
	    // arrives.
	    if (avatarUrl != null) {
            my_avatar.setTag(avatarUrl);
            AsyncImageLoader.getSingleton().loadDrawable(avatarUrl, my_avatar, 128, 128,
                    avatarImageCallback);
        }
	}
	
	/**
	 * The dismiss call is wrapped so that an IllegalArgumentException is only printed. The field
	 * is set to null even when dismiss throws, so a second call does nothing.
	 */
	private void cancelProgressDlg(){
		if(progressDlg != null ){
			try{
				progressDlg.dismiss();
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}
			progressDlg = null;
		}
	}
	
	class NewVersionReceiver extends DigiBaseBroadcastReceiver {

        @Override
        public String getActionName() {
            return NewVersionInfo.ON_INFO_CHANGED;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            View newTextView = mRootView.findViewById(R.id.new_version);
            // When isNewestVersion is true the marker becomes INVISIBLE, which keeps its layout
            // space; otherwise it is shown.
            newTextView.setVisibility(NewVersionInfo.getSingleton().isNewestVersion()?View.INVISIBLE:View.VISIBLE);
        }
    };
	
	class ChatBubbleReceiver extends DigiBaseBroadcastReceiver {

        @Override
        public String getActionName() {
            return ChatBubbleInfoManager.ON_INFO_CHANGED;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            
			// Both views are hidden first, so that exactly one of them is visible afterwards
			// whichever branch runs.
			View newTextView = mRootView.findViewById(R.id.chat_bubble_new);
			newTextView.setVisibility(View.GONE);
			ImageView icon = (ImageView) mRootView.findViewById(R.id.chat_bubble_icon);
			icon.setVisibility(View.GONE);

			// When isNewest is true, the current bubble's icon drawable is shown; otherwise the
			// "new" marker is shown in its place.
			if (ChatBubbleInfoManager.getSingleton().isNewest()) {
				ChatBubbleInfoBase info = ChatBubbleInfoManager.getSingleton().getCurInfo();
				
				Drawable drawable = info.getIconDrawable();
				icon.setImageDrawable(drawable);
				icon.setVisibility(View.VISIBLE);
			}else{
				newTextView.setVisibility(View.VISIBLE);
			}
        }
    };
    
    class NewStickersReceiver extends DigiBaseBroadcastReceiver {
        @Override
        public String getActionName() {
            return Constant.EmocType.StickerNewBroast.name();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The badge is only shown while the tip flag is set. This receiver never hides it;
            // only the sticker click listener does.
            if(EmoticonManager.getInstace().isOpenNewsTip()){
            	//表示未进入表情
            	if(img_new_stickers != null &&  img_new_stickers.getVisibility() != View.VISIBLE){
            		img_new_stickers.setVisibility(View.VISIBLE);
            	}
            }
        }
    }
    
    /**
     * Argument bundles are keyed by these constants' names, as in the lookup in onCreateView.
     */
    public enum IntentParams{
		ENABLE_LEFT_BACK_BUTTON,
	}

}
