/*
 * Fragment that pages through one emoticon group. Its arguments give the type and group id, and
 * EmoticonManager supplies the page count. A FragmentPagerAdapter on the child fragment manager
 * creates one page fragment per position: Emoji pages are FaceFragments wired to the listener
 * given by the panel, and sticker types get StickerFragments. A CirclePageIndicator tracks the
 * pager.
 */
package com.fenlabex.view.emoticonview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlabex.constant.Constant;
import com.fenlabex.utils.CirclePageIndicator;
import com.fenlabex.utils.EmoticonManager;
import com.fenlabex.view.R;

public class FaceViewPagerFragment extends Fragment {
	private ViewPager mPager;
	private CirclePageIndicator mIndicator;
	private FacePagerAdapter mAdapter;
	private FaceAdapter.OnFaceClickListener mListener;
	private Constant.EmocType type;
	private String groupName;
	private int count = 0;//总页数

	public void setOnFaceClickListener(FaceAdapter.OnFaceClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.face_viewpager_fragment_layout, null);

		mPager = (ViewPager) view.findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The arguments are read and the pager adapter rebuilt on every start, so the page count is
	 * fresh each time. The indicator is hidden with fewer than two pages, for example a group that
	 * fits on one page.
	 */
	@Override
	public void onStart() {
		super.onStart();
		initParams();
		
		if (count<2 && mIndicator !=null) {
			mIndicator.setVisibility(View.GONE);
		}
		else if (mIndicator.getVisibility() == View.GONE) {
			mIndicator.setVisibility(View.VISIBLE);
		}
		
		mAdapter = new FacePagerAdapter(getChildFragmentManager(),count);
		mPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mPager);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initParams() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			String typeName = bundle.getString("type");
			// The type arrives as the enum's name, so valueOf recovers it; a name matching no
			// constant throws IllegalArgumentException.
			type = Constant.EmocType.valueOf(typeName);
			groupName = bundle.getString("groupName");
			count = EmoticonManager.getInstace().getStickerListCount(getActivity(),type,groupName);
		}
	}

	public class FacePagerAdapter extends FragmentPagerAdapter {

		private int mCount = 0;

		public FacePagerAdapter(FragmentManager fm,int count) {
			super(fm);
			mCount = count;
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentFactory(position);
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// For example, page 2 of an Emoji group is titled Emoji2.
			return type.name()+position;
		}

		/**
		 * Accepts only 1 to 10 pages; other values leave the count unchanged.
		 */
		public void setCount(int count) {
			if (count > 0 && count <= 10) {
				mCount = count;
				notifyDataSetChanged();
			}
		}

	}

	private Fragment fragmentFactory(int position) {
		Log.d("fragmentFactory", "position：" + position);
		Fragment fragment = null;

		switch (type) {
		case Emoji:
			fragment = new FaceFragment();
			((FaceFragment) fragment).setOnFaceClickListener(mListener);
			break;
		case StickerDefault:
		case Recent:
		case StickerCustom:
		case StickerCollect:
			fragment = new StickerFragment();
			break;
		default:
			break;
		}

		Bundle args = new Bundle();
		args.putInt("position", position);
		// Children receive the type as a Serializable enum, unlike the string name this fragment
		// reads from its own arguments.
		args.putSerializable("type", type);
		args.putString("groupName", groupName);
		fragment.setArguments(args);
		return fragment;
	}
}
