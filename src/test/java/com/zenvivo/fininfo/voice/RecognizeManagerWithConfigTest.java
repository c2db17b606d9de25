package com.zenvivo.fininfo.voice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zenvivo.recognize.library.AsrConfig;
import com.zenvivo.recognize.library.RecognitionListener;
import com.zenvivo.recognize.library.auth.TokenHelper;
import com.zenvivo.recognize.library.result.RecognizeResult;
import com.zenvivo.recognize.library.session.CommunicationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.recognizer.RecognizerStandIn;

@RunWith(RobolectricTestRunner.class)
public class RecognizeManagerWithConfigTest {

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private Application app;
    private CommunicationService service;
    private long sample;

    @Before
    public void setUp() throws Exception {
        RecognizerStandIn.start();
        app = RuntimeEnvironment.getApplication();
        // a 220 Hz tone, delivered at the microphone's pace
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    short value = (short) (3000 * Math.sin(2 * Math.PI * 220 * sample / 16000));
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        deliverStartedServices();
    }

    /** Plays the system: starts the services that the code asked for. */
    private void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!CommunicationService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = CommunicationService.getInstance() != null ? CommunicationService.getInstance()
                        : Robolectric.buildService(CommunicationService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, 1);
        }
    }

    private RecognizeManagerWithConfig dictation() {
        AsrConfig.getInstance().setHost("voice.example");
        AsrConfig.getInstance().setPort(6061);
        RecognizeManagerWithConfig manager = RecognizeManagerWithConfig.getInstance();
        manager.setListener(new RecognitionListener() {
            @Override
            public void onVolumeChanged(int state) {
                events.add("end:" + state);
            }

            @Override
            public void onRecordingEnd() {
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
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            synchronized (events) {
                for (String event : events) {
                    if (event.startsWith(prefix)) {
                        return;
                    }
                }
            }
            assertTrue("no " + prefix + " in " + events, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void dictationGivesPartialResultsThenTheFinalText() throws Exception {
        RecognizeManagerWithConfig manager = dictation();
        manager.startRecord();
        deliverStartedServices();
        waitFor("partial:语音");
        manager.stopRecord();
        waitFor("result:");
        String all = events.toString();
        assertTrue(all, all.matches("\\[(partial:语音[^,]*, )+end:24, (partial:[^,]*, )*result:语音[0-9.]+秒，正常音量\\]"));
    }

    @Test
    public void refusedTokenEndsInAuthError() throws Exception {
        TokenHelper.init(app, "", "");
        RecognizeManagerWithConfig manager = dictation();
        manager.startRecord();
        deliverStartedServices();
        waitFor("error:");
        assertTrue(events.toString(), events.contains("error:-2101"));
    }
}
