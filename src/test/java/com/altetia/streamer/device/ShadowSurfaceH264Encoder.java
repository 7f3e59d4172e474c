/*
 * Makes a surface-input AVC codec behave as a live encoder. createInputSurface marks the codec,
 * and native_start launches ffmpeg writing raw H.264 to its stdout plus a feeder thread. feed
 * splits that stream with NalReader, posts the output format once the first SPS and PPS arrive,
 * then passes each access unit to the app through the codec's own event path. Buffers circulate as
 * indexes: emit takes one from freeOutputs and the app's releaseOutputBuffer gives it back.
 * native_stop clears ffmpeg, which the feeder watches.
 */
package com.altetia.streamer.device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Device stand-in (tests and the start only): what a phone's GPU and hardware H.264 encoder do
 * for a surface-fed "video/avc" MediaCodec. Robolectric gives no frames and no encoder input
 * surface; with this shadow createInputSurface() returns a Surface, and start() has Debian's
 * ffmpeg/libx264 encode a test picture at the configured size, frame rate and key-frame interval
 * in real time. The codec reports the output format with the real SPS/PPS (csd-0/csd-1), then
 * delivers each access unit (Annex B, key frames flagged) to the app's async callback, as a
 * hardware encoder does. Every other codec keeps Robolectric's pass-through behaviour.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceH264Encoder extends ShadowMediaCodec {
    /**
     * These must equal MediaCodec's private event and callback codes, since post hands them to
     * postEventFromNative unchanged.
     */
    private static final int EVENT_CALLBACK = 1;
    private static final int CB_OUTPUT_AVAILABLE = 2;
    private static final int CB_OUTPUT_FORMAT_CHANGE = 4;
    /**
     * With eight buffers the app can hold at most eight frames at once; the same value doubles as
     * the out-of-range index of a failed frame.
     */
    private static final int OUTPUT_BUFFERS = 8;
    /** a test sets this to have the encoder fail on its next frame (a buffer the app cannot get) */
    public static volatile boolean failNextFrame;

    @RealObject
    private MediaCodec realCodec;
    private MediaFormat format;
    private boolean surfaceInput;
    private ByteBuffer[] outputs;
    private BlockingQueue<Integer> freeOutputs;
    private volatile Process ffmpeg;
    private Thread feeder;

    @Implementation
    protected Surface createInputSurface() {
        format = realCodec.getInputFormat();
        if (format == null || !"video/avc".equals(format.getString(MediaFormat.KEY_MIME))) {
            throw new IllegalStateException("no surface input for this codec");
        }
        surfaceInput = true;
        return new Surface(new SurfaceTexture(0));
    }

    @Implementation
    protected void native_start() {
        if (!surfaceInput) {
            super.native_start();
            return;
        }
        outputs = new ByteBuffer[OUTPUT_BUFFERS];
        freeOutputs = new ArrayBlockingQueue<>(OUTPUT_BUFFERS);
        for (int i = 0; i < OUTPUT_BUFFERS; i++) {
            // Each buffer is 1 << 20 = 1,048,576 bytes; an access unit must fit, because put
            // throws BufferOverflowException otherwise.
            outputs[i] = ByteBuffer.allocate(1 << 20);
            freeOutputs.add(i);
        }
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Absent keys fall back to 30 fps, a key frame every second and 1,000,000 bit/s.
        int fps = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
        int keyInterval = format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL) ? format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) : 1;
        int bitrate = format.containsKey(MediaFormat.KEY_BIT_RATE) ? format.getInteger(MediaFormat.KEY_BIT_RATE) : 1000000;
        try {
            // -re paces output at real time and -bf 0 keeps out B-frames. -g is fps times the
            // interval (30 × 1 = 30 frames), kept at least 1 when the interval is 0. aud=1 makes
            // x264 put an access unit delimiter before each frame, which feed splits on.
            ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-re", "-f", "lavfi",
                    "-i", "testsrc=size=" + width + "x" + height + ":rate=" + fps,
                    "-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-bf", "0",
                    "-g", String.valueOf(Math.max(1, fps * keyInterval)), "-b:v", String.valueOf(bitrate),
                    "-x264-params", "aud=1", "-f", "h264", "-")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            throw new IllegalStateException("ffmpeg is needed for the device stand-in", e);
        }
        // The thread keeps its own reference, so once native_stop clears the field the feeder sees
        // a mismatch and stops.
        final Process process = ffmpeg;
        feeder = new Thread("device-h264-encoder") {
            @Override
            public void run() {
                feed(process);
            }
        };
        feeder.start();
    }

    @Implementation
    protected void native_stop() {
        Process p = ffmpeg;
        // The field is cleared before destroy so the feeder's loop test fails; ending the process
        // closes its stdout and unblocks the read.
        ffmpeg = null;
        if (p != null) {
            p.destroy();
        }
        if (feeder != null) {
            // Interrupting wakes an emit waiting for a free buffer, which ends feed through
            // InterruptedException.
            feeder.interrupt();
            feeder = null;
        }
    }

    @Implementation
    protected void native_release() {
        native_stop();
    }

    @Override
    @Implementation
    protected ByteBuffer getBuffer(boolean input, int index) {
        if (surfaceInput && !input) {
            // An index outside 0..7, such as the 8 of a failed frame, gives null.
            return index >= 0 && index < outputs.length ? outputs[index] : null;
        }
        return super.getBuffer(input, index);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        if (surfaceInput) {
            freeOutputs.offer(index);
        } else {
            super.releaseOutputBuffer(index, render);
        }
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        if (surfaceInput) {
            freeOutputs.offer(index);
        } else {
            super.releaseOutputBuffer(index, renderTimestampNs);
        }
    }

    /**
     * Splits ffmpeg's Annex B stream into access units at each access unit delimiter.
     */
    private void feed(Process process) {
        byte[] sps = null, pps = null;
        boolean formatSent = false;
        List<byte[]> unit = new ArrayList<>();
        try (InputStream in = process.getInputStream()) {
            NalReader reader = new NalReader(in);
            byte[] nal;
            // The loop stops at the end of ffmpeg's output, or as soon as native_stop has cleared
            // or replaced ffmpeg.
            while ((nal = reader.next()) != null && ffmpeg == process) {
                // The low five bits of the NAL header are its type: 0x09 gives 9 (delimiter), 0x67
                // gives 7 (SPS), 0x68 gives 8 (PPS), 0x65 gives 5 (IDR slice).
                int type = nal[0] & 0x1f;
                if (type == 9) { // access unit delimiter: the previous unit is complete
                    // Units completed before the format was posted are dropped, so the app always
                    // sees the format before any frame.
                    if (!unit.isEmpty() && formatSent) {
                        emit(unit);
                    }
                    unit.clear();
                } else if (type == 7) {
                    sps = nal;
                } else if (type == 8) {
                    pps = nal;
                    // Only the first SPS/PPS pair is reported; later ones replace the locals
                    // without posting a new format.
                    if (!formatSent && sps != null) {
                        reportFormat(sps, pps);
                        formatSent = true;
                    }
                } else {
                    // Slices, SEI and every other type go into the unit; parameter sets never do.
                    unit.add(nal);
                }
            }
        } catch (IOException | InterruptedException e) {
            // stopped
        }
    }

    /**
     * Posts the format change with the configured width and height and with SPS/PPS as
     * csd-0/csd-1, each behind a 4-byte start code; arg2 is unused for this callback.
     */
    private void reportFormat(byte[] sps, byte[] pps) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(MediaFormat.KEY_MIME, "video/avc");
        map.put(MediaFormat.KEY_WIDTH, format.getInteger(MediaFormat.KEY_WIDTH));
        map.put(MediaFormat.KEY_HEIGHT, format.getInteger(MediaFormat.KEY_HEIGHT));
        map.put("csd-0", ByteBuffer.wrap(withStartCode(sps)));
        map.put("csd-1", ByteBuffer.wrap(withStartCode(pps)));
        post(CB_OUTPUT_FORMAT_CHANGE, 0, map);
    }

    /**
     * Rebuilds the access unit with a 4-byte start code before every NAL; the unit is a key frame
     * if any NAL is an IDR slice (type 5).
     */
    private void emit(List<byte[]> nals) throws InterruptedException {
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        boolean key = false;
        for (byte[] nal : nals) {
            key |= (nal[0] & 0x1f) == 5;
            au.write(0);
            au.write(0);
            au.write(0);
            au.write(1);
            au.write(nal, 0, nal.length);
        }
        // A forced failure posts index 8 with size 1, which getBuffer answers with null, and takes
        // no buffer from the pool.
        if (failNextFrame) {
            failNextFrame = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, 1, System.nanoTime() / 1000, 0);
            post(CB_OUTPUT_AVAILABLE, OUTPUT_BUFFERS, info);
            return;
        }
        // Waits up to a second for the app to release a buffer.
        Integer index = freeOutputs.poll(1, TimeUnit.SECONDS);
        if (index == null) {
            return; // the app holds every buffer: the frame is lost, as on a stalled encoder
        }
        byte[] data = au.toByteArray();
        ByteBuffer out = outputs[index];
        out.clear();
        out.put(data);
        out.flip();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The presentation time is System.nanoTime in microseconds at hand-off, a monotonic clock,
        // not ffmpeg's frame times.
        info.set(0, data.length, System.nanoTime() / 1000, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        post(CB_OUTPUT_AVAILABLE, index, info);
    }

    private void post(int what, int arg2, Object obj) {
        // Calls MediaCodec's private postEventFromNative, so the real codec dispatches
        // onOutputFormatChanged or onOutputBufferAvailable to the callback the app set.
        ReflectionHelpers.callInstanceMethod(MediaCodec.class, realCodec, "postEventFromNative",
                ClassParameter.from(int.class, EVENT_CALLBACK),
                ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg2),
                ClassParameter.from(Object.class, obj));
    }

    private static byte[] withStartCode(byte[] nal) {
        // The new array starts zeroed, so setting b[3] gives the 00 00 00 01 prefix; a 10-byte SPS
        // becomes 14 bytes.
        byte[] b = new byte[nal.length + 4];
        b[3] = 1;
        System.arraycopy(nal, 0, b, 4, nal.length);
        return b;
    }

    /**
     * Reads NAL units (without start codes) from an Annex B byte stream.
     */
    private static class NalReader {
        private final InputStream in;
        private final ByteArrayOutputStream current = new ByteArrayOutputStream();
        /**
         * Counts zero bytes seen but not yet written; they belong to the NAL unless a 01 follows
         * to make a start code.
         */
        private int zeros;
        private boolean started;
        private boolean eof;

        NalReader(InputStream in) {
            this.in = in;
        }

        byte[] next() throws IOException {
            while (!eof) {
                int b = in.read();
                if (b < 0) {
                    eof = true;
                    break;
                }
                if (b == 0) {
                    zeros++;
                    continue;
                }
                // Two or more zeros followed by 01 form a start code, whether 3 or 4 bytes long,
                // and those zeros are dropped; for example, 00 00 00 01 67 begins an SPS.
                if (b == 1 && zeros >= 2) {
                    zeros = 0;
                    if (started && current.size() > 0) {
                        byte[] nal = current.toByteArray();
                        current.reset();
                        return nal;
                    }
                    started = true;
                    continue;
                }
                // Zeros not followed by a start code are NAL data and are written back, so 00 00
                // 03 emulation-prevention bytes stay in place for the re-added start codes.
                for (; zeros > 0; zeros--) {
                    current.write(0);
                }
                current.write(b);
            }
            // At end of stream the pending zeros are dropped and the last NAL is returned; the
            // next call returns null.
            if (current.size() > 0) {
                byte[] nal = current.toByteArray();
                current.reset();
                return nal;
            }
            return null;
        }
    }
}
