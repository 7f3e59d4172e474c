package com.altetia.streamer.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.util.Log;

import com.altetia.streamer.DebugLogger;
import com.altetia.streamer.RtmpStreamer;
import com.altetia.streamer.RtmpStreamer.RecordState;
import com.altetia.streamer.RtmpStreamer.StreamerListener;
import com.altetia.streamer.queue.EncodedPacket;
import com.altetia.streamer.queue.PacketSink;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Reads encoded audio and video frames from the stream queue and writes them
 * to an MP4 file, switching to a new file when the current one grows too large
 */
public class StreamMuxer {
    private MediaMuxer muxer;
    private PacketSink queue;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private int audioTrack;
    private int videoTrack;
    private Thread writerThread;
    private Object lock;
    private StreamerListener listener;
    private File file;
    private EncodedPacket currentSample;
    private long nextSequence;
    private RecordState state;

    /**
     * Creates the stream muxer object
     *
     * @param packetSink queue to read encoded samples from
     * @param listener   receives record state changes, may be null
     * @param file       output file
     */
    public StreamMuxer(PacketSink packetSink, StreamerListener listener, File file) {
        // -1 marks a track not yet added; the writer starts only when both are set.
        this.audioTrack = this.videoTrack = -1;
        this.lock = new Object();
        // Starting at FAILED means a failing prepare() posts no notification, since setState
        // ignores an unchanged state.
        this.state = RtmpStreamer.RecordState.FAILED;
        if (packetSink == null) {
            throw new IllegalArgumentException("StreamQueue is null");
        }

        this.queue = packetSink;
        this.listener = listener;
        this.file = file;
        DebugLogger.verbose("StreamMuxer", "Mux to mp4: " + this.file.getAbsolutePath());
    }

