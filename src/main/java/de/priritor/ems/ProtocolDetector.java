package de.priritor.ems;

public interface ProtocolDetector
{
	public static final int PROTO_UNCLEAR = 0;

	public static final int PROTO_UNKNOWN = 1;

	public static final int PROTO_LIKELY = 2;

	public static final int PROTO_DETECTED = 3;

	public static final int PROTO_BLOCKED = 4;

	public static final int PROTO_INC_MINBUFSIZE = 1 << 0;

	/**
	 * Feed data received from the internet destination.
	 * 
	 * @param buf
	 *            The buffer.
	 * @param buflen
	 *            Number of valid buffer bytes.
	 * @return true as long as the minimum detection buffer size is being
	 *         violated. After this, the state returned by {@link #state()} will
	 *         be one of: {@link #PROTO_UNKNOWN}, {@link #PROTO_DETECTED},
	 *         {@link #PROTO_LIKELY} or {@link #PROTO_BLOCKED}.
	 **/
	public boolean feed_rx(byte[] buf, int buflen);

	/**
	 * Feed data received from the customer (or transmitted to the internet)
	 * destination.
	 * 
	 * @param buf
	 *            The buffer.
	 * @param buflen
	 *            Number of valid buffer bytes.
	 * @return true as long as the minimum detection buffer size is being
	 *         violated. After this, the state returned by {@link #state()} will
	 *         be one of: {@link #PROTO_UNKNOWN}, {@link #PROTO_DETECTED},
	 *         {@link #PROTO_LIKELY} or {@link #PROTO_BLOCKED}.
	 **/
	public boolean feed_tx(byte[] buf, int buflen);

	/** @return The protocol detector state. */
	public int state();

	/** @return The protocol detector flags. */
	public int flags();

	/** @return The major protocol identifier. */
	public String proto_major();

	/** @return The minor protocol identifier. */
	public String proto_minor();

	/** @return The complete protocol class. */
	public String proto_class();

	/**
	 * Certain protocols (like HTTP) can direct the communication partners to
	 * other destinations. For this purpose, the certain protocol may report
	 * such "hints" in order to analyze the inline destination.
	 * 
	 * @return The inline destination for this stream, or null if this is not
	 *         supported by the protocol.
	 **/
	public String getInlineDestination();
}
