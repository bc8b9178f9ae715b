package com.fenlabex.baseinfo;

import android.content.Context;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.view.DigiApplication;

import java.util.ArrayList;

public class TopPostBeanGroup {
	Context context;
	public FastJSONObject jso;
	public String jsoStr;
	public FastJSONArray statuses;
	public long date;
	public String RFCDate;
	public int total_number;
	public ArrayList<PostBean> list;

	/**
	 * context must belong to a DigiApplication, otherwise the cast throws.
	 */
	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}

	public TopPostBeanGroup(Context context) {
		this.context = context;
		list = new ArrayList<PostBean>();
	}

	public void setJsonStr(String jsoStr) {
		try {
			setJson(JSON.parseObject(jsoStr));
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * jsoStr keeps the raw JSON even if a field below fails. Parsing stops at the first bad field
	 * or status but keeps posts already added. Posts are appended, so a second call adds to the
	 * first batch.
	 */
	public void setJson(FastJSONObject jso) {
		this.jso = jso;
		this.jsoStr = jso.toString();

		try {
			this.statuses = jso.getJSONArray("statuses");
			this.date = jso.getLong("date");
			this.RFCDate = jso.getString("RFCDate");
			this.total_number = jso.getIntValue("total_number");

			// Each status goes through the SocialManager cache, and the bean it returns is what
			// gets listed.
			for (int i = 0; i < statuses.length(); i++) {
				PostBean pb=SocialManager.getInstance().addCachePost(statuses.getJSONObject(i));
				list.add(pb);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}

	}
}
