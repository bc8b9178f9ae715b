/*
 * Wraps a synchronous H.264 MediaCodec encoder that uses the legacy buffer arrays. init configures
 * 30 fps, a 3-second key-frame interval and a bit rate scaled to the frame size. On some devices
 * it also queues one empty input buffer at once, and a boolean stored in videoCodec.config on
 * external storage can invert that device choice. Each encode call queues one raw frame and pulls
 * at most one encoded packet, lending the codec's own output buffer to the caller until the next
 * encode or close. A failed input dequeue flips the stored flag once per instance, so the next
 * init takes the opposite path.
 */
package com.welnorel.jni;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;

import com.fenlabex.utils.LogUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class VideoEncoder {
	
	private static final String TAG="VideoEncoder";
	private MediaCodec mediaCodec;
	private ByteBuffer[] outputBuffers;
	private ByteBuffer[] inputBuffers;
	private boolean isSourceDataOver=false;
	private int lastOutputBufferIndex=-1;
	private int frameCount;
	private boolean isSwitchThisTime=false;
	private LinkedList<Long> ptsList=new LinkedList<Long>();
	private LinkedList<Long> dtsList=new LinkedList<Long>();
	
	private String[] deviceFingerprints= {
									"google/razor/flo:4.4.4",
									"Sony/D6503/D6503:4.4.4",
									"Sony/D2302/D2302:4.4.2",
									"Sony/C6603/C6603:4.4.4",
									"Sony/C6602/C6602:4.4.4",
									"samsung/jfltespr/jfltespr:4.4.2",
									"samsung/jfltexx/jflte:4.4.2",
									"samsung/jfltexx/jflte:4.3",
									"samsung/jflteuc/jflteatt:4.3",
									"samsung/jflteuc/jflteatt:4.4.2",
									"samsung/k3gxx/k3g:4.4.2",
									"samsung/kltetmo/kltetmo:4.4.2",
									"samsung/wilcoxltexx/wilcoxlte:4.4.2",
									"samsung/m0xx/m0:4.3",
									"samsung/hltexx/hlte:4.4.2",
									"samsung/hltexx/hlte:4.3",
									"samsung/hltedx/hlte:4.4.2",
									"htc/htc_europe/m7:4.4.3",
									"htc/htc_europe/htc_m8:4.4.4",
									"htc/tmous/htc_m8:4.4.4"
	}; 
	
	public void init(int videoWidth,int videoHeight,int colorFormat) {
		try {
			frameCount=0;
			mediaCodec=MediaCodec.createEncoderByType("video/avc");
			MediaFormat mediaFormat=MediaFormat.createVideoFormat("video/avc", videoWidth, videoHeight);
			// This is 0.065 bits per pixel per frame at 30 fps: 1280x720 gives 921600 * 30 * 0.065
			// = 1,797,120 bit/s.
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, (int)(videoWidth*videoHeight*30*0.065));
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
			mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
			// Seeds one zero pair, so the first output packet gets 0 timestamps and later packets
			// take the caller's values in queue order.
			ptsList.add( 0L);dtsList.add( 0L);
			mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mediaCodec.start();
			outputBuffers=mediaCodec.getOutputBuffers();
			inputBuffers=mediaCodec.getInputBuffers();
			
			boolean isNeedEncodeFirstDevice=isNeedEncodeFirstDevice();
			if(isNeedEncodeFirstDevice) {
				try {
					// submit an empty input buffer to kick off encoding
					int inputBufferIndex=mediaCodec.dequeueInputBuffer(10000000);
					if(inputBufferIndex>=0) {
						mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0,0 );
					}
				} catch (Exception e) {
					LogUtility.error(TAG, "", e);
				}
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * 判断是否需要使用一高一次的原始编码方式
	 */
	private boolean isNeedEncodeFirstDevice() {
		// True when the build fingerprint starts with a listed prefix, the model matches one name,
		// the codec name contains a vendor prefix, or the CPU check matches. The stored switch
		// flag then inverts the result; for example, a matching device with the flag set gets
		// false.
		boolean isNeedEncodeFirstDevice=false;
		String currentfingerprint=Build.FINGERPRINT;
		boolean isArrTrue=false;
		if(currentfingerprint!=null) {
			for(int idx=0,len=deviceFingerprints.length;idx<len;idx++) {
				// This is a prefix match, so any fingerprint that begins with a listed device and
				// version string counts.
				if(currentfingerprint.startsWith(deviceFingerprints[idx])) {
					isArrTrue=true;
					break;
				}
			}
		}
		boolean isSwitchThisTime=isHackSwitch();
		if(isArrTrue) {
			isNeedEncodeFirstDevice=true;
		}else if("Nexus 5".equals(Build.MODEL)) {
			isNeedEncodeFirstDevice=true;
		}else if(mediaCodec.getCodecInfo().getName().toLowerCase().contains("omx.qcom.")) {
			isNeedEncodeFirstDevice=true;
		}else if(isQualcomm()) {
			isNeedEncodeFirstDevice=true;
		}else {
			isNeedEncodeFirstDevice=false;
		}
		if(isSwitchThisTime) {
			if(!isNeedEncodeFirstDevice) {
				isNeedEncodeFirstDevice=true;
			}else {
				isNeedEncodeFirstDevice=false;
			}
		}
		return isNeedEncodeFirstDevice;
	}
	private boolean isQualcomm() {
		// An empty string, returned when /proc/cpuinfo is missing or unreadable, matches none of
		// the three keywords.
		String cpuInfo=getCupInfo();
		cpuInfo=cpuInfo.toLowerCase();
		if(cpuInfo.indexOf("qualcomm")!=-1||cpuInfo.indexOf("krait")!=-1||cpuInfo.indexOf("snapdragon")!=-1) {
			return true;
		}else {
			return false;
		}
	}
	private String getCupInfo() {
       // Reads all of /proc/cpuinfo into one string with newline-terminated lines; an IOException
       // partway through leaves whatever was already read.
       StringBuffer sb = new StringBuffer();

       if (new File("/proc/cpuinfo").exists()) {
           try {
               BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
               String aLine;

               while ((aLine = br.readLine()) != null) {
                   sb.append(aLine + "\n");
               }

               if (br != null) {
                   br.close();
               }
           } catch (IOException e) {
               e.printStackTrace();
           }
       }
       return sb.toString();
    }
	/**
	 * 是否每次切换编码方式（默认为false）
	 */
	public static boolean isHackSwitch() {
		// Any failure, including a missing file, yields false, so without the file every device
		// uses its default path.
		File file=new File(Environment.getExternalStorageDirectory(),"videoCodec.config");
		ObjectInputStream ois=null;
		boolean isSwitch=false;
		try {
			ois=new ObjectInputStream(new FileInputStream(file));
			isSwitch=ois.readBoolean();
		}catch(Exception e) {
		}finally{
			if(ois!=null) {
				try {
					ois.close();
				} catch (IOException e) {
				}
			}
		}
		
		return isSwitch;
	}
	/**
	 * 设置切换，或者取消切换编码配置
	 * @param isSwitch
	 */
	public static void set(boolean isSwitch) {
		File file=new File(Environment.getExternalStorageDirectory(),"videoCodec.config");
		ObjectOutputStream oos=null;
		try {
			// Written as a Java serialization stream, the format that isHackSwitch reads back with
			// ObjectInputStream.
			oos=new ObjectOutputStream(new FileOutputStream(file));
			oos.writeBoolean(isSwitch);
		} catch (Exception e) {
			LogUtility.error(TAG, "", e);
		}finally{
			if(oos!=null) {
				try {
					oos.close();
				} catch (IOException e) {}
			}
		}
	}
	/**
	 * Returns the bytes of data queued: 0 for null data, an empty frame or a dequeue exception,
	 * and -1 when no input buffer frees up within 10 s. The packet placed in buffer stays valid
	 * only until the next encode or close call.
	 */
	public int encode(ByteBuffer data,long pts,long dts,boolean isIFrame,VideoDecoder.Buffer buffer) {//return value is the length of the using data
		int returnLength=0;
		if(!isSourceDataOver) {
			if(data!=null) {
				int inputBufferIndex;
				try {
					inputBufferIndex = mediaCodec.dequeueInputBuffer(10000000);
					if (inputBufferIndex < 0) {
						return -1;
					}
				} catch (Exception e) {
					LogUtility.error(TAG, "", e);
					// Flips the stored flag only once per instance; for example, a stored false
					// becomes true, so the next init inverts its device decision.
					if(!isSwitchThisTime) {
						isSwitchThisTime=true;
        				boolean isSwitch=isHackSwitch();
        				set(!isSwitch);
					}
					return 0;
				}
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(data);
                returnLength=data.limit();
                int flag=0;
                if(isIFrame) flag|=MediaCodec.BUFFER_FLAG_SYNC_FRAME;
                // The codec timestamp ignores pts and counts in 50,000 µs steps, so the fourth
                // frame (frameCount 3) is stamped 150,000 µs.
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, returnLength, frameCount*50000, flag);//based on 20fps video
                // An empty frame returns before frameCount, the timestamp lists or the output side
                // are touched.
                if(returnLength==0) return 0;
                
                frameCount++;
                
                ptsList.add(pts);
				dtsList.add(dts);
			}else {
				isSourceDataOver=true;
				int inputBufferIndex = mediaCodec.dequeueInputBuffer(10000000);
				if (inputBufferIndex >= 0) {
					mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, frameCount*50000 , MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				}
			}
		}
		
		// The packet lent on the previous call goes back to the codec here, so the caller must be
		// done with it before calling again.
		if(lastOutputBufferIndex!=-1) {
			mediaCodec.releaseOutputBuffer(lastOutputBufferIndex, false);
			lastOutputBufferIndex=-1;
		}
		
		long timeout=0;
		if(isSourceDataOver) {
			timeout=-1;
		}
		int outputBufferIndex=0;
		MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();
		outputBufferIndex = mediaCodec.dequeueOutputBuffer(info, timeout);
		// After end of stream, the loop blocks and skips info codes until a real buffer index
		// arrives, refreshing the array when the buffers change.
		while(timeout==-1&&outputBufferIndex<0) {
			if(outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				outputBuffers = mediaCodec.getOutputBuffers();
			}
			outputBufferIndex = mediaCodec.dequeueOutputBuffer(info, timeout);
		}
		if(outputBufferIndex >= 0){ 
	        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {  
	        	ByteBuffer outputBuffer = outputBuffers[outputBufferIndex]; 
	        	// clear sets the position to 0 and the limit to capacity; info.size, not the
	        	// limit, gives the packet length.
	        	outputBuffer.clear();
	        	buffer.data=outputBuffer;
		        buffer.length=info.size;
		        // Key-frame status comes from the codec's output flags, not from the isIFrame
		        // argument.
		        buffer.isIFrame=(info.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME)!=0;
		        
		        Long poll_pts=ptsList.pollFirst();
		        Long poll_dts=dtsList.pollFirst();
		        if(poll_pts==null) poll_pts=0L;
	        	if(poll_dts==null) poll_dts=0L;
		        buffer.pts=poll_pts;
		        buffer.dts=poll_dts;
		        // released on the next encode or close call
		        lastOutputBufferIndex=outputBufferIndex;
	        } 
	    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
	    	outputBuffers = mediaCodec.getOutputBuffers();
	    }
		return returnLength;
	}
	public void close() {
		try {
			if(lastOutputBufferIndex!=-1) {
				mediaCodec.releaseOutputBuffer(lastOutputBufferIndex, false);
				lastOutputBufferIndex=-1;
			}
			frameCount=0;
			mediaCodec.stop();
			mediaCodec.release();
			mediaCodec=null;
		} catch (Throwable e) {
			e.printStackTrace();
		}	
	}
}
