package de.priritor;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A simple timer service. Provide your own implementation of {@link TimeOutable}
 *   which will be called when the specified time has passed. 
 * <br><br>
 * Pending timers are kept in an array sorted by their firing time.
 */
public class TimeOuterOld implements TimeOuter,Runq_Runnable {
  static final int INITIAL_SIZE = 512; // initial size of timers array
  static final int PRIO_TIMER = 9; // priority of timer thread
  
  static final int MIN_DELAY = 0; // no absolute min delay
  static final int MAX_DELAY = 60000; // max delay before waking up

  static Thread timer = null; // the timer thread itself
  static final Object ttlock = new Object(); // lock on table for multiple access
  static volatile int ttsize = 0; // number of entries in timers table
  static volatile TimeOuterOld [] tt = new TimeOuterOld[INITIAL_SIZE]; // timers table, sorted by whenNext
  
  String t_name = ""; // name of TimeOuter for debugging
  Thread t_owner; // thread to interrupt on expiry
  String runq_name; // name for Runq
  volatile long whenNext; // (absolute) time this TimeOuter will next fire
  int precision; // if >0: precise timing to precision
  int periodic; // if >0: periodic with given interval
  int autoreschedule; // if >0: automatically reschedule each timeout, and in regular intervals of autoreschedule
  TimeOutable t_caller; // Object to call when expired
  Socket socket; // socket to close on expiry
  DatagramSocket datagramsocket; // datagram socket to close on expiry
  volatile boolean firing;
  volatile long oldWhenNext; // used to cache old whenNext
  volatile long newWhenNext; // used by periodic timers during firing
  volatile boolean on_array; // set when this is on tt

  /**
   * Starts the timer thread and the firer threads.
   */
  static {
    // The timer thread is started before the firer threads are set up, so a timer due during class
    // loading may be handed to TimeOuterFirer early.
    startTimer();
    TimeOuterFirer.init();
  }

  /**
   * Create a {@link TimeOuterOld}, specifying various kinds of argument.
   * @param owner thread to interrupt later
   * @param caller object to {@link TimeOutable#timeout(TimeOuter)} later
   * @param sock socket to close later
   * @param name name of this {@link TimeOuterOld} (for debugging)
   */
  private TimeOuterOld(Thread owner,TimeOutable caller,Socket sock,String name) {
    if (owner==null && caller==null && sock==null)
      throw new IllegalArgumentException("need at least one non-null argument");

    t_owner=owner;
    t_caller=caller;
    socket=sock;
    if (name!=null) {
      t_name=name;
      runq_name="TO "+name;
    }
    else {
      t_name="";
      runq_name=null;
    }
  }

  /**
   * Create a {@link TimeOuterOld}, specifying a datagram socket argument.
   * @param ds datagram socket to close later
   * @param name name of this {@link TimeOuterOld} (for debugging)
   */
  private TimeOuterOld(DatagramSocket ds, String name) {
    if (ds==null)
      throw new IllegalArgumentException("datagram socket is null");

    datagramsocket=ds;
    if (name!=null) {
      t_name=name;
      runq_name="TO "+name;
    }
    else {
      t_name="";
      runq_name=null;
    }
  }

  /**
   * Create a {@link TimeOuterOld}, specifying a socket argument.
   * @param s socket to close later
   * @param name name of this {@link TimeOuterOld} (for debugging)
   */
  private TimeOuterOld(Socket s,String name) {
    this(null,null,s,name);
  }

  /**
   * Create a {@link TimeOuterOld}, specifying a {@link TimeOutable} argument.
   * @param caller object to {@link TimeOutable#timeout(TimeOuter)} later
   * @param name name of this {@link TimeOuterOld} (for debugging)
   */
  private TimeOuterOld(TimeOutable caller,String name) {
    this(null,caller,null,name);
  }

