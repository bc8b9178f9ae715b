/*
 * Builds and carries the metadata of one album item, either a picture or a video, taken from a
 * local file, from MediaStore rows, from EXIF tags and MediaMetadataRetriever, or from a Parcel.
 * Pictures go through genVideoAlbumMetaDataForPic, which reads the bounds and then the EXIF data.
 * Videos go through the MediaStore lookups in the String constructor and then
 * genVideoAlbumMetaDataForVideo, which makes a thumbnail if needed, clamps the size and applies
 * rotation. Both paths end by computing hashId from the collected fields, and hashId then drives
 * equals, hashCode and every remote URL built by the static helpers. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.fenlabex.videoalbum.service;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.FileManager;
import com.global.context.helper.GlobalContextHelper;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VideoAlbumMetaData implements Parcelable
{
	final public static int TYPE_PIC = 0;
	final public static int TYPE_VIDEO = 1;
	final public static int PIC_SOURCE_CAMERA = 0;
	final public static int PIC_SOURCE_SCREENSHOOT = 1;
	/**
	 * Android looks up this static field by name to rebuild instances, and createFromParcel
	 * delegates to the private Parcel constructor.
	 */
	public static final Parcelable.Creator<VideoAlbumMetaData> CREATOR = new Parcelable.Creator<VideoAlbumMetaData>() {
		@Override
		public VideoAlbumMetaData createFromParcel(Parcel in) {
			return new VideoAlbumMetaData(in);
		}

		@Override
		public VideoAlbumMetaData[] newArray(int size) {
			return new VideoAlbumMetaData[size];
		}
	};

	private int type; // TYPE_PIC or TYPE_VIDEO
	private String hashId;
	/**
	 * Milliseconds. Zero means no taken time was found; the picture and video paths fall back
	 * differently on that value.
	 */
	private long takenTime; // camera拍照片的原始时间，currentTime by Millisecond
	private int width;
	private int height;
	private double latitude;
	private double longitude;
	private String localURI;
	private double duration; // video's duration
	/**
	 * For pictures this holds an EXIF orientation code. For videos it holds -1, 0, 1 or 2 as
	 * produced by videoRotation2Transpose.
	 */
	private int transpose; // image's exif orientation or video's transpose
	private String videoThumbnailsLocalURI;
	private long updateTime;
	private int pictureSourcce; // camera or screenshot
	private String dataCenter;
	/**
	 * Stays 0 until a generation path reads the file length, and it feeds hashId.
	 */
	private long filesize = 0;

	/**
	 * Assigns the given values directly, with no file access and no hash computation, so hashId is
	 * trusted as passed and localURI, the thumbnail path and filesize stay unset.
	 */
	VideoAlbumMetaData(int type, String hashId, long takenTime, int width,
			int height, double latitude, double longitude, long modifyTime,
			String dataCenter, double duration, int transpose,
			int pictureSource) {
		super();
		this.type = type;
		this.hashId = hashId;
		this.takenTime = takenTime;
		this.width = width;
		this.height = height;
		this.latitude = latitude;
		this.longitude = longitude;
		this.updateTime = modifyTime;
		this.duration = duration;
		this.dataCenter = dataCenter;
		this.transpose = transpose;
		this.pictureSourcce = pictureSource;
	}

	/**
	 * Even with known values this reaches the disk: it may create a thumbnail, it reads rotation
	 * through the retriever, and it computes the hash.
	 */
	public VideoAlbumMetaData(long takenTime, double latitude,
			double longitude, String localURI, double duration, int w, int h,
			String videoThumbnailsLoaclUri) {
		genVideoAlbumMetaDataForVideo(takenTime, latitude, longitude, localURI,
				duration, w, h, videoThumbnailsLoaclUri);
	}

	/**
	 * Reads in exactly the order writeToParcel writes. filesize is not in the parcel, so it is 0
	 * here, and null strings come back as "".
	 */
	private VideoAlbumMetaData(Parcel in) {
		this.type = in.readInt();
		this.hashId = in.readString();
		this.takenTime = in.readLong();
		this.width = in.readInt();
		this.height = in.readInt();
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
		this.localURI = in.readString();
		this.videoThumbnailsLocalURI = in.readString();
		this.duration = in.readDouble();
		this.transpose = in.readInt();
		this.updateTime = in.readLong();
		this.dataCenter = in.readString();
		this.pictureSourcce = in.readInt();
	}

	/**
	 * isVideo is unboxed, so passing null throws NullPointerException. For videos, only a
	 * MediaStore row with mime type video/mp4 and a _data value equal to the path is accepted, and
	 * the most recently modified row is used.
	 */
	public VideoAlbumMetaData(String file, Boolean isVideo)
			throws RuntimeException {
		if (!isVideo) {
			genVideoAlbumMetaDataForPic(file);
			return;
		}
		ContentResolver contentResolver = GlobalContextHelper.getContext()
				.getContentResolver();
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { "_id", "_data",
				MediaStore.Video.Media.DATE_ADDED, "latitude", "longitude",
				MediaStore.Video.Media.DURATION, "resolution" };
		String selection = "mime_type=? and _data= ?";
		String[] selectionArgs = new String[] { "video/mp4", file };
		String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " desc";
		Cursor cursor = contentResolver.query(uri, projection, selection,
				selectionArgs, sortOrder);
		if (cursor == null) {
			throw new RuntimeException("query db error for file:" + file);
		}
		// With no row the video cannot be built. The broadcast lets the scanner index an existing
		// file, so a later attempt by the caller can succeed.
		if (!cursor.moveToFirst()) {
			cursor.close();
			File innerFile = new File(file);
			if (innerFile.exists()) {
				// ask the media scanner to index the file for next time
				Intent innerIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				innerIntent.setData(Uri.fromFile(innerFile));
				GlobalContextHelper.getContext().sendBroadcast(innerIntent);
			}
			throw new RuntimeException("Can't find the video:" + file);
		}
		long videoId = cursor.getLong(cursor
				.getColumnIndex(MediaStore.MediaColumns._ID));
		String videolocalURI = cursor.getString(cursor
				.getColumnIndex(MediaStore.MediaColumns.DATA));
		// DATE_ADDED is in seconds, so it is scaled to the milliseconds used by takenTime; for
		// example, 1500 becomes 1500000.
		long dateTake = 1000 * cursor.getLong(cursor
				.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
		double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
		double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
		// DURATION is in milliseconds and duration is kept in seconds, so 65500 becomes 65.5.
		double duration = cursor.getDouble(cursor
				.getColumnIndex(MediaStore.Video.Media.DURATION)) / 1000.0;
		String resolution = cursor.getString(cursor
				.getColumnIndex("resolution"));
		int videoWidht = 0;
		int videoHeight = 0;
		// "1920x1080" gives 1920 and 1080. A missing value or one with no "x" leaves 0x0 for the
		// retriever to overwrite, while a non-numeric part throws NumberFormatException out of the
		// constructor.
		if (resolution != null && resolution.indexOf("x") != -1) {
			videoWidht = Integer.parseInt(resolution.split("x")[0]);
			videoHeight = Integer.parseInt(resolution.split("x")[1]);
		}
		// Looks up the system thumbnail by video id. If it stays null,
		// genVideoAlbumMetaDataForVideo creates a cached one.
		String videoThumbnailsLoaclUri = null;
		Uri uri_thumbnails = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
		String[] projection_thumbnails = new String[] { "_data" };
		String selection_thumbnails = "video_id= ?";
		String[] selectionArgs_thumbnails = new String[] { "" + videoId };
		Cursor cursor_thumbnails = contentResolver.query(uri_thumbnails,
				projection_thumbnails, selection_thumbnails,
				selectionArgs_thumbnails, null);
		if (cursor_thumbnails != null) {
			if (cursor_thumbnails.moveToFirst()) {
				videoThumbnailsLoaclUri = cursor_thumbnails
						.getString(cursor_thumbnails
								.getColumnIndex(MediaStore.MediaColumns.DATA));
			}
			cursor_thumbnails.close();
		}
		genVideoAlbumMetaDataForVideo(dateTake, latitude, longitude, videolocalURI,
				duration, videoWidht, videoHeight, videoThumbnailsLoaclUri);
		cursor.close();
	}

	/**
	 * Maps degrees to a transpose code: 90 gives 1, 180 gives 0, 270 gives 2, and 0 or any other
	 * value gives -1.
	 */
	public static int videoRotation2Transpose(int rotation) {
		int transpose = -1;
		switch (rotation) {
		case 0:
			break;
		case 90:
			transpose = 1;
			break;
		case 180:
			transpose = 0;
			break;
		case 270:
			transpose = 2;
			break;
		default:
			break;
		}
		return transpose;
	}

	/**
	 * Inverse of videoRotation2Transpose, where -1 and unknown codes give 0, so the four right
	 * angles round-trip exactly.
	 */
	public static int videoTranspose2Rotation(int transpose) {
		int rotation = 0;
		switch (transpose) {
		case 0:
			rotation = 180;
			break;
		case 1:
			rotation = 90;
			break;
		case 2:
			rotation = 270;
			break;
		default:
			rotation = 0;
			break;
		}
		return rotation;
	}

	/**
	 * The order matters. Fields are reset, the bounds are read, then readPictureExifInfo
	 * overwrites time, location, orientation and filesize. The swap must follow it because
	 * transpose is set there, so a 4000x3000 file with ORIENTATION_ROTATE_90 is stored as
	 * 3000x4000.
	 */
	private void genVideoAlbumMetaDataForPic(String file) {
		transpose = ExifInterface.ORIENTATION_UNDEFINED;
		takenTime = 0;
		latitude = 0;
		longitude = 0;
		type = VideoAlbumMetaData.TYPE_PIC;
		localURI = file;
		updateTime = 0;
		duration = 0;
		calculateWidthAndHeight(localURI);
		boolean canread = readPictureExifInfo(file);
		if (transpose == ExifInterface.ORIENTATION_ROTATE_270
				|| transpose == ExifInterface.ORIENTATION_ROTATE_90) {
			int temp = width;
			width = height;
			height = temp;
		}
		String uid = "" + LoginInfo.getSingleton().getId();
		// canread is false only when no taken time exists and the mime type is not "image/jpg".
		// Such pictures are hashed from their path instead of their content fields.
		if (canread) {
			hashId = HashIdCalculator.calculateHashId(takenTime, type,
					filesize, width, height, latitude, longitude, transpose,
					uid);
		} else {
			hashId = HashIdCalculator.calculateHashId(localURI, uid);
		}
		pictureSourcce = isScreenshot(file, width, height) ? PIC_SOURCE_SCREENSHOOT
				: PIC_SOURCE_CAMERA;
	}

	/**
	 * Uses the item's width and height fields and matches the screen size in either orientation.
	 * On a 1080x1920 screen, a 1920x1080 image under /Pictures/ counts, while the same image under
	 * /DCIM/Camera/ counts only if its path contains "screenshot".
	 */
	private boolean isScreenshot(String file, int widht, int height) {
		boolean isScreenshot = false;
		String lowerCasefile = file.toLowerCase();
		int screenWidth = GlobalContextHelper.getSingleton().getScreenWidth();
		int screenHeight = GlobalContextHelper.getSingleton().getScreenHeight();
		isScreenshot = ((screenWidth == width && screenHeight == height) || (screenWidth == height && screenHeight == width))
				&& (lowerCasefile.indexOf("/dcim/") == -1 || lowerCasefile
						.indexOf("screenshot") != -1);
		return isScreenshot;
	}

	/**
	 * Parses the EXIF DateTime layout as UTC. The ParsePosition form returns null instead of
	 * throwing on bad text, so null or unparseable input gives 0, meaning "no time".
	 */
	private long parseDateTime(String dateTimeString) {
		long datetime = 0;
		if (dateTimeString != null) {
			SimpleDateFormat sFormatter = new SimpleDateFormat(
					"yyyy:MM:dd HH:mm:ss");
			sFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			ParsePosition pos = new ParsePosition(0);
			try {
				Date datetimeObj = sFormatter.parse(dateTimeString, pos);
				if (datetimeObj != null) {
					datetime = datetimeObj.getTime();
				}
			} catch (IllegalArgumentException ex) {
				// ignore the exception
			}
		}
		return datetime;
	}

	/**
	 * Taken time comes from MediaStore's datetaken first and from EXIF DateTime second. The fields
	 * are assigned only after ExifInterface opens, so an IOException keeps the reset values and
	 * still returns true.
	 */
	private boolean readPictureExifInfo(String file) {
		long exifTakenTime = 0;
		double exifLatitude = 0;
		double exifLongitude = 0;
		try {
			String mine_type = "";
			ContentResolver contentResolver = GlobalContextHelper.getContext()
					.getContentResolver();
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String[] projection = new String[] { "mime_type", "datetaken",
					"_size" };
			String selection = "_data= ?";
			String[] selectionArgs = new String[] { file };
			String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " desc";
			Cursor cursor = contentResolver.query(uri, projection, selection,
					selectionArgs, sortOrder);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					exifTakenTime = cursor.getLong(cursor
							.getColumnIndex("datetaken"));
					mine_type = cursor.getString(cursor
							.getColumnIndex("mime_type"));
					cursor.getLong(cursor.getColumnIndex("_size"));
				}
				cursor.close();
			}
			ExifInterface exif = new ExifInterface(file);
			// MediaStore's datetaken is preferred; EXIF is consulted only when it is missing or
			// zero.
			if (exifTakenTime == 0) {
				String timeStr = exif.getAttribute(ExifInterface.TAG_DATETIME);
				exifTakenTime = parseDateTime(timeStr);
			}
			float[] output = new float[] { 0.0f, 0.0f };
			if (exif.getLatLong(output)) {
				exifLatitude = output[0];
				exifLongitude = output[1];
			}
			int exifTranspose = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
			takenTime = exifTakenTime;
			latitude = exifLatitude;
			longitude = exifLongitude;
			transpose = exifTranspose;
			filesize = new File(file).length();
			// With no time anywhere, the mime type falls back to the 3-character extension, so
			// "a.JPG" becomes "image/jpg". Only that type continues: the current time is written
			// into the file's EXIF so that later runs read the same time and produce the same
			// hash.
			if (exifTakenTime == 0) {
				if (mine_type.equals("")) {
					String exName = file.substring(file.length() - 3);
					mine_type = "image/" + exName.toLowerCase();
				}
				if (!mine_type.equals("image/jpg")) {
					return false;
				}
				// stamp the current time into the jpg so the hash stays stable
				SimpleDateFormat sFormatter = new SimpleDateFormat(
						"yyyy:MM:dd HH:mm:ss");
				sFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				exifTakenTime = System.currentTimeMillis();
				String newTimeStr = sFormatter.format(new Date(exifTakenTime));
				exif.setAttribute(ExifInterface.TAG_DATETIME, newTimeStr);
				exif.saveAttributes();
				// Truncated to whole seconds to match the second-precision string just saved;
				// 1234567 becomes 1234000. The file size is read again because saveAttributes
				// rewrote the file.
				takenTime = exifTakenTime / 1000 * 1000;
				filesize = new File(file).length();
			}
		} catch (IOException e) {
		}
		return true;
	}

	/**
	 * Runs only above API level 14. Each parse failure is swallowed, so transpose, width and
	 * height keep whatever the caller set, and the retriever is released in finally on every path.
	 */
	private void readVideoMetadata(String file) {
		if (android.os.Build.VERSION.SDK_INT > 14) {
			MediaMetadataRetriever retriver = null;
			try {
				retriver = new MediaMetadataRetriever();
				retriver.setDataSource(file);
				String rotation = retriver
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				String widthString = retriver
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
				String heightString = retriver
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
				if (rotation != null) {
					try {
						int r = Integer.parseInt(rotation);
						this.transpose = videoRotation2Transpose(r);
					} catch (Exception e) {
					}
				}
				if (widthString != null && heightString != null) {
					try {
						int w = Integer.parseInt(widthString);
						int h = Integer.parseInt(heightString);
						this.width = w;
						this.height = h;
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			} finally {
				if (retriver != null) {
					try {
						retriver.release();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * When the given thumbnail path is not a valid file, "<video file name>.jpg" in the image
	 * cache is used, and it is generated only if that cache file is itself invalid. The path is
	 * assigned even if generation returns null, so getVideoThumbnailsUrl then falls back to the
	 * remote URL.
	 */
	public void genVideoAlbumMetaDataForVideo(long takenTime, double latitude,
			double longitude, String localURI, double duration, int w, int h,
			String videoThumbnailsLocalURI) {
		if (!isFileValied(videoThumbnailsLocalURI)) {
			File fromFile = new File(localURI);
			String cacheName = fromFile.getName() + ".jpg";
			File toFile = new File(FileManager.getImageCachePath(GlobalContextHelper.getContext()), cacheName);
			String toAbsoutePath = toFile.getAbsolutePath();
			if(!isFileValied(toAbsoutePath)) {
				Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(localURI, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
				if (thumbnail!=null) {
					FileManager.saveBitmap(thumbnail, toAbsoutePath);
				}
			}
			videoThumbnailsLocalURI = toAbsoutePath;
		}

		type = TYPE_VIDEO;
		this.takenTime = takenTime;
		this.latitude = latitude;
		this.longitude = longitude;
		this.localURI = localURI;
		this.videoThumbnailsLocalURI = videoThumbnailsLocalURI;
		updateTime = 0;
		pictureSourcce = PIC_SOURCE_CAMERA;
		// read video rotate attribute:
		this.transpose = -1;
		this.duration = duration;
		this.width = w;
		this.height = h;
		readVideoMetadata(localURI);
		// Sizes beyond 720p are set to fixed values, not scaled. 1920x1080 and 1440x1080 both
		// become 1280x720, and 1080x1920 becomes 720x1280. A square 1000x1000 takes the else
		// branch and becomes 720x1280.
		if (this.width > this.height) {
			if (this.width > 1280 || this.height > 720) {
				this.width = 1280;
				this.height = 720;
			}
		} else {
			if (this.width > 720 || this.height > 1280) {
				this.width = 720;
				this.height = 1280;
			}
		}

		// Codes 1 and 2 stand for 90 and 270 degrees, so the clamped size is swapped and 1280x720
		// becomes 720x1280.
		if (this.transpose == 1 || this.transpose == 2) {
			int temp = this.width;
			this.width = this.height;
			this.height = temp;
		}
		// File.lastModified is in milliseconds and is 0 for a missing file.
		if (this.takenTime <= 0)
			this.takenTime = new File(localURI).lastModified();

		// Both constructors reach this with filesize still 0, so the size comes from the file
		// here.
		if (this.filesize <= 0)
			this.filesize = new File(localURI).length();

		// The clamped, swapped values and filesize all enter the hash, so changing any step above
		// changes the hashId of the same video.
		String uid = "" + LoginInfo.getSingleton().getId();
		hashId = HashIdCalculator.calculateHashId(this.takenTime, type,
				this.filesize, this.width, this.height, this.latitude,
				this.longitude, this.transpose, uid);
	}

	/**
	 * inJustDecodeBounds reads only the header, so no pixel memory is allocated.
	 */
	private void calculateWidthAndHeight(String localURI) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(localURI, op);
		width = op.outWidth;
		height = op.outHeight;
	}

	public int getType() {
		return type;
	}

	public String getHashId() {
		return hashId;
	}

	long getTakenTime() {
		return takenTime;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	double getLatitude() {
		return latitude;
	}

	double getLongitude() {
		return longitude;
	}

	public String getLocalURI() {
		return localURI;
	}

	public void setLocalURI(String localURI) {
		this.localURI = localURI;
	}

	String getVideoThumbnailsLocalURI() {
		return videoThumbnailsLocalURI;
	}

	void setVideoThumbnailsLocalURI(String videoThumbnailsLocalURI) {
		this.videoThumbnailsLocalURI = videoThumbnailsLocalURI;
	}

	public double getDuration() {
		return duration;
	}

	long getUpdateTime() {
		return updateTime;
	}

	void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public String getDataCenter() {
		return dataCenter;
	}

	void setDataCenter(String dataCenter) {
		this.dataCenter = dataCenter;
	}

	public void setTranspose(int transpose) {
		this.transpose = transpose;
	}

	public int getTranspose() {
		return this.transpose;
	}

	void setPictureSourcce(int pictureSourcce) {
		this.pictureSourcce = pictureSourcce;
	}

	int getPictureSourcce() {
		return pictureSourcce;
	}

	public boolean isScreenshot() {
		return pictureSourcce == PIC_SOURCE_SCREENSHOOT;
	}

	/**
	 * Only hashId is hashed, matching the first test in equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((hashId == null) ? 0 : hashId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VideoAlbumMetaData other = (VideoAlbumMetaData) obj;
		// Equal hashIds mean equal objects. Different hashIds can still match only when both items
		// are videos.
		if (hashId == null) {
			if (other.hashId != null)
				return false;
		} else if (!hashId.equals(other.hashId)) {
			if ((this.type == VideoAlbumMetaData.TYPE_VIDEO)
					&& (other.type == VideoAlbumMetaData.TYPE_VIDEO)) {
				// When both sides have local paths, the paths decide.
				if (!TextUtils.isEmpty(localURI)
						&& !TextUtils.isEmpty(other.localURI)) {
					return localURI.equals(other.localURI);
				}
				if (TextUtils.isEmpty(localURI)
						&& TextUtils.isEmpty(other.localURI)) {
					return false;
				}
				// recompute the hash of the entry without a local file, using the local file's size
				String tempLocalURI = !TextUtils.isEmpty(localURI) ? localURI : other.localURI;
				long fileSize = new File(tempLocalURI).length();
				VideoAlbumMetaData tempData = !TextUtils.isEmpty(localURI) ? other : this;
				String uid = "" + LoginInfo.getSingleton().getId();
				String tempHashId = HashIdCalculator.calculateHashId(
						tempData.takenTime, tempData.type,
						fileSize, tempData.width, tempData.height,
						tempData.latitude, tempData.longitude, tempData.transpose,uid);
				if (tempHashId.equals(tempData.hashId)) {
					boolean isDurantionFit = Math.abs(other.duration - duration) < 3 ? true : false;
					boolean isTakenTimeFit = Math.abs(Math.abs(other.takenTime - takenTime) - other.duration * 1000) < 3000 ? true : false;
					return isDurantionFit && isTakenTimeFit;
				} else {
					return false;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must mirror the Parcel constructor. Null strings are written as "", and
		// filesize is not written.
		dest.writeInt(this.type);
		dest.writeString(this.hashId);
		dest.writeLong(this.takenTime);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(this.localURI == null ? "" : this.localURI);
		dest.writeString(this.videoThumbnailsLocalURI == null ? ""
				: this.videoThumbnailsLocalURI);
		dest.writeDouble(this.duration);
		dest.writeInt(this.transpose);
		dest.writeLong(this.updateTime);
		dest.writeString(this.dataCenter == null ? "" : this.dataCenter);
		dest.writeInt(pictureSourcce);
	}

	@Override
	public String toString() {
		return "VideoAlbumMetaData [type=" + type + ", hashId=" + hashId
				+ ", takenTime=" + takenTime + ", width=" + width + ", height="
				+ height + ", latitude=" + latitude + ", longitude="
				+ longitude + ", pictureSourcce=" + pictureSourcce
				+ ", localURI=" + localURI + ", duration=" + duration
				+ ", transpose=" + transpose + ", videoThumbnailsLocalURI="
				+ videoThumbnailsLocalURI + ", updateTime=" + updateTime
				+ ", dataCenter=" + dataCenter + "]";
	}

	public boolean isLocalFileValied() {
		return isFileValied(localURI);
	}

	/**
	 * Valid means a non-empty path to an existing, readable file of non-zero length.
	 */
	public static boolean isFileValied(String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			File videoURIFile = new File(filePath);
			return videoURIFile.exists() && videoURIFile.canRead()
					&& (videoURIFile.length() != 0);
		} else {
			return false;
		}
	}

	/**
	 * Takes the last 16 characters as hex. For example, a suffix of 00000000000004d2 gives 1234
	 * and returns "4d2". Hashes shorter than 32 characters, non-hex suffixes, values Long cannot
	 * hold, and values of 1000000000 or more all give "". A null hashId throws.
	 */
	public static String parseHashId2UidHex(String hashId) {
		String uid_hex = "";
		if (hashId.length() >= 32) {
			long l_uid = 0;
			int len = hashId.length();
			String uid_hex_org = hashId.substring(len - 16);
			try {
				l_uid = Long.parseLong(uid_hex_org, 16);
			} catch (Exception ex) {
				return uid_hex;
			}
			if (l_uid < 1000000000) {
				uid_hex = String.format("%X", l_uid);
				uid_hex = uid_hex.toLowerCase();
			}
		}
		return uid_hex;
	}

	/**
	 * With a uid the path is /hcloud/<uid>/<hash>_<maxLen>_<flag>.jpg, otherwise
	 * /didicloud/<hash>_<maxLen>_<flag>.jpg. The flag is 0 when isShort is true, so maxLen 360 and
	 * isShort false end in "_360_1.jpg".
	 */
	public static String getPictureUrl(String hashId, int maxLen,
			boolean isShort) {
		String uidHex = parseHashId2UidHex(hashId);
		String imageUrl;
		if (!uidHex.equals("")) {
			imageUrl = String.format(
					AVC.getApiHost() + "/hcloud/%s/%s_%d_%d.jpg", uidHex,
					hashId, maxLen, isShort ? 0 : 1);
		} else {
			imageUrl = String.format(
					AVC.getApiHost() + "/didicloud/%s_%d_%d.jpg", hashId,
					maxLen, isShort ? 0 : 1);
		}
		return imageUrl;
	}
	
	private static String getPictureUrl(String hashId) {
		String uidHex = parseHashId2UidHex(hashId);
		String imageUrl;
		if (!uidHex.equals("")) {
			imageUrl = String.format(AVC.getApiHost() + "/hcloud/%s/%s.jpg",
					uidHex, hashId);
		} else {
			imageUrl = String.format(AVC.getApiHost() + "/didicloud/%s.jpg",
					hashId);
		}
		return imageUrl;
	}

	/**
	 * Points at the local proxy on loopback using VideoHttpProxyServer.port, with the uid segment
	 * added only when the hash yields one.
	 */
	public static String getVideoUrl(String hashId) {
		String url;
		String uidHex = parseHashId2UidHex(hashId);
		if (!uidHex.equals("")) {
			url = "http://127.0.0.1:" + VideoHttpProxyServer.port + "/"
					+ uidHex + "/" + hashId + "_720p.m3u8";
		} else {
			url = "http://127.0.0.1:" + VideoHttpProxyServer.port + "/"
					+ hashId + "_720p.m3u8";
		}
		return url;
	}

	/**
	 * A valid local file is preferred; otherwise playback goes through the proxy URL.
	 */
	public String getVideoUrl() {
		if (isFileValied(localURI))
			return localURI;
		else
			return getVideoUrl(hashId);
	}

	public String getVideoThumbnailsUrl() {
		if (isFileValied(videoThumbnailsLocalURI))
			return videoThumbnailsLocalURI;
		else
			return getPictureUrl(hashId);
	}

	public String getPictureUrl() {
		if (isFileValied(localURI))
			return localURI;
		else
			return getPictureUrl(hashId);
	}

	/**
	 * A valid local file is preferred; otherwise the 360-size remote variant is requested.
	 */
	public String getPictrueThumbnailsUrl() {
		if (isFileValied(localURI))
			return localURI;
		else
			return getPictureUrl(hashId, 360, false);
	}

	/**
	 * Applies only to a valid local file. EXIF codes 3, 6 and 8 give 180, 90 and 270, and every
	 * other code, including the mirrored ones, gives 0.
	 */
	public int getPictureRotation() {
		int rotate = 0;
		if (!isFileValied(localURI)) {
			return rotate;
		}
		switch (transpose) {
		case 3:
			rotate = 180;
			break;
		case 6:
			rotate = 90;
			break;
		case 8:
			rotate = 270;
			break;
		}
		return rotate;
	}

	/**
	 * Rotation applies only when the local thumbnail file is valid; a remote thumbnail gets 0.
	 */
	public int getVideoThumbnailRotation() {
		return !isFileValied(videoThumbnailsLocalURI) ? 0 : videoTranspose2Rotation(transpose);
	}

	/**
	 * The opposite of the thumbnail case: a valid local file gives 0, and only the streamed URL
	 * uses the transpose-derived rotation.
	 */
	public int getVideoRotation() {
		return isFileValied(localURI) ? 0 : videoTranspose2Rotation(transpose);
	}
}
