/* Stand-in for the Facebook Android SDK 4.x (com.facebook.*), whose login and Graph API need
 * Facebook's servers: only the members the app calls. Requests are answered by LocalGraph. */
package com.facebook;

public class FacebookException extends RuntimeException {
    /**
     * Only the message constructor of the SDK's several.
     */
    public FacebookException(String message) {
        super(message);
    }
}
