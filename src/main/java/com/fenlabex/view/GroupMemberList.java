/*
 * Shows the members of one chat group, named by intent extras, as a sorted and searchable list. On
 * create it first renders the member JSON cached in the local database, then requests the same
 * list from the network. Both results go through dealWithResult, which writes only the network
 * copy back to the cache, loads it into groupMemberList and rebuilds the rows. initList turns
 * members into row maps with a sort key, setupListView sorts them and hands them to the base list
 * activity, and getItemView draws each row with section headers and role icons. Tapping a friend's
 * row opens a chat, while tapping a non-friend's row or any avatar opens the profile card.
 */
package com.fenlabex.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.JGroupMember;
import com.fenlabex.baseinfo.JGroupMemberList;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.activity.ContactListBaseActivity;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.chat.Chat;
import com.fenlabex.view.profile.ProfileCard;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.frakbot.imageviewex.ImageViewNext;

public class GroupMemberList extends ContactListBaseActivity{

    public static final int UPDATE=2000;
    public static final int UPDATE_DEL=2001;
    public static final int GROUP_OPEN = 0;
    public static final int GROUP_CLOSE = 1;
    public static final int USER_PERMISIION_DELETED = 8;
    public static final int USER_PERMISIION_VISITOR = 7;

    /**
     * Role codes compared with each member's permission value; initList gives both 0 and 1 the "!"
     * sort key, and getItemView shows a role icon only for these two.
     */
    public static final int USER_PERMISSION_SUPER_ADMIN = 0;
    public static final int USER_PERMISSION_ADMIN = 1;
    public static final int USER_PERMISSION_GENERAL = 2;
    public static final int USER_PERMISSION_ASK_TO_JOIN = 3;
    public static final int USER_PERMISSION_INVITED_TO_JOIN = 4;
    public static final int USER_PERMISSION_LEFT_GROUP = 5;
    //该账户被群管理员禁言
    public static final int USER_PERMISSION_BAN_USER = 6;



    private ListView lv;
    /**
     * Row maps rebuilt from scratch on each initList call; setupListView sorts this list in place.
     */
    List<Map<String, Object>> listItems;
    /**
     * Lets setupListView tell the first render from later refreshes, such as the network result
     * arriving after the cached one.
     */
    boolean isFirstInit = true;
    /**
     * Filled by setJson in dealWithResult; its list is read by initList and initTitle.
     */
    public JGroupMemberList groupMemberList = new JGroupMemberList();

    private String groupId;
    private String groupName;
    private String groupIcon;


