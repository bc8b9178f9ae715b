/*
 * Holds the parsing state that HttpProtocolClient.parseHttp reads and advances across calls, plus
 * the parsed header; reset returns it to NEW_PACKET (0) with a fresh HttpHeader.
 */
package com.fenlabex.utils.http;

import org.apache.http.message.BasicNameValuePair;

public class HttpContext {
	
	public HttpHeader m_header;
	public int	m_state;
	public int m_bHeaderReceived;
	public int m_cur_chunk_len;
	public int m_cur_chunk_read;
	public int m_chunk_hdr_offset;
	public long header_origin;
	
	public HttpContext(){
		reset();
	}
	
	public void reset(){
		m_header = new HttpHeader();
		m_state = 0;
		m_bHeaderReceived = 0;
		m_cur_chunk_len = 0;
		m_cur_chunk_read = 0;
		m_chunk_hdr_offset = 0;
		header_origin = 0;
	}
	
	/**
	 * Returns the value of the first header whose name equals val exactly (case-sensitive), or
	 * null when none matches.
	 */
	public String getHeaderValueByName(String val){
		String s = null;
		
		for(BasicNameValuePair p : m_header.headers){
			if(p.getName().equals(val)){
				s = p.getValue();
				break;
			}
		}
		
		return s;
	}
}
