/*
 * Reads Camera2 characteristics for each camera into CameraInfo records, then uses those records
 * to pick a recording size and frame-rate range, and to build quality labels such as "1080p" from
 * sizes the AVC encoder accepts. getCameras calls getCameraInfo once per camera id, and
 * findCameraInfo then selects one record. chooseVideoSize reads the recordSizes of a given record,
 * while the two label builders read them through the settings held by the RtmpStreamer singleton.
 * The remaining static helpers stand alone: byte-prefix matching on a ByteBuffer, label and height
 * to size mapping, directory creation, enum lookup and rotation conversion. No state is kept
 * between calls.
 */
package com.altetia.streamer;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.altetia.streamer.video.CameraInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtils {
    /**
     * Returns one entry per camera id whose info could be read, and skips ids for which
     * getCameraInfo yields null. Any exception while listing cameras makes the whole result null
     * rather than an empty list, so callers must check for null, as findCameraInfo does.
     */
    public static List<CameraInfo> getCameras(Context context) {
        List<CameraInfo> cameraInfoList = new ArrayList<>();

        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraInfo cameraInfo = getCameraInfo(context, cameraId);
                if (cameraInfo != null) {
                    cameraInfoList.add(cameraInfo);
                }
            }
        } catch (CameraAccessException e) {
            DebugLogger.debug("StreamerUtils", Log.getStackTraceString(e));
            cameraInfoList = null;
        } catch (Exception e) {
            DebugLogger.debug("StreamerUtils", Log.getStackTraceString(e));
            cameraInfoList = null;
        }

        return cameraInfoList;
    }

    /**
     * Copies each optional characteristic only when its key is present, then fills defaults so
     * that later readers find previewSizes, recordSizes and fpsRanges set. Only a
     * CameraAccessException yields null. A NullPointerException or any other exception stops the
     * filling early and returns the partly filled record instead.
     */
    private static CameraInfo getCameraInfo(Context context, String cameraId) {
        CameraInfo cameraInfo = null;

        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraInfo = new CameraInfo();
            cameraInfo.cameraId = cameraId;

            DebugLogger.verbose("StreamerUtils", "cameraInfo.cameraId=" + cameraId);

            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);

            // Focus distances are in diopters: minFocus and infinityFocusDistance stay 0 (infinity),
            // the minimum focus distance is the nearest (largest) value.
            if (cameraCharacteristics.getKeys().contains(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)) {
                cameraInfo.maxFocus = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            }

            if (cameraCharacteristics.getKeys().contains(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE)) {
                cameraInfo.hyperfocalDistance = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
            } else {
                cameraInfo.hyperfocalDistance = 0;
            }
            if (cameraCharacteristics.getKeys().contains(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)) {
                StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                // SurfaceHolder.class asks for sizes usable by a preview surface, and
                // MediaCodec.class below asks for sizes an encoder input surface can receive; the
                // latter become recordSizes.
                Size[] sizes = streamConfigurationMap.getOutputSizes(SurfaceHolder.class);
                if (sizes != null) {
                    cameraInfo.previewSizes = new RtmpStreamer.Resolution[sizes.length];
                    for (int i = 0; i < sizes.length; i++) {
                        cameraInfo.previewSizes[i] = new RtmpStreamer.Resolution(sizes[i].getWidth(), sizes[i].getHeight());
                    }
                }

                Size[] videoSizes = streamConfigurationMap.getOutputSizes(MediaCodec.class);
                if (videoSizes != null) {
                    cameraInfo.recordSizes = new RtmpStreamer.Resolution[videoSizes.length];

                    DebugLogger.verbose("StreamerUtils", "cameraInfo.recordSizes=" + videoSizes.length);

                    for (int i = 0; i < videoSizes.length; i++) {
                        cameraInfo.recordSizes[i] = new RtmpStreamer.Resolution(videoSizes[i].getWidth(), videoSizes[i].getHeight());
                    }
                }
            }

            // A camera with no stream map or no sizes still gets a single 1280x720 entry in each
            // array, so code that reads recordSizes[0] or iterates these arrays has an element to
            // work with.
            if (cameraInfo.previewSizes == null) {
                cameraInfo.previewSizes = new RtmpStreamer.Resolution[1];
                cameraInfo.previewSizes[0] = new RtmpStreamer.Resolution(1280, 720);
            }
            if (cameraInfo.recordSizes == null) {
                cameraInfo.recordSizes = new RtmpStreamer.Resolution[1];
                cameraInfo.recordSizes[0] = new RtmpStreamer.Resolution(1280, 720);
            }
            // Array assignment makes supportedSizes the very same array as recordSizes, so a
            // change to an element through one is seen through the other.
            cameraInfo.supportedSizes = cameraInfo.recordSizes;
            if (cameraCharacteristics.getKeys().contains(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)) {
                Range<Integer>[] fpsRanges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                if (fpsRanges != null) {
                    cameraInfo.fpsRanges = new RtmpStreamer.FloatPoint[fpsRanges.length];
                    for (int i = 0; i < fpsRanges.length; i++) {
                        cameraInfo.fpsRanges[i] = new RtmpStreamer.FloatPoint(fpsRanges[i].getLower(), fpsRanges[i].getUpper());

                        DebugLogger.verbose("StreamerUtils", "cameraid:" + cameraId + ",fps range:" + fpsRanges[i].getLower() + ":" + fpsRanges[i].getUpper());
                    }
                }
            }
            // The 30-30 fallback gives pickBestFpsRange an element to read when the key is
            // missing.
            if (cameraInfo.fpsRanges == null) {
                cameraInfo.fpsRanges = new RtmpStreamer.FloatPoint[1];
                cameraInfo.fpsRanges[0] = new RtmpStreamer.FloatPoint(30.0f, 30.0f);
            }
            cameraInfo.fpsRange = pickBestFpsRange(cameraInfo.fpsRanges);

            if (cameraCharacteristics.getKeys().contains(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) &&
                    cameraCharacteristics.getKeys().contains(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)) {
                Range<Integer> compensationRange = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                Rational expStep = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                if (compensationRange != null && expStep != null) {
                    // Camera2 compensation values are integer indices, and an index times
                    // exposureStep gives EV. For example, a range of -12..12 with a step of 1/6
                    // spans -2 to +2 EV.
                    cameraInfo.minExposure = compensationRange.getLower();
                    cameraInfo.maxExposure = compensationRange.getUpper();
                    cameraInfo.exposureStep = expStep.floatValue();

                    // A 0..0 range means compensation is unsupported, so exposureLabels stays
                    // unset. Otherwise it holds one label per index; for example, -3..3 gives the
                    // seven strings "-3" through "3".
                    if (cameraInfo.minExposure != 0 || cameraInfo.maxExposure != 0) {
                        cameraInfo.exposureLabels = new ArrayList<>();
                        for (int i = cameraInfo.minExposure; i <= cameraInfo.maxExposure; i++) {
                            cameraInfo.exposureLabels.add("" + i);
                        }
                    }

                    DebugLogger.debug("StreamerUtils", "minExposure=" + cameraInfo.minExposure + ",maxExposure=" + cameraInfo.maxExposure + ",exposureStep=" + cameraInfo.exposureStep);
                }
            }

            if (cameraCharacteristics.getKeys().contains(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)) {
                float maxzoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

                cameraInfo.zoomSupported = (maxzoom > 0f);
                if (cameraInfo.zoomSupported) {
                    double scale_factor = maxzoom;

                    // Roughly 20 zoom steps per doubling of the zoom factor
                    int n_steps = (int) ((20 * Math.log(1.0e-11 + scale_factor)) / Math.log(2.0));
                    double ratio = 1.0;
                    // The ratios form a geometric series from 1x to maxzoom, in percent. For
                    // maxzoom 4, n_steps is 40 and step is 4^(1/40) ≈ 1.0353. The loop adds 39
                    // values running from 103 up to 386, and 400 closes the list, giving 41
                    // entries and a maxZoomIndex of 40.
                    double step = Math.pow(scale_factor, 1.0 / n_steps);

                    DebugLogger.verbose("StreamerUtils", "n_steps: " + n_steps);
                    DebugLogger.verbose("StreamerUtils", "scale_factor: " + step);

                    cameraInfo.zoomRatios = new ArrayList<>();
                    cameraInfo.zoomRatios.add(100);
                    for (int i = 0; i < n_steps - 1; i++) {
                        ratio *= step;
                        cameraInfo.zoomRatios.add((int) (100 * ratio));
                    }
                    // Appending maxzoom itself makes the final entry exactly (int)(100 * maxzoom),
                    // whatever rounding the repeated multiplication produced.
                    cameraInfo.zoomRatios.add((int) (100 * maxzoom));
                    cameraInfo.maxZoomIndex = cameraInfo.zoomRatios.size() - 1;
                } else {
                    cameraInfo.zoomRatios = null;
                }
            }

            if (cameraCharacteristics.getKeys().contains(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)) {
                // The copy constructor gives the record its own Rect instance.
                cameraInfo.activeArraySize = new Rect(cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
            }
        } catch (CameraAccessException e) {
            cameraInfo = null;
            DebugLogger.debug("StreamerUtils", "Failed to get camera info, cameraId=" + cameraId);
        } catch (NullPointerException e) {
            DebugLogger.verbose("StreamerUtils", Log.getStackTraceString(e));
        } catch (Exception e) {
            DebugLogger.verbose("StreamerUtils", Log.getStackTraceString(e));
        }

        return cameraInfo;
    }

    /**
     * Returns the record whose cameraId equals the given id. When the id is unknown or null it
     * falls back to the first record, and a null or empty list gives null. Every entry needs a
     * non-null cameraId, because equals is called on it.
     */
    public static CameraInfo findCameraInfo(List<CameraInfo> cameraInfoList, String cameraId, Context context) {
        CameraInfo cameraInfo = null;

        if (cameraInfoList == null || cameraInfoList.size() == 0) {
            DebugLogger.debug("StreamerUtils", "no camera found");
            return cameraInfo;
        }

        for (CameraInfo ci : cameraInfoList) {
            if (ci.cameraId.equals(cameraId)) {
                DebugLogger.debug("StreamerUtils", "Found cameraId:" + cameraId);
                cameraInfo = ci;
                break;
            }
        }

        if (cameraInfo == null) {
            cameraInfo = cameraInfoList.get(0);
        }

        return cameraInfo;
    }

    /**
     * Picks the point with the highest y, breaking ties in favour of the smaller x, and skips
     * candidates whose x is not positive. The array must hold at least one element. Element 0 is
     * the starting choice even if its own x is 0 or less. Example: (15,30), (30,30), (7,30),
     * (24,24) yields (7,30). (30,30) ties on y but has a larger x, (7,30) ties with a smaller x,
     * and (24,24) has a lower y.
     */
    public static RtmpStreamer.FloatPoint pickBestFpsRange(RtmpStreamer.FloatPoint[] fpsRanges) {
        RtmpStreamer.FloatPoint bestFpsRange = fpsRanges[0];

        for (RtmpStreamer.FloatPoint point : fpsRanges) {
            DebugLogger.verbose("StreamerUtils", "FpsRange:" + point.x + "~" + point.y);
            if (point.x > 0) {
                if ((bestFpsRange.y < point.y) || (bestFpsRange.y == point.y && bestFpsRange.x > point.x)) {
                    bestFpsRange = point;
                }
            }
        }

        return bestFpsRange;
    }

    /**
     * Returns an exact match for preferredResolution if recordSizes has one. Otherwise it returns
     * the widest size narrower than the preferred width whose aspect ratio is within 10% of it,
     * and failing that, recordSizes[0]. Without camera info or sizes, preferredResolution itself
     * is returned and the Full HD cap below is skipped.
     */
    public static RtmpStreamer.Resolution chooseVideoSize(CameraInfo currentCameraInfo, RtmpStreamer.Resolution preferredResolution, Context context) {
        RtmpStreamer.Resolution videoSize = null;

        if (currentCameraInfo == null) {
            DebugLogger.verbose("StreamerUtils", "empty currentCameraInfo");
            return preferredResolution;
        }

        if (currentCameraInfo.recordSizes == null || currentCameraInfo.recordSizes.length == 0) {
            DebugLogger.verbose("StreamerUtils", "cameraInfo.recordSizes NULL");
            return preferredResolution;
        }

        // First look for an exact match of the preferred resolution
        for (RtmpStreamer.Resolution resolution : currentCameraInfo.recordSizes) {
            if ((resolution.width == preferredResolution.width) && resolution.height == preferredResolution.height) {
                videoSize = resolution;
                break;
            }
        }

        if (videoSize == null) {
            // If none is found, take the widest size narrower than the preferred one with a similar aspect ratio
            double prefSizeAspectRatio = (double) preferredResolution.width / preferredResolution.height;

            // Sorting a copy leaves recordSizes in the camera's order, which the recordSizes[0]
            // fallback below relies on.
            List<RtmpStreamer.Resolution> resolutions = new ArrayList<>();

            for (RtmpStreamer.Resolution resolution : currentCameraInfo.recordSizes) {
                resolutions.add(resolution);
            }

            // Sorts widest first. Collections.sort is stable, so sizes of equal width keep their
            // camera order.
            Collections.sort(resolutions, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareWidthDesc((RtmpStreamer.Resolution)lhs, (RtmpStreamer.Resolution)rhs);
                }

                public int compareWidthDesc(RtmpStreamer.Resolution lhs, RtmpStreamer.Resolution rhs) {
                    return (lhs.width > rhs.width ? -1 : (lhs.width < rhs.width ? 1 : 0));
                }
            });

            for (RtmpStreamer.Resolution resolution : resolutions) {
                DebugLogger.verbose("StreamerUtils", "Sorted size: video_width=" + resolution.width + ",video_height=" + resolution.height);
                if (resolution.width < preferredResolution.width) {
                    double aspect_ratio = (double) resolution.width / resolution.height;
                    // Example: preferred 1280x720 (ratio 1.778) against sorted 1920x1080, 960x720,
                    // 800x450. 1920 is not narrower. 960x720 gives 1.778/1.333 - 1 = 0.333 and is
                    // rejected. 800x450 gives 0 and is chosen.
                    double aspectDiff = Math.abs((prefSizeAspectRatio) / aspect_ratio - 1);

                    if (aspectDiff < 0.1) {
                        videoSize = resolution;
                        break;
                    }
                }
            }

            if (videoSize == null) {
                videoSize = currentCameraInfo.recordSizes[0];
            }
        }

        DebugLogger.verbose("StreamerUtils", "video_size=" + videoSize.width);

        // Sizes above Full HD are reduced to 1920x1080 when the camera offers it
        if (!RtmpStreamer.getInstance().isReady()) {
            RtmpStreamer.Resolution resolutionFullHD = new RtmpStreamer.Resolution(1920, 1080);

            if (videoSize.height > resolutionFullHD.height || videoSize.width > resolutionFullHD.width) {
                for (RtmpStreamer.Resolution resolution : currentCameraInfo.recordSizes) {
                    if (resolution.height == resolutionFullHD.height && resolution.width == resolutionFullHD.width) {
                        videoSize = resolution;
                        DebugLogger.verbose("StreamerUtils", "Reduced to FullHD");
                        break;
                    }
                }
            }
        }

        return videoSize;
    }

    /**
     * Compares bytes at absolute indices from the current position without moving it, and advances
     * the position past the prefix only on a full match, so several prefixes can be tried in turn
     * on the same buffer. Fewer remaining bytes than the prefix length returns false. An empty
     * prefix returns true and leaves the position unchanged. Example: at position 4, a matching
     * 3-byte prefix moves the position to 7.
     */
    public static boolean startsWithBytes(ByteBuffer byteBuffer, byte[] bytes) {
        if (byteBuffer.limit() - byteBuffer.position() < bytes.length)
            return false;
        boolean result = true;
        for (int i = 0; i < bytes.length; i++) {
            // With &= every byte is compared rather than stopping at the first mismatch; the
            // result is the same either way.
            result &= (byteBuffer.get(byteBuffer.position() + i) == bytes[i]);
        }
        if (result) {
            byteBuffer.position(byteBuffer.position() + bytes.length);
        }
        return result;
    }

    /**
     * For each recording size that has a 16:9 shape (height/width within 0.01 of 0.5625), is wider
     * than 1920 and is supported by the first AVC encoder, appends a "<height>p" label after
     * activeQualitySet. It also adds 1920x1080 once if listed, and orders the added labels by
     * ascending width. With no AVC encoder the input array is returned as is, and with no stream
     * settings the result is a copy of it. Example: sizes 3840x2160, 1920x1080, 2560x1440 append
     * "1080p", "1440p", "2160p". Repeated sizes wider than 1920 give repeated labels.
     */
    public static String[] appendHighResLabels(String[] activeQualitySet) {
        int n_times = 0;

        CameraInfo deviceResolutions = RtmpStreamer.getInstance().getStreamSettings();

        List<RtmpStreamer.Resolution> hdResolutionList = new ArrayList<>();

        MediaCodecInfo encoder = findEncoder("video/avc");
        if (encoder == null) return activeQualitySet;
        MediaCodecInfo.CodecCapabilities encoderCapabilities = encoder.getCapabilitiesForType("video/avc");
        MediaCodecInfo.VideoCapabilities videoEncoderCapabilities = encoderCapabilities.getVideoCapabilities();

        // Collect encoder-supported 16:9 sizes wider than Full HD, plus Full HD itself once
        if (deviceResolutions != null) {
            boolean hasFullHd = false;
            for (RtmpStreamer.Resolution resolution : deviceResolutions.recordSizes) {
                float ratio = (float) resolution.height / resolution.width;
                // 1920x1080 fails the width > 1920 test, so it enters the list only through the
                // hasFullHd branch below, which admits it once without asking the encoder.
                if (Math.abs(ratio - 0.5625f) < 0.01 && resolution.width > 1920) {
                    if (videoEncoderCapabilities.isSizeSupported(resolution.width, resolution.height)) {
                        hdResolutionList.add(resolution);
                        n_times += 1;
                        DebugLogger.verbose("StreamerUtils", "16:9 resolutions: " + resolution.width + "x" + resolution.height);
                    }
                }

                if (resolution.width == 1920 && resolution.height == 1080 && !hasFullHd) {
                    hdResolutionList.add(resolution);
                    n_times += 1;
                    hasFullHd = true;
                }
            }

        }

        Collections.sort(hdResolutionList, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareWidthAsc((RtmpStreamer.Resolution) lhs, (RtmpStreamer.Resolution) rhs);
            }

            public int compareWidthAsc(RtmpStreamer.Resolution lhs, RtmpStreamer.Resolution rhs) {
                return (lhs.width > rhs.width ? 1 : (lhs.width < rhs.width ? -1 : 0));
            }
        });

        // n_times counts every collected size, and each of those is at least 1920 wide. The width
        // >= 1080 test below therefore passes for all of them, and every added slot is filled.
        String[] globalQualitySet = new String[activeQualitySet.length + n_times];

        for (int i = 0; i < activeQualitySet.length; i++) {
            globalQualitySet[i] = activeQualitySet[i];
        }

        int idx = activeQualitySet.length;

        for (RtmpStreamer.Resolution resolution : hdResolutionList) {
            DebugLogger.verbose("StreamerUtils", "Sorted size: video_width=" + resolution.width + ",video_height=" + resolution.height);
            if (resolution.width >= 1080) {
                globalQualitySet[idx] = String.format("%dp", resolution.height);
                idx++;
            }
        }

        return globalQualitySet;
    }

    /**
     * Builds the same candidate list as appendHighResLabels but labels only heights 1080, 1440 and
     * 2160. It collects into a List because that filter leaves the output length unknown in
     * advance. Example: 2880x1620 qualifies as a 16:9 size but adds no label.
     */
    public static String[] appendStandardLabels(String[] activeQualitySet) {

        CameraInfo deviceResolutions = RtmpStreamer.getInstance().getStreamSettings();

        List<RtmpStreamer.Resolution> hdResolutionList = new ArrayList<>();

        MediaCodecInfo encoder = findEncoder("video/avc");
        if (encoder == null) return activeQualitySet;
        MediaCodecInfo.CodecCapabilities encoderCapabilities = encoder.getCapabilitiesForType("video/avc");
        MediaCodecInfo.VideoCapabilities videoEncoderCapabilities = encoderCapabilities.getVideoCapabilities();

        if (deviceResolutions != null) {
            boolean hasFullHd = false;
            for (RtmpStreamer.Resolution resolution : deviceResolutions.recordSizes) {
                float ratio = (float) resolution.height / resolution.width;
                if (Math.abs(ratio - 0.5625f) < 0.01 && resolution.width > 1920) {
                    if (videoEncoderCapabilities.isSizeSupported(resolution.width, resolution.height)) {
                        hdResolutionList.add(resolution);
                        DebugLogger.verbose("StreamerUtils", "16:9 resolutions: " + resolution.width + "x" + resolution.height);
                    }
                }

                if (resolution.width == 1920 && resolution.height == 1080 && !hasFullHd) {
                    hdResolutionList.add(resolution);
                    hasFullHd = true;
                }
            }
        }

        Collections.sort(hdResolutionList, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareWidthAsc((RtmpStreamer.Resolution) lhs, (RtmpStreamer.Resolution) rhs);
            }

            public int compareWidthAsc(RtmpStreamer.Resolution lhs, RtmpStreamer.Resolution rhs) {
                return (lhs.width > rhs.width ? 1 : (lhs.width < rhs.width ? -1 : 0));
            }
        });

        List<String> globalQualitySet = new ArrayList<>();
        for (int i = 0; i < activeQualitySet.length; i++) {
            globalQualitySet.add(activeQualitySet[i]);
        }

        for (RtmpStreamer.Resolution resolution : hdResolutionList) {
            DebugLogger.verbose("StreamerUtils", "Sorted size: video_width=" + resolution.width + ",video_height=" + resolution.height);
            if (resolution.height >= 1080) {
                if (resolution.height == 1080 || resolution.height == 1440 || resolution.height == 2160) {
                    globalQualitySet.add(String.format("%dp", resolution.height));
                }
            }
        }

        String[] outStrings = new String[globalQualitySet.size()];

        int idx = 0;
        for (String string : globalQualitySet) {
            outStrings[idx++] = string;
        }

        return outStrings;
    }

    /**
     * Tests whether label contains the string form of defaultResolution first, then of each fixed
     * size from largest to smallest, and falls back to 640x480 when nothing matches, regardless of
     * the default. Because the default is tested first, it wins whenever its text appears in the
     * label. Both arguments must be non-null.
     */
    public static RtmpStreamer.Resolution parseResolution(String label, RtmpStreamer.Resolution defaultResolution) {
        RtmpStreamer.Resolution resolution = null;

        RtmpStreamer.Resolution r_1080p = new RtmpStreamer.Resolution(1920, 1080);
        RtmpStreamer.Resolution r_720p = new RtmpStreamer.Resolution(1280, 720);
        RtmpStreamer.Resolution r_480p = new RtmpStreamer.Resolution(640, 480);
        RtmpStreamer.Resolution r_240p = new RtmpStreamer.Resolution(480, 320);

        if (label.contains(defaultResolution.toString())) {
            resolution = defaultResolution;
        } else if (label.contains(r_1080p.toString())) {
            resolution = r_1080p;
        } else if (label.contains(r_720p.toString())) {
            resolution = r_720p;
        } else if (label.contains(r_480p.toString())) {
            resolution = r_480p;
        } else if (label.contains(r_240p.toString())) {
            resolution = r_240p;
        } else {
            resolution = r_480p;
        }

        return resolution;
    }

    /**
     * Returns the first encoder, in the order the regular codec list reports them, that declares a
     * type equal to mimeType ignoring case, or null if there is none. The label builders use it to
     * check sizes against the AVC encoder.
     */
    public static MediaCodecInfo findEncoder(String mimeType)
    {
        MediaCodecList codecsList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

        MediaCodecInfo[] codecList = codecsList.getCodecInfos();
        for(MediaCodecInfo codec : codecList)
        {
            if(codec.isEncoder())
            {
                String[] types = codec.getSupportedTypes();
                for(int i = 0; i < types.length; i++) {
                    if (types[i].equalsIgnoreCase(mimeType))
                        return codec;
                }
            }
        }

        return null;
    }

    /**
     * Maps common heights to widths from a fixed table, where 240 gives 320 and 480 gives 854. Any
     * other height is scaled by 1920/1080 in int arithmetic that multiplies first: 540 gives 960,
     * and 600 gives 1066 after truncation.
     */
    public static int widthForHeight(int height) {
        int width = 854;

        switch (height) {
            case 240:
                width = 320;
                break;
            case 360:
                width = 640;
                break;
            case 480:
                width = 854;
                break;
            case 720:
                width = 1280;
                break;
            case 1080:
                width = 1920;
                break;
            case 1440:
                width = 2560;
                break;
            case 2160:
                width = 3840;
                break;
            default:
                width = height*1920/1080;
                break;
        }

        return width;
    }

    /**
     * Returns null when the directory cannot be ensured. The returned File is only a path and is
     * not created on disk.
     */
    public static File getFileInDir(String dirName, String fileName) {
        File directory = ensureDirectory(dirName);
        if (directory != null) {
            return new File(directory, fileName);
        }
        return null;
    }

    /**
     * Creates the path with mkdirs when it is missing, then returns it only if it is a directory.
     * A null name, an existing regular file or a failed creation therefore all give null, since
     * isDirectory decides rather than the result of mkdirs.
     */
    public static File ensureDirectory(String dirName) {
        File res_dir = null;

        if (dirName != null) {
            File directory = new File(dirName);
            if (!directory.exists()) {
                directory.mkdirs();
            }

            if (directory.isDirectory()) {
                res_dir = directory;
            }
        }

        return res_dir;
    }

    /**
     * Indexes StreamService in declaration order; any index outside the enum, negatives included,
     * yields OTHER.
     */
    public static RtmpStreamer.StreamService serviceAt(int idx) {
        RtmpStreamer.StreamService service = RtmpStreamer.StreamService.OTHER;
        if (idx >= 0 && idx < RtmpStreamer.StreamService.values().length) {
            service = RtmpStreamer.StreamService.values()[idx];
        }
        return service;
    }


    /**
     * Converts a Surface.ROTATION_* constant to degrees; any other value yields 0.
     */
    public static int orientationToDegrees(int rotation) {
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        return degrees;
    }
}
