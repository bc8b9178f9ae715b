package com.fenlabex.ui.webrtc;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import org.webrtc.VideoRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one video stream: I420 frames from a Conductor render callback are uploaded as three
 * luminance textures (Y, U, V) and converted to RGB in a fragment shader. setSize and queueFrame
 * are called on the WebRTC thread; the GL work runs on this view's render thread.
 */
public class NewVideoStreamsView extends GLSurfaceView implements GLSurfaceView.Renderer {

	private static final String VERTEX_SHADER = "varying vec2 interp_tc;\n"
			+ "attribute vec4 in_pos;\n"
			+ "attribute vec2 in_tc;\n"
			+ "void main() {\n"
			+ "  gl_Position = in_pos;\n"
			+ "  interp_tc = in_tc;\n"
			+ "}\n";

	private static final String FRAGMENT_SHADER = "precision mediump float;\n"
			+ "varying vec2 interp_tc;\n"
			+ "uniform sampler2D y_tex;\n"
			+ "uniform sampler2D u_tex;\n"
			+ "uniform sampler2D v_tex;\n"
			+ "void main() {\n"
			+ "  float y = texture2D(y_tex, interp_tc).r;\n"
			+ "  float u = texture2D(u_tex, interp_tc).r - .5;\n"
			+ "  float v = texture2D(v_tex, interp_tc).r - .5;\n"
			+ "  gl_FragColor = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.77 * u, 1);\n"
			+ "}\n";

	/** The whole view, as a triangle strip. */
	private static final FloatBuffer FULL_VERTICES = directNativeFloatBuffer(new float[] { -1, 1, -1, -1, 1, 1, 1, -1 });
	private static final FloatBuffer TEXTURE_COORDS = directNativeFloatBuffer(new float[] { 0, 0, 0, 1, 1, 0, 1, 1 });

	/** Set once the surface and the shader program exist. */
	protected boolean mHasCreate = false;

	/** Y, U and V texture ids; -1 until setSize has allocated them. */
	protected int[] yuvTextures = { -1, -1, -1 };

	private int mProgram;

	/** Frame size the textures were last allocated for, to allocate them again in a new context. */
	private int mTextureWidth;
	private int mTextureHeight;

	/** The latest frame, copied plane by plane; null once it has been uploaded. */
	private ByteBuffer[] mPendingPlanes;
	private int mPendingWidth;
	private int mPendingHeight;
	private final Object mFrameLock = new Object();

	public NewVideoStreamsView(Context c) {
		super(c);
		init();
	}

	public NewVideoStreamsView(Context c, AttributeSet set) {
		super(c, set);
		init();
	}

	private void init() {
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void setSize(final int width, final int height) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				realSetSize(width, height);
			}
		});
	}

	/**
	 * Runs on the render thread: (re)allocates the three textures for frames of this size, the
	 * chroma planes at half size.
	 */
	protected void realSetSize(int width, int height) {
		if (yuvTextures[0] != -1) {
			GLES20.glDeleteTextures(3, yuvTextures, 0);
		}
		GLES20.glGenTextures(3, yuvTextures, 0);
		mTextureWidth = width;
		mTextureHeight = height;
		for (int i = 0; i < 3; i++) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, i == 0 ? width : width / 2,
					i == 0 ? height : height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		checkNoGLES2Error();
	}

	/**
	 * The engine reuses the frame's buffers after this returns, so the visible part of each plane
	 * is copied here, row by row past the stride. An older frame not yet drawn is replaced.
	 */
	public void queueFrame(VideoRenderer.I420Frame frame) {
		ByteBuffer[] planes = new ByteBuffer[3];
		for (int i = 0; i < 3; i++) {
			int w = i == 0 ? frame.width : frame.width / 2;
			int h = i == 0 ? frame.height : frame.height / 2;
			ByteBuffer source = frame.yuvPlanes[i].duplicate();
			planes[i] = ByteBuffer.allocateDirect(w * h);
			for (int row = 0; row < h; row++) {
				source.limit(row * frame.yuvStrides[i] + w).position(row * frame.yuvStrides[i]);
				planes[i].put(source);
			}
			planes[i].rewind();
		}
		synchronized (mFrameLock) {
			mPendingPlanes = planes;
			mPendingWidth = frame.width;
			mPendingHeight = frame.height;
		}
		requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(mProgram);
		GLES20.glUseProgram(mProgram);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "y_tex"), 0);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "u_tex"), 1);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "v_tex"), 2);
		GLES20.glClearColor(0, 0, 0, 1);
		checkNoGLES2Error();
		if (yuvTextures[0] != -1) {
			yuvTextures[0] = -1;
			realSetSize(mTextureWidth, mTextureHeight);
		}
		mHasCreate = true;
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		if (!mHasCreate) {
			return;
		}
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if (yuvTextures[0] != -1) {
			drawRectangle(yuvTextures, FULL_VERTICES);
		}
		checkNoGLES2Error();
	}

	/**
	 * Uploads a waiting frame into the textures, then draws them on the given quad (the whole
	 * view when vertices is null).
	 */
	protected void drawRectangle(int[] yuvTextures, FloatBuffer vertices) {
		ByteBuffer[] planes;
		int width;
		int height;
		synchronized (mFrameLock) {
			planes = mPendingPlanes;
			width = mPendingWidth;
			height = mPendingHeight;
			mPendingPlanes = null;
		}
		for (int i = 0; i < 3; i++) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
			if (planes != null) {
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE,
						i == 0 ? width : width / 2, i == 0 ? height : height / 2, 0,
						GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[i]);
			}
		}
		int posLocation = GLES20.glGetAttribLocation(mProgram, "in_pos");
		GLES20.glEnableVertexAttribArray(posLocation);
		GLES20.glVertexAttribPointer(posLocation, 2, GLES20.GL_FLOAT, false, 0, vertices == null ? FULL_VERTICES : vertices);
		int tcLocation = GLES20.glGetAttribLocation(mProgram, "in_tc");
		GLES20.glEnableVertexAttribArray(tcLocation);
		GLES20.glVertexAttribPointer(tcLocation, 2, GLES20.GL_FLOAT, false, 0, TEXTURE_COORDS);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(posLocation);
		GLES20.glDisableVertexAttribArray(tcLocation);
	}

	private int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		checkNoGLES2Error();
		return shader;
	}

	protected void checkNoGLES2Error() {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			throw new RuntimeException("GLES20 error: " + error);
		}
	}

	protected static FloatBuffer directNativeFloatBuffer(float[] array) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(array);
		buffer.flip();
		return buffer;
	}
}
