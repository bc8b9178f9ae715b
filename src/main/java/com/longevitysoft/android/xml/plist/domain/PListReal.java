/*
 * Holds a plist real as a Float.
 */
package com.longevitysoft.android.xml.plist.domain;

public class PListReal extends PListObject implements IPListSimpleObject<Float>
{
	private static final long serialVersionUID = -4204214862534504729L;

	protected Float real;

	public PListReal()
	{
		super();
		setType(PListObjectType.REAL);
	}

	@Override
	public Float getValue()
	{
		return real;
	}

	@Override
	public void setValue(Float val)
	{
		real = val;
	}

	@Override
	public void setValue(String val)
	{
		// Trims, then parses, so " 2.5 " stores 2.5; null throws NullPointerException and
		// malformed text throws NumberFormatException.
		real = new Float(Float.parseFloat(val.trim()));
	}
}
