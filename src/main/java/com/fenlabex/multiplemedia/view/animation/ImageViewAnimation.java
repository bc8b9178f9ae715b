/*
 * Runs a time-based matrix animation on an ImageView by polling through a Handler. start()
 * snapshots the view's current image matrix, notifies the callback and posts the first message, so
 * the first step runs later rather than inside start(). Each message calls performAnimation, which
 * asks the AnimationData for the matrix at the current time, computed from a copy of that
 * snapshot, applies it and reposts itself every 10 ms until the end time. At the end time it
 * applies the final matrix and reports onFinish. stop() drops pending messages and sets STOPPED,
 * so any later message does nothing. The handler reaches the animation through
 * mWeakReference.get() and skips the step when that returns null.
 */
package com.fenlabex.multiplemedia.view.animation;

import android.graphics.Matrix;
import android.os.Message;
import android.widget.ImageView;

import com.fenlabex.multiplemedia.util.WeakReferenceHandler;

import java.io.UnsupportedEncodingException;

/**
 * 图片执行动画的基本类
 * 
 */
public class ImageViewAnimation {
	/**
	 * Only STARTED makes performAnimation do any work; every other state ends the polling loop.
	 */
	private AnimationState mAnimationState = AnimationState.IDEL;

	private AnimationData mAnimationData;
	private ImageView mImageView;
	private AnimationCallback mAnimationCallback;
	private MyWeakReferenceHandler<ImageViewAnimation> mHandler = new MyWeakReferenceHandler<ImageViewAnimation>(this);
	/**
	 * Taken once in start(); every step starts from a fresh copy of it, so steps never build on
	 * each other's output.
	 */
	private Matrix mStartMatrix;

	private static class MyWeakReferenceHandler<T extends ImageViewAnimation> extends WeakReferenceHandler<ImageViewAnimation> {
		public static final int MSG_WHAT_PERFORM_ANIMATION = 1;

