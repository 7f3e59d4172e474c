/* Stand-in for the Facebook Android SDK 4.x (com.facebook.*), whose login and Graph API need
 * Facebook's servers: only the members the app calls. Requests are answered by LocalGraph. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Requests sent together. Each request's callback runs, in order, and then the batch callbacks;
 * executeAsync answers on a background thread and calls back on the UI thread.
 */
public class GraphRequestBatch {
    private final List<GraphRequest> requests = new ArrayList<>();
    private final List<Callback> callbacks = new ArrayList<>();
    /**
     * Stored only: answerAll never reads it, while the SDK uses the batch timeout as the HTTP
     * connection timeout.
     */
    private int timeout;

    public GraphRequestBatch(GraphRequest... requests) {
        this.requests.addAll(Arrays.asList(requests));
    }

    public boolean add(GraphRequest request) {
        return requests.add(request);
    }

    public int size() {
        return requests.size();
    }

    public GraphRequest get(int index) {
        return requests.get(index);
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeoutInMilliseconds) {
        if (timeoutInMilliseconds < 0) throw new IllegalArgumentException("Argument timeoutInMilliseconds must be >= 0.");
        this.timeout = timeoutInMilliseconds;
    }

    public void addCallback(Callback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    private List<GraphResponse> answerAll() {
        List<GraphResponse> responses = new ArrayList<>();
        for (GraphRequest request : requests) responses.add(request.answer());
        return responses;
    }

    private void runCallbacks(List<GraphResponse> responses) {
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).getCallback() != null) requests.get(i).getCallback().onCompleted(responses.get(i));
        }
        for (Callback callback : new ArrayList<>(callbacks)) callback.onBatchCompleted(this);
    }

    public List<GraphResponse> executeAndWait() {
        List<GraphResponse> responses = answerAll();
        runCallbacks(responses);
        return responses;
    }

    /**
     * Returns nothing here, while the SDK's executeAsync returns the GraphRequestAsyncTask it
     * starts.
     */
    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<GraphResponse> responses = answerAll();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        runCallbacks(responses);
                    }
                });
            }
        }, "GraphRequestBatch").start();
    }

    public interface Callback {
        void onBatchCompleted(GraphRequestBatch batch);
    }
}
