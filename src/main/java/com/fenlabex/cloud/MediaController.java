/*
 * Scans the MediaStore image and video tables, internal and external, into a map of per-item
 * property maps keyed by type, storage flag and media id. It attaches thumbnail paths and writes
 * the items that end up with both a file path and a thumbnail path to the asset cache through
 * DataHelper. A full scan runs scanMedias then scanThumbnails for each store, then
 * createThumbnails and UpdateToDB. Content observers trigger scanLatestMediaAndThumbnail, which
 * handles only the newest row of one store. Busy flags guarded by observerLock keep scans from
 * overlapping, and the static LATEST ids carry the last seen row between scans.
 */
package com.fenlabex.cloud;

import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.fenlabex.data.db.DataHelper;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.ApplicationLoader;
import com.ralrelix.didi.dao.DbCaAssets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;

public class MediaController {

	private static final String TAG = "MediaUtils";

	/**
	 * One observer per store, static so registerObserver and unRegisterObserver share them; null
	 * means not registered.
	 */
	private static MyContentObserver imageIntObserver = null;
	private static MyContentObserver imageExtObserver = null;
	private static MyContentObserver videoIntObserver = null;
	private static MyContentObserver videoExtObserver = null;
	/**
	 * Created when the class loads; its constructor queues observer registration, and every
	 * observer sends its rescans to this instance.
	 */
	public static MediaController Instance= new MediaController();

	/**
	 * Id of the last row read by the latest scan of each type, shared by the internal and external
	 * stores; scanLatestMediaAndThumbnail compares against it to skip notifications that bring no
	 * new row.
	 */
	public static int LATEST_IMAGE_ID = 0;
	public static int LATEST_VIDEO_ID = 0;
	public static int LATEST_TIMESAMTP = 0;

	/**
	 * Column names, also used as keys in each item map built by scanMedias.
	 */
	public static final String _ID = "_id";
	public static final String _DATA = "_data";
	public static final String _SIZE = "_size";

	public static final String _DATE_TAKEN = "datetaken";
	public static final String _DISPLAY_NAME = "_display_name";
	public static final String _IMAGE_ID = "image_id";
	public static final String _VIDEO_ID = "video_id";
	public static final String _THUMBNAIL_DATA = "thumbnail_data";

	/**
	 * _HASH_ID, _TYPE and _FROM_SDCARD are only map keys; _HEIGHT and _WIDTH are stored in the
	 * maps but never queried.
	 */
	public static final String _HASH_ID = "hash_id";
	public static final String _TYPE = "type";
	public static final String _FROM_SDCARD = "from_sdcard";
	public static final String _DURATION = "duration";
	public static final String _HEIGHT = "height";
	public static final String _WIDTH = "width";

	public static final String _ORIENTATION = "orientation";
	public static final String _LATITUDE = "latitude";
	public static final String _LONGITUDE = "longitude";

	/**
	 * Type codes used in item maps, map keys and getMediaUri; any other value is logged as
	 * unknown.
	 */
	public static final int ImageType = 0;
	public static final int VideoType = 1;
	public enum StoreType{Image_External,Image_Internal, Video_External, Video_Internal};

	/**
	 * Rows are read by column name, so the order inside a projection does not matter.
	 */
	private static final String[] projectionImages = {
			_ID, _DATA, _SIZE,_LATITUDE,_LONGITUDE,_DATE_TAKEN,_ORIENTATION,_DISPLAY_NAME 
	};
	private static final String[] projectionVideos = {
			_ID, _DATA, _SIZE,_LATITUDE,_LONGITUDE,_DATE_TAKEN,_DURATION,_DISPLAY_NAME 
	};
	/**
	 * Thumbnail rows need only the owning media id and the thumbnail file path.
	 */
	private static final String[] projectionImageThumbnails = {
		_IMAGE_ID, _DATA
	};

	private static final String[] projectionVideoThumbnails = {
		_VIDEO_ID, _DATA
	};
	    
	/**
	 * Busy flags, read and written only under observerLock. A scan sets the flag for its type and
	 * clears it in finally; another scan that finds a flag already set returns an empty map
	 * instead of running.
	 */
	private boolean ignoreImageChanges = false;
	private boolean ignoreVideoChanges = false;
	private final Integer observerLock = 1;
	    
