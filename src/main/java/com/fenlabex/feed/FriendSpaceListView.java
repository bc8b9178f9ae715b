/*
 * A ListView that lets the user drag the list past its top or bottom edge by scrolling the view
 * itself with resistance. A drag of at least 70dp past the top, once released, becomes a pull-down
 * refresh, and a pull-up refresh fires when scrolling stops within four items of the end.
 * dispatchTouchEvent moves the view's own scroll offset during a drag and, on release, starts a
 * Scroller that run() steps every 16 ms. The same loop updates a rotating progress drawable, which
 * dispatchDraw paints over the items. Both refresh flags stay set until the adapter's
 * notifyRefreshFinish reaches the private observer, and while they are set the drag and
 * scroll-stop triggers are held back. onLayout records child bottoms so that alignChildWithIME can
 * line an item's bottom up with the list's bottom.
 */
package com.fenlabex.feed;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.ListViewAutoScrollHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;

import java.util.ArrayList;

public class FriendSpaceListView extends ListView implements Runnable, AbsListView.OnScrollListener {

	/**
	 * Set when a pull-down refresh fires and cleared only by onRefreshFinish; while it is set,
	 * updateProgressDrawable spins the icon instead of tracking the drag.
	 */
	private boolean mIsPullDownRefreshing = false;
	private boolean mIsPullUpRefreshing = false;
	private boolean mIsPulling = false;
	/**
	 * Armed during a drag once the view is scrolled at least the threshold above its top, and
	 * consumed on ACTION_UP to fire the refresh.
	 */
	private boolean mNeedPullDownRefresh = false;
	private Scroller mScroller;
	private boolean mCanPullUp = false;
	private boolean mCanPullDown = false;
	/**
	 * setCanTriggerPullUpRefresh(false) turns off the near-end check in onScrollStateChanged.
	 */
	private boolean mCanTriggerPullUpRefresh = false;
	private static final int ANIMATION_DURATION = 300;
	/**
	 * Y of the previous touch event; each ACTION_MOVE takes the difference from it as the drag
	 * step.
	 */
	private float mLastY = 0;
	/**
	 * 70dp in pixels: the pull distance that arms a refresh and beyond which the progress icon
	 * stops moving with the content.
	 */
	private int mPullDownRefreshTrggerThreshold;
	private float mProgressDegrees = 0;
	private Drawable mProgressDrawable;
	/**
	 * Wall-clock milliseconds of the last progress update; the spin and the slide-back are
	 * measured from it, so it is reset just before run() is posted.
	 */
	private long mProgressLastDrawTime;
	private int mProgressWidth;
	private int mProgressHeight;
	private int mProgreassPaddingX;
	/**
	 * Top of the progress drawable in content coordinates; run() keeps reposting itself while this
	 * is not 0.
	 */
	private float mProgressY;
	private boolean mIsShowProgress;
	private ListRefreshListener listener;
	private RefreshDataSetOberver dataObserver = new RefreshDataSetOberver();
	private ListViewAutoScrollHelper helper = new ListViewAutoScrollHelper(this);
	/**
	 * First visible position minus header count at the last layout, the base used to index
	 * bottomList.
	 */
	private int firstChild;
	/**
	 * Child bottom edges in child order, captured in onLayout before the superclass lays the
	 * children out.
	 */
	private ArrayList<Integer> bottomList = new ArrayList<Integer>();

	public interface ListRefreshListener {
		public void onPullDownRefreshTriggered();

		public void onPullUpRefreshTriggered();
	}

	public FriendSpaceListView(Context context) {
		this(context, null);
	}

