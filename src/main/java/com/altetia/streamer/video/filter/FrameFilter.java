package com.altetia.streamer.video.filter;

import com.altetia.streamer.video.gl.GlVideoFilter;

/**
 * Advanced-pipeline listener that measures each frame of the frames drawn.
 */
public class FrameFilter extends GlVideoFilter {
}
