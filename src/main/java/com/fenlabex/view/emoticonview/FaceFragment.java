package com.fenlabex.view.emoticonview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * One page of faces: 20 faces and the backspace key, seven to a row.
 */
public class FaceFragment extends Fragment {
	private FaceAdapter.OnFaceClickListener mListener;

	public void setOnFaceClickListener(FaceAdapter.OnFaceClickListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridView grid = new GridView(getActivity());
		grid.setNumColumns(7);
		FaceAdapter adapter = new FaceAdapter(getActivity(), getArguments());
		adapter.setListener(mListener);
		grid.setAdapter(adapter);
		return grid;
	}
}
