/*
 * Social tab that shows three fixed entries, each a string resource id and a drawable id, in a
 * ListView. onCreate fills mListData once, onCreateView attaches an adapter that reads that list,
 * and a click handler chooses what to open by row position. Row 0 opens the friend space, row 2
 * opens the cloud album, and row 1 has no action.
 */
package com.fenlabex.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.view.R;
import com.fenlabex.view.activity.CloudAlbumActivity;
import com.fenlabex.view.friendspace.FriendSpaceActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class NewSocialFrameFragment extends DigiBaseFragment {
    private ListView mListView;
    /**
     * Each row is a map with "name" holding a string resource id and "icon" holding a drawable id,
     * and the click handler depends on the order of the rows.
     */
    private ArrayList<HashMap<String, Integer>> mListData = new ArrayList<HashMap<String, Integer>>();


    @Override
    protected int getContentViewLayout() {
        return R.layout.new_social_frame;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filled before the view is created, so the adapter has rows as soon as it is attached.
        initData();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = super.onCreateView(inflater, container, savedInstanceState);
        mListView = (ListView) mRootView.findViewById(R.id.social_frame_list);
        mListView.setAdapter(new SocialListAdapter());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Targets are chosen by position, so reordering initData changes what each row
                // opens; position 1 matches no case and is ignored.
                switch (i) {
                    case 0:
                        startActivity(new Intent(parentActivity, FriendSpaceActivity.class));
                        break;
                    case 2:
                        startActivity(new Intent(parentActivity, CloudAlbumActivity.class));
                        break;
                }
            }
        });
        return mRootView;
    }


    private void initData() {
        // Clearing first means a second call does not add duplicate rows.
        this.mListData.clear();
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put("name", R.string.friend_space);
        map.put("icon", R.drawable.social_ico_space);
        mListData.add(map);

        map = new HashMap<String, Integer>();
        map.put("name", R.string.setting_themes);
        map.put("icon", R.drawable.setting_ico_themes);
        mListData.add(map);

        map = new HashMap<String, Integer>();
        map.put("name", R.string.cloud_photo);
        map.put("icon", R.drawable.setting_ico_cloud);
        mListData.add(map);
    }

    private class SocialListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return NewSocialFrameFragment.this.mListData.size();
        }


        @Override
        public Object getItem(int i) {
            return NewSocialFrameFragment.this.mListData.get(i);
        }


        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }


        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;

            // A new row is inflated and its child views are cached in a holder stored in the tag;
            // a recycled row reuses that holder, and its icon is cleared before the new one is
            // set.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                view = inflater.inflate(R.layout.social_frame_list_item, viewGroup, false);

                holder = new ViewHolder();
                holder.social_item_icon = (ImageView) view.findViewById(R.id.social_item_icon);
                holder.social_item_txt = (TextView) view.findViewById(R.id.social_item_txt);
                holder.social_item_stickers = (ImageView) view.findViewById(R.id.social_item_stickers);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
                resetViewHolder(holder);
            }

            HashMap<String, Integer> map = mListData.get(i);

            // Both values are resource ids, so setText(int) loads the string resource.
            holder.social_item_icon.setImageResource(map.get("icon"));
            holder.social_item_txt.setText(map.get("name"));
            return view;
        }


        private void resetViewHolder(ViewHolder holder) {
            // The null check covers a recycled view whose tag holds no holder.
            if (holder != null) {
                holder.social_item_icon.setImageBitmap(null);
            }

        }

        /**
         * The stickers view is looked up but never filled by getView.
         */
        public final class ViewHolder {
            public ImageView social_item_icon;
            public TextView social_item_txt;
            public ImageView social_item_stickers;
        }
    }
}
