/* Stand-in for Google Play services (com.google.android.gms, Google sign-in), which needs the Play
 * services app that no machine here has: only the members the app calls. See Auth. */
package com.google.android.gms.common.api;

/** Status codes as Play services numbers them: 0 success, 4 sign-in required, 7 network error, 12501 cancelled. */
public final class Status implements Result {
    public static final Status RESULT_SUCCESS = new Status(0, "SUCCESS");
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusMessage + "(" + statusCode + ")}";
    }
}
