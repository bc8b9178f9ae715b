/*
 * Holds one media item's metadata (capture time, type, path, size, duration, dimensions and
 * location) and a 64-bit hash id derived from those values. Items are filled either from a file's
 * EXIF tags or from values the caller already has. Both constructors end by computing the hash, so
 * it reflects the fields as they stand at construction.
 */
package com.fenlabex.cloud;

import android.media.ExifInterface;

import com.fenlabex.utils.LogUtility;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CloudMediaItem {
	
	/**
	 * Only type 0 reads anything: it opens the file's EXIF data, and on an IOException it logs and
	 * leaves every field at its default, including a hash id of 0. Any other type leaves all
	 * fields at their defaults.
	 */
	public CloudMediaItem(int dataType,String filePath)
	{
		switch (dataType) {
	    	case 0:
	    		try
	    		{
	    			ExifInterface exif = new ExifInterface(filePath);
	    			mDateTaken = parseExifDate(exif.getAttribute(ExifInterface.TAG_DATETIME));
	    			mediaType = dataType;
	    			mFullPath = filePath;
	
		    		mDuration = 0;
	
		    		mHeight =  exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
		    		mWidth =   exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
		    		float[] latLong = new float[2];
		    		// getLatLong returns false when the GPS tags are absent, which leaves latitude
		    		// and longitude at 0.
		    		if (exif.getLatLong(latLong)) {
		    			mLatitude = latLong[0];
		    			mLongitude = latLong[1];
		    		}
	    		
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
	/**
	 * Parses an EXIF date string, which uses colons in the date part, in the default time zone
	 * into epoch milliseconds; null or unparseable input yields 0.
	 */
	private static long parseExifDate(String value)
	{
		if (value == null) {
			return 0;
		}
		try {
			Date date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(value);
			return date == null ? 0 : date.getTime();
		} catch (ParseException e) {
			return 0;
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
		// mSize is not a parameter, so it enters the hash as 0.
		genHashId();
	}
	/**
	 * Concatenates the fields in the same order as MediaController.scanMedias, so equal values
	 * give equal hash ids on both paths.
	 */
	private void genHashId()
	{
		StringBuilder md5Str = new StringBuilder();
		md5Str.append(mDateTaken);
		md5Str.append(mediaType);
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
