/* Stand-in for the Facebook Android SDK 4.x (com.facebook.*), whose login and Graph API need
 * Facebook's servers: only the members the app calls. Requests are answered by LocalGraph. */
package com.facebook;

/** A Graph API error: HTTP status, error code, type (e.g. OAuthException) and message. */
public final class FacebookRequestError {
    private final int requestStatusCode;
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    public FacebookRequestError(int requestStatusCode, int errorCode, String errorType, String errorMessage) {
        this.requestStatusCode = requestStatusCode;
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    public int getRequestStatusCode() {
        return requestStatusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        // A null message stays null, with no fallback to the exception message as in the SDK.
        return errorMessage;
    }

    @Override
    public String toString() {
        // This leaves out the subErrorCode that the SDK prints after errorCode.
        return "{HttpStatus: " + requestStatusCode + ", errorCode: " + errorCode + ", errorType: " + errorType
                + ", errorMessage: " + errorMessage + "}";
    }
}
