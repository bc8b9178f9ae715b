package com.fenlabex.baseinfo;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.constant.Constant;
import com.fenlabex.utils.LogUtility;

public class StickerCatalogBean extends EmoticonBean implements Parcelable {
	private int seq = 0;
	private int times = 0;
	private boolean isNew=false;

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public StickerCatalogBean() {

	}

    /**
     * Reads seq and then times after the superclass fields. This order must match writeToParcel
     * exactly, or each later field is read from the wrong offset.
     */
    public StickerCatalogBean(Parcel source) {
        super(source);
        this.seq = source.readInt();
        this.times = source.readInt();
    }


    /**
     * Any parse failure is logged and swallowed, including a malformed string. The bean comes back
     * with whatever fields were set before the failure.
     */
    public StickerCatalogBean setJsonStr(String jsoStr) {
        try {
            setJson(JSON.parseObject(jsoStr));
        } catch (Throwable e) {
            LogUtility.error(e);
        }
        return this;
	}

    /**
     * Each key is copied only when present, so absent keys keep earlier values. "cover" fills
     * smallUrl and "keyword" fills name.
     */
    public StickerCatalogBean setJson(FastJSONObject jso) {
		if (jso.has("id"))
			this.id = jso.optInt("id");
		
		if(jso.has("seq"))
			this.seq=jso.optInt("seq");
		
		if (jso.has("cover"))
			this.smallUrl =  jso.optString("cover");
		
		if (jso.has("cover_width"))
            this.sticker_width = jso.optInt("cover_width");
		
		if (jso.has("cover_height"))
            this.sticker_height = jso.optInt("cover_height");
		
		if (jso.has("times"))
			this.times = jso.optInt("times");
		
		if (jso.has("keyword"))
			this.name = jso.optString("keyword");

        // The type is always forced to StickerKeyWord, whatever the JSON holds.
        this.type= Constant.EmocType.StickerKeyWord.name();
        return this;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
        dest.writeInt(this.seq);
        dest.writeInt(this.times);
    }

    public static final Parcelable.Creator<StickerCatalogBean> CREATOR = new Parcelable.Creator<StickerCatalogBean>() {
        @Override
        public StickerCatalogBean createFromParcel(Parcel source) {
            return new StickerCatalogBean(source);
        }

        @Override
        public StickerCatalogBean[] newArray(int size) {
            return new StickerCatalogBean[size];
        }
    };
}
