/*
 * Adds nothing to ListDialogFragmentEx; subclasses still supply the row views.
 */
package com.fenlabex.ui.dialog;

public abstract class IconTextListDialogFragment<Type> extends ListDialogFragmentEx<Type> {
}
