package com.fenlabex.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImageUtils {

	/** A copy of the bitmap with its corners rounded by the given radius in pixels. */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Sizes the view to the picture's aspect ratio: the longer side becomes maxDp, the shorter
	 * side is kept at least minDp. Sizes in dp; an unknown picture size gives a maxDp square.
	 */
	public static void adjustImageViewSize(ImageView view, int width, int height, int minDp, int maxDp) {
		float density = view.getResources().getDisplayMetrics().density;
		float w = maxDp, h = maxDp;
		if (width > 0 && height > 0) {
			float scale = (float) maxDp / Math.max(width, height);
			w = Math.max(minDp, width * scale);
			h = Math.max(minDp, height * scale);
		}
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(0, 0);
		}
		lp.width = (int) (w * density + 0.5f);
		lp.height = (int) (h * density + 0.5f);
		view.setLayoutParams(lp);
	}

	/** Rotation in degrees stored in the picture's EXIF data, 0 when none or unreadable. */
	public static int getExifOrientation(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			LogUtility.warn(e);
			return 0;
		}
	}
}
