/*
 * Lets the user pick friends from a sorted, searchable list and opens a chat with them. initList
 * wraps every friend in an ItemType with a sort key, sorts them and hands them to the base list.
 * Ticking a row goes through onCheckChange, which keeps mSelectedUsers, a strip of avatars in row
 * and the done button in step. Tapping an avatar in that strip deselects the user too. clickOk
 * calls createChat, which opens a single chat when exactly one user remains and a discussion
 * session when two or more do, saves it and starts Chat.
 */
package com.fenlabex.view.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.ui.ContactListBaseActivity;
import com.fenlabex.utils.ImageUtils;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.fenlabex.view.profile.ProfileCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The forward and sticker subclasses override clickOk to ask for confirmation first, and override
 * createChat to send something into the new session.
 */
public class CreateChatActivity extends ContactListBaseActivity {

    /**
     * Holds the avatars of picked users. Its last child is always the add icon placed by
     * addDefaultIcon, so addBottomView inserts each new avatar just before it.
     */
    private TableRow row;
    /**
     * addBottomView scrolls this to the right after each insert so the newest avatar comes into
     * view.
     */
    private HorizontalScrollView scroll;

    /**
     * Every friend from FriendInfoManager, sorted in ascending order of mSortKey, used as the
     * backing list of the base adapter.
     */
    List<ItemType> mDataList = new ArrayList<ItemType>();

    /**
     * ItemType does not override equals or hashCode, so membership is by instance. The checked
     * state in getItemView matches only because the adapter hands back the same instances that are
     * stored in mDataList.
     */
    private HashSet<ItemType> mSelectedUsers = new HashSet<ItemType>();

    /**
     * Pairs a user with a key computed by Utils.getSortKey from the display name. The key drives
     * list order, catalog headers and search.
     */
    private static class ItemType {
        UserBean mUser;
        String mSortKey;
    }

    @Override
    protected int getContentViewLayout() {
        return R.layout.add_contacts_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set title
        this.setTitle(R.string.start_chat);
        scroll = (HorizontalScrollView) findViewById(R.id.addcontact_scrollview);
        // The done button is wired to click_ok here but stays hidden until onCheckChange sees at
        // least one selection.
        setRightStrIdAndListener(R.string.common_done, click_ok);
        getTitleSubclass().setRightBtnVisibility(View.INVISIBLE);

        // row must be found before addDefaultIcon runs, and the add icon must be in place before
        // any addBottomView call, because that call inserts at childCount - 1.
        row = (TableRow) findViewById(R.id.avatar_row);
        this.addDefaultIcon();

        this.initList();
    }

