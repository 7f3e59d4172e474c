/*
 * start() builds the AudioRecord, a codec thread and the encoder's async callback, and from then
 * on that thread drives everything: each free input buffer is filled by a blocking microphone
 * read, and each output buffer becomes either a config or a packet. States pass through
 * notifyState, which drops repeats. stop() halts recording and encoding but keeps the AudioRecord
 * and thread for a later start(); release() also frees them and drops the muxer. Any failure in
 * start() or in a callback runs fail(), which halts, reports and releases.
 */
package com.altetia.streamer.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.altetia.streamer.DebugLogger;
import com.altetia.streamer.RtmpStreamer;
import com.altetia.streamer.RtmpStreamer.MediaState;
import com.altetia.streamer.RtmpStreamer.StreamerListener;
import com.altetia.streamer.encoder.AudioEncoder;
import com.altetia.streamer.muxer.StreamMuxer;
import com.altetia.streamer.queue.EncodedPacket;
import com.altetia.streamer.queue.PacketSink;

import java.nio.ByteBuffer;

/**
 * Microphone capture: AudioRecord PCM -> the AAC encoder (async, on a thread of its own) -> AUDIO
 * packets in the stream queue, on the same microsecond clock (System.nanoTime()/1000) as video.
 * The AAC config goes to the queue and, once known, to an attached MP4 writer. Muted or with
 * sound off, silence is encoded.
 */
public class AudioCapture {
    private static final String TAG = "AudioCapture";

    private final Context context;
    private final PacketSink packetSink;
    /**
     * May be null, in which case notifyState only informs the streamer.
     */
    private StreamerListener listener;
    private final AudioEncoder encoder;
    private final AudioSettings settings;
    private AudioRecord audioRecord;
    private HandlerThread codecThread;
    /**
     * Volatile because start and stop run on the caller's thread while the callbacks read it on
     * the codec thread; every callback returns at once when it is false.
     */
    private volatile boolean running;
    /**
     * Volatile because setMuxer runs on another thread than the callbacks that use it.
     */
    private volatile StreamMuxer muxer;
    private MediaFormat outputFormat;
    /**
     * The last state reported; notifyState compares each new state against it.
     */
    private MediaState state;
    /**
     * Holds one AAC frame of PCM and is sized in start().
     */
    private byte[] pcm;
    /**
     * 0 means not yet taken; the first input buffer after start() sets it.
     */
    private long startTimeUs;
    /**
     * Samples per channel read since start(); timestamps are derived from this count rather than
     * from the clock at each read.
     */
    private long samplesRead;
    /**
     * Numbers the audio packets and is never reset, so it keeps counting across restarts.
     */
    private long frameCount;

    public AudioCapture(Context context, PacketSink packetSink, StreamerListener listener, AudioEncoder encoder) {
        this.context = context;
        this.packetSink = packetSink;
        this.listener = listener;
        this.encoder = encoder;
        // A null config falls back to defaults; mute and soundEnabled are read from this object on
        // every input buffer.
        AudioSettings s = RtmpStreamer.getInstance().getAudioConfig();
        this.settings = s != null ? s : new AudioSettings();
    }

