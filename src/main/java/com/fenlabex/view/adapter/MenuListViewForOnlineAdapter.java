/*
 * Builds the rows of an online menu dialog from an optional title, the caller's entries and two
 * optional closing entries. The constructor fills list with row texts and valueArr with a code per
 * position: 1 for the title, 2 for cancelImage, 3 for cancel, and 0 for each entry. getView reads
 * both at the same position and rebuilds a row view when the recycled view was made for a
 * different code.
 */
package com.fenlabex.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlabex.view.MenuDialogItemDataTag;
import com.fenlabex.view.R;

import java.util.ArrayList;

public class MenuListViewForOnlineAdapter extends BaseAdapter {

	private ArrayList<String> list = new ArrayList<String>();
	private Context ctx;
	/**
	 * Row codes parallel to list; the three extra slots cover the title and the two closing rows.
	 */
	private int[] valueArr;
	private boolean hasFirst = false;

	public MenuListViewForOnlineAdapter(Context context, String title,
			String[] target, String cancelImage, String cancel) {
		if (target != null) {
			list = new ArrayList<String>();
			for (int i = 0; i < target.length; i++) {
				list.add(target[i]);
			}
			// Sized after only the target entries have been added, so it has room for the title
			// and the two closing rows.
			this.valueArr = new int[list.size()+3];
			this.ctx = context;
			if (title != null && !title.equals("")) {
				valueArr[0] = 1;
				hasFirst = true;
				list.add(0, title);
			}
			if (cancelImage != null && !cancelImage.equals("")) {
				// The code is written at list.size() before the add, so it lands at the index the
				// text is about to take.
				valueArr[list.size()] = 2;
				list.add(cancelImage);
			}
			if (cancel != null && !cancel.equals("")) {
				valueArr[list.size()] = 3;
				list.add(cancel);
			}
		}
	}

	@Override
	public final int getCount() {
		return list.size();
	}

	@Override
	public final Object getItem(int item) {
		return list.get(item);
	}

	@Override
	public final long getItemId(int id) {
		return 0;
	}

	@Override
	public final boolean isEnabled(int position) {
		// Row 0 is reported as enabled when it is the title; otherwise BaseAdapter's default
		// applies.
		return position == 0 && hasFirst ? true : super.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		String thiz = (String) getItem(position);
		int value = valueArr[position];
		// Each code inflates the same layout, but a recycled view is still rebuilt when its holder
		// carries a different code.
		if (view == null
				|| ((MenuDialogItemDataTag) view.getTag()).value != value) {
			MenuDialogItemDataTag holder = new MenuDialogItemDataTag();
			switch (value) {
			case 0:
				view = View.inflate(ctx, R.layout.alert_dialog_menu_list_layout,
						null);
				break;
			case 1:
				view = View.inflate(ctx, R.layout.alert_dialog_menu_list_layout,
						null);
				break;
			case 2:
				view = View.inflate(ctx, R.layout.alert_dialog_menu_list_layout,
						null);
				break;
			case 3:
				view = View.inflate(ctx, R.layout.alert_dialog_menu_list_layout,
						null);
				break;
			default:
				break;
			}
			holder.view = (TextView) view.findViewById(R.id.popup_text);
			holder.value = value;
			holder.view.setText(thiz);
			view.setTag(holder);
		}
		((MenuDialogItemDataTag) view.getTag()).view.setText(thiz);
		return view;
	}

}
