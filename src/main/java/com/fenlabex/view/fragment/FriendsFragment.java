/*
 * Shows the user's friends list: a "new friends" entry when suggestions exist, an invite entry,
 * the user's own row, then every friend, each group in sorted order. parseDataList builds and
 * sorts the rows from several manager singletons. The base class adapter hands each row to
 * getItemView for drawing. Three broadcast receivers rebuild the list when friend, new-friend,
 * contact or own-profile data changes. Item clicks open a profile, a new-friends or invite screen,
 * or an invite dialog for a contact.
 */
package com.fenlabex.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.baseinfo.ContactFriendInfoManager;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.NewFriendInfoManager;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.ui.MsgHintTextView;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.ui.dialog.DigiDialogListener;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.InviteFriendsActivity;
import com.fenlabex.view.activity.NewFriendsActivity;
import com.fenlabex.view.profile.ProfileCard;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import net.frakbot.imageviewex.ImageViewNext;

public class FriendsFragment extends ListBaseFragment {

    /**
     * Concrete list type for the rows, so the row list can be passed around as one named type.
     */
    public static class DataListType extends ArrayList<FriendsFragment.DataType> {

        public static final long serialVersionUID = 0L;
    }

    /**
     * Hides the base class's own data list field; updateListView replaces it with each rebuilt
     * list.
     */
    DataListType mDataList = new DataListType();

    /**
     * Hides the base class's mListView; configListUI sets the base field to this same ListView, so
     * both point at one view.
     */
    private ListView mListView;

    private TextView mTitle;

    /**
     * One list row; rows with id 0 are action entries, and any other id is a user whose profile
     * opens on click.
     */
    public static class DataType {

        /**
         * Declaration order matters: parseDataList sorts rows by ordinal, so invite comes before
         * suggest, then friends, then contacts.
         */
        public static enum Type {
            InviteFriend, SuggestFriend, Friend, ContactFriend
        }

        private int mId;

        private int mIconId;

        private String mName;

        private String mInfo;

        private String mIconUrl;

        /**
         * Only the first character, in upper case, is used as the section letter; an empty key
         * means no section header.
         */
        private String mSortKey;

        private Type mType;

        public Type getType() {
            return mType;
        }

        public void setType(Type type) {
            this.mType = type;
        }

        public int getId() {
            return mId;
        }

        public void setId(int Id) {
            mId = Id;
        }

        public int getIconId() {
            return mIconId;
        }

        public void setIconId(int IconId) {
            mIconId = IconId;
        }

        public String getName() {
            return mName;
        }

        public void setName(String Name) {
            mName = Name;
        }

        public String getIconUrl() {
            return mIconUrl;
        }

        public void setIconUrl(String IconUrl) {
            mIconUrl = IconUrl;
        }

        public String getSortKey() {
            return mSortKey;
        }

        public void setSortKey(String SortKey) {
            mSortKey = SortKey;
        }

        public String getInfo() {
            return mInfo;
        }

        public void setInfo(String info) {
            this.mInfo = info;
        }

    }

    public static enum IntentParams {
        ENABLE_LEFT_BACK_BUTTON
    }

