package com.longevitysoft.android.xml.plist.domain;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;

public class PListDate extends PListObject implements IPListSimpleObject<Date>
{
	private static final String TAG = "Date";
	private static final long serialVersionUID = 3846688440069431376L;

	protected Date date;

	/**
	 * The pattern has no zone, so times are read in UTC when the text ends with "Z", else in the default time zone.
	 */
	private SimpleDateFormat iso8601Format;

	public PListDate()
	{
		super();
		setType(PListObjectType.DATE);
		iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); // a
																		// slightly
																		// malformed
																		// ISO
																		// 8601
	}

	@Override
	public Date getValue()
	{
		return date;
	}

	@Override
	public void setValue(Date val)
	{
		date = val;
	}

	@Override
	public void setValue(String val)
	{
		// Null or empty input clears the date. Text whose part before the first '-' is an integer,
		// such as "2011-05-03T10:00:00Z", goes to the ISO pattern. parse reads from the start; a
		// trailing "Z" makes the time be read in UTC. A parse failure is only logged and keeps the previous
		// date.
		if (null != val && val.length() >= 1)
		{
			Scanner scanner = new Scanner(val);
			scanner.useDelimiter("-"); // hack to see if our apple plist date
										// string uses the plist xml spec
										// date/time timestamp (i.e. in the exact
										// style of ISO 8601, prefixed by a
										// four-digit year.)
			if (scanner.hasNextInt())
			{
				try
				{
					iso8601Format.setTimeZone(val.trim().endsWith("Z") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
					date = iso8601Format.parse(val);
				}
				catch (ParseException e)
				{
					Log.e(TAG, "#setValue - error parsing val=" + val, e);
				}
			}
			else
			{
				/**
				 * deprecated Date.parse, used as a fallback for date strings
				 * that are not in the ISO 8601 style
				 */
				date = new Date(Date.parse(val.trim()));
			}
		}
		else
		{
			date = null;
		}
	}
}
