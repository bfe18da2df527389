/*
 * Orders outgoing frames in one list and limits how many data frames may wait in it. enqueue
 * routes each frame by type. Acks, retransmits and keepalives replace older copies, and control
 * frames jump to the front. Other non-data types are appended without a limit. Only stream,
 * urgent, UDP and OpenVPN data is checked against maximum_size, and a blocking writer may wait on
 * handle for it. dequeue takes frames from the head, drops expired ones, starts the backlog of
 * Runq runnables and wakes writers. The list is guarded by synchronizing on v, waiting uses
 * handle, and v is never held while handle is taken.
 */
package de.priritor.ems;

import de.priritor.Runq;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOuterFirer;

import java.util.ArrayList;
import java.util.Iterator;

public class FrameQueue implements Runq_Runnable {
    static final int           maxsize                        = 100;
    /**
     * Minimum time in ms between two expiry scans by expireQueue().
     */
    static final int           MIN_EXPIRY_PERIOD              = 5000;

    /**
     * Frame list with its head at index 0; it is also the lock for every change to the list.
     */
    final ArrayList<Frame>     v;
    /**
     * Monitor on which writers wait for space. It is notified by dequeue, stop, expiry, and by
     * setSize when the limit grows.
     */
    final Object               handle;
    boolean                    fairqueue                      = false;
    volatile boolean           stop_queue                     = false;
    /**
     * Longest single wait in ms of a blocking enqueue; after it, the frame is added anyway.
     */
    static final long          MAX_WAIT                       = 20 * 1000;
    static final int           MAX_ENQUEUE_WAITING            = 200;

    /**
     * Backlog of runnables that are run once the queue has room.
     */
    final Runq                 runq;

    /**
     * Time of the last expiry scan; it is read without the lock for a cheap early exit.
     */
    volatile long              lastExpiry;
    String                     runq_name;
    volatile int               runq_state;

    public boolean             DEBUG;
    final static boolean       HOG                            = false;

    /**
     * Hint passed to backlog runnables when they are run because room became free.
     */
    static final int           HINT_BACKLOG_QUEUE_AVAILABLE   = -2090575955;

    /**
     * Limit checked only for data frames. Control, ack, retransmit, keepalive, other non-data and
     * pushed-back frames are added beyond it.
     */
    volatile int               maximum_size;

    /**
     * Instantiates a new frame queue.
     * 
     * @param maximum_size the max size
     */
    public FrameQueue(final int maximum_size) {
        this.runq_name = "FrameQueue";
        this.handle = new Object();
        // Initial capacity only; the list grows past it when frames bypass the limit.
        this.v = new ArrayList<Frame>(maximum_size + 10);
        this.runq = new Runq();
        this.maximum_size = maximum_size;
    }

    /**
     * Instantiates a new frame queue with default size
     */
    public FrameQueue() {
        this(maxsize);
    }

    /**
     * Stops the queue and drops all data
     */
    public void stop() {
        // Nulls and then clears all entries under v, empties the backlog, and wakes blocked
        // writers, which then see stop_queue and return false. Later calls return at once.
        synchronized (this.v) {
            if (this.stop_queue)
                return;
            else
                this.stop_queue = true;
            for (int i = this.v.size() - 1; i >= 0; --i) {
                try {
                    final Frame f = this.v.get(i);
                    if (f == null)
                        continue;
                    this.v.set(i, null);
                } catch (final ArrayIndexOutOfBoundsException ex) {
                }
            }
            this.v.clear();
        }
        this.runq.clear();
        synchronized (this.handle) {
            this.handle.notifyAll();
        }
    }

    /**
     * Returns the headroom left
     * 
     * @return the headroom
     */
    public int headroom() {
        synchronized (this.v) {
            if (this.stop_queue)
                return 0;
            // Clamped to 0 because frames that bypass the limit can push the size past
            // maximum_size.
            final int room = this.maximum_size - this.v.size();
            return room >= 0 ? room : 0;
        }
    }

