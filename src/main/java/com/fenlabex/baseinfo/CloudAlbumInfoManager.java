/*
 * Lists images from the device's external media store as CommonMediaItem entries, most recently
 * modified first. The list is loaded only while the feature is enabled. A CloudAlbumInfo broadcast
 * is sent whenever the enabled state changes.
 */
package com.fenlabex.baseinfo;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenlabex.multiplemedia.mediaitem.common.CommonMediaItem;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.global.context.helper.GlobalContextHelper;

import java.util.LinkedList;

public class CloudAlbumInfoManager {
	public static final Object ON_INFO_CHANGED = CloudAlbumInfoManager.class;
	private static final CloudAlbumInfoManager sSingleton = new CloudAlbumInfoManager();
	
	public static CloudAlbumInfoManager getSingleton()
	{
		return sSingleton;
	}
	
	public static class CommonMediaItemList extends LinkedList<CommonMediaItem>
	{
		public static final long serialVersionUID = 0L;
	}
	
	/**
	 * Starts false, so the constructor's check loads nothing and the list stays empty until
	 * setEnable(true).
	 */
	private boolean mIsEnable;
	private CommonMediaItemList mLocalList = new CommonMediaItemList();
	
	private CloudAlbumInfoManager()
	{
		if(this.isEnable()){
			mLocalList = loadLocal();
		}
	}
	
	public boolean isEnable()
	{
		return mIsEnable;
	}
	
	public void setEnable(boolean enable)
	{
		// No-op when the state is unchanged. Disabling keeps the previous list but still
		// broadcasts.
		if(mIsEnable != enable)
		{
			mIsEnable = enable;
			if(mIsEnable){
				mLocalList = loadLocal();
			}
			updateUI();
		}
	}
	
	/**
	 * Returns the held list itself, which is replaced with a new object on each reload.
	 */
	public CommonMediaItemList getDataList()
	{
		return mLocalList;
	}
	
	public CommonMediaItemList loadLocal()
	{
		ContentResolver mContentResolver = GlobalContextHelper.getContext().getContentResolver();
			Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String[] IMAGE_COLUMN = { MediaStore.Images.Media._ID, 
									  MediaStore.Images.Media.DISPLAY_NAME,
									  MediaStore.Images.Media.DATA,
									  MediaStore.Images.Media.SIZE  };
			String[] selectionArgs = { "image/jpeg"};
			Cursor mImageCursor = mContentResolver.query(mImageUri,
					IMAGE_COLUMN,
					null,
					null,
					MediaStore.Images.Media.DATE_MODIFIED + " desc");//此处倒序，为的是实现显示时间最近的显示在最上方
			CommonMediaItemList imageList = new CommonMediaItemList();
			if (mImageCursor == null) {
				return imageList;
			}
			while (mImageCursor.moveToNext()) {
				CommonMediaItem item = new CommonMediaItem();
				item.setMediaSource(2);
				item.setMimeType("image/*");
				item.setUrl(mImageCursor.getString(mImageCursor.getColumnIndex(MediaStore.Images.Media.DATA)));
				imageList.add(item);
								
			}
			try{
				// A failure while closing is only logged as a warning, so the list built so far is
				// still returned.
				mImageCursor.close();
			}catch(Throwable e){
				LogUtility.warn(e);
			}
			return imageList;
	}
	
	private void updateUI(){
		BroadcastCenter.getInstance().send(BroadcastId.CloudAlbumInfo);
	}
}
