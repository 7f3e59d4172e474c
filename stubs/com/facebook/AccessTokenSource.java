/* Stand-in for the Facebook Android SDK 4.x (com.facebook.*), whose login and Graph API need
 * Facebook's servers: only the members the app calls. Requests are answered by LocalGraph. */
package com.facebook;

public enum AccessTokenSource {
    /**
     * The SDK also has FACEBOOK_APPLICATION_SERVICE, TEST_USER and CLIENT_TOKEN.
     */
    NONE, FACEBOOK_APPLICATION_WEB, FACEBOOK_APPLICATION_NATIVE, WEB_VIEW, CHROME_CUSTOM_TAB, DEVICE_AUTH
}
