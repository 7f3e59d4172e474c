/*
 * Keeps a static reference to the running Application so that static helpers with no Context of
 * their own can reach the app context.
 */
package com.altetia.mycaster.free;

import android.app.Application;
import android.content.Context;

/**
 * The application: it keeps itself so that code with no context of its own (the settings store,
 * the database, error texts) can reach the app context.
 */
public class AppApplication extends Application {

    /**
     * Set in onCreate, so getInstance and the context accessors only work after the platform has
     * created the application.
     */
    private static AppApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * Gives the same result as getAppContext under a second name.
     */
    public static Context appContext() {
        return getAppContext();
    }
}
