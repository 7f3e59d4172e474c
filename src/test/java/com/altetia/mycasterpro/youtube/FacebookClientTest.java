/*
 * Drives FacebookClient and the Facebook SDK's Graph request classes against LocalGraph, signing
 * in through a LoginButton before every test. send and createLiveVideo issue requests the way the
 * app does, then block with await until a callback has stored the response. The main test follows
 * a live video from creation through the RTMP publish hook, viewers, likes and comments, and the
 * statistics batch and comment paging, to ending and deleting it. The others check the expiry
 * window of the current token and the error an expired session gets.
 */
package com.altetia.mycasterpro.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.altetia.mycaster.free.AppApplication;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.LocalGraph;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** A Facebook live video as the Home screen, FacebookLiveDialog and the live screen drive it. */
@RunWith(RobolectricTestRunner.class)
public class FacebookClientTest extends GoogleStandInTest {

    @Before
    public void logIn() throws Exception {
        // LocalGraph and the current AccessToken are both static, so they are reset before signing
        // in again to keep one test's state out of the next.
        LocalGraph.reset();
        AccessToken.setCurrentAccessToken(null);
        final AtomicReference<LoginResult> login = new AtomicReference<>();
        LoginButton button = new LoginButton(AppApplication.getAppContext());
        button.setPublishPermissions(Arrays.asList("publish_video"));
        // Only onSuccess records anything; after a cancelled or failed login the reference stays
        // empty and the await below keeps waiting.
        button.registerCallback(CallbackManager.Factory.create(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                login.set(result);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
        // The click starts the login, and await blocks until onSuccess has stored a result.
        button.performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.get() != null;
            }
        });
    }

    /** Sends the request the way FacebookClient does and waits for its answer on the UI thread. */
    private static GraphResponse send(String path, String fields, HttpMethod method) throws Exception {
        Bundle params = new Bundle();
        // A null fields argument sends no fields parameter at all.
        if (fields != null) params.putString("fields", fields);
        final AtomicReference<GraphResponse> answer = new AtomicReference<>();
        // The callback keeps any response, whether or not it carries an error, so await returns as
        // soon as one arrives.
        FacebookClient.executeRequest(new GraphRequest(AccessToken.getCurrentAccessToken(), path, params, method,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        answer.set(response);
                    }
                }), 5000);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer.get() != null;
            }
        });
        return answer.get();
    }

    /** POST /{user}/live_videos in a batch, as FacebookLiveDialog starts a live video. */
    private static GraphResponse createLiveVideo(String title) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("description", String.format("%s by myCaster Live Stream", title));
        // Privacy is sent as a JSON object whose value is the second PrivacyLevel constant.
        bundle.putString("privacy", new JSONObject().put("value", PrivacyLevel.values()[1].toString()).toString());
        final AtomicReference<GraphResponse> answer = new AtomicReference<>();
        // A one-element array lets the anonymous callback set the flag, since a captured local
        // must be effectively final.
        final boolean[] batchDone = {false};
        GraphRequestBatch batch = new GraphRequestBatch();
        batch.add(new GraphRequest(AccessToken.getCurrentAccessToken(),
                String.format("/%s/live_videos", AccessToken.getCurrentAccessToken().getUserId()), bundle, HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        answer.set(response);
                    }
                }));
        batch.setTimeout(30000);
        batch.addCallback(new GraphRequestBatch.Callback() {
            @Override
            public void onBatchCompleted(GraphRequestBatch completed) {
                // The batch counts as done only if the request's own callback has already stored
                // an answer; otherwise await keeps waiting.
                batchDone[0] = answer.get() != null;
            }
        });
        batch.executeAsync();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return batchDone[0];
            }
        });
        return answer.get();
    }

    private static String status(String id) throws Exception {
        // Asks only for id and status and returns the status string.
        return send("/" + id, "id,status", HttpMethod.GET).getJSONObject().getString("status");
    }

    @Test
    public void createsPollsEndsAndDeletesALiveVideo() throws Exception {
        JSONObject created = createLiveVideo("Morning show").getJSONObject();
        final String id = created.getString("id");
        String url = created.getString("stream_url");
        assertTrue(url.startsWith("rtmp://127.0.0.1:1935/live/"));
        // A newly created video reads UNPUBLISHED until its stream is published.
        assertEquals("UNPUBLISHED", status(id));

        // The RTMP server reports the stream, and viewers come.
        rtmpHook("on_publish", url.substring(url.lastIndexOf('/') + 1));
        assertEquals("LIVE", status(id));
        // Three views, one like and one comment feed the checks that follow.
        LocalGraph.watch(id, 3);
        LocalGraph.like(id, "Viewer");
        LocalGraph.comment(id, "Viewer", "hello");

        // The live screen's statistics batch and comment poll.
        Bundle params = new Bundle();
        params.putString("fields", "id,status,live_views,permalink_url,live_encoders");
        final AtomicReference<GraphResponse> stats = new AtomicReference<>();
        final AtomicReference<GraphResponse> likes = new AtomicReference<>();
        FacebookClient.executeBatch(
                new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + id, params, HttpMethod.GET, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        stats.set(response);
                    }
                }),
                new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + id + "/likes", null, HttpMethod.GET, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        likes.set(response);
                    }
                }), 5000);
        // Only the likes response is waited for, and the statistics response is read right after
        // it.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return likes.get() != null;
            }
        });
        assertEquals(3, stats.get().getJSONObject().getInt("live_views"));
        assertEquals(1, likes.get().getJSONObject().getJSONArray("data").length());
        // The comment list gives ids. The author and message are then fetched by id with
        // executeAndWait, which blocks this thread.
        JSONObject comments = send("/" + id + "/comments", "data", HttpMethod.GET).getJSONObject();
        String commentId = comments.getJSONArray("data").getJSONObject(0).getString("id");
        Bundle byId = new Bundle();
        byId.putString("fields", "from,message");
        JSONObject comment = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + commentId, byId, HttpMethod.GET).executeAndWait().getJSONObject();
        assertEquals("hello", comment.getString("message"));
        assertEquals("Viewer", comment.getJSONObject("from").getString("name"));
        // The next poll, from the cursor, finds nothing new.
        Bundle after = new Bundle();
        // The after cursor from the first page is sent back, and the next page must be empty
        // because no comment was added.
        after.putString("after", comments.getJSONObject("paging").getJSONObject("cursors").getString("after"));
        assertEquals(0, new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + id + "/comments", after, HttpMethod.GET)
                .executeAndWait().getJSONObject().getJSONArray("data").length());

        // Ending does not take effect at once, so the status is polled until it reads VOD.
        FacebookClient.endLiveVideo(id);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return status(id).equals("VOD");
            }
        });
        // Deletion is also polled, until reading the video fails, and the error code then must be
        // 100.
        FacebookClient.deleteLiveVideo(id);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return send("/" + id, "id,status", HttpMethod.GET).getError() != null;
            }
        });
        assertEquals(100, send("/" + id, "id,status", HttpMethod.GET).getError().getErrorCode());
    }

    @Test
    public void aSessionCloseToItsExpiryIsPending() {
        AccessToken user = AccessToken.getCurrentAccessToken();
        // A freshly signed-in token is not within five minutes of expiry.
        assertFalse(FacebookClient.isTokenExpiringWithin(5));
        // The same token rebuilt with an expiry three minutes ahead falls inside the five-minute
        // window.
        AccessToken.setCurrentAccessToken(new AccessToken(user.getToken(), user.getApplicationId(), user.getUserId(),
                user.getPermissions(), null, user.getSource(), new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3)), null));
        assertTrue(FacebookClient.isTokenExpiringWithin(5));
        AccessToken.setCurrentAccessToken(null);
        // No current token at all also counts as expiring.
        assertTrue(FacebookClient.isTokenExpiringWithin(5));
    }

    @Test
    public void anExpiredSessionGetsTheGraphError() throws Exception {
        // The current token is marked expired in LocalGraph, so the next request gets the Graph
        // error.
        LocalGraph.expire(AccessToken.getCurrentAccessToken().getToken());
        GraphResponse response = createLiveVideo("Too late");
        // The failed request has no JSON body, only the error, whose message must match word for
        // word.
        assertNull(response.getJSONObject());
        assertEquals("Error validating access token: Session has expired.", response.getError().getErrorMessage());
    }
}
