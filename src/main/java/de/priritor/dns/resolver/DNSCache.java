/*
 * Caches DNS replies in a concurrent map keyed by name, type and class, each stored with an expiry
 * time taken from the reply. get drops an expired entry when it is asked for, and periodic sweeps
 * out the rest, so get never returns an expired reply.
 */
package de.priritor.dns.resolver;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class DNSCache {
    ConcurrentSkipListMap<String, CacheRecord> cache = new ConcurrentSkipListMap<String, CacheRecord>();
    DNSReply get(String name, int type, int cl) {
        String key;
        CacheRecord cr;
        key = genKey(name, type, cl);
        cr = cache.get(key);
        if (cr == null) {
            return null;
        }
        if (cr.expireAt < System.currentTimeMillis()) {
            // Removes the entry only if it is still this same record, so a fresh reply put
            // concurrently is kept.
            cache.remove(key, cr);
            return null;
        }
        return cr.reply;
    }
    void put(String name, int type, int cl, DNSReply reply) {
        String key;
        CacheRecord cr;
        int ttl;
        key = genKey(name, type, cl);
        // The TTL comes from the first answer record. For example, a ttl of 60 gives expireAt =
        // now + 60000 ms; a reply with no answers is kept for 300 seconds.
        if (reply.ancount > 0) {
            ttl = reply.rr_an.get(0).ttl;
        } else {
            ttl = 300;
        }
        cr = new CacheRecord();
        cr.expireAt = System.currentTimeMillis() + ttl * 1000L;
        cr.reply = reply;
        cache.put(key, cr);
    }
    static String genKey(String name, int type, int cl) {
        // Tabs separate the parts, so name "a.b" with type 1 and class 1 gives "a.b", a tab, "1",
        // a tab, "1".
        return name + "\t" + type + "\t" + cl;
    }
    /**
     * Clears out expired entries that get() is never asked for. Only the expired record itself is
     * removed, so a fresh reply stored meanwhile stays.
     */
    void periodic() {
        long t;
        t = System.currentTimeMillis();
        Iterator<Map.Entry<String, CacheRecord>> it = cache.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, CacheRecord> e = it.next();
            if (e.getValue().expireAt < t) {
                cache.remove(e.getKey(), e.getValue());
            }
        }
    }
    class CacheRecord {
        long expireAt;
        DNSReply reply;
    }
}