    /**
     * Returns the current queue level in Milli (0..1000)
     * 
     * @return the queue level in Milli (0..1000)
     */
    public int getQueueLevel() {
        int size;
        synchronized (this.v) {
            if (this.stop_queue)
                return 0;
            size = this.v.size();
        }
        // Example: 50 frames with maximum_size 100 give 500. Since some frames bypass the limit,
        // 120 frames give 1200.
        return (size * 1000) / this.maximum_size;
    }

    /**
     * Enables or disable the fair queueing
     * 
     * @param fairqueueing
     */
    public void fairqueue(final boolean fairqueueing) {
        this.fairqueue = fairqueueing;
    }

    public int size() {
        synchronized (this.v) {
            if (this.stop_queue)
                return 0;
            return this.v.size();
        }
    }

    public void setSize(int newmax) {
        // Growth applies at once. A smaller limit applies fully only when the queue is within 2 of
        // the old limit; otherwise the limit drops by one per call. Example: with limit 100 and 10
        // frames, setSize(50) sets 99. Writers are woken only when the limit grew.
        synchronized (this.v) {
            final int oldmax = this.maximum_size;
            if (newmax >= this.maximum_size || this.v.size() >= this.maximum_size - 2)
                this.maximum_size = newmax;
            else
                this.maximum_size = this.maximum_size - 1; // gradually
            if (oldmax >= this.maximum_size)
                return; // done
        }
        synchronized (this.handle) {
            this.handle.notifyAll(); // wake up all waiting writers
        }
    }

    public int getSize() {
        return this.maximum_size;
    }

    /**
     * True when the head frame carries fewer than 64 data bytes; false when the queue is empty or
     * stopped.
     */
    public boolean nextFrameIsNotBig() {
        synchronized (this.v) {
            if (this.stop_queue || this.v.isEmpty())
                return false;
            final Frame f = this.v.get(0);
            if (f == null)
                return false;
            final int len = f.getDataLength();
            return len < 64 ? true : false;
        }
    }

    /**
     * Checks only the head frame.
     */
    public boolean containsMinDelayData() {
        synchronized (this.v) {
            if (this.stop_queue || this.v.isEmpty())
                return false;
            final Frame f = this.v.get(0);
            if (f == null)
                return false;
            final int t = f.getType();
            return (t == Frame.FRAME_KEEPALIVE || t == Frame.FRAME_USERPASS || t == Frame.FRAME_PING || t == Frame.FRAME_PONG) ? true : false;
        }
    }

    /**
     * True when the head frame is not stream or urgent data, or when its hog index is below 100.
     * pushback() sets the index to 0, so a pushed-back frame counts as urgent.
     */
    public boolean urgentData() {
        synchronized (this.v) {
            if (this.stop_queue || this.v.size() <= 0)
                return false;
            final Frame f = this.v.get(0);
            if (f == null)
                return false;
            final int t = f.getType();
            if (t != Frame.FRAME_STREAM_DATA && t != Frame.FRAME_URGENT_DATA)
                return true;
            if (f.getHogIndex() < 100)
                return true;
        }
        return false;
    }

    /**
     * Defaults are no waker thread, priority 0 and blocking.
     */
    public boolean enqueue(final Frame frame) {
        return this.enqueue(frame, null);
    }

    public boolean enqueue(final Frame frame, final Thread waker) {
        return this.enqueue(frame, waker, 0);
    }

    public boolean enqueue(final Frame frame, final int priority) {
        return this.enqueue(frame, null, priority);
    }

    public boolean enqueue(final Frame frame, final Thread waker, final int priority) {
        return this.enqueue(frame, waker, priority, false);
    }

