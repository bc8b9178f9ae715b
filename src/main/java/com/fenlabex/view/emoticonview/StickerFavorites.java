/*
 * Lists favorited sticker groups taken from the emoticon tab list, and lets the user open a group
 * or select and delete groups. A leading block of Page_Size tab entries is not shown, so adapter
 * position p maps to listData index Page_Size + p. The edit/done menu toggles edit mode, which
 * shows row checkboxes and a bar with select-all and delete. Selection lives in the adapter's
 * SparseBooleanArray keyed by position; select keeps the select-all box in step, and isClick stops
 * that change from reselecting every row. Deleting removes rows from listData, deletes them
 * through DataHelper and broadcasts a StickerFavor change.
 */
package com.fenlabex.view.emoticonview;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.baseinfo.EmoTabBarBean;
import com.fenlabex.constant.Constant;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.utils.EmoticonManager;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;

import java.util.ArrayList;

import net.frakbot.imageviewex.ImageViewNext;

public class StickerFavorites extends StickerBase{

    private ListView favorList = null;
    private StickerFavorAdapter adapter = null;
    private ArrayList<EmoTabBarBean> listData;
    /**
     * Hides the field of the same name in StickerBase; both are set from this activity in
     * onCreate.
     */
    protected LayoutInflater listContainer;
    private MenuItem mEditMenuItem, mDoneMenuItem;
    private boolean isEdit = false;
    private View select_bar = null;
    private CheckBox select_all = null;
    private Button delete_btn = null;
    /**
     * Number of leading tab entries not shown in the list.
     */
    private int Page_Size = 0;
    /**
     * Set to false just before code clears select-all, so its listener skips the bulk change. The
     * listener always sets it back to true.
     */
    private boolean isClick = true;


    @Override
    protected int getContentViewLayout() {
        return R.layout.favorite_list;
    }


