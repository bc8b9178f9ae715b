/*
 * Shows the device's contacts as a checkable list and starts an invite flow for the checked phone
 * numbers. A broadcast receiver rebuilds the list from ContactFriendInfoManager once contact
 * reading finishes. The rebuilt entries are sorted by prefixed keys and passed to
 * DigiContactFriendListAdapter. The adapter's selection drives the invite button's label and
 * enabled state. The selection survives fragment recreation as a JSON array of phone strings
 * stored under "selected_list".
 */
package com.fenlabex.view.fragment;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.ContactFriendInfo;
import com.fenlabex.baseinfo.ContactFriendInfoManager;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.adapter.DigiContactFriendListAdapter;
import com.fenlabex.view.profile.ProfileCard;
import com.global.context.helper.GlobalContextHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DigiContactFriendsFragment extends DigiBaseFragment
{
    private ListView mListView;
    private Button mInviteButton;
    private CheckBox mAllCheckBox;
    private DigiContactFriendListAdapter mAdapter;
    /**
     * True only when the fragment is created without saved state; the first onResume sets it to
     * false.
     */
    boolean mIsFristCreate;
    /**
     * Non-null only while the progress dialog is showing; destroyLoadingDialog nulls it so a later
     * createLoadingDialog can build a fresh one.
     */
    Dialog mLoadingDialog;
    /**
     * Starts empty, so the list shows its empty view until the contact broadcast arrives. The
     * receiver replaces it wholesale, and it outlives view recreation because each onCreateView
     * hands this field to the new adapter.
     */
    DigiContactFriendListAdapter.DataListType mDataList = new DigiContactFriendListAdapter.DataListType();
    DigiContactFriendsFragment.OnIconClickListener mOnIconClickListener = new OnIconClickListener();
    private View.OnClickListener mOnButtonInviteListener =new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    inviteFriends();
                }
            };

    private CompoundButton.OnCheckedChangeListener mOnCheckBoxAllListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mAdapter.selectAll(isChecked);
        }
    };

    private DigiContactFriendListAdapter.OnSelectedUserChangedListener mOnSelectedUserChangedListener = new DigiContactFriendListAdapter.OnSelectedUserChangedListener()
    {
        @Override
        public void onChanged() {
            // With 3 rows checked the plural string is formatted with 3, with 1 the singular
            // string is used, and with 0 the button is disabled and reset to the default invite
            // text.
            int checkSize = mAdapter.getSelectedList().size();
            if(checkSize > 0){
                mInviteButton.setEnabled(true);
                String label = null;
                if(checkSize > 1){
                    label = getString(R.string.invite_num_friends, checkSize);
                }else{
                    label = getString(R.string.invite_num_friend, checkSize);
                }
                mInviteButton.setText(label);
            }else{
                mInviteButton.setEnabled(false);
                mInviteButton.setText(R.string.invite_friends);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsFristCreate = savedInstanceState == null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();

        if(mDataList != null && mDataList.isEmpty() && mIsFristCreate){
        }
        mIsFristCreate = false;
    }

    @Override
    public int getContentViewLayout() {
        return R.layout.digi_contact_friends_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base class inflates the layout returned by getContentViewLayout.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mListView = (ListView) v.findViewById(R.id.contact_friend_lv);

        // A new adapter is built for each view, while the data list field is reused, so rows
        // already loaded reappear without another broadcast.
        mAdapter = new DigiContactFriendListAdapter();
        mAdapter.setDataList(mDataList);
        mAdapter.setSelectedUserChangedListener(mOnSelectedUserChangedListener);
        mAdapter.setOnIconClickListener(mOnIconClickListener);
        mListView.setAdapter(mAdapter);
        setupListView();

        View emptyView = v.findViewById(R.id.empty);
        mListView.setEmptyView(emptyView);
        mListView.setScrollingCacheEnabled(false);

        mInviteButton = (Button)v.findViewById(R.id.button_invite);
        mInviteButton.setOnClickListener(mOnButtonInviteListener);

        mAllCheckBox  = (CheckBox)v.findViewById(R.id.checkbox_all);
        mAllCheckBox.setOnCheckedChangeListener(mOnCheckBoxAllListener);
        // Called once by hand so the button matches the selection the new adapter starts with.
        mOnSelectedUserChangedListener.onChanged();

        // Registers a receiver for BroadcastId.ContactFriendInfo; that receiver does all list
        // rebuilding.
        addUpdateViewReceiver(new LocalContactInfoReadFinishReceiver());

        //input saved data to reload the current status
        if(savedInstanceState != null){
            // Reads the JSON array written by onSaveInstanceState; each element is cast to String,
            // because only phone strings are stored there.
            String selectedJson = savedInstanceState.getString("selected_list");
            if(selectedJson != null){
                FastJSONArray arr = JSON.parseArray(selectedJson);
                DigiContactFriendListAdapter.DataSetType selectedSet = new DigiContactFriendListAdapter.DataSetType();
                for(Object obj : arr){
                    String phone = (String)obj;
                    selectedSet.add(phone);
                }
                mAdapter.setSelectedList(selectedSet);
                mAdapter.notifyDataSetChanged();
            }
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        // mAdapter is null if the view was never created, and then no selection is saved.
        if(mAdapter != null){
            DigiContactFriendListAdapter.DataSetType selectedSet = mAdapter.getSelectedList();
            FastJSONArray arr = new FastJSONArray();
            for(String item : selectedSet){
                arr.add(item);
            }
            savedInstanceState.putString("selected_list", arr.toJSONString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Joins the selected phone strings in the set's iteration order, e.g. {"123","456"} gives
     * "123,456" with mobileNum 2. An empty selection leaves the string empty, so no activity is
     * started.
     */
    private void inviteFriends(){
        DigiContactFriendListAdapter.DataSetType infos = mAdapter.getSelectedList();
        Iterator<String> iter = infos.iterator();
        String phoneNumbersStr = new String();
        int mobileNum = 0;
        while(iter.hasNext()){
            String info = iter.next();
            if(phoneNumbersStr.length() > 0) {
                phoneNumbersStr += ",";
            }
            phoneNumbersStr += info;
            mobileNum++;
        }
        if(phoneNumbersStr.length() > 0){
            // The request code is the ordinal of InviteMobile (1), which onActivityResult compares
            // against.
            ContactFriendInfoManager.getSingleton().startInviteMobileFriendActivity(this, RequestCode.InviteMobile.ordinal() ,phoneNumbersStr, mobileNum);
        }
    }


    /**
     * Ordinals serve as activity request codes, so reordering the constants changes the codes.
     */
    private static enum RequestCode{
        None,
        InviteMobile,
    }

    class LocalContactInfoReadFinishReceiver extends UIBroadcastCenterReceiver{
        @Override
        public BroadcastId getActionName() {
            return BroadcastId.ContactFriendInfo;
        }

        @Override
        public void onReceive(final BroadcastId id, final Object... args) {
            // Dismisses the loading dialog before the list is rebuilt from the manager's current
            // data.
            destroyLoadingDialog();
            mDataList = parseData();

            // mListView is null before onCreateView. The new list is still kept in mDataList, so
            // the next view picks it up.
            if (mListView != null) {
                mAdapter.setDataList(mDataList);
                mAdapter.notifyDataSetChanged();
                mOnSelectedUserChangedListener.onChanged();
            }
        }
    }


    private static SmsObserver sObserver;
    private PendingIntent mSendPendingIntent;
    public static final String SORT_KEY = "sort_key";
    /**
     * Static so that it is not tied to a fragment instance. Any change notification logs and then
     * calls the static unregisterSmsObserver.
     */
    public static class SmsObserver extends ContentObserver
    {
        public SmsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if(LogUtility.isEnable()){
                LogUtility.trace("send mobile invite: " + selfChange);
            }
            unregisterSmsObserver();
        }
    }

    private void registerSmsObserver(){
        if(sObserver == null){

        }
    }

    private static void unregisterSmsObserver(){
        if(sObserver != null){

        }
    }

    /**
     * Builds a broadcast PendingIntent for "SENT_SMS_ACTION" and registers an anonymous receiver
     * for the same action on the application context. It returns the PendingIntent for use as the
     * sent callback, and each call registers another receiver.
     */
    private PendingIntent addSmsSendReceiver(){
        final String action = "SENT_SMS_ACTION";
        Intent sentIntent = new Intent(action);
        PendingIntent sentPI = PendingIntent.getBroadcast(GlobalContextHelper.getContext(), 0, sentIntent, 0);
        GlobalContextHelper.getContext().registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if(LogUtility.isEnable()){
                    LogUtility.trace("send mobile invite: " + getResultCode() + " " + intent);
                }
                switch (getResultCode())
                {
                    default:
                        return;
                }
            } }, new IntentFilter(action));

        return sentPI;
    }

    /**
     * divideMessage splits content into parts that fit single SMS messages. Each part goes to the
     * same number with the same sent and delivery intents.
     */
    private void sendSmsMessage(String mobileNumber, String content, PendingIntent sentPI, PendingIntent deliverPI){
        SmsManager smsManager = SmsManager.getDefault();
        List<String> divideContents = smsManager.divideMessage(content);
        for (String text : divideContents)
        {
            smsManager.sendTextMessage(mobileNumber, null, text, sentPI, deliverPI);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for the invite request are handled; other request codes are ignored here.
        if(requestCode == RequestCode.InviteMobile.ordinal()){
            if(LogUtility.isEnable()){
                LogUtility.trace("send mobile invite: " + resultCode + " " + data);
            }
            unregisterSmsObserver();
        }
    }

    private void setupListView()
    {
        mListView.setScrollingCacheEnabled(false);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

                // Positions are checked against mDataList, the list the adapter was given, before
                // casting the adapter item.
                if (position >= 0 && position < mDataList.size()) {
                    DigiContactFriendListAdapter.DataType item = (DigiContactFriendListAdapter.DataType)mAdapter.getItem(position);
                    boolean isDigiAccount = item.isHadDigiAccount();
                    boolean isFriend = item.isFriend();

                    // Contacts with an account open ProfileCard with their id and a FROM value of
                    // 6. Any other contact has its check state toggled instead.
                    if (isDigiAccount){
                        //Open presence contact page
                        Intent intentProfile = new Intent(getActivity(), ProfileCard.class);

                        try {
                            intentProfile.putExtra("USER_ID", item.getId());
                            intentProfile.putExtra("FROM", 6);
                        } catch (Exception e) {
                            LogUtility.error(e);
                        }
                        startActivity(intentProfile);
                    }else{
                        mAdapter.onCheckChange(item);
                    }
               }
            }
        });
    }

    /**
     * The list position is the matching index in the adapter's sort-key array plus any header rows. Only the
     * first row whose key equals the key's first character is used. The search label jumps to the
     * top instead.
     */
    private void setSelected(String key){
        if(!getString(R.string.scroll_bar_search).equals(key)){
            // key must be non-empty because charAt(0) is read. For example, key "B" gives 66; if
            // sortKeys[3] is 66 and there is one header, the list selects row 4. With no match the
            // list does not move.
            int keyChar = key.charAt(0);
            int[] sortKeys = mAdapter.getSortKey();
            for(int i = 0; i < sortKeys.length; i++){
                if(keyChar == sortKeys[i]){
                    mListView.setSelection(i + mListView.getHeaderViewsCount());
                    break;
                }
            }
        }else{
            mListView.setSelection(0);
        }
    }

    /**
     * Routes a scroll-bar key callback to setSelected.
     */
    class BaseListhScrollKeyChangedListener{
        public final void selected(String key)
        {
            setSelected(key);
        }
    }

    private void createLoadingDialog(){
        // Only one dialog is created while one is already showing; the dialog cannot be cancelled
        // by the user.
        if(mLoadingDialog == null){
            mLoadingDialog = DialogBuilder.showProgressNotCancel(getActivity(), getString(R.string.app_tip) , getString(R.string.app_loading), true);
        }
    }

    private void destroyLoadingDialog(){
        if(mLoadingDialog != null){
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }


    /**
     * Converts each ContactFriendInfo into an adapter row and sorts the rows by sort key. Every
     * row starts as a non-friend phone entry without an account, and the account and friend fields
     * are set afterwards from the bean.
     */
    private DigiContactFriendListAdapter.DataListType parseData(){
        ContactFriendInfoManager.ContactFriendInfoList list = ContactFriendInfoManager.getSingleton().getDataList();
        DigiContactFriendListAdapter.DataListType result = new DigiContactFriendListAdapter.DataListType();

        for(int i = 0; i < list.size(); i++){

            DigiContactFriendListAdapter.DataType dataType = new DigiContactFriendListAdapter.DataType();
            ContactFriendInfo bean = list.get(i);

            dataType.setName(bean.getName());
            dataType.setPhoneNumberOrEmail(bean.getPhone());
            dataType.setIconUrl(bean.getIconUrl());
            dataType.setIsNumber(true);
            dataType.setIsFriend(false);
            dataType.setIsHadDigiAccount(false);
            // "bob" gives "BOB". "3rd" gives "#3RD". An empty name keeps ' ' as the first
            // character, which is outside A to Z, so its key is "#".
            String upperName = bean.getName().toUpperCase();
            String sortKey = upperName;
            char firstChar = ' ';
            if(sortKey.length() > 0){
                firstChar = sortKey.charAt(0);
            }
            if (firstChar < 'A' || firstChar > 'Z') {
                sortKey = "#" + upperName;
            }
            dataType.setSortKey(sortKey);

            // A non-zero id marks an account holder, whose key becomes "!" plus the unchanged
            // name. A friend's key is then replaced with "+" plus the upper-cased name.
            if(bean.getId() != 0){
                dataType.setIsHadDigiAccount(true);
                dataType.setSortKey("!" + dataType.getName());
                dataType.setId(bean.getId());
                dataType.setIconUrl(bean.getIconUrl());
                if( list.get(i).isFriend() ){
                    dataType.setSortKey("+" + upperName);
                    dataType.setIsFriend(true);
                }else{
                    // A contact not flagged as a friend in the contact data can still be marked as
                    // one through FriendInfoManager.
                    if(FriendInfoManager.getSingleton().isFriend(bean.getId())){
                        dataType.setSortKey("+" + upperName);
                        dataType.setIsFriend(true);
                    }
                }
            }

            result.add(dataType);
        }

        // keys starting with '#' (non-letter names) go last
        Collections.sort(result, new Comparator<DigiContactFriendListAdapter.DataType>()
        {
            @Override
            public int compare(DigiContactFriendListAdapter.DataType object1, DigiContactFriendListAdapter.DataType object2) {
                String k1 = object1.getSortKey();
                String k2 = object2.getSortKey();
                if(k1.charAt(0) != '#' && k2.charAt(0) == '#'){
                    return -1;
                }else if(k1.charAt(0) == '#' && k2.charAt(0) != '#'){
                    return 1;
                }else{
                    return k1.compareTo(k2);
                }
            }
        });
        return result;
    }

    public class OnIconClickListener implements DigiContactFriendListAdapter.OnIconClickListener{
        @Override
        public void OnClickIcon(View v, DigiContactFriendListAdapter.DigiContactInfo item) {
        }
    }

}
