package com.fenlabex.utils;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.global.context.helper.GlobalContextHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text with faces and links: face codes of EmoticonManager become their images, each #tag a link,
 * and link spans are drawn plain and report "@uid:name" and "#tag" clicks with
 * BroadcastId.MyURLSpanClick.
 */
public class MultiStyleText {

	public static SpannableString parsePlainTextToSpannable(String text) {
		return parsePlainTextToSpannable(text, "", ImageSpan.ALIGN_BOTTOM);
	}

	public static SpannableString parsePlainTextToSpannable(String text, String tail) {
		return parsePlainTextToSpannable(text, tail, ImageSpan.ALIGN_BOTTOM);
	}

	/** Each face code becomes its image, aligned by imageAlign (an ImageSpan alignment). */
	public static SpannableString parsePlainTextToSpannable(String text, String tail, int imageAlign) {
		if (text == null) {
			return null;
		}
		SpannableString result = new SpannableString(text + (tail == null ? "" : tail));
		EmoticonManager manager = EmoticonManager.getInstace();
		Matcher m = Pattern.compile(manager.facePattern()).matcher(text);
		int size = (int) (20 * GlobalContextHelper.getContext().getResources().getDisplayMetrics().density);
		while (m.find()) {
			Integer resId = manager.getDigiBqMap().get(m.group());
			if (resId == null) {
				continue;
			}
			Drawable d = GlobalContextHelper.getContext().getResources().getDrawable(resId);
			d.setBounds(0, 0, size, size);
			result.setSpan(new ImageSpan(d, imageAlign), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		Matcher tag = Pattern.compile("#[\\p{L}\\p{N}_]+").matcher(text);
		while (tag.find()) {
			result.setSpan(new MyURLSpan(tag.group()), tag.start(), tag.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return result;
	}

	/** Puts a MyURLSpan in place of each link span of the view's text. */
	public static void changeUrlSpan(TextView view) {
		if (!(view.getText() instanceof Spannable)) {
			return;
		}
		Spannable text = (Spannable) view.getText();
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			if (span instanceof MyURLSpan) {
				continue;
			}
			int start = text.getSpanStart(span);
			int end = text.getSpanEnd(span);
			text.removeSpan(span);
			text.setSpan(new MyURLSpan(span.getURL()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public static String trimFirstAndLastChar(String text) {
		return text == null ? null : text.trim();
	}

	public static class MyURLSpan extends URLSpan {
		private boolean mBold = true;

		public MyURLSpan(String url) {
			super(url);
		}

		public void setBold(boolean bold) {
			mBold = bold;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(ds.linkColor);
			ds.setUnderlineText(false);
			ds.setFakeBoldText(mBold);
		}

		@Override
		public void onClick(View widget) {
			String url = getURL();
			if (url.startsWith("@") || url.startsWith("#")) {
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				BroadcastCenter.getInstance().send(BroadcastId.MyURLSpanClick, bundle);
			} else {
				super.onClick(widget);
			}
		}
	}
}
