/*
 * Posts and cancels Android status-bar notifications through the system NotificationManager, using
 * the context from GlobalContextHelper. The static noti overloads build each notification with
 * NotificationCompat.Builder, then add green LED blinking and any caller flags before posting it
 * under the given id. Small wrapper methods post error, new-version and album notices that open
 * LaunchActivity when tapped. NotiInfo and its subclasses collect fields through setters, pick an
 * expanded style on Jelly Bean and later, and post through noti. Their async large-icon or
 * big-picture loads re-post the same id when the image arrives after the first post.
 */
package com.fenlabex.baseinfo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.DigiAutoRecycleDrawableCacheManager;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.activity.NewFeedActivity;
import com.global.context.helper.GlobalContextHelper;

import java.util.LinkedList;
import java.util.List;

import net.frakbot.imageviewex.BaseDrawableCacheManager;
import net.frakbot.imageviewex.FileCacheManager;

public class NotificationInfoManager {
	  /**
	   * Only read and written through the accessors below; none of the posting methods in this
	   * class check it.
	   */
	  private boolean mIsEnable = true;
	  public boolean isEnable(){
		  return mIsEnable;
	  }
	  public void setEnable(boolean isEnable){
		  mIsEnable = isEnable;
	  }
	  public static NotificationInfoManager getSingleton(){
		  return sSingleton;
	  }
	  /**
	   * Eager singleton, created when the class loads, so getSingleton never returns null.
	   */
	  private static final NotificationInfoManager sSingleton = new NotificationInfoManager();
	/**
	 * notiId must equal the id given to notify, such as the R.id or R.drawable values used below.
	 */
	public void cancelNoti(int notiId){
			NotificationManager notiManager = 
					(NotificationManager)GlobalContextHelper.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notiManager.cancel(notiId);
	  }
	public void cancelAllNoti(){
			NotificationManager notiManager = 
					(NotificationManager)GlobalContextHelper.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notiManager.cancelAll();
	  }
		 
	    /**
	     * Cancels both ids. ShowSendFeedNoti posts under R.drawable.sending, and this is the way
	     * to remove it, because it is ongoing.
	     */
	    public void deleteSendFeedNoti()
	    {	        
			String ns = Context.NOTIFICATION_SERVICE;
			if(LogUtility.isEnable()){
				LogUtility.trace("deleteSendFeedNoti:delete");
			}
			NotificationManager mNotificationManager = (NotificationManager) GlobalContextHelper.getContext()
					.getSystemService(ns);
			  mNotificationManager.cancel(R.drawable.sending);
			  mNotificationManager.cancel(R.drawable.close_it);
	    }
		  
		/**
		 * Uses the plain Notification constructor and setLatestEventInfo rather than the builder.
		 * FLAG_ONGOING_EVENT keeps the user from clearing it, and FLAG_INSISTENT repeats its alert
		 * until it is cancelled or the shade is opened.
		 */
		public void ShowSendFeedNoti(int iconId, String szContext) {
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) GlobalContextHelper.getContext()
						.getSystemService(ns);
		
				int icon = iconId;
				CharSequence tickerText = szContext;
				long when = System.currentTimeMillis();
		
				Notification notification = new Notification(icon, tickerText, when);
				// 0xff00ff00 is opaque green, blinking 1000 ms on and 1000 ms off.
				// FLAG_SHOW_LIGHTS below is what lets these fields take effect.
				notification.ledARGB = 0xff00ff00;
				notification.ledOnMS = 1000;
				notification.ledOffMS = 1000;
				notification.flags |= Notification.FLAG_ONGOING_EVENT|Notification.FLAG_SHOW_LIGHTS|Notification.FLAG_INSISTENT;
		
				CharSequence contentTitle = "POST";
				CharSequence contentText = szContext;
				Intent notificationIntent = new Intent(GlobalContextHelper.getContext(),
						NewFeedActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 0 with flags 0 lets the system reuse a matching PendingIntent from
				// an earlier call.
				PendingIntent contentIntent = PendingIntent.getActivity(GlobalContextHelper.getContext(), 0, notificationIntent,
						0);
		
				notification.setLatestEventInfo(GlobalContextHelper.getContext(), contentTitle, contentText,
						contentIntent);
		
				// Reusing the drawable id as the notification id means repeated calls replace the
				// single sending entry instead of stacking.
				mNotificationManager.notify(R.drawable.sending, notification);
		}
		/**
		 * Shorthand for the public overload with no extra flags and no delete intent.
		 */
		private static void noti(
				Intent callbackIntent, 
				int id, int smallIconId, 
				Bitmap largeIconBmp, CharSequence title,
				CharSequence contentText, CharSequence ticker, int number, boolean isSound, boolean isVibrate,
				NotificationCompat.Style style, ActionInfoList actions
				) {
			noti(callbackIntent, id, smallIconId, largeIconBmp, title, contentText, ticker, number, isSound, isVibrate,
					style, actions, 0, null);
		}

