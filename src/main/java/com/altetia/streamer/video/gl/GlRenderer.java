package com.altetia.streamer.video.gl;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture as a full-viewport quad, rotated by a multiple of 90 degrees and magnified on
 * one axis (the part outside the viewport is cropped), optionally mirrored.
 */
public class GlRenderer {
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private GlShaderProgram program;
    private final FloatBuffer vertices = toBuffer(QUAD);
    private final FloatBuffer texCoords = toBuffer(TEX);
    private final float[] mvp = new float[16];

    public GlRenderer(GlShaderProgram program) {
        this.program = program;
    }

    public int createTexture() {
        return program.createTexture();
    }

    public void drawScaledX(int textureId, float[] texMatrix, int rotation, float scale) {
        draw(textureId, texMatrix, rotation, scale, 1f, false);
    }

    public void drawScaledY(int textureId, float[] texMatrix, int rotation, float scale) {
        draw(textureId, texMatrix, rotation, 1f, scale, false);
    }

    public void drawScaledXMirrored(int textureId, float[] texMatrix, int rotation, float scale) {
        draw(textureId, texMatrix, rotation, scale, 1f, true);
    }

    public void drawScaledYMirrored(int textureId, float[] texMatrix, int rotation, float scale) {
        draw(textureId, texMatrix, rotation, 1f, scale, true);
    }

    private void draw(int textureId, float[] texMatrix, int rotation, float scaleX, float scaleY, boolean mirrored) {
        Matrix.setIdentityM(mvp, 0);
        Matrix.scaleM(mvp, 0, mirrored ? -scaleX : scaleX, scaleY, 1f);
        Matrix.rotateM(mvp, 0, rotation, 0f, 0f, 1f);
        program.draw(mvp, vertices, texCoords, texMatrix, textureId);
    }

    public void release(boolean doEglCleanup) {
        if (program != null) {
            if (doEglCleanup) {
                program.release();
            }
            program = null;
        }
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values).position(0);
        return fb;
    }
}
