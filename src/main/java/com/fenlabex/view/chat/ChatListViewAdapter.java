/*
 * Adapts a list of ChatItem messages into chat rows for a ListView. getItemViewType picks one of
 * ten row layouts from the sender and message type. getView inflates that layout once, keeps a
 * holder in the view's tag, and calls the holder's fillHolderView chain: BaseViewHolder draws the
 * time header, ChatViewHolder the avatar, name, bubble and receipt checks, and each subclass its
 * content. setItemList swaps the list and rebuilds timeList, the per-row header times that
 * fillHolderView reads by position, so it must run whenever the list changes. Taps and long
 * presses find their ChatItem through view tags and call handlers that open files or the gallery,
 * play voice or show a menu; those handlers use the public chat field.
 */
package com.fenlabex.view.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlabex.baseinfo.ChatBubbleInfoBase;
import com.fenlabex.baseinfo.ChatBubbleInfoManager;
import com.fenlabex.baseinfo.ChatCallItem;
import com.fenlabex.baseinfo.ChatFileItem;
import com.fenlabex.baseinfo.ChatImageItem;
import com.fenlabex.baseinfo.ChatItem;
import com.fenlabex.baseinfo.ChatItem.LoadState;
import com.fenlabex.baseinfo.ChatItem.MsgType;
import com.fenlabex.baseinfo.ChatItem.SendState;
import com.fenlabex.baseinfo.ChatRecordItem;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfo.Type;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.ChatVoiceItem;
import com.fenlabex.baseinfo.ConversationStatusManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.multiplemedia.image.gallery.ImageGalleryActivity;
import com.fenlabex.multiplemedia.mediaitem.common.CommonMediaItem;
import com.fenlabex.service.DownloadHelper;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.MultiStyleText;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DialogBuilder.DialogButtonInfo;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.IMenuDialogSelectedCallBack;
import com.fenlabex.view.R;
import com.fenlabex.view.filechooser.FileBrowserAdapter;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.fenlabex.view.modules.AsyncImageLoader.VoiceCallback;
import com.fenlabex.view.modules.ChatFaceEditText;
import com.fenlabex.view.modules.LoadBarImageView;
import com.fenlabex.view.profile.ProfileCard;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.frakbot.imageviewex.ImageViewNext;
import net.frakbot.imageviewex.ImageViewNext.ImageLoadCompletionListener;
import net.frakbot.imageviewex.LoadError;

public class ChatListViewAdapter extends BaseAdapter {

	/**
	 * One entry per row of listItems, in the same order: the local time to show in the row's
	 * header, or 0 to hide the header. Only updateTimeList writes it.
	 */
	private List<Long> timeList = new LinkedList<Long>();

	/**
	 * Row view types; with TYPE_RECORD_VOICE (9) they cover 0 to 9, and each must stay below
	 * getViewTypeCount() so ListView can recycle views by type.
	 */
	private static final int TYPE_TEXT_LEFT = 0;
	private static final int TYPE_TEXT_RIGHT = 1;
	private static final int TYPE_PICTURE_LEFT = 2;
	private static final int TYPE_PICTURE_RIGHT = 3;
	private static final int TYPE_VOICE_LEFT = 4;
	private static final int TYPE_VOICE_RIGHT = 5;
	private static final int TYPE_AUDIO_LEFT = 6;
	private static final int TYPE_AUDIO_RIGHT = 7;
	private static final int TYPE_SYSTEM_NOTIFY = 8;

	/**
	 * Set from outside the adapter; the long-press menu, picture and voice handlers and markChecks
	 * dereference it with no null check, so it must be assigned before rows are tapped or the
	 * user's own messages are drawn.
	 */
	public Chat chat;

	/**
	 * Voice item now playing; VoiceHolder animates the row whose item equal()s it, and a tap on
	 * that same item stops playback instead of starting it.
	 */
	private ChatItem mPlayingVoiceItem;

	/**
	 * The open long-press menu; its dismiss listener sets it back to null.
	 */
	private Dialog mDialog;

