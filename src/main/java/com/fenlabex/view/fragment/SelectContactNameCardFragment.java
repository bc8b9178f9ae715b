/*
 * Lists the device's phone contacts, sorted by name, and lets the user pick one to send as a name
 * card. parseDataList turns the ContactFriendInfoManager list into DataType rows, updateListView
 * hands them to the ListBaseFragment base through updateDataList, and a ContactFriendInfo
 * broadcast repeats that path through FriendsInfoReceiver. A tap on a row with a phone number
 * opens a confirmation dialog naming the contact and the Name extra from the hosting activity's
 * intent. Confirming returns the contact's name and phone as the activity result with the Success
 * code and finishes the activity.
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

import com.fenlabex.baseinfo.ContactFriendInfo;
import com.fenlabex.baseinfo.ContactFriendInfoManager;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.ui.MsgHintTextView;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.ui.dialog.DigiDialogListener;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.SelectContactNameCardActivity;
import com.fenlabex.view.activity.SelectNameCardActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import net.frakbot.imageviewex.ImageViewNext;

public class SelectContactNameCardFragment extends ListBaseFragment {
    public enum IntentParams {
        ENABLE_LEFT_BACK_BUTTON;
    }

    private static int DONE_ITEM_ID = 1;

    private ListView mListView;

    private String mUserName;

    public enum RequestCode {
        None, SelectPhoneContact
    }

    @Override
    protected int getContentViewLayout() {
        return R.layout.friends;
    }

    /**
     * Current rows; updateListView replaces the whole list rather than editing it in place.
     */
    private DataListType mDataList = new DataListType();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retView = super.onCreateView(inflater, container, savedInstanceState);
        parentActivity.getSupportActionBar().setTitle(R.string.chat_cart_select_phone_contact);
        // Read from the fragment arguments, defaulting to false when there are none.
        boolean isEanbleLeftBackBtn = false;
        Bundle arguments = getArguments();
        if ( arguments != null ) {
            isEanbleLeftBackBtn = arguments.getBoolean(IntentParams.ENABLE_LEFT_BACK_BUTTON.name());
        }
        // Name of the card's recipient, used only in the confirmation message.
        mUserName = getActivity().getIntent().getStringExtra(SelectNameCardActivity.IntentParam.Name.name());
        mListView = (ListView) retView.findViewById(R.id.friend_lv);
        mListView.setScrollingCacheEnabled(false);
        mListView.setOnItemClickListener(mListItemClickListener);
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list hides the soft keyboard; returning false lets the list
                // still handle scrolling and clicks.
                DigiApplication.getSingleton().hideSoftKeyBoard(getActivity());
                return false;
            }
        });
        // Sets up the list through the base class with mDataList, which is still empty on the
        // first call.
        configListUI(retView, mListView, mDataList, false);
        // Registers FriendsInfoReceiver so contact changes rebuild the list.
        addUpdateViewReceiver(new FriendsInfoReceiver());
        return retView;
    }
    
    public void onNameCardClick(final DataType user) {
        // The message names the picked contact first, then mUserName.
        String msg = this.getString(R.string.chat_card_confirm_send, user.getName(), mUserName);
        DigiDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager()).setMessage(msg)
        .setPositiveButtonText(R.string.yes)
        .setNegativeButtonText(R.string.common_cancel)
        .setDialogListener(new DigiDialogListener() {

            @Override
            public void onPositiveButtonClicked(int requestCode) {
                // The result carries the contact's name and phone under
                // SelectContactNameCardActivity keys, with SelectNameCardActivity's Success
                // ordinal as the result code.
                Intent intent = new Intent();
                intent.putExtra(SelectContactNameCardActivity.IntentParam.Name.name(), user.getName());
                intent.putExtra(SelectContactNameCardActivity.IntentParam.Phone.name(), user.getPhone());
                getActivity().setResult(SelectNameCardActivity.ResultCode.Success.ordinal(), intent);
                getActivity().finish();
            }

            @Override
            public void onNegativeButtonClicked(int requestCode) {
            }
        }).show();
    }


    @Override
    protected boolean isSeachKeyMatch(Object item, String key) {
        // Case-insensitive substring match on the name or the sort key; e.g. the key ann matches
        // Joanna.
        String s = key.toLowerCase();

        DataType data = (DataType) item;
        String name = data.getName().toLowerCase();
        String sortkey = data.getSortKey().toLowerCase();
        return (name.contains(s) || sortkey.contains(s));
    }

    @Override
    public final View getItemView(int position, View convertView, ViewGroup parent) {
        final DataType item = (DataType) getListViewAdapter().getItem(position);
        // New rows cache their child views in a TreeMap keyed by name and store it as the tag;
        // recycled rows read them back from that tag.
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
        Map<String, Object> views = (Map<String, Object>) convertView.getTag();
        View catalog = (View) views.get("catalog");
        TextView catalogText = (TextView) views.get("catalog_text");

        ImageViewNext avatar = (ImageViewNext) views.get("avatar");
        TextView name = (TextView) views.get("name");
        TextView info = (TextView) views.get("info");
        MsgHintTextView unreadNum = (MsgHintTextView) views.get("unreadNum");
        final int[] sortkeyarray = getListViewAdapter().getSortKeys();
        // Shows a letter header only on the first row of each run of equal sort keys; e.g. keys A,
        // A, B put headers on rows 0 and 2. A key of 0 never gets a header, and a key is shown as
        // a char, so 66 prints B.
        if (position == 0 || (position > 0 && sortkeyarray[position] != sortkeyarray[position - 1])) {
            if (sortkeyarray[position] == 0) {
                catalog.setVisibility(View.GONE);
            } else {
                catalog.setVisibility(View.VISIBLE);
                String catalogStr = String.valueOf((char) (sortkeyarray[position]));
                catalogText.setText(catalogStr);
            }
        } else {
            catalog.setVisibility(View.GONE);
        }

        // Every contact row hides the avatar, zeroes the unread count and shows the phone number
        // in the info line.
        info.setVisibility(View.GONE);

        avatar.setVisibility(View.GONE);

        name.setText(item.getName());

        unreadNum.setNum(0);

        {
            info.setVisibility(View.VISIBLE);
            info.setText(item.getPhone());
        }

        return convertView;
    }

    AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions count header views first; e.g. with one header and five contacts,
            // positions 1 to 5 map to items 0 to 4, while 0 and 6 are ignored.
            if (position < mListView.getHeaderViewsCount()) {
                return;
            }
            if (position >= (getDataList().size() + mListView.getHeaderViewsCount())) {
                return;
            }

            final DataType item = (DataType) getListViewAdapter().getItem(position - mListView.getHeaderViewsCount());

            item.getType();

            // Rows without a phone number do nothing on tap.
            if (item.getPhone() != null) {
                onNameCardClick(item);
            }
        }
    };

    /**
     * One contact row: display name, phone, sort key, and a type that the sort compares first.
     */
    public static class DataType {
        public enum Type {
            Friend
        }

        private Type mType;
        private String mName;
        private String mPhone;
        private String mSortKey;


        public Type getType() {
            return mType;
        }

        public void setType(Type type) {
            mType = type;
        }

        public String getName() {
            return mName;
        }

        public void setName(String Name) {
            mName = Name;
        }

        public String getPhone() {
            return mPhone;
        }

        public void setPhone(String phone) {
            mPhone = phone;
        }

        

        public String getSortKey() {
            return mSortKey;
        }

        public void setSortKey(String SortKey) {
            mSortKey = SortKey;
        }

    }


    /**
     * Named list type for the rows; serialVersionUID is set because ArrayList is Serializable.
     */
    public static class DataListType extends ArrayList<DataType> {
        public static final long serialVersionUID = 0;
    }

    public DataListType parseDataList() {
        // Prefers loadLocalListNew and falls back to loadLocalList when that returns null.
        ContactFriendInfoManager.ContactFriendInfoList friendList = ContactFriendInfoManager.loadLocalListNew();
        if ( friendList == null ) {
            friendList = ContactFriendInfoManager.loadLocalList();
        }

        DataListType tempList = new DataListType();
        for ( int i=0; i<friendList.size(); ++i ) {
            ContactFriendInfo fb = friendList.get(i);

            DataType item;
            String name = fb.getName();
            item = new DataType();
            item.setName(name);
            item.setPhone(fb.getPhone());
            item.setType(DataType.Type.Friend);
            // Every row gets an empty sort key, so the comparator below falls through to comparing
            // names.
            item.setSortKey("");
            tempList.add(item);
        }

        Collections.sort(tempList, new Comparator<DataType>() {
            @Override
            public int compare(DataType object1, DataType object2) {
                int ret = -1;
                String k1 = object1.getSortKey();
                String k2 = object2.getSortKey();

                DataType.Type type1 = object1.getType();
                DataType.Type type2 = object2.getType();

                // Different types sort by enum ordinal; with Friend as the only type, rows always
                // reach the key checks.
                if (type1 != type2) {
                    ret = type1.ordinal() < type2.ordinal() ? -1 : 1;
                } else {
                    // When both keys are non-empty, a key starting with '#' sorts after one that
                    // does not.
                    if (!TextUtils.isEmpty(k1) && !TextUtils.isEmpty(k2)) {
                        char c1 = k1.charAt(0);
                        char c2 = k2.charAt(0);
                        // keys starting with '#' go after all others
                        if (c1 == '#' && c2 != '#') {
                            return 1;
                        } else if (c1 != '#' && c2 == '#') {
                            return -1;
                        }
                    }

                    // With both keys empty, names are compared with String.compareTo, which is
                    // case-sensitive, so Zed sorts before adam; if only one key is empty, the
                    // empty key sorts first.
                    if (TextUtils.isEmpty(k1) && TextUtils.isEmpty(k2)) {
                        String name1 = object1.getName();
                        String name2 = object2.getName();
                        ret = name1.compareTo(name2);
                    } else {
                        ret = k1.compareTo(k2);
                    }
                }

                return ret;
            }
        });
        return tempList;
    }

    private void updateUI() {
        updateListView();
    }

    private void updateListView() {
        // Rebuilds the rows from the manager and swaps the whole list into the base class.
        mDataList = parseDataList();
        updateDataList(mDataList);
    }

    class FriendsInfoReceiver extends UIBroadcastCenterReceiver {
        @Override
        public BroadcastId getActionName() {
            return BroadcastId.ContactFriendInfo;
        }

        @Override
        public void onReceive(BroadcastId id, Object... args) {
            updateUI();
        }
    }


    @Override
    protected String getItemSortKey(Object o) {
        return ((DataType) o).getSortKey();
    }
}
