/*
 * Collects candidate proxy addresses from several sources, probes each one as a Server and returns
 * the usable servers merged by host name, reusing results saved in the config when allowed. run
 * first tries the saved list, then enables protocols and calls feeders (a bundled hints file, DNS,
 * a web service and search-engine searches), which all push strings through addAddress. addAddress
 * filters and deduplicates them into added, then either queues each for workqueueWorker, which
 * starts a task per address, or, in dump mode, puts it straight into active for serial probing.
 * Each probe runs in _doAddress, which moves the address from active into done. _getResults waits
 * until active stays empty, then consolidates done into search_results, which run saves back to
 * the config unless stop was set.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.DNS;
import de.priritor.DNS2;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.MyBase64;
import de.priritor.TimeOuterFirer;
import de.priritor.emsc.lang.Xlate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * run clears added, active and done but does not reset stop, feeding_done, thisManyTried or
 * found_working, so these carry over if run is called again on the same instance.
 */
public class SearchServersParallel {
  /**
   * Host name whose address records feedDNSSearch resolves; each address returned becomes a
   * candidate.
   */
  private final static String DNS_NAME = "directory.example";
  /**
   * Host name whose TXT record holds a ';'-separated list of CGI relay candidates, read in
   * feedDNSSearch.
   */
  private final static String CGI_NAME = "relays.example";

  /**
   * workqueueWorker starts no new probe while this many addresses are in active, sleeping three
   * delay periods (1500 ms) before checking again.
   */
  private final static int MAX_SEARCH_THREADS = 12;
  /**
   * Pause after each poll of the work queue; after a probe is started it doubles to 1000 ms when
   * UDP probing is enabled.
   */
  private final static int SEARCHTHREAD_DELAY = 500; // in ms
  private final static int SEARCHTHREAD_DELAY_UDP = 1000; // in ms

  /**
   * Finished probes keyed by the exact address string that was probed; written by _doAddress and
   * read by addAddress, updateStatus and _getResults, always under its own lock.
   */
  final HashMap<String,Server> done = new HashMap<String,Server>();
  /**
   * Counts reachable non-U2 servers; once it exceeds 5, U2 probing is turned off unless tweaks
   * enable it.
   */
  private volatile int found_working = 0;

  /**
   * Once true, U2 entries that reach _doAddress are skipped without probing and no longer wait for
   * other searches; set by _doAddress and by updateStatus.
   */
  private volatile boolean disable_U2;

  /**
   * Every address that passed the filters and duplicate check in addAddress, including ones later
   * dropped by the type checks; its size is the total reported as searched.
   */
  private final HashSet<String> added = new HashSet<String> ();
  /**
   * Addresses pending or being probed. In serial mode it is the to-do list; in parallel mode each
   * task adds its address just before calling _doAddress.
   */
  private final HashSet<String> active = new HashSet<String> ();
  
  Tweaks tweaks;

  // whether probing protocols makes sense
  private boolean look_for_names_and_ips;
  /**
   * Set for CGI RELAYS; allows addresses containing '/' to be probed and relay sources to be
   * queried.
   */
  private boolean look_for_cgi_relays;
  
  // the proxy protocols we are looking for
  private boolean enable_https;
  private boolean enable_http;
  private boolean enable_ftp;
  private boolean enable_udp;
  private boolean enable_dns;
  private boolean enable_echo;
  /**
   * Only ever set to true, by the NON-STANDARD variant of HTTPS.
   */
  private boolean enable_https_nonstandard;
  
  /**
   * Filled either from the saved config in run or by _getResults; getResults reports null when it
   * is null or empty.
   */
  private volatile Server[] search_results;
  
  EMS ems;
  Config config;
  private SearchStatus status;
  /**
   * Protocol names from the caller; null means run picks the default set.
   */
  private String[] protos;
  /**
   * When true, run returns the servers saved in the config, without searching, if every saved
   * entry decodes.
   */
  private boolean allow_cached_data;
  

  // shared with workqueueWorker()
  private final LinkedBlockingQueue<String> workqueue = new LinkedBlockingQueue<String>();

  // status
  private volatile int lastActiveSearches = 0;
  private volatile int lastTotalSearches = 0;
  private volatile int lastFoundServers = 0;
  /**
   * Current counts recomputed by updateStatus: addresses in active, addresses in added, and usable
   * servers in done; the last* fields hold the values last shown, so the UI is only touched on
   * change.
   */
  private volatile int activeSearches = 0;
  private volatile int totalSearches = 0;
  private volatile int foundServers = 0;
  
  static final String SERVER_LIST = "serverlist";
  
  /**
   * Set by cancel and by the found-limit checks; read by feeders, addAddress and both waiting
   * loops, and when set at the end of run the results are not saved.
   */
  volatile boolean stop;
  /**
   * Set once run has finished calling the feeders; until then workqueueWorker does not count idle
   * polls toward quitting.
   */
  private volatile boolean feeding_done;
  /**
   * True in dump mode: addresses go into active and are probed one after another by
   * addAddresses_serial_process instead of through the work queue.
   */
  private boolean dontRunInParallel;

