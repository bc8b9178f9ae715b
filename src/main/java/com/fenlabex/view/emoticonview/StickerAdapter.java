/*
 * Grid adapter for one page of stickers, requested from EmoticonManager with a page size of 8,
 * that loads each sticker image according to its type and sends the sticker to the chat on tap.
 * Default stickers load from assets by group and name; collected, custom and recent ones load
 * their small URL from disk or the network. Images animate only on devices with two or more CPUs.
 */
package com.fenlabex.view.emoticonview;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.fenlabex.utils.NewCpuFeatures;
import com.fenlabex.baseinfo.EmoticonBean;
import com.fenlabex.constant.Constant;
import com.fenlabex.utils.EmoticonManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.chat.Chat;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;
import java.util.List;

import net.frakbot.imageviewex.ImageViewNext;

public class StickerAdapter extends BaseAdapter {
	private List<EmoticonBean> list = null;
	private Bundle bundle;
	private String groupName;
	private boolean isDynamic = true;

	public StickerAdapter(Bundle initialBundle) {
		this.bundle = initialBundle;
		groupName = bundle.getString("groupName");
		bundle.putInt("page_size", 8);
		List<EmoticonBean> localList = EmoticonManager.getInstace()
				.getStickerData(GlobalContextHelper.getContext(), bundle);
		// The result is copied into a new list, and a null result becomes an empty list.
		if (localList != null) {
			list = new ArrayList<EmoticonBean>(localList);
		} else {
			list = new ArrayList<EmoticonBean>();
		}

		if (NewCpuFeatures.getCpuCount() < 2) {
			isDynamic = false;
		}
	}

	public class ViewHolder {
		public ImageViewNext face;
		public ImageView face_bg;
		public Button new_label;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(parent.getContext(),
					R.layout.sticker_panel_image_view, null);
			holder.face_bg = (ImageView) convertView
					.findViewById(R.id.face_bg);

			holder.face = (ImageViewNext) convertView
					.findViewById(R.id.imageView1);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

			holder = (ViewHolder) holder;
			// Clears the recycled view's bitmap so the previous sticker is not shown while the new
			// one loads.
			resetViewHolder(holder);
		}

		holder.face.enablePlayGif(isDynamic);

		EmoticonBean item = list.get(position % list.size());

		String itemname = item.getName();
		String face_small_path = null;

		Constant.EmocType emocType = Constant.EmocType
				.valueOf(item.getType());

		switch (emocType) {

		case StickerCollect:
		case StickerCustom:
			face_small_path = item.getSmallUrl();
			if (!Utils.isEmpty(face_small_path)) {
				holder.face.loadFromDiskOrUrl(face_small_path, null);
			}
			break;
		case StickerDefault:
			// For example, group g1 and name smile give the asset path g1/smile.gif and the big
			// URL smile.gif. Both are written back into the bean so the click handler and later
			// users of the bean see them.
			face_small_path = groupName + "/" + itemname + ".gif";

			if (!Utils.isEmpty(itemname)) {
				holder.face.loadFromAssets(face_small_path, null);
			}

			item.setSmallUrl(face_small_path);
			item.setBigUrl(itemname + ".gif");

			holder.face_bg.setBackgroundColor(Color.TRANSPARENT);
			break;

		case Recent:
			face_small_path = item.getSmallUrl();

			if (!Utils.isEmpty(face_small_path)) {
				holder.face.loadFromDiskOrUrl(face_small_path, null);
			}

			break;

		default:
			break;

		}

		// The bean travels in the view's tag to the click handler.
		holder.face.setTag(item);
		holder.face.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EmoticonBean bean = (EmoticonBean) v.getTag();
				Constant.EmocType emocType = Constant.EmocType.valueOf(bean.getType());
				// The view's context must be a LaunchActivity whose last added fragment is a Chat,
				// because both casts depend on it. Default stickers are sent by their asset file
				// name. The other types are sent by id, URLs and size, and are also added to the
				// recent list.
				switch (emocType) {
				case StickerDefault:
					List<Fragment> list = Utils
							.getAddedFragmentList(((LaunchActivity) v
									.getContext()).getSupportFragmentManager());
					Chat chat = (Chat) list.get(list.size() - 1);
					chat.sendLocalSticker(bean.getBigUrl());
					break;
				case StickerCollect:
				case StickerCustom:
				case Recent:
					list = Utils.getAddedFragmentList(((LaunchActivity) v
							.getContext()).getSupportFragmentManager());
					chat = (Chat) list.get(list.size() - 1);
					chat.sendOpenSticker(bean.getId(), bean.getSmallUrl(),
							bean.getSticker_width(), bean.getSticker_height(),
							bean.getBigUrl());
					EmoticonManager.getInstace().addRecentSticker(bean);
					break;
				default:
					break;
				}
			}
		});

		return convertView;

	}

	@Override
	public final int getCount() {
		return list.size();
	}

	@Override
	public final Object getItem(int position) {
		return list.get(position % list.size());
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	private void resetViewHolder(ViewHolder holder) {

		if (holder.face != null) {
			holder.face.setImageBitmap(null);
		}
	}
}
