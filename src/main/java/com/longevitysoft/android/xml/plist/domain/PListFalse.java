/*
 * Represents the plist false element: getValue always returns a new Boolean false, and both
 * setValue overloads ignore their argument.
 */
package com.longevitysoft.android.xml.plist.domain;

public class PListFalse extends PListObject implements IPListSimpleObject<Boolean>
{
	private static final long serialVersionUID = -8533886020773567552L;

	public PListFalse()
	{
		super();
		setType(PListObjectType.FALSE);
	}

	@Override
	public Boolean getValue()
	{
		return new Boolean(false);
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
