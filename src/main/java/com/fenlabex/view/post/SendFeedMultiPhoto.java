/*
 * Runs the screen for composing a feed post with one or more photos, an optional voice clip, text
 * with emoji, #tags and @mentions, an audience choice, a comment switch, an optional city and
 * optional Facebook and Twitter sharing. onCreate reads the saved per-user choices in initConfig,
 * then initGUI reads the intent and wires every view. The send menu starts a chain that checks the
 * Facebook token, then the Twitter token, then calls sendNewPost. A missing token opens a login,
 * and isSendNewPost tells the login callbacks to resume that chain. postFeedNew then adds a
 * placeholder post to the shared SocialManager list, uploads the fields and bytes through
 * NetworkEngine, and updates the notification and the cached feed when the reply arrives.
 */
package com.fenlabex.view.post;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.EmoticonBean;
import com.fenlabex.baseinfo.FacebookInfo;
import com.fenlabex.baseinfo.FeedNotiInfo;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.FriendInfoManager.DataList;
import com.fenlabex.baseinfo.FriendInfoManager.ItemType;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.NotificationInfoManager;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.constant.Constant;
import com.fenlabex.data.db.SharedPreferencesManager;
import com.fenlabex.location.LocationFromHttp;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.GridViewEx;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.EmoticonManager;
import com.fenlabex.utils.HttpConnectionCallback;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.MultiStyleText;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.IMenuDialogSelectedCallBack;
import com.fenlabex.view.R;
import com.fenlabex.view.TwitterLogin;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.fenlabex.view.modules.FaceEditText;
import com.fenlabex.view.modules.ResizeLayout;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.zalvano.spycamera.SpyCamActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.frakbot.imageviewex.ImageViewNext;

public class SendFeedMultiPhoto extends DigiBaseActivity implements HttpConnectionCallback {

	public static final int LOCATIONRESULT = 4;
	public static final int SELECT_PHOTO = 10;
	public static final int TAKE_PHOTO = 11;

	private ResizeLayout send_new_feed_root;
	private FaceEditText feedText;
	private Button insertFaceBtn;
	private GridView facePanel;
	private List<EmoticonBean> list;
	private GridViewEx photoGridView;
	private ToggleButton enable_comment;
	/**
	 * Kept as the text "1" or "0" because that exact string is both saved in preferences and sent
	 * as the enable_comment field.
	 */
	private String isEnableComment = "1";
	/**
	 * Reverse emoticon lookup from drawable resource id to emoticon name, filled in initGUI by
	 * inverting EmoticonManager's name-to-id map.
	 */
	private Hashtable<Integer, String> bqCache = new Hashtable<Integer, String>();
	private SendFeedPhotosAdapter photosAdater;
	private TagsAdapter tags_adapter;

	private Facebook facebook = null;
	private String fb_token = null;
	private String tw_token = null;
	private String tw_secret = null;
	/**
	 * Byte length of the compressed JPEG in streamByte; 0 means no picture. It is sent as
	 * has_picture and also marks where the voice bytes start in the upload payload.
	 */
	private int picLen = 0;
	/**
	 * Voice duration from the intent; 0 means no voice clip, and postFeedNew resets it to 0 when
	 * the voice file cannot be used.
	 */
	private int voiceLength = 0;
	private String szBitmapType = "jpg";
	/**
	 * First entry of allPath. Only this path is compressed and uploaded by postFeedNew; allPath as
	 * a whole feeds the thumbnail grid.
	 */
	private String pathPhoto = null;
	private String[] allPath = null;
	private String pathVoice = null;

	/**
	 * Negative values are preset audiences (-1 public, -2 friends, -3 only me, -4 fans, as mapped
	 * in unCheckPrivacyIcon). Positive values are treated as a group id and sent as gid. The
	 * default is -2.
	 */
	private int privacy_value = -2;

	private LinearLayout btn_selected_linear;
	private ImageView btn_selected_icon_default;
	private ImageView btn_selected_icon_arrow;
	private ImageView btn_selected_icon_group;
	private TextView label_limit_text;
	/**
	 * Users picked from the @ suggestion list. Backspace uses it to delete a whole mention, and
	 * postFeedNew rewrites each one as @[id:name] before sending.
	 */
	private ArrayList<UserBean> atListSelection = new ArrayList<UserBean>();

	private ListView list_tags;

	private Button btn_shareto_fb;
	private Button btn_shareto_tw;
	private Button btn_feed_tag;


	private String latitude = null;
	private String longitude = null;
	private String location = null;

	private String city_name = null;
	private String region_code = null;
	private String region_name = null;
	private String country_code = null;
	private FastJSONObject cityInfo = null;

	private LinearLayout city_none_layout;
	private ProgressBar city_loading;
	private TextView city_none;
	private TextView city_result;
	/**
	 * City state: 0 none chosen, 1 lookup running, 2 result shown. Only state 2 attaches location
	 * fields to the post.
	 */
	private int mCityStatus = 0;

