/*
 * Binds sticker entries from a shared loader list to grid cells, using one inflated layout per
 * cell with a cached view holder. Each entry's type picks how the cell looks and what a tap does.
 * Search results hide the caption and open the activity's popup. Keyword entries show their name
 * and a new badge, and open SubStickerHome for that keyword. The image is then loaded from disk or
 * from its small URL, with GIF playback off on devices with fewer than two CPUs.
 */
package com.fenlabex.view.emoticonview;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.utils.NewCpuFeatures;
import com.fenlabex.baseinfo.EmoticonBean;
import com.fenlabex.baseinfo.StickerCatalogBean;
import com.fenlabex.baseinfo.StickerItemBean;
import com.fenlabex.constant.Constant;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;

import net.frakbot.imageviewex.ImageViewNext;

public class StickerGridAdapter<T extends StickerBase> extends BaseAdapter {
    protected LayoutInflater listContainer;
    /**
     * Host activity, used as the Intent context, to start SubStickerHome and to open the search
     * popup.
     */
    private StickerBase activity;
    /**
     * Read live on every getCount and getView call, so entries the loader changes show up after
     * notifyDataSetChanged.
     */
    private CustomStickerHome.LoaderList gridData = null;
    private boolean isDynamic = true;
    public StickerGridAdapter(StickerBase _activity,CustomStickerHome.LoaderList list) {
        activity = _activity;
        gridData = list;
        listContainer = LayoutInflater.from(_activity);
        // GIF animation is disabled on single-core devices
        if (NewCpuFeatures.getCpuCount() < 2) {
            isDynamic = false;
        }
    }

    @Override
    public int getCount() {
        return gridData.size();
    }

    @Override
    public Object getItem(int position) {
        return gridData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the layout params on the layout's root are not
            // applied by the grid.
            convertView = listContainer.inflate(R.layout.sticker_home_item,
                    null);
            holder.sticket_img = (ImageViewNext) convertView
                    .findViewById(R.id.gifimage);
            holder.new_label = (ImageView) convertView.findViewById(R.id.new_label);
            holder.sticket_txt = (TextView) convertView
                    .findViewById(R.id.gifname);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder = (ViewHolder) holder;
            // A recycled cell still carries the previous entry's bitmap and badge, so both are
            // cleared before the cell is rebound.
            resetViewHolder(holder);
        }
        holder.sticket_img.enablePlayGif(isDynamic);
        EmoticonBean item = gridData.get(position);
        String itemurl = item.getSmallUrl();
        String keyword = item.getName();
        // Enum.valueOf throws IllegalArgumentException if the stored type string matches no
        // EmocType constant; types other than the two cases below get only the image.
        Constant.EmocType type = Constant.EmocType.valueOf(item.getType());
        switch (type) {
            case StickerSearch:
                holder.sticket_txt.setVisibility(View.GONE);
                // The entry is stored on the image view so the click listener can recover it
                // without knowing the position.
                holder.sticket_img.setTag(item);
                holder.sticket_img.setOnClickListener(searchClickListener);
                break;
            case StickerKeyWord:
                holder.sticket_txt.setVisibility(View.VISIBLE);
                holder.sticket_txt.setText(keyword);
                holder.sticket_img.setTag(item);
                holder.sticket_img.setOnClickListener(clickListener);
                // Keyword entries are cast to StickerCatalogBean, so any entry typed
                // StickerKeyWord must be that class or this throws ClassCastException.
                StickerCatalogBean bean = (StickerCatalogBean)item;
                if(bean.isNew()) {
                    // The badge is only ever made visible here, and resetViewHolder hides it on
                    // reuse, so a recycled cell never keeps a stale badge.
                    holder.new_label.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
        if (!Utils.isEmpty(itemurl)) {
            holder.sticket_img.loadFromDiskOrUrl(itemurl,null);
        }
        return convertView;
    }

    public class ViewHolder {
        public ImageViewNext sticket_img;
        public ImageView new_label;
        public TextView sticket_txt;
    }

    /**
     * Clears the old bitmap so a reused cell shows nothing until its new image loads, and hides
     * any badge a keyword entry showed before.
     */
    private void resetViewHolder(ViewHolder holder) {
        if (holder.sticket_img != null) {
            holder.sticket_img.setImageBitmap(null);
            if (holder.sticket_img.getVisibility() != View.VISIBLE) {
                holder.sticket_img.setVisibility(View.VISIBLE);
            }
        }
        if (holder.new_label != null) {
            if(holder.new_label.getVisibility() == View.VISIBLE) {
                holder.new_label.setVisibility(View.GONE);
            }
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only keyword cells get this listener, so the tag here is a StickerCatalogBean.
            StickerCatalogBean bean = (StickerCatalogBean)v.getTag();
            Intent intentEdit = new Intent(activity,
                    com.fenlabex.view.emoticonview.SubStickerHome.class);
            intentEdit.putExtra("keyword",bean.getName());
            intentEdit.putExtra("cover_url",bean.getSmallUrl());
            activity.startActivityForResult(intentEdit, 10006);
            // Clearing the flag and then notifying redraws the grid, so the new badge disappears
            // once the keyword has been opened.
            if(bean.isNew()) {
                bean.setNew(false);
            }
            StickerGridAdapter.this.notifyDataSetChanged();
        }
    };

    View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Search cells carry their entry as the tag; the cast requires it to be a
            // StickerItemBean.
            StickerItemBean bean = (StickerItemBean)v.getTag();
            activity.openPopupwin(bean);
        }
    };
}
