/*
 * Checks that LongSpeechSdk.init asks for the long-speech CommunicationService. Once that service
 * is started, it must log under hx_recognize_library that it is connecting and later a status
 * change to 3. Robolectric only records started services, so the test takes intents from the queue
 * until it finds that service and builds it with that intent. Debug logging is switched on for the
 * log checks and off at the end.
 */
package com.zenvivo.recognize.library.longSpeech;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zenvivo.fininfo.MyApplication;
import com.zenvivo.recognize.library.longSpeech.session.CommunicationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.recognizer.RecognizerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LongSpeechSdkTest {

    private boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("hx_recognize_library")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initStartsTheServiceWhichConnectsAndReportsItsStatus() throws Exception {
        RecognizerStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        LongSpeechSdk.setDebug(true);
        LongSpeechSdk.init(app, MyApplication.appId, MyApplication.appKey);
        Intent intent;
        // Skips any other service intents that init queued ahead of the one for
        // CommunicationService.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!CommunicationService.class.getName().equals(intent.getComponent().getClassName()));
        // Creating the service and delivering one start command is what makes it begin connecting.
        Robolectric.buildService(CommunicationService.class, intent).create().startCommand(0, 1);

        assertTrue(logged("正在连接语音识别服务器"));
        // Polls the log every 20 ms for up to 10 s, failing with not connected if the status line
        // never appears.
        long deadline = System.currentTimeMillis() + 10000;
        while (!logged("handleSessionStatusChange status -> 3")) {
            assertTrue("not connected", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        LongSpeechSdk.setDebug(false);
    }
}
