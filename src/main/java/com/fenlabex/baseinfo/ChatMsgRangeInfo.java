package com.fenlabex.baseinfo;

/**
 * The range of server message ids a chat session holds; a session keeps one for its toString.
 */
public class ChatMsgRangeInfo {
}
