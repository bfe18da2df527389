/*
 * Counts calls per host:port key in static arrays. Each time a key's count passes HOGTHRESHOLD,
 * the count restarts, an error is logged and the key's hog count rises; at 50 hog events the
 * process exits with status 2. setLog() must run first, and reset() clears a key's counts.
 */
package de.priritor.ems;

import de.priritor.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Hog
{
    static final int HOGTHRESHOLD = 100000;
    
        /**
         * Maps each key to its slot in counts and hogcounts; slots are handed out in order
         * starting at 0.
         */
        static Map<String,Integer> counters; // name->counter index
        
        static int[] counts;
        static int[] hogcounts;
       
        static int lastcounter = -1;
        
        public static void setLog() 
        {
            counters = new HashMap<String,Integer>();
            
            // The counter arrays start at 1000 names and grow in count(); count() before
            // setLog() throws a NullPointerException.
            counts = new int[1000];
            hogcounts = new int[1000];
        }
    
        public static synchronized void count(String hostport)
        {
            Integer i = counters.get(hostport);
            if(i == null)
            {
                // When the arrays are full they grow to twice the new index: index 1000 grows them
                // to 2000.
                i = new Integer(++lastcounter);
                if (lastcounter >= counts.length) {
                    counts = Arrays.copyOf(counts, 2 * lastcounter);
                    hogcounts = Arrays.copyOf(hogcounts, 2 * lastcounter);
                }
                counts[lastcounter] = 0;

                counters.put(hostport,i);
            }
            int j = i.intValue();
            // Compares the value from before the increment, so the 100001st call since the last
            // reset fires.
            if(counts[j]++ >= HOGTHRESHOLD)
            {
                counts[j] = 0;
                
                Log.getLog().error(
                    "HOG: "+System.currentTimeMillis()+" "+hostport+" "
                    + Thread.currentThread().getName());
                    ++hogcounts[j];
                    
                if(hogcounts[j] >= 50)
                    System.exit(2);
                
            }
        }
        
        public static synchronized void reset(String hostport) 
        {
            // Unknown keys are ignored.
            Integer i = counters.get(hostport);
            if(i != null) 
            {
                int j = i.intValue();
                counts[j] = 0;
                hogcounts[j] = 0;
            }
        }
}
