package com.fenlabex.view.modules.event;

/** Told when a link in a post's text is tapped: its kind, its url and what it carries. */
public interface OnHrefSpanClickListener {
	void onHrefSpanClick(int hrefEvent, String url, String extras);
}
