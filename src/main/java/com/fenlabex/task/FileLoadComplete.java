package com.fenlabex.task;

/**
 * 文件加载完成回调
 *
 */
interface FileLoadComplete {
	
	/**
	 * 文件加载完成
	 */
	public void onLoadComplete(final String file, final String url);
}
