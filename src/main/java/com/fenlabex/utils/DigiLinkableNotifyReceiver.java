/*
 * Listens for the MyURLSpanClick broadcast and opens a screen for the clicked link. A profile
 * opens for "@" links and a tag list for "#" links, both started from the context given to the
 * constructor.
 */
package com.fenlabex.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.view.profile.Profile;
import com.fenlabex.view.social.TagHotList;

/*
 * for linkable post detail view click receive for notify
 */
public class DigiLinkableNotifyReceiver extends UIBroadcastCenterReceiver {
	private Context context = null;
	
	public DigiLinkableNotifyReceiver(Context context) {
		this.context = context;
	}

	@Override
	public BroadcastId getActionName() {
		return BroadcastId.MyURLSpanClick;
	}

	@Override
	public void onReceive(BroadcastId eventId, Object... params) {
		// The first parameter must be a Bundle that holds a "url" string.
		if ( params != null && eventId == BroadcastId.MyURLSpanClick ) {
			final String url = ((Bundle)params[0]).getString("url");
			Log.d("POST DETAIL", " ON RECEIVE NOTIFY: " + url);
			if ( url.startsWith("@") ) {
				// "@123:alice" splits into ["123", "alice"] and opens user 123. Any other part
				// count is ignored, and an id that is not numeric throws NumberFormatException.
				final String[] paramList = url.substring(1).split(":");
				if ( paramList.length == 2 ) {
					final Intent intent = new Intent(context, Profile.class);
					intent.putExtra("USER_ID", Integer.parseInt(paramList[0]));
					context.startActivity(intent);
				}
			} else if ( url.startsWith("#") ) {
				// Everything after "#" is passed on as the tag, so "#travel" gives "travel".
				final Intent intent = new Intent(context, TagHotList.class);
				Log.i("TAG_VALUE", url.substring(1, url.length()));
				intent.putExtra("TAG_VALUE", url.substring(1, url.length()));
				context.startActivity(intent);
			}
		}
	}
}
