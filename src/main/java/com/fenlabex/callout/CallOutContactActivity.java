/*
 * Lists the phone contacts that ContactFriendInfoManager reports as not already friends, lets the
 * user filter them by name or number, and opens CallOutDialog to call one. The list is rebuilt by
 * parseDataList and handed to the base class's updateDataList when the search action expands or
 * collapses, when its text changes, and when a ContactFriendInfo broadcast arrives. mSearchKey
 * carries the search state across these paths: null shows every contact, an empty string shows
 * none, and any other value filters. A tap calls a digits-only form of the number, and a long
 * press offers to call the stored number or to edit it first in EditNumberDialog.
 */
package com.fenlabex.callout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.baseinfo.ContactFriendInfo;
import com.fenlabex.baseinfo.ContactFriendInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.ui.dialog.BaseDialogFragment;
import com.fenlabex.ui.dialog.EditTextDialogFragment;
import com.fenlabex.ui.dialog.ListDialogFragment;
import com.fenlabex.ui.dialog.ListDialogListener;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.ContactListBaseActivity;
import com.fenlabex.view.profile.ProfileCard;
import com.fenlabex.view.view.DigiSearchView;
import com.global.context.helper.GlobalContextHelper;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.frakbot.imageviewex.ImageViewNext;

public class CallOutContactActivity extends ContactListBaseActivity {
    private ListView mListView;
    private SupportMenuItem mSearchItem;
    private DigiSearchView mSearchView;
    /**
     * Null while search is collapsed and empty right after it expands. Otherwise it holds the
     * lowercased query with all whitespace removed. parseDataList and onQueryTextChange both
     * branch on it.
     */
    private String mSearchKey;
    /**
     * Holds the last list built by parseDataList; each rebuild replaces it rather than changing it
     * in place.
     */
    private ArrayList<DataType> mDataList = new ArrayList<DataType>();

    @Override
    public void applySelfActionBar() {
        // Shows an up arrow in place of the home icon and logo, and titles the bar for call-out
        // contacts.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(false);
        ab.setIcon(R.drawable.ic_action_logo);
        ab.setTitle(R.string.hi_call_out_contacts);
    }

