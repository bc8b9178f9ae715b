/*
 * Shows the stickers for one keyword passed in the launching intent, with a button to add that
 * keyword to favorites or remove it. Stickers come from the local custom list when isLocal is set,
 * otherwise from the in-memory cache, and a network request fills the list when neither has
 * entries. The inner adapter reads the activity's gridData field on every call, so replacing or
 * filling that list and then calling notifyDataSetChanged is all it takes to redraw the grid.
 * Tapping a sticker opens the inherited popup. The favorites button keeps its added state as a
 * Boolean tag that both the click handler and the removal menu flip.
 */
package com.fenlabex.view.emoticonview;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.utils.NewCpuFeatures;
import com.fenlabex.baseinfo.EmoticonBean;
import com.fenlabex.baseinfo.StickerItemBean;
import com.fenlabex.constant.Constant;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.utils.EmoticonManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.IMenuDialogSelectedCallBack;
import com.fenlabex.view.R;

import java.util.ArrayList;

import net.frakbot.imageviewex.ImageViewNext;

public class SubStickerHome extends StickerBase{
    private GridView stickerGrid = null;
    private StickerGridAdapter adapter = null;
    /**
     * Replaced by getData and appended to by getNetData; the adapter and the favorites action both
     * read it.
     */
    private ArrayList<EmoticonBean> gridData = null;
    private String keyword = "";
    private String cover_url = "";
    /**
     * Set from the isLocal extra; local keywords read the custom sticker list and never show the
     * favorites bar.
     */
    private boolean isLocal = false;
    private LinearLayout add_favor_layout = null;
    private Button add_favor_btn = null;
    /**
     * GIF playback is turned off on devices reporting fewer than two CPUs.
     */
    private boolean isDynamic = true;

    @Override
    protected int getContentViewLayout() {
        return R.layout.sub_sticker_home;
    }

    @Override
    public DigiApplication getApp() {
        return (DigiApplication) this.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        if (intent != null) {
            if (intent.hasExtra("keyword")) {
                keyword = intent.getStringExtra("keyword");
            }
            if (intent.hasExtra("cover_url")) {
                cover_url = intent.getStringExtra("cover_url");
            }
            if (intent.hasExtra("isLocal")) {
                isLocal = intent.getBooleanExtra("isLocal",false);
            }
        }
        getSupportActionBar().setTitle(keyword);
        if (NewCpuFeatures.getCpuCount() < 2) {
            isDynamic = false;
        }
        // Whether the keyword is already in favorites picks both the grid view used and the
        // button's starting label.
        boolean isHas = EmoticonManager.getInstace().isHasTabList(keyword);
        if(isHas) {
            stickerGrid = (GridView) findViewById(R.id.sticker_grid_local);
        } else {
            stickerGrid = (GridView)findViewById(R.id.sticker_grid);
        }
        stickerGrid.setVisibility(View.VISIBLE);
        sticker_progressBar = (ProgressBar) findViewById(R.id.sticker_progressBar );
        add_favor_layout = (LinearLayout)findViewById(R.id.add_favor_layout);
        add_favor_btn = (Button)findViewById(R.id.add_favor_btn);
        if(isHas) {
            add_favor_btn.setText(R.string.added);
        }else {
            add_favor_btn.setText(R.string.add_to_favorites);
        }
        // This tag is the only record of the added state, and favorClickListener reads it on each
        // tap.
        add_favor_btn.setTag(isHas);
        add_favor_btn.setOnClickListener(favorClickListener);
        // An empty list and the adapter are set up before getData, so the grid has a valid count
        // while data loads.
        gridData = new ArrayList<EmoticonBean>();
        adapter = new StickerGridAdapter();
        stickerGrid.setAdapter(adapter);
        getData();
    }

