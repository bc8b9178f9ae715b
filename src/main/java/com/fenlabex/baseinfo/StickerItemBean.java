package com.fenlabex.baseinfo;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.constant.Constant;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;

public class StickerItemBean extends EmoticonBean implements Parcelable {

	private int pre_id = 0;
	private int file_size = 0;
    /**
     * -1 means no total_page key has been seen yet. Any parsed value replaces it.
     */
    private int total_page=-1;

    public StickerItemBean(){

    }

    /**
     * After the superclass fields the order must stay pre_id, file_size, total_page, matching
     * writeToParcel.
     */
    public StickerItemBean(Parcel source) {
        super(source);
        this.pre_id = source.readInt();
        this.file_size = source.readInt();
        this.total_page = source.readInt();
    }

    public int getPre_id() {
        return pre_id;
    }

    public void setPre_id(int pre_id) {
        this.pre_id = pre_id;
    }

    public int getFile_size() {
        return file_size;
    }

    public void setFile_size(int file_size) {
        this.file_size = file_size;
    }

    @Override
    public String getOri_url() {
		return ori_url;
	}

    @Override
	public void setOri_url(String ori_url) {
		this.ori_url = ori_url;
	}

    public int getTotal_page() {
        return total_page;
    }

    public void setTotal_page(int total_page) {
        this.total_page = total_page;
    }

    /**
     * Parse errors are logged and swallowed, and the bean is returned partly filled.
     */
    public StickerItemBean setJsonStr(String jsoStr,String keyWord) {
		try {
			setJson(JSON.parseObject(jsoStr),keyWord);
		} catch (Throwable e) {
			LogUtility.error(e);
		}
        return this;
	}

    /**
     * Keys absent from the JSON leave existing values untouched. Here the id comes from
     * "source_id", not "id".
     */
    public StickerItemBean setJson(FastJSONObject jso,String keyWord) {

		if (jso.has("source_id"))
			this.id = jso.optInt("source_id");

		if (jso.has("pre_id"))
			this.pre_id = jso.optInt("pre_id");

		if (jso.has("sticker_width"))
            this.sticker_width = jso.optInt("sticker_width");

		if (jso.has("sticker_height"))
            this.sticker_height = jso.optInt("sticker_height");

		if (jso.has("file_size"))
			this.file_size = jso.optInt("file_size");

		if (jso.has("sticker"))
			this.smallUrl =  jso.optString("pre_sticker");

		if (jso.has("pre_sticker"))
			this.bigUrl =  jso.optString("sticker");
		
		if (jso.has("url"))
			this.ori_url =  jso.optString("url");

        // Only the presence of total_page decides the type: StickerSearch when present, even with
        // value zero, otherwise StickerCustom.
        if(jso.has("total_page")){
            this.total_page=jso.optInt("total_page");
            this.type=Constant.EmocType.StickerSearch.name();
        }else
            this.type=Constant.EmocType.StickerCustom.name();

        // An empty keyWord leaves the previous groupName in place instead of clearing it.
        if(!Utils.isEmpty(keyWord))
            this.groupName = keyWord;
        return this;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
        dest.writeInt(this.pre_id);
        dest.writeInt(this.file_size);
        dest.writeInt(this.total_page);
    }

    public static final Parcelable.Creator<StickerItemBean> CREATOR = new Parcelable.Creator<StickerItemBean>() {
        @Override
        public StickerItemBean createFromParcel(Parcel source) {
            return new StickerItemBean(source);
        }

        @Override
        public StickerItemBean[] newArray(int size) {
            return new StickerItemBean[size];
        }
    };

}