    /**
     * Returns false when stopped, when interrupted while waiting, or when the queue is full and
     * nonblocking is set.
     */
    public boolean enqueue(final Frame frame, final Thread waker, final int priority, final boolean nonblocking) {
        if (this.stop_queue)
            return false;
        Object sync;
        final int type = frame.getType();
        if (type == Frame.FRAME_STREAM_ACK)
            // ack
            return this.enqueue_ack(frame);
        if (type == Frame.FRAME_STREAM_RETRANSMIT) // retransmit does not go into the backlog
            return this.enqueue_retransmit(frame);
        if (type == Frame.FRAME_KEEPALIVE) {
            // keepalive
            return this.enqueue_keepalive(frame);
        }
        // Control frames go to the front without any size limit.
        if (type == Frame.FRAME_BIND_LISTENING || type == Frame.FRAME_PING || type == Frame.FRAME_PONG || type == Frame.FRAME_USERPASS || type == Frame.FRAME_CHALLENGE
                || type == Frame.FRAME_SPEEDTEST_CTRL) {
            synchronized (this.v) {
                if (this.stop_queue)
                    return false;
                this.v.add(0, frame);
                return true;
            }
        }
        // Any type other than the four data types is appended without a size limit.
        if (type != Frame.FRAME_STREAM_DATA && type != Frame.FRAME_URGENT_DATA
                && type != Frame.FRAME_UDP && type != Frame.FRAME_OPENVPN) // unprioritized frame
            synchronized (this.v) {
                if (this.stop_queue)
                    return false;
                this.v.add(frame);
                return true;
            }

        // A full queue first tries to expire old frames; expireQueue runs its scan at most once
        // per MIN_EXPIRY_PERIOD.
        if (this.size() >= this.maximum_size)
            this.expireQueue();

        if (nonblocking && this.size() >= this.maximum_size)
            // queue full
            return false;

        // --- wait for space, if needed
        boolean interrupted = false;
        // At most one wait of up to MAX_WAIT happens, and because HOG is false the waker thread is
        // interrupted first. The size is checked again under handle, so room freed before this
        // lock was taken skips the wait.
        if (this.maximum_size > 0 && this.size() >= this.maximum_size && !this.stop_queue) {
            if (!HOG) {
                if (waker != null)
                    waker.interrupt();
            }
            sync = this.handle;
            synchronized (sync) {
                if (this.size() >= this.maximum_size && !this.stop_queue)
                    try {
                        this.handle.wait(FrameQueue.MAX_WAIT);
                    } catch (final InterruptedException ex) {
                        interrupted = true;
                    }
            }
        }
        // Once the wait ends, by notify or by timeout, the frame is added even if the queue is
        // still full.
        if (interrupted)
            return false;
        synchronized (this.v) {
            if (this.stop_queue)
                return false;
            int i;
            // Fair queueing puts the frame after the last earlier-numbered frame of its own
            // stream, then past frames whose hog index is not above its priority. Example:
            // [A(s1,1,p0), B(s2,1,p0), C(s2,2,p5)] plus a new s1/2/p0 frame gives i=0; B has index
            // 0 and C has 5, so the frame lands before C. A negative priority leaves pos at 0, the
            // front.
            if (this.fairqueue) {
                // find the latest element of this stream and insert after it

                int pos = 0; // in between
                final int streamid = frame.getStreamId();
                final int seqno = frame.getSeqNo();
                if (priority >= 0) {
                    frame.setHogIndex(priority);
                    final int end = this.v.size();
                    // find the last element of this streamid
                    for (i = end - 1; i >= 0; i--) {
                        final Frame f = this.v.get(i);
                        if (f == null)
                            continue;
                        // i ends at -1 when the stream has no earlier frame, so the forward search
                        // starts at the head.
                        if (f.getStreamId() == streamid && f.getSeqNo() < seqno)
                            break;
                    }
                    // find the first element with a higher priority index
                    for (pos = i + 1; pos < this.v.size(); pos++) {
                        final Frame f = this.v.get(pos);
                        if (f == null)
                            continue;
                        if (f.getHogIndex() > priority)
                            break;
                    }
                }
                if (pos == this.v.size())
                    this.v.add(frame);
                else
                    this.v.add(pos, frame);
            }
            else if (priority >= 0)
                this.v.add(frame);
            else
                this.v.add(0, frame);
            return true;
        }
    }

