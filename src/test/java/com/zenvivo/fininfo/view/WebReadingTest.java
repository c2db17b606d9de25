/*
 * Robolectric tests cover the web page screen and the paged reader of a web book. They also
 * provide the static helpers speaker, waitUntil, login and started, which other test classes
 * import. The static speaker field links speaker() with waitUntil. setUp clears it, so started
 * service intents get no service until a test asks for the synthesis service. loadPage replays the
 * WebView callbacks through its shadow and then calls the page bridge's getSource by reflection,
 * which is how page HTML reaches the activity. Activities are started from a plain Activity, and
 * started() takes the resulting intent so the screen is built the way a caller would start it.
 */
package com.zenvivo.fininfo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.adapter.VoiceSelectAdapter;
import com.zenvivo.fininfo.model.db.AppDatabase;
import com.zenvivo.fininfo.model.entities.BookInfo;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.testing.FakeSpeaker;
import com.zenvivo.fininfo.testing.SystemServices;
import com.zenvivo.fininfo.view.fragment.dialog.SelectVoiceDialog;
import com.zenvivo.synthesize.library.SynthesizerConfig;
import com.zenvivo.synthesize.library.session.CommunicationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;
import standin.synthesizer.SynthesizerServer;

/** A web page (read mode, add to shelf) and the paged reader of a web book (read aloud, change of voice). */
@RunWith(RobolectricTestRunner.class)
public class WebReadingTest {

