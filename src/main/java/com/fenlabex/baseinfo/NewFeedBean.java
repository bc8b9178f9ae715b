/*
 * Carries one unread-feed notice, made of a count, a type, the highest feed id and one alert id,
 * that is parsed from JSON and passed between Android components as a Parcelable. setJson copies
 * only the keys that are present. writeToParcel and CREATOR must handle the four fields in the
 * same order.
 */
package com.fenlabex.baseinfo;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;

public class NewFeedBean implements Parcelable {

    private int num_unread;

    private String type;

    private int max_feed_id;

    private int alert_id;

    public int getNum_unread() {
        return num_unread;
    }

    public void setNum_unread(int num_unread) {
        this.num_unread = num_unread;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getMax_feed_id() {
        return max_feed_id;
    }

    public void setMax_feed_id(int max_feed_id) {
        this.max_feed_id = max_feed_id;
    }

    public int getAlert_id() {
        return alert_id;
    }

    public void setAlert_id(int alert_id) {
        this.alert_id = alert_id;
    }

    public NewFeedBean setJsonStr(String jsoStr) {
        try {
            // Any error is printed and not thrown, and this object is returned either way so calls
            // can be chained.
            setJson(JSON.parseObject(jsoStr));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return this;
    }

    public NewFeedBean setJson(FastJSONObject jso) {
        try {
            // A key that is absent leaves that field at its current value.
            if (jso.has("num_unread"))
                num_unread = jso.getIntValue("num_unread");
            if (jso.has("type"))
                type = jso.getString("type");
            if (jso.has("max_feed_id"))
                max_feed_id = jso.getIntValue("max_feed_id");
            if (jso.has("alert_ids")) {
                FastJSONArray userjso = jso.getJSONArray("alert_ids");
                // Only the first alert id is kept; an empty array leaves alert_id unchanged.
                if (userjso.length() > 0)
                    alert_id = userjso.getIntValue(0);
            }
        } catch (Throwable e) {
            // After a failure only the unread count is reset to 0; fields set before the failing
            // key keep their new values.
            num_unread = 0;
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is int, string, int, int, and createFromParcel reads them back in that same
        // order.
        dest.writeInt(num_unread);
        dest.writeString(type);
        dest.writeInt(max_feed_id);
        dest.writeInt(alert_id);
    }

    public static final Parcelable.Creator<NewFeedBean> CREATOR = new Creator<NewFeedBean>() {
        @Override
        public NewFeedBean createFromParcel(Parcel source) {
            NewFeedBean bean = new NewFeedBean();
            bean.setNum_unread(source.readInt());
            bean.setType(source.readString());
            bean.setMax_feed_id(source.readInt());
            bean.setAlert_id(source.readInt());
            return bean;
        }

        @Override
        public NewFeedBean[] newArray(int size) {
            return new NewFeedBean[size];
        }
    };



}
