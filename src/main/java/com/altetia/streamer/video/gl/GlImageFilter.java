package com.altetia.streamer.video.gl;

/**
 * A frame filter used on a still image overlay.
 */
public class GlImageFilter extends GlFilter {
}
