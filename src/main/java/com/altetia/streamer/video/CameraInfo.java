package com.altetia.streamer.video;

import android.graphics.Rect;
import android.media.MediaCodecInfo;

import com.altetia.streamer.RtmpStreamer.FloatPoint;
import com.altetia.streamer.RtmpStreamer.Resolution;

import java.util.List;

/**
 * What one camera offers (read by CameraUtils from camera2) and the stream size chosen for it.
 */
public class CameraInfo {
    public String cameraId;
    public float hyperfocalDistance;
    /** 0 diopters */
    public float infinityFocusDistance;
    public float minFocus;
    public float maxFocus;
    public Resolution[] previewSizes;
    public Resolution[] recordSizes;
    public Resolution[] supportedSizes;
    public FloatPoint[] fpsRanges;
    public FloatPoint fpsRange;
    public int minExposure;
    public int maxExposure;
    public float exposureStep;
    public List<String> exposureLabels;
    public boolean zoomSupported;
    public List<Integer> zoomRatios;
    public int maxZoomIndex;
    public Rect activeArraySize;
    /** the camera buffer size used while streaming */
    public Resolution streamSize;
    public MediaCodecInfo encoder;
    public String format = "video/avc";
}