	public MediaController()
	{
		registerObserver();
	}
	
	/**
	 * Picks one of eight MediaStore URIs from type, thumbnail choice and storage; for example,
	 * (VideoType, true, false) gives the internal video thumbnails URI. An unknown type is logged
	 * and yields null.
	 */
	public static Uri getMediaUri(int mediaType,boolean isThumb,boolean isExternal)
	{
		Uri targetUri = null;
		switch(mediaType)
		{
		case ImageType:
			if(isThumb)
			{
				if(isExternal)
				{
					targetUri = Images.Thumbnails.EXTERNAL_CONTENT_URI;
				}
				else
				{
					targetUri = Images.Thumbnails.INTERNAL_CONTENT_URI;
				}
			}
			else
			{
				if(isExternal)
				{	
					targetUri = Images.Media.EXTERNAL_CONTENT_URI;
				}
				else
				{
					targetUri = Images.Media.INTERNAL_CONTENT_URI;
				}
			}
			break;
		case VideoType:
			if(isThumb)
			{
				if(isExternal)
				{
					targetUri = Video.Thumbnails.EXTERNAL_CONTENT_URI;
				}
				else
				{
					targetUri = Video.Thumbnails.INTERNAL_CONTENT_URI;
				}
			}
			else
			{
				if(isExternal)
				{
					targetUri = Video.Media.EXTERNAL_CONTENT_URI;
				}
				else
				{
					targetUri = Video.Media.INTERNAL_CONTENT_URI;
				}
			}
			break;
		default:
			LogUtility.error("Unknown media type: " + mediaType);
			break;
		}

		return targetUri;
	}

