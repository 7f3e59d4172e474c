/* Stand-in for Google Play services (com.google.android.gms, Google sign-in), which needs the Play
 * services app that no machine here has: only the members the app calls. See Auth. */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
