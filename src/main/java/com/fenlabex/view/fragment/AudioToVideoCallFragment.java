/*
 * Runs the call screen for a call that moves from audio to video. onCreateView gets its root view
 * from the base CallFragment, connects the tap, long-tap, mute, camera-switch, end, decline and
 * answer controls to the WebRTCManager singleton, and registers two broadcast receivers. When the
 * WebRTC_Conductor broadcast arrives, new local and remote renderer listeners are installed on the
 * conductor. Each listener posts every frame to its Handler, sizes its NewVideoStreamsViewEx once
 * and queues the frame. The remote listener's first frame starts a delayed fade of the video
 * end-call controls and calls reSetSize on the local listener, which is what lets local frames
 * draw while recording. mAlphaAnim is shared by the tap toggle and that fade, so only one of them
 * runs at a time.
 */
package com.fenlabex.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenlabex.baseinfo.Conductor;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.monitor.GlobalMonitorInfo;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.ui.webrtc.NewVideoStreamsViewEx;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;

import org.webrtc.VideoRenderer;
import org.webrtc.videoengine.VideoCaptureDeviceInfoAndroid;

public class AudioToVideoCallFragment extends CallFragment {

    private View mRootView;
    private View mBaseInfoView;
    private NewVideoStreamsViewEx mLocalVideoView;
    private NewVideoStreamsViewEx mRemoteVideoView;
    private ToggleButton mMuteButton;
    /**
     * One-shot guard for setLocalViewSize only. The renderer listeners declare their own
     * mHadSetSize fields, which hide this one inside those classes.
     */
    private boolean mHadSetSize;
    /**
     * Cleared by the first remote frame handled while this fragment exists. The delayed fade of
     * the end-call controls therefore runs once, even when new listeners replace the old ones.
     */
    private boolean mIsFirstRecording = true;
    /**
     * Non-null while a fade of video_layout_end_call is pending or running. Each animation's
     * onAnimationEnd sets it back to null, and the tap handler checks it to ignore taps until
     * then.
     */
    private Animation mAlphaAnim;
    /**
     * Fade length in milliseconds, used by both the tap toggle and the first-frame fade.
     */
    private int mAlphaAnimDuration = 250;
    /**
     * The audio_to_video end-call controls. They are a different view from video_layout_end_call,
     * which the tap toggle and first-frame fade animate. updateResponseViews returns at once while
     * this is null.
     */
    private View mLayoutEndCall;
    private View mLayoutCalled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout given by getContentViewLayout, so every findViewById
        // below searches audio_to_video_calling.
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        mBaseInfoView = mRootView.findViewById(R.id.base_info_view);
        FrameLayout mainLayout = (FrameLayout) mRootView.findViewById(R.id.main_layout);
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Taps only toggle the controls once the call has become video and been answered
                // as video, and only while the status is Recording. In any other state the tap
                // does nothing.
                if (WebRTCManager.getSingleton().isAudioToVideo() && WebRTCManager.getSingleton().isAnswerVideo()) {
                    boolean isRecording = ((WebRTCManager.getSingleton().getCallStatus() == WebRTCManager.CallStatus.Recording) ? true : false);
                    if (isRecording) {

                        final View endCallLayout = mRootView.findViewById(R.id.video_layout_end_call);

                        // A tap that arrives while a fade is still running is dropped. This stops
                        // a fade-in and a fade-out from fighting over the same view.
                        if (mAlphaAnim == null) {
                            // The current visibility decides the direction. A hidden layout fades
                            // in from alpha 0 to 1, and a visible one fades from 1 to 0.
                            if (endCallLayout.getVisibility() != View.VISIBLE) {
                                mAlphaAnim = new AlphaAnimation(0, 1);
                                // setFillAfter keeps the final alpha after the animation ends.
                                // Without it the layout would jump back to its old opacity.
                                mAlphaAnim.setFillAfter(true);
                                mAlphaAnim.setDuration(mAlphaAnimDuration);
                                mAlphaAnim.setInterpolator(new LinearInterpolator());
                                mAlphaAnim.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        mAlphaAnim = null;
                                    }
                                });
                                // The view must be VISIBLE before the fade-in starts, or the
                                // animation would draw nothing.
                                endCallLayout.setVisibility(View.VISIBLE);
                                endCallLayout.startAnimation(mAlphaAnim);
                            } else {
                                mAlphaAnim = new AlphaAnimation(1, 0);
                                mAlphaAnim.setFillAfter(true);
                                mAlphaAnim.setDuration(mAlphaAnimDuration);
                                mAlphaAnim.setInterpolator(new LinearInterpolator());
                                mAlphaAnim.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        mAlphaAnim = null;
                                        // Setting GONE only at the end lets the fade-out play
                                        // fully. It also removes the controls from hit testing
                                        // once they are invisible.
                                        endCallLayout.setVisibility(View.GONE);
                                    }
                                });
                                endCallLayout.startAnimation(mAlphaAnim);
                            }
                        }
                    }
                }
            }
        });
        // A long tap opens the GlobalMonitorInfo overlay anchored to the tapped view. Returning
        // false leaves the event unconsumed, so lifting the finger can still run the tap toggle
        // above.
        mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                GlobalMonitorInfo.getSingleton().show(arg0);
                return false;
            }
        });

        mLocalVideoView = (NewVideoStreamsViewEx) mainLayout.findViewById(R.id.local_video);
        // Puts the local surface in the media-overlay layer, so it draws above the remote surface
        // in the same FrameLayout.
        mLocalVideoView.setZOrderMediaOverlay(true);
        mRemoteVideoView = (NewVideoStreamsViewEx) mainLayout.findViewById(R.id.remote_video);

        // Only builds other than the release build give the local preview this diagnostic click.
        // The boolean from DisableAutoAdapt decides whether lock_view is shown.
        if (AVC.compile_version != AVC.CompileVersion.release) {
            mLocalVideoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    VideoCaptureDeviceInfoAndroid info = VideoCaptureDeviceInfoAndroid
                            .getSingleton();
                    boolean ret = info.getVideoCaptureAndroid().DisableAutoAdapt();
                    View lockView = getView().findViewById(R.id.lock_view);
                    lockView.setVisibility(ret ? View.VISIBLE : View.GONE);
                }
            });
        }
        mMuteButton = (ToggleButton)mRootView.findViewById(R.id.videoMuteButton);
        // The mute button is optional in the layout. When it is absent, the listener and the first
        // updateMuteButton call are skipped.
        if (mMuteButton != null)
        {
            mMuteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // While recording, the engine is told the opposite of the current mute flag
                    // through mute(). The flag is read again afterwards, so the toggle below sees
                    // whatever state mute() left.
                    if (WebRTCManager.getSingleton().getCallStatus() == WebRTCManager.CallStatus.Recording)
                    {
                        boolean isMute = WebRTCManager.getSingleton().isMicMuteInCommunication();
                        WebRTCManager.getSingleton().mute(!isMute);
                    }

                    boolean isMute = WebRTCManager.getSingleton().isMicMuteInCommunication();
                    // This flips the stored flag in every call state, including before recording
                    // starts. updateMuteButton then copies the flag onto the button.
                    WebRTCManager.getSingleton().setMicMuteInCommunication(!isMute);
                    updateMuteButton();
                }
            });
            // Sets the button's checked state from the current flag when the view is built, before
            // any click.
            updateMuteButton();
        }

        View switch_camera = mRootView.findViewById(R.id.switch_camera);

        switch_camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VideoCaptureDeviceInfoAndroid info = VideoCaptureDeviceInfoAndroid
                        .getSingleton();
                // Guards against the capture-device singleton being unavailable. In that case the
                // tap does nothing.
                if (info != null) {
                    info.switchCamera();
                }
            }
        });


        // init End Call layout
        mLayoutEndCall = (View) mRootView.findViewById(R.id.audio_to_video_layout_end_call);
        // These views are looked up in the whole root and each may be missing. Each listener below
        // is attached only when its view is found.
        View mButtonEndCall = (View)mRootView.findViewById(R.id.audio_to_video_end_call);
        mLayoutCalled = (View)mRootView.findViewById(R.id.audio_to_video_view_called);
        View mViewDecline = (View)mRootView.findViewById(R.id.audio_to_video_decline);
        View viewAnswer = (View)mRootView.findViewById(R.id.audio_to_video_answer);

        if (mButtonEndCall != null) {
            mButtonEndCall.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (LogUtility.isEnable()) {
                        LogUtility.trace("End Call button click");
                    }

                    // Once video has been answered, the button detaches its own listener so a
                    // second tap cannot call leave again, then leaves the call. Before that, the
                    // tap only sends "end" to the switch.
                    if (WebRTCManager.getSingleton().isAnswerVideo()) {
                        v.setOnClickListener(null);
                        // Passes false and 1000 to leave. Their meaning lies in WebRTCManager.
                        WebRTCManager.getSingleton().leave(
                            false,
                            1000);
                    }
                    else {
                        WebRTCManager.getSingleton().switchAudioToVideo("end");
                    }

                }
            });
        }

        // Decline and answer report the callee's choice to the switch as the strings "decline" and
        // "answered". What the screen shows next comes from updateResponseViews.
        if (mViewDecline != null) {
            mViewDecline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebRTCManager.getSingleton().switchAudioToVideo("decline");
                }
            });
        }

        if (viewAnswer != null) {
            viewAnswer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebRTCManager.getSingleton().switchAudioToVideo("answered");
                }
            });
        }

        // Both receivers are registered through the base class. The conductor receiver is the only
        // path that attaches renderer listeners, so until WebRTC_Conductor is broadcast no frames
        // reach either view.
        addUpdateViewReceiver(new ConductorListenerReceiver());
        addUpdateViewReceiver(new StateReceiver());
        return mRootView;
    }


    /**
     * Reacts only to WebRTC_Conductor. Each broadcast rebuilds both renderer listeners through
     * updateConductorListener.
     */
    private class ConductorListenerReceiver extends UIBroadcastCenterReceiver
    {
        @Override
        public BroadcastId[] getActionNames()
        {
            return new BroadcastId[] { BroadcastId.WebRTC_Conductor };
        }

        @Override
        public boolean isFirstCallOnReceiver()
        {
            // Returns false to the base receiver. Its effect is defined in
            // UIBroadcastCenterReceiver.
            return false;
        }

        @Override
        public void onReceive(BroadcastId id, Object... param)
        {
            updateConductorListener();
        }
    } // End: class

    /**
     * Replaces both listeners on the current conductor with new instances. Their per-listener size
     * flags start cleared, so the next frame from each side lays its view out again. Each
     * listener's Handler binds to the looper of the thread running this method, and their
     * runnables change views, so this must run on the UI thread.
     */
    private void updateConductorListener()
    {
        LocalVideoRendererListener listener = new LocalVideoRendererListener();
        Conductor conductor = WebRTCManager.getSingleton().getConductor();
        conductor.getLocalVideoRenderCallbacks().setListener(listener);

        RemoteVideoRendererListener listener1 = new RemoteVideoRendererListener();
        WebRTCManager.getSingleton().getConductor().getRemoteVideoRenderCallbacks()
                .setListener(listener1);
    }

    /**
     * Subscribes to the WebRTC broadcast id.
     */
    private class StateReceiver extends UIBroadcastCenterReceiver
    {
        @Override
        public BroadcastId[] getActionNames()
        {
            return new BroadcastId[] { BroadcastId.WebRTC };
        }

        @Override
        public void onReceive(BroadcastId id, Object... param)
        {
        }
    } // End: class

    @Override
    public void onResume()
    {
        // Surfaces resume after the base class resumes, and pause before it pauses, mirroring each
        // other. The local view is null-checked, while the remote view is expected to exist once
        // onCreateView has run.
        super.onResume();
        if (mLocalVideoView != null) {
            mLocalVideoView.onResume();
        }
        mRemoteVideoView.onResume();
    }

    @Override
    public void onPause()
    {
        if (mLocalVideoView != null) {
            mLocalVideoView.onPause();
        }
        mRemoteVideoView.onPause();
        super.onPause();
    }

    @Override
    protected int getContentViewLayout()
    {
        // The layout inflated by the base class; every resource id in this fragment is looked up
        // inside it.
        return R.layout.audio_to_video_calling;
    }

    @Override
    protected void updateResponseViews()
    {
        // Skips work before onCreateView has found the end-call layout. It also returns once the
        // call has ended or has no status, so those states keep their last layout.
        if (mLayoutEndCall == null) {
            return;
        }

        WebRTCManager.CallStatus status = WebRTCManager.getSingleton().getCallStatus();

        if (status == WebRTCManager.CallStatus.CallEnded
                || status == WebRTCManager.CallStatus.None) {
            return;
        }

        final boolean isAudioToVideo = WebRTCManager.getSingleton().isAudioToVideo();
        final boolean isAnswerVideo = WebRTCManager.getSingleton().isAnswerVideo();
        final boolean isVideoCaller = WebRTCManager.getSingleton().isVideoCaller();

        // Only audio-to-video calls change these views. For a caller, the end-call controls always
        // show, and the tip reads calling___ until the far end answers.
        if (isAudioToVideo) {
            TextView view = (TextView)mRootView.findViewById(R.id.audio_to_video_tip);

            if (isVideoCaller) {
                mLayoutEndCall.setVisibility(View.VISIBLE);
                mLayoutCalled.setVisibility(View.GONE);

                if (isAnswerVideo) {
                    view.setVisibility(View.INVISIBLE);
                }
                else {
                    view.setVisibility(View.VISIBLE);
                    view.setText(R.string.calling___);
                }
            }
            else {
                // For a callee, the answer and decline controls show until video is answered.
                // After that the end-call controls replace them and the tip is hidden.
                if (isAnswerVideo) {
                    mLayoutEndCall.setVisibility(View.VISIBLE);
                    mLayoutCalled.setVisibility(View.GONE);
                    view.setVisibility(View.INVISIBLE);
                }
                else {
                    mLayoutEndCall.setVisibility(View.GONE);
                    mLayoutCalled.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                }
            }

            // These two controls are looked up inside mLayoutEndCall, not the whole root. They
            // appear only after video is answered. INVISIBLE rather than GONE keeps their space,
            // so the layout does not shift when they appear.
            View switchCameraView = (View)mLayoutEndCall.findViewById(R.id.switch_camera);
            View videoMuteView = (View)mLayoutEndCall.findViewById(R.id.videoMuteButton);

            if (isAnswerVideo) {
                switchCameraView.setVisibility(View.VISIBLE);
                videoMuteView.setVisibility(View.VISIBLE);
            } else {
                switchCameraView.setVisibility(View.INVISIBLE);
                videoMuteView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void updateLabel()
    {
    }

    /**
     * Sizes the local SurfaceView held by WebRTCManager at most once per fragment, using the
     * fragment-level mHadSetSize. The sizing rules are the same as in LocalVideoRendererListener.
     */
    public void setLocalViewSize()
    {
        SurfaceView localView = WebRTCManager.getSingleton().getLocalVideoView();
        if (!mHadSetSize)
        {
            mHadSetSize = true;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) localView
                    .getLayoutParams();
            // Before recording, the local preview fills the screen. During recording it becomes a
            // corner thumbnail and the base info panel is hidden.
            if (WebRTCManager.getSingleton().getCallStatus() != WebRTCManager.CallStatus.Recording)
            {
                layoutParams.width = GlobalContextHelper.getSingleton().getScreenWidth();
                layoutParams.height = GlobalContextHelper.getSingleton().getScreenHeight();
                layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;
                layoutParams.rightMargin = 0;
            }
            else
            {
                mBaseInfoView.setVisibility(View.INVISIBLE);
                // The cast applies before the division, so the width is the screen width divided
                // by 4 with the remainder dropped. The height keeps the remote aspect ratio. For
                // example, a 1080-wide screen gives 270, and a 480x640 remote gives 640 × 270/480
                // = 360.
                int newWidth = (int) GlobalContextHelper.getSingleton().getScreenWidth() / 4;
                int newHeight = (int) (WebRTCManager.getSingleton().getRemoteScreenHeight()
                        * (((float) newWidth) / WebRTCManager.getSingleton().getRemoteScreenWidth()));

                layoutParams.width = newWidth;
                layoutParams.height = newHeight;
                // Only the right and top margins are set here. The left margin and gravity keep
                // whatever values the layout already has.
                layoutParams.rightMargin = 20;
                layoutParams.topMargin = 20;
            }

            localView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Receives local camera frames from the conductor. It lays out mLocalVideoView on the first
     * frame, and again after each reSetSize.
     */
    public class LocalVideoRendererListener implements Conductor.VideoRendererListener
    {
        boolean mHadSetSize;
        /**
         * Set only by reSetSize. While recording, local frames are dropped until this is true. The
         * remote listener sets it through reSetSize when it lays out its own view.
         */
        boolean mIsSmall = false;
        int mRotation = 0;
        Handler mHandler = new Handler();

        @Override
        public void setSize(final int width, final int height)
        {
        }

        @Override
        public void reSetSize()
        {
            mHadSetSize = false;
            // Clearing mHadSetSize makes the next frame apply the layout again. Because mIsSmall
            // is now true, that frame is drawn even during Recording, when the recording branch
            // picks thumbnail size.
            mIsSmall = true;
        }

        @Override
        public boolean isSmall()
        {
            return mIsSmall;
        }

        @Override
        public void setRotation(int rotation)
        {
            mRotation = rotation;
        }

        @Override
        public void renderFrame(final VideoRenderer.I420Frame frame)
        {
            // Frames come in on a non-UI thread. All view work happens in the runnable posted to
            // mHandler, and the frame is captured by reference until the runnable runs.
            mHandler.obtainMessage(0, frame);
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!mHadSetSize)
                    {
                        mHadSetSize = true;
                        LogUtility.debug("WEBRTC", "LocalVideoView width="
                                + frame.width + " height=" + frame.height);
                        // The stream view gets the frame's own width and height. The layout params
                        // chosen below decide how large it appears on screen.
                        mLocalVideoView.setSize(frame.width,
                                frame.height);
                        mLocalVideoView.setVisibility(View.VISIBLE);

                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mLocalVideoView
                                .getLayoutParams();
                        if (WebRTCManager.getSingleton().getCallStatus() != WebRTCManager.CallStatus.Recording)
                        {
                            layoutParams.width = GlobalContextHelper.getSingleton().getScreenWidth();
                            layoutParams.height = GlobalContextHelper.getSingleton().getScreenHeight();
                            layoutParams.leftMargin = 0;
                            layoutParams.topMargin = 0;
                            layoutParams.rightMargin = 0;
                        }
                        else
                        {
                            mBaseInfoView.setVisibility(View.INVISIBLE);
                            int newWidth = (int) GlobalContextHelper.getSingleton().getScreenWidth() / 4;
                            int newHeight = (int) (WebRTCManager.getSingleton().getRemoteScreenHeight()
                                    * (((float) newWidth) / WebRTCManager.getSingleton().getRemoteScreenWidth()));

                            layoutParams.width = newWidth;
                            layoutParams.height = newHeight;
                            layoutParams.rightMargin = 20;
                            layoutParams.topMargin = 20;
                        }
                        mLocalVideoView.setLayoutParams(layoutParams);
                    }
                    // Frames are drawn before recording, when the preview is full screen, or once
                    // mIsSmall is set. In any other case the frame is skipped, so the local view
                    // stays blank until the remote side calls reSetSize.
                    if (WebRTCManager.getSingleton().getCallStatus() != WebRTCManager.CallStatus.Recording || mIsSmall)
                    {
                        // Applies the latest value from setRotation before each frame, so a
                        // rotation change takes effect on the next frame.
                        mLocalVideoView.setRotation(mRotation);
                        mLocalVideoView.queueFrame(frame);
                    }
                }
            });
        }

        @Override
        public void showSurfaceView(SurfaceView surfaceView, boolean show) {
        }
    }

    /**
     * Receives remote frames. It works out a rotation from the frame's shape and sizes
     * mRemoteVideoView to the screen. On every size or rotation change it tells the local listener
     * to shrink into a thumbnail.
     */
    public class RemoteVideoRendererListener implements Conductor.VideoRendererListener
    {
        int currentWidth = 0;
        int currentHeight = 0;
        boolean mHadSetSize;
        int mRotation = 0;
        Handler mHandler = new Handler();

        @Override
        public void setSize(int width, int height)
        {
        }

        @Override
        public void reSetSize()
        {
            mHadSetSize = false;
        }

        @Override
        public boolean isSmall()
        {
            // Always reports small, whatever the state.
            return true;
        }

        @Override
        public void setRotation(int rotation)
        {
            mRotation = rotation;
        }

        @Override
        public void renderFrame(final VideoRenderer.I420Frame frame)
        {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // On the first remote frame shown by this fragment, video_layout_end_call
                    // fades out after a 3 s start offset. mAlphaAnim stays non-null for about 3.25
                    // s, so taps are ignored until the fade finishes.
                    if (mIsFirstRecording) {
                        mIsFirstRecording = false;
                        final View endCallLayout = mRootView.findViewById(R.id.video_layout_end_call);
                        mAlphaAnim = new AlphaAnimation(1, 0);
                        mAlphaAnim.setFillAfter(true);
                        mAlphaAnim.setDuration(mAlphaAnimDuration);
                        mAlphaAnim.setStartOffset(3 * 1000);
                        mAlphaAnim.setInterpolator(new LinearInterpolator());
                        mAlphaAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mAlphaAnim = null;
                                endCallLayout.setVisibility(View.GONE);
                            }
                       });
                        endCallLayout.startAnimation(mAlphaAnim);
                    }
                    // Frames no wider than they are tall keep rotation 0. Wider frames get 90, or
                    // 270 when either of the first two samples of plane 1 differs from zero by
                    // more than 10. ByteBuffer.get returns a signed byte, so the check runs on
                    // values from -128 to 127.
                    int rotation = 0;
                    if (frame.width > frame.height)
                    {
                        mRemoteVideoView.setRotation(90);
                        rotation = 90;
                        if (Math.abs(frame.yuvPlanes[1].get(0)) > 10 ||
                            Math.abs(frame.yuvPlanes[1].get(1)) > 10)
                        {
                            mRemoteVideoView.setRotation(270);
                            rotation = 270;
                        }
                    }
                    // Layout is redone only on the first frame, or when width, height or rotation
                    // differ from the last laid-out frame. This avoids re-laying out the view on
                    // every frame.
                    if (!mHadSetSize || currentWidth != frame.width
                            || currentHeight != frame.height
                            || rotation != mRotation)
                    {
                        mHadSetSize = true;
                        currentWidth = frame.width;
                        currentHeight = frame.height;
                        mRotation = rotation;
                        LogUtility.debug("WEBRTC",
                                "RemoteVideoView width="
                                        + frame.yuvStrides[0] + " height="
                                        + frame.height);
                        // The view is sized by the luma row stride, not frame.width, so any row
                        // padding counts toward its width.
                        mRemoteVideoView.setSize(frame.yuvStrides[0],
                                frame.height);
                        // The layout change is posted again, so it runs after the queueFrame call
                        // below has already handed off this frame.
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mRemoteVideoView.setVisibility(View.VISIBLE);
                                Conductor.VideoRendererListener localRenderer = WebRTCManager
                                        .getSingleton().getConductor().getLocalVideoRenderCallbacks()
                                        .getListener();
                                if (localRenderer != null)
                                {
                                    // Resizing the remote view makes the local listener re-lay
                                    // itself out as a thumbnail and start drawing during
                                    // Recording. It is skipped when no local listener is attached.
                                    localRenderer.reSetSize();
                                }

                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mRemoteVideoView
                                        .getLayoutParams();
                                // For 270, the scale maps frame.width onto the screen height, and
                                // the view is anchored to the bottom. For example, a 1920-high
                                // screen and a 640-wide frame with stride 480 give scale 3, height
                                // 1440 and top margin 480.
                                if (mRotation == 270)
                                {
                                    float imageScale = ((float) GlobalContextHelper
                                            .getSingleton().getScreenHeight() / frame.width);
                                    float height = frame.yuvStrides[0] * imageScale;

                                    layoutParams.topMargin = GlobalContextHelper
                                            .getSingleton().getScreenHeight() - (int) height;
                                    layoutParams.rightMargin = 0;
                                    layoutParams.width = GlobalContextHelper.getSingleton().getScreenWidth();
                                    layoutParams.height = (int) height;
                                }
                                else if (mRotation == 90)
                                {
                                    float imageScale = ((float) GlobalContextHelper
                                            .getSingleton().getScreenHeight() / frame.width);
                                    float height = frame.yuvStrides[0] * imageScale;
                                    layoutParams.topMargin = 0;
                                    layoutParams.rightMargin = 0;
                                    layoutParams.width = GlobalContextHelper.getSingleton().getScreenWidth();
                                    layoutParams.height = (int) height;
                                }
                                else
                                {
                                    // Unrotated frames fill the screen height, and the width is
                                    // scaled from the stride. For example, a 1080-wide screen and
                                    // a 480-wide frame with stride 480 give scale 2.25 and a width
                                    // of 1080.
                                    float imageScale = ((float) GlobalContextHelper
                                            .getSingleton().getScreenWidth() / frame.width);
                                    float width = frame.yuvStrides[0] * imageScale;
                                    layoutParams.topMargin = 0;
                                    layoutParams.rightMargin = 0;
                                    layoutParams.width = (int) width;
                                    layoutParams.height = GlobalContextHelper.getSingleton().getScreenHeight();
                                }
                                mRemoteVideoView.setLayoutParams(layoutParams);
                            }
                        });
                    }
                    // Every remote frame is queued, including those that caused a layout change.
                    // The view draws them at whatever size it already has.
                    mRemoteVideoView.queueFrame(frame);
                }
            });
        }

        @Override
        public void showSurfaceView(final SurfaceView surfaceView, final boolean show) {
            // Showing stretches the given surface to full screen and makes the local listener lay
            // out again. Hiding adds the surface to main_layout at the remote view's index, which
            // puts it just beneath the remote view, and shrinks it to 1x1 pixel.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
                        layoutParams.width = GlobalContextHelper.getSingleton().getScreenWidth();
                        layoutParams.height = GlobalContextHelper.getSingleton().getScreenHeight();
                        layoutParams.leftMargin = 0;
                        layoutParams.topMargin = 0;
                        layoutParams.rightMargin = 0;
                        surfaceView.setLayoutParams(layoutParams);
                        Conductor.VideoRendererListener localRenderer = WebRTCManager.getSingleton().getConductor().getLocalVideoRenderCallbacks()
                                .getListener();
                        localRenderer.reSetSize();
                    } else {
                        FrameLayout mainLayout = (FrameLayout) mRootView.findViewById(R.id.main_layout);
                        int index = mainLayout.indexOfChild(mRemoteVideoView);
                        // addView with this index puts the surface before the remote view in
                        // main_layout's child order.
                        mainLayout.addView(surfaceView, index);

                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
                        layoutParams.width = 1;
                        layoutParams.height = 1;
                        layoutParams.leftMargin = 0;
                        layoutParams.topMargin = 0;
                        layoutParams.rightMargin = 0;
                        surfaceView.setLayoutParams(layoutParams);
                    }
                }
            });
        }
    }

    /**
     * Copies the stored mic-mute flag onto the toggle. It is called when the view is built and
     * after every mute click, so the button matches WebRTCManager rather than its own click state.
     */
    private void updateMuteButton()
    {
        boolean isMute = WebRTCManager.getSingleton().isMicMuteInCommunication();
        if (mMuteButton != null)
        {
            mMuteButton.setChecked(isMute);
        }
    }
}
