/*
 * Pairs a TimeOuter with its scheduled nanoTime; orders by time, then by instance number, so
 * different TimeOuters due at the same time compare unequal.
 */
package de.priritor;

class TimeOuterContainer implements Comparable<TimeOuterContainer>
{
	final TimeOuter t;
	final long when;

	TimeOuterContainer(TimeOuter t, long when)
	{
		this.t = t;
		this.when = when;
	}

	@Override
	public int compareTo(TimeOuterContainer arg)
	{
		if (when < arg.when)
			return -1;
		else
		if (when > arg.when)
			return 1;
		else
			return t.compareTo(arg.t);
	}

	public boolean equals(TimeOuterContainer arg)
	{
		return compareTo(arg) == 0;
	}
}