  /**
   * Create a {@link TimeOuterOld} with a flexible argument list.
   * @param what {@link Socket}, {@link DatagramSocket}, {@link TimeOutable}
   * @param name name of this {@link TimeOuterOld} (for debugging)
   * @return new {@link TimeOuterOld} object
   */
  static TimeOuterOld _create(Object what,String name) {
    TimeOuterOld t=null;
    if (what instanceof TimeOutable)
      t=new TimeOuterOld((TimeOutable)what,name);
    else
    if (what instanceof Socket)
      t=new TimeOuterOld((Socket)what,name);
    else
    if (what instanceof DatagramSocket)
      t=new TimeOuterOld((DatagramSocket)what,name);
    else
      throw new IllegalArgumentException("bad argument to TimeOuterOld._create");

    return t;
  }

  /**
   * Set the precision of this {@link TimeOuterOld}. A reschedule whose time,
   *   rounded down to a multiple of <code>prec</code>, equals the currently
   *   scheduled time rounded down the same way is skipped. A precision of <code>0</code> means no
   *   rounding is performed. This is the default.
   * @param prec precision in milliseconds
   */
  public synchronized void setPrecision(int prec) {
    precision = prec;
  }

  /**
   * Make this {@link TimeOuterOld} fire every <code>period</code> milliseconds. 
   *   This currently sets <code>precision</code> and <code>autoreschedule</code>
   *   to <code>0</code>.
   * @param period interval in milliseconds
   */
  public synchronized void periodic(int period) {
    periodic=period;
    autoreschedule=0;
    precision=0;
    reschedule(period);
  }

  /**
   * Make this {@link TimeOuterOld} fire after <code>period</code> milliseconds,
   *   and reschedule it automatically by <code>period</code> after each firing.
   * @param period interval in milliseconds
   */
  public synchronized void autoReschedule(int period) {
    autoreschedule=period;
    periodic=0;
    precision=0;
    reschedule(period);
  }

  /**
   * Reschedule this {@link TimeOuterOld} to <code>delay</code> milliseconds from now.
   * @param delay delay in milliseconds
   */
  public synchronized void reschedule(int delay) {
    long then = TimeOuterFactory.currentTimeMillis()+delay;
    _reschedule(then);
  }

  /**
   * Advance this {@link TimeOuterOld} to <code>delay</code> milliseconds from now.
   * If the timer is scheduled to fire before <code>then</code> anyway, this
   *   call has no effect.
   * @param delay delay in milliseconds
   */
  public synchronized void advance(int delay) {
    long then = TimeOuterFactory.currentTimeMillis()+delay;
    _advance(then);
  }

  public synchronized void advance(long then) {
    if (TimeOuterFactory.correct_time_thread != null && then != 0)
    {
      System.out.println ("DEPRECATED call to TimeOuter.advance(long then) with clock skew correction running");
      // The exception is thrown only to print the caller's stack trace. It is caught at once and
      // does not reach the caller.
      try { throw new Exception("stack trace"); } catch (Exception e) { e.printStackTrace(); }
    }
    _advance(then);
  }
  
  /**
   * This is the same as advance(long) but without the deprecation warning or its lock.
   */
  public void advance_IKnowWhatIAmDoing(long then) {
    _advance(then);
  }
  
  public synchronized void _advance(long then) {
    // An unscheduled timer (whenNext==0) is always scheduled by this call.
    if (whenNext==0 || then<whenNext)
      _reschedule(then);
  }

  /**
   * Pushback this {@link TimeOuterOld} to <code>delay</code> milliseconds from now.
   * If the timer is scheduled to fire after <code>then</code> anyway, this
   *   call has no effect.
   * @param delay delay in milliseconds
   */
  public synchronized void pushback(int delay) {
    long then = TimeOuterFactory.currentTimeMillis()+delay;
    _pushback(then);
  }
  public synchronized void pushback(long then) {
    if (TimeOuterFactory.correct_time_thread != null && then != 0)
    {
      System.out.println ("DEPRECATED call to TimeOuter.advance(long then) with clock skew correction running");
      try { throw new Exception("stack trace"); } catch (Exception e) { e.printStackTrace(); }
    }
    _pushback(then);
  }

  public synchronized void _pushback(long then) {
    // As with _advance, an unscheduled timer is always scheduled.
    if (whenNext==0 || then>whenNext)
      _reschedule(then);
  }

