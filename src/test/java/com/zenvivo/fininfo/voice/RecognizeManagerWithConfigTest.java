/*
 * Runs dictation through RecognizeManagerWithConfig and the recognize library's
 * CommunicationService against the server that RecognizerStandIn starts. The microphone plays a
 * steady tone at 3000. The listener turns each callback into a string in events, and waiting
 * reuses RecognizeManagerTest.waitFor with a 15 s limit. deliverStartedServices must follow
 * startRecord so the service that startRecord requests is actually started and connects.
 */
package com.zenvivo.fininfo.voice;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenvivo.fininfo.testing.FakeMicrophone;
import com.zenvivo.fininfo.testing.SystemServices;
import com.zenvivo.recognize.library.AsrConfig;
import com.zenvivo.recognize.library.RecognitionListener;
import com.zenvivo.recognize.library.auth.TokenHelper;
import com.zenvivo.recognize.library.result.RecognizeResult;
import com.zenvivo.recognize.library.session.CommunicationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.recognizer.RecognizerStandIn;

@RunWith(RobolectricTestRunner.class)
public class RecognizeManagerWithConfigTest {

    /**
     * Synchronized for the same reason as in RecognizeManagerTest, because the shared waitFor
     * locks on this list while it scans it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private Application app;

    @Before
    public void setUp() throws Exception {
        RecognizerStandIn.start();
        app = RuntimeEnvironment.getApplication();
        FakeMicrophone.tone(() -> 3000, 220);
        deliverStartedServices();
    }

    /** Plays the system: starts the services that the code asked for. */
    private void deliverStartedServices() {
        SystemServices.deliverStartedServices(app,
                intent -> SystemServices.service(intent, CommunicationService.class, CommunicationService.getInstance()));
    }

    private RecognizeManagerWithConfig dictation() {
        // Host and port go into the shared AsrConfig instance before the manager is fetched and
        // recording begins.
        AsrConfig.getInstance().setHost("voice.example");
        AsrConfig.getInstance().setPort(6061);
        RecognizeManagerWithConfig manager = RecognizeManagerWithConfig.getInstance();
        manager.setListener(new RecognitionListener() {
            @Override
            public void onEndOfSpeech(int state) {
                events.add("end:" + state);
            }

            @Override
            public void onStartOfSpeech() {
                events.add("recording");
            }

            @Override
            public void onPartialResult(String result) {
                events.add("partial:" + result);
            }

            @Override
            public void onResult(RecognizeResult result) {
                events.add("result:" + result.getResult());
            }

            @Override
            public void onError(int code, String message) {
                events.add("error:" + code);
            }
        });
        return manager;
    }

    private void waitFor(String prefix) throws InterruptedException {
        RecognizeManagerTest.waitFor(events, prefix, 15000);
    }

    @Test
    public void dictationGivesPartialResultsThenTheFinalText() throws Exception {
        RecognizeManagerWithConfig manager = dictation();
        manager.startRecord();
        // Without this step the started CommunicationService never runs, so no partial would ever
        // arrive.
        deliverStartedServices();
        waitFor("partial:语音");
        manager.stopRecord();
        waitFor("result:");
        String all = events.toString();
        // Order required: partials starting with 语音, one end event with state 24, any further
        // partials, then exactly one result carrying a duration and 正常音量, nothing else.
        assertTrue(all, all.matches("\\[(partial:语音[^,]*, )+end:24, (partial:[^,]*, )*result:语音[0-9.]+秒，正常音量\\]"));
    }

    @Test
    public void refusedTokenEndsInAuthError() throws Exception {
        // TokenHelper is re-initialised with blank id and key before dictation; the test then
        // waits for any error and requires -2101 among the events.
        TokenHelper.init(app, "", "");
        RecognizeManagerWithConfig manager = dictation();
        manager.startRecord();
        deliverStartedServices();
        waitFor("error:");
        assertTrue(events.toString(), events.contains("error:-2101"));
    }
}
