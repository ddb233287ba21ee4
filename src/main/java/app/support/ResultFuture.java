/*
 * One-shot Future completed from outside: a producer calls set or cancel, and any number of
 * threads wait in get on a count-one latch until one of them happens.
 */
package app.support;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed from outside with set. get blocks until then. Only the first set or cancel
 * counts.
 */
public class ResultFuture<T> implements Future<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile T result;
    private volatile boolean cancelled;

    public void set(T value) {
        // The lock makes the isDone check and countDown a single step, so of two racing set calls,
        // or a set racing cancel, only one takes effect.
        synchronized (this) {
            if (isDone()) {
                return;
            }
            // result is written before countDown, so a thread released from await sees the value.
            result = value;
            done.countDown();
        }
    }

    /**
     * mayInterruptIfRunning is ignored, because no running task thread is tracked.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (this) {
            if (isDone()) {
                return false;
            }
            cancelled = true;
            done.countDown();
            return true;
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        done.await();
        return getResult();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // await returns false when the time ran out before set or cancel; the future itself stays
        // incomplete.
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return getResult();
    }

    /**
     * After cancel, every get throws CancellationException; a value set as null comes back as
     * null.
     */
    private T getResult() {
        if (cancelled) {
            throw new CancellationException();
        }
        return result;
    }
}
