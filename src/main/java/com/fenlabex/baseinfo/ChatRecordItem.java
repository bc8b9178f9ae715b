package com.fenlabex.baseinfo;

/**
 * The "recording…" row a chat shows while a voice message is being recorded. It lives only in
 * memory (MsgType.Recroding) and is removed when the recording ends.
 */
public class ChatRecordItem extends ChatItem {
}
