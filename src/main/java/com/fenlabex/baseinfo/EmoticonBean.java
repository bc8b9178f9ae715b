package com.fenlabex.baseinfo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One face or sticker: a built-in face has an image resource, a sticker its urls and size.
 * StickerCatalogBean and StickerItemBean add their own fields after these in the parcel.
 */
public class EmoticonBean implements Parcelable {
	protected int id;
	protected String name;
	protected String type;
	protected String groupName;
	protected String smallUrl;
	protected String bigUrl;
	protected String ori_url;
	protected int sticker_width;
	protected int sticker_height;
	protected int imgResId;

	public EmoticonBean() {
	}

	public EmoticonBean(Parcel source) {
		id = source.readInt();
		name = source.readString();
		type = source.readString();
		groupName = source.readString();
		smallUrl = source.readString();
		bigUrl = source.readString();
		ori_url = source.readString();
		sticker_width = source.readInt();
		sticker_height = source.readInt();
		imgResId = source.readInt();
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getGroupName() { return groupName; }
	public void setGroupName(String groupName) { this.groupName = groupName; }
	public String getSmallUrl() { return smallUrl; }
	public void setSmallUrl(String smallUrl) { this.smallUrl = smallUrl; }
	public String getBigUrl() { return bigUrl; }
	public void setBigUrl(String bigUrl) { this.bigUrl = bigUrl; }
	public String getOri_url() { return ori_url; }
	public void setOri_url(String ori_url) { this.ori_url = ori_url; }
	public int getSticker_width() { return sticker_width; }
	public void setSticker_width(int sticker_width) { this.sticker_width = sticker_width; }
	public int getSticker_height() { return sticker_height; }
	public void setSticker_height(int sticker_height) { this.sticker_height = sticker_height; }
	public int getImgResId() { return imgResId; }
	public void setImgResId(int imgResId) { this.imgResId = imgResId; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(type);
		dest.writeString(groupName);
		dest.writeString(smallUrl);
		dest.writeString(bigUrl);
		dest.writeString(ori_url);
		dest.writeInt(sticker_width);
		dest.writeInt(sticker_height);
		dest.writeInt(imgResId);
	}

	public static final Parcelable.Creator<EmoticonBean> CREATOR = new Parcelable.Creator<EmoticonBean>() {
		@Override
		public EmoticonBean createFromParcel(Parcel source) {
			return new EmoticonBean(source);
		}

		@Override
		public EmoticonBean[] newArray(int size) {
			return new EmoticonBean[size];
		}
	};
}
