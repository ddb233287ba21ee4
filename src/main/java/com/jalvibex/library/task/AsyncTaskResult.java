/*
 * Success or failure holder for background tasks; hasError is true only when the Throwable
 * constructor got a non-null error, so a null Throwable also means success.
 */
package com.jalvibex.library.task;

/**
 * Outcome of a background task: either success or the error that stopped it. Callers only ask
 * whether there was an error, so a success value is not kept.
 */
public class AsyncTaskResult<T> {
    private Throwable mError;

    public AsyncTaskResult(T result) {
    }

    public AsyncTaskResult(Throwable error) {
        mError = error;
    }

    public boolean hasError() {
        return mError != null;
    }

    public Throwable getError() {
        return mError;
    }
}
