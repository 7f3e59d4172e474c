package com.altetia.streamer.video.gl;

/**
 * A frame filter used on a live video overlay.
 */
public class GlVideoFilter extends GlFilter {
}
