/*
 * Parses a JSON array of users from the launching intent's "userlist" extra and turns each entry
 * into a UserBean through the UserInfoManager singleton. The beans go into a list that is shown in
 * a ListView, and tapping a row opens ProfileCard for that user. onCreate runs initGUI first,
 * because initData ends in checkListAdapter, which needs lv to be set. The adapter and the click
 * handler both read userlist_src by reference, so a row position indexes the same list the rows
 * show.
 */
package com.fenlabex.view.friends;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.fenlabex.view.profile.ProfileCard;

import java.util.ArrayList;
import java.util.List;

import net.frakbot.imageviewex.ImageViewNext;

public class FindPeopleResult extends DigiBaseActivity {
	ListView lv;
	String userListJsonStr = null;
	
	/**
	 * Entries are only appended, in JSON order. Entries for which addUser returns null are
	 * skipped, so an index here can differ from the index in the JSON array.
	 */
	private List<UserBean> userlist_src = new ArrayList<UserBean>();
	FindPeopleResultAdapter listViewAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.find_head_title);
		
		
		initGUI();
		initData();
	}
	
	/**
	 * On the first call this creates the adapter over userlist_src and attaches it to lv. Later
	 * calls only tell the existing adapter that the list changed.
	 */
	private void checkListAdapter()
	{
		if (listViewAdapter == null)
		{
			listViewAdapter = new FindPeopleResultAdapter(this, userlist_src);
			lv.setAdapter(listViewAdapter);
		}
		else
		{
			listViewAdapter.notifyDataSetChanged();
		}
	}
	
	private void initGUI()
	{
		lv = (ListView) this.findViewById(R.id.result_list);

		// 防止拖动ListView时出错
		lv.setScrollingCacheEnabled(false);

		// 点击事件处理
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				// pos comes straight from the ListView. No header view is added in this class, so
				// pos equals the adapter index.
				UserBean ub = userlist_src.get(pos);
				Log.d("onItemClick", "" + pos);
				
				Intent intent = new Intent(FindPeopleResult.this, ProfileCard.class);
				intent.putExtra("USER_ID", ub.getId());
				intent.putExtra("FROM", 15);
				FindPeopleResult.this.startActivity(intent);
			}

		});
	}
	
	private void initData()
	{
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			// If the extras or this string are null or empty, the list stays empty and no adapter
			// is ever attached.
			userListJsonStr = bundle.getString("userlist");
			if (userListJsonStr != null && !userListJsonStr.equals(""))
			{
				try
				{
					// Any parse or conversion error is caught below. Users added before the error
					// stay in userlist_src, but checkListAdapter is then skipped, so lv gets no
					// adapter.
					FastJSONArray jsonArr = JSON.parseArray(userListJsonStr);
					int count = jsonArr.length();
					for (int i=0; i<count; i++)
					{
						FastJSONObject json = jsonArr.getJSONObject(i);
						// A null result is logged and that entry is dropped.
						UserBean ub = UserInfoManager.getSingleton().addUser(json);
						if (ub != null)
						{
							userlist_src.add(ub);
						}
						else
						{
							LogUtility.error("ub == null");
						}
					}
					
					checkListAdapter();
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	protected int getContentViewLayout()
	{
		return R.layout.find_people_result;
	}
	
	/**
	 * Shows rows for the list passed in. The activity passes userlist_src itself, so
	 * notifyDataSetChanged picks up appends to it.
	 */
	class FindPeopleResultAdapter extends BaseAdapter
	{

		protected LayoutInflater listContainer;
		private List<UserBean> userlist;
		
		public FindPeopleResultAdapter(Context context, List<UserBean> users)
		{
			this.userlist = users;
			this.listContainer = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return userlist.size();
		}

		@Override
		public Object getItem(int pos)
		{
			return userlist.get(pos);
		}

		@Override
		public long getItemId(int pos)
		{
			// The row position doubles as the item id.
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// 自定义视图
			ViewHolder listItemView = null;
			// A row is inflated only when the ListView offers no recycled view. The ViewHolder
			// stored as the tag spares the findViewById calls when a row is reused.
			if (convertView == null)
			{
				listItemView = new ViewHolder();
				// 获取list_item布局文件的视图
				convertView = listContainer.inflate(R.layout.digi_list_item, null);

				listItemView.user_icon = (ImageViewNext) convertView.findViewById(R.id.user_icon);
				listItemView.show_text = (TextView) convertView.findViewById(R.id.show_text);
				listItemView.show_desc = (TextView) convertView.findViewById(R.id.show_desc);
				listItemView.addition_button = (LinearLayout) convertView.findViewById(R.id.addition_button);

				// 设置控件集到convertView
				convertView.setTag(listItemView);
			} else
			{
				listItemView = (ViewHolder) convertView.getTag();
			}

			//判断有无数据
			if (userlist.size() != 0)
			{
				UserBean userinfo = userlist.get(position);
				// The default avatar chosen by user id is set before loadFromDiskOrUrl, which
				// replaces whatever image a recycled row was still showing.
				listItemView.user_icon.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(userinfo.getId()));
				listItemView.user_icon.loadFromDiskOrUrl(userinfo.profile_image_url2, null);
				listItemView.show_text.setText(userinfo.getDisplayName());
				listItemView.show_desc.setText(getString(R.string.didi_number) + ":" + userinfo.getId());

				// The button is hidden on every bound row. The check only skips a redundant
				// setVisibility call.
				if (listItemView.addition_button.getVisibility() != View.GONE)
				{
					listItemView.addition_button.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		private AsyncImageLoader.ImageCallback avatarImageCallback = new AsyncImageLoader.ImageCallback()
		{

			@Override
			public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl)
			{
				if (imageDrawable != null)
				{
					UserBean ub = (UserBean)imageView.getTag();
					if (imageUrl.equals(ub.profile_image_url2))
					{
						imageView.setImageBitmap(imageDrawable);
					}
				}
			}

		};

		/**
		 * ListItem操作对象定义
		 *
		 */
		class ViewHolder
		{
			public ImageViewNext user_icon;
			public TextView show_desc;
			public TextView show_text;
			public LinearLayout addition_button;
		}
	}
	
}
