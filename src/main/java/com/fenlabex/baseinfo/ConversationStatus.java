/*
 * Public-field holder for one conversation's read and sent progress markers.
 */
package com.fenlabex.baseinfo;

public class ConversationStatus {
	// 会话特征，记录本会话最大已经读消息
	public long max_been_read_id;
	// 会话特征，记录本会话最大已经发送成功的消息
	public long max_sent_ok_id;
}
