/*
 * Makes a ListView with a pull-down header. Dragging down while the first row shows grows the
 * header's top padding and spins a progress circle, and releasing animates the header back. If the
 * circle was pulled past a threshold, it stays pinned and rotating through a 3-second load period,
 * then slides back up and the state returns to idle. Worker threads compute the animation steps
 * and post messages to a Handler, which applies the padding and margin changes. deltaCount,
 * currentState and firstVisibleItem are shared by the touch handler, the scroll listener, the
 * threads and the handler.
 */
package com.fenlabex.view.friendspace;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenlabex.view.R;

public class FriendSpaceListView extends ListView implements
		AbsListView.OnScrollListener
{
	/**
	 * This header is the list's first row. Its top padding equals the current pull distance.
	 */
	private View headView;
	private ImageView circle; //进度条的图标      

	//按住头部View滑动的存储变量和临界值
	private float lastDownY;
	/**
	 * The pull distance in pixels from the ACTION_DOWN y. The shrink thread also lowers it step by
	 * step.
	 */
	private int deltaCount;
	/**
	 * Measured once in the pre-draw listener and 0 until then.
	 */
	private int headViewHeight = 0;
	/**
	 * 48 dp in pixels. The circle's top must reach this for a release to start loading.
	 */
	private int CircleMarginTop; //用来保存转动的圈图标距离头顶距离的临界值

	// 从线程传递过来的信息
	private final int SHRINK_HEADVIEW = 99;
	private final int SHRINK_HEADVIEW_STAY_CIRCLE = 100;
	private final int LOAD_DATA = 101;
	private final int DISMISS_CIRCLE = 102;

	/**
	 * Handler() binds to the looper of the thread that builds this view, so changes posted by the
	 * worker threads run there.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			switch (message.what) {
			case SHRINK_HEADVIEW:
				setHeadViewPaddingTop(deltaCount);
				break;
			case SHRINK_HEADVIEW_STAY_CIRCLE:
				setHeadViewPaddingTop(deltaCount);
				setCircleStay();
				break;
			// Runs 3000 ms after a load starts. It slides the circle back and allows the next
			// pull.
			case LOAD_DATA:
				shrinkCircle(); //使转动的圈回到原点
				currentState = LoadState.LOADSTATE_IDLE; //准备下一次Load
				
				break;
			case DISMISS_CIRCLE:
				// arg1 holds the circle's new top margin. 0 marks the final step, and rotation
				// stops there.
				int margin = message.arg1;
				setCircleMargin(margin);
				if (margin == 0) {
					CircleAnimation.stopRotateAnmiation(circle);
				}
				break;
			}
		}
	};

	public interface LoadState {
		/** 无状态 */
		int LOADSTATE_IDLE = 0;
		/** 正在装载数据 */
		int LOADSTATE_LOADING = 1;
	}

	public FriendSpaceListView(Context context)
	{
		super(context);
		initHeadView(context);
	}

	public FriendSpaceListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initHeadView(context);
	}

	public FriendSpaceListView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		initHeadView(context);
	}

	private void initHeadView(Context context)
	{
		//设置背景
		this.setBackgroundColor(Color.WHITE);
		//设置circle的图标
		headView = LayoutInflater.from(context).inflate(R.layout.friend_space_head,
				null);
		addHeaderView(headView);
		//设置拉动的转圈图标
		circle = (ImageView) headView.findViewById(R.id.fs_progress);

		// The height is unknown until the first layout. The listener keeps the first positive
		// value, removes itself, and returns true so drawing goes ahead.
		headView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener()
				{
					@Override
					public boolean onPreDraw()
					{
						if (headView.getMeasuredHeight() > 0)
						{
							headViewHeight = headView.getMeasuredHeight();
							headView.getViewTreeObserver().removeOnPreDrawListener(
									this);
						}
						return true;
					}
				});
		
		this.setOnScrollListener(this);
		currentScrollState = SCROLL_STATE_IDLE;
		currentState = LoadState.LOADSTATE_IDLE;
		firstVisibleItem = 0;

		// Example: at density 2.0 this is 96 pixels.
		CircleMarginTop = (int) (48 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{

		float currentDownY = event.getY();  

		switch (event.getAction())
		{
		case MotionEvent.ACTION_UP:
			// A release only acts if the finger moved down, no load is running, the first row is
			// at the top and the header sits at the top edge.
			if (deltaCount > 0 && currentState != LoadState.LOADSTATE_LOADING
					&& firstVisibleItem == 0 && headView.getTop() == 0)
			{
				
				// The circle's position decides between starting a load and only retracting the
				// header.
				if (circle.getTop() >= CircleMarginTop)
				{
					shrinkHeadViewAndStayCircle(deltaCount, true);
					loadDataForThreeSecond();
					startCircleAnimation();
				}else {
					shrinkHeadViewAndStayCircle(deltaCount, false);
				}
			}
			break;

		case MotionEvent.ACTION_DOWN:
			lastDownY = currentDownY;
			break;

		case MotionEvent.ACTION_MOVE:
			
			// Negative when the finger moved up. grepDegree is the change since the previous move,
			// so deltaCount - grepDegree is the previous distance, which the animation uses as its
			// start.
			int nowDeltaCount = (int) (currentDownY - lastDownY);
			int grepDegree = nowDeltaCount - deltaCount;
			deltaCount = nowDeltaCount;

			if (deltaCount > 0 && currentState != LoadState.LOADSTATE_LOADING
					&& firstVisibleItem == 0
					&& headView.getBottom() >= headViewHeight)
			{
				// The header padding follows the finger one to one.
				setHeadViewPaddingTop(nowDeltaCount);
				setCircleViewStay();

				CircleAnimation.startCWAnimation(circle, deltaCount - grepDegree,
						deltaCount);
					
				
			}			
			break;
		}

		// The event is always passed on, so normal list scrolling still runs alongside the pull.
		return super.onTouchEvent(event);
	}
	
	/**
	 * 设置circle的新的top
	 */
	protected void setCircleMargin(int margin)
	{
		ViewGroup.MarginLayoutParams margin_lp = (MarginLayoutParams) circle.getLayoutParams();
		margin_lp.topMargin = margin;
		circle.setLayoutParams(margin_lp);
	}
	
	/**
	 * 设置circle固定悬浮在headview下面
	 */
	protected void setCircleStay() {
		ViewGroup.MarginLayoutParams margin_lp = (MarginLayoutParams) circle.getLayoutParams();
		// The circle's top inside the header is padding plus margin, so this keeps it at
		// CircleMarginTop. With a threshold of 96 and padding of 30, the margin is 66.
		margin_lp.topMargin = CircleMarginTop - headView.getPaddingTop();
		circle.setLayoutParams(margin_lp);//重新布局id_progress
	}
	
	private void startCircleAnimation()
	{
		CircleAnimation.startRotateAnimation(circle);
	}

	private void setCircleViewStay()
	{
		// Only once the pull passes the threshold. Before that the circle moves down with the
		// padding.
		if (headView.getPaddingTop() > CircleMarginTop)
		{
			ViewGroup.MarginLayoutParams params = (MarginLayoutParams) circle
					.getLayoutParams();
			params.topMargin = CircleMarginTop - headView.getPaddingTop();
			circle.setLayoutParams(params);//重新布局id_progress	
			
		}

	}

	private void loadDataForThreeSecond()
	{
		// Set before posting, so further pulls and releases are ignored until LOAD_DATA arrives
		// 3000 ms later.
		currentState = LoadState.LOADSTATE_LOADING;
		Message message = Message.obtain();
		message.what = LOAD_DATA;
		handler.sendMessageDelayed(message, 3000);
	}

	private void setHeadViewPaddingTop(int deltaY)
	{
		headView.setPadding(0, deltaY, 0, 0);
	}

	//当前的ListView滑动的状态
	private int firstVisibleItem;
	int currentScrollState;
	//当前的ListView滑动的状态标志位
	private int currentState;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		// The touch handler uses this to check that the list is at its first row.
		this.firstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	
		switch (scrollState)
		{
		case OnScrollListener.SCROLL_STATE_IDLE:
			currentScrollState = OnScrollListener.SCROLL_STATE_IDLE;
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			currentScrollState = OnScrollListener.SCROLL_STATE_FLING;
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			currentScrollState = OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			break;
		default:
			break;
		}
	}

	/**
	 * Starts a new thread for each retract animation.
	 */
	private void shrinkHeadViewAndStayCircle(int deltaCount, boolean isStay)
	{
		Thread shrinkThread = new Thread(new ShrinkHeadViewStayCircleThread(
				deltaCount, isStay));
		shrinkThread.start();
	}

	private void shrinkCircle()
	{
		Thread shrinkCircleThread = new Thread(new ShrinkCircleThread());
		shrinkCircleThread.start();
	}

	private void shrinkCircle(int now_y)
	{
		Thread shrinkCircleThread = new Thread(new ShrinkCircleThread(now_y));
		shrinkCircleThread.start();
	}

	private class ShrinkCircleThread implements Runnable
	{
	
		/**
		 * Ten steps 10 ms apart, then a final margin of 0. With 96 the step is 9: 96, 87, …, 15,
		 * then 0.
		 */
		private final int COUNT = 10;
		private final int NowCircleMarginTop;
		private final int deltaMargin; 
		
		public ShrinkCircleThread() {
			this.NowCircleMarginTop = CircleMarginTop;
			this.deltaMargin = NowCircleMarginTop / COUNT;
		}
		
		public ShrinkCircleThread(int circleNowYDelta)
		{
			Log.i("Epist", "circleNowYDelta = " + circleNowYDelta);
			this.NowCircleMarginTop = circleNowYDelta;
			this.deltaMargin = NowCircleMarginTop / COUNT;
		}

		@Override
		public void run()
		{
			int temp = 0;
			
			for (int i = 0; i <= COUNT; i++)
			{
				if (i == COUNT)
				{
					temp = 0;
				}else {
					temp = NowCircleMarginTop - deltaMargin * i;
					
					try
					{
						Thread.sleep(10);
					} catch (InterruptedException exception)
					{
						
					}
						
				}

				Log.i("Epist", "temp = " + temp);

				Message message = Message.obtain();
				message.what = DISMISS_CIRCLE;
				message.arg1 = temp;
				handler.sendMessage(message);
				
			}
		}

	}

	private class ShrinkHeadViewStayCircleThread implements Runnable
	{

		private static final int TIME = 25;
		private int decrease_length; 
		private boolean stayCircle = false;

		public ShrinkHeadViewStayCircleThread(int deltaCount, boolean isStay)
		{
			// Integer division: a 100-pixel pull gives 4 per step, so deltaCount goes 96, 92, …, 4
			// and is then forced to 0. A pull under 25 pixels gives 0 per step, so only the final
			// step moves it.
			decrease_length = deltaCount / TIME;
			stayCircle = isStay;
			
		}

		@Override
		public void run()
		{
			for (int i = 0; i < TIME; i++)
			{
				if (i == TIME - 1)
				{
					deltaCount = 0;
				}
				else
				{
					deltaCount -= decrease_length;
					try
					{
						Thread.sleep(10);
					} catch (InterruptedException exception)
					{
					
					}
				}
				// Messages carry no value. The handler reads the shared deltaCount when it runs.
				Message message = Message.obtain();
				if (stayCircle) {
					message.what = SHRINK_HEADVIEW_STAY_CIRCLE;
				}else {
					message.what = SHRINK_HEADVIEW;
				}
				

				handler.sendMessage(message);
			}
		}

	}
}
