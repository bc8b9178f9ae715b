package com.fenlabex.ui.dialog;

/**
 * Callbacks for a dialog's two buttons, each given the dialog's id.
 */
public interface DigiDialogListener {
    /**
     * @param id identification number of this dialog.
     */
    public void onPositiveButtonClicked(int id);

    /**
     * @param id identification number of this dialog.
     */
    public void onNegativeButtonClicked(int id);
}
