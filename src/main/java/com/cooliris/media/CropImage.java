package com.cooliris.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Replacement for the Gallery's crop screen (com.cooliris.media.CropImage, never published as a
 * library), taking the extras SpyCamActivity gives it: the picture "PhotoSelectUri" is cut to the
 * largest centred aspectX:aspectY frame, scaled to outputX x outputY and, on OK, written in
 * "outputFormat" (JPEG by default) to the "output" Uri; the result is then RESULT_OK.
 */
public class CropImage extends Activity implements View.OnClickListener {

	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);
		try {
			cropped = crop((Uri) getIntent().getParcelableExtra("PhotoSelectUri"));
		} catch (Exception e) {
			LogUtility.warn(e);
		}
		if (cropped == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		((ImageView) findViewById(R.id.image)).setImageBitmap(cropped);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.discard).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save && save()) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private Bitmap crop(Uri source) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(source, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int outX = getIntent().getIntExtra("outputX", 0);
		int outY = getIntent().getIntExtra("outputY", 0);
		int aspectX = getIntent().getIntExtra("aspectX", outX);
		int aspectY = getIntent().getIntExtra("aspectY", outY);
		// A picture stored turned is cut with the frame turned too, then turned upright.
		int rotation = Utils.getOrientation(this, source);
		if (rotation % 180 != 0) {
			int t = outX; outX = outY; outY = t;
			t = aspectX; aspectX = aspectY; aspectY = t;
		}
		// Decode no larger than needed: halve while the frame still covers the output size.
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		int shortSide = Math.min(options.outWidth, options.outHeight);
		while (outX > 0 && outY > 0 && shortSide / (options.inSampleSize * 2) >= Math.max(outX, outY)) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = decode(source, options);
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int cropW = w;
		int cropH = h;
		if (aspectX > 0 && aspectY > 0) {
			if ((long) w * aspectY > (long) h * aspectX) {
				cropW = (int) ((long) h * aspectX / aspectY);
			} else {
				cropH = (int) ((long) w * aspectY / aspectX);
			}
		}
		Matrix matrix = new Matrix();
		if (outX > 0 && outY > 0) {
			matrix.postScale(outX / (float) cropW, outY / (float) cropH);
		}
		if (rotation != 0) {
			matrix.postRotate(rotation);
		}
		Bitmap result = Bitmap.createBitmap(bitmap, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH, matrix, true);
		if (result != bitmap) {
			bitmap.recycle();
		}
		return result;
	}

	private Bitmap decode(Uri source, BitmapFactory.Options options) throws Exception {
		InputStream in = getContentResolver().openInputStream(source);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	private boolean save() {
		Uri output = getIntent().getParcelableExtra("output");
		if (output == null) {
			return false;
		}
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		String name = getIntent().getStringExtra("outputFormat");
		if (name != null) {
			try {
				format = Bitmap.CompressFormat.valueOf(name);
			} catch (IllegalArgumentException e) {
				LogUtility.warn(e);
			}
		}
		try {
			OutputStream out = getContentResolver().openOutputStream(output);
			try {
				return cropped.compress(format, 90, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			LogUtility.warn(e);
			return false;
		}
	}
}
