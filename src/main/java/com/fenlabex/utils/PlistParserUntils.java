package com.fenlabex.utils;

import android.content.Context;
import android.util.Log;

import com.fenlabex.baseinfo.EmoticonBean;
import com.fenlabex.constant.Constant;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListString;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the built-in sticker groups. Group "g" is the asset folder "g/" with its gifs and the plist
 * "g/g.plist", an array of the stickers' names (each sticker is "g/name.gif").
 */
public class PlistParserUntils {

	/**
	 * The group's stickers in plist order; empty when the group's plist is missing or unreadable.
	 */
	public static ArrayList<EmoticonBean> getStickerList(Context ctx, String groupName) {
		ArrayList<EmoticonBean> list = new ArrayList<EmoticonBean>();
		try {
			InputStream in = ctx.getAssets().open(groupName + "/" + groupName + ".plist");
			PListXMLHandler handler = new PListXMLHandler();
			try {
				SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
			} finally {
				in.close();
			}
			PListObject root = handler.getPlist().getRootElement();
			if (root instanceof Array) {
				Array names = (Array) root;
				for (int i = 0; i < names.size(); i++) {
					if (names.get(i) instanceof PListString) {
						EmoticonBean bean = new EmoticonBean();
						bean.setName(((PListString) names.get(i)).getValue());
						bean.setType(Constant.EmocType.StickerDefault.name());
						bean.setGroupName(groupName);
						list.add(bean);
					}
				}
			}
		} catch (Exception e) {
			Log.w("PlistParserUntils", "no stickers in group " + groupName + ": " + e);
		}
		return list;
	}
}
