/*
 * An activity that shows a sorted, searchable list of countries and returns the chosen name and
 * dialing code to its caller. The data comes from Utils.getCountCodeList as maps with name, code
 * and sort_key entries. It is sorted by sort_key and handed to the base class through
 * configListUI, which then relies on getItemView for rows and isSeachKeyMatch for search. A row
 * tap and the back key both finish with result code 100. A tap returns the picked entry with "+"
 * before its code, while back returns the extras the activity was started with.
 */
package com.fenlabex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.ContactListBaseActivity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CountryCodeSelectUI extends ContactListBaseActivity {
	private SpannableString msp;
	private String inputCountryCode;
	private String inputCountryName;
	/**
	 * The sorted country maps, also scanned in onCreate to preselect the incoming code.
	 */
	List ls;

	private List createData() {
		List ls = Utils.getCountCodeList(this);

		// 升序排序
		Collections.sort(ls, new ContryCodeComparor());

		return ls;
	}

	ListView lv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inputCountryName = getIntent().getStringExtra("country_name");
		inputCountryCode = getIntent().getStringExtra("country_code");

		ls = createData();
		lv = (ListView) findViewById(R.id.address_contactlist);
		lv.setScrollingCacheEnabled(false);
		configListUI(lv, ls);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// position includes the header views, so their count is subtracted before indexing
				// the base class's data list.
				if (position >= lv.getHeaderViewsCount()
						&& position <= getDataList().size()) {
					Map<String, Object> map = (Map<String, Object>) getDataList()
							.get(position - lv.getHeaderViewsCount());
					Intent intents = new Intent();

					intents.putExtra("country_name", "" + map.get("name"));
					// The code is returned with a leading plus, so code 44 becomes "+44". This is
					// the same form the preselect loop below compares against the incoming
					// country_code.
					intents.putExtra("country_code", "+" + map.get("code"));
					setResult(100, intents);
					finish();
				}
			}
		});

		// Scrolls to the first entry whose "+"-prefixed code equals the incoming country_code. If
		// nothing matches, no selection is set.
		for (int i = 0; i < ls.size(); i++) {
			Map<String, Object> temp = (Map<String, Object>) ls.get(i);
			String Id = "+" + (String) temp.get("code");
			if (Id != null) {
				if (Id.equals(inputCountryCode)) {
					lv.setSelection(i);
					break;
				}
			}
		}

	}

	@Override
	public void applySelfActionBar() {
		super.applySelfActionBar();
		String title_txt = getString(R.string.address_title_select_country_code);
		msp = new SpannableString(title_txt);
		// The title is sized at 16 dip (the true argument) over its full length.
		msp.setSpan(new AbsoluteSizeSpan(16, true), 0, title_txt.length(), 33);
		getSupportActionBar().setTitle(msp);
	}

	@Override
	protected int getContentViewLayout() {
		return R.layout.country_code_select;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Backing out still delivers result 100, carrying the name and code exactly as they were
		// passed in.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intents = new Intent();
			intents.putExtra("country_name", inputCountryName);
			intents.putExtra("country_code", inputCountryCode);
			setResult(100, intents);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected boolean isSeachKeyMatch(Object data, String filter) {
		Map<String, Object> map = (Map<String, Object>) data;
		String name = (String) map.get("name");
		String code = (String) map.get("code");
		String pinyin = (String) map.get("sort_key");
		name = name.toLowerCase();
		code = code.toLowerCase();
		pinyin = pinyin.toLowerCase();
		String filterStr = filter.toLowerCase();
		return name.contains(filterStr) || pinyin.contains(filterStr) || code.contains(filterStr);
	}

	private class ContryCodeComparor implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			Map<String, Object> map1 = (Map<String, Object>) lhs;
			Map<String, Object> map2 = (Map<String, Object>) rhs;

			String key1 = (String) map1.get("sort_key");
			String key2 = (String) map2.get("sort_key");

			// Plain String.compareTo, so the order is case-sensitive and follows UTF-16 code
			// units.
			return key1.compareTo(key2);
		}
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		final Map<String, Object> data = (Map<String, Object>) getListViewAdapter().getItem(position);
		if (convertView == null) {
			convertView = View.inflate(this, R.layout.country_code_item, null);
			ItemViews iv = new ItemViews();
			iv.catalog = convertView.findViewById(R.id.catalog_view);
			iv.catalogText = (TextView) convertView.findViewById(R.id.catalog_text);
			iv.nick = (TextView) convertView.findViewById(R.id.contactitem_nick);
			iv.sig = (TextView) convertView.findViewById(R.id.contactitem_signature);
			convertView.setTag(iv);
		}

		final ItemViews iv = (ItemViews) convertView.getTag();
		// getSortKeys gives one int per row. A header appears on row 0 and wherever a row's key
		// differs from the row above, with the key cast to a char as the header text.
		int[] mHeadArray = getListViewAdapter().getSortKeys();
		if (position == 0 || (position > 0 && mHeadArray[position] != mHeadArray[position - 1])) {
			iv.catalog.setVisibility(View.VISIBLE);
			iv.catalogText.setText(String.valueOf((char)mHeadArray[position]));
		} else {
			iv.catalog.setVisibility(View.GONE);
		}

		String name = (String) data.get("name");
		String code = (String) data.get("code");

		iv.nick.setText(name);
		iv.sig.setText(code);
		return convertView;
	}

	final class ItemViews {
		public TextView nick;
		public TextView sig;
		public View catalog;
		public TextView catalogText;
	}
}
