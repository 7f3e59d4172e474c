package com.altetia.mycasterpro.youtube;

import android.os.Bundle;

import com.altetia.mycasterpro.util.LogUtils;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.Calendar;

public class FacebookClient {

    public static class BroadcastInfo{
        private String streamUrl;

        public String getStreamUrl() {
            return streamUrl;
        }

        private String streamId;

        public String getStreamId() {
            return streamId;
        }

        private String streamTitle;

        public String getStreamTitle() {
            return streamTitle;
        }

        // A failed request keeps the Graph error message in the title (see the three-argument
        // constructor's caller).
        public String getErrorMessage() {
            return getStreamTitle();
        }

        /**
         * The URL starts empty, while the id and title stay null.
         */
        public BroadcastInfo(){
            streamUrl = "";
        }

        /**
         * The title stays null.
         */
        public BroadcastInfo(String id, String url){
            streamId = id;
            streamUrl = url;
        }

        public BroadcastInfo(String id, String url, String title){
            streamId = id;
            streamUrl = url;
            streamTitle = title;
        }
    }

    /**
     * Builds the time the given minutes from now and compares it with the current token's
     * expiry: true when the token expires within that time, or when there is no current token.
     */
    public static boolean isTokenExpiringWithin(int minutes){
        boolean expiring;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.MINUTE, minutes);

        if(AccessToken.getCurrentAccessToken() != null) {
            expiring = cal.getTime().after(AccessToken.getCurrentAccessToken().getExpires());
        }else{
            expiring = true;
        }
        return expiring;
    }

    /**
     * Stopping the Live video stream on Facebook
     * @param broadcastId the broadcast id
     */
    public static void endLiveVideo(String broadcastId){
        // Posts end_live_video=true to "/<broadcastId>". The callback only logs, so the caller
        // gets no result or error.
        Bundle requestParams = new Bundle();
        requestParams.putBoolean("end_live_video", Boolean.TRUE);
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                String.format("/%s", broadcastId),
                requestParams,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if(response != null){
                            LogUtils.logDebug("FacebookAPI", "Stop live video:"+ response.toString());
                        }
                    }
                });
        request.executeAsync();
    }

    public static void deleteLiveVideo(String broadcastId){
        // Sends DELETE to "/<broadcastId>", the Graph API's way to delete an object. As with
        // ending, the outcome is only logged.
        Bundle requestParams = new Bundle();
        requestParams.putBoolean("delete", Boolean.TRUE);
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                String.format("/%s", broadcastId),
                requestParams,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response != null) {
                            LogUtils.logDebug("FacebookAPI", "Delete live video:" + response.toString());
                        }
                    }
                });
        request.executeAsync();
    }

    /**
     * Executing a single graph API request with timeout
     * @param request the Graph API request
     * @param timeout the timeout for the Graph API request
     */
    public static void executeRequest(GraphRequest request, int timeout){
        GraphRequestBatch requestBatch = new GraphRequestBatch(request);
        // A timeout of zero or less is not applied and leaves the batch at its own setting.
        if(timeout > 0) {
            requestBatch.setTimeout(timeout);
        }
        requestBatch.executeAsync();
    }


    public static void executeBatch(GraphRequest request1, GraphRequest request2, int timeout){
        GraphRequestBatch requestBatch = new GraphRequestBatch();
        // The requests are added in argument order: request1, then request2.
        requestBatch.add(request1);
        requestBatch.add(request2);
        if(timeout > 0) {
            requestBatch.setTimeout(timeout);
        }
        requestBatch.executeAsync();
    }
}