  /**
   * Reschedule this {@link TimeOuterOld} to trigger at timestamp <code>next</code>.
   * @param next timestamp of next firing
   */
  public synchronized void reschedule(long next) {
    if (TimeOuterFactory.correct_time_thread != null && next != 0)
    {
      System.out.println ("DEPRECATED call to TimeOuter.reschedule(long then) with clock skew correction running");
      try { throw new Exception("stack trace"); } catch (Exception e) { e.printStackTrace(); }
    }
    _reschedule(next);
  }

  /**
   * The timer's own lock is taken before ttlock, and timerProcess never takes a timer's lock while
   * holding ttlock, so this order must be kept. A next of 0 means "unschedule" and whenNext==0
   * means "not on tt".
   */
  synchronized void _reschedule(long next) {
    // If we've been given a precision, round down 'next' (if non-zero)
    //   and check whether we need to do anything at all.
    if (precision!=0) {
      if (next != 0) {
        long newnext = (next / precision) * precision;
        if (whenNext != 0 && newnext == (whenNext / precision) * precision) {
          return;
        }
      }
    }

    synchronized (ttlock) {
      // If we are rescheduling to zero and we are already zero, we don't have 
      //   work to do other than clean up.
      if (next == 0 && whenNext == 0) {
        autoreschedule=0;
        periodic=0;
        t_owner=null;
        t_caller=null;
        return;
      }

      int pm; // position marker

      // If whenNext is set, this TimeOuterOld must be present on timers array.
      //   Find it by divide and conquer.
      if (whenNext != 0) {
        // The count of 5000 only bounds the loop, so a tt that is not sorted cannot hang the
        // caller while it holds ttlock. A sorted array needs far fewer steps.
        int p1=0, p2=ttsize-1, count=5000;
        pm = 0;
        while (--count > 0) {
          pm = (p2 - p1 >> 1) + p1;
          long w = tt[pm].whenNext;
          if (w > whenNext) {
            p2 = pm - 1;
            if (p2 > p1)
              continue;
          } else if (w < whenNext) {
            p1 = pm + 1;
            if (p1 < p2)
              continue;
          }
          break; // equal
        }
        
        if (count == 0) {
          System.out.println ("ASSERTION FAILED! Infinite loop detected while searching for scheduled timer: " + this.toString());
        }

        // move to the first entry with this time, then scan all entries with equal time
        while (pm > 0 && tt[pm-1].whenNext >= whenNext) pm--;
        while (pm < ttsize && tt[pm].whenNext < whenNext) pm++;
        while (pm < ttsize && tt[pm].whenNext == whenNext) {
          if (tt[pm] == this) {
            // whenNext is cleared before _remove so that the check below can tell whether the
            // timer was found.
            whenNext = 0;
            _remove (pm); // remove this TimeOuterOld
            break;
          }
          pm++;
        }
        
        // Still non-zero here means that no entry with the same time was this instance, so the
        // whole table is dumped and searched linearly as a fallback.
        if (whenNext != 0) {
          // if we came here, linear search is sure to find the object if it's even there!
          System.out.println ("AIEEE! Division search could not find scheduled timer: " + this.toString());
          System.out.println ("next="+next+"  precision="+precision+"  on_array="+on_array);
          System.out.println ("LIST OF TIMERS:");
          int found = -1;
          for (int i = 0; i < ttsize; i++) {
            System.out.println ("   " + tt[i].toString());
            if (tt[i] == this)
              found = i;
          }
          if (found >= 0) { // found it by linear search
            System.out.println ("Found timer by linear search at position " + found + "/" + ttsize + ", removing");
            whenNext = 0;
            _remove(found);
          }
          else
            System.out.println ("Linear search could not find the timer either!");
          if (whenNext != 0) {
            System.out.println ("ASSERTION FAILED! Could not find scheduled timer: " + this.toString());
          }
        }
      }

      // If a new date is given, insert this TimeOuterOld into timers array.
      //   Find place to insert by divide and conquer.
      if (next != 0) {
        pm = 0;
        if (ttsize > 0) {
          // This is a shortcut for the common case of a time at or after the last entry: the timer
          // is appended without searching.
          if (tt[ttsize-1].whenNext <= next) {
            pm = ttsize;
          } else if (tt[0].whenNext <= next) {
            int p1 = 0, p2 = ttsize - 1, count = 5000;
            while (--count > 0) {
              pm = (p2 - p1 >> 1) + p1;
              long w = tt[pm].whenNext;
              if (w > next) {
                p2 = pm - 1;
                if (p2 > p1)
                  continue;
              }
              else if (w < next) {
                p1 = pm + 1;
                if (p1 < p2)
                  continue;
              }
              break; // found right place to insert after/before pm
            }
            if (count == 0) {
              System.out.println ("ASSERTION FAILED! Infinite loop detected while looking for right place to insert timer: " + this.toString());
            }
          }
          else
            pm = 0;
          while (pm > 0 && tt[pm-1].whenNext > next) pm--;
          while (pm < ttsize && tt[pm].whenNext <= next) pm++;
        }

        // whenNext is set only after the position is found, because the searches above compare
        // against next rather than this timer's own entry.
        whenNext = next;
        
        if ((pm < ttsize && tt[pm].whenNext <= whenNext) || ( pm > 0 && tt[pm-1].whenNext > whenNext))
        {
          System.out.println ("ASSERTION FAILED! Wrongly inserted a timer at position "+ pm + ".");
        }
        
        _insert (pm);
        // new first entry: wake the timer thread so it recomputes its sleep
        if (pm == 0)
          timer.interrupt();
      }

      
    }
  }

