/*
 * In-call dial pad. It hides the keyboard's call key, sends each pressed key to PhoneManager as a
 * digit, and appends that key to the number shown on screen.
 */
package com.fenlabex.callout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlabex.view.R;
import com.fenlabex.view.fragment.BaseFragment;

public class CallOutKeyBoardFragment extends BaseFragment implements
        CallOutKeyBoardView.KeyBoardInputListener {
    TextView mTextView;
    /**
     * Holds every key entered so far. It lives in the fragment, so onCreateView can show it again
     * when the view is recreated.
     */
    String mText = "";

    @Override
    public int getContentViewLayout() {
        return R.layout.call_out_calling_keyboard_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View retView = super.onCreateView(inflater, container,
                savedInstanceState);
        CallOutKeyBoardView view = (CallOutKeyBoardView) retView.findViewById(R.id.keyboard);
        // INVISIBLE keeps the key's space in the layout, but the key takes no clicks, so
        // onKeyBoardCall is not reached from it.
        view.findViewById(R.id.call).setVisibility(View.INVISIBLE);
        mTextView = (TextView) retView.findViewById(R.id.input_number);
        mTextView.setText(mText);
        view.setInputListener(this);
        return retView;
    }

    @Override
    public void onKeyBoardInput(String input) {
        PhoneManager.getSingleton().sendDigit(input);
        mText += input;
        mTextView.setText(mText);
    }

    @Override
    public void onKeyBoardCall() {

    }
}
