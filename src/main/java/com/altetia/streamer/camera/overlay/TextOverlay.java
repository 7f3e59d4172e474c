/*
 * Renders text once per setText call into a transparent bitmap the size of the stream, which
 * getBitmap returns until the next call and which is null before the first.
 */
package com.altetia.streamer.camera.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.altetia.streamer.RtmpStreamer.Resolution;
import com.altetia.streamer.video.gl.GlFrameFilter;

import java.io.IOException;

/**
 * A line of text drawn into a transparent bitmap of the stream size (bottom-left corner).
 */
public class TextOverlay extends GlFrameFilter {
    private final Resolution size;
    private Bitmap bitmap;

    public TextOverlay(Resolution size) throws IOException {
        if (size == null || size.width <= 0 || size.height <= 0) {
            throw new IOException("no stream size for the overlay");
        }
        this.size = size;
    }

    public void setText(String text, int textSizePx, int color) {
        Bitmap b = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSizePx);
        paint.setColor(color);
        // The baseline sits half a text size in from the left and bottom edges: 48 px text on a
        // 720-high stream draws at x 24, y 696, and text wider than the stream is cut off.
        new Canvas(b).drawText(text, textSizePx / 2f, size.height - textSizePx / 2f, paint);
        bitmap = b;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
