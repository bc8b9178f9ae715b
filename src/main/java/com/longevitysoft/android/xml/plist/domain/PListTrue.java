/*
 * Represents the plist true element: getValue always returns a new Boolean true, and both setValue
 * overloads ignore their argument.
 */
package com.longevitysoft.android.xml.plist.domain;

public class PListTrue extends PListObject implements IPListSimpleObject<Boolean>
{
	private static final long serialVersionUID = -3560354198720649001L;

	public PListTrue()
	{
		super();
		setType(PListObjectType.TRUE);
	}

	@Override
	public Boolean getValue()
	{
		return new Boolean(true);
	}

	@Override
	public void setValue(Boolean val)
	{
	}

	@Override
	public void setValue(String val)
	{
	}
}
