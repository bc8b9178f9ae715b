/*
 * Static bitmap and display helpers that hand work to BitmapInputStreamImplA when
 * Build.VERSION.SDK parses to 3 or lower, and to BitmapInputStreamImplB otherwise. decodeUrl
 * downloads an image over HTTP and decodes it through that same path, and getScreenSize reports
 * the display size in pixels.
 */
package com.fenlabex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DigiBitmapUtility {
	
	public static int getScaledSize(Context context, float rate){
		// Build.VERSION.SDK is a string, so it is parsed here on every call. A value that is not
		// numeric throws NumberFormatException.
		if(Integer.valueOf(Build.VERSION.SDK).intValue() <= 3){
			 return new BitmapInputStreamImplA().a(context, rate);
		}else{
			 return new BitmapInputStreamImplB().a(context, rate);
		}
	}
	
	public static Bitmap decodeStream(InputStream is){
		if(Integer.valueOf(Build.VERSION.SDK).intValue() <= 3){
			 return new BitmapInputStreamImplA().a(is);
		}else{
			return new BitmapInputStreamImplB().a(is);
		}
	}
	
	public static Bitmap decodeStream(InputStream is, float rate){
		if(Integer.valueOf(Build.VERSION.SDK).intValue() <= 3){
			 return new BitmapInputStreamImplA().a(is, rate);
		}else{
			return new BitmapInputStreamImplB().a(is, rate);
		}
	}
	
	/**
	 * Opens the connection, connects, and then passes the response stream to decodeStream, which
	 * chooses the implementation by SDK level.
	 */
	public static Bitmap decodeUrl(String url)
	{
		Bitmap nm = null;  
        try  
        {  
        
          URL aURL = new URL(url);  
          
          HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();  
          conn.setDoInput(true);  
          conn.connect();  
          nm = decodeStream(conn.getInputStream());

        }  
        catch (IOException e)  
        {  
           // A malformed URL, a failed connect or a read error all end here and return null.
           nm = null;
        }  
        return nm;
	}
	
	public static Bitmap decodeFile(String url, float rate){
		if(Integer.valueOf(Build.VERSION.SDK).intValue() <= 3){
			 return new BitmapInputStreamImplA().a(url, rate);
		}else{
			return new BitmapInputStreamImplB().a(url, rate);
		}
	}
	
	public static String getScreenSize(Context context){
		DisplayMetrics dm = context.getResources().getDisplayMetrics(); 
		StringBuilder sb = new StringBuilder();
		
		// Height comes first, so a 1080-wide, 1920-tall portrait screen gives "1920x1080".
		return sb.append(dm.heightPixels).append("x").append(dm.widthPixels).toString();
	}
	
	public static String getDisplayInfo(Context context){
		if(Integer.valueOf(Build.VERSION.SDK).intValue() <= 3){
			 return new BitmapInputStreamImplA().a(context);
		}else{
			return new BitmapInputStreamImplB().a(context);
		}
	}
}
