package com.fenlabex.view.emoticonview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * One page of stickers: eight, four to a row.
 */
public class StickerFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridView grid = new GridView(getActivity());
		grid.setNumColumns(4);
		grid.setAdapter(new StickerAdapter(getArguments()));
		return grid;
	}
}
