/*
 * Caps an EditText at maxCount characters through the nested length filter, which it installs in
 * place of any earlier filters. On each text change it writes into a TextView either the
 * characters still allowed (maxCount minus length) or the current length. isShowLeftCount picks
 * which of the two is shown.
 */
package com.fenlabex.ui.more;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlabex.view.activity.DigiBaseActivity;

public class DIGITextWatcher implements TextWatcher{

	private EditText content;
	private TextView wordCount;
	private int maxCount = 70;

	public boolean isShowLeftCount = true;
	public boolean isEnableEmpty = false;

	private DigiBaseActivity activity;
	private boolean controlRightBtn = false;
	
	public DIGITextWatcher(EditText content,TextView wordCount,int maxCount){
		this.content = content;
		this.wordCount = wordCount;
		this.maxCount = maxCount;
		// This constructor starts the counter at maxCount as the remaining count for an empty
		// field; the four-argument one leaves it blank until the first change.
		wordCount.setText(maxCount+"");
		final InputFilter[] filters = {new DIGITextWatcher.AdnNameLengthFilter(maxCount)};
		content.setFilters(filters);
	}

	public DIGITextWatcher(EditText content,TextView wordCount,int maxCount,boolean isShowLeftCount){
		this.content = content;
		this.wordCount = wordCount;
		this.maxCount = maxCount;
		wordCount.setText("");
		this.isShowLeftCount = isShowLeftCount;
		final InputFilter[] filters = {new DIGITextWatcher.AdnNameLengthFilter(maxCount)};
		content.setFilters(filters);
	}

	public void initForCheckRightBtn(DigiBaseActivity activity){
		this.activity = activity;
		controlRightBtn = true;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		if (controlRightBtn) {
		}

		int number;
		if (isShowLeftCount) {
			// For example, with maxCount 70 and 12 characters typed, the counter shows 58.
			number = maxCount - s.length();
		} else {
			number = s.length();
		}
		wordCount.setText("" + number);
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start,
								  int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	public static class AdnNameLengthFilter implements InputFilter {
		private int nMax;

		public AdnNameLengthFilter(int max) {
			nMax = max;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

			// Room left after the replaced range dest[dstart, dend) is taken out. With nMax 10,
			// dest length 8 and 2 characters replaced: keep = 10 - (8 - 2) = 4, so a 6-character
			// paste is cut to its first 4.
			int keep = nMax - (dest.length() - (dend - dstart));

			if (keep <= 0) {

				// Per the InputFilter contract, an empty result rejects the whole insertion, while
				// null (below) accepts the source unchanged.
				return "";
			} else if (keep >= end - start) {

				return null;
			} else {

				return source.subSequence(start, start + keep);
			}
		}

	}
}
