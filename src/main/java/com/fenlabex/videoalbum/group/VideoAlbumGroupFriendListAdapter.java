/*
 * List adapter for a group's friends, with each row backed by an ItemType that wraps one UserInfo.
 * It keeps a selection set that selectItem toggles. setDataList carries that set across data
 * reloads by matching items with equals, which compares type and user id. Each row's holder looks
 * up the user by id for name and avatar and reports content clicks to the registered listener.
 */
package com.fenlabex.videoalbum.group;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.view.R;
import com.fenlabex.view.adapter.BaseListAdapter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.frakbot.imageviewex.ImageViewNext;

public class VideoAlbumGroupFriendListAdapter extends BaseListAdapter<VideoAlbumGroupFriendListAdapter.ItemType> {

    /**
     * Receives both the click and long-click callbacks despite its name; rows only call onClick.
     */
    private OnItemClickListener mOnItemLongClickListener;

    public static interface OnItemClickListener {

        boolean onLongClick(View view, int pos, ItemType info);

        void onClick(View view, int pos, ItemType info);
    }

    public VideoAlbumGroupFriendListAdapter() {
        super.setItemLayoutId(R.layout.video_album_choose_friend_item);
    }

    /**
     * Keeps insertion order while selections come from selectItem. After a reload over existing
     * data, setDataList swaps in a HashSet, so that order is not kept.
     */
    private Set<ItemType> mSelectedSet = new LinkedHashSet<ItemType>();

    /**
     * Toggles the item: add returns false when an equal item is already present, and that item is
     * then removed. Rows rebind through notifyDataSetChanged.
     */
    public void selectItem(ItemType item) {
        boolean ret = mSelectedSet.add(item);
        if (!ret) {
            mSelectedSet.remove(item);
        }
        notifyDataSetChanged();
    }

    public Set<ItemType> getSelectSet() {
        return mSelectedSet;
    }

    @Override
    public void setDataList(List<ItemType> arg0) {
        List<ItemType> oldDataList = getDataList();
        // On the first load there is no old list, and the selection is left as it is.
        if (oldDataList != null) {
            Set<ItemType> oldSelectedSet = mSelectedSet;
            this.mSelectedSet = new HashSet<ItemType>();
            for (Iterator iterator = oldDataList.iterator(); iterator.hasNext();) {
                if (mSelectedSet.size() == oldSelectedSet.size()) {
                    break;
                }
                ItemType oldItem = (ItemType) iterator.next();
                if (oldSelectedSet.contains(oldItem)) {
                    for (Iterator iterator2 = arg0.iterator(); iterator2.hasNext();) {
                        ItemType newItem = (ItemType) iterator2.next();
                        if (oldItem.equals(newItem)) {
                            mSelectedSet.add(newItem);
                            break;
                        }
                    }
                }
            }
        }

        super.setDataList(arg0);
    }

    public void setOnItemLongClickListener(OnItemClickListener onItemLongClickListener) {
        this.mOnItemLongClickListener = onItemLongClickListener;
    }

    /**
     * Row model whose equality is by type and, for Friend, by user id, not by instance.
     */
    public static class ItemType {
        public enum Type {
            Friend,
        }

        private Type mType;
        private VideoAlbumGroupMetaData.UserInfo mUserInfo;

        public Type getType() {
            return mType;
        }

        public void setType(Type type) {
            mType = type;
        }

        public VideoAlbumGroupMetaData.UserInfo getUserInfo() {
            return mUserInfo;
        }

        public void setUserInfo(VideoAlbumGroupMetaData.UserInfo userInfo) {
            this.mUserInfo = userInfo;
        }

        /**
         * The hash uses only the type, which stays consistent with equals; every Friend item
         * therefore shares one hash value.
         */
        public int hashCode() {
            int ret = mType.hashCode();
            return ret;
        }

        public boolean equals(Object obj) {
            boolean ret = false;
            ItemType item = (ItemType) obj;
            if (item.getType() == this.mType) {
                switch (mType) {
                    case Friend:
                        ret = this.mUserInfo.getId() == item.getUserInfo().getId();
                        break;
                    default:
                        ret = true;
                        break;
                }
            }
            return ret;
        }

    }

    @Override
    protected com.fenlabex.view.adapter.BaseListAdapter<ItemType>.BaseHolder createHolder() {
        return new MyHolder();
    }

    protected class MyHolder extends BaseHolder {

        View mBaseView;
        View mCatalogView;
        TextView mCatalogText;
        View mContentView;
        ImageView l_icon;
        ImageViewNext mImageView;
        TextView mTextView;
        View mCheckBox;

        @Override
        public void init(View view) {
            mBaseView = view;
            mCatalogView = view.findViewById(R.id.catalog_view);
            mCatalogText = (TextView) view.findViewById(R.id.catalog_text);
            mContentView = view.findViewById(R.id.content);
            mImageView = (ImageViewNext) view.findViewById(R.id.image);
            mTextView = (TextView) view.findViewById(R.id.text);
            mCheckBox = view.findViewById(R.id.checkbox);
            l_icon = (ImageView) view.findViewById(R.id.l_icon);
        }

        public MyHolder() {
        }

        /**
         * Binds a row: clicks on the content area go to the listener with the row's position and
         * item, and the catalog header is hidden here for every row.
         */
        public void setView(final int pos, final ItemType info) {
            mContentView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (mOnItemLongClickListener != null) {
                        mOnItemLongClickListener.onClick(mBaseView, pos, info);
                    }
                }
            });

            mCatalogView.setVisibility(View.GONE);

            String iconUrl;
            int userId = info.getUserInfo().getId();
            UserBean user = UserInfoManager.getSingleton().getUser(userId);
            // Clears the old image first so a recycled row does not keep showing the previous
            // user; a non-zero id gets a default avatar as a placeholder before the user's large
            // head image loads.
            mImageView.setImageDrawable(null);
            if (userId != 0) {
                mImageView.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(userId));
            }
            iconUrl = user.getLargeHeadUrl();
            mImageView.setVisibility(View.VISIBLE);
            mImageView.loadFromDiskOrUrl(iconUrl);

            mTextView.setText(user.getDisplayName());
            // For Friend rows the checkbox is shown; its selected state is true for unchosen items
            // and false for items in the selection set.
            mCheckBox.setVisibility(View.GONE);
            mCheckBox.setSelected(true);
            if (info.getType() == ItemType.Type.Friend) {
                l_icon.setVisibility(View.GONE);
                mCheckBox.setVisibility(View.VISIBLE);
                if (mSelectedSet.contains(info)) {
                    mCheckBox.setSelected(false);
                }
            }
        }

    }
}
