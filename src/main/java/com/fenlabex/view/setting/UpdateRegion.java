/*
 * Builds a two-level region list from one string resource and shows the first level in a ListView.
 * onCreate splits the resource into lv1List names and lv2List child arrays that share an index.
 * The inner RegionSelectAdapter reads both arrays and shows each name with an arrow when it has
 * children. Item clicks only log the chosen name and its child count.
 */
package com.fenlabex.view.setting;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.R;

/*
 *  lv1: base listview
 *  lv2: child list of each lv1 entry
 */

public class UpdateRegion extends DigiBaseActivity {

	private ListView           list;
	/**
	 * Set once in onCreate; the adapter inflates every row through it.
	 */
	protected LayoutInflater   listContainer;           // 视图容器
	private   RegionSelectAdapter adapter;
	
	private   String  src     = "";      // original source string of lv1List and lv2List
	
	private   String[]   lv1List;         // first list
	/**
	 * lv2List[i] holds the children of lv1List[i], so both arrays always have the same length.
	 */
	private   String[][] lv2List;         // child list of lv1
	
	@Override
	protected int getContentViewLayout() {
		return R.layout.setting_select_region;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		listContainer = LayoutInflater.from(this);	// 初始化视图容器
		
		src = getString(R.string.cities_cn);
		
		// Entries are comma-separated, and each is a name, a colon, then children separated by
		// "|". For example "A: x|y, B: z" gives lv1List {"A","B"} and lv2List {{"x","y"},{"z"}}.
		String[] firstList = src.trim().split(",");
		lv1List = new String[firstList.length];
		lv2List = new String[firstList.length][];
		
		for (int i = 0; i < firstList.length; i++) {
			// Each entry is expected to hold a colon; the text before the first colon becomes the
			// name.
			int end = firstList[i].indexOf(":");   // get the partition char of lv1 and lv2 list

			lv1List[i] = firstList[i].substring(0, end).trim();
			// "|" is escaped because split takes a regex. An empty child part still yields a
			// one-element array holding an empty string.
			String[] secondList = firstList[i].substring(end + 1, firstList[i].length()).trim().split("\\|");
			lv2List[i] = secondList;
		}
		
		this.list = (ListView)findViewById(R.id.list);
		adapter   = new RegionSelectAdapter(); 
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// This list has no header views, so position arg2 indexes lv1List directly.
				String countryName = lv1List[arg2];
				
				Log.i("digi", "countryName="+countryName+" lv2List len="+lv2List[arg2].length );
			}
			
		});

	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	class RegionSelectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return lv1List.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// Rows are recycled: a new row is inflated and its views are cached in a ViewHolder
			// tag only when no old row is passed in.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = listContainer.inflate(
					R.layout.setting_select_region_list_item, null);
				
				// The item layout's root must be a LinearLayout, or this cast fails.
				holder.view 		   =
				(LinearLayout) convertView;
				holder.arrow           = (ImageView) convertView.findViewById(R.id.arrow);
				holder.country_name    = (TextView)  convertView.findViewById(R.id.country_name);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.country_name.setText(lv1List[position]);
			// INVISIBLE rather than GONE keeps the arrow's space, so the names stay aligned.
			if (lv2List[position].length > 0)
				holder.arrow.setVisibility(View.VISIBLE);
			else
				holder.arrow.setVisibility(View.INVISIBLE);
			
			holder.view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
			return convertView;
		}
	}

	public final class ViewHolder {
		public LinearLayout view;
		public ImageView    arrow;
		public TextView     country_name;
	}
}
