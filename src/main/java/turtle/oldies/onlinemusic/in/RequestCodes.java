/*
 * A static counter gives each PendingIntent its own request code.
 */
package turtle.oldies.onlinemusic.in;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, for PendingIntents.
 */
public final class RequestCodes {
    /**
     * Starts at 1000, so the first code is 1001; incrementAndGet keeps codes distinct across
     * threads until the int wraps.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
