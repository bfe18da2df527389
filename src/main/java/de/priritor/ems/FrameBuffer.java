/*
 * Declares the operations of a frame queue addressed by sequence number; it holds no code, so each
 * implementation sets the ordering, duplicate and ack rules.
 */
package de.priritor.ems;

public interface FrameBuffer {

	void       resize(int reservebytes);
	void       stop();
	boolean    stopped();
	int        size();
	boolean    enqueue(Frame frame, boolean nack_dups);
	Frame      dequeue();
	Frame      fetch(int seqno);
	Frame      dequeue_first();
	void       pushback(Frame frame);
	boolean    ack(int seqno, boolean allow_samenr);
	boolean    ack(int seqno);

	boolean    enqueue(Frame f);
	int        firstSeq();
	int        getDequeued();
	int        getAcked();
	boolean    wouldDequeue();
	void       resetDequeue();
}
