package com.zenvivo.fininfo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TabMainActivityTest {

    static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.isShown()) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    @Test
    public void launcherShowsTheThreeTabsAndTheServersBookTypes() throws Exception {
        BackendServer.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(TabMainActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(TabMainActivity.class, launch).setup().get();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 100 && !shown.contains("科普"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            shown = texts(activity.getWindow().getDecorView(), new ArrayList<String>());
        }
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("听书", "聊天", "我的", "我的书架", "故事", "科普")));
    }
}
