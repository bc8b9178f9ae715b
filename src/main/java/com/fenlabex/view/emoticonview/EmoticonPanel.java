/*
 * A LinearLayout holding a single-row, horizontally scrolling GridView of tabs from
 * EmoticonManager, an add button that opens CustomStickerHome through a host-supplied
 * StartActivityHelper, and a container that shows a FaceViewPagerFragment for the selected tab.
 * initUI must run first with a FragmentManager, because it loads tabList, creates the adapter and
 * selects the second tab. Tab clicks lead to doTabChanged and host events arrive through
 * managerTabBar. Face taps in the pager come back through insertText and deleteText to the
 * FaceEditText given by setFaceEditText.
 */
package com.fenlabex.view.emoticonview;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenlabex.baseinfo.EmoTabBarBean;
import com.fenlabex.constant.Constant;
import com.fenlabex.service.WebLog;
import com.fenlabex.utils.EmoticonManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;
import com.fenlabex.view.modules.FaceEditText;

import java.util.ArrayList;

public class EmoticonPanel extends LinearLayout {
	private Context context;
	private LayoutInflater layoutInflater;
	private StartActivityHelper mStartActivityHelper;
	private FaceEditText mFaceEditText;

	public interface StartActivityHelper {
		public void startActivityForResult(Intent intent, int requestCode);
	}

	private FragmentManager mFragmentManager;

	private boolean isOnlyEmoji = false;
	/**
	 * Tab width passed to Utils.dipToInt. It is used as the width of each column and, multiplied
	 * by the tab count, as the width of the whole grid.
	 */
	private final int itemWidth = 60;

	private ImageView sticker_tip;
	private GridView tabView;
	private TabViewAdapter adapter;
	private HorizontalScrollView tabbar;
	private ImageView add_imageview;
	private ArrayList<EmoTabBarBean> tabList = null;

	public EmoticonPanel(Context context) {
		super(context);
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.layoutInflater.inflate(R.layout.emticon_panel, this, true);
	}

