/*
 * Shows the chat session list through its own inner adapter, which reads every row from the shared
 * mDataList. Callers attach the adapter with init, swap in data with setDataList, and then call
 * notifyDataSetChanged. Swapping data alone does not refresh the rows. getView binds each row in
 * turn: the avatar (loaded asynchronously and guarded against recycled views), the unread badge,
 * the post time, a last-message preview formatted by message type, and a send-failed marker. It
 * then disables the row whose position equals mAlwaysSelectedItemIndex.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.MultiStyleText;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.message.ViewUtil;
import com.fenlabex.view.modules.AsyncImageLoader;

public class ChatMessageListView extends ListView {

	/**
	 * Sentinel value meaning no row is forced into the disabled state; no real position can equal
	 * -1.
	 */
	public static final int NO_ALWAYS_SELECTED_ITEM_INDEX = -1;

	private static final boolean showFaceInMessage = false;

	/**
	 * This is compared against the adapter position in getView, so after the list changes it
	 * points at whichever item now sits at that index.
	 */
	public int mAlwaysSelectedItemIndex = NO_ALWAYS_SELECTED_ITEM_INDEX;

	ColorStateList mColorRed;
	ColorStateList mColorWhite;

	/**
	 * Starts empty, so getCount reports 0 until setDataList supplies real data.
	 */
	private ChatMsgInfoManager.ItemListType mDataList = new ChatMsgInfoManager.ItemListType();

	MyAdapter mApdater = new MyAdapter();

	public ChatMessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mColorRed = context.getResources().getColorStateList(R.color.red);
		mColorWhite = context.getResources().getColorStateList(R.color.white);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	/**
	 * Until this is called the ListView has no adapter, and the data list is never displayed.
	 */
	public void init(){
	    setAdapter(mApdater);
	}
	
	public void setNoAlwaysSelectedItem() {
		mAlwaysSelectedItemIndex = NO_ALWAYS_SELECTED_ITEM_INDEX;
	}
	
	public void setAlwaysSelectedItemByIndex(int index) {
		mAlwaysSelectedItemIndex = index;
	}
	
	public int getAlwaysSelectedItemByIndex() {
		return mAlwaysSelectedItemIndex;
	}
	
	public boolean isHasAlwaysSelectedItemByIndex() {
		return mAlwaysSelectedItemIndex != NO_ALWAYS_SELECTED_ITEM_INDEX;
	}

	public void notifyDataSetChanged() {
        if (mApdater != null) {
            mApdater.notifyDataSetChanged();
        }
    }

	/**
	 * Only the reference is replaced; the adapter reads mDataList on every call, so the new list
	 * takes effect at the next notifyDataSetChanged.
	 */
	public void setDataList(ChatMsgInfoManager.ItemListType itemList) {
		mDataList = itemList;
	}

	public ChatMsgInfoManager.ItemListType getDataList() {
		return mDataList;
	}
	
	public final ChatMsgInfoManager.ItemType getItem(int position) {
	    return mDataList.get(position);
	}

	public class MyAdapter extends BaseAdapter {
		public final int getCount() {
			return mDataList.size();
		}

		public final Object getItem(int position) {
			return mDataList.get(position);
		}

		/**
		 * Ids are plain positions, so they change whenever items are inserted or removed.
		 */
		public final long getItemId(int position) {
			return position;
		}

		public DigiApplication getApp() {
			DigiApplication app = (DigiApplication)ChatMessageListView.this.getContext().getApplicationContext();
			return app;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ChatMsgInfoManager.ItemType curItem = mDataList.get(position);

			ViewHolder holder;
			// A new row inflates the layout once and caches its children in a ViewHolder. A
			// recycled row reuses the holder stored in its tag.
			if (convertView == null) {
				convertView = View.inflate(getContext(),R.layout.messages_listview_item, null);
				holder = new ViewHolder();
				holder.avatar_iv = (RoundAngleImageView) convertView.findViewById(R.id.avatar_iv);
				holder.nickname_tv = (TextView) convertView.findViewById(R.id.nickname_tv);
				holder.message_listview_item_newcount = (MsgHintTextView) convertView.findViewById(R.id.message_listview_item_newcount);
				
				holder.post_time_ico = (ImageView)convertView.findViewById(R.id.post_time_ico);
				holder.update_time_tv = (TextView) convertView.findViewById(R.id.update_time_tv);
				holder.last_msg_tv = (TextView) convertView.findViewById(R.id.last_msg_tv);
				
				holder.speaker_icon = (ImageView) convertView.findViewById(R.id.speaker_icon);
				
				holder.lastmsg_layout = (LinearLayout) convertView.findViewById(R.id.lastmsg_layout);
				holder.send_failed_state = convertView.findViewById(R.id.send_failed_state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.curItem = curItem;
			final String msgType = curItem.getType();
			// at first we must reset image resource avoid image reuse
			holder.avatar_iv.setImageResource(R.drawable.avatar_male);
			
			// The avatar carries the holder so the async callback can read the URL the row
			// currently wants.
			holder.avatar_iv.setTag(holder);
			
			// Clearing the URL first means a load still pending for this recycled view's previous
			// item fails the equality check and is dropped.
			holder.imageUrl = null;
			if(curItem.getIconUrl() != null && curItem.getIconUrl().length() > 0) {
				holder.imageUrl = curItem.getIconUrl();
				getApp().getAsyncImageLoader().loadDrawable(curItem.getIconUrl(), holder.avatar_iv, 128, 128, new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Bitmap imageDrawable,ImageView imageView, String imageUrl) {
						ViewHolder holder = (ViewHolder)imageView.getTag();
						// the view may have been reused for another item meanwhile
						if(holder.imageUrl != null && holder.imageUrl.equals(imageUrl)) {
							if(imageDrawable != null)
								imageView.setImageBitmap(imageDrawable);
						}
					}
				});
			} else if(curItem.getIconId() != 0) {
				holder.avatar_iv.setImageResource(curItem.getIconId());
			} else if (msgType != null) {
				if (msgType.equals("discuss") || msgType.equals("multi_chat")) {
					holder.avatar_iv.setImageResource(R.drawable.defult_rec);
				}
				else {
					if(msgType.equals("noti_feed"))
					    holder.avatar_iv.setImageResource(R.drawable.defult_post);
					else holder.avatar_iv.setImageResource(R.drawable.default_avatar);
				}
			}
			else {
			    holder.avatar_iv.setImageResource(R.drawable.default_avatar);
			}
			
			holder.nickname_tv.setText("");
			holder.nickname_tv.setText(curItem.getName());
			
			holder.message_listview_item_newcount.setNum(curItem.getUnreadCount());
			
			// App notifications get a white-on-badge style; all other items get red text on the
			// second badge background.
			if (curItem.isAppNoti()){
			    holder.message_listview_item_newcount.setBackgroundResource(R.drawable.tab_unread_bg);
				holder.message_listview_item_newcount.setTextColor(mColorWhite);
			}
			else {
			    holder.message_listview_item_newcount.setBackgroundResource(R.drawable.tab_unread_bg2);
				holder.message_listview_item_newcount.setTextColor(mColorRed);
			}
			
			// Items with time 0 and "set_avatar" items show neither the clock icon nor a time.
			if(curItem.getTime() == 0 || "set_avatar".equals(msgType)) {
				holder.post_time_ico.setVisibility(View.GONE);
				holder.update_time_tv.setVisibility(View.GONE);
			} else {
			    holder.post_time_ico.setVisibility(View.VISIBLE);
				holder.update_time_tv.setVisibility(View.VISIBLE);
				holder.update_time_tv.setText(Utils.getTimeForPost(curItem.getTime()));
			}

			// Must use html for voice strings
			holder.speaker_icon.setVisibility(View.GONE);
			
			final String msg_text_type = curItem.getLastTextType();
			String strLast = curItem.getLastText();
			if (msg_text_type != null) {
				// Pictures prefix the stored text. Stickers replace it with fixed text. The voice
				// text depends on whether the message was played or was sent by the logged-in
				// user.
				if(msg_text_type.equals("picture")) 
				    strLast = ViewUtil.getImageLastText() + strLast;
				else if (msg_text_type.equals("sticker"))
				    strLast = ViewUtil.getStickerLastText();
				else if (msg_text_type.equals("voice")) {
					strLast = ViewUtil.getVoiceLastText(curItem.isIsVoicePlayed() || curItem.getFromId() == LoginInfo.getSingleton().getId());
				}
				else if (msg_text_type.equals("audio") || msg_text_type.equals("video")) {
					holder.speaker_icon.setVisibility(View.VISIBLE);
					try {
						// positive: call duration in seconds; otherwise a call state code
						final int index = Integer.parseInt(strLast);
						if(index > 0) {
							int min = index/60;
							int sec = index%60;					
							strLast = String.format("%d:%02d", min, sec);				
							strLast = getContext().getString(R.string.call_time_____, strLast);
							if(msg_text_type.equals("audio"))
								holder.speaker_icon.setImageResource(R.drawable.call_ico_acall);
							else  holder.speaker_icon.setImageResource(R.drawable.call_ico_acall_video);
						} else {
							// Only the caller's own calls are told apart: 0 is ended, -1 busy, -2
							// cancelled, and any other non-positive code means no answer. Every
							// call from someone else shows as missed.
							if(curItem.getFromId() == LoginInfo.getSingleton().getId()) {
								if(index == 0)
									strLast = getContext().getString(R.string.call_ended_);
								else if(index == -1)
									strLast = getContext().getString(R.string.busy_now_);
								else if(index == -2)
									strLast = getContext().getString(R.string.cancelled_a_call_);
								else strLast = getContext().getString(R.string.no_answer_);
							} else {
								strLast = getContext().getString(R.string.missed_a_call_);
							}
							if(msg_text_type.equals("audio"))
								holder.speaker_icon.setImageResource(R.drawable.call_ico_unlink);
							else  holder.speaker_icon.setImageResource(R.drawable.call_ico_unlink_video);
						}	
						
					}
					catch(Exception e) {
						LogUtility.error(e);
					}

				}
			}
			holder.last_msg_tv.setText("");
			// An empty preview hides the message line and its layout and centres the nickname
			// vertically. Otherwise the nickname moves to the top.
			if(strLast != null && !strLast.equals("")){
				holder.last_msg_tv.setVisibility(View.VISIBLE);
				holder.lastmsg_layout.setVisibility(View.VISIBLE);
				holder.nickname_tv.setGravity(Gravity.TOP);

				if(msg_text_type != null && msg_text_type.equals("voice")) {
					holder.last_msg_tv.setText(Html.fromHtml(strLast));					
				} else {
					// Non-voice text is parsed into a styled span by MultiStyleText rather than
					// shown as plain text.
					SpannableString realMsg = MultiStyleText.parsePlainTextToSpannable(strLast);
					holder.last_msg_tv.setText(realMsg);
				}			
			}else {
				holder.last_msg_tv.setVisibility(View.GONE);
				holder.lastmsg_layout.setVisibility(View.GONE);
				holder.nickname_tv.setGravity(Gravity.CENTER_VERTICAL);
			}
			
			holder.send_failed_state.setVisibility(View.GONE);
			ChatSessionInfo.Type chatType = curItem.getChatType();
			// The failed marker comes from the session registry, looked up by server session id
			// and chat type. A session not found leaves the marker hidden.
			ChatSessionInfo chatSession = ChatSessionInfoManager.getSingleton().getSessionByServerId(curItem.getSessionId(), chatType);
			if(chatSession != null && chatSession.isHasSendFailedItem())
				holder.send_failed_state.setVisibility(View.VISIBLE);
			
			// The row at the always-selected index is disabled, and every other row is re-enabled,
			// which matters because rows are recycled.
			if(position != mAlwaysSelectedItemIndex) {
				convertView.setEnabled(true);
			} else  {
				convertView.setEnabled(false);
			}
			return convertView;
		}
		
		/**
		 * Holds the row's cached child views plus the bound item and the avatar URL that async
		 * image callbacks check against.
		 */
		public final class ViewHolder {
			public ChatMsgInfoManager.ItemType curItem;
			public RoundAngleImageView avatar_iv;
			public TextView nickname_tv;
			public MsgHintTextView message_listview_item_newcount;
			public ImageView post_time_ico;
			public TextView update_time_tv;
			public TextView last_msg_tv;
			public ImageView speaker_icon;
			public LinearLayout lastmsg_layout;
			public View send_failed_state;
			public String imageUrl;
		}

	}

}
