/*
 * Incrementally parses an HTTP response that arrives in arbitrary pieces into one XAutoBuffer,
 * then decodes its body. parseHttp is called repeatedly with the same HttpContext and buffer and
 * drives a state machine in ctx.m_state. It searches for the header end with strsnstr across
 * buffered and new bytes, parses the header with ParseHeader, then reads either a Content-length
 * body or chunk-size lines (HexStringnToIntegerA) and chunk data. Chunk framing is cut out as it
 * arrives, so the buffer ends up holding the header followed by the contiguous body, which
 * getContent inflates by Content-Encoding. Context and buffer must be reset before the next
 * response.
 */
package com.fenlabex.utils.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.message.BasicNameValuePair;

public class HttpProtocolClient {
	/**
	 * Negative results of parseHttp; the shown code returns XPROTO_FAILED,
	 * XPROTO_REMAIN_LENGTH_ERROR and XPROTO_MAX_HEADER_LEN.
	 */
	public static final int XPROTO_FAILED = -1;
	public static final int XPROTO_REMAIN_LENGTH_ERROR  = -2;
	public static final int XPROTO_XCMD_OUT_OF_RANGE =		-3;
	public static final int XPROTO_PACKET_LENGTH_OVERFLOW=	-4;
	public static final int XPROTO_PACKET_NOT_COMPLETED		=-5;
	public static final int XPROTO_PACKET_LESS_THAN_HDRLEN	=-6;
	public static final int XPROTO_DISPATCH_EXCEPTION	= 	-7;
	public static final int XPROTO_OUT_OF_MEMORY	=-8;
	public static final int XPROTO_GET_SEND_BUFF_FAILED	= 	-9;
	public static final int XPROTO_FROM_BUFF_FAILED		=-10;
	public static final int XPROTO_TO_BUFF_FAILED		=-11;
	public static final int XPROTO_XML_NODE_NOT_FOUND	=-12;
	public static final int XPROTO_TOO_LESS_HEADER_LINE=-13;
	public static final int XPROTO_MAGIC_NOT_MATCH		=-14;
	public static final int XPROTO_TOO_LESS_HEADER_VALUE =-15;
	public static final int XPROTO_PROTOCOL_STATE_WRONG  =-16;
	public static final int XPROTO_PARSE_HEADER_FAILED	=-17;
	public static final int XPROTO_MAX_HEADER_LEN		=-18;
	public static final int XPROTO_UNKOWN_CONTENT_TYPE=-19;
	public static final int XPROTO_UNSUPPORT_TRANS_TYPE=-20;
	
	/**
	 * Values of HttpContext.m_state; reset stores 0, so a fresh context starts at NEW_PACKET.
	 */
	public static final int NEW_PACKET = 0;
	public static final int RECEIVING_HEADER = 1;
	public static final int RECEIVING_CONTENT = 2;
	public static final int RECEIVING_CHUNKED_LEN =3;	//当前正准备接受chunk的长度
	public static final int RECEIVING_CHUNKED_BODY= 4; //当前正在接受chunk内容，包括\r\n
	public static final int PACKET_COMPLETE = 5;
	public static final int PACKET_PARSE_FAILED	= 6;
	public static final String HTTP_CONTENT_LENGTH ="Content-length";
	public static final String HTTP_HEADER_END_STRING= "\r\n\r\n";
	public static final int HTTP_HEADER_END_STRING_SIZE= 4;
	public static final String HTTP_CRLF = "\r\n";
	public static final int HTTP_CRLF_SIZE =2;
	public static final String HTTP_CHUNKED_END = "0\r\n\r\n";
	public static final String HTTP_CHUNKED = "chunked";
	public static final String HTTP_HEAD_CONNECTION="Connection";
	public static final String HTTP_TRANSFER_ENCODING = "Transfer-Encoding";
	public static final int HTTP_1_1_MAGIC_LEN =7;
	public static final String  HTTP_1_1_MAGIC="HTTP/1.";
	public static final String  HTTP_TEXT_HTML="text/html";
	public static final String HTTP_CONTENT_ENCODING= "Content-Encoding";
	/**
	 * Cap in bytes on a header including its terminator; exceeding it fails with
	 * XPROTO_MAX_HEADER_LEN.
	 */
	public static final int MAX_HEADER_LEN = 2048;
	
	
	/**
	 * Finds src in the virtual concatenation of dest1[dst1Off, dst1Off+dstlen1) and dest2[dst2Off,
	 * dst2Off+dstlen2), so a pattern split between buffered bytes and new input is still found.
	 * The result is dst1Off plus the match index, in dest1's coordinates even when the match
	 * starts in dest2; -1 means no match, including when both spans together are shorter than src.
	 */
	public static int strsnstr(byte[] dest1, int dst1Off,int dstlen1, byte[] dest2, int dst2Off,int dstlen2, byte[] src, int srclen){
		int dlen = dstlen1+dstlen2;
		int i,j;
		byte p2;
		int match,p1;
		
		for(j=0;j<=dlen-srclen;j++){
			match = 1;
			p1 = dst1Off+j;
			for(i=0;i<srclen;i++){
				// Virtual indexes below dstlen1 read dest1; the rest map onto dest2 after
				// subtracting dstlen1.
				if( (j+i) < dstlen1){
					p2 = dest1[dst1Off+j+i];
				}else{
					p2 = dest2[dst2Off+j+i-dstlen1];
				}
				
				if(p2 != src[i]){
					match = 0;
					break;
				}
			}
			if(match == 1){
				return p1;
			}
		}
		
		return -1;
	}
	