    @Override
    protected int getContentViewLayout() {
        return R.layout.friends;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View retView = super.onCreateView(inflater, container, savedInstanceState);

        boolean isEanbleLeftBackBtn = false;
        Bundle arguments = getArguments();
        if (arguments != null) {
            isEanbleLeftBackBtn = arguments.getBoolean(IntentParams.ENABLE_LEFT_BACK_BUTTON.name());
        }
        mListView = (ListView) retView.findViewById(R.id.friend_lv);

        // The touch listener returns false, so hiding the keyboard never swallows the touch and
        // the list still scrolls and gets clicks.
        mListView.setScrollingCacheEnabled(false);

        mListView.setOnItemClickListener(mListItemClickListener);

        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DigiApplication.getSingleton().hideSoftKeyBoard(getActivity());
                return false;
            }
        });

        // The list starts empty; rows only appear once a receiver calls updateListView.
        configListUI(retView, mListView, mDataList, false);

        // Each receiver calls back into updateUI or updateListView, which rebuild all rows from
        // the managers.
        addUpdateViewReceiver(new FriendsInfoReceiver());
        addUpdateViewReceiver(new UnreadFriendsReceiver());
        addUpdateViewReceiver(new UserInfoReceiver());
        return retView;
    }

    public void gotoProfile(int uid) {

        Intent intent = new Intent(getActivity(), ProfileCard.class);
        intent.putExtra("USER_ID", uid);
        intent.putExtra("TYPE", 2);
        startActivity(intent);

    }

    AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
            // Positions count header rows, so only clicks that map into the data list are handled;
            // a header click falls outside this range and is ignored.
            if (position >= mListView.getHeaderViewsCount() &&

            position < getDataList().size() + mListView.getHeaderViewsCount()) {

                final DataType item = (DataType) getListViewAdapter().getItem(position - mListView.getHeaderViewsCount());
                final DataType.Type type = item.getType();
                // A non-zero id means a real user, whatever the type; the type checks below only
                // apply to id-0 action rows.
                if (item.getId() != 0) {
                    gotoProfile(item.getId());

                } else {
                    if (type == DataType.Type.SuggestFriend) {
                        Intent intent = new Intent(getActivity(), NewFriendsActivity.class);
                        startActivity(intent);
                    } else if (type == DataType.Type.InviteFriend) {
                        Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
                        startActivity(intent);

                    } else if (type == DataType.Type.ContactFriend) {
                        // A contact row opens a confirmation dialog; only the positive button
                        // starts the invite, passing the row's info text.
                        DigiDialogFragment.createBuilder(getActivity(), getChildFragmentManager()).setTitle(R.string.login_title)
                                .setMessage(R.string.This_user_does_not_have_DiDi_yet__send_an_invitation_)
                                .setNegativeButtonText(R.string.common_cancel)
                                .setPositiveButtonText(R.string.common_ok).setDialogListener(new DigiDialogListener() {
                                    @Override
                                    public void onPositiveButtonClicked(int requestCode) {
                                        ContactFriendInfoManager.getSingleton().startInviteMobileFriendActivity(FriendsFragment.this, 0, item.getInfo(), 1);
                                    }

                                    @Override
                                    public void onNegativeButtonClicked(int requestCode) {

                                    }
                                }).show();
                    }
                }
            }
        }
    };

    @Override
    protected boolean isSeachKeyMatch(Object item, String key) {
        // Matching is case-insensitive on name and sort key, and the id is matched as decimal
        // text, so key "12" matches id 3120.
        final String s = key.toLowerCase();
        final DataType data = (DataType) item;

        final String name = data.getName().toLowerCase();
        final String sortkey = data.getSortKey().toLowerCase();
        final String id = "" + data.getId();

        return name.contains(s) || sortkey.contains(s) || id.contains(s);
    }

    @Override
    public final View getItemView(int position, View convertView, ViewGroup parent)
    {
        // Position is in data coordinates here, since the adapter asks after headers are taken
        // out.
        final DataType item = (DataType) getListViewAdapter().getItem(position);

        // New views get their children looked up once and stored by name in the tag map; recycled
        // views reuse that map.
        if (convertView == null) {
            convertView = View.inflate(getActivity(), R.layout.friends_item, null);

            Map<String, Object> views = new TreeMap<String, Object>();

            View catalog = convertView.findViewById(R.id.catalog_view);
            TextView catalogText = (TextView) convertView.findViewById(R.id.catalog_text);
            ImageViewNext avatar = (ImageViewNext) convertView.findViewById(R.id.friend_avatar);
            TextView name = (TextView) convertView.findViewById(R.id.friend_name);
            TextView info = (TextView) convertView.findViewById(R.id.friend_info);
            MsgHintTextView unreadNum = (MsgHintTextView) convertView.findViewById(R.id.message_listview_item_newcount);

            views.put("catalog", catalog);
            views.put("catalog_text", catalogText);
            views.put("avatar", avatar);
            views.put("name", name);
            views.put("info", info);
            views.put("unreadNum", unreadNum);

            convertView.setTag(views);
        }

        final Map<String, Object> views = (Map<String, Object>) convertView.getTag();

        View catalog = (View) views.get("catalog");
        TextView catalogText = (TextView) views.get("catalog_text");
        ImageViewNext avatar = (ImageViewNext) views.get("avatar");
        TextView name = (TextView) views.get("name");
        TextView info = (TextView) views.get("info");
        MsgHintTextView unreadNum = (MsgHintTextView) views.get("unreadNum");

        // The sort key array runs parallel to the adapter's current list, so index position gives
        // this row's initial, or 0 if it has none.
        final int[] sortkeyarray = getListViewAdapter().getSortKeys();

        // For position > 0, the header is hidden when the initial equals the previous row's; for
        // keys [0,0,'A','A','B'], headers show only at 2 ("A") and 4 ("B").
        if (position != 0 && (position <= 0 || sortkeyarray[position] == sortkeyarray[position - 1])) {
            catalog.setVisibility(View.GONE);
        } else if (sortkeyarray[position] == 0) {
            catalog.setVisibility(View.GONE);
        } else {

            catalog.setVisibility(View.VISIBLE);
            final String catalogStr = String.valueOf((char) sortkeyarray[position]);
            catalogText.setText(catalogStr);
        }

        // Visibility and text are reset on every bind because recycled views keep the previous
        // row's state.
        info.setVisibility(View.GONE);
        if (item.getInfo() != null) {
            info.setVisibility(View.VISIBLE);
            info.setText(item.getInfo());
        }

        String iconUrl = item.getIconUrl();
        int iconId = item.getIconId();
        avatar.setVisibility(View.GONE);
        // The default drawable is set first, so a row without a URL or icon id still shows a
        // placeholder chosen by id.
        avatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(item.getId()));
        if (item.getType() != DataType.Type.ContactFriend) {
            avatar.setVisibility(View.VISIBLE);

            // A non-empty URL takes priority over the resource icon; contact rows keep the avatar
            // hidden.
            if (iconUrl != null && !"".equals(iconUrl)) {
                avatar.loadFromDiskOrUrl(iconUrl, null);
            } else if (iconId != 0) {
                avatar.setImageResource(iconId);
            }
        }

        final DataType.Type type = item.getType();

        name.setText(item.getName());
        // The two action rows are drawn in the main colour, and all user rows in black.
        if (type == DataType.Type.InviteFriend || type == DataType.Type.SuggestFriend) {
            name.setTextColor(GlobalContextHelper.getSingleton().getColor(R.color.color_main));
        } else {
            name.setTextColor(GlobalContextHelper.getSingleton().getColor(R.color.color_txt_black));
        }

        // The count is reset to 0 before the type check, so a recycled view never carries the
        // badge onto another row.
        unreadNum.setNum(0);
        if (type == DataType.Type.SuggestFriend) {
            final int count = NewFriendInfoManager.getSingleton().getUnreadNum();
            unreadNum.setNum(count);
        }

        return convertView;
    }

    /**
     * Builds a fresh list on each call, reading the new-friend, own-user and friend managers at
     * that moment, then sorts it.
     */
    public DataListType parseDataList()
    {
        DataListType tempList = new DataListType();

        {// add 新来的好友

            // The suggestion entry is only added while the new-friend manager holds at least one
            // item.
            if (!NewFriendInfoManager.getSingleton().getDataList().isEmpty()) {
                DataType item = new DataType();
                item.setIconId(R.drawable.add_sug);
                item.setName(getString(R.string.new_come_friends));
                item.setIconUrl("");
                item.setId(0);
                item.setType(DataType.Type.SuggestFriend);
                item.setSortKey("");

                tempList.add(item);
            }
        }

        { // add invite friends entry
            DataType item = new DataType();
            item.setIconId(R.drawable.add_invite);
            item.setName(getString(R.string.invite_and_find_friends));
            item.setIconUrl("");
            item.setId(0);
            item.setType(DataType.Type.InviteFriend);
            item.setSortKey("");

            tempList.add(item);
        }

        { // add myself
            String name = "";

            MyUserInfo userInfo = MyUserInfo.getSingleton();
            name = userInfo.getName();

            DataType item = new DataType();
            item.setName(name);
            item.setIconUrl(userInfo.getProfile_image_url());
            item.setId(LoginInfo.getSingleton().getId());
            item.setType(DataType.Type.Friend);
            // The empty sort key puts the own row first among Friend rows, because "" compares
            // below any non-empty key.
            item.setSortKey("");

            tempList.add(item);
        }

        {
            FriendInfoManager.DataList friendList = FriendInfoManager.getSingleton().getDataList();
            for (int i = 0; i < friendList.size(); i++) {
                FriendInfoManager.ItemType fb = friendList.get(i);
                String name = fb.getUser().getDisplayName();

                DataType item = new DataType();
                item.setName(name);
                item.setIconUrl(fb.getUser().profile_image_url2);
                item.setId(fb.getUser().getId());

                // Online status text is only filled in when AVC.isAlpha() is true; otherwise info
                // stays null and the row hides it.
                if (AVC.isAlpha()) {
                    if (fb.getUser().onlined != 0) {
                        item.setInfo(getString(R.string.Online));
                    } else {
                        if (fb.getUser().last_seen == 0) {
                            item.setInfo(getString(R.string.Offline));

                        } else {
                            String statusStr = Utils.formatDateOnline(fb.getUser().last_seen);
                            item.setInfo(statusStr);
                        }
                    }
                }

                item.setType(DataType.Type.Friend);
                // The sort key comes from the display name, and its first character becomes the
                // section letter.
                item.setSortKey(Utils.getSortKey2(name));

                tempList.add(item);
            }
        }

        // Order: type ordinal first; then, within a type, keys starting with '#' go after keys
        // that don't; two empty keys compare by name; otherwise the plain key order holds.
        Collections.sort(tempList, new Comparator<DataType>() {
            @Override
            public int compare(DataType object1, DataType object2) {
                final String k1 = ((DataType) object1).getSortKey();
                final String k2 = ((DataType) object2).getSortKey();

                final DataType.Type t1 = ((DataType) object1).getType();
                final DataType.Type t2 = ((DataType) object2).getType();

                if (t1 != t2) {
                    // The types differ here, so the ordinals never tie and the result is strictly
                    // 1 or -1.
                    return t1.ordinal() >= t2.ordinal() ? 1 : -1;
                } else {
                    // The '#' rule only applies when both keys are non-empty; an empty key against
                    // "#x" falls through to compareTo, and the empty key sorts first.
                    if ((!TextUtils.isEmpty(k1)) && (!TextUtils.isEmpty(k2))) {
                        final char f1 = k1.charAt(0);
                        final char f2 = k2.charAt(0);
                        if (f1 == '#' && f2 != '#') {
                            return 1;
                        } else if (f1 != '#' && f2 == '#') {
                            return -1;
                        }
                    }

                    if (TextUtils.isEmpty(k1) && TextUtils.isEmpty(k2)) {
                        final String name1 = object1.getName();
                        final String name2 = object2.getName();
                        return name1.compareTo(name2);
                    } else {
                        // Reached when at least one key is non-empty, for example the own row's ""
                        // against a friend's key.
                        return k1.compareTo(k2);
                    }
                }
            }
        });

        return tempList;
    }

    /**
     * Runs for friend-list and own-profile changes; the unread receiver only calls updateListView.
     */
    private void updateUI() {
        updateTitle();
        updateListView();
    }

    private void updateTitle() {
        final int count = FriendInfoManager.getSingleton().getDataList().size();
        final String title = getString(R.string.app_friends);
    }

    private void updateListView() {

        // A new list instance is required: updateDataList ignores a list that is the same object
        // as the current one.
        mDataList = parseDataList();
        updateDataList(mDataList);
    }

    /**
     * Fires on BroadcastId.FriendInfo and rebuilds the title and all rows.
     */
    class FriendsInfoReceiver extends UIBroadcastCenterReceiver {

        @Override
        public BroadcastId getActionName() {
            return BroadcastId.FriendInfo;
        }

        @Override
        public void onReceive(BroadcastId id, Object... args) {
            updateUI();
        }

    }

    /**
     * Listens to both new-friend and contact broadcasts, so the suggestion row and its unread
     * badge stay up to date.
     */
    class UnreadFriendsReceiver extends UIBroadcastCenterReceiver {

        @Override
        public boolean isFirstCallOnReceiver() {
            return false;
        }

        @Override
        public BroadcastId[] getActionNames() {
            return new BroadcastId[] { BroadcastId.NewFriendInfo, BroadcastId.ContactFriendInfo };
        }

        @Override
        public void onReceive(BroadcastId id, Object... args) {
            updateListView();
        }
    }

    /**
     * Rebuilds only when the broadcast's first argument is a Bundle whose user id is the logged-in
     * user's, which refreshes the own row.
     */
    class UserInfoReceiver extends UIBroadcastCenterReceiver {

        @Override
        public BroadcastId getActionName() {
            return BroadcastId.UserBean;
        }

        @Override
        public boolean isFirstCallOnReceiver() {
            return false;
        }

        @Override
        public void onReceive(BroadcastId id, Object... args) {
            // Without arguments the broadcast is ignored; the first argument is cast to Bundle, so
            // any other type would throw.
            if (args != null && args.length > 0) {
                final Bundle bundle = (Bundle) args[0];
                final int userId = bundle.getInt(UserBean.UpdateUI_Param.UserId.name());

                if (userId == MyUserInfo.getSingleton().getId()) {
                    updateUI();
                }
            }
        }

    }

    /**
     * Replaces the base Map lookup, because this fragment's rows are DataType objects.
     */
    @Override
    protected String getItemSortKey(Object o) {
        return ((DataType) o).getSortKey();
    }
}
