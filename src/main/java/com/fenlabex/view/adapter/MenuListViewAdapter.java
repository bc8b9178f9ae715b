/*
 * Builds the rows of a menu dialog list from an optional title, the caller's entries, an optional
 * extra highlighted entry and an optional cancel entry. Each constructor fills two parallel
 * structures: list holds the text shown at each position and menuAttr holds that position's row
 * kind, using the MENU_ITEM_ constants. getView reads both at the same index to pick a layout and
 * set the text. Slots of menuAttr that are never written stay 0, which is MENU_ITEM_NORMAL.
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

public class MenuListViewAdapter extends BaseAdapter {

	private ArrayList<String> list = new ArrayList<String>();
	private Context ctx;
	/**
	 * Row kind per list position; it is sized with spare slots so the title, extra and cancel rows
	 * fit beside the entries.
	 */
	private int[] menuAttr;
	/**
	 * True once a title row has been put at position 0; it shifts the entry indexes by one and
	 * makes isEnabled report row 0 as enabled.
	 */
	private boolean hasFirst = false;
	public static final int MENU_ITEM_NORMAL = 0;
	public static final int MENU_ITEM_TITLE = 1;
	public static final int MENU_ITEM_RED = 2;
	public static final int MENU_ITEM_CANCEL = 3;
	public static final int MENU_ITEM_REGISTER = 4;
	
	/**
	 * attrs must have at least target.length values. Example: title "T", target {"A","B"}, attrs
	 * {0,2}, cancel "C" gives list [T,A,B,C] and menuAttr [1,0,2,3].
	 */
	public MenuListViewAdapter(Context context,String title,
			String cancelString, String[] target,int[] attrs) {
		this.ctx = context;
		this.menuAttr = new int[target.length+2];
		list = new ArrayList<String>();
		if(title != null && !title.equals("")){
			menuAttr[0] = MENU_ITEM_TITLE;
			hasFirst = true;
			list.add(0,title);
		}
		for(int i=0; i<target.length; i++){
			list.add(target[i]);
			if(hasFirst){
				menuAttr[i+1] = attrs[i];
			}else{
				menuAttr[i] = attrs[i];
			}
		}
		if(cancelString != null && !cancelString.equals("")){
			// Writing at list.size() before the add gives the cancel kind the same index the
			// cancel text is about to take.
			menuAttr[list.size()] = MENU_ITEM_CANCEL;
			list.add(cancelString);
		}
	}

	/**
	 * Unlike the other constructors, nothing is set up when target is null. Example: no title,
	 * target {"A"}, levelString "L", flag 2, cancel "C" gives list [L,A,C] and menuAttr [2,0,3].
	 */
	public MenuListViewAdapter(Context context,String title, String[] target,
			String levelString, int flag, String cancelString) {
		if(target != null){
			this.menuAttr = new int[target.length+3];
			this.ctx = context;
			list = new ArrayList<String>();
			for(int i=0; i<target.length; i++){
				list.add(target[i]);
			}
			if(title != null && !title.equals("")){
				menuAttr[0] = MENU_ITEM_TITLE;
				hasFirst = true;
				list.add(0,title);
			}
			if(target.length > 0){
				String register = context.getString(R.string.sign_up);
				// The first target's row is marked as a register row when its text equals the
				// sign_up string.
				if(target[0].equals(register)){
					menuAttr[hasFirst ? 1 : 0] = MENU_ITEM_REGISTER;
				}
			}
			if(levelString != null && !levelString.equals("")){
				// The extra row goes first, or just after the title when a title occupies position
				// 0.
				if(menuAttr[0] != MENU_ITEM_TITLE){
					menuAttr[0] = flag;
					list.add(0,levelString);
				}else{
					menuAttr[1] = flag;
					list.add(1,levelString);
				}
			}
			if(cancelString != null && !cancelString.equals("")){
				menuAttr[list.size()] = MENU_ITEM_CANCEL;
				list.add(cancelString);
			}
		}
	}
	
	/**
	 * Same as the flag constructor, but the extra row is always MENU_ITEM_RED, and atBegin chooses
	 * between the top (after any title) and the end just before cancel.
	 */
	public MenuListViewAdapter(Context context,String title, String[] target,
			String levelString, boolean atBegin, String cancelString) {
		if(target != null){
			this.menuAttr = new int[target.length+3];
			this.ctx = context;
			list = new ArrayList<String>();
			for(int i=0; i<target.length; i++){
				list.add(target[i]);
			}
			if(title != null && !title.equals("")){
				menuAttr[0] = MENU_ITEM_TITLE;
				hasFirst = true;
				list.add(0,title);
			}
			if(target.length > 0){
				String register = context.getString(R.string.sign_up);
				if(target[0].equals(register)){
					menuAttr[hasFirst ? 1 : 0] = MENU_ITEM_REGISTER;
				}
			}
			if(levelString != null && !levelString.equals("")){
				if(atBegin){
					if(menuAttr[0] != MENU_ITEM_TITLE){
						menuAttr[0] = MENU_ITEM_RED;
						list.add(0,levelString);
					}else{
						menuAttr[1] = MENU_ITEM_RED;
						list.add(1,levelString);
					}
				}else{
					menuAttr[list.size()] = MENU_ITEM_RED;
					list.add(levelString);
				}
			}
			if(cancelString != null && !cancelString.equals("")){
				menuAttr[list.size()] = MENU_ITEM_CANCEL;
				list.add(cancelString);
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
		// BaseAdapter's default isEnabled returns true, so with or without a title every row ends
		// up reported as enabled.
		return position == 0 && hasFirst ? true : super.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		String text = (String) getItem(position);
		int flag = menuAttr[position];
		// A recycled view is kept only when its holder was made for the same row kind. Otherwise a
		// new view is inflated, so a title layout is never reused for an ordinary entry.
		if (view == null
				|| ((MenuDialogItemDataTag) view.getTag()).value != flag) {
			MenuDialogItemDataTag holder = new MenuDialogItemDataTag();
			switch (flag) {
			case MENU_ITEM_NORMAL:
				view = View.inflate(ctx, R.layout.alert_dialog_menu_list_layout,
						null);
				break;
			case MENU_ITEM_TITLE:
				view = View.inflate(ctx, R.layout.alert_dialog_title_layout,
						null);
				view.setClickable(false);
				break;
			case MENU_ITEM_RED:
				view = View.inflate(ctx, R.layout.alert_dialog_menu_list_layout,
						null);
				break;
			case MENU_ITEM_CANCEL:
				view = View.inflate(ctx, R.layout.alert_dialog_menu_list_layout,
						null);
				break;
			case MENU_ITEM_REGISTER:
				view = View.inflate(ctx, R.layout.alert_dialog_menu_list_layout,
						null);
				break;
			default:
				break;
			}
			// Every layout used here must contain a popup_text TextView, or holder.view is null
			// and the setText below fails.
			holder.view = (TextView) view.findViewById(R.id.popup_text);
			holder.value = flag;
			holder.view.setText(text);
			view.setTag(holder);
		}
		((MenuDialogItemDataTag) view.getTag()).view.setText(text);
		return view;
	}

}
