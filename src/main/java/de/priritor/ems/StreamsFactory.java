/*
 * Holds a process-wide StreamsFactory that creates and opens streams for a connection. Class
 * initialization installs a lazy delegating factory. On its first use, that factory loads the
 * server-side or client-side implementation by class name, choosing by whether the connection is
 * server side, and installs it as the default, so later getDefault calls return the concrete
 * factory. When loading fails or the platform is Android, createStream throws IOException while
 * openStream does nothing.
 */
package de.priritor.ems;

import de.priritor.Log;
import de.priritor.utils.OsArchHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;

public abstract class StreamsFactory {

	private static class EphemeralHeuristicStreamFactory extends StreamsFactory {

		private static final String CLIENT_SIDE_STREAM_FACTORY = "de.priritor.emsc.ClientStreamsFactory";
		private static final String SERVER_SIDE_STREAM_FACTORY = "de.priritor.emsd.ServerStreamsFactory";

		public EphemeralHeuristicStreamFactory() {
		}

		@Override
		public Streams createStream(final Socket streamSocket, final String protocol, final int port_id, final Connection c, final int queue_size, final int cancel, final String VPNfilter) throws IOException {
			// On Android, or if loading fails, the delegate is null and this call throws
			// IOException.
			final StreamsFactory streamsFactory = inferConcreteStreamFactory(c);
			if (streamsFactory == null) {
				throw new IOException("No concrete Stream factory available");
			}
			return streamsFactory.createStream(streamSocket, protocol, port_id, c, queue_size, cancel, VPNfilter);
		}

		@Override
		public void openStream(final Connection c, final Frame f) {
			final StreamsFactory streamsFactory = inferConcreteStreamFactory(c);
			if (streamsFactory != null) {
				streamsFactory.openStream(c, f);
			}
		}

		/**
		 * Returns null on Android or on any failure, after logging the stack trace, with an extra
		 * hint when the class is missing; each call creates a fresh delegate instance.
		 */
		private StreamsFactory inferConcreteStreamFactory(final Connection c) throws RuntimeException {
			StreamsFactory delegate = null;
			if (OsArchHelper.android) {
				return null;
			}
			try {
				// picks the server or client implementation depending on the connection side
				// and installs it as the default factory
				final boolean iamserver = c.isServerSide();
				delegate = (StreamsFactory) Class.forName(iamserver ? SERVER_SIDE_STREAM_FACTORY : CLIENT_SIDE_STREAM_FACTORY).newInstance();
				// Replacing the default means callers that fetch getDefault again skip this
				// lookup; a caller still holding this lazy factory keeps reflecting on every call.
				setDefault(delegate);
			} catch (final Exception e) {
				final StringWriter stringWriter = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(stringWriter);
				if (e instanceof ClassNotFoundException) {
					printWriter.println("Could not find any concrete Stream factory. Please make sure " + SERVER_SIDE_STREAM_FACTORY + " or " + CLIENT_SIDE_STREAM_FACTORY
							+ " is shipped");
				}
				e.printStackTrace(printWriter);
				Log.getLog().log(Log.LEVEL_ERROR, stringWriter.toString());
			}
			return delegate;
		}
	}

	/**
	 * Volatile so a factory installed by one thread is seen by other threads calling getDefault.
	 */
	private static volatile StreamsFactory defaultFactory;
	static {
		setDefault(new EphemeralHeuristicStreamFactory());
	}

	protected static void setDefault(final StreamsFactory factory) {
		StreamsFactory.defaultFactory = factory;
	}

	public static StreamsFactory getDefault() {
		return StreamsFactory.defaultFactory;
	}

	public abstract Streams createStream(Socket streamSocket, String protocol, int port_id, Connection c, int queue_size, int cancel, String VPNfilter) throws IOException;

	public abstract void openStream(final Connection c, final Frame f);
}
