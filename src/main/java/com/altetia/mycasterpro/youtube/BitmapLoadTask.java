/*
 * Downloads an image over HTTP on a background thread and shows it in an ImageView. doInBackground
 * delegates to loadBitmap, and onPostExecute, which runs on the UI thread, hands the result to
 * showBitmap.
 */
package com.altetia.mycasterpro.youtube;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.webkit.URLUtil;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {

    private String url;
    private ImageView target;

    public BitmapLoadTask(String url, ImageView target) {
        this.url = url;
        this.target = target;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return loadBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap b) {
        showBitmap(b);
    }

    /**
     * Returns null in three cases: the URL fails URLUtil.isValidUrl, any exception is thrown, or
     * BitmapFactory cannot decode the stream. The finally block closes the stream and disconnects
     * after decoding, whether or not decoding succeeded.
     */
    protected Bitmap loadBitmap(Void... params) {
        try {
            if (URLUtil.isValidUrl(url)) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                try {
                    return BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                    conn.disconnect();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    protected void showBitmap(Bitmap b) {
        super.onPostExecute(b);
        // Runs even when the result is null, which clears whatever image the view showed.
        target.setImageBitmap(b);
    }
}