    private void getData() {
        if(isLocal) {
            gridData = EmoticonManager.getInstace().getStickerList(this, Constant.EmocType.StickerCustom,keyword);
        } else {
            gridData = EmoticonManager.getInstace().getCacheStickersMap(keyword);
        }
        // A null result is replaced with an empty list so the network handler can append into it.
        if((gridData == null) || (gridData.size() == 0)) {
            if(gridData == null) {
                gridData = new ArrayList<EmoticonBean>();
            }
            getNetData();
        } else {
            if(sticker_progressBar != null) {
                sticker_progressBar.setVisibility(View.GONE);
            }
            // The favorites bar is offered only for keywords that are not local.
            if(!isLocal) {
                if(add_favor_layout.getVisibility() != View.VISIBLE) {
                    add_favor_layout.setVisibility(View.VISIBLE);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void getNetData() {
        NetworkEngine.getSingleton().getSubStickerList(keyword,new DigiJsonHttpResponseHandler() {
            @Override
            public void onFinish(FastJSONObject response) {
                if (response != null && response.length() > 0 && response.has("array")) {
                    FastJSONArray arr = response.optJSONArray("array");
                    int count = arr.length();
                    for (int i = 0; i < count; i++) {
                        FastJSONObject item = arr.optJSONObject(i);
                        StickerItemBean bean = new StickerItemBean();
                        // Each item is parsed with the keyword.
                        bean.setJson(item, keyword);
                        gridData.add(bean);
                    }
                    // Only a non-empty result is cached under the keyword, so an empty reply is
                    // fetched again next time.
                    if(count > 0) {
                        EmoticonManager.getInstace().addStickerList(keyword,gridData);
                    }
                }
                // The progress bar and the favorites bar are updated even when the reply is empty
                // or missing.
                if (sticker_progressBar != null) {
                    sticker_progressBar.setVisibility(View.GONE);
                }
                if(!isLocal) {
                    if(add_favor_layout.getVisibility() != View.VISIBLE) {
                        add_favor_layout.setVisibility(View.VISIBLE);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    public class StickerGridAdapter extends BaseAdapter {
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
                // The caption is hidden once at inflation, so sub items show only the image.
                convertView = listContainer.inflate(R.layout.sticker_sub_item,
                        null);
                holder.sticket_img = (ImageViewNext) convertView
                        .findViewById(R.id.gifimage);
                holder.sticket_txt = (TextView) convertView
                        .findViewById(R.id.gifname);
                holder.sticket_txt.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                resetViewHolder(holder);
            }
            holder.sticket_img.enablePlayGif(isDynamic);
            EmoticonBean item = gridData.get(position);
            String itemurl = item.getSmallUrl();
            if (!Utils.isEmpty(itemurl)) {
                holder.sticket_img.loadFromDiskOrUrl(itemurl,null);
                holder.sticket_img.setTag(item);
                holder.sticket_img.setOnClickListener(clickListener);
            }
            return convertView;
        }
    }

    public final class ViewHolder {
        public ImageViewNext sticket_img;
        public TextView sticket_txt;
    }

    /**
     * Clears the previous bitmap so a reused cell stays blank until its new image loads.
     */
    private void resetViewHolder(ViewHolder holder) {
        holder.sticket_img.setImageBitmap(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes an open popup and still falls through to the default handling.
            if(popupWindow != null) {
                popupWindow.dismiss();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EmoticonBean bean = (EmoticonBean)v.getTag();
            // Only entries with an id of 1 or more open the popup; lower ids are ignored.
            if(bean.getId() >= 1) {
                openPopupwin(bean);
            }
        }
    };

    View.OnClickListener favorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // the tag holds whether this keyword is already in favorites
            final boolean isHas = (Boolean) v.getTag();
            // When the keyword is already added, removal is offered through the menu instead of
            // acting at once.
            if (isHas) {
                showButtonMenu(v,isHas);
            } else {
                // Stores every loaded sticker under the keyword with its cover URL, then
                // broadcasts the favorites change with true.
                EmoticonManager.getInstace().addAllKeyWordList(keyword,cover_url,gridData);
                sendBroadcast(Constant.EmocType.StickerFavor.name(),true);
                DialogBuilder.showCenterImageToast(getString(R.string.added), R.drawable.ico_done);
                add_favor_btn.setText(R.string.added);
                // Flipping the tag sends the next tap to the removal menu.
                v.setTag(!isHas);
            }
        }
    };

    /**
     * Builds a single-option menu in which index 0 is the remove action; cancelling changes
     * nothing.
     */
    private void showButtonMenu(final View view, final boolean isHas) {
        DialogBuilder.show(SubStickerHome.this, "", new String[]{this.getString(R.string.remove_sticker)},
                new int[]{0}, new IMenuDialogSelectedCallBack() {
            @Override
            public void onMenuSelected(int menuIndex) {
                if (menuIndex == 0) {
                    if(add_favor_btn != null) {
                        add_favor_btn.setText(R.string.add_to_favorites);
                    }
                    // Flipped to false so the next tap adds the keyword again.
                    view.setTag(!isHas);
                    EmoticonManager.getInstace().delKeyWordList(keyword);
                    sendBroadcast(Constant.EmocType.StickerFavor.name(),false);
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }
}
