/*
 * Lists the selectable app languages with a check mark on the current one, and switches language
 * when another row is tapped. initData fills a fixed, ordered list of codes and a code-to-name
 * map. The adapter reads both and works out the current choice from SysConfigManager. A tap passes
 * the row's code to SysConfigManager.switchLanguage and restarts through the launch activity.
 */
package com.fenlabex.ui.more;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.baseinfo.SysConfigManager;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class SetMultiLanguage extends DigiBaseActivity {

	private ListView listview;
	/**
	 * Language codes in display order; index 0 is the system entry, which the adapter uses as the
	 * default choice.
	 */
	private ArrayList<String> multiLanList = new ArrayList<String>();
	/**
	 * Maps code to display name; the system entry is put first, so a system key in
	 * SysConfigManager.getLangMap would replace it.
	 */
	public HashMap<String, String> multiLanMap = new HashMap<String, String>();

	@Override
	protected int getContentViewLayout() {
		return R.layout.setting_language;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			getSupportActionBar().setTitle(R.string.language);
		} catch (Exception e) {
			e.printStackTrace();
		}

        // initData must run before initUI, because the adapter constructor reads multiLanList to
        // pick its default.
        initData();
        initUI();
	}

	private void initUI() {
		listview = (ListView)findViewById(R.id.list);
        listview.setAdapter(new ListAdapter(this));
	}
	
	private void initData() {
		multiLanList.add("system");
		multiLanList.add("en");
		multiLanList.add("fr");
		multiLanList.add("de");
		multiLanList.add("es");			
		multiLanList.add("ar");
		multiLanList.add("fa");
		multiLanList.add("zh_CN");
		multiLanList.add("zh_TW");	
		multiLanList.add("th");	
		multiLanList.add("ru");
		multiLanList.add("ca");	
		multiLanList.add("cs");	
		multiLanList.add("el");	
		multiLanList.add("iw");	
		multiLanList.add("hr");	
		multiLanList.add("hu");	
		multiLanList.add("in");	
		multiLanList.add("it");
		multiLanList.add("ja");	
		multiLanList.add("ko");	
		multiLanList.add("ms");	
		multiLanList.add("nb");	
		multiLanList.add("nl");
		multiLanList.add("pl");	
		multiLanList.add("pt");	
		multiLanList.add("sv");	
		multiLanList.add("tr");	
		multiLanList.add("uk");	
		multiLanList.add("vi");
		multiLanList.add("da");
		multiLanList.add("fi");	
		multiLanList.add("ro");	
		multiLanList.add("sk");

		multiLanMap.put("system", "Use system language");
		multiLanMap.putAll(SysConfigManager.getLangMap());
    }
    
    private class ListAdapter extends BaseAdapter {
    	private LayoutInflater listContainer;
    	private ViewHolder holder;
    	private String choice;

    	public ListAdapter(Context context) {
			this.listContainer = LayoutInflater.from(context);
			initDefault();	
		}
    	
    	private void initDefault() {
			// An empty app language means none was chosen, so the system row at list index 0 is
			// marked instead.
			choice = SysConfigManager.getAppLang();

			if (Utils.isEmpty(choice)){
				choice = multiLanList.get(0);
			}

		}

		@Override
    	public int getCount() {
    		return multiLanList.size();
    	}

		@Override
		public Object getItem(int position) {
			return multiLanList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup arg2) {
			// A fresh row is inflated on every call and the recycled view v is ignored; holder
			// only groups this row's view lookups.
			holder = new ViewHolder();
			View view = listContainer.inflate(R.layout.multi_lang_item, null);
			holder.language = (LinearLayout) view.findViewById(R.id.language);
			holder.lang_txt = (TextView) view.findViewById(R.id.lang_txt);
			holder.lang_img = (ImageView) view.findViewById(R.id.lang_img);
        
			final String lang_key = multiLanList.get(position);
			String lang_name = multiLanMap.get(lang_key);

			// The system row is recognised by its placeholder name and shown with the localized
			// string instead; dev builds append the getSysLan value in parentheses.
			if (lang_name.equals("Use system language")){
				String s_lang = view.getContext().getString(R.string.use_system_language);
				if(AVC.isDev()){
					String sys = SysConfigManager.getSysLan();
					s_lang = s_lang +"(" +sys+")";
				}
				holder.lang_txt.setText(s_lang);
			}else{
				if(AVC.isDev()){
					// Dev builds show the code after the name, so the fr row reads as its name
					// followed by (fr).
					lang_name = lang_name+"("+lang_key+")";
				}
				holder.lang_txt.setText(lang_name);
			}
				
			// The current choice gets the check image and no click listener, so tapping it does
			// nothing; every other row switches language.
			if (lang_key.equals(choice)) {
				holder.lang_img.setVisibility(View.VISIBLE);
			} else {
				holder.language.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String _lang = lang_key;
						// Guard that falls back to en when a row's code is empty.
						if (Utils.isEmpty(_lang)){
							_lang = "en";
						}

						SysConfigManager.switchLanguage(getBaseContext(), _lang);
						SetMultiLanguage.this.startLaunchActivity();
					}
				});
			}
			return view;
    	}
    	
    	public final class ViewHolder {
    		public LinearLayout language;
    		public TextView lang_txt;
    		public ImageView lang_img;
		}
    }
}
