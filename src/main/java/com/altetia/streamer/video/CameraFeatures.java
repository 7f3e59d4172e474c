package com.altetia.streamer.video;

import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.MeteringRectangle;

import java.util.List;

/**
 * The live camera controls: focus, exposure, white balance, zoom and metering regions.
 */
public class CameraFeatures {
    /** 0 = AF off (fixed distance), 1 = AUTO (tap to focus), 3 = CONTINUOUS_VIDEO */
    public int focusMode = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
    public float focusValue;
    public float focusDistance;
    public float minFocus;
    public float maxFocus;
    public int minExposure;
    public int maxExposure;
    /** exposure compensation in steps of the camera's exposure step */
    public int exposureIndex;
    public int whiteBalanceMode = CameraMetadata.CONTROL_AWB_MODE_AUTO;
    public boolean zoomSupported;
    public int zoomIndex;
    public int maxZoomIndex;
    /** zoom factors in percent */
    public List<Integer> zoomRatios;
    public Rect zoomRect;
    public MeteringRectangle[] afRegions;
    public MeteringRectangle[] aeRegions;
}