    /**
     * Keeps only the newest ack per stream. Acks of the same stream numbered up to seq are
     * dropped, and null entries are removed. The new ack goes right after the last bind-listening
     * frame of its stream, or to the front if there is none. Example: [bind(s3), data, ack(s3,5)]
     * plus ack(s3,7) gives [bind, ack7, data]. The size limit does not apply.
     */
    private boolean enqueue_ack(final Frame frame) {
        final int sid = frame.getStreamId();
        final int seq = frame.getSeqNo();
        synchronized (this.v) {
            if (this.stop_queue)
                return false;
            int i = 0;
            int pos = 0;
            while (i < this.v.size()) {
                final Frame f = this.v.get(i);
                if (f == null) {
                    this.v.remove(i);
                    continue;
                }
                final int type = f.getType();
                if (type == Frame.FRAME_BIND_LISTENING && f.getStreamId() == sid)
                    pos = i + 1;
                else if (type == Frame.FRAME_STREAM_ACK && f.getStreamId() == sid && f.getSeqNo() <= seq) {
                    // not required anymore
                    this.v.remove(i);
                    continue;
                }
                i++;
            }
            this.v.add(pos, frame);
        }
        return true;
    }

    /**
     * Drops retransmits of the same stream numbered up to seq and puts the new one at the front.
     * Once more than 50 retransmits have been counted it returns false, and the removals made so
     * far stay.
     */
    private boolean enqueue_retransmit(final Frame frame) {
        final int sid = frame.getStreamId();
        final int seq = frame.getSeqNo();
        synchronized (this.v) {
            if (this.stop_queue)
                return false;
            int i = 0;
            int counter = 0;
            while (i < this.v.size()) {
                final Frame f = this.v.get(i);
                if (f == null) {
                    this.v.remove(i);
                    continue;
                }
                final int type = f.getType();
                if (type == Frame.FRAME_STREAM_RETRANSMIT) {
                    counter++;
                    if (counter > 50) // backlog too long already
                        return false;
                    if (f.getStreamId() == sid && f.getSeqNo() <= seq) {
                        // not required anymore
                        this.v.remove(i);
                        continue;
                    }
                }
                i++;
            }
            this.v.add(0, frame);
        }
        return true;
    }

    /**
     * Removes every queued keepalive, so at most one waits, at the head.
     */
    private boolean enqueue_keepalive(final Frame frame) {
        int i;
        synchronized (this.v) {
            if (this.stop_queue)
                return false;

            i = 0;
            while (i < this.v.size()) {
                final Frame f = this.v.get(i);
                if (f == null) {
                    this.v.remove(i);
                    continue;
                }
                final int type = f.getType();
                if (type == Frame.FRAME_KEEPALIVE) {
                    // only one keep alive needed!
                    this.v.remove(i);
                    continue;
                }
                i++;
            }
            this.v.add(0, frame);
        }
        return true;
    }

    /**
     * Takes frames from the head until one has not expired; an expiry of 0 means the frame never
     * expires. Returns null when stopped, empty or when every frame has expired. After releasing v
     * it starts the backlog and wakes writers: all of them when fewer than half of maximum_size
     * stay queued (for example 40 of 100), otherwise one (for example 60 of 100).
     */
    public Frame dequeue() {
        Frame f;
        int size;
        synchronized (this.v) {
            if (this.stop_queue)
                return null;
            f = null;
            while (f == null && this.v.size() > 0) {
                f = this.v.remove(0);
                final long expiry = f.getExpiry();
                if (expiry != 0 && expiry <= System.currentTimeMillis())
                    f = null; // expired!!
            }
            size = this.v.size();
        }
        this.runBacklog(); // try to write whatever there is

        // notify waiting writer(s)
        synchronized (this.handle) {
            if (size < this.maximum_size / 2) // at least half the capacity is available
                this.handle.notifyAll(); // wake up all waiting writers
            else
                this.handle.notify(); // wake only one writer
        }

        return f;
    } // dequeue

