/*
 * Adjusts the bitrate of the RtmpStreamer singleton from its queue backlog. start() resets the
 * counters and schedules checkTraffic on a new Timer, first immediately and then every intervalMs
 * after each run. stop() cancels the task and timer only if start() has run. Each check updates
 * two streak counters, and the streamer itself decides whether a requested change takes effect.
 */
package com.altetia.streamer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Polls the stream queue's backlog on a Timer thread. Three low samples in a row raise the
 * bitrate, and two high samples in a row lower it by the measured backlog.
 */
public class TrafficObserver {
    private Timer timer;
    private TimerTask timerTask;
    private AtomicInteger targetBacklog;
    private int backlogMargin;
    private final long intervalMs = 1050; // ms
    private int increaseCount = 0;
    private int decreaseCount = 0;
    private AtomicBoolean running = new AtomicBoolean(false);

    public void start() {
        // With a target of 2 and a margin of 10, a backlog of 2 or less counts toward an increase
        // and 12 or more toward a decrease, while 3 to 11 resets both streaks.
        targetBacklog = new AtomicInteger(2);
        backlogMargin = 10;

        increaseCount = 0;
        decreaseCount = 0;

        timerTask = new TimerTask() {
            boolean initialized = false;

            @Override
            public void run() {
                checkTraffic();
            }
        };

        if (timerTask != null) {
            timer = new Timer();

            timer.schedule(timerTask, 0, intervalMs);

            running.set(true);
        }
    }

    public void reset() {
        increaseCount = 0;
        decreaseCount = 0;
    }

    public void stop() {
        if (running.get()) {
            timerTask.cancel();
            timer.cancel();
            running.set(false);
        }
    }

    private void checkTraffic() {
        if (RtmpStreamer.getInstance().getStreamQueue() != null) {
            int backlog = RtmpStreamer.getInstance().getStreamQueue().getBacklog();

            if (backlog <= targetBacklog.get()) {
                increaseCount++;
            } else {
                increaseCount = 0;
            }

            if (backlog >= targetBacklog.get() + backlogMargin) {
                decreaseCount++;
            } else {
                decreaseCount = 0;
            }

            // Each streak restarts after an attempt whether or not the bitrate changed, so a
            // further change needs a fresh run of samples.
            if (increaseCount >= 3) {
                boolean increased = RtmpStreamer.getInstance().increaseBitrate();
                if (increased) {
                    DebugLogger.verbose("TrafficObserver", "bitrate was increased " + RtmpStreamer.getInstance().getBitrateInfo().bitrate);
                }
                increaseCount = 0;
            }

            if (decreaseCount >= 2) {
                // Example: after samples of 15 then 13, adjustBitrate(13) is called with the
                // latest backlog.
                boolean decreased = RtmpStreamer.getInstance().adjustBitrate(backlog);
                if (decreased) {
                    DebugLogger.verbose("TrafficObserver", "bitrate was decreased " + RtmpStreamer.getInstance().getBitrateInfo().bitrate);
                }
                decreaseCount = 0;
            }
        }
    }
}
