/* Stand-in for the Facebook Android SDK 4.x (com.facebook.*), whose login and Graph API need
 * Facebook's servers: only the members the app calls. Requests are answered by LocalGraph. */
package com.facebook.login;

/** A finished login; the app reads the new token from AccessToken.getCurrentAccessToken(). */
public class LoginResult {
}
