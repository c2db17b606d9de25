/*
 * Robolectric tests check that loud microphone audio makes the chat screen show the listening
 * prompt 小花在听..., and that quiet audio does not. The setup starts BackendServer and
 * SynthesizerServer, feeds FakeMicrophone a 440 tone whose level follows the loud field, waits for
 * the SDK config path and turns wake-up on. Each test opens ChatActivity, raises loud for a short
 * burst through afterBurst, and polls the texts drawn in the window with shownAfter. The teardown
 * turns wake-up off, clears the static chat rows and destroys the activity, so one test's state
 * does not carry into the next.
 */
package com.zenvivo.fininfo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.zenvivo.fininfo.testing.FakeMicrophone;
import com.zenvivo.fininfo.view.fragment.ConversationFragment;
import com.zenvivo.recognize.library.state.RecognizeState;
import com.zenvivo.recognize.library.utils.ConfigPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.backend.BackendServer;
import standin.synthesizer.SynthesizerServer;

@RunWith(RobolectricTestRunner.class)
public class WakeupInChatTest {

    /**
     * Volatile so that a change made on the test thread is seen by whichever thread calls the
     * level supplier given to FakeMicrophone.
     */
    private volatile boolean loud;
    private ActivityController<ChatActivity> chat;

    /**
     * Polls every 50 ms. Each poll runs the main looper and collects every text under the decor
     * view, stopping early once the prompt appears. It is a do-while, so shownAfter(0) still
     * sleeps once and takes one snapshot.
     */
    private List<String> shownAfter(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        List<String> shown;
        do {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            shown = TabMainActivityTest.texts(chat.get().getWindow().getDecorView(), new ArrayList<String>());
        } while (!shown.contains("小花在听...") && System.currentTimeMillis() < deadline);
        return shown;
    }

    /**
     * The tone stays at level 25000 for 300 ms and then drops back to 300. The method then waits
     * up to 5 s for the prompt.
     */
    private List<String> afterBurst() throws InterruptedException {
        loud = true;
        Thread.sleep(300);
        loud = false;
        return shownAfter(5000);
    }

    private void openChat() {
        Application app = RuntimeEnvironment.getApplication();
        chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)).setup();
    }

    @Before
    public void turnWakeupOn() throws Exception {
        BackendServer.start();
        SynthesizerServer.start();
        // quiet unless loud is set
        FakeMicrophone.tone(() -> loud ? 25000 : 300, 440);
        // MyApplication's SDK init copies the wake-up model in the background
        for (int i = 0; i < 100 && ConfigPrefs.getConfigPath(RuntimeEnvironment.getApplication()).isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Wake-up is enabled only after the model path is ready or the wait has run out.
        RecognizeState.getInstance().setWakeupEnabled(true);
    }

    @Test
    public void aLoudBurstWakesTheChatAndQuietAudioDoesNot() throws Exception {
        openChat();
        // 1.5 s of quiet tone must leave the screen without the prompt.
        assertFalse(shownAfter(1500).contains("小花在听..."));
        afterBurst();
        // Waiting after the burst gives late wakes time to add rows, so the count below catches
        // more than one prompt from the same burst.
        Thread.sleep(1500); // the burst is over: no more wakes come from it
        List<String> shown = shownAfter(0);
        // Exactly one prompt row must appear, and the message lists every shown text if the count
        // is wrong.
        assertEquals(shown.toString(), 1, Collections.frequency(shown, "小花在听..."));
        // The fragment must also have logged the recognized wake phrase as its result.
        assertTrue(ShadowLog.getLogsForTag(ConversationFragment.TAG).stream().anyMatch(l -> l.msg.equals("onResult: 小花小花")));
    }

    @Test
    public void wakesAgainAfterLeavingAndReopeningTheChat() throws Exception {
        openChat();
        // The first screen is fully torn down before a second one is built, so the wake must reach
        // the new instance.
        chat.pause().stop().destroy();
        openChat();
        assertTrue(afterBurst().contains("小花在听..."));
    }

    @Test
    public void aWakeStillReachesTheChatWhenWakeupWasTurnedOffMeanwhile() throws Exception {
        openChat();
        // Wake-up is switched off after the chat is open, yet the burst must still show the
        // prompt.
        RecognizeState.getInstance().setWakeupEnabled(false);
        assertTrue(afterBurst().contains("小花在听..."));
    }

    @After
    public void leaveChat() {
        RecognizeState.getInstance().setWakeupEnabled(false);
        // the chat rows live on in a static list, as when the app leaves the tab screen
        ConversationFragment.chatMessages = null;
        if (chat != null) {
            chat.pause().stop().destroy();
        }
    }
}
