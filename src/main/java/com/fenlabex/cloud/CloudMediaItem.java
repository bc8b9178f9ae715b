package com.fenlabex.cloud;

import android.media.ExifInterface;

import com.fenlabex.utils.LogUtility;

import java.io.IOException;

public class CloudMediaItem {
	
	/**
	 * Only type 0 reads EXIF from the file. Any other type, or an IOException from opening the
	 * file, leaves every field at its default and mHashId at 0.
	 */
	public CloudMediaItem(int dataType,String filePath)
	{
		switch (dataType) {
	    	case 0:
	    		try
	    		{
	    			ExifInterface exif = new ExifInterface(filePath);
	    			mDateTaken = Utilities.parseLong(exif.getAttribute(ExifInterface.TAG_DATETIME), 0);
	    			mediaType = dataType;
	    			mFullPath = filePath;
	
		    		mDuration = 0;
	
		    		mHeight =  exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
		    		mWidth =   exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
		    		mLatitude =  exif.getAttributeDouble(ExifInterface.TAG_GPS_LATITUDE, 0);
		    		mLongitude =  exif.getAttributeDouble(ExifInterface.TAG_GPS_LONGITUDE, 0);
	    		
		    		genHashId();
	    		} catch (IOException e) {
	    			LogUtility.trace("file get info error.path:"+ filePath +",error:"+e.getMessage());
				}	
	    		break;
	    	case 1:
	    		break;
	    	default:
				break;
			}
	}
	public CloudMediaItem(int mediaType,String fileName,long time,long dura,int height,int width,double latit,double longit)
	{
		this.mediaType = mediaType;
		this.mFullPath = fileName;
		this.mDateTaken = time;

		this.mDuration = dura;

		this.mHeight = height;
		this.mWidth = width;
		this.mLatitude = latit;
		this.mLongitude = longit;
		genHashId();
	}
	/**
	 * Joins the fields with no separator, in the same order as the hash in
	 * MediaController.scanMedias. Keep the two in step or equal media get different ids. With no
	 * separator, width 12/height 3 and width 1/height 23 both give "123".
	 */
	private void genHashId()
	{
		StringBuilder md5Str = new StringBuilder();
		md5Str.append(mDateTaken);
		md5Str.append(mediaType);
		// Neither constructor sets mSize, so the hash sees 0 for it here.
		md5Str.append(mSize);
		md5Str.append(mWidth);
		md5Str.append(mHeight);
		md5Str.append(mLatitude);
		md5Str.append(mLongitude);
		md5Str.append(mDuration);
		mHashId = Utilities.get64BitMD5(md5Str.toString());
	}
	
	public long mHashId;
	public long mSize;
	public long mDateTaken;
	public int mediaType;
	public String mFullPath;		
	public long mDuration;
	
	public int mHeight;
	public int mWidth;
	public double mLatitude;
	public double mLongitude;
}