  /**
   * Zero means no limit; otherwise reaching this many usable servers in done sets stop.
   */
  private int stopAfterThisManyFound;
  /**
   * Zero means no limit; otherwise addAddress rejects new addresses once thisManyTried reaches it.
   */
  private int stopAfterThisManyTried;
  /**
   * Incremented in addAddress for each address that passes all filters, only while a tried limit
   * is set.
   */
  private volatile int thisManyTried;

  /**
   * config may be null; run then uses ems.newConfig.
   */
  public SearchServersParallel (EMS ems, Config config, SearchStatus status, String[] protos, boolean allow_cached_data) {

    this.ems = ems;
    this.config = config;
    this.status = status;
    this.protos = protos;
    this.allow_cached_data = allow_cached_data;
  }
  
  public void setStopAfterFound (int count) {
    stopAfterThisManyFound = count;
  }
  
  public void setStopAfterTried (int count) {
    stopAfterThisManyTried = count;
  }
  
  /**
   * Runs the whole search on the calling thread and returns only after results are consolidated;
   * on a cache hit or with no tweaks it returns before any probing.
   */
  void run () {

    if (config == null)
      config = ems.newConfig;

    if (allow_cached_data) {
      // check to see if we have enough servers in the config file
      List<String> saved = config.get(Config.FOUND_SERVERS);

      // Repeats until every saved entry decodes: an entry that fails is removed from the list
      // returned by config.get, and the outer loop starts over with the shorter list. Example:
      // with entries A, B, C where B fails, the first pass stops at B and the second pass decodes
      // A and C into a two-element array. An empty list ends the loop with search_results still
      // null.
      for ( ; saved != null && saved.size() > 0 && search_results == null; ) {

        search_results = new Server[saved.size()];
        for (int i=0; i<saved.size(); i++) {
          String s = saved.get(i);
        
          byte[] tmp = MyBase64.base64ToByteArray(s);
          try {
            Server server = new Server(tmp);
            search_results[i] = server;
          } catch (Exception e) {
            // This means the saved data is unusable
            saved.remove(i);
            search_results = null;
            break;
          }
        }
      }

      // The cached array is returned only when no slot is null; otherwise run falls through to a
      // fresh search.
      if (search_results != null) {
        for (Server s : search_results) 
          if (s == null)
          {
            search_results = null;
            break;
          }
        
        if (search_results != null) return;
      }
    }

    // Without tweaks no protocol is enabled and nothing is probed, so run returns with
    // search_results unchanged.
    tweaks = Tweaks.get(config.get(Config.TWEAKS));
    if (tweaks == null) {
      return;
    }
    
    // if no proxy names were given, use them all
    if (protos == null) {
      // try to connect to a HTTPS-proxy via HTTP CONNECT:
      if (!tweaks.protocolDisabled("HTTPS/non-standard"))
        setEnableProtocol("HTTPS/non-standard", true);
      else {
        // Plain HTTPS is requested only when the non-standard variant is disabled, since that
        // variant already sets enable_https.
        if (!tweaks.protocolDisabled("HTTPS"))
          setEnableProtocol("HTTPS", true);
      }
      if (!tweaks.protocolDisabled("HTTP"))
        setEnableProtocol("HTTP", true);
      if (!tweaks.protocolDisabled("FTP"))
        setEnableProtocol("FTP", true);
      if (!tweaks.protocolDisabled("UDP"))
        setEnableProtocol("UDP", true);
      // CGI RELAYS and DNS are opt-in and need protocolEnabled, while HTTP, FTP and UDP are on
      // unless protocolDisabled.
      if (tweaks.protocolEnabled("CGI RELAYS"))
        setEnableProtocol("CGI RELAYS", true);
      if (tweaks.protocolEnabled("DNS"))
        setEnableProtocol("DNS", true);
    } else {
      // Caller-given names are enabled unless tweaks disable them; null entries are skipped.
      for (String pr: protos) {
        if (pr == null)
          continue;
        if (tweaks.protocolDisabled(pr))
          continue;
        setEnableProtocol(pr, true);
      }
    }

    if (ems.dump != null)
      ems.dump.dump("config for searching servers", config.toString());

    added.clear();
    active.clear();
    done.clear();

    if (ems.dump != null) {
      // Dump mode: the feeders and the probing of every address run in turn inside one task handed
      // to TimeOuterFirer.
      dontRunInParallel = true;
      
      TimeOuterFirer.fire(new Runnable() {
        @Override
        public void run()
        {
          String who = null;
          try {
            // who names the current step, so a failure is logged with the step that raised it.
            who = "feedHints";
            feedHints();
            if (stop)
              return;
            who = "feedDNSSearch";
            feedDNSSearch();
            if (stop)
              return;
            who = "feedCryptSearch";
            feedCryptSearch();
            if (stop)
              return;
            who = "feedBingSearch";
            feedBingSearch();
            if (stop)
              return;
            who = "feedAskSearch";
            feedAskSearch();
            if (stop)
              return;
            who = "feedIxquickSearch";
            feedIxquickSearch();
            if (stop)
              return;
            who = "addAddress_serial_process";
            // Runs only after all feeders, so active already holds every accepted address when
            // probing starts.
            addAddresses_serial_process();
          } catch (Exception e){ Barfers.barf("SearchServersParallel "+who, e); }
        }
      });
      
      try {
        // Gives the fired task time to queue addresses before _getResults starts counting idle
        // ticks; if active were still empty, three ticks of 500 ms would end the wait.
        Thread.sleep(3000);
      } catch (InterruptedException e) {
      }
      
    } else {

      TimeOuterFirer.fire(new Runnable() {
        @Override
        public void run ()
        {
          // The worker drains workqueue while this thread keeps feeding it, and runs until stop or
          // until it has stayed idle after feeding_done.
          workqueueWorker();
        }});
      
      // Feeders run in this fixed order on the calling thread; each later one is skipped once stop
      // is set.
      feedHints();
      if (!stop)
        feedDNSSearch();
      if (!stop)
        feedCryptSearch();
      if (!stop)
        feedBingSearch();
      if (!stop)
        feedAskSearch();
      if (!stop)
        feedIxquickSearch();
    }

    // Lets the worker start counting idle polls; _getResults then blocks until no search has been
    // active for three ticks.
    feeding_done = true;
    _getResults();

    // The results are saved to the config only when the search was not cancelled. An encoding
    // failure sets l to null, and the saved list is then kept as it was.
    if (!stop) {
      // Each result is stored as Base64 of its saveable bytes, the same form the cached-data
      // branch decodes.
      ArrayList<String> l = new ArrayList<String> (search_results.length);
      for (Server s : search_results) 
        try {
          byte[] b = s.toSaveable();
          if (l != null)
            l.add(MyBase64.byteArrayToBase64(b));
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
          l = null;
        }
      if (l != null) {
        // The saved list is replaced as a whole, then the config is written through the shared
        // save task.
        config.get(Config.FOUND_SERVERS).clear();
        config.get(Config.FOUND_SERVERS).addAll(l);
        Main.saveConfigTask.run();
      }
    }
  }