    @Override
    public DigiApplication getApp() {
        return (DigiApplication)getApplicationContext();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listContainer = LayoutInflater.from(this);
        listData = EmoticonManager.getInstace().getEmocTabList();
        // Example: six tabs whose fourth group id is "collect" give Page_Size 4 and two rows. Two
        // tabs give Page_Size 2 and no rows.
        if(listData.size()>=4){
            EmoTabBarBean tempbean = listData.get(3);
            if(tempbean.getGroupId().equals("collect")){
                Page_Size = 4; //第4个为收藏时跳过前4个
            }else{
                Page_Size = 3; //否则跳过前3个
            }
        }else{
            Page_Size = listData.size();//如果小于4，则用listData.size(),防止数组越界
        }
        favorList = (ListView)findViewById(R.id.favor_list);
        favorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a row tap toggles that row's selection instead of opening the
                // group.
                if(isEdit){ //编辑状态时点击
                    if(adapter != null){
                        boolean isChecked = adapter.getSelectState(position);
                        adapter.select(position, !isChecked);
                        adapter.notifyDataSetChanged();
                    }

                }else{
                    int size = listData.size();
                    if(position<size){ //position从0开始
                        // Row 0 maps to tab index Page_Size.
                        EmoTabBarBean bean = listData.get(Page_Size + position);
                        Intent intent = new Intent(StickerFavorites.this,SubStickerHome.class);
                        intent.putExtra("keyword", bean.getGroupId());
                        intent.putExtra("cover_url", bean.getFavCoverUrl());
                        intent.putExtra("isLocal", true);
                        // Started with 10006. onActivityResult checks only the result code, and
                        // 10006 there forwards the data.
                        startActivityForResult(intent, 10006);
                    }
                }
            }
        });

        select_bar = (View)findViewById(R.id.select_bar);
        select_all = (CheckBox)findViewById(R.id.select_all);
        select_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isClick){
                    if(adapter != null){
                        adapter.selectAllOrUn(isChecked);
                    }
                }
                    // Always reset, so only the single callback that follows a programmatic clear
                    // is skipped.
                    isClick = true;

            }
        });
        delete_btn = (Button)findViewById(R.id.delete_btn);
        delete_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(adapter!= null){
                    // deleteSelectItem has already removed the rows from listData. The database
                    // delete and the broadcast run only when at least one row was removed.
                    ArrayList<EmoTabBarBean> list = adapter.deleteSelectItem();
                    if(list!=null&&list.size()>0){
                        DataHelper.deleteTabAndStickers(list);
                        sendBroadcast(Constant.EmocType.StickerFavor.name(), false);
                    }

                    // Clearing select-all with isClick true runs selectAllOrUn(false) through the
                    // listener, clearing any selection left over.
                    if(select_all.isChecked()){
                        select_all.setChecked(false);
                    }
                }

            }
        });
        adapter = new StickerFavorAdapter();
        favorList.setAdapter(adapter);
    }


    @Override
    public void applySelfActionBar() {
        super.applySelfActionBar();
        getSupportActionBar().setTitle(R.string.favorites);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with code 10006, the code StickerBase uses when returning a sticker to chat, is
        // passed to this activity's caller before finishing.
        if (resultCode == 10006 ) {

            setResult(10006, data);
            finish();
        }
    }

    /**
     * Clears the recycled row's bitmap so the previous cover does not show while the new one
     * loads.
     */
    private void resetViewHolder(ViewHolder holder)
    {
        holder.favor_img.setImageBitmap(null);
    }

    /**
     * Shows or hides the select bar, then refreshes the list so getView shows or hides each row
     * checkbox according to isEdit.
     */
    private void checkBoxIsShow(boolean isShow)
    {
        if (favorList != null)
        {
            if(isShow){
                if(select_bar.getVisibility() != View.VISIBLE){
                    select_bar.setVisibility(View.VISIBLE);
                }
            }else{
                if(select_bar.getVisibility() == View.VISIBLE){
                    select_bar.setVisibility(View.GONE);
                }
            }
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sticker_favorite_menu, menu);

        // Cached for updateMenu, which runs right after and needs both items to exist.
        mEditMenuItem = menu.findItem(R.id.edit);
        mDoneMenuItem = menu.findItem(R.id.done);
        updateMenu();

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean isDone = true;
        switch (menuItem.getItemId()){
            case R.id.edit:
            case R.id.done:
                // Both items flip edit mode. Entering edit mode clears any earlier selection.
                isEdit = !isEdit;
                if(isEdit){
                    if(adapter!= null){
                        adapter.selectAllOrUn(false);
                    }
                }

                checkBoxIsShow(isEdit);
                updateMenu();

                break;

            default:
            {
                isDone = super.onOptionsItemSelected(menuItem);
            }
            break;
        }

        return isDone;
    }


    private void updateMenu(){
        // With no rows, neither item is shown, so edit mode cannot be entered on an empty list.
        if(adapter == null || adapter.getCount() < 1){
            mEditMenuItem.setVisible(false);
            mDoneMenuItem.setVisible(false);
            return;
        }
        if(isEdit){ //编辑状态 当前菜单为完成
            mEditMenuItem.setVisible(false);
            mDoneMenuItem.setVisible(true);
        }else{
            mDoneMenuItem.setVisible(false);
            mEditMenuItem.setVisible(true);
        }
    }

    public class StickerFavorAdapter extends BaseAdapter{
        /**
         * Maps adapter position to checked state; a missing key reads as false.
         */
        private SparseBooleanArray isSelected = null;
        public StickerFavorAdapter() {
            isSelected = new SparseBooleanArray();
            // Seeds every current row as unchecked. This goes through select, so select-all is
            // also synced.
            selectAllOrUn(false);
        }


        /**
         * Example: six tabs with Page_Size 4 give two rows. Never negative, because it stays 0
         * when listData is no longer than Page_Size.
         */
        @Override
        public int getCount() {
            int count = 0;
            if ( listData.size() > Page_Size)
            {
                count = listData.size() - Page_Size;
            }
            return count;
        }


        @Override
        public Object getItem(int arg0) {
            return listData.get(Page_Size + arg0);
        }


        @Override
        public long getItemId(int arg0) {
            return arg0;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int item_index = position;
            ViewHolder holder = null;
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = listContainer.inflate(R.layout.favorite_list_item, null);
                holder.favor_checkBox = (CheckBox)convertView.findViewById(R.id.favor_checkBox);
                holder.favor_img = (ImageViewNext)convertView.findViewById(R.id.favor_img);
                holder.favor_keyword = (TextView)convertView.findViewById(R.id.favor_keyword);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
                resetViewHolder(holder);
            }
            Boolean isCheck= isSelected.get(position);
            if(isEdit){
                holder.favor_checkBox.setVisibility(View.VISIBLE);
            }else{
                holder.favor_checkBox.setVisibility(View.GONE);
            }
            EmoTabBarBean bean =  listData.get(Page_Size + position);
            String itemurl = bean.getFavCoverUrl();
            holder.favor_img.loadFromDiskOrUrl(itemurl, null);
            holder.favor_keyword.setText(bean.getGroupId());
            holder.favor_checkBox.setChecked(isCheck);
            // The checked state is kept on the tag so the click listener can flip it without
            // looking it up.
            holder.favor_checkBox.setTag(isCheck);
            final int _position = item_index;
            holder.favor_checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isCheck = (Boolean)v.getTag();
                    select(_position, !isCheck);
                    notifyDataSetChanged();

                }
            });
            return convertView;
        }


        /**
         * Counts checked entries over keys 0 to size-1. When that count plus Page_Size reaches
         * listData.size(), every row is selected and select-all is ticked. Example: Page_Size 4,
         * six tabs, both rows checked gives 2 + 4 >= 6. Any shortfall unticks it with isClick
         * false, so the listener leaves other rows alone.
         */
        public void select(int postion, boolean isChecked){
            isSelected.put(postion, isChecked);
            int count = 0;
            for(int i = 0; i < isSelected.size();i++){
                if(isSelected.get(i)) {
                    count ++;
                }
            }
            if(count + Page_Size >= listData.size()) {
                if(!select_all.isChecked()){
                    isClick = true;
                    select_all.setChecked(true);
                }
            }else {
                if(select_all.isChecked()){
                    isClick = false;
                    select_all.setChecked(false);
                }
            }
        }


        /**
         * Returns the stored state for the position, or false.
         */
        public boolean getSelectState(int postion){
            Boolean isCheck= false;
            if(postion <= isSelected.size()){
                isCheck = isSelected.get(postion);
            }
            return isCheck;
        }


        /**
         * Applies the state row by row through select and refreshes once at the end.
         */
        public void selectAllOrUn(boolean isChecked){
            int iCount = getCount();
            for (int i = 0; i < iCount; i++)
            {
                select(i, isChecked);
            }
            this.notifyDataSetChanged();
        }


        /**
         * Walks entries in key order. On a selected entry it deletes that entry and removes
         * listData element Page_Size + i without advancing i. On an unselected entry it advances
         * i. Removed beans are collected for the caller.
         */
        public ArrayList<EmoTabBarBean> deleteSelectItem(){
            ArrayList<EmoTabBarBean> list = new ArrayList<EmoTabBarBean>();
            for(int i = 0;i <isSelected.size();){
                boolean flag = isSelected.valueAt(i);
                if(flag){
                    isSelected.delete(isSelected.keyAt(i));
                    EmoTabBarBean bean = listData.remove(Page_Size + i);
                    if(bean != null){
                        list.add(bean);
                    }
                }else{
                    i++;
                }
            }
            // Leaves edit mode and hides the menu items when no rows remain after the delete.
            if(adapter == null || adapter.getCount()<=0){
                isEdit = false;
                checkBoxIsShow(isEdit);
                updateMenu();
            }
            // Resets the remaining rows to unchecked for their new positions.
            selectAllOrUn(false);
            return  list;
        }
    }

    /**
     * Row views cached on each row's tag so recycled rows skip findViewById.
     */
    public final class ViewHolder
    {
        public CheckBox favor_checkBox;
        public ImageViewNext favor_img;
        public TextView favor_keyword;
    }
}
