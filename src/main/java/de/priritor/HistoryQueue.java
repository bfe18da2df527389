package de.priritor;

import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
* A queue-like structure that keeps a history of Elements.<br/>
* These can later be read by callers.<br/>
* It is initially created empty and grows until the requested size is reached.<br/>
* Elements can be added by producers via add,
* and iterated by consumers via iterator.
* Elements beyond the requested size are dropped by shrink once all
* iterators have passed them.
*
* There are several maintenance parameters which might as well be set to 0:
* <ul>
*  <li>{@link #shrinkEveryMs}: time in ms, after add, that shrink is being run if number of records have not been reached
*  <li>{@link #shrinkEveryRecords}: number of records added which causes shrink to be run immediately
* </ul>
* Both parameters can be set with the constructor method.
* If one of the two is 0, the other will be the only base for running shrink to compact memory.<br/>
* Both cannot be 0.
*/
public class HistoryQueue<E> extends AbstractCollection<E> implements TimeOutable {
  public static final int DEFAULT_SHRINK_EVERY_MS = 60 * 1000;  // per minute
  public static final int DEFAULT_SHRINK_EVERY_RECORDS = 100;
  protected volatile int shrinkCount;
  protected final ArrayList<E> elem;
  protected final int size, shrinkEveryMs, shrinkEveryRecords;
  protected final Set<WeakReference<HistoryQueueIterator<E>>> iterators;
  protected final TimeOuter to_shrink;

  /**
  * @param size number of elements this history-queue keeps after shrinking (like 100)
  */
  public HistoryQueue(int size) {
    this(size, DEFAULT_SHRINK_EVERY_MS, DEFAULT_SHRINK_EVERY_RECORDS);
  }

  /**
  * @param size number of elements this history-queue keeps after shrinking (like 100)
  * @param shrinkEveryMs time in ms after which shrink runs if the given record-count isn't reached before that time
  * @param shrinkEveryRecords number of records until shrink runs
  */
  public HistoryQueue(int size, int shrinkEveryMs, int shrinkEveryRecords) {
    if (size <= 0) throw new IllegalArgumentException("HistoryQueue size cannot be <= 0");
    elem = new ArrayList<E>(size);
    this.size = size;
    if (shrinkEveryMs < 0) throw new IllegalArgumentException("HistoryQueue shrinkEveryMs cannot be < 0");
    this.shrinkEveryMs = shrinkEveryMs;
    if (shrinkEveryRecords < 0) throw new IllegalArgumentException("HistoryQueue shrinkEveryRecords cannot be < 0");
    this.shrinkEveryRecords = shrinkEveryRecords;
    if (shrinkEveryMs == 0 && shrinkEveryRecords == 0) {
      throw new IllegalArgumentException("shrinkEveryMs and shrinkEveryRecords cannot be both 0");
    }
    iterators = new HashSet<WeakReference<HistoryQueueIterator<E>>>();
    to_shrink = TimeOuterFactory.create("HistoryQueue shrink");
    to_shrink.init(this);
  }

  /**
   * The size check runs outside the lock, so shrink scheduling is based on a snapshot of the size.
   * Nothing is dropped here; only shrink removes elements.
   */
  @Override public boolean add(E e) {
    int size;
    synchronized (elem) {
      elem.add(e);
      size = elem.size();
    }
    if (size > this.size) {
      // Every add past the size limit counts toward shrinkEveryRecords. Reaching the count
      // triggers shrink at once; otherwise the time-based shrink is moved forward.
      if (shrinkEveryRecords > 0 && ++shrinkCount >= shrinkEveryRecords) {
        to_shrink.reschedule(-1);
      } else if (shrinkEveryMs > 0) {
        to_shrink.advance(shrinkEveryMs);
      }
    }
    return true;
  }

  /**
   * Iterators are invalidated rather than rewound, because their indexes would point past the now
   * empty list.
   */
  @Override public void clear() {
    synchronized (elem) {
      synchronized (iterators) {
        Iterator<WeakReference<HistoryQueueIterator<E>>> wi = iterators.iterator();
        while (wi.hasNext()) {
          HistoryQueueIterator<E> i = wi.next().get();
          if (i != null) i.invalidate();
          wi.remove();
        }
      }
      elem.clear();
    }
  }

  /**
  * Override this method for choice whether the snapshots will be arrays of Objects or of classes of type E.<br/>
  * @return an array of objects
  */
  public E[] getSnapShot() {
    synchronized (elem) {
      E[] e = newArray(elem.size());
      return elem.toArray(e);
    }
  }

  /**
  * @param number number of newest elements which should be sampled.
  * @return if there are less than number elements, then just sample all elements available (but leave them in queue).
  */
  public E[] getSnapShotOfNewestElements(int number) {
    synchronized (elem) {
      int size = elem.size();
      if (number > size) return getSnapShot();
      E[] e = newArray(number);
      return elem.subList(size - number, size).toArray(e);
    }
  }

  public E[] getSnapShotOfOldestElements(int number) {
    synchronized (elem) {
      if (number > elem.size()) return getSnapShot();
      E[] e = newArray(number);
      return elem.subList(0, number).toArray(e);
    }
  }

  /**
   * The varargs parameter supplies a zero-length array of the generic type, so the copy has the
   * caller's element type.
   */
  protected static <E> E[] newArray(int number, E...e) {
    return Arrays.copyOf(e, number);
  }

  /**
   * Drops only elements that every live iterator has already passed and that lie beyond size.
   * Example: size 100, 130 elements and the slowest iterator at index 20 removes 20 elements, not
   * 30.
   */
  protected void shrink() {
    shrinkCount = 0;
    // With no live iterators pos stays MAX_VALUE, so only the overflow limits the removal.
    // Invalidated iterators also report MAX_VALUE.
    int pos = Integer.MAX_VALUE;
    synchronized (elem) {
    synchronized (iterators) {
      Iterator<WeakReference<HistoryQueueIterator<E>>> wi = iterators.iterator();
      while (wi.hasNext()) {
        HistoryQueueIterator<E> i = wi.next().get();
        if (i == null) {
          wi.remove();  // dead iterator
        } else {
          int k = i.getNextIndex();
          if (k < pos) {
            pos = k;
          }
        }
      }
    }
    // Some iterator has not read anything yet, so no element may be dropped.
    if (pos == 0) return;
    synchronized (elem) {
      final int s = elem.size();
      final int over = s - size;
      if (over < pos) {
        pos = over;
      }
      // nothing beyond the requested size, e.g. after clear()
      if (pos <= 0) return;
      elem.subList(0, pos).clear();
      // Releases the backing array only after it grew to at least four times size, so small
      // overflows do not keep reallocating it.
      if (s >= size * 4) {
        elem.trimToSize();
      }
      // Each iterator's index is shifted back by the number removed so it still points at the same
      // element. This stays under the elem lock so no reader sees the list and its index out of
      // step.
      synchronized (iterators) {
        Iterator<WeakReference<HistoryQueueIterator<E>>> wi = iterators.iterator();
        while (wi.hasNext()) {
          HistoryQueueIterator<E> i = wi.next().get();
          if (i == null) {
            wi.remove();  // dead iterator
          } else {
            i.jumpBack(pos);
          }
        }
      }
    }
    }
  }

  /**
   * Each iterator starts at the oldest element still held and is tracked only weakly, so abandoned
   * iterators never pin elements.
   */
  @Override public Iterator<E> iterator() {
    HistoryQueueIterator<E> t = new HistoryQueueIterator<E>(this);
    synchronized (elem) {
      synchronized (iterators) {
        iterators.add(new WeakReference<HistoryQueueIterator<E>>(t));
        return t;
      }
    }
  }

  @Override public synchronized int size() {
    synchronized (elem) {
      return elem.size();
    }
  }

  @Override public void timeout(TimeOuter to) {
    if (to == to_shrink) {
      shrink();
    }
  }

  /**
  * Multiple of these can iterate through the HistoryQueue.<br/>
  * Each HistoryQueueIterator has its own index, which is adjusted when the queue shrinks.<br/>
  * The HistoryQueue keeps only weak references to these, so unused iterators can be garbage-collected.<br/>
  */
  public static class HistoryQueueIterator<E> implements Iterator<E> {
    protected boolean invalidated;
    protected final HistoryQueue<E> hq;
    protected int nextIndex;

    protected HistoryQueueIterator(HistoryQueue<E> hq) {
      this.hq = hq;
      nextIndex = 0;
    }

    protected synchronized int getNextIndex() {
      if (invalidated) return Integer.MAX_VALUE;
      return nextIndex;
    }

    protected synchronized void invalidate() {
      invalidated = true;
    }

    /**
     * number never exceeds nextIndex here, because shrink removes at most the smallest index among
     * the iterators.
     */
    protected synchronized void jumpBack(int number) {
      if (invalidated) return;
      if (number > nextIndex) throw new IllegalArgumentException("cannot step back "+number+" steps if the index is only "+nextIndex);
      nextIndex -= number;
    }

    @Override public boolean hasNext() {
      synchronized (hq.elem) {
        synchronized (this) {
          if (invalidated) return false;
          return (hq.elem.size() > nextIndex);
        }
      }
    }

    @Override public E next() {
      synchronized (hq.elem) {
        synchronized (this) {
          if (invalidated) throw new NoSuchElementException();
          if (hq.elem.size() <= nextIndex) throw new NoSuchElementException();
          return hq.elem.get(nextIndex++);
        }
      }
    }

    @Override public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
