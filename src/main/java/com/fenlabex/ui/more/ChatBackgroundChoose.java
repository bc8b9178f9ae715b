/*
 * Lets the user pick one of six bundled chat backgrounds for a session, with a full-size preview
 * and a horizontal strip of thumbnails. bgList and bgListMini are parallel lists in which the same
 * index gives a background and its thumbnail. selectedBackground holds the chosen full-size
 * resource id. Tapping a thumbnail updates the preview and redraws the strip so the selection
 * marker moves. Done stores type 2 and the id for the session, and both buttons return 10005.
 */
package com.fenlabex.ui.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenlabex.ui.HorizontalListView;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

import java.util.ArrayList;

public class ChatBackgroundChoose extends DigiBaseActivity {
	public static enum IntentParam {
		ServerSessionId
	}

	private ProgressBar progressBar;
	private ListAdapter listAdapter;
	private ArrayList<Integer> bgList;
	private ArrayList<Integer> bgListMini;
	private ImageView backgroundImage;
	private HorizontalListView listView;

	private View doneButton;

	long mServerSessionId;

	private int selectedBackground = -1;

	@Override
	protected int getContentViewLayout() {
		return R.layout.chat_background_choose;
	}

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent i = getIntent();
		// The id is read as an int extra and widened to long; 0 means there is no session, so the
		// screen closes.
		mServerSessionId = i.getIntExtra(IntentParam.ServerSessionId.name(), 0);
		if(mServerSessionId == 0) {
			this.finish();
			return;
		}

		setTitle(R.string.chat_background_choose);	

		getApp().getChatBgType(mServerSessionId);
			bgList = new ArrayList<Integer>();
			bgList.add(R.drawable.bg1);
			bgList.add(R.drawable.bg2);
			bgList.add(R.drawable.bg3);
			bgList.add(R.drawable.bg4);
			bgList.add(R.drawable.bg5);
			bgList.add(R.drawable.bg6);

			bgListMini = new ArrayList<Integer>();
			bgListMini.add(R.drawable.bg1_mini);
			bgListMini.add(R.drawable.bg2_mini);
			bgListMini.add(R.drawable.bg3_mini);
			bgListMini.add(R.drawable.bg4_mini);
			bgListMini.add(R.drawable.bg5_mini);
			bgListMini.add(R.drawable.bg6_mini);

			// When the saved id is 0, the fifth entry, bg5, is previewed and marked instead.
			selectedBackground = getApp().getChatBgResId(mServerSessionId);
			if (selectedBackground == 0) {
				selectedBackground = bgList.get(4);
			}

			
			listAdapter = new ListAdapter(this);

			progressBar = (ProgressBar) findViewById(R.id.action_progress);
			progressBar.setVisibility(View.GONE);
			backgroundImage = (ImageView) findViewById(R.id.background_image);
			backgroundImage.setBackgroundResource(selectedBackground);
			listView = (HorizontalListView) findViewById(R.id.listView);
			listView.setAdapter(listAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// The position indexes both lists, and notifyDataSetChanged makes getView
					// redraw the marker on the new choice.
					selectedBackground = bgList.get(position);
					backgroundImage.setBackgroundResource(bgList.get(position));
					listAdapter.notifyDataSetChanged();
				}
			});

			View cancelButton = findViewById(R.id.cancel_button);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					// Cancel saves nothing but still returns the same 10005 result as done.
					gotoChat();
				}
			});

			doneButton = findViewById(R.id.done_button);
			doneButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {			
                    // The previewed id is saved even when no thumbnail was tapped, so done with an
                    // untouched strip stores the preselected background.
                    getApp().setChatBgType(mServerSessionId, 2);
                    getApp().setChatBgResId(mServerSessionId, selectedBackground);
					gotoChat();
				}
			});
	}
	/**
	 * Sets result 10005 with no data and closes, after which ChatBackground closes too.
	 */
	private void gotoChat() {
            setResult(10005, null);
            finish(); 
        }
	/**
	 * Adapter over the thumbnail list; items carry no data object, and their ids equal their
	 * positions.
	 */
	private class ListAdapter extends BaseAdapter {
		private Context mContext;

		public ListAdapter(Context context) {
			mContext = context;
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		public boolean isEnabled(int position) {
			return true;
		}

		public int getCount() {
			return bgListMini.size();
		}

		public Object getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return i;
		}

		public boolean isEmpty() {
			return false;
		}

		/**
		 * Reuses convertView when one is given. The marker is visible only on the item whose
		 * full-size id equals selectedBackground, and INVISIBLE rather than GONE keeps each item's
		 * size the same.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = li.inflate(R.layout.chat_background_item, parent, false);
			}
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			View selection = view.findViewById(R.id.selection);
			// Clears any bitmap so only the thumbnail set as the background shows.
			imageView.setImageBitmap(null);
			int bgmini_rs = bgListMini.get(position);
			int bg_rs = bgList.get(position);
			imageView.setBackgroundResource(bgmini_rs);
			if (selectedBackground == bg_rs) {
				selection.setVisibility(View.VISIBLE);
			} else {
				selection.setVisibility(View.INVISIBLE);
			}
			return view;
		}
	}
}
