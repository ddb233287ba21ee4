/*
 * Counts retries and derives each delay as initialDelayMs times multiplier raised to the number of
 * retries already taken, optionally scaled by a random factor. nextDelayMs does not check the
 * limit itself, so callers ask hasRetriesLeft separately. Every method that reads or changes
 * attempts is synchronized on the instance.
 */
package util;

import java.util.Random;

/**
 * Retry delays that grow by a constant factor, up to a fixed number of retries.
 */
public class ExponentialBackoff {

    private final long initialDelayMs;
    private final int maxRetries;
    private final float multiplier;
    private final boolean jitter;
    private final Random random = new Random();

    private int attempts;

    /**
     * @param initialDelayMs delay before the first retry
     * @param maxRetries     number of retries before hasRetriesLeft returns false
     * @param multiplier     factor applied to the delay after each retry
     * @param jitter         whether each delay is randomized to between half and one and a half
     *                       times its nominal value, so that clients do not retry in step
     */
    public ExponentialBackoff(long initialDelayMs, int maxRetries, float multiplier, boolean jitter) {
        this.initialDelayMs = initialDelayMs;
        this.maxRetries = maxRetries;
        this.multiplier = multiplier;
        this.jitter = jitter;
    }

    /**
     * Starts over from the initial delay with all retries available.
     */
    public synchronized void reset() {
        attempts = 0;
    }

    public synchronized boolean hasRetriesLeft() {
        return attempts < maxRetries;
    }

    /**
     * Returns the delay for the next retry and counts that retry. For example, 1000 ms with
     * factor 2 gives 1000, 2000, 4000, ... without jitter.
     */
    public synchronized long nextDelayMs() {
        // attempts is read before it is incremented, so the first call uses exponent 0 and returns
        // initialDelayMs before any jitter.
        double delay = initialDelayMs * Math.pow(multiplier, attempts);
        attempts++;

        if (jitter) {
            // nextDouble lies in [0, 1), so the factor lies in [0.5, 1.5); a nominal 2000 ms
            // becomes anywhere from 1000 ms to just under 3000 ms.
            delay *= 0.5 + random.nextDouble();
        }

        // After many retries the double can exceed the long range or become infinite; clamping
        // keeps the result at Long.MAX_VALUE instead of overflowing.
        return (long) Math.min(delay, Long.MAX_VALUE);
    }
}
