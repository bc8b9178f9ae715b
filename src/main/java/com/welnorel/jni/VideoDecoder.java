/*
 * Wraps a synchronous H.264 MediaCodec decoder with no output surface, using the legacy input and
 * output buffer arrays. init configures and starts it, and close stops and releases it. Each
 * decode call queues at most one input unit, then tries to pull one decoded frame into the
 * caller's Buffer. The first call with data also submits the config bytes from temp with the
 * codec-config flag. Caller timestamps wait in two FIFO lists, and one pair is handed out with
 * each decoded frame.
 */
package com.welnorel.jni;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class VideoDecoder {
	
	private static final String TAG="VideoDecoder";
	private MediaCodec decoder;
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	private int outputColorFormat;
	private ByteBuffer tempBuffer;
	private boolean isSourceDataOver=false;
	private boolean isInit=false;
	private LinkedList<Long> ptsList=new LinkedList<Long>();
	private LinkedList<Long> dtsList=new LinkedList<Long>();
	
	public void init(int width,int height,int colorFormat) {
		try {
			decoder=MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			MediaFormat mediaFormat=MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
			decoder.configure(mediaFormat, null, null, 0);
			decoder.start();
			inputBuffers=decoder.getInputBuffers();
			
			outputBuffers=decoder.getOutputBuffers();
			// Sized from output buffer 0; grown in decode when a larger output buffer arrives.
			tempBuffer=ByteBuffer.allocateDirect(outputBuffers[0].capacity());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	public int test(long sps_pps_buffer) {
		return 0;
	}
	
	/**
	 * Returns the bytes of data consumed: 0 when data is null and marks end of stream, or -1 when
	 * no input buffer frees up within 10 s (10,000,000 µs). After one null call, every later call
	 * blocks until output arrives.
	 */
	public int decode(ByteBuffer temp,ByteBuffer data,long pts,long dts,boolean isIFrame,Buffer destBuffer) {
		int returnLength=0;
		if(!isSourceDataOver) {
			if(data!=null) {
				returnLength=data.limit();
				if(!isInit) {
					// feed the SPS/PPS as codec config before the first frame
					int inputBufferId = decoder.dequeueInputBuffer(10000000);
					if (inputBufferId < 0) {
						return -1;
					}
					ByteBuffer inputBuffer =inputBuffers[inputBufferId];
					inputBuffer.clear();
					inputBuffer.put(temp);
					decoder.queueInputBuffer(inputBufferId, 0, inputBuffer.position() , 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
					isInit=true;
				}
				
				int inputBufferId = decoder.dequeueInputBuffer(10000000);
				if (inputBufferId < 0) {
					return -1;
				}
				ByteBuffer inputBuffer =inputBuffers[inputBufferId];
				inputBuffer.clear();
				inputBuffer.put(data);
				int flag=0;
				if(isIFrame) flag|=MediaCodec.BUFFER_FLAG_SYNC_FRAME;
				// The size queued is the number of bytes put copied, read back from the buffer
				// position.
				decoder.queueInputBuffer(inputBufferId, 0, inputBuffer.position()
						,pts , flag);
				
				// Recorded only after a successful queue, so each list entry matches one submitted
				// frame.
				ptsList.add(pts);
				dtsList.add(dts);
			}else {
				isSourceDataOver=true;
				int inputBufferId = decoder.dequeueInputBuffer(-1);
				if (inputBufferId >= 0) {
					decoder.queueInputBuffer(inputBufferId, 0, 0 , pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				}
			}
		}
		
		long timeout=0;
		if(isSourceDataOver) {
			timeout=-1;
		}
		MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();
		int outputBufferId=decoder.dequeueOutputBuffer(info, timeout);
		// With an infinite timeout after end of stream, format and buffer-array change notices are
		// absorbed until a real output index arrives.
		while(timeout==-1&&outputBufferId<0) {
			if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				outputColorFormat = decoder.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
            } else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            	outputBuffers = decoder.getOutputBuffers();
            }
			outputBufferId=decoder.dequeueOutputBuffer(info, timeout);
		}
		// In non-blocking mode, a format change gets one more immediate dequeue attempt.
		if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			outputColorFormat = decoder.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
			outputBufferId = decoder.dequeueOutputBuffer(info, timeout);
        }
		
		if (outputBufferId >= 0) {  
		    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {  
		    	ByteBuffer outBuffer = outputBuffers[outputBufferId];  
		    	// clear resets the position to 0 and the limit to capacity, so the whole buffer is
		    	// copied. tempBuffer is grown first so the copy fits, and length tells the caller
		    	// how many bytes are valid.
		    	outBuffer.clear();
		    	if(tempBuffer.capacity()<outBuffer.capacity()) {
		    		tempBuffer=ByteBuffer.allocateDirect(outBuffer.capacity());
		    	}
		    	tempBuffer.clear();
		    	tempBuffer.put(outBuffer);
		        // The caller receives tempBuffer itself, which the next decode call overwrites.
		        destBuffer.data=tempBuffer;
		        destBuffer.length=info.size;
		        // Empty lists yield 0 timestamps.
		        Long poll_pts=ptsList.pollFirst();
		        Long poll_dts=dtsList.pollFirst();
		        if(poll_pts==null) poll_pts=0L;
	        	if(poll_dts==null) poll_dts=0L;
		        destBuffer.pts=poll_pts;
		        destBuffer.dts=poll_dts;
		        destBuffer.colorFormat=outputColorFormat;
		        decoder.releaseOutputBuffer(outputBufferId, false);
		    }
		} else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			outputBuffers = decoder.getOutputBuffers();
		} 
		
		return returnLength;
	}
	public void close() {
		try {
			decoder.stop();
			decoder.release();
			tempBuffer=null;
			decoder=null;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	public static class Buffer {
		public ByteBuffer data;
		public int length;
		public long pts;
		public long dts;
		public boolean isIFrame;
		
		public int colorFormat;
		
		@Override
		public String toString() {
			return "Buffer [data=" + data + ", length=" + length + ", pts="
					+ pts + ", dts=" + dts + ", isIFrame=" + isIFrame
					+ ", colorFormat=" + colorFormat + "]";
		}
	}
}
