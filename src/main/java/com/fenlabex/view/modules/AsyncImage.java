/*
 * Mutable holder for one image load request: target view, URL, resulting bitmap, callbacks and
 * requested size, with memory caching on and both requested dimensions zero by default.
 */
package com.fenlabex.view.modules;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.fenlabex.view.modules.event.OnImageLoadListener;

public class AsyncImage {
	public AsyncImage(){
		isMemoryCache = true;
	}
	public ImageView imageView ; 
	public String imgUrl;
	public Bitmap image;
	public AsyncImageLoader.ImageCallback imageCb;
	public OnImageLoadListener loadListener;
	public Boolean justPreloading;
	public boolean isMemoryCache;
	public int reqWidth = 0;
	public int reqHeight = 0;
}