  /**
   * Remove an entry from timers array.
   * @param pm number of entry to remove
   */
  private void _remove(final int pm) {
    if (!on_array)
      System.out.println ("AIEEE! Removing a timer that is not on the array!");
    if (this != tt[pm])
      System.out.println ("AIEEE! Removing wrong timer from array!");
    if (pm >= ttsize)
      System.out.println ("AIEEE! Removing timer outside array bounds: "+pm+"/"+ttsize);

    if (pm < ttsize-1) {
      System.arraycopy(tt,pm+1,tt,pm,ttsize-pm-1);
    }

    ttsize--;
    tt[ttsize] = null;

    on_array = false;
  }

  /**
   * Insert an entry in the timers array.
   * @param pm position to insert entry at
   */
  private void _insert(final int pm) {
    if (on_array)
      System.out.println ("AIEEE! Inserting a timer that is already on the array!");
    
    if (tt.length == ttsize) {
      final TimeOuterOld[] ntt = new TimeOuterOld[tt.length * 2];
      System.arraycopy(tt,0,ntt,0,ttsize);
      tt = ntt;
    }

    if (pm < ttsize) {
      System.arraycopy(tt,pm,tt,pm+1,ttsize-pm);
    }

    tt[pm] = this;
    ttsize++;

    on_array = true;
  }

  /**
   * Find out whether this {@link TimeOuterOld} is {@link #scheduled()} or not.
   * @return <code>true</code> if the TimeOuterOld is on the schedule
   */
  public synchronized boolean scheduled() {
    return (whenNext != 0);
  }

  /**
   * Find out how many milliseconds until the next firing of this
   *   {@link TimeOuterOld} is scheduled. If the TimeOuterOld is not scheduled,
   *   <code>Integer.MAX_VALUE</code> is returned.
   * @return ms until firing, or <code>Integer.MAX_VALUE</code>
   */
  public synchronized int scheduledIn() {
    // The cast to int wraps for times more than about 24 days away, and an overdue timer gives a
    // negative value.
    return (whenNext==0)?
      Integer.MAX_VALUE:
      (int)(whenNext-TimeOuterFactory.currentTimeMillis());
  }

  public synchronized long scheduledAt() {
    return whenNext;
  }

  /**
   * Remove this {@link TimeOuterOld} from the schedule, so it will never fire.
   */
  public synchronized void cancel() {
    autoreschedule=0;
    periodic=0;
    precision=0;
    _reschedule(0);
  }

  /**
   * Stop periodic firing, so that the TimeOuterOld gets removed after it has tripped
   * one more time.
   */
  public synchronized void stopPeriodic() {
    periodic=0;
  }

  /**
   * Stop automatic rescheduling.
   */
  public synchronized void stopAutoReschedule() {
    autoreschedule=0;
  }