		public MyWeakReferenceHandler(ImageViewAnimation entry) {
			super(entry);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_PERFORM_ANIMATION:
				ImageViewAnimation entry = this.mWeakReference.get();
				if (entry != null) {
					entry.performAnimation();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 获取当前动画关联的ImageView
	 * 
	 * @return 当前动画关联的ImageView
	 */
	public ImageView getImageView() {
		return mImageView;
	}

	/**
	 * 设置当前动画关联的ImageView
	 * 
	 * @param imageView
	 *            要设置的ImageView
	 */
	public void setImageView(ImageView imageView) {
		this.mImageView = imageView;
	}

	/**
	 * 获取当前动画的数据
	 * 
	 * @return 当前动画的数据
	 */
	public AnimationData getAnimationData() {
		return mAnimationData;
	}

	/**
	 * 设置当前动画的数据
	 * 
	 * @param animationData
	 *            将要设置的动画数据
	 */
	public void setAnimationData(AnimationData animationData) {
		this.mAnimationData = animationData;
	}

	/**
	 * 获取动画的回调函数
	 * 
	 * @return 动画的回调函数
	 */
	public AnimationCallback getAnimationCallback() {
		return mAnimationCallback;
	}

	/**
	 * 设置动画的回调函数
	 * 
	 * @param animationCallback
	 *            将要使用的动画回调函数
	 */
	public void setAnimationCallback(AnimationCallback animationCallback) {
		this.mAnimationCallback = animationCallback;
	}

	/**
	 * 获取动画状态
	 * 
	 * @return 动画状态
	 */
	public AnimationState getmAnimationState() {
		return mAnimationState;
	}

	/**
	 * Returns a new Matrix, so nothing getMatrixAtTime does to its argument can change the stored
	 * start matrix; returns null if start() never saw an ImageView.
	 */
	private Matrix getStartMatrixCopy() {
		Matrix ret = null;
		if (this.mStartMatrix != null) {
			ret = new Matrix(this.mStartMatrix);
		}
		return ret;
	}

	/**
	 * 启动动画
	 */
	public void start() {
		// Clearing queued steps first keeps a second start() from running two polling loops at
		// once.
		this.mHandler.removeMessages(MyWeakReferenceHandler.MSG_WHAT_PERFORM_ANIMATION);
		this.mAnimationState = AnimationState.STARTED;
		if (this.mImageView != null) {
			this.mStartMatrix = new Matrix(this.mImageView.getImageMatrix());
		}
		if (this.mAnimationCallback != null) {
			// The callback gets its own copy of the matrix, not the view's instance.
			this.mAnimationCallback.onStart(this.mAnimationData, this.mImageView == null ? null : new Matrix(this.mImageView.getImageMatrix()));
		}
		this.mHandler.sendEmptyMessage(MyWeakReferenceHandler.MSG_WHAT_PERFORM_ANIMATION);
	}

	/**
	 * 停止动画
	 */
	public void stop() {
		this.mHandler.removeMessages(MyWeakReferenceHandler.MSG_WHAT_PERFORM_ANIMATION);
		this.mAnimationState = AnimationState.STOPPED;
		if (this.mAnimationCallback != null) {
			this.mAnimationCallback.onStop(this.mAnimationData, this.mImageView == null ? null : new Matrix(this.mImageView.getImageMatrix()));
		}
	}

	/**
	 * 暂停动画
	 */
	public void pause() throws UnsupportedEncodingException {
		throw new UnsupportedEncodingException();
	}

	private void performAnimation() {
		if (this.mAnimationState == null)
			return;
		switch (this.mAnimationState) {
		case IDEL:
			break;
		case STARTED:
			// 判断现在是否在指定时间内
			if (this.mAnimationData != null) {
				// Example: start time 1000 ms and duration 500 give a stop time of 1500; at 1200 a
				// step runs and reposts, at 1600 the time is clamped to 1500 and the animation
				// finishes.
				long curTime = System.currentTimeMillis();
				long startTime = this.mAnimationData.getStartTime();
				long stopTime = this.mAnimationData.getStartTime() + this.mAnimationData.getDuration();
				if (curTime < startTime) {
					// Before the start time the state drops to IDEL with no repost and no
					// callback, so the animation silently stops.
					this.mAnimationState = AnimationState.IDEL;
				} else if (curTime >= stopTime) {
					curTime = stopTime;
					int i = 0;
					// Each pass calls onSingleStepFinish, so the callback is told twice per tick.
					while (i < 2) {
						performAnimationAtTime(curTime);
						i++;
					}
					this.mAnimationState = AnimationState.FINISHED;
					if (this.mAnimationCallback != null) {
						this.mAnimationCallback.onFinish(this.mAnimationData, new Matrix(this.mImageView == null ? null : this.mImageView.getImageMatrix()));
					}
				} else {
					int i = 0;
					while (i < 2) { // 执行两次操作
						performAnimationAtTime(curTime);
						i++;
					}
					// The 10 ms repost is what keeps the animation going; without it only one step
					// would run.
					this.mHandler.sendEmptyMessageDelayed(MyWeakReferenceHandler.MSG_WHAT_PERFORM_ANIMATION, 10);
				}
				break;
			}
			break;
		case STOPPED:
			break;
		case FINISHED:
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing unless data, view and a start matrix all exist.
	 */
	private void performAnimationAtTime(long time) {
		if (this.mAnimationData != null && this.mImageView != null) {
			Matrix srcMatrix = this.getStartMatrixCopy();
			if (srcMatrix != null) {
				Matrix destMatrix = this.mAnimationData.getMatrixAtTime(srcMatrix, time);
				this.mImageView.setImageMatrix(destMatrix);
				if (this.mAnimationCallback != null) {
					// Passes the matrix read back from the view after it was set.
					this.mAnimationCallback.onSingleStepFinish(this.mAnimationData, this.mImageView.getImageMatrix(), time);
				}
			}
		}
	}

	/**
	 * 动画回调接口
	 * 
	 */
	public interface AnimationCallback {
		/**
		 * 当动画启动时
		 * 
		 * @param animationData
		 *            当前动画的数据
		 * @param initialMatrix
		 *            动画启动时图像的初始matrix 可能为null
		 */
		public void onStart(AnimationData animationData, Matrix initialMatrix);

		/**
		 * 每执行完一步动画 则运行该回调函数 这里的第一个参数此时应该不为null
		 * 
		 * @param animationData
		 *            当前动画的数据
		 * @param currentMatrix
		 *            当前图像的matrix 可能为null
		 * @param currentTime
		 *            当前的系统时间
		 */
		public void onSingleStepFinish(AnimationData animationData, Matrix currentMatrix, long currentTime);

		/**
		 * 当动画执行完成时 则运行该回调函数 这里的第一个参数此时应该不为null
		 * 
		 * @param animationData
		 *            当前动画的数据
		 * @param currentMatrix
		 *            当前图像的matrix 可能为null
		 */
		public void onFinish(AnimationData animationData, Matrix currentMatrix);

		/**
		 * 当动画停止时
		 * 
		 * @param animationData
		 *            当前动画的数据
		 * @param currentMatrix
		 *            当前图像的matrix 可能为null
		 */
		public void onStop(AnimationData animationData, Matrix currentMatrix);
	}
}
