package com.fenlabex.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.fenlabex.utils.MultiStyleText;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.modules.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Conversation list whose rows are maps keyed by view names. init() must run before anything is
 * shown, since it attaches the adapter.
 */
public class MessageListView extends ListView {
	/**
	 * -1 matches no position, so no row gets disabled.
	 */
	public static final int NO_ALWAYS_SELECTED_ITEM_INDEX = -1;
	public int mAlwaysSelectedItemIndex = NO_ALWAYS_SELECTED_ITEM_INDEX;

	private List<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();
	MyAdapter mApdater = new MyAdapter();
	ColorStateList mColorRed;
	ColorStateList mColorWhite;
	private static final boolean showFaceInMessage = false;

	public MessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mColorRed = context.getResources().getColorStateList(R.color.red);
		mColorWhite = context.getResources().getColorStateList(R.color.white);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void init() {
		this.setAdapter(mApdater);
	}

	public void setAlwaysSelectedItemByIndex(int index) {
		mAlwaysSelectedItemIndex = index;
	}

	public int getAlwaysSelectedItemByIndex() {
		return (mAlwaysSelectedItemIndex);
	}

	public void notifyDataSetChanged() {
		mApdater.notifyDataSetChanged();
	}

	/**
	 * The list is stored by reference. After changing it, callers must call notifyDataSetChanged.
	 */
	public void setDataList(List<Map<String, Object>> itemList) {
		mDataList = itemList;
	}

	public List<Map<String, Object>> getDataList() {
		return mDataList;
	}

	public final Map<String, Object> getItem(int position) {
		return mDataList.get(position);
	}

	public DigiApplication getApp() {
		return (DigiApplication) getContext().getApplicationContext();
	}

	public class MyAdapter extends BaseAdapter {
		public final int getCount() {
			return mDataList.size();
		}

		public final Object getItem(int pos) {
			return mDataList.get(pos);
		}

		public final long getItemId(int pos) {
			return pos;
		}

		public final class ViewHolder {
			public RoundAngleImageView avatar_iv;
			public TextView nickname_tv;
			public TextView message_listview_item_newcount;
			public ImageView post_time_ico;
			public TextView update_time_tv;
			public TextView last_msg_tv;

			public ImageView speaker_icon;
			public LinearLayout lastmsg_layout;

			public String imageUrl;

			public Map<String, Object> curItem;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final Map<String, Object> curItem = mDataList
					.get(position);
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(MessageListView.this.getContext(),
						R.layout.messages_listview_item, null);

