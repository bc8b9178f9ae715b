/*
 * Activity that lists stickers page by page and switches between a default keyword listing and a
 * text search. The current loader reports each page through onLoadFinished with a Bundle carrying
 * isEnd and isTop, and the page is appended or prepended to gridData, which the list adapter
 * wraps. Scrolling near the bottom asks the loader for more and shows an animated footer until
 * isEnd arrives. Starting or cancelling a search clears the list, stops the loader and starts a
 * new one. A receiver registered in onCreate and removed in onDestroy refreshes the list when new
 * stickers are announced.
 */
package com.fenlabex.view.emoticonview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlabex.baseinfo.EmoticonBean;
import com.fenlabex.constant.Constant;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;

import java.util.ArrayList;

import net.frakbot.imageviewex.ImageViewNext;

public class CustomStickerHome extends StickerBase implements FeedbackLoader<CustomStickerHome.LoaderList>{
	
	private ListView stickerGrid = null;
	private GridAdapter<StickerGridAdapter<CustomStickerHome>> adapter = null;
	/**
	 * Holds either the keyword loader or a search loader; each swap points its feedback at this
	 * activity before loadInit.
	 */
	private StickerLoader<FeedbackLoader<LoaderList>> loader = null;
	private LoaderList gridData = null;
	/**
	 * Changed only by a finished load's bundle, and it keeps its value until a later bundle
	 * carries the key. While it is true, near-bottom scrolling hides the footer instead of
	 * loading.
	 */
	private boolean isEnd = false;
	private View empty_view;
	private View view1;
	private Button search_btn;
	private EditText search_edittext;
	private Button search_cancel;
	private ImageView clear_txt;
	private View foot;
	private TextView foot_more;
	private ImageView foot_progress;
	
	private NewStickersReceiver mNewStickersReceiver;
	
	public static enum LoaderFlag{
		KeyWord,
		Search
	}
	
	public final class ViewHolder{
		public ImageViewNext sticket_img;
		public TextView sticket_txt;
		public ProgressBar imgProgress = null;
	}
	
	public static class LoaderList extends ArrayList<EmoticonBean>{

		private static final long serialVersionUID = 1L;
		
	} 
	
