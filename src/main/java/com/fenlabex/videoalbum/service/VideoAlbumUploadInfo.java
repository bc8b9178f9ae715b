/*
 * Parcelable record of one upload, passed across the service boundary. It holds the upload state,
 * the metadata, a progress fraction and two flags. Equality and hashing rest only on the metadata,
 * and natural ordering puts newer taken times first. The parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package com.fenlabex.videoalbum.service;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoAlbumUploadInfo implements Parcelable, Comparable<VideoAlbumUploadInfo> {

	public enum UploadState{
		Waiting,
		Uploading,
		Uploaded,
	}
	
	private UploadState state;
	private VideoAlbumMetaData metadata;
	private float progress;
	private boolean isDeleted = false;
	/**
	 * isUrgent is not part of the parcel, so a copy rebuilt by CREATOR always starts with it
	 * false.
	 */
	private boolean isUrgent = false;

	public VideoAlbumUploadInfo(Parcel in){
		state = (UploadState) in.readSerializable();
		metadata = (VideoAlbumMetaData) in.readParcelable(VideoAlbumMetaData.class.getClassLoader());
		progress = in.readFloat();
		// Booleans travel as the int 1 or 0, matching writeToParcel.
		isDeleted = (in.readInt() == 1) ? true : false;
	}
	
	public VideoAlbumUploadInfo(UploadState state, VideoAlbumMetaData metaData, float progress) {
		this.state = state;
		this.metadata = metaData;
		this.progress = progress;
	}
	
	public UploadState getState() {
		return state;
	}
	public VideoAlbumMetaData getMetaData() {
		return metadata;
	}
	
	public float getProgress() {
		return progress;
	}

	
	public void setProgress(float progress) {
		this.progress = progress;
	}

	public void setState(UploadState state) {
		this.state = state;
	}
	
	public boolean isDeleted(){
		return isDeleted;
	}
	
	void setDeleted(boolean deleted){
		this.isDeleted = deleted;
	}
	
	boolean isUrgent() {
		return isUrgent;
	}

	void setUrgent(boolean isUrgent) {
		this.isUrgent = isUrgent;
	}

	/**
	 * The hash uses only metadata to stay consistent with equals, so changing state, progress or
	 * the flags does not move the object in a hash collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((metadata == null) ? 0 : metadata.hashCode());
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
		// Two infos with equal metadata are equal whatever their state or progress, and two with
		// null metadata are equal too.
		VideoAlbumUploadInfo other = (VideoAlbumUploadInfo) obj;
		if (metadata == null) {
			if (other.metadata != null)
				return false;
		} else if (!metadata.equals(other.metadata))
			return false;
		return true;
	}

	public static final Parcelable.Creator<VideoAlbumUploadInfo> CREATOR = new Parcelable.Creator<VideoAlbumUploadInfo>() {
		public VideoAlbumUploadInfo createFromParcel(Parcel in) {
		    return new VideoAlbumUploadInfo(in); 
		}
		
		public VideoAlbumUploadInfo[] newArray(int size) {
		    return new VideoAlbumUploadInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(state);
		dest.writeParcelable(metadata, 0);
		dest.writeFloat(progress);
		dest.writeInt(isDeleted?1:0);
	}
	
	@Override
	public String toString() {
		return "VideoAlbumUploadInfo [state=" + state + ", progress="
				+ progress + ", isDeleted=" + isDeleted
				+ ", isUrgent=" + isUrgent + ", metaData=" + metadata + "]";
	}

	/**
	 * Orders by taken time, descending: time1 = 200 and time2 = 100 returns -1, so the later item
	 * sorts first. Comparing rather than subtracting avoids overflow in the int cast. Both
	 * metadata must be non-null.
	 */
	@Override
	public int compareTo(VideoAlbumUploadInfo another) {
		long time1 = this.metadata.getTakenTime(); 
		long time2 = another.metadata.getTakenTime();
		return (int) ( (time1 > time2) ? -1 : ((time1 == time2) ? 0 : 1) );
	}
	
}
