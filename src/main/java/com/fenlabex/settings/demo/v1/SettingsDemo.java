/*
 * Builds a demo settings screen from one ListView whose rows come in a fixed order. The activity
 * first numbers every row and divider, then finds the list, attaches a click listener and creates
 * the adapter, and only then binds the adapter to the list. The inner adapter maps each position
 * to a ListItemType ordinal through the stored indexes, inflates the matching layout through
 * SettingsViewUtility and fills it with fixed demo text and images. The two switch rows share
 * state through the "settings_config" SharedPreferences: clicks flip a boolean there and ask the
 * adapter to redraw, and getView reads the same keys to choose the on or off image.
 */
package com.fenlabex.settings.demo.v1;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlabex.settings.util.SettingsViewUtility;
import com.fenlabex.settings.util.SettingsViewUtility.ListItemType;
import com.fenlabex.view.ApplicationLoader;
import com.fenlabex.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 演示页面，综合了ListView在各种情况下的适配
 */
public class SettingsDemo extends ActionBarActivity {

	public static final String TAG = "SettingsDemo";

	/**
	 * Total number of rows, dividers included, set by initListItemIndex and returned by getCount;
	 * with the current row order it is 27.
	 */
	private int mRowCount;
	
	/**
	 * Positions that use the title divider layout; it is a list so several positions could share
	 * this type, but only position 3 is added now.
	 */
	private List<Integer> mListItemTitleDividerIndexs = new ArrayList<Integer>();
	/**
	 * Positions 5, 7, 9 and so on up to 21 in the current order: one simple divider after each of
	 * the nine rows from Key to KeyAvatar.
	 */
	private List<Integer> mListItemSimpleDividerIndexs = new ArrayList<Integer>();
	
	/**
	 * Each index field holds the list position of one row; all are assigned in initListItemIndex
	 * and compared against by getItemViewType, getView, isEnabled and the click listener, so they
	 * must be set before the adapter is attached.
	 */
	private int mListItemTitleIndex;
	private int mListItemVersionIndex;
	private int mListItemUserProfileIndex;
	private int mListItemKeyValueIndex;
	private int mListItemKeyDescriptionIndex;
	private int mListItemKeyValueDescriptionIndex;
	private int mListItemKeySwitchIndex;
	private int mListItemKeySwitchDescriptionIndex;
	private int mListItemKeyIconvalueIndex;
	private int mListItemIconKeyValueIndex;
	private int mListItemIconKeyIconvalueIndex;
	private int mListItemKeyIndex;
	private int mListItemKeyAvatarIndex;
	
	private int mListItemGreenbuttonIndex;
	private int mListItemGraybuttonIndex;
	private int mListItemRedbuttonIndex;
	private int mListItemCopyRightIndex;
	
	ListView mLvSettings;
	/**
	 * Read by the click listener at click time, not when the listener is built, so creating it
	 * after the listener in onCreate still works.
	 */
	BaseAdapter mSettingsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order of the init calls below matters: indexes and mRowCount must exist before the
		// adapter reports its count, and the list must be found before listeners are attached to
		// it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_listview_layout);
		
		//初始化ActionBar
		initActionBar();
		//初始化ListItemIndex
		initListItemIndex();
		//初始化控件
		initViews();
		//初始化控件的各种监听器
		initViewsOnXXXListeners();
		//初始化数据
		initDatas();
		
