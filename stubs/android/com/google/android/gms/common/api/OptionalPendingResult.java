// Stand-in for Google Play services' OptionalPendingResult: a PendingResult whose result may be
// read at once when it is done (the stand-in's always is).
package com.google.android.gms.common.api;

public class OptionalPendingResult<R extends Result> extends PendingResult<R> {
    public OptionalPendingResult(R result) {
        super(result);
    }

    public boolean isDone() {
        return true;
    }

    public R get() {
        return result;
    }
}
