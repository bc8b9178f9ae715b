/*
 * Maps each kind of settings list row to its own XML layout and inflates it. Callers pass a
 * LayoutInflater and a ListItemType to inflateListItem, which uses a switch to pick one helper per
 * kind; the helpers are public, so they can also be called directly. Every helper inflates with a
 * null parent. The row therefore comes back unattached, and the layout's root layout_ attributes
 * are dropped until a parent such as a list adapter adds it. No state is kept between calls.
 */
package com.fenlabex.settings.util;

import android.view.LayoutInflater;
import android.view.View;

import com.fenlabex.view.R;

public class SettingsViewUtility {

	/**
	 * 列表子项可获取的类型
	 * 
	 */
	public enum ListItemType {

		/**
		 * Every constant here has its own case in inflateListItem. A new constant added without a
		 * matching case makes that method return null for it.
		 */
		TITLE_DIVIDER,

		SIMPLE_DIVIDER,

		TITLE,

		KEY,

		KEY_VALUE,
		
		KEY_VALUE_FOR_ABOUT,

		KEY_DESCRIPTION,

		KEY_VALUE_DESCRIPTION,

		KEY_SWITCH,

		KEY_SWITCH_DESCRIPTION,

		KEY_AVATAR,

		KEY_ICONVALUE,

		ICON_KEY_VALUE,

		ICON_KEY_ICONVALUE,

		VERSION,

		USER_PROFILE,

		GREENBUTTON,

		GRAYBUTTON,

		REDBUTTON,
		
		COPYRIGHT

	}

	/**
	 * Returns a new, unattached row for the given type by calling the matching helper. All twenty
	 * constants have a case, so the result is never null for a non-null type. A null type makes
	 * the enum switch throw NullPointerException before anything is inflated.
	 */
	public static final View inflateListItem(LayoutInflater inflater,
			ListItemType type) {
		// Stays null only when no case matches, which can happen only for a constant added to the
		// enum without a branch below.
		View view = null;
		switch (type) {
		case SIMPLE_DIVIDER:
			view = inflateSimpleDividerListItem(inflater);
			break;
		case TITLE_DIVIDER:
			view = inflateTitleDividerListItem(inflater);
			break;
		case TITLE:
			view = inflateTitleListItem(inflater);
			break;
		case KEY:
			view = inflateKeyListItem(inflater);
			break;
		case KEY_VALUE:
			view = inflateKeyValueListItem(inflater);
			break;
		case KEY_VALUE_FOR_ABOUT:
			view = inflateKeyValueForAboutListItem(inflater);
			break;
		case KEY_DESCRIPTION:
			view = inflateKeyDescriptionListItem(inflater);
			break;
		case KEY_VALUE_DESCRIPTION:
			view = inflateKeyValueDescriptionListItem(inflater);
			break;
		case KEY_SWITCH:
			view = inflateKeySwitchListItem(inflater);
			break;
		case KEY_SWITCH_DESCRIPTION:
			view = inflateKeySwitchDescriptionListItem(inflater);
			break;
		case KEY_AVATAR:
			view = inflateKeyAvatarListItem(inflater);
			break;
		case KEY_ICONVALUE:
			view = inflateKeyIconvalueListItem(inflater);
			break;
		case ICON_KEY_VALUE:
			view = inflateIconKeyValueListItem(inflater);
			break;
		case ICON_KEY_ICONVALUE:
			view = inflateIconKeyIconvalueListItem(inflater);
			break;
		case VERSION:
			view = inflateVersionListItem(inflater);
			break;
		case USER_PROFILE:
			view = inflateUserProfileListItem(inflater);
			break;
		case GREENBUTTON:
			view = inflateGreenbuttonListItem(inflater);
			break;
		case GRAYBUTTON:
			view = inflateGraybuttonListItem(inflater);
			break;
		case REDBUTTON:
			view = inflateRedbuttonListItem(inflater);
			break;
		case COPYRIGHT:
			view = inflateCopyrightListItem(inflater);
			break;
		}
		return view;
	}

	/**
	 * Like every helper here, this inflates a fresh view on each call. Passing null as the root
	 * returns the layout's own root view, unattached, so the caller must add it to a parent.
	 */
	public static final View inflateTitleDividerListItem(LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_listitem_title_divider, null);
	}

	public static final View inflateSimpleDividerListItem(
			LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_listitem_simple_divider, null);
	}

	public static final View inflateTitleListItem(LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_listitem_title, null);
	}

	public static final View inflateKeyListItem(LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_listitem_key, null);
	}

	public static final View inflateKeyValueListItem(LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_listitem_key_value, null);
	}
	
	public static final View inflateKeyValueForAboutListItem(LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_listitem_key_value_for_about, null);
	}

	public static final View inflateKeyDescriptionListItem(
			LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_listitem_key_description,
				null);
	}

	public static final View inflateKeyValueDescriptionListItem(
			LayoutInflater inflater) {
		return inflater.inflate(
				R.layout.settings_listitem_key_value_description, null);
	}

	public static final View inflateKeySwitchListItem(LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_listitem_key_switch, null);
	}

	public static final View inflateKeySwitchDescriptionListItem(
			LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_listitem_key_switch_description, null);
	}

	public static final View inflateKeyAvatarListItem(LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_listitem_key_avatar, null);
	}

	public static final View inflateKeyIconvalueListItem(
			LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_listitem_key_iconvalue, null);
	}

	public static final View inflateIconKeyValueListItem(LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_listitem_icon_key_value, null);
	}

	public static final View inflateIconKeyIconvalueListItem(
			LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_listitem_icon_key_iconvalue,
				null);
	}

	public static final View inflateVersionListItem(LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_listitem_version, null);
	}

	public static final View inflateUserProfileListItem(LayoutInflater inflater) {
		// The resource name has no underscore between user and profile, unlike the enum constant
		// USER_PROFILE, so search for settings_listitem_userprofile when editing it.
		return inflater.inflate(R.layout.settings_listitem_userprofile, null);
	}

	/**
	 * The green, gray and red button rows differ here only in the layout resource they inflate.
	 */
	public static final View inflateGreenbuttonListItem(LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_listitem_greenbutton, null);
	}

	public static final View inflateGraybuttonListItem(LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_listitem_graybutton, null);
	}

	public static final View inflateRedbuttonListItem(LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_listitem_redbutton, null);
	}

	public static final View inflateCopyrightListItem(LayoutInflater inflater) {
		return inflater.inflate(R.layout.settings_listitem_copyright, null);
	}

}
