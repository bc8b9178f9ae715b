/*
 * Callback that receives the string of the item the user selected.
 */
package com.fenlabex.ui;

public interface IAlphabetScrollBarListenter {
	public void selected(String item);
}
