/*
 * Holds a plist integer as an Integer.
 */
package com.longevitysoft.android.xml.plist.domain;

public class PListInteger extends PListObject implements IPListSimpleObject<Integer>
{
	private static final long serialVersionUID = -5952071046933925529L;
	
	protected Integer intgr;
	
	public PListInteger() {
		super();
		setType(PListObjectType.INTEGER);
	}

	@Override
	public Integer getValue() {
		return intgr;
	}

	@Override
	public void setValue(Integer val) {
		intgr = val;
	}

	@Override
	public void setValue(String val) {
		// Trims, then parses decimal text, so " 42 " stores 42; null throws NullPointerException
		// and non-numeric text throws NumberFormatException.
		intgr = new Integer(Integer.parseInt(val.trim()));
	}
}
