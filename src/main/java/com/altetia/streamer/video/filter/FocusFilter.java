package com.altetia.streamer.video.filter;

import com.altetia.streamer.video.gl.GlVideoFilter;

/**
 * Advanced-pipeline listener that measures the focus of the frames drawn.
 */
public class FocusFilter extends GlVideoFilter {
}
