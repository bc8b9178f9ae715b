/*
 * Loads into its WebView the address held in the net_warn string resource, with scrollbars drawn
 * over the content as an inside overlay.
 */
package com.fenlabex.ui.more;

import android.os.Bundle;
import android.webkit.WebView;

import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

public class MainNoNet extends DigiBaseActivity {
	private WebView webView;

	@Override
	protected int getContentViewLayout() {

		return R.layout.main_no_net;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView = (WebView) this.findViewById(R.id.webview_nonet);
		webView.loadUrl(getString(R.string.net_warn));
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	}

}