    private View.OnClickListener click_ok = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clickOk();
        }
    };

    @Override
    protected boolean isSeachKeyMatch(Object obj, String key) {
        ItemType item = (ItemType) obj;
        key = key.toUpperCase();
        // Name match
        String name = item.mUser.getShowName();
        if (name != null) {
            name = name.toUpperCase();
        }
        String sortkey = item.mSortKey;
        if (sortkey != null) {
            sortkey = sortkey.toUpperCase();
        }
        if ((name != null && name.contains(key))
                || (sortkey != null && sortkey.contains(key))) {
            return true;
        }
        return false;
    }

    @Override
    public final View getItemView(int position, View convertView,
            ViewGroup parent) {

        // Position indexes the adapter, which may be filtered by search, so items are read from
        // the adapter and not from mDataList.
        ItemType item = (ItemType) getListViewAdapter().getItem(position);

        UserBean user = item.mUser;
        // get item view
        if (convertView == null) {
            // A new view is built only when nothing can be recycled. The child views are kept in a
            // map stored as the view's tag, and the checkbox listener is attached once. That
            // listener reads the current item from the checkbox tag, which is reset on every bind.
            convertView = View.inflate(getBaseContext(),
                    R.layout.add_contants_item, null);

            Map<String, Object> vset = new TreeMap<String, Object>();

            TextView catalog = (TextView) convertView.findViewById(R.id.contactitem_catalog);
            ImageView avatar = (ImageView) convertView.findViewById(R.id.friend_avatar);
            TextView name = (TextView) convertView.findViewById(R.id.friend_name);
            TextView info = (TextView) convertView.findViewById(R.id.friend_info);
            CheckBox select = (CheckBox) convertView.findViewById(R.id.checkBox1);

            vset.put("catalog", catalog);
            vset.put("avatar", avatar);
            vset.put("name", name);
            vset.put("info", info);
            vset.put("select", select);

            convertView.setTag(vset);

            select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    onCheckChange((ItemType) buttonView.getTag(), isChecked);
                }
            });
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> vset = (Map<String, Object>) convertView.getTag();

        TextView catalog = (TextView) vset.get("catalog");
        ImageView avatar = (ImageView) vset.get("avatar");
        TextView name = (TextView) vset.get("name");
        TextView info = (TextView) vset.get("info");
        CheckBox select = (CheckBox) vset.get("select");

        // Sort key characters stored as ints, indexed by adapter position like the rows.
        int[] sortkeyarray = getListViewAdapter().getSortKeys();

        // set catalog
        if (position != 0 && (position <= 0
                || sortkeyarray[position] == sortkeyarray[position - 1]
                || sortkeyarray[position] == '+')) {
            catalog.setVisibility(View.GONE);
        } else {
            catalog.setVisibility(View.VISIBLE);
            if (sortkeyarray[position] == '!') {
                catalog.setText(getString(R.string.group_list_title));
            } else {
                catalog.setText(String.valueOf((char) sortkeyarray[position]));
            }
        }

        // set avatar
        String iconUrl = user.profile_image_url2;
        // Reset to the default first so a recycled view does not keep the previous user's picture
        // while the new one loads.
        avatar.setImageResource(R.drawable.default_avatar);
        if (iconUrl != null && !iconUrl.isEmpty()) {
            // The timestamp tag ties the callback to this bind. If the view is rebound before
            // loading finishes, its tag changes and the callback leaves the image alone.
            final long avatarTag = System.currentTimeMillis();
            avatar.setTag(avatarTag);
            // 设置图片显示
            getApp().getAsyncImageLoader().loadDrawable(iconUrl, avatar, 128, 128, new AsyncImageLoader.ImageCallback() {
                @Override
                public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl) {
                    if (imageDrawable != null && imageView.getTag() != null
                            && (Long) imageView.getTag() == avatarTag) {
                            imageView.setImageBitmap(imageDrawable);
                    }
                }
            });
        }

        info.setVisibility(View.GONE);

        // set name
        name.setText(user.getShowName());

        // The tag is set before setChecked because setChecked fires the listener when the state
        // flips. With the tag set first, the listener reads this row's item.
        select.setTag(item);
        select.setChecked(mSelectedUsers.contains(item));

        select.setVisibility(View.VISIBLE);

        // A tap anywhere on the row flips the checkbox, which routes through onCheckChange. The
        // listener finds the checkbox through the clicked view's own tag, so it works for whatever
        // item is bound there.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                @SuppressWarnings("unchecked")
                Map<String, Object> vset = (Map<String, Object>) v.getTag();
                CheckBox select = (CheckBox) vset.get("select");
                if (select != null) {
                    select.setChecked(!select.isChecked());
                }
            }
        });

        return convertView;
    }

    /**
     * Comma-joined display names in HashSet iteration order, which has no defined order. It is an
     * empty string when nothing is selected, and the subclasses use it as their confirmation
     * message.
     */
    protected String getSelectedNames() {
        String nameStr = "";
        int i = 0;
        for (ItemType item : mSelectedUsers) {
            if (i > 0) {
                nameStr = nameStr + ",";
            }
            nameStr = nameStr + item.mUser.getShowName();
            i++;
        }
        return nameStr;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press clears a non-empty search, and only a back press with an empty
        // search leaves the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String str = searchEditText.getText().toString();
            if (str != null && !str.equals("")) {
                // clear the search text instead of leaving
                searchEditText.setText("");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void addDefaultIcon() {
        // The add icon has no tag, so delBottomView never matches it and it stays as the last
        // child of row.
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
                R.layout.addcontact_foot_table_item, null);
        ImageView avatar = (ImageView) layout.findViewById(R.id.row_image);
        avatar.setBackgroundResource(R.drawable.g_add);
        row.addView(layout);
    }

    /**
     * Returns null when nothing is selected. With two or more selected, the user's own entry is
     * removed first, so picking yourself plus one friend opens a single chat with that friend.
     * Picking only yourself keeps you and opens a single chat with yourself. The removal changes
     * mSelectedUsers without touching the avatar strip.
     */
    protected ChatSessionInfo createChat() {
        ChatSessionInfo info = null;

        if (mSelectedUsers.isEmpty()) {
            info = null;
        } else {

            if (mSelectedUsers.size() > 1) {
                Iterator<ItemType> selIt = mSelectedUsers.iterator();
                while (selIt.hasNext()) {
                    if (LoginInfo.getSingleton().isMyId(selIt.next().mUser.getId())) {
                        selIt.remove();
                    }
                }
            }
            // Exactly one user left leads to a single chat. Otherwise two or more are left, since
            // the empty case was handled above, and a discussion session is created.
            if (mSelectedUsers != null && mSelectedUsers.size() == 1) {
                info = startSingleChat();
            } else {
                info = startTempChat();
            }
        }

        return info;
    }

    /**
     * Takes the one remaining user. For your own id the name and picture come from MyUserInfo. For
     * a friend they come from FriendInfoManager: the first non-empty of the four image URL fields,
     * and the screen name unless it is empty, in which case the plain name. Any exception while
     * reading the profile is logged and gives null, so clickOk does not finish.
     */
    private ChatSessionInfo startSingleChat() {
        ChatSessionInfo info;
        String tempName = "";
        String tempIconUrl = "";
        int tempId;
        Iterator<ItemType> it = mSelectedUsers.iterator();
        ItemType obj = it.next();
        tempId = obj.mUser.getId();
        try {
            if (tempId == LoginInfo.getSingleton().getId()) {
                MyUserInfo mUser = MyUserInfo.getSingleton();
                if (null != mUser.getProfile_image_url() && "" != mUser.getProfile_image_url()) {
                    tempIconUrl = mUser.getProfile_image_url();
                }
                tempName = mUser.getName();
            } else {
                UserBean friend = FriendInfoManager.getSingleton().getFriendById(tempId);
                if (friend.profile_image_url != null
                        && !friend.profile_image_url.isEmpty()) {
                    tempIconUrl = friend.profile_image_url;
                } else if (friend.profile_image_url2 != null
                        && !friend.profile_image_url2.isEmpty()) {
                    tempIconUrl = friend.profile_image_url2;
                } else if (friend.profile_image_url3 != null
                        && !friend.profile_image_url3.isEmpty()) {
                    tempIconUrl = friend.profile_image_url3;
                } else if (friend.profile_image_url4 != null
                        && !friend.profile_image_url4.isEmpty()) {
                    tempIconUrl = friend.profile_image_url4;
                }
                if (friend.getScreen_name().equals("")) {
                    tempName = friend.getName();
                } else {
                    tempName = friend.getScreen_name();
                }
            }
        } catch (Exception e) {
            LogUtility.error(e);
            return null;
        }
        // get info
        info = ChatSessionInfoManager.getSingleton().createSessionByServerId(tempId,
                ChatSessionInfo.Type.Single);
        info.setName(tempName);
        info.setIcon(tempIconUrl);
        info.saveToDataBase();

        Intent intent = new Intent(getBaseContext(), Chat.class);
        intent.putExtra(Chat.IntentParam.ClientSessionId.name(), info.getClientId());
        startActivity(intent);

        return info;
    }

    /**
     * Finishes only when a session was created. Null comes back when nothing was selected or the
     * profile lookup failed.
     */
    protected void clickOk() {
        ChatSessionInfo info = this.createChat();
        if (info != null) {
            finish();
        }
    }

    /**
     * Called by the checkbox listener. It adds or removes the item, adds or removes its avatar
     * keyed by the user id string, and relabels the done button with the count, such as the
     * common_ok text followed by "(3)". It then refreshes the list so rows rebind.
     */
    public void onCheckChange(ItemType item, boolean isChecked) {
        String userId = "" + item.mUser.getId();
        String avatar = item.mUser.profile_image_url2;
        if (userId == null || userId.equals(""))
            return;
        if (isChecked) {
            mSelectedUsers.add(item);
            // An empty mobile makes addBottomView load the avatar URL, so the 0 resource id goes
            // unused.
            this.addBottomView(userId, avatar, "", 0);
        } else {
            mSelectedUsers.remove(item);
            this.delBottomView(userId);
        }

        if (mSelectedUsers.size() > 0) {
            String title = getString(R.string.common_ok) + "(" + mSelectedUsers.size() + ")";
            setRightStringAndListener(title, click_ok);
            getTitleSubclass().setRightBtnVisibility(View.VISIBLE);
        } else {
            getTitleSubclass().setRightBtnVisibility(View.INVISIBLE);
        }

        getListViewAdapter().notifyDataSetChanged();
    }

    /**
     * Builds an id set and a JSON member array, both starting with the user's own entry, then adds
     * every selected user. The HashSet drops a repeated own id.
     */
    private ChatSessionInfo startTempChat() {
        // save chat info, creat chat id

        HashSet<String> selectedAllHashList = new HashSet<String>();
        selectedAllHashList.add("" + LoginInfo.getSingleton().getId());

        FastJSONArray selectedAllFastJSONArray = new FastJSONArray();
        ChatSessionInfo info = null;

        // A failure while building the own entry is only printed, and the session is still created
        // without it.
        try {
            FastJSONObject jso = new FastJSONObject();
            jso.put("uid", LoginInfo.getSingleton().getId());
            jso.put("name", MyUserInfo.getSingleton().getName());
            jso.put("profile_image_url", MyUserInfo.getSingleton().getProfile_image_url());
            selectedAllFastJSONArray.put(jso);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        for (ItemType user : mSelectedUsers) {
            selectedAllHashList.add(user.mUser.getId() + "");
        }

        Intent intent = new Intent(getBaseContext(), Chat.class);

        String chatTitle = "";
        try {
            // Each member entry carries uid, name, avatar URL and mobile when present. Only other
            // users' names go into the title.
            for (ItemType user : mSelectedUsers) {
                FastJSONObject jo = new FastJSONObject();
                jo.put("uid", user.mUser.getId());
                jo.put("name", user.mUser.getShowName());
                jo.put("profile_image_url", user.mUser.profile_image_url2);
                if (null != user.mUser.getMobileNumber()) {
                    jo.put("mobile", user.mUser.getMobileNumber());
                }
                selectedAllFastJSONArray.put(jo);
                if (!LoginInfo.getSingleton().isMyId(user.mUser.getId())) {
                    chatTitle += user.mUser.getShowName() + ",";
                }

            }
            // Trims the trailing separator, turning "Ann,Bo," into "Ann,Bo". An empty title stays
            // empty.
            if (chatTitle != null && chatTitle.endsWith(",")) {
                chatTitle = chatTitle.substring(0, chatTitle.length() - 1);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // create only a temp chat session info
        info = ChatSessionInfoManager.getSingleton().createSessionByServerId(0,
                ChatSessionInfo.Type.Discuss);
        // Stored in HashSet.toString() form, such as "[12, 7]", with no fixed order.
        info.setUserIdListByString(selectedAllHashList.toString());
        // store users of all chat id
        info.setUserNameList(selectedAllFastJSONArray);
        info.saveToDataBase();
        // Adds the client message, the invite message carrying the title and the last-message text
        // to the saved session before Chat is opened.
        ChatMsgInfoManager.getSingleton().addClientMsg(info.getClientId(),
                info.getName());
        info.addInviteMsg(chatTitle);
        info.updateLastMsgText();

        // jump to chat
        intent.putExtra(Chat.IntentParam.ClientSessionId.name(), info.getClientId());

        startActivity(intent);

        return info;

    }

    /**
     * Quoted ids joined by commas, such as "12","7", in set iteration order. It is an empty string
     * when nothing is selected.
     */
    public String getUISelectedUserListStr() {

        String ids = "";
        int i = 0;
        for (ItemType tid : mSelectedUsers) {
            if (i > 0) {
                ids = ids + ",";
            }
            ids = ids + "\"" + tid.mUser.getId() + "\"";
            i++;
        }

        return ids;
    }

    /**
     * Opens the profile card with the given user id as the USER_ID extra.
     */
    public void gotoProfile(int uid) {
        Intent intent = new Intent(getBaseContext(), ProfileCard.class);
        intent.putExtra(ProfileCard.IntentParam.USER_ID.name(), uid);
        startActivity(intent);
    }

    private void initList() {
        // initialize UI data

        mDataList.clear();

        FriendInfoManager.DataList friendList = FriendInfoManager.getSingleton().getDataList();
        for (FriendInfoManager.ItemType friendItem : friendList) {
            ItemType item = new ItemType();
            item.mUser = friendItem.getUser();
            item.mSortKey = Utils.getSortKey(friendItem.getUser().getShowName());
            mDataList.add(item);
        }

        // Ascending string order of the sort keys keeps equal keys together, which the catalog
        // header logic in getItemView relies on.
        Collections.sort(mDataList, new Comparator<ItemType>() {
            @Override
            public int compare(ItemType object1, ItemType object2) {
                ItemType item1 = object1;
                ItemType item2 = object2;
                return item1.mSortKey.compareTo(item2.mSortKey);
            }
        });

        // Passes the sorted list to the base class with header setup turned on.
        setupListView(mDataList, true);
    }

    private void setupListView(List list, boolean initHeader) {
        ListView lv = (ListView) findViewById(R.id.friend_lv);
        // Turns off the list's scrolling cache before the base class binds the adapter, then
        // refreshes it.
        lv.setScrollingCacheEnabled(false);

        this.configListUI(lv, list, initHeader);

        getListViewAdapter().notifyDataSetChanged();
    }

    private void delBottomView(String id) {
        // Removes only the first child whose tag equals id.
        for (int i = 0; i < row.getChildCount(); i++) {
            String tagId = (String) row.getChildAt(i).getTag();
            if (tagId != null && tagId.equals(id)) {
                row.removeViewAt(i);
                break;
            }
        }
    }

    /**
     * Does nothing if an avatar with this id is already shown. An empty mobile loads avatarUrl;
     * any other value shows the avatar_id resource instead.
     */
    private void addBottomView(String id, final String avatarUrl, final String mobile,
            int avatar_id) {
        for (int i = 0; i < row.getChildCount(); i++) {
            String tagId = (String) row.getChildAt(i).getTag();
            if (tagId != null && tagId.equals(id)) {
                return;
            }
        }
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
                R.layout.addcontact_foot_table_item, null);
        final ImageView avatar = (ImageView) layout.findViewById(R.id.row_image);
        // The layout's tag is the user id string, read by delBottomView and by the click handler
        // below. The ImageView carries a separate long tag that the load callback checks.
        layout.setTag(id);

        // set avartar
        if (mobile.equals("")) {
            final long avatarTag = System.currentTimeMillis();
            avatar.setTag(avatarTag);
            getApp().getAsyncImageLoader().loadDrawable(avatarUrl, avatar, 128, 128, new AsyncImageLoader.ImageCallback() {
                @Override
                public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl) {
                    if (imageDrawable != null && imageView != null
                            && imageView.getTag() != null && (Long) imageView.getTag() == avatarTag) {
                        // Rounds the bitmap's corners with a radius of 5 before showing it.
                        imageView.setImageBitmap(ImageUtils.toRoundCorner(
                                imageDrawable, 5));
                    }
                }
            });
        } else {
            avatar.setImageResource(avatar_id);
        }

        // Tapping an avatar fades it out over 150 ms, removes it, deselects every item with that
        // id, shows or hides the done button, and refreshes the list so the checkboxes clear.
        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlphaAnimation alphaAni = new AlphaAnimation(1.0f, 0.0f);
                alphaAni.setDuration(150);
                v.setAnimation(alphaAni);
                alphaAni.start();
                delBottomView((String) v.getTag());
                // deselect the user whose id is this view's tag
                String tagId = (String) v.getTag();
                Iterator<ItemType> it = mSelectedUsers.iterator();
                while (it.hasNext()) {
                    if (("" + it.next().mUser.getId()).equals(tagId)) {
                        it.remove();
                    }
                }
                if (mSelectedUsers.size() > 0) {
                    getTitleSubclass().setRightBtnVisibility(View.VISIBLE);
                } else {
                    getTitleSubclass().setRightBtnVisibility(View.INVISIBLE);
                }
                getListViewAdapter().notifyDataSetChanged();
            }
        });
        // Inserting at childCount - 1 keeps the add icon last: [add] becomes [A, add], then [A, B,
        // add].
        row.addView(layout, row.getChildCount() - 1);
        AlphaAnimation alphaAni = new AlphaAnimation(0.0f, 1.0f);
        alphaAni.setDuration(300);
        avatar.setAnimation(alphaAni);
        alphaAni.start();
        // Scrolls 200 pixels right so the new avatar comes into view.
        scroll.scrollBy(200, 0);
    }

    @Override
    protected String getItemSortKey(Object obj) {
        ItemType item = (ItemType) obj;
        return item.mSortKey;
    }
}
