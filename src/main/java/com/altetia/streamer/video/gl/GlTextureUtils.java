package com.altetia.streamer.video.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

public class GlTextureUtils {

    /**
     * Deletes the non-zero texture names among the n from offset.
     */
    public static void deleteTextures(int n, int[] textures, int offset) {
        for (int i = offset; i < offset + n; i++) {
            if (textures[i] != 0) {
                GLES20.glDeleteTextures(1, textures, i);
                textures[i] = 0;
            }
        }
    }

    public static Bitmap createBitmap(int width, int height, int argb) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(argb);
        return bitmap;
    }
}