    public void start() {
        // A second start while running does nothing.
        if (running) {
            return;
        }
        // A thread left over from an earlier stop() is quit before a new one is made.
        if (codecThread != null) {
            codecThread.quitSafely();
        }
        try {
            int channelMask = encoder.getChannelCount() == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int minSize = AudioRecord.getMinBufferSize(encoder.getSampleRate(), channelMask, AudioFormat.ENCODING_PCM_16BIT);
            // one AAC frame is 1024 samples a channel
            int frameBytes = 1024 * 2 * encoder.getChannelCount();
            // The record buffer holds at least four frames: 16-bit mono gives max(minSize, 8192)
            // bytes.
            audioRecord = new AudioRecord(settings.audioSource, encoder.getSampleRate(), channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 4 * frameBytes));
            // An AudioRecord that did not initialize throws here, and the capture ends in
            // fail(FAILED).
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            pcm = new byte[frameBytes];
            // The counters are reset so that timestamps restart from the clock at the first read.
            samplesRead = 0;
            startTimeUs = 0;

            codecThread = new HandlerThread("com.altetia.streamer.audio");
            codecThread.start();
            // running must be true before the codec starts, or its first callbacks would return
            // without doing anything.
            running = true;
            // The callback runs on the codec thread's looper and is installed before prepare() and
            // start().
            encoder.getCodec().setCallback(callback, new Handler(codecThread.getLooper()));
            encoder.prepare();
            // Recording starts before the encoder, so the reads made by its first input callbacks
            // find the microphone already running.
            audioRecord.startRecording();
            encoder.start();
        } catch (MediaCodec.CodecException e) {
            DebugLogger.debug(TAG, Log.getStackTraceString(e));
            fail(MediaState.ENCODER_FAIL);
        } catch (Exception e) {
            DebugLogger.debug(TAG, Log.getStackTraceString(e));
            fail(MediaState.FAILED);
        }
    }

    /**
     * Halts, reports the failure, then releases; release's stop() returns at once because running
     * is already false, so STOPPED is never reported over the failure.
     */
    private void fail(MediaState failure) {
        halt();
        notifyState(failure);
        release();
    }

    /**
     * Stops recording and encoding; start() may run again afterwards.
     */
    public void stop() {
        // When not running there is nothing to stop, and no STOPPED is sent.
        if (!running) {
            return;
        }
        halt();
        notifyState(MediaState.STOPPED);
    }

    private void halt() {
        // Cleared first, so any callback that begins from now on returns at once.
        running = false;
        // The wait is capped at 1000 ms; when called from the codec thread itself, runWithScissors
        // runs the empty task at once instead of waiting.
        if (codecThread != null) {
            // let a callback already running finish before the codec stops under it
            new Handler(codecThread.getLooper()).runWithScissors(new Runnable() {
                @Override
                public void run() {
                }
            }, 1000);
        }
        // stop() on an AudioRecord that never started throws IllegalStateException; it is only
        // logged, so the encoder still stops.
        try {
            if (audioRecord != null) {
                audioRecord.stop();
            }
        } catch (IllegalStateException e) {
            DebugLogger.debug(TAG, Log.getStackTraceString(e));
        }
        encoder.stop();
    }

    public void release() {
        // stop() runs first, so a running capture is halted and reports STOPPED before its
        // resources are freed.
        stop();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (codecThread != null) {
            // quitSafely lets messages already due run before the looper ends.
            codecThread.quitSafely();
            codecThread = null;
        }
        // The muxer is dropped, so a later capture needs setMuxer again.
        muxer = null;
    }

    /**
     * Attaches the MP4 writer (null detaches it); the audio track is added at once when the
     * format is already known.
     */
    public void setMuxer(StreamMuxer streamMuxer) {
        muxer = streamMuxer;
        // outputFormat is read once; if the codec has not reported its format yet, the track is
        // added later from onOutputFormatChanged.
        MediaFormat format = outputFormat;
        if (streamMuxer != null && format != null) {
            streamMuxer.addAudioTrack(format);
        }
    }

    private final MediaCodec.Callback callback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            // Each call fills one input buffer: a blocking read of up to one frame from the
            // microphone, zeroed when muted or when sound is off, then queued with a timestamp
            // taken from the sample count.
            if (!running) {
                return;
            }
            try {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                // Reads no more than the input buffer has room for.
                int len = audioRecord.read(pcm, 0, Math.min(pcm.length, input.remaining()));
                // A negative return is an AudioRecord error code; it is turned into an exception
                // so the catch fails the capture.
                if (len < 0) {
                    throw new IllegalStateException("AudioRecord.read returned " + len);
                }
                // Silence is still encoded, so the audio track runs on with no gap.
                if (settings.mute || !settings.soundEnabled) {
                    java.util.Arrays.fill(pcm, 0, len, (byte) 0);
                }
                input.put(pcm, 0, len);
                long nowUs = System.nanoTime() / 1000;
                if (startTimeUs == 0) {
                    startTimeUs = nowUs;
                }
                // Example at 44100 Hz mono: each 2048-byte read is 1024 samples, so the second
                // buffer's pts is startTimeUs + 1024*1000000/44100 = +23219 us, and after 44100
                // samples it is exactly one second past startTimeUs.
                long ptsUs = startTimeUs + samplesRead * 1000000L / encoder.getSampleRate();
                // Samples are 16 bits each, so 2048 bytes is 1024 samples in mono and 512 per
                // channel in stereo.
                samplesRead += len / (2 * encoder.getChannelCount());
                codec.queueInputBuffer(index, 0, len, ptsUs, 0);
                // the microphone delivers in real time: never run ahead of the clock
                long aheadMs = (ptsUs - nowUs) / 1000;
                // Only a positive lead sleeps; when the timestamp is behind the clock, the next
                // buffer is filled at once.
                if (aheadMs > 0) {
                    Thread.sleep(aheadMs);
                }
            } catch (InterruptedException e) {
                // Only the sleep can be interrupted, after the buffer is already queued, so
                // restoring the flag is all that is needed.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                DebugLogger.debug(TAG, Log.getStackTraceString(e));
                // A failure that happens after stop() has begun is only logged, not reported.
                if (running) {
                    fail(e instanceof MediaCodec.CodecException ? MediaState.ENCODER_FAIL : MediaState.FAILED);
                }
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            if (!running) {
                return;
            }
            try {
                ByteBuffer buffer = codec.getOutputBuffer(index);
                // Position and limit bound the valid bytes, so each get() copies exactly info.size
                // bytes.
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);
                // A codec-config buffer carries the AAC config; only the first one reaches the
                // sink, because a config already set is kept, and it marks the capture STARTED.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    byte[] config = new byte[info.size];
                    buffer.get(config);
                    if (packetSink.getAudioConfig() == null) {
                        packetSink.setAudioConfig(config);
                        notifyState(MediaState.STARTED);
                    }
                } else if (info.size > 0) {
                    EncodedPacket packet = EncodedPacket.obtainAudio(frameCount++, info.size);
                    buffer.get(packet.getData(), 0, info.size);
                    packet.setTimestamp(info.presentationTimeUs);
                    packet.setFlags(info.flags);
                    packetSink.addPacket(packet);
                }
                // Released only after the bytes are copied out, because the buffer goes back to
                // the codec.
                codec.releaseOutputBuffer(index, false);
            } catch (Exception e) {
                DebugLogger.debug(TAG, Log.getStackTraceString(e));
                // Transient codec errors are logged and skipped; any other error fails the capture
                // while it is running.
                if (running && !(e instanceof MediaCodec.CodecException && ((MediaCodec.CodecException) e).isTransient())) {
                    fail(e instanceof MediaCodec.CodecException ? MediaState.ENCODER_FAIL : MediaState.FAILED);
                }
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            DebugLogger.debug(TAG, Log.getStackTraceString(e));
            // Only reported here; this callback does not halt the capture.
            notifyState(MediaState.ENCODER_FAIL);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            // Kept so that a muxer attached later can add its audio track at once.
            outputFormat = format;
            // When csd-0 is present it replaces the sink's config, unlike the config-buffer path,
            // which keeps the first one.
            ByteBuffer csd = format.getByteBuffer("csd-0");
            if (csd != null) {
                // duplicate() reads through an independent position, so the format's own buffer is
                // left unchanged.
                csd = csd.duplicate();
                byte[] config = new byte[csd.remaining()];
                csd.get(config);
                packetSink.setAudioConfig(config);
                notifyState(MediaState.STARTED);
            }
            // Read once into a local, so a concurrent setMuxer(null) cannot clear it between the
            // check and the call.
            StreamMuxer m = muxer;
            if (m != null) {
                m.addAudioTrack(format);
            }
        }
    };

    /**
     * Repeated states are dropped; the state goes to the streamer and, through its handler, to
     * the listener.
     */
    private synchronized void notifyState(final MediaState newState) {
        // Synchronized because it is called from both the codec thread and the caller's thread;
        // both config paths send STARTED, and the repeat stops here.
        if (newState == state) {
            return;
        }
        state = newState;
        RtmpStreamer.getInstance().setAudioState(newState);
        final StreamerListener l = listener;
        // With no listener or no handler the streamer has still been told; only the listener is
        // skipped.
        if (l == null || l.getHandler() == null) {
            return;
        }
        // Posted so the listener hears the state on its handler's thread.
        l.getHandler().post(new Runnable() {
            @Override
            public void run() {
                l.onAudioStateChanged(newState);
            }
        });
    }
}
