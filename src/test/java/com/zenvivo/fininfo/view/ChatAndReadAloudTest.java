/*
 * Drives the chat screen and the read-aloud screen under Robolectric against the backend,
 * synthesis and recognition servers started in setUp, checking typed and spoken questions, the
 * greeting's play icon, answer links, voice switching and speech speed. setUp also resets the
 * shared chat message list and routes each synthesized file's length in milliseconds into played,
 * which speak sums. Screens are opened through open so that leaveTheScreens can pause every one
 * after the test. Background work is advanced by step, which also hands newly started services
 * their instances, and waitUntil repeats step until a condition holds. Lost network is simulated
 * by pointing the HTTP proxy system properties at a local port, and the tests that do this clear
 * them in finally.
 */
package com.zenvivo.fininfo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.testing.FakeMicrophone;
import com.zenvivo.fininfo.testing.FakeSpeaker;
import com.zenvivo.fininfo.testing.SystemServices;
import com.zenvivo.fininfo.view.fragment.ConversationFragment;
import com.zenvivo.fininfo.vioceCollection.audio.AudioUploadService;
import com.zenvivo.synthesize.library.SynthesizerConfig;
import com.zenvivo.synthesize.library.api.SynthesizeApi;
import com.zenvivo.synthesize.library.session.CommunicationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.asrserver.AsrServerStandIn;
import standin.backend.BackendServer;
import standin.synthesizer.SynthesizerServer;