  /**
   * Action to do when {@link TimeOuterOld} expires, part 1. Called from timer
   *   thread, wake up {@link Thread owner}, check periodic.
   */
  private synchronized void _fire_1() {
    // Interrupting the owner is cheap, so it runs on the timer thread. For periodic timers the
    // next time is based on the scheduled time, not the actual firing time, so the period does not
    // drift: 1000+250 gives 1250 even if the timer fired at 1010.
    if (t_owner!=null)
      t_owner.interrupt();
    if (periodic!=0)
      newWhenNext=oldWhenNext+periodic;
  }

  private synchronized void _fire_2() {
    if (autoreschedule!=0)
      do_autoreschedule();

    if (periodic!=0 && newWhenNext!=0)
      _reschedule(newWhenNext);
  }

  /**
   * Fire an expired {@link TimeOuterOld}. Called from timer thread after it
   *   has taken this timer off the array.
   */
  private void fire() {
    _fire_1();
    // A timer that only interrupts its owner needs no I/O, so it finishes here without a firer
    // thread.
    if (t_caller==null && socket==null && datagramsocket==null)
      _fire_2();
    else
      TimeOuterFirer.fire(this);
  }

  /**
   * Action to do when {@link TimeOuterOld} expires, part 2. Called from 
   *   separate thread so we don't end up doing too much network I/O in the
   *   timer thread itself.
   */
  public void doFire() {
    // close socket
    if (socket!=null) try { socket.close(); } catch (Exception ign) {}
    if (datagramsocket!=null) try { datagramsocket.close(); } catch (Exception ign) {}

    // call Object
    if (t_caller!=null) try {
      t_caller.timeout(this);
    } catch (Exception e) {
      System.out.println("TimeOuter "+t_name+" caught Exception:");
      e.printStackTrace();
    }
    _doFire_1();
  }

  /**
   * Rescheduling happens after the socket close and the callback, so the next firing cannot start
   * before this one ends. A newWhenNext of 0 means no periodic time was computed.
   */
  private synchronized void _doFire_1() {
    if (autoreschedule!=0)
      do_autoreschedule();

    if (periodic!=0 && newWhenNext!=0)
      _reschedule(newWhenNext);
  }
  
  private void do_autoreschedule() {
    // next firing is one interval after the previous one, but never in the past
    long when = oldWhenNext + autoreschedule;
    long now = TimeOuterFactory.currentTimeMillis();
    if (when - now > 0)
      _reschedule(when);
    else
      _reschedule(now);
  }

  /**
   * The timer thread's processing. Waits until the time when the next
   *   {@link TimeOuterOld} expires, or a maximum of {@link #MAX_DELAY} ms.
   *   Extracts the first TimeOuterOld from the array and fires it if it
   *   is due.
   */
  private static void timerProcess() {
    TimeOuterOld t; // temporary
    long delay; // calculated delay
    
    while (true) {
      // The sleep is capped at MAX_DELAY so the thread wakes at least once a minute. It also keeps
      // a clock change or a missed interrupt from stalling every timer.
      delay=MAX_DELAY;
      synchronized (ttlock)
      {
        if (ttsize>0)
        {
          delay=tt[0].whenNext-TimeOuterFactory.currentTimeMillis();
          if (delay>MAX_DELAY)
            delay=MAX_DELAY;
        }
      }

      // A head that is already due gives a delay of zero or less, so there is no sleep. An
      // interrupt means the head changed, and the loop re-reads it.
      if (delay>0) try {
        Thread.sleep(delay);
      } catch (InterruptedException ign) {}

      synchronized (ttlock) {
        if (ttsize==0)
          continue;
        t=tt[0];
        // A spurious or early wake leaves the head on tt and loops to recompute the delay.
        if (t.whenNext>TimeOuterFactory.currentTimeMillis())
          continue;

        // oldWhenNext keeps the due time for the periodic and autoreschedule computations, and
        // whenNext=0 marks the timer as unscheduled.
        t.oldWhenNext = t.whenNext;
        t.whenNext=0;
        t._remove (0);
      }
      
      // Firing runs outside ttlock so that callbacks can reschedule timers without holding up the
      // table.
      if (t != null) t.fire();
    }
  }

