/*
 * Reuses AccountInfoDialog, with its three preference keys pointed at the YouTube account's name,
 * mail and photo entries.
 */
package com.altetia.mycasterpro.dialog;

/**
 * AccountInfoDialog for the signed-in YouTube account: the same dialog on the YT_ keys.
 */
public class YouTubeAccountInfoDialog extends AccountInfoDialog {

    /**
     * Set in the constructor, so the keys are in place before any fragment lifecycle call.
     */
    public YouTubeAccountInfoDialog() {
        nameKey = "YT_DISPLAY_NAME";
        mailKey = "YT_ACCOUNT_GMAIL";
        photoKey = "YT_ACCOUNT_PHOTO_URL";
    }

    public static YouTubeAccountInfoDialog newInstance() {
        return new YouTubeAccountInfoDialog();
    }
}