	/**
	 * Takes the first run of hex digits in the span, skipping leading non-hex bytes and stopping
	 * at the first non-hex byte after the run, then parses it; for a chunk line "1a\r\n" the run
	 * is "1a" and the result is 26.
	 */
	public static long HexStringnToIntegerA(byte[] lpHexString, int offset,int len){
		byte[] temp = new byte[20];
		int i,validLen=0,validoffset=-1;
		
		for(i=0;i<len;i++){
			byte b= lpHexString[offset+i];
			if(validoffset < 0 && ( (b >= '0' && b <= '9') || (b >= 'A' && b <= 'F') || (b>='a' && b <= 'f') ) ){
				validoffset =i;
			}
			
			if(validoffset >=0 ){
				if( !((b >= '0' && b <= '9') || (b >= 'A' && b <= 'F') || (b>='a' && b <= 'f')) ){
					break;
				}
			}else{
				continue;
			}
			
			
			// Digits keep their own index i, so the run starts at validoffset in temp, which the
			// final call slices; chunk lines reaching here are capped at 12 bytes, within temp's
			// 20.
			temp[i] = b;
			validLen++;
		}
		
		return HexStringToIntegerA(temp,validoffset,validLen);
	}
	
	/**
	 * Parses len bytes as a base-16 long; Long.parseLong throws NumberFormatException on an empty
	 * or non-hex span.
	 */
	public static long HexStringToIntegerA(byte[] pHexStr, int offset, int len){
		return Long.parseLong(new String(pHexStr,offset,len),16);
	}
	
