/*
 * Tests the me tab of TabMainActivity with helpers shared with TabMainActivityTest: a confirmed
 * logout ends the session on the passport server and shows the login entry, a stored session id of
 * "-1" forces a new login, the tab's entries open their screens, and the about page offers an
 * update download. Each test first calls forgetEarlierScreens so that started() cannot match a
 * screen opened by an earlier test.
 */
package com.zenvivo.fininfo.view;

import static com.zenvivo.fininfo.view.TabMainActivityTest.dialogWith;
import static com.zenvivo.fininfo.view.TabMainActivityTest.login;
import static com.zenvivo.fininfo.view.TabMainActivityTest.register;
import static com.zenvivo.fininfo.view.TabMainActivityTest.start;
import static com.zenvivo.fininfo.view.TabMainActivityTest.started;
import static com.zenvivo.fininfo.view.TabMainActivityTest.startedService;
import static com.zenvivo.fininfo.view.TabMainActivityTest.texts;
import static com.zenvivo.fininfo.view.TabMainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.update.VersionInfoUtil;
import com.zenvivo.fininfo.utils.DownLoadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/** The me tab: the user, logout, its entries and the about page. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    @Before
    public void forgetEarlierScreens() throws Exception {
        TabMainActivityTest.forgetEarlierScreens();
    }

    /**
     * Starts the tab screen with no intent and switches to the me tab by its button.
     */
    private static TabMainActivity meTab() throws Exception {
        TabMainActivity activity = start(null);
        activity.findViewById(R.id.btnTabMe).performClick();
        return activity;
    }

    private static String passport(String userId, String sessionId) throws Exception {
        // Asks the passport server for a session's cookies; the answer tells whether the session
        // is still valid.
        try (InputStream in = new URL("http://passport.example/docookie2.php?userid=" + userId
                + "&sessionid=" + sessionId + "&signvalid=2099010111").openStream()) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // body.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void logoutEndsTheSessionAndClearsTheUserAndASessionOfMinusOneForcesANewLogin() throws Exception {
        String userId = register("13711000371", "退出");
        login("13711000371");
        String sessionId = UserPrefs.getInstance().getSessionId();
        TabMainActivity activity = meTab();
        activity.findViewById(R.id.tvLogout).performClick();
        waitFor(() -> dialogWith("确定退出登录么？") != null);
        // Logout takes effect only after the confirm button in the dialog.
        dialogWith("确定退出登录么？").findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> !UserPrefs.getInstance().isLogin());
        assertTrue(texts(activity.findViewById(R.id.viewPager)).contains("登录 / 注册"));
        // The server must also have ended the session, not just the app.
        assertTrue(passport(userId, sessionId).contains("会话无效"));

        UserPrefs.getInstance().setLogin(true);
        UserPrefs.getInstance().setUserId(userId);
        // A logged-in user with session "-1" is what the next start treats as needing a new login.
        UserPrefs.getInstance().setSessionId("-1");
        start(null);
        assertEquals("App账号系统升级，请重新登录", ShadowToast.getTextOfLatestToast());
        assertNotNull(started(ThsLoginActivity.class));
        // Besides the toast and the login screen, the stored login flag is cleared.
        waitFor(() -> !UserPrefs.getInstance().isLogin());
    }

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        TabMainActivity activity = meTab();
        int[] entries = {R.id.lltUserInfo, R.id.lltVoiceStore, R.id.lltAbout, R.id.lltFeedback};
        // Entries and screens pair by index; no one is logged in here, so the user entry opens the
        // login screen.
        Class<?>[] screens = {ThsLoginActivity.class, VoiceStoreActivity.class, AboutActivity.class, FeedbackActivity.class};
        for (int i = 0; i < entries.length; i++) {
            activity.findViewById(entries[i]).performClick();
            assertNotNull(screens[i].getSimpleName(), started(screens[i]));
        }
        activity.findViewById(R.id.lltMyVoice).performClick();
        // The my-voice entry needs a login, so it only shows a dialog asking for one.
        waitFor(() -> dialogWith("声音定制需要先登录账号") != null);
    }

    @Test
    public void aboutShowsTheVersionAndTheUpdateButtonStartsTheDownload() throws Exception {
        TabMainActivity activity = meTab();
        // The update check must have finished before the about page opens, or it would not show
        // the button.
        waitFor(() -> VersionInfoUtil.getInstance().isHasUpdate());
        activity.findViewById(R.id.lltAbout).performClick();
        Activity about = Robolectric.buildActivity(AboutActivity.class, started(AboutActivity.class)).setup().get();
        assertTrue(texts(about.getWindow().getDecorView()).contains("V 2.2.0"));
        assertTrue(about.findViewById(R.id.btn_update_app).isShown());
        about.findViewById(R.id.btn_update_app).performClick();
        // The update button hands the package address to DownLoadService as download_url.
        assertEquals("http://update.example/outHttp/download/fininfo-2.3.0.apk",
                startedService(DownLoadService.class).getStringExtra("download_url"));
    }
}
