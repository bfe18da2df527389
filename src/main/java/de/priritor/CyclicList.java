package de.priritor;

import java.util.ArrayList;

/**
 * A cyclic (ringed) list based on ArrayList.  The synchronized methods getNext() and getPrevious()
 * walk through the elements with an internal position that wraps around at both ends.
 */
public class CyclicList<E>
        extends ArrayList<E> {
    private static final long serialVersionUID = 8532996036501528068L;

    protected int idx;

    /**
     * Get the next element (before advancing the internal pointer).
     *
     * @return null if empty or element
     */
    public synchronized E getNext() {
        final int sz = size();
        if (sz == 0) return null;
        // The index is reset lazily, so removals that shrink the list just restart from the first
        // element.
        if (idx >= sz) idx = 0;
        return get(idx++);
    }

    /**
     * Get the previous element (after moving the internal pointer back).
     *
     * @return null if empty or element
     */
    public synchronized E getPrevious() {
        final int sz = size();
        if (sz == 0) return null;
        // After getNext, getPrevious returns the element just handed out, because idx already
        // points one past it.
        idx--;
        if (idx < 0 || idx >= sz) idx = sz - 1;
        return get(idx);
    }

}
