/*
 * Loads the native video libraries and sends a video-processing job to one of two native entry
 * points, chosen from the color formats that the device's H.264 codec reports. procVideoFile calls
 * getSupportColorFormat, then isTIFormat and getSupportFormat, and hands the caller's
 * VideoSegmentInfo and VideoSegmentController to procVideo or procVideo4JB. VideoSegmentInfo holds
 * the per-video state, segment sizes, durations and rotation, and turns segment sizes into an
 * overall progress value. saveFrameToPath writes a bitmap as a JPEG, rotated according to that
 * info's transpose value.
 */
package com.welnorel.jni;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.os.Build;

import com.fenlabex.utils.LibInstallCheck;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.videoalbum.service.VideoAlbumMetaData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class VideoLib {
	
	static{
        // Only the third load is wrapped in a try block, so an error from it is printed and class
        // setup goes on without it.
        LibInstallCheck.loadLibrary("ffmpeg_lib");
		LibInstallCheck.loadLibrary("ffmpeg_jni_jb");
		try{
			//兼容性补丁库，如果版本不对 加载会出错
			LibInstallCheck.loadLibrary("ffmpeg_jni");
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * procVideoFile returns ERRNO_NOT_SUPPORT when no usable color format is found or when
	 * anything throws.
	 */
	public static final int ERRNO_NOT_SUPPORT = -2;
	public static final int ERRNO_NOT_CONTINUE = -3;
	public static final int ERRNO_DECODER_ERROR = -4;
	
	/**
	 * Any Throwable, whether from rotation, file creation or compression, is printed and
	 * swallowed, so the caller gets no sign of failure.
	 */
	public static void saveFrameToPath(Bitmap src,String dst,VideoSegmentInfo segmentInfo){
		LogUtility.debug("ffmpeg_jni", "saveFrameToPath " + segmentInfo);
		try{
			int BUFFER_SIZE = 1024 * 8;  
            Bitmap nedBitmap = src;  
            // A transpose of -1 writes the bitmap unrotated; any value other than -1, 0, 1 or 2
            // leaves the matrix empty and yields an unrotated copy.
            if(segmentInfo.transpose != -1){
            	int width = src.getWidth();  
            	int height = src.getHeight();  
            	Matrix matrix = new Matrix();  
            	if(segmentInfo.transpose == 1){
            		matrix.postRotate(90);
            	}else if(segmentInfo.transpose == 0){
            		matrix.postRotate(180);
            	}else if(segmentInfo.transpose == 2){
            		matrix.postRotate(270);
            	}
            	try{  
            		// If the rotated copy cannot be created, nedBitmap keeps the source bitmap, so
            		// the frame is still saved without rotation.
            		nedBitmap = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);   
            	}catch(Throwable e){
            	}
            }
            
            File file=new File(dst);
            File file2 = file.getParentFile();
            // The parent directories are created first because createNewFile cannot create a file
            // in a directory that does not exist.
            file2.mkdirs();
            file.createNewFile();  
            FileOutputStream fileOutputStream = new FileOutputStream(file);  
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER_SIZE);  
            nedBitmap.compress(Bitmap.CompressFormat.JPEG, 100,bufferedOutputStream);  
            bufferedOutputStream.flush();  
            bufferedOutputStream.close();  
            fileOutputStream.close();
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	
    /**
     * Below API 16 the MediaCodecList APIs are not available, so procVideo is used without a
     * format check. From API 16 on, a TI packed semi-planar format also selects procVideo.
     * Otherwise procVideo4JB gets the first supported YUV420 format in the codec's list order; for
     * example, a list of Semi-Planar then Planar picks Semi-Planar.
     */
    public static int procVideoFile(VideoSegmentInfo info , VideoSegmentController controller,String inputFilePath,String outPutPath, String thumbnailPrefix) {
    	try{
    		int ret = ERRNO_NOT_SUPPORT;
    		if (Build.VERSION.SDK_INT < 16) {
    			ret = procVideo(info,controller,inputFilePath, outPutPath, thumbnailPrefix);
    		} else {
    			int[] colorFormat = getSupportColorFormat();
    			if (isTIFormat(colorFormat)) {
    				ret = procVideo(info,controller,inputFilePath, outPutPath,thumbnailPrefix);
    			}else{
    				int format = getSupportFormat(colorFormat);
    				if (format == -1) {
    					ret = ERRNO_NOT_SUPPORT;
    				} else {
    					LogUtility.debug("ffmpeg_jni", "color format = " + format);
    					ret= procVideo4JB(info,controller,inputFilePath, outPutPath, thumbnailPrefix, format);
    				}
    			}
    		}
    		return ret;
    	}catch(Throwable e){
    	}
    	return ERRNO_NOT_SUPPORT;
	}

	/**
	 * Returns false for an empty array.
	 */
	private static boolean isTIFormat(int[] colorFormats) {
		for (int i = 0; i < colorFormats.length; i++) {
			if (colorFormats[i] == CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first of the three handled formats in array order, or -1 for an empty array or
	 * when none match.
	 */
	private static int getSupportFormat(int[] colorFormats) {
		for (int i = 0; i < colorFormats.length; i++) {
			switch (colorFormats[i]) {
			case CodecCapabilities.COLOR_FormatYUV420Planar:
			case CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			case CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
				return colorFormats[i];
			default:
				break;
			}
		}
		return -1;
	}

	
	/**
	 * Returns the formats of the first listed codec, encoder or decoder, whose types include
	 * video/avc, compared ignoring case. An exception gives an empty array, which makes
	 * procVideoFile report ERRNO_NOT_SUPPORT.
	 */
	public static int[] getSupportColorFormat(){
		try{
			String mime = "video/avc";
			int numCodecs = MediaCodecList.getCodecCount();
			MediaCodecInfo codecInfo = null;
			for (int i = 0; i < numCodecs; i++) {
				codecInfo = MediaCodecList.getCodecInfoAt(i);
				String[] types = codecInfo.getSupportedTypes();
				for (int j = 0; j < types.length; j++) {
					if (types[j].equalsIgnoreCase(mime)) {
    					CodecCapabilities cap = codecInfo.getCapabilitiesForType(mime);
    					return cap.colorFormats;
	                }
	            }
	        }
		}catch(Exception e){
			LogUtility.error("VideoLib", "", e);
			return new int[0];
		}
		//默认值 如果没有任何编解码器支持 video/avc 我们返回默认的
		return new int[]{CodecCapabilities.COLOR_FormatYUV420SemiPlanar};
	}
	
    private static native int procVideo(VideoSegmentInfo info,VideoSegmentController controller,String inputFilePath,String outPutPath, String thumbnailPrefix);
    private static native int procVideo4JB(VideoSegmentInfo info,VideoSegmentController controller,String inputFilePath,String outPutPath, String thumbnailPrefix,int colorFormat);

    public interface VideoSegmentController{
    	/**
    	 * @return true 处理循环继续 false 处理循环停止
    	 */
    	boolean onSegmentProcessChanged(int segmentIndex, long currentSegmentOutFileSize);
    }
    
    /**
     * The fixed serialVersionUID keeps stored instances readable while the fields stay compatible.
     */
    public static class VideoSegmentInfo implements Serializable{
    	private static final long serialVersionUID = -841898266829814252L;
		public static final int STATE_INIT = 0;//初始化状态
		public static final int STATE_SEGMENT_FINISH = 1;//视频切割结束
		public static final int STATE_THUMBNAILS_FINISH = 2;//视频缩略图生成完毕
		public static final int STATE_FINISH = 3;//终态

		//当前视频切割的状态 取值为以上4个常量
    	public int state = STATE_INIT;
    	
    	public ArrayList<Double> durationList = new ArrayList<Double>();

		/**
		 * Set through setTranspose and read by saveFrameToPath, where 1, 0 and 2 mean 90, 180 and
		 * 270 degrees.
		 */
		public int transpose = -1;
		
    	/**
    	 * Appended in order, one entry per segment, so index i matches segmentIndex i in
    	 * getProgress.
    	 */
    	private ArrayList<Long> segmentSizeList = new ArrayList<Long>();
    	public void addSegmentFileSize(long size){
    		segmentSizeList.add(size);
    	}
    	/**
    	 * @param segmentProgress 0 ~ 1
    	 */
		public float getProgress(int segmentIndex,float segmentProgress){
    		// Segments before segmentIndex count fully and the current one counts by
    		// segmentProgress. For example, sizes [100, 300] with index 1 and progress 0.5 give
    		// 250/400*0.5+0.5 = 0.8125. An index past the end counts every segment and returns
    		// 1.0.
    		long sum = 0;
    		float already = 0;
    		for(int i = 0 ; i < segmentSizeList.size() ; i++){
    			long segmentSize = segmentSizeList.get(i);
    			sum += segmentSize;
    			if(i < segmentIndex){
    				already += segmentSize;
    			}else if(i == segmentIndex){
    				already += segmentSize*segmentProgress;
    			}
    		}
    		// With no sizes, or only zero sizes, this avoids dividing by zero and reports the
    		// midpoint.
    		if(sum == 0){
    			return 0.5F;
    		}
    		//分段进度占返回值的一半 再加上0.5
    		//这样在用returnProgress * 100计算时 返回50-100的值
    		float percent = 0.5F;
    		return already * percent / sum + (1.0F - percent);
    	}

		public void addSegmentDuration(double mSegmentDuration) {
			durationList.add(mSegmentDuration);
		}

		public void setTranspose(int rotation) {
			LogUtility.debug("ffmpeg_jni","setTranspose " + rotation  );
			// Stores the converted value, which saveFrameToPath later turns into a rotation angle.
			this.transpose = VideoAlbumMetaData.videoRotation2Transpose(rotation);
		}

		@Override
		public String toString() {
			return "VideoSegmentInfo [state=" + state + ", durationList="
					+ durationList + ", transpose=" + transpose + ", segmentSizeList="
					+ segmentSizeList + "]";
		}
    }
}
