/*
 * Collects error reports into a text file and log files into a zip in the cache directory, then
 * hands the text to a background task for sending. send(Throwable) and send(content, isSendZip,
 * isForce) write the report, and send(isForce) checks enablement, build type, network and the
 * one-hour interval before it reads the text and starts SendTask. While a task is in flight, new
 * reports go to the .bak files. After a successful send the main files are deleted and send() runs
 * again, and combileFiles moves the .bak files into place so they go out next. mIsSending and
 * mErrorCode are shared across all of these calls.
 */
package com.fenlabex.baseinfo;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.fenlabex.utils.AVC;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.frakbot.cache.CacheHelper;

public class ExceptionMailHelper {
    /**
     * Outcome of the most recent send or write attempt, kept in mErrorCode and shown by
     * showErrorToast; None is also the starting value.
     */
    public static enum ErrorCode{
    	None,
    	Disable,
    	Sending,
    	NoLog,
    	ReadFileFailed,
    	WriteFileFailed,
    }
    private static ExceptionMailHelper sSingleton = new ExceptionMailHelper();
    
    private boolean mIsEnable = false;
    private ErrorCode mErrorCode = ErrorCode.None;
    /**
     * True from the moment a SendTask is started until its onPostExecute runs; it blocks a second
     * send and sends new reports to the .bak files.
     */
    private boolean mIsSending = false;
    
    private static String mFileName = "exceptions.txt";//txt格式
    /**
     * The backup names take reports written while mIsSending is true, so the file being sent is
     * not changed; combileFiles renames them to the main names once the main text file is gone.
     */
    private static String mBakFileName = "exceptions.txt.bak";

    private static String mZipFileName = "exceptions.zip";//对应上面输出的txt文件
    private static String mBakZipFileName = "exceptions.zip.bak";
    
    public static ExceptionMailHelper getSingleton(){
        return sSingleton;
    }
    
    public boolean isSending(){
        return mIsSending;
    }

    /**
     * Built along with the singleton, so it posts to the Looper of the thread that first loads
     * this class.
     */
    private Handler mToastHandler = new Handler();
    /**
     * Shows the name of the last error code, for example "NoLog", and shows nothing when the code
     * is None.
     */
    public void showErrorToast(){
    	if(mErrorCode != ErrorCode.None){
    		showToast(mErrorCode.name());
    	}
    }
    private void showToast(final String msg){
    	// Toasts appear only in non-release builds.
    	if(AVC.compile_version != AVC.CompileVersion.release){
    		mToastHandler.post(new Runnable(){
    			@Override
    			public void run() {
    				DialogBuilder.showToastCenter(msg);
    			}
    		});
    	}
    }

    public void send(){
    	send(false);
    }
    /**
     * The disabled and in-flight checks record an error code, while the release-only checks (WiFi,
     * then the interval unless forced) return silently and leave the previous code in place.
     */
    public void send(boolean isForce){
    	if(!mIsEnable){
    		mErrorCode = ErrorCode.Disable;
    		return ;
    	}
    	if(mIsSending){
    		mErrorCode = ErrorCode.Sending;
    		return ;
    	}
    	if(AVC.compile_version == AVC.CompileVersion.release){
	        GlobalContextHelper.NetState netType = GlobalContextHelper.getSingleton().getNetType();
	        if(netType != GlobalContextHelper.NetState.WIFI)
	            return ;
	        //check send time
	        if(!isForce){
	            long lastSendedTime = getLastSendedTime();
	            long curTime = System.currentTimeMillis();
	            // Allows at most one send per hour (60*60*1000 = 3,600,000 ms). A stored time of 0
	            // passes, while a send made 1,800,000 ms ago returns here.
	            if(curTime - lastSendedTime < 60 * 60 * 1000){
	                return ;
	            }
	        }
    	}
    	// Runs before the read, so that if the last successful send deleted the main file, waiting
    	// .bak content becomes the file read below.
    	combileFiles();
    	
    	String content;
    	try{
    		String FilePath = getDiskCacheDir() + File.separator + mFileName;
			File file = new File(FilePath);
			if(!file.exists()){
				mErrorCode = ErrorCode.NoLog;
				return ;
			}
			FileInputStream fIn = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fIn);
			BufferedReader buffreader = new BufferedReader(isr);
			StringBuilder builder = new StringBuilder();
			char[] buffer = new char[1024];
			// Reads the whole file in 1024-char chunks; read returns -1 at the end of the file.
			while(true){
				int retLen = buffreader.read(buffer);
				if(retLen < 0){
					break;
				}
				builder.append(buffer, 0, retLen);
			}
			content = builder.toString();
			fIn.close();
    	}catch(Throwable ioe){
    		mErrorCode = ErrorCode.ReadFileFailed;
    		LogUtility.error("read file failed", ioe);
        	return ;
    	}
    	