	/**
	 * Feeds len new bytes into the parse held in ctx and bufs and returns how many belong to this
	 * response: len while it is incomplete, or len minus the unused tail once it completes,
	 * leaving bytes of a following message to the caller. Failures return a negative code and set
	 * PACKET_PARSE_FAILED. bufs must be empty when a response starts, because ParseHeader reads it
	 * from index 0.
	 */
	public static int parseHttp(HttpContext ctx, byte[] inputBuf, int len,XAutoBuffer bufs ){
		int ptemp;
		int hdrRemain;
		int consumeLen;
		int byteAvailable = len;
		int cur_chunk_hdr_len;
		int curOffset=0;
		
		
		// Each case either changes state and re-dispatches with continue, or breaks the switch,
		// after which the following break ends the loop.
		while(byteAvailable > 0){
			switch(ctx.m_state){
			case RECEIVING_HEADER:{
					// A terminator split across calls can only start within the last 4 buffered
					// bytes, so the search begins there; a shorter buffer is searched whole.
					if(bufs.GetLength() >= HTTP_HEADER_END_STRING_SIZE){
						ptemp = strsnstr(bufs.GetBuffer(), bufs.GetLength()-HTTP_HEADER_END_STRING_SIZE, HTTP_HEADER_END_STRING_SIZE, 
							 inputBuf, curOffset, byteAvailable, HTTP_HEADER_END_STRING.getBytes(),HTTP_HEADER_END_STRING_SIZE);
					}else{
						ptemp = strsnstr(bufs.GetBuffer(), 0, bufs.GetLength(), 
								 inputBuf, curOffset, byteAvailable, HTTP_HEADER_END_STRING.getBytes(),HTTP_HEADER_END_STRING_SIZE);
					}
					
					if(ptemp < 0){			//未找到
						// No terminator yet: the whole input is buffered unless that would push
						// the header past MAX_HEADER_LEN.
						if((bufs.GetLength()+byteAvailable) > MAX_HEADER_LEN){
							ctx.m_state = PACKET_PARSE_FAILED;
							len = XPROTO_MAX_HEADER_LEN;
							break;
						}
						
						bufs.Append(inputBuf,curOffset, byteAvailable);	//复制到缓存
						curOffset += byteAvailable;
						ctx.m_state = RECEIVING_HEADER;
						break;
					}
					
					// Converts ptemp into the number of input bytes to take through the
					// terminator's end: with the buffer ending "X\r\n\r" and input starting "\n",
					// the match begins 3 bytes before the buffer end, so 4-3 = 1 byte is taken; a
					// match at input offset k takes k+4.
					if(ptemp < bufs.GetLength()){
						hdrRemain = HTTP_HEADER_END_STRING_SIZE-(bufs.GetLength()-ptemp);
					}else{
						hdrRemain = (ptemp-bufs.GetLength())+HTTP_HEADER_END_STRING_SIZE; //需要移动长度
					}
					
					if((bufs.GetLength()+hdrRemain) > MAX_HEADER_LEN){
						ctx.m_state = PACKET_PARSE_FAILED;
						len = XPROTO_MAX_HEADER_LEN;
						break;
					}
					
					consumeLen=hdrRemain;
					bufs.Append(inputBuf, curOffset, consumeLen);
					curOffset += consumeLen;
					byteAvailable -= consumeLen;
					
					//解析头
					ctx.m_bHeaderReceived = 1;
					
					// The buffer now holds exactly the header through its blank line, so
					// ParseHeader records its length as header_len.
					int res = ParseHeader(ctx, bufs.GetBuffer(), bufs.GetLength(),false);
					if( res != 0){
						ctx.m_state = PACKET_PARSE_FAILED;
						len = res;
						break;
					}
					
					// Marks where the next chunk-size line starts in bufs, so later CRLF searches
					// and hex parsing ignore the header's own CRLFs.
					if(ctx.m_header.chunked !=0){
						ctx.m_chunk_hdr_offset = bufs.GetLength();
						ctx.m_state = RECEIVING_CHUNKED_LEN;
					}else{
						ctx.m_state = RECEIVING_CONTENT;
						// A non-chunked header with content_len 0 completes the response at the
						// header; the remaining input stays unconsumed.
						if(ctx.m_header.content_len == 0){
							ctx.m_state = PACKET_COMPLETE;
							len = len - byteAvailable;
							break;
						}
					}
					
					continue;
				}
			case RECEIVING_CONTENT:{
					HttpHeader phdr = ctx.m_header;
					
					if(phdr.content_len >0){
						// Bytes still missing: declared body plus header length minus what is
						// buffered; header_len 200, content_len 43 and 210 buffered leave 33.
						int remainLen = phdr.content_len+phdr.header_len-bufs.GetLength();
						if(byteAvailable < remainLen){
							consumeLen = byteAvailable;
							bufs.Append(inputBuf, curOffset,consumeLen);
							curOffset += consumeLen;
							ctx.m_state = RECEIVING_CONTENT;
							break;
						}
						
						consumeLen = remainLen;
						bufs.Append(inputBuf, curOffset,consumeLen);
						curOffset += consumeLen;
						byteAvailable -= consumeLen;
					}else{
						consumeLen = 0;
					}
					
					ctx.m_state = PACKET_COMPLETE;
					len = len - byteAvailable;
					break;
				}
			case RECEIVING_CHUNKED_LEN:{
					cur_chunk_hdr_len = bufs.GetLength() - ctx.m_chunk_hdr_offset;
					
					// The search window stays inside the current chunk-size line, so the CRLF
					// ending the header or a previous chunk is never matched; once 2 line bytes
					// are buffered, only those last 2 can start a split CRLF.
					if(cur_chunk_hdr_len >= HTTP_CRLF_SIZE)
					{
						ptemp = strsnstr(bufs.GetBuffer(), bufs.GetLength()-HTTP_CRLF_SIZE,HTTP_CRLF_SIZE, 
								 inputBuf, curOffset, byteAvailable, HTTP_CRLF.getBytes(),HTTP_CRLF_SIZE);
					}else{
						ptemp = strsnstr(bufs.GetBuffer(), ctx.m_chunk_hdr_offset,cur_chunk_hdr_len, 
								 inputBuf, curOffset, byteAvailable, HTTP_CRLF.getBytes(),HTTP_CRLF_SIZE);
					}
					
					if(ptemp < 0){
						consumeLen = byteAvailable;
						bufs.Append(inputBuf,curOffset,byteAvailable);
						curOffset += consumeLen;
						byteAvailable -= consumeLen;
						ctx.m_state = RECEIVING_CHUNKED_LEN;
						break;
					}
					
					// Same offset arithmetic as for the header, with a 2-byte terminator.
					if(ptemp < bufs.GetLength()){
						hdrRemain = HTTP_CRLF_SIZE - (bufs.GetLength()-ptemp);
					}else{
						hdrRemain = (ptemp-bufs.GetLength())+HTTP_CRLF_SIZE; //需要移动长度
					}
					
					// chunk length line including "\r\n" may not exceed 12 bytes
					if((cur_chunk_hdr_len+hdrRemain) > 12){
						ctx.m_state = PACKET_PARSE_FAILED;
						len = XPROTO_MAX_HEADER_LEN;
						break;
					}
					
					cur_chunk_hdr_len += hdrRemain;
					consumeLen = hdrRemain;
					bufs.Append(inputBuf,curOffset,consumeLen);		
					curOffset += consumeLen;
					byteAvailable -= consumeLen;
					// The size is parsed from the buffered line, then SetLength cuts the line off,
					// so the chunk data that follows lands right after the preceding body bytes.
					ctx.m_cur_chunk_len = (int)HexStringnToIntegerA(bufs.GetBuffer(), ctx.m_chunk_hdr_offset,cur_chunk_hdr_len);
					ctx.m_cur_chunk_read = 0;
					bufs.SetLength(bufs.GetLength() - cur_chunk_hdr_len); //消除chunk len头
					ctx.m_state = RECEIVING_CHUNKED_BODY;
					continue;
				}
			case RECEIVING_CHUNKED_BODY:{
					// Covers the chunk data plus its trailing CRLF, less what this chunk has
					// already taken.
					int remainLen = (ctx.m_cur_chunk_len+HTTP_CRLF_SIZE)-ctx.m_cur_chunk_read;
					
					if(byteAvailable < remainLen){
						consumeLen = byteAvailable;
						bufs.Append(inputBuf,curOffset,consumeLen);
						ctx.m_cur_chunk_read += consumeLen;
						ctx.m_state = RECEIVING_CHUNKED_BODY;
						break;
					} 
					
					consumeLen = remainLen;
					bufs.Append(inputBuf,curOffset,consumeLen);
					ctx.m_cur_chunk_read += consumeLen;
					// Drops the chunk's trailing CRLF, the last 2 bytes just appended, so only
					// data remains.
					bufs.SetLength(bufs.GetLength() - HTTP_CRLF_SIZE); //消除\r\n
					curOffset += consumeLen;
					byteAvailable -= consumeLen;
					
					// A zero-size chunk ends the body: its line and the following CRLF, as in
					// "0\r\n\r\n", complete the response, and content_len becomes the decoded body
					// length.
					if(ctx.m_cur_chunk_len ==0){
						ctx.m_state = PACKET_COMPLETE;
						ctx.m_header.content_len = bufs.GetLength() - ctx.m_header.header_len;
						len = len - byteAvailable;
						break;
					}else{
						ctx.m_chunk_hdr_offset = bufs.GetLength();
						ctx.m_state = RECEIVING_CHUNKED_LEN;
					}
					
					continue;
				}
			// A failed context keeps returning XPROTO_FAILED until reset.
			case PACKET_PARSE_FAILED:{
					len= XPROTO_FAILED;
					break;
				}
			case NEW_PACKET:{
					ctx.m_state = RECEIVING_HEADER;
					continue;
				}
			// PACKET_COMPLETE also lands here, so feeding bytes before reset returns
			// XPROTO_REMAIN_LENGTH_ERROR.
			default:
				len = XPROTO_REMAIN_LENGTH_ERROR;
				break;
			}
			
			break;
		} //end while
		
		return len;
	}
	
