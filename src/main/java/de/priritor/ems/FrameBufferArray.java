/*
 * Keeps a fixed-capacity window of frames indexed by sequence number, so that frames stay stored
 * until they are acknowledged and can be sent again. Slot fb[i] holds the frame whose sequence
 * number is seqoffs + i, and size is one past the highest filled slot. enqueue stores a frame,
 * numbering it when it has no number, and blocks while the window is full. dequeue walks forward
 * from dqseq without removing anything. ack drops the acknowledged prefix, shifts the array and
 * wakes blocked writers. All window state changes under fblock, waiting uses the separate
 * semaphore monitor, and fblock is only ever taken before semaphore.
 */
package de.priritor.ems;

public class FrameBufferArray implements FrameBuffer {
    /**
     * Number of slots in use, counted up to and including the highest filled one. Lower slots may
     * be null when frames arrive out of order with explicit numbers.
     */
    volatile int      size;
    volatile boolean  stop;
    /**
     * Only stop() leaves this true. ack() raises and lowers it inside one semaphore block, so
     * waiters never see it set from there. Once it is true, enqueue no longer sleeps.
     */
    volatile boolean  wakeup;

    final Object      fblock = new Object();   // lock for frame-buffer
    final Frame       fb[];
    final Object      semaphore;
    /**
     * Sequence number held by fb[0]. It starts at 1, becomes the last acked number + 1 after each
     * ack, and is 0 after stop.
     */
    volatile int      seqoffs;
    /**
     * Next sequence number that dequeue() hands out; ack() never leaves it below seqoffs.
     */
    volatile int      dqseq;
    /**
     * Highest sequence number stored so far; automatic numbering continues from it.
     */
    volatile int      seqassigned;
    volatile int      seqacked;

    /**
     * Total time in ms that a blocking enqueue keeps retrying on a full window before it gives up;
     * SLEEP is the length of each single wait.
     */
    static final int  MAX_WAIT      = 120000;
    static final int  SLEEP         = 1000 * 10;

    /**
     * maxsize fixes the window capacity for the object's lifetime. Numbering starts at 1 with
     * nothing assigned, so the first automatic number is 1.
     */
    public FrameBufferArray(final int maxsize) {
        this.fb = new Frame[maxsize];
        this.semaphore = new Object();
        this.seqoffs = 1;
        this.dqseq = 1;
        this.seqassigned = 0;
    }

    public FrameBufferArray() {
        this(80);
    }

    @Override
    public int firstSeq() {
        synchronized (this.fblock) {
            if (this.fb[0] != null)
                return this.seqoffs;
            return 0;
        }
    }

    @Override
	public void stop() {
        synchronized (this.fblock) {
            if (this.stop)
                return;
            this.stop = true;
            for (int i = 0; i < this.size; i++)
                if (this.fb[i] != null)
                    this.fb[i] = null;
            this.size = 0;
            this.seqoffs = 0;
        }
        synchronized (this.semaphore) { // wake up all waiting threads
            this.wakeup = true;
            this.semaphore.notifyAll();
        }
    }

    @Override
	public boolean stopped() {
        return this.stop;
    }

    @Override
	public int size() {
        return this.size;
    }

    @Override
	public int getDequeued() {
        // Last sequence number handed out by dequeue; for example, dqseq 5 gives 4.
        return this.dqseq - 1;
    }

    @Override
	public int getAcked() {
        return this.seqacked;
    }

    @Override
	public boolean enqueue(final Frame f) {
        return this.enqueue(f, false);
    }

    @Override
	public boolean enqueue(final Frame f, final boolean nonblocking) {
        if (this.stop)
            return false;
        int seqno = f.getSeqNo();
        final long starttime = System.currentTimeMillis();

        if (seqno == 0) // assign the next sequence number here
            for (;;) {
                if (this.stop)
                    return false;
                synchronized (this.fblock) {
                    // Example: after ack(5), seqoffs is 6; with seqassigned 3 this gives max(3, 5)
                    // + 1 = 6 and index 0. With nothing acked, seqoffs 1 and seqassigned 0 give
                    // number 1.
                    seqno = Math.max(this.seqassigned, this.seqoffs - 1); // last assigned or acked
                    seqno++; // next
                    final int index = seqno - this.seqoffs;
                    // Numbering continues after the last acked number when an ack has moved
                    // seqoffs past seqassigned+1, so the index is never negative here.
                    if (index < 0) // already acknowledged
                        return true;
                    // An index of fb.length or more means the window is full. Otherwise the frame
                    // is stored and numbered, and size is set to cover it.
                    if (index < this.fb.length) {
                        this.fb[index] = f;
                        this.seqassigned = seqno;
                        f.setSeqNo(seqno);
                        this.size = index + 1;
                        return true;
                    }
                }
                // full
                if (nonblocking)
                    return false;
                final long waitingtime = System.currentTimeMillis() - starttime;
                if (waitingtime > FrameBufferArray.MAX_WAIT)
                    return false;
                // Waits at most SLEEP, then loops to check stop, space and the total time again;
                // ack() and stop() notify this monitor.
                synchronized (this.semaphore) {
                    if (!this.wakeup)
                        try {
                            this.semaphore.wait(FrameBufferArray.SLEEP);
                        } catch (final InterruptedException ex) {
                            // Restores the interrupt flag for the caller before giving up.
                            Thread.currentThread().interrupt();
                            return false;
                        }
                }
            }

        else // SEQNO != 0
            for (;;) {
                if (this.stop)
                    return false;
                synchronized (this.fblock) {
                    // An explicit number puts the frame in its own slot, and a frame already there
                    // (for example a resend) is replaced. size and seqassigned only ever grow
                    // here.
                    final int i = seqno - this.seqoffs;
                    if (i < 0) // already acknowledged
                        return true;
                    if (i < this.fb.length) {
                        if (this.fb[i] != null)
                            this.fb[i] = null;
                        this.fb[i] = f;
                        if (i > this.size - 1)
                            this.size = i + 1;
                        if (this.seqassigned < seqno)
                            this.seqassigned = seqno;
                        return true;
                    }
                }
                // full
                if (nonblocking)
                    return false;
                if (System.currentTimeMillis() - starttime > FrameBufferArray.MAX_WAIT)
                    return false;
                synchronized (this.semaphore) {
                    if (!this.wakeup)
                        try {
                            this.semaphore.wait(FrameBufferArray.SLEEP);
                        } catch (final InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            return false;
                        }
                }
            }
    }

