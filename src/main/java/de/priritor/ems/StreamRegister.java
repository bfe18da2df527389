/*
 * Container of streams keyed by stream id, with listing, removal and periodic dispatch to every
 * stream.
 */
package de.priritor.ems;

public interface StreamRegister
{
	public int add(Stream stream);

	public int remove(Stream stream);

	public int remove(int id);

	public Stream get(int id);

	public int size();

	public Stream[] getAll();

	public void doPeriodic(long time);

	public void removeAll();
}
