package com.altetia.streamer.video.filter;

import com.altetia.streamer.video.gl.GlVideoFilter;

/**
 * Advanced-pipeline listener that measures the exposure (frame brightness) of the frames drawn.
 */
public class ExposureFilter extends GlVideoFilter {
}
