/*
 * Deletes a gallery item by position, reporting success through a callback.
 */
package com.fenlabex.multiplemedia.gallery;

public interface ImageGalleryOperater {
	public interface DeleteCallback{
		public void onDeleteFinish(boolean isSuccessed);
	}
	public void delete(int position, DeleteCallback calback);
}
