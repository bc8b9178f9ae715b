/*
 * Image view that plays an animated GifDrawable only while it can be seen. The GIF starts lazily
 * in onDraw once the view has a size, is shown in a visible window, the screen is on and unlocked,
 * and playback is enabled. Otherwise the GIF is stopped. The overridden invalidate re-checks these
 * conditions on each redraw request. Visibility, size and screen broadcasts all route through
 * gifInvalidate, so playback pauses and resumes without extra calls. GIFs draw on a software
 * layer, and other images get the default layer back.
 */
package net.frakbot.imageviewex;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.HashSet;

import pl.droidsonroids.gif.GifDrawable;

public class ImageViewEx extends RoundAngleImageView {
    private static final String TAG = ImageViewEx.class.getSimpleName();
    private static boolean sEnableLog = false;
    private GifDrawable mGifDrawable = null;
    private boolean mIsPlaying = false;
    private boolean mEnablePlayGif = true;

    public ImageViewEx(Context context) {
        super(context);
    }

    public ImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

        public void setSource(final byte[] bytes) {
            if (bytes != null) {
               setSourceBlocking(bytes);
            }
        }

        /**
         * Only null input has an effect: it stops the current GIF, and any exception from stopping
         * is swallowed.
         */
        public void setSourceBlocking(final byte[] bytes) {
            if (bytes == null) {
                try {
                    stopGif();
                } catch (Throwable e) {

                }
            }
        }

    /**
     * A resource is never treated as a GIF, so playback stops and the default layer returns.
     */
    public void setImageResource(int resId) {
        stopGif();
        enableHardware(true);
        super.setImageResource(resId);
    }

    public void setImageDrawable(Drawable drawable) {
        // playGif returns true only for a GifDrawable; any other drawable gets the default layer
        // back.
        if (!playGif(drawable)) {
            enableHardware(true);
        }
        super.setImageDrawable(drawable);
    }

    public void enablePlayGif(final boolean isEnable) {
        // Enabling replays the stored GIF through playGif. Disabling makes isCanPlay false, so
        // PauseGif stops it.
        if (mEnablePlayGif != isEnable) {
            mEnablePlayGif = isEnable;
            if (mEnablePlayGif == true) {
                playGif(mGifDrawable);
            } else {
                PauseGif();
            }
        }
    }

    private boolean isCanPlay() {
        return getWidth() != 0 && getHeight() != 0 && isShown()
                && getWindowVisibility() == View.VISIBLE
                && isScreenOn() && !isScreenLocked() && mEnablePlayGif;
    }

    /**
     * Switching drawables stops the old GIF first. For a GIF, playback itself waits for onDraw,
     * triggered through invalidate. Returns whether the drawable is a GIF.
     */
    private boolean playGif(final Drawable drawable) {
        boolean playGif = false;

        if (mGifDrawable != null && mGifDrawable != drawable) {
            Log("test inva " + mGifDrawable + " " + drawable);
            stopGif();
        }

        if (drawable != null && drawable instanceof GifDrawable) {
            Log("test inva playGif" + this);

            enableHardware(false);
            setWillNotCacheDrawing(false);
            mGifDrawable = (GifDrawable) drawable;
            gifInvalidate();
            playGif = true;
        }

        return playGif;
    }

    public void setScaleType(ScaleType scaleType) {
        ScaleType curType = getScaleType();
        super.setScaleType(scaleType);
        if (curType != scaleType) {
            if (scaleType == ScaleType.CENTER && mGifDrawable != null) {
                setWillNotCacheDrawing(false);
            }
        }
    }

    protected void stopGif() {
        if (mGifDrawable != null) {
            Log("test inva stopGif" + this);
            mGifDrawable.stop();
            mGifDrawable = null;
            mIsPlaying = false;
        }
    }

    /**
     * mIsPlaying keeps start from being called again on every frame while the GIF runs.
     */
    public void onDraw(Canvas canvas) {

        if (mGifDrawable != null && mIsPlaying == false) {

            if (isCanPlay()) {
                mGifDrawable.start();
                mIsPlaying = true;
            }
        }

        super.onDraw(canvas);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void enableHardware(boolean isEnable) {
        // Layer types exist only from Honeycomb on; older versions ignore the request.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (isEnable) {
                setLayerType(View.LAYER_TYPE_NONE, null);
            } else {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    private void Log(String string) {
        if (sEnableLog == true) {
            Log.v(TAG + " " + this, string);
        }
    }

    /**
     * Returns false when the GIF may play, so the caller should redraw. Otherwise it stops the GIF
     * and returns true. With no GIF it also returns true.
     */
    private boolean PauseGif() {
        boolean isPlay = true;
        if (mGifDrawable != null) {
            if (isCanPlay() == true) {
                isPlay = false;
            } else {
                Log("test inva pauseGif" + this);
                mGifDrawable.stop();
                mIsPlaying = false;
            }
        }

        return isPlay;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        gifInvalidate();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        gifInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        gifInvalidate();
    }

    /**
     * Shared by all instances: every view currently attached to a window.
     */
    private static HashSet<ImageViewEx> sImageViewExSet = new HashSet<ImageViewEx>();

    /**
     * Screen-on and unlock broadcasts re-check each attached view, so stopped GIFs can resume.
     */
    private static BroadcastReceiver sScreenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (ImageViewEx out : sImageViewExSet) {
                out.gifInvalidate();
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The receiver is registered once, on the application context, when the first view
        // attaches.
        if (sImageViewExSet.add(this) && sImageViewExSet.size() == 1) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            getContext().getApplicationContext().registerReceiver(
                    sScreenStateReceiver, intentFilter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // It is unregistered when the last attached view leaves.
        if (sImageViewExSet.remove(this) && sImageViewExSet.isEmpty()) {
            getContext().getApplicationContext().unregisterReceiver(
                    sScreenStateReceiver);
        }
        super.onDetachedFromWindow();
    }

    private void gifInvalidate() {
        if (mGifDrawable != null) {
            invalidate();
        }
    }

    /**
     * With a GIF present, a redraw is requested only if it may play. Otherwise the GIF is stopped
     * and no redraw follows.
     */
    public void invalidate() {
        if (mGifDrawable == null) {
            super.invalidate();
        } else {
            if (PauseGif() == false) {
                super.invalidate();
            }
        }
    }

    private boolean isScreenOn() {
        // System services are queried on each call, so the state is always current.
        PowerManager mPowerManager = (PowerManager) getContext()
                .getSystemService(Context.POWER_SERVICE);
        return mPowerManager.isScreenOn();
    }

    public boolean isScreenLocked() {
        KeyguardManager mKeyguardManager = (KeyguardManager) getContext()
                .getSystemService(Context.KEYGUARD_SERVICE);
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }
}