    @Override
    protected int getContentViewLayout() {
        return R.layout.group_member_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.groups);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            groupId = bundle.getString("group_id");
            groupName = bundle.getString("group_name");
            groupIcon = bundle.getString("group_icon");
            setTitle(groupName);
        }

        // The cache task runs first so stored members can appear while the network request is
        // still pending; whichever result arrives later redraws the list.
        new GetGroupMemberListLocal().execute();
        new GetGroupMemberList().execute();
    }

    /**
     * Reads the cached JSON off the main thread into the str field and returns null, so parsing
     * and list updates happen in onPostExecute on the UI thread.
     */
    class GetGroupMemberListLocal extends AsyncTask<String, Void, FastJSONObject> {

        String str = "";
        @Override
        protected FastJSONObject doInBackground(String... info) {
            str = DataHelper.GetGroupMemberCache(Integer.parseInt(groupId));
            return null;
        }

        @Override
        protected void onPostExecute(FastJSONObject result) {
            try {
                // A missing or empty cache entry is skipped silently, and a parse or render
                // failure is only printed, so no alert is shown for cache problems.
                if (str != null && !str.equals("")) {
                    FastJSONObject jso = JSON.parseObject(str);
                    dealWithResult(jso, false);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Has the shape of an AsyncTask but runs on the calling thread; only the network request is
     * asynchronous, and its onFinish callback feeds onPostExecute.
     */
    class GetGroupMemberList {
        public void execute(String... info) {
            onPreExecute();
            doInBackground(info);
        }

        protected void onPreExecute() {

        }

        protected void doInBackground(String... info) {
            NetworkEngine.getSingleton().getGroupMemberList(groupId,"","",new DigiJsonHttpResponseHandler() {
                @Override
                public void onFinish(FastJSONObject content) {
                    GetGroupMemberList.this.onPostExecute(content);
                }
            });
        }

        protected void onPostExecute(FastJSONObject result) {
            // Passing true makes dealWithResult store this response as the new cache entry.
            dealWithResult(result,true);
        }
    }

    /**
     * A null result or one carrying a system error code shows an alert and leaves the current list
     * unchanged, so a failed network call still shows the alert even after cached rows were drawn.
     */
    private void dealWithResult(FastJSONObject result,boolean save) {
        if (result != null
                && !ERROR_CODE.hasSystemErrorCode(result)) {
            if (save) {
                DataHelper.InsertGroupMemberCache((Integer.parseInt(groupId)),result.toString());
            }

            groupMemberList.setJson(result);
            initList();
            initTitle();
        } else {
            DialogBuilder.alert(
                    GroupMemberList.this,
                    ERROR_CODE.getSystemErrorMsg(
                            getApplicationContext(),
                            result),
                    getString(R.string.app_tip));
        }

    }

    private void initTitle(){
        int len = groupMemberList.list.size();
        int online = 0;
        for (int ii = 0; ii < len; ii++) {
            JGroupMember itemInGroup = groupMemberList.list.get(ii);
            if (itemInGroup.is_online == 1) {
                online++;
            }
        }

        // Falls back to the generic title string when no group name was passed or it is empty.
        String title = "";
        if (groupName != null && !groupName.equals("")) {
            title = groupName;
        }
        else{
            title = getString(R.string.group_member_list_title);
        }
        setTitle(title);
    }

    public void gotoProfile(final String uid){
        Intent intent = new Intent(this, ProfileCard.class);
        // The profile card takes the user id as an int, so a non-numeric uid throws
        // NumberFormatException here.
        intent.putExtra("USER_ID", Integer.parseInt(uid));
        this.startActivityForResult(intent,0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected boolean isSeachKeyMatch(Object listItem, String filterStr){

        // Case-insensitive substring match on either the shown name or the sort key; for example,
        // the filter "Ann" matches the name "Joanna".
        String name = filterStr.toLowerCase();
        String peName =(String)((Map<String, Object>)listItem).get("name");
        peName = peName.toLowerCase();
        String sort_key = (String)((Map<String, Object>)listItem).get("sort_key");
        sort_key = sort_key.toLowerCase();
        return (peName.contains(name) || sort_key.contains(name));
    }

    @Override
    public final View getItemView(int position, View view, ViewGroup parent) {
        final Map<String, Object> item = (Map<String, Object>)getListViewAdapter().getItem(position);
        // Inflates and looks up child views only for a new row; the lookups are kept in a map
        // stored as the view's tag so recycled rows reuse them.
        if (view == null) {
            view = View.inflate(this, R.layout.group_member_list_item, null);
            Map<String,Object> vset = new TreeMap<String,Object>();
            View catalog = (View) view.findViewById(R.id.catalog_view);
            TextView catalogTextView = (TextView) view.findViewById(R.id.catalog_text);

            ImageViewNext avatar = (ImageViewNext) view.findViewById(R.id.friend_avatar);
            ImageView admin_iconIView = (ImageView) view.findViewById(R.id.admin_icon);

            TextView name = (TextView) view.findViewById(R.id.friend_name);
            TextView lastWords = (TextView) view.findViewById(R.id.friend_lastwords);


            TextView is_friend = (TextView) view.findViewById(R.id.is_friend);
            TextView groupId = (TextView) view.findViewById(R.id.group_id);


            vset.put("catalog", catalog);
            vset.put("catalog_text", catalogTextView);
            vset.put("avatar", avatar);
            vset.put("name", name);
            vset.put("lastWords", lastWords);

            vset.put("admin_icon", admin_iconIView);
            vset.put("is_friend", is_friend);
            vset.put("groupId", groupId);
            view.setTag(vset);
        }
        Map<String,Object> vset = (Map<String,Object>) view.getTag();
        View catalog = (View)vset.get("catalog");
        TextView catalog_text = (TextView)vset.get("catalog_text");
        ImageViewNext avatar = (ImageViewNext) vset.get("avatar");
        TextView name = (TextView)vset.get("name");
        TextView lastWords = (TextView)vset.get("lastWords");

        ImageView adminImgView = (ImageView) vset.get("admin_icon");
        TextView is_friend = (TextView)vset.get("is_friend");
        TextView groupId = (TextView)vset.get("groupId");




        int[] sortkeyarray = getListViewAdapter().getSortKeys();
        // a section header starts a new sort key; '+' (43) never gets one except at the top
        if(position == 0 || (position>0 && sortkeyarray[position] != sortkeyarray[position-1] && sortkeyarray[position] != 43)){
            catalog.setVisibility(View.VISIBLE);
            // Key 33 is the "!" that initList gives admins, so their header reads "Admin"; any
            // other key shows its own character, for example 66 shows "B".
            if(sortkeyarray[position] == 33){
                catalog_text.setText("Admin");
            }else {
                catalog_text.setText(String.valueOf((char)sortkeyarray[position]));
            }
        }else{
            catalog.setVisibility(View.GONE);
        }

        String iconUrl =(String)item.get("avatar");
        int aId = (Integer)item.get("avatar_id");
        // Sets the per-user default drawable first so a recycled row never keeps the previous
        // member's picture, then loads the remote avatar only when a URL is present.
        avatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(Integer.parseInt((String)item.get("userid"))));
        if (iconUrl != null && !iconUrl.equals("")) {
            avatar.loadFromDiskOrUrl(iconUrl, null);
        }
        int admin_icon_int = (Integer)item.get("permission");
        switch (admin_icon_int){
            case USER_PERMISSION_SUPER_ADMIN:
                adminImgView.setVisibility(View.VISIBLE);
                adminImgView.setImageResource(R.drawable.ico_gold_role);
                break;
            case USER_PERMISSION_ADMIN:
                adminImgView.setVisibility(View.VISIBLE);
                adminImgView.setImageResource(R.drawable.ico_role);
                break;
            default:
                adminImgView.setVisibility(View.GONE);
        }
        String lastWordsStr = (String)item.get("lastWords");
        if (lastWordsStr != null && !lastWordsStr.equals("")) {
            lastWords.setVisibility(View.VISIBLE);
            lastWords.setText(lastWordsStr);
        }
        else{
            // INVISIBLE rather than GONE keeps the row height the same whether or not a member has
            // text.
            lastWords.setVisibility(View.INVISIBLE);
        }
        name.setText((String)item.get("name"));
        is_friend.setVisibility(View.GONE);
        // A new listener is bound on each call so it captures this position's item, replacing the
        // one left by the row's previous use.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoProfile((String) item.get("userid"));
            }
        });
        groupId.setVisibility(View.GONE);
        return view;
    }


    private void setupListView(List items,boolean isFirtInit)
    {
        lv = (ListView) findViewById(R.id.group_member_list);
        lv.setScrollingCacheEnabled(false);
        // Sorting by the sort_key string puts "!" admins ahead of letter keys; Collections.sort is
        // stable, so members with equal keys keep their server order.
        Collections.sort(items, new Comparator() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(Object object1, Object object2) {
                String k1 = (String) ((Map<String, Object>) object1).get("sort_key");
                String k2 = (String) ((Map<String, Object>) object2).get("sort_key");
                return k1.compareTo(k2);
            }
        });

        // The first render uses the two-argument configListUI, and later refreshes pass false.
        if (isFirtInit) {
            configListUI(lv,items);
        }else {
            configListUI(lv,items,false);
        }


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // The click position is one past the adapter index, so position 0 is ignored and
                // only positions 1 through the data size map to an item.
                if (arg2 > 0 && arg2 <= getDataList().size()) {
                    Map<String, Object> vset = (Map<String, Object>) (getListViewAdapter().getItem(arg2 - 1));

                    String uid = (String) vset.get("userid");

                    // A friend gets a single chat session, created or fetched by user id, with its
                    // name and icon updated and saved before the chat is launched.
                    if (((Integer) vset.get("isFriend")) == 1) {
                        ChatSessionInfo info = ChatSessionInfoManager.getSingleton().createOrGetSessionByServerId(Integer.parseInt(uid), ChatSessionInfo.Type.Single);
                        info.setName((String)vset.get("name"));
                        info.setIcon((String) vset.get("avatar"));
                        info.saveToDataBase();

                        Intent intent = new Intent(GlobalContextHelper.getContext(), LaunchActivity.class);
                        intent.setAction(LaunchActivity.Action.CHAT.name());
                        intent.putExtra(LaunchActivity.IntentParam.IsAnim.name(), LaunchActivity.IsActive());
                        intent.putExtra(Chat.IntentParam.ServerSessionId.name(), info.getServerId());
                        intent.putExtra(Chat.IntentParam.Type.name(), info.getType());
                        // CLEAR_TOP with the CHAT action makes LaunchActivity open the chat on top
                        // of its existing instance.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        LaunchActivity.startFragment(GroupMemberList.this, intent);
                    } else {
                        gotoProfile(uid);
                    }


                }
            }
        });
        // Refreshes the rows after the sort and the adapter configuration above.
        getListViewAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds one row map keyed by the names getItemView, the click handler and search read back.
     * The "lastWords" key is written twice, and the later put stores description, so rows show the
     * member's description.
     */
    private Map<String, Object> getMap(int avatar_id, int isOnline, int permission,
                                       String name,String lastWords,String thumbsrc,String shortCut,String userId,int isFriend, String description,String onlined) {

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userid", userId);
        map.put("isOnline", isOnline);
        map.put("permission", permission);
        map.put("avatar_id", avatar_id);
        map.put("name", name);
        map.put("lastWords", lastWords);
        map.put("avatar", thumbsrc);
        map.put("isFriend", isFriend);
        map.put("lastWords",description);
        map.put("onlined",onlined);
        // initList always passes "" or "!", so members without a shortcut fall back to a key
        // computed from the shown name.
        if (shortCut.equals("")) {
            map.put("sort_key", Utils.getSortKey(name));
        } else {
            map.put("sort_key", shortCut);
        }
        return map;

    }

    /**
     * Rebuilds all rows from groupMemberList, keeping only the first entry for each uid, then
     * renders them through setupListView.
     */
    public void initList() {
        listItems = new ArrayList<Map<String, Object>>();
        int len = groupMemberList.list.size();
        for (int ii = 0; ii < len; ii++) {
            JGroupMember itemInGroup = groupMemberList.list.get(ii);
            boolean yueguo = true;
            // Linear scan of the rows built so far, so duplicate detection grows quadratically
            // with the member count.
            for (int index = 0; index < listItems.size(); index++) {
                if (itemInGroup.uid.equals(listItems.get(index).get("userid")))// 如果重复了就跳过了
                {
                    yueguo = false;
                    break;
                }
            }

            if (yueguo) {
                int pms =Integer.valueOf( itemInGroup.permission);
                String sortCut = "";
                // Both admin levels get "!" so they sort above the lettered sections under one
                // "Admin" header.
                if( pms == 0 || pms == 1){
                    sortCut = "!";
                }
                int isFriend = 0;
                if (FriendInfoManager.getSingleton().isFriend(Integer.valueOf(itemInGroup.uid))) {
                    isFriend = 1;
                }
                String showName ;
                // A non-empty group alias is shown in place of the member's own name.
                if(itemInGroup.alias != null && !itemInGroup.alias.equals("")){
                    showName = itemInGroup.alias;
                } else {
                    showName = itemInGroup.name;
                }

                // Only the signed-in user's own entry is filled in, and only when the server gave
                // no status: online becomes "1", away "2" and busy "3", and any other status
                // leaves it empty.
                if ((itemInGroup.onlined == null || itemInGroup.onlined.equals(""))
                        && itemInGroup.uid.equals(LoginInfo.getSingleton().getId())) {
                    String s = MyUserInfo.getSingleton().getOnlineStatus();
                    if (s.equals("online")) {//在线
                        itemInGroup.onlined = "1";

                    } else if (s.equals("away")) {//离开
                        itemInGroup.onlined = "2";
                    } else if (s.equals("busy")) {
                        itemInGroup.onlined = "3";
                    }
                }

                listItems.add(getMap(0, itemInGroup.is_online,
                        Integer.valueOf(itemInGroup.permission), showName,
                        "", itemInGroup.photo,
                        sortCut, itemInGroup.uid,isFriend, itemInGroup.description,itemInGroup.onlined));
            }

        }

        setupListView(listItems, isFirstInit);
        // Cleared after the first render, so the later network result takes the refresh path in
        // setupListView.
        isFirstInit = false;
    }



    @Override
    public void onResume() {
        super.onResume();
    }
}