				holder.avatar_iv = (RoundAngleImageView) convertView
						.findViewById(R.id.avatar_iv);
				holder.nickname_tv = (TextView) convertView
						.findViewById(R.id.nickname_tv);
				holder.message_listview_item_newcount = (TextView) convertView
						.findViewById(R.id.message_listview_item_newcount);
				holder.post_time_ico = (ImageView) convertView
						.findViewById(R.id.post_time_ico);
				holder.update_time_tv = (TextView) convertView
						.findViewById(R.id.update_time_tv);
				holder.last_msg_tv = (TextView) convertView
						.findViewById(R.id.last_msg_tv);
				holder.speaker_icon = (ImageView) convertView
						.findViewById(R.id.speaker_icon);
				holder.lastmsg_layout = (LinearLayout) convertView
						.findViewById(R.id.lastmsg_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.curItem = curItem;
			String msgType = (String) curItem.get("item_type");

			// avatar may be a URL String or an Integer drawable id. Missing or null is treated as
			// "", meaning no URL.
			Object avatar = (curItem.containsKey("avatar_iv")) ? curItem
					.get("avatar_iv") : "";
			if (avatar == null)
				avatar = "";
			// Rows are recycled, so the default image and null imageUrl are reset before binding.
			// Otherwise a reused row could keep another item's avatar.
			holder.avatar_iv.setImageResource(R.drawable.avatar_male);
			// The tag lets the load callback reach this row's current holder through the
			// ImageView.
			holder.avatar_iv.setTag(holder);
			holder.imageUrl = null;

			if (avatar instanceof String) {
				if (!avatar.equals("")) {
					holder.imageUrl = (String) avatar;
					MessageListView.this.getApp()
							.getAsyncImageLoader()
							.loadDrawable(
									(String) avatar,
									holder.avatar_iv,
									128,
									128,
									new AsyncImageLoader.ImageCallback() {
										public void imageLoaded(
												Bitmap imageDrawable,
												ImageView imageView,
												String imageUrl) {
											ViewHolder vh = (ViewHolder) imageView
													.getTag();
											if (vh.imageUrl == imageUrl) {
												if (imageDrawable != null)
													imageView
															.setImageBitmap(imageDrawable);
											}
										}
									});
				} else {
					// Without a URL, "discuss" and "multi_chat" get the group image and
					// "noti_feed" gets the post image. Anything else, including a missing type,
					// gets the default avatar.
					if (msgType != null
							&& (msgType.equals("discuss") || msgType
									.equals("multi_chat")))
						holder.avatar_iv.setImageResource(R.drawable.defult_rec);
					else if (msgType != null) {
						if (msgType.equals("noti_feed")) {
							holder.avatar_iv
									.setImageResource(R.drawable.defult_post);
						} else {
							holder.avatar_iv
									.setImageResource(R.drawable.default_avatar);
						}
					} else {
						holder.avatar_iv
								.setImageResource(R.drawable.default_avatar);
					}
				}
			} else if (avatar instanceof Integer) {
				int aid = (Integer) avatar;
				Bitmap bmp = BitmapFactory.decodeResource(
						MessageListView.this.getResources(), aid);
				holder.avatar_iv.setImageBitmap(bmp);
			}

			holder.nickname_tv.setText("");
			String name = (curItem.containsKey("nickname_tv")) ? (String) curItem
					.get("nickname_tv") : "";
			holder.nickname_tv.setText(name);
			// When present, the count must be a non-null Integer. Another type throws
			// ClassCastException, and null fails on unboxing.
			int newCount = (curItem
					.containsKey("message_listview_item_newcount")) ? (Integer) curItem
					.get("message_listview_item_newcount") : 0;
			if (newCount == 0) {
				holder.message_listview_item_newcount.setVisibility(View.GONE);
			} else {
				holder.message_listview_item_newcount.setVisibility(View.VISIBLE);
				holder.message_listview_item_newcount.setText("" + newCount);
				
				Object inappNoti = curItem.get("inapp_noti");
				// A missing inapp_noti or "1" selects red text on tab_unread_bg2. Any other value
				// selects white text on tab_unread_bg.
				if (inappNoti != null && !inappNoti.equals("1")) {
					holder.message_listview_item_newcount.setBackgroundResource(R.drawable.tab_unread_bg);
					holder.message_listview_item_newcount.setTextColor(mColorWhite);
				} else {
					holder.message_listview_item_newcount.setBackgroundResource(R.drawable.tab_unread_bg2);
					holder.message_listview_item_newcount.setTextColor(mColorRed);
				}
			}

			// The time must be a Long. Because of short-circuiting, item_type is only read when
			// the time is nonzero, so such rows must carry item_type.
			long timeLong = (curItem.containsKey("update_time_tv")) ? (Long) curItem
					.get("update_time_tv") : 0;
			if (timeLong == 0 || msgType.equals("set_avatar")) {
				holder.post_time_ico.setVisibility(View.GONE);
				holder.update_time_tv.setVisibility(View.GONE);
			} else {
				holder.post_time_ico.setVisibility(View.VISIBLE);
				holder.update_time_tv.setVisibility(View.VISIBLE);
				holder.update_time_tv.setText(Utils.getTimeForPost(timeLong));
			}
			
			String msg_text_type;
			msg_text_type = (curItem.containsKey("msg_text_type")) ? (String) curItem
					.get("msg_text_type") : null;

			{
				String strLast = (curItem.containsKey("last_msg_tv")) ? (String) curItem
						.get("last_msg_tv") : "";

				holder.last_msg_tv.setText("");
				// With no preview line, the nickname is centred vertically. Otherwise it sits at
				// the top, above the preview.
				if ((strLast == null)||(strLast.equals(""))) {
					holder.last_msg_tv.setVisibility(View.GONE);
					holder.lastmsg_layout.setVisibility(View.GONE);
					holder.nickname_tv.setGravity(Gravity.CENTER_VERTICAL);
				} else {
					holder.last_msg_tv.setVisibility(View.VISIBLE);
					holder.lastmsg_layout.setVisibility(View.VISIBLE);
					holder.nickname_tv.setGravity(Gravity.TOP);

					boolean isSet = false;
					if (msg_text_type != null) {
						String msgTypeStr = (String) msg_text_type;
						if (msgTypeStr.equals("picture") || msgTypeStr.equals("voice")) {
							holder.last_msg_tv.setText(Html.fromHtml(strLast));
							isSet = true;
						}
					}
					
					if (!isSet) {
						if (msgType.equals("noti_feed")) {
							// The prefix changes only the displayed text. curItem is untouched.
							strLast = "Commented: " + strLast;
						}
						SpannableString realMsg = MultiStyleText.parsePlainTextToSpannable(strLast);
						holder.last_msg_tv.setText(realMsg);
					}
				}
			}

			// Reused views are re-enabled here, so only the row at mAlwaysSelectedItemIndex ends
			// up disabled.
			convertView.setEnabled(position != mAlwaysSelectedItemIndex);
			return convertView;
		}

	}
}
