/*
 * Backs a friend picker list in which each row shows an optional section header, an avatar, a name
 * and a check mark, and the check mark's state comes from a shared selection set. Clicks on a
 * row's content go to the registered listener, and selectItem toggles an item in the set and
 * refreshes the list. When a new data list arrives, setDataList moves the selection onto the new
 * item objects by user id. If the current list came from setSearchDataList, that step is skipped
 * once and the selection is kept as it is.
 */
package com.fenlabex.videoalbum;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.view.R;
import com.fenlabex.view.adapter.BaseListAdapter;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.frakbot.imageviewex.ImageViewNext;

public class VideoAlbumChooseFriendListAdapter
		extends BaseListAdapter<VideoAlbumChooseFriendListAdapter.ItemType> {

/**
 * Row model in which two items are equal when they have the same type and, for friends, the same
 * user id, so a selection still matches after the row objects are rebuilt.
 */
public static class ItemType {

public enum Type {
	Friend
}

private Type 	mType;
private String	mText;
private String 	mCatalogText;
private int 	mIconId;
private String 	mIconUrl;

private int 		mUserId;

public Type getType() {
	return mType;
}

public void setType(Type type) {
	this.mType = type;
}

public String getCatalogText() {
	return mCatalogText;
}

public void setCatalogText(String catalogText) {
	this.mCatalogText = catalogText;
}

public String getText() {
	return mText;
}

public void setText(String text) {
	this.mText = text;
}

public int getIconId() {
	return mIconId;
}

public void setIconId(int iconId) {
	this.mIconId = iconId;
}

public String getIconUrl() {
	return mIconUrl;
}

public void setIconUrl(String iconUrl) {
	this.mIconUrl = iconUrl;
}

public int getUserId() {
	return mUserId;
}

public void setUserId(int userId) {
	this.mUserId = userId;
}

@Override
public int hashCode() {
	// The hash uses only the type, so all friend items share one hash; this stays consistent with
	// equals, which also requires equal types.
	int ret = 0;
	ret = mType.hashCode();
	return ret;
}

@Override
public boolean equals (Object e) {
	boolean ret = false;
	ItemType item = (ItemType)e;
	if (item.getType() == this.mType) {
		switch (mType) {
		case Friend:
			if (this.mUserId == item.getUserId()) {
				ret = true;
			}
			break;
		default:
			ret = true;
		}
	}
	return ret;
}

}

public interface OnItemClickListener {
	boolean onLongClick(View v, int position, 
			ItemType item);
	void onClick(View v, int position, 
			ItemType info);
}

private OnItemClickListener		mOnItemLongClickListener;
/**
 * The selection starts out in insertion order, but setDataList replaces it with a plain HashSet,
 * so that order is lost after a data refresh.
 */
private Set<ItemType>			mSelectedSet = new LinkedHashSet<ItemType>();
/**
 * Set by setSearchDataList and cleared by the next setDataList, which then skips selection
 * remapping.
 */
private boolean					mIsFromSearch;

protected class MyHolder extends BaseListAdapter.BaseHolder {
	View mBaseView;
	View mCatalogView;
	TextView mCatalogText;
	View mContentView;
	ImageViewNext mImageView;
	TextView mTextView;
	View mCheckBox;
	ImageView	l_icon;
	
	protected MyHolder () {
		super();
	}
	
	@Override
	public void setView(int pos, Object item) {
		setView(pos, (ItemType) item);
	}

	@Override
	public void init(View convertView) {
		mBaseView	  	= convertView;
		mCatalogView 	= convertView.findViewById(R.id.catalog_view);
		mCatalogText 	= (TextView) convertView.findViewById(R.id.catalog_text);
		mContentView 	= convertView.findViewById(R.id.content);
		mImageView 		= (ImageViewNext) convertView.findViewById(R.id.image);
		mTextView 		= (TextView) convertView.findViewById(R.id.text);
		mCheckBox 		= convertView.findViewById(R.id.checkbox);
		l_icon			= (ImageView) convertView.findViewById(R.id.l_icon);
	}

    public void setView(final int pos, final ItemType info) {
    	
        // Only plain clicks are forwarded, and they pass the row root view rather than the clicked
        // content view; the listener's onLongClick is never called from this adapter.
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemLongClickListener != null){
                	mOnItemLongClickListener.onClick(mBaseView, pos, info);
                }
            }
        });

        // Rows are recycled, so each view state is reset before it is set for this item.
        mCatalogView.setVisibility(View.GONE);        
    	if (info.getCatalogText() != null) {
			mCatalogView.setVisibility(View.VISIBLE);
			mCatalogText.setText(info.getCatalogText());
    	}
    	
    	mImageView.setImageDrawable(null);
    	// A default avatar for the user id is set first and is replaced by an icon id or URL
    	// below; if neither exists, the image view is hidden and the default is not seen.
    	if (info.getUserId() != 0) {
    		mImageView.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(info.getUserId()));
    	}
    	if (info.getIconId() != 0) {
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageResource(info.getIconId());
    	} else if (info.getIconUrl() != null) {
			mImageView.setVisibility(View.VISIBLE);
			mImageView.loadFromDiskOrUrl(info.getIconUrl());
    	} else {
			mImageView.setVisibility(View.GONE);
    	}

		mTextView.setText(info.getText());

		mCheckBox.setVisibility(View.GONE);
		mCheckBox.setSelected(false); 
		if (info.getType() == ItemType.Type.Friend) {
			l_icon.setVisibility(View.GONE);
			mCheckBox.setVisibility(View.VISIBLE);
			// contains relies on ItemType.equals, so a friend with the same user id matches even
			// when it is a different object.
			if (mSelectedSet.contains(info)) {
				mCheckBox.setSelected(true);
			} 
		}
    }
}

