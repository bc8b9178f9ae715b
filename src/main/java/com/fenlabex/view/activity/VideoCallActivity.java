/*
 * Shows a video call by drawing the local and remote camera streams into two stream views inside
 * the call screen layout. In onCreate it registers one listener for each stream on the shared call
 * conductor. Each listener gets a size callback first and then frames. The frames are queued into
 * the matching view, and the remote view is resized on the UI thread so the video fills it.
 * onResume and onPause pass the lifecycle on to both views.
 */
package com.fenlabex.view.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenlabex.baseinfo.Conductor;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.ui.webrtc.NewVideoStreamsView;
import com.fenlabex.view.R;

import org.webrtc.VideoRenderer;
import org.webrtc.videoengine.VideoCaptureDeviceInfoAndroid;

public class VideoCallActivity extends CallActivity{

    /**
     * Both views are looked up inside test_frame, and the listeners below reach them through the
     * outer instance.
     */
    private NewVideoStreamsView mLocalVideoView;
    private NewVideoStreamsView mRemoteVideoView;

    private View mBaseInfoView;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        mBaseInfoView = findViewById(R.id.base_info_view);
        FrameLayout test_frame = (FrameLayout)findViewById(R.id.test_frame);
        mLocalVideoView = (NewVideoStreamsView)test_frame.findViewById(R.id.local_video);
        mRemoteVideoView = (NewVideoStreamsView)test_frame.findViewById(R.id.remote_video);

        View switch_camera = findViewById(R.id.switch_camera);

        // Switches the capturing camera through the capture-device singleton, and does nothing
        // when that singleton is not available.
        switch_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoCaptureDeviceInfoAndroid info = VideoCaptureDeviceInfoAndroid.getSingleton();
                if (info != null) {
                    info.switchCamera();
                }
            }
        });

        // The listeners are built here on the UI thread, so the Handler inside
        // RemoteVideoRendererListener posts to the main looper.
        WebRTCManager.getSingleton().getConductor().getLocalVideoRenderCallbacks().setListener(new LocalVideoRendererListener());
        WebRTCManager.getSingleton().getConductor().getRemoteVideoRenderCallbacks().setListener(new RemoteVideoRendererListener());

    }

    @Override
    public void onResume(){
        super.onResume();
        // Only the local view is null-checked; the remote view is used directly.
        if (mLocalVideoView != null) {
            mLocalVideoView.onResume();
        }
        mRemoteVideoView.onResume();
    }

    @Override
    public void onPause() {
        if (mLocalVideoView != null) {
            mLocalVideoView.onPause();
        }
        // The views pause before super.onPause runs, which is the reverse of the order used in
        // onResume.
        mRemoteVideoView.onPause();
        super.onPause();
    }

    @Override
    protected int getContentViewLayout() {
        return R.layout.video_calling;
    }

    /**
     * Handles the remote stream; its layout work is posted to a Handler, so the size callback can
     * come from any thread.
     */
    public class RemoteVideoRendererListener implements Conductor.VideoRendererListener {

        /**
         * Created with the listener, so it binds to the looper of the constructing thread, which
         * is the UI thread from onCreate.
         */
        Handler mHandler = new Handler();

        @Override
        public void setSize(final int width, final int height) {
            // The view is given the frame size right away; only the visibility and layout changes
            // wait for the posted Runnable.
            VideoCallActivity.this.mRemoteVideoView.setSize(width, height);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    VideoCallActivity.this.mRemoteVideoView.setVisibility(View.VISIBLE);

                    final int viewWidth = VideoCallActivity.this.mRemoteVideoView.getWidth();
                    final int viewHeight = VideoCallActivity.this.mRemoteVideoView.getHeight();

                    // Example: a 720x1280 view and 640x480 video give rate0 1.125 and rate1 2.667,
                    // so rate is 2.667 and the layout becomes 1707x1280, wider than the view.
                    double rate0 = viewWidth / (double) width;
                    double rate1 = viewHeight / (double) height;

                    // Scale so the video fills the view in both dimensions
                    double rate =  rate0;

                    if(rate1 > rate0)
                    {
                        rate = rate1;
                    }

                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    final double newWidth = rate * width + 0.5;
                    final double newHeight = rate * height + 0.5;

                    ViewGroup.LayoutParams layoutParams = VideoCallActivity.this.mRemoteVideoView.getLayoutParams();
                    layoutParams.width = (int) newWidth;
                    layoutParams.height = (int) newHeight;
                    VideoCallActivity.this.mRemoteVideoView.setLayoutParams(layoutParams);
                }
            });
        }

        @Override
        public void renderFrame(VideoRenderer.I420Frame frame) {
            VideoCallActivity.this.mRemoteVideoView.queueFrame(frame);
        }
    }


    /**
     * Handles the local stream; unlike the remote listener, setSize changes views directly, on
     * whatever thread calls it.
     */
    public class LocalVideoRendererListener implements Conductor.VideoRendererListener {

        @Override
        public void setSize(int width, int height) {
            VideoCallActivity.this.mLocalVideoView.setSize(width, height);
            // The first local frame size hides the base info panel and shows the local preview in
            // its place.
            VideoCallActivity.this.mBaseInfoView.setVisibility(View.INVISIBLE);
            VideoCallActivity.this.mLocalVideoView.setVisibility(View.VISIBLE);
        }

        @Override
        public void renderFrame(VideoRenderer.I420Frame frame) {
            VideoCallActivity.this.mLocalVideoView.queueFrame(frame);
        }
    }

    /**
     * Empty override, so no label is updated on this screen.
     */
    @Override
    public void updateLabel(){

    }
}
