// Stand-in for Google Play services' PendingResult. The stand-in APIs answer at once, so the
// result is always ready and a callback is called straight away, on the caller's thread.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    protected final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
