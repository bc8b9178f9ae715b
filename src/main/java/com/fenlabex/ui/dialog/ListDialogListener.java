/*
 * Callback for a list choice, receiving the item text and its position.
 */
package com.fenlabex.ui.dialog;

public interface ListDialogListener {
    public void onListItemSelected(String item, int position);
}
