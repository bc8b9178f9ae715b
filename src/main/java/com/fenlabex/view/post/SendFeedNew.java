/*
 * Runs the compose screen for a new feed post. A post can hold text with #tags, @mentions and
 * emoticons, a photo and voice clip passed in by intent, a privacy level or group, an optional
 * city, and optional sharing to Facebook and Twitter. onCreate loads per-user privacy and comment
 * settings, then initGUI wires the views, autocomplete, emoticon panel, share toggles, keyboard
 * tracking and city lookup. Sending runs sendFeed, then checkFacebookTokenValid, then
 * checkTwitterTokenValid, then sendNewPost; a login dialog or login activity can pause any step,
 * and its callback resumes the chain only while isSendNewPost is set. postFeedNew builds the
 * request fields and binary body, puts a temporary PostBean at the head of the shared post list,
 * and posts it; the response replaces the temporary data and updates the notification.
 */
package com.fenlabex.view.post;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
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

public class SendFeedNew extends DigiBaseActivity implements HttpConnectionCallback{

	private FaceEditText feedText;
	private Button btn_feed_tag;
	private Button btn_shareto_fb;
	private Button btn_shareto_tw;
	private Button insertFaceBtn;
	private GridView facePanel;
	private ListView list_tags;
	private TagsAdapter tags_adapter;
	private ToggleButton enable_comment;
	/**
	 * Kept as the string "1" or "0" because that text is both sent as the "enable_comment" request
	 * field and saved under the "<user id>:enable_comment" preference.
	 */
	private String isEnableComment = "1";

	/**
	 * Reverse of the emoticon map, from drawable resource id to emoticon key; filled once in
	 * initGUI.
	 */
	private Hashtable<Integer, String> bqCache = new Hashtable<Integer, String>();
	private Facebook facebook = null;
	/**
	 * Null or empty means not connected; the check methods read the stored session only in that
	 * case, so a token fetched once is reused for later checks.
	 */
	private String fb_token = null;
	private String tw_token = null;
	private String tw_secret = null;
	/**
	 * Byte length of the compressed JPEG. Zero means no picture. It is also sent as "has_picture"
	 * and is the offset where voice bytes begin in the upload body.
	 */
	private int picLen = 0;
	/**
	 * Voice duration from the intent. Nonzero means a voice clip is attached; doInBackground
	 * resets it to 0 when the file can't be used.
	 */
	private int voiceLength = 0;
	private String szBitmapType = "jpg";
	private String pathPhoto = null;
	private String pathVoice = null;
	/**
	 * Privacy code: -1 public, -2 friends only, -3 only me, -4 fans only, matching the rows chosen
	 * in unCheckPrivacyIcon. A positive value is sent as a group id ("gid"). Defaults to -2.
	 */
	private int privacy_value = -2;
	private ArrayList<UserBean> atListSelection = new ArrayList<UserBean>();