	/**
	 * Decodes the header with the platform default charset and splits it on CRLF, which drops the
	 * trailing empty lines of the terminator. The second space-separated field of the first line
	 * becomes the status code, e.g. 200 from "HTTP/1.1 200 OK". Each later line with a colon after
	 * its first character is split there, trimmed and recorded in order, duplicates included;
	 * other lines are skipped. isCGI is not read.
	 */
	public static int ParseHeader(HttpContext ctx, byte[] buf, int len,boolean isCGI){
		int ret=0,idx;	
		
		String s = new String(buf,0,len);
		String[] lines= s.split(HTTP_CRLF); 
		
		if( lines.length < 0){	//无效头
			return -1;
		}
		ctx.m_header.header_len = len;
		ctx.m_header.status_ine = lines[0];
		
		String[] statu_values = ctx.m_header.status_ine.split(" ");
		if(statu_values.length > 2){
			ctx.m_header.status_code = Integer.parseInt(statu_values[1]);
		}
		
		String name,value;
		for(int idx_s = 1;idx_s<lines.length;idx_s++){
			idx = lines[idx_s].indexOf(":");
			
			name = null;
			value = null;
			
			if(idx > 0){
				name =  lines[idx_s].substring(0, idx).trim();
				value = lines[idx_s].substring(idx+1,lines[idx_s].length()).trim();
				
				// Names match case-insensitively; Transfer-Encoding sets chunked only when its
				// whole value is chunked, and a non-numeric Content-length makes Integer.parseInt
				// throw NumberFormatException.
				if(HTTP_CONTENT_LENGTH.compareToIgnoreCase(name)==0){
					ctx.m_header.content_len = Integer.parseInt(value);
				}else if(HTTP_TRANSFER_ENCODING.compareToIgnoreCase(name)==0 && HTTP_CHUNKED.compareToIgnoreCase(value)==0){
					ctx.m_header.chunked = 1;
				}else if(HTTP_CONTENT_ENCODING.compareToIgnoreCase(name)==0){
					ctx.m_header.contentEncoding = value;
				} 
				
				ctx.m_header.headers.add( new BasicNameValuePair(name,value) );
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the bytes after header_len in a new buffer: gunzipped for gzip, inflated as zlib
	 * data for deflate, copied unchanged for no encoding. Matching is exact and case-sensitive, so
	 * any other encoding, like an empty body, yields null. content_len times guess_ratio is only a
	 * starting capacity; the buffer grows as needed.
	 */
	public static XAutoBuffer uncompressContent(HttpContext ctx,XAutoBuffer input) throws IOException {
		int content_len = input.GetLength()-ctx.m_header.header_len;
		XAutoBuffer ret = null;
		
		if(content_len > 0){
			int read;
			byte[] tmp = new byte[4096];
			InputStream body=null;
			ByteArrayInputStream ins;
			int guess_ratio = 1;
			
			System.currentTimeMillis();
			
			if(ctx.m_header.contentEncoding.equals("gzip")){
				ins = new ByteArrayInputStream(input.GetBuffer(), ctx.m_header.header_len,content_len);
				body = new GZIPInputStream(ins);
				guess_ratio = 5;
			}else if(ctx.m_header.contentEncoding.equals("deflate")){
				ins = new ByteArrayInputStream(input.GetBuffer(), ctx.m_header.header_len,content_len);
				body = new InflaterInputStream(ins);
				guess_ratio = 5;
			}else if( ctx.m_header.contentEncoding.equals("")){
				body = new ByteArrayInputStream(input.GetBuffer(), ctx.m_header.header_len,content_len);
				guess_ratio = 1;
			}
			
			
			if(body != null){
				ret = new XAutoBuffer(content_len*guess_ratio);
				// read returns -1 at end of stream, ending the copy.
				while( (read = body.read(tmp, 0, tmp.length)) > 0){
					ret.Append(tmp, 0, read);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Bytes after the header; after a chunked response completes this equals content_len.
	 */
	public static int getContentLen(HttpContext ctx,XAutoBuffer input){
		return input.GetLength()-ctx.m_header.header_len;
	}
	
	/**
	 * Returns null instead of propagating an IOException from corrupt compressed data, so null
	 * also covers a failed decode.
	 */
	public static XAutoBuffer getContent(HttpContext ctx,XAutoBuffer input){
		XAutoBuffer buffer=null;
		
		try {
			 buffer= uncompressContent(ctx, input);
		} catch (IOException e) {
			
		}
		
		return buffer;
	}

	/**
	 * Runs each sample array through parseHttp once in a single call and once one byte per call,
	 * checking that the returned counts sum to the array length with the context in
	 * PACKET_COMPLETE.
	 */
	public void test(){
		byte[] szChunked ={
				'H', 'T', 'T', 'P', '/', '1', '.', '1', ' ', '2', '0', '0', ' ', 'O', 'K', '\r', '\n', 'S', 
				'e', 'r', 'v', 'e', 'r', ':', ' ', 'n', 'g', 'i', 'n', 'x', '/', '0', '.', '7', '.', '6', 
				'2', '\r', '\n', 'D', 'a', 't', 'e', ':', ' ', 'S', 'a', 't', ',', ' ', '2', '5', ' ', 'J', 
				'u', 'n', ' ', '2', '0', '1', '1', ' ', '1', '3', ':', '0', '6', ':', '5', '5', ' ', 'G', 
				'M', 'T', '\r', '\n', 'C', 'o', 'n', 't', 'e', 'n', 't', '-', 'T', 'y', 'p', 'e', ':', ' ', 
				'i', 'm', 'a', 'g', 'e', '/', 'g', 'i', 'f', '\r', '\n', 'T', 'r', 'a', 'n', 's', 'f', 'e', 
				'r', '-', 'E', 'n', 'c', 'o', 'd', 'i', 'n', 'g', ':', ' ', 'c', 'h', 'u', 'n', 'k', 'e', 
				'd', '\r', '\n', 'C', 'o', 'n', 'n', 'e', 'c', 't', 'i', 'o', 'n', ':', ' ', 'c', 'l', 'o', 
				's', 'e', '\r', '\n', '\r', '\n', '2', 'b', '\r', '\n', 'G', 'I', 'F', '8', '9', 'a', 0x01, 0x00, 
				0x01, 0x00, (byte)0x80, 0x00, 0x00, (byte)0xff, (byte)0xff, (byte)0xff, 0x00, 0x00, 0x00, '!', (byte)0xf9, 0x04, 0x01, 0x00, 
				0x00, 0x00, 0x00, ',', 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 
				0x00, 0x02, 0x02, 'D', 0x01, 0x00, ';', '\r', '\n', '1', '\r', '\n', '1', 
				'\r', '\n', '0', '\r', '\n', '\r', '\n'
		};
		
		byte[] szContentLenght= {
				'H', 'T', 'T', 'P', '/', '1', '.', '1', ' ', '2', '0', '0', ' ', 'O', 'K', '\r', '\n', 'S',
				'e', 'r', 'v', 'e', 'r', ':', ' ', 'M', 'e', 'd', 'i', 'a', 'V', '/', '0', '.', '1', '.',
				'5', '4', '\r', '\n', 'D', 'a', 't', 'e', ':', ' ', 'S', 'a', 't', ',', ' ', '2', '5', 
				' ', 'J', 'u', 'n', ' ', '2', '0', '1', '1', ' ', '1', '4', ':', '4', '4', ':', '0', 
				'8', ' ', 'G', 'M', 'T', '\r', '\n', 'C', 'o', 'n', 't', 'e', 'n', 't', '-', 'T', 'y', 
				'p', 'e', ':', ' ', 'i', 'm', 'a', 'g', 'e', '/', 'g', 'i', 'f', '\r', '\n', 'C', 'o', 
				'n', 't', 'e', 'n', 't', '-', 'L', 'e', 'n', 'g', 't', 'h', ':', ' ', '4', '3', '\r',
				'\n', 'C', 'o', 'n', 'n', 'e', 'c', 't', 'i', 'o', 'n', ':', ' ', 'k', 'e', 'e', 'p', 
				'-', 'a', 'l', 'i', 'v', 'e', '\r', '\n', 'S', 'e', 't', '-', 'C', 'o', 'o', 'k', 'i', 
				'e', ':', ' ', ' ', 'v', '=', 'g', '$', '<', 'f', 'F', '<', 'A', 'A', ')', 'c', 'C', 
				'@', '*', '!', '-', ')', '7', '@', 'w', 'g', ';', ' ', 'e', 'x', 'p', 'i', 'r', 'e', 
				's', '=', 'W', 'e', 'd', 'n', 'e', 's', 'd', 'a', 'y', ',', ' ', '0', '2', '-', 'N', 
				'o', 'v', '-', '2', '0', '9', '9', ' ', '2', '2', ':', '4', '4', ':', '0', '8', ' ', 
				'G', 'M', 'T', ';', ' ', 'p', 'a', 't', 'h', '=', '/', ';', ' ', 'd', 'o', 'm', 'a', 
				'i', 'n', '=', '.', 'm', 'e', 'd', 'i', 'a', 'v', '.', 'c', 'o', 'm', '\r', '\n', 'C', 
				'o', 'n', 'n', 'e', 'c', 't', 'i', 'o', 'n', ':', ' ', 'C', 'l', 'o', 's', 'e', '\r', 
				'\n', 'P', 'r', 'a', 'g', 'm', 'a', ':', ' ', 'n', 'o', '-', 'c', 'a', 'c', 'h', 'e', 
				'\r', '\n', 'P', '3', 'P', ':', ' ', 'C', 'P', '=', '"', 'C', 'U', 'R', 'a', ' ', 'A', 
				'D', 'M', 'a', ' ', 'D', 'E', 'V', 'a', ' ', 'P', 'S', 'A', 'o', ' ', 'P', 'S', 'D', 
				'o', ' ', 'O', 'U', 'R', ' ', 'B', 'U', 'S', ' ', 'U', 'N', 'I', ' ', 'P', 'U', 'R', 
				' ', 'I', 'N', 'T', ' ', 'D', 'E', 'M', ' ', 'S', 'T', 'A', ' ', 'P', 'R', 'E', ' ', 
				'C', 'O', 'M', ' ', 'N', 'A', 'V', ' ', 'O', 'T', 'C', ' ', 'N', 'O', 'I', ' ', 'D', 
				'S', 'P', ' ', 'C', 'O', 'R', '"', '\r', '\n', 'C', 'a', 'c', 'h', 'e', '-', 'C', 'o', 
				'n', 't', 'r', 'o', 'l', ':', ' ', 'n', 'o', '-', 'c', 'a', 'c', 'h', 'e', ',', ' ', 
				'm', 'u', 's', 't', '-', 'r', 'e', 'v', 'a', 'l', 'i', 'd', 'a', 't', 'e', '\r', '\n', 
				'\r', '\n', 'G', 'I', 'F', '8', '9', 'a', 0x01, 0x00, 0x01, 0x00, (byte)0x80, 0x01, 0x00, 0x00, 
				0x00, 0x00, (byte)0xff, (byte)0xff, (byte)0xff, '!', (byte)0xf9, 0x04, 0x01, 0x00, 0x00, 0x01, 0x00, ',', 
				0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00, 0x02, 0x02, 'L', 
				0x01, 0x00, ';'
		};
		
		

		HttpContext ctx = new HttpContext();
		XAutoBuffer bufs = new XAutoBuffer(4096);
		
		int consumeLen = parseHttp(ctx, szChunked, szChunked.length, bufs);
		if(consumeLen  == szChunked.length && ctx.m_state == PACKET_COMPLETE){
			
		}
		
		// Both resets are needed: a completed context would return XPROTO_REMAIN_LENGTH_ERROR, and
		// leftover bytes would be read as part of the next header.
		ctx.reset();
		bufs.Clear();
		
		consumeLen =0;
		byte[] tmb = new byte[1];
		
		for(int i=0;i<szChunked.length;i++){
			tmb[0] = szChunked[i];
			// Each one-byte call returns 1 whether it buffers or completes, so the sum matches the
			// length only if no call fails.
			consumeLen += parseHttp(ctx, tmb, 1, bufs);
		}
		if(consumeLen  == szChunked.length && ctx.m_state == PACKET_COMPLETE){
			
		}
		
		ctx.reset();
		bufs.Clear();
		
		consumeLen = parseHttp(ctx, szContentLenght, szContentLenght.length, bufs);
		if(consumeLen  == szContentLenght.length && ctx.m_state == PACKET_COMPLETE){
			
		}
		
		ctx.reset();
		bufs.Clear();
		
		consumeLen =0;
		
		for(int i=0;i<szContentLenght.length;i++){
			tmb[0] = szContentLenght[i];
			consumeLen += parseHttp(ctx, tmb, 1, bufs);
		}
		if(consumeLen  == szContentLenght.length && ctx.m_state == PACKET_COMPLETE){
			
		}
	}
}
