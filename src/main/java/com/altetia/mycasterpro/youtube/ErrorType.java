/*
 * Defines error kinds for network, server, live-permission, YouTube API and live chat failures.
 * toString turns each kind into a message that can be shown to the user.
 */
package com.altetia.mycasterpro.youtube;

import android.content.res.Resources;

import com.altetia.mycaster.free.AppApplication;
import com.altetia.mycaster.free.R;

/***
 * User visible error constants and code to convert to a readable string
 */
public enum ErrorType {
    NETWORK_NO_CONNECTION,
    NETWORK_TIMED_OUT,
    NETWORK_ERROR,
    NETWORK_INTERRUPTED_BY_USER, SERVER_ERROR, STREAM_NOW_IN_USE,
    LIVE_PERMISSION_BLOCKED, LIVE_STREAMING_NOT_ENABLED,
    INSUFFICIENT_LIVE_PERMISSIONS,
    YOUTUBE_AUTH_ERROR,
    YOUTUBE_LIVE_BROADCAST_NOT_FOUND,
    YOUTUBE_USER_REQUESTS_EXCEED_RATE_LIMIT,
    YOUTUBE_LIVE_STREAM_NOT_FOUND,
    YOUTUBE_INTERNAL_ERROR,
    YOUTUBE_LIVE_BROADCAST_BINDING_NOT_ALLOWED,
    YOUTUBE_ID_REQUIRED,
    YOUTUBE_INVALID_DESCRIPTION,
    YOUTUBE_INVALID_PRIVACY_STATUS,
    YOUTUBE_INVALID_SCHEDULED_END_TIME,
    YOUTUBE_INVALID_SCHEDULED_START_TIME,
    YOUTUBE_INVALID_TITLE,
    YOUTUBE_ERROR_EXECUTING_TRANSITION,
    YOUTUBE_ERROR_STREAM_INACTIVE,
    YOUTUBE_INVALID_TRANSITION,
    YOUTUBE_REDUNDANT_TRANSITION,
    YOUTUBE_STATUS_REQUIRED,
    YOUTUBE_PRIVACY_STATUS_REQUIRED,
    YOUTUBE_LIVECHAT_FORBIDDEN,
    YOUTUBE_LIVECHAT_DISABLED,
    YOUTUBE_LIVECHAT_ENDED,
    YOUTUBE_LIVECHAT_MESSAGE_TEXT_INVALID,
    YOUTUBE_LIVECHAT_NOT_FOUND,
    YOUTUBE_LIVECHAT_RATE_LIMIT_EXCEEDED,
    YOUTUBE_LIVECHAT_ID_REQUIRED,
    YOUTUBE_LIVECHAT_MESSAGE_TEXT_REQUIRED,
    YOUTUBE_LIVECHAT_TYPE_REUIRED;

    /****
     * @return Get a human readable equivalent of the ErrorType object
     */
    @Override
    public String toString() {


        // Resources are looked up through the application context on every call, so
        // AppApplication.appContext() must return a context by then. The resulting text follows
        // the current locale.
        Resources res = AppApplication.appContext().getResources();

        // Only ten constants have a branch of their own. Every other constant, for example
        // YOUTUBE_LIVECHAT_ENDED or YOUTUBE_INVALID_TITLE, falls to the default error_server text.
        // NETWORK_INTERRUPTED_BY_USER reuses the NETWORK_ERROR text.
        switch (this) {
            case NETWORK_NO_CONNECTION:
                return res.getString(R.string.error_no_connection);
            case NETWORK_TIMED_OUT:
                return res.getString(R.string.error_connection_timed_out);
            case NETWORK_ERROR:
                return res.getString(R.string.error_network);
            case LIVE_PERMISSION_BLOCKED:
                return res.getString(R.string.youtube_response_livepermissionblocked);
            case LIVE_STREAMING_NOT_ENABLED:
                return res.getString(R.string.youtube_response_livestreamingnotenabled);
            case YOUTUBE_AUTH_ERROR:
                // This is the only message not taken from resources, so it stays in English
                // whatever the locale.
                return "Invalid Credentials";
            case INSUFFICIENT_LIVE_PERMISSIONS:
                return res.getString(R.string.youtube_response_unsufficientlivepermission);
            case NETWORK_INTERRUPTED_BY_USER:
                return res.getString(R.string.error_network);
            case SERVER_ERROR:
                return res.getString(R.string.youtube_waring_connection_interrupted);
            case STREAM_NOW_IN_USE:
                return res.getString(R.string.youtube_warning_channel_busy);
            default:
                return res.getString(R.string.error_server);

        }
    }
}
