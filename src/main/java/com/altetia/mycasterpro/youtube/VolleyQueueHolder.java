/*
 * Holds one Volley request queue for the whole process. getInstance creates the holder on first
 * use, and addToRequestQueue sends each request through that single queue.
 */
package com.altetia.mycasterpro.youtube;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleyQueueHolder {
    private static final String TAG = "com.altetia.mycasterpro.b.f";
    private static VolleyQueueHolder instance;
    private RequestQueue requestQueue;
    /**
     * Set only by the first getInstance call; contexts passed on later calls are ignored.
     */
    private static Context context;

    private VolleyQueueHolder(Context context) {
        VolleyQueueHolder.context = context;
        requestQueue = getRequestQueue();

    }

    public static synchronized VolleyQueueHolder getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyQueueHolder(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built from the application context, so the queue is tied to the application rather
            // than to the context first passed in.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

}
