/*
 * Checks that ForegroundMonitor reports the app going to the background only when no activity
 * resumes shortly after a pause, and reports foreground when one resumes. The test registers a
 * listener that records each callback. It then drives two Robolectric activities through pause and
 * resume while advancing the main looper's clock by set amounts.
 */
package com.zenvivo.fininfo.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForegroundMonitorTest {

    @Test
    public void reportsBackgroundAfterPauseAndForegroundOnResume() {
        final List<String> events = new ArrayList<>();
        // The monitor is a singleton bound to the application, and the listener only appends event
        // names so the order can be compared at the end.
        ForegroundMonitor.getInstance(RuntimeEnvironment.getApplication()).addListener(new ForegroundMonitor.Listener() {
            @Override
            public void onForeground() {
                events.add("foreground");
            }

            @Override
            public void onBackground() {
                events.add("background");
            }
        });
        // setup runs the first activity through create, start and resume, which gives the first
        // "foreground".
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // Moving to another screen within 500 ms is no trip to the background.
        first.pause();
        // The second activity resumes before any looper time passes, and the one-second idle
        // afterwards must not produce a background event.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        second.pause();
        // Here no activity resumes after the pause, and 600 ms pass, which must produce
        // "background".
        ShadowLooper.idleMainLooper(Duration.ofMillis(600).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        // Resuming after that background event must report "foreground" again, which makes exactly
        // three events.
        second.resume();
        assertEquals("[foreground, background, foreground]", events.toString());
    }
}
