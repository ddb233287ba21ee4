package com.jalvibex.library.task;

/**
 * Outcome of a background task: either a result or the error that stopped it.
 */
public class AsyncTaskResult<T> {
    private T mResult;
    private Throwable mError;

    public AsyncTaskResult(T result) {
        mResult = result;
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

    public T getResult() {
        return mResult;
    }
}
