package com.google.android.gms.common.api;

/** Stand-in for Play services' PendingResult (play-services-base): a result that is ready at once. */
public final class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
