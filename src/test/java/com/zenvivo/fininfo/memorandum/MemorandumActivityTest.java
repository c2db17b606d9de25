/*
 * Robolectric tests of MemorandumActivity. Each test waits for network or database work by polling
 * while it drains the main looper. They check that saves reach the backend list, that refused and
 * logged-out saves leave the editor open, and that closing keeps a local draft. They also cover
 * the punctuation keys and dictation into the content field.
 */
package com.zenvivo.fininfo.memorandum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.db.AppDatabase;
import com.zenvivo.fininfo.model.entities.MemorandumInfo;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.testing.FakeMicrophone;
import com.zenvivo.fininfo.testing.SystemServices;
import com.zenvivo.fininfo.view.TabMainActivity;
import com.zenvivo.fininfo.view.TabMainActivityTest;
import com.zenvivo.fininfo.view.ThsLoginActivity;
import com.zenvivo.fininfo.view.VoiceStoreTest;
import com.zenvivo.recognize.library.auth.TokenHelper;
import com.zenvivo.recognize.library.session.CommunicationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import standin.backend.BackendServer;
import standin.recognizer.RecognizerStandIn;

/** The notebook editor against the backend and recognition stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MemorandumActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        // the database is one per process, so a draft of an earlier test would come back
        AppDatabase.getInstance(app).getMemorandumInfoDao().deleteAll();
    }

    /**
     * Polls every 20 ms and drains the main looper each round, so posted callbacks run; the test
     * fails once 15 seconds pass without the condition holding.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static MemorandumActivity open(Intent intent) {
        return Robolectric.buildActivity(MemorandumActivity.class, intent).setup().get();
    }

    private static EditText edit(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Idling after the click runs what the handler posted to the main looper before the test
     * checks the result.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A synchronous call straight to the backend API, so the assertions see what the server
     * stored.
     */
    private static List<MemorandumInfo> notebooks(String userId) throws Exception {
        return ApiFactory.getAppApi().getMemorandumList(userId).execute().body().getData();
    }

    @Test
    public void submitAddsTheNotebookRefreshesTheShelfAndEditingUpdatesIt() throws Exception {
        // Signing in first makes the tab screen and editor act for a user;
        // loggedOutSubmitOpensLogin covers the other branch.
        String userId = VoiceStoreTest.signIn();
        Activity tab = Robolectric.buildActivity(TabMainActivity.class, app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Waits until the tab screen has built its memorandum entry before clicking it.
        waitUntil(() -> tab.findViewById(R.id.listen_memorandum) != null);
        click(tab, R.id.listen_memorandum);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MemorandumActivity.class.getName(), started.getComponent().getClassName());
        MemorandumActivity editor = open(started);
        edit(editor, R.id.memorandum_title).setText("购物清单");
        edit(editor, R.id.memorandum_content).setText("牛奶");
        click(editor, R.id.add_to_bookshelf);
        waitUntil(editor::isFinishing);
        assertEquals("牛奶", notebooks(userId).get(0).getContent());
        waitUntil(() -> TabMainActivityTest.texts(tab.getWindow().getDecorView()).contains("购物清单"));

        // as the notebook reader opens it
        Intent intent = new Intent(app, MemorandumActivity.class).putExtra("MEMID", notebooks(userId).get(0).getMemId())
                .putExtra("BOOK_NAME", "购物清单").putExtra("BOOK_CONTENT", "牛奶");
        // The saved notebook's MEMID puts the editor in update mode, shown by the button text;
        // saving must then replace the content rather than add a second notebook.
        editor = open(intent);
        assertEquals("更新笔记", ((TextView) editor.findViewById(R.id.add_to_bookshelf)).getText().toString());
        edit(editor, R.id.memorandum_content).setText("牛奶，面包");
        click(editor, R.id.add_to_bookshelf);
        waitUntil(editor::isFinishing);
        assertEquals(1, notebooks(userId).size());
        assertEquals("牛奶，面包", notebooks(userId).get(0).getContent());
    }

    @Test
    public void refusedSavesKeepTheScreenAndItsText() throws Exception {
        VoiceStoreTest.signIn();
        MemorandumActivity editor = open(new Intent(app, MemorandumActivity.class)
                .putExtra("MEMID", "0").putExtra("BOOK_CONTENT", "内容"));
        click(editor, R.id.add_to_bookshelf);
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
        edit(editor, R.id.memorandum_title).setText("标题");
        click(editor, R.id.add_to_bookshelf);
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertFalse(editor.isFinishing());
        assertEquals("标题", edit(editor, R.id.memorandum_title).getText().toString());
    }

    @Test
    public void loggedOutSubmitOpensLogin() {
        // No sign-in here, so submitting routes to the login screen and leaves the editor open.
        MemorandumActivity editor = open(new Intent(app, MemorandumActivity.class)
                .putExtra("BOOK_NAME", "标题").putExtra("BOOK_CONTENT", "内容"));
        click(editor, R.id.add_to_bookshelf);
        assertEquals(ThsLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(editor.isFinishing());
    }

    /**
     * The draft is written asynchronously under MemorandumInfo.DEFAULT_ID, so the helper polls the
     * database until that row carries this title.
     */
    private MemorandumActivity closeWith(String title) throws Exception {
        MemorandumActivity editor = open(new Intent(app, MemorandumActivity.class));
        edit(editor, R.id.memorandum_title).setText(title);
        click(editor, R.id.memorandum_close);
        assertTrue(editor.isFinishing());
        waitUntil(() -> {
            MemorandumInfo draft = AppDatabase.getInstance(app).getMemorandumInfoDao().getMemorandumInfo(MemorandumInfo.DEFAULT_ID);
            return draft != null && title.equals(draft.getName());
        });
        return editor;
    }

    @Test
    public void closeKeepsOneDraftThatTheNextOpenRestores() throws Exception {
        // Two closes leave one draft row with the latest title, which the next blank open loads
        // into the title field.
        closeWith("第一稿");
        closeWith("第二稿");
        MemorandumActivity editor = open(new Intent(app, MemorandumActivity.class));
        waitUntil(() -> "第二稿".equals(edit(editor, R.id.memorandum_title).getText().toString()));
    }

    @Test
    public void keysActOnTheFocusedField() {
        MemorandumActivity editor = open(new Intent(app, MemorandumActivity.class));
        // Keys act on the focused title first; space then delete cancel out, and enter moves focus
        // to content, so the title gets three marks and the content gets a comma and a newline.
        for (int key : new int[]{R.id.iv_comma, R.id.iv_stop, R.id.iv_colon, R.id.iv_space, R.id.iv_delete, R.id.iv_enter, R.id.iv_comma, R.id.iv_enter}) {
            click(editor, key);
        }
        assertEquals("，。：", edit(editor, R.id.memorandum_title).getText().toString());
        assertEquals("，\n", edit(editor, R.id.memorandum_content).getText().toString());

        // The keyboard button hides the voice panel, and the menu button brings it back after a
        // delay, hence the 500 ms idle.
        click(editor, R.id.iv_keyboard);
        assertEquals(View.GONE, editor.findViewById(R.id.hor_voice).getVisibility());
        click(editor, R.id.menu_common);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.hor_voice).getVisibility());
    }

    /**
     * Hands the service starts that Robolectric recorded to the CommunicationService singleton.
     */
    private void deliverStartedServices() {
        SystemServices.deliverStartedServices(app,
                intent -> SystemServices.service(intent, CommunicationService.class, CommunicationService.getInstance()));
    }

    private MemorandumActivity startDictation() throws Exception {
        RecognizerStandIn.start();
        FakeMicrophone.tone(() -> 3000, 220);
        deliverStartedServices();
        // Content 前后 with the cursor at 1 puts the insertion point between the two characters,
        // which is where recognised text must land.
        MemorandumActivity editor = open(new Intent(app, MemorandumActivity.class).putExtra("BOOK_CONTENT", "前后"));
        edit(editor, R.id.memorandum_content).requestFocus();
        edit(editor, R.id.memorandum_content).setSelection(1);
        click(editor, R.id.speechContainer);
        // Called again after the click, so starts requested by the click are delivered too.
        deliverStartedServices();
        return editor;
    }

    @Test
    public void dictationInsertsTheRecognisedTextAtTheCursor() throws Exception {
        MemorandumActivity editor = startDictation();
        // About 1.5 s of dictation passes before the second click stops it; the result must read
        // 前, then 语音 with a seconds figure and 正常音量, then 后.
        long until = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > until);
        click(editor, R.id.speechContainer);
        EditText content = edit(editor, R.id.memorandum_content);
        waitUntil(() -> !"前后".equals(content.getText().toString()));
        assertTrue(content.getText().toString(), content.getText().toString().matches("前语音[0-9.]+秒，正常音量后"));
        assertTrue(editor.findViewById(R.id.speechContainer).isEnabled());
    }

    @Test
    public void aRecognitionErrorBringsThePanelBackToIdle() throws Exception {
        TokenHelper.init(app, "", "");
        MemorandumActivity editor = startDictation();
        View panel = editor.findViewById(R.id.hor_voice);
        // The panel keeps the screen on while listening; after the error it must turn that off,
        // hide the volume view and show the hint again.
        assertTrue(panel.getKeepScreenOn());
        waitUntil(() -> editor.findViewById(R.id.volume_layout).getVisibility() == View.GONE);
        assertFalse(panel.getKeepScreenOn());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.tv_hint).getVisibility());
    }
}
