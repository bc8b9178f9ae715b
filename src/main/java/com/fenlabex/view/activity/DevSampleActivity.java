/*
 * Developer sample screen with buttons that open demo activities and an action bar that shows off
 * search and popup menus. Two popups are built lazily on first use and then reused from fields.
 * Expanding the search view hides the buttons menu group, and collapsing it shows the group again.
 */
package com.fenlabex.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenlabex.settings.demo.DialogDemo;
import com.fenlabex.settings.demo.SettingsDemo;
import com.fenlabex.ui.DigiPopupWindow;
import com.fenlabex.view.R;
import com.fenlabex.view.view.DigiSearchView;

public class DevSampleActivity extends DigiBaseActivity {
	@Override
	protected int getContentViewLayout() {
		return R.layout.dev_sample;
	}

	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		initSettingsDemo();

	}

	/**
	 * Each of the three views only starts its own demo activity; the label text is set in code,
	 * not in the layout.
	 */
	private void initSettingsDemo() {
		TextView tvSettingsDemo = (TextView) findViewById(R.id.tv_settings_demo);
		tvSettingsDemo.setText("Settings and Demo");
		tvSettingsDemo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DevSampleActivity.this.startActivity(new Intent(v.getContext(),
						SettingsDemo.class));
			}
		});

		Button tvDialog = (Button) findViewById(R.id.dialog_btn);
		tvDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DevSampleActivity.this.startActivity(new Intent(v.getContext(),
						DialogDemo.class));
			}
		});

		final Button stringSymbolBtn = (Button) findViewById(R.id.string_symbol_btn);
		stringSymbolBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DevSampleActivity.this.startActivity(new Intent(v.getContext(),
						StringDisplayActivity.class));
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.dev_sample_menu, menu);
		SupportMenuItem searchItem = (SupportMenuItem) menu
				.findItem(R.id.menu_item_search);
		DigiSearchView actionView = (DigiSearchView) searchItem.getActionView();
		// The action view is expected to be a DigiSearchView, and the cast fails if the menu
		// layout provides another type.
		searchItem
				.setSupportOnActionExpandListener(new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(
							final MenuItem menuItem) {
						// While search is open the logo icon is shown and the buttons group is
						// hidden; collapsing restores only the group.
						getSupportActionBar().setIcon(
								R.drawable.ic_action_logo);
						menu.setGroupVisible(R.id.buttons, false);
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem menuItem) {
						menu.setGroupVisible(R.id.buttons, true);
						return true;
					}
				});

		return true;
	}

	/**
	 * These stay null until their menu item is first tapped, then keep the same popup for later
	 * taps.
	 */
	DigiPopupWindow mManualPopupWindow;
	DigiPopupWindow mOverflowPopupWindow;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandle = false;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.menu_item_add:
			// The popup is anchored to the root view, not to the tapped menu item.
			View itemView = getRootView();
			createManualPopupWindow();
			// The offset of the root view's width and minus its height moves the popup right and
			// up from the root view's bottom-left corner.
			mManualPopupWindow.showAsDropDown(itemView, itemView.getWidth(),
					-itemView.getHeight());
			isHandle = true;
			break;
		case R.id.over_flow:
			itemView = getRootView();
			createOverflowPopupWindow();
			mOverflowPopupWindow.showAsDropDown(itemView, itemView.getWidth(),
					-itemView.getHeight());
			isHandle = true;
			break;
		}

		// Items this screen did not handle fall through to the base class.
		return isHandle || super.onOptionsItemSelected(item);
	}

	/**
	 * Built once from a layout resource; later calls return the cached popup.
	 */
	private DigiPopupWindow createOverflowPopupWindow() {
		if (mOverflowPopupWindow == null) {
			mOverflowPopupWindow = new DigiPopupWindow(this,
					R.layout.layout_overflow_popup_window);
		}
		return mOverflowPopupWindow;
	}

	/**
	 * Built once in code as three text items with dividers between them, then an icon item last.
	 */
	private DigiPopupWindow createManualPopupWindow() {
		if (mManualPopupWindow == null) {
			mManualPopupWindow = new DigiPopupWindow(this);
			mManualPopupWindow.addTextItem("a item");
			mManualPopupWindow.addLine();
			mManualPopupWindow.addTextItem("b item");
			mManualPopupWindow.addLine();
			mManualPopupWindow.addTextItem("c item");
			mManualPopupWindow.addLine();
			mManualPopupWindow.addIconTextItem(R.drawable.chat_ico_add,
					"d item");
		}
		return mManualPopupWindow;
	}
}
