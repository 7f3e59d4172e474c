/*
 * Pairs a store response code with its message. Only code 0 counts as success, so every other
 * code, named below or not, is a failure.
 */
package com.altetia.mycaster.free.billing;

/**
 * The store's answer to a billing request: a response code (0 is OK) and its message.
 */
public class BillingResult {

    /**
     * Of these codes, isSuccess compares only with OK; the others exist for callers to name codes.
     */
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int ERROR = 6;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
