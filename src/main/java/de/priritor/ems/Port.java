/*
 * Abstract port type that passes its constructor arguments unchanged to AbstractPort.
 */
package de.priritor.ems;

import java.io.IOException;

public abstract class Port extends AbstractPort
{
	public Port(Connection conn, int seqno, String url, int streamport)
			throws IOException
	{
		super(conn, seqno, url, streamport);
	}
}