    	// A file that exists but is empty counts as no log and starts no task.
    	if(TextUtils.isEmpty(content)){
			mErrorCode = ErrorCode.NoLog;
    	}else{
        	// Set before execute, so reports that arrive in the meantime go to the .bak files.
        	mIsSending = true;
            new SendTask(content).execute();
    		mErrorCode = ErrorCode.None;
    	}
    }
    
	/**
	 * Builds the report header in four sections (app, base, device, system info). Each line is
	 * tab-indented as key: value and ends in a newline, so the report text can follow directly.
	 */
	public String getCommonInfo(){
		String retStr = "";
		
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
		String time = sdf.format(date);
		
		retStr += "app info:\n";
		retStr += "\tLoginInfo: " + LoginInfo.getSingleton().toString() + "\n";
		retStr += "\tMyUserInfo: " + MyUserInfo.getSingleton().toString() + "\n";
		retStr += "\tapp name: " + GlobalContextHelper.getContext().getString(R.string.app_name) + "\n";
		retStr += "\tcompile version: " + AVC.compile_version.name() + "\n";
		retStr += "\trelease type: " + AVC.release_type.name() + "\n";
		retStr += "\tversion code: " + GlobalContextHelper.getSingleton().getVersionCode() + "\n";
		retStr += "\tversion name: " + GlobalContextHelper.getSingleton().getVersionName() + "\n";
		retStr += "\tServerInfo: api_host:" + AVC.getApiHost() + "; channel_host:" + AVC.getChannelHost() + "; channel_port:" + AVC.getChannelPort() + "\n";
		
		retStr += "base info:\n";
        retStr += "\ttime: " + time + "\n";
        retStr += "\tCOUNTRY CODE: " + Locale.getDefault().getCountry() + "\n";
        retStr += "\tCOUNTRY: " + Locale.getDefault().getDisplayCountry() + "\n";
        
        retStr += "device info:\n";
        retStr += "\tIP: " + GlobalContextHelper.getSingleton().getLocalIpAddress() + "\n";
        retStr += "\tMAC: " + GlobalContextHelper.getSingleton().getLocalMacAddress() + "\n";
        retStr += "\tMODEL: " + Build.MODEL + "\n";
        retStr += "\tIMEI: " + GlobalContextHelper.getSingleton().getIMEI() + "\n";
		retStr += "\tscreen_size: (" + GlobalContextHelper.getSingleton().getScreenWidth() + ", " + GlobalContextHelper.getSingleton().getScreenHeight() + ")\n";
		
		retStr += "system info:\n";
		retStr += "\tSDK_INT: " + Build.VERSION.SDK_INT + "\n";
		retStr += "\tRELEASE: " + Build.VERSION.RELEASE + "\n";
        retStr += "\tSDK_NAME: " + GlobalContextHelper.getSingleton().getSystemSdkName() + "\n";
        
        return retStr;
	}

	
	//=======================================================
    private class SendTask extends AsyncTask<Void, Void, Boolean>{
        /**
         * Holds the report text as it was when the task was built; later writes do not change what
         * this task sends.
         */
        private String mContent;
        public SendTask(String content){
            mContent = content;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            return _send(mContent);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mIsSending = false;
            if(result){
            	deleteFile();
            	send();
            }
        }
    }
    private boolean _send(String content){
        //success
        setLastSendedTime();
        return true;
    }
    //=======================================================
    public void send(String content, boolean isSendZip, boolean isForce){
    	if(!mIsEnable){
    		mErrorCode = ErrorCode.Disable;
        	return ;
    	}
    	
    	String fileName = mFileName;
    	if(mIsSending){
    		fileName = mBakFileName;
    	}
    	try{
	    	File dir = new File(getDiskCacheDir());
	        dir.mkdirs();
	    	File writeLogFile = new File(getDiskCacheDir() + File.separator + fileName);
	    	if(writeLogFile.exists()){
	    		// Once the text file is over 30 KB (30,720 bytes), this report is dropped and the
	    		// method returns without touching the zip or calling send.
	    		if(writeLogFile.length() > 30 * 1024){
	    	    	return ;
	    		}
	    	}
	    	// Opened in append mode, so reports pile up, each followed by a blank line and "---",
	    	// until a successful send deletes the file.
	    	FileOutputStream fos = new FileOutputStream(writeLogFile, true); 
	    	String str = getCommonInfo();
	    	str += content;
	    	fos.write((str + "\n\n---\n").getBytes());
			fos.close();
	
			String logFilePath = LogUtility.getLogFilePath();
			File file = new File(logFilePath);
			if(file.exists()){
				String zipFileName = mZipFileName;
				if(mIsSending){
					zipFileName = mBakZipFileName;
				}
        		String zipFilePath = getDiskCacheDir() + File.separator + zipFileName;
        		
        		SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyyy-MM-dd+HH_mm_ss_");
    	        Date now = new Date();
    	        String TimeName = fileTimeFormat.format(now);
    	        // The entry names share a prefix made of the formatted time plus the millisecond
    	        // clock, so entries from separate calls get different names.
    	        String preName = "digisocial_" + TimeName + System.currentTimeMillis();
				
    	        String innerEntryName = preName + ".log";
				LinkedList<File> files = new LinkedList<File>();
				LinkedList<String> entryNames = new LinkedList<String>();
				files.add(file);
				entryNames.add(innerEntryName);
				
				// The first zipped log is added only when asked for and when the current log is
				// under 500 KB (512,000 bytes).
				if(file.length() < 500 * 1024 && isSendZip){
					String firstZipLogFilePath = LogUtility.getFirstZipLogFilePath();
					File zipLogFile = new File(firstZipLogFilePath);
					if(zipLogFile.exists()){
						files.add(zipLogFile);
	    				entryNames.add(preName + "_0.log.zip");
					}
				}
				File zipFile = new File(zipFilePath);
				// Keeps at most 5 entries. New entries go first, so the oldest ones are dropped as
				// later reports arrive.
				addFilesToZip(zipFile, files, entryNames, 5);
			}
	    	
    	}catch(Throwable ioe){
    		LogUtility.error("write file failed", ioe);
        	mErrorCode = ErrorCode.WriteFileFailed;
        	return ;
    	}

    	send(isForce);
    }
    
    public void send(Throwable e){
    	send(getErrorInfoFromException(e), true, false);
    }
    
    /**
     * Rebuilds the archive at source with the given files first and its earlier entries after
     * them, stopping at maxEntry entries in total. files and entryNames match by index. Null
     * lists, a size mismatch, or no existing file make it do nothing. Example with maxEntry 5:
     * adding 2 files to an archive of 4 entries writes the 2 new ones, copies the first 3 old ones
     * and drops the last, which is the oldest.
     */
    public static void addFilesToZip(File source, List<File> files, List<String> entryNames, int maxEntry)
    {  
        if(source == null || files == null || entryNames == null || files.size() != entryNames.size()){
        	return ;
        }
        try
        {
        	boolean hasExistFile = false;
        	int i = 0;
        	for(i = 0; i < files.size(); ++i){
        		File file = files.get(i);
        		if(file.exists()){
        			hasExistFile = true;
        			break;
        		}
        	}
        	if(!hasExistFile){
        		return ;
        	}
            
            // Gets a unique temp name and frees it so renameTo can move the existing archive
            // there; failures are caught below and only printed.
            File tmpZip = File.createTempFile(source.getName(), null);  
            tmpZip.delete();  
            if(!source.exists()){
            	//do nothing 
            }else if(!source.renameTo(tmpZip))  
            {  
                throw new Exception("Could not make temp file (" + source.getName() + ")");  
            }
            byte[] buffer = new byte[1024];  

            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(source));  

            int entryNum = 0;
            for(i = 0; i < files.size(); ++i){
	            File file = files.get(i);
	            // Missing files are skipped without being counted, and the name at the same index
	            // goes unused.
	            if(!file.exists()){
	            	continue;
	            }
	            String entryName = entryNames.get(i);
	
	            InputStream in = new FileInputStream(file);  
	            out.putNextEntry(new ZipEntry(entryName));  
	            int read = in.read(buffer);  
	            while(read > -1)  
	            {  
	                out.write(buffer, 0, read);  
	                read = in.read(buffer);  
	            }  
	            out.closeEntry();  
	            in.close();
	            
	            ++entryNum;
	            if(entryNum >= maxEntry){
	            	break;
	            }
        	}
        	
            // Old entries are copied only if room is left; the temp copy is deleted either way.
            if(tmpZip.exists() && entryNum < maxEntry){
	            ZipInputStream zin = new ZipInputStream(new FileInputStream(tmpZip));  
	            ZipEntry ze = zin.getNextEntry();  
	            while(ze != null)  
	            {  
	                out.putNextEntry(ze);  
	  
	                int read = zin.read(buffer);  
	                while(read > -1)  
	                {  
	                    out.write(buffer, 0, read);  
	                    read = zin.read(buffer);  
	                }  
	                out.closeEntry();
	                ze = zin.getNextEntry();  
	                
	                ++entryNum;
	                if(entryNum >= maxEntry){
		            	break;
		            }
	            }  
	            zin.close();  
            }
  
            out.close();  
            tmpZip.delete();
            
            return ;
            
        }catch(Exception e)  
        {  
            e.printStackTrace();
        }
    }
	
	/**
	 * Returns the CacheHelper cache path, or an "unfound" folder under external storage when that
	 * path is null; the text and zip files named in this class live here.
	 */
	private static String getDiskCacheDir() {
    	String s = "exception_log_" + AVC.compile_version.name(); 
        String cachePath = CacheHelper.getCachePath(GlobalContextHelper.getContext());
        if(cachePath == null){
        	cachePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "unfound";
        }
        return cachePath;
    }
	
	/**
	 * Called only after a successful send. It removes the main text and zip files but leaves the
	 * .bak files for combileFiles.
	 */
	private void deleteFile(){
		File file = new File(getDiskCacheDir() + File.separator + mFileName);
		if(file.exists()){
			if(!file.delete()){
				LogUtility.error("delete " + file.getName() + " failed");
			}
		}else{
			LogUtility.error(file.getName() + " not exist");
		}
		
		File zipFile = new File(getDiskCacheDir() + File.separator + mZipFileName);
		if(zipFile.exists()){
			if(!zipFile.delete()){
				LogUtility.error("delete " + zipFile.getName() + " failed");
			}
		}else{
			LogUtility.error(zipFile.getName() + " not exist");
		}
	}
	
	/**
	 * Moves the .bak files to the main names only when the main text file is absent. The zip
	 * rename is tried even when no zip backup exists, in which case it just logs an error.
	 */
	private void combileFiles(){
		File file = new File(getDiskCacheDir() + File.separator + mFileName);
		if(file.exists()){
			return ;
		}
		File bakFile = new File(getDiskCacheDir() + File.separator + mBakFileName);
		if(!bakFile.exists()){
			return ;
		}
		
		boolean needRename = true;
		
		if(needRename){
			if(!bakFile.renameTo(file)){
				LogUtility.error("renameTo " + bakFile.getName() + " to " + file.getName() + " failed");
			}
			
			File zipFile = new File(getDiskCacheDir() + File.separator + mZipFileName);
			File zipBakFile = new File(getDiskCacheDir() + File.separator + mBakZipFileName);
			if(!zipBakFile.renameTo(zipFile)){
				LogUtility.error("renameTo " + zipBakFile.getName() + " to " + zipFile.getName() + " failed");
			}
		}
	}
	

    /**
     * Returns the stack trace as text. A null throwable gives "Exception is null", and a failure
     * while printing leaves the fallback message.
     */
    public static String getErrorInfoFromException(Throwable e) {
    	String s;
    	
    	if(e == null){
    		s = "Exception is null";
    	}else{
    		s = "bad getErrorInfoFromException";
	        try {
	            StringWriter sw = new StringWriter();
	            PrintWriter pw = new PrintWriter(sw);
	            e.printStackTrace(pw);
	            s = sw.toString();
	        } catch (Exception e2) {
	        }
    	}
    	
    	return s;
    }
    
    //==================================
    private long getLastSendedTime(){
        // Read from the preference file named after this class; 0 when nothing has been saved yet.
        SharedPreferences prefs = ConfigManager.getSingleton().getPreferences(ExceptionMailHelper.class.getSimpleName());
        return prefs.getLong("LastSendedTime", 0);
    }
    
    private void setLastSendedTime(){
        SharedPreferences.Editor editor = ConfigManager.getSingleton().getEditorMySelf(ExceptionMailHelper.class.getSimpleName());
        String key = "LastSendedTime";
        editor.putLong(key, System.currentTimeMillis());
        editor.commit();
    }

}
