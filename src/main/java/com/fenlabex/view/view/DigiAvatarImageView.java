/*
 * Avatar image view that only starts a disk-or-URL load when DefaultAvatarUtils.isNeedUse accepts
 * the URL, and then always loads under group 0 whatever group id the caller passed.
 */
package com.fenlabex.view.view;

import android.content.Context;
import android.util.AttributeSet;

import com.fenlabex.utils.DefaultAvatarUtils;

import net.frakbot.imageviewex.ImageViewNext;

public class DigiAvatarImageView extends ImageViewNext {

	@Override
	public void loadFromDiskOrUrl(int group_id, String url, ImageLoadCompletionListener load_callbacks) {
		// When the check fails, nothing is loaded, and the callbacks are not invoked from here.
		if (DefaultAvatarUtils.isNeedUse(url)){
			super.loadFromDiskOrUrl(0, url, load_callbacks);
		}
	}
    public DigiAvatarImageView(Context context) {
        super(context);
    }

    public DigiAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
