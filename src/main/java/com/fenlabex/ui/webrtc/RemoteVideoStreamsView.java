/*
 * Renders remote video as a GL quad sized so the frame covers the whole view. onLayout records the
 * view size. realSetSize combines that with the size it is given to build the vertex buffer, and
 * onDrawFrame draws the YUV textures with those vertices.
 */
package com.fenlabex.ui.webrtc;

import android.content.Context;
import android.opengl.GLES20;
import android.util.AttributeSet;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class RemoteVideoStreamsView extends NewVideoStreamsView {

	private int mWidth;
	private int mHeight;
	private FloatBuffer mLocalVertices;

	public RemoteVideoStreamsView(Context c) {
		super(c);
	}

	public RemoteVideoStreamsView(Context c, AttributeSet set) {
		super(c, set);
	}


	@Override
	protected void realSetSize(int width, int height) {
		super.realSetSize(width, height);

		// A zero size leaves the previous vertices in place and avoids dividing by zero, so a call
		// made before the first layout computes nothing.
		if(width == 0 || height ==0) return;
		if(mWidth == 0 || mHeight == 0) return;
		// scale the quad so the video fills the view while keeping its aspect ratio
		float rate0 = (float)mWidth / width;
		float rate1 = (float)mHeight / height;
		float rate = rate0;
		if(rate1 > rate0){
			rate = rate1;
		}

		// The larger ratio wins, so one axis gets 1 and the other at least 1; for a 1000x500 view
		// and a 640x480 size, rate0 is 1.5625 and rate1 about 1.042, giving coordx 1 and coordy
		// 1.5, so the top and bottom are clipped.
		float coordx = rate/rate0;
		float coordy = rate/rate1;
		// Vertex order is top-left, bottom-left, top-right, bottom-right.
		mLocalVertices = directNativeFloatBuffer(new float[] { -coordx, coordy, -coordx, -coordy, coordx, coordy, coordx, -coordy });

	}

	@Override
	public void onDrawFrame(GL10 unused) {
		if (!mHasCreate) {
			return;
		}
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// Nothing is drawn until the first Y texture exists, though the screen is still cleared.
		if (yuvTextures[0] != -1){
			drawRectangle(yuvTextures, mLocalVertices);
		}

		checkNoGLES2Error();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Sizes are only recorded here; the vertices are rebuilt on the next realSetSize call, not
		// on layout.
		mWidth = getWidth();
		mHeight = getHeight();
	}
}
