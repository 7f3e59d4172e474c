/* Stand-in for the Facebook Android SDK 4.x (com.facebook.*), whose login and Graph API need
 * Facebook's servers: only the members the app calls. Requests are answered by LocalGraph. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