  /**
   * Start the timer thread. Normally called only once.
   */
  private static void startTimer() {
    timer=new Thread(new Runnable() {
      public void run() {
        try {
          timerProcess();
        }
        catch (Exception e) {
          Barfers.barf("TimeOuter.timerProcess",e);
        }
      }});
    timer.setName("TimeOuter");
    // As a daemon thread, the timer does not keep the JVM alive.
    timer.setDaemon(true);
    timer.setPriority(PRIO_TIMER);
    timer.start();
  }

  /**
   * Display readable contents of this {@link TimeOuterOld}.
   */
  public String toString() {
    String name=t_name;
    if (name==null) name="";
    long wn=whenNext;
    StringBuilder sb=new StringBuilder(128);
    sb.append('"').append(name).append('"');

    // Names are padded to 30 characters so the listing lines up. Longer names are not cut.
    int l=30-name.length();
    if (l<0) l=0;
    sb.append("                              ".substring(0,l));
    
    sb.append(" whenNext=").append(wn);
    if (wn!=0)
      sb.append(" (in ").append(wn-TimeOuterFactory.currentTimeMillis()).append(" ms)");
    
    String type;
    if (t_owner!=null)
      type="owner_interrupter";
    else
    if (socket!=null)
      type="socket_closer";
    else
    if (datagramsocket!=null)
      type="datagram_socket_closer";
    else
      type="timeout_caller";
      
    sb.append(" type=").append(type);
    return sb.toString();
  }

  /**
   * List all {@link TimeOuterOld}s that are pending, with stats.
   * @return String with readable list of {@link TimeOuterOld}s
   */
  static String listTimeOuters() {
    final Map<String,Integer> stat = new TreeMap<String,Integer>();
    StringBuilder sb=new StringBuilder(65536);
    sb.append("Timer Task: ").append(timer.toString()).append("\r\n");
    TimeOuterOld t;
    int i,total;
    Integer cnt;
    synchronized (ttlock) {
      // The entries are copied under ttlock so the listing is consistent. The statistics are
      // formatted after the lock is released.
      total=ttsize;
      for (i=0;i<ttsize;i++) {
        t=tt[i];
        sb.append("   ").append(t.toString()).append("\r\n");
        cnt=stat.get(t.t_name);
        if (cnt==null)
          cnt=1;
        else
          cnt++;
        stat.put(t.t_name,cnt);
      }
    }
    sb.append("\r\nStatistics:\r\n");
    Map.Entry<String,Integer> e;
    for (final Iterator<Map.Entry<String,Integer>> i1 = stat.entrySet().iterator(); i1.hasNext();) {
      e=i1.next();
      sb.append(' ').append(Misc.numberformatter(e.getValue(),4)).append(' ').append(e.getKey()).append("\r\n");
    }
    sb.append("----------\r\n");
    sb.append("Total: ").append(total).append("\r\n");
    return sb.toString();
  }

  /**
   * Report status of {@link TimeOuterOld} subsystem.
   */
  static String status() {
    StringBuilder sb=new StringBuilder(64);
    // ttsize is read without ttlock, so the count may be a moment out of date.
    sb.append("TIMEOUTER status: ").append(ttsize).append(" tasks");
    return sb.toString();
  }

  // ***************************************************************************
  // *** Implementation of TimeOuter interface
  // ***************************************************************************

  public synchronized void clear() {
    // cancel runs first so the timer is off tt before its targets are dropped, and timerProcess
    // cannot fire a timer with no target.
    cancel();
    t_owner=null;
    t_caller=null;
    socket=null;
    datagramsocket=null;
  }
  
  // ***************************************************************************
  // *** Implementation of Runq_Runnable interface
  // ***************************************************************************
  
  public void runq_run(int hint) {
    doFire();
  }
  
  public void runq_setName(String name) {
    runq_name=name;
  }
  
  public String runq_getName() {
    return runq_name;
  }
  
  public String desc() {
    return datagramsocket!=null?"DatagramSocket":
      (socket!=null)?"Socket":
      (t_caller!=null)?t_caller.getClass().getName():"Thread interrupter";
  }
}
