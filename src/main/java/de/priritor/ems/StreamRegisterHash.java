package de.priritor.ems;

/**
 * Data structure for streams (<code>Stream[]</code>).
 * This is a hash map implementation with a fixed number of 2^<code>SIZE</code> buckets. Collisions are resolved by
 * probing along a fixed permutation of the bucket indices.
 *
 */
public class StreamRegisterHash implements StreamRegister {
    /** Size of entries, where the maximum number of sessions is 2^SIZE. */
    public static int SIZE = 10;
    /** Sequence used for collision handling */
    static int s_seq[];
    /** Size of sequence */
    static int s_numbuckets;
    /** Sequence used for collision handling */
    int seq[];
    /** number of buckets */
    int numbuckets;
    /** number of buckets that needs to be inspected by getAll. */
    int biu;
    /** the number of entries in the hash table */
    int size;
    /** makes sure that only numbuckets entries can be in the table */
    int mask;
    /** the actual buckets array */
    Stream buckets[];
    /** indicator if bucket is actually in use */
    int bucketsInUse[];

    /**
     * generates the next number for the array permutation used for
     * collision resolution.
     **/
    private static int next(int i) {
        final boolean a = (i & 0x1) == 0;
        final boolean b = ((1 << (SIZE - 1)) & i) != 0;
        boolean xor = a ^ b;
        i = i >> 1;
        if (xor) {
            i |= (1 << (SIZE - 1));
        }
        return i;
    }

    private static void seed_seq() {
        s_numbuckets = 1 << SIZE;
        s_seq = new int[s_numbuckets];
        for (int i = 0; i < (s_numbuckets - 1); i++) {
            s_seq[i] = next(i);
        }

        s_seq[s_numbuckets - 1] = 1 << (SIZE - 1);
    }

    /** Constructor. */
    public StreamRegisterHash() {
        if (s_seq == null) {
            seed_seq();
        }

        seq = s_seq;

        numbuckets = s_numbuckets;
        biu = s_numbuckets / 32;

        size = 0;
        mask = (1 << SIZE) - 1;
        buckets = new Stream[numbuckets];
        bucketsInUse = new int[biu];
    }

    /**
     * Adds a new stream to the register.
     * 
     * @param s
     *            The stream to add. Needs to return a unique integer id via {@link Stream#getStreamId()}.
     * @return The size of the register after adding.
     **/
    @Override
    public synchronized int add(Stream s) {
        int hash = s.getStreamId() & mask;
        int h = hash;
        for (int i = 0; buckets[h] != null;) {
            h = seq[h];
            if (h == hash) {
                return -1;
            }
            if (++i > size) {
                return -1;
            }
        }
        buckets[h] = s;
        bucketsInUse[h / 32] |= 1 << (h & 31);
        size++;
        return size;
    }

    /**
     * Removes a stream from the register.
     * 
     * @param s
     *            The stream to remove.
     * @return The size of the register after removing.
     **/
    @Override
    public synchronized int remove(Stream s) {
        return remove(s.getStreamId());
    }

    /**
     * Removes a stream from the register.
     * 
     * @param id
     *            The id of the stream to remove.
     * @return The size of the register after removing or -1 if value is not present.
     **/
    @Override
    public synchronized int remove(int id) {
        int h;
        if ((h = gethash(id)) < 0) {
            return -1;
        }
        buckets[h] = null;
        bucketsInUse[h / 32] &= ~(1 << (h & 31));
        size--;
        return size;
    }

    /**
     * Gets a stream from the register.
     * 
     * @param id
     *            The id of the stream.
     * @return The stream with the given id or null if value is not present.
     **/
    @Override
    public synchronized Stream get(int id) {
        int h;
        if ((h = gethash(id)) < 0) {
            return null;
        }
        return buckets[h];
    }

    private int gethash(int key) {
        int hash = key & mask;
        int h = hash;
        for (int i = 0; true;) {
            Stream s = buckets[h];
            if (s != null && s.getStreamId() == key) {
                return h;
            }
            h = seq[h];
            if (h == hash) {
                return -1;
            }
            if (i++ >= numbuckets) {
                return -1;
            }
        }
    }

    /**
     * Gives the size of the register.
     * 
     * @return The size of the register.
     **/
    @Override
    public synchronized int size() {
        return size;
    }

    /**
     * Gives an array with all values present in the structure.
     * 
     * @return The array of streams.
     **/
    @Override
    public synchronized Stream[] getAll() {
        Stream[] rval = new Stream[size];
        for (int i = 0, x = 0; i < biu; i++) {
            if (bucketsInUse[i] != 0) {
                int j = i * 32;
                int je = j + 32;
                do {
                    Stream s = buckets[j];
                    if (s != null) {
                        rval[x++] = s;
                    }
                } while (++j < je);
            }
        }
        return rval;
    }

    /**
     * This function is supposed to be called by a scheduled timer to perform periodic operations on the streams.
     * 
     * @param time
     *            A low-latency timestamp, presumably milliseconds since 00:00:00 UTC, January 1, 1970 as returned by
     *            {@link System#currentTimeMillis}.
     **/
    @Override
    public void doPeriodic(long time) {
        int i, l;
        Stream s[] = getAll();
        for (i = 0, l = s.length; i < l; i++) {
            s[i].periodic(time);
        }
    }

    /** Removes all streams from the register. */
    @Override
    public synchronized void removeAll() {
        if (size > 0) {
            for (int i = 0; i < biu; i++) {
                if (bucketsInUse[i] != 0) {
                    int j = i * 32;
                    int je = j + 32;
                    do {
                        buckets[j] = null;
                    } while (++j < je);
                    bucketsInUse[i] = 0;
                }
            }
        }

        size = 0;
    }
}
