package net.frakbot.imageviewex;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * A special {@link Drawable} designed for GIF animations.<br/>
 * <br/>
 * It has been designed to play multiple concurrent animations with only one
 * thread.<br/>
 * <br/>
 * An {@link ImageView} tied to a {@link GifDrawable} can be added by invoking
 * {@link #play(ImageView)} and removed by invoking {@link #stop(ImageView)}. This
 * class will release all related resources once there's no more
 * {@link ImageView} using it.
 * 
 */
public class GifDrawable extends Drawable {

    /**
     * One static thread and handler drive every GifDrawable, so all animations tick together.
     */
    private static final String Tag = GifDrawable.class.getSimpleName();
    private static final boolean sEnableLog = false;

    // Frame duration is in milliseconds.
    private static int mFrameDuration = 50;
    private static UpdateThread mUpdater;
    /**
     * The no-argument Handler binds to the Looper of the thread that loads this class. That must
     * be the UI thread, since handleMessage invalidates views.
     */
    private static UpdateHandler mHandler = new UpdateHandler();
    private MovieInfo mMovie;
    private Paint mPaint;

    private static class UpdateHandler extends Handler {

        private MovieInfoImageViewSetMap mMovieImageViewSetMap = new MovieInfoImageViewSetMap();

        // Used to prevent concurrent modification exceptions
        private MovieInfoList mTempMovieList = new MovieInfoList();
        private ImageViewList mTempImageViewList = new ImageViewList();

        public ImageViewSet getImageViewSet(MovieInfo movie) {
            return mMovieImageViewSetMap.get(movie);
        }

        public ImageViewSet createImageViewSet(MovieInfo movie) {
            ImageViewSet ivs = mMovieImageViewSetMap.get(movie);
            if (ivs == null) {
                ivs = new ImageViewSet();
                mMovieImageViewSetMap.put(movie, ivs);
            }
            return ivs;
        }

        public void removeImageViewSet(MovieInfo movie) {
            mMovieImageViewSetMap.remove(movie);
        }

        public boolean isEmpty() {
            return mMovieImageViewSetMap.isEmpty();
        }

        @Override
        public void handleMessage(Message msg) {
            // Once stop() nulls mUpdater, messages still queued do nothing.
            if (mUpdater != null) {
                mTempMovieList.clear();
                mTempMovieList.addAll(mMovieImageViewSetMap.keySet());

                for (MovieInfo movie : mTempMovieList) {
                    update(movie);

                    mTempImageViewList.clear();
                    mTempImageViewList.addAll(mMovieImageViewSetMap.get(movie));
                    for (ImageView imageView : mTempImageViewList) {
                        imageView.invalidate();
                    }
                }
            }
        }

        private void update(MovieInfo movie) {
            if (movie != null) {

                long now = SystemClock.uptimeMillis();

                long time = getMovieStartTime(movie);
                // A start time of 0 means this movie has not been ticked yet, so it starts now.
                if (time == 0) {
                    time = now;
                    setMovieStartTime(movie, time);
                }
                int dur = movie.getMovie().duration();
                // Some GIFs report a duration of 0. Using 1000 ms keeps the modulo below from
                // dividing by zero.
                if (dur == 0) {
                    dur = 1000;
                }
                long relTime = now - time;
                // 值大为快，值小为慢。
                double speed = 0.5;
                // The value is rounded, then wrapped into the movie length. For example, 3000 ms
                // elapsed at speed 0.5 gives 1500, and with dur 1000 that becomes frame time 500.
                int mGifTime = (int) (relTime * speed + 0.5) % dur;
                setMoviePlayTime(movie, mGifTime);
            }
        }

        private long getMovieStartTime(MovieInfo movie) {
            return movie.getStartTime();
        }

        private void setMovieStartTime(MovieInfo movie, long startTime) {
            movie.setStartTime(startTime);
        }

        private int getMoviePlayTime(MovieInfo movie) {
            return movie.getPlayTime();
        }

        private void setMoviePlayTime(MovieInfo movie, int playTime) {
            movie.setPlayTime(playTime);
        }
    }

    private static class UpdateThread extends Thread {
        private boolean isExit = false;

        @Override
        public void run() {
            // Posts one tick every mFrameDuration ms until isExit is set.
            while (!isExit) {
                mHandler.sendEmptyMessage(0);
                try {
                    Thread.sleep(mFrameDuration);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public GifDrawable(MovieInfo movie) {
        assert movie != null;
        mMovie = movie;
        mPaint = new Paint();
        // Opaque white with filtering, so the movie is drawn unchanged apart from any color
        // filter.
        mPaint.setColor(0xFFFFFFFF); // Opaque
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
    }

    public Movie getMovie() {
        return mMovie.getMovie();
    }

    @Override
    public void setAlpha(int alpha) {
        // Not supported, for now
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public void draw(Canvas canvas) {
        // Draws the frame time last set by the handler. Nothing advances here.
        if (mMovie != null) {
            int playTime = mHandler.getMoviePlayTime(mMovie);
            mMovie.getMovie().setTime(playTime);
            mMovie.getMovie().draw(canvas, 0, 0, mPaint);
        }
    }

    /**
     * Adds an {@link ImageView} for rendering this movie. The ImageView should
     * use this GifDrawable instance (ie. calling
     * {@link ImageView#setImageDrawable(Drawable)} before calling this method.
     * 
     * @param imageView The ImageView to start playing animation on.
     */
    public void play(ImageView imageView) {
        if (mMovie != null) {
            ImageViewSet ivs = mHandler.createImageViewSet(mMovie);
            // add returns false for a view already playing. size <= 1 means this is the first view
            // for the movie.
            if (ivs.add(imageView) && ivs.size() <= 1) {
                /*
                 * If this is the first imageView being added to the ImageViewSet,
                 * we need to start the update thread so that it can be
                 * animated.
                 */
                if (mUpdater == null) {
                    mUpdater = new UpdateThread();
                    mUpdater.setName("GifDrawableThread");
                    mUpdater.start();
                }
                
                // If we're being restored, adjust the startTime.
                // we preserved it in stop() below.
                if (mMovie.getStopTime() != 0) {
                    long now = System.currentTimeMillis();
                    mMovie.setStartTime((now - mMovie.getStopTime()) + mMovie.getStartTime());
                    mMovie.setStopTime(0);
                }
            }
        }
    }

    /**
     * Stops the animation for the specified ImageView. If it was the last
     * ImageView on the Drawable, the animation thread and all associated
     * resources will be release.
     * 
     * @param imageView The ImageView instance to remove from the ones using
     *            this drawable.
     */
    public void stop(ImageView imageView) {
        ImageViewSet ivs = mHandler.getImageViewSet(mMovie);
        if (ivs != null && ivs.remove(imageView) && ivs.isEmpty()) {
            /*
             * If, after removing the imageView from the ImageViewSet, the
             * set is empty, we need to remove all related resources.
             */
            mHandler.removeImageViewSet(mMovie);
            // The thread is stopped only when no movie has any view left.
            if (mUpdater != null && mHandler.isEmpty()) {
                mUpdater.isExit = true;
                mUpdater = null;
            }
            mMovie.setStopTime(System.currentTimeMillis());
        }
    }

    /**
     * Changes the GIF frame rate to the specified number of frames per second.
     * Note that because of the way this drawable works, the GIF file can't be
     * sped up. The default frame rate is 20 FPS.
     * 
     * @param fps The number of frames per second after which the frame will be
     *            switched.
     * 
     * @see #setFramesDuration(int)
     */
    public void setFPS(float fps) {
        if (fps <= 0.0) {
            throw new IllegalArgumentException("FPS can't be less or equal than zero.");
        }

        // The value is rounded to whole milliseconds. For example, 30 FPS gives 33 ms, and getFPS
        // then returns about 30.3.
        mFrameDuration = Math.round(1000f / fps);
    }

    /**
     * Returns the number of frames per second used to paint this Drawable.
     * 
     * @return The number of frames per second used by this Drawable.
     */
    public float getFPS() {
        // For example, the default 50 ms gives 20.0.
        return 1000f / mFrameDuration;
    }

    /**
     * Changes the duration of one GIF frame to the specified number of
     * milliseconds. Works exactly as {@link #setFPS(float)}, but works on
     * milliseconds.
     * 
     * @param duration The number of milliseconds after which the frame will be
     *            switched.
     */
    public void setFramesDuration(int duration) {
        if (duration < 1) {
            throw new IllegalArgumentException("Frame duration can't be less or equal than zero.");
        }

        mFrameDuration = duration;
    }

    /**
     * Returns the frame duration used by this drawable, in milliseconds.
     * 
     * @return The interval between frame changes used by this drawable, in
     *         milliseconds.
     */
    public int getFramesDuration() {
        return mFrameDuration;
    }

    @Override
    public int getIntrinsicWidth() {
        return mMovie != null ? mMovie.getMovie().width() : super.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mMovie != null ? mMovie.getMovie().height() : super.getIntrinsicHeight();
    }

    private void log(String message) {
        if (sEnableLog && Tag != null && message != null) {
            Log.v(Tag, message);
        }
    }

    /****************************************************
     * HELPER CLASSES *
     ****************************************************/

    // Helper class to prevent polluting the namespace
    private static class MovieInfoImageViewSetMap extends HashMap<MovieInfo, ImageViewSet> {

        public static final long serialVersionUID = 0L;
    }

    // Helper class to prevent polluting the namespace
    private static class ImageViewSet extends HashSet<ImageView> {

        public static final long serialVersionUID = 0L;
    }

    // Helper class to prevent polluting the namespace
    private static class MovieInfoList extends LinkedList<MovieInfo> {

        public static final long serialVersionUID = 0L;
    }

    // Helper class to prevent polluting the namespace
    private static class ImageViewList extends LinkedList<ImageView> {

        public static final long serialVersionUID = 0L;
    }
}
