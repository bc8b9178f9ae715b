/*
 * List adapter for the group screen: it binds each ItemType row to a name with a member count, a
 * selected mark and up to five member avatars, and passes row taps to one OnItemClickListener. The
 * selection is a set of ItemType that setDataList carries across list reloads by matching old and
 * new items through ItemType.equals. That equality treats all CreateGroup items as one and
 * compares Group items by group id, and hashCode is taken from the type alone.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.frakbot.imageviewex.ImageViewNext;

public class VideoAlbumEditGroupListAdapter extends BaseListAdapter<VideoAlbumEditGroupListAdapter.ItemType>{
    public interface OnItemClickListener {
        public boolean onLongClick(View view, int pos, ItemType info);
        public void onClick(View view, int pos, ItemType info);
    }

    /**
     * Receives row taps through onClick; it is set by setOnItemLongClickListener.
     */
    private OnItemClickListener mOnItemLongClickListener;
    /**
     * Starts as a LinkedHashSet. After the first reload of an existing list it is a HashSet, so
     * its iteration order is then no longer tied to selection order.
     */
    private Set<ItemType> mSelectedSet = new LinkedHashSet<ItemType>();

    public VideoAlbumEditGroupListAdapter() {
        super.setItemLayoutId(R.layout.video_album_edit_group_item);
    }

    public Set<ItemType> getSelectSet() {
        return mSelectedSet;
    }

    /**
     * Carries the selection over to the new list. Each selected old item, taken in old list order,
     * is replaced by the first equal item in the new list, so the set ends up holding the new
     * instances. Example: with groups 5 and 9 selected and a new list of groups 9 and 12, the
     * result is {group 9}. On the first call, when there is no old list, the selection is left as
     * it is.
     */
    @Override
    public void setDataList(List<ItemType> dataList) {
        List<ItemType> oldDataList = getDataList();
        if (oldDataList != null) {
            Set<ItemType> oldSelectedSet = mSelectedSet;
            mSelectedSet = new HashSet<ItemType>();
            for (ItemType oldItem : oldDataList) {
                // Stops early once every old selection has found a match; if some have no match,
                // the loop runs through the whole old list.
                if (mSelectedSet.size() == oldSelectedSet.size()) {
                    break;
                }

                if (oldSelectedSet.contains(oldItem)) {
                    for (ItemType item : dataList) {
                        if (oldItem.equals(item)) {
                            mSelectedSet.add(item);
                            break;
                        }
                    }
                }
            }
        }

        super.setDataList(dataList);
    }

    public void setOnItemLongClickListener(OnItemClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    @Override
    protected BaseHolder createHolder() {
        return new MyHolder();
    }

    protected class MyHolder extends BaseHolder {
        View mBaseView;
        View mCatalogView;
        TextView mCatalogText;

        View mContentView;
        TextView mTextView;
        ImageViewNext mImageView;
        View mCheckBox;
        ImageView l_icon;
        ImageViewNext[] mMemberAvatarImageView;

        protected MyHolder() {
            super();
        }

        @Override
        public void init(View view) {
            mBaseView = view;
            mCatalogView = view.findViewById(R.id.catalog_view);
            mCatalogText = (TextView)view.findViewById(R.id.catalog_text);

            mContentView = view.findViewById(R.id.content);
            mImageView = (ImageViewNext)view.findViewById(R.id.image);
            mTextView = (TextView)view.findViewById(R.id.text);
            mCheckBox = view.findViewById(R.id.checkbox);
            l_icon=(ImageView) view.findViewById(R.id.l_icon);

            int[] avatarImageViewIds = new int[] {
                    R.id.group_member_avatar_0,
                    R.id.group_member_avatar_1,
                    R.id.group_member_avatar_2,
                    R.id.group_member_avatar_3,
                    R.id.group_member_avatar_4,
            };
            mMemberAvatarImageView = new ImageViewNext[avatarImageViewIds.length];
            for (int i = 0; i < avatarImageViewIds.length; ++i) {
                mMemberAvatarImageView[i] = (ImageViewNext)view.findViewById(avatarImageViewIds[i]);
            }

        }

        @Override
        public void setView(final int pos, final ItemType info) {
            // The listener is set again on each bind so the callback always carries the pos and
            // info of the latest bind.
            mContentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (mOnItemLongClickListener != null) {
                        mOnItemLongClickListener.onClick(mBaseView, pos, info);
                    }
                }
            });

            mCatalogView.setVisibility(View.GONE);

            // The old drawable is cleared first so that a row without its own icon does not keep
            // one from an earlier bind.
            mImageView.setImageDrawable(null);
            if (info.getIconId() != 0) {
                mImageView.setVisibility(View.VISIBLE);
                mImageView.setImageResource(info.getIconId());
            }
            mTextView.setText(info.getText());
            mCheckBox.setVisibility(View.GONE);
            mCheckBox.setSelected(false);

            // Only Group rows get the "name(count)" text, such as "Team(3)", and only they can
            // show the selected mark; rows of other types keep getText().
            if (info.getType() == ItemType.Type.Group) {
                l_icon.setVisibility(View.GONE);
                mTextView.setText(info.getGroupInfo().getName() + "(" + info.getGroupInfo().getUserInfoList().size() + ")");
                if (mSelectedSet.contains(info)) {
                    mCheckBox.setVisibility(View.VISIBLE);
                    mCheckBox.setSelected(true);
                }
            }

            // Every row, CreateGroup included, must carry group info because it is read here
            // without a check. Each filled slot first gets a default avatar chosen by user id,
            // then loads the user's large head image. Example: a group of 3 fills slots 0 to 2,
            // and slots 3 and 4 become INVISIBLE, which unlike GONE keeps their space in the
            // layout.
            VideoAlbumGroupMetaData.UserInfoList userInfoList = info.getGroupInfo().getUserInfoList();
            int i = 0;
            for (VideoAlbumGroupMetaData.UserInfo userInfo : userInfoList) {
                if (i >= mMemberAvatarImageView.length) {
                    break;
                }
                int userId = userInfo.getId();

                mMemberAvatarImageView[i].setVisibility(View.VISIBLE);
                mMemberAvatarImageView[i].setImageResource(DefaultAvatarUtils.getDefaultDrawableId(
                        userInfo.getId()));
                UserBean user = UserInfoManager.getSingleton().getUser(userInfo.getId());
                String imageUrl = user.getLargeHeadUrl();
                mMemberAvatarImageView[i].loadFromDiskOrUrl(imageUrl);
                ++i;
            }

            for (; i < mMemberAvatarImageView.length; ++i) {
                mMemberAvatarImageView[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Row model; which of its fields matter depends on the type.
     */
    public static class ItemType {
        public static enum Type {
            CreateGroup,
            Group,
        }

        private Type mType;
        private String mText;
        private int mIconId;
        private VideoAlbumGroupMetaData mGroupInfo;

        public Type getType() {
            return mType;
        }

        public void setType(Type type) {
            mType = type;
        }

        public String getText() {
            return mText;
        }

        public void setText(String text) {
            mText = text;
        }

        public int getIconId() {
            return mIconId;
        }

        public void setIconId(int iconId) {
            mIconId = iconId;
        }

        public VideoAlbumGroupMetaData getGroupInfo() {
            return mGroupInfo;
        }

        public void setGroupInfo(VideoAlbumGroupMetaData groupInfo) {
            mGroupInfo = groupInfo;
        }

        /**
         * Hashing by type alone stays consistent with equals, which never treats items of
         * different types as equal; it puts all Group items in one bucket.
         */
        @Override
        public int hashCode() {
            return mType.hashCode();
        }

        /**
         * CreateGroup items all equal each other, and Group items are equal when their group ids
         * match, whatever their text or icon.
         */
        @Override
        public boolean equals(Object obj) {
            boolean ret = true;
            VideoAlbumEditGroupListAdapter.ItemType item = (VideoAlbumEditGroupListAdapter.ItemType)obj;
            if (item.getType() == mType) {
                switch (mType) {
                    case CreateGroup:
                        ret = true;
                        break;
                    case Group:
                        ret = mGroupInfo.getId() == item.getGroupInfo().getId();
                        break;
                }
            } else {
                ret = false;
            }

            return ret;
        }
    }
}
