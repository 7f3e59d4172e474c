package com.altetia.streamer.video;

import com.altetia.streamer.RtmpStreamer.Resolution;

/**
 * Crop factors that fit the camera buffer into the encoder picture without distortion.
 */
public class CameraSizing {

    /**
     * Fills the scale factors of ci for its buffer size ci.previewSize and the encoder size: the
     * landscape pass (scaleX/scaleY, buffer rotated 90/270), the portrait pass
     * (horizontalScaleX/Y, 0/180) and verticalScale. A factor above 1 magnifies that axis, so the
     * excess is cropped; 1.0 when the aspects already match.
     */
    public static void fit(VideoManager.CameraInfo ci, Resolution encoderRes) {
        ci.scaleX = ci.scaleY = ci.horizontalScaleX = ci.horizontalScaleY = ci.verticalScale = 1.0f;
        if (ci.previewSize == null || encoderRes == null || ci.previewSize.height == 0 || encoderRes.height == 0) {
            return;
        }
        float camera = (float) ci.previewSize.width / ci.previewSize.height;
        float encoder = (float) encoderRes.width / encoderRes.height;
        // landscape: the buffer is drawn as it is laid out, wider buffer -> crop the sides
        if (camera > encoder) {
            ci.scaleX = camera / encoder;
        } else if (camera < encoder) {
            ci.scaleY = encoder / camera;
        }
        // portrait: the buffer is turned a quarter, so its height spans the encoder width
        float turned = 1.0f / camera;
        if (turned > encoder) {
            ci.horizontalScaleX = turned / encoder;
        } else if (turned < encoder) {
            ci.horizontalScaleY = encoder / turned;
        }
        ci.verticalScale = Math.max(ci.scaleX, ci.scaleY);
    }
}