    /**
     * Returns a frame to the head with hog index 0 and no size check.
     */
    public boolean pushback(final Frame f) {
        f.setHogIndex(0);
        synchronized (this.v) {
            if (this.stop_queue)
                return false;
            this.v.add(0, f); // anything will fit :-)
            return true;
        }
    }

    /**
     * Removes every frame of the given type and keeps the rest in order.
     */
    public void removeFrameType(final int type) {
        synchronized (this.v) {
            for (final Iterator<Frame> it = this.v.iterator(); it.hasNext();) {
                final Frame f = it.next();
                if (f.getType() == type) {
                    it.remove();
                }
            }
        }
    }

    // -----

    public String dump() { // trace
        // Skips null entries.
        String s = "frame queue dump:\n";
        synchronized (this.v) {
            for (int i = 0; i < this.v.size(); i++) {
                final Frame f = this.v.get(i);
                if (f == null)
                    continue;
                s += "  " + f.dump() + "\n";
            }
        }
        return s;
    }

    // -----

    public void backlog(final Runq_Runnable runnable) {
        // Ignored after stop. The runnable then waits in runq until runBacklog finds room.
        if (this.stop_queue)
            return;
        this.runq.addOnce(runnable);
    }

    public void removeFromBacklog(final Runq_Runnable runnable) {
        if (this.stop_queue)
            return;
        this.runq.remove(runnable);
    }

    /**
     * Does nothing when the backlog is empty. Otherwise it hands this queue to TimeOuterFirer with
     * hint 0, and runq_run starts _runBacklog only for that hint.
     */
    void runBacklog() {
        if (this.stop_queue)
            return;
        if (this.runq.size() == 0)
            return;
        TimeOuterFirer.fire(this, 0);
    }

    private void _runBacklog() {
        if (this.stop_queue)
            return;
        int room;
        synchronized (this.v) {
            // Room counts only free data slots; for example, limit 100 with 97 queued frames runs
            // up to 3 runnables.
            room = this.maximum_size - this.v.size();
        }
        if (room > 0)
            this.runq.runThisMany(room, HINT_BACKLOG_QUEUE_AVAILABLE);
    }

    // ---

    void expireQueue() { // expires the old ones and free room
        // The unlocked check avoids taking v on frequent calls. It is repeated under the lock
        // because another thread may have just scanned.
        if (System.currentTimeMillis() - this.lastExpiry < MIN_EXPIRY_PERIOD) // too
            // frequent
            return;
        boolean tmp = false;
        synchronized (this.v) {
            if (this.stop_queue)
                return;
            final long now = System.currentTimeMillis();
            // too frequent
            if (now - this.lastExpiry < MIN_EXPIRY_PERIOD)
                return;
            int i = 0;
            while (i < this.v.size()) {
                final Frame f = this.v.get(i);
                final long expiry = f.getExpiry();
                if (expiry != 0 && expiry <= now) {
                    // The index stays the same after a removal because the next frame shifts into
                    // it.
                    this.v.remove(i); // will shift!!
                    tmp = true;
                }
                else
                    i++;
            }
            // Updated even when nothing expired, which limits scans to one per period.
            this.lastExpiry = now;
        }
        // Writers are woken only when space was freed.
        if (tmp)
            synchronized (this.handle) {
                this.handle.notifyAll(); // wake up all waiting writers
            }
    }

    public int getRunqState() {
        return this.runq_state;
    }

    public void setRunqState(final int runq_state) {
        this.runq_state = runq_state;
    }

    @Override
    public void runq_setName(final String name) {
        this.runq_name = name;
    }

    @Override
    public String runq_getName() {
        return this.runq_name;
    }

    /**
     * Only hint 0 runs the backlog; other hints are ignored.
     */
    @Override
    public void runq_run(final int hint) {
        if (hint == 0)
            this._runBacklog();
    }

}
