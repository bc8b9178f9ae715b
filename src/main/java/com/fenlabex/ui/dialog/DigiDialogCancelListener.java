/*
 * Callback that receives the id of a dialog that was cancelled.
 */
package com.fenlabex.ui.dialog;

public interface DigiDialogCancelListener {
    public void onCancelled(int id);
}
