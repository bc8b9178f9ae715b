/*
 * Record of one parsed response header, filled by ParseHeader: raw name/value pairs in arrival
 * order plus derived fields; header_len counts bytes through the blank line.
 */
package com.fenlabex.utils.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class HttpHeader {
	public List<BasicNameValuePair> 	headers;
	public int					status_code;
	public int					chunked;
	public String				status_ine;
	/**
	 * Declared Content-length, rewritten to the decoded body length once a chunked body completes.
	 */
	public int					content_len;
	public int					header_len;
	public String				contentEncoding;
	
	public HttpHeader(){
		reset();
	}
	
	public void reset(){
		headers = new ArrayList<BasicNameValuePair>();
		status_code = 0;
		chunked = 0;
		status_ine = "";
		content_len = 0;
		header_len = 0;
		contentEncoding = "";
	}
}
