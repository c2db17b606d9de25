/*
 * Tests SynthesizeManager speaking text through the synthesize library's CommunicationService
 * against the server SynthesizerServer starts. FakeSpeaker records the name of each played file.
 * setUp builds one service per test and a listener that appends every callback to events.
 * Robolectric only records started services, so runStartedServices hands the startService intents
 * to that service. idle and waitUntil advance the main looper clock in 100 ms steps with short
 * real sleeps, so timed playback and socket threads both progress. Tests that move
 * SynthesizerConfig's port restore 6062 in finally.
 */
package com.zenvivo.fininfo.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenvivo.fininfo.testing.FakeSpeaker;
import com.zenvivo.fininfo.testing.SystemServices;

import com.zenvivo.synthesize.library.SynthesizerConfig;
import com.zenvivo.synthesize.library.params.SynthesizeParams;
import com.zenvivo.synthesize.library.session.CommunicationService;
import com.zenvivo.synthesize.library.speech.AudioPacketManager;
import com.zenvivo.synthesize.library.speech.TextSplitter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.synthesizer.SynthesizerServer;

@RunWith(RobolectricTestRunner.class)
public class SynthesizeManagerTest {

    /**
     * 25 characters plus a full stop, then 39 plus a full stop: 26 + 40 = 66 characters, which is
     * the length reported as sent 66, split into the two sentences behind the two played files.
     */
    private static final String TEXT = repeat("天", 25) + "。" + repeat("地", 39) + "。";

    private Application app;
    private CommunicationService service;
    private SynthesizeManager manager;
    private final List<String> events = new ArrayList<>();
    /**
     * File names in play order, filled by the FakeSpeaker callback.
     */
    private final List<String> played = new ArrayList<>();

    private static String repeat(String s, int n) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < n; i++) {
            builder.append(s);
        }
        return builder.toString();
    }

    @Before
    public void setUp() throws Exception {
        SynthesizerServer.start();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(CommunicationService.class).create().get();
        // The shadow player learns each file's length from its WAV header and notes the order.
        FakeSpeaker.playsSynthesizedAudio(app, (file, millis) -> played.add(file.getName()));
        manager = new SynthesizeManager(app);
        manager.setSynthesizeListener(new EmptySynthesizeListener() {
            @Override
            public void onSpeechStart() {
                events.add("start");
            }

            @Override
            public void onSpeechPause() {
                events.add("pause");
            }

            @Override
            public void onSpeechResume() {
                events.add("resume");
            }

            @Override
            public void onSpeechStop() {
                events.add("stop");
            }

            @Override
            public void onSpeechComplete() {
                events.add("complete");
            }

            @Override
            public void onTextSent(String s) {
                events.add("sent " + s.length());
            }

            @Override
            public void onError(int errorCode, String message) {
                events.add("error " + errorCode);
            }
        });
    }

    /** Plays the system's part: hands the intents given to startService to the service. */
    private void runStartedServices() {
        SystemServices.deliverStartedServices(app, intent -> SystemServices.service(intent, CommunicationService.class, service));
    }

    /**
     * Advances millis of looper time in 100 ms steps, e.g. idle(10000) runs 100 steps; each step
     * sleeps 5 ms of real time so background threads can post work, and millis under 100 advances
     * nothing.
     */
    private void idle(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 100; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Polls at most 1000 times, each sleeping 10 ms and advancing 100 ms of looper time; the final
     * assert reports the events if the condition never held.
     */
    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    @Test
    public void speaksTwoSentencesInOrderWithPauseAndResume() throws Exception {
        manager.speakDefault(TEXT);
        runStartedServices();
        waitUntil(() -> events.contains("start"));
        assertTrue(manager.isSpeaking());

        manager.pause();
        // Ten looper seconds while paused must add no event, so playback really halted.
        idle(10000);
        assertEquals("[sent 66, start, pause]", events.toString());

        manager.resume();
        waitUntil(() -> events.contains("complete"));
        assertEquals("[sent 66, start, pause, resume, complete]", events.toString());
        // The pause did not skip or replay a file: both sentences played once, in order.
        assertEquals("[1.mp3, 2.mp3]", played.toString());
        assertFalse(manager.isSpeaking());
    }

    @Test
    public void stopDuringPlaybackStopsAndReportsIt() throws Exception {
        manager.speakDefault(TEXT);
        runStartedServices();
        waitUntil(() -> events.contains("start"));

        manager.stop();
        idle(10000);
        assertEquals("[sent 66, start, stop]", events.toString());
        // Stopping while the first file plays keeps the second from ever playing.
        assertEquals("[1.mp3]", played.toString());
        assertFalse(manager.isSpeaking());
    }

    @Test
    public void loadAndUnloadVoiceModelReachTheSynthesizerWithTheEngineName() throws Exception {
        SynthesizeManager.loadVoiceModel(app);
        runStartedServices();
        // The reply (43) closes the session; the next request opens a new one.
        waitUntil(() -> SynthesizerServer.hasModel("voice_biaobei") && SynthesizerServer.openSessions() == 0);

        SynthesizeManager.unloadVoiceModel(app);
        runStartedServices();
        waitUntil(() -> !SynthesizerServer.hasModel("voice_biaobei"));
    }

    @Test
    public void blankTextGoesOutAsOnePacket() {
        // A single space still counts as one packet; totalPackets is static, so reset keeps the
        // count from carrying into other tests.
        TextSplitter.sendText(" ", new SynthesizeParams(), 0);
        assertEquals(1, AudioPacketManager.totalPackets);
        AudioPacketManager.getInstance().reset();
    }

    @Test
    public void speakBeforeTheServiceRunsReportsAnError() {
        // Clearing the static instance means speakDefault runs with no service; finally puts the
        // service back so later tests still find it.
        ReflectionHelpers.setStaticField(CommunicationService.class, "instance", null);
        try {
            manager.speakDefault(TEXT);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[error -2199]", events.toString());
        } finally {
            ReflectionHelpers.setStaticField(CommunicationService.class, "instance", service);
        }
    }

    @Test
    public void unreachableServerEndsTheRunWithAnError() throws Exception {
        int port;
        // The socket is closed at once, so the port is free and nothing listens there when the
        // manager connects.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SynthesizerConfig.getInstance().setPort(port);
        try {
            manager.speakDefault(TEXT);
            runStartedServices();
            waitUntil(() -> events.contains("error -2199"));
            assertFalse(manager.isSpeaking());
        } finally {
            SynthesizerConfig.getInstance().setPort(6062);
        }
    }

    @Test
    public void serverClosingTheConnectionEndsTheRunWithAnError() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            SynthesizerConfig.getInstance().setPort(server.getLocalPort());
            manager.speakDefault(TEXT);
            runStartedServices();
            // Accepts the manager's connection and closes it straight away, so the run sees the
            // server hang up.
            server.accept().close();
            waitUntil(() -> events.contains("error -2199"));
            assertFalse(manager.isSpeaking());
        } finally {
            SynthesizerConfig.getInstance().setPort(6062);
        }
    }
}