  /**
   * Only sets stop; feeders, addAddress, workqueueWorker and _getResults read it and wind down.
   */
  public void cancel() {
    if (ems.dump != null)
      ems.dump.dump("signal received", "cancel");
    stop = true;
  }

  // "proto" is a string. The string can be split by '/' to provide a variant/version.
  // Examples:
  //   "HTTPS/non-standard"
  //   "HTTPS"
  //   "HTTP"
  //   "UDP"
  private void setEnableProtocol (String proto, boolean flag) {
    if (proto == null)
      return;
    // The name is upper-cased first, so matching ignores case; the part before '/' is the protocol
    // and the next part its variant. Example: "https/non-standard" gives HTTPS with variant
    // NON-STANDARD, setting enable_https, enable_https_nonstandard and look_for_names_and_ips.
    String tmp = proto.toUpperCase();
    String variant = null;
    String _split[] = Misc.StringSplit(tmp, '/');
    if (_split.length > 1)
    {
      tmp = _split[0];
      variant = _split[1];
    }
    // HTTPS is matched with contains, so any name holding it counts; the others must match
    // exactly, and an unknown name changes no flag.
    if (tmp.contains("HTTPS")) {
      enable_https = flag;
      look_for_names_and_ips = true;
      if (variant != null)
        if (variant.contains("NON-STANDARD"))
         enable_https_nonstandard = true;
    } else if ("HTTP".equals(tmp)) {
      enable_http = flag;
      look_for_names_and_ips = true;
    } else if ("FTP".equals(tmp)) {
      enable_ftp = flag;
      look_for_names_and_ips = true;
    }
    else if ("UDP".equals(tmp)) {
      enable_udp = flag;
      look_for_names_and_ips = true;
    } else if ("CGI RELAYS".equals(tmp)) {
      // Unlike the other branches this ignores flag and only turns relay search on.
      this.look_for_cgi_relays = true;
    } else if ("DNS".equals(tmp)) {
      enable_dns = flag;
      look_for_names_and_ips = true;
    } else if ("ECHO".equals(tmp)) {
      enable_echo = flag;
      look_for_names_and_ips = true;
    }
    if (ems.dump != null)
      ems.dump.dump("setEnableProtocol", tmp+"="+flag);
  }

  // reject private and link-local addresses
  private boolean exclude (String s) {
    if (s.startsWith("0::"))
      return true;
    if (s.startsWith("10."))
      return true;
    if (s.startsWith("169.254."))
      return true;
    if (s.startsWith("192.168."))
      return true;
    if (s.startsWith("172.")) {
      int n = Misc.extractInt(s, 4);
      if (n >= 16 && n <= 31)
        return true;
    }
    return false;
  }

