/*
 * Shows the chat conversation list tab. It builds the list either from the message manager's data
 * plus prompt rows (set avatar, Facebook and mobile contact invites) or, when the search bar has
 * text, from a search over messages and friends, and opens the matching screen when a row is
 * tapped. updateListView is the central refresh: text changes, onResume, the info-changed
 * broadcast and the avatar upload all lead to it, and it also decides whether the footer offers
 * loading more. A popup under the title's right button toggles speaker/earpiece mode, creates a
 * chat, starts a web login or a QR scan. A newly chosen avatar comes back through
 * onActivityResult, which resizes and uploads the photo and writes the returned icon URLs into the
 * user profile and its cached JSON.
 */
package com.fenlabex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.Toast;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfo.Type;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.NotificationThread;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngineImpl;
import com.fenlabex.service.WebLog;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.ChatMessageListView;
import com.fenlabex.ui.DigiSearchBar;
import com.fenlabex.ui.MessagePopupWindow;
import com.fenlabex.ui.MsgListFootView;
import com.fenlabex.ui.PopupWindowItemView;
import com.fenlabex.ui.SpeakStatePopupWindowItemView;
import com.fenlabex.ui.more.MainNoNet;
import com.fenlabex.utils.DigiBaseBroadcastReceiver;
import com.fenlabex.utils.FileManager;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.GroupJoin;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiTabActivity;
import com.fenlabex.view.activity.InviteFriendsActivity;
import com.fenlabex.view.activity.WebLoginActivity;
import com.fenlabex.view.chat.Chat;
import com.fenlabex.view.chat.Chat.IntentParam;
import com.fenlabex.view.chat.CreateChatActivity;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.global.context.helper.GlobalContextHelper;
import com.google.zxing.client.android.CaptureActivity;
import com.zalvano.spycamera.SpyCamActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * UI interactive operation:
 * 1)	Start one-to-one chat: click on the one-to-one chat in the list
 * 2)	Start group chat : click on the group chat in the list
 * 3)	Start to discuss chat : click on the discuss chat in the list
 * 4)	Search contacts and group chat in MessageView
 * 5)	Search contacts and chat Messages in MessageView
 * 6)	Scroll to the bottom to load more
 * 7)	Double-tap the title to scroll to the top
 * 8)	SpeakerState:loudspeaker/earpiece Switch
 * 9)	Create Chat : click create chat icon
 * 10)	Long Click on an item show context menu .
 * 
 */

public class ChatMessagesFragment extends DigiBaseFragment implements OnCancelListener {
    /**
     * Conversation rows live here, with the search bar added as a header view, so click positions
     * are one ahead of the data index; the item click handler subtracts one to account for it.
     */
    private ChatMessageListView mListView;
    /**
     * Footer whose state drives paging: updateListView sets state 2 when more can be loaded, and
     * loadMore accepts a request only in state 2, switching it to 3 so a second request is not
     * sent before the list is rebuilt.
     */
    private MsgListFootView mListFootView;
    /**
     * Warning bar shown by updateNetStateUI while the network can't be reached; tapping it opens
     * MainNoNet.
     */
    private View mNotConnectedView;
    private DigiSearchBar mSearchBar;
    /**
     * Menu opened from the title's right button; that button is made unclickable while the menu is
     * open and re-enabled from its dismiss listener.
     */
    private MessagePopupWindow mPopupWindow;
    /**
     * Menu row that shows whether speaker mode is on; updateSoundView keeps its state in line with
     * the stored sound mode.
     */
    private SpeakStatePopupWindowItemView mSpeakStateItem;
    /**
     * Holds the upload progress dialog, or null when none is shown; showProcessDlg only builds one
     * while this is null, so repeated calls never stack dialogs, and removeProgressDlg puts it
     * back to null.
     */
    private Dialog mProgressDlg = null;
    /**
     * One shared instance for every long press: the long click handler stores the pressed item in
     * it before showing the dialog, so the hide action always acts on the most recently pressed
     * row.
     */
    private MyOnDeleteMsgItemClickListener mOnDeleteItemClickListener = new MyOnDeleteMsgItemClickListener();

