/*
 * Hands out unique int ids, counting up from START_VALUE; AtomicInteger keeps concurrent callers
 * from getting the same id.
 */
package de.priritor.yf_android;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdGenerator {

    private static final int START_VALUE = 0x10000000;
    private static final AtomicInteger nextId = new AtomicInteger(START_VALUE);

    public static int generate() {
        // The first call returns START_VALUE + 1.
        return nextId.incrementAndGet();
    }
}