  /**
   * Entry point for every candidate from every feeder, possibly called from several threads; a
   * string holding several candidates separated by ';' is handled recursively. The duplicate check
   * records the address in added before the type checks, so an address they reject is still
   * counted and is never retried.
   */
  void addAddress (String s) {

    if (stop)
      return;
    
    if (s == null || s.length() < 7)
      return;
    
    if (stopAfterThisManyTried != 0 && thisManyTried >= stopAfterThisManyTried)
      return;

    String x[] = Misc.StringSplit(s, ';');
    if (x.length > 1)
    {
      for (String t : x) addAddress(t);
      return;
    }

    // reject private and link-local addresses
    if (exclude(s))
      return;

    if (tweaks.skipThis(s))
      return;

    // Check and insert under one lock, so two threads offering the same address cannot both pass.
    synchronized (added) {
      if (added.contains(s))
        return;

      added.add(s);
    }

    if (Misc.smellsLikeIPv6(s))
    {
      if (!ems.enable_ipv6())
        return;

      if (!look_for_names_and_ips)
        return;
    }
    else if (Misc.looksLikeIP(s)) {

      // IPv4 literals are kept only when the configured connection protocol is unset (0) or one of
      // 4, 46 or 64.
      int x2 = ems.newConfig.get(Config.SERVER_CONNECTION_PROTOCOL, 0);
      if (x2 != 0 &&
          x2 != 4 &&
          x2 != 46 &&
          x2 != 64)
        return;

      if (!look_for_names_and_ips)
        return;
    }
    else if (s.indexOf('/') >= 0) {

      // A '/' marks a CGI relay, which is only taken while relay search is on.
      if (!look_for_cgi_relays)
        return;
    } 
    else if (!"U2".equals(s.substring(0,2)))
    {
      // A plain host name is still probed itself; in addition, if its TXT record starts with U2,
      // that record is fed back through addAddress as a separate candidate.
      String new_cgi = DNS.instance().lookupRecord(s, "TXT");
      if (new_cgi != null && new_cgi.length() > 2 && "U2".equals(new_cgi.substring(0, 2)))
        addAddress (new_cgi);
    }      
    
    
    // Counted only while a tried limit is set, so the counter stays 0 otherwise.
    if (stopAfterThisManyTried != 0)
      thisManyTried++;
    
    // Counts usable entries in done, stopping after 9999 because ++idx is tested before each step;
    // reaching the limit sets stop, yet this address is still dispatched below.
    if (stopAfterThisManyFound > 0) {
      int found = 0;
      // find all lines marked as "usable"
      synchronized (done) {
        int idx = 0;
        for (Iterator<Map.Entry<String, Server>> iter = done.entrySet().iterator();
             iter.hasNext() == true && ++idx < 10000; ) {
          Server server = iter.next().getValue();
          if (server.getBoolean("usable"))
            found++;
        }
      }
      
      if (found >= stopAfterThisManyFound) {
        stop = true;
      }
    }
    

    if (dontRunInParallel)
      addAddress_serial(s);
    else
      addAddress_parallel(s);
  }
  
  /**
   * In serial mode active is the pending list that addAddresses_serial_process takes entries from.
   */
  private void addAddress_serial (String s) {
    synchronized (active) {
      active.add(s);
    }
  }
  
  // workhorse
  private void _doAddress (String s) {

    updateStatus();

    // U2 searches are handled differently from all others
    boolean allow_parallel = false;
    int slash = -1;

    // In parallel mode, while U2 is not disabled and tweaks do not enable it, a U2 entry polls
    // active once a second until every entry there starts with U2. Its own entry is already in
    // active but does not block, since it starts with U2.
    if ("U2".equals(s.substring(0, 2))) {

      boolean waitForNoOtherU2 = false;
      
      if (!dontRunInParallel && !disable_U2) {
        // a U2 search waits until no other kind of search is running
        waitForNoOtherU2 = true;
      }
        
      // However, if the user explicitly asks for U2 to be enabled, we should do so regardless
      // and NOT wait
      if (tweaks != null && tweaks.enableU2())
        waitForNoOtherU2 = false;
      
      // wait until only U2 searches are running
      if (waitForNoOtherU2)
      {
        boolean sleep = true;
        while (sleep) {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
          }
        
          synchronized (active) { 
            sleep = false;
            for (String tmp : active) {
              if (!"U2".equals(tmp.substring(0, 2))) {
                sleep = true;
                break;
              }
            }
          }
        }
      }
    } else {
      // slash stays -1 for U2 entries, so they are probed only when names and IPs are searched
      // for.
      allow_parallel = true;
      slash = s.indexOf('/');
    }

    // U2 searches are skipped once disabled
    if (!allow_parallel && disable_U2)
      ;
    // only insert into the working set "interesting" servers
    else if ((look_for_cgi_relays && slash >= 0)
        ||
        (look_for_names_and_ips && slash < 0)) {

      // The Server gets this instance and the protocol flags chosen in setEnableProtocol; after
      // start, isReachable decides whether it counts toward found_working.
      Server server = new Server(ems, s, null, config, status, this, enable_https, enable_http, enable_ftp,
          enable_udp, enable_dns, enable_echo, enable_https_nonstandard);
          
      server.start();
      // Only non-U2 servers count; the sixth reachable one disables U2 unless tweaks enable it.
      if (server.isReachable() && allow_parallel)
        if (++found_working > 5)
        {
          // disable U2 unless the user explicitly enabled it
          if (tweaks == null || !tweaks.enableU2())
            disable_U2 = true;
        }
      
      // Keyed by the probed string, so several addresses of one host stay separate here and are
      // merged by name in _getResults.
      synchronized (done) {
        done.put (s, server);
      }
    }
    
