package com.fenlabex.view.modules;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.utils.EmoticonManager;

import java.util.ArrayList;

/**
 * The "more" panel of the chat reply bar: one cell (icon over name) for each entry of
 * EmoticonManager's menu that this kind of chat offers, in the order ChatReplyBar reads them.
 */
public class ReplyBarAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Integer> mMenuList;

	public ReplyBarAdapter(Context context, ChatSessionInfo info) {
		mContext = context;
		mMenuList = EmoticonManager.getInstace().getMenuList(info);
		if (mMenuList == null) {
			mMenuList = new ArrayList<Integer>();
		}
	}

	@Override
	public int getCount() {
		return mMenuList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMenuList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		int nameId = mMenuList.get(position);
		cell.setGravity(Gravity.CENTER);
		cell.setText(nameId);
		cell.setCompoundDrawablesWithIntrinsicBounds(0, EmoticonManager.getInstace().getMenuPanelMap().get(nameId), 0, 0);
		return cell;
	}
}
