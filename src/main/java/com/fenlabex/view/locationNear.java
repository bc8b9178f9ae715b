/*
 * Place picker: onCreate parses the places JSON from the intent extras, puts a row for the current
 * location at index 0, and shows the icon, name and vicinity of each entry through
 * locationNearAdapter. The chosen row is tracked in selectedIdx and marked in the adapter's
 * class-level isSelected map. Pressing back returns the chosen entry as a JSON string, together
 * with its index, using result code 4, and then finishes.
 */
package com.fenlabex.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.adapter.locationNearAdapter;
import com.fenlabex.view.modules.MMImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class locationNear extends DigiBaseActivity {

    private Intent intent;
    private Bundle bundle;
    private String szLocation;
    ListView listView;
    locationNearAdapter listViewAdapter;

    FastJSONArray jsArray = new FastJSONArray();
    FastJSONObject json;
    private MMImageButton imgBtnLeft;
    private MMImageButton imgBtnRight;
    private TextView title;
    /**
     * Also used as the list position. With no "index" extra, Bundle.getInt returns 0, which selects
     * the current location, the first row.
     */
    private  int selectedIdx=0;//被选择列表项

    @Override
    protected int getContentViewLayout() {
        return R.layout.location_near_lv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.select_location);

        intent =  getIntent();
        bundle = getIntent().getExtras();
        // places must hold an object with a results array, and loc must hold the current location
        // as a JSON object.
        String places=bundle.getString("places");
        selectedIdx=bundle.getInt("index");
        szLocation=bundle.getString("loc");
        try {

            json = JSON.parseObject(places);
            jsArray=json.getJSONArray("results");
        }catch(Throwable e){
            e.printStackTrace();
        }

        // Index 0 is reserved for the current location, so a row for it is put in front of the
        // results.
        //当前位置需作为第一项插入列表
        {
            FastJSONObject szLocationObj=new FastJSONObject();
            //解析地址，
            try {

                FastJSONObject jsLocation=JSON.parseObject(szLocation);
                // The first result is copied through a string round trip to act as a template, so
                // the location row has the same geometry.location shape. When latitude is present,
                // its lat, lng, name and vicinity are overwritten from the location; otherwise the
                // location object is used as the row unchanged.
                szLocationObj=JSON.parseObject(jsArray.getJSONObject(0).toString());
                if(jsLocation.has("latitude")){
                    szLocationObj.getJSONObject("geometry").getJSONObject("location").put("lat",jsLocation.getString("latitude"));
                    szLocationObj.getJSONObject("geometry").getJSONObject("location").put("lng",jsLocation.getString("longitude"));
                    szLocationObj.put("name",jsLocation.getJSONObject("address").getString("street"));
                    // vicinity joins city, street and street number with single spaces; for
                    // example, city Berlin, street Main and number 5 give "Berlin Main 5".
                    String szStreetNo=jsLocation.getJSONObject("address").getString("city")+" "+jsLocation.getJSONObject("address").getString("street")+" "
                            +jsLocation.getJSONObject("address").getString("street_number");
                    szLocationObj.put("vicinity",szStreetNo);
                }else{
                    szLocationObj=jsLocation;
                }


            }catch(Throwable e){
                e.printStackTrace();
            }
            // The row is prepended as text: the array's leading bracket is cut off and the row
            // plus a comma put in front, so "[A,B]" becomes "[L,A,B]". If the reparse fails,
            // jsArray keeps the results without the row.
            String szJsArray=jsArray.toString();
            szJsArray=szJsArray.substring(1,szJsArray.length());
            String s="["+szLocationObj.toString()+","+szJsArray;
            try {
                 jsArray=JSON.parseArray(s);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }



        listView = (ListView)findViewById(R.id.lv_location_near);
        listView.setScrollingCacheEnabled(false);

        listViewAdapter = new locationNearAdapter(this,getListItems());
        listView.setAdapter(listViewAdapter);
        // isSelected is reached through the adapter class rather than this instance and is keyed
        // by row position.
        locationNearAdapter.isSelected.put(selectedIdx, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

               selectedIdx=position;
               // Every row index up to the adapter's count is rewritten, so exactly one position
               // is true before the list is redrawn.
               for (int i=0;i<listViewAdapter.getCount();i++){
                   if(i==position){
                       locationNearAdapter.isSelected.put(i,true);
                   }else{
                       locationNearAdapter.isSelected.put(i,false);
                   }
               }
                listViewAdapter.notifyDataSetChanged();
            }
        });

    }
    private List<Map<String,Object>> getListItems(){
        List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();

        // An entry that throws is skipped with a stack trace, so the row list can be shorter than
        // jsArray.
        for(int i = 0; i < jsArray.length(); i++) {

            try {

                FastJSONObject jsonObj=jsArray.getJSONObject(i);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("icon", jsonObj.get("icon"));
                map.put("name", jsonObj.get("name"));
                map.put("vicinity", jsonObj.get("vicinity"));

                listItems.add(map);
            } catch(Throwable e){
                e.printStackTrace();
            }
        }

        return listItems;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a first back press acts, since repeats are ignored. The reply bundle is the
        // incoming extras with json and index added. The method returns true for every key, so no
        // key event reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            try {
                bundle.putString("json",  jsArray.getJSONObject(selectedIdx).toString());
                bundle.putInt("index", selectedIdx);
            }catch(Throwable e){
                e.printStackTrace();
            }
            intent.putExtras(bundle);
            setResult(4, intent);
            finish();

        }
        return true;
    }

}