    // this address is no longer active
    synchronized (active) {
      // Without this removal addAddresses_serial_process would pick the same entry again, and the
      // idle checks would never see active empty.
      active.remove(s);
    }
  }

  // "serial" is here relative to the main thread, i.e. no new threads will be spawned
  private void addAddresses_serial_process() {
    
    // Takes whichever entry the set's iterator yields first and ends when active is empty;
    // _doAddress removes the entry, so the loop advances.
    while (true) {
      
      String tmp = null;
      synchronized (active) {
        Iterator<String> iter = active.iterator();
        if (iter.hasNext() == false)
          return;
        tmp = iter.next();
      }

      _doAddress(tmp);
    }
  }

  private void addAddress_parallel (final String s) {
    // The queue is unbounded, so put does not wait and feeders do not block here.
    synchronized (workqueue) {
      try {
        workqueue.put(s);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Single consumer of workqueue: it starts at most one probe per pause and holds off while
   * MAX_SEARCH_THREADS addresses are active. Example without UDP: each start is followed by 500 ms
   * of sleep, so at most two probes start per second; with UDP the pause is 1000 ms.
   */
  private void workqueueWorker () {

    int last_activeSize = 0;
    // The worker quits on stop, or after 15 consecutive empty polls while nothing is active and the
    // feeders are done, which is about 7.5 s of idle time at 500 ms per poll.
    while (!stop && last_activeSize < 15) 
    {
      final int activeSize;
      synchronized (active) {
        activeSize = active.size();
      }
  
      if (activeSize >= MAX_SEARCH_THREADS) {
        try {
          // wait for running searches to finish
          Thread.sleep(SEARCHTHREAD_DELAY * 3);
        } catch (InterruptedException e) {
        }
      } else {
        if (stop)
          break;
  
        final String tmp;
        synchronized (workqueue) {
          tmp = workqueue.poll();
        }
        if (tmp == null) {
          // Idle polls count only when nothing is active and feeders are done; any started probe
          // resets the count.
          if (activeSize == 0 && feeding_done)
            ++last_activeSize;

          try {
            Thread.sleep(SEARCHTHREAD_DELAY);
          } catch (InterruptedException e) {
          }
        } else {
          last_activeSize = 0;
          
          // The address enters active inside the task, right before _doAddress removes it again;
          // failures are logged and do not end the worker.
          TimeOuterFirer.fire(new Runnable() {
            @Override
            public void run() {
              try {
                synchronized (active) {
                  active.add(tmp);
                }
                  
                _doAddress(tmp);
              } catch (Exception e) {
                Barfers.barf("SearchServersParallel.addAddress_parallel", e);
              }
            }
          });
          
          // UDP searches are spaced further apart
          int delay = SEARCHTHREAD_DELAY;
          if (enable_udp)
            delay += SEARCHTHREAD_DELAY;
          
          try {
            Thread.sleep(delay);
          } catch (InterruptedException e) {
          }
        }
      }
    }
  }

  /**
   * Number of distinct addresses accepted by addAddress so far.
   */
  public int searchesTotal () {
    synchronized (added) {
      return added.size();
    }
  }
  /**
   * Number of addresses pending in serial mode or being probed.
   */
  public int searchesRunning () {
    synchronized (active) {
      return active.size();
    }
  }

  /**
   * Blocks until the search is quiet or stopped, then builds search_results from usable entries of
   * done merged by server name.
   */
  private void _getResults () {

   if (status != null)
     status.SearchStatus_text_detail(Xlate.get("SS_WaitingForResults"));

   if (ems.dump != null)
     ems.dump.dump("WIZARD_CONNECTABLE_SERVERS", "waiting for results");

    // wait until no search has been running for three ticks
    int ticks_tillDone = 0;
    while (true) {

      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
      }

      // activeSearches holds the value from the previous updateStatus call, made here on the prior
      // tick or by a probe, so the decision lags by up to one tick. With no probe active the loop
      // ends after three ticks, about 1.5 s.
      if (activeSearches > 0) {
        ticks_tillDone = 0;
      } else {
        ++ticks_tillDone;
      }

      updateStatus();

      // Are we done?
      if (stopAfterThisManyFound > 0 && foundServers >= stopAfterThisManyFound)
        stop = true;

      // stop ends the wait at once, whether set by cancel, a limit or the check above.
      if (ticks_tillDone >= 3 || stop)
        break;
    }

    if (status != null) {
      status.SearchStatus_done_major(100);
      status.SearchStatus_text_detail(Xlate.get("SS_CONSOLIDATING"));
      if (ems.dump != null)
        ems.dump.dump("WIZARD_CONNECTABLE_SERVERS", "now consolidating results");
    }

    // get all complete results from this run
    // One ServerId can point to multiple server instances, and they may be accessible by different protocols.
    // The result for a ServerId id must contain the overall list of all services and their protocol-variants.

    HashMap<String, Server> map = new HashMap<String, Server>();
    synchronized (done) {

      int idx = 0;
      // Only usable entries with a name are kept; the first entry for a name is stored as is and
      // each later one is combined with it through Server.merge. Example: two addresses both named
      // X and reachable by different protocols end up as one merged Server for X. At most 9999
      // entries are read.
      for (Iterator<Map.Entry<String, Server>> iter = done.entrySet().iterator(); iter.hasNext() == true && ++idx < 10000; ) {

        // get next server result
        final Map.Entry<String, Server> entry = iter.next();
        if (entry == null)
          continue;
        Server server = entry.getValue();

        // get "hostname" from result
        if (server == null)
          continue;
        String key = server.getString("name");
        if (key == null)
          continue;

        // ignore all servers that don't have a usable service
        if (server.getBoolean("usable") == false)
          continue;

        Server server2 = (Server) map.get(key);

        // There is no Server for this hostname - create one and add it to our result list
        if (server2 == null) {
          map.put(key, server);
          continue;
        }

        // There already is a Server for this hostname - add the data for the new server.
        map.put(key, Server.merge(server2, server));
      }
    }
    
    // Copies the merged map into an array of exactly its size, in HashMap iteration order.
    Server[] new_search_results = new Server[map.size()];
    int idx2 = 0;
    for (Iterator<Map.Entry<String, Server>> iter = map.entrySet().iterator(); iter.hasNext() == true && idx2 < 10000; idx2++) 
      new_search_results[idx2] = iter.next().getValue();
    search_results = new_search_results;
    
    if (ems.dump != null) {
      for (Server s : new_search_results)
        ems.dump.dump("WIZARD FOUND CONNECTABLE SERVER", s.dump());
    }
  }

  private volatile int lastActiveCount = 0;
  private volatile long last_shown = 0;
  private final Object updateStatusMutex = new Object();

  /**
   * Recomputes the three counters from active, added and done, each under its own lock, and pushes
   * them to the UI only when one changed.
   */
  private void updateStatus() {
    // get current number of running searches
    foundServers = 0;
    synchronized (active) {
      activeSearches = active.size();
    }

    synchronized (added) {
      totalSearches = added.size();
    }

    // get current found servers
    synchronized (done) {
      int idx = 0;
      for (Iterator<Map.Entry<String, Server>> iter = done.entrySet().iterator(); iter.hasNext() == true && ++idx < 10000; ) {

        // get next server result
        final Server server = iter.next().getValue();

        // count only usable servers
        if (server.getBoolean("usable") == false)
          continue;

        foundServers++;
        
        // More than eight usable servers turn U2 off regardless of tweaks.
        if (foundServers > 8)
          disable_U2 = true;
      }
    }

    // update the UI
    if (status != null) {
      synchronized (updateStatusMutex) {
        // The mutex keeps concurrent callers from interleaving UI updates and writes to the last*
        // fields.
        if (lastActiveSearches != activeSearches || lastTotalSearches != totalSearches
            || lastFoundServers != foundServers) {
          // Progress is active searches as a percentage of all accepted ones: 3 active out of 12
          // gives 25.
          status.SearchStatus_done_major(activeSearches * 100 / totalSearches);
          status.SearchStatus_text_major(Xlate.get("SS_Status", totalSearches, activeSearches));
          status.SearchStatus_text_minor(Xlate.get("SS_FOUND", foundServers));

          lastActiveSearches = activeSearches;
          lastTotalSearches = totalSearches;
          lastFoundServers = foundServers;

          if (ems.dump != null) {
            synchronized (active) {
            
              long now = System.currentTimeMillis();
              // The running list is dumped at most every 5 s and only when the active count
              // changed since the last dump.
              if (active.size() != lastActiveCount && now - last_shown >= 5000) {
                last_shown = now;
                lastActiveCount = active.size();

                StringBuilder sb = new StringBuilder();
                sb.append("still running:\r\n");

                for (Iterator<String> iter = active.iterator(); iter.hasNext() == true; ) {
                  String s = iter.next();
                  sb.append("   ");
                  sb.append(s);
                  sb.append("\r\n");
                }

                ems.dump.dump("WIZARD_CONNECTABLE_SERVERS", sb.toString());
              }
            }
          }
        }
      }
    }
  }

  //the following code always runs synchronously
  public Server[] getResults (boolean run_if_not_until) {

    // When true the whole search runs first and blocks the caller; when false the last results are
    // returned as they are. An empty array is reported as null.
    if (run_if_not_until) 
      run();

    if (search_results != null && search_results.length != 0)
      return search_results;

    return null;
  }
  /**
   * Runs the search and returns its results.
   */
  public Server[] getResults () {
    return getResults(true);
  }

  // ---- read via /assets the file assets/serverlist and process it ----

  private void feedHints () {
    feedHintsFromFile();
  }
  private void feedHintsFromFile () {
    // Reads the bundled asset named by SERVER_LIST.
    feedHintsFromFile(SERVER_LIST);
  }  

  // note that the entries out of the file get run (called) in a random order
  private void feedHintsFromFile (String serverlist) {

    // Reads lines of the form keyword value and sorts the values by keyword, then feeds them:
    // names, IPv4, IPv6 when enabled and CGI relays when searched for are shuffled together, then
    // U2 keys for IPv4, and last, with IPv6 enabled, U2 keys for IPv6, each U2 group in file
    // order.
    if (stop)
      return;

    if (tweaks.isDisabled("hints"))
      return;

    ArrayList<String> probe_DNSNames_ok = new ArrayList<String> ();
    ArrayList<String> probe_IPv4_ok = new ArrayList<String> ();
    ArrayList<String> probe_IPv6_ok = new ArrayList<String> ();
    ArrayList<String> probe_u2Keys_v4_ok = new ArrayList<String> ();
    ArrayList<String> probe_u2Keys_v6_ok = new ArrayList<String> ();
    ArrayList<String> probe_CGIRelays_ok = new ArrayList<String> ();

    Pattern p1a = Pattern.compile("(.*?)(?:^|\\s+)#.*");
    
    try {
      InputStream is = ems.readAsset(SearchServersParallel.class, serverlist);
      if (is == null) {
        Log.getLog().error("no serverlist file: "+serverlist);        
        return;
      }

      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String strLine;
      while ((strLine = br.readLine()) != null) {

        String line = strLine;
        line = line.trim();

        Matcher m1a = p1a.matcher(line);
        if (m1a.matches())
          line = m1a.group(1);
        
        if ("".equals(line))
          continue;
        // Exactly two tokens are accepted; one token, more than two, or an unknown keyword is
        // logged at debug level and ignored.
        String tok[] = Misc.StringSplitWhitespace(line);
        
        String what = tok[0];
        boolean barf = false;
        if (tok.length == 1)
          barf = true;
        else
        
        switch (tok.length) {
          case 2:
            String what2 = tok[1];

            // ip is an alias of ipv4 and u2 of u2_4; values are kept as written and filtered later
            // by addAddress.
            if (("name").equals(what)) {
              probe_DNSNames_ok.add(what2);
            } else if (("ipv4").equals(what) || ("ip").equals(what)) {
              probe_IPv4_ok.add(what2);
            } else if (("ipv6").equals(what)) {
              probe_IPv6_ok.add(what2);
            } else if (("u2_4").equals(what) || ("u2").equals(what)) {
              probe_u2Keys_v4_ok.add(what2);
            } else if (("u2_6").equals(what)) {
              probe_u2Keys_v6_ok.add(what2);
            } else if (("cgi_relay").equals(what)) {
              probe_CGIRelays_ok.add(what2);
            } else
              barf = true;
            break;
            
          default:
            barf = true;
        }
        
        if (barf)
          Log.getLog().debug(serverlist+": no such command or wrong number of arguments: "+line);
      }

      is.close();
    } catch (IOException e) {
      // A read error is only logged; entries collected before it are still fed below.
      Log.getLog().error("cannot read serverlist file: "+serverlist);

    }

    ArrayList<String> probe = new ArrayList<String> ();
    probe.addAll(probe_DNSNames_ok);
    probe.addAll(probe_IPv4_ok);
    if (ems.enable_ipv6()) {
      probe.addAll(probe_IPv6_ok);
    }
    if (look_for_cgi_relays) {
      probe.addAll(probe_CGIRelays_ok);
    }
    // Shuffling spreads probes across the list instead of following file order.
    Collections.shuffle(probe);

    for (String tmp: probe) {
      if (stop)
        break;
      
      addAddress(tmp);
    }

    if (stop)
      return;
    
    probe = new ArrayList<String> ();
    probe.addAll(probe_u2Keys_v4_ok);
    
    for (String tmp: probe) {
      if (stop)
        break;
      
      // add U2 keys last
      addAddress(tmp);
    }

    if (stop)
      return;
    
    if (ems.enable_ipv6()) {
      probe = new ArrayList<String> ();
      probe.addAll(probe_u2Keys_v6_ok);
      
      for (String tmp: probe) {
        if (stop)
          break;
        
        // add U2 keys last
        addAddress(tmp);
      }
    }
  }

  // ---- ask DNS for server addresses ----

  private void feedDNSSearch () {

    // Skipped when stopped, disabled in tweaks, or when the config asks to avoid DNS.
    if (stop)
      return;
    
    if (tweaks.isDisabled("dnssearch"))
      return;

    if (ems.newConfig.get(Config.AVOID_DNS, false))
      return;

    if (look_for_names_and_ips) {
      if (status != null)
        status.SearchStatus_text_detail(Xlate.get("SS_AskingDNSsystem"));

      // If there are several WAN addresses, we want them all.
      String[] ret = DNS2.lookupIPs(DNS_NAME, 0);
      if (ret != null) {
        for (String r1 : ret) {
          // IPv6 answers are dropped here when IPv6 is off.
          if (!ems.enable_ipv6()) {
            if (Misc.smellsLikeIPv6(r1))
              continue;
          }
          addAddress(r1);
        }
      } else
        Log.getLog().error("could not resolve "+DNS_NAME);
    }

    if (look_for_cgi_relays) {
      if (status != null)
        status.SearchStatus_text_detail(Xlate.get("SS_AskingDNSsystem"));

      // The TXT value is split on ';' into separate relay candidates.
      String tmp = DNS2.lookupRecord(CGI_NAME, "TXT");
      if (tmp != null) {
        String tmp2[] = Misc.StringSplit(tmp, ';');
        for (String tmp3 : tmp2)
          addAddress(tmp3);
      }
    }
  }

  // ---- get lists of servers from the web service ----

  private void feedCryptSearch () {
    if (stop)
      return;
    
    if (tweaks.isDisabled("cryptsearch"))
      return;

    // Asks CryptWebSearch for direct server addresses, then, with IPv6 enabled, queries a second
    // endpoint with the IPv6 label.
    if (look_for_names_and_ips) {

      CryptWebSearch cws = new CryptWebSearch(ems, config, status);
      String[] ret = cws.getResults();
      if (ret != null && ret.length > 0) {
        for (String r1 : ret)
          addAddress(r1);
      }
      
      if (ems.enable_ipv6()) {
        cws = new CryptWebSearch(ems, config, status, "/cgi-bin/freedom-servers-04071776.cgi", "SS_DirectServersIPv6");
        ret = cws.getResults();
        if (ret != null && ret.length > 0) {
          for (String r1 : ret)
            addAddress(r1);
        }
      }
    }
  }

  // ---- Search on Bing for EMS servers  ----

  private void feedBingSearch () {

    // Runs one search per wanted kind: direct servers, IPv6 direct servers when enabled, and CGI
    // relays; the numeric keys and strings are passed to the searcher unchanged.
    if (tweaks.isDisabled("bingsearch"))
      return;

    if (status != null)
      status.SearchStatus_text_detail(Xlate.get("SS_AskingSearchEngines"));

    if (look_for_names_and_ips) {
      long MSQueen = 117774704L; 
      feedBingSearch("SS_DirectServers", MSQueen, "Eat My Shorts!");

      if (ems.enable_ipv6()) {
        MSQueen = 67573622L;
        feedBingSearch("SS_DirectServersIPv6", MSQueen, "Burp!");
      }
    }

    if (look_for_cgi_relays) {

      long MSR = 118562819L; 
      feedBingSearch("SS_CGIServers", MSR, "Oi!");
    }
  }

  // run multiple "parallel" searches to the web

  private void feedBingSearch (String type, long key, String brag) {

    // The tweak is checked here too, so this overload also returns early when called directly.
    if (tweaks.isDisabled("bingsearch"))
      return;

    BingSearchParallel bs = null;

    bs = new BingSearchParallel (ems, config, key, status, type, brag); 
    bs.start();
    String[] ret = bs.getResults();
    if (ret != null && ret.length > 0) {
      for (String r1 : ret)
      {
        // A result string may hold several addresses separated by ';', each passed to addAddress
        // on its own.
        String x[] = Misc.StringSplit(r1, ';');
        for (String r2 : x)
          addAddress(r2);
      }
    }
  }
  
  // ---- Search on Ask for EMS servers  ----

  private void feedAskSearch () {

    if (tweaks.isDisabled("asksearch"))
      return;

    // Only CGI relay searches go through this searcher.
    if (status != null)
      status.SearchStatus_text_detail(Xlate.get("SS_AskingSearchEngines"));

    if (look_for_cgi_relays) {

      long MSR = 118562819L; 
      feedAskSearch("SS_CGIServers", MSR, "Oi!");
    }
  }

  // run multiple "parallel" searches to the web

  private void feedAskSearch (String type, long key, String brag) {

    if (tweaks.isDisabled("asksearch"))
      return;

    AskSearchParallel bs = null;

    bs = new AskSearchParallel (ems, config, key, status, type, brag); 
    bs.start();
    String[] ret = bs.getResults();
    if (ret != null && ret.length > 0) {
      for (String r1 : ret)

    	{
        // Same splitting as in the other searchers: each ';'-separated part is a separate
        // candidate.
        String x[] = Misc.StringSplit(r1, ';');
        for (String r2 : x)
          addAddress(r2);
      }
    }
  }

  // ---- Search on Ixquick for EMS servers  ----

  private void feedIxquickSearch () {

    if (tweaks.isDisabled("ixquicksearch"))
      return;

    // Runs direct-server searches through this searcher, with an IPv6 search when enabled.
    if (status != null)
      status.SearchStatus_text_detail(Xlate.get("SS_AskingSearchEngines"));

    if (look_for_names_and_ips) {
      long MSQueen = 117774704L; 
      feedIxquickSearch("SS_DirectServers", MSQueen, "Eat My Shorts!!");
      if (ems.enable_ipv6()) {
        MSQueen = 67573622L;
        feedIxquickSearch("SS_DirectServersIPv6", MSQueen, "Burp!!");
      }
    }

    if (look_for_cgi_relays) {

      long MSR = 118562819L; 
      feedBingSearch("SS_CGIServers", MSR, "Oi!");
    }
  }

  // run multiple "parallel" searches to the web

  private void feedIxquickSearch (String type, long key, String brag) {

    if (tweaks.isDisabled("ixquicksearch"))
      return;

    IxquickSearchParallel bs = null;

    bs = new IxquickSearchParallel (ems, config, key, status, type, brag); 
    bs.start();
    String[] ret = bs.getResults();
    if (ret != null && ret.length > 0) {
      for (String r1 : ret)
        {
          // Each ';'-separated part of a result is offered to addAddress separately.
          String x[] = Misc.StringSplit(r1, ';');
          for (String r2 : x)
            addAddress(r2);
        }
    }
  }

}
