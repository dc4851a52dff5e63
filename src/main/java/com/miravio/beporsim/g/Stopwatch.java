package com.miravio.beporsim.g;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Values come from uptimeMillis, which stops during deep sleep, so sleep time is not counted.
 */
public class Stopwatch {
    private long startTime;
    private long elapsedMillis;
    private long accumulatedMillis;
    private long totalMillis;
    private int seconds;
    private int minutes;
    private int millis;
    private Handler handler;

    public void start() {
        startTime = SystemClock.uptimeMillis();
        // The first tick runs at once; the ticker then reposts itself every 100 ms while running.
        handler.postDelayed(ticker, 0);
    }

    public void pause() {
        // Uses the elapsedMillis from the last tick, so time since that tick is lost on pause.
        accumulatedMillis += elapsedMillis;
        handler.removeCallbacks(ticker);
    }

    public Stopwatch() {
        handler = new Handler();
    }

    // Reposts itself to keep the elapsed time up to date while running.
    public Runnable ticker = new Runnable() {
        @Override
        public void run() {
            elapsedMillis = SystemClock.uptimeMillis() - startTime;
            totalMillis = accumulatedMillis + elapsedMillis;

            seconds = (int) (totalMillis / 1000);
            minutes = seconds / 60;
            seconds = seconds % 60;
            millis = (int) (totalMillis % 1000);
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Nulls handler and ticker, so any later start or pause throws. One instance cannot be reused
     * after stop.
     */
    public void stop() {
        handler.removeCallbacks(ticker);
        ticker = null;
        handler = null;
    }

    public long getElapsedSeconds() {
        // Example: a total of 125,400 ms gives minutes 2 and seconds 5, so this returns 125.
        // Milliseconds are dropped.
        return (minutes * 60 + seconds);
    }
}
