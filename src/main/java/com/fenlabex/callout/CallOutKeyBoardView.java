/*
 * A twelve-key phone keypad that plays a DTMF tone while a key is held, draws a circular highlight
 * behind it, and reports input to a KeyBoardInputListener. onTouch records each key's press and
 * release times and starts or stops the tone. dispatchDraw reads those times to grow the circle
 * over ANIM_TIME_SPREAD and fade it over ANIM_TIME_FADE, redrawing until the animation ends.
 * onLayout caches each key's rectangle in this view's coordinates for that drawing. Clicks go to
 * the listener, and a long press on 0 sends "+". The tone generator exists only while the view is
 * attached.
 */
package com.fenlabex.callout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenlabex.view.R;

public class CallOutKeyBoardView extends FrameLayout implements View.OnClickListener,
        View.OnTouchListener, View.OnLongClickListener {
    private static final long ANIM_TIME_FADE = 200;
    private static final long ANIM_TIME_SPREAD = 200;

    /**
     * keyView, keyRect, touchKeyDownTime and touchKeyUpTime share one index per key. Indexes 0 to
     * 9 are the digits, 10 is star and 11 is the well (#) key.
     */
    private View[] keyView;
    private Rect[] keyRect;
    private Paint paint;
    /**
     * Both arrays start at 0, which dispatchDraw treats as long past, so an untouched key gets no
     * circle. An up time of -1 means the key is still held.
     */
    private long[] touchKeyDownTime;
    private long[] touchKeyUpTime;
    private KeyBoardInputListener inputListener;
    private ToneGenerator toneGen = null;
    /**
     * A tone keeps playing for at least this many milliseconds, even on a very short tap.
     */
    private static final long MIN_TONE_PLAY_TIME = 150;
    private long toneStartTime = 0;
    private Runnable stopToneRunnable = new Runnable() {

        @Override
        public void run() {
            if (toneGen != null) {
                toneGen.stopTone();
            }
        }
    };

    /**
     * Indexed like keyView; index 10 plays the star tone and index 11 the pound tone.
     */
    private static final int[] TONES = new int[] {
            ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1,
            ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3,
            ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
            ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
            ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9,
            ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P,
    };

    public CallOutKeyBoardView(Context context) {
        super(context);
        init();
    }

    public CallOutKeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.call_out_keyboard,
                this);
        int[] views = new int[] {
                R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3,
                R.id.number_4, R.id.number_5, R.id.number_6, R.id.number_7,
                R.id.number_8, R.id.number_9, R.id.number_star,
                R.id.number_well,
        };
        keyView = new View[views.length];
        touchKeyDownTime = new long[views.length];
        touchKeyUpTime = new long[views.length];
        for (int i = 0; i < views.length; i++) {
            View k = findViewById(views[i]);
            k.setSoundEffectsEnabled(false);
            k.setOnTouchListener(this);
            k.setOnClickListener(this);
            // The tag is the key's index, which onClick turns into the digit text for keys 0 to 9.
            k.setTag(i);
            keyView[i] = k;
        }
        // Returning true from onLongClick consumes the press, so a long press on 0 sends "+" and
        // no "0" click follows.
        findViewById(R.id.number_0).setOnLongClickListener(this);
        findViewById(R.id.call).setOnClickListener(this);

        paint = new Paint();
        paint.setColor(getContext().getResources().getColor(
                R.color.color_push_action));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            if (toneGen != null) {
                toneGen.stopTone();
                toneGen.release();
                toneGen = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Volume 80 is on ToneGenerator's 0 to 100 scale. If creation fails, toneGen stays null
        // and the keys work without sound. Circles reach 0.55 key widths from a key's centre and
        // can pass this view's edges; unclipping the parent lets those parts show.
        try {
            toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        } catch (Exception e) {
        }
        ((ViewGroup) getParent()).setClipChildren(false);
    }

    public void setInputListener(KeyBoardInputListener inputListener) {
        this.inputListener = inputListener;
    }

    @Override
    public boolean onLongClick(View v) {
        inputListener.onKeyBoardInput("+");
        return true;
    }

    @Override
    public void onClick(View v) {
        if (inputListener != null) {
            switch (v.getId()) {
                case R.id.call:
                    inputListener.onKeyBoardCall();
                    break;
                case R.id.number_star:
                    inputListener.onKeyBoardInput("*");
                    break;
                case R.id.number_well:
                    inputListener.onKeyBoardInput("#");
                    break;
                default:
                    // Example: number_7 has tag 7 and sends "7".
                    int number = (Integer) v.getTag();
                    inputListener.onKeyBoardInput("" + number);
                    break;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Rect r = new Rect();
        Point globalOffset = new Point();
        // globalOffset is this view's own position on screen. Subtracting it from each key's
        // global rectangle gives that key's coordinates on this view's canvas.
        getGlobalVisibleRect(r, globalOffset);
        keyRect = new Rect[keyView.length];
        for (int i = 0; i < keyView.length; i++) {
            Rect rect = new Rect();
            View v = keyView[i];
            v.getGlobalVisibleRect(rect);
            rect.offset(-globalOffset.x, -globalOffset.y);
            keyRect[i] = rect;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        long currentTime = System.currentTimeMillis();
        boolean isNeedAnimation = false;
        for (int i = 0; i < keyRect.length; i++) {
            Rect rect = keyRect[i];
            // Milliseconds since the press, and since the release; the release value is -1 while
            // the key is held.
            long keyDownTime = currentTime - touchKeyDownTime[i];
            long keyUpTime = touchKeyUpTime[i] == -1 ? (-1) : (currentTime - touchKeyUpTime[i]);

            // Spreading phase: the radius grows from 0.33 to 0.55 key widths. For example, 100 ms
            // after the press it is 0.55 × 0.8 = 0.44 widths.
            if (keyDownTime <= ANIM_TIME_SPREAD) {
                isNeedAnimation = true;
                paint.setAlpha(26);
                canvas.drawCircle(
                        rect.centerX(),
                        rect.centerY(),
                        rect.width()
                        * 0.55f
                        * (0.6f + 0.4f * keyDownTime / (float) ANIM_TIME_SPREAD), paint);
            } else if (touchKeyUpTime[i] == -1) {
                // Key still held after the spread has finished, so a full-size circle is drawn at
                // alpha 26.
                isNeedAnimation = false;
                paint.setAlpha(26);
                canvas.drawCircle(rect.centerX(), rect.centerY(),
                        rect.width() * 0.55f, paint);
            } else if (keyUpTime <= ANIM_TIME_FADE) {
                // Fading phase after release: alpha drops from 26 to 0. For example, 100 ms after
                // release it is 26 × 100 / 200 = 13.
                isNeedAnimation = true;
                paint.setAlpha((int) (26.0f * (ANIM_TIME_FADE - keyUpTime) / (float) ANIM_TIME_FADE));
                canvas.drawCircle(rect.centerX(), rect.centerY(),
                        rect.width() * 0.55f, paint);
            }
        }
        // invalidate keeps asking for new frames while a circle is still animating.
        if (isNeedAnimation) {
            invalidate();
        }
        // Children are drawn after the circles, so the keys appear on top of them.
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Move events are ignored. The loop finds the touched key's index.
        if (event.getAction() != MotionEvent.ACTION_MOVE) {
            int i;
            for (i = 0; i < keyView.length; i++) {
                if (keyView[i] == v) {
                    break;
                }
            }
            long currentTime = System.currentTimeMillis();
            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // A release within the spread time sets the up time to the end of the spread,
                    // so the fade starts only after the circle is full. Example: press at 1000 and
                    // release at 1080 give an up time of 1200; at 1250 the fade is 50 ms in, so
                    // alpha is 26 × 150 / 200 = 19.
                    if (currentTime - touchKeyDownTime[i] <= ANIM_TIME_SPREAD) {
                        touchKeyUpTime[i] = touchKeyDownTime[i]
                                + ANIM_TIME_SPREAD;
                    } else {
                        touchKeyUpTime[i] = currentTime;
                    }
                    if (toneGen != null) {
                        long toneLastTime = System.currentTimeMillis()
                                - toneStartTime;
                        // Example: released 60 ms after the tone started, the stop runs 90 ms
                        // later.
                        if (toneLastTime < MIN_TONE_PLAY_TIME) {
                            postDelayed(stopToneRunnable, MIN_TONE_PLAY_TIME
                                    - toneLastTime);
                        } else {
                            toneGen.stopTone();
                        }
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_DOWN:
                    touchKeyDownTime[i] = currentTime;
                    touchKeyUpTime[i] = -1;
                    if (toneGen != null) {
                        // The previous tone is stopped, and any pending delayed stop from an
                        // earlier key is cancelled so it cannot cut off the new tone.
                        removeCallbacks(stopToneRunnable);
                        toneGen.stopTone();
                        toneGen.startTone(TONES[i]);
                        toneStartTime = currentTime;
                    }
                    invalidate();
                    break;
                default:
                    break;
            }
        }
        // Returning false lets the key still handle the touch, so its click and long-click
        // listeners fire.
        return false;
    }

    public interface KeyBoardInputListener {
        void onKeyBoardInput(String input);

        void onKeyBoardCall();
    }
}