	/**
	 * Queries one store and adds a map to arr for each usable row. It returns the id of the last
	 * row added, or 0 when the type is unknown, the query returns no cursor or no row qualifies.
	 * With isRespectTime true it takes only the newest row and ignores from; otherwise it takes
	 * every row whose DATE_ADDED exceeds from.
	 */
	public int scanMedias(Map<String,Object> arr, int mediaType,boolean isExternal, long from,boolean isRespectTime) 
	{
		int latest_id = 0;

		Uri targetUri;
		String[] projection;
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		
		targetUri = getMediaUri(mediaType,false,isExternal);
		switch(mediaType)
		{
		case ImageType:
			projection = projectionImages;
			break;
		case VideoType:
			projection = projectionVideos;
			break;
		default:
			LogUtility.error("Unknown media type: " + mediaType);
			return latest_id;
		}

		if(isRespectTime)
		{
			// only the most recently added entry
			sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC" + " limit 1";
		}
		else
		{
			// Passed as a bound argument; with from 0, every row with a positive DATE_ADDED
			// matches.
			selection = MediaStore.Images.Media.DATE_ADDED + " > ?";
			selectionArgs = new String[] { Long.toString(from) };
		}
		// A null cursor skips the loop, and the method returns 0.
		final Cursor cursor = ApplicationLoader.applicationContext.getContentResolver().query(targetUri, projection, selection, selectionArgs, sortOrder);

		if (cursor != null) 
		{
			try 
			{
				while (cursor.moveToNext()) 
				{
					String mPath = Utilities.parseString(Utilities.getColumnValue(cursor, _DATA),"");
			    	long mSize = Utilities.parseLong(Utilities.getColumnValue(cursor, _SIZE),0);
			    	// Rows with no file path or a zero size are skipped and do not update
			    	// latest_id.
			    	if((0 == mPath.length())||(0 == mSize))
			    	{
			    		continue;
			    	}
			    	int mediaId = Utilities.parseInt(Utilities.getColumnValue(cursor, _ID), 0);
			    	double mLongitude = Utilities.parseDouble(Utilities.getColumnValue(cursor, _LONGITUDE),0);
			    	double mLatitude = Utilities.parseDouble(Utilities.getColumnValue(cursor, _LATITUDE),0);  
			    	Long mDateTaken = Utilities.parseLong(Utilities.getColumnValue(cursor, _DATE_TAKEN), 0);
			    	long mDuration = 0;
			    	int mWidth = 0;
			    	// Width and height are never read from the cursor, so they enter the map and
			    	// the hash as 0; duration also stays 0 for images.
			    	int mHeight = 0;
			    	String mdisplayName = null;
			    
			    	Map<String,Object> item = new HashMap<String,Object>();
					item.put(_ID, mediaId);
					item.put(_FROM_SDCARD, isExternal);
					item.put(_DATE_TAKEN, mDateTaken);
					item.put(_DATA, mPath);
					item.put(_SIZE, mSize);
					item.put(_LONGITUDE, mLongitude);
					item.put(_LATITUDE, mLatitude);
					item.put(_WIDTH, mWidth);
					item.put(_HEIGHT, mHeight);
					
					if(ImageType== mediaType)
					{
						int mOrientation = Utilities.parseInt(Utilities.getColumnValue(cursor, _ORIENTATION), 0);
						item.put(_ORIENTATION, mOrientation);
					}
					else if(VideoType== mediaType)
					{
						mDuration = Utilities.parseLong(Utilities.getColumnValue(cursor, _DURATION), 0);
						item.put(_DURATION, mDuration);
					}
					item.put(_TYPE, mediaType);
					mdisplayName = Utilities.getColumnValue(cursor, _DISPLAY_NAME);
					item.put(_DISPLAY_NAME,mdisplayName);
					// The hash input is taken time, type, size, width, height, latitude, longitude
					// and duration, in the same order as CloudMediaItem. For example, taken 1000,
					// an image, size 2048 and no location give "100002048000.00.00".
					StringBuilder md5Str = new StringBuilder();
					md5Str.append(mDateTaken);
					md5Str.append(mediaType);
					md5Str.append(mSize);
					md5Str.append(mWidth);
					md5Str.append(mHeight);
					md5Str.append(mLatitude);
					md5Str.append(mLongitude);
					md5Str.append(mDuration);
					item.put(_HASH_ID,Utilities.get64BitMD5(md5Str.toString()));
					// With no sort order the rows come in the provider's default order, so this is
					// the last row read, not necessarily the largest id.
					latest_id = mediaId;
			    	
					// key: media type, storage flag (1 = sdcard), media id
					StringBuilder key = new StringBuilder();
					// For example, an external image with id 42 gets the key "0142"; the thumbnail
					// scans rebuild the same key to find this entry.
					key.append(mediaType);
					key.append(isExternal?1:0);
					key.append(mediaId);
					arr.put(key.toString(), item);
				}
			} catch (Exception e) {
				// Any exception ends the loop, but rows already added stay in arr, and finally
				// still closes the cursor.
				LogUtility.error(e.toString());
			} finally {
				cursor.close();
			}
		}

		return latest_id;
	}

	/**
	 * Queries every thumbnail row of one store, with no filter, and copies each non-empty
	 * thumbnail path into the matching item already in arr; thumbnails whose media is not in arr
	 * are ignored. It must run after scanMedias for the same type and storage, because it only
	 * fills existing entries.
	 */
	public void scanThumbnails(Map<String,Object> arr, int mediaType,boolean isExternal) 
	{
		Uri targetUri;
		String[] projection;
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		String mediaIdCol = null;

		targetUri = getMediaUri(mediaType,true,isExternal);
		switch(mediaType)
		{
		case ImageType:
			projection = projectionImageThumbnails;
			mediaIdCol = _IMAGE_ID;
			break;
		case VideoType:
			projection = projectionVideoThumbnails;
			mediaIdCol = _VIDEO_ID;
			break;
		default:
			LogUtility.error("Unknown media type: " + mediaType);
			return ;
		}

		final Cursor cursor = ApplicationLoader.applicationContext.getContentResolver().query(targetUri, projection, selection, selectionArgs, sortOrder);

		if (cursor != null) 
		{
			try 
			{
				while (cursor.moveToNext()) 
				{
					String mPath = Utilities.parseString(Utilities.getColumnValue(cursor, _DATA),"");
					int mediaId = Utilities.parseInt(Utilities.getColumnValue(cursor, mediaIdCol), 0);

					StringBuilder key = new StringBuilder();
					key.append(mediaType);
					key.append(isExternal?1:0);
					key.append(mediaId);
					// Unchecked cast: the values of arr must be the maps that scanMedias stores.
					final Map<String,Object> itemMap = (Map<String,Object>) arr.get(key.toString());

					if((null!=itemMap) && (0!= mPath.length()))
					{
						itemMap.put(_TYPE, mediaType);
						itemMap.put(_THUMBNAIL_DATA, mPath);
						arr.put(key.toString(), itemMap);
					}
				}
			} catch (Exception e) {
				LogUtility.error(e.toString());
			} finally {
				cursor.close();
			}
		}

		return ;
	}

