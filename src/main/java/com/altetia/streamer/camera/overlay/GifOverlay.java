/*
 * Decodes a GIF once with Movie and, on each getFrame call, renders the frame due at that time
 * into a fresh bitmap of the GIF's own size.
 */
package com.altetia.streamer.camera.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import com.altetia.streamer.RtmpStreamer.Resolution;
import com.altetia.streamer.video.gl.GlVideoFilter;

import java.io.IOException;
import java.io.InputStream;

/**
 * An animated GIF laid over the stream; getFrame draws the frame due at a time.
 */
public class GifOverlay extends GlVideoFilter {
    private final Resolution size;
    private Movie movie;

    public GifOverlay(Resolution size) throws IOException {
        // A missing or empty stream size is rejected with IOException.
        if (size == null || size.width <= 0 || size.height <= 0) {
            throw new IOException("no stream size for the overlay");
        }
        this.size = size;
    }

    public void load(InputStream in) throws IOException {
        // The stream is closed even when decoding throws.
        try {
            movie = Movie.decodeStream(in);
        } finally {
            in.close();
        }
        // A null or zero-sized Movie leaves the overlay empty and throws.
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            movie = null;
            throw new IOException("not a GIF");
        }
    }

    public Bitmap getFrame(long timeMs) {
        // Returns null when nothing has been loaded.
        if (movie == null) {
            return null;
        }
        Bitmap frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
        int duration = movie.duration();
        // Time wraps on the GIF's length: with a 1500 ms duration, timeMs 4000 shows the frame at
        // 1000 ms; a duration of 0 always shows the first frame.
        movie.setTime(duration > 0 ? (int) (timeMs % duration) : 0);
        movie.draw(new Canvas(frame), 0, 0);
        return frame;
    }
}
