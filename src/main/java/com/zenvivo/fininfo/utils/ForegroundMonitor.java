/*
 * Tracks whether the app as a whole is in the foreground by watching every activity's resume and
 * pause, and tells registered listeners when that state flips. A pause schedules a check 500 ms
 * later, and a resume inside that window cancels it, so switching between two activities raises no
 * event. The background start time set by that check becomes a duration on the next switch to the
 * foreground. getInstance must run with the Application before any lifecycle events are seen.
 */
package com.zenvivo.fininfo.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundMonitor implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = ForegroundMonitor.class.getName();

    public interface Listener {
        void onForeground();

        void onBackground();
    }

    private boolean foreground = false, paused = true;

    /**
     * Created with the no-argument Handler, so it posts to the looper of the thread that first
     * calls getInstance.
     */
    private Handler handler = new Handler();

    /**
     * Copy-on-write lets a listener be added while the others are being notified without breaking
     * the loop.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    private Runnable pendingBackgroundTask;

    private long backgroundStartTime;
    private long backgroundDuration;

    private ForegroundMonitor() {
    }

    private static ForegroundMonitor instance;

    private WeakReference<Activity> resumedActivity;

    /**
     * The first call creates the single instance and registers it for lifecycle callbacks; later
     * calls ignore the argument and return the same object.
     */
    public static ForegroundMonitor getInstance(Application application) {
        if (instance == null) {
            instance = new ForegroundMonitor();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        Log.d(TAG, "onActivityResumed: ");
        resumedActivity = new WeakReference<>(activity);
        paused = false;
        boolean wasBackground = !foreground;
        foreground = true;
        if (pendingBackgroundTask != null)
            handler.removeCallbacks(pendingBackgroundTask);
        if (wasBackground) {
            Log.d(TAG, "went foreground");
            //获取应用在后台的总时长
            if (backgroundStartTime == 0) {
                backgroundDuration = 0;
            } else {
                Date date = new Date();
                long current = date.getTime();
                backgroundDuration = current - backgroundStartTime;
            }
            for (Listener listener : listeners) {
                // Each listener runs in its own try, so one that throws does not stop the rest
                // from hearing the change.
                try {
                    listener.onForeground();
                } catch (Exception e) {
                    Log.e(TAG, "Listener threw exception!", e);
                }
            }
        } else {
            Log.d(TAG, "still foreground");
        }
        //重置在后台的开始时间
        backgroundStartTime = 0;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;

        if (pendingBackgroundTask != null) {
            handler.removeCallbacks(pendingBackgroundTask);
        }

        handler.postDelayed(pendingBackgroundTask = new Runnable() {
            @Override
            public void run() {
            // Both flags must still hold when the delay ends: a resume in between sets paused to
            // false, and foreground being false means the background event already fired.
            if (foreground && paused) {
                foreground = false;
                Log.d(TAG, "went background");
                for (Listener l : listeners) {
                    try {
                        l.onBackground();
                    } catch (Exception e) {
                        Log.e(TAG, "Listener threw exception!", e);
                    }
                }
                //应用开始进入后台
                Date date = new Date();
                backgroundStartTime = date.getTime();
            } else {
                Log.e(TAG, "still foreground");
            }
            }
        }, 500);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public long getBackgroundDuration() {
        return backgroundDuration;
    }
}