	/**
	 * Uses the same matching as scanThumbnails but only for the given ids. An empty list returns
	 * before any query, so an empty in () clause is never built.
	 */
	public void scanThumbnailsByIds(Map<String,Object> arr, int mediaType,boolean isExternal,ArrayList<Integer> mediaIds) 
	{
		Uri targetUri;
		String[] projection;
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		String mediaIdCol = null;

		if(mediaIds.isEmpty()) 
		{
			return ;
		}

		targetUri = getMediaUri(mediaType,true,isExternal);
		switch(mediaType)
		{
		case ImageType:
			projection = projectionImageThumbnails;
			mediaIdCol = _IMAGE_ID;
			break;
		case VideoType:
			projection = projectionVideoThumbnails;
			mediaIdCol = _VIDEO_ID;
			break;
		default:
			LogUtility.error("Unknown media type: " + mediaType);
			return ;
		}

		// ids are integers, so they can be placed in the clause directly
		final String ids = Utilities.implode(",", mediaIds);
		// With ids 3 and 7 joined by commas, the selection reads image_id in (3,7) for images or
		// video_id in (3,7) for videos.
		selection = mediaIdCol + " in (" + ids + ")";

		final Cursor cursor = ApplicationLoader.applicationContext.getContentResolver().query(targetUri, projection, selection, selectionArgs, sortOrder);

		if (cursor != null) 
		{
			try 
			{
				while (cursor.moveToNext()) 
				{
					String mPath = Utilities.parseString(Utilities.getColumnValue(cursor, _DATA),"");
					int mediaId = Utilities.parseInt(Utilities.getColumnValue(cursor, mediaIdCol), 0);

					StringBuilder key = new StringBuilder();
					key.append(mediaType);
					key.append(isExternal?1:0);
					key.append(mediaId);
					final Map<String,Object> itemMap = (Map<String,Object>) arr.get(key.toString());

					if((null!=itemMap) && (0!= mPath.length()))
					{
						itemMap.put(_THUMBNAIL_DATA, mPath);
						arr.put(key.toString(), itemMap);
					}
				}
			} catch (Exception e) {
				LogUtility.error(e.toString());
			} finally {
				cursor.close();
			}
		}

		return ;
	}