    private static final String URL = "http://speech.example:6080/info/page/spring.html";
    /**
     * This is set by speaker() and read by the service mapper in waitUntil. While it is null,
     * started intents are handed no service.
     */
    private static CommunicationService speaker;
    private Application app;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        speaker = null;
    }

    /** The synthesis service as the system runs it; each played file lasts as long as its WAV audio. Returns the count of files played. */
    public static int[] speaker() throws Exception {
        SynthesizerServer.start();
        // The service is created once and reused for every intent that waitUntil delivers.
        speaker = Robolectric.buildService(CommunicationService.class).create().get();
        // A one-element array lets the lambda count plays, and the caller reads the same array as
        // plays go up.
        int[] plays = {0};
        FakeSpeaker.playsSynthesizedAudio(RuntimeEnvironment.getApplication(), (file, millis) -> plays[0]++);
        return plays;
    }

    /** Runs the main looper (and hands started intents to the synthesis service) until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 1000 rounds, each with a 10 ms sleep and up to 100 ms of main-looper time.
        // The assertion after the loop turns a timeout into a test failure.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            SystemServices.deliverStartedServices(RuntimeEnvironment.getApplication(),
                    intent -> speaker == null ? null : SystemServices.service(intent, CommunicationService.class, speaker));
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A new account, logged in on the login screen; returns its user id. */
    public static String login() throws Exception {
        String mobile = AccountActivitiesTest.newMobile();
        // The account is registered under the mobile number and a fixed nickname before the login
        // screen is driven.
        String userId = TabMainActivityTest.register(mobile, "读者");
        TabMainActivityTest.login(mobile);
        return userId;
    }

    /** Starts the screen the way a caller does (start or startWithBookId from an activity). */
    public static <T extends Activity> ActivityController<T> started(Class<T> screen) {
        // Takes and consumes the most recently queued start intent, so a start call must come just
        // before this. The intent must name the requested screen class.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private Activity startWebPage() {
        // The screen opens on URL with the flag set to true, and started() then builds it from the
        // queued intent.
        BookWebViewActivity.start(Robolectric.setupActivity(Activity.class), URL, true);
        return started(BookWebViewActivity.class).get();
    }

    /** Plays the page: the title arrives, the page finishes and the injected script hands its HTML to the bridge. */
    private void loadPage(Activity activity, String html) throws Exception {
        WebView webView = activity.findViewById(R.id.webView);
        // The title comes first, so a later add to the shelf has a name even when the HTML never
        // arrives.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "春天");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        // When the page finishes, the screen must load a script that calls the bridge's getSource.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.java_obj.getSource("));
        Object bridge = shadowOf(webView).getJavascriptInterface("java_obj");
        Method getSource = bridge.getClass().getMethod("getSource", String.class);
        // Makes the reflective call work whatever the access of the bridge class.
        getSource.setAccessible(true);
        // Passing null skips the bridge call and leaves the page unparsed.
        if (html != null) {
            getSource.invoke(bridge, html);
        }
    }

    @Test
    public void pageHtmlTurnsOnReadModeAndAddingPutsItOnTheShelf() throws Exception {
        String userId = login();
        Activity activity = startWebPage();
        loadPage(activity, "<head><title>春天</title></head><body><h1>春天</h1><p>春天来了。</p><p>花开了。</p></body>");
        View readMode = activity.findViewById(R.id.tvReadMode);
        // The read-mode button only turns visible once the HTML has been parsed.
        waitUntil(() -> readMode.getVisibility() == View.VISIBLE);

        readMode.performClick();
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(WebBookContentActivity.class.getName(), reader.getComponent().getClassName());
        // The reader gets the paragraphs joined by a newline, and the h1 heading is not part of
        // this content.
        assertEquals("春天来了。\n花开了。", reader.getStringExtra("BOOK_CONTENT"));
        assertEquals("春天", reader.getStringExtra("CHAPTER_NAME"));

        activity.findViewById(R.id.tvAddBook).performClick();
        waitUntil(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
        // The book the server lists first on page 1 for the new user must carry the page URL.
        BookInfo shelved = ApiFactory.getAppApi().getBookList(userId, 1).execute().body().getData().get(0);
        assertEquals(URL, shelved.getBookUrl());
        // The local database holds the same book id with its title, web read mode and the parsed
        // text as its chapter content.
        BookInfo stored = AppDatabase.getInstance(app).getBookInfoDao().getBookInfo(shelved.getBookId());
        assertEquals("春天", stored.getBookName());
        assertEquals(BookInfo.READ_MODE_WEB, stored.getReadMode());
        assertEquals("春天来了。\n花开了。", AppDatabase.getInstance(app).getChapterInfoDao().getChapterInfo(shelved.getBookId()).getContent());
    }

    @Test
    public void addingAsksForLoginWhenLoggedOutAndKeepsTheBookWhenThePageIsNotParsedYet() throws Exception {
        Activity activity = startWebPage();
        // The HTML is never handed over, and no one is logged in.
        loadPage(activity, null);
        activity.findViewById(R.id.tvAddBook).performClick();
        ShadowLooper.idleMainLooper();
        List<String> shown = new ArrayList<>();
        // Texts are gathered from every fragment's view, because the login prompt is shown as a
        // dialog fragment.
        for (Fragment dialog : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            TabMainActivityTest.texts(dialog.getView(), shown);
        }
        assertTrue(shown.toString(), shown.contains("加入书架需要先登录账号"));

        String userId = login();
        // After login the add succeeds without parsed HTML, and the stored name comes from the
        // received title.
        activity.findViewById(R.id.tvAddBook).performClick();
        waitUntil(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
        int bookId = ApiFactory.getAppApi().getBookList(userId, 1).execute().body().getData().get(0).getBookId();
        assertEquals("春天", AppDatabase.getInstance(app).getBookInfoDao().getBookInfo(bookId).getBookName());
    }

    @Test
    public void backFromAFollowedLinkReturnsToThePageAndReadsItWithItsUrl() throws Exception {
        Activity activity = startWebPage();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        String link = "http://speech.example:6080/info/page/summer.html";
        // Builds a history of the start page followed by a linked page, so going back has
        // somewhere to return to.
        web.pushEntryToHistory(URL);
        web.getWebViewClient().onPageFinished(webView, URL);
        web.getWebViewClient().shouldOverrideUrlLoading(webView, link);
        web.getWebViewClient().onPageFinished(webView, link);
        web.pushEntryToHistory(link);
        activity.onBackPressed();
        // Back must return the WebView to the start page, not close the screen.
        assertEquals(URL, webView.getUrl());
        loadPage(activity, "<head><title>春天</title></head><body><h1>春天</h1><p>春天来了。</p></body>");
        View readMode = activity.findViewById(R.id.tvReadMode);
        waitUntil(() -> readMode.getVisibility() == View.VISIBLE);
        readMode.performClick();
        // The reader opened from the start page must carry that page's URL, not the followed link.
        assertEquals(URL, shadowOf(app).getNextStartedActivity().getStringExtra("BOOK_URL"));
    }

    @Test
    public void playBeforeThePagesAreLaidOutWaitsForThem() throws Exception {
        // Content is passed directly here, so no web page is involved.
        WebBookContentActivity.startWithContent(Robolectric.setupActivity(Activity.class), "春天来了。", "第一章", "春天", URL);
        Activity reader = started(WebBookContentActivity.class).get();
        reader.findViewById(R.id.imvPlay).performClick();
        // A play tap before the pages are laid out leaves the play button visible.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.imvPlay).getVisibility());
    }

    @Test
    public void longTextPagesTurnsOnASwipeAndReadsAloudPageByPage() throws Exception {
        int[] plays = speaker();
        StringBuilder text = new StringBuilder();
        // Builds 30 blocks, each a short line followed by nine newlines, so the text spreads over
        // several pages.
        for (int i = 0; i < 30; i++) {
            // A short line and blank ones: a page's speech stays one short piece.
            text.append("第").append(i).append("段。\n\n\n\n\n\n\n\n\n");
        }
        WebBookContentActivity.startWithContent(Robolectric.setupActivity(Activity.class), text.toString(), "第一章", "春天", URL);
        Activity reader = started(WebBookContentActivity.class).get();
        TextView counter = reader.findViewById(R.id.tvPagePercent);
        View pageView = reader.findViewById(R.id.pageView);
        waitUntil(() -> counter.getText().toString().startsWith("1/"));
        // For a counter of "1/5", pages becomes "/5", and the parsed count is 5, which must be at
        // least 4.
        String pages = counter.getText().toString().substring(1);
        assertTrue(pages, Integer.parseInt(pages.substring(1)) >= 4);

        // Dragging from 90% to 10% of the width turns forward one page.
        swipe(pageView, 0.9f, 0.1f);
        assertEquals("2" + pages, counter.getText().toString());
        reader.findViewById(R.id.imvPlay).performClick();
        // Playing reads page 2 and then turns on and reads page 3, so two plays leave the counter
        // at 3.
        waitUntil(() -> plays[0] == 2);
        ShadowLooper.idleMainLooper();
        assertEquals("3" + pages, counter.getText().toString());
        // A swipe while reading stops; the stop turns no page.
        swipe(pageView, 0.1f, 0.9f);
        // About 50 rounds of sleep and looper time let any pending page turn or playback happen
        // before the check.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The backward swipe moves exactly one page, from 3 to 2, and stopping playback turns no
        // page.
        assertEquals("2" + pages, counter.getText().toString());

        // Another voice reads the page again.
        reader.findViewById(R.id.flVoiceName).performClick();
        ShadowLooper.idleMainLooper();
        SelectVoiceDialog dialog = null;
        for (Fragment shown : ((FragmentActivity) reader).getSupportFragmentManager().getFragments()) {
            // Keeps the last SelectVoiceDialog found among the shown fragments.
            dialog = shown instanceof SelectVoiceDialog ? (SelectVoiceDialog) shown : dialog;
        }
        RecyclerView voices = dialog.getDialog().findViewById(R.id.recyclerView);
        waitUntil(() -> voices.getAdapter().getItemCount() > 1);
        int xiaoming = 0;
        // A linear search for the engine named voice_xiaoming. It throws if the list has no such
        // entry.
        while (!"voice_xiaoming".equals(((VoiceSelectAdapter) voices.getAdapter()).getAudios().get(xiaoming).getEngineName())) {
            xiaoming++;
        }
        // The list is measured and laid out so that the view holder at that position exists and
        // can be clicked.
        voices.measure(0, 0);
        voices.layout(0, 0, 1000, 2000);
        voices.findViewHolderForAdapterPosition(xiaoming).itemView.performClick();
        // Choosing the voice reads the current page again, which is the third play.
        waitUntil(() -> plays[0] == 3);
        assertEquals("小明", ((TextView) reader.findViewById(R.id.tvVoiceName)).getText().toString());
        assertEquals("voice_xiaoming", SynthesizerConfig.getInstance().getEngineName());
        // The choice is stored in three places: the label on screen, the synthesizer config and
        // the user prefs.
        assertEquals("voice_xiaoming", UserPrefs.getInstance().getSelectedVoice().getEngineName());

        // A tap in the middle opens the statement; the web page button goes back to the page.
        swipe(pageView, 0.5f, 0.5f);
        assertEquals(ZhuanmaXieyiActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        reader.findViewById(R.id.tvGoToWeb).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(URL, web.getStringExtra("url"));
        // Going back to the web page starts the web screen with the same URL and finishes the
        // reader.
        assertTrue(reader.isFinishing());
    }

    /**
     * Sends down, move and up events at height 100 over 100 ms. The x positions are fractions of
     * the view's width.
     */
    private static void swipe(View view, float from, float to) {
        long time = SystemClock.uptimeMillis();
        int w = view.getWidth();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, w * from, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, w * to, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, w * to, 100, 0));
    }
}
