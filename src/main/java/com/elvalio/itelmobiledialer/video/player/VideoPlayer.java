/*
 * Runs one playback thread that takes frames from a deque and shows each decoded picture on the
 * VideoScreen. The static playing flag must be true before play(), because the loop ends as soon
 * as it reads false. prepare() must also run before play(). stopPlayback() clears the flag,
 * interrupts the thread and empties the queue.
 */
package com.elvalio.itelmobiledialer.video.player;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import standin.VideoScreen;

/**
 * Plays decoded frames on the screen in arrival order. The queue keeps the newest MAX_QUEUED
 * frames, so a slow screen drops old frames rather than falling behind.
 */
public class VideoPlayer {
    public static volatile boolean playing = false;
    static final int MAX_QUEUED = 30;

    private final LinkedBlockingDeque<FrameDecoder> frames = new LinkedBlockingDeque<>();
    private final VideoScreen screen;
    private Thread playback;

    public VideoPlayer(VideoScreen screen) {
        this.screen = screen;
    }

    public void addFrame(FrameDecoder frame) {
        frames.offerLast(frame);
        // The deque itself is unbounded, so trimming after each insert keeps the limit: with 30
        // queued, a 31st frame drops the oldest.
        while (frames.size() > MAX_QUEUED) {
            frames.pollFirst();
        }
    }

    public void prepare() {
        playback = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (playing) {
                        // The 100 ms timeout lets the loop recheck playing even when no frames
                        // arrive.
                        FrameDecoder frame = frames.pollFirst(100, TimeUnit.MILLISECONDS);
                        if (frame != null && frame.picture != null) {
                            screen.show(frame.picture);
                        }
                    }
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        }, "VideoPlayer");
    }

    public void play() {
        playback.start();
    }

    public void stopPlayback() {
        playing = false;
        if (playback != null) {
            playback.interrupt();
        }
        frames.clear();
    }
}
