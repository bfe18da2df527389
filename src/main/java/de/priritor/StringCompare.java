/*
 * Scores how far apart two strings are, ignoring case: 0 when equal or both null, 1e99 when
 * exactly one is null, otherwise a weighted sum of character differences; distance averages that
 * score over every pair in a list.
 */
package de.priritor;

import java.util.List;

public class StringCompare
{
	/**
	 * Used by distance, which then sets the string for each outer element.
	 */
	private StringCompare()
	{
	}

	public StringCompare(String arg)
	{
		string = arg;
	}

	public void setString(String arg)
	{
		string = arg;
	}

	private static final double
		DIM = 0.3,
		ENTIRELY_DIFFERENT = 1e99,
		EXACTLY_THE_SAME = 0;

	String string;

	public double distanceTo(String otherString)
	{
		if (string == null && otherString != null)
			return ENTIRELY_DIFFERENT;
		else
		if (string != null && otherString == null)
			return ENTIRELY_DIFFERENT;
		else
		if (string == null && otherString == null)
			return EXACTLY_THE_SAME;
		else
		if (string.equalsIgnoreCase(otherString))
			return EXACTLY_THE_SAME;
		else
			return Math.min(ENTIRELY_DIFFERENT, cmp1(otherString));
	}

	/**
	 * Starts from the length difference, then walks the shared positions from last to first,
	 * multiplying by DIM and adding each character gap, so early positions weigh most; e.g. "ab"
	 * vs "ac": 0, then 1, then 0.3.
	 */
	private double cmp1(String otherString)
	{
		String me = string.toLowerCase();
		String other = otherString.toLowerCase();
		int max = me.length();

		if (other.length() < max)
			max = other.length();

		int diff = other.length() - me.length();
		double rv = diff >= 0 ? diff : -diff;

		for (int i=max-1; i>=0; --i)
		{
			diff = me.charAt(i) - other.charAt(i);
			if (diff < 0)
				diff = -diff;

			rv = rv * DIM + diff;
		}

		return rv;
	}

	public static double distance(List<String> strings) throws ClassCastException
	{
		StringCompare sc = new StringCompare();
		double rv = 0;
		int count = 0;

		synchronized (strings)
		{
			int size = strings.size();

			for (int i=0; i<size - 1; ++i)
			{
				sc.setString(strings.get(i));

				for (int j=i+1; j<size; ++j)
				{
					rv += sc.distanceTo(strings.get(j));
					++count;
				}
			}
		}

		// With fewer than two strings count is 0, and 0.0/0 gives NaN.
		return rv / count;
	}
}
