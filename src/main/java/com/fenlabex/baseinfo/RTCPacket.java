/*
 * Package-private holder of counters, room, session, type, name strings and JSON args.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONObject;

public class RTCPacket {
	
	int count;
	String room;
	String session;
	String type;
	String name;
	int pId;
	FastJSONObject args;
}
