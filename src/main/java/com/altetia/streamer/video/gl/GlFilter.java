package com.altetia.streamer.video.gl;

/**
 * Looks at a block of the frame being drawn (ARGB pixels read back from the current surface)
 * and returns what it measured. The default measure is the average red, green, blue and luma.
 */
public class GlFilter {
    public int[] process(int[] argb, int width, int height) {
        long r = 0, g = 0, b = 0;
        for (int p : argb) {
            r += (p >> 16) & 0xff;
            g += (p >> 8) & 0xff;
            b += p & 0xff;
        }
        int n = Math.max(1, argb.length);
        int ar = (int) (r / n), ag = (int) (g / n), ab = (int) (b / n);
        return new int[]{ar, ag, ab, (299 * ar + 587 * ag + 114 * ab) / 1000};
    }
}
