/*
 * Runs one WebRTC peer connection for an RTCConversation. init() builds the factory, an optional
 * back-camera video track for video calls, an audio track, the ICE server list and the peer
 * connection, then adds one local stream and starts muted. The observers send local ICE candidates
 * and created session descriptions to the peer through conv.sendPeerMessage as JSON. They also map
 * ICE state onto WebRTCManager's turn status and attach remote video to
 * mRemoteVideoRenderCallbacks on mVideoHandler. DeletePeerConnection() disposes the connection,
 * then the sources, then the factory, and after that init() can build everything again.
 */
package com.fenlabex.baseinfo;

import android.os.Handler;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.DataCenter;
import com.fenlabex.utils.LogUtility;
import com.global.context.helper.GlobalContextHelper;

import java.util.LinkedList;
import java.util.List;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class Conductor
{
    private static final String kAudioTrack="audio_track";
    private static final String kVideoTrack="video_track";
    private static final String kVideoTrack_back="video_track_back";
    private static final String kStreamLabel="stream_label";

    /**
     * Receives the peer connection's callbacks; it is the observer passed to createPeerConnection
     * in init().
     */
    private class MyObserver implements PeerConnection.Observer
    {
        @Override
        public void onError() {

        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState)
        {
        }

        @Override
        public void onAddStream(final MediaStream stream)
        {
            if ( LogUtility.isEnable() )
            {
                LogUtility.trace("onAddStream:" + stream);
            }
            // The renderer is attached inside a Runnable on mVideoHandler, so the work runs on
            // that handler's thread and not on the thread calling the observer.
            mVideoHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (LogUtility.isEnable()) {
                        LogUtility.trace("active stream:" + active_streams_ + "   " + stream);
                    }

                    if ( LogUtility.isEnable() )
                    {
                        LogUtility.trace("add remote renderer:" + stream.videoTracks.size());
                    }
                    // Only the first video track is rendered; a stream with no video, as in an
                    // audio-only call, attaches nothing.
                    if ( ! stream.videoTracks.isEmpty() )
                    {

                        // Remote frames go to mRemoteVideoRenderCallbacks, which passes them on
                        // only while a listener is set.
                        mRemoteRenderer = new VideoRenderer(mRemoteVideoRenderCallbacks);
                        stream.videoTracks.get(0).addRenderer(mRemoteRenderer);
                        mRemoteRenderer = null;
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream mediaStream)
        {
            mVideoHandler.post( new Runnable()
            {
                @Override
                public void run() {
                    // Like onAddStream, this uses only the first video track, and does so on the
                    // handler thread.
                    if (!mediaStream.videoTracks.isEmpty()) {
                        mediaStream.videoTracks.get(0).dispose();
                    }
                }
            } );


        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {

        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState new_state)
        {
            // The state is read back from pc rather than taken from new_state. NEW and CHECKING
            // map to Connecting, CONNECTED and COMPLETED to Connected, and DISCONNECTED, FAILED
            // and CLOSED to Disconnected; any other state leaves the turn status as it was.
            PeerConnection.IceConnectionState state = pc.iceConnectionState();

            if (LogUtility.isEnable()) {
                LogUtility.trace ( "IceConnectionState " + state );
            }
            if (state==PeerConnection.IceConnectionState.CONNECTED
            || state==PeerConnection.IceConnectionState.COMPLETED) {
                WebRTCManager.getSingleton().setTurnStatus(WebRTCManager.TurnStatus.Connected);
            }
            if (state==PeerConnection.IceConnectionState.DISCONNECTED
                    || state==PeerConnection.IceConnectionState.FAILED
                    || state==PeerConnection.IceConnectionState.CLOSED) {
                WebRTCManager.getSingleton().setTurnStatus(WebRTCManager.TurnStatus.Disconnected);
            }
            if (state==PeerConnection.IceConnectionState.NEW
                    || state==PeerConnection.IceConnectionState.CHECKING) {
                WebRTCManager.getSingleton().setTurnStatus(WebRTCManager.TurnStatus.Connecting);
            }

        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState new_state)
        {

        }
        @Override
        public void onIceCandidate(IceCandidate candidate)
        {
            try
            {
                if (LogUtility.isEnable()) {
                    LogUtility.trace();
                }

                // The candidate goes out as message type "candidate" with three keys: label (the
                // m-line index, boxed, so index 0 gives label 0), id (the media id) and candidate
                // (the SDP candidate line).
                FastJSONObject kv = new FastJSONObject();
                {
                    kv.put ( "label",Integer.valueOf(candidate.sdpMLineIndex) );
                    kv.put ( "id", candidate.sdpMid );
                    kv.put ( "candidate", candidate.sdp );

                    conv.sendPeerMessage("candidate",kv);

                }
            }
            catch (Throwable e)
            {
                // Any Throwable is logged here and does not travel back into the peer connection's
                // callback.
                LogUtility.error(e);
            }
        }

    };

    /**
     * Handles offers and answers created for this connection, and the results of set calls made
     * with getSdpObserver(). The local description set in onCreateSuccess uses the do-nothing
     * observer, so it never reaches onSetSuccess here.
     */
    private class MySdpObserver implements SdpObserver
    {

        MySdpObserver()
        {

        }

        @Override
        public void onCreateSuccess(SessionDescription desc)
        {
            try
            {
                if (LogUtility.isEnable()) {
                    LogUtility.trace();
                }
                FastJSONObject kv = new FastJSONObject();

                // The description is applied locally before it is sent to the peer.
                pc.setLocalDescription(DummySetSessionDescriptionObserver.Create(), desc);//important
                String type = null;
                // The type picks both the message type and the "type" key. For example, an ANSWER
                // is sent as message "answer" with {"type":"answer","sdp":...}. Any other type is
                // logged and nothing is sent.
                if (desc.type == SessionDescription.Type.ANSWER) {
                    type = "answer";
                } else if (desc.type == SessionDescription.Type.PRANSWER) {
                    type = "pranswer";
                } else if (desc.type == SessionDescription.Type.OFFER) {
                    type = "offer";
                }
                if (type == null) {
                    LogUtility.error("type is null");
                } else {

                    kv.put("type", type);
                    kv.put("sdp", desc.description);
                    conv.sendPeerMessage(type, kv);

                }
            }
            catch (Throwable e)
            {
                LogUtility.error(e);
            }
        }

        @Override
        public void onSetSuccess()
        {
            // A set description lets WebRTCManager work through the candidates it has cached,
            // since WebRTC adds remote candidates only once a remote description exists.
            WebRTCManager.getSingleton().processCacheCandidate();
        }

        @Override
        public void onCreateFailure(String s)
        {
            WebRTCManager.getSingleton().showLog(s);
        }

        @Override
        public void onSetFailure(String s)
        {
            WebRTCManager.getSingleton().showLog(s);
        }
    }
    /**
     * Destination for all signaling messages sent by the observers; set once in the constructor.
     */
    RTCConversation conv;
    /**
     * pcf and pc are created in init() and disposed and nulled in DeletePeerConnection(). A
     * non-null pcf marks the Conductor as already initialized.
     */
    PeerConnectionFactory pcf;
    PeerConnection pc;

    VideoSource front_video_source;
    VideoSource back_video_source;

    VideoTrack  front_video_track;
    VideoTrack  back_video_track;

    AudioTrack audio_track;

    /**
     * Null until AddStreams() builds the local stream; reset to null on teardown so the next
     * connection builds a fresh one.
     */
    MediaStream active_streams_;
    VideoRenderer   mRemoteRenderer;
    VideoRenderer   mFrontLocalRenderer;
    VideoRenderer   mBackLocalRenderer;

    VideoCapturer   mFrontVideoCapturer;
    VideoCapturer   mBackVideoCapturer;


    /**
     * The two callback objects are created with the Conductor and never replaced, so a listener
     * set before init() or after a reconnect keeps receiving frames. The local one gets the back
     * camera's frames.
     */
    VideoRenderCallbacks mLocalVideoRenderCallbacks = new VideoRenderCallbacks();
    VideoRenderCallbacks mRemoteVideoRenderCallbacks = new VideoRenderCallbacks ();

    /**
     * The no-argument Handler binds to the Looper of the thread constructing the Conductor, so
     * that thread must have one.
     */
    Handler mVideoHandler = new Handler();

    /**
     * Only stores the conversation; init() must run before anything that uses pc.
     */
    Conductor(RTCConversation conv_)
    {
        conv=conv_;


    }
    SdpObserver getSdpObserver()
    {
        return mMySdpObserver;
    }
    /**
     * Both observers are created once per Conductor and reused by every peer connection built by
     * init().
     */
    private MyObserver mMyObserver = new MyObserver();
    private MySdpObserver mMySdpObserver=new MySdpObserver();

    /**
     * Does nothing and returns true while pcf is non-null, so repeated calls keep the existing
     * connection. It returns false only when createPeerConnection yields null, after everything
     * built so far has been torn down.
     */
    public boolean init()
    {
        if ( pcf == null )
        {


            if (LogUtility.isEnable()) {
                LogUtility.traceBegin();
            }



            pcf = new PeerConnectionFactory();

            if ( WebRTCManager.getSingleton().getCallType() == WebRTCManager.CallType.Video )
            {
                // Only video calls try to open the back camera. If no capturer opens, the call
                // goes on with audio alone and back_video_track stays null.
                mBackVideoCapturer = OpenBackVideoCaptureDevice();
                if ( mBackVideoCapturer != null )
                {
                    back_video_source = pcf.createVideoSource(mBackVideoCapturer, new MediaConstraints());
                    back_video_track = pcf.createVideoTrack(kVideoTrack_back, back_video_source);
                    mBackLocalRenderer = new VideoRenderer(mLocalVideoRenderCallbacks);
                    back_video_track.addRenderer(mBackLocalRenderer);
                }
            }




            // The audio track is created for every call type.
            audio_track = pcf.createAudioTrack("111");


            List<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();

            // Both branches add two TURN servers with the same credentials, and the first is
            // always AVC.localeTurnServer(). Only the second differs: a fixed turn URL when
            // DataCenter.isChina(), otherwise AVC.CenterTurnServer().
            if ( DataCenter.isChina() )
            {
                PeerConnection.IceServer turn_server_cat = new PeerConnection.IceServer(AVC.localeTurnServer(), "TURN_USERNAME", "TURN_PASSWORD");
                PeerConnection.IceServer turn_server_dog = new PeerConnection.IceServer("turn:turn.example:443", "TURN_USERNAME", "TURN_PASSWORD");
                iceServers.add(turn_server_cat);
                iceServers.add(turn_server_dog);
            }
            else
            {
                PeerConnection.IceServer turn_server_cat = new PeerConnection.IceServer ( AVC.localeTurnServer(),"TURN_USERNAME", "TURN_PASSWORD" );
                PeerConnection.IceServer turn_server_dog = new PeerConnection.IceServer ( AVC.CenterTurnServer(),"TURN_USERNAME", "TURN_PASSWORD" );
                iceServers.add ( turn_server_cat );
                iceServers.add ( turn_server_dog );
            }


            pc = pcf.createPeerConnection(iceServers, new MediaConstraints(), mMyObserver);

            if ( pc == null )
            {
                LogUtility.error ("Error creating peer connection.");
                // This also disposes the sources and the factory and nulls pcf, so a later init()
                // starts over from scratch.
                DeletePeerConnection ();
                return false;
            }
            // AddStreams() dereferences pc, so it must come after the null check.
            AddStreams();

            // Calls start muted: the audio track is disabled and the system microphone is muted.
            mute(true);


            if (LogUtility.isEnable()) {
                LogUtility.traceEnd();
            }
        }
        return true;
    }

    /**
     * Disposes in this order: the connection, then the video sources, then the factory they came
     * from. Each step is null-checked and nulled, so a repeated call only logs.
     */
    void DeletePeerConnection()
    {
        if (LogUtility.isEnable()) {
            LogUtility.trace("1");
        }

        if ( pc != null )
        {
            pc.dispose();
            pc = null;
        }
        // Clearing the stream lets AddStreams() build a new one for the next connection.
        active_streams_ = null;

        if (LogUtility.isEnable()) {
            LogUtility.trace("2");
        }

        if (LogUtility.isEnable()) {
            LogUtility.trace("3");
        }

        if (LogUtility.isEnable()) {
            LogUtility.trace("4");
        }
        if ( front_video_source != null )
        {
            front_video_source.dispose();
            front_video_source=null;
        }
        if (LogUtility.isEnable()) {
            LogUtility.trace("4");
        }
        if ( back_video_source != null )
        {
            back_video_source.dispose();
            back_video_source=null;
        }

        if (LogUtility.isEnable()) {
            LogUtility.trace("5");
        }
        if ( pcf != null )
        {
            pcf.dispose();
            pcf = null;
        }

    }

    void Close()
    {
        DeletePeerConnection();
    }

    /**
     * The local stream is built once per peer connection. Null tracks are skipped, and a failed addStream is only
     * logged.
     */
    void AddStreams()
    {
        // The null check keeps a second call from adding another stream to the same connection.
        if (active_streams_ == null)
        {
            active_streams_ = pcf.createLocalMediaStream(kStreamLabel);

            if (audio_track != null)
            {
                active_streams_.addTrack(audio_track);
            }
            if (front_video_track != null)
            {
                active_streams_.addTrack(front_video_track);
            }
            if (back_video_track != null)
            {
                active_streams_.addTrack(back_video_track);
            }

            if (!pc.addStream(active_streams_, new MediaConstraints()))
            {
                LogUtility.error("Adding stream to PeerConnection failed");
            }
        }
    }

    /**
     * Holds the requested mute state only while there is no audio track; isMute() reports it in
     * that case.
     */
    boolean _mute=false;

    /**
     * With an audio track, mute(true) disables the track and sets the system microphone mute, and
     * isMute() then returns true. Without a track, only _mute is recorded.
     */
    void mute ( boolean mute_ )
    {
        if ( audio_track != null )
        {
            if (LogUtility.isEnable()) {
                LogUtility.trace("test_webrtc: mute: 1: " + mute_);
            }
            audio_track.setEnabled(!mute_);
            GlobalContextHelper.getSingleton().getAudioManager().setMicrophoneMute(mute_);
        }
        else
        {
            if (LogUtility.isEnable()) {
                LogUtility.trace("test_webrtc: mute: 2: " + mute_);
            }

            _mute =  mute_ ;
        }
    }

    /**
     * With a track, the answer comes from the track's enabled flag and not from _mute.
     */
    boolean isMute ()
    {
        if ( audio_track != null )
        {
            return ! audio_track.enabled();
        }
        else
        {
            return _mute;
        }
    }
    /**
     * Always returns false.
     */
    boolean Recording()
    {
        return false;
    }

    /**
     * Always returns true.
     */
    boolean initPlayOutAndRecording()
    {
        return true;
    }
    /**
     * An SdpObserver that ignores every callback; onCreateSuccess passes it to
     * setLocalDescription.
     */
    static class DummySetSessionDescriptionObserver implements SdpObserver
    {
        static DummySetSessionDescriptionObserver Create() {
            return new DummySetSessionDescriptionObserver();
        }

        private DummySetSessionDescriptionObserver() {
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {

        }

        @Override
        public void onCreateFailure(String s) {

        }

        @Override
        public void onSetSuccess()
        {
        }

        @Override
        public void onSetFailure(String s) {

        }

    }

    /**
     * Probes capturer names with orientation in the outer loop and index in the inner loop. The
     * order runs "Camera 0, Facing back, Orientation 0", then "Camera 1, Facing back, Orientation
     * 0", then "Camera 0, Facing back, Orientation 90", and so on to 270. It returns the first
     * capturer that opens, or null after all eight fail.
     */
    private VideoCapturer OpenBackVideoCaptureDevice()
    {
        String [] cameraFacing = {"back"};
        int [] cameraIndex = {0, 1};
        int [] cameraOrientation = {0, 90, 180, 270};
        for (String facing : cameraFacing)
        {
            for (int orientation : cameraOrientation)
            {
                for (int index : cameraIndex)
                {
                    String name = "Camera " + index + ", Facing " + facing + ", Orientation " + orientation;
                    VideoCapturer  capturer = VideoCapturer.create(name);
                    if (capturer != null)
                    {
                        if (LogUtility.isEnable()) {
                            LogUtility.trace("Using camera: " + name);
                        }
                        return capturer;
                    }
                }
            }
        }
        return null;
    }
    /**
     * Same probing as the back camera, with "front" as the facing.
     */
    private VideoCapturer OpenFrontVideoCaptureDevice()
    {
        String [] cameraFacing = {"front"};
        int [] cameraIndex = {0, 1};
        int [] cameraOrientation = {0, 90, 180, 270};
        for (String facing : cameraFacing)
        {
            for (int orientation : cameraOrientation)
            {
                for (int index : cameraIndex)
                {
                    String name = "Camera " + index + ", Facing " + facing + ", Orientation " + orientation;
                    VideoCapturer  capturer = VideoCapturer.create(name);
                    if (capturer != null)
                    {
                        if (LogUtility.isEnable()) {
                            LogUtility.trace("Using camera: " + name);
                        }
                        return capturer;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Receiver of the size and frames forwarded by VideoRenderCallbacks.
     */
    public interface VideoRendererListener
    {
        void setSize(int width, int height);
        void renderFrame (VideoRenderer.I420Frame frame);
    }

    /**
     * Forwards renderer callbacks to an optional listener and keeps the last size. Frames that
     * arrive while no listener is set are dropped.
     */
    public class VideoRenderCallbacks implements VideoRenderer.Callbacks
    {
        public int mWidth;
        public int mHeight;
        public VideoRendererListener mListener;

        @Override
        public void setSize(int width, int height)
        {
            if ( LogUtility.isEnable() )
            {
                LogUtility.trace("setSize:" + width + " " + height);
            }
            mWidth = width;
            mHeight = height;
            if ( mListener != null )
            {
                mListener.setSize(width, height);
            }
        }

        @Override
        public void renderFrame (VideoRenderer.I420Frame frame)
        {
            if ( mListener != null )
            {
                mListener.renderFrame(frame);
            }

        }

        /**
         * A new listener is handed the cached size at once when both dimensions are non-zero. This
         * way a view attached after the first setSize still learns the dimensions; before any size
         * is known, nothing is replayed.
         */
        public void setListener ( VideoRendererListener listener )
        {
            mListener = listener;

            if ( mListener != null &&
                mWidth != 0 &&
                mHeight != 0 )
            {
                setSize(mWidth, mHeight);
            }
        }


        public VideoRendererListener getListener ( )
        {
            return mListener;
        }
    }
    public VideoRenderCallbacks getRemoteVideoRenderCallbacks()
    {
        return mRemoteVideoRenderCallbacks;
    }
    public VideoRenderCallbacks getLocalVideoRenderCallbacks()
    {
        return mLocalVideoRenderCallbacks;
    }
}
