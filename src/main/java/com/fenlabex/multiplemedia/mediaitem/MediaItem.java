/*
 * Mutable holder for one media entry: it keeps the interface's values as plain fields and adds
 * picker and gallery state (owner, sent time, rotation, selection, ids). Url resolution is handed
 * to the attached source, so setMediaSource must be called before the real-url methods can return
 * anything but null.
 */
package com.fenlabex.multiplemedia.mediaitem;

public class MediaItem implements IMediaItem {

	/**
	 * Resolves urls for getUrlBySource; it stays null until set, and while it is null every
	 * real-url lookup returns null.
	 */
	private IMediaSource mMediaSource;
	private String mMimeType;
	private String mUrl;
	private String mThumbnaiUrl;
	private int mOwnerUID;
	private long mSentTime;
	private int mRotation;
	private boolean mSelectState;
	private String mUniqueId;
	private String mHashId;

	@Override
    public IMediaSource getMediaSource() {
        return mMediaSource;
    }

	@Override
    public void setMediaSource(IMediaSource mediaSource) {
        mMediaSource = mediaSource;
    }

	@Override
	public String getMimeType() {
		return mMimeType;
	}

	@Override
	public void setMimeType(String mimeType) {
		mMimeType = mimeType;
	}

	@Override
	public String getUrl() {
		return mUrl;
	}

	@Override
	public void setUrl(String url) {
		mUrl = url;
	}

	@Override
	public String getThumbnaiUrl() {
		return mThumbnaiUrl;
	}

	@Override
	public void setThumbnaiUrl(String thumbnaiUrl) {
		mThumbnaiUrl = thumbnaiUrl;
	}

	/**
	 * Final, so the null-source rule holds for subclasses: without a source the result is null
	 * rather than the raw url, and with one, the source alone decides the mapping.
	 */
	@Override
	public final String getUrlBySource(String url) {
		String realUrl = null;
		if (mMediaSource != null) {
			realUrl = mMediaSource.getRealUrl(url);
		}
		return realUrl;
	}

	public int getOwnerUID() {
		return mOwnerUID;
	}

	public void setOwnerUID(int ownerUID) {
		mOwnerUID = ownerUID;
	}

	public long getSentTime() {
		return mSentTime;
	}

	public void setSentTime(long sentTime) {
		mSentTime = sentTime;
	}

	public int getRotation() {
		return mRotation;
	}

	public void setRotation(int rotation) {
		mRotation = rotation;
	}

	public boolean getSelectState() {
		return mSelectState;
	}

	public void setSelectState(boolean selectState) {
		mSelectState = selectState;
	}

	/** Tells items apart in a gallery (an album item's hash id, a chat message's client id). */
	public String getUniqueId() {
		return mUniqueId;
	}

	public void setUniqueId(String uniqueId) {
		mUniqueId = uniqueId;
	}

	/** The album item's hash id. */
	public void SetHashId(String hashId) {
		mHashId = hashId;
	}

	/** The item's own url through its source (null without a source). */
	public String getRealUrlBySource() {
		return getUrlBySource(mUrl);
	}

	/** The item's thumbnail url through its source (null without a source). */
	public String getRealTheumbnailUrlBySource() {
		return getUrlBySource(mThumbnaiUrl);
	}

	/**
	 * Lists only the four interface fields; owner, time, rotation, selection and ids are left out.
	 */
	@Override
	public String toString() {
		// Newline separators after the mime type and the url make the output span three lines.
		StringBuffer sb = new StringBuffer();
		sb.append("mMediaSource=").append(mMediaSource).append(", ");
		sb.append("mMimeType=").append(mMimeType).append(", \n");
		sb.append("mUrl=").append(mUrl).append(", \n");
		sb.append("mThumbnaiUrl=").append(mThumbnaiUrl);
		return sb.toString();
	}
}