	/**
	 * Only this constructor reads styled attribute index 0 into isOnlyEmoji, which makes initUI
	 * hide the tab bar.
	 */
	public EmoticonPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		TypedArray type_arr = this.context.obtainStyledAttributes(attrs,
				R.styleable.EmoticonPanel);
		isOnlyEmoji = type_arr.getBoolean(0, false);
		type_arr.recycle();
		this.layoutInflater = LayoutInflater.from(context);
		this.layoutInflater.inflate(R.layout.emticon_panel, this, true);
	}

	public EmoticonPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.layoutInflater.inflate(R.layout.emticon_panel, this, true);
	}

	public void setStartActivityHelper(StartActivityHelper helper) {
		this.mStartActivityHelper = helper;
	}

	public void setFaceEditText(FaceEditText editText) {
		mFaceEditText = editText;
	}

	public StartActivityHelper getStartActivityHelper() {
		return mStartActivityHelper;
	}

	public void initUI(FragmentManager fragmentManager) {
		mFragmentManager = fragmentManager;
		tabList = EmoticonManager.getInstace().getEmocTabList();
		tabbar = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);

		add_imageview = (ImageView) findViewById(R.id.add_imageview);
		add_imageview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mStartActivityHelper != null) {
					Intent intent = new Intent(getContext(),
							CustomStickerHome.class);
					mStartActivityHelper.startActivityForResult(intent, 10006);

					// Clears the new-sticker dot together with its stored flag, so the next initUI
					// does not show it again.
					EmoticonManager.getInstace().setSource(
							StickerBase.StickerSource.Chat);

					if (sticker_tip != null
							&& sticker_tip.getVisibility() == View.VISIBLE) {
						sticker_tip.setVisibility(View.GONE);
						EmoticonManager.getInstace().setTabNewsTip(
								false);
					}

					WebLog.getSingleton().openStickerFromChat();
				}
			}
		});

		sticker_tip = (ImageView) findViewById(R.id.sticker_tip);

		tabView = (GridView) findViewById(R.id.gridView);
		boolean isTabNewsTip = EmoticonManager.getInstace().isTabNewsTip();

		if (isTabNewsTip) {
			sticker_tip.setVisibility(View.VISIBLE);
		}

		// One fixed-width column per tab keeps all tabs in a single row, and NO_STRETCH stops the
		// columns from widening to fill space.
		initTabWidch();
		tabView.setStretchMode(GridView.NO_STRETCH);

		adapter = new TabViewAdapter(context, tabList);

		// The collect badge is set before the adapter is attached, so the first draw already shows
		// it.
		boolean newCollect = EmoticonManager.getInstace().isCollectNewsTip();
		if (newCollect) {
			setHasNewCollect(newCollect);
		}

		tabView.setAdapter(adapter);
		tabView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				doTabChanged(position);

			}
		});

		// Opens index 1, the second tab. With fewer than two tabs doTabChanged ignores it and no
		// content is shown.
		doTabChanged(1);

		if (isOnlyEmoji) {
			tabbar.setVisibility(GONE);
		}
	}

	/**
	 * For example, with 5 tabs the grid gets 5 columns and five times the column width, which the
	 * HorizontalScrollView can then scroll.
	 */
	private void initTabWidch() {
		LayoutParams linearParams = (LayoutParams) tabView.getLayoutParams();
		int count = tabList.size();

		linearParams.width = Utils.dipToInt(context, itemWidth) * count;
		tabView.setLayoutParams(linearParams);
		tabView.setNumColumns(count);
		tabView.setColumnWidth(Utils.dipToInt(context, itemWidth));
	}

	/**
	 * Indexes at or past the end are ignored. Otherwise it clears the tab's badge, along with the
	 * stored collect flag. It then marks the tab's group id as selected and shows a fresh
	 * FaceViewPagerFragment built from the tab's type and group id.
	 */
	private void doTabChanged(int index) {
		int count = tabList.size();
		if (index < count) {
			EmoTabBarBean bean = tabList.get(index);
			final String groupName = bean.getGroupId();
			final String type = bean.getType();
			Fragment mFragment = mFragmentManager.findFragmentByTag(groupName);

			Bundle bundle = new Bundle();
			bundle.putString("type", type);
			bundle.putString("groupName", groupName);

			if (adapter != null) {
				if (groupName.equals("recent")) {
					adapter.setNewRecent(false);
				}

				if (groupName.equals("collect")) {
					adapter.setNewCollect(false);
					EmoticonManager.getInstace().setCollectNewsTip(false);
				}
				adapter.setSelection(groupName);
				adapter.notifyDataSetChanged();
			}

			FaceViewPagerFragment viewPagerFragment = new FaceViewPagerFragment();
			viewPagerFragment
					.setOnFaceClickListener(new FaceAdapter.OnFaceClickListener() {

						@Override
						public void onInsert(String text) {
							insertText(mFaceEditText, text);
						}

						@Override
						public void onDelete() {
							deleteText(mFaceEditText);
						}
					});
			mFragment = viewPagerFragment;
			mFragment.setArguments(bundle);

			// Only one content fragment, tagged sticker, is kept: it is added when none exists and
			// replaced on later switches. commitAllowingStateLoss lets a switch run even after the
			// host's state has been saved.
			if (mFragmentManager.findFragmentByTag("sticker") == null) {
				mFragmentManager.beginTransaction()
						.add(R.id.realtabcontent, mFragment, "sticker")
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
						.commitAllowingStateLoss();
			} else {
				mFragmentManager
						.beginTransaction()
						.replace(R.id.realtabcontent, mFragment, "sticker")
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
						.commitAllowingStateLoss();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removes the content fragment when the panel leaves the window, unless the manager is
		// already destroyed. This relies on initUI having set mFragmentManager.
		Fragment fragment = mFragmentManager.findFragmentByTag("sticker");
		if (fragment != null && !mFragmentManager.isDestroyed()) {
			mFragmentManager.beginTransaction().remove(fragment)
					.commitAllowingStateLoss();
		}

		super.onDetachedFromWindow();
	}

	/**
	 * The type key must name a Constant.EmocType constant, because valueOf throws
	 * IllegalArgumentException otherwise; bundles that are null or lack the key are ignored.
	 * StickerCollect sets the collect badge from isAddDel and Recent sets the recent badge.
	 * StickerNewBroast shows the add-button dot, and every other type re-lays-out the tab bar.
	 */
	public void managerTabBar(Bundle bundle) {
		if (bundle != null) {
			if (bundle.containsKey("type")) {
				String type = bundle.getString("type");
				switch (Constant.EmocType.valueOf(type)) {
				case StickerCollect:

					if (bundle.containsKey("isAddDel")) {
						boolean isAddDel = bundle.getBoolean("isAddDel");
						setHasNewCollect(isAddDel);
					}

					break;
				case Recent:
					setHasNewRecent();
					break;
				case StickerNewBroast:
					showNewTips();
					break;
				case StickerFavor:
					refreshTabBar();
					break;
				default:
					refreshTabBar();
					break;
				}
			}
		}
	}

	private void setHasNewRecent() {
		for (int i = 0; i < tabList.size(); i++) {
			EmoTabBarBean bean = tabList.get(i);
			if (bean.getGroupId().equals("recent")) {
				if (adapter != null) {
					adapter.setNewRecent(true);
				}
				break;
			}
		}
	}

	/**
	 * The badge changes only when a tab with the matching group id exists; setHasNewRecent follows
	 * the same rule.
	 */
	private void setHasNewCollect(boolean isNew) {
		for (int i = 0; i < tabList.size(); i++) {
			EmoTabBarBean bean = tabList.get(i);
			if (bean.getGroupId().equals("collect")) {
				if (adapter != null) {
					adapter.setNewCollect(isNew);
				}
				break;
			}
		}
	}

	/**
	 * Resizes the grid for the current tab count. It then falls back to index 1 if the selected
	 * group id is no longer among the tabs, and otherwise just redraws.
	 */
	private void refreshTabBar() {
		if (adapter != null) {
			initTabWidch();
			String tabname = adapter.getSelection();
			if (!isHasTab(tabname)) {
				doTabChanged(1);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Returns false for an empty name or a null or empty list, and true as soon as any tab's group
	 * id matches.
	 */
	private boolean isHasTab(String tabname) {
		boolean isHas = false;

		if (Utils.isNoEmpty(tabname) && (tabList != null && tabList.size() > 0)) {

			for (int i = 0; i < tabList.size(); i++) {
				EmoTabBarBean bean = tabList.get(i);
				if (tabname.equals(bean.getGroupId())) {
					isHas = true;
					break;
				}
			}

		}

		return isHas;
	}

	private void showNewTips() {
		if (sticker_tip != null && sticker_tip.getVisibility() != View.VISIBLE) {
			sticker_tip.setVisibility(View.VISIBLE);
		}
	}

	private static int getEditTextCursorIndex(EditText editText) {
		return editText.getSelectionStart();
	}

	/**
	 * Inserts at the selection start; with no field set, taps do nothing.
	 */
	private static void insertText(FaceEditText editText, String mText) {

		if (editText != null) {
			editText.addText(mText, getEditTextCursorIndex(editText));
		}
	}

	/**
	 * Sends a synthetic DEL key-down so the field's own key handling removes the text. It is
	 * skipped when no field is set or the field's text is empty.
	 */
	private static void deleteText(FaceEditText editText) {
		if (editText != null && !Utils.isEmpty(editText.getText().toString())) {
			KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL);
			editText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
		}
	}
}
