/* Stand-in for the Facebook Android SDK 4.x (com.facebook.*), whose login and Graph API need
 * Facebook's servers: only the members the app calls. Requests are answered by LocalGraph. */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LocalGraph;

import java.util.Collection;

/**
 * Logs the device's Facebook user in. There is no login page: LocalGraph's user grants the asked
 * permissions at once, the token becomes the current one, and the registered callback gets the
 * result on the UI thread.
 */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Stored only: logInWithPublishPermissions never reads it, so every login behaves the same.
     */
    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    /**
     * The CallbackManager is ignored; the SDK delivers the result through it from
     * onActivityResult, while here a posted Runnable calls back.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        final AccessToken token = LocalGraph.logIn(permissions);
        AccessToken.setCurrentAccessToken(token);
        final FacebookCallback<LoginResult> cb = callback;
        if (cb != null) {
            final LoginResult result = new LoginResult();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cb.onSuccess(result);
                }
            });
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