	/**
	 * For each item still without a thumbnail path, asks the system for its micro thumbnail. Items
	 * that get no thumbnail, and items of unknown type, are removed from arr. The ids that
	 * succeeded are grouped by type and storage and re-queried through scanThumbnailsByIds to pick
	 * up the new paths. Every value must hold _ID, _TYPE and _FROM_SDCARD, or the casts and
	 * unboxing fail.
	 */
	public void createThumbnails(Map<String,Object> arr)
	{
    	boolean isExt;
    	int type,id;
		String mThumbPath;
		// Items are removed through this iterator, because calling arr.remove inside the loop
		// would throw ConcurrentModificationException.
		Iterator<Entry<String, Object>> iter = arr.entrySet().iterator();

    	ArrayList<Integer> imageIdExtList = new ArrayList<Integer>();
    	ArrayList<Integer> imageIdIntList = new ArrayList<Integer>();
    	ArrayList<Integer> videoIdExtList = new ArrayList<Integer>();
    	ArrayList<Integer> videoIdIntList = new ArrayList<Integer>();

    	while (iter.hasNext())
    	{
	        Entry<String, Object> entry = iter.next();
	        Map<String,Object> val =  (Map<String,Object>)entry.getValue();

	        id = (Integer)val.get(_ID);
	        type = (Integer)val.get(_TYPE);
	        isExt = (Boolean)val.get(_FROM_SDCARD);
	        mThumbPath = (String)val.get(_THUMBNAIL_DATA);
	        
	        if((null==mThumbPath) || (0 == mThumbPath.length()))
	        {
		        // asking for the thumbnail makes the system generate it if missing
		        Bitmap bm=null;
		        switch(type)
		        {
		        case ImageType:
		        {
		            bm = Images.Thumbnails.getThumbnail(ApplicationLoader.applicationContext.getContentResolver(), 
		            		Long.valueOf(id), Images.Thumbnails.MICRO_KIND, null);
		            if(null==bm)
		            {
		            	// This break leaves the switch, not the loop, so the id is never queued
		            	// for the re-query.
		            	iter.remove();
			        	break;
		            }
					if(isExt)
					{
						imageIdExtList.add(Integer.valueOf(id));
					}
					else
					{
						imageIdIntList.add(Integer.valueOf(id));
					}
		        	break;
		        }
		        case VideoType:
		        {
		        	bm = Video.Thumbnails.getThumbnail(ApplicationLoader.applicationContext.getContentResolver(), 
		        			Long.valueOf(id),Video.Thumbnails.MICRO_KIND, null);
		            if(null==bm)
		            {
		            	iter.remove();
			        	break;
		            }
					if(isExt)
					{
						videoIdExtList.add(Integer.valueOf(id));
					}
					else
					{
						videoIdIntList.add(Integer.valueOf(id));
					}
		        	break;
		        }
		        default:
		        	LogUtility.error("Unknown media type: " + type);
		        	iter.remove();
	        	break;
		        }
	        }
    	}
    	// Each list holds the ids of one store only, which matches the key scheme, so the re-query
    	// finds the right entries.
    	if(!imageIdExtList.isEmpty())
		{
    		scanThumbnailsByIds(arr, ImageType, true, imageIdExtList);
		}
		if(!imageIdIntList.isEmpty())
		{
			scanThumbnailsByIds(arr, ImageType, false, imageIdIntList);
		}
		if(!videoIdExtList.isEmpty())
		{
			scanThumbnailsByIds(arr, VideoType, true, videoIdExtList);
		}
		if(!videoIdIntList.isEmpty())
		{
			scanThumbnailsByIds(arr, VideoType, false, videoIdIntList);
		}

	}

	/**
	 * Full scan of media added after time, in both stores: internal first, and external only when
	 * Utilities.hasStorage() reports storage. If any scan is already in progress, it returns an
	 * empty map without scanning. Otherwise it returns only the items UpdateToDB passed on, since
	 * that method removes items lacking a path or a thumbnail.
	 */
	public Map<String,Object> scanAllMedias(long time)
	{
		Map<String,Object> arr = new HashMap();

		synchronized (observerLock) {
			if (ignoreImageChanges || ignoreVideoChanges) 
			{
				return arr;
			}
			// Both flags are set so that observer-triggered scans of either type back off until
			// this scan finishes.
			ignoreImageChanges = true;
			ignoreVideoChanges = true;
		}
		try {

    	for (int a = 0; a < 2; a++) 
    	{
    		int latest_id=0;
    		boolean is_ext = false;
    		if (a == 0) 
    		{
    			is_ext=false;
    		} 
    		else 
    		{
    			if (Utilities.hasStorage()) 
    			{
    				is_ext=true;
    			} 
    			else 
    			{
    				continue;
    			}
    		}
    		
			latest_id = scanMedias(arr, ImageType, is_ext, time,false);
			scanThumbnails(arr, ImageType, is_ext);
			// Overwritten on each pass, so when the external pass runs, this ends up holding that
			// pass's last id, or 0 if it found no rows.
			LATEST_IMAGE_ID = latest_id;
			
			latest_id = scanMedias(arr, VideoType, is_ext, time,false);
			scanThumbnails(arr,VideoType, is_ext);
			LATEST_VIDEO_ID = latest_id;
    	}
    	
		createThumbnails(arr);
		UpdateToDB(arr);
		
		} finally {
		// Cleared in finally so that an exception during scanning or the database write cannot
		// lock out later scans.
		synchronized (observerLock) {
			ignoreImageChanges = false;
			ignoreVideoChanges = false;
		}
		}

		return arr;
	}
    