	/**
	 * Attached to every bubble background in ChatViewHolder; fillHolderView re-tags the background
	 * with the row's ChatItem on each bind, so a recycled view always dispatches the item it
	 * currently shows.
	 */
	private View.OnClickListener onBackgroundClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null && v.getTag() instanceof ChatItem) {
				ChatItem itemData = (ChatItem) v.getTag();
				onItemBackgroundClick(itemData, v);
			}
		}
	};

	/**
	 * Shared by bubble backgrounds and by text and image content views, each tagged with the row's
	 * ChatItem.
	 */
	View.OnLongClickListener itemLongClick = new View.OnLongClickListener() {
		public boolean onLongClick(final View v) {
            if (v.getTag() != null && v.getTag() instanceof ChatItem) {
                ChatItem itemData = (ChatItem) v.getTag();
                onItemLongClick(itemData);
			}
            // Returning true consumes the long press, so the view does not also deliver a
            // normal click when the finger is lifted.
            return true;
		}
	};

	/**
	 * The avatar view is tagged with the row's ChatItem in ChatViewHolder.fillHolderView, so the
	 * cast below assumes the view has been bound.
	 */
	private View.OnClickListener onAvartarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ChatItem it = (ChatItem) v.getTag();
			int ownerId = it.getOwner_uid();
			Intent intent = new Intent(context, ProfileCard.class);

			// Owner id 1 is the id getItemViewType treats as a system notification; in a Discuss
			// chat such an item opens the profile of getUserId() instead.
			if (it.getChatType() == ChatSessionInfo.Type.Discuss && ownerId == 1)
				ownerId = it.getUserId();
			intent.putExtra(ProfileCard.IntentParam.USER_ID.name(), ownerId);
			intent.putExtra(ProfileCard.IntentParam.FROM.name(), 15);
			context.startActivity(intent);
		}
	};

	private View.OnClickListener onImageItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null && v.getTag() instanceof ChatItem) {
				ChatItem itemData = (ChatItem) v.getTag();
				onImageItemClick(itemData);
			}
		}
	};

	/**
	 * Used for strings, dp conversion and starting activities; the gallery intent adds
	 * FLAG_ACTIVITY_NEW_TASK because this may not be an Activity.
	 */
	private Context context;

	/**
	 * Replaced by reference in setItemList and returned as is by getItemList; the adapter keeps no
	 * copy of its own.
	 */
	private List<ChatItem> listItems;

	public ChatListViewAdapter(Context context) {
		this.context = context;
		listItems = new ArrayList<ChatItem>();
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null; getView and getItemViewType dereference the result, so
		// ListView must only ask for positions below getCount().
		if (position >= 0 && position < listItems.size())
			return listItems.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not follow an item when rows are inserted above
		// it.
		return position;
	}

	// ***********************UI_BEGIN**********************************

	public DigiApplication getApp(){
		// Used by copyMsg to reach the clipboard service.
		return (DigiApplication) context.getApplicationContext();
	}

	/**
	 * Only Voice and File items react to a bubble tap; other types ignore it, and a File item is
	 * cast to ChatFileItem.
	 */
	private void onItemBackgroundClick(ChatItem itemData, View v) {
		if (itemData != null) {
			switch (itemData.getMsgType()) {
			case Voice:
				onVoiceItemClick(itemData);
				break;
			case File:
				onFileItemClick((ChatFileItem) itemData);
				break;
			}
		}
	}

	/**
	 * A file message opens in an app for its type, as FileChooserActivity opens a file; one not on
	 * this phone yet is first downloaded into Download (DownloadHelper).
	 */
	private void onFileItemClick(final ChatFileItem item) {
		if (item.isDownloaded()) {
			File file = new File(item.getLocalFile());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), FileBrowserAdapter.getMimeType(file));
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				// Opening can fail, for example with ActivityNotFoundException when no installed
				// app handles the MIME type; the exception text is shown as a toast.
				DialogBuilder.showToast(e.toString());
			}
		} else if (item.isUploaded()) {
			// mkdirs() makes sure the public Downloads folder exists; its result is not checked,
			// and a failure surfaces in the download instead.
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			dir.mkdirs();
			// Only the last path segment of getFileName() is kept, so a name like "docs/a.pdf" is
			// saved as Downloads/a.pdf.
			DownloadHelper.downloadFile(item.getFileUrl(), new File(dir, new File(item.getFileName()).getName()).getAbsolutePath(), new DownloadHelper.FileCallback() {
				@Override
				public void onCompleted(Exception e, File result) {
					// On success the local path is stored in the database and the method calls
					// itself again, which opens the file if isDownloaded() now returns true; a
					// failed download gives a null result and changes nothing.
					if (result != null) {
						item.setLocalFile(result.getAbsolutePath());
						DataHelper.insertOrUpdateChatItem(item);
						onFileItemClick(item);
					}
				}
			});
		}
	}

	/**
	 * Builds the menu in a fixed order: Copy if canCopy(), Forward if canForward(), and always a
	 * last button labelled Delete for the user's own message or Hide otherwise. Both labels call
	 * delData on the chat's info. Each button has its own callback, so the selected index is not
	 * used.
	 */
	public void onItemLongClick(final ChatItem item) {
		ArrayList<DialogButtonInfo> strArray = new ArrayList<DialogButtonInfo> ();
		if (item.canCopy()){
			DialogButtonInfo btn = new DialogButtonInfo() ;
			btn.mName = context.getString(R.string.long_click_menu_copy);
			btn.mCallBack  = new IMenuDialogSelectedCallBack(){
				@Override
				public void onMenuSelected(int selectedIdx) {
					copyMsg(item);
				}
			};
			strArray.add(btn);
		}

		if (item.canForward()){
			DialogButtonInfo btn = new DialogButtonInfo();
			btn.mName = context.getString(R.string.forward);
			btn.mCallBack = new IMenuDialogSelectedCallBack(){
				@Override
				public void onMenuSelected(int selectedIdx) {
					chat.forwardMsg(item.getServerMsgId());
				}
			};
			strArray.add(btn);
		}
        DialogButtonInfo btn = new DialogButtonInfo();
        btn.mName = context.getString(R.string.hide);
        if (item.isMyMessage())
            btn.mName = context.getString(R.string.delete);
		btn.mCallBack = new IMenuDialogSelectedCallBack(){
			@Override
			public void onMenuSelected(int selectedIdx) {
                chat.getInfo().delData(item);
			}
		};
        strArray.add(btn);
		// Titled with the chat's name; the reference is kept so the dismiss listener can clear it.
		mDialog = DialogBuilder.show(chat.getActivity(),chat.getInfo().getName(),strArray,"");
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				mDialog = null;
			}
		});
	}

	/**
	 * Reached only from the Copy button, which is added when canCopy() is true.
	 */
	private void copyMsg(final ChatItem item){
        String t = item.getMsgText();
        // Only non-empty Text messages reach the clipboard; getMsgText() is dereferenced, so it
        // must not be null here.
        if (!t.equals("") && item.getMsgType()== ChatItem.MsgType.Text){
			// Uses the older android.text.ClipboardManager, whose setText stores plain text only.
			ClipboardManager clip =(android.text.ClipboardManager)getApp().getSystemService(Context.CLIPBOARD_SERVICE);
			clip.setText(t);
			DialogBuilder.showToastCenter(R.string.copy_success);
		}
	}

	private void onImageItemClick(ChatItem itemData) {
		// Only Picture items react to a tap on the image view; every other type does nothing.
		if (itemData != null) {
			switch (itemData.getMsgType()) {
			case Picture:
				onImageClick(itemData);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * When loading has failed, a tap only resets the state to Unknow and redraws; PictureHolder
	 * then starts the load again. GIF images, judged by the small show url, never open the
	 * gallery; a tap on one only starts or cancels its manual download.
	 */
	private void onImageClick(ChatItem item) {
		if (item.getMsgType() == MsgType.Picture) {
			final ChatImageItem itemData = (ChatImageItem) item;
			String middleImageUrl = itemData.getSmallShowUrl();
			if (item.getLoadState() == LoadState.LoadFailed) {
				item.setLoadState(LoadState.Unknow);
				notifyDataSetChanged();
			} else if (middleImageUrl == null || !middleImageUrl.endsWith(".gif") || itemData.isNeedManualDownload()) {
				// Manual download: a first tap sets Loading and redraws, and PictureHolder then
				// loads the big image; a tap while Loading asks to cancel; a Loaded item falls
				// through to the gallery code below.
				if (itemData.isNeedManualDownload()) {
					if (itemData.getLoadState() == LoadState.Unknow
							|| itemData.getLoadState() == LoadState.LoadFailed) {
						itemData.setLoadState(LoadState.Loading);
						notifyDataSetChanged();
						return;
					} else if (itemData.getLoadState() == LoadState.Loading) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								chat.getActivity()).setTitle(R.string.cancel_download);
						builder.setNegativeButton(R.string.no, null);
						builder.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Checked again because the load may have finished while
										// the dialog was open; resetting to Unknow makes
										// PictureHolder show the download prompt again on redraw.
										if (itemData.getLoadState() == LoadState.Loading) {
											itemData.setLoadState(LoadState.Unknow);
											notifyDataSetChanged();
										}
									}
								});
						Dialog dialog = builder.create();
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
						return;
					}
				}
				// Stickers never open the gallery.
				if (itemData.getSticker() == null || TextUtils.isEmpty(itemData.getSticker())) {
					if (listItems != null) {
						// The gallery gets every Picture row in list order except GIFs, judged by
						// the origin URL, and stickers, with local paths preferred over URLs. For
						// rows [picture A, GIF B, picture C tapped], commonItems is [A, C] and
						// position is 1.
						ArrayList<CommonMediaItem> commonItems = new ArrayList<CommonMediaItem>();
						boolean positionFound = false;
						int position = -1;
						for (int i = 0; i < listItems.size(); ++i) {
							ChatItem chatItem = listItems.get(i);
							if (MsgType.Picture == chatItem.getMsgType()) {
								ChatImageItem itemData1 = (ChatImageItem) chatItem;
								String thumbnaiUrl = itemData1.getLocalSmallImage();
								if (thumbnaiUrl == null) {
									thumbnaiUrl = itemData1.getSmallImageUrl();
								}
								String url = itemData1.getLocalOriginImage();
								if (url == null) {
									url = itemData1.getOriginImageUrl();
								}

								if (url != null && url.endsWith(".gif"))
								    continue;

								if (itemData1.getSticker() != null)
								    continue;

								// position counts kept pictures only up to the tapped one; if the
								// tapped item was itself skipped, for example as a GIF, it is
								// never found.
								if (!positionFound) {
									++position;
									if (chatItem == itemData) {
										positionFound = true;
										LogUtility.info("show multiple image. find image position which is " + position);
									}
								}
								CommonMediaItem commonItem = new CommonMediaItem();
								commonItem.setMimeType("image/*");
								commonItem.setThumbnaiUrl(thumbnaiUrl);
								commonItem.setUrl(url);
								commonItems.add(commonItem);
							}
						}
						// Falling back to 0 opens the gallery at its first picture.
						if (!positionFound) {
							position = 0;
							Log.i("testposition", "show multiple image. cannot find image position. so assigned position as " + position);
						}
						Intent intent = new Intent();
						// Needed because startActivity from a context that is not an Activity
						// requires a new task.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setClass(context, ImageGalleryActivity.class);

						intent.putParcelableArrayListExtra("MEDIA_ITEM_ARRAYLIST", commonItems);
						intent.putExtra("MEDIA_ITEM_POSITION", position);
						context.startActivity(intent);
					}
				}
			}
		}
	}

	/**
	 * A tap on the item already playing stops it. The user's own clip turns auto-play off, loads
	 * and plays. A received clip shows Loading at once, enables auto-play only if it has not been
	 * played, and on load is marked Loaded, recorded as the current message and played. Each
	 * branch prefers the local file to the URL.
	 */
	private void onVoiceItemClick(ChatItem item) {
		if (item.getMsgType() == MsgType.Voice) {
			final ChatVoiceItem voiceItem = (ChatVoiceItem) item;

			if (voiceItem.equal(mPlayingVoiceItem)) {
				chat.stopPlayVoiceManually();
				return;
			}

			// Ownership here compares the owner id with the logged-in id, the same test
			// getItemViewType uses to pick a right-side row.
			if (voiceItem.getOwner_uid() == LoginInfo.getSingleton().getId()) {
				chat.setAutoPlay(false);
				String voiceFn = voiceItem.getLocal_voice_file();
				if (voiceFn == null) {
					voiceFn = voiceItem.getVoice_url();
				}
				if (voiceFn != null) {
					AsyncImageLoader.getSingleton().loadVoice(voiceFn,
							new VoiceCallback() {
						@Override
						public void voiceLoaded(String path, String voiceUrl) {
							if (LogUtility.isEnable())
								LogUtility.trace("to");

							// Marked as playing before playVoice and the redraw, so the redraw
							// animates this row; the received-message branch below does not call
							// this.
							setPlayingVoiceItem(voiceItem);

							voiceItem.setLocal_voice_file(path);

							chat.playVoice(voiceItem);

							notifyDataSetChanged();
						}
					});
				}
			} else {

				String voiceFn = voiceItem.getLocal_voice_file();
				if (voiceFn == null) {
					voiceFn = voiceItem.getVoice_url();
				}
				String s = "" + voiceItem.getServerMsgId();

				// Set before the load starts so the redraw at the end of this branch shows the row
				// as loading.
				voiceItem.setLoadState(LoadState.Loading);
				chat.setAutoPlay(!voiceItem.getIs_voice_played());
				// With neither a local file nor a URL nothing is loaded, and the item stays in
				// Loading.
				if (voiceFn != null) {
					AsyncImageLoader.getSingleton().loadVoice(voiceFn,
							new VoiceCallback() {
						@Override
						public void voiceLoaded(String fn, String voiceUrl) {
							if (LogUtility.isEnable())
							    LogUtility.trace("from");

							voiceItem.setLocal_voice_file(fn);
							voiceItem.setLoadState(LoadState.Loaded);

							chat.setCurPlayingVoiceMsgId(voiceItem.getServerMsgId());
							chat.playVoice(voiceItem);
							notifyDataSetChanged();
						}
					});
				}

				// Redraws straight away to show the Loading state; the callback redraws again once
				// the clip arrives.
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * 获取item 视图
	 *
	 * @param position
	 *            当前条目
	 * @param convertView
	 *            旧视图
	 * @param parent
	 *            父类
	 * @return 复用旧视图 或者新视图
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 获取当前itemType
		int itemViewType = getItemViewType(position);

		// Reused views carry their holder in the tag, set when the view is first inflated below.
		BaseViewHolder holder = null;

		// 验证根view
		if (convertView == null) {

			// Each view type maps to one layout and holder class; ListView only hands back a
			// convertView of the same type, so the cast of the tag in the else branch gets the
			// matching holder.
			switch (itemViewType) {
			case TYPE_TEXT_LEFT:
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.chat_item_text_left, parent, false);
				holder = new TextHolder(convertView);
				break;
			case TYPE_TEXT_RIGHT:
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.chat_item_text_right, parent, false);
				holder = new TextHolder(convertView);
				break;
			case TYPE_PICTURE_LEFT:
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.chat_item_image_left, parent, false);
				holder = new PictureHolder(convertView);
				break;
			case TYPE_PICTURE_RIGHT:
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.chat_item_image_right, parent, false);
				holder = new PictureHolder(convertView);
				break;
			case TYPE_VOICE_LEFT:
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.chat_item_voice_left, parent, false);
				holder = new VoiceHolder(convertView);
				break;
			case TYPE_VOICE_RIGHT:
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.chat_item_voice_right, parent, false);
				holder = new VoiceHolder(convertView);
				break;
			case TYPE_AUDIO_LEFT:
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.chat_item_call_left, parent, false);
				holder = new CallHolder(convertView);
				break;
			case TYPE_AUDIO_RIGHT:
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.chat_item_call_right, parent, false);
				holder = new CallHolder(convertView);
				break;
			case TYPE_SYSTEM_NOTIFY:
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.chat_item_notification, parent, false);
				holder = new SystemNotificationViewHolder(convertView);
				break;

			case TYPE_RECORD_VOICE:
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.chat_item_recording_right, parent, false);
				holder = new RecordHolder(convertView);
				break;

			default:
				break;
			}
			// Storing the holder in the tag is what lets the next getView for a recycled view skip
			// inflating and findViewById.
			convertView.setTag(holder);

		} else {
			holder = (BaseViewHolder) convertView.getTag();
		}
 		ChatItem itemData = (ChatItem) getItem(position);
		// Left or right bubble colours come from isMyMessage(), while the layout side was chosen
		// in getItemViewType by comparing owner ids.
		boolean isRight = itemData.isMyMessage();
		ChatBubbleInfoBase bubbleInfo = ChatBubbleInfoManager.getSingleton()
				.getInfoByType(itemData.getBubbleType(), true);
		holder.fillHolderView(isRight, position, itemData, bubbleInfo);

		return convertView;
	}

	/**
	 * Ninth layout, for ChatRecordItem rows; it sits outside the group above but counts toward
	 * getViewTypeCount().
	 */
	private static final int TYPE_RECORD_VOICE = 9;

	/**
	 * 视图数量
	 */
	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct type constants, 0 to 9; a larger type value makes
		// ListView's recycler fail.
		return 10;
	}

	/**
	 * 返回富有意义的 itemType 。 用于判断当前使用 哪个视图
	 */
	@Override
	public int getItemViewType(int position) {
		// ChatRecordItem is tested first, then owner id 1 (system notification), then the sender's
		// side and the message type. The user's own File messages use the right-hand text row. A
		// received File, or any type not listed, falls to BaseAdapter's getItemViewType, which
		// returns 0, the left-hand text row.
		int viewType = TYPE_TEXT_RIGHT;
		ChatItem itemData = (ChatItem) getItem(position);
		MsgType type = itemData.getMsgType();
		int msgOwnerId = itemData.getOwner_uid();

		boolean isMine = false;
		boolean isSystemNotify = false;

		if (msgOwnerId == LoginInfo.getSingleton().getId()) {
			isMine = true;
		} else
			isMine = false;

		// An owner id of 1 marks a system notification, drawn without avatar or bubble.
		if (msgOwnerId == 1) {
			isSystemNotify = true;
		} else
			isSystemNotify = false;

		if (itemData instanceof ChatRecordItem) {
			viewType = TYPE_RECORD_VOICE;
		} else if (isSystemNotify) {
			viewType = TYPE_SYSTEM_NOTIFY;
		} else {
			if (isMine) {
				switch (type) {
				case Audio:
				case Video:
					viewType = TYPE_AUDIO_RIGHT;
					return viewType;
				case Text:
				case File:
					viewType = TYPE_TEXT_RIGHT;
					return viewType;
				case Picture:
					viewType = TYPE_PICTURE_RIGHT;
					return viewType;
				case Voice:
					viewType = TYPE_VOICE_RIGHT;
					return viewType;
				}

			} else {
				switch (type) {
				case Audio:
				case Video:
					viewType = TYPE_AUDIO_LEFT;
					return viewType;
				case Text:
					viewType = TYPE_TEXT_LEFT;
					return viewType;
				case Picture:
					viewType = TYPE_PICTURE_LEFT;
					return viewType;
				case Voice:
					viewType = TYPE_VOICE_LEFT;
					return viewType;
				}

			}
			viewType = super.getItemViewType(position);
		}
		return viewType;
	}

	/**
	 * First collects the old rows that showed a header, pairing oldList with the old timeList by
	 * index, so timeList must still match the list last passed in. Then, for each new row, a
	 * header is shown if the row equal()s one of those old rows (checked only when it has a server
	 * id), if it is the first row, or if it is at least 120000 ms past the last shown header. So a
	 * row keeps its header when rows are added above it.
	 */
	private void updateTimeList(List<ChatItem> oldList) {
		List<ChatItem> timeItemList = new ArrayList<ChatItem>();
		Iterator<ChatItem> oldListIter = oldList.iterator();
		Iterator<Long> timeIter = timeList.iterator();
		while (oldListIter.hasNext()) {
			ChatItem item = oldListIter.next();
			Long time = (Long) timeIter.next();
			if (time != 0) {
				timeItemList.add(item);
			}
		}
		timeList.clear();

		// preTime moves only when a header is shown, so closely spaced messages still get one
		// every two minutes. For local times 1,000,000, 1,060,000 and 1,130,000 ms: the first is
		// shown, the second is 60,000 ms later and hidden, and the third is 130,000 ms later and
		// shown.
		long preTime = 0;
		for (ChatItem item : listItems) {
			boolean isHasOldTimeItem = false;
			long tempTime = item.getLocalTime();
			if (item.getServerMsgId() != 0) {
				for (ChatItem oldItem : timeItemList) {
					if (item.equal(oldItem)) {
						isHasOldTimeItem = true;
						break;
					}
				}
			}

			// 两分钟内的消息不重复显示时间
			if (!isHasOldTimeItem
					&& preTime != 0
					&& (tempTime - preTime < 120000L)) {
				timeList.add((long) 0);
			} else {
				preTime = tempTime;
				timeList.add(tempTime);
			}
		}
	}

	/**
	 * The old list is needed by updateTimeList to keep existing headers in place. This method does
	 * not call notifyDataSetChanged itself.
	 */
	public void setItemList(List<ChatItem> list) {
		List<ChatItem> oldList = listItems;
		listItems = list;
		updateTimeList(oldList);
	}

	public List<ChatItem> getItemList() {
		return listItems;
	}

	/**
	 * Needs the view to have layout params already, as views inflated from a layout do.
	 */
	public void setImageViewWrapContent(ImageView imageView) {
		android.view.ViewGroup.LayoutParams layoutParams = imageView
				.getLayoutParams();
		layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		imageView.setLayoutParams(layoutParams);
	}

	public void setImageViewAdjustBitmapSize(ImageView imageView, int bmpWidth,
			int bmpHeight, int maxDpWidth, int maxDpHeight) {
		Point retSize = setImageViewAdjustBitmapSize(bmpWidth, bmpHeight,
				maxDpWidth, maxDpHeight);
		android.view.ViewGroup.LayoutParams layoutParams = imageView
				.getLayoutParams();
		layoutParams.width = retSize.x;
		layoutParams.height = retSize.y;
		imageView.setLayoutParams(layoutParams);
	}

	/**
	 * Fits the bitmap inside a dp box while keeping its aspect ratio, taking the smaller of the
	 * two scale factors, so small images are enlarged too. If dipToInt gives 360 px for a 180 dp
	 * box, a 400x200 bitmap gets rates 0.9 and 1.8, uses 0.9, and returns 360x180.
	 */
	public Point setImageViewAdjustBitmapSize(int bmpWidth, int bmpHeight,
                                int maxDpWidth, int maxDpHeight) {
        int maxWidth = Utils.dipToInt(context, maxDpWidth);
        int maxHeight = Utils.dipToInt(context, maxDpHeight);
        double rate0 = ((double)maxWidth / bmpWidth);
        double rate1 = ((double)maxHeight / bmpHeight);
        double rate = Math.min(rate0, rate1);
        Point retSize = new Point();
        retSize.x = (int)(((double)bmpWidth) * rate);
        retSize.y = (int)(((double)bmpHeight) * rate);
        return retSize;
    }



	/**
	 * Every row layout has a time header; fillHolderView reads timeList at the row's position, so
	 * timeList must have an entry for each row of listItems.
	 */
	private abstract class BaseViewHolder {
		public TextView chatting_time_tv;

		public BaseViewHolder(View convertView) {
			// 时间
			chatting_time_tv = (TextView) convertView
					.findViewById(R.id.chatting_time_tv);
		}

		public void fillHolderView(boolean isRight, int position,
				ChatItem itemData, ChatBubbleInfoBase bubbleInfo) {
			Long timeO = timeList.get(position);
			// A stored 0 means the row continues a group of messages less than two minutes apart,
			// so the header is hidden.
			if (timeO != null && timeO != 0) {
				chatting_time_tv.setVisibility(View.VISIBLE);
				chatting_time_tv.setText(Utils.getDateStringForChat(context,
						timeO));
			} else {
				chatting_time_tv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * System notifications show only the header and the message text; they get no avatar, bubble
	 * or click listeners.
	 */
	private class SystemNotificationViewHolder extends BaseViewHolder {
		public TextView chatting_noti;

		public SystemNotificationViewHolder(View convertView) {
			super(convertView);
			chatting_noti = (TextView) convertView
					.findViewById(R.id.chatting_noti);
		}

		@Override
		public void fillHolderView(boolean isRight, int position,
				ChatItem itemData, ChatBubbleInfoBase bubbleInfo) {
			super.fillHolderView(isRight, position, itemData, bubbleInfo);
			chatting_noti.setText(itemData.getMsgText());
		}
	}

	/**
	 * Listeners are attached once in the constructor. Each bind only re-tags the views with the
	 * current item, so the shared listeners always act on the row being shown.
	 */
	private abstract class ChatViewHolder extends BaseViewHolder {
		public ImageViewNext chatting_avatar_iv;
		public TextView chatting_user_tv;
		public View chat_item_background_ll;
		public ImageView checkSent;
		public ImageView checkBeenSentAck;
		public ImageView checkBeenRead;

		public ChatViewHolder(View convertView) {
			super(convertView);
			chatting_avatar_iv = (ImageViewNext) convertView
					.findViewById(R.id.chatting_avatar_iv);

			chatting_user_tv = (TextView) convertView
					.findViewById(R.id.chatting_user_tv);

			chat_item_background_ll = convertView
					.findViewById(R.id.chat_item_background_ll);

			chatting_avatar_iv.setOnClickListener(onAvartarClickListener);

			chat_item_background_ll.setOnClickListener(onBackgroundClick);
			chat_item_background_ll.setOnLongClickListener(itemLongClick);

			checkSent = (ImageView) convertView
					.findViewById(R.id.chat_my_status_check_sent);
			checkBeenSentAck = (ImageView) convertView
					.findViewById(R.id.chat_my_status_check_sent_ack);
			checkBeenRead = (ImageView) convertView
					.findViewById(R.id.chat_my_status_check_read);
		}

		@Override
		public void fillHolderView(boolean isRight, int position,
				ChatItem itemData, ChatBubbleInfoBase bubbleInfo) {
			super.fillHolderView(isRight, position, itemData, bubbleInfo);
			// 设置 背景 与点击动作
            chat_item_background_ll.setTag(itemData);

			// 头像
			ChatItem old = (ChatItem) chatting_avatar_iv.getTag();
			if (old == null || old.getOwner_uid() != itemData.getOwner_uid()) {
				chatting_avatar_iv.setImageResource(DefaultAvatarUtils
						.getDefaultDrawableId(itemData.getOwner_uid(), true));
			}
			chatting_avatar_iv.setTag(itemData);

			// 根据气泡 信息 提取 字体颜色
			ChatBubbleInfoBase.MsgInfoBase msgInfo = bubbleInfo
					.getMsgInfo(isRight);
			// Pictures use the image bubble background and other messages the ordinary one, both
			// taken from the bubble style for this side.
			if (itemData.getMsgType() == MsgType.Picture) {
				// imagemsg 的啊
				chat_item_background_ll.setBackgroundDrawable(
						msgInfo.getImageMsgBgDrawable());
			} else {
				chat_item_background_ll.setBackgroundDrawable(
						msgInfo.getMsgBgDrawable());
			}
			chat_item_background_ll.setVisibility(View.VISIBLE);

			// 设置头像
			String avatarUrl = itemData.getOwner_avatar_url();
			if (avatarUrl != null && !avatarUrl.equals("")) {
				// The value "digi_contact" selects a bundled icon instead of a URL; a null or
				// empty URL leaves the default avatar.
				if (avatarUrl.equals("digi_contact") ) {
					chatting_avatar_iv.setImageResource(R.drawable.ic_digi);
				} else {
					chatting_avatar_iv.loadFromDiskOrUrl(avatarUrl,null);
				}
			}

			// 设置名字
			if (null != chatting_user_tv)
				if (itemData.getChatType() == Type.Group
						|| itemData.getChatType() == Type.Discuss) {
 					if (itemData.getOwner_uid() == 1) {
 						chatting_user_tv.setVisibility(View.GONE);
 					} else if (LoginInfo.getSingleton().getId() == itemData.getOwner_uid()) {
	 					chatting_user_tv.setVisibility(View.GONE);
	 				} else {
						chatting_user_tv.setVisibility(View.VISIBLE);
						String name = itemData.getOwner_name();
						if (name == null) {
							name = "";
						}
						chatting_user_tv.setText(name);
					}
				} else {
					chatting_user_tv.setVisibility(View.GONE);
				}

			markChecks(itemData);
		}

		/**
		 * Only the user's own messages with a known session get checks. sentok and beenread hold
		 * when the server id is positive and no more than the highest id ConversationStatusManager
		 * has for this session. With a highest sent id of 50 and a highest read id of 40, id 45
		 * shows two checks and id 30 shows the read mark.
		 */
		private void markChecks(ChatItem itemData) {
            if (itemData.isMyMessage() && chat.mSessionInfo != null) {
                boolean sent = false;
                boolean sentok = false;
                boolean beenread = false;
                if (itemData.getSendState() == SendState.Sent) {
                    sent = true;
                }

                long maxBeenReadId = ConversationStatusManager.getSingleton()
                        .getMaxBeenReadId(chat.mSessionInfo.getServerId(),
                                ChatSessionInfoManager.clientType2ServerType(chat.mSessionInfo.getType()));
                long maxSentOkId = ConversationStatusManager.getSingleton()
                        .getMaxSentOkId(chat.mSessionInfo.getServerId(),
                                ChatSessionInfoManager.clientType2ServerType(chat.mSessionInfo.getType()));

                if (itemData.getServerMsgId() > 0 && itemData.getServerMsgId() <= maxSentOkId) {
                    sentok = true;
                }

                if (itemData.getServerMsgId() > 0 && itemData.getServerMsgId() <= maxBeenReadId) {
                    beenread = true;
                }

                String bubbleType = itemData.getBubbleType();
                // The green icon set is used for items that are not ChatImageItem and whose bubble
                // type is one of the nine names listed.
                applyConversationMark(sent, sentok, beenread,
                                      !(itemData instanceof ChatImageItem)
                                      && ("default".equals(bubbleType)
                                          || "lemon".equals(bubbleType)
                                          || "fish".equals(bubbleType)
                                          || "attitude".equals(bubbleType)
                                          || "bag".equals(bubbleType)
                                          || "bird".equals(bubbleType)
                                          || "pig".equals(bubbleType)
                                          || "newyear".equals(bubbleType)
                                          || "moonlight".equals(bubbleType)));
            }
		}

		/**
		 * All three marks are hidden first, so a recycled view never keeps an older state; read
		 * beats acknowledged, which beats sent. Only checkSent is null-checked, so the three views
		 * are expected to exist together.
		 */
		protected void applyConversationMark(boolean isSend, boolean isSendAck, boolean isRead, boolean isGreen) {
			if (checkSent != null) {
				checkSent.setVisibility(View.INVISIBLE);
				checkBeenSentAck.setVisibility(View.INVISIBLE);
				checkBeenRead.setVisibility(View.INVISIBLE);
				if (isRead) {
					checkBeenRead.setVisibility(View.VISIBLE);
				} else if (isSendAck) {
					checkSent.setVisibility(View.VISIBLE);
					checkBeenSentAck.setVisibility(View.VISIBLE);
				} else if (isSend) {
					checkSent.setVisibility(View.VISIBLE);
				}
				if (isGreen) {
					checkBeenRead.setImageResource(R.drawable.chat_ico_readed_green);
					checkBeenSentAck.setImageResource(R.drawable.chat_ico_halfcheck_green);
					checkSent.setImageResource(R.drawable.chat_ico_check_green);
				} else {
					checkBeenRead.setImageResource(R.drawable.chat_ico_readed);
					checkBeenSentAck.setImageResource(R.drawable.chat_ico_halfcheck);
					checkSent.setImageResource(R.drawable.chat_ico_check);
				}
			}
		}
	}

	/**
	 * Text rows, also used for the user's own File messages and received messages of unlisted
	 * types.
	 */
	private class TextHolder extends ChatViewHolder {
		public ChatFaceEditText chatting_content_text_iv;

		public TextHolder(View convertView) {
			super(convertView);
			chatting_content_text_iv = (ChatFaceEditText) convertView
					.findViewById(R.id.chatting_content_text);
			chatting_content_text_iv.setOnLongClickListener(itemLongClick);
		}

		@Override
		public void fillHolderView(boolean isRight, int position,
				ChatItem itemData, ChatBubbleInfoBase bubbleInfo) {
			super.fillHolderView(isRight, position, itemData, bubbleInfo);
			ChatBubbleInfoBase.MsgInfoBase msgInfo = bubbleInfo
					.getMsgInfo(isRight);

			// Space for the receipt marks is kept only on the right, where markChecks draws them.
			chatting_content_text_iv.setReserveSpaceForMark(isRight);
			chatting_content_text_iv.setTag(itemData);
			chatting_content_text_iv.setTextColor(bubbleInfo.getTextColor());
			chatting_content_text_iv.setShadowLayer(1, 0, 1,
					bubbleInfo.getTextShadowColor());
            if (itemData.isDel()) {
            	// A deleted message shows the placeholder text with a discard icon in place of its
            	// content.
            	String text = (String) chatting_content_text_iv.getContext().getText(R.string.this_message_has_been_deleted);

    			chatting_content_text_iv.setText(text);
    			chatting_content_text_iv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_discard,0,0,0);
    			chatting_content_text_iv.setCompoundDrawablePadding(0);
            } else {
            	// The icon and text are cleared first because a recycled view may come from a
            	// deleted row; addText then inserts the message content.
            	chatting_content_text_iv.setCompoundDrawablePadding(0);
    			chatting_content_text_iv.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
    			chatting_content_text_iv.setText("");
    			chatting_content_text_iv.addText(itemData.getMsgText());

            }

			// Runs after the text is set, so links are found in what is actually shown;
			// changeUrlSpan then rewrites the URL spans Linkify added.
			Linkify.addLinks(chatting_content_text_iv,Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
			MultiStyleText.changeUrlSpan(chatting_content_text_iv);
		}

	}

	/**
	 * Passes ImageViewNext load events on to the LoadBarImageView and the progress overlay, and
	 * records the result in the item's LoadState. Only manual downloads trigger a redraw, so the
	 * download prompt is shown or hidden once the result is known.
	 */
	private class MyImageCallback implements ImageLoadCompletionListener {
		private LoadBarImageView mLoadBarImageView;
		private View mProgressBg;
		private ProgressBar mProgressBar;
		private ChatImageItem mImageItem;
		private boolean mIsFromManualDownload;

		public MyImageCallback(LoadBarImageView imageView, View progressBg,
				ProgressBar progressBar, ChatImageItem item) {
			mLoadBarImageView = imageView;
			mProgressBg = progressBg;
			mProgressBar = progressBar;

			mImageItem = item;
		}

		public void setIsFromManualDownload(boolean isFromManualDownload) {
			mIsFromManualDownload = isFromManualDownload;
		}

		@Override
		public void onLoadStarted(ImageViewNext v, String source) {
			mLoadBarImageView.onStartLoad(source);
			mProgressBg.setVisibility(View.VISIBLE);
			mProgressBar.setProgress(0);
		}

		@Override
		public void onLoading(ImageViewNext v, String source, int readedLen,
				int totalLen) {
			if (mProgressBg.getVisibility() != View.VISIBLE) {
				mProgressBg.setVisibility(View.VISIBLE);
			}
			// Rounds to the nearest percent: 1 of 3 bytes gives 33.33 + 0.5, stored as 33.
			int nProcess = (int) ((float) readedLen / totalLen * 100 + 0.5);
			mProgressBar.setProgress(nProcess);
			mLoadBarImageView.onProcess(source, readedLen, totalLen);
		}

		@Override
		public void onLoadError(ImageViewNext v, String source,
				LoadError errorCode, Throwable e) {
			// Once marked LoadFailed, PictureHolder draws the failed state, and onImageClick
			// resets it to Unknow on the next tap.
			mImageItem.setLoadState(LoadState.LoadFailed);
			mLoadBarImageView.onEndLoadFailed(source);
			mProgressBg.setVisibility(View.INVISIBLE);

			if (mIsFromManualDownload) {
				notifyDataSetChanged();
			}
		}

		@Override
		public void onLoadCompleted(ImageViewNext v, String source) {
			mImageItem.setLoadState(LoadState.Loaded);
			mLoadBarImageView.onEndLoad(source);
			mProgressBg.setVisibility(View.INVISIBLE);

			if (mIsFromManualDownload) {
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Draws picture messages: an optional caption, then either an asset sticker, a manual-download
	 * image or an image that loads on its own, sized to a dp box.
	 */
	private class PictureHolder extends ChatViewHolder {
		public ChatFaceEditText chatting_content_text_iv;
		private LoadBarImageView chatting_content_image_iv;
		private ProgressBar progressBar;
		private View progressBg;

		public PictureHolder(View convertView) {
			super(convertView);

			chatting_content_text_iv = (ChatFaceEditText) convertView
					.findViewById(R.id.chatting_content_text);
			chatting_content_text_iv.setOnLongClickListener(itemLongClick);
			chatting_content_image_iv = (LoadBarImageView) convertView
					.findViewById(R.id.chatting_content_image);
			chatting_content_image_iv.setOnClickListener(onImageItemClick);
			chatting_content_image_iv.setOnLongClickListener(itemLongClick);
			progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBar5);
			progressBg = convertView.findViewById(R.id.photo_progress);
		}

		@Override
		public void fillHolderView(boolean isRight, int position,
				ChatItem itemData, ChatBubbleInfoBase bubbleInfo) {
			super.fillHolderView(isRight, position, itemData, bubbleInfo);

			ChatImageItem imageItem = (ChatImageItem) itemData;
			chatting_content_image_iv.setTag(imageItem);

			// The caption appears only when the message has text; otherwise it is cleared and
			// hidden.
			if (!TextUtils.isEmpty(itemData.getMsgText())) {
				chatting_content_text_iv.setVisibility(View.VISIBLE);
				chatting_content_text_iv.setTag(itemData);
				chatting_content_text_iv.setTextColor(bubbleInfo.getTextColor());
				chatting_content_text_iv.setShadowLayer(1, 0, 1,
						bubbleInfo.getTextShadowColor());

                if (itemData.isDel()) {
                    chatting_content_text_iv.setText(R.string.this_message_has_been_deleted);
                } else {
                    chatting_content_text_iv.setText("");
                    chatting_content_text_iv.addText(itemData.getMsgText());
                }

				Linkify.addLinks(chatting_content_text_iv,Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
				MultiStyleText.changeUrlSpan(chatting_content_text_iv);
			} else {
				chatting_content_text_iv.setText("");
				chatting_content_text_iv.setVisibility(View.GONE);
			}
			chatting_content_text_iv
					.setReserveSpaceForMark(false);
			String smallImageUrl = imageItem.getSmallShowUrl();
			// Hidden by default; only a manual-download item that is not yet loaded shows it again
			// below.
			chatting_content_image_iv.getDownloadView().setVisibility(
					View.INVISIBLE);

			// An asset sticker gets a transparent bubble and a fixed 170 dp box. It loads from
			// "<prefix>/<sticker>", where the prefix is the text before the first underscore, so
			// "cat_01" loads "cat/cat_01". A name with no underscore loads nothing.
			if (imageItem.getSticker() != null) {
				chat_item_background_ll.setBackgroundColor(0);
				Point size = setImageViewAdjustBitmapSize(170, 170, 170, 170);
				chatting_content_image_iv.setContentSize(size.x, size.y);
				chatting_content_image_iv.reset();
				MyImageCallback imageCallBack = new MyImageCallback(chatting_content_image_iv,
						progressBg, progressBar, imageItem);
				String sticker = imageItem.getSticker();
				int index = sticker.indexOf('_');
				if (index != -1) {
					String dir = sticker.substring(0, index);
					chatting_content_image_iv.getImageView()
							.loadFromAssets(dir + "/" + sticker, imageCallBack);
				}
			} else if (smallImageUrl != null) {
				String bigImageUrl = imageItem.getBigShowUrl();
				boolean isNeedManualDownload = imageItem
						.isNeedManualDownload();
				// A manual-download item shows the image from getFirstImageUrl() as its preview
				// instead of the small show URL.
				if (isNeedManualDownload) {
					smallImageUrl = imageItem.getFirstImageUrl();
				}
				chatting_content_image_iv.reset();

				if (imageItem.isSticker()) {
					chat_item_background_ll
							.setBackgroundColor(context
									.getResources()
									.getColor(R.color.transparent));
				}

				// With a known size the image fits a 180 dp box; without one the view falls back
				// to wrap_content.
				Point size = imageItem.getSmallImageSize();
				if (size != null) {
					Point viewSize = setImageViewAdjustBitmapSize(size.x, size.y, 180, 180);
					chatting_content_image_iv.setContentSize(viewSize.x, viewSize.y);
				} else {
					LogUtility.error("size is null");
					setImageViewWrapContent(chatting_content_image_iv.getImageView());
				}

				MyImageCallback imageCallBack = new MyImageCallback(chatting_content_image_iv,
						progressBg, progressBar, imageItem);
				if (isNeedManualDownload) {
					// While not yet loaded, the prompt shows the file size in MB to one decimal
					// place; 1,572,864 bytes shows as "[Gif] 1.5MB".
					if (imageItem.getLoadState() == LoadState.Unknow
							|| imageItem.getLoadState() == LoadState.LoadFailed
							|| imageItem.getLoadState() == ChatItem.LoadState.Loading) {
						chatting_content_image_iv.getDownloadView()
								.setVisibility(View.VISIBLE);
						int fileSize = imageItem.getFileSize();
						double mbNum = fileSize / (1024. * 1024);
						String sizeStr = String.format("%.1fMB", mbNum);
						chatting_content_image_iv.getFileInfoView().setText(
								"[Gif] " + sizeStr);
					}

                    // When Loading or Loaded, the preview loads without a callback and the big
                    // image loads with one marked as a manual download, so its completion redraws
                    // the list; otherwise only the preview loads.
                    if (imageItem.getLoadState() == ChatItem.LoadState.Loading
                        || imageItem.getLoadState() == ChatItem.LoadState.Loaded) {
						imageCallBack
								.setIsFromManualDownload(true);
						chatting_content_image_iv.getImageView()
								.loadFromDiskOrUrl(smallImageUrl, null);
						chatting_content_image_iv.getImageView()
								.loadFromDiskOrUrl(bigImageUrl, imageCallBack);
					} else {
						chatting_content_image_iv.getImageView()
								.loadFromDiskOrUrl(smallImageUrl, null);
					}
				} else {
					// Automatic images: Loaded loads again through the view's loader with the
					// overlay hidden, LoadFailed only draws the failed bar, and any other state
					// starts a load. The callback later sets Loaded or LoadFailed.
					LoadState state = imageItem.getLoadState();
					if (state == LoadState.Loaded) {
						progressBg.setVisibility(View.INVISIBLE);
						chatting_content_image_iv.getImageView()
								.loadChatImage(smallImageUrl, bigImageUrl,
										imageCallBack);
					} else if (state == LoadState.LoadFailed) {
						chatting_content_image_iv.onEndLoadFailed(bigImageUrl);
						progressBg.setVisibility(View.INVISIBLE);
					} else {
						// 调用图片loadfrom
						imageItem.setLoadState(LoadState.Loading);
						progressBg.setVisibility(View.VISIBLE);
						// When the small and big URLs are the same, one load is enough.
						if (smallImageUrl.equals(bigImageUrl)) {
							chatting_content_image_iv.getImageView()
									.loadFromDiskOrUrl(bigImageUrl,
											imageCallBack);
						} else {
							chatting_content_image_iv.getImageView()
									.loadChatImage(smallImageUrl, bigImageUrl,
											imageCallBack);
							chatting_content_image_iv.onStartLoad(bigImageUrl);
						}
					}
				}
			}
		}
	}

	/**
	 * Draws voice messages: a play icon sized to the layout's height, a length label, a bubble
	 * whose width grows with the clip's length, and an unplayed dot on received clips.
	 */
	private class VoiceHolder extends ChatViewHolder {

		public ImageView chatting_voice_play_anim_iv;
		public ImageView chatting_state_iv;
		public TextView voice_length_text;
		public View chatting_content_voice;

		public VoiceHolder(View convertView) {
			super(convertView);
			chatting_voice_play_anim_iv = (ImageView) convertView
					.findViewById(R.id.img_anim_playvoice);
			chatting_state_iv = (ImageView) convertView
					.findViewById(R.id.chatting_state_iv);
			voice_length_text = (TextView) convertView
					.findViewById(R.id.voice_lenght_text);
			chatting_content_voice = convertView
					.findViewById(R.id.chat_content_voice);
		}

		@Override
		public void fillHolderView(boolean isRight, int position,
				ChatItem itemData, ChatBubbleInfoBase bubbleInfo) {
			super.fillHolderView(isRight, position, itemData, bubbleInfo);
			ChatBubbleInfoBase.MsgInfoBase msgInfo = bubbleInfo
					.getMsgInfo(isRight);
			// The static icon is set first, so a recycled row that was animating stops showing the
			// animation unless it is still the playing item.
			chatting_voice_play_anim_iv.setImageDrawable(msgInfo
					.getVoiceDrawable());

			ChatVoiceItem voiceItem = (ChatVoiceItem) itemData;
			// 设置动画
			if (itemData.equal(mPlayingVoiceItem)) {
				// The drawable is cast to AnimationDrawable and started only if it is not already
				// running, so redraws during playback do not restart it.
				chatting_voice_play_anim_iv.setImageDrawable(msgInfo.getVocieAnimDrawable());
				Drawable drawable = chatting_voice_play_anim_iv.getDrawable();
				AnimationDrawable animationDrawable = (AnimationDrawable)drawable;
				if (!animationDrawable.isRunning())
				    animationDrawable.start();
			}

			// Width is scaled to the layout's fixed height, keeping the drawable's aspect ratio: a
			// 30x40 drawable in a 20 px high slot gives rate 0.5 and a width of 15.
			Drawable drawable = chatting_voice_play_anim_iv.getDrawable();
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();

			FrameLayout.LayoutParams imageViewLayoutParams = (FrameLayout.LayoutParams)chatting_voice_play_anim_iv.getLayoutParams();
			int layoutHeight = imageViewLayoutParams.height;
			double rate = (double)layoutHeight / height;
			int layoutWidth = (int)(((double)width) * rate + 0.5);
			imageViewLayoutParams.width = layoutWidth;
			chatting_voice_play_anim_iv.setLayoutParams(imageViewLayoutParams);

            // Under a minute shows seconds only, so 45 shows as 45"; 75 shows as 1'15".
            int minute = voiceItem.getVoice_length() / 60;
            if (minute <= 0) {
                voice_length_text.setText(voiceItem.getVoice_length() + "\"");
            } else {
                int second = voiceItem.getVoice_length() % 60;
                voice_length_text.setText(
                        minute + "'" + second + "\"");
            }

            // Bubble width is the icon width plus its margins plus 5 dp per second, capped at 160
            // dp. At 2 px per dp, an 8 s clip with a 30 px icon and 10 px of margins gives 30 + 10
            // + 80 = 120 px, under the 320 px cap.
            int maxLen = Utils.dipToInt(context, 160);
            int voiceLen = voiceItem.getVoice_length();
            int step = Utils.dipToInt(context, 5);
            int percentWidth = voiceLen * step;
            if(percentWidth < 0)
                percentWidth = 0;
            voiceLen = imageViewLayoutParams.width + imageViewLayoutParams.leftMargin + imageViewLayoutParams.rightMargin + percentWidth;
            if (voiceLen > maxLen) {
                voiceLen = maxLen;
            }
            ViewGroup.LayoutParams param = chatting_content_voice
                    .getLayoutParams();
            param.width = voiceLen;
            chatting_content_voice.setLayoutParams(param);

			String voiceFn = voiceItem.getLocal_voice_file();
			if (voiceFn == null) {
				voiceFn = voiceItem.getLocal_voice_file();
			    if (voiceFn == null)
				    voiceFn = voiceItem.getVoice_url();
			}

            // Only received clips show the unplayed dot; it is hidden once getIs_voice_played() is
            // true.
            if (!isRight) {
                if (!voiceItem.getIs_voice_played()) {
                    chatting_state_iv.setVisibility(View.VISIBLE);
                } else {
                    chatting_state_iv.setVisibility(View.GONE);
                }
            }
		}

	}

	/**
	 * Draws audio and video call records. A call with a positive talk time shows its duration, so
	 * 125 s shows as "2:05". Otherwise the user's own calls map talk time 0 to ended, -1 to busy,
	 * -2 to cancelled and anything else to no answer; received calls always show missed.
	 */
	private class CallHolder extends ChatViewHolder {
		public ImageView call_image;
		public TextView call_text;

		public CallHolder(View convertView) {
			super(convertView);
			call_image = (ImageView) convertView.findViewById(R.id.call_image);
			call_text = (TextView) convertView.findViewById(R.id.call_text);
		}

		@Override
		public void fillHolderView(boolean isRight, int position,
				ChatItem itemData, ChatBubbleInfoBase bubbleInfo) {
			super.fillHolderView(isRight, position, itemData, bubbleInfo);
			call_text.setTextColor(bubbleInfo.getTextColor());
			call_text.setShadowLayer(1, 0, 1,bubbleInfo.getTextShadowColor());
			ChatCallItem callItem = (ChatCallItem) itemData;
			int talkTime = callItem.getTalkTime();
			if (callItem.getTalkTime() > 0) {
				// 接通
				if (callItem.getMsgType() == MsgType.Audio) {
					call_image.setImageResource(R.drawable.call_ico_bacall);
				} else if (callItem.getMsgType() == MsgType.Video) {
					call_image.setImageResource(R.drawable.call_ico_bacall_video);
				}
				int minutes = callItem.getTalkTime() / 60;
				int seconds = callItem.getTalkTime() % 60;

				final String timeStr = String.format("%d:%02d", minutes,
						seconds);
				call_text.setText(timeStr);
			} else {
				// 未接通
				if (callItem.getMsgType() == MsgType.Audio) {
					call_image.setImageResource(R.drawable.call_ico_bunlink);
				} else if (callItem.getMsgType() == MsgType.Video) {
					call_image.setImageResource(R.drawable.call_ico_bunlink_video);
				}

				if (itemData.isMyMessage()) {
					if (talkTime == 0)
						call_text.setText(R.string.call_ended);
					else if (talkTime == -1)
						call_text.setText(R.string.busy_now);
					else if (talkTime == -2)
						call_text.setText(R.string.cancelled);
					else
						call_text.setText(R.string.no_answer);
				} else {
						call_text.setText(R.string.missed);
				}
			}
		}
	}

	/**
	 * Rows for ChatRecordItem use the right-hand recording layout and only the common
	 * ChatViewHolder binding, with no content of their own.
	 */
	private class RecordHolder extends ChatViewHolder {

		public RecordHolder(View convertView) {
			super(convertView);
		}

		@Override
		public void fillHolderView(boolean isRight, int position,
				ChatItem itemData, ChatBubbleInfoBase bubbleInfo) {
			super.fillHolderView(isRight, position, itemData, bubbleInfo);
		}

	}

	public ChatItem getPlayingVoiceItem() {
		return mPlayingVoiceItem;
	}

	/**
	 * Only stores the item and does not redraw; the own-voice callback above calls
	 * notifyDataSetChanged right after setting it.
	 */
	public void setPlayingVoiceItem(ChatItem mPlayingVoiceItem) {
		this.mPlayingVoiceItem = mPlayingVoiceItem;
	}

}
