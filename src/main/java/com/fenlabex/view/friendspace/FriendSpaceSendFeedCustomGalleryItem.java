/*
 * Holds one gallery entry: its SD card path and selection flag.
 */
package com.fenlabex.view.friendspace;

public class FriendSpaceSendFeedCustomGalleryItem {
	//sdCardPath是选择的路径
	public String sdcardPath;
	//是否被选中
	public boolean isSeleted = false;
}
