/*
 * Keeps one bitmap, shrunk when needed to fit inside the stream size with its aspect ratio kept;
 * it is never enlarged.
 */
package com.altetia.streamer.camera.overlay;

import android.graphics.Bitmap;

import com.altetia.streamer.RtmpStreamer.Resolution;
import com.altetia.streamer.video.gl.GlImageFilter;

import java.io.IOException;

/**
 * A still image laid over the stream, scaled to fit inside the stream size.
 */
public class ImageOverlay extends GlImageFilter {
    private final Resolution size;
    private Bitmap bitmap;

    public ImageOverlay(Resolution size) throws IOException {
        if (size == null || size.width <= 0 || size.height <= 0) {
            throw new IOException("no stream size for the overlay");
        }
        this.size = size;
    }

    public void setBitmap(Bitmap image) throws IOException {
        if (image == null) {
            throw new IOException("no image");
        }
        // Example: a 2000x1000 image on a 1280x720 stream gives min(1, 0.64, 0.72) = 0.64, so
        // 1280x640; the scaled sizes are truncated.
        float scale = Math.min(1f, Math.min((float) size.width / image.getWidth(), (float) size.height / image.getHeight()));
        // At scale 1 the given bitmap object itself is kept, not a copy.
        bitmap = scale < 1f ? Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), true) : image;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
