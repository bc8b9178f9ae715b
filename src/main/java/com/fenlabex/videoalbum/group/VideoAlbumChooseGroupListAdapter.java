/*
 * Backs the share-target list. Each row is an ItemType describing an all-friends, only-me, group
 * or edit-groups entry, and MyHolder turns it into a row with an optional catalog header, icons,
 * text and a check mark. Selection is a set that selectItem keeps to at most one item. Because it
 * is compared through ItemType.equals, newly built items match existing rows. Taps on a row's
 * content go to the registered listener's onClick.
 */
package com.fenlabex.videoalbum.group;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.videoalbum.group.VideoAlbumChooseGroupListAdapter.ItemType.Type;
import com.fenlabex.view.R;
import com.fenlabex.view.adapter.BaseListAdapter;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.frakbot.imageviewex.ImageViewNext;

public class VideoAlbumChooseGroupListAdapter extends
		BaseListAdapter<VideoAlbumChooseGroupListAdapter.ItemType> {
	public static class ItemType {
		public enum Type {
			AllFriend, Me, CreateGroup, Group,;
		}
		private Type mType;
		private String mCatalogText;
		private String mText;
		private int mIconId;
		private VideoAlbumGroupMetaData mGroupInfo;
		
		public Type getType() {
			return mType;
		}

		public void setType(Type type) {
			this.mType = type;
		}

		public String getCatalogText() {
			return mCatalogText;
		}

		public void setCatalogText(String text) {
			this.mCatalogText = text;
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

		public void setIconId(int id) {
			this.mIconId = id;
		}
		
		public VideoAlbumGroupMetaData getGroupInfo(){
			return mGroupInfo;
		}
		
		public void setGroupInfo(VideoAlbumGroupMetaData groupInfo){
			mGroupInfo = groupInfo;
		}
		
		/**
		 * Hashes by type only, so all group items share one hash and equals tells them apart. This
		 * stays consistent because equal items always have the same type.
		 */
		public int hashCode() {
			int ret = mType.hashCode();
			return ret;
		}
		
		/**
		 * Items of the same non-group type are equal whatever their text or icon. Group items are
		 * equal when their group ids match, for example two items built from separate objects for
		 * group id 7.
		 */
		public boolean equals(Object obj) {
			ItemType itemType = (ItemType)obj;
			if(itemType.getType() != mType) return false;
			
			switch(mType){
				case AllFriend:
				case Me:
				case CreateGroup:
					return true;
				case Group:		
					if(mGroupInfo.getId() == itemType.getGroupInfo().getId()) return true;
					else return false;
			}
			
			return false;
		}
	}

	public VideoAlbumChooseGroupListAdapter() {
		super.setItemLayoutId(R.layout.video_album_choose_group_item);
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
			mCatalogText = (TextView)view.findViewById(R.id.catalog_text);
			mContentView = view.findViewById(R.id.content);
			mImageView = (ImageViewNext) view.findViewById(R.id.image);
			mTextView = (TextView) view.findViewById(R.id.text);
			mCheckBox = view.findViewById(R.id.radio_button);
			l_icon = (ImageView) view.findViewById(R.id.l_icon);
		}

		@Override
		public void setView(final int pos, final ItemType info) {
			// The listener field is read at tap time, so a listener set after binding still
			// receives the tap.
			mContentView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(mOnItemLongClickListener != null)
						mOnItemLongClickListener.onClick(mBaseView, pos, info);
				}
			});
			// Catalog and image are reset before this row's values are applied, so nothing from an
			// earlier binding of this holder is left behind.
			mCatalogView.setVisibility(View.GONE);
			if (info.getCatalogText() != null){
				mCatalogView.setVisibility(View.VISIBLE);
				mCatalogText.setText(info.getCatalogText());
			}
			
			 mImageView.setImageDrawable(null);
			 // An icon id of 0 means no icon, and the image view is hidden.
			 if (info.getIconId() != 0){
				 mImageView.setVisibility(View.VISIBLE);
				 mImageView.setImageResource(info.getIconId());
			 }else{
				 mImageView.setVisibility(View.GONE);
			 }
			mTextView.setText(info.getText());
			if(info.getType() == ItemType.Type.CreateGroup) mCheckBox.setVisibility(View.GONE); 
			
			mCheckBox.setSelected(false);
			if(info.getType() == Type.Group){
				// Group rows replace the text set above with the group name and its member count,
				// for example "Family(3)" for a group with three users.
				mTextView.setText(info.getGroupInfo().getName() + "(" + info.getGroupInfo().getUserInfoList().size() + ")");
				l_icon.setVisibility(View.GONE);
			}else if(info.getType() == Type.AllFriend || info.getType() == Type.Me){
				l_icon.setVisibility(View.VISIBLE);
				if(info.getType() == Type.AllFriend) l_icon.setImageResource(R.drawable.ic_share_friends);
				else if(info.getType() == Type.Me) l_icon.setImageResource(R.drawable.ic_share_only_me);
			}
			// The check mark is shown when the set holds an item equal to this row, by type and
			// group id, not only the same instance.
			if(mSelectedSet.contains(info)){
				mCheckBox.setVisibility(View.VISIBLE);
				mCheckBox.setSelected(true);
			}
		}

	}

	@Override
	protected BaseHolder createHolder() {
		return new MyHolder();
	}

	/**
	 * Row content taps are forwarded here; while it is null, taps are ignored.
	 */
	private OnItemClickListener mOnItemLongClickListener;

	public interface OnItemClickListener {
		boolean onLongClick(View view, int pos,
				ItemType info);
		void onClick(View view, int pos,
				ItemType info);
	}
	
	/**
	 * A LinkedHashSet, iterated in insertion order.
	 */
	private Set<ItemType> mSelectedSet = new LinkedHashSet<ItemType>();
	/**
	 * Clearing before adding makes the new item the only selection, and the redraw moves the check
	 * mark.
	 */
	public void selectItem(ItemType itemType){
		mSelectedSet.clear();
		mSelectedSet.add(itemType);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the live set rather than a copy. In this code callers only read it and change the
	 * selection through selectItem.
	 */
	public Set<ItemType> getSelectSet(){
		return mSelectedSet;
	}

	@Override
	public void setDataList(List<ItemType> list) {
		super.setDataList(list);
	}

	public void setOnItemLongClickListener(OnItemClickListener l) {
		mOnItemLongClickListener = l;
	}
}