		/**
		 * As above, with Notification flags added (such as FLAG_NO_CLEAR) and the intent sent when
		 * the user clears it.
		 */
		public static void noti(
				Intent callbackIntent, 
				int id, int smallIconId, 
				Bitmap largeIconBmp, CharSequence title,
				CharSequence contentText, CharSequence ticker, int number, boolean isSound, boolean isVibrate,
				NotificationCompat.Style style, ActionInfoList actions, int flags, PendingIntent deleteIntent
				) {
			// Sound is played directly through Utils, not through builder defaults, and only when
			// both the caller and the app setting allow it.
			if ((isSound) && (DigiApplication.getSingleton().isSoundOpen())) {
				Utils.playNotiSound(GlobalContextHelper.getContext(), R.raw.message_sound);
			}
			// shorten long tickers
			final int MAX_TICKER_LEN = 40;
			// Example: a 50-character ticker becomes its first 40 characters plus "...", 43 in
			// total. The concatenation yields a plain String, so any styling spans are lost.
			if ((ticker != null) && (ticker.length() > MAX_TICKER_LEN)) {
				ticker = ticker.subSequence(0, MAX_TICKER_LEN) + "...";
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(GlobalContextHelper.getContext());
			builder.setSmallIcon(smallIconId);
			builder.setContentTitle(title);
			builder.setContentText(contentText);
			builder.setTicker(ticker);
			// Tapping the notification removes it.
			builder.setAutoCancel(true);
			builder.setNumber(number);
			if(actions != null){
				for(ActionInfo actionInfo : actions){
					builder.addAction(actionInfo.mIconId, actionInfo.mTitle, actionInfo.mIntent);
				}
			}
			if (largeIconBmp != null) {
				Resources res = GlobalContextHelper.getContext().getResources();
				// getDimension returns pixels as a float, truncated here, so the bitmap is scaled
				// to the system's large-icon size without filtering.
				int largeIconHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
				int largeIconWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
				largeIconBmp = Bitmap.createScaledBitmap(largeIconBmp, largeIconWidth, largeIconHeight, false);
				builder.setLargeIcon(largeIconBmp);
			}
			// Vibration needs both the app setting and the argument. The else branch sets defaults
			// to 0, so no default sound or lights are added either.
			if ((DigiApplication.getSingleton().isVibrationOpen()) && (isVibrate)) {
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
			} else {
				builder.setDefaults(0);
			}
			if(style != null){
				builder.setStyle(style);
			}
			// Using id as the request code gives each notification id its own PendingIntent.
			// FLAG_CANCEL_CURRENT replaces the old one, so a re-post carries the new intent's
			// extras.
			PendingIntent contentIntent = PendingIntent.getActivity(GlobalContextHelper.getContext(), id, callbackIntent,
					 PendingIntent.FLAG_CANCEL_CURRENT);
			builder.setContentIntent(contentIntent);
			NotificationManager notiManager = 
					(NotificationManager)GlobalContextHelper.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		    final Notification notification = builder.build();
		
			// LED fields are set on the built Notification. FLAG_SHOW_LIGHTS is ORed in along with
			// the caller's flags, for example FLAG_NO_CLEAR.
			notification.ledARGB = 0xff00ff00;
			notification.ledOnMS = 1000;
			notification.ledOffMS = 1000;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS | flags;
			if (deleteIntent != null) {
				notification.deleteIntent = deleteIntent;
			}

			// Posting with an id already showing replaces that notification in place.
			notiManager.notify(id, notification);

			
		}
	    
	    /**
	     * Always uses R.id.error_channel_msg_noti, so a newer error replaces the older one. It
	     * requests both sound and vibration.
	     */
	    public void notiErrorChannelMsg(String ticker, String contentText){
	    	Intent callbackIntent = new Intent(GlobalContextHelper.getContext(), LaunchActivity.class);
	    	callbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	noti(callbackIntent, R.id.error_channel_msg_noti, R.drawable.notification, null, GlobalContextHelper.getContext().getString(R.string.app_name),
	    			contentText, ticker, 0, true, true, null, null);
	    }
	    /** Tells the user that the server offers a newer version (code); a tap opens the app. */
	    public void notiNewVersion(int code){
	    	Context ctx = GlobalContextHelper.getContext();
	    	Intent callbackIntent = new Intent(ctx, LaunchActivity.class);
	    	callbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	noti(callbackIntent, R.id.new_version, R.drawable.notification, null, ctx.getString(R.string.app_name),
	    			ctx.getString(R.string.new_version), ctx.getString(R.string.new_version), 0, true, true, null, null);
	    }
	    /** The cloud album's notice (its first upload is done); a tap opens the app. */
	    public void notiVideoAlbumMsg(String contentText){
	    	Intent callbackIntent = new Intent(GlobalContextHelper.getContext(), LaunchActivity.class);
	    	callbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	noti(callbackIntent, R.id.video_album_msg_noti, R.drawable.notification, null, GlobalContextHelper.getContext().getString(R.string.app_name),
	    			contentText, contentText, 0, true, true, null, null);
	    }
	    public static final String LAST_MSG_KEY = "last_msg";
	    public static final String ID_KEY = "id";
	    public static final String NAME_KEY = "name";
	    public static final String TIME_KEY = "time";
	    public static final String NUM_KEY = "num";
	    
	    public static final String ARR_KEY = "user_arr";
	    /**
	     * mTexts is package-visible and filled by callers before the first post. Lines appear in
	     * list order, and once mStyle is set, later additions do not show in re-posts.
	     */
	    public static class InBoxNotiInfo extends NotiInfo{
	    	List<CharSequence> mTexts = new LinkedList<CharSequence>();
	    	protected void createStyle() {
	    		if(isEnableStyle() && mStyle == null){
	    			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
	    			for(CharSequence text : mTexts){
	    				style.addLine(text);
	    			}
					// An empty summary text replaces any summary line below the expanded lines.
					style.setSummaryText("");
					mStyle = style;
	    		}
			}
	    }
	    public static class PictureNotiInfo extends NotiInfo{
	    	private Bitmap mBigPictureBmp;
	    	private BigPictureLoadListener mLoadListener;
	    	public PictureNotiInfo(){
	    	}
	    	protected void createStyle() {
	    		if(isEnableStyle()){
	    			// Once a bitmap exists, any non-BigPicture style is replaced. Example: noti
	    			// runs before the image loads and gets BigTextStyle; when the load completes,
	    			// the re-post switches to BigPictureStyle.
	    			if(mBigPictureBmp != null && (mStyle == null || !(mStyle instanceof NotificationCompat.BigPictureStyle))){
	    				mStyle = null;
	    				NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
			    		style.bigPicture(mBigPictureBmp);
			    		style.setSummaryText("");
			    		mStyle = style;
	    			}
	    			// With no picture yet, this falls back to the BigTextStyle from NotiInfo.
	    			if(mStyle == null){
	    				super.createStyle();
	    			}
	    		}
			}
	    	public void loadBigPicture(String picUrl){
	    		// Skipped below Jelly Bean, where noti never calls createStyle, so a loaded
	    		// picture would have no effect.
	    		if(isEnableStyle() &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
	    			mLoadListener = new BigPictureLoadListener();
	    	    	DigiAutoRecycleDrawableCacheManager.getSingleton().loadDrawable(picUrl, mLoadListener);
	    		}
	    	}
	    	private class BigPictureLoadListener extends BaseDrawableCacheManager.LoadListener{

				@Override
				public void onLoadCompleted(int groupId, FileCacheManager.SourceType sourceType,
						String source, Drawable drawable, Object userTag) {
					if(isValid()){
						// Only the listener from the latest loadBigPicture call is honoured;
						// results of earlier loads are dropped.
						if(mLoadListener == BigPictureLoadListener.this){
							BitmapDrawable bmpDrawable = (BitmapDrawable)drawable;
							mBigPictureBmp = bmpDrawable.getBitmap();
							// If the notification is already showing, it is re-posted with the
							// picture. Otherwise the picture waits for the caller's first noti
							// call.
							if(mIsNoti){
								noti();
							}
						}
					}
				}
	    		
	    	}
	    }
	    /**
	     * Mutable description of one notification. Callers set its fields, optionally start image
	     * loads, then call noti; the load listeners may call noti again later with the same id.
	     */
	    public static class NotiInfo {
	    	private int mId;
	    	private int mSmallIconId;
	    	private String mTitle;
	    	private CharSequence mContent;
	    	private CharSequence mTicker;
	    	private int mNumber;
	    	private Bitmap mLargeIconBmp;
	    	private Intent mCallbackIntent;
	    	private LargeIconLoadListener mLargeIconLoadListener;
	    	/**
	    	 * False until the first noti. After that, re-posts are silent because sound and
	    	 * vibration are passed as !mIsNoti.
	    	 */
	    	protected boolean mIsNoti;
	    	protected NotificationCompat.Style mStyle;
	    	protected ActionInfoList mActions;
	    	/**
	    	 * Cleared by setInvalid so that image loads completing afterwards no longer touch
	    	 * fields or re-post.
	    	 */
	    	private boolean mIsValid = true;
	    	private boolean mIsEnableStyle = true;
	    	public NotiInfo(){
	    	}
	    	public void enableStyle(boolean enable){
	    		mIsEnableStyle = enable;
	    	}
	    	public boolean isEnableStyle(){
	    		return mIsEnableStyle;
	    	}
	    	public void setInvalid(){
	    		mIsValid = false;
	    	}
	    	/**
	    	 * Only a BitmapDrawable can supply the large icon; any other drawable leaves
	    	 * mLargeIconBmp unchanged.
	    	 */
	    	public void setDefaultAvatarIconById(int id){
	    		int drawableId = DefaultAvatarUtils.getDefaultDrawableId(id);
    			Drawable drawable = GlobalContextHelper.getContext().getResources().getDrawable(drawableId);
    			if((drawable != null) && (drawable instanceof BitmapDrawable)){
    				BitmapDrawable bmpDrawable = (BitmapDrawable)drawable;
    				mLargeIconBmp = bmpDrawable.getBitmap();
    			}
	    	}
	    	public void setCallbackIntent(Intent intent){
	    		mCallbackIntent = intent;
	    	}
	    	public void setId(int id){
	    		mId = id;
	    	}
	    	public void setSmallIconId(int icon){
	    		mSmallIconId = icon;
	    	}
	    	public void setTitle(String title){
	    		mTitle = title;
	    	}
	    	public void setContent(CharSequence content){
	    		mContent = content;
	    	}
	    	public void setTicker(CharSequence ticker){
	    		mTicker = ticker;
	    	}
	    	public void setNumber(int number){
	    		mNumber = number;
	    	}
	    	public void addAction(ActionInfo action){
	    		if(mActions == null){
	    			mActions = new ActionInfoList();
	    		}
	    		mActions.add(action);
	    	}
	    	protected boolean isValid(){
	    		return mIsValid;
	    	}
	    	public void noti(){
	    		// Below Jelly Bean, mStyle stays null unless set elsewhere, so the builder gets no
	    		// expanded style.
	    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
	    			createStyle();
	    		}
    			NotificationInfoManager.noti(mCallbackIntent, mId, mSmallIconId, mLargeIconBmp, mTitle, mContent,
        				mTicker, mNumber, !mIsNoti, !mIsNoti, mStyle, mActions);
    			// Set after posting, so a listener that fires during or after this call takes the
    			// silent re-post path.
    			mIsNoti = true;
	    	}
	    	protected void createStyle(){
	    		// Built only once. A later setContent changes the collapsed text on re-post, but
	    		// the expanded text keeps the content from the first build.
	    		if(mIsEnableStyle && mStyle == null){
	    			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
					style.bigText(mContent);
					style.setSummaryText("");
					mStyle = style;
	    		}
	    	}
	    	public void loadLargeIcon(String drawableUrl){
	    		// A load starts only when DefaultAvatarUtils.isNeedUse accepts the URL. Each call
	    		// replaces the listener, so only the newest load's result is applied.
	    		if(DefaultAvatarUtils.isNeedUse(drawableUrl)){
	    			mLargeIconLoadListener = new LargeIconLoadListener();
	    	    	DigiAutoRecycleDrawableCacheManager.getSingleton().loadDrawable(drawableUrl, mLargeIconLoadListener);
	    		}
	    	}
	    	private class LargeIconLoadListener extends BaseDrawableCacheManager.LoadListener{

				@Override
				public void onLoadCompleted(int groupId, FileCacheManager.SourceType sourceType,
						String source, Drawable drawable, Object userTag) {
					if(isValid()){
						if(mLargeIconLoadListener == LargeIconLoadListener.this){
							// The loaded drawable is cast directly to BitmapDrawable to obtain the
							// icon bitmap.
							BitmapDrawable bmpDrawable = (BitmapDrawable)drawable;
							mLargeIconBmp = bmpDrawable.getBitmap();
							if(mIsNoti){
				    			noti();
				    		}
						}
					}
				}
				
	    	}
	    }
	    /**
	     * Named list type for the actions passed to noti, which adds them in list order.
	     */
	    public static class ActionInfoList extends LinkedList<ActionInfo>{
	    	
	    }
	    /**
	     * Fields are package-visible and read directly by the static noti when it adds each action
	     * button.
	     */
	    public static class ActionInfo{
	    	int mIconId;
	    	CharSequence mTitle;
	    	PendingIntent mIntent;
	    	public ActionInfo(int iconId, CharSequence title, PendingIntent intent){
	    		mIconId = iconId;
	    		mTitle = title;
	    		mIntent = intent;
	    	}
	    }
}
