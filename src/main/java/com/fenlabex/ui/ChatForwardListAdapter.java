/*
 * Backs a list of chat targets for forwarding: each row shows an avatar and a name taken from a
 * ChatMsgInfoManager.ItemType. Row views are reused through a ViewHolder stored as the row's tag,
 * and every bound field is reset on each bind. setDataList replaces the list reference but does
 * not notify the list view itself. Row 1 may show a "latest chats" header, depending on the item
 * at row 0.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.view.R;

import net.frakbot.imageviewex.ImageViewNext;

public class ChatForwardListAdapter extends BaseAdapter {

    /**
     * Holds the cached child views for one row, plus the item and icon URL last bound to it.
     * getView also attaches this holder to the avatar view as its tag.
     */
    public final class  ViewHolder {
        public String imageUrl;
        public TextView nickname_tv;
        public ImageViewNext avatar_iv;
        public View catalog;
        public TextView catalogText;
        public ChatMsgInfoManager.ItemType curItem;
    }

    private Context mContext;
    /**
     * Starts out empty, so getCount returns 0 before any data is set.
     */
    private ChatMsgInfoManager.ItemListType mDataList = new ChatMsgInfoManager.ItemListType();

    public void setDataList(ChatMsgInfoManager.ItemListType datalist) {
        mDataList = datalist;
    }
    public ChatMsgInfoManager.ItemListType getDataList(){
        return mDataList;
    }

    public ChatForwardListAdapter(Context context) {
        mContext = context;
    }

    @Override
    final public int getCount() {
        return mDataList.size();
    }

    public ChatMsgInfoManager.ItemType getData(int position) {
        return (ChatMsgInfoManager.ItemType) getItem(position);
    }

    @Override
    final public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    final public long getItemId(int position) {
        // Ids are plain positions, so they do not stay attached to an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        final ChatMsgInfoManager.ItemType curItem = mDataList.get(position);
        ViewHolder holder = null;
        if (v == null) {
            holder = new ViewHolder();
            v = View.inflate(mContext, R.layout.chat_forward_list_item,null);
            holder.catalog = v.findViewById(R.id.catalog_view);
            holder.catalogText = (TextView) v.findViewById(R.id.catalog_text);
            holder.avatar_iv = (ImageViewNext)v.findViewById(R.id.avatar_iv);
            holder.nickname_tv = (TextView)v.findViewById(R.id.nickname_tv);
            v.setTag(holder);
        } else {
            holder = (ViewHolder)v.getTag();
        }

        holder.curItem = curItem;
        // The header is hidden first because a recycled row may still be showing it from an
        // earlier position.
        holder.catalog.setVisibility(View.GONE);
        // Only row 1 can show the header, and only when row 0 has session id 0. For example, with
        // items [session 0, session 42], row 1 shows the latest-chats header and no other row
        // does.
        if (position == 1) {
            ChatMsgInfoManager.ItemType preItem = getData(position-1);
            if (preItem.getSessionId() == 0) {
                holder.catalog.setVisibility(View.VISIBLE);
                holder.catalogText.setText(R.string.latest_chats);
            }
        }

        curItem.getType();
        holder.avatar_iv.setVisibility(View.VISIBLE);
        holder.avatar_iv.setTag(holder);
        // Cleared before binding so a recycled row never keeps the previous item's URL.
        holder.imageUrl = null;
        // A default avatar chosen from the session id is set first. A non-empty icon URL then
        // loads over it; failing that, a nonzero icon resource replaces it; with neither, the
        // default stays.
        holder.avatar_iv.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(curItem.getSessionId()));
        if (curItem.getIconUrl() != null && curItem.getIconUrl().length() > 0) {
            holder.imageUrl = curItem.getIconUrl();
            holder.avatar_iv.loadFromDiskOrUrl(holder.imageUrl, null);
        } else if (curItem.getIconId() != 0) {
            holder.avatar_iv.setImageResource(curItem.getIconId());
        }

        holder.nickname_tv.setText(curItem.getName());

        return v;
    }

}
