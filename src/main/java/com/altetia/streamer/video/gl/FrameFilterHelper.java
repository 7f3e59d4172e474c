package com.altetia.streamer.video.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the centre block of the current surface back from GL and hands it to the filter.
 */
public class FrameFilterHelper {
    private static final int BLOCK = 32;

    private GlFilter filter;
    private final int[] viewport = new int[4];
    private final ByteBuffer pixels = ByteBuffer.allocateDirect(BLOCK * BLOCK * 4).order(ByteOrder.nativeOrder());
    private final int[] argb = new int[BLOCK * BLOCK];

    public void setFilter(GlFilter filter) {
        this.filter = filter;
    }

    /**
     * The first read also makes sure the pixel store packs rows tightly.
     */
    public int[] readFirstFrame() {
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
        return readFrame();
    }

    public int[] readFrame() {
        if (filter == null) {
            return null;
        }
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        int x = Math.max(0, viewport[0] + viewport[2] / 2 - BLOCK / 2);
        int y = Math.max(0, viewport[1] + viewport[3] / 2 - BLOCK / 2);
        pixels.clear();
        GLES20.glReadPixels(x, y, BLOCK, BLOCK, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        for (int i = 0; i < argb.length; i++) {
            int r = pixels.get(i * 4) & 0xff, g = pixels.get(i * 4 + 1) & 0xff;
            int b = pixels.get(i * 4 + 2) & 0xff, a = pixels.get(i * 4 + 3) & 0xff;
            argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        return filter.process(argb, BLOCK, BLOCK);
    }
}
