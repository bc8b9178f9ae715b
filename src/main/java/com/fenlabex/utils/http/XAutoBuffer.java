/*
 * Growable byte buffer whose valid data is the first length bytes of m_innerbuf; the parser
 * appends input and truncates with SetLength to drop chunk framing.
 */
package com.fenlabex.utils.http;

public class XAutoBuffer {
	private byte[] m_innerbuf;
	private int length;
	private int each_inc_size =1024;
	
	public XAutoBuffer(int initSize){
		m_innerbuf = new byte[initSize];
		length = 0;
	}
	
	public void Append(byte[] buf, int offset, int len){
		if((length+len) > m_innerbuf.length){
			// Grows to the next multiple of each_inc_size above the need: length 4000 plus 200
			// gives (4200/1024+1)*1024 = 5120.
			int incsize = ((length+len)/each_inc_size+1)*each_inc_size;
			byte[] tmp = new byte[incsize];
			System.arraycopy(m_innerbuf, 0, tmp, 0, length);
			m_innerbuf = tmp;
		}
		
		System.arraycopy( buf,offset,  m_innerbuf,length,  len);
		length += len;
	}
	
	public void SetLength(int val){
		length = val;
	}
	
	public int GetLength(){
		return length ;
	}
	
	/**
	 * Returns the live array, which Append replaces on growth, so fetch it again after appending.
	 */
	public byte[] GetBuffer(){
		return m_innerbuf;
	}
	
	public void Clear(){
		length = 0;
	}
}