	/**
	 * True while the emoji panel, not the keyboard, should occupy the bottom area. InputHandler
	 * reads it when the keyboard closes.
	 */
	private boolean isExpandGridView;
	/**
	 * Starts empty so the payload has zero picture bytes when no photo is loaded.
	 */
	private byte[] streamByte = new byte[0];
	private int activityType = 3;
	/**
	 * MSG_DELETE_NOTI below has the same value 2 as MSG_KEYBOARD_HIDE, but the two are sent to
	 * different handlers, so they never meet.
	 */
	private static final int MSG_KEYBOARD_SHOW = 1;
	private static final int MSG_KEYBOARD_HIDE = 2;
	private final int MSG_DELETE_NOTI = 2;
	private boolean isSendNewPost = false;
	/**
	 * Removes the "sending" notification. postFeedNew.onPostExecute posts MSG_DELETE_NOTI here 3
	 * seconds after the result is shown.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DELETE_NOTI:
				NotificationInfoManager.getSingleton().deleteSendFeedNoti();
				break;
			}
		}

	};

	/**
	 * Shared by the four audience rows. Each row's view tag holds its privacy value as text,
	 * parsed here.
	 */
	private View.OnClickListener clickListener_PrivacyDefault = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int value = Integer.parseInt(view.getTag().toString());
			// Tapping the row already selected does nothing. The old check mark is hidden before
			// privacy_value changes because unCheckPrivacyIcon finds the row from the current
			// value.
			if (privacy_value != value) {
				unCheckPrivacyIcon();
				privacy_value = value;
				view.findViewById(R.id.icon_select).setVisibility(View.VISIBLE);
				setSelectedIconAndText(null);
				
				// Saved under "<user id>:privacy_value" so the next compose screen starts with
				// this audience; initConfig reads the key back.
				SharedPreferencesManager.saveStringInfo(getApplicationContext(), 
						LoginInfo.getSingleton().getId() + ":privacy_value", 
						"" + privacy_value);

			}
		}
	};

	private ScrollView layout_limit = null;
	/**
	 * Derived from layout resizes in the ResizeLayout listener, not queried from the input method.
	 */
	private boolean isKeyboardShow = false;
	/**
	 * Height of the root layout with no keyboard; 0 until the first usable resize is measured.
	 */
	private int orgLayoutHeight = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initConfig must run before initGUI, which reads privacy_value, isEnableComment and the
		// emoji list when it builds the views.
		super.onCreate(savedInstanceState);
		initConfig();
		initNav();
		initGUI();
	}

	private void initConfig() {
		String privacy_str = SharedPreferencesManager.getStringInfo(getApplicationContext(), 
				LoginInfo.getSingleton().getId() + ":privacy_value");	
		// Only the four preset values are restored. Null or any other text, such as "5", falls
		// back to -2.
		privacy_value = (privacy_str != null 
				&& (privacy_str.equals("-1") || privacy_str.equals("-2")
				|| privacy_str.equals("-3") || privacy_str.equals("-4")))
				? Integer.parseInt(privacy_str) : -2;

		String comment_enable = SharedPreferencesManager.getStringInfo(
				getApplicationContext(), 
				LoginInfo.getSingleton().getId() + ":enable_comment");
		// Comments stay enabled unless the saved value is exactly "0".
		isEnableComment = (comment_enable != null && comment_enable.equals("0")) ? "0" : "1";

		// Emoji list used by the face panel's click handler. AppsAdapter loads its own list with
		// the same arguments, so positions line up.
		list = EmoticonManager.getInstace().getStickerList(this,
				Constant.EmocType.Emoji, "emoji");
	}

	private void initNav() {
		getSupportActionBar().setTitle(R.string.share);
	}

	@Override
	protected int getContentViewLayout() {
		return R.layout.send_new_feed_multi_photo;
	}

	/**
	 * Facebook step of the send chain. A token from memory or FacebookInfo moves on to the Twitter
	 * check or straight to sending. Without a token, a dialog asks the user. Cancel turns Facebook
	 * sharing off and continues the chain without it. Connect calls loginFacebook, whose
	 * onComplete resumes the chain because isSendNewPost is already true.
	 */
	private void checkFacebookTokenValid() {
		if (fb_token == null || fb_token.equals("")) {
			fb_token = FacebookInfo.getSingleton().getAccessToken(
					getApplicationContext());
		}
		if (fb_token == null || fb_token.equals("")) {
			DialogBuilder.alert(SendFeedMultiPhoto.this,
					R.string.share_fb_login_txt, R.string.facebook,
					R.string.common_cancel, R.string.connect_btn_text,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							btn_shareto_fb
									.setBackgroundResource(R.drawable.share_fb_normal);
							getApp().saveSendPostShareToFB(false);
							fb_token = null;
							boolean isShareTW = getApp().getSendPostShareToTW();
							if (isShareTW) {
								checkTwitterTokenValid();
							} else {
								sendNewPost();
							}

						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							loginFacebook();
						}
					});
		} else {
			boolean isShareTW = getApp().getSendPostShareToTW();
			if (isShareTW) {
				checkTwitterTokenValid();
			} else {
				sendNewPost();
			}
		}
	}

	/**
	 * Twitter step of the send chain, using the stored session map. Cancel turns Twitter sharing
	 * off and sends anyway. Connect opens TwitterLogin with request code 2013, and
	 * onActivityResult sends once a token arrives while isSendNewPost is set.
	 */
	private void checkTwitterTokenValid() {
		if (tw_token == null || tw_token.equals("")) {
			Map<String, String> map = TwitterLogin.readSessionInfo(getApplicationContext());
			if(map != null){
				tw_token = map.get("oauth_token");
				tw_secret = map.get("oauth_token_secret");
			}
		}
		if (tw_token == null || tw_token.equals("")) {
			DialogBuilder.alert(SendFeedMultiPhoto.this,
					R.string.share_twitter_login_txt, R.string.twitter,
					R.string.common_cancel, R.string.connect_btn_text,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							btn_shareto_tw
									.setBackgroundResource(R.drawable.share_tt_normal);
							getApp().saveSendPostShareToTW(false);
							tw_token = null;
							tw_secret = null;
							
							sendNewPost();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {								
								Intent twitterIntent = new Intent(SendFeedMultiPhoto.this, TwitterLogin.class);								
								startActivityForResult(twitterIntent, 2013);	
						}	
					});
		}else{
			sendNewPost();
		}
	}





	/**
	 * Drops the image cache entry for the photo path and runs postFeedNew on the calling thread.
	 * The network result then reaches postFeedNew.onPostExecute through the response handler. The
	 * activity finishes right away, so progress is shown only through the notification. If
	 * anything throws, isSendNewPost is cleared so later login callbacks do not send.
	 */
	private void sendNewPost() {
		try {
			AsyncImageLoader.getSingleton().removeImageCache(pathPhoto);
			postFeedNew post = new postFeedNew();
			post.execute("");
			finish();
		} catch (Exception ex) {
			Log.e("sendNewPost error", ex.getMessage());
			isSendNewPost = false;
		}
	}

	private void getIntentParams() {
		Intent intent = getIntent();
		// A single "pathPhoto" extra takes priority. Otherwise the "all_path" array is used and
		// its first element becomes pathPhoto. With neither extra, both stay null and the post has
		// no photo.
		pathPhoto = intent.getStringExtra("pathPhoto");
		if (pathPhoto != null) {
			allPath = new String[1];
			allPath[0] = pathPhoto;
			// Needs photosAdater, which is why initGUI creates the adapter before calling
			// getIntentParams.
			loadSmallPhotoToPhotoImage();
		} else {
			allPath = intent.getStringArrayExtra("all_path");
			if (allPath != null) {
				pathPhoto = allPath[0];
				loadSmallPhotoToPhotoImage();
			}
		}

		pathVoice = intent.getStringExtra("pathVoice");
		voiceLength = intent.getIntExtra("voiceLength", 0);
	}

	private void initFeedTextEvent() {
		feedText.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				// On backspace, the text between the last '@' and the cursor is checked against
				// picked mentions, but only when that '@' comes after the last '#'.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_DEL) {
						int cursorEnd = feedText.getSelectionEnd();
						String str = feedText.getText().toString();
						String strHead2Cursor = str.substring(0, cursorEnd);
						int index_well = strHead2Cursor.lastIndexOf('#');
						int index_at = strHead2Cursor.lastIndexOf('@');
						// lastIndexOf gives -1 when a marker is absent, so a text with no '@'
						// never enters this branch.
						if (index_at > index_well) {
							String str2end = strHead2Cursor.substring(index_at + 1);
							// deleting into a selected @mention removes the whole name
							if (shouldDelete(str2end)) {
								Editable editFeed = feedText.getText();
								// Deletes the name after the '@'. Example: "hi @Ann" with the
								// cursor at the end removes "Ann". The listener returns false, so
								// the editor's own backspace still runs afterwards and removes the
								// '@'.
								editFeed.delete(strHead2Cursor.length()
										- str2end.length(), cursorEnd);
							}
						}
					}
				}
				return false;
			}

			// Searches picked users from newest to oldest with an exact, case-sensitive display
			// name match. It removes the match so the deleted mention is not converted when
			// sending.
			private boolean shouldDelete(String str2end) {
				int i = atListSelection.size() - 1;
				for (; i >= 0; i--) {
					UserBean fb = atListSelection.get(i);
					if (fb.getDisplayName().equals(str2end)) {
						atListSelection.remove(i);
						return true;
					}
				}
				return false;
			}
		});

		feedText.addTextChangedListener(new TextWatcher() {
			// Last text seen, so repeated afterTextChanged calls with unchanged text do not
			// rebuild the suggestion list.
			private String lastStr = null;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Fills SocialManager.tagsAdapterSrc, which is the list TagsAdapter reads, with known
			// tags that start with the text after the last '#', ignoring case. Example: "#Sun"
			// with tags sunday, sun and moon keeps sunday and sun.
			private void dealWell(int index_well, String strHead2Cursor) {
				tags_adapter.setDisplayType2Tag();
				SocialManager dataEngineInstance = SocialManager.getInstance();
				ArrayList<String> tagslist = dataEngineInstance.tagsList;
				if (tagslist == null || tagslist.size() == 0) {
					if (list_tags.getVisibility() == View.VISIBLE) {
						list_tags.setVisibility(View.GONE);
					}
				} else {
					String str2end = strHead2Cursor.substring(index_well + 1).toLowerCase(Locale.ENGLISH);
					int str2endLength = str2end.length();
					int count = tagslist.size();

					ArrayList<String> tagsAdapterSrc = dataEngineInstance.tagsAdapterSrc;
					tagsAdapterSrc.clear();

					// A bare '#' with nothing typed after it shows every known tag.
					boolean allMatch = str2end.equals("");
					if (allMatch) {
						tagsAdapterSrc.addAll(tagslist);
					} else {
						for (int i = 0; i < count; i++) {
							String temp = tagslist.get(i);
							// Tags shorter than the typed text cannot match, and the length check
							// keeps substring in range.
							if (temp.length() >= str2endLength) {
								String tempHeadStr = temp.substring(0, str2endLength)
										.toLowerCase(Locale.ENGLISH);
								if (str2end.equals(tempHeadStr)) {
									tagsAdapterSrc.add(temp);
								}
							}
						}
					}

					if (tagsAdapterSrc.size() == 0) {
						list_tags.setVisibility(View.GONE);
					} else {
						tags_adapter.notifyDataSetChanged();
						list_tags.setVisibility(View.VISIBLE);
					}
				}
			}

			// Fills SocialManager.atAdapterSrc with friends whose id as text, or lowercased
			// display name, contains the typed text anywhere. Example: "@12" matches a friend with
			// id 4123.
			private void dealAt(int index_at, String strHead2Cursor) {
				tags_adapter.setDisplayType2At();
				DataList friendList = FriendInfoManager.getSingleton()
						.getDataList();
				if (friendList == null || friendList.size() == 0) {
					if (list_tags.getVisibility() == View.VISIBLE) {
						list_tags.setVisibility(View.GONE);
					}
				} else {
					SocialManager dataEngineInstance = SocialManager
							.getInstance();
					String str2end = strHead2Cursor.substring(index_at + 1)
							.toLowerCase(Locale.ENGLISH);
					int count = friendList.size();

					ArrayList<UserBean> atAdapterSrc = dataEngineInstance.atAdapterSrc;
					atAdapterSrc.clear();

					boolean allMatch = str2end.equals("");
					if (allMatch) {
						for (ItemType item : friendList) {
							atAdapterSrc.add(item.getUser());
						}
					} else {
						for (int i = 0; i < count; i++) {
							UserBean fb = friendList.get(i).getUser();
							if (isAt(fb, str2end)) {
								atAdapterSrc.add(fb);
							}
						}
					}
					
					if (atAdapterSrc.size() == 0) {
						list_tags.setVisibility(View.GONE);
					} else {
						tags_adapter.notifyDataSetChanged();
						list_tags.setVisibility(View.VISIBLE);
					}
				}
			}
			
			private boolean isAt(UserBean fb, String str2end) {
				String digiId = fb.getId() + "";
				String realName = fb.getDisplayName().toLowerCase(Locale.ENGLISH);

				if (digiId.indexOf(str2end) >= 0
						|| realName.indexOf(str2end) >= 0) {
					return true;
				}
				return false;
			}

			// Reacts to every edit by deciding whether to show tag suggestions, mention
			// suggestions or none, based on the text up to the cursor.
			@Override
			public void afterTextChanged(Editable s) {
				String str = feedText.getText().toString();
				if (str.equals(lastStr)) {
					return;
				}
				lastStr = str;
				if (str.equals("")) {
					if (list_tags.getVisibility() == View.VISIBLE) {
						list_tags.setVisibility(View.GONE);
					}
				} else {
					// Uses the selection start, so only text before the cursor counts when finding
					// the active marker.
					int cursorStart = feedText.getSelectionStart();
					String strHead2Cursor = str.substring(0, cursorStart);
					int index_well = strHead2Cursor.lastIndexOf('#');
					int index_at = strHead2Cursor.lastIndexOf('@');

					// the later of '#' and '@' before the cursor decides which suggestions to show
					if (index_well >= 0 && index_at >= 0) {
						if (index_well > index_at) {
							dealWell(index_well, strHead2Cursor);
						} else {
							dealAt(index_at, strHead2Cursor);
						}
					} else if (index_well >= 0) {
						dealWell(index_well, strHead2Cursor);
					} else if (index_at >= 0) {
						dealAt(index_at, strHead2Cursor);
					} else {
						if (list_tags.getVisibility() == View.VISIBLE) {
							list_tags.setVisibility(View.GONE);
						}
					}
				}
			}
		});
	}

	public void setAllPath(String[] allpath) {
		// Replaces the array only. The grid and pathPhoto are not refreshed here.
		allPath = allpath;
	}

	private void initGUI() {
		send_new_feed_root = (ResizeLayout) findViewById(R.id.send_new_feed_root);
		feedText = (FaceEditText) findViewById(R.id.status_text);
		insertFaceBtn = (Button) findViewById(R.id.btn_insert_face);
		facePanel = (GridView) findViewById(R.id.faces_panel);
		photoGridView = (GridViewEx) findViewById(R.id.gridView);
		photoGridView.setStretchMode(GridView.NO_STRETCH);


		// allPath is still null at this point. getIntentParams runs further down and hands the
		// real paths to the adapter through setUrlList.
		photosAdater = new SendFeedPhotosAdapter(this, allPath);

		photoGridView.setAdapter(photosAdater);
		photoGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int pos, long id) {
				LogUtility.trace("item click:pos:" + pos + ",id:" + id + ",v:"
						+ view.getId());

			}
		});

		layout_limit = (ScrollView) findViewById(R.id.layout_limit);
				
		LayoutParams params = facePanel.getLayoutParams();
		// Fixed emoji panel height of 260dp, converted to pixels for this screen.
		params.height = Utils.dipToInt(this, 260);
		facePanel.setLayoutParams(params);
		
		list_tags = (ListView) findViewById(R.id.list_tags);
		enable_comment = (ToggleButton) findViewById(R.id.enable_comment);
		btn_selected_linear = (LinearLayout) findViewById(R.id.btn_selected_linear);
		btn_selected_icon_default = (ImageView) findViewById(R.id.btn_selected_icon_default);
		btn_selected_icon_arrow = (ImageView) findViewById(R.id.btn_selected_icon_arrow);
		btn_selected_icon_group = (ImageView) findViewById(R.id.btn_selected_icon_group);
		btn_shareto_fb = (Button) findViewById(R.id.btn_shareto_fb);
		btn_shareto_tw = (Button) findViewById(R.id.btn_shareto_tw);

		btn_feed_tag = (Button) findViewById(R.id.btn_feed_tag);
		btn_feed_tag.setTextSize(11);
		label_limit_text = (TextView) findViewById(R.id.label_limit_text);
		city_none_layout = (LinearLayout) findViewById(R.id.city_none_layout);
		city_loading = (ProgressBar) findViewById(R.id.city_loading);
		city_none = (TextView) findViewById(R.id.city_none);
		city_none.setTextSize(11);
		city_result = (TextView) findViewById(R.id.city_result);
		city_result.setTextSize(11);

		list_tags.setScrollingCacheEnabled(false);

		getIntentParams();
		initFeedTextEvent();


		// Inserts '#' at the cursor, adding a leading space unless the cursor is at the start or
		// after a space. Example: "hello|" becomes "hello #". The text watcher then sees a fresh
		// '#' and shows every tag.
		btn_feed_tag.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Editable editFeed = feedText.getText();
				int cursorStart = feedText.getSelectionStart();
				if (cursorStart == 0) {
					editFeed.insert(cursorStart, "#");
				} else {
					if (editFeed.charAt(cursorStart - 1) == ' ') {
						editFeed.insert(cursorStart, "#");
					} else {
						editFeed.insert(cursorStart, " #");
					}
				}

				// toggleSoftInput flips the keyboard state, so it is called only when the keyboard
				// is believed hidden.
				if (!isKeyboardShow) {
					InputMethodManager imm = (InputMethodManager) 
							getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, 
							InputMethodManager.HIDE_NOT_ALWAYS);
					insertFaceBtn.setBackgroundResource(R.drawable.c_face);
				}
				feedText.requestFocus();
			}
		});

		Iterator<String> perpertyKeys = EmoticonManager.getInstace()
				.getDigiBqMap().keySet().iterator();
		// Inverts EmoticonManager's name-to-resource map into bqCache.
		while (perpertyKeys.hasNext()) {
			String key = perpertyKeys.next();
			int value = EmoticonManager.getInstace().getDigiBqMap().get(key);
			bqCache.put(value, key);
		}

		facePanel.setAdapter(new AppsAdapter());
		facePanel.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Appends the tapped emoji's name to the text. FaceEditText is expected to render
				// that name as the emoji.
				EmoticonBean bean = list.get(position);
				feedText.addText(bean.getName());
			}
		});

		// Button backgrounds mirror the saved app-wide sharing flags from the start.
		if (getApp().getSendPostShareToFB()) {
			btn_shareto_fb.setBackgroundResource(R.drawable.share_fb_pressed);
		} else {
			btn_shareto_fb.setBackgroundResource(R.drawable.share_fb_normal);
		}

		if(getApp().getSendPostShareToTW()){
			btn_shareto_tw.setBackgroundResource(R.drawable.share_tt_pressed);
		}else{
			btn_shareto_tw.setBackgroundResource(R.drawable.share_tt_normal);
		}
			
		btn_shareto_fb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The saved share setting tells whether sharing is on, so a tap turns it off and
				// drops the token. Otherwise the stored token is tried before asking to log in.
				if (getApp().getSendPostShareToFB()) {
					btn_shareto_fb.setBackgroundResource(R.drawable.share_fb_normal);
					getApp().saveSendPostShareToFB(false);
					fb_token = null;
				} else {
					fb_token = FacebookInfo.getSingleton().getAccessToken(getApplicationContext());
					if (fb_token == null || fb_token.equals("")) {
						// With no stored token, Cancel leaves sharing off. Connect logs in, and
						// loginFacebook's onComplete turns sharing on; it sends a post only if a
						// send is already pending.
						DialogBuilder.alert(SendFeedMultiPhoto.this, R.string.share_fb_login_txt,
								R.string.facebook, R.string.common_cancel,
								R.string.connect_btn_text, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {

									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										loginFacebook();
									}
								});
					} else {
						btn_shareto_fb.setBackgroundResource(R.drawable.share_fb_pressed);
						getApp().saveSendPostShareToFB(true);
					}
				}
			}
		});

		btn_shareto_tw.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(getApp().getSendPostShareToTW()){
					btn_shareto_tw.setBackgroundResource(R.drawable.share_tt_normal);
					getApp().saveSendPostShareToTW(false);
					tw_token = null;
					tw_secret = null;
				}else{
					Map<String, String> map = TwitterLogin.readSessionInfo(getApplicationContext());
					if(map != null){
						tw_token = map.get("oauth_token");
						tw_secret = map.get("oauth_token_secret");						
					}
					// The token here comes from the session map just read. If the map is null, the
					// value held before the tap is checked.
					if(tw_token == null || tw_token.equals("")){
						DialogBuilder.alert(SendFeedMultiPhoto.this, R.string.share_twitter_login_txt,
							R.string.twitter, R.string.common_cancel,
							R.string.connect_btn_text, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {

								}
							},new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
										Intent twitterIntent = new Intent(SendFeedMultiPhoto.this, TwitterLogin.class);
										// The login result comes back through onActivityResult
										// under request code 2013.
										startActivityForResult(twitterIntent, 2013);	
								}	
						}); 
					}else{
						btn_shareto_tw.setBackgroundResource(R.drawable.share_tt_pressed);
						getApp().saveSendPostShareToTW(true);
					}					
				}			
			}
		});


		// Switches between the emoji panel and the keyboard. If the keyboard is up, hiding it
		// makes the resize listener post MSG_KEYBOARD_HIDE, and InputHandler then shows the panel
		// because isExpandGridView is true. With no keyboard, the panel is shown at once. The
		// other branch reopens the keyboard.
		insertFaceBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_limit.setVisibility(View.GONE);
				if (!isExpandGridView) {
					isExpandGridView = true;
					if (isKeyboardShow) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					} else {
						facePanel.setVisibility(View.VISIBLE);
					}
					insertFaceBtn.setBackgroundResource(R.drawable.c_keyboad);
				} else {
					isExpandGridView = false;
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					feedText.requestFocus();
					insertFaceBtn.setBackgroundResource(R.drawable.c_face);
				}
			}
		});

		// Detects the keyboard from layout height. The first resize records the baseline. A later
		// height within 1px of the baseline means the keyboard is hidden, and any other height
		// means it is shown. Example: baseline 1200, a resize to 700 means shown, and back to 1200
		// means hidden. If the status bar height reads 0, the first measurement is dropped and the
		// next resize becomes the baseline.
		send_new_feed_root.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				Log.d("OnResize", "h: " + h + " oldh: " + oldh);
				if (orgLayoutHeight == 0) {
					orgLayoutHeight = h;
					Rect frame = new Rect(); 
					getWindow().getDecorView().getWindowVisibleDisplayFrame(frame); 
					int statusBarHeight = frame.top;
					if (statusBarHeight == 0) {
						orgLayoutHeight = 0;
					}
				} else if (Math.abs(orgLayoutHeight - h) < 2) {
					// back to the original height: the soft keyboard was hidden
					isKeyboardShow = false;
					facePanel.setVisibility(View.GONE);
					Message msg = new Message();
					msg.what = MSG_KEYBOARD_HIDE;
					mInputHandler.sendMessage(msg);
				} else {
					// A keyboard appearing always ends emoji mode, whatever started it.
					isExpandGridView = false;
					isKeyboardShow = true;
					Message msg = new Message();
					msg.what = MSG_KEYBOARD_SHOW;
					mInputHandler.sendMessage(msg);
				}
			}
		});


		// Restores the switch from the saved value before the listener is attached, so the restore
		// is not saved again.
		enable_comment.setChecked(isEnableComment.equals("1"));

		enable_comment.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Saved under "<user id>:enable_comment", the key initConfig reads.
				isEnableComment = arg1 ? "1" : "0";
				SharedPreferencesManager.saveStringInfo(getApplicationContext(), 
						LoginInfo.getSingleton().getId() + ":enable_comment", isEnableComment);
			}

		});

		// The audience summary button has three cases. If the keyboard is up, it is hidden, and
		// InputHandler then shows the audience options because emoji mode is off. If the emoji
		// panel is up, the panel is closed and the options are shown. Otherwise the options are
		// hidden and the keyboard is opened.
		btn_selected_linear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (isKeyboardShow) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} else if (isExpandGridView) {
					isExpandGridView = false;
					insertFaceBtn.setBackgroundResource(R.drawable.c_face);
					layout_limit.setVisibility(View.VISIBLE);
					facePanel.setVisibility(View.GONE);
				} else {
					layout_limit.setVisibility(View.GONE);
					facePanel.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					feedText.requestFocus();
				}
			}
		});

		// Marks the saved audience row and sets the summary icon before the rows get their click
		// listeners.
		InitCheckPrivacyDefault();
		// Creates tags_adapter. The text watcher registered earlier reaches it only once the text
		// changes.
		InitTagList();

		// Starts the city area in the "none" state.
		initCityInfo();

		((LinearLayout) findViewById(R.id.share_public))
				.setOnClickListener(clickListener_PrivacyDefault);
		((LinearLayout) findViewById(R.id.share_only_fans))
				.setOnClickListener(clickListener_PrivacyDefault);
		((LinearLayout) findViewById(R.id.share_only_friends))
				.setOnClickListener(clickListener_PrivacyDefault);
		((LinearLayout) findViewById(R.id.share_only_me))
				.setOnClickListener(clickListener_PrivacyDefault);

	}

	/**
	 * Gets the Facebook instance once and starts authorization. The SDK's result comes back
	 * through onActivityResult into authorizeCallback. onComplete stores the token, turns sharing
	 * on, and continues the send chain only when a send is pending. Cancel turns sharing off and
	 * drops the pending send.
	 */
	private void loginFacebook() {
		if (facebook == null) {
			facebook = FacebookInfo.getSingleton().getFacebook();
		}
		facebook
				.authorize(this, AVC.FACEBOOK_PERMISSIONS, new FacebookInfo.MyDialogListener() {
					@Override
					public void onComplete(String arg0, long arg1) {
						fb_token = arg0;
						btn_shareto_fb.setBackgroundResource(R.drawable.share_fb_pressed);
						getApp().saveSendPostShareToFB(true);
						if (isSendNewPost) {
							boolean isShareTW = getApp().getSendPostShareToTW();
							if (isShareTW) {
								checkTwitterTokenValid();
							} else {
								sendNewPost();
							}
						}
					}

					@Override
					public void onFacebookError(FacebookError arg0) {
						// Errors only show an alert. isSendNewPost and the sharing flag are left
						// as they were.
						DialogBuilder.alert(SendFeedMultiPhoto.this, arg0.toString(), "Facebook");
					}

					@Override
					public void onError(DialogError arg0) {
						DialogBuilder.alert(SendFeedMultiPhoto.this, arg0.toString(), "Facebook");
					}

					@Override
					public void onCancel() {
						Log.d("onCancel", "authorize");
						isSendNewPost = false;
						fb_token = null;
						btn_shareto_fb.setBackgroundResource(R.drawable.share_fb_normal);
						getApp().saveSendPostShareToFB(false);
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows the discard prompt, or closes the screen when there is nothing to lose.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showSaveDraft();
		}
		return false;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with request code 0 or without data are ignored, so a login that returns no
		// intent leaves the pending state unchanged.
		if (requestCode == 0) {
			return;
		}
		if(data == null){
			return;
		}
		if(requestCode == 2013){
			tw_token = data.getStringExtra("oauth_token");
			tw_secret = data.getStringExtra("oauth_token_secret");
			// Both token and secret must be non-empty. Otherwise Twitter sharing is turned off and
			// the pending send is cancelled.
			if (tw_token == null || tw_token.equals("") || tw_secret == null || tw_secret.equals("")) {
				tw_token = null;
				tw_secret = null;
				btn_shareto_tw
					.setBackgroundResource(R.drawable.share_tt_normal);
				getApp().saveSendPostShareToTW(false);
				isSendNewPost = false;
			} 
			else {
				btn_shareto_tw
					.setBackgroundResource(R.drawable.share_tt_pressed);
				getApp().saveSendPostShareToTW(true);
				// Resumes the send that was waiting for the Twitter login.
				if (isSendNewPost) {
					sendNewPost();
				}
			}
		}	
		else{
			// Every other request code is taken as the Facebook authorization result.
			facebook.authorizeCallback(requestCode, resultCode, data);
		}	
	}

	/**
	 * One suggestion list with two modes: displayType 0 shows tag strings and 1 shows users. Both
	 * backing lists are SocialManager's shared lists, refilled in place by dealWell and dealAt, so
	 * notifyDataSetChanged is enough to redraw.
	 */
	class TagsAdapter extends BaseAdapter {
		private int displayType = 0;
		private LayoutInflater listContainer;
		private List<String> listTag;
		private List<UserBean> listAt;
		private int itemViewResource;

		public TagsAdapter(Context context, List<String> dataTag, List<UserBean> dataAt) {
			this.listContainer = LayoutInflater.from(context);
			this.listTag = dataTag;
			this.listAt = dataAt;
		}

		public int setDisplayType2Tag() {
			this.displayType = 0;
			return displayType;
		}

		public int setDisplayType2At() {
			this.displayType = 1;
			return displayType;
		}

		public int getDisplayType() {
			return displayType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TagsListItemView listItemView = null;
			// Inflates a row once and stores its child views in the tag so recycled rows skip
			// findViewById.
			if (convertView == null) {
				convertView = listContainer.inflate(R.layout.member_list_item, null);
				listItemView = new TagsListItemView();
				listItemView.friend_avatar = (ImageViewNext) convertView
						.findViewById(R.id.friend_avatar);
				listItemView.item_text = (TextView) convertView.findViewById(R.id.item_text);
				listItemView.digi_id = (TextView) convertView.findViewById(R.id.digi_id);
				convertView.setTag(listItemView);
			} else {
				listItemView = (TagsListItemView) convertView.getTag();
			}

			if (displayType == 0) {
				listItemView.item_text.setText(listTag.get(position));
				listItemView.friend_avatar.setVisibility(View.GONE);
				listItemView.digi_id.setVisibility(View.GONE);
			} else {
				// User rows show the display name with the id stored as the text view's tag. The
				// default avatar is chosen from the id and replaced by the profile image when a
				// URL exists.
				UserBean fb = (UserBean) listAt.get(position);

				String digiId = fb.getId() + "";
				String realName = fb.getDisplayName();
				listItemView.item_text.setText(realName);
				listItemView.item_text.setTag(digiId);

				listItemView.digi_id.setText("Digi Number: " + digiId);
				listItemView.friend_avatar.setImageResource(DefaultAvatarUtils
						.getDefaultDrawableId(fb.getId()));
				String url = fb.profile_image_url2;
				if (url != null && !url.equals("")) {
					listItemView.friend_avatar.loadFromDiskOrUrl(url, null);
				}

				listItemView.friend_avatar.setVisibility(View.VISIBLE);
				listItemView.digi_id.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		@Override
		public final int getCount() {
			// Count and item follow the current mode, so the mode must be set before
			// notifyDataSetChanged.
			return displayType == 0 ? listTag.size() : listAt.size();
		}

		@Override
		public final Object getItem(int position) {
			return displayType == 0 ? listTag.get(position) : listAt.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		class TagsListItemView {
			public TextView digi_id;
			public ImageViewNext friend_avatar;
			public TextView item_text;
		}
	}

	/**
	 * Hides the check mark on the row for the current value. Unknown values, including positive
	 * group ids, map to the public row.
	 */
	private void unCheckPrivacyIcon() {
		LinearLayout parentLL = null;
		int resId = -1;

		switch (privacy_value) {
		case -4:
			resId = R.id.share_only_fans;
			break;
		case -2:
			resId = R.id.share_only_friends;
			break;
		case -3:
			resId = R.id.share_only_me;
			break;
		case -1:
			resId = R.id.share_public;
			break;
		default:
			resId = R.id.share_public;
			break;
		}
		parentLL = (LinearLayout) findViewById(resId);
		parentLL.findViewById(R.id.icon_select).setVisibility(View.INVISIBLE);
	}

	/**
	 * Same value-to-row mapping as unCheckPrivacyIcon, but it shows the check and refreshes the
	 * summary icon and label.
	 */
	private void InitCheckPrivacyDefault() {
		LinearLayout parentLL = null;
		int resId = -1;

		switch (privacy_value) {
		case -4:
			resId = R.id.share_only_fans;
			break;
		case -2:
			resId = R.id.share_only_friends;
			break;
		case -3:
			resId = R.id.share_only_me;
			break;
		case -1:
			resId = R.id.share_public;
			break;
		default:
			resId = R.id.share_public;
			break;
		}
		parentLL = (LinearLayout) findViewById(resId);
		parentLL.findViewById(R.id.icon_select).setVisibility(View.VISIBLE);
		setSelectedIconAndText(null);
	}

	private void InitTagList() {
		SocialManager dataEngineInstance = SocialManager.getInstance();

		// SocialManager sends message 1 here when the shared tag data changes, and the list is
		// redrawn.
		dataEngineInstance.setTagHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					tags_adapter.notifyDataSetChanged();
				}
			}
		});

		tags_adapter = new TagsAdapter(this, dataEngineInstance.tagsAdapterSrc,
				dataEngineInstance.atAdapterSrc);

		list_tags.setAdapter(tags_adapter);
		// Replaces the text between the last marker and the cursor with the chosen item plus a
		// space. Example: "go #su|" with "sunday" chosen gives "go #sunday ".
		list_tags.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {

				int type = tags_adapter.getDisplayType();

				int cursorStart = feedText.getSelectionStart();
				Editable editFeed = feedText.getText();
				String strFeedSrc = editFeed.toString();

				String strNew2Replace = null;
				int deleteStart = 0, deleteEnd = 0;
				if (type == 0) {
					strNew2Replace = tags_adapter.getItem(position).toString() + " ";
					// The +1 keeps the '#' or '@' itself in the text.
					deleteStart = strFeedSrc.substring(0, cursorStart).lastIndexOf('#') + 1;
					deleteEnd = cursorStart;
				} else {
					UserBean fb = (UserBean) tags_adapter.getItem(position);
					strNew2Replace = fb.getDisplayName() + " ";
					deleteStart = strFeedSrc.substring(0, cursorStart).lastIndexOf('@') + 1;
					deleteEnd = cursorStart;

					// Each user is recorded once. The inserted display name is what backspace and
					// postFeedNew later match.
					if (!atListSelection.contains(fb)) {
						atListSelection.add(fb);
					}

				}
				editFeed.delete(deleteStart, deleteEnd);
				editFeed.insert(deleteStart, strNew2Replace);
			}
		});
	}


	/**
	 * For a positive value, a group id, the given bitmap becomes the group icon and the share
	 * buttons show. For presets, a drawable is chosen; friends and only-me also set the label and
	 * hide the share buttons, in step with isShare2FB and isShare2TW, which skip those two.
	 */
	private void setSelectedIconAndText(Bitmap group_pic_bitmap) {
		if (this.privacy_value > 0) {
			// setBackground exists from API 16. Older versions use the deprecated
			// setBackgroundDrawable.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				btn_selected_icon_group.setBackground(
						new BitmapDrawable(getApplicationContext().getResources(), group_pic_bitmap));
			} else {
				btn_selected_icon_group.setBackgroundDrawable(new BitmapDrawable(group_pic_bitmap));
			}
			btn_selected_icon_default.setVisibility(View.GONE);
			btn_selected_icon_arrow.setVisibility(View.GONE);
			btn_selected_icon_group.setVisibility(View.VISIBLE);
			showOrHideShareIcon(true);
		} else {
			int resIdDefault;
			switch (this.privacy_value) {
			case -4:
				resIdDefault = R.drawable.share_to_fans;
				showOrHideShareIcon(true);
				break;
			case -2:
				resIdDefault = R.drawable.share_to_friends;
				label_limit_text.setText(getString(R.string.only_friends));
				showOrHideShareIcon(false);
				break;
			case -3:
				resIdDefault = R.drawable.share_to_me;
				label_limit_text.setText(getString(R.string.only_me));
				showOrHideShareIcon(false);
				break;
			case -1:
				resIdDefault = R.drawable.share_to_public;
				showOrHideShareIcon(true);
				break;
			default:
				resIdDefault = R.drawable.share_to_public;
				showOrHideShareIcon(true);
				break;
			}
			btn_selected_icon_default.setBackgroundResource(resIdDefault);
			btn_selected_icon_default.setVisibility(View.VISIBLE);
			btn_selected_icon_arrow.setVisibility(View.VISIBLE);
			btn_selected_icon_group.setVisibility(View.GONE);
		}
	}

	/**
	 * Changes visibility only when it differs. Showing the buttons also resets the label to the
	 * "share on" text, replacing the friends or only-me text.
	 */
	private void showOrHideShareIcon(boolean isShow) {
		if (isShow) {
			if (btn_shareto_fb.getVisibility() != View.VISIBLE) {
				label_limit_text.setText(getString(R.string.share_on));
				btn_shareto_fb.setVisibility(View.VISIBLE);
				btn_shareto_tw.setVisibility(View.VISIBLE);
			}
		} else {
			if (btn_shareto_fb.getVisibility() == View.VISIBLE) {
				btn_shareto_fb.setVisibility(View.GONE);
				btn_shareto_tw.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sizes a list to show every row without scrolling: the measured row heights plus a divider
	 * between each pair. Example: 3 rows of 50px with 1px dividers give 152px.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		BaseAdapter listAdapter = (BaseAdapter) listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * Prefers the bitmap cached by SpyCamActivity and otherwise decodes the file through
	 * Utils.readFileAndResize with 720. Either way the bitmap is compressed to JPEG at quality 90
	 * into streamByte, and picLen is set. Returns false after a toast when the file cannot be
	 * decoded.
	 */
	private boolean loadPhotoFromDisk(String pathPhoto) {
		Bitmap sendBitmap = null;
		boolean isLoadFromDisk = false;
		sendBitmap = SpyCamActivity.getCacheBitmap();
		if (sendBitmap == null) {
			isLoadFromDisk = true;
			sendBitmap = Utils.readFileAndResize(pathPhoto, 720);
			if (sendBitmap == null) {
				Toast.makeText(getApplicationContext(), R.string.app_out_of_memory,
						Toast.LENGTH_LONG).show();
				return false;
			}
		}
		ByteArrayOutputStream stream = null;
		stream = new ByteArrayOutputStream();

		sendBitmap.compress(CompressFormat.JPEG, 90, stream);

		streamByte = stream.toByteArray();
		picLen = streamByte.length;
		szBitmapType = "jpg";
		// Recycles only a bitmap it decoded itself. The camera's cached bitmap is released through
		// clearCacheBitmap.
		if (isLoadFromDisk) {
			sendBitmap.recycle();
		} else {
			SpyCamActivity.clearCacheBitmap();
		}
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * Hands every path to the thumbnail grid and redraws it.
	 */
	private void loadSmallPhotoToPhotoImage() {
		photosAdater.setUrlList(allPath);
		photosAdater.notifyDataSetChanged();
	}

	/**
	 * Emoji grid adapter. Its own list field is null at construction, so the constructor loads the
	 * emoji list and the name-to-resource map every time.
	 */
	public class AppsAdapter extends BaseAdapter {
		public HashMap<String, Integer> map;
		public List<EmoticonBean> list;

		public AppsAdapter() {
			if (list == null) {
				list = EmoticonManager.getInstace().getStickerList(
						SendFeedMultiPhoto.this, Constant.EmocType.Emoji, "emoji");
				map = EmoticonManager.getInstace().getDigiBqMap();
			}
		}

		@Override
		public final int getCount() {
			return list.size();
		}

		@Override
		public final Object getItem(int position) {
			// The modulo keeps any position inside the list.
			return list.get(position % list.size());
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (null == view) {
				view = View.inflate(SendFeedMultiPhoto.this, R.layout.face_panel_image_view, null);
			}

			ImageView face = (ImageView) view.findViewById(R.id.image);
			face.setScaleType(ScaleType.FIT_CENTER);

			EmoticonBean bean = list.get(position % list.size());
			String faceStr = bean.getName();

			// Looks up the drawable resource by emoji name in the map loaded by the constructor.
			Drawable d = getResources().getDrawable(map.get(faceStr));
			face.setImageDrawable(d);
			return view;
		}
	}

	@Override
	public void execute(String arg0) {
	}

	private void showSaveDraft() {
		// && binds tighter than ||, so the prompt appears for non-empty text when activityType is
		// 3, or whenever a photo path exists.
		if (feedText.getText().toString().length() > 0
				&& activityType == 3
				|| pathPhoto != null) {
			int[] type = { 2, 0 };
			String[] txt = { getString(R.string.discard_post) };
			DialogBuilder.show(this, "", txt, type, new IMenuDialogSelectedCallBack() {

				@Override
				public void onMenuSelected(int index) {
					// Option 0 discards the post: it releases the camera's cached bitmap and
					// closes. Cancelling the menu keeps the user editing.
					switch (index) {
					case 0:
						SpyCamActivity.clearCacheBitmap();
						finish();
						break;
					default:
						break;
					}
				}
			}, new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {

				}
			});
		} else {
			SpyCamActivity.clearCacheBitmap();
			finish();
		}

	}

	private void deleteDraft() {
		String szDraft = "";
		// Clears the draft by storing an empty string under "Draft.<user id>".
		String szKey = "Draft." + LoginInfo.getSingleton().getId();
		SharedPreferencesManager.saveStringInfo(this, szKey, szDraft);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		switch (i) {
		// The action bar home button behaves like back.
		case android.R.id.home:
			showSaveDraft();
			break;
		case R.id.send_feed_menu:
			sendFeed();
			break;
		}
		return true;
	}

	/**
	 * Copies the text through a temporary EditText and allows sending when the text has non-space
	 * characters or there is at least one photo path. It sets isSendNewPost, then starts the chain
	 * at Facebook, Twitter or the send itself, depending on which sharing flags are on.
	 */
	private void sendFeed() {
		EditText editCache = new EditText(this);
		editCache.setText(feedText.getText());
		String feedText = editCache.getText().toString();
		if ((feedText != null && !"".equals(feedText)
				&& !"".equals(feedText.trim()))
				|| (allPath != null && allPath.length > 0)) {
			isSendNewPost = true;
			boolean isShareFB = getApp().getSendPostShareToFB();
			if (isShareFB) {
				checkFacebookTokenValid();
			} else {
				boolean isShareTW = getApp().getSendPostShareToTW();
				if (isShareTW) {
					checkTwitterTokenValid();
				} else {
					sendNewPost();
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.send_null_note), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.send_feed_menu, menu);
		return true;
	}

	/**
	 * Builds and uploads one post. pbTemp is shown at the head of the shared feed list as a
	 * placeholder before the request and is filled from the server reply in onPostExecute.
	 */
	private class postFeedNew {
		private PostBean pbTemp = new PostBean();

		private String getTagsStrFromFeedText(String msg) {
			StringBuilder sb = new StringBuilder();
			// A tag is '#' followed by 1 to 50 characters that are neither whitespace nor '#'.
			// Matches are joined without separators: "#sun and #moon" gives "#sun#moon".
			Pattern p = Pattern.compile("#[^ \n\f\r\t#]{1,50}");
			Matcher m = p.matcher(msg);

			while (m.find()) {
				sb.append(m.group());
			}

			return sb.toString();
		}

		/**
		 * Facebook gets the post only when the audience is neither friends (-2) nor only me (-3)
		 * and a token exists.
		 */
		private boolean isShare2FB() {
			return privacy_value != -2
					&& privacy_value != -3
					&& fb_token != null && !fb_token.equals("");
		}

		private boolean isShare2TW() {
			return privacy_value != -2
					&& privacy_value != -3
					&& tw_token != null && !tw_token.equals("");
		}

		/**
		 * Maps the local audience to the server privacy code: -1 to 1, -2 to 2, -3 to 0, -4 to 4,
		 * and anything else, such as a group id, to 3.
		 */
		private int getLimitValue(int privacy_value) {
			int ret = 1;
			switch (privacy_value) {
			case -1:
				ret = 1;
				break;
			case -2:
				ret = 2;
				break;
			case -3:
				ret = 0;
				break;
			case -4:
				ret = 4;
				break;
			default:
				ret = 3;
				break;
			}

			return ret;
		}

		/**
		 * Runs both phases one after the other on the caller's thread.
		 */
		public void execute(String... params) {
			onPreExecute();
			doInBackground(params);
		}

		protected void doInBackground(String... params) {
			if (pathPhoto != null) {
				boolean ret = loadPhotoFromDisk(pathPhoto);
				// A photo that cannot be loaded ends the send with a null result, which shows the
				// failure notice.
				if (!ret) {
					onPostExecute(null);
					return;
				}
			}

			String msg = feedText.getText().toString().trim();

			// turn each selected @name into the @[id:name] form
			int count = atListSelection.size();
			for (int i = 0; i < count; i++) {
				UserBean fb = atListSelection.get(i);
				String displayName = fb.getDisplayName();
				// Pattern.quote and quoteReplacement make names with characters such as '$' or '.'
				// match literally. Only the first occurrence per picked user is converted.
				// Example: "@Ann hi" with id 7 becomes "@[7:Ann] hi".
				msg = msg.replaceFirst(Pattern.quote("@" + displayName), Matcher.quoteReplacement("@["
						+ fb.getId() + ":"
						+ displayName + "]"));
			}

			HashMap<String, String> strMap = new HashMap<String, String>();
			pbTemp.isTemp = true;
			pbTemp.privacy = getLimitValue(privacy_value);
			pbTemp.created_at = null;
			// The placeholder shows as one second old until the reply replaces its data.
			pbTemp.created_at_show = "1s";
			pbTemp.userBean = MyUserInfo.getSingleton();
			String str = Utils.getTempId();
			// The same temporary id goes into the request as feedtmpid and onto the placeholder.
			strMap.put("feedtmpid", str);
			pbTemp.id = str;
			strMap.put("has_picture", picLen + "");
			strMap.put("has_voice", voiceLength + "");

			if (msg.length() > 0) {
				strMap.put("msg", msg);
				pbTemp.text = MultiStyleText.parsePlainTextToSpannable(msg);
			}

			if (picLen != 0) {
				strMap.put("picture_type", szBitmapType);
				pbTemp.bmiddle_pic = pathPhoto;
				pbTemp.original_pic = pathPhoto;
			}
			// feedtype 7 is sent only when both a picture and a voice clip are present.
			if (picLen != 0 && voiceLength != 0) {
				strMap.put("feedtype", "7");
			}
			strMap.put("enable_comment", isEnableComment);

			// Positive values are group ids sent as gid; preset values are sent as privacy_value.
			if (privacy_value > 0) {
				strMap.put("gid", privacy_value + "");
			} else {
				strMap.put("privacy_value", privacy_value + "");
			}

			// Location fields go out only when a city result is shown. The location name fills
			// both location and loc_json.
			if (mCityStatus == 2) {
				strMap.put("has_location", "0");
				strMap.put("latitude", latitude);
				strMap.put("longitude", longitude);
				strMap.put("location", location);
				strMap.put("loc_json", location);
				strMap.put("city", city_name);
				strMap.put("region", region_code);
				strMap.put("region_name", region_name);
				strMap.put("country_code", country_code);
				pbTemp.cityInfoShow = location;
				pbTemp.cityInfo = cityInfo;
			}

			String tagsStr = getTagsStrFromFeedText(msg);
			if (tagsStr != null && !tagsStr.equals("")) {
				strMap.put("tags", tagsStr);
			}

			if (isShare2FB()) {
				strMap.put("fb_token", fb_token);
			}
			if (isShare2TW()) {
				strMap.put("tw_token", tw_token);
				strMap.put("tw_secret", tw_secret);
			}

			// picture bytes followed by the voice bytes
			byte[] binData = streamByte;
			if (voiceLength != 0) {
				File f = new File(pathVoice);
				// A voice file that is missing, is a directory, is empty or is over 100000000
				// bytes is dropped, and has_voice is set back to 0.
				if (!f.exists() || f.isDirectory() || f.length() == 0 || f.length() > 100000000) {
					voiceLength = 0;
					strMap.put("has_voice", voiceLength + "");
				} else {

					strMap.put("voice_type", "high");
					// The size cap keeps the length well inside int range, so the cast cannot
					// overflow.
					int len = (int) f.length();
					byte[] voicedata = new byte[len];

					try {
						pbTemp.voice_original = pathVoice;
						pbTemp.voice_time = voiceLength;
						InputStream is = new FileInputStream(f);
						is.read(voicedata);
						is.close();

						binData = new byte[picLen + len];
						System.arraycopy(streamByte, 0, binData, 0, picLen);
						System.arraycopy(voicedata, 0, binData, picLen, len);
						streamByte = null;
					} catch (IOException e) {
						e.printStackTrace();
						voiceLength = 0;
						strMap.put("has_voice", voiceLength + "");
					}
				}
			}


			// The placeholder goes in at index 0 before the request is sent. isHasLocalFeed tells
			// others that an unsent local post exists.
			SocialManager.getInstance().postList.add(0, pbTemp);
			FeedNotiInfo.getSingleton().isHasLocalFeed = true;
			NetworkEngine.getSingleton().postFeedNew(strMap,
					binData,
					new DigiJsonHttpResponseHandler() {

						@Override
						public void onFinish(FastJSONObject content) {
							onPostExecute(content);
						}

					});

		}

		protected void onPreExecute() {
			NotificationInfoManager.getSingleton().ShowSendFeedNoti(
					R.drawable.sending, getString(R.string.app_sending));
		}

		/**
		 * A null result or a system error code shows the failure notice. On success the
		 * placeholder is filled from the reply's "status" object, max_feed_id is raised if the new
		 * id is larger, and the head of the feed is cached. The notification is removed 3 seconds
		 * later either way.
		 */
		protected void onPostExecute(FastJSONObject result) {
			if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
				NotificationInfoManager.getSingleton().ShowSendFeedNoti(
						R.drawable.close_it, getString(R.string.sending_fail));
			} else {
				try {
					pbTemp.setJsonStr(getApp(), result.getJSONObject("status").toString());
					pbTemp.isTemp = false;
					FeedNotiInfo.getSingleton().isHasLocalFeed = false;
					int max_feed_id = FeedNotiInfo.getSingleton().max_feed_id;
					if (max_feed_id < pbTemp.getIdInt()) {
						FeedNotiInfo.getSingleton().max_feed_id = pbTemp.getIdInt();
					}
					// cache at most the first 20 posts
					FastJSONArray arr = new FastJSONArray();
					ArrayList<PostBean> list = SocialManager.getInstance().postList;
					// Caches min(size, 20) posts. Example: 35 posts give 20 and 8 posts give 8.
					int count = list.size() <= 20 ? list.size() : 20;
					for (int i = 0; i < count; i++) {
						arr.put(list.get(i).postJso);
					}
					FastJSONObject data = new FastJSONObject();
					try {
						data.put("statuses", arr);
						MyUserInfo.getSingleton().setCacheNewsList(getApplicationContext(),
								data.toString());
					} catch (Throwable e) {
						e.printStackTrace();
					}

					pbTemp = null;
					NotificationInfoManager.getSingleton().ShowSendFeedNoti(
							R.drawable.sending, getString(R.string.request_sent));

				} catch (Throwable e) {
					// Any exception while applying the reply shows the failure notice instead of
					// the success one.
					NotificationInfoManager.getSingleton().ShowSendFeedNoti(
							R.drawable.close_it, getString(R.string.sending_fail));
					e.printStackTrace();
				}

			}
			handler.sendEmptyMessageDelayed(MSG_DELETE_NOTI, 3000);
		}
	}

	/**
	 * Clears the chosen city. The cityInfo object is kept, but it is sent only in state 2.
	 */
	public void setCityNone() {
		mCityStatus = 0;
		setCityButtonStyle();
		latitude = null;
		longitude = null;
		location = null;
		city_name = null;
		region_code = null;
		region_name = null;
		country_code = null;
	}

	public void setCityResult() {
		// Reads the shared LocationFromHttp after a reload finishes and copies its fields when it
		// has a result.
		LocationFromHttp cityInfo = SocialManager.getInstance().cityInfo;
		if (cityInfo.hasResult()) {
			mCityStatus = 2;
			setCityButtonStyle();
			latitude = cityInfo.getLatitude();
			longitude = cityInfo.getLongitude();
			location = cityInfo.getLocationName();
			city_name = cityInfo.getCityName();
			region_code = cityInfo.getRegionCode();
			region_name = cityInfo.getRegionName();
			country_code = cityInfo.getCountryCode();
			this.cityInfo = cityInfo.getCityInfo();

			// show the city, else the region, else the country
			String text = city_name;
			if (text == null || text.length() == 0) {
				text = region_name;
				if (text == null || text.length() == 0) {
					text = cityInfo.getCountryName();
				}
			}

			// A result with no city, region or country name is treated as no city at all.
			if (text == null || text.length() == 0) {
				mCityStatus = 0;
				setCityNone();
			} else {
				city_result.setText(text);
			}
		} else {
			setCityNone();
		}
	}

	/**
	 * Enters the loading state, clears the old values and asks the shared locator to reload.
	 * Completion arrives as message 0 on mCityHandler.
	 */
	public void startReloadCity() {
		mCityStatus = 1;
		setCityButtonStyle();
		latitude = null;
		longitude = null;
		location = null;
		city_name = null;
		region_code = null;
		region_name = null;
		country_code = null;
		SocialManager.getInstance().cityInfo.reload(mCityHandler);
	}

	public void initCityInfo() {
		// Tapping the shown city offers a single "remove" option, which returns to the none state.
		city_result.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogBuilder.show(SendFeedMultiPhoto.this, "",
						new String[] { getString(R.string.remove_city) }, "", false,
						new IMenuDialogSelectedCallBack() {
							@Override
							public void onMenuSelected(int index) {
								switch (index) {
								case 0:
									setCityNone();
									break;
								}
							}
						}, new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {

							}
						});
			}
		});

		city_none.setOnClickListener(new OnClickListener() {
			// Tapping "none" starts a city lookup.
			@Override
			public void onClick(View v) {
				startReloadCity();
			}
		});

		setCityNone();
	}

	/**
	 * Shows one of three looks: the "none" prompt, the loading spinner, or the result text. State
	 * 2 leaves the prompt and spinner untouched because their container is hidden.
	 */
	public void setCityButtonStyle() {
		switch (mCityStatus) {
		case 0:
			if (city_none_layout.getVisibility() != View.VISIBLE) {
				city_none_layout.setVisibility(View.VISIBLE);
			}
			if (city_none.getVisibility() != View.VISIBLE) {
				city_none.setVisibility(View.VISIBLE);
			}
			if (city_loading.getVisibility() != View.GONE) {
				city_loading.setVisibility(View.GONE);
			}
			if (city_result.getVisibility() != View.GONE) {
				city_result.setVisibility(View.GONE);
			}

			break;
		case 1:
			if (city_none_layout.getVisibility() != View.VISIBLE) {
				city_none_layout.setVisibility(View.VISIBLE);
			}
			if (city_none.getVisibility() != View.GONE) {
				city_none.setVisibility(View.GONE);
			}
			if (city_loading.getVisibility() != View.VISIBLE) {
				city_loading.setVisibility(View.VISIBLE);
			}
			if (city_result.getVisibility() != View.GONE) {
				city_result.setVisibility(View.GONE);
			}

			break;
		case 2:
			if (city_result.getVisibility() != View.VISIBLE) {
				city_result.setVisibility(View.VISIBLE);
			}
			if (city_none_layout.getVisibility() != View.GONE) {
				city_none_layout.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Applies keyboard show and hide events posted by the resize listener. On hide, the emoji
	 * panel appears if emoji mode caused the keyboard to close; otherwise the audience options
	 * appear.
	 */
	class InputHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_KEYBOARD_SHOW:
				facePanel.setVisibility(View.GONE);
				layout_limit.setVisibility(View.GONE);
				insertFaceBtn.setBackgroundResource(R.drawable.c_face);
				break;
			case MSG_KEYBOARD_HIDE:
				if (!isExpandGridView) {
					facePanel.setVisibility(View.GONE);
					layout_limit.setVisibility(View.VISIBLE);
				} else {
					layout_limit.setVisibility(View.GONE);
					facePanel.setVisibility(View.VISIBLE);
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Created when the activity is constructed, so messages are handled on the main thread's
	 * looper.
	 */
	private InputHandler mInputHandler = new InputHandler();
	
	/**
	 * Receives the city reload result. Only message 0 is acted on, by calling setCityResult.
	 */
	private Handler mCityHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				setCityResult();
				break;
			default:
				break;
			}
		}
	};

}