    @Override
    protected int getContentViewLayout() {
        return R.layout.messages_intab_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the content layout; every view lookup below is made in the view
        // it returns.
        View retView = super.onCreateView(inflater, container, savedInstanceState);

        setLeftButtonVisibility(View.INVISIBLE);

        mListView = (ChatMessageListView) retView.findViewById(R.id.main_chatting_lv);
        mListView.setScrollingCacheEnabled(false);
        mNotConnectedView = retView.findViewById(R.id.no_net_warn_ll);
        mNotConnectedView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoNoNet();
            }

        });

        // The footer is inflated without a parent and bound to the list through init rather than
        // through a layout.
        mListFootView = (MsgListFootView) inflater.inflate(R.layout.message_footer, null);
        mListFootView.init(mListView);

        // The search bar is inflated on its own and attached below as a list header, so it scrolls
        // together with the rows.
        mSearchBar = (DigiSearchBar) View.inflate(getActivity(), R.layout.digi_search_bar, null);
        mSearchBar.setTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change rebuilds the whole list: empty text gives the normal list, any
                // other text gives search results.
                updateListView();
            }

        });
        mListView.addHeaderView(mSearchBar);

        mListView.init();
        mListView.setOnItemClickListener(new getItemClickListener());
        mListView.setOnItemLongClickListener(new MyOnItemLongClickListener());
        // Touching the list ends search input and hides the keyboard; returning false leaves the
        // touch to the list, so scrolling and clicks still work.
        mListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mSearchBar.finishInput(true);
                DigiApplication.getSingleton().hideSoftKeyBoard(getActivity());
                return false;
            }

        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Auto paging runs only when a scroll comes to rest and the list holds more than 5
                // rows. It fires once the last visible position is within the final nine
                // positions: with 30 rows the limit is 30 - 1 - 8 = 21, so a last visible position
                // of 21 or more calls loadMore, which still ignores the call unless the footer is
                // ready.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getCount() > 5) {
                    if (view.getLastVisiblePosition() >= view.getCount() - 1 - 8) {
                        loadMore();
                    }
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

        });

        View popupWindowView = inflater.inflate(R.layout.layout_message_popup_window, null);
        mPopupWindow = new MessagePopupWindow(popupWindowView);
        mPopupWindow.setOnDismissListener(new OnDismissListener() {
            // Built while onCreateView runs on the main thread, so its messages are handled there;
            // posting instead of calling setRightButtonClickable directly moves the re-enable to a
            // later pass of the message loop, after the dismiss has finished.
            private Handler mHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    setRightButtonClickable(true);
                }

            };

            @Override
            public void onDismiss() {
                mHandler.sendEmptyMessage(0);
            }
        });

        mSpeakStateItem = (SpeakStatePopupWindowItemView) mPopupWindow.getItemViewById(R.id.speak_item);
        mSpeakStateItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Activity context = getActivity();
                int mode;
                int toastStrId;
                // Toggle between two modes: normal becomes in-communication with the speaker_on
                // toast, and any mode other than normal goes back to normal with the speaker_off
                // toast.
                if (MyUserInfo.getSingleton().getSoundMode(context) == AudioManager.MODE_NORMAL) {
                    mode = AudioManager.MODE_IN_COMMUNICATION;
                    toastStrId = R.string.speaker_on;
                } else {
                    mode = AudioManager.MODE_NORMAL;
                    toastStrId = R.string.speaker_off;
                }
                MyUserInfo.getSingleton().setSoundMode(context, mode);
                DialogBuilder.showToast(toastStrId);
                mPopupWindow.dismiss();
                // Runs after the new mode is stored, so the menu row and the ear icon show the
                // mode just chosen.
                updateSoundView();
            }

        });

        PopupWindowItemView createChatItem = mPopupWindow.getItemViewById(R.id.create_chat_item);
        createChatItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CreateChatActivity.class);
                ChatMessagesFragment.this.startActivity(intent);
                mPopupWindow.dismiss();
            }
        });

        PopupWindowItemView webChatItem = mPopupWindow.getItemViewById(R.id.web_chat_item);
        webChatItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The web login call is made before WebLoginActivity opens, with the type extra
                // marking the request as a web login.
                WebLog.getSingleton().webLogin();
                Intent intent = new Intent(getActivity(), WebLoginActivity.class);
                intent.putExtra("type", "WEBLOGIN");
                ChatMessagesFragment.this.startActivity(intent);
                mPopupWindow.dismiss();
            }
        });

        PopupWindowItemView scanORCodeItem = mPopupWindow.getItemViewById(R.id.scan_qr_code_item);
        scanORCodeItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same type extra key is used by the web login item, here with the scan value
                // for CaptureActivity.
                String type = "SCANQRCODE";
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                intent.putExtra("type", type);
                ChatMessagesFragment.this.startActivity(intent);
                mPopupWindow.dismiss();
            }
        });

        // The right title button opens the menu through mTitleRightButtonListener.
        setRightImageIdAndListener(R.drawable.action_bar_ico_magic, mTitleRightButtonListener);

        // a second tap on the title within 300 ms scrolls the list to the top
        getTitleSubclass().getTitleStringView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime < 300) {
                    // Position 0 is the search bar header, so this also reveals the bar.
                    // lastClickTime is not renewed here, so further taps within 300 ms of the
                    // recorded tap keep scrolling to the top.
                    mListView.setSelection(0);
                } else {
                    lastClickTime = System.currentTimeMillis();
                }
            }
        });

        updateSoundView();

        // Both receivers are registered through the base class; they refresh the title, the
        // network bar and the list when their broadcasts arrive.
        addUpdateViewReceiver(new NetworkReceiver());
        addUpdateViewReceiver(new ReadNewMsgReceiver());

        // Selects the first position after the header views, so the list opens with the search bar
        // scrolled just above the visible rows.
        mListView.setSelection(mListView.getHeaderViewsCount());
        return retView;
    }

    /**
     * Opens a discuss chat for a row. A non-zero server session id creates or fetches a Discuss
     * session by that id; failing that, a non-zero client session id looks up the existing
     * session; if both are zero nothing opens. Name and icon are copied from the row and saved
     * before Chat starts, since Chat receives only the client session id.
     */
    private void gotoTempChat(int position) {
        ChatMsgInfoManager.ItemType item = mListView.getItem(position);
        ChatSessionInfo info;
        if (item.getSessionId() != 0) {
            info = ChatSessionInfoManager.getSingleton().createSessionByServerId(item.getSessionId(), Type.Discuss);
        } else if (item.getClientSessionId() != 0) {
            info = ChatSessionInfoManager.getSingleton().getSessionByClientId(item.getClientSessionId());
        } else {
            return;
        }
        info.setName(item.getName());
        info.setIcon(item.getIconUrl());
        info.saveToDataBase();
        Intent intent = new Intent(getActivity(), Chat.class);
        intent.putExtra(IntentParam.ClientSessionId.name(), info.getClientId());
        startActivity(intent);
    }

    private void gotoGroupJoin(int position) {
        ChatMsgInfoManager.ItemType item = mListView.getItem(position);
        // Concatenation turns the numeric session id into the string the notiId extra carries.
        String userId = "" + item.getSessionId();
        Intent intent = new Intent(getActivity(), GroupJoin.class);
        intent.putExtra("notiId", userId);
        intent.putExtra("noti_type", "noti_group_join");

        // The unread count is passed on first and then zeroed on the row, so the count reaches
        // GroupJoin but is not reported again from this list.
        int unreadCnt = item.getUnreadCount();
        intent.putExtra("unreadCnt", unreadCnt);
        // not to read notification next in tab action
        item.setUnreadCount(0);

        intent.putExtra("fromview", "MessageInTab");

        startActivity(intent);
    }

    /**
     * Opens a group chat by creating or fetching a Group session for the row's server session id,
     * saving the row's name and icon into it, then starting Chat with its client id.
     */
    private void gotoGroupChat(int position) {
        ChatMsgInfoManager.ItemType item = mListView.getItem(position);
        ChatSessionInfo info = ChatSessionInfoManager.getSingleton().createSessionByServerId(item.getSessionId(),
                Type.Group);
        info.setName(item.getName());
        info.setIcon(item.getIconUrl());
        info.saveToDataBase();
        Intent intent = new Intent(getActivity(), Chat.class);
        intent.putExtra(IntentParam.ClientSessionId.name(), info.getClientId());
        startActivity(intent);
    }

    /**
     * Shows the menu directly below the tapped button with no offset and disables the button until
     * the menu's dismiss listener enables it again.
     */
    OnClickListener mTitleRightButtonListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mPopupWindow.showAsDropDown(v, 0, 0);
            setRightButtonClickable(false);
        }

    };

    private void loadMore() {
        // Guard against requests while the footer is hidden (searching, or nothing more to load)
        // or already in state 3 because a load is under way.
        if (mListFootView.getVisibility() != View.VISIBLE || mListFootView.getState() != 2) {
            return;
        }
        mListFootView.setState(3);
        ChatMsgInfoManager.getSingleton().loadMore();
    }

    private void gotoNoNet() {
        Intent intent = new Intent(getActivity(), MainNoNet.class);
        this.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Time of the last recorded title tap; starting at 0 means the first tap can never count as
     * the second of a double tap, since the current time is far more than 300 ms past zero.
     */
    private long lastClickTime = 0;

    private void gotoFaceBookFriend() {
        Intent facebookIntent = new Intent(getActivity(), InviteFriendsActivity.class);
        facebookIntent.putExtra(DigiTabActivity.IntentParam.ACTIVE_TAB.name(), "facebook_friends");
        startActivity(facebookIntent);
    }

    private void gotoMobileFriend() {
        Intent contactIntent = new Intent(getActivity(), InviteFriendsActivity.class);
        contactIntent.putExtra(DigiTabActivity.IntentParam.ACTIVE_TAB.name(), "contact_friends");
        startActivity(contactIntent);
    }

    /**
     * Opens the photo selection menu from DialogBuilder with the codes 1 and 2; the picture comes
     * back through onActivityResult. Cancelling the menu clears the list's always-selected row and
     * redraws the list.
     */
    private void gotoSetAvatar(int position) {
        OnCancelListener cancelListener = new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mListView.setNoAlwaysSelectedItem();
                mListView.notifyDataSetChanged();
            }
        };
        DialogBuilder.ShowSelectPhotoMenu(this, 1, 2, cancelListener);
    }

    /**
     * Opens a one-to-one chat: creates or fetches a Single session for the row's server session
     * id, copies name, icon and app source into it, saves it, then starts Chat with its client id.
     */
    private void gotoChat(int position) {
        ChatMsgInfoManager.ItemType item = mListView.getItem(position);

        ChatSessionInfo info = ChatSessionInfoManager.getSingleton().createSessionByServerId(item.getSessionId(),
                Type.Single);
        info.setName(item.getName());
        info.setIcon(item.getIconUrl());
        info.setAppSource(item.getAppSource());
        info.saveToDataBase();
        Intent intent = new Intent(getActivity(), Chat.class);
        intent.putExtra(IntentParam.ClientSessionId.name(), info.getClientId());
        startActivity(intent);
    }

    /**
     * Required by the OnCancelListener interface the fragment implements; it has no effect.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result is handled first, so none of the request code branches below runs for
        // it.
        if (resultCode == Activity.RESULT_CANCELED) {
            // do nothing;
        } else if (requestCode == 1025) {
            // Request 1025 carries a picked image as a URI, which is handed on to startPhotoZoom
            // with this fragment.
            Uri uri = data.getData();
            SpyCamActivity.startPhotoZoom(this, uri);
        } else if (requestCode == 1024) {
            // Requests 1024 and 1026 both read temp.jpg from the image cache directory, show the
            // progress dialog and upload the picture.
            String path = FileManager.getImageCachePath(GlobalContextHelper.getContext());
            String fullpath = path + "temp.jpg";
            showProcessDlg();
            new GetUserIconTask().execute(fullpath);
        } else if (requestCode == 1026) {
            String path = FileManager.getImageCachePath(GlobalContextHelper.getContext());
            String fullpath = path + "temp.jpg";
            showProcessDlg();
            new GetUserIconTask().execute(fullpath);
        } else {
            // do nothing;
        }
    }

    /**
     * Despite its method names this is a plain class, not an AsyncTask: execute calls
     * doInBackground directly on the calling thread, and the upload result arrives later through
     * the response handler, which calls onPostExecute.
     */
    private class GetUserIconTask {
        public void execute(String... params) {
            doInBackground(params);
        }

        protected void doInBackground(String... params) {
            // A null byte array means the photo could not be read; onPostExecute(null) then only
            // dismisses the progress dialog.
            byte[] streamByte = loadPhotoFromDisk(params[0]);
            if (streamByte == null) {
                onPostExecute(null);
            } else {
                // The bytes are uploaded as a jpg; onFinish passes the server's JSON reply
                // straight to onPostExecute.
                NetworkEngineImpl.getSingleton().updateMyIcon("jpg", streamByte,
                        new DigiJsonHttpResponseHandler() {
                            @Override
                            public void onFinish(final FastJSONObject content) {
                                onPostExecute(content);
                            }
                        });
            }
        }

        private byte[] loadPhotoFromDisk(String fullpath) {
            // The file is read through Utils.readFileAndResize with 640 as its size argument; a
            // null bitmap leads to an out-of-memory toast and a null return.
            Bitmap sendBitmap = Utils.readFileAndResize(fullpath, 640);
            byte[] streamByte = null;
            if (sendBitmap == null) {
                Toast.makeText(GlobalContextHelper.getContext(), R.string.app_out_of_memory, Toast.LENGTH_LONG).show();
            } else {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Compressed as JPEG at full quality into memory; the resulting array is what gets
                // uploaded.
                sendBitmap.compress(CompressFormat.JPEG, 100, stream);
                streamByte = stream.toByteArray();
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return streamByte;
        }

        protected void onPostExecute(final FastJSONObject result) {
            // The progress dialog is removed first, so it goes away whether the reply is null, an
            // error or a success.
            removeProgressDlg();
            if (result != null) {
                try {
                    // A reply without a system error code updates the profile. Each icon size is
                    // written only if its key is present: higt_icon_url goes to url4,
                    // large_icon_url to url3, and mid_icon_url to both url2 and the main
                    // profile_image_url.
                    if (result != null && !ERROR_CODE.hasSystemErrorCode(result)) {
                        if (result.has("higt_icon_url")) {
                            String url = result.getString("higt_icon_url");
                            MyUserInfo.getSingleton().setProfile_image_url4(url);
                        }

                        if (result.has("large_icon_url")) {
                            String url = result.getString("large_icon_url");
                            MyUserInfo.getSingleton().setProfile_image_url3(url);
                        }

                        if (result.has("mid_icon_url")) {
                            String prefix_url = result.getString("mid_icon_url");
                            MyUserInfo.getSingleton().setProfile_image_url2(prefix_url);
                            MyUserInfo.getSingleton().setProfile_image_url(prefix_url);
                        }

                        // The cached user JSON is rewritten only when a cache entry exists; all
                        // four profile image URLs are copied into it, so the cache matches the
                        // in-memory profile.
                        String userStr = DataHelper.getMyUserCache();
                        if (userStr != null) {
                            FastJSONObject userObject = JSON.parseObject(userStr);
                            userObject.put("profile_image_url", MyUserInfo.getSingleton().getProfile_image_url());
                            userObject.put("profile_image_url2", MyUserInfo.getSingleton().getProfile_image_url2());
                            userObject.put("profile_image_url3", MyUserInfo.getSingleton().getProfile_image_url3());
                            userObject.put("profile_image_url4", MyUserInfo.getSingleton().getProfile_image_url4());
                            DataHelper.insertMyUserCache(userObject.toString());
                        }

                        // Requests the new main icon from the shared image loader at 128 by 128
                        // with no target view; the callback does nothing with the loaded bitmap.
                        DigiApplication.getSingleton().getAsyncImageLoader()
                                .loadDrawable(MyUserInfo.getSingleton().getProfile_image_url(), null, 128, 128,
                                        new AsyncImageLoader.ImageCallback() {

                                            @Override
                                            public void imageLoaded(Bitmap imageDrawable, ImageView imageView,
                                                    String imageUrl) {

                                            }
                                        });
                    } else {
                        // An error reply shows an alert with the message ERROR_CODE gives for it.
                        DialogBuilder.alert(getActivity(), ERROR_CODE.getSystemErrorMsg(GlobalContextHelper.getContext(), result), getString(R.string.app_tip));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Rebuilding the list re-checks the set-avatar prompt, which depends on the main
                // profile image URL just updated.
                updateListView();
            }
        }
    }

    /**
     * Dismisses the progress dialog if one is shown. An IllegalArgumentException from dismiss is
     * caught, and the field is reset to null in either case so the next showProcessDlg builds a
     * fresh dialog.
     */
    private void removeProgressDlg() {
        if (mProgressDlg != null) {
            try {
                mProgressDlg.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            mProgressDlg = null;
        }
    }

    /**
     * Shows a cancellable progress dialog only when none is held; cancelling it goes through
     * removeProgressDlg, so the field is cleared the same way as after an upload.
     */
    private void showProcessDlg() {
        if (mProgressDlg == null) {
            mProgressDlg = DialogBuilder.showProgress(getActivity(), getString(R.string.app_tip),
                    getString(R.string.app_waiting), true, new OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            removeProgressDlg();
                        }
                    });
        }
    }

    /**
     * Shows the no-network bar when GlobalContextHelper reports the network can't be reached, and
     * hides it otherwise.
     */
    private void updateNetStateUI() {
        // NewWorkState
        if (!GlobalContextHelper.getSingleton().isCanAccessNetwork()) {
            mNotConnectedView.setVisibility(View.VISIBLE);
        } else {
            mNotConnectedView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any row held as always selected, so returning to the tab leaves no row stuck in
        // the highlighted state.
        mListView.setNoAlwaysSelectedItem();
        mListView.notifyDataSetChanged();
        // Search input is ended before the rebuild, which then uses whatever text the bar still
        // holds.
        mSearchBar.finishInput(false);
        updateListView();
    }

    /**
     * Handles the single hide entry of the long press dialog, so the which index is not needed. A
     * non-zero server session id deletes that session's stored chat messages; failing that, a
     * non-zero client session id removes the temporary message; with both zero nothing changes.
     */
    private class MyOnDeleteMsgItemClickListener implements DialogInterface.OnClickListener {
        public ChatMsgInfoManager.ItemType mMsgItem;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mMsgItem.getSessionId() != 0) {
                ChatMsgInfoManager.getSingleton().getDbHelper().delChatMsg(mMsgItem.getSessionId());
            } else if (mMsgItem.getClientSessionId() != 0) {
                ChatMsgInfoManager.getSingleton().removeTempMsgByClientSessionId(mMsgItem.getClientSessionId());
            }
        }

    }

    class getItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LogUtility.traceBegin();
            // The search bar header takes position 0, so subtracting one gives the data index:
            // tapping position 3 opens data row 2.
            int index = position - 1;
            // An index equal to getCount() is treated as the row after the last item and asks for
            // more, still subject to loadMore's footer checks.
            if (index == mListView.getCount()) {
                loadMore();
            } else if (index < mListView.getCount() && !mListView.isHasAlwaysSelectedItemByIndex()) {
                ChatMsgInfoManager.ItemType item = mListView.getItem(index);
                ChatSessionInfo sessionInfo = ChatMsgInfoManager.getSingleton().gotoChat(item);
                // A null session means the row is not a chat, so its type string picks the screen;
                // unknown types do nothing.
                if (sessionInfo == null) {
                    String msgType = item.getType();
                    if ("noti_group_join".equals(msgType)) {
                        gotoGroupJoin(index);
                    } else if ("set_avatar".equals(msgType)) {
                        gotoSetAvatar(index);
                    } else if ("mobile_contact".equals(msgType)) {
                        gotoMobileFriend();
                    } else if ("facebook_contact".equals(msgType)) {
                        gotoFaceBookFriend();
                    }
                }
                LogUtility.traceEnd();
            }
        }
    }

    class MyOnItemLongClickListener implements OnItemLongClickListener {

        /**
         * Reads the item from the adapter at the raw position rather than the shifted data index.
         * When an item comes back, it is stored in the shared hide listener and a dialog titled
         * with the row's name offers one hide entry; returning true consumes the press so no click
         * follows, while a null item leaves the press unconsumed.
         */
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
            int index = position;
            boolean ret = false;

            ChatMsgInfoManager.ItemType msgItem = (ChatMsgInfoManager.ItemType) parent.getItemAtPosition(index);
            if (msgItem != null) {
                mOnDeleteItemClickListener.mMsgItem = msgItem;
                Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle((msgItem.getName()))
                        .setItems(new String[] { getResources().getString(R.string.hide) }, mOnDeleteItemClickListener).show();
                // Touching outside the dialog closes it without hiding anything.
                dialog.setCanceledOnTouchOutside(true);
                ret = true;
            }
            return ret;
        }
    }

    /**
     * Refreshes the title and the list whenever the message manager broadcasts ON_INFO_CHANGED.
     */
    private class ReadNewMsgReceiver extends DigiBaseBroadcastReceiver {

        @Override
        public String getActionName() {
            return ChatMsgInfoManager.ON_INFO_CHANGED;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitle();
            updateListView();
        }
    }

    /**
     * Listens for system connectivity changes and for the notification channel connecting or
     * disconnecting; each one refreshes the network bar and the title.
     */
    private class NetworkReceiver extends DigiBaseBroadcastReceiver {

        @Override
        public String[] getActionNames() {
            return new String[] { ConnectivityManager.CONNECTIVITY_ACTION, NotificationThread.ON_CHANNEL_CONNECT,
                    NotificationThread.ON_CHANNEL_DISCONNECT };
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetStateUI();
            updateTitle();
        }
    }

    private void updateTitle() {
        // Checked in order: "updating" is shown only while new messages are loading during the
        // first load, then "disconnected" while the notification thread is disconnected, otherwise
        // the normal title.
        if (ChatMsgInfoManager.getSingleton().isLoadingNew() && ChatMsgInfoManager.getSingleton().isFirstLoad()) {
            setTitle(R.string.updating);
        } else if (NotificationThread.getSingleton().isDisconnected()) {
            setTitle(R.string.disconnected);
        } else {
            setTitle(R.string.app_messages);
        }
    }

    /**
     * Filters the manager's message list with isSeachKeyMatch in its existing order; an empty
     * result gives an empty list, never null.
     */
    private ChatMsgInfoManager.ItemListType searchChatMsgList(String searchKey) {
        ChatMsgInfoManager.ItemListType searchMsgList = new ChatMsgInfoManager.ItemListType();
        ChatMsgInfoManager.ItemListType msgList = ChatMsgInfoManager.getSingleton().getDataList();
        for (ChatMsgInfoManager.ItemType item : msgList) {
            if (isSeachKeyMatch(item, searchKey)) {
                searchMsgList.add(item);
            }
        }
        return searchMsgList;
    }

    /**
     * Builds search rows for friends, plus the user's own entry. An empty key returns an empty
     * list; otherwise a friend matches on name or screen name containing the key, or on a numeric
     * id whose digits contain it, so key 12 matches id 3124. Each match becomes a pvp_chat row
     * whose session id is the friend's user id, with the tap-to-chat line.
     */
    private ChatMsgInfoManager.ItemListType searchFriendList(String searchKey) {
        ChatMsgInfoManager.ItemListType searchMsgList = new ChatMsgInfoManager.ItemListType();
        // names are compared in lower case, so the key is too
        String key = searchKey.toLowerCase();
        if (searchKey.length() > 0) {
            DigiApplication.getSingleton();
            FriendInfoManager.DataList ls = FriendInfoManager.getSingleton().getDataList();
            Iterator<FriendInfoManager.ItemType> it = ls.iterator();
            while (it.hasNext()) {
                FriendInfoManager.ItemType b = it.next();
                if ((b.getUser().getName() != null && b.getUser().getName().toLowerCase().contains(key))
                        || (b.getUser().getScreen_name() != null && b.getUser().getScreen_name().toLowerCase()
                                .contains(key)) || (b.getUser().getId() + "").contains(key)) {
                    ChatMsgInfoManager.ItemType map = new ChatMsgInfoManager.ItemType();
                    String displayName = b.getUser().getDisplayName();
                    map.setType("pvp_chat");
                    map.setSessionId(b.getUser().getId());
                    map.setIconUrl(b.getUser().profile_image_url2);
                    map.setLastText(getString(R.string.tap_to_chat));
                    map.setName(displayName);
                    searchMsgList.add(map);
                }
            }
            // The user's own entry is added when the own name contains the key; its session id
            // comes from the login id and its icon from the main profile image URL.
            MyUserInfo userInfo = MyUserInfo.getSingleton();
            String name = userInfo.getName();
            if (name != null && name.toLowerCase().contains(key)) {
                ChatMsgInfoManager.ItemType map = new ChatMsgInfoManager.ItemType();
                String displayName = name;
                map.setType("pvp_chat");
                map.setSessionId(LoginInfo.getSingleton().getId());
                map.setIconUrl(userInfo.getProfile_image_url());
                map.setLastText(getString(R.string.tap_to_chat));
                map.setName(displayName);
                searchMsgList.add(map);
            }
        }
        return searchMsgList;
    }

    /**
     * Speaker mode means the stored sound mode is in-communication; the ear icon shows only when
     * it is off.
     */
    public void updateSoundView() {
        boolean isSpeak = MyUserInfo.getSingleton().getSoundMode(getActivity()) == AudioManager.MODE_IN_COMMUNICATION;
        mSpeakStateItem.setState(isSpeak);
        setEarIconVisible(isSpeak ? false : true);
    }

    public void updateListView() {
        // Builds the rows from the current search text, then sets up the footer. The footer is
        // made visible once and later steps can only hide it, so it ends up visible only with no
        // search text, a manager reporting isNewest and a previous session id other than "0".
        String searchKey = mSearchBar.getText().toString();
        ChatMsgInfoManager.ItemListType itemList = new ChatMsgInfoManager.ItemListType();

        if (searchKey.length() == 0) {
            // The set-avatar prompt is added only when the user profile reports isNewest and the
            // main icon is null, empty or one of the two default pictures.
            if (MyUserInfo.getSingleton().isNewest()) {
                String icon = MyUserInfo.getSingleton().getProfile_image_url();
                if (icon == null || icon.equals("") || icon.contains("pic_default_s.png")
                        || icon.contains("pic_default_q.png")) {
                    ChatMsgInfoManager.ItemType setAvatarMsgItem = ChatMsgInfoManager
                            .createSetAvatarMsgItem(DigiApplication.getSingleton());
                    itemList.add(setAvatarMsgItem);
                }
            }
            ChatMsgInfoManager.ItemType fbFriendMsgItem = ChatMsgInfoManager.createFBfriendMsgItem(DigiApplication
                    .getSingleton());
            itemList.add(fbFriendMsgItem);

            ChatMsgInfoManager.ItemType mobileFriendMsgItem = ChatMsgInfoManager
                    .createMobileFriendMsgItem(DigiApplication.getSingleton());
            itemList.add(mobileFriendMsgItem);

            itemList.addAll(ChatMsgInfoManager.getSingleton().getDataList());
            // Prompt rows and conversation rows are sorted together, so where the prompts land
            // depends on sortMsgList.
            ChatMsgInfoManager.sortMsgList(itemList);
        } else {
            // Search results list message matches first, then friend rows whose session id equals
            // no message match, which removes duplicates: a friend with id 42 is left out when a
            // conversation row with session id 42 already matches.
            ChatMsgInfoManager.ItemListType searchBackendList = searchChatMsgList(searchKey);
            itemList.addAll(searchBackendList);

            ChatMsgInfoManager.ItemListType searchFriendList = searchFriendList(searchKey);
            for (ChatMsgInfoManager.ItemType friendItem : searchFriendList) {
                boolean isAdd = true;
                for (ChatMsgInfoManager.ItemType dataItem : searchBackendList) {
                    if (friendItem.getSessionId() == dataItem.getSessionId()) {
                        isAdd = false;
                        break;
                    }
                }
                if (isAdd) {
                    itemList.add(friendItem);
                }
            }
        }
        mListView.setDataList(itemList);

        mListView.notifyDataSetChanged();

        mListFootView.setVisibility(View.VISIBLE);

        if (mSearchBar.getText().length() > 0) {
            mListFootView.setVisibility(View.GONE);
        }

        boolean isNewest = ChatMsgInfoManager.getSingleton().isNewest();
        if (!isNewest) {
            mListFootView.setVisibility(View.GONE);
        } else {
            // State 2 marks the footer as ready, which is the only state in which loadMore sends a
            // request.
            mListFootView.setState(2);
            AutoLoadMore = true;
            // A previous session id of "0" hides the footer and clears AutoLoadMore.
            if (ChatMsgInfoManager.getSingleton().getPrevSessionId().equals("0")) {
                mListFootView.setVisibility(View.GONE);
                AutoLoadMore = false;
            }
        }
    }

    /**
     * Case-insensitive substring match on the row's name or last text, with null fields treated as
     * empty; an empty key matches every row, though updateListView calls this only with non-empty
     * text.
     */
    public boolean isSeachKeyMatch(ChatMsgInfoManager.ItemType item, String key) {
        String lowerKey = key.toLowerCase();
        String name = item.getName();
        if (name == null) {
            name = "";
        }
        name = name.toLowerCase();

        String msg = item.getLastText();
        if (msg == null) {
            msg = "";
        }
        msg = msg.toLowerCase();

        return name.contains(lowerKey) || msg.contains(lowerKey);
    }

    /**
     * Public flag set by updateListView: true when the footer is made ready to load more, false
     * when the previous session id is "0".
     */
    public boolean AutoLoadMore = true;

}