    @Override
	public boolean ack(final int seqno) {
        return this.ack(seqno, false);
    }

    @Override
	public boolean ack(final int seqno, final boolean modeack) {
        synchronized (this.fblock) {
            if (this.stop)
                return false;
            final int max = seqno - this.seqoffs; // 0-based !
            if (max < 0)
                return false;
            final int last = this.size - 1; // 0-based !
            // Caps the shift at the filled slots. Acking past the end therefore empties the
            // window, while seqoffs still jumps to seqno + 1.
            final int max2 = max > last ? last : max;

            // shift array
            try {
                System.arraycopy(this.fb, max2 + 1, this.fb, 0, this.size - (max2 + 1));
            } catch (final ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
                System.out.println("max+1=" + (max2 + 1) + " size-(max+1)=" + (this.size - (max2 + 1)) + " length=" + this.fb.length);
            }
            for (int i = this.size - (max2 + 1); i < this.size; i++)
                this.fb[i] = null; // gc
            this.size -= max2 + 1;
            this.seqacked = seqno;
            this.seqoffs = seqno + 1;
            // Keeps the dequeue cursor from pointing at frames that were just removed.
            if (this.dqseq < this.seqoffs)
                this.dqseq = this.seqoffs;
            // Wakes writers blocked on a full window. wakeup is cleared again before leaving, so
            // later waits still sleep.
            synchronized (this.semaphore) {
                this.wakeup = true;
                this.semaphore.notifyAll();
                this.wakeup = false;
            }
            return true;
        }
    }

    @Override
	public Frame dequeue() {
        synchronized (this.fblock) {
            if (this.stop)
                return null;
            if (this.size == 0)
                return null;
            final int index = this.dqseq - this.seqoffs;
            if (index < 0) {
                System.out.println("THIS SHOULD NOT HAPPEN " + "  seqoffs=" + this.seqoffs + " dqseq=" + this.dqseq + " seqacked=" + this.seqacked);
                return null;
            }
            if (index >= this.size)
                return null;
            final Frame f = this.fb[index];
            if (f == null)
                return null;
            this.dqseq++; // set to the next frame for dequeue
            return f;
        }
    }

    @Override
	public boolean wouldDequeue() {
        synchronized (this.fblock) {
            if (this.stop)
                return false;
            if (this.size == 0)
                return false;
            final int index = this.dqseq - this.seqoffs;
            if (index < 0) {
                return false;
            }
            if (index >= this.size)
                return false;
            return this.fb[index] != null;
        }
    }

    @Override
	public void resetDequeue() {
        synchronized (this.fblock) {
            this.dqseq = this.seqoffs;
        }
    }

    @Override
	public Frame dequeue_first() {
        synchronized (this.fblock) {
            if (this.stop)
                return null;
            if (this.size == 0)
                return null;
            final int index = this.dqseq - this.seqoffs;
            if (index < 0) {
                System.out.println("THIS SHOULD NOT HAPPEN " + "  seqoffs=" + this.seqoffs + " dqseq=" + this.dqseq + " seqacked=" + this.seqacked);
                return null;
            }
            if (index > 0)
                return null;
            final Frame f = this.fb[0];
            if (f == null)
                return null;
            this.dqseq++; // set to the next frame for dequeue
            // remove the first frame
            this.ack(this.seqoffs); // don't care if success
            return f;
        }
    }

    @Override
	public void pushback(final Frame f) {
        synchronized (this.fblock) {
            final int seqno = f.getSeqNo();
            if (seqno - this.seqoffs < 0) // already acknowledged
                return;
            if (seqno < this.dqseq)
                this.dqseq = seqno;
        }
    }

    @Override
	public Frame fetch(final int seqno) {
        synchronized (this.fblock) {
            if (this.stop)
                return null;
            if (this.size == 0)
                return null;
            final int index = seqno - this.seqoffs;
            if (index < 0)
                return null;
            if (index >= this.size)
                return null;
            return this.fb[index];
        }
    }

    @Override
	public void resize(final int maxsize) {
    }
}
