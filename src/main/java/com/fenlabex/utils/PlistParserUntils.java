package com.fenlabex.utils;

import android.content.Context;

import com.fenlabex.baseinfo.EmoticonBean;
import com.fenlabex.constant.Constant;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The built-in stickers of a group: the GIFs in the group's assets folder, "<group>/<name>.gif",
 * in name order.
 */
public class PlistParserUntils {

	public static ArrayList<EmoticonBean> getStickerList(Context ctx, String groupName) {
		ArrayList<EmoticonBean> list = new ArrayList<EmoticonBean>();
		try {
			String[] files = ctx.getAssets().list(groupName);
			Arrays.sort(files);
			for (String file : files) {
				if (file.endsWith(".gif")) {
					EmoticonBean bean = new EmoticonBean();
					bean.setName(file.substring(0, file.length() - 4));
					bean.setType(Constant.EmocType.StickerDefault.name());
					bean.setGroupName(groupName);
					list.add(bean);
				}
			}
		} catch (Exception e) {
			LogUtility.error(e);
		}
		return list;
	}
}
