package com.altetia.streamer.video.gl;

/**
 * A frame filter used on a drawn (text) overlay.
 */
public class GlFrameFilter extends GlFilter {
}
