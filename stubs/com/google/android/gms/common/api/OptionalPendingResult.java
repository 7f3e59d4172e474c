/* Stand-in for Google Play services (com.google.android.gms, Google sign-in), which needs the Play
 * services app that no machine here has: only the members the app calls. See Auth. */
package com.google.android.gms.common.api;

/** A pending result that may already be done (a cached sign-in). */
public class OptionalPendingResult<R extends Result> extends PendingResult<R> {
    public boolean isDone() {
        return hasResult();
    }

    public R get() {
        if (!isDone()) throw new IllegalStateException("Result is not available. Check that isDone() returns true before calling get().");
        return await();
    }
}
