package de.priritor;

import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A Last-in-First-out synchronized cyclic (ring) buffer.  Implements synchronized collections methods from the
 * interface but is not based on an existing collection object.  This collection is not resizable after creation but caches the
 * last added elements.
 * <p>
 * Iteration over the elements always enumerates the elements from newest to oldest (or ends when reached the end of the
 * collection - to avoid an endless loop).  The iterator does not support remove().
 */
public class CyclicLIFO<E> extends AbstractCollection<E> {
    /**
     * A fixed ring; headptr is the slot the next add writes to.
     */
    protected final E elem[];
    protected final int size;
    protected int headptr;
    // iterators to be informed about new elements and invalidation.
    protected final Set<WeakReference<CyclicLIFOIterator<E>>> iterators; // weak refs to iterators

    public CyclicLIFO(int size) {
        this.elem = newArray(size);
        this.size = size;
        this.headptr = 0;
        this.iterators = new HashSet<WeakReference<CyclicLIFOIterator<E>>>();
    }

    /**
     * The varargs parameter provides an empty E[] of the right runtime type, so the ring can be
     * created without a Class object.
     */
    protected static <E> E[] newArray(int length, E... array) {
        return Arrays.copyOf(array, length);
    }


    @Override
    public synchronized boolean add(E e) {
        if (e == null) throw new IllegalArgumentException("CyclicLIFO cannot hold null elements");
        // Live iterators learn the new head before the slot is overwritten; entries whose iterator
        // was collected are dropped.
        for (Iterator<WeakReference<CyclicLIFOIterator<E>>> it = iterators.iterator(); it.hasNext(); ) {
            CyclicLIFOIterator<E> ii = it.next().get();
            if (ii == null) it.remove();
            else ii.newHeadPtr(headptr);
        }
        elem[headptr] = e;
        headptr++;
        if (headptr >= size) headptr = 0;
        return true;
    }

    @Override
    public synchronized int size() {
        // Returns the capacity, not the number of elements added, so unfilled slots still count.
        return size;
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(elem, null);
        headptr = 0;
        for (WeakReference<CyclicLIFOIterator<E>> wr : iterators) {
            CyclicLIFOIterator<E> ii = wr.get();
            if (ii != null) ii.invalidate();
        }
        iterators.clear();
    }

    @Override
    public synchronized boolean isEmpty() {
        // Always reports non-empty, consistent with size() returning the capacity.
        return false;
    }

    @Override
    public synchronized Iterator<E> iterator() {
        CyclicLIFOIterator<E> ii = new CyclicLIFOIterator<E>(this);
        iterators.add(new WeakReference<CyclicLIFOIterator<E>>(ii));
        return ii;
    }

    protected static class CyclicLIFOIterator<E> implements Iterator<E> {
        final CyclicLIFO<E> list;
        int ptr;
        int tailptr;
        boolean noMoreElements;

        protected CyclicLIFOIterator(CyclicLIFO<E> list) {
            this.list = list;
            // Starts at the newest element, the slot just before headptr, wrapping to the last
            // slot.
            ptr = this.list.headptr - 1;
            if (ptr < 0) ptr = this.list.size - 1;
            tailptr = this.list.headptr;
        }

        protected void newHeadPtr(int tail) {
            tailptr = tail + 1 >= list.size ? 0 : tail + 1;
            // If the overwritten slot is the one this iterator would read next, the iteration ends
            // instead of returning a newer element.
            if (tail == ptr) noMoreElements = true;
        }

        protected void invalidate() {
            noMoreElements = true;
        }

        /**
         * Returns {@code true} if the iteration has more elements.
         *
         * @return {@code true} if the iteration has more elements
         */
        @Override
        public boolean hasNext() {
            if (noMoreElements) return false;
            return true;
        }

        /**
         * Returns the next element in the iteration.
         *
         * @return the next element in the iteration or null (if none left).
         */
        @Override
        public E next() {
            // Returns null when nothing is left, rather than throwing NoSuchElementException.
            if (!hasNext()) return null;
            final E[] a = list.elem;
            // Slots never written hold null, so a ring that is not yet full yields nulls before it
            // stops.
            final E r = a[ptr];
            // Iteration ends after reading the oldest slot, so at most one full lap is made.
            if (ptr == tailptr) noMoreElements = true;
            ptr--;
            if (ptr < 0) ptr = list.size - 1;
            return r;
        }

        /**
         * Not supported.
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

}