		//为控件设定适配器数据等
		if (mLvSettings != null && mSettingsAdapter != null) {
			// Binding happens last, so the first layout pass already sees the final row count and
			// indexes.
			mLvSettings.setAdapter(mSettingsAdapter);
		}
	}

	/**
	 * 初始化ActionBar
	 */
	private void initActionBar() {
		// getSupportActionBar can return null when the theme has no action bar; the catch then
		// prints the stack trace and the screen still opens, only without the title and logo.
		try {
			ActionBar actionBar = SettingsDemo.this.getSupportActionBar();
			actionBar.setTitle("SettingDemon");//设置标题
			actionBar.setLogo(R.drawable.setting_ico_set);//设置Logo
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化ListItemIndex
	 */
	private void initListItemIndex() {
		// Positions are handed out by post-incrementing one counter, so the order of these
		// statements is the order of rows on screen; adding, removing or moving a line shifts
		// every later index and the final count together. Example: Version gets 0, UserProfile 1,
		// Title 2, the title divider 3 and Key 4.
		int rowCount = 0;
		
		// Clearing first keeps the divider lists free of repeated positions if this method runs
		// again.
		this.mListItemTitleDividerIndexs.clear();
		this.mListItemSimpleDividerIndexs.clear();
		
		this.mListItemVersionIndex = rowCount++;
		this.mListItemUserProfileIndex = rowCount++;
		this.mListItemTitleIndex = rowCount++;
		this.mListItemTitleDividerIndexs.add(rowCount++);
		this.mListItemKeyIndex = rowCount++;
		this.mListItemSimpleDividerIndexs.add(rowCount++);
		this.mListItemKeyValueIndex = rowCount++;
		this.mListItemSimpleDividerIndexs.add(rowCount++);
		this.mListItemKeyDescriptionIndex = rowCount++;
		this.mListItemSimpleDividerIndexs.add(rowCount++);
		this.mListItemKeyValueDescriptionIndex = rowCount++;
		this.mListItemSimpleDividerIndexs.add(rowCount++);
		this.mListItemKeySwitchIndex = rowCount++;
		this.mListItemSimpleDividerIndexs.add(rowCount++);
		this.mListItemKeySwitchDescriptionIndex = rowCount++;
		this.mListItemSimpleDividerIndexs.add(rowCount++);
		this.mListItemKeyIconvalueIndex = rowCount++;
		this.mListItemSimpleDividerIndexs.add(rowCount++);
		this.mListItemIconKeyIconvalueIndex = rowCount++;
		this.mListItemSimpleDividerIndexs.add(rowCount++);
		this.mListItemKeyAvatarIndex = rowCount++;
		this.mListItemSimpleDividerIndexs.add(rowCount++);
		this.mListItemIconKeyValueIndex = rowCount++;
		this.mListItemGreenbuttonIndex = rowCount++;
		this.mListItemGraybuttonIndex = rowCount++;
		this.mListItemRedbuttonIndex = rowCount++;
		this.mListItemCopyRightIndex = rowCount++;
		
		// rowCount is now one past the last position handed out, which is 27.
		this.mRowCount = rowCount;
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		this.mLvSettings = (ListView) findViewById(R.id.lv_settings);
	}

	/**
	 * 初始化控件的各种监听器
	 */
	private void initViewsOnXXXListeners() {
		// The listener is attached only when the layout supplies the list; without it no clicks
		// are handled.
		if(this.mLvSettings != null) {
			this.mLvSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The toast shows for every click that arrives; ListView sends clicks only for
					// rows whose isEnabled returns true.
					Toast.makeText(view.getContext(), "click item "+position, Toast.LENGTH_SHORT).show();
					// The stored value is read with a default of true, so a switch that was never
					// saved counts as on. Example: the first click on row 12 reads true, stores
					// false, and the redraw then shows switch_off.
					if (position == mListItemKeySwitchIndex) {
						SharedPreferences sp = ApplicationLoader.applicationContext.getSharedPreferences("settings_config",MODE_PRIVATE);
						boolean switchValue = sp.getBoolean("key_switch", true);
						SharedPreferences.Editor edit = sp.edit();
						edit.putBoolean("key_switch", !switchValue);
						// commit writes synchronously, so the getView calls set off by
						// notifyDataSetChanged read the new value.
						edit.commit();
						if(mLvSettings != null){
							mSettingsAdapter.notifyDataSetChanged();
						}
					}
					// The same toggle for the described switch at position 14, under its own key;
					// both checks run, but a position can match only one of them.
					if (position == mListItemKeySwitchDescriptionIndex){
						SharedPreferences sp = ApplicationLoader.applicationContext.getSharedPreferences("settings_config",MODE_PRIVATE);
						boolean switchDescriptionValue = sp.getBoolean("key_switch_description", true);
						SharedPreferences.Editor edit = sp.edit();
						edit.putBoolean("key_switch_description", !switchDescriptionValue);
						edit.commit();
						if(mLvSettings != null){
							mSettingsAdapter.notifyDataSetChanged();
						}
					}
				}
				
			});
		}
	}

	/**
	 * 初始化数据
	 */
	private void initDatas() {
		// The adapter holds no data of its own; it reads the outer index fields and mRowCount
		// whenever the list asks it.
		this.mSettingsAdapter = new SettingsAdapter();
	}
	
	/**
	 * Adapter with no backing collection: positions are matched against the outer index fields to
	 * pick a layout and its fixed content.
	 */
	private class SettingsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mRowCount;
		}

		@Override
		public Object getItem(int position) {
			// Items carry no data object; the position itself serves as item and id, because all
			// content is built in getView.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean isEnabled(int position) {
			boolean isEnable = ((position == mListItemKeyValueIndex) 
					|| (position == mListItemKeyValueDescriptionIndex) 
					|| position == mListItemKeySwitchIndex
					|| position == mListItemKeySwitchDescriptionIndex
					|| position == mListItemKeyIconvalueIndex
					|| position == mListItemIconKeyValueIndex
					|| position == mListItemIconKeyIconvalueIndex
					|| position == mListItemKeyAvatarIndex);
			Log.d(TAG, "position:"+position+", isEnable:"+isEnable);
			return isEnable ;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View returnView=null;
			// The type is computed first because it decides both which layout to inflate and which
			// branch fills it; ListView hands back only a convertView of the same type, so the id
			// lookups below match the layout.
			int viewType = getItemViewType(position);
			if(convertView == null){
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				// values()[viewType] turns the ordinal back into its enum constant, which relies
				// on getItemViewType returning a real ordinal rather than -1.
				returnView = SettingsViewUtility.inflateListItem(inflater, ListItemType.values()[viewType]);
			}
			else{
				returnView = convertView;
			}
			// Divider rows need no data; the inflated layout is shown as it is.
			if (viewType == ListItemType.TITLE_DIVIDER.ordinal() 
					|| viewType == ListItemType.SIMPLE_DIVIDER.ordinal()){
				
			}
			else if (viewType == ListItemType.VERSION.ordinal()){
				if (position == mListItemVersionIndex){
					TextView tv_version = (TextView)returnView.findViewById(R.id.tv_version);
					tv_version.setText("Version:1.4");
				}
			}
			else if (viewType == ListItemType.USER_PROFILE.ordinal()){
				// This branch always inflates its own layout through inflateUserProfileListItem,
				// replacing both the view inflated above and any recycled one.
				if (position == mListItemUserProfileIndex){
					LayoutInflater inflater = LayoutInflater.from(parent.getContext());
					returnView = SettingsViewUtility.inflateUserProfileListItem(inflater);
					ImageView ivAvatarImg = (ImageView)returnView.findViewById(R.id.iv_avatar);
					TextView tvAccountName = (TextView)returnView.findViewById(R.id.tv_account_name);
					TextView tvAccountnumberText = (TextView)returnView.findViewById(R.id.tv_account_number_text);
					ivAvatarImg.setImageResource(R.drawable.ic_action_add_group_dark);
					tvAccountName.setText("User");
					tvAccountnumberText.setText("Num:1234567890");
				}
			}
			else if (viewType == ListItemType.TITLE.ordinal()){
				if (position == mListItemTitleIndex){
					TextView tv_title = (TextView)returnView.findViewById(R.id.tv_title);
					tv_title.setText("TITLE");
				}
			}
			else if (viewType == ListItemType.KEY_ICONVALUE.ordinal()){
				if (position == mListItemKeyIconvalueIndex){
					TextView tv_key = (TextView)returnView.findViewById(R.id.tv_key);
					ImageView iv_iconvalue = (ImageView)returnView.findViewById(R.id.iv_iconvalue);
					tv_key.setText("Key");
					iv_iconvalue.setImageResource(R.drawable.ico_new_tip);
				}
			}
			else if (viewType == ListItemType.ICON_KEY_VALUE.ordinal()){
				if (position == mListItemIconKeyValueIndex){
					ImageView iv_icon = (ImageView)returnView.findViewById(R.id.iv_icon);
					TextView tv_key = (TextView)returnView.findViewById(R.id.tv_key);
					TextView tv_value = (TextView)returnView.findViewById(R.id.tv_value);
					iv_icon.setImageResource(R.drawable.setting_ico_chatpop);
					tv_key.setText("Key");
					tv_value.setText("Value");
				}
			}
			else if (viewType == ListItemType.ICON_KEY_ICONVALUE.ordinal()){
				if (position == mListItemIconKeyIconvalueIndex){
					ImageView iv_icon = (ImageView)returnView.findViewById(R.id.iv_icon);
					TextView tv_key = (TextView)returnView.findViewById(R.id.tv_key);
					ImageView iv_iconvalue = (ImageView)returnView.findViewById(R.id.iv_iconvalue);
					iv_icon.setImageResource(R.drawable.setting_ico_chatpop);
					tv_key.setText("Key");
					iv_iconvalue.setImageResource(R.drawable.ico_new_tip);
				}
			}
			else if (viewType == ListItemType.KEY.ordinal()){
				if (position == mListItemKeyIndex){
					TextView tv_key = (TextView)returnView.findViewById(R.id.tv_key);
					tv_key.setText("Key");
				}
			}
			else if (viewType == ListItemType.KEY_VALUE.ordinal()){
				if (position == mListItemKeyValueIndex){
					TextView tv_key = (TextView)returnView.findViewById(R.id.tv_key);
					TextView tv_value = (TextView)returnView.findViewById(R.id.tv_value);
					tv_key.setText("Key");
					tv_value.setText("Value");
				}
			}

			else if (viewType == ListItemType.KEY_DESCRIPTION.ordinal()){
				if (position == mListItemKeyDescriptionIndex){
					TextView tv_key = (TextView)returnView.findViewById(R.id.tv_key);
					TextView tv_description = (TextView)returnView.findViewById(R.id.tv_description);
					tv_key.setText("Key");
					tv_description.setText("Description");
				}
			}
			else if (viewType == ListItemType.KEY_VALUE_DESCRIPTION.ordinal()){
				if (position == mListItemKeyValueDescriptionIndex){
					TextView tv_key = (TextView)returnView.findViewById(R.id.tv_key);
					TextView tv_description = (TextView)returnView.findViewById(R.id.tv_description);
					TextView tv_value = (TextView)returnView.findViewById(R.id.tv_value);
					tv_key.setText("Key");
					tv_value.setText("Value");
					tv_description.setText("Description");
				}
			}
			else if (viewType == ListItemType.KEY_AVATAR.ordinal()){
				if (position == mListItemKeyAvatarIndex){
					LayoutInflater inflater = LayoutInflater.from(parent.getContext());
					// Like the user profile row, this row inflates a fresh layout through
					// inflateKeyAvatarListItem on every call, whatever view was passed in.
					returnView = SettingsViewUtility.inflateKeyAvatarListItem(inflater);
					TextView tv_key = (TextView)returnView.findViewById(R.id.tv_key);
					ImageView iv_avatar = (ImageView)returnView.findViewById(R.id.iv_avatar);
					tv_key.setText("Key");
					iv_avatar.setImageResource(R.drawable.ic_action_add_group_dark);
				}
			}
			else if (viewType == ListItemType.KEY_SWITCH.ordinal()){
				if (position == mListItemKeySwitchIndex){
					TextView tv_key = (TextView)returnView.findViewById(R.id.tv_key);
					ImageView switch_value = (ImageView)returnView.findViewById(R.id.switch_value);
					tv_key.setText("Key");
					// The image follows the same key that the click listener flips, with the same
					// default of true, so the two stay in step.
					SharedPreferences sp = ApplicationLoader.applicationContext.getSharedPreferences("settings_config",MODE_PRIVATE);
					boolean switchValue = sp.getBoolean("key_switch", true);
					switch_value.setBackgroundResource((switchValue == true) ? R.drawable.switch_on : R.drawable.switch_off);
				}
			}
			else if (viewType == ListItemType.KEY_SWITCH_DESCRIPTION.ordinal()){
				if (position == mListItemKeySwitchDescriptionIndex){
					TextView tv_key = (TextView)returnView.findViewById(R.id.tv_key);
					ImageView switch_value = (ImageView)returnView.findViewById(R.id.switch_value);
					TextView tv_description = (TextView)returnView.findViewById(R.id.tv_description);
					tv_key.setText("Key");
					SharedPreferences sp = ApplicationLoader.applicationContext.getSharedPreferences("settings_config",MODE_PRIVATE);
					boolean switchDescriptionValue = sp.getBoolean("key_switch_description", true);
					// Reads the described switch's own key, again defaulting to on, after the
					// click listener has stored its flipped value.
					switch_value.setBackgroundResource((switchDescriptionValue == true) ? R.drawable.switch_on : R.drawable.switch_off);
					tv_description.setText("Description");
				}
			}
			else if (viewType == ListItemType.GREENBUTTON.ordinal()){
				if (position == mListItemGreenbuttonIndex){
					TextView tb_key = (TextView)returnView.findViewById(R.id.tb_key);
					tb_key.setText("Green Button");
				}
			}
			else if (viewType == ListItemType.GRAYBUTTON.ordinal()){
				if (position == mListItemGraybuttonIndex){
					TextView tb_key = (TextView)returnView.findViewById(R.id.tb_key);
					tb_key.setText("Gray Button");
				}
			}
			else if (viewType == ListItemType.REDBUTTON.ordinal()){
				if (position == mListItemRedbuttonIndex){
					TextView tb_key = (TextView)returnView.findViewById(R.id.tb_key);
					tb_key.setText("Red Button");
				}
			}
			else if (viewType == ListItemType.COPYRIGHT.ordinal()){
				
			}
			
			// Each call returns a view: the newly inflated or recycled one, or the replacement
			// built in the user profile and avatar branches.
			return returnView;
		}

		@Override
		public int getViewTypeCount() {
			// One view type per enum constant, so every ordinal getItemViewType returns lies in
			// the range ListView expects.
			return SettingsViewUtility.ListItemType.values().length;
		}

		@Override
		public int getItemViewType(int position) {
			// -1 is the fallback; with the current indexes every position from 0 to mRowCount - 1
			// matches one branch, so -1 is not returned for a counted position.
			int itemViewType = -1;
			// The divider lists are checked before the single-row indexes, so a position that
			// appeared in both would be drawn as a divider.
			if(mListItemTitleDividerIndexs.contains(position)){
				itemViewType = ListItemType.TITLE_DIVIDER.ordinal();
			}
			else if(mListItemSimpleDividerIndexs.contains(position)){
				itemViewType = ListItemType.SIMPLE_DIVIDER.ordinal();
			}
			else if (position == mListItemVersionIndex){
				itemViewType = ListItemType.VERSION.ordinal();
			}
			else if (position == mListItemUserProfileIndex){
				itemViewType = ListItemType.USER_PROFILE.ordinal();
			}
			else if (position == mListItemKeyIconvalueIndex){
				itemViewType = ListItemType.KEY_ICONVALUE.ordinal();
			}
			else if (position == mListItemIconKeyValueIndex){
				itemViewType = ListItemType.ICON_KEY_VALUE.ordinal();
			}
			else if (position == mListItemIconKeyIconvalueIndex){
				itemViewType = ListItemType.ICON_KEY_ICONVALUE.ordinal();
			}
			else if (position == mListItemTitleIndex){
				itemViewType = ListItemType.TITLE.ordinal();
			}
			else if (position == mListItemKeyIndex){
				itemViewType = ListItemType.KEY.ordinal();
			}
			else if (position == mListItemKeyValueIndex){
				itemViewType = ListItemType.KEY_VALUE.ordinal();
			}
			else if (position == mListItemKeyDescriptionIndex){
				itemViewType = ListItemType.KEY_DESCRIPTION.ordinal();
			}
			else if (position == mListItemKeyValueIndex){
				itemViewType = ListItemType.KEY_VALUE.ordinal();
			}
			else if (position == mListItemKeyValueDescriptionIndex){
				itemViewType = ListItemType.KEY_VALUE_DESCRIPTION.ordinal();
			}
			else if (position == mListItemKeySwitchIndex){
				itemViewType = ListItemType.KEY_SWITCH.ordinal();
			}
			else if (position == mListItemKeySwitchDescriptionIndex){
				itemViewType = ListItemType.KEY_SWITCH_DESCRIPTION.ordinal();
			}
			else if (position == mListItemKeyAvatarIndex){
				itemViewType = ListItemType.KEY_AVATAR.ordinal();
			}
			else if (position == mListItemGreenbuttonIndex){
				itemViewType = ListItemType.GREENBUTTON.ordinal();
			}
			else if (position == mListItemGraybuttonIndex){
				itemViewType = ListItemType.GRAYBUTTON.ordinal();
			}
			else if (position == mListItemRedbuttonIndex){
				itemViewType = ListItemType.REDBUTTON.ordinal();
			}
			else if (position == mListItemCopyRightIndex){
				itemViewType = ListItemType.COPYRIGHT.ordinal();
			}
			return itemViewType;
		}
		
	}

}
