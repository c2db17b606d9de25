/*
 * Exercises voice recognition end to end under Robolectric: RecognizeManager for dictation, and
 * VoiceRecognizer with AudioRecorder for reading checks. Both run against the speech server that
 * AsrServerStandIn starts and a FakeMicrophone tone whose loudness is read from amplitude.
 * Listener callbacks become strings in events, and waitFor spins the main looper until one starts
 * with a given prefix. Robolectric only records startService intents, so deliverStartedServices
 * must follow every call that starts a service; it hands those intents to the AudioUploadService
 * singleton.
 */
package com.zenvivo.fininfo.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenvivo.fininfo.model.entities.VoiceCollectionInfo;
import com.zenvivo.fininfo.testing.FakeMicrophone;
import com.zenvivo.fininfo.testing.SystemServices;
import com.zenvivo.fininfo.vioceCollection.audio.AudioRecorder;
import com.zenvivo.fininfo.vioceCollection.audio.AudioSocketSession;
import com.zenvivo.fininfo.vioceCollection.audio.AudioUploadListener;
import com.zenvivo.fininfo.vioceCollection.audio.AudioUploadService;
import com.zenvivo.fininfo.vioceCollection.audio.SessionCallback;
import com.zenvivo.fininfo.vioceCollection.audio.VoiceRecognizer;
import com.zenvivo.fininfo.vioceCollection.audio.status.RecordStateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.asrserver.AsrServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class RecognizeManagerTest {

    /**
     * Synchronized, and read under its own lock in waitFor, so iterating stays consistent if a
     * callback adds an entry from another thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private Application app;
    /**
     * Read through the supplier handed to FakeMicrophone; volatile so the test's change to 0 for
     * the silent reading is seen even if the supplier runs on another thread.
     */
    private volatile int amplitude = 3000;

    @Before
    public void setUp() throws Exception {
        AsrServerStandIn.start();
        app = RuntimeEnvironment.getApplication();
        FakeMicrophone.tone(() -> amplitude, 220);
        deliverStartedServices();
    }

    /** Plays the system: starts the services that the code asked for. */
    private void deliverStartedServices() {
        SystemServices.deliverStartedServices(app,
                intent -> SystemServices.service(intent, AudioUploadService.class, AudioUploadService.getInstance()));
    }

    private RecognizeManager dictation() {
        RecognizeManager manager = RecognizeManager.getInstance();
        manager.setRecognizeListener(new AudioUploadListener() {
            @Override
            public void onFinalResult(String text) {
                events.add("final:" + text);
            }

            @Override
            public void onPartialResult(String text) {
                events.add("partial:" + text);
            }

            @Override
            public void onError(int code, String description) {
                events.add("error:" + code);
            }
        });
        return manager;
    }

    private void waitFor(String prefix) throws InterruptedException {
        waitFor(events, prefix, 20000);
    }

    /** Runs the main looper until an event starts with prefix, failing after millis. */
    static void waitFor(List<String> events, String prefix, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            // Idling first lets callbacks posted to the main looper run before the list is
            // checked.
            ShadowLooper.idleMainLooper();
            synchronized (events) {
                for (String event : events) {
                    if (event.startsWith(prefix)) {
                        return;
                    }
                }
            }
            // Fails only once the deadline has passed; otherwise the 20 ms sleep gives background
            // threads time to deliver more events before the next round.
            assertTrue("no " + prefix + " in " + events, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void dictationGivesPartialTextsThenTheFinalText() throws Exception {
        RecognizeManager manager = dictation();
        manager.startRecord();
        deliverStartedServices();
        waitFor("partial:语音");
        // Letting a further second of tone reach the server after the first partial gives the
        // final text a duration that starts with a nonzero digit.
        Thread.sleep(1000);
        manager.stopRecord();
        waitFor("final:");
        String all = events.toString();
        // The pattern demands one or more partials starting with 语音, then exactly one final with a
        // duration and 正常音量, and nothing after it.
        assertTrue(all, all.matches("\\[(partial:语音[^,]*, )+final:语音[1-9][0-9.]*秒，正常音量\\]"));
    }

    @Test
    public void readingCheckPassesALoudReadingAndFailsASilentOne() throws Exception {
        AudioRecorder recorder = new AudioRecorder(app);
        VoiceRecognizer recognizer = new VoiceRecognizer(app, recorder);
        recognizer.setSessionCallback(new SessionCallback() {
            @Override
            public void onSessionStop() {
                events.add("passed");
            }

            @Override
            public void onEvent(int event, String data) {
                events.add("failed:" + data);
            }
        });
        read(recorder, recognizer);
        waitFor("passed");
        // Silence for the second reading; the same recorder and recognizer are reused, so only the
        // input level differs between the two runs.
        amplitude = 0;
        read(recorder, recognizer);
        waitFor("failed:");
        // Exactly one entry per reading: the loud one ends in onSessionStop, the silent one in
        // onEvent with 声音太小.
        assertEquals("[passed, failed:声音太小]", events.toString());
    }

    /** What the reading screen does: record, check on the way, stop and submit the text. */
    private void read(AudioRecorder recorder, VoiceRecognizer recognizer) throws InterruptedException {
        recorder.startRecord();
        recognizer.startRecognize(1);
        recognizer.setRecording(true);
        deliverStartedServices();
        // 1.6 s of tone is recorded before the recorder stops; only after that is the recognizer
        // told recording has ended and the file submitted with the expected text.
        Thread.sleep(1600);
        recorder.stopRecord();
        recognizer.setRecording(false);
        recognizer.submit(new VoiceCollectionInfo(recorder.getFile().getAbsolutePath(), "今天天气很好", 1));
    }

    @Test
    public void droppedConnectionEndsTheSession() throws Exception {
        RecognizeManager manager = dictation();
        manager.startRecord();
        deliverStartedServices();
        waitFor("partial:");
        // Set only after a partial has arrived, so the recorded stop can come only from the
        // dropped connection, not from session start-up.
        AudioUploadService.getInstance().setRecordStateListener(new RecordStateListener() {
            @Override
            public void onRecordStart() {
            }

            @Override
            public void onRecordStop() {
                events.add("session ended");
            }
        });
        AsrServerStandIn.dropConnections();
        waitFor("session ended");
        // Ends the session left on the singleton manager that getInstance returns.
        manager.cancel();
    }

    @Test
    public void lostConnectionAbortsWithTheTimeoutError() throws Exception {
        RecognizeManager manager = dictation();
        manager.startRecord();
        deliverStartedServices();
        waitFor("partial:");
        AsrServerStandIn.dropConnections();
        // Stopping after the connection is gone must end in error -2106 and never in a final text.
        manager.stopRecord();
        waitFor("error:");
        // The 200 ms pause gives a late final result time to arrive before the test asserts there
        // is none.
        Thread.sleep(200);
        assertFalse(events.toString(), events.toString().contains("final:"));
        assertTrue(events.toString(), events.contains("error:-2106"));
        // Every live thread is checked by class name, so the test fails while AudioSocketSession's
        // ReceiveThread is still running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse("socket reader still running",
                    thread.getClass().getName().equals(AudioSocketSession.class.getName() + "$ReceiveThread"));
        }
    }
}