	@Override
	protected int getContentViewLayout() {
		return (R.layout.custom_sticker_home);
	}
	@Override
	public DigiApplication getApp() {
		return (DigiApplication)this.getApplicationContext();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listContainer = LayoutInflater.from(this);
		createReceiver();
		try {
			// A failure here is only logged, so onCreate goes on without a title.
			getSupportActionBar().setTitle(R.string.open_stickers);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The adapter reads this one list; later code clears and fills it in place and never
		// replaces it.
		gridData = new LoaderList();
		loader = new StickerKeyWordLoader();
		loader.setFeedBack(this);		
		empty_view = listContainer.inflate(R.layout.sticker_empty, null);
		view1 = this.findViewById(R.id.search_sticker);
		view1.setVisibility(View.VISIBLE);
		search_edittext = (EditText)findViewById(R.id.search_edittext);
		clear_txt = (ImageView)findViewById(R.id.clear_txt); 
		stickerGrid = (ListView) findViewById(R.id.sticker_grid);
		stickerGrid.setEmptyView(empty_view);
		sticker_progressBar = (ProgressBar)findViewById(R.id.sticker_progressBar);
		search_btn = (Button)findViewById(R.id.search_btn);
		search_btn.setOnClickListener(searchClickListener);
		search_cancel = (Button)findViewById(R.id.search_cancel);
		search_cancel.setOnClickListener(cancelClickListener);
		foot = listContainer.inflate(R.layout.pull_to_refresh_foot, null);
		foot_more = (TextView) foot.findViewById(R.id.listview_foot_more);
		foot_progress = (ImageView) foot.findViewById(R.id.listview_foot_progress);
		
		// The footer is added before setAdapter, which older ListView versions require for
		// addFooterView.
		stickerGrid.addFooterView(foot);
		adapter = new GridAdapter<StickerGridAdapter<CustomStickerHome>>(this,
				 new StickerGridAdapter<CustomStickerHome>(this,gridData));		

		stickerGrid.setAdapter(adapter);
		
		stickerGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				
			}
			
			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// No load-more happens until the adapter reports items, so the first page comes
				// only from loadInit.
				if(adapter == null || adapter.getCount() == 0) return;
				
                // totalItemCount includes the footer row. With 20 rows plus the footer (21) and
                // first 12, count 9 visible, 12 + 9 = 21 >= 20 triggers. The check runs on every
                // onScroll callback, so loadMore may be called repeatedly while the bottom stays
                // in view.
                if(firstVisibleItem +visibleItemCount >= totalItemCount-1) {
                	if(isEnd){
                		foot_more.setVisibility(View.GONE);
            			foot_progress.setVisibility(View.GONE);
            			((AnimationDrawable)foot_progress.getBackground()).stop();
                	}else{
                		// The footer text and animation start only on the first trigger; later
                		// triggers just call loadMore.
                		if(foot_more.getVisibility()!=View.VISIBLE){
                			foot_more.setVisibility(View.VISIBLE);
                			foot_more.setText(R.string.app_loading);
                			foot_progress.setVisibility(View.VISIBLE);
                		    ((AnimationDrawable)foot_progress.getBackground()).start();
                			
                		}
                		loader.loadMore();
                    }
                }
			}
		});
		
		search_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		            // Search and unspecified actions are both handled, and true consumes the
		            // action even when Utils.isEmpty blocks the search.
		            if (actionId == EditorInfo.IME_ACTION_SEARCH || 
		            		actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {		               
		                String keyword = v.getText().toString();
		    			
		    			if(!Utils.isEmpty(keyword)){	
		    				searchAction(keyword);
		    			}
		    			
		                return true;
		            }
		            return false;
		        }
		});
		
		clear_txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				search_edittext.setText("");
				arg0.setVisibility(View.GONE);
			}
		});
		
		search_edittext.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear icon follows the text: shown once there is any, hidden when the field
				// becomes empty, including after clear_txt itself empties it.
				if (s.length() > 0 && clear_txt.getVisibility() != View.VISIBLE) {
					clear_txt.setVisibility(View.VISIBLE);
				}
				if (s.length() == 0 && clear_txt.getVisibility() == View.VISIBLE) {
					clear_txt.setVisibility(View.GONE);
				}				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {			
			}
		});
		// The first page is requested only after every view and listener is set, since the
		// feedback updates the list.
		loader.loadInit();
	}
	
	@Override
	public void applySelfActionBar() {
		super.applySelfActionBar();

	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){		  
		super.onActivityResult(requestCode, resultCode, data);	
		// This switches on resultCode, not requestCode. A child returning 10006 or 10007 makes
		// this activity pass the same code and data to its own caller and close.
		switch (resultCode) {
			case 10006:
				setResult(10006, data);
				finish();
				break;
			case 10007:
				setResult(10007, data);
				finish();
				break;
		}
	}
	
	/**
	 * Returns false without touching the input method when no view has focus; otherwise it returns
	 * the InputMethodManager's result.
	 */
	private boolean hideKeyBoard(ResultReceiver receiver){
		if(this.getCurrentFocus() != null){
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        return imm.hideSoftInputFromWindow(this.getCurrentFocus()
	        		.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS,receiver);	      
		}else{
			return false;
		}
        
	}

	private void searchAction(String keyword) {
		if(gridData != null){
			// The adapter is notified right away so the list matches the cleared data.
			gridData.clear();
		}
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
		hideKeyBoard(null);
		if(loader!=null){
			// The previous loader gets loadStop before a StickerSearchLoader for the keyword
			// replaces it and starts at once.
			loader.loadStop();
		}				
		loader = new StickerSearchLoader(keyword);
		loader.setFeedBack(this);
		loader.loadInit();
		// The main progress bar stays up until the next onLoadFinished hides it, and the footer is
		// reset so the new list starts without the loading row.
		sticker_progressBar.setVisibility(View.VISIBLE);
		
		if(search_btn.getVisibility()==View.VISIBLE){
			search_btn.setVisibility(View.GONE);
		}
		if(search_cancel.getVisibility()!=View.VISIBLE){
			search_cancel.setVisibility(View.VISIBLE);
		}
		
		foot_more.setVisibility(View.GONE);
		foot_progress.setVisibility(View.GONE);
		((AnimationDrawable)foot_progress.getBackground()).stop();
	}

	/**
	 * Undoing a search reverses searchAction: the buttons swap back, the field empties, the data
	 * clears and a fresh StickerKeyWordLoader starts from its first page.
	 */
	View.OnClickListener cancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if(search_btn.getVisibility()!=View.VISIBLE){
				search_btn.setVisibility(View.VISIBLE);
			}
			if(search_cancel.getVisibility()==View.VISIBLE){
				search_cancel.setVisibility(View.GONE);
			}
			sticker_progressBar.setVisibility(View.VISIBLE);
			search_edittext.setText("");
			if(gridData != null){
				gridData.clear();
			}
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
			if(loader!=null){
				loader.loadStop();
			}
			loader = new StickerKeyWordLoader();
			loader.setFeedBack(CustomStickerHome.this);
			loader.loadInit();
		}
		
	};

	View.OnClickListener searchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String keyword = search_edittext.getText().toString();			
			if(!Utils.isEmpty(keyword)){
				
				searchAction(keyword);
			}
		}
	};

	@Override
	public void onLoadFinished(Bundle bundle, LoaderList data) {
		// Any finished load, even an empty one, hides the main progress bar.
		if(sticker_progressBar.getVisibility()==View.VISIBLE){
			sticker_progressBar.setVisibility(View.GONE);
		}
		// Without a bundle the data is ignored, but the adapter is still notified.
		if (bundle != null) {
			boolean isTop = false;
			if (bundle.containsKey("isEnd")) {
				isEnd = bundle.getBoolean("isEnd", false);
			}
			if (bundle.containsKey("isTop")) {
				isTop = bundle.getBoolean("isTop", false);
			}
			if(data!=null && data.size()>0){
				// A null or empty page changes nothing; otherwise isTop prepends it and anything
				// else appends it.
				if(isTop){
					gridData.addAll(0, data);	
				}else{
					gridData.addAll(data);
				}			
			}				
		}		
		adapter.notifyDataSetChanged();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyReceiver();
	}
	
	private void createReceiver() {
		// The null check stops a second registration, and destroyReceiver clears the field so a
		// later call is a no-op.
		if(mNewStickersReceiver == null) {
			String broast = Constant.EmocType.StickerNewBroast.name();	        
	        IntentFilter intentFilter = new IntentFilter(broast);
	        mNewStickersReceiver = new NewStickersReceiver();
	        registerReceiver(mNewStickersReceiver,intentFilter);
		}
	}
	
	public void destroyReceiver() {
		if(mNewStickersReceiver != null) {
			unregisterReceiver(mNewStickersReceiver);
			mNewStickersReceiver = null;
		}		
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.custom_sticker_menu, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int curId = item.getItemId();
    	boolean result = true;
    	
    	switch(curId) {
    		case R.id.setting:  			
    			Intent intent = new Intent(this,StickerFavorites.class);
    			// Request code 10006 is also one of the result codes that onActivityResult
    			// forwards.
    			startActivityForResult(intent,10006);
    		break;
    		default:
    			result = super.onOptionsItemSelected(item);
    		break;
    	}	
		return result;
	}
	
	/**
	 * Only redraws the rows already in gridData; it does not ask a loader for new data.
	 */
	class NewStickersReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Constant.EmocType.StickerNewBroast.name())) { 
            	
            	   if (CustomStickerHome.this.adapter != null)
            	   {
            	       CustomStickerHome.this.adapter.notifyDataSetChanged();
            	   }
            }
        }
    }
}
