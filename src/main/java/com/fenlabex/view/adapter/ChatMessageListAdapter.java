/*
 * Draws one row per conversation: avatar, name, unread badge, time, a preview of the last message
 * and the send-status ticks. setView reads the conversation item and, if it has a last chat item,
 * takes the preview text, type and time from that item instead. The preview text is then rewritten
 * by type (picture, sticker, voice, call), and markChecks picks the status ticks from the message
 * id and the conversation's read and sent marks. Click and long-click listeners get the row
 * position, and the row whose index is set as always selected is drawn disabled.
 */
package com.fenlabex.view.adapter;

import android.content.res.ColorStateList;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlabex.baseinfo.ChatImageItem;
import com.fenlabex.baseinfo.ChatItem;
import com.fenlabex.baseinfo.ChatMsgInfoManager.ItemType;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.ChatVoiceItem;
import com.fenlabex.baseinfo.ConversationStatusManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.ui.MsgHintTextView;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.MultiStyleText;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;
import com.fenlabex.view.message.ViewUtil;
import com.global.context.helper.GlobalContextHelper;

import net.frakbot.imageviewex.ImageViewNext;

import java.util.Locale;

public class ChatMessageListAdapter extends BaseListAdapter<ItemType> {
	/**
	 * Sentinel for no disabled row; passing -1 to setAlwaysSelectedItemByIndex has the same effect
	 * as setNoAlwaysSelectedItem.
	 */
	public static final int NO_ALWAYS_SELECTED_ITEM_INDEX = -1;
    private static final boolean showFaceInMessage = false;
	private OnItemClickListener mClickListener;
	private OnItemLongClickListener mLongClickListener;
	/**
	 * Compared with each row's position in setView, and the matching row is disabled.
	 */
	private int mAlwaysSelectedItemIndex = NO_ALWAYS_SELECTED_ITEM_INDEX;

	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}

	public interface OnItemLongClickListener {
		public boolean onItemLongClick(View view, int position);
	}

    /**
     * Loaded once per adapter: white text is used for app-notification badges, red text for every
     * other badge.
     */
    private ColorStateList mColorRed = GlobalContextHelper.getContext().getResources().getColorStateList(R.color.color_red);
    private ColorStateList mColorWhite = GlobalContextHelper.getContext().getResources().getColorStateList(R.color.color_white);

	public ChatMessageListAdapter() {
		setItemLayoutId(R.layout.messages_listview_item);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mClickListener = listener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mLongClickListener = listener;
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
		return (mAlwaysSelectedItemIndex != NO_ALWAYS_SELECTED_ITEM_INDEX);
	}
	
	@Override
	protected BaseHolder createHolder() {
		return new MyHolder();
	}

	/**
	 * With an unsent message the row shows only the failed mark; for messages not sent by the
	 * current user the ticks are hidden; otherwise one state is picked from the id compared with
	 * the session's read and sent-ok limits.
	 */
	private void markChecks(MyHolder holder, boolean isHasUnsend, ItemType info)
	{
        if (isHasUnsend) {
            holder.checksll.setVisibility(View.VISIBLE);
            holder.checkSent.setVisibility(View.GONE);
            holder.checkBeenSentAck.setVisibility(View.GONE);
            holder.checkBeenRead.setVisibility(View.GONE);
            holder.checkFailed.setVisibility(View.VISIBLE);
        } else if (!LoginInfo.getSingleton().isMyId(info.getFromId())) {
            holder.checksll.setVisibility(View.GONE);
        } else {
            holder.checksll.setVisibility(View.VISIBLE);
            holder.checkSent.setVisibility(View.GONE);
            holder.checkBeenSentAck.setVisibility(View.GONE);
            holder.checkBeenRead.setVisibility(View.GONE);
            // All ticks are hidden first so a recycled row never keeps ticks from the conversation
            // it showed before.
            holder.checkFailed.setVisibility(View.GONE);

            boolean sent = false;
            boolean sentok = false;
            boolean beenread = false;
            // A positive id means the message has an id assigned; 0 or below leaves sent false and
            // ends in the failed mark.
            if (info.getId() > 0)
                sent = true;
            // Both limits are looked up by session id and by the conversation type converted to
            // its number form.
            long maxBeenReadId = ConversationStatusManager.getSingleton().getMaxBeenReadId(info.getSessionId(), ChatSessionInfoManager.serverStrType2IntType(info.getType()));
            long maxSentOkId = ConversationStatusManager.getSingleton().getMaxSentOkId(info.getSessionId(), ChatSessionInfoManager.serverStrType2IntType(info.getType()));
            if (info.getId() > 0 && info.getId() <= maxSentOkId)
                sentok = true;
            if (info.getId() > 0 && info.getId() <= maxBeenReadId)
                beenread = true;
            // Read beats sent-ok, which beats sent, e.g. id 120 with a sent-ok limit of 130 and a
            // read limit of 100 shows the sent and ack ticks.
            if (beenread) {
                holder.checkBeenRead.setVisibility(View.VISIBLE);
            } else if (sentok) {
                holder.checkSent.setVisibility(View.VISIBLE);
                holder.checkBeenSentAck.setVisibility(View.VISIBLE);
            } else if (sent) {
                holder.checkSent.setVisibility(View.VISIBLE);
            } else {
                holder.checkFailed.setVisibility(View.VISIBLE);
            }
        }

	}

	/**
	 * Looks up each child view once in init; setView then refills them for every row it is bound
	 * to, so every view it touches is set again each time.
	 */
	protected class MyHolder extends BaseHolder {
		private View content;
		private ImageViewNext avatar_iv;
		private TextView nickname_tv;
		private MsgHintTextView message_listview_item_newcount;
		private TextView update_time_tv;
		private TextView last_msg_tv;
		private ImageView speaker_icon;
		private LinearLayout lastmsg_layout;
		private View convertView;
		private ImageView checkSent;
		private ImageView checkBeenSentAck;
		private ImageView checkBeenRead;
        private ImageView checkFailed;
        private View checksll;

		@Override
		protected void init(View convertView) {
			this.convertView = convertView;
			content = convertView.findViewById(R.id.content);
			avatar_iv = (ImageViewNext) convertView.findViewById(R.id.avatar_iv);
			nickname_tv = (TextView) convertView.findViewById(R.id.nickname_tv);
			message_listview_item_newcount = (MsgHintTextView) convertView.findViewById(R.id.message_listview_item_newcount);
			update_time_tv = (TextView) convertView.findViewById(R.id.update_time_tv);
			last_msg_tv = (TextView) convertView.findViewById(R.id.last_msg_tv);
			speaker_icon = (ImageView) convertView.findViewById(R.id.speaker_icon);
			lastmsg_layout = (LinearLayout) convertView.findViewById(R.id.lastmsg_layout);
            checkSent = (ImageView) convertView.findViewById(R.id.chat_my_status_check_sent);
            checkBeenSentAck = (ImageView) convertView.findViewById(R.id.chat_my_status_check_sent_ack);
            checkBeenRead = (ImageView) convertView.findViewById(R.id.chat_my_status_check_read);
            checksll = convertView.findViewById(R.id.all_checks_ll_view);
            checkFailed = (ImageView) convertView.findViewById(R.id.chat_my_status_failed);
		}

		@Override
		protected void setView(ItemType info, final int position) {
			String msgType = info.getType();
			// Group conversations ("discuss" and "multi_chat") get the non-user default avatar;
			// every other type is treated as a single user.
			boolean isUser = !(msgType.equals("discuss") || msgType.equals("multi_chat"));
			// The default avatar is set first and stays unless a URL load replaces it; the icon
			// resource is used only when there is no URL.
			avatar_iv.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(info.getSessionId(), isUser));
			if (info.getIconUrl() != null && info.getIconUrl().length() > 0) {
				avatar_iv.loadFromDiskOrUrl(info.getIconUrl(), null);
			} else if (info.getIconId() != 0) {
				avatar_iv.setImageResource(info.getIconId());
			}
			nickname_tv.setText("");
			nickname_tv.setText(info.getName());
			message_listview_item_newcount.setNum(info.getUnreadCount());
            if (info.isAppNoti()) {
                message_listview_item_newcount.setBackgroundResource(R.drawable.tab_unread_bg);
                message_listview_item_newcount.setTextColor(mColorWhite);
            } else {
                message_listview_item_newcount.setBackgroundResource(R.drawable.tab_unread_bg2);
                message_listview_item_newcount.setTextColor(mColorRed);
            }
			speaker_icon.setVisibility(View.GONE);
			String msg_text_type = info.getLastTextType();
			String strLast = info.getLastText();
			long msgTime = info.getTime();
			ChatItem lastChatItem = info.getLastChatItem();
            boolean hasUnsend = false;
            boolean isVoicePlayed = false;
            // A last chat item, when present, overrides the item's own preview text, text type and
            // time.
            if(lastChatItem != null) {
                if (lastChatItem.isDel() || lastChatItem.isClientDel())
                    strLast = "[Deleted]";
                else
                    strLast = lastChatItem.getMsgText();
                // Lowercased with Locale.US so the checks against "picture", "voice" and the like
                // below do not change with the device language.
                msg_text_type = lastChatItem.getMsgType().name().toLowerCase(Locale.US);
                // The local time is divided by 1000 before use, e.g. 5000 becomes 5.
                msgTime = lastChatItem.getLocalTime() / 1000;
                if (lastChatItem instanceof ChatImageItem && ((ChatImageItem)lastChatItem).isSticker()) {
                    msg_text_type = "sticker";
                }
                if (lastChatItem instanceof ChatVoiceItem) {
                    isVoicePlayed = ((ChatVoiceItem) lastChatItem).getIs_voice_played();
                }
                // A server message id of 0 marks the last message as unsent, and markChecks then
                // shows only the failed mark.
                if (lastChatItem.getServerMsgId() == 0)
                    hasUnsend = true;
                else
                    hasUnsend = false;
            }
			// Rows of type "set_avatar" and rows with a time of 0 show no time.
			if (msgTime != 0 && !msgType.equals("set_avatar")) {
				update_time_tv.setVisibility(View.VISIBLE);
				update_time_tv.setText(Utils.getTimeForPost(msgTime));
			} else {
				update_time_tv.setVisibility(View.GONE);
			}
			if(msg_text_type != null) {
				if (msg_text_type.equals("picture")) {
                    // On API 16 and above the text is HTML-escaped and joined with a non-breaking
                    // space; below that it is run through Html.fromHtml first. Both results are
                    // rendered with Html.fromHtml further down.
                    if (android.os.Build.VERSION.SDK_INT >= 16)
					    strLast = ViewUtil.getImageLastText() + "&nbsp;" + Html.escapeHtml(strLast);
                    else
                        strLast = ViewUtil.getImageLastText() + Html.fromHtml(strLast);
				} 
				else if (msg_text_type.equals("sticker")) {
					strLast = ViewUtil.getStickerLastText();
				}
				else if (msg_text_type.equals("voice")) {
//					true就是已读。
					strLast = ViewUtil.getVoiceLastText(isVoicePlayed || info.isIsVoicePlayed() || info.getFromId() == LoginInfo.getSingleton().getId());
				}
				else if (msg_text_type.equals("audio") || msg_text_type.equals("video")) {
					speaker_icon.setVisibility(View.VISIBLE);
					try{
						// For calls the text holds a number: a positive value is the talk time in
						// seconds, e.g. 125 shows "2:05"; values of 0 or below are end codes.
						int talkTime = Integer.parseInt(strLast);
						if(talkTime > 0) {
							int pt = talkTime/60;
							int st = talkTime%60;
							String timeStr = String.format("%d:%02d", Integer.valueOf(pt), Integer.valueOf(st));
							strLast = GlobalContextHelper.getContext().getString(R.string.call_time_____, timeStr);
							if(msg_text_type.equals("audio")) {
								speaker_icon.setImageResource(R.drawable.call_ico_acall);
							} else {
                                speaker_icon.setImageResource(R.drawable.call_ico_acall_video);
                            }
						}else {
							// End codes are named only for calls by the current user: 0 ended, -1
							// busy, -2 cancelled, any other no answer; a call by someone else
							// always shows as missed.
							if(info.getFromId() == LoginInfo.getSingleton().getId()) {
								if(talkTime == 0) {
									strLast = GlobalContextHelper.getContext().getString(R.string.call_ended_);
								} else if(talkTime == -1) {
									strLast = GlobalContextHelper.getContext().getString(R.string.busy_now_);
								} else if(talkTime == -2) {
									strLast = GlobalContextHelper.getContext().getString(R.string.cancelled_a_call_);
								} else {
                                    strLast = GlobalContextHelper.getContext().getString(R.string.no_answer_);
								}
							} else {
								strLast = GlobalContextHelper.getContext().getString(R.string.missed_a_call_);
							}
							if(msg_text_type.equals("audio")) {
								speaker_icon.setImageResource(R.drawable.call_ico_unlink);
							} else {
                                speaker_icon.setImageResource(R.drawable.call_ico_unlink_video);
                            }
						}
					}catch(Exception e){
						// If the text is not a number the error is logged and the preview keeps
						// the raw text.
						LogUtility.error(e);
					}
				} 
			}
			nickname_tv.setVisibility(View.VISIBLE);
			// Single-line mode and empty text are restored first because a "set_avatar" row may
			// have left this recycled view at two lines.
			last_msg_tv.setSingleLine();
			last_msg_tv.setText("");
			// With no preview the message area is hidden and the name is centred vertically in the
			// row.
			if (strLast == null || strLast.equals("")) {
				last_msg_tv.setVisibility(View.GONE);
				lastmsg_layout.setVisibility(View.GONE);
				nickname_tv.setGravity(Gravity.CENTER_VERTICAL);
			} else {
				last_msg_tv.setVisibility(View.VISIBLE);
				lastmsg_layout.setVisibility(View.VISIBLE);
				nickname_tv.setGravity(Gravity.TOP);
				// Avatar-change rows hide the name and let the message take up to two lines.
				if (msgType.equals("set_avatar")) {
					nickname_tv.setVisibility(View.GONE);
					last_msg_tv.setGravity(Gravity.CENTER_VERTICAL);
					last_msg_tv.setSingleLine(false);
					last_msg_tv.setMaxLines(2);
				}
				
                // Voice, picture and sticker previews hold HTML built above, so they are rendered
                // as HTML; other text is parsed as plain text instead.
                if(msg_text_type != null && (msg_text_type.equals("voice") || msg_text_type.equals("picture") || msg_text_type.equals("sticker"))) {
                    last_msg_tv.setText(Html.fromHtml(strLast));
                } else {
                    // Plain previews are cut to their first 50 characters, e.g. an 80-character
                    // message shows characters 0 to 49.
                    if(strLast != null && strLast.length() > 50){
                        strLast = strLast.substring(0, 50);
                    }
                    SpannableString realMsg = MultiStyleText.parsePlainTextToSpannable(strLast);
                    last_msg_tv.setText(realMsg);
                }
			}
            markChecks(this, hasUnsend, info);

			// The inner null check reads the field at click time, so a listener cleared later is
			// not called.
			if (mClickListener != null) {
				content.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mClickListener != null) {
							mClickListener.onItemClick(v, position);
						}
					}
				});
			}

			if (mLongClickListener != null) {
				content.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if(mLongClickListener != null) {
							mLongClickListener.onItemLongClick(v, position);
						}
						// Returns true so the long click is consumed and no click follows it.
						return true;
					}
				});
			}

			// Only the row at the always-selected index is disabled; every other row is enabled
			// again, which also resets recycled rows.
			boolean z = (position != getAlwaysSelectedItemByIndex());
			convertView.setEnabled(z);
		}
	}
}