	/**
	 * Handles one observer notification: it reads only the newest row of one store and processes
	 * it only when its id differs from the last id recorded for that type. Only the flag of this
	 * type is taken, so an image scan and a video scan can run side by side.
	 */
	public Map<String,Object> scanLatestMediaAndThumbnail(int mediaType, boolean isExternal)
	{
    	Map<String,Object> arr = new HashMap();
		boolean isRepeat = true;
		int latest_id = 0;
		
		synchronized (observerLock) {
			switch(mediaType)
			{
    		case ImageType:
			{
				if (ignoreImageChanges) 
				{
					LogUtility.warn("images changed - ignore");
					return arr;
				}
				ignoreImageChanges = true;
				break;
			}
			case VideoType:
			{
				if (ignoreVideoChanges) 
				{
					LogUtility.warn("videos changed - ignore");
					return arr;
				}
				ignoreVideoChanges = true;
				break;
			}
			default:
				LogUtility.error("Unknown media type: " + mediaType);
				return arr;
			}
		}

		try {
		// from is ignored because isRespectTime is true.
		latest_id = scanMedias(arr,mediaType,isExternal,0,true);
    	// For example, with LATEST_IMAGE_ID at 120 and a newest row of 121, the id is recorded and
    	// the item processed; a later notification that still finds 121 counts as a repeat.
    	// Finding no row (0) also counts as a repeat.
    	if (latest_id > 0) 
    	{
    		switch(mediaType)
    		{
    		case MediaController.ImageType:
    			if (LATEST_IMAGE_ID != latest_id)
    			{
    				LATEST_IMAGE_ID = latest_id;
    				isRepeat = false;
    			}
    			break;
    		case MediaController.VideoType:
    			if (LATEST_VIDEO_ID != latest_id) 
    			{
    				LATEST_VIDEO_ID = latest_id;
    				isRepeat = false;
    			}
    			break;
    		}
    	}
    	// Logged at error level whatever the outcome.
    	String errlog = "latest_id:"+latest_id+" "+"type:"+mediaType+" "
    			+"sdcard:"+isExternal+" "+"repeat:"+isRepeat;
    	Message message = Message.obtain();
    	message.obj = errlog;
    	message.what = 2;
    	LogUtility.error(errlog);
    	
    	// On a repeat, the map is returned holding the unprocessed row, with no thumbnail, and
    	// nothing is written.
    	if(!isRepeat)
    	{
			createThumbnails(arr);
		UpdateToDB(arr);
    	}

		} finally {
		synchronized (observerLock) {
			if(mediaType==ImageType)
				ignoreImageChanges = false;
			else
			if (mediaType == VideoType)
				ignoreVideoChanges = false;
		}
		}

		return arr;
	}

	/**
	 * Turns each item that has both a file path and a thumbnail path into a DbCaAssets row for the
	 * current user and passes the batch to DataHelper.InsertOrIgnoreAssetsCache. Items missing
	 * either path are removed from arr, so callers get back only what was sent. Nothing is written
	 * when no item qualifies.
	 */
	public void UpdateToDB(Map<String,Object> arr)
	{   	
    	LinkedList<DbCaAssets> caAssetsList = new LinkedList();
    	long mHashId=0;
    	int mType=0;
    	long mDateTaken=0;
    	String mPath,mThumbnailPath;
    	
		Iterator<Entry<String, Object>> iter = arr.entrySet().iterator();

    	while (iter.hasNext())
    	{
	        Entry<String, Object> entry = iter.next();
	        // Values must be HashMap instances, as scanMedias creates them, and must hold
	        // _HASH_ID, _DATE_TAKEN and _TYPE for the casts below.
	        Map<String,Object> val =  (HashMap)entry.getValue();
	        mHashId = (Long)val.get(_HASH_ID);
	        mPath = (String)val.get(_DATA);
	        mThumbnailPath = (String)val.get(_THUMBNAIL_DATA);
	        if((null==mPath) || (null ==mThumbnailPath))
	        {
	        	iter.remove();
	        	continue;
	        }
	        mDateTaken = (Long)val.get(_DATE_TAKEN);
	        mType = (Integer)val.get(_TYPE);
	        DbCaAssets mDbCaAssets = new DbCaAssets(DataHelper.getMyUserId(),mHashId,
	        		mDateTaken,(short)mType,(short)0,mPath,mThumbnailPath,0L);
	        caAssetsList.add(mDbCaAssets);
    	}
    	if(!caAssetsList.isEmpty())
    	{
    		DataHelper.InsertOrIgnoreAssetsCache(caAssetsList);

    	}
    	
    	return;
	}
    
