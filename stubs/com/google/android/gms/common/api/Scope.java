/* Stand-in for Google Play services (com.google.android.gms, Google sign-in), which needs the Play
 * services app that no machine here has: only the members the app calls. See Auth. */
package com.google.android.gms.common.api;

/**
 * No equals here, so two Scope objects with the same URI differ, unlike Play services.
 */
public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    public String getScopeUri() {
        return uri;
    }
}
