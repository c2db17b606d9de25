package com.zenvivo.fininfo.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A one-shot timeout and a countdown, both run on the main thread through a Handler, so the
 * listeners may touch views. The two are independent and may run at the same time.
 */
public class TaskTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private TimeoutListener timeoutListener;
    private CountdownListener countdownListener;

    private boolean countingDown = false;
    // Ticks still to deliver; the next tick reports remaining - 1.
    private int remaining;
    private long interval;
    // Uptime of the countdown start; each tick is scheduled from it, so delays do not add up.
    private long countdownStart;
    private int tickIndex;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (timeoutListener != null) {
                timeoutListener.onTimeout();
            }
        }
    };

    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (!countingDown) {
                return;
            }
            remaining--;
            if (remaining <= 0) {
                // Marked finished before the last tick, so isCountDown is false inside onTick(0).
                countingDown = false;
                remaining = 0;
            } else {
                tickIndex++;
                handler.postAtTime(this, countdownStart + interval * (tickIndex + 1));
            }
            if (countdownListener != null) {
                countdownListener.onTick(remaining);
            }
        }
    };

    public void setTimeoutListener(TimeoutListener timeoutListener) {
        this.timeoutListener = timeoutListener;
    }

    /**
     * Calls onTimeout once after timeoutMs. Starting again replaces a pending timeout.
     */
    public void startTimeout(long timeoutMs) {
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, timeoutMs);
    }

    public void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
    }

    public void setCountdownListener(CountdownListener countdownListener) {
        this.countdownListener = countdownListener;
    }

    /**
     * Calls onTick every intervalMs with the ticks left: count - 1, count - 2, ... and finally 0,
     * which ends the countdown. For example (1000L, 120) ticks 119 after one second and 0 after 120
     * seconds. Starting again replaces a running countdown.
     */
    public void startCountdown(long intervalMs, int count) {
        handler.removeCallbacks(tickTask);
        interval = intervalMs;
        remaining = count;
        tickIndex = 0;
        countingDown = true;
        countdownStart = SystemClock.uptimeMillis();
        handler.postAtTime(tickTask, countdownStart + interval);
    }

    /**
     * Stops the countdown without a further tick. Safe to call when none runs, also from onTick.
     */
    public void cancelCountdown() {
        countingDown = false;
        handler.removeCallbacks(tickTask);
    }

    /**
     * True from startCountdown until the 0 tick or cancelCountdown.
     */
    public boolean isCountDown() {
        return countingDown;
    }

    public interface TimeoutListener {
        void onTimeout();
    }

    public interface CountdownListener {
        void onTick(int remaining);
    }
}
