/*
 * Stand-in for the libjingle (2013) Java API class org.webrtc.VideoRenderer: lets the app's call
 * code run; no media engine is rebuilt: no frames are produced.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoRenderer {

    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public final ByteBuffer[] yuvPlanes;

        public I420Frame(int width, int height, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
        }
    }

    public interface Callbacks {
        void setSize(int width, int height);

        void renderFrame(I420Frame frame);
    }

    public VideoRenderer(Callbacks callbacks) {
    }
}
