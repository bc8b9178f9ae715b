package com.fenlabex.multiplemedia.view.animation;

/**
 * Lifecycle states of one animation; each constant's own comment gives its meaning.
 */
public enum AnimationState {
	//还未开始
	IDEL,
	//开始
	STARTED,
	//结束
	FINISHED,
	//暂停
	PAUSEED,
	//停止
	STOPPED,
}
