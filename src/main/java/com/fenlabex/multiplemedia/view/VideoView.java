/*
 * Plays one video from a path or URL through a MediaPlayer drawn on a TextureView, with
 * tap-to-toggle play and pause, a seek bar, and elapsed and total time labels. setPath only stores
 * the source. When the texture surface becomes available, a player is created if needed, bound to
 * the surface and prepared asynchronously. onPrepared seeks to the seek bar's position and then
 * starts or pauses according to mIsPaused, which records the user's intent, while mIsPrepared
 * records whether start is possible. During playback the view posts itself as a Runnable every 500
 * ms to refresh the labels and bar, and hides its controls and the system bars. Destroying the
 * surface stops the player and releases it on a background thread.
 */
package com.fenlabex.multiplemedia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;

import java.util.Locale;

public class VideoView extends FrameLayout implements Runnable {
    
    /**
     * Tag for every LogUtility call here, including the one in the static getTimeString.
     */
    protected static final String TAG = "VideoView";

    /**
     * Shown in both time labels after a reset, and in place of any position or duration that reads
     * as negative.
     */
    private static final String MEDIA_PLAYER_TIME_SHOW_DEFAULT = "00:00";
    
    /**
     * Unit codes returned by getMaxTimeUnit and read by getTimeString to choose between h:mm:ss
     * and mm:ss; AUTO covers durations under one second and is formatted like HOUR.
     */
    private static final int TIME_UNIT_AUTO = 0; 
    private static final int TIME_UNIT_SECOND = 1;
    private static final int TIME_UNIT_MINUTE = 2;
    private static final int TIME_UNIT_HOUR = 3;
    
    private TextureView mTextureView;
    private ImageView mIvPlayPause;
    private SeekBar mPlaySeekBar;
    private TextView mTvCurrentPosition;
    private TextView mTvDuration;
    /**
     * Its width and height are the bounds that resetScale fits the video into.
     */
    private View mSurfaceViewContainer;
    /**
     * Holds the seek bar and both time labels, and is shown and hidden together with the
     * play/pause icon.
     */
    private ViewGroup mPlayControlPanel;
    
    private MediaPlayer mMediaPlayer;
    /**
     * The intended state, not the player's actual state. It starts true so preparing alone does
     * not start playback. The prepare, seek-complete and buffering-end listeners read it to decide
     * whether to start or pause.
     */
    private volatile boolean mIsPaused = true;
    /**
     * True only from onPrepared until completion, error or the reset in the surface callback;
     * startOrResume uses it to choose between preparing again and calling start.
     */
    private volatile boolean mIsPrepared = false;
    /**
     * Handed to setDataSource both in the surface callback and in startOrResume; if it is null,
     * the surface callback logs an error and loads nothing.
     */
    private String mPath;
    private boolean isAttached = false;
    
    /**
     * Created on the thread that constructs the view, and used for the time-refresh loop and the
     * delayed hide broadcast.
     */
    private Handler handler = new Handler();
    
    /**
     * Rotation in degrees. It is applied to the TextureView, and the values 90 and 270 make
     * resetScale swap the video's width and height.
     */
    private int mRotation;
    
    /**
     * Created lazily on the first showProgressDialog and reused after that.
     */
    private ProgressDialogProxy mProgressDialogProxy;
    
    /**
     * Only stores the values. They take effect when the surface becomes available, or when
     * startOrResume prepares again, so the first load uses whatever was set before the surface
     * appeared.
     */
    public void setPath(String path, int rotation) {
        mRotation = rotation;
        mPath = path;
    }
    