	/**
	 * Registers one observer for each media table (image or video, external or internal) on
	 * Utilities.globalQueue. Each observer is created only while its static field is null, so a
	 * store is not registered again while its observer exists. Observers watch only the exact
	 * media URI, not its descendants and not the thumbnail tables.
	 */
	public void registerObserver()
	{
    	Utilities.globalQueue.postRunnable(new Runnable() 
    	{
            @Override
            public void run() 
            {
  	            if (imageExtObserver == null) 
  	            {
  	            	imageExtObserver = new MyContentObserver(ImageType,true);
  	            	ApplicationLoader.applicationContext.getContentResolver().registerContentObserver(getMediaUri(ImageType,false,true),false, imageExtObserver);
  	            }
  	            if (imageIntObserver == null) 
  	            {   
  	            	imageIntObserver = new MyContentObserver(ImageType,false);
  	            	ApplicationLoader.applicationContext.getContentResolver().registerContentObserver(getMediaUri(ImageType,false,false), false, imageIntObserver);
		  	    }
		  	    if (videoExtObserver == null) 
		  	    {
		  	    	videoExtObserver = new MyContentObserver(VideoType,true);
		  	          ApplicationLoader.applicationContext.getContentResolver().registerContentObserver(getMediaUri(VideoType,false,true), false, videoExtObserver);
		  	    }
		  	    if (videoIntObserver == null) 
		  	    {
		  	    	videoIntObserver = new MyContentObserver(VideoType,false);
		  	    	ApplicationLoader.applicationContext.getContentResolver().registerContentObserver(getMediaUri(VideoType,false,false), false, videoIntObserver);
		  	    }
            }
    	});
	}

	/**
	 * Runs on the caller's thread, unlike registration, and nulls each field so that a later
	 * registerObserver call can register again.
	 */
	public void unRegisterObserver()
	{
        if (imageExtObserver != null) 
        {
        	ApplicationLoader.applicationContext.getContentResolver().unregisterContentObserver(imageExtObserver);
        	imageExtObserver = null;
        }
        if (imageIntObserver != null) 
        {         
        	ApplicationLoader.applicationContext.getContentResolver().unregisterContentObserver(imageIntObserver);
        	imageIntObserver = null;
        }
        if (videoExtObserver != null) 
        {
        	ApplicationLoader.applicationContext.getContentResolver().unregisterContentObserver(videoExtObserver);
        	videoExtObserver = null;
        }
        if (videoIntObserver != null) 
        {  
        	ApplicationLoader.applicationContext.getContentResolver().unregisterContentObserver(videoIntObserver);
        	videoIntObserver = null;
        }
	}
	
	/**
	 * Remembers the store it watches and, on each change, schedules a rescan of that store through
	 * the shared Instance.
	 */
	private class MyContentObserver extends ContentObserver 
	{
	    private int mediaType;
	    private boolean isFromSDCard;

	    public MyContentObserver(int iMediaType, boolean iExternal) 
	    {
	        // With no Handler, onChange runs on whatever thread delivers the notification, so the
	        // work is moved to mediaQueue.
	        super(null);
	        mediaType = iMediaType;
	        isFromSDCard =	iExternal;
	    }

	    @Override
	    public void onChange(boolean selfChange) 
	    {
	        super.onChange(selfChange);
	        // delay the rescan so bursts of changes settle first
	        Utilities.mediaQueue.postRunnable(new Runnable() 
	        {
	            @Override
	            public void run() 
	            {
	            	// Each notification posts its own run, so a burst schedules several scans. The
	            	// later ones either find the same newest id and count as repeats, or find the
	            	// flag set and return at once.
	            	Map<String,Object> arr = Instance.scanLatestMediaAndThumbnail(mediaType,isFromSDCard);
	            	Message message = Message.obtain();
	            	message.obj = arr;
	            	message.what = 1;
	            }
	        }, 3000);
	    }

	    @Override
	    public boolean deliverSelfNotifications() 
	    {
	        return false;
	    }
	}

}
