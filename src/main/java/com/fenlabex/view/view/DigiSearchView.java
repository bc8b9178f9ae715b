package com.fenlabex.view.view;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

/**
 * The search box that the menus show as their search item's action view; it hands the typed text
 * to the screen's own listener.
 */
public class DigiSearchView extends SearchView {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String s);

        boolean onQueryTextChange(String s);
    }

    public DigiSearchView(Context context) {
        super(context);
    }

    public DigiSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQueryTextListener(final OnQueryTextListener listener) {
        super.setOnQueryTextListener(listener == null ? null : new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return listener.onQueryTextSubmit(s);
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return listener.onQueryTextChange(s);
            }
        });
    }
}