    // Formats the number as E.164 using the current user's region, then keeps only the digits.
    private String filterUnNumber(String rawNumber){
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // The user's own number sets the region used to read rawNumber, and the login account
            // stands in when no mobile number is stored. "US" is used only if that number has no
            // leading plus and country code.
            String phoneNumber = MyUserInfo.getSingleton().getMobileNumber();
            if(TextUtils.isEmpty(phoneNumber))
               phoneNumber = LoginInfo.getSingleton().getAccount();
            Phonenumber.PhoneNumber curretnUserPhoneNumber = phoneUtil.parse(phoneNumber, "US");
            String defaultRegionCode = phoneUtil.getRegionCodeForCountryCode(
                    curretnUserPhoneNumber.getCountryCode());
            // Example: with a US user, "(415) 555-0100" is read as a US number and formatted as
            // "+14155550100".
            Phonenumber.PhoneNumber callTreeOut = phoneUtil.parse(rawNumber,defaultRegionCode);
            rawNumber = phoneUtil.format(callTreeOut, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
        }
        // Runs whether or not parsing worked. A parse failure on either number skips formatting,
        // so rawNumber only loses its non-digits; "+14155550100" becomes "14155550100".
        String regEx="[^0-9]";
        Pattern p = Pattern.compile(regEx);
        return p.matcher(rawNumber).replaceAll("").trim();
    }
    @Override
    protected int getContentViewLayout() {
        return R.layout.friends;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListView = (ListView) findViewById(R.id.friend_lv);
        mListView.setScrollingCacheEnabled(false);
        mListView.setOnItemClickListener(mListItemClickListener);
        // Unlike the tap handler, this handler indexes the adapter with pos directly, without
        // subtracting header rows. The dialog title is "name(number)", or just the number when the
        // name is null.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adpaterView, View view, final int pos, long id) {
                final DataType data = (DataType)getListViewAdapter().getItem(pos);
                String str = data.getInfo();
                if(data.getName()!=null){
                    str = data.getName()+"("+str+")";
                }
                ListDialogFragment.show(getSupportFragmentManager(), str, new String[]{getString(R.string.call),getString(R.string.edit)}, new ListDialogListener() {
                    @Override
                    public void onListItemSelected(String value, int number) {
                        // Option 0 calls the stored number as it is, without filterUnNumber.
                        // Option 1 opens EditNumberDialog filled with that number.
                        if(number == 0){
                            CallOutDialog.show(data.getName(),data.getInfo(),CallOutContactActivity.this,true);
                        }else if(number == 1){
                            EditNumberDialog dialog = new EditNumberDialog(CallOutContactActivity.this,data.getName(),data.getInfo());
                            dialog.show(getSupportFragmentManager(), null);
                        }
                    }
                });
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });
        // Any touch on the list hides the soft keyboard. Returning false lets the list still
        // scroll and receive clicks.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DigiApplication.getSingleton().hideSoftKeyBoard(CallOutContactActivity.this);
                return false;
            }
        });
        configListUI(mListView, mDataList, false);
        // Registers the receiver so that ContactFriendInfo broadcasts rebuild the list through
        // updateUI.
        addUpdateViewReceiver(new ContactFriendsInfoReceiver());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // The menu can be rebuilt. An expanded search item from the previous menu is collapsed
        // first, which fires its collapse listener and resets mSearchKey to null before the new
        // item replaces it.
        if (mSearchItem != null && mSearchItem.isActionViewExpanded()) {
            mSearchItem.collapseActionView();
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.call_out_contact_menu, menu);

        mSearchItem = (SupportMenuItem) menu.findItem(R.id.menu_item_search);
        mSearchView = (DigiSearchView) mSearchItem.getActionView();
        mSearchView.setOnQueryTextListener(new DigiSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting does nothing extra, because filtering already follows each text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Text changes are ignored while mSearchKey is null, that is, before the expand
                // listener has run. A query such as " Ann B" is stored as "annb".
                if (mSearchKey != null) {
                    mSearchKey = s.replaceAll("\\s*", "");
                    mSearchKey = mSearchKey.toLowerCase();
                    updateListView();
                }
                return true;
            }
        });

        mSearchItem.setSupportOnActionExpandListener(new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding starts with an empty key, which makes parseDataList return no rows
                // until something is typed.
                mSearchKey = "";
                updateListView();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing goes back to the unfiltered list of all contacts.
                mSearchKey = null;
                updateListView();
                return true;
            }
        });
        return true;
    }

    AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header rows sit before the data, so positions inside the headers or past the last
            // data row are ignored. The rest are shifted by the header count; with one header,
            // position 3 maps to item 2.
            if (position < mListView.getHeaderViewsCount()) {
                return;
            }

            if (position >= getDataList().size() + mListView.getHeaderViewsCount()) {
                return;
            }
            DataType item = (DataType) getListViewAdapter().getItem(position - mListView.getHeaderViewsCount());
            DataType.Type type = item.getType();
            // Only ContactFriend rows start a call, and parseDataList builds no other type. The
            // number is cut down to digits by filterUnNumber first.
            if(type == DataType.Type.ContactFriend){
                CallOutDialog.show(item.getName(),filterUnNumber(item.getInfo()),CallOutContactActivity.this);
            }
        }
    };

    public void gotoProfile(int uid) {
        // Opens ProfileCard for the given user id, with TYPE set to 2.
        Intent intent = new Intent(getBaseContext(), ProfileCard.class);
        intent.putExtra("USER_ID", uid);
        intent.putExtra("TYPE", 2);
        startActivity(intent);
    }


    @Override
    protected boolean isSeachKeyMatch(Object item, String key) {
        // Matches case-insensitively on the name or sort key, or on the id as decimal text, so key
        // "12" matches id 3120. The name and sort key must be non-null, or toLowerCase throws.
        key = key.toLowerCase();
        DataType data = (DataType) item;
        String name = data.getName().toLowerCase();
        String sortkey = data.getSortKey().toLowerCase();
        String id = "" + data.getId();
        if (name.contains(key) || sortkey.contains(key)||id.contains(key)) {
            return true;
        }
        return false;
    }

    @Override
    public final View getItemView(final int position, View convertView, ViewGroup parent) {
        // Builds a row view or reuses one. On first inflation the child views are looked up once
        // and kept in a string-keyed map stored as the view's tag, so reused rows skip
        // findViewById. Each visibility below is set on every call, because a recycled row may
        // still show state from its previous item.
        DataType data = (DataType) getListViewAdapter().getItem(position);
        if (convertView == null) {
            convertView = View.inflate(getBaseContext(), R.layout.call_out_contact_item, null);

            Map<String, Object> holder = new TreeMap<String, Object>();
            View catalog = convertView.findViewById(R.id.catalog_view);
            TextView catalogText = (TextView)convertView.findViewById(R.id.catalog_text);
            ImageViewNext avatar = (ImageViewNext) convertView
                    .findViewById(R.id.friend_avatar);
            TextView name = (TextView) convertView.findViewById(R.id.friend_name);
            TextView info = (TextView) convertView.findViewById(R.id.friend_info);
            View hiView = convertView.findViewById(R.id.hi_view);

            holder.put("catalog", catalog);
            holder.put("catalog_text", catalogText);
            holder.put("avatar", avatar);
            holder.put("name", name);
            holder.put("info", info);
            holder.put("hiView", hiView);

            convertView.setTag(holder);
        }
        Map<String, Object> holder = (Map<String, Object>) convertView.getTag();
        View catalog = (View) holder.get("catalog");
        TextView catalogText = (TextView) holder.get("catalog_text");

        ImageViewNext avatar = (ImageViewNext) holder.get("avatar");
        TextView name = (TextView) holder.get("name");
        TextView info = (TextView) holder.get("info");
        View hiView = (View) holder.get("hiView");

        // Holds one int per adapter position. For keys 'A', 'A', 'B', the header shows at
        // positions 0 and 2 only.
        int[] sortkeyarray = getListViewAdapter().getSortKeys();
        String catalogStr;
        // Position 0 has no previous item; otherwise show the header only when the sort letter changes
        if (position == 0 || (position > 0 && sortkeyarray[position] != sortkeyarray[position - 1])) {
            // A key of 0 has no letter to show, so no header appears even at the start of a group.
            if(sortkeyarray[position]==0){
                catalog.setVisibility(View.GONE);
            }else{
                catalog.setVisibility(View.VISIBLE);
                catalogStr = String.valueOf((char)sortkeyarray[position]);
                catalogText.setText(catalogStr);
            }
        } else {
            catalog.setVisibility(View.GONE);
        }

        // The number line is hidden unless the item has info.
        info.setVisibility(View.GONE);
        if(data.getInfo()!=null) {
            info.setVisibility(View.VISIBLE);
            info.setText(data.getInfo());
        }

        String iconurl = data.getIconUrl();
        int iconid = data.getIconId();

        // The default avatar for the id is set first and the avatar is hidden. Only
        // non-ContactFriend rows reveal it, loading the URL if there is one or else a nonzero icon
        // resource, so rows built by parseDataList never show an avatar.
        avatar.setVisibility(View.GONE);
        avatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(data.getId()));

        if(data.getType()!= DataType.Type.ContactFriend) {
            avatar.setVisibility(View.VISIBLE);
            if (iconurl != null && !iconurl.equals("")) {
                avatar.loadFromDiskOrUrl(iconurl, null);
            } else {
                if (iconid != 0)
                    avatar.setImageResource(iconid);
            }
        }


        DataType.Type type = data.getType();
        name.setText(data.getName());
        // Invite and suggestion rows use the main colour; all other types use black text.
        if (type == DataType.Type.InviteFriend
                || type == DataType.Type.SuggestFriend) {
            name.setTextColor(GlobalContextHelper.getSingleton().getColor(R.color.color_main));
        } else {
            name.setTextColor(GlobalContextHelper.getSingleton().getColor(R.color.color_txt_black));
        }
        // The hi view shows only for items with a nonzero id.
        hiView.setVisibility(View.GONE);
        if(data.getId()!=0){
            hiView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }


    /**
     * Builds a new list on each call. Every row is ContactFriend, with an empty sort key and the
     * phone text as info. With mSearchKey null all contacts are kept; with an empty key the fetch
     * is skipped and the list is empty. Otherwise a row is kept when its lowercased phone text or
     * name contains the key, so "555" matches "(415) 555-0100" but "4155" does not.
     */
    public ArrayList<DataType> parseDataList() {
        ArrayList<DataType> tempList = new ArrayList<DataType>();
        
        if (mSearchKey == null || mSearchKey.length() > 0) {
            ContactFriendInfoManager.ContactFriendInfoList contactList = ContactFriendInfoManager.getSingleton().getDataListExcludeFriends();
            for (int i = 0; i < contactList.size(); i++) {
                ContactFriendInfo cfi = contactList.get(i);
                String name = cfi.getName();
                DataType item = new DataType();
                item.setName(name);
                item.setIconUrl(cfi.getIconUrl());
                item.setId(cfi.getId());
                item.setType(DataType.Type.ContactFriend);
                item.setSortKey("");
                item.setInfo(cfi.getPhone());
                if (mSearchKey != null) {
                    String info = item.getInfo().toLowerCase();
                    String lowerName = item.getName().toLowerCase();
                    if (info.contains(mSearchKey) || lowerName.contains(mSearchKey)) {
                        tempList.add(item);
                    }
                } else {
                    tempList.add(item);
                }
            }
        }

        // Rows of different types follow the enum's declaration order, InviteFriend first and
        // ContactFriend last. Within one type, two empty keys fall back to case-sensitive name
        // order, and other keys are compared directly. Every row here has type ContactFriend and
        // key "", so the result is plain name order, where "Zoe" comes before "adam".
        Collections.sort(tempList, new Comparator<DataType>() {
            @Override
            public int compare(DataType object1, DataType object2) {
                String k1 = object1.getSortKey();
                String k2 = object2.getSortKey();
                DataType.Type type1 = object1.getType();
                DataType.Type type2 = object2.getType();
                int result = -1;
                if (type1 == type2) {
                    // Keys starting with '#' sort after all others
                    if (!TextUtils.isEmpty(k1) && !TextUtils.isEmpty(k2)) {
                        char c1 = k1.charAt(0);
                        char c2 = k2.charAt(0);
                        if (c1 == '#' && c2 != '#') {
                            return 1;
                        } else if (c1 != '#' && c2 == '#') {
                            // result is still -1 here, so the key without '#' sorts first.
                            return result;
                        }
                    }

                    if (TextUtils.isEmpty(k1) && TextUtils.isEmpty(k2)) {
                        String name1 = object1.getName();
                        String name2 = object2.getName();
                        result = name1.compareTo(name2);
                    } else
                        result = k1.compareTo(k2);
                } else if (type1.ordinal() >= type2.ordinal())
                    result = 1;

                return result;
            }
        });

        return tempList;
    }

    private void updateUI() {
        // Called from the broadcast receiver; it only rebuilds the list.
        updateListView();
    }

    private void updateListView() {
        // Replaces mDataList with a new parse and passes it to the base class for display.
        mDataList = parseDataList();
        updateDataList(mDataList);
    }

    @Override
    protected String getItemSortKey(Object item) {
        // Gives the base class the item's sort key, which is empty for every row parseDataList
        // builds.
        return ((DataType) item).getSortKey();
    }

    /**
     * Row model for the list. parseDataList fills type, id, name, icon URL, sort key and info, and
     * leaves iconid at 0.
     */
    public static class DataType {
        private Type type;
        private int id;
        private int iconid;
        private String name;
        private String iconurl;
        private String sortKey;
        private String info;

        /**
         * Declaration order matters here, because the comparator in parseDataList sorts types by
         * ordinal.
         */
        public enum Type {
            InviteFriend,
            SuggestFriend,
            Friend,
            ContactFriend
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getIconId() {
            return iconid;
        }

        public void setIconId(int id) {
            this.iconid = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIconUrl() {
            return iconurl;
        }

        public void setIconUrl(String iconUrl) {
            this.iconurl = iconUrl;
        }

        public String getSortKey() {
            return sortKey;
        }

        public void setSortKey(String sortKey) {
            this.sortKey = sortKey;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }
    }

    /**
     * Registered in onCreate. Each ContactFriendInfo broadcast triggers a full rebuild, whatever
     * its arguments.
     */
    class ContactFriendsInfoReceiver extends UIBroadcastCenterReceiver {
        @Override
        public BroadcastId getActionName() {
            return BroadcastId.ContactFriendInfo;
        }

        @Override
        public void onReceive(BroadcastId id, Object... args) {
            updateUI();
        }
    }

    /**
     * Lets the user change a number before calling it. The long-press menu uses the private
     * constructor. The public no-argument constructor lets the fragment manager recreate the
     * dialog; onCreate then gets the owner from getActivity and the name and number from the saved
     * bundle.
     */
    public static class EditNumberDialog extends EditTextDialogFragment {
        private CallOutContactActivity mOwner;
        String mName;
        String mNumber;

        public EditNumberDialog(){
        }

        private EditNumberDialog(CallOutContactActivity owner,String name,String number){
            mOwner = owner;
            mName = name;
            mNumber = number;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The owner is always reset to the hosting activity, which also covers instances
            // rebuilt through the no-argument constructor.
            mOwner = (CallOutContactActivity) getActivity();
            if (savedInstanceState != null) {
                mName = savedInstanceState.getString("edit_number_name");
                mNumber = savedInstanceState.getString("edit_number_number");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // These keys must match the ones read back in onCreate.
            outState.putString("edit_number_name", mName);
            outState.putString("edit_number_number", mNumber);
        }
        @Override
        public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
            // The parent's build runs before mEditText is used.
            super.build(builder);
            mEditText.setText(mNumber);
            mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            builder.setTitle(R.string.edit);
            builder.setPositiveButton(R.string.call, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String str = mEditText.getText().toString().trim();
                    // An empty or all-space entry leaves the dialog open and places no call.
                    // Otherwise the trimmed text is passed on as typed, not cut down to digits.
                    if(str.length()>0){
                        CallOutDialog.show(mName,str,mOwner,true);
                        dismiss();
                    }

                }
            });
            builder.setNegativeButton(R.string.common_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return  builder;
        }

        public void hideKeyBoard(){
            // Hides the keyboard both through the window's input mode and through the input method
            // manager, then takes focus off the field. The dialog must be attached to an activity
            // for these calls.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager imm = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            mEditText.clearFocus();
        }
    }
}
