/*
 * Builds a demo settings list in which each row's kind is fixed by its position.
 * initItemIndexsAndCount numbers every row and divider and reports the total.
 * getAdapterItemViewType maps a position back to a ListItemType ordinal, and initAdapterItemView
 * fills the row's views from that type and position. Clicks on the two switch rows flip a boolean
 * in the settings_config preferences and ask for the list to be redrawn, and the drawing code
 * reads the same keys back. The New Demo button asks the hosting SettingsDemo to show a fresh copy
 * of this fragment on top of the current one.
 */
package com.fenlabex.settings.demo.v2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlabex.settings.ui.BaseSettingsFragment;
import com.fenlabex.settings.util.SettingsViewUtility.ListItemType;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.ApplicationLoader;
import com.fenlabex.view.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsDemoFragment extends BaseSettingsFragment {

	public static final String TAG = "SettingsDemo";

	/**
	 * Row positions, all assigned in initItemIndexsAndCount and compared against the adapter
	 * position in the type, enabled and binding methods. If two fields held the same number, the
	 * earlier branch in each method would win for both.
	 */
	private int mListItemCopyRightIndex;
	private int mListItemKeyIndex;
	private int mListItemKeyValueIndex;
	private int mListItemKeyDescriptionIndex;
	private int mListItemKeyValueDescriptionIndex;
	private int mListItemKeySwitchIndex;
	private int mListItemKeySwitchDescriptionIndex;
	private int mListItemKeyIconvalueIndex;
	private int mListItemIconKeyIconvalueIndex;
	private int mListItemUserProfileIndex;
	private int mListItemTitleIndex;
	private int mListItemGreenbuttonIndex;
	private int mListItemGraybuttonIndex;
	private int mListItemRedbuttonIndex;
	private int mListItemKeyAvatarIndex;
	private int mListItemVersionIndex;
	private int mListItemIconKeyValueIndex;
	private int mListItemNewDemoIndex;

	/**
	 * Divider positions are kept as lists because several rows share one divider type.
	 * getAdapterItemViewType checks both lists before any single-row field.
	 */
	private List<Integer> mListItemTitleDividerIndexs = new ArrayList<Integer>();
	private List<Integer> mListItemSimpleDividerIndexs = new ArrayList<Integer>();

	@Override
	public void initItemIndexsAndCount() {
		// Cleared first so a repeated call does not keep old divider positions; the single-value
		// fields are simply overwritten.
		mListItemTitleDividerIndexs.clear();
		mListItemSimpleDividerIndexs.clear();

		int count = 0;

		mListItemVersionIndex = count;
		count++;

		mListItemUserProfileIndex = count;
		count++;

		mListItemTitleIndex = count;
		count++;

		mListItemTitleDividerIndexs.add(count);
		count++;

		mListItemKeyIndex = count;
		count++;
		mListItemSimpleDividerIndexs.add(count);
		count++;

		mListItemKeyValueIndex = count;
		count++;
		mListItemSimpleDividerIndexs.add(count);
		count++;
		mListItemKeyDescriptionIndex = count;
		count++;
		mListItemSimpleDividerIndexs.add(count);
		count++;
		mListItemKeyValueDescriptionIndex = count;
		count++;
		mListItemSimpleDividerIndexs.add(count);
		count++;
		mListItemKeySwitchIndex = count;
		count++;
		mListItemSimpleDividerIndexs.add(count);
		count++;
		mListItemKeySwitchDescriptionIndex = count;
		count++;
		mListItemSimpleDividerIndexs.add(count);
		count++;

		mListItemKeyIconvalueIndex = count;
		count++;
		mListItemSimpleDividerIndexs.add(count);
		count++;

		mListItemIconKeyIconvalueIndex = count;
		count++;
		mListItemSimpleDividerIndexs.add(count);
		count++;

		mListItemKeyAvatarIndex = count;
		count++;
		mListItemSimpleDividerIndexs.add(count);
		count++;

		// No dividers are added from here on, so the last six rows, 22 to 27, sit next to each
		// other.
		mListItemIconKeyValueIndex = count;
		count++;

		mListItemGreenbuttonIndex = count;
		count++;

		mListItemGraybuttonIndex = count;
		count++;

		mListItemRedbuttonIndex = count;
		count++;

		mListItemCopyRightIndex = count;
		count++;

		mListItemNewDemoIndex = count;
		count++;

		// Must equal the number of positions handed out above. A row added without its count++
		// would share a number with the next one and shift every later position.
		setListItemCount(count);
	}

	@Override
	public void initActivityActionBar() {
		// Uses the support action bar when the host is an ActionBarActivity, the platform action
		// bar from Honeycomb on, and only the window title before that.
		try {
			Activity activity = getActivity();
			if (activity instanceof ActionBarActivity) {
				ActionBar actionBar = ((ActionBarActivity) activity)
						.getSupportActionBar();
				actionBar.setTitle("SettingDemon");
				actionBar.setLogo(R.drawable.setting_ico_set);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					android.app.ActionBar actionBar = activity.getActionBar();
					actionBar.setTitle("SettingDemon");
					actionBar.setLogo(R.drawable.setting_ico_set);
				} else {
					activity.setTitle("SettingDemon");
				}
			}
		} catch (Exception e) {
			// Any exception while setting the title, for example from an absent action bar, is
			// printed and ignored so the list still shows.
			e.printStackTrace();
		}
	}

	@Override
	public void setOnItemClickListener() {
		OnItemClickListener onItemClickListener = new OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				// Every click that reaches this listener shows its position first, even on rows
				// that do nothing else.
				Toast.makeText(view.getContext(), "click item " + position,
						Toast.LENGTH_SHORT).show();

				// The row kind is looked up by position, so the toggles follow whatever
				// initItemIndexsAndCount assigned.
				int viewType = getAdapterItemViewType(position);
				if (viewType == ListItemType.KEY_SWITCH.ordinal()) {
					SharedPreferences sharedPreferences = ApplicationLoader.applicationContext
							.getSharedPreferences("settings_config", 0);
					// A key with nothing stored reads as true, so the first tap turns the switch
					// off. The opposite value is then written synchronously with commit.
					boolean isOn = sharedPreferences.getBoolean("key_switch",
							true);
					Editor editor = sharedPreferences.edit();
					editor.putBoolean("key_switch", !isOn);
					editor.commit();

					// Requested after the commit, so a redraw that reads the same key in
					// initAdapterItemView sees the new value.
					invalidateListItemViews();
				} else if (viewType == ListItemType.KEY_SWITCH_DESCRIPTION
						.ordinal()) {
					SharedPreferences sharedPreferences = ApplicationLoader.applicationContext
							.getSharedPreferences("settings_config", 0);
					// Same toggle as above on a separate key, so the two switches change
					// independently.
					boolean isOn = sharedPreferences.getBoolean(
							"key_switch_description", true);
					Editor editor = sharedPreferences.edit();
					editor.putBoolean("key_switch_description", !isOn);
					editor.commit();

					invalidateListItemViews();
				}

			}
		};

		setOnItemClickListener(onItemClickListener);
	}

	@Override
	public boolean isAdapterItemEnabled(int position) {
		boolean isEnable = false;

		if (position == mListItemKeyValueIndex
				|| position == mListItemKeyValueDescriptionIndex
				|| position == mListItemKeySwitchIndex
				|| position == mListItemKeySwitchDescriptionIndex
				|| position == mListItemKeyIconvalueIndex
				|| position == mListItemIconKeyValueIndex
				|| position == mListItemIconKeyIconvalueIndex
				|| position == mListItemKeyAvatarIndex) {
			isEnable = true;
		}

		Log.d(TAG, "position:" + position + ", isEnable:" + isEnable);

		return isEnable;
	}

	/**
	 * Fills a recycled row view. The branch is chosen by view type, and inside it the position
	 * picks which row's text and images to set.
	 */
	@Override
	public void initAdapterItemView(int position, View convertView) {
		int itemViewType = getAdapterItemViewType(position);
		if (itemViewType == ListItemType.TITLE_DIVIDER.ordinal()) {

		} else if (itemViewType == ListItemType.SIMPLE_DIVIDER.ordinal()) {

		} else if (itemViewType == ListItemType.VERSION.ordinal()) {
			if (position == mListItemVersionIndex) {
				TextView tvVersion = (TextView) convertView
						.findViewById(R.id.tv_version);

				String strVersion = "Version:1.4";
				tvVersion.setText(strVersion);

			}
		} else if (itemViewType == ListItemType.USER_PROFILE.ordinal()) {
			if (position == mListItemUserProfileIndex) {
				ImageView ivAvatar = (ImageView) convertView
						.findViewById(R.id.iv_avatar);
				TextView tvAccountName = (TextView) convertView
						.findViewById(R.id.tv_account_name);
				TextView tvAccountNumberText = (TextView) convertView
						.findViewById(R.id.tv_account_number_text);

				ivAvatar.setImageResource(R.drawable.ic_action_add_group_dark);

				tvAccountName.setText("User");
				tvAccountNumberText.setText("Num:1234567890");
			}
		} else if (itemViewType == ListItemType.TITLE.ordinal()) {
			if (position == mListItemTitleIndex) {
				TextView tvTitle = (TextView) convertView
						.findViewById(R.id.tv_title);

				tvTitle.setText("TITLE");
			}
		} else if (itemViewType == ListItemType.KEY_ICONVALUE.ordinal()) {
			if (position == mListItemKeyIconvalueIndex) {
				TextView tvKey = (TextView) convertView
						.findViewById(R.id.tv_key);
				ImageView ivIconvalue = (ImageView) convertView
						.findViewById(R.id.iv_iconvalue);

				tvKey.setText("Key");
				ivIconvalue.setImageResource(R.drawable.ico_new_tip);
			}
		} else if (itemViewType == ListItemType.ICON_KEY_VALUE.ordinal()) {
			if (position == mListItemIconKeyValueIndex) {
				ImageView ivIcon = (ImageView) convertView
						.findViewById(R.id.iv_icon);
				TextView tvKey = (TextView) convertView
						.findViewById(R.id.tv_key);
				TextView tvValue = (TextView) convertView
						.findViewById(R.id.tv_value);

				ivIcon.setImageResource(R.drawable.setting_ico_chatpop);
				tvKey.setText("Key");
				tvValue.setText("Value");
			}
		} else if (itemViewType == ListItemType.ICON_KEY_ICONVALUE.ordinal()) {
			if (position == mListItemIconKeyIconvalueIndex) {
				ImageView ivIcon = (ImageView) convertView
						.findViewById(R.id.iv_icon);
				TextView tvKey = (TextView) convertView
						.findViewById(R.id.tv_key);
				ImageView ivIconvalueIconvalue = (ImageView) convertView
						.findViewById(R.id.iv_iconvalue);

				ivIcon.setImageResource(R.drawable.setting_ico_chatpop);
				tvKey.setText("Key");
				ivIconvalueIconvalue.setImageResource(R.drawable.ico_new_tip);
			}
		} else if (itemViewType == ListItemType.KEY.ordinal()) {
			if (position == mListItemKeyIndex) {
				TextView tvKey = (TextView) convertView
						.findViewById(R.id.tv_key);
				tvKey.setText("Key");
			}
		} else if (itemViewType == ListItemType.KEY_VALUE.ordinal()) {
			if (position == mListItemKeyValueIndex) {
				TextView tvKey = (TextView) convertView
						.findViewById(R.id.tv_key);
				TextView tvValue = (TextView) convertView
						.findViewById(R.id.tv_value);
				tvKey.setText("Key");
				tvValue.setText("Value");
			}
		} else if (itemViewType == ListItemType.KEY_DESCRIPTION.ordinal()) {
			if (position == mListItemKeyDescriptionIndex) {
				TextView tvKey = (TextView) convertView
						.findViewById(R.id.tv_key);
				TextView tvDescription = (TextView) convertView
						.findViewById(R.id.tv_description);

				tvKey.setText("Key");
				tvDescription.setText("Description");
			}

		} else if (itemViewType == ListItemType.KEY_VALUE_DESCRIPTION.ordinal()) {
			if (position == mListItemKeyValueDescriptionIndex) {
				TextView tvKey = (TextView) convertView
						.findViewById(R.id.tv_key);
				TextView tvDescription = (TextView) convertView
						.findViewById(R.id.tv_description);
				TextView tvValue = (TextView) convertView
						.findViewById(R.id.tv_value);

				tvKey.setText("Key");
				tvValue.setText("Value");
				tvDescription.setText("Description");
			}
		} else if (itemViewType == ListItemType.KEY_SWITCH.ordinal()) {
			if (position == mListItemKeySwitchIndex) {
				TextView tvKey = (TextView) convertView
						.findViewById(R.id.tv_key);
				ImageView switchValue = (ImageView) convertView
						.findViewById(R.id.switch_value);

				tvKey.setText("Key");

				// Reads the key the click listener toggles, with the same default of true, so a
				// switch with nothing stored is drawn on.
				SharedPreferences sharedPreferences = ApplicationLoader.applicationContext
						.getSharedPreferences("settings_config", 0);
				boolean isOn = sharedPreferences.getBoolean("key_switch", true);
				if (isOn) {
					switchValue.setBackgroundResource(R.drawable.switch_on);
				} else {
					switchValue.setBackgroundResource(R.drawable.switch_off);
				}
			}
		} else if (itemViewType == ListItemType.KEY_SWITCH_DESCRIPTION
				.ordinal()) {
			if (position == mListItemKeySwitchDescriptionIndex) {
				TextView tvKey = (TextView) convertView
						.findViewById(R.id.tv_key);
				ImageView switchValue = (ImageView) convertView
						.findViewById(R.id.switch_value);

				TextView tvDescription = (TextView) convertView
						.findViewById(R.id.tv_description);
				tvKey.setText("Key");

				SharedPreferences sharedPreferences = ApplicationLoader.applicationContext
						.getSharedPreferences("settings_config", 0);
				boolean isOn = sharedPreferences.getBoolean(
						"key_switch_description", true);
				if (isOn) {
					switchValue.setBackgroundResource(R.drawable.switch_on);
				} else {
					switchValue.setBackgroundResource(R.drawable.switch_off);
				}

				tvDescription.setText("Description");
			}
		} else if (position == mListItemKeyAvatarIndex) {
			TextView tvKey = (TextView) convertView
					.findViewById(R.id.tv_key);
			ImageView ivAvatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);

			tvKey.setText("Key");
			ivAvatar.setImageResource(R.drawable.ic_action_add_group_dark);
		} else if (itemViewType == ListItemType.GREENBUTTON.ordinal()) {
			if (position == mListItemGreenbuttonIndex) {
				TextView tbKey = (TextView) convertView
						.findViewById(R.id.tb_key);
				tbKey.setText("Green Button");
				tbKey.setClickable(true);
			} else if (position == mListItemNewDemoIndex) {
				TextView tbKey = (TextView) convertView
						.findViewById(R.id.tb_key);
				tbKey.setText("New Demo");

				// Pressing New Demo asks the host to replace the list with a new instance of this
				// fragment. One is already shown, so the host puts it on the back stack and Back
				// returns here. The cast requires the host to be a SettingsDemo; any other host
				// throws ClassCastException.
				tbKey.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SettingsDemo settingsDemo = (SettingsDemo) getActivity();
						Fragment fragment = new SettingsDemoFragment();
						settingsDemo.replaceSettingsFragment(fragment);
					}
				});
			}

		} else if (itemViewType == ListItemType.GRAYBUTTON.ordinal()) {
			if (position == mListItemGraybuttonIndex) {
				TextView tbKey = (TextView) convertView
						.findViewById(R.id.tb_key);
				tbKey.setText("Gray Button");
				tbKey.setClickable(true);
			}
		} else if (itemViewType == ListItemType.REDBUTTON.ordinal()) {
			if (position == mListItemRedbuttonIndex) {
				TextView tbKey = (TextView) convertView
						.findViewById(R.id.tb_key);
				tbKey.setText("Red Button");
				tbKey.setClickable(true);
			}
		} else if (itemViewType == ListItemType.COPYRIGHT.ordinal()) {

		}
	}

	/**
	 * Both divider lists are checked first, so a divider position never reaches the single-row
	 * comparisons. A position that matches nothing, such as one at or past the count of 28, yields
	 * -1.
	 */
	@Override
	public int getAdapterItemViewType(int position) {
		int viewType = -1;

		if (mListItemTitleDividerIndexs.contains(position)) {
			viewType = ListItemType.TITLE_DIVIDER.ordinal();
		} else if (mListItemSimpleDividerIndexs.contains(position)) {
			viewType = ListItemType.SIMPLE_DIVIDER.ordinal();
		} else if (position == mListItemVersionIndex) {
			viewType = ListItemType.VERSION.ordinal();
		} else if (position == mListItemUserProfileIndex) {
			viewType = ListItemType.USER_PROFILE.ordinal();
		} else if (position == mListItemKeyIconvalueIndex) {
			viewType = ListItemType.KEY_ICONVALUE.ordinal();
		} else if (position == mListItemIconKeyValueIndex) {
			viewType = ListItemType.ICON_KEY_VALUE.ordinal();
		} else if (position == mListItemIconKeyIconvalueIndex) {
			viewType = ListItemType.ICON_KEY_ICONVALUE.ordinal();
		} else if (position == mListItemTitleIndex) {
			viewType = ListItemType.TITLE.ordinal();
		} else if (position == mListItemKeyIndex) {
			viewType = ListItemType.KEY.ordinal();
		} else if (position == mListItemKeyValueIndex) {
			viewType = ListItemType.KEY_VALUE.ordinal();
		} else if (position == mListItemKeyDescriptionIndex) {
			viewType = ListItemType.KEY_DESCRIPTION.ordinal();
		} else if (position == mListItemKeyValueIndex) {
			viewType = ListItemType.KEY_VALUE.ordinal();
		} else if (position == mListItemKeyValueDescriptionIndex) {
			viewType = ListItemType.KEY_VALUE_DESCRIPTION.ordinal();
		} else if (position == mListItemKeySwitchIndex) {
			viewType = ListItemType.KEY_SWITCH.ordinal();
		} else if (position == mListItemKeySwitchDescriptionIndex) {
			viewType = ListItemType.KEY_SWITCH_DESCRIPTION.ordinal();
		} else if (position == mListItemKeyAvatarIndex) {
			viewType = ListItemType.KEY_AVATAR.ordinal();
		} else if (position == mListItemGreenbuttonIndex) {
			viewType = ListItemType.GREENBUTTON.ordinal();
		} else if (position == mListItemGraybuttonIndex) {
			viewType = ListItemType.GRAYBUTTON.ordinal();
		} else if (position == mListItemRedbuttonIndex) {
			viewType = ListItemType.REDBUTTON.ordinal();
		} else if (position == mListItemCopyRightIndex) {
			viewType = ListItemType.COPYRIGHT.ordinal();
		} else if (position == mListItemNewDemoIndex) {
			// New Demo reuses the green button type and so shares that row layout;
			// initAdapterItemView tells the two rows apart by position.
			viewType = ListItemType.GREENBUTTON.ordinal();
		}

		return viewType;
	}

	/**
	 * Returns null rather than an array of actions. The redraws in this fragment are requested
	 * directly by the click listener.
	 */
	@Override
	public BroadcastId[] createInvalidateListItemReceiverActions() {

		return null;
	}

}
