/*
 * Runs under Robolectric with native graphics on a 360x640dp xhdpi screen. It starts four servers,
 * resolves the launcher class from the launch intent, lets the main looper run for about three
 * seconds, then renders the decor view for the PNG and walks the view tree for the texts.
 */
package com.zenvivo.fininfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.asrserver.AsrServerStandIn;
import standin.backend.BackendServer;
import standin.recognizer.RecognizerStandIn;
import standin.synthesizer.SynthesizerServer;

/**
 * The start command (see README): brings up the stand-in servers, starts the manifest's launcher
 * activity, saves target/start-screen.png and prints the texts on the first screen. Not part of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The servers start before the activity is built, so requests made during launch have a
        // server to reach.
        BackendServer.start();
        RecognizerStandIn.start();
        AsrServerStandIn.start();
        SynthesizerServer.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class name comes from the launch intent's component, so whichever activity the
        // manifest marks as launcher is started without naming it here.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Thirty rounds of sleeping 100 ms and draining the main looper give background work about
        // three seconds to post its results to the UI before the screenshot.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out width and height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getName() + "; screenshot: " + png.getAbsolutePath());
        printTexts(root);
    }

    /**
     * Depth-first walk: a hidden view is skipped along with its whole subtree, a non-empty
     * TextView is printed with a two-space indent, and a ViewGroup's children are visited in index
     * order.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
