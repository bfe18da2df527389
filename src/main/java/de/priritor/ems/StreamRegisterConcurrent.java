/*
 * Keeps streams in a skip-list map keyed by stream id. A separate count is maintained under the
 * object lock.
 */
package de.priritor.ems;

import java.util.Collection;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Concurrent implementation of a stream register. The ordering sorts the streams in ascending order by stream id.
 * 
 */
public class StreamRegisterConcurrent implements StreamRegister {

	protected int size;
	protected final ConcurrentSkipListMap<Integer, Stream> streams;

	public StreamRegisterConcurrent() {
		streams = new ConcurrentSkipListMap<Integer, Stream>();
	}

	@Override
	public synchronized int add(Stream stream) {
		streams.put(stream.getStreamId(), stream);
		size++;
		return size;
	}

	@Override
	public synchronized int remove(Stream stream) {
		return remove(stream.getStreamId());
	}

	@Override
	public synchronized int remove(int id) {
		// The count drops only when a stream was actually mapped to the id, so removing an unknown
		// id returns the size unchanged.
		if (streams.remove(id) != null) {
			size--;
		}

		return size;
	}

	@Override
	public synchronized Stream get(int id) {
		return streams.get(id);
	}

	@Override
	public synchronized int size() {
		return size;
	}

	@Override
	public synchronized Stream[] getAll() {
		Collection<Stream> vals = streams.values();
		// The snapshot array is in ascending stream-id order because the skip-list map keeps its
		// keys sorted.
		return vals.toArray(new Stream[vals.size()]);
	}

	/**
	 * This method is not synchronized. It walks the concurrent map's weakly consistent view, so
	 * streams added or removed during the loop may or may not be visited.
	 */
	@Override
	public void doPeriodic(long time) {
		for (Stream stream : streams.values()) {
			stream.periodic(time);
		}
	}

	@Override
	public synchronized void removeAll() {
		if (size > 0) {
			streams.clear();
			size = 0;
		}
	}

}
