// Stand-in for ExoPlayer 2.8's SimpleExoPlayer (not served): a plain player without a decoder. Preparing a
// source reports BUFFERING, then READY; while playWhenReady is set the position runs with the main looper's
// clock, and at the source's length the player reports ENDED. Every change goes to the listeners.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {

    private final List<EventListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ready = new Runnable() {
        @Override
        public void run() {
            setState(STATE_READY);
        }
    };
    private final Runnable ended = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            setState(STATE_ENDED);
        }
    };
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs;
    private long positionMs;
    private long playingSince;

    SimpleExoPlayer() {
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        // Any source other than ExtractorMediaSource throws ClassCastException here, unlike
        // ExoPlayer. The resetState flag is ignored.
        durationMs = ((ExtractorMediaSource) mediaSource).getDurationMs();
        if (resetPosition) positionMs = 0;
        setState(STATE_BUFFERING);
        handler.post(ready);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        positionMs = getCurrentPosition();
        this.playWhenReady = playWhenReady;
        schedule();
        report();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public long getCurrentPosition() {
        if (!isPlaying()) return positionMs;
        return Math.min(durationMs, positionMs + SystemClock.uptimeMillis() - playingSince);
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public void stop() {
        positionMs = getCurrentPosition();
        handler.removeCallbacks(ready);
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        handler.removeCallbacks(ready);
        handler.removeCallbacks(ended);
        listeners.clear();
    }

    private boolean isPlaying() {
        return playWhenReady && state == STATE_READY;
    }

    private void setState(int state) {
        positionMs = getCurrentPosition();
        this.state = state;
        schedule();
        report();
    }

    private void schedule() {
        handler.removeCallbacks(ended);
        if (isPlaying()) {
            playingSince = SystemClock.uptimeMillis();
            handler.postDelayed(ended, durationMs - positionMs);
        }
    }

    private void report() {
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