public VideoAlbumChooseFriendListAdapter () {
	super();
	super.setItemLayoutId(R.layout.video_album_choose_friend_item);
}

public void selectItem (ItemType info) {
	// add returns false when an equal item is already selected, which makes this a toggle.
	if (!mSelectedSet.add(info)) {
		mSelectedSet.remove(info);
	} 
	notifyDataSetChanged();
}

public Set<ItemType> getSelectSet() {
	// Returns the live set; after setDataList swaps in a new set, a reference returned earlier no
	// longer tracks the adapter.
	return mSelectedSet;
}

@Override
public void setDataList(List<ItemType> itemTypeList) {
	// After setSearchDataList, the selection made on the search results carries over unchanged;
	// since equality is by user id, it still matches rows in the new list.
	if (mIsFromSearch) {
		super.setDataList(itemTypeList);
		mIsFromSearch = false;
	} else {
		List<ItemType> oldItemList = getDataList();
		if (oldItemList != null) {
			Set<ItemType> oldSet = mSelectedSet;
			mSelectedSet = new HashSet<ItemType> ();
			// Example: old rows A(1), B(2), C(3) with B selected, and new rows B2(2), D(4). B maps
			// to B2, then the loop stops at C because one of one selections has been found.
			// Selected items missing from the old list or from the new one are dropped.
			for (ItemType oldItem : oldItemList) {
				// Stops early once every old selection has been remapped.
				if (mSelectedSet.size() == oldSet.size()) {
					break;
				}
				if (!oldSet.contains(oldItem)) {
					continue;
				}
				for (ItemType newItem : itemTypeList) {
					if (oldItem.equals(newItem)) {
						// Stores the new object so later lookups and getSelectSet return items
						// from the current list.
						mSelectedSet.add(newItem);
						break;
					}
				}
			}
		}
		super.setDataList(itemTypeList);
	}
}

public void setSearchDataList(List<ItemType> itemTypeList) {
	// Sets the list without remapping and marks that the next setDataList must keep the selection
	// as it is.
	super.setDataList(itemTypeList);
	mIsFromSearch = true;
}

public void setOnItemLongClickListener(OnItemClickListener listener) {
	mOnItemLongClickListener = listener;
}

@Override
protected BaseListAdapter<VideoAlbumChooseFriendListAdapter.ItemType>.BaseHolder createHolder() {
	return new MyHolder();
}


}