/** The chat screen by text and by voice, its greeting, play/stop and voice switch, and reading typed text aloud. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // every chat row on screen
public class ChatAndReadAloudTest {

    /**
     * The exact text of the first row, which openChat waits for and the greeting test compares
     * against.
     */
    private static final String GREETING = "你好，朋友！我是小象，可以陪你聊天，也可以给你读书。";

    private Application app;
    /**
     * The one CommunicationService handed back whenever the app starts that service, so later
     * starts reuse the instance the first start created; null until then.
     */
    private CommunicationService synthesis;
    /** Milliseconds of each audio file the player was given. */
    private final List<Integer> played = new CopyOnWriteArrayList<>();
    /**
     * Controllers from open, paused in leaveTheScreens; the speed test removes its second screen
     * from here itself after pausing it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The servers run before the application is touched, so requests made during startup reach
        // them.
        BackendServer.start();
        SynthesizerServer.start();
        AsrServerStandIn.start();
        app = RuntimeEnvironment.getApplication();
        // The list is static and outlives a test, so clearing it keeps an earlier test's rows out
        // and leaves the greeting as the only first row.
        ConversationFragment.chatMessages = null; // as in a fresh process
        // Audio is not played; only its length is recorded, which is what speak and the greeting
        // test check.
        FakeSpeaker.playsSynthesizedAudio(app, (file, millis) -> played.add(millis));
        // Services started while the application was created get their instances now, before any
        // screen opens.
        runStartedServices();
    }

    @After
    public void leaveTheScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause(); // a paused screen stops speaking
        }
    }

    /**
     * setup takes the activity to the resumed state; the controller is kept so the screen can be
     * paused after the test.
     */
    private <T extends Activity> T open(Class<T> type) {
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Plays the system: runs the services the app started. */
    private void runStartedServices() {
        // A null result is taken to mean the intent is not for CommunicationService, so it gets
        // the AudioUploadService singleton instead. A synthesis service that is returned is
        // stored, so the first start creates it and later starts are given the same one.
        SystemServices.deliverStartedServices(app, intent -> {
            CommunicationService started = SystemServices.service(intent, CommunicationService.class, synthesis);
            if (started == null) {
                return SystemServices.service(intent, AudioUploadService.class, AudioUploadService.getInstance());
            }
            return synthesis = started;
        });
    }

    /**
     * The 10 ms of real sleep lets server and synthesis threads progress; the main looper's clock
     * then moves 100 ms so posted callbacks and delays run.
     */
    private void step() throws InterruptedException {
        runStartedServices();
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Capped at 1500 steps, which is at least 15 s of real sleep and 150 s of looper time,
        // before the final assertion fails.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            step();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads only rows laid out as children of the list; the tall h2000dp qualifier keeps every row
     * laid out, so the list matches the whole conversation.
     */
    private static List<String> rows(Activity chat) {
        RecyclerView list = chat.findViewById(R.id.recognize_rv);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tvContent)).getText().toString());
        }
        return rows;
    }

    /**
     * Looks the row up by adapter position, so position 0 is the greeting, 1 the first question
     * and 2 its answer.
     */
    private static View rowView(Activity chat, int position, int id) {
        RecyclerView list = chat.findViewById(R.id.recognize_rv);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private Activity openChat() throws InterruptedException {
        Activity chat = open(ChatActivity.class);
        // The greeting is the first row; the tests count rows from it.
        waitUntil(() -> rows(chat).size() == 1);
        return chat;
    }

    /**
     * Only works while the text input is shown, so tests that type first click
     * imvChangeInputMethod.
     */
    private static void ask(Activity chat, String question) {
        ((EditText) chat.findViewById(R.id.etInput)).setText(question);
        chat.findViewById(R.id.tvSend).performClick();
    }

    @Test
    public void typedQuestionIsAnsweredAndSpokenAndAFailedSendIsResent() throws Exception {
        Activity chat = openChat();
        chat.findViewById(R.id.imvChangeInputMethod).performClick();
        ask(chat, "3加4");
        // Rows here are the greeting, the question and the answer; the answer must also have been
        // spoken.
        waitUntil(() -> rows(chat).contains("3加4等于7。") && !played.isEmpty());

        // no network: every request goes to a proxy that refuses
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Pooled connections to the server would skip the new proxy, so they are dropped first.
        ApiFactory.getHttpClient().connectionPool().evictAll();
        try {
            ask(chat, "你好");
            // The failed question is still shown as row 4, at index 3, carrying the failure icon.
            waitUntil(() -> rows(chat).size() == 4 && rowView(chat, 3, R.id.imvSendFailure).isShown());
        } finally {
            // Cleared before the resend so that it reaches the server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        rowView(chat, 3, R.id.imvSendFailure).performClick();
        // The resend adds only the answer (five rows, answer at index 4) and hides the failure
        // icon, with no second copy of the question.
        waitUntil(() -> rows(chat).size() == 5);
        assertEquals("你好，朋友！今天想聊点什么？", rows(chat).get(4));
        assertFalse(rowView(chat, 3, R.id.imvSendFailure).isShown());
    }

    @Test
    public void theKeyboardOpeningWhileTheChatIsStillEmptyScrollsNowhere() throws Exception {
        Activity chat;
        // This socket accepts connections but never answers, so the greeting request hangs and the
        // list stays empty while the window shrinks.
        try (ServerSocket silent = new ServerSocket(0)) { // a proxy that never answers: the greeting stays away
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            ApiFactory.getHttpClient().connectionPool().evictAll();
            chat = open(ChatActivity.class);
            View window = chat.getWindow().getDecorView();
            shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(window.getHeight() / 2); // the keyboard covers half the window
            window.requestLayout();
            // Two steps let the relayout and any scroll it posts run on the empty list.
            step();
            step();
            assertTrue(rows(chat).isEmpty());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // the proxy is gone: the greeting's answer or error lands in this test, not in the next one
        waitUntil(() -> !rows(chat).isEmpty());
    }

    @Test
    public void cancellingARecordingBeforeTheChatIsShownDoesNothing() {
        // The fragment is never attached to a screen; cancelling must not throw.
        ConversationFragment.newInstance().cancelRecord();
    }

    @Test
    public void pressToTalkSendsTheRecognisedQuestionAndShowsTheAnswer() throws Exception {
        FakeMicrophone.tone(() -> 3000, 220);
        Activity chat = openChat();
        View button = chat.findViewById(R.id.recordButton);
        // The press lasts at least 1600 ms of real time, with the app stepped throughout so
        // recording and upload proceed.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (long end = System.currentTimeMillis() + 1600; System.currentTimeMillis() < end; ) {
            step();
        }
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // Rows: greeting, the recognised question and its answer.
        waitUntil(() -> rows(chat).size() == 3);
        // The question row reads as a length in seconds beginning with a digit from 1 to 9, then a
        // loudness word; its text is echoed at the start of the answer.
        assertTrue(rows(chat).toString(), rows(chat).get(1).matches("语音[1-9][0-9.]*秒，正常音量"));
        assertTrue(rows(chat).get(2), rows(chat).get(2).startsWith("你说的是“" + rows(chat).get(1) + "”"));
    }

    @Test
    public void greetingIsShownAndItsPlayIconPlaysAndStopsIt() throws Exception {
        Activity chat = openChat();
        assertEquals(GREETING, rows(chat).get(0));
        // The greeting is shown without being spoken until its icon is tapped.
        assertTrue(played.isEmpty());

        rowView(chat, 0, R.id.item_speech_iv).performClick();
        // Playing shows as audio delivered, the engine speaking and an animated icon background.
        waitUntil(() -> !played.isEmpty() && SynthesizeApi.isSpeaking()
                && rowView(chat, 0, R.id.item_speech_iv).getBackground() instanceof AnimationDrawable);
        // A second tap on the same icon stops speech and the animation within one step.
        rowView(chat, 0, R.id.item_speech_iv).performClick();
        step();
        assertFalse(SynthesizeApi.isSpeaking());
        assertFalse(rowView(chat, 0, R.id.item_speech_iv).getBackground() instanceof AnimationDrawable);
    }

    @Test
    public void aLinkInAnAnswerOpensTheBooksWebPage() throws Exception {
        Activity chat = openChat();
        chat.findViewById(R.id.imvChangeInputMethod).performClick();
        ask(chat, "讲讲小象过河");
        waitUntil(() -> rows(chat).size() == 3);
        Spanned answer = (Spanned) ((TextView) rowView(chat, 2, R.id.tvContent)).getText();
        // The answer carries exactly one link, spanning the book title.
        ClickableSpan[] links = answer.getSpans(0, answer.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("小象过河", answer.subSequence(answer.getSpanStart(links[0]), answer.getSpanEnd(links[0])).toString());
        links[0].onClick(rowView(chat, 2, R.id.tvContent));
        // The link starts BookWebViewActivity, carrying the page address in the url extra.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(BookWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://speech.example:6080/info/book/1001.html", opened.getStringExtra("url"));
    }

    @Test
    public void choosingAnotherVoiceChangesTheHeaderAndTheEngine() throws Exception {
        // No openChat wait here, since only the header and the voice dialog are used.
        ChatActivity chat = open(ChatActivity.class);
        TextView header = chat.findViewById(R.id.tvVoiceName);
        assertEquals("小花", header.getText().toString());
        chat.findViewById(R.id.lltCurrentVoice).performClick();
        step();
        // The voice dialog is found by its fragment tag "123" and lists two voices.
        RecyclerView voices = ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("123"))
                .getDialog().findViewById(R.id.recyclerView);
        waitUntil(() -> voices.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            if ("小明".equals(((TextView) voices.getChildAt(i).findViewById(R.id.tvVoiceName)).getText().toString())) {
                voices.getChildAt(i).performClick();
            }
        }
        assertEquals("小明", header.getText().toString());
        // Picking a voice updates both the header and the synthesis engine, and a chat screen
        // opened later shows the same voice.
        assertEquals("voice_xiaoming", SynthesizerConfig.getInstance().getEngineName());
        ChatActivity again = open(ChatActivity.class);
        assertEquals("小明", ((TextView) again.findViewById(R.id.tvVoiceName)).getText().toString());
    }

    /** Speaks what is typed on the read-aloud screen; returns its length in ms. */
    private int speak(Activity menu, String text) throws InterruptedException {
        ((EditText) menu.findViewById(R.id.content_et)).setText(text);
        // Cleared so that only this speech's pieces count; the wait ends once audio has arrived
        // and speaking has stopped, and the pieces are summed, e.g. 1200 and 800 ms give 2000.
        played.clear();
        menu.findViewById(R.id.iv_speech).performClick();
        waitUntil(() -> !played.isEmpty() && !SynthesizeApi.isSpeaking());
        int millis = 0;
        for (int piece : played) {
            millis += piece;
        }
        return millis;
    }

    @Test
    public void typedTextIsSpokenAtTheSpeedOfTheBarWithThePickedVoiceAndEmptyTextShowsItsToast() throws Exception {
        // Signs in and opens the read-aloud screen from DevActivity's tvDevSynthesis entry.
        VoiceStoreTest.signIn();
        String text = "今天天气很好，我们去公园散步吧。";
        ActivityController<DevActivity> screen = Robolectric.buildActivity(DevActivity.class).setup();
        Activity menu = screen.get();
        menu.findViewById(R.id.tvDevSynthesis).performClick();
        step();
        SeekBar speed = menu.findViewById(R.id.sb_speed_rate);
        speed.setProgress(0); // the slowest speed
        int slow = speak(menu, text);
        // At progress 0 the text is spoken at the slowest rate, which is the baseline for the
        // speed check.
        assertTrue(slow > 0);

        ((EditText) menu.findViewById(R.id.content_et)).setText("  ");
        // Text of only spaces counts as empty: nothing is spoken and the empty-text toast is
        // shown.
        menu.findViewById(R.id.iv_speech).performClick();
        assertEquals(app.getString(R.string.hexin_speech_empty_text), ShadowToast.getTextOfLatestToast());

        // the fastest speed, four times as fast, from the next speech on
        speed.setProgress(100);
        // Allowing 2 ms either way, e.g. a slow run of 8000 ms must now give 1998 to 2002 ms.
        assertEquals(slow / 4, speak(menu, text), 2);
        screen.pause(); // kept when the screen is left and opened again
        Activity again = open(DevActivity.class);
        again.findViewById(R.id.tvDevSynthesis).performClick();
        step();
        assertEquals(100, ((SeekBar) again.findViewById(R.id.sb_speed_rate)).getProgress());
        // The second screen is taken out of screens and paused here, so leaveTheScreens does not
        // pause it again, and the first screen is resumed.
        screens.remove(screens.size() - 1).pause();
        screen.resume();

        // 更换声音: the voice tapped in the store closes it, and is shown and spoken with
        menu.findViewById(R.id.tvSelect).performClick();
        // The store is built from the intent the menu started, with the menu paused as it would be
        // behind it.
        screen.pause();
        ActivityController<VoiceStoreActivity> store = Robolectric.buildActivity(VoiceStoreActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup();
        waitUntil(() -> VoiceStoreTest.shown(store.get()).contains("小明"));
        VoiceStoreTest.row(store.get(), "小明").findViewById(R.id.lltContent).performClick();
        // Tapping a voice row closes the store.
        assertTrue(store.get().isFinishing());
        store.pause();
        screen.resume();
        // Resuming the menu after the store has paused lets it show the voice that was picked.
        store.stop().destroy();
        assertEquals("小明", ((TextView) menu.findViewById(R.id.tvCurrentAudioName)).getText().toString());
        speak(menu, text);
        // The synthesis server records the voice of its last request, proving the new voice was
        // sent and not only shown.
        assertEquals("voice_xiaoming", SynthesizerServer.lastVoice());
    }
}
