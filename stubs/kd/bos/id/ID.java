// Stand-in for the platform's ID service: ids from the clock, never the same twice.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() << 12);

    public static long genLongId() {
        return LAST.incrementAndGet();
    }
}
