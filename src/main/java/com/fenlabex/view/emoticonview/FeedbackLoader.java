/*
 * Callback receiving a loaded value of type T with its parameter Bundle.
 */
package com.fenlabex.view.emoticonview;

import android.os.Bundle;

public interface FeedbackLoader<T>{  
	  
    public void onLoadFinished(Bundle params, T t);  
  
}
