/*
 * Before each test, registers a fresh user and logs in on the login screen while the tab screen
 * runs, waiting until the passport cookies are stored; the tests then check the profile nickname,
 * avatar upload, nickname change and the feedback page. Typing, clicking, toasts, the next started
 * screen and waiting come from AccountActivitiesTest. The PostRecordingWebView shadow, installed
 * through @Config for every WebView, keeps the feedback page's posted address and body for the
 * last test.
 */
package com.zenvivo.fininfo.view;

import static com.zenvivo.fininfo.view.AccountActivitiesTest.click;
import static com.zenvivo.fininfo.view.AccountActivitiesTest.next;
import static com.zenvivo.fininfo.view.AccountActivitiesTest.toastIs;
import static com.zenvivo.fininfo.view.AccountActivitiesTest.type;
import static com.zenvivo.fininfo.view.AccountActivitiesTest.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.prefs.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import standin.backend.BackendServer;

/** Profile, avatar, nickname and feedback for a user logged in from the tab screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProfileActivitiesTest.PostRecordingWebView.class)
public class ProfileActivitiesTest {

    /** Keeps what the page POSTed, which the framework's WebView stand-in drops. */
    @Implements(android.webkit.WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Both stay null until the page calls postUrl.
         */
        String postedUrl;
        byte[] postData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postData = data;
        }
    }

    /**
     * A new number per test, so each test registers its own user.
     */
    String mobile;
    /**
     * Kept as text; the avatar addresses use it both whole and modulo 10000.
     */
    String userId;

    /** Logs in on the login screen while the tab screen runs, which fetches the passport cookies. */
    @Before
    public void logIn() throws Exception {
        BackendServer.start();
        mobile = AccountActivitiesTest.newMobile();
        userId = AccountActivitiesTest.registered(mobile, "secret1");
        // Only built, never kept; the login below relies on it running, as the method's comment
        // says.
        Robolectric.buildActivity(TabMainActivity.class).setup();
        ThsLoginActivity login = Robolectric.buildActivity(ThsLoginActivity.class).setup().get();
        type(login, R.id.et_ths_account_input, mobile);
        type(login, R.id.et_ths_password_input, "secret1");
        click(login, R.id.btn_login);
        // Logging in is done once the stored cookies include an entry for the passport host.
        waitUntil(() -> UserPrefs.getInstance().getCookies() != null && UserPrefs.getInstance().getCookies().containsKey("passport.example"));
    }

    /**
     * Reads a TextView's current text by id.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheSnsNickname() throws Exception {
        final PersonalDataActivity profile = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
        assertEquals(mobile, text(profile, R.id.tvAccount));
        // The default nickname is the prefix followed by the number from index 7 on, e.g.
        // 13711000371 gives 0371.
        String nickname = "用户" + mobile.substring(7);
        waitUntil(() -> nickname.equals(text(profile, R.id.tvNick)));
        assertEquals(nickname, UserPrefs.getInstance().getUserName());
    }

    @Test
    public void pickedPictureIsUploadedAsTheAvatar() throws Exception {
        PersonalDataActivity profile = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
        click(profile, R.id.rlAvatarLayout);
        ShadowLooper.idleMainLooper();
        // The avatar dialog offers choosing from the album; its row is clicked directly.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSelectFromAlbum).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The test writes a 600 by 600 JPEG to the path the pick intent asked for, then returns
        // RESULT_OK with an empty intent, so the picture is read from that path and not from the
        // result.
        Files.write(new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), jpeg.toByteArray());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent());
        waitUntil(() -> toastIs("新头像已上传成功，请耐心等待审核"));
        // The served avatar sits under userId modulo 10000, e.g. 123456789 under 6789, and must
        // equal the written bytes exactly.
        try (InputStream served = new URL("http://avatar-host.example/avatar/" + Long.parseLong(userId) % 10000 + "/" + userId + ".gif").openStream()) {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of the stream.
            for (int n; (n = served.read(buffer)) > 0; ) {
                got.write(buffer, 0, n);
            }
            assertArrayEquals(jpeg.toByteArray(), got.toByteArray());
        }
    }

    @Test
    public void newNicknameReachesTheSnsAndARefusedOneIsNotSaved() throws Exception {
        final PersonalDataActivity profile = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
        final String nickname = "用户" + mobile.substring(7);
        waitUntil(() -> nickname.equals(text(profile, R.id.tvNick)));
        click(profile, R.id.rlNickLayout);
        final ModifyNickActivity modify = next(profile, ModifyNickActivity.class);
        // Confirming an empty nickname shows a toast and keeps the screen open without changing
        // the stored name.
        modify.confirm(null);
        waitUntil(() -> toastIs("昵称不能为空"));
        assertFalse(modify.isFinishing());
        assertEquals(nickname, UserPrefs.getInstance().getUserName());
        type(modify, R.id.et_nick_input, "小象 2号!");
        // The input drops the '!' as it is typed, so only the remaining text is sent.
        assertEquals("小象 2号", text(modify, R.id.et_nick_input));
        modify.confirm(null);
        waitUntil(modify::isFinishing);
        assertEquals("小象 2号", UserPrefs.getInstance().getUserName());
        // A new profile screen loads the changed nickname back from the server.
        final PersonalDataActivity again = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
        waitUntil(() -> "小象 2号".equals(text(again, R.id.tvNick)));
    }

    @Test
    public void feedbackPagePostsTheUsersFields() throws Exception {
        // The '&' checks that the nickname is percent-encoded in the posted body.
        UserPrefs.getInstance().setUserName("小象&2");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        PostRecordingWebView web = Shadow.extract(feedback.findViewById(R.id.wvFeedback));
        assertEquals("https://support.qq.com/product/YOUR_PRODUCT_ID", web.postedUrl);
        // Only the nickname is encoded ('&' as %26, the other characters by their UTF-8 bytes);
        // the avatar address uses the same userId modulo 10000 path and openid is the user id.
        assertEquals("nickname=%E5%B0%8F%E8%B1%A1%262&avatar=http://u.avatar.example/avatar/" + Long.parseLong(userId) % 10000
                + "/" + userId + ".gif&openid=" + userId, new String(web.postData, "UTF-8"));
    }
}