    /**
     * Prepares the muxer object
     *
     * @return true if the muxer was created
     */
    public boolean prepare() {
        try {
            this.muxer = new MediaMuxer(this.file.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            this.setState(RecordState.INITIALIZED);
        } catch (IOException e) {
            DebugLogger.debug("StreamMuxer", "Error creating muxer file" + Log.getStackTraceString(e));
            this.setState(RecordState.FAILED);
        }
        return state != RecordState.FAILED;
    }

    /**
     * Adds the audio track
     *
     * @param format audio format
     */
    public void addAudioTrack(MediaFormat format) {
        synchronized (this.lock) {
            // Each track is added once; MediaMuxer accepts tracks only before start().
            if (audioTrack != -1) {
                return;
            }
            if (this.muxer != null) {
                this.audioTrack = this.muxer.addTrack(format);
                this.audioFormat = format;
            }
        }
        // Called outside the lock; it returns early until both tracks exist.
        startWriter();
    }

    /**
     * Adds the video track
     *
     * @param format video format
     */
    public void addVideoTrack(MediaFormat format) {
        synchronized (this.lock) {
            if (videoTrack != -1) {
                return;
            }
            if (this.muxer != null) {
                this.videoTrack = this.muxer.addTrack(format);
                this.videoFormat = format;
            }
        }
        startWriter();
    }

    /**
     * Stops the writer thread
     */
    public void stopWriter() {
        if (this.writerThread != null) {
            // The writer's finally block releases the muxer.
            this.writerThread.interrupt();
            this.writerThread = null;
        } else {
            // A track never arrived, so no writer ran: the unstarted muxer is dropped with its
            // empty file, and nothing was saved.
            synchronized (this.lock) {
                if (muxer != null) {
                    muxer.release();
                    muxer = null;
                    if (file != null) {
                        file.delete();
                    }
                    setState(RecordState.FAILED);
                }
            }
        }
    }

    /**
     * Release muxer instance
     */
    private void releaseMuxer() {
        try {
            //writing trailer
            if (muxer != null) {
                // stop() writes the trailer; if it throws, the partial file is deleted.
                muxer.stop();
                muxer.release();
            }
        } catch (IllegalStateException e) {
            if (file != null) {
                file.delete();
            }
            DebugLogger.debug("StreamMuxer", "Error creating muxer" + Log.getStackTraceString(e));
        } finally {
            //reset the muxer state
            muxer = null;
            // Clears the queue and file too, so a released instance cannot write again.
            queue = null;
            videoTrack = -1;
            audioTrack = -1;
            file = null;
            currentSample = null;
            nextSequence = 0;
            setState(RecordState.STOPPED);
        }
    }

    /**
     * Closes the current file and opens a new one with the same tracks
     *
     * @return true if the new file was started
     */
    private boolean rotateFile() {
        // Returns false when the old file cannot be closed or the new one cannot be created; the
        // writer then stops.
        boolean result = false;

        try {
            //release muxer
            if (muxer != null) {
                muxer.stop();
                muxer.release();
            }
        } catch (IllegalStateException e) {
            if (file != null) {
                file.delete();
            }
            DebugLogger.debug("StreamMuxer", "Error creating muxer" + Log.getStackTraceString(e));
            this.setState(RecordState.STOPPED);
            muxer = null;
            return false;
        }

        //create a new video file with the previous tracks
        if (audioFormat != null && videoFormat != null) {
            //new file
            this.file = RtmpStreamer.getInstance().createRecordFile();
            try {

                // Track indices are taken from the new muxer, with video added before audio; the
                // writer reads these fields on every write.
                muxer = new MediaMuxer(this.file.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                videoTrack = this.muxer.addTrack(videoFormat);
                audioTrack = this.muxer.addTrack(audioFormat);
                muxer.start();
                DebugLogger.debug("StreamMuxer", "New video file recorded:" + this.file.toString());
                result = true;

            } catch (IOException e) {
                DebugLogger.debug("StreamMuxer", "Error creating muxer file" + Log.getStackTraceString(e));
                this.setState(RecordState.STOPPED);
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Starts the writer thread once both tracks are added. The thread writes the queued
     * audio and video frames to the open file and switches to a new file when needed
     * (synchronized, as the audio and video encoder threads can both get here at once)
     */
    private synchronized void startWriter() {

        synchronized (lock) {
            //start the writer only when both the video and audio track are added
            if (this.videoTrack == -1 || this.audioTrack == -1) {
                return;
            }
        }

        //start the writer only once
        if (this.writerThread != null) {
            return;
        }

        //nothing to write to if the muxer was already released
        if (this.muxer == null) {
            return;
        }


        this.writerThread = new Thread() {
            @Override
            public void run() {
                boolean hasKeyFrame = false, mustRotate = false;
                // Long.MAX_VALUE blocks all audio until the first video key frame sets it to 0;
                // after that only audio with presentation time above 0 is written.
                long pauseAudioTimestamp = Long.MAX_VALUE;
                final MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
                final MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
                ByteBuffer videoBuffer = null, audioBuffer = null;
                EncodedPacket.SampleType sampleType;

                try {
                    // Started on the writer thread, after both tracks have been added.
                    StreamMuxer.this.muxer.start();
                    nextSequence = queue.getHeadSequence();
                    while (!Thread.interrupted()) {
                        currentSample = queue.getPacket(nextSequence);
                        //wait for next sample
                        if (currentSample == null) {
                            // Polls every 30 ms; an interrupt during sleep ends the loop through
                            // the InterruptedException handler.
                            sleep(30);
                            continue;
                        }
                        //move to next sample sequence number
                        nextSequence = currentSample.getSequence() + 1;

                        //check for file rotate
                        if (nextSequence % 256 == 0 && file.length() > 2000 * 1024 * 1024) {
                            mustRotate = true;
                        }

                        sampleType = currentSample.getType();
                        if (sampleType == EncodedPacket.SampleType.AUDIO) {
                            //prevent writing audio chunks before the first video key frame
                            if (currentSample.getPresentationTime() > pauseAudioTimestamp) {
                                int audioDataSize = currentSample.getAudioData().length;
                                audioBuffer = ByteBuffer.wrap(currentSample.getAudioData());

                                // Covers the whole audio array, starting at its backing-array
                                // offset.
                                audioBufferInfo.set(audioBuffer.arrayOffset(), audioDataSize, currentSample.getPresentationTime(), currentSample.getFlags());
                                ((Buffer) audioBuffer).position(audioBufferInfo.offset);
                                ((Buffer) audioBuffer).limit(audioBufferInfo.offset + audioBufferInfo.size);
                                try {
                                    StreamMuxer.this.muxer.writeSampleData(audioTrack, audioBuffer, audioBufferInfo);
                                } catch (Exception e) {
                                    DebugLogger.debug("StreamMuxer", Log.getStackTraceString(e));
                                    // releaseMuxer runs again in finally, but then finds the muxer
                                    // null and only resets the fields.
                                    releaseMuxer();
                                    Thread.currentThread().interrupt();
                                    return;
                                }
                            }

                        } else if (sampleType == EncodedPacket.SampleType.VIDEO) {
                            //rotate the mp4 file at next key frame sample
                            if (mustRotate && currentSample.isKeyFrame()) {
                                if (!rotateFile()) {
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                                mustRotate = false;
                            }

                            //write only the video data beginning with the first key frame
                            if (!hasKeyFrame) {
                                // hasKeyFrame is not reset on rotation, so the key-frame gate
                                // applies only once per writer. Frames queued before the muxer
                                // was attached carry no copy for it and cannot open the file.
                                hasKeyFrame = currentSample.isKeyFrame() && currentSample.getRawData() != null;
                                if (hasKeyFrame) {
                                    setState(RecordState.STARTED);
                                    pauseAudioTimestamp = 0;
                                }
                            }
                            if (hasKeyFrame && currentSample.getRawData() != null) {
                                videoBuffer = ByteBuffer.wrap(currentSample.getRawData());
                                // For a wrapped array, limit() equals the array length, so the
                                // whole frame is written.
                                videoBufferInfo.set(videoBuffer.arrayOffset(), videoBuffer.limit(), currentSample.getPresentationTime(), currentSample.getFlags());
                                try {
                                    StreamMuxer.this.muxer.writeSampleData(videoTrack, videoBuffer, videoBufferInfo);
                                } catch (Exception e) {
                                    DebugLogger.debug("StreamMuxer", Log.getStackTraceString(e));
                                    releaseMuxer();
                                    Thread.currentThread().interrupt();
                                    return;
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    releaseMuxer();
                }
            }
        };


        //start writer thread
        this.writerThread.start();
    }

    /**
     * Sets the record state and notifies the listener on changes
     *
     * @param state the new record state
     */
    private void setState(RecordState state) {
        // Notifies only on a change of state.
        if (state == this.state) {
            return;
        }
        this.state = state;

        if (this.listener == null) {
            return;
        }

        // Without a handler the state is updated but no callback is posted.
        Handler streamHandler = this.listener.getHandler();
        if (streamHandler == null) {
            return;
        }
        streamHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reads the field when the runnable runs, so the listener may see a later state
                // than the one that posted it.
                listener.onRecordStateChanged(StreamMuxer.this.state);
            }
        });
    }

}