	private String latitude = null;
	private String longitude = null;
	private String location = null;
	private String city_name = null;
	private String region_code = null;
	private String region_name = null;
	private String country_code = null;
	private FastJSONObject cityInfo = null;
	/**
	 * City state: 0 none, 1 lookup running, 2 result available; only state 2 adds location fields
	 * to the post.
	 */
	private int mCityStatus = 0;
	/**
	 * Compressed photo bytes; stays an empty array when there is no photo, so the upload body is
	 * then empty or voice only.
	 */
	private byte[] streamByte = new byte[0];
	/**
	 * Never reassigned in this class, so the text part of showSaveDraft's condition reduces to
	 * whether any text was typed.
	 */
	private int activityType = 3;
	private ScrollView layout_limit;
	private TextView label_limit_text;
	private LinearLayout city_none_layout;
	private TextView city_none;
	private TextView city_result;
	private ProgressBar city_loading;
	private LinearLayout btn_selected_linear;
	private ImageView btn_selected_icon_default;
	private ImageView btn_selected_icon_arrow;
	private ImageView btn_selected_icon_group;
	private ImageView photpImage;
	private ImageView photpImageFront;
	public static final int LOCATIONRESULT = 4;
	public static final int SELECT_PHOTO = 10;
	public static final int TAKE_PHOTO = 11;
	/**
	 * Message codes that the resize listener sends to InputHandler.
	 */
	private static final int MSG_KEYBOARD_SHOW = 1;
	private static final int MSG_KEYBOARD_HIDE = 2;
	/**
	 * True while the emoticon panel should replace the keyboard; InputHandler reads it on keyboard
	 * hide to choose between the panel and the privacy list.
	 */
	private boolean isExpandGridView;
	private boolean isKeyboardShow;
	/**
	 * Root layout height with the keyboard hidden, captured on the first usable resize; 0 means
	 * not yet captured.
	 */
	private int orgLayoutHeight = 0;
	/**
	 * Set when the user presses send. Login callbacks continue the send chain only while it is
	 * true, and a cancelled login clears it.
	 */
	private boolean isSendNewPost = false;
	private InputHandler mInputHandler;
	private ResizeLayout send_new_feed_root;
	/**
	 * Emoji stickers that the face panel click handler indexes by grid position to find the name
	 * to insert.
	 */
	private List<EmoticonBean> list;
	/**
	 * Grid adapter for the emoji panel; each cell shows the drawable that the emoticon map assigns
	 * to the sticker's name.
	 */
	public class AppsAdapter extends BaseAdapter {
		public List<EmoticonBean> list;
		public HashMap<String, Integer> map;
		public AppsAdapter() {
			if (list == null) {
				list = EmoticonManager.getInstace().getStickerList(SendFeedNew.this, Constant.EmocType.Emoji,"emoji");
				map = EmoticonManager.getInstace().getDigiBqMap();
			}
		}
		@Override
		public final int getCount() {
			return list.size();
		}
        @Override
        public final Object getItem(int position) {
            // The modulo keeps any position inside the list; for positions below getCount it
            // returns that same position.
            return list.get(position % list.size());
        }
        @Override
        public final long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
            	v = View.inflate(SendFeedNew.this, R.layout.face_panel_image_view, null);
            } else {
            	v = convertView;
            }
            ImageView face = (ImageView) v.findViewById(R.id.image);
            face.setScaleType(ImageView.ScaleType.FIT_CENTER);
            EmoticonBean bean = list.get(position % list.size());
            String faceStr = bean.getName();
            // The sticker name is the key into the map from EmoticonManager, which yields the
            // drawable resource id.
            Drawable d = getResources().getDrawable(map.get(faceStr));
            face.setImageDrawable(d);
            return v;
        }
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initConfig must run before initGUI, because the privacy check mark, the header icon and
        // the comment toggle read privacy_value and isEnableComment.
        super.onCreate(savedInstanceState);
        initConfig();
        initNav();
        initGUI();
    }

    /**
     * Reads the per-user preferences "<id>:privacy_value" and "<id>:enable_comment". Only the
     * exact strings -1 to -4 are parsed, so Integer.parseInt never sees other text; null, a group
     * id or anything else falls back to -2 (e.g. stored "5" gives -2). Comments stay enabled
     * unless the stored value is exactly "0".
     */
    private void initConfig(){
		String str = SharedPreferencesManager.getStringInfo(
				getApplicationContext(),
				LoginInfo.getSingleton().getId() + ":privacy_value");
		privacy_value = (str != null && ( str.equals("-1") || str.equals("-2")
				|| str.equals("-3") || str.equals("-4") ) )?
				Integer.parseInt(str) : -2;
		str = SharedPreferencesManager.getStringInfo(
				getApplicationContext(),
				LoginInfo.getSingleton().getId() + ":enable_comment");
		isEnableComment = (str != null && str.equals("0"))? "0" : "1";
		list = EmoticonManager.getInstace().getStickerList(SendFeedNew.this, Constant.EmocType.Emoji,"emoji");
    }

	private void initNav() {
    	getSupportActionBar().setTitle(R.string.share);
	}

	/**
	 * First send step when Facebook sharing is on. A token from the field or from FacebookInfo
	 * lets the chain go on to the Twitter check or straight to sending. Without a token a dialog
	 * offers a choice: declining turns Facebook sharing off and still sends, and connecting starts
	 * loginFacebook, whose onComplete resumes the chain because isSendNewPost is already true.
	 */
	private void checkFacebookTokenValid() {
		if (fb_token == null || fb_token.equals("")) {
			fb_token = FacebookInfo.getSingleton().getAccessToken(getApplicationContext());
			if (fb_token == null || fb_token.equals("")) {
				DialogBuilder.alert(
						SendFeedNew.this,
						R.string.share_fb_login_txt,
						R.string.facebook, R.string.common_cancel,
						R.string.connect_btn_text,
	                    new DialogInterface.OnClickListener() {
	                        // Declining saves Facebook sharing as off, so the next compose starts
	                        // with it off too, then continues the send without it.
	                        public void onClick(DialogInterface dialog, int which) {
	                        	btn_shareto_fb.setBackgroundResource(R.drawable.share_fb_normal);
	                            getApp().saveSendPostShareToFB(false);
	                            fb_token = null;
	                            boolean isShareTW = getApp().getSendPostShareToTW();
	                            if (isShareTW) {
	                            	checkTwitterTokenValid();
	                            } else {
	                            	sendNewPost();
	                            }
	                        }
	                    },
	
	                    new DialogInterface.OnClickListener() {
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
	 * Send step for Twitter, reached directly from sendFeed or after the Facebook step. The token
	 * and secret come from the stored session map under "oauth_token" and "oauth_token_secret".
	 * Connecting launches TwitterLogin with request code 2013; onActivityResult then calls
	 * sendNewPost if a send is pending.
	 */
	private void checkTwitterTokenValid() {
		if (tw_token == null || tw_token.equals("")) {
			Map<String, String> info = TwitterLogin.readSessionInfo(getApplicationContext());
			if (info != null) {
	            tw_token = info.get("oauth_token");
	            tw_secret = info.get("oauth_token_secret");
			}
			if (tw_token == null || tw_token.equals("")) {
				DialogBuilder.alert(
						SendFeedNew.this,
						R.string.share_twitter_login_txt,
						R.string.twitter, R.string.common_cancel,
						R.string.connect_btn_text,
	                    new DialogInterface.OnClickListener() {
	                        // Declining saves Twitter sharing as off, clears both credentials so
	                        // isShare2TW is false, and sends the post anyway.
	                        public void onClick(DialogInterface dialog, int which) {
	                        	btn_shareto_tw.setBackgroundResource(R.drawable.share_tt_normal);
	                            getApp().saveSendPostShareToTW(false);
	                            tw_token = null;
	                            tw_secret = null;
				    			sendNewPost();
	                        }
	                    },
	
	                    new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
							   	Intent intent = new Intent(SendFeedNew.this, TwitterLogin.class);
							   	SendFeedNew.this.startActivityForResult(intent, 2013); 
							}
						});
			} else {
				sendNewPost();
			}
		} else {
			sendNewPost();
		}
	}
	/**
	 * Removes the photo path's entry from the image loader cache, runs the upload and closes the
	 * screen. postFeedNew.execute runs on the calling thread, so photo compression, request
	 * building and the network call all start before finish(). If anything throws, the screen
	 * stays open and isSendNewPost is cleared, so later login callbacks don't resume sending.
	 */
	private void sendNewPost() {
		try {
			AsyncImageLoader.getSingleton().removeImageCache(pathPhoto);
			postFeedNew post = new postFeedNew();
			post.execute("");
			finish();
		} catch (Throwable e) {
			LogUtility.warn("sendNewPost error", e);
			isSendNewPost = false;
		}
	}

	/**
	 * Must run after photpImage and photpImageFront are bound. The front overlay is cleared when
	 * there is no media and shows the no-voice marker for a photo without voice; a photo with
	 * voice leaves the layout's default.
	 */
	private void getIntentParams() {
		Intent intent = getIntent();
		pathPhoto = intent.getStringExtra("pathPhoto");
		if (pathPhoto != null) {
			loadSmallPhotoToPhotoImage(pathPhoto);
		}
		pathVoice = intent.getStringExtra("pathVoice");
		voiceLength = intent.getIntExtra("voiceLength", 0);
		if(pathPhoto == null && pathVoice == null){
			photpImageFront.setImageBitmap(null);
		}else if(pathPhoto != null && pathVoice == null){
			photpImageFront.setImageResource(R.drawable.c_no_voice);
		}
    }
    
    private void initFeedTextEvent() {
		// Backspace handler that removes a whole selected mention. Example: text "hi @Ann" with
		// the cursor at the end and Ann selected gives an @ at index 3 and str2end "Ann";
		// characters 4 to 7 are deleted, leaving "hi @". Returning false lets the editor's own
		// backspace then remove the "@".
		feedText.setOnKeyListener(new View.OnKeyListener() {
			// 监听键盘backspace
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && ( keyCode == KeyEvent.KEYCODE_DEL )) {
					int cursorEnd = feedText.getSelectionEnd();
					String str = feedText.getText().toString();
					String strHead2Cursor = str.substring(0, cursorEnd);
					int index_well = strHead2Cursor.lastIndexOf('#');
					int index_at = strHead2Cursor.lastIndexOf('@');
					// Acts only when the last @ before the cursor comes after the last #; with
					// neither present both indexes are -1 and nothing happens.
					if (index_at > index_well) {
						String str2end = strHead2Cursor.substring(index_at + 1);
						boolean b = shouldDelete(str2end);
						if (b) {
							Editable editFeed = feedText.getText();
							editFeed.delete( strHead2Cursor.length() - str2end.length() ,cursorEnd);
						}
					}
				}
				return false;
			}

			// Needs an exact match between the text after @ and a selected user's display name. It
			// scans from the end, so with duplicates the most recent selection is removed, and a
			// removed user is no longer rewritten to "@[id:name]" on send.
			private boolean shouldDelete(String str2end) {
				boolean b = false;
				int cnt = atListSelection.size();
				for ( int i = cnt - 1; i >= 0; i-- ) {
					UserBean fb = atListSelection.get(i);
					if ( fb.getDisplayName().equals(str2end) ) {
						atListSelection.remove(i);
						b = true;
						break;
					}
				}
				return b;
			}
		});
		
		feedText.addTextChangedListener(new TextWatcher() {
			private String lastStr = null;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = feedText.getText().toString();
				// Skips the work when the text is unchanged since the last pass, so span-only
				// edits don't refilter the list.
				if(!str.equals(lastStr)){
					lastStr = str;
					if (str.equals("")) {
						if (list_tags.getVisibility() == View.VISIBLE) {
							list_tags.setVisibility(View.GONE);
						}
					} else {
						// Looks only at text from the start up to the cursor; whichever of # and @
						// comes later picks the mode. Example: "#fun @jo" with the cursor at the
						// end has # at 0 and @ at 5, so dealAt runs with "jo".
						int cursorStart = feedText.getSelectionStart();
						String strHead2Cursor = str.substring(0, cursorStart);
						int index_well = strHead2Cursor.lastIndexOf('#');
						int index_at = strHead2Cursor.lastIndexOf('@');
						if ( index_well >=0 && index_at >= 0) {
							if (index_well > index_at) {
								dealWell(index_well, strHead2Cursor);
							} else {
								dealAt(index_at, strHead2Cursor);
							}
						} else if ( index_well >= 0 ) {
							dealWell(index_well, strHead2Cursor);
						} else if ( index_at >= 0 ) {
							dealAt(index_at, strHead2Cursor);
						} else {
							if (list_tags.getVisibility() == View.VISIBLE) {
								list_tags.setVisibility(View.GONE);
							}
						}
					}
				}
			}

			// Case-insensitive prefix match of the text after # against SocialManager.tagsList,
			// written into the shared tagsAdapterSrc that TagsAdapter displays. Example: "#Ca"
			// against "cat", "Car", "dog" keeps "cat" and "Car". Nothing after # lists every tag,
			// and text containing a space after the tag rarely matches, which hides the list.
			private void dealWell(int index_well, String strHead2Cursor) {
				tags_adapter.setDisplayType2Tag();
				SocialManager dataEngineInstance = SocialManager.getInstance();
				ArrayList<String> tagslist = dataEngineInstance.tagsList;
				if ( tagslist != null && tagslist.size() != 0 ) {
					String str2end = strHead2Cursor.substring(index_well + 1).toLowerCase(Locale.ENGLISH);
					int str2endLength = str2end.length();
					int count = tagslist.size();
					ArrayList<String> tagsAdapterSrc = dataEngineInstance.tagsAdapterSrc;
					tagsAdapterSrc.clear();
					if (str2end.equals("")) {
						tagsAdapterSrc.addAll(tagslist);
					} else {
						for (int i = 0; i < count; i++) {
							String temp = tagslist.get(i);
							if (temp.length() >= str2endLength) {
								String tempHeadStr = temp.substring(0, str2endLength).toLowerCase(Locale.ENGLISH);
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
				} else {
					if (list_tags.getVisibility() == View.VISIBLE) {
						list_tags.setVisibility(View.GONE);
					}
				}
			}

			// Substring match, not prefix, of the lowercased text after @ against each friend's id
			// as a decimal string and lowercased display name. Example: "@12" matches id 5123 and
			// name "Room12". Results go into the shared atAdapterSrc, and nothing after @ lists
			// every friend.
			private void dealAt(int index_at, String strHead2Cursor) {
				tags_adapter.setDisplayType2At();
				FriendInfoManager.DataList friendList = FriendInfoManager.getSingleton().getDataList();
				if ( friendList != null && friendList.size() != 0 ) {
					SocialManager dataEngineInstance = SocialManager.getInstance();
					String str2end = strHead2Cursor.substring(index_at + 1).toLowerCase(Locale.ENGLISH);
					int count = friendList.size();
					ArrayList<UserBean> atAdapterSrc = dataEngineInstance.atAdapterSrc;
					atAdapterSrc.clear();
					if (str2end.equals("")) {
						for ( FriendInfoManager.ItemType item : friendList ) {
							atAdapterSrc.add( item.getUser() );
						}
					} else {
						for (int i = 0; i < count; i++) {
							UserBean fb = friendList.get(i).getUser();
							if ( isAt(fb, str2end) ) {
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
				} else {
					if (list_tags.getVisibility() == View.VISIBLE) {
						list_tags.setVisibility(View.GONE);
					}
				}
			}

			private boolean isAt(UserBean fb, String str2end) {
				String uid = ""+fb.getId();
				String nameLowerCase = fb.getDisplayName().toLowerCase(Locale.ENGLISH);
				return uid.indexOf(str2end) >= 0
						|| nameLowerCase.indexOf(str2end) >= 0;
			}

		});
    }
	/**
	 * Views are bound first because getIntentParams, InitCheckPrivacyDefault (through
	 * showOrHideShareIcon and the label) and the listeners all use them. InitTagList creates
	 * tags_adapter after the text watcher is attached; the watcher only uses it on later edits.
	 */
	private void initGUI() {
		send_new_feed_root = (ResizeLayout)findViewById(R.id.send_new_feed_root);
		feedText = (FaceEditText)findViewById(R.id.edit_newfeed);
		insertFaceBtn = (Button) findViewById(R.id.btn_insert_face);
		facePanel = (GridView) findViewById(R.id.faces_panel);
		photpImage = (ImageView)this.findViewById(R.id.statuses_photo_image);
		photpImageFront = (ImageView)this.findViewById(R.id.statuses_photo_image_front);
		layout_limit = (ScrollView) findViewById(R.id.layout_limit);

		ViewGroup.LayoutParams params = facePanel.getLayoutParams();
		// The emoticon panel gets a fixed height of 260 dp, converted to pixels.
		params.height = Utils.dipToInt(this, 260);
		facePanel.setLayoutParams(params);
		list_tags = (ListView)findViewById(R.id.list_tags);
		enable_comment = (ToggleButton)findViewById(R.id.enable_comment);
		btn_selected_linear = (LinearLayout) findViewById(R.id.btn_selected_linear);
		btn_selected_icon_default = (ImageView) findViewById(R.id.btn_selected_icon_default);
		btn_selected_icon_arrow = (ImageView) findViewById(R.id.btn_selected_icon_arrow);
		btn_selected_icon_group = (ImageView) findViewById(R.id.btn_selected_icon_group);
		btn_shareto_fb = (Button)findViewById(R.id.btn_shareto_fb);
		btn_shareto_tw = (Button)findViewById(R.id.btn_shareto_tw);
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
		// Inserts "#" at the cursor, with a leading space unless the cursor is at the start or
		// after a space. Example: "hello|" becomes "hello #", "hi |" becomes "hi #". The text
		// watcher then sees an empty tag and lists all tags, and the keyboard is raised if it was
		// hidden.
		btn_feed_tag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable editFeed = feedText.getText();
				int cursorStart = feedText.getSelectionStart();
				if ( cursorStart == 0 ) {
					editFeed.insert(cursorStart, "#");
				} else {
					if ( editFeed.charAt(cursorStart - 1) == ' ' ) {
						editFeed.insert(cursorStart, "#");
					} else {
						editFeed.insert(cursorStart, " #");
					}
				}
				if ( !isKeyboardShow ) {
					InputMethodManager ipm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    	ipm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					insertFaceBtn.setBackgroundResource(R.drawable.c_face);
				}
				feedText.requestFocus();
			}
		});
		
		// Builds bqCache by inverting the emoticon name-to-resource map.
		for (Iterator<String> iter = EmoticonManager.getInstace().getDigiBqMap().keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			int value = (Integer) EmoticonManager.getInstace().getDigiBqMap().get(key);
			bqCache.put(value, key);
		}
		facePanel.setAdapter(new AppsAdapter());
		facePanel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Uses the list loaded in initConfig, which comes from the same EmoticonManager
				// call as the adapter's list, so grid position gives the same sticker.
				EmoticonBean bean = list.get(position);
				feedText.addText(bean.getName());
			}
		});
		// Button looks start from the saved share settings, not from token checks; tokens are
		// verified only when sending or toggling.
		if (getApp().getSendPostShareToFB()) {
			btn_shareto_fb.setBackgroundResource(R.drawable.share_fb_pressed);
		} else {
			btn_shareto_fb.setBackgroundResource(R.drawable.share_fb_normal);
		}
		if (getApp().getSendPostShareToTW()) {
			btn_shareto_tw.setBackgroundResource(R.drawable.share_tt_pressed);
		} else {
			btn_shareto_tw.setBackgroundResource(R.drawable.share_tt_normal);
		}
		btn_shareto_fb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The saved share setting tells whether sharing is on. Pressing the button clears the token to
				// switch it off. Declining the login dialog changes nothing.
				if (getApp().getSendPostShareToFB()) {
					btn_shareto_fb.setBackgroundResource(R.drawable.share_fb_normal);
					getApp().saveSendPostShareToFB(false);
					fb_token = null;
				} else {
					fb_token = FacebookInfo.getSingleton().getAccessToken(getApplicationContext());
					if (fb_token != null && !fb_token.equals("")) {
						btn_shareto_fb.setBackgroundResource(R.drawable.share_fb_pressed);
						getApp().saveSendPostShareToFB(true);
					} else {
						DialogBuilder.alert(
								SendFeedNew.this,
								R.string.share_fb_login_txt,
								R.string.facebook, R.string.common_cancel,
								R.string.connect_btn_text,
			                    new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int which) {
			                        }
			                    },
			
			                    new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										loginFacebook();
									}
								});
					}
				}
			}
		});
		btn_shareto_tw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same pattern as the Facebook button. Sharing is switched on only when the stored
				// session has a non-empty token; otherwise the dialog can launch TwitterLogin with
				// request code 2013.
				if (getApp().getSendPostShareToTW()) {
					btn_shareto_tw.setBackgroundResource(R.drawable.share_tt_normal);
					getApp().saveSendPostShareToTW(false);
					tw_token = null;
					tw_secret = null;
				} else {
					Map<String, String> info = TwitterLogin
							.readSessionInfo(getApplicationContext());
					if (info != null) {
						tw_token = info.get("oauth_token");
						tw_secret = info.get("oauth_token_secret");
					}
					if (tw_token != null && !tw_token.equals("")) {
						btn_shareto_tw.setBackgroundResource(R.drawable.share_tt_pressed);
						getApp().saveSendPostShareToTW(true);
					} else {
						DialogBuilder.alert(
								SendFeedNew.this,
								R.string.share_twitter_login_txt,
								R.string.twitter, R.string.common_cancel,
								R.string.connect_btn_text,
			                    new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int which) {
			                        }
			                    },
			
			                    new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										Intent intent = new Intent(SendFeedNew.this, TwitterLogin.class);
										SendFeedNew.this.startActivityForResult(intent, 2013);
									}
								});
					}
				}
			}
		});
		
		// Toggles between the emoji panel and the keyboard. If the keyboard is up it is only
		// hidden here; the resize listener then sends MSG_KEYBOARD_HIDE, and InputHandler shows
		// the panel because isExpandGridView is now true. A second press raises the keyboard, and
		// the resize path hides the panel.
		insertFaceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_limit.setVisibility(View.GONE);
				if (!isExpandGridView) {
					isExpandGridView = true;
					if (isKeyboardShow) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					} else {
						facePanel.setVisibility(View.VISIBLE);
					}
					insertFaceBtn.setBackgroundResource(R.drawable.c_keyboad);
				} else {
					isExpandGridView = false;
					InputMethodManager ipm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					ipm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					feedText.requestFocus();
					insertFaceBtn.setBackgroundResource(R.drawable.c_face);
				}
			}
		});
		mInputHandler = new InputHandler();
		// Infers keyboard state from the root's height. The first call records it, but the value
		// is dropped when the visible frame's top (status bar) is 0, so a later resize retries.
		// After that, a height within 1 px of the recorded one means hidden, anything else means
		// shown. Example: recorded 1700, then 1000 means shown, then 1700 again means hidden. View
		// changes go through mInputHandler, so they run after this callback returns.
		send_new_feed_root.setOnResizeListener(new  ResizeLayout.OnResizeListener() {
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
					isKeyboardShow = false;
					facePanel.setVisibility(View.GONE);
					Message msg = new Message();
					msg.what = MSG_KEYBOARD_HIDE;
					mInputHandler.sendMessage(msg);
				} else {
					isExpandGridView = false;
					isKeyboardShow = true;
					Message msg = new Message();
					msg.what = MSG_KEYBOARD_SHOW;
					mInputHandler.sendMessage(msg);
				}
			}
		});
		
		/*enable comment button*/
		enable_comment.setChecked(isEnableComment.equals("1"));
		// Saves the choice at once under the per-user key that initConfig reads.
		enable_comment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				isEnableComment = arg1? "1" : "0";
				SharedPreferencesManager.saveStringInfo(
						getApplicationContext(),
						LoginInfo.getSingleton().getId()+":enable_comment",
						isEnableComment);
			}
		});
		// Header tap on the privacy selector. With the keyboard up it hides the keyboard, and the
		// resize path then shows the privacy list because no panel is requested. With the emoji
		// panel open it swaps the panel for the list. Otherwise it hides both and raises the
		// keyboard.
		btn_selected_linear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isKeyboardShow) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
					if (isExpandGridView) {
						isExpandGridView = false;
						insertFaceBtn.setBackgroundResource(R.drawable.c_face);
						layout_limit.setVisibility(View.VISIBLE);
						facePanel.setVisibility(View.GONE);
					} else {
						layout_limit.setVisibility(View.GONE);
						facePanel.setVisibility(View.GONE);
						InputMethodManager ipm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						ipm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						feedText.requestFocus();
					}
				}
				
			}
		});
		InitCheckPrivacyDefault();
		InitTagList();
		initCityInfo();
		((LinearLayout)this.findViewById(R.id.share_public)).setOnClickListener(clickListener_PrivacyDefault);
		((LinearLayout)this.findViewById(R.id.share_only_fans)).setOnClickListener(clickListener_PrivacyDefault);
		((LinearLayout)this.findViewById(R.id.share_only_friends)).setOnClickListener(clickListener_PrivacyDefault);
		((LinearLayout)this.findViewById(R.id.share_only_me)).setOnClickListener(clickListener_PrivacyDefault);
		photpImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only when the storage card check passes. Without a photo it opens the camera
				// screen with animation key 4. With a photo it reopens VoicePhotoMaker with the
				// photo and any voice clip. Either way this screen closes.
				if (Utils.checkIsCardExist(SendFeedNew.this)) {
					if(pathPhoto == null){
						Intent intent = new Intent(SendFeedNew.this, SpyCamActivity.class);
						intent.putExtra("ANIM_ACTION_KEY", 4);
						startActivity(intent);
						finish();
					}else{
						Intent intent = new Intent(SendFeedNew.this, VoicePhotoMaker.class);
						intent.putExtra("pathPhoto", pathPhoto);
						intent.putExtra("ANIM_ACTION_KEY", 1);
						if(pathVoice != null){
							intent.putExtra("pathVoice", pathVoice);
							intent.putExtra("voiceLength", voiceLength);
						}
						startActivity(intent);
						finish();
					}
				}
			}
		});
    }
	
	/**
	 * Gets the Facebook object on first use. onComplete marks sharing on and, if a send is
	 * pending, resumes at the Twitter step. onCancel turns sharing off and clears isSendNewPost,
	 * which abandons the pending send. Errors only show an alert and leave state unchanged.
	 */
	private void loginFacebook() {
		if (facebook == null)
			facebook = FacebookInfo.getSingleton().getFacebook();
		facebook.authorize(SendFeedNew.this,
				AVC.FACEBOOK_PERMISSIONS, new FacebookInfo.MyDialogListener() {

					@Override
					public void onComplete(String accessToken, long endTime) {
						fb_token = accessToken;
						btn_shareto_fb.setBackgroundResource(R.drawable.share_fb_pressed);
						getApp().saveSendPostShareToFB(true);
						if ( isSendNewPost ) {
							boolean isShareTW = getApp().getSendPostShareToTW();
							if (isShareTW) {
								checkTwitterTokenValid();
							} else {
								sendNewPost();
							}
						}
					}

	                @Override
	                public void onFacebookError(FacebookError e) {
	                	DialogBuilder.alert(SendFeedNew.this, e.toString(), "Facebook");
	                }

	                @Override
	                public void onError(DialogError e) {
	                	DialogBuilder.alert(SendFeedNew.this, e.toString(), "Facebook");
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
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(pathPhoto == null){
	       		showSaveDraft();
        	}else{
        		Intent intent = new Intent(this, VoicePhotoMaker.class);
        		intent.putExtra("pathPhoto", pathPhoto);
				intent.putExtra("ANIM_ACTION_KEY", 1);
				if(pathVoice != null){
					intent.putExtra("pathVoice", pathVoice);
					intent.putExtra("voiceLength", voiceLength);
				}
				startActivity(intent);
				finish();
        	}
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		if ( requestCode == 0 || data == null ) {
			return;
		}
		switch(requestCode) {
		case 	2013:
			tw_token  = data.getStringExtra("oauth_token");
			tw_secret = data.getStringExtra("oauth_token_secret");
			if (tw_token != null && !tw_token.equals("") && tw_secret != null && !tw_secret.equals("")) {
				btn_shareto_tw.setBackgroundResource(R.drawable.share_tt_pressed);
				getApp().saveSendPostShareToTW(true);
				if ( isSendNewPost ) {
					sendNewPost();
				}
			} else {
				tw_token = null;
				tw_secret = null;
				btn_shareto_tw.setBackgroundResource(R.drawable.share_tt_normal);
				getApp().saveSendPostShareToTW(false);
				isSendNewPost = false;
			}
			break;
		default:
			if (data != null) {
				facebook.authorizeCallback(requestCode, resultCode, data);
			}
			break;
		}
	}

	/**
	 * Each privacy row's view tag holds its code as text, e.g. "-3". Re-tapping the selected row
	 * does nothing. Otherwise the old check mark is cleared before privacy_value changes, because
	 * unCheckPrivacyIcon finds the row from the current value; then the header is refreshed and
	 * the choice is saved per user.
	 */
	private View.OnClickListener clickListener_PrivacyDefault = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int tag = Integer.parseInt(view.getTag().toString());
			if (SendFeedNew.this.privacy_value != tag) {
				unCheckPrivacyIcon();
				SendFeedNew.this.privacy_value = tag;
				view.findViewById(R.id.icon_select).setVisibility(View.VISIBLE);
				setSelectedIconAndText(null);
				SharedPreferencesManager.saveStringInfo(
						SendFeedNew.this.getApplicationContext(),
						LoginInfo.getSingleton().getId()+":privacy_value",
						""+SendFeedNew.this.privacy_value);
			}
		}
	};

	private void unCheckPrivacyIcon() {
		int resId;

		// Unknown codes, such as a positive group id, map to the public row.
		switch (privacy_value) {
		case -1:
			resId = R.id.share_public;
			break;

		case -4:
			resId = R.id.share_only_fans;
			break;

		case -3:
			resId = R.id.share_only_me;
			break;

		case -2:
			resId = R.id.share_only_friends;
			break;

		default:
			resId = R.id.share_public;
		}
		LinearLayout layPrivacy = (LinearLayout)findViewById(resId);
		layPrivacy.findViewById(R.id.icon_select).setVisibility(View.INVISIBLE);
	}

	/**
	 * Same code-to-row mapping as unCheckPrivacyIcon, but shows the mark for the loaded value and
	 * then sets the header icon and share buttons to match.
	 */
	private void InitCheckPrivacyDefault() {
		int resId;

		switch (privacy_value) {
		case -1:
			resId = R.id.share_public;
			break;

		case -4:
			resId = R.id.share_only_fans;
			break;

		case -3:
			resId = R.id.share_only_me;
			break;

		case -2:
			resId = R.id.share_only_friends;
			break;

		default:
			resId = R.id.share_public;
		}
		LinearLayout layPrivacy = (LinearLayout)findViewById(resId);
		layPrivacy.findViewById(R.id.icon_select).setVisibility(View.VISIBLE);
		setSelectedIconAndText(null);
	}

	/**
	 * The adapter holds SocialManager's tagsAdapterSrc and atAdapterSrc lists by reference, so
	 * dealWell and dealAt refill those lists and only need notifyDataSetChanged. SocialManager can
	 * also ask for a refresh by sending what == 1 to the tag handler.
	 */
	private void InitTagList() {
		SocialManager dataEngineInstance = SocialManager.getInstance();
		dataEngineInstance.setTagHandler(new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if ( msg.what == 1 ) {
					tags_adapter.notifyDataSetChanged();
				}
			}
		});
		tags_adapter = new TagsAdapter(this, dataEngineInstance.tagsAdapterSrc, dataEngineInstance.atAdapterSrc);
		list_tags.setAdapter(tags_adapter);
		list_tags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Replaces the text between the last marker and the cursor with the chosen item
				// plus a space. Example: "go #ca|" picking "cat" gives deleteStart 4 and deleteEnd
				// 6, and the result is "go #cat ". A picked user is added to atListSelection once.
				String strNew2Replace;
				int deleteStart;
				int deleteEnd;
				// The display type is the one set by the most recent dealWell or dealAt call, so
				// it matches the rows the user tapped.
				int type = tags_adapter.getDisplayType();
				int cursorEnd = feedText.getSelectionStart();
				Editable editFeed = feedText.getText();
				String strFeedSrc = editFeed.toString();
				if (type == 0) {
					strNew2Replace = tags_adapter.getItem(position).toString() + " ";
					deleteStart = strFeedSrc.substring(0, cursorEnd).lastIndexOf('#') + 1;
					deleteEnd = cursorEnd;
				} else {
					UserBean fb = (UserBean) tags_adapter.getItem(position);
					strNew2Replace = fb.getDisplayName() + " ";
					deleteStart = strFeedSrc.substring(0, cursorEnd).lastIndexOf('@') + 1;
					deleteEnd = cursorEnd;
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
	 * A positive privacy value means a group: group_pic becomes the group icon's background, using
	 * setBackground on API 16 and later. Every caller here passes null. Otherwise an icon is
	 * picked by code. Friends-only (-2) and only-me (-3) set the label and hide the share buttons,
	 * matching isShare2FB and isShare2TW, which never share for those two codes.
	 */
	private void setSelectedIconAndText(Bitmap group_pic) {
		int resId = R.drawable.share_to_public;
		if(privacy_value > 0 ){
			if (Build.VERSION.SDK_INT >= 16) {
				btn_selected_icon_group.setBackground(new BitmapDrawable(getApplicationContext().getResources(), group_pic));
		    } else {
		    	btn_selected_icon_group.setBackgroundDrawable(new BitmapDrawable(group_pic));
		    }
			btn_selected_icon_default.setVisibility(View.GONE);
			btn_selected_icon_arrow.setVisibility(View.GONE);
			btn_selected_icon_group.setVisibility(View.VISIBLE);
			showOrHideShareIcon(true);
		}else{
			switch (privacy_value) {
			case -1:
				resId = R.drawable.share_to_public;
				showOrHideShareIcon(true);
				break;
			
			case -4:
				resId = R.drawable.share_to_fans;
				showOrHideShareIcon(true);
				break;
			
			case -3:
				resId = R.drawable.share_to_me;
				label_limit_text.setText(getString(R.string.only_me));
				showOrHideShareIcon(false);
				break;
			
			case -2:
				resId = R.drawable.share_to_friends;
				label_limit_text.setText(getString(R.string.only_friends));
				showOrHideShareIcon(false);
				break;
			
			default:
				resId = R.drawable.share_to_public;
				showOrHideShareIcon(true);
			}
			btn_selected_icon_default.setBackgroundResource(resId);
			btn_selected_icon_default.setVisibility(View.VISIBLE);
			btn_selected_icon_arrow.setVisibility(View.VISIBLE);
			btn_selected_icon_group.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Changes views only when visibility actually changes; the label is reset to the "share on"
	 * text only on a hidden-to-shown change, replacing the privacy text set for -2 or -3.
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
	 * Sets the list height to fit every row. It sums each row's height measured with unspecified
	 * specs, plus one divider between each pair. Example: 3 rows of 40 px and a 1 px divider give
	 * 122.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		BaseAdapter listAdapter = (BaseAdapter) listView.getAdapter(); 
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int cnt = listAdapter.getCount(); 
		for (int i = 0; i < cnt; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight(); 
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}
	
	/**
	 * Shows either tag strings (displayType 0) or users (1). Both lists are shared with
	 * SocialManager and are filled by the text watcher.
	 */
	class TagsAdapter extends BaseAdapter {
		private LayoutInflater listContainer;
		private int itemViewResource;
		private List<String> listTag;
		private List<UserBean> listAt;
		private int displayType = 0;
		
		public TagsAdapter(Context context, List<String> dataTag,List<UserBean> dataAt) {
			this.listContainer = LayoutInflater.from(context);
			this.listTag = dataTag;
			this.listAt = dataAt;
		}

		public int setDisplayType2Tag() {
			displayType = 0;
			return displayType;
		}
		public int setDisplayType2At() {
			displayType = 1;
			return displayType;
		}
		public int getDisplayType() {
			return displayType;
		}

		@Override
		public final int getCount() {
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// View holder pattern: a recycled row keeps its child views in the view tag.
			TagsListItemView listItemView = null;
			if (convertView == null) {
				convertView = listContainer.inflate(R.layout.member_list_item, null);
				listItemView = new TagsListItemView();
				listItemView.friend_avatar = (ImageViewNext) convertView.findViewById(R.id.friend_avatar);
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
				UserBean fb = listAt.get(position);
				String uid = ""+fb.getId();
				String name = fb.getDisplayName();
				listItemView.item_text.setText(name);
				listItemView.item_text.setTag(uid);
				listItemView.digi_id.setText("Digi Number: "+uid);
				// The default avatar chosen by id is shown first and replaced only when a
				// non-empty image URL exists.
				listItemView .friend_avatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(fb.getId()));
				String url = fb.profile_image_url2;
				if ( url != null && !url.equals("") ) {
					listItemView.friend_avatar.loadFromDiskOrUrl(url, null);
				}
				listItemView.friend_avatar.setVisibility(View.VISIBLE);
				listItemView.digi_id.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		class TagsListItemView {
			public ImageViewNext friend_avatar;
			public TextView item_text;
			public TextView digi_id;
		}
	}

	/**
	 * Uses the camera screen's cached bitmap if present, otherwise decodes the file through
	 * readFileAndResize with 720 as the size argument. It compresses to JPEG at quality 90 into
	 * streamByte and picLen. A bitmap it decoded itself is recycled; the cached one is released
	 * through clearCacheBitmap(false). Returns false after a toast when decoding fails.
	 */
	private boolean loadPhotoFromDisk(String fullpath) {
		boolean ret = true;
		boolean isLoadFromDisk = false;
		Bitmap sendBitmap = SpyCamActivity.getCacheBitmap();
		if(sendBitmap == null){
			isLoadFromDisk = true;
			sendBitmap = Utils.readFileAndResize(fullpath, 720);
			if(sendBitmap == null){
				Toast.makeText(getApplicationContext(), R.string.app_out_of_memory, Toast.LENGTH_LONG).show();
				return ret = false;
			}
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		sendBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		streamByte = stream.toByteArray();
		picLen = streamByte.length;
		szBitmapType = "jpg";
		if(isLoadFromDisk){
			sendBitmap.recycle();
		}else{
			SpyCamActivity.clearCacheBitmap(false);
		}
		if(stream != null){
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	private void loadSmallPhotoToPhotoImage(String fullpath) {
		Bitmap sendBitmap = SpyCamActivity.getCacheBitmap();
		if(sendBitmap == null){
			// Falls back to decoding the file at the preview's layout width when the camera cache
			// is empty.
			sendBitmap = Utils.readFileAndResize(fullpath, photpImage.getLayoutParams().width);
			if(sendBitmap == null){
				Toast.makeText(getApplicationContext(), R.string.app_out_of_memory, Toast.LENGTH_LONG).show();
				return;
			}
		}
		photpImage.setImageBitmap(sendBitmap);
		photpImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Follows AsyncTask's method names, but execute calls onPreExecute and doInBackground on the
	 * caller's thread; onPostExecute runs from the network handler's onFinish, or directly when
	 * the photo can't be loaded.
	 */
	private class postFeedNew {
		private PostBean pbTemp = new PostBean();
		private String getTagsStrFromFeedText(String msg) {
			StringBuilder sb = new StringBuilder();
			// Collects every "#" followed by 1 to 50 characters that are not whitespace or "#",
			// joined without separators. Example: "I #love #cats!" gives "#love#cats!". A longer
			// tag contributes only its first 50 characters.
			Pattern p = Pattern.compile("#[^ \n\f\r\t#]{1,50}");
			Matcher m = p.matcher(msg);
			while (m.find()) {
				sb.append(m.group());
			}
			return sb.toString();
		}
		private boolean isShare2FB() {
			// Shares only for privacy codes other than friends-only and only-me, and only with a
			// non-empty token.
			boolean ret = privacy_value != -2
							&& privacy_value != -3
							&& (fb_token != null && !fb_token.equals(""));
			return ret;
		}
		private boolean isShare2TW() {
			boolean ret = privacy_value != -2
							&& privacy_value != -3
							&& (tw_token != null && !tw_token.equals(""));
			return ret;
		}
		/**
		 * Maps privacy codes to the PostBean privacy value: -1 to 1, -4 to 4, -3 to 0, -2 to 2,
		 * and anything else (a group id) to 3.
		 */
		private int getLimitValue(int privacy_value) {
			int ret;
			switch (privacy_value) {
			case -1:
				ret = 1;
				break;
			case -4:
				ret = 4;
				break;
			case -3:
				ret = 0;
				break;
			case -2:
				ret = 2;
				break;
			default:
				ret = 3;
			}
			return ret;
		}
		
	    public void execute(String... info) {
	        onPreExecute();
	        doInBackground(info);
	    }
	    protected void doInBackground(String... params) {
	    	// A failed photo load ends the send with a failure notification before any request is
	    	// built.
	    	if (pathPhoto != null) {
    			boolean ret = loadPhotoFromDisk(pathPhoto);
    			if (!ret) {
    				onPostExecute(null);
    				return;
    			}
	    	}
			String msg = feedText.getText().toString().trim();
			int count = atListSelection.size();
			for (int i = 0; i < count; i++) {
				UserBean fb = atListSelection.get(i);
				String displayName = fb.getDisplayName();
				// Rewrites the first "@name" for each selected user; both pattern and replacement
				// are quoted, so names with regex characters match literally. Example: "@Ann hi"
				// with Ann's id 7 becomes "@[7:Ann] hi".
				msg = msg.replaceFirst(Pattern.quote("@" + displayName), Matcher.quoteReplacement("@[" + fb.getId() + ":" + displayName + "]"));
			}
			HashMap<String, String> strMap = new HashMap<String, String>();
			// The temporary post shows at once in the feed with a "1s" age; its id is the same
			// temp id sent as "feedtmpid".
			pbTemp.isTemp = true;
			pbTemp.privacy = getLimitValue(privacy_value);
			pbTemp.created_at = null;
			pbTemp.created_at_show = "1s"; 
			pbTemp.userBean = MyUserInfo.getSingleton();
			String str = Utils.getTempId();
			strMap.put("feedtmpid", str );
			pbTemp.id = str;
			// "has_picture" carries the byte count, not a flag, and "has_voice" carries the
			// duration.
			strMap.put("has_picture", "" + picLen);
			strMap.put("has_voice", "" + voiceLength);
			if (msg.length() > 0) {
				strMap.put("msg", msg);
				pbTemp.text = MultiStyleText.parsePlainTextToSpannable(msg);
			}
			if ( picLen != 0 ) {
				strMap.put("picture_type", szBitmapType);
				pbTemp.bmiddle_pic = pathPhoto;
				pbTemp.original_pic = pathPhoto;
			}
			// Feed type 7 is set only when both a picture and a voice length are present.
			if ( picLen != 0 && voiceLength != 0 ) {
				strMap.put("feedtype", "7");
			}
			strMap.put("enable_comment", isEnableComment);
			// A positive privacy value is sent as a group id; the negative codes are sent as
			// privacy_value.
			if(privacy_value > 0){
				strMap.put("gid", privacy_value+"");
			}else{
				strMap.put("privacy_value", privacy_value+"");
			}
		    // Location fields are sent only once a city lookup has produced a result.
		    if (mCityStatus == 2){
		    	strMap.put("has_location", "0" );
		    	strMap.put("latitude", latitude );
		    	strMap.put("longitude", longitude );
		    	strMap.put("location", location );
		    	strMap.put("loc_json", location );
		    	strMap.put("city", city_name );
		    	strMap.put("region", region_code );
		    	strMap.put("region_name", region_name );
		    	strMap.put("country_code", country_code );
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

			// The body is the photo bytes followed by the voice bytes, with picLen marking the
			// split. Example: a 50,000-byte photo and a 20,000-byte clip give a 70,000-byte body,
			// voice from offset 50,000. A missing, directory, empty or over-100,000,000-byte voice
			// file resets has_voice to 0 and sends the photo bytes alone.
			byte[] binData;
			if(voiceLength != 0){
				File f = new File(pathVoice);
				if(!f.exists() || f.isDirectory() || f.length() == 0 || f.length()>100000000){
					voiceLength = 0;
					strMap.put("has_voice", "" + voiceLength);
					binData = streamByte;
				}else{
					strMap.put("voice_type", "high");
					// The size cap keeps the file length within int range for the cast.
					int len = (int) f.length();
					byte[] voicedata = new byte[len];
					try {
						pbTemp.voice_original = pathVoice;
						pbTemp.voice_time = voiceLength;
						InputStream is = new FileInputStream(f);
						is.read(voicedata);
						is.close();
						binData = new byte[picLen+len];
						System.arraycopy(streamByte, 0, binData, 0, picLen);
						System.arraycopy(voicedata, 0, binData, picLen, len);
						streamByte = null;
					} catch (IOException e) {
						e.printStackTrace();
						voiceLength = 0;
						strMap.put("has_voice", "" + voiceLength);
						binData = streamByte;
					}
				}
			}else{
				binData = streamByte;
			}
			// The temporary post is placed at the top of the shared list and the local-feed flag
			// is set before the request, so the feed can show the post while it uploads.
			SocialManager.getInstance().postList.add(0, pbTemp);
			FeedNotiInfo.getSingleton().isHasLocalFeed = true;
			NetworkEngine.getSingleton().postFeedNew(strMap, binData, new DigiJsonHttpResponseHandler() {
				@Override
				public void onFinish(FastJSONObject content) {
					postFeedNew.this.onPostExecute(content);
				}
			});
	    }

		/**
		 * A null result (photo load failure or no response) or a system error code gives a failure
		 * notification. On success the temp post takes the server's "status" object, temp flags
		 * are cleared, max_feed_id is raised if this id is higher, and the first 20 posts at most
		 * are cached as {"statuses":[...]}; 35 posts cache 20. The notification is deleted 3 s
		 * later whatever the outcome.
		 */
		protected void onPostExecute(FastJSONObject result) {
			if( result != null && !ERROR_CODE.hasSystemErrorCode(result) ) {
				try {
					pbTemp.setJsonStr(getApp(), result.getJSONObject("status").toString());
					pbTemp.isTemp = false;
					FeedNotiInfo.getSingleton().isHasLocalFeed = false;
					int max_feed_id = FeedNotiInfo.getSingleton().max_feed_id;
					if( max_feed_id < pbTemp.getIdInt())
						FeedNotiInfo.getSingleton().max_feed_id = pbTemp.getIdInt();
					FastJSONArray arr = new FastJSONArray();
					ArrayList<PostBean> list = SocialManager.getInstance().postList;
					int count = list.size() <= 20 ? list.size() : 20;
					for(int i = 0; i < count; i ++){
						arr.put(list.get(i).postJso);
					}
					FastJSONObject data = new FastJSONObject();
					try {
						data.put("statuses", arr);
						MyUserInfo.getSingleton().setCacheNewsList(getApplicationContext(), data.toString());
					} catch (Throwable e) {
						e.printStackTrace();
					}
	                pbTemp = null;
					NotificationInfoManager.getSingleton().ShowSendFeedNoti(R.drawable.sending, getString(R.string.request_sent));
				} catch (Throwable e) {
					NotificationInfoManager.getSingleton().ShowSendFeedNoti(R.drawable.close_it, getString(R.string.sending_fail));
					e.printStackTrace();
				}
			} else {
				NotificationInfoManager.getSingleton().ShowSendFeedNoti(R.drawable.close_it, getString(R.string.sending_fail));
			}
			handler.sendEmptyMessageDelayed(MSG_DELETE_NOTI, 3000);
	    }
	    protected void onPreExecute() {
	    	NotificationInfoManager.getSingleton().ShowSendFeedNoti(R.drawable.sending, getString(R.string.app_sending));
	    }
	}
	
	/**
	 * Same value as MSG_KEYBOARD_HIDE but handled by a different handler, so the two don't
	 * collide.
	 */
	private final int MSG_DELETE_NOTI = 2;
	private Handler handler = new Handler(){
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
	 * Asks for confirmation only when there is typed text or a photo. Menu index 0 (discard)
	 * clears the cached camera bitmap and closes; cancelling keeps the user editing. With nothing
	 * entered the screen closes at once.
	 */
	private void showSaveDraft() {
		if ( feedText.getText().toString().length() > 0 && activityType == 3 
			 || pathPhoto != null ) {
			int[] type = {2, 0};
    		String[] txt =
    			{
    				getString( R.string.discard_post)
    			};
    		DialogBuilder.show(
                SendFeedNew.this, "", txt,
                type,
                new IMenuDialogSelectedCallBack() {
					@Override
					public void onMenuSelected(int index) {
						switch (index) {
						case 0:
							SpyCamActivity.clearCacheBitmap();
				    		SendFeedNew.this.finish();
							break;
						}
					}
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                });
		}else{
    		SpyCamActivity.clearCacheBitmap();
    		SendFeedNew.this.finish();
		}
	}
    
    private void sendFeed() {
		// The editor content is copied through a temporary EditText to get its plain string.
		EditText editCache = new EditText(SendFeedNew.this );
		editCache.setText(feedText.getText());
		String feedText = editCache.getText().toString();
		// Sends if the text has any non-whitespace character or a photo exists. Example: "   "
		// with no photo shows a toast instead. isSendNewPost is set before the chain starts, so
		// login callbacks know to resume it.
		if ( feedText != null && !"".equals(feedText) && !"".equals(feedText.trim()) || pathPhoto != null ) {
			isSendNewPost = true;
			boolean isShareFB = getApp().getSendPostShareToFB();
			boolean isShareTW = getApp().getSendPostShareToTW();
			if (isShareFB) {
				checkFacebookTokenValid();
			} else if (isShareTW) {
				checkTwitterTokenValid();
			} else {
				sendNewPost();
			}
		} else {
			Toast.makeText(SendFeedNew.this, getString(R.string.send_null_note), Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * Keyboard shown hides both panels and resets the face button icon. Keyboard hidden shows the
	 * emoji panel when one was requested, otherwise the privacy list.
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
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Clears every location field and shows the button that starts a lookup.
	 */
	public void setCityNone(){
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

	/**
	 * Reads the lookup result held in SocialManager. The label falls back from city to region name
	 * to country name; e.g. an empty city with region "Ontario" shows "Ontario". When all three
	 * are empty, or there is no result, the state goes back to no city.
	 */
	public void setCityResult(){
		LocationFromHttp cityInfo = SocialManager.getInstance().cityInfo;
		if( cityInfo.hasResult() ){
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
			String text = city_name;
			if( text == null || text.length() == 0 ){
				text = region_name;
				if( text == null || text.length() == 0 ){
					text = cityInfo.getCountryName();
				}
			}
			if( text != null && text.length() != 0 ){
				city_result.setText( text );
			}else{
				mCityStatus = 0;
				setCityNone();
			}
		}else{
			setCityNone();
		}
	}

	/**
	 * Shows the spinner, clears earlier location data and starts a reload; mCityHandler gets what
	 * == 0 when it completes and then reads the result.
	 */
	public void startReloadCity(){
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

	private Handler mCityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if( msg.what == 0 ){
				setCityResult();
			}
		}
	};
	
  	/**
  	 * Tapping a shown city offers to remove it, and tapping the empty city button starts a lookup.
  	 * The screen starts with no city, so no location is sent unless the user asks for one.
  	 */
  	public void initCityInfo(){
  		
  		city_result.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    String[] str = {getString(R.string.remove_city)};
			    DialogBuilder.show( SendFeedNew.this, "", str, "", false,
			    		new IMenuDialogSelectedCallBack() {
							@Override
							public void onMenuSelected(int index) {
								switch( index ){
									case 0: setCityNone(); break;
								}
							}
			    		},
			    		new DialogInterface.OnCancelListener(){
			    			  @Override
							public void onCancel(DialogInterface dialog) {
		
			    			}
			    		});
			}
		});

		city_none.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startReloadCity();
			}
		});
		setCityNone();
	}
    
	/**
	 * State 0 shows the empty layout with its button, 1 the same layout with a spinner, and 2 the
	 * result text; other values leave the views as they are.
	 */
	public void setCityButtonStyle(){
		switch( mCityStatus ){
		case 0:
			if( city_none_layout.getVisibility() != View.VISIBLE ){
				city_none_layout.setVisibility(View.VISIBLE);
			}
			city_none.setVisibility(View.VISIBLE);
			city_loading.setVisibility(View.GONE);
			if( city_result.getVisibility() != View.GONE ){
				city_result.setVisibility(View.GONE);
			}
			break;
		case 1:
			if( city_none_layout.getVisibility() != View.VISIBLE ){
				city_none_layout.setVisibility(View.VISIBLE);
			}
			city_none.setVisibility(View.GONE);
			city_loading.setVisibility(View.VISIBLE);
			if( city_result.getVisibility() != View.GONE ){
				city_result.setVisibility(View.GONE);
			}
			break;
		case 2:
			if( city_result.getVisibility() != View.VISIBLE ){
				city_result.setVisibility(View.VISIBLE);
			}
			if( city_none_layout.getVisibility() != View.GONE ){
				city_none_layout.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	public void execute(String response) {
		
	}
	@Override
	protected int getContentViewLayout() {
		return R.layout.send_new_feed_new;
	}

	/**
	 * Writes an empty string under the per-user key "Draft.<id>".
	 */
	private void deleteDraft() {
		String szDraft = "";
		String szKey = "Draft." + LoginInfo.getSingleton().getId();
		SharedPreferencesManager.saveStringInfo(this, szKey, szDraft );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			showSaveDraft();
			break;
		case R.id.send_feed_menu:
			sendFeed();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.send_feed_menu, menu);
		return true;
	}

}