    @SuppressLint("InlinedApi")
    @Override
    protected void onDetachedFromWindow() {
        Context context = getContext();
        if (context != null && context instanceof Activity) {            
            Activity activity = (Activity)context;
            Window window = activity.getWindow();
            window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        isAttached = true;
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onAttachedToWindow() {
        isAttached = false;
        super.onAttachedToWindow();
    }

    /**
     * This is the constructor used when the view is inflated from XML; all setup happens in
     * initiate.
     */
    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initiate();
    }

    /**
     * The order matters. The layout is inflated before findViews because the child views come from
     * it, and findViews runs before the listener setup and updateTimeUIReset, which use those
     * views.
     */
    @SuppressLint("InlinedApi")
    private void initiate() {
        LogUtility.debug(TAG, "initiate");
        
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mediaplayer, this);

        findViews();
        setViewsOnClicklisteners();
        updateTimeUIReset();
        initiateSurfaceView();
        
        // Can not use SystemUiVisibility for lower api levels.
        if (Build.VERSION.SDK_INT >= 11) {
            // Restores the controls when the system bars come back during playback. It clears the
            // window's fullscreen flag, shows the panel and icon, and, if playback is still
            // intended, schedules hideSystemUI again after 3000 ms.
            this.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                // A single Runnable instance, so removeCallbacks can cancel the pending hide;
                // repeated visibility changes restart the 3-second timer instead of stacking
                // several hides.
                private Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the Runnable runs, because the user may have paused
                        // during the 3-second wait.
                        if (!mIsPaused) {
                            hideSystemUI();
                        }
                    }
                };
                
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Acts only when the fullscreen bit has been cleared; setting it, as
                    // hideSystemUI does, triggers nothing here.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        Context context = VideoView.this.getContext();
                        if (context instanceof Activity) {
                            Activity activity = (Activity)context;
                            Window window = activity.getWindow();
                            
                            window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                        
                        mPlayControlPanel.setVisibility(View.VISIBLE);
                        mIvPlayPause.setVisibility(View.VISIBLE);
                        // Hide the system UI again after a while if still playing.
                        if (!mIsPaused) {
                            removeCallbacks(runnable);
                            postDelayed(runnable, 3000);
                        }
                    }
                }
                
            });
        }
    }

    /**
     * Undoes hideSystemUI. It shows the icon and panel, broadcasts a request to show the gallery
     * controls, lets the screen sleep, and clears the window flag.
     */
    @SuppressLint("InlinedApi")
    private void showSystemUI() {
        this.mIvPlayPause.setVisibility(View.VISIBLE);
        this.mPlayControlPanel.setVisibility(View.VISIBLE);
        BroadcastCenter.getInstance().send(BroadcastId.RequestImageGalleryShowControlView);
        this.setKeepScreenOn(false);
        
        Context context = this.getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            Window window = activity.getWindow();
            // Clear the fullscreen flag means show the status bar.
            window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        // The following settings is only supported by api 11 and over.
        if (Build.VERSION.SDK_INT >= 11) {
            int systemUIVisibility = this.getSystemUiVisibility();
            
            // Clears only the fullscreen and hide-navigation bits and keeps all other visibility
            // bits as they were.
            systemUIVisibility = systemUIVisibility & ~(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            
            this.setSystemUiVisibility(systemUIVisibility);
        }
    }

    /**
     * Enters playback presentation. It hides the icon and panel, broadcasts a hide request, keeps
     * the screen on, and sets the fullscreen window flag and the fullscreen and hide-navigation
     * visibility bits.
     */
    @SuppressLint("InlinedApi")
    private void hideSystemUI() {        
        // isAttachedToWindow exists only from API 19, so the short-circuit skips the attachment
        // check on older levels and always proceeds there; on newer levels a detached view does
        // nothing.
        if (Build.VERSION.SDK_INT < 19 || this.isAttachedToWindow()) {
            this.mIvPlayPause.setVisibility(View.GONE);
            this.mPlayControlPanel.setVisibility(View.GONE);
            BroadcastCenter.getInstance().send(BroadcastId.RequestImageGalleryHideControlView);
            this.setKeepScreenOn(true);
            
            Context context = this.getContext();
            if (context instanceof Activity) {
                Activity activity = (Activity)context;
                Window window = activity.getWindow();
                // Set the fullscreen flag means don't show the status bar.
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        
            // The following settings is only supported by api 11 and over.
            if (Build.VERSION.SDK_INT >= 11) {
                int systemUIVisibility = this.getSystemUiVisibility();
                
                this.setSystemUiVisibility(systemUIVisibility | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
    }

    /**
     * Recomputes the video size whenever this view's bounds change, for example on rotation,
     * because the container size feeds the fit.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            this.resetScale(this.mMediaPlayer, this.mRotation, this.mSurfaceViewContainer, this.mTextureView);
        }
    }

    /**
     * Called only from onSurfaceTextureAvailable when mMediaPlayer is null, which happens on the
     * first surface and again after release has cleared the field.
     */
    private void initiateMediaPlayer() {
        LogUtility.debug(TAG, "initiateMediaPlayer");
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                LogUtility.debug(TAG, "onPrepared");
                mIsPrepared = true;
                // Resumes from where the bar points, so preparing again after a recreated surface
                // keeps the position. Example: progress 250 of max 1000 with a duration of 80000
                // ms gives a seek to 20000 ms; after completion the bar is at 0, so a replay
                // starts from the beginning.
                float progressRatio = (float) mPlaySeekBar.getProgress() / (float) mPlaySeekBar.getMax();
                int duration = getDuration();
                int timeTo = (int) ((float) duration * progressRatio);
                seekTo(timeTo);
                if (mIsPaused) {
                    pause();
                }
                else {
                    // The system UI is hidden before starting. Because mIsPrepared is now true,
                    // startOrResume calls start and begins the time loop.
                    hideSystemUI();
                    startOrResume();
                }
            }
        });

        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Playback after a seek continues only when it is intended; startOrResume skips
                // start if the player is already playing.
                LogUtility.debug(TAG, "onSeekComplete. isPlaying = " + mp.isPlaying());
                
                if (!mIsPaused) {
                    startOrResume();
                }
            }
        });
        
        // Returns to an idle, paused state. Clearing mIsPrepared and resetting the player make the
        // next tap prepare from mPath again, and the bar reset to 0 makes that replay start at the
        // beginning.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            
            @Override
            public void onCompletion(MediaPlayer mp) {
                LogUtility.debug(TAG, "onCompletion. mp = " + mp);
                mIsPaused = true;
                mIsPrepared = false;
                mPlayControlPanel.setVisibility(View.VISIBLE);
                mIvPlayPause.setVisibility(View.VISIBLE);
                mIvPlayPause.setImageResource(R.drawable.ablum_ico_play);
                mp.reset();
                showSystemUI();
                updateTimeUIReset();
            }
        });
        
        // Handles errors the same way as completion. Returning true marks the error as handled, so
        // MediaPlayer does not call the completion listener as well.
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mIsPaused = true;
                mIsPrepared = false;
                mPlayControlPanel.setVisibility(View.VISIBLE);
                mIvPlayPause.setVisibility(View.VISIBLE);
                mIvPlayPause.setImageResource(R.drawable.ablum_ico_play);
                mp.reset();
                showSystemUI();
                updateTimeUIReset();
                return true;
            }
        });
        
        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                LogUtility.debug(TAG, "onInfo. mp = " + mp + ", what = " + what + ", extra = " + extra);
                
                // The loading dialog is dismissed when the first frame renders and when buffering
                // ends. After buffering, the intended state is applied again, because the user may
                // have toggled it while the player was stalled.
                switch (what) {
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    dismissProgressDialog();
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    dismissProgressDialog();
                    if (mIsPaused) {
                        pause();
                    } else {
                        startOrResume();
                    }
                    break;
                default:
                    break;
                }
                return false;
            }
        });
        
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                LogUtility.debug(TAG, "onVideoSizeChanged. width = " + width + ", height = " + height);
                // Video dimensions read 0 until they are known, and resetScale skips then, so this
                // callback is where the first real fit happens.
                resetScale(mp, mRotation, mSurfaceViewContainer, mTextureView);
            }
        });
    }

    /**
     * Ties the player's lifetime to the TextureView's surface: it is created and loaded when the
     * surface appears and released when the surface goes away.
     */
    private void initiateSurfaceView() {
        LogUtility.debug(TAG, "initiateSurfaceView");
        TextureView.SurfaceTextureListener surfaceHolderCallback = new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                LogUtility.debug(TAG, "surfaceCreated. surfaceTexture = " + surfaceTexture + ", width = " + width + ", height = " + height);

                if (mMediaPlayer == null) {
                    initiateMediaPlayer();
                }
                // A new Surface wraps each SurfaceTexture the view provides, so a recreated
                // texture gets a fresh binding.
                Surface surface = new Surface(surfaceTexture);
                mMediaPlayer.setSurface(surface);

                // The reset puts the player back in the idle state, so setDataSource is allowed
                // even if a source was already loaded; mIsPrepared stays false until onPrepared.
                mMediaPlayer.reset();
                mIsPrepared = false;
                if (mPath != null) {
                    try {
                        // The dialog is shown before prepareAsync. It is later dismissed by onInfo
                        // or pause, and at once if setDataSource or prepareAsync throws.
                        showProgressDialog();
                        mMediaPlayer.setDataSource(mPath);
                        mMediaPlayer.prepareAsync();
                        LogUtility.debug(TAG, "setDataSource. path = " + mPath);
                    } catch (Exception e) {
                        LogUtility.error(TAG, "setDataSource. " + e.toString());
                        dismissProgressDialog();
                    }
                } else {
                    LogUtility.error(TAG, "setDataSource. the path is null, so the MediaPlayer doesn't work.");
                    dismissProgressDialog();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                LogUtility.debug(TAG, "onSurfaceTextureDestroyed. surfaceTexture = " + surfaceTexture);
                release();
                // Returning true lets the TextureView release the SurfaceTexture itself once the
                // player has been stopped.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Do nothing
            }};
        mTextureView.setSurfaceTextureListener(surfaceHolderCallback);
    }

    /**
     * The seek bar and time labels are looked up inside the control panel, and the texture view
     * inside its container; each cast depends on the type used in the layout.
     */
    private void findViews() {
        mSurfaceViewContainer = this.findViewById(R.id.ll_surfaceview_container);
        mTextureView = (TextureView)mSurfaceViewContainer.findViewById(R.id.surfaceview);
        mPlayControlPanel = (ViewGroup)this.findViewById(R.id.ll_play_control_panel);
        mPlaySeekBar = (SeekBar) mPlayControlPanel.findViewById(R.id.sb_seekto);
        mTvCurrentPosition = (TextView) mPlayControlPanel.findViewById(R.id.tv_current_position);
        mTvDuration = (TextView) mPlayControlPanel.findViewById(R.id.tv_duration);
        mIvPlayPause = (ImageView) this.findViewById(R.id.iv_play_pause);
    }

    private void setViewsOnClicklisteners() {
        // A tap anywhere on the view flips the intent between playing and paused.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtility.debug(TAG, "playOrPause");
                if (mIsPaused) {
                    // start play or resume play
                    mIsPaused = false;
                    mIvPlayPause.setImageResource(R.drawable.ablum_ico_pause);
                    // Before preparation is done, hiding is left to onPrepared, which calls
                    // hideSystemUI once the player is ready; the icon and panel are hidden right
                    // away in either case.
                    if (mIsPrepared) {
                        hideSystemUI();
                    }
                    mIvPlayPause.setVisibility(View.GONE);
                    mPlayControlPanel.setVisibility(View.GONE);
                    startOrResume();
                } else {
                    // pause play
                    mIsPaused = true;
                    mIvPlayPause.setImageResource(R.drawable.ablum_ico_play);
                    // This branch only broadcasts and pauses. The icon and panel are shown again
                    // by the system-UI visibility listener, showSystemUI, or the completion and
                    // error handlers.
                    BroadcastCenter.getInstance().send(BroadcastId.RequestImageGalleryShowControlView);
                    pause();
                }
            }
        });

        if (mPlaySeekBar != null) {
            mPlaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    
                // True only while the user drags, so progress changes made by updateProgressUI do
                // not rewrite the position label.
                private boolean mIsTracking;
    
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Converts the bar's fraction to milliseconds and seeks. onSeekComplete then
                    // resumes and restarts the time loop only if playback is intended; otherwise
                    // the loop stays stopped.
                    mIsTracking = false;
                    // do seekto and start play
                    float progressRatio = (float) seekBar.getProgress() / (float) seekBar.getMax();
                    int duration = getDuration();
                    int timeTo = (int) ((float) duration * progressRatio);
    
                    seekTo(timeTo);
                }
    
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The refresh loop is stopped so periodic updates do not move the thumb or the
                    // label under the user's finger.
                    mIsTracking = true;
                    updateTimeUILoopStop();
                }
    
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (mIsTracking) {
                        // Previews the target time in the same unit as the duration. Example:
                        // progress 500 of 1000 with a duration of 3725000 ms gives 1862500 ms; the
                        // HOUR unit then gives 0:31:02.
                        float ratio = (float) progress / (float) seekBar.getMax();
                        int duration = getDuration();
                        int expectedPosition = (int) ((float) duration * ratio);
    
                        int maxTimeUnit = getMaxTimeUnit(duration);
                        String strExpectedPosition = getTimeString(expectedPosition, maxTimeUnit);
    
                        if (mTvCurrentPosition != null) {
                            mTvCurrentPosition.setText(strExpectedPosition);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Sets the intent to play. If no player exists yet, only the intent is recorded, and
     * onPrepared starts playback once the surface has loaded the source.
     */
    public void requestPlay() {
        LogUtility.debug(TAG, "requestPlay");
        mIsPaused = false;
        mIvPlayPause.setImageResource(R.drawable.ablum_ico_pause);
        if (mMediaPlayer != null) {
            startOrResume();
        }
    }

    /**
     * Calling this before preparation is done prepares the player instead of starting it.
     */
    private void startOrResume() {
        LogUtility.debug(TAG, "start");
        // This path resets and prepares again from mPath; onPrepared then seeks to the bar
        // position and starts, because mIsPaused is false. It dereferences mMediaPlayer directly.
        if (!mIsPrepared) {
            showProgressDialog();
            try {
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(mPath);
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                dismissProgressDialog();
            }
        } else {
            try {
                // This method is reached from the prepare, seek and buffering listeners, so the
                // player may already be playing when it runs.
                if (!mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                }
            } catch (IllegalStateException e) {
                LogUtility.error(TAG, "start. " + e.toString());
                dismissProgressDialog();
            }
            // Posts the first tick; run keeps posting further ticks only while isPlaying reports
            // true.
            updateTimeUILoopStart();
        }
    }

    /**
     * Also dismisses the loading dialog, so the dialog does not stay on screen when the user
     * pauses or cancels it, and it stops the time loop.
     */
    public void pause() {
        LogUtility.debug(TAG, "pause");
        this.dismissProgressDialog();
        mIvPlayPause.setImageResource(R.drawable.ablum_ico_play);
        mIsPaused = true;
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.pause();
            } catch (IllegalStateException e) {
                LogUtility.error(TAG, "pause. " + e.toString());
                dismissProgressDialog();
            }
        }
        updateTimeUILoopStop();
    }
    
    /**
     * Stops the player and then clears the field, so a later surface creates a new player. The
     * slow release call runs on a new thread through a final local copy. If stop throws, the field
     * keeps the old player.
     */
    private void release() {
        LogUtility.debug(TAG, "release");
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                final MediaPlayer temp = mMediaPlayer; 
                mMediaPlayer = null;
                
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        temp.release();
                    }
                }).start();
            } catch (IllegalStateException e) {
                LogUtility.error(TAG, "stop. " + e.toString());
                dismissProgressDialog();
            }
        }
    }

    /**
     * Dereferences mMediaPlayer without a null check; an IllegalStateException from a player in
     * the wrong state is logged and swallowed.
     */
    private void seekTo(int timeTo) {
        LogUtility.debug(TAG, "playOrPause. timeTo = " + timeTo);
        try {
            mMediaPlayer.seekTo(timeTo);
        } catch (IllegalStateException e) {
            LogUtility.error(TAG, "seekTo. " + e.toString());
            dismissProgressDialog();
        }
    }

    /**
     * Returns -1 when there is no player or the call throws; the UI updaters treat a negative
     * value as unknown.
     */
    private int getCurrentPosition() {
        int currentPosition = -1;
        if (mMediaPlayer != null) {
            try {
                currentPosition = mMediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                LogUtility.error(TAG, "getCurrentPosition. " + e.toString());
                dismissProgressDialog();
            }
        }
        return currentPosition;
    }

    /**
     * Like getCurrentPosition, returns -1 when there is no player or the call throws.
     */
    private int getDuration() {
        int duration = -1;
        if (mMediaPlayer != null) {
            try {
                duration = mMediaPlayer.getDuration();
            } catch (IllegalStateException e) {
                LogUtility.error(TAG, "getDuration. " + e.toString());
                dismissProgressDialog();
            }
        }
        return duration;
    }

    /**
     * Reports false when there is no player or the player throws; run uses this to decide whether
     * to schedule another tick.
     */
    public boolean isPlaying() {
        boolean isPlaying = false;

        if (mMediaPlayer != null) {
            try {
                isPlaying = mMediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                LogUtility.error(TAG, "isPlaying. " + e.toString());
            }
        }

        return isPlaying;
    }

    /**
     * Fits the video inside the container without changing its aspect ratio, taking rotation into
     * account. Example: a 1920x1080 source at rotation 90 is treated as 1080x1920. In a 1080x1600
     * container the scales are 1.0 and 0.833, so 0.833 is used and the size is 900x1600. The
     * params are set to 1600x900, because the view rotates about its center and its unrotated size
     * must be swapped to appear 900x1600.
     */
    private void resetScale(MediaPlayer mediaPlayer, int rotation, View surfaceViewContainer, TextureView surfaceView) {
        LogUtility.debug(TAG, "resetScale. mediaPlayer = " + mediaPlayer + ", surfaceView = " + surfaceView);
        
        if (mediaPlayer != null) {
            int sourceWidth = mediaPlayer.getVideoWidth();
            int sourceHeight = mediaPlayer.getVideoHeight();
            LogUtility.debug(TAG, "resetScale. sourceWidth = " + sourceWidth + ", sourceHeight = " + sourceHeight + ", surfaceView = " + surfaceView);
            if (surfaceViewContainer != null && surfaceView != null) {
                int expectedWidth, expectedHeight;
                if (rotation == 90 || rotation == 270) {
                    expectedWidth = sourceHeight;
                    expectedHeight = sourceWidth;
                } else {
                    expectedWidth = sourceWidth;
                    expectedHeight = sourceHeight;
                }

                surfaceView.setRotation(rotation);
                
                int surfaceViewContainerWidth = surfaceViewContainer.getWidth();
                int surfaceViewContainerHeight = surfaceViewContainer.getHeight();

                LogUtility.debug(TAG, "resetScale. expectedWidth = " + expectedWidth + ", expectedHeight = " + expectedHeight + 
                        ", surfaceViewContainerWidth = " + surfaceViewContainerWidth + ", surfaceViewContainerHeight = " + surfaceViewContainerHeight);
                
                // Skips the fit when any size is 0, such as before layout or before the video size
                // is known, which also avoids a zero divisor.
                if (surfaceViewContainerWidth > 0 && surfaceViewContainerHeight > 0 && expectedWidth > 0 && expectedHeight > 0) {
                    float widthScale = (surfaceViewContainerWidth * 1.0f) / expectedWidth;
                    float heightScale = (surfaceViewContainerHeight * 1.0f) / expectedHeight;

                    float scale;
                    // Choosing the smaller scale keeps both dimensions inside the container, which
                    // leaves bars on one axis.
                    if (widthScale < heightScale) {
                        scale = widthScale;
                    } else {
                        scale = heightScale;
                    }

                    int width = (int) (expectedWidth * scale);
                    int height = (int) (expectedHeight * scale);
                    LogUtility.debug(TAG, "resetScale. width = " + width);
                    LogUtility.debug(TAG, "resetScale. height = " + height);
                    ViewGroup.LayoutParams params = surfaceView.getLayoutParams();

                    if (rotation == 90 || rotation == 270) {
                        params.width = height;
                        params.height = width;
                    } else {
                        params.width = width;
                        params.height = height;
                    }

                    surfaceView.setLayoutParams(params);
                    surfaceView.requestLayout();
                }
            }
        }
    }

    private void updateTimeUILoopStart() {
        LogUtility.debug(TAG, "updateTimeUILoopStart. ");
        // The view itself is the Runnable, so this runs run() on the handler's thread.
        handler.post(this);
    }

    private void updateTimeUILoopStop() {
        LogUtility.debug(TAG, "updateTimeUILoopStop.");
        // Removes every pending post of this Runnable, which ends the 500 ms loop.
        handler.removeCallbacks(this);
    }

    /**
     * Besides resetting the labels, setting the bar to 0 makes the next onPrepared seek to the
     * start.
     */
    private void updateTimeUIReset() {
        if (mTvCurrentPosition != null) {
            mTvCurrentPosition.setText(MEDIA_PLAYER_TIME_SHOW_DEFAULT);
        }
        if (mTvDuration != null) {
            mTvDuration.setText(MEDIA_PLAYER_TIME_SHOW_DEFAULT);
        }
        if (mPlaySeekBar != null) {
            mPlaySeekBar.setProgress(0);
        }
    }

    @Override
    public void run() {
        updateTimeUI();
        this.updateProgressUI();
        
        if (this.isPlaying()) {
            handler.postDelayed(this, 500);
        }
    }
    
    /**
     * Runs only while the player is playing. Both labels use the unit chosen from the duration.
     * Example: position 12345 with duration 65499 gives the MINUTE unit, shown as 00:12 and 01:05.
     */
    private void updateTimeUI() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            CharSequence currentPositionText = null, durationText = null;
            
            boolean caughtException = false;
            int currentPosition = this.getCurrentPosition();
            int duration = this.getDuration();
            if (currentPosition >= 0 && duration >= 0) {
                // Raises the duration to the position when the position reads past the reported
                // duration, so elapsed time never shows more than the total.
                if (currentPosition > duration) {
                    duration = currentPosition;
                }
                // Rounds the duration to whole seconds, so 65499 ms becomes 65000 and 65500 ms
                // becomes 66000.
                duration = Math.round((float) duration / 1000f) * 1000;
                int maxTimeUnit = getMaxTimeUnit(duration);
                currentPositionText = getTimeString(currentPosition, maxTimeUnit);
                durationText = getTimeString(duration, maxTimeUnit);
            } else {
                // When only one value is negative, only that label gets the placeholder; the other
                // text stays null.
                if (currentPosition < 0) {
                    currentPositionText = MEDIA_PLAYER_TIME_SHOW_DEFAULT;
                }
                if (duration < 0) {
                    durationText = MEDIA_PLAYER_TIME_SHOW_DEFAULT;
                }
            }
            
            if (!caughtException) {
                if (mTvCurrentPosition != null) {
                    mTvCurrentPosition.setText(currentPositionText);
                }
                if (mTvDuration != null) {
                    mTvDuration.setText(durationText);
                }
            }
        }
    }
    
    private void updateProgressUI() {
        // Moves the bar in proportion to the current position. Example: max 1000, position 30000
        // and duration 120000 give progress 250.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            int progress = 0;
            
            boolean caughtException = false;
            int currentPosition = this.getCurrentPosition();
            int duration = this.getDuration();
            if (currentPosition >= 0 && duration >= 0) {
                if (currentPosition > duration) {
                    duration = currentPosition;
                }
                // A zero duration sets progress to 0 instead of dividing by it.
                if (duration > 0) {
                    if (mPlaySeekBar != null) {
                        progress = mPlaySeekBar.getMax() * currentPosition / duration;
                    }
                } else {
                    progress = 0;
                }
            } else {
                progress = 0;
            }
            
            if (!caughtException && mPlaySeekBar != null) {
                mPlaySeekBar.setProgress(progress);
            }
        }
    }
    
    /**
     * Picks the largest unit the time reaches: 3600000 ms or more is HOUR, 60000 ms or more is
     * MINUTE, 1000 ms or more is SECOND, and anything less is AUTO.
     */
    public static int getMaxTimeUnit(int time) {
        int maxTimeUnit = TIME_UNIT_AUTO;
        if (time >= 60 * 60 * 1000) {
            maxTimeUnit = TIME_UNIT_HOUR;
        } else if (time >= 60 * 1000) {
            maxTimeUnit = TIME_UNIT_MINUTE;
        } else if (time >= 1000) {
            maxTimeUnit = TIME_UNIT_SECOND;
        }
        return maxTimeUnit;
    }
    
    /**
     * Returns null for a negative time. Hours are not padded, while minutes and seconds are padded
     * to two digits. MINUTE and SECOND give mm:ss using only the minutes within the hour, and HOUR
     * or AUTO give h:mm:ss. Example: 3725000 ms with HOUR gives 1:02:05.
     */
    public static String getTimeString(int time, int maxTimeUnit) {
        String timeString = null;
        if (time >= 0) {
            StringBuilder sb = new StringBuilder();
    
            // Integer division drops the milliseconds, so 59999 ms counts as 59 seconds.
            int second = time / 1000;
    
            int hours = second / 3600;
            String csHour = "" + hours;
    
            int minutes = (second % 3600) / 60;
            String csMinute;
            if (minutes >= 10) {
                csMinute = "" + minutes;
            } else {
                csMinute = "0" + minutes;
            }
    
            int seconds = second % 60;
            String csSecond;
            if (seconds >= 10) {
                csSecond = "" + seconds;
            } else {
                csSecond = "0" + seconds;
            }
    
            switch (maxTimeUnit) {
            case TIME_UNIT_HOUR:
                sb.append(csHour).append(":").append(csMinute).append(":").append(csSecond);
                break;
            case TIME_UNIT_MINUTE:
                sb.append(csMinute).append(":").append(csSecond);
                break;
            case TIME_UNIT_SECOND:
                sb.append(csMinute).append(":").append(csSecond);
                break;
            case TIME_UNIT_AUTO:
            default:
                sb.append(csHour).append(":").append(csMinute).append(":").append(csSecond);
                break;
            }
    
            timeString = sb.toString();
        } else {
            LogUtility.debug(TAG, "getTimeString. time <= 0. time = " + time);
        }
        return timeString;
    }

    public static final boolean isMediaSourceSupported(String path) {
        boolean isMediaSourceSupported = false;
        if (path != null) {
            String s = path.trim().toLowerCase(Locale.getDefault());
            boolean isRemoteSchema = false;
            isRemoteSchema |= s.startsWith("ftp://");
            isRemoteSchema |= s.startsWith("http://");
            isRemoteSchema |= s.startsWith("https://");
            boolean isM3u8Suffix = s.endsWith(".m3u8");

            boolean isHLSSupported;
            if (Build.VERSION.SDK_INT >= 14) {
                isHLSSupported = true;
            } else {
                isHLSSupported = false;
            }

            if ((isRemoteSchema && isHLSSupported) || (!isRemoteSchema && !isM3u8Suffix)) {
                isMediaSourceSupported = true;
            } else {
                isMediaSourceSupported = false;
            }
        }
        return isMediaSourceSupported;
    }

    /**
     * Shows the loading dialog. Each call also posts a hide-controls broadcast for 3000 ms later,
     * and dismissing the dialog does not cancel that broadcast.
     */
    private void showProgressDialog() {
        LogUtility.debug(TAG, "showProgressDialog");
        if (mProgressDialogProxy == null) {
            mProgressDialogProxy = new ProgressDialogProxy(getContext());
        }
        if (mProgressDialogProxy != null) {
            mProgressDialogProxy.show();
        }
        
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BroadcastCenter.getInstance().send(BroadcastId.RequestImageGalleryHideControlView);
            }
        }, 3000);
    }

    /**
     * Does nothing before the proxy has been created.
     */
    private void dismissProgressDialog() {
        LogUtility.debug(TAG, "dismissProgressDialog");
        if (mProgressDialogProxy != null) {
            mProgressDialogProxy.dismiss();
        }
    }

    /**
     * Reports false before the first showProgressDialog has created the proxy.
     */
    public boolean isProgressDialogShowing() {
        boolean isShowing = false;
        if (mProgressDialogProxy != null) {
            isShowing = mProgressDialogProxy.isShowing();
        }
        return isShowing;
    }

    /**
     * A simple progress dialog shown while the video is loading.
     */
    private class ProgressDialogProxy {
        /**
         * Built on the first show and reused afterwards.
         */
        private Dialog mProgressDialog;
        private Context mContext;
        private TextView mTvMessage;

        /**
         * Rejects a null context at once by throwing NullPointerException, rather than failing
         * later when the dialog is built.
         */
        @SuppressWarnings("unused")
        public ProgressDialogProxy(Context context) throws NullPointerException {
            if (context != null) {
                mContext = context;
            } else {
                throw new NullPointerException("ProgressDialogProxy constructor. argument contex should not be null.");
            }
        }

        @SuppressLint("InlinedApi")
        public void show() {
            if (mProgressDialog == null) {
                mProgressDialog = new Dialog(mContext, R.style.digidialog);
                LayoutInflater localLayoutInflater = (LayoutInflater) mContext.getSystemService("layout_inflater");
                LinearLayout localLinearLayout = (LinearLayout) localLayoutInflater.inflate(R.layout.digi_progress_dlg, null);
                mProgressDialog.setContentView(localLinearLayout);

                mTvMessage = (TextView) localLinearLayout.findViewById(R.id.progress_loading_text);
                if (mTvMessage != null) {
                    mTvMessage.setText(R.string.app_waiting);
                }
                mProgressDialog.setCanceledOnTouchOutside(false);
                // Cancelling, for example with the back key, pauses playback, which sets the
                // intent to paused and stops the time loop.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        VideoView.this.pause();
                    }
                });
                
                Window localWindow = mProgressDialog.getWindow();
                WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
                // Zero offsets together with center gravity keep the dialog in the middle of the
                // screen.
                localLayoutParams.x = 0;
                localLayoutParams.y = 0;
                localLayoutParams.gravity = Gravity.CENTER;
                mProgressDialog.onWindowAttributesChanged(localLayoutParams);
            }
            
            // showProgressDialog is reached from several loading paths, so it only shows the
            // dialog when it is not already visible.
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }

        public void dismiss() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

        public boolean isShowing() {
            boolean isShowing = false;
            if (mProgressDialog != null) {
                isShowing = mProgressDialog.isShowing();
            }
            return isShowing;
        }

        /**
         * Has effect only after show has built the layout; before that mTvMessage is null and the
         * call does nothing.
         */
        public void setMessage(CharSequence message) {
            if (mTvMessage != null) {
                mTvMessage.setText(message);
            }
        }
    }

}
