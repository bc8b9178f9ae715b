/*
 * Describes an image animation as a set of end values: a translation, a scale about a pivot and a
 * rotation, plus a start time and a duration. getMatrixAtTime turns them into a Matrix for any
 * moment by scaling each value by the fraction of the duration that has elapsed. The static
 * helpers work out rectangles: where an ImageView's drawable sits under its current image matrix,
 * where it would sit under a given scale type, and where a rect lands after a translate, scale and
 * quarter-turn about a pivot. buildRectAnimationUnRotate joins these steps: it takes the source
 * bounds from the view and a target rect from the caller, and builds data whose end matrix carries
 * the source onto the target. Every helper that takes a rotation accepts only multiples of 90
 * degrees and returns null for any other angle.
 */
package com.fenlabex.multiplemedia.view.animation;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class AnimationData {
	/**
	 * Start time and duration use the same unit as the time passed to the *AtTime methods. Both
	 * default to 0, and with a zero duration getRatioAtTime returns 1, so a fresh instance jumps
	 * straight to its end values until a duration is set.
	 */
	private long mStartTime;
	private long mDuration;
	
	/**
	 * End values, reached when the ratio is 1. Translate and rotate grow from 0, and scale grows
	 * from 1. The pivot is given in coordinates before the translation, and the AtTime getters
	 * shift it by the current translation.
	 */
	private float mTranslateX;
	private float mTranslateY;
	private float mPivotX;
	private float mPivotY;
	private float mScaleX;
	private float mScaleY;
	private float mRotate;

	public long getStartTime(){
		return mStartTime;
	}
	
	public void setStartTime(long startTime) {
		mStartTime = startTime;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public float getTranslateX() {
		return mTranslateX;
	}

	public void setTranslateX(float translateX) {
		mTranslateX = translateX;
	}

	public float getTranslateY() {
		return mTranslateY;
	}

	public void setTranslateY(float translateY) {
		mTranslateY = translateY;
	}

	public float getPivotX() {
		return mPivotX;
	}

	public void setPivotX(float pivotX) {
		mPivotX = pivotX;
	}

	public float getPivotY() {
		return mPivotY;
	}

	public void setPivotY(float pivotY) {
		mPivotY = pivotY;
	}

	public float getScaleX() {
		return mScaleX;
	}

	public void setScaleX(float scaleX) {
		mScaleX = scaleX;
	}

	public float getScaleY() {
		return mScaleY;
	}

	public void setScaleY(float scaleY) {
		mScaleY = scaleY;
	}

	public float getRotate() {
		return mRotate;
	}

	public void setRotate(float rotate) {
		mRotate = rotate;
	}
	
	/**
	 * Returns null when startMatrix is null. Otherwise it works on a copy, so the caller's matrix
	 * is left unchanged. The translation is applied first and the pivot is shifted by that same
	 * amount, so the scale and the rotation happen about the point where the original pivot has
	 * moved to, not about its old spot.
	 */
	public Matrix getMatrixAtTime(Matrix startMatrix,long time){
		Matrix matrix = null;
		if(startMatrix != null){
			matrix = new Matrix(startMatrix);
			
			float translateXAtTime = getTranslateXAtTime(time);
			float translateYAtTime = getTranslateYAtTime(time);
			matrix.postTranslate(translateXAtTime, translateYAtTime);
			
			float pivotXAtTime = getPivotXAtTime(time);
			float pivotYAtTime = getPivotYAtTime(time);
			
			float scaleXAtTime = getScaleXAtTime(time);
			float scaleYAtTime = getScaleYAtTime(time);
			matrix.postScale(scaleXAtTime, scaleYAtTime, pivotXAtTime, pivotYAtTime);
			
			float rotateAtTime = getRotateAtTime(time);
			// The rotation is applied after the scale, about the same shifted pivot. With
			// non-uniform scale, changing this order changes the resulting shape.
			matrix.postRotate(rotateAtTime, pivotXAtTime, pivotYAtTime);
		}
		return matrix;
	}
	
	public float getTranslateXAtTime(long time){
		float ratio = getRatioAtTime(time);
		return mTranslateX * ratio;
	}

	public float getTranslateYAtTime(long time){
		float ratio = getRatioAtTime(time);
		return mTranslateY * ratio;
	}

	/**
	 * The pivot follows the translation. For example, pivot 50 with translateX 150 at ratio 0.5
	 * gives 50 + 75 = 125.
	 */
	public float getPivotXAtTime(long time){
		return mPivotX + getTranslateXAtTime(time); 
	}

	public float getPivotYAtTime(long time){
		return mPivotY + getTranslateYAtTime(time); 
	}

	public float getScaleXAtTime(long time){
		float ratio = getRatioAtTime(time);
		// Scale is blended from 1 toward the target. With mScaleX 3 and ratio 0.5 the result is 1
		// + 2 * 0.5 = 2. At ratio 0 it is 1, which means no scaling.
		return 1f + (mScaleX - 1f) * ratio;
	}

	public float getScaleYAtTime(long time){
		float ratio = getRatioAtTime(time);
		return 1f + (mScaleY - 1f) * ratio;
	}
	
	public float getRotateAtTime(long time){
		float ratio = getRatioAtTime(time);
		return mRotate * ratio;
	}
	
	/**
	 * Maps time to a value from 0 to 1. A duration of zero or less gives 1. A negative start or
	 * time, or a time before the start, gives 0. A time inside the window gives the elapsed
	 * fraction, and the finish time or later gives 1. For example, start 1000, duration 500 and
	 * time 1250 give 250 / 500 = 0.5.
	 */
	private float getRatioAtTime(long time){
		float ratio = 0f;
		if (mDuration <= 0) {
			ratio = 1f;
		} else {
			if(mStartTime >= 0 && time >= 0){
				if(time >= mStartTime){
					long finishTime = mStartTime + mDuration;
					if(time < finishTime){
						long span = time - mStartTime;
						ratio = (float)span / mDuration;
					}else{
						ratio = 1f;
					}
				}
			}
		}
		return ratio;
	}
	
	public static Rect getTargetRect(Rect sourceRect,float dx,float dy,float scaleX,float scaleY,float pivotX,float pivotY){
		return getTargetRect(sourceRect,dx,dy,scaleX,scaleY,0f,pivotX,pivotY);
	}
	
	/**
	 * Predicts the bounds of sourceRect after it is moved by dx, dy and then scaled and turned
	 * about the moved pivot. It keeps the distance from the pivot to each edge, scales those
	 * distances, and then reassigns them to new sides according to the quarter-turn. It returns
	 * null for a null rect or a rotation that is not a multiple of 90.
	 */
	public static Rect getTargetRect(Rect sourceRect,float dx,float dy,float scaleX,float scaleY,float rotate,float pivotX,float pivotY){
		Rect targetRect = null;
		
		if(sourceRect != null){
			float sourceLeft = sourceRect.left;
			float sourceRight = sourceRect.right;
			float sourceTop = sourceRect.top;
			float sourceBottom = sourceRect.bottom;
			
			float sourcePx = pivotX;
			float sourcePy = pivotY;
			
			// These distances can be negative when the pivot lies outside the rect, and the
			// arithmetic below carries that sign through.
			float sourceLeftPartLength = sourcePx - sourceLeft;
			float sourceRightPartLength = sourceRight - sourcePx;
			float sourceTopPartLength = sourcePy - sourceTop;
			float sourceBottomPartLength = sourceBottom - sourcePy;
			
			float targetPx = pivotX + dx;
			float targetPy = pivotY + dy;
			
			if(rotate % 90 == 0){
				float targetLeftPartLength = 0f;
				float targetRightPartLength = 0f;
				float targetTopPartLength = 0f;
				float targetBottomPartLength = 0f;
				
				float targetLeftPartLengthTemp = sourceLeftPartLength * scaleX;
				float targetRightPartLengthTemp = sourceRightPartLength * scaleX;
				float targetTopPartLengthTemp = sourceTopPartLength * scaleY;
				float targetBottomPartLengthTemp = sourceBottomPartLength * scaleY;
				
				// Java keeps the sign of the dividend, so a negative rotate gives a negative
				// remainder; it is shifted into 0..360 so the branches below can match it.
				float remainder = rotate % 360;
				if(remainder < 0){
					remainder += 360;
				}
				
				// At 0 degrees each side keeps its own scaled distance. At 90 and 270 degrees the
				// horizontal and vertical distances trade places, so the width comes from the
				// scaled height. At 180 degrees opposite sides swap.
				if(remainder == 0){
					targetLeftPartLength = targetLeftPartLengthTemp;
					targetRightPartLength = targetRightPartLengthTemp;
					targetTopPartLength = targetTopPartLengthTemp;
					targetBottomPartLength = targetBottomPartLengthTemp;
				}else if(remainder == 90){
					// Example: a rect (0,0,100,50) with pivot (50,25), scale 2, rotate 90 and no
					// translation gives scaled distances of 100 to the left and right and 50 to
					// the top and bottom. After the swap the result is (0,-75,100,125).
					targetLeftPartLength = targetTopPartLengthTemp;
					targetRightPartLength = targetBottomPartLengthTemp;
					targetTopPartLength = targetLeftPartLengthTemp;
					targetBottomPartLength = targetRightPartLengthTemp;
				}
				 
				if(remainder == 180){
					targetLeftPartLength = targetRightPartLengthTemp;
					targetRightPartLength = targetLeftPartLengthTemp;
					targetTopPartLength = targetBottomPartLengthTemp;
					targetBottomPartLength = targetTopPartLengthTemp;
				}else if(remainder == 270){
					targetLeftPartLength = targetBottomPartLengthTemp;
					targetRightPartLength = targetTopPartLengthTemp;
					targetTopPartLength = targetRightPartLengthTemp;
					targetBottomPartLength = targetLeftPartLengthTemp;
				}
	
				float targetLeft = targetPx - targetLeftPartLength;
				float targetRight = targetPx + targetRightPartLength;
				float targetTop = targetPy - targetTopPartLength;
				float targetBottom = targetPy + targetBottomPartLength;
	
				targetRect = new Rect();
				// The cast to int truncates toward zero, so fractional edges can be off by up to
				// one pixel, in different directions on either side of 0.
				targetRect.left = (int)targetLeft;
				targetRect.right = (int)targetRight;
				targetRect.top = (int)targetTop;
				targetRect.bottom = (int)targetBottom;
			}
		}
		return targetRect;
	}
	
	public static Rect createImageViewImageBoundsToScaleType(ImageView imageView,ScaleType scaleType){
		return createImageViewImageBoundsToScaleType(imageView, scaleType, 0f);
	}
	
	/**
	 * Works out where the drawable would be laid out inside the view for the given scale type,
	 * using the view's current width and height. A quarter-turned rotation makes it treat the
	 * image as turned. It returns null when there is no view, no drawable, an angle that is not a
	 * multiple of 90, a drawable of zero size, or an unmatched scale type. A null scaleType makes
	 * the switch throw a NullPointerException.
	 */
	public static Rect createImageViewImageBoundsToScaleType(ImageView imageView,ScaleType scaleType,float markedRotation){
		Rect rect = null;
		if(imageView != null){
			Drawable drawable = imageView.getDrawable();
			if(drawable != null){
				Rect drawableRect = drawable.copyBounds();
				if(drawableRect != null){
					if(drawableRect != null){
						if(markedRotation % 90 == 0){
							Rect imageRect = new Rect();
							float remainder = markedRotation % 360;
							if(remainder < 0){
								remainder += 360;
							}
							if(remainder == 0 || remainder == 180){
								imageRect.set(drawableRect);
							}else if(remainder == 90 || remainder == 270){
								imageRect.left = drawableRect.left;
								imageRect.top = drawableRect.top;
								imageRect.right = drawableRect.bottom;
								imageRect.bottom = drawableRect.right;
							}
							
							int viewWidth = imageView.getWidth();
							int viewHeight = imageView.getHeight();
							int imageWidth = imageRect.width();
							int imageHeight = imageRect.height();
							if(imageWidth > 0 && imageHeight > 0){
								switch (scaleType) {
								// Fills the whole view whatever the image's aspect ratio, so the
								// image may be stretched.
								case FIT_XY:{
									rect = new Rect();
									rect.left = 0;
									rect.right = viewWidth;
									rect.top = 0;
									rect.bottom = viewHeight;
								}
									break;
								case FIT_START:{
									float scaleX = viewWidth / (float)imageWidth;
									float scaleY = viewHeight / (float)imageHeight;
									float scale = Math.min(scaleX, scaleY);
									int targetRectWidth = (int)(imageWidth * scale);
									int targetRectHeight = (int)(imageHeight * scale);
									
									rect = new Rect();
									rect.left = 0;
									rect.right = targetRectWidth;
									rect.top = 0;
									rect.bottom = targetRectHeight;
								}
									break;
								// Fits the whole image and centres it. For example, a 400x300 view
								// and a 200x200 image give scales 2 and 1.5, so min 1.5 makes the
								// image 300x300, placed at (50,0,350,300). Halving with int
								// division can drop a pixel when the size is odd.
								case FIT_CENTER:{
									float scaleX = viewWidth / (float)imageWidth;
									float scaleY = viewHeight / (float)imageHeight;
									float scale = Math.min(scaleX, scaleY);
									int targetRectWidth = (int)(imageWidth * scale);
									int targetRectHeight = (int)(imageHeight * scale);
									
									int centerViewX = viewWidth/2;
									int centerViewY = viewHeight/2;
									
									rect = new Rect();
									rect.left = centerViewX - targetRectWidth/2;
									rect.right = centerViewX + targetRectWidth/2;
									rect.top = centerViewY - targetRectHeight/2;
									rect.bottom = centerViewY + targetRectHeight/2;
								}
									break;
								case FIT_END:{
									float scaleX = viewWidth / (float)imageWidth;
									float scaleY = viewHeight / (float)imageHeight;
									float scale = Math.min(scaleX, scaleY);
									int targetRectWidth = (int)(imageWidth * scale);
									int targetRectHeight = (int)(imageHeight * scale);
									
									rect = new Rect();
									rect.left = viewWidth - targetRectWidth;
									rect.right = rect.left + targetRectWidth;
									rect.top = viewHeight - targetRectHeight;
									rect.bottom = rect.top + targetRectHeight;
								}
									break;
								// Keeps the image at its own size and centres it. The result may
								// reach past the view's edges.
								case CENTER:{
									int centerViewX = viewWidth/2;
									int centerViewY = viewHeight/2;
									
									rect = new Rect();
									rect.left = centerViewX - imageWidth/2;
									rect.right = centerViewX + imageWidth/2;
									rect.top = centerViewY - imageHeight/2;
									rect.bottom = centerViewY + imageHeight/2;
								}
									break;
								// Uses the larger scale so the image covers the view. For the same
								// 400x300 view and 200x200 image, scale 2 gives 400x400 at
								// (0,-50,400,350).
								case CENTER_CROP:{
									float scaleX = viewWidth / (float)imageWidth;
									float scaleY = viewHeight / (float)imageHeight;
									float scale = Math.max(scaleX, scaleY);
									int targetRectWidth = (int)(imageWidth * scale);
									int targetRectHeight = (int)(imageHeight * scale);
									
									int centerViewX = viewWidth/2;
									int centerViewY = viewHeight/2;
									
									rect = new Rect();
									rect.left = centerViewX - targetRectWidth/2;
									rect.right = centerViewX + targetRectWidth/2;
									rect.top = centerViewY - targetRectHeight/2;
									rect.bottom = centerViewY + targetRectHeight/2;
								}
									break;
								// Like FIT_CENTER, except the scale is capped at 1, so an image
								// only shrinks and never grows. A 100x100 image in a 400x300 view
								// stays 100x100 at (150,100,250,200).
								case CENTER_INSIDE:{
									float scaleX = viewWidth / (float)imageWidth;
									float scaleY = viewHeight / (float)imageHeight;
									float scale = Math.min(1f, Math.min(scaleX, scaleY));
									int targetRectWidth = (int)(imageWidth * scale);
									int targetRectHeight = (int)(imageHeight * scale);
									
									int centerViewX = viewWidth/2;
									int centerViewY = viewHeight/2;
									
									rect = new Rect();
									rect.left = centerViewX - targetRectWidth/2;
									rect.right = centerViewX + targetRectWidth/2;
									rect.top = centerViewY - targetRectHeight/2;
									rect.bottom = centerViewY + targetRectHeight/2;
								}
									break;
								// The four corner-crop cases scale to cover the view like
								// CENTER_CROP, but they pin the image to one corner, so any
								// overflow falls past the opposite sides.
								case LEFT_TOP_CROP:{
									float scaleX = viewWidth / (float)imageWidth;
									float scaleY = viewHeight / (float)imageHeight;
									float scale = Math.max(scaleX, scaleY);
									int targetRectWidth = (int)(imageWidth * scale);
									int targetRectHeight = (int)(imageHeight * scale);
									
									rect = new Rect();
									rect.left = 0;
									rect.right = targetRectWidth;
									rect.top = 0;
									rect.bottom = targetRectHeight;
								}
									break;
								case RIGHT_TOP_CROP:{
									float scaleX = viewWidth / (float)imageWidth;
									float scaleY = viewHeight / (float)imageHeight;
									float scale = Math.max(scaleX, scaleY);
									int targetRectWidth = (int)(imageWidth * scale);
									int targetRectHeight = (int)(imageHeight * scale);
									
									rect = new Rect();
									rect.left = viewWidth - targetRectWidth;
									rect.right = viewWidth;
									rect.top = 0;
									rect.bottom = targetRectHeight;
								}
									break;								
								case LEFT_BOTTOM_CROP:{
									float scaleX = viewWidth / (float)imageWidth;
									float scaleY = viewHeight / (float)imageHeight;
									float scale = Math.max(scaleX, scaleY);
									int targetRectWidth = (int)(imageWidth * scale);
									int targetRectHeight = (int)(imageHeight * scale);
									
									rect = new Rect();
									rect.left = 0;
									rect.right = targetRectWidth;
									rect.top = viewHeight - targetRectHeight;
									rect.bottom = viewHeight;
								}
									break;								
								case RIGHT_BOTTOM_CROP:{
									float scaleX = viewWidth / (float)imageWidth;
									float scaleY = viewHeight / (float)imageHeight;
									float scale = Math.max(scaleX, scaleY);
									int targetRectWidth = (int)(imageWidth * scale);
									int targetRectHeight = (int)(imageHeight * scale);
									
									rect = new Rect();
									rect.left = viewWidth - targetRectWidth;
									rect.right = viewWidth;
									rect.top = viewHeight - targetRectHeight;
									rect.bottom = viewHeight;
								}
									break;								
								default:
									break;
								}
							}
						}
					}
				}
			}
		}
		return rect;
	}
	
	/**
	 * Integer version of the scale-about-pivot step, with no translation or rotation. A null pivot
	 * means the origin (0,0). For example, source (10,10,110,60) with pivot (60,35) and scale 0.5
	 * gives half-distances 25, 25, 12 and 12, because 12.5 is truncated, so the result is
	 * (35,23,85,47).
	 */
	public static Rect createScaledBounds(Rect sourceRect,Point pivotPoint,float scale){
		Rect targetRect = null;
		
		if(sourceRect != null){
			int sourceLeft = sourceRect.left;
			int sourceRight = sourceRect.right;
			int sourceTop = sourceRect.top;
			int sourceBottom = sourceRect.bottom;
			
			int sourcePx = 0;
			int sourcePy = 0;
			if(pivotPoint != null){
				sourcePx = pivotPoint.x;
				sourcePy = pivotPoint.y;
			}
			
			int sourceLeftPartLength = sourcePx - sourceLeft;
			int sourceRightPartLength = sourceRight - sourcePx;
			int sourceTopPartLength = sourcePy - sourceTop;
			int sourceBottomPartLength = sourceBottom - sourcePy;
			
			int targetLeftPartLength = (int)(sourceLeftPartLength * scale);
			int targetRightPartLength = (int)(sourceRightPartLength * scale);
			int targetTopPartLength = (int)(sourceTopPartLength * scale);
			int targetBottomPartLength = (int)(sourceBottomPartLength * scale);
			
			int targetLeft = sourcePx - targetLeftPartLength;
			int targetRight = sourcePx + targetRightPartLength;
			int targetTop = sourcePy - targetTopPartLength;
			int targetBottom = sourcePy + targetBottomPartLength;
			
			targetRect = new Rect();
			targetRect.left = targetLeft;
			targetRect.right = targetRight;
			targetRect.top = targetTop;
			targetRect.bottom = targetBottom;
		}
		return targetRect;
	}

	public static Rect getImageViewImageBounds(ImageView imageView){
		return getImageViewImageBounds(imageView, 0f);
	}
	
	/**
	 * Reports where the drawable is currently drawn in the view. It uses the drawable's size times
	 * the image matrix's scale, offset by the matrix's translation. Index 2 and index 5 hold the x
	 * and y translation, and index 0 and index 4 hold the x and y scale. Skew entries are not
	 * read, so the result matches what is on screen only when the matrix holds just scale and
	 * translation.
	 */
	public static Rect getImageViewImageBounds(ImageView imageView,float markedRotation){
		Rect imageRect = null;
		
		if(imageView != null){
			Drawable drawable = imageView.getDrawable();
			if(drawable != null){
				Rect drawableRect = drawable.copyBounds();
				if(drawableRect != null){
					// The image matrix is copied before it is read.
					Matrix matrix = new Matrix(imageView.getImageMatrix());
					if(matrix != null){
						float[] matrixArray = new float[9];
						matrix.getValues(matrixArray);
						
						float imageCurrentTranslateX = matrixArray[2];
						float imageCurrentTranslateY = matrixArray[5];
						float imageCurrentScaleX =  matrixArray[0];
						float imageCurrentScaleY =  matrixArray[4];
						
						float imageOriginalWidth = drawableRect.right - drawableRect.left;
						float imageOriginalHeight = drawableRect.bottom - drawableRect.top;
						
						float imageCurrentWidth = imageOriginalWidth * imageCurrentScaleX;
						float imageCurrentHeight = imageOriginalHeight * imageCurrentScaleY;
						
						// At 90 and 270 degrees the x and y offsets and the width and height are
						// exchanged, matching the swap used by the scale-type helper. Any angle
						// that is not a multiple of 90 leaves the result null.
						if(markedRotation % 90 == 0){
							float visibleImageLeft = 0,visibleImageTop = 0,visibleImageRight = 0,visibleImageBottom = 0;
							float remainder = markedRotation % 360;
							if(remainder < 0){
								remainder += 360;
							}
							if(remainder == 0 || remainder == 180){
								visibleImageLeft = imageCurrentTranslateX;
								visibleImageRight = imageCurrentTranslateX + imageCurrentWidth;
								visibleImageTop = imageCurrentTranslateY;
								visibleImageBottom = imageCurrentTranslateY + imageCurrentHeight;
							}else if(remainder == 90 || remainder == 270){
								visibleImageLeft = imageCurrentTranslateY;
								visibleImageRight = imageCurrentTranslateY + imageCurrentHeight;
								visibleImageTop = imageCurrentTranslateX;
								visibleImageBottom = imageCurrentTranslateX + imageCurrentWidth;
							}
							
							imageRect = new Rect();
							imageRect.left = (int)visibleImageLeft;
							imageRect.right = (int)visibleImageRight;
							imageRect.top = (int)visibleImageTop;
							imageRect.bottom = (int)visibleImageBottom;
						}
					}
				}
			}
		}
		
		return imageRect;
	}
	
	public static AnimationData buildRectAnimationUnRotate(ImageView imageView,Rect targetRect){
		return buildRectAnimationUnRotate(imageView, targetRect, 0f);
	}

	public static AnimationData buildRectAnimationUnRotate(ImageView imageView,Rect targetRect,float markedRotation){
		Rect sourceRect = getImageViewImageBounds(imageView, markedRotation);
		return buildRectAnimationUnRotate(sourceRect,targetRect);
	}
	
	/**
	 * Builds data whose end state moves the centre of sourceRect onto the centre of targetRect and
	 * scales it to the target's size, with no rotation. The start time and duration are left at 0.
	 * Example: source (0,0,100,100) and target (100,50,300,250) give translate (150,100), pivot
	 * (50,50) and scale 2. At ratio 1, the pivot moves to (200,150) and scaling by 2 about it maps
	 * the source onto the target.
	 */
	public static AnimationData buildRectAnimationUnRotate(Rect sourceRect,Rect targetRect){
		AnimationData data = null;
		if(sourceRect != null && targetRect != null){
			// The sums are halved with integer division before they become float, so centres of
			// odd-sized rects are truncated.
			float translateX = (targetRect.left + targetRect.right)/2 - (sourceRect.left + sourceRect.right)/2;
			float translateY = (targetRect.top + targetRect.bottom)/2 - (sourceRect.top + sourceRect.bottom)/2;
			
			float pivotX = (sourceRect.left + sourceRect.right)/2;
			float pivotY = (sourceRect.top + sourceRect.bottom)/2;
			
			float sourceWidth = sourceRect.width();
			float sourceHeight = sourceRect.height();
			
			float targetWidth = targetRect.width();
			float targetHeight = targetRect.height();
			
			// Returns null, rather than dividing by zero, when either rect has zero or negative
			// width or height.
			if(sourceWidth > 0 && sourceHeight > 0 && targetWidth > 0 && targetHeight > 0){
				
				float scaleX = targetWidth/sourceWidth;
				float scaleY = targetHeight/sourceHeight;
				
				data = new AnimationData();
				
				data.setTranslateX(translateX);
				data.setTranslateY(translateY);
				
				data.setPivotX(pivotX);
				data.setPivotY(pivotY);
				
				data.setScaleX(scaleX);
				data.setScaleY(scaleY);
				
				data.setRotate(0);
			}
		}
		return data;
	}
}
