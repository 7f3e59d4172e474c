/* Stand-in for the Facebook Android SDK 4.x (com.facebook.*), whose login and Graph API need
 * Facebook's servers: only the members the app calls. Requests are answered by LocalGraph. */
package com.facebook;

import android.content.Intent;

/**
 * Hands activity results to the SDK. The stand-in's login needs no activity round trip (it
 * delivers its result itself), so no result is ever pending here.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false here; the SDK's manager returns true when a registered callback
                    // handles the request code.
                    return false;
                }
            };
        }
    }
}