	public FriendSpaceListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FriendSpaceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		// Registered straight on the superclass so the near-end check always runs; the overridden
		// setOnScrollListener preserves it by wrapping outer listeners.
		super.setOnScrollListener(this);
		mPullDownRefreshTrggerThreshold = Utils.dipToInt(getContext(), 70);
		mCanPullDown = true;
		mCanPullUp = true;
		mCanTriggerPullUpRefresh = true;
		mProgressDrawable = getResources().getDrawable(R.drawable.fs_progress);
		mProgressWidth = mProgressDrawable.getIntrinsicWidth();
		mProgressHeight = mProgressDrawable.getIntrinsicHeight();
		mProgreassPaddingX = Utils.dipToInt(getContext(), 30);
		mProgressY = 0;
		mProgressDrawable.setBounds(mProgreassPaddingX, (int) mProgressY, mProgreassPaddingX + mProgressWidth,
				(int) mProgressY + mProgressHeight);
		mIsShowProgress = true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (!isRefreshing() && mCanTriggerPullUpRefresh) {
			if (scrollState == SCROLL_STATE_IDLE) {
				int totalItemCount = getCount();
				int lastVisibleItem = getLastVisiblePosition();
				// For example, with 30 items and last visible position 26 the gap is 4 and a
				// refresh fires, while 25 gives 5 and does not; the flag then blocks further stops
				// until onRefreshFinish.
				if (totalItemCount - lastVisibleItem <= 4) {
					mIsPullUpRefreshing = true;
					if (null != listener) {
						listener.onPullUpRefreshTriggered();
					}
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Null restores this view as the sole listener; any other listener is chained behind this
		// view's own handler instead of replacing it.
		super.setOnScrollListener(null == l ? this : new OnScrollListenerWrapper(this, l));
	}

	/**
	 * Forwards each callback first to this view, then to the outer listener.
	 */
	private class OnScrollListenerWrapper implements OnScrollListener {
		private OnScrollListener inner;
		private OnScrollListener outter;

		public OnScrollListenerWrapper(OnScrollListener inner, OnScrollListener outter) {
			this.inner = inner;
			this.outter = outter;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			inner.onScrollStateChanged(view, scrollState);
			outter.onScrollStateChanged(view, scrollState);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			inner.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			outter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

	}

	public void setShowProgress(boolean isShowProgress) {
		mIsShowProgress = isShowProgress;
	}

	public void setCanTriggerPullUpRefresh(boolean canTriggerPullUpRefresh) {
		mCanTriggerPullUpRefresh = canTriggerPullUpRefresh;
	}

	public void setRefreshListener(ListRefreshListener listener) {
		this.listener = listener;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mIsShowProgress) {
			Rect bounds = mProgressDrawable.getBounds();
			int w = mProgressWidth;
			int h = mProgressHeight;
			// Integer division happens before the float conversion, so an odd width of 25 gives a
			// pivot of 12; the rotation turns about the drawable's centre.
			float px = w / 2;
			float py = h / 2;
			int saveCount = canvas.save();
			canvas.rotate(mProgressDegrees, bounds.left + px, bounds.top + py);
			mProgressDrawable.draw(canvas);
			canvas.restoreToCount(saveCount);
		}
	}

	/**
	 * Picks one of three modes. While refreshing, it spins the icon and holds it the threshold
	 * below the visible top. While dragging, the rotation follows the pull distance. Otherwise, it
	 * slides the icon up until its top reaches 0.
	 */
	private void updateProgressDrawable() {
		int moveDistance = getScrollY();
		if (mIsPullDownRefreshing) {
			long currentTime = System.currentTimeMillis();
			// 540 degrees per second; for example, 16 ms since the last frame gives 0.016 * 540 =
			// 8.64 degrees.
			float deltaDegrees = ((float) (currentTime - mProgressLastDrawTime) / 1000) * 540;
			mProgressLastDrawTime = currentTime;
			mProgressDegrees -= deltaDegrees;
			mProgressY = mPullDownRefreshTrggerThreshold + moveDistance;
		} else if (mIsPulling) {
			// A downward pull makes moveDistance negative, so the angle is positive; with width 40
			// and a pull of -100, the result is 18000 / (π*20) ≈ 286.5, times 2.5 ≈ 716 degrees.
			mProgressDegrees = -(float) ((moveDistance * 180) / (Math.PI * mProgressWidth / 2)) * 2.5f;
			if (Math.abs(moveDistance) > mPullDownRefreshTrggerThreshold) {
				// Content is drawn shifted by the scroll, so threshold + moveDistance keeps the
				// icon at a fixed threshold below the on-screen top; for example, 140 + (-200) =
				// -60 appears at 140.
				mProgressY = mPullDownRefreshTrggerThreshold + moveDistance;
			} else {
				mProgressY = 0;
			}
		} else {
			long currentTime = System.currentTimeMillis();
			// 300 px per second, so a 16 ms frame moves the icon up by 4.8 px.
			float deltaDistance = ((float) (currentTime - mProgressLastDrawTime) / 1000) * 300;
			mProgressLastDrawTime = currentTime;
			mProgressY -= deltaDistance;
			if (mProgressY < 0) {
				mProgressY = 0;
			}
		}
		mProgressDrawable.setBounds(mProgreassPaddingX, (int) mProgressY, mProgreassPaddingX + mProgressWidth,
				(int) mProgressY + mProgressHeight);
		invalidate();
	}

	/**
	 * Starts a pull-down refresh from code: it animates any offset back to 0, notifies the
	 * listener and starts the frame loop, the same as an armed release does.
	 */
	public void showProgressAndRefresh() {
		mScroller.startScroll(0, getScrollY(), 0, -getScrollY(), ANIMATION_DURATION);
		mIsPullDownRefreshing = true;
		mNeedPullDownRefresh = false;
		if (null != listener) {
			listener.onPullDownRefreshTriggered();
		}
		mProgressLastDrawTime = System.currentTimeMillis();
		this.post(this);
	}

	private boolean isRefreshing() {
		return mIsPullDownRefreshing || mIsPullUpRefreshing;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsPulling = false;
			mLastY = y;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mIsPulling = false;
			// If the view was dragged off its rest position, the release animates it back to 0 and
			// is consumed so the list does not handle it; the refresh fires only if it was armed.
			if (getScrollY() != 0) {
				if (mNeedPullDownRefresh) {
					mScroller.startScroll(0, getScrollY(), 0, -getScrollY(), ANIMATION_DURATION);
					mIsPullDownRefreshing = true;
					mNeedPullDownRefresh = false;
					if (null != listener) {
						listener.onPullDownRefreshTriggered();
					}
				} else {
					mScroller.startScroll(0, getScrollY(), 0, -getScrollY(), ANIMATION_DURATION);
				}
				mProgressLastDrawTime = System.currentTimeMillis();
				this.post(this);
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A positive delta means the finger moved down.
			float delta = y - mLastY;
			mLastY = y;
			// A pull-down needs the first item attached at the very top; otherwise the move falls
			// through to the pull-up check.
			if (mCanPullDown && 0 == getFirstVisiblePosition()) {
				View child = getChildAt(0);
				if (null == child) {
					break;
				}
				int top = child.getTop();
				if (0 == top) {
					int scrollY = getScrollY();
					// The pull continues when the finger moves down, holds still mid-drag, or
					// moves up while the view is still above its top so it can be pushed back.
					boolean isPulling = (delta > 0 || delta == 0 && mIsPulling || scrollY < 0 && delta <= 0);
					if (isPulling) {
						if (!mIsPulling) {
							mIsPulling = true;
						}
						boolean isTrigger = -getScrollY() >= mPullDownRefreshTrggerThreshold;
						// The armed state is frozen while a refresh runs, so a release during a
						// refresh does not fire another one.
						if (isTrigger != mNeedPullDownRefresh && !isRefreshing()) {
							mNeedPullDownRefresh = isTrigger;
						}
						// The scroll moves 1/1.8 of the finger, so 18 px down gives -10. The clamp
						// stops at 0: from scrollY -5, a move of 18 px up gives +10, which is cut
						// to +5.
						int scrollDelta = (int) (-delta / caluResistance());
						if (scrollDelta + scrollY > 0) {
							scrollDelta = -scrollY;
						}
						scrollBy(0, scrollDelta);
						updateProgressDrawable();
						return true;
					}
				}
			}
			// A pull-up needs the last item fully visible, which is checked by comparing its
			// visible rect height with its full height.
			if (mCanPullUp && getLastVisiblePosition() == getCount() - 1) {
				View child = getChildAt(getChildCount() - 1);
				if (null == child) {
					break;
				}
				Rect temp = new Rect();
				child.getLocalVisibleRect(temp);
				if (temp.height() == child.getHeight()) {
					int scrollY = getScrollY();
					boolean isPulling = (delta < 0 || delta == 0 && mIsPulling || scrollY > 0 && delta >= 0);
					if (isPulling) {
						if (!mIsPulling) {
							mIsPulling = isPulling;
						}
						int scrollDelta = (int) (-delta / caluResistance());
						// Mirrors the pull-down clamp so that a push back down stops at 0 instead
						// of scrolling past it.
						if (scrollDelta + scrollY < 0) {
							scrollDelta = -scrollY;
						}
						scrollBy(0, scrollDelta);
						return true;
					}
				}
			}
			// No edge drag on this move, so the event goes to normal list scrolling.
			mIsPulling = false;
			break;
		default:
			break;
		}
		ev.offsetLocation(0, -getScrollY());
		return super.dispatchTouchEvent(ev);
	}

	private float caluResistance() {
		return 1.8f;
	}

	/**
	 * One animation frame: it steps the Scroller and moves the icon. During a refresh the icon top
	 * stays at the threshold, so the loop keeps spinning until the refresh ends and the icon
	 * slides back to 0.
	 */
	@Override
	public void run() {
		boolean isProgressNeedRefresh = false;
		boolean isScrollNeedRefresh = false;
		if (!mScroller.isFinished()) {
			isScrollNeedRefresh = mScroller.computeScrollOffset();
			int scrollY = mScroller.getCurrY();
			scrollTo(0, scrollY);
		}
		updateProgressDrawable();
		if (mProgressDrawable.getBounds().top != 0) {
			isProgressNeedRefresh = true;
		}
		if (isScrollNeedRefresh || isProgressNeedRefresh) {
			// The next step comes a frame (16 ms) later, not at once (a busy loop on the UI thread).
			this.postDelayed(this, 16);
		}
	}

	/**
	 * Keeps a second observable next to BaseAdapter's so that notifyRefreshFinish and
	 * notifyAlignFeed can reach the list's observer; change and invalidate events go to both.
	 */
	public static abstract class FriendSpcceListAdapter extends BaseAdapter {
		private final RefreshListDataSetObservable mDataSetObservable = new RefreshListDataSetObservable();

		/**
		 * These overloads take only RefreshDataSetOberver; observers added through the ListAdapter
		 * signature land only in BaseAdapter's list.
		 */
		public void registerDataSetObserver(RefreshDataSetOberver observer) {
			mDataSetObservable.registerObserver(observer);
			super.registerDataSetObserver(observer);
		}

		public void unregisterDataSetObserver(RefreshDataSetOberver observer) {
			mDataSetObservable.unregisterObserver(observer);
			super.unregisterDataSetObserver(observer);
		}

		@Override
		public void notifyDataSetChanged() {
			mDataSetObservable.notifyChanged();
			super.notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetInvalidated() {
			mDataSetObservable.notifyInvalidated();
			super.notifyDataSetInvalidated();
		}

		/**
		 * Always reports success.
		 */
		public void notifyRefreshFinish() {
			mDataSetObservable.notifyRefreshFinish(true);
		}
		
		public void notifyAlignFeed(int feedBeanIndex){
			mDataSetObservable.notifyAlignFeed(feedBeanIndex);
		}

	}

	private static class RefreshListDataSetObservable extends DataSetObservable {

		void notifyRefreshFinish(boolean isSuccess) {
			synchronized (mObservers) {
				// Walks the list from last to first while holding the observers lock, and calls
				// only RefreshDataSetOberver instances.
				for (int i = mObservers.size() - 1; i >= 0; i--) {
					DataSetObserver observer = mObservers.get(i);
					if (observer instanceof RefreshDataSetOberver) {
						((RefreshDataSetOberver) observer).onRefreshFinish(isSuccess);
					}
				}
			}
		}
		
		void notifyAlignFeed(int feedBeanIndex){
			synchronized (mObservers) {
				for (int i = mObservers.size() - 1; i >= 0; i--) {
					DataSetObserver observer = mObservers.get(i);
					if (observer instanceof RefreshDataSetOberver) {
						((RefreshDataSetOberver) observer).onAlignFeed(feedBeanIndex);
					}
				}
			}
		}
	}

	private class RefreshDataSetOberver extends DataSetObserver {
		public RefreshDataSetOberver() {
			super();
		}

		public void onChanged() {
		}

		public void onRefreshFinish(boolean isSuccess) {
			// Clearing both flags re-enables the drag and scroll-stop triggers.
			if (isRefreshing()) {
				mIsPullDownRefreshing = false;
				mIsPullUpRefreshing = false;
			}
		}
		
		public void onAlignFeed(int feedBeanIndex){
			alignChildWithIME(feedBeanIndex);
		}
	}

	public void setAdapter(FriendSpcceListAdapter adapter) {
		ListAdapter oldAdapter = getAdapter();
		// With header views the list wraps the adapter, so it unwraps it to unregister the
		// observer from the real adapter.
		if (oldAdapter instanceof HeaderViewListAdapter) {
			oldAdapter = ((HeaderViewListAdapter) oldAdapter).getWrappedAdapter();
		}
		if (oldAdapter instanceof FriendSpcceListAdapter) {
			((FriendSpcceListAdapter) oldAdapter).unregisterDataSetObserver(dataObserver);
		}
		super.setAdapter(adapter);
		if (null != adapter) {
			adapter.registerDataSetObserver(dataObserver);
		}
	}

	/* 重写getLayoutParams()，将topMargin的值强行修改为-45dp */
	@ViewDebug.ExportedProperty(deepExport = true, prefix = "layout_")
	@Override
	public android.view.ViewGroup.LayoutParams getLayoutParams() {
		// Only LinearLayout and FrameLayout params are changed, and the margin is written into the
		// params object on every read; any other type is returned as is.
		ViewGroup.LayoutParams lp = super.getLayoutParams();
		if (lp instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) lp).topMargin = Utils.dipToInt(getContext(), -45);
		} else if (lp instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) lp).topMargin = Utils.dipToInt(getContext(), -45);
		}
		return lp;
	}


	/**
	 * Scrolls so the anchor item's bottom, as recorded at the last layout, lines up with this
	 * view's bottom; for example, a recorded 900 against 700 scrolls by 200. If the item was not
	 * recorded, it selects the next position instead.
	 */
	public void alignChildWithIME(int anchorChild) {
		int archorPosition = getBottom();
		int anhorChildIndex =  anchorChild-firstChild;
		if (anhorChildIndex >= 0 && bottomList.size()>anhorChildIndex) {
			int bottom = bottomList.get(anhorChildIndex);
			helper.scrollTargetBy(0, bottom-archorPosition);
		}else{
			setSelection(anchorChild+1);
		}
		
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int headerViewCount = getHeaderViewsCount();
		// Captured before super.onLayout, so firstChild and bottomList describe the layout from
		// before this pass.
		firstChild = getFirstVisiblePosition() - headerViewCount;
		int count = getChildCount();
		bottomList.clear();
		for(int i=0;i<count;i++){
			View child = getChildAt(i);
			bottomList.add(child.getBottom());
		}
		super.onLayout(changed, l, t, r, b);
	}

}
