/*
 * Keeps a plist string in a Stringer: setValue appends the text to the builder returned by
 * newBuilder, and getValue reads the text of getBuilder.
 */
package com.longevitysoft.android.xml.plist.domain;

import com.longevitysoft.android.util.Stringer;

public class PListString extends PListObject implements IPListSimpleObject<String>
{
	private static final long serialVersionUID = -8134261357175236382L;

	protected Stringer str;

	public PListString()
	{
		super();
		setType(PListObjectType.STRING);
		str = new Stringer();
	}

	@Override
	public String getValue()
	{
		return str.getBuilder().toString();
	}

	@Override
	public void setValue(String val)
	{
		str.newBuilder().append(val);
	}
}
