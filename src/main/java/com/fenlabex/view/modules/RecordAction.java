/*
 * Callbacks for discarding a recording or continuing to receive touch events.
 */
package com.fenlabex.view.modules;

public interface RecordAction {
	/**
	 * 删除语音
	 */
	public void deleteVoice();
	/**
	 * 调用touch监听之后，继续接收触摸事件
	 */
	public void holdOn();
}
