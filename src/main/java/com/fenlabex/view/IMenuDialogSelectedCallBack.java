/*
 * Callback receiving the index of the menu entry a dialog selected.
 */
package com.fenlabex.view;

public interface IMenuDialogSelectedCallBack {
    public void onMenuSelected(int index);
}
