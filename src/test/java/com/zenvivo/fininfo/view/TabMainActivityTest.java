/*
 * Robolectric tests that drive TabMainActivity against BackendServer and SynthesizerServer. They
 * create accounts through the real API, log in through ThsLoginActivity, launch the main screen
 * and then poll the main looper until the expected text, toast, dialog, started screen or server
 * log line appears. The static helpers here collect visible texts, find shown dialogs and drain
 * the started-activity and started-service queues, and other test classes reuse them. Before each
 * test the LocalBroadcastManager and EventBus singletons are cleared and the manufacturer is set
 * to HUAWEI, which the push check expects as device=hw.
 */
package com.zenvivo.fininfo.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.FindAudioListResponse.AudioInfo;
import com.zenvivo.fininfo.network.AppApi;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.prefs.VoicePrefs;
import com.zenvivo.fininfo.testing.SystemServices;
import com.zenvivo.fininfo.utils.AudioInfoUtils;
import com.zenvivo.fininfo.utils.DownLoadService;
import com.zenvivo.synthesize.library.session.CommunicationService;
import com.zenvivo.voicebox.pushlibrary.view.PermissionActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendServer;
import standin.synthesizer.SynthesizerServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, on both ends of the push server's https
public class TabMainActivityTest {

    /**
     * A condition polled by waitFor. Unlike BooleanSupplier it may throw, so a check can call the
     * server API or read its log directly.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Walks the tree depth first and appends the text of each shown TextView in child order, so
     * the list follows layout order. Hidden views, and views inside hidden parents, are skipped,
     * and duplicates are kept. A view is tested as a TextView and as a ViewGroup separately, so
     * EditText and Button texts count too.
     */
    static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.isShown()) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    public static List<String> texts(View view) {
        return texts(view, new ArrayList<String>());
    }

    /** The shown dialog with this text on it, or null. */
    static View dialogWith(String text) {
        // Iterates every dialog the shadow ever recorded as shown. isShowing drops dismissed ones,
        // and contains needs one TextView whose whole text equals the argument.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog.getWindow().getDecorView();
            }
        }
        return null;
    }

    /**
     * Up to 300 rounds. Each round sleeps 20 ms of real time so network threads can answer, then
     * advances the main looper clock by 100 ms to run posted and delayed callbacks. The worst case
     * is about 6 s real and 30 s looper time. The final assertTrue checks once more so a timeout
     * fails the test.
     */
    static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 300 && !check.ok(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(check.ok());
    }

    /** The next screen of this class the app started, skipping the others. */
    static Intent started(Class<?> screen) {
        Intent intent;
        // Every intent polled is removed from the queue, so the non-matching ones before a match
        // are lost. Passing a class that is never started drains the whole queue. Intents without
        // a component are skipped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    static Intent startedService(Class<?> service) {
        Intent intent;
        // Consumes the started-service queue the same way started does, discarding services of
        // other classes.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    static TabMainActivity start(Intent intent) throws Exception {
        // The server runs before the activity is built, so requests made during setup (create,
        // start, resume, visible) reach it.
        BackendServer.start();
        return Robolectric.buildActivity(TabMainActivity.class, intent).setup().get();
    }

    /** A new account at the server (sign code, password "secret1"); returns its user id. */
    static String register(String mobile, String nickname) throws Exception {
        // Makes three chained calls: request a sign code (type "2"), register with the code the
        // server recorded for that number, which yields a pw value, then createPassword with that
        // value to set "secret1" and the nickname.
        BackendServer.start();
        AppApi api = ApiFactory.getAppApi();
        api.requestSignCode(mobile, "2").execute();
        String pw = api.registerBySignCode(mobile, BackendServer.lastSignCode(mobile)).execute().body().getData().getPw();
        return api.createPassword(mobile, "secret1", pw, nickname).execute().body().getData().getUserId();
    }

    /** Logs in on the login screen, which sends the login broadcast. */
    static void login(String mobile) throws Exception {
        Activity login = Robolectric.buildActivity(ThsLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_ths_account_input)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_ths_password_input)).setText("secret1");
        // Clicking login and waiting until the screen finishes leaves the app logged in before the
        // next screen is built.
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
    }

    static boolean pushRegistered(String userId) throws Exception {
        // Searches the whole server log. The trailing space keeps id 12 from matching a line for
        // id 123.
        return BackendServer.logLines().toString().contains("push device=hw userid=" + userId + " ");
    }

    /** The screens of earlier tests stay registered with these singletons: each test starts without them. */
    static void forgetEarlierScreens() throws Exception {
        // Nulling the static instance fields makes the next getInstance and getDefault build fresh
        // objects. Otherwise receivers and subscribers registered by activities of earlier tests
        // would still get this test's broadcasts and events.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @Before
    public void huaweiPhone() throws Exception {
        forgetEarlierScreens();
        ShadowBuild.setManufacturer("HUAWEI");
    }

    @Test
    public void launcherShowsTheThreeTabsAndTheServersBookTypes() throws Exception {
        BackendServer.start();
        // The launcher intent of the package must resolve to TabMainActivity. The loop then polls
        // up to 100 rounds of 20 ms plus a looper idle, until the last book type from the server
        // is drawn.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(TabMainActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(TabMainActivity.class, launch).setup().get();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 100 && !shown.contains("科普"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            shown = texts(activity.getWindow().getDecorView(), new ArrayList<String>());
        }
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("听书", "聊天", "我的", "我的书架", "故事", "科普")));
    }

    @Test
    public void chatTabOpensChatAndMeTabShowsTheLoggedInUser() throws Exception {
        register("13711000021", "小红");
        login("13711000021");
        TabMainActivity activity = start(null);
        // The chat tab starts ChatActivity rather than switching a page. The me tab selects page
        // index 2, where the nickname fetched from the server must appear.
        activity.findViewById(R.id.btnTabChat).performClick();
        assertNotNull(started(ChatActivity.class));
        activity.findViewById(R.id.btnTabMe).performClick();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        waitFor(() -> texts(activity.findViewById(R.id.viewPager)).contains("小红"));
    }

    @Test
    public void claimLinkCollectsTheVoiceAndAClaimOfAnOwnVoiceShowsItsDialog() throws Exception {
        // The first account makes a voice the second then claims. The link's trailing engineName
        // parameter takes each voice's engine name.
        String otherVoice = VoiceStoreTest.makeVoice(register("13711000031", "甲"), "甲的声音", 8);
        String userId = register("13711000032", "乙");
        String ownVoice = VoiceStoreTest.makeVoice(userId, "乙的声音", 8);
        login("13711000032");
        String link = "http://speech.example:6080/info/shareVoice.html?audioId=1&engineName=";
        ActivityController<TabMainActivity> controller = Robolectric.buildActivity(TabMainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link + otherVoice))).setup();
        // An ACTION_VIEW launch with another user's voice collects it, and it becomes the first
        // entry of the server's collection list.
        waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
        List<AudioInfo> collected = ApiFactory.getAppApi().getAudioList(userId).execute().body().getData().getCollectionList();
        assertEquals(otherVoice, collected.get(0).getEngineName());

        // A new intent to the running screen, claiming the user's own voice, must show the refusal
        // dialog and switch to the page given by select_page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link + ownVoice)).putExtra("select_page", 2));
        waitFor(() -> dialogWith("不能领取自己的声音哦") != null);
        assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void newerRequiredVersionForcesTheUpdateAndAFinishedDownloadOpensTheInstaller() throws Exception {
        BackendServer.start();
        // Publishing 2.10.0 on the version endpoint makes the installed app older than required.
        // The finally block publishes 2.0.0 again even if the wait fails, so later tests see no
        // forced update.
        new URL("http://version.example:10020/version/publish?andriod=2.10.0").openStream().close();
        try {
            start(null);
            waitFor(() -> dialogWith("1. 新增声音分享\n2. 修复已知问题") != null);
        } finally {
            new URL("http://version.example:10020/version/publish?andriod=2.0.0").openStream().close();
        }
        // Confirming starts DownLoadService with the apk URL. Robolectric does not run started
        // services, so the service is created and given the intent by hand (flags 0, startId 1).
        dialogWith("立即更新").findViewById(R.id.btn_confirm).performClick();
        Intent download = startedService(DownLoadService.class);
        assertEquals("http://update.example/outHttp/download/fininfo-2.3.0.apk", download.getStringExtra("download_url"));
        Robolectric.buildService(DownLoadService.class, download).create().startCommand(0, 1);

        // the system's part: the package is signed as the installed app, the download finishes
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The installed package and the downloaded archive get the same signature, so a signature
        // comparison between them passes.
        Signature[] signatures = {new Signature("0a0b0c")};
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = signatures;
        PackageInfo archive = new PackageInfo();
        archive.packageName = RuntimeEnvironment.getApplication().getPackageName();
        archive.signatures = signatures;
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "fininfo-2.3.0.apk");
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        ShadowDownloadManager downloads = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class));
        // Counts down from 100 to the highest id for which the download manager holds a request,
        // which is the download the service enqueued.
        long id = 100;
        while (downloads.getRequest(id) == null) {
            id--;
        }
        // Void.class matches no intent, so this empties the queue, and the next poll sees only
        // what a completion broadcast starts.
        started(Void.class); // drops the screens started so far
        // A completion for id + 1, which was never enqueued, must start nothing. The real id must
        // start the installer with the apk's file Uri and the package-archive MIME type.
        for (long finished : new long[]{id + 1, id}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, finished));
            shadowOf(Looper.getMainLooper()).idle();
            Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (finished != id) {
                assertNull(installer); // another app's download
            } else {
                assertEquals(Uri.fromFile(apk), installer.getData());
                assertEquals("application/vnd.android.package-archive", installer.getType());
            }
        }
    }

    @Test
    public void loginBroadcastLoadsTheVoiceModelRegistersPushAndFetchesTheNickname() throws Exception {
        SynthesizerServer.start();
        // The service instance is made here and handed every CommunicationService start through
        // SystemServices, because Robolectric does not start services itself.
        CommunicationService synthesizer = Robolectric.buildService(CommunicationService.class).create().get();
        String userId = register("13711000051", "小刚");
        AudioInfo voice = new AudioInfo();
        voice.setEngineName("voice_xiaoming");
        UserPrefs.getInstance().saveSelectedVoice(voice);
        BackendServer.start();
        // The screen is paused before login, so the login broadcast arrives while it is in the
        // background, and it is resumed afterwards.
        ActivityController<TabMainActivity> controller = Robolectric.buildActivity(TabMainActivity.class).setup().pause();
        login("13711000051");
        TabMainActivity activity = controller.resume().get();
        waitFor(() -> {
            SystemServices.deliverStartedServices(RuntimeEnvironment.getApplication(),
                    intent -> SystemServices.service(intent, CommunicationService.class, synthesizer));
            return SynthesizerServer.hasModel("voice_xiaoming") && pushRegistered(userId)
                    && texts(activity.findViewById(R.id.viewPager)).contains("小刚");
        });
        // The avatar path uses the id modulo 10000 as a directory; for id 1234567 it would be
        // /avatar/4567/1234567.gif.
        assertEquals("http://avatar.example/avatar/" + Long.parseLong(userId) % 10000 + "/" + userId + ".gif",
                UserPrefs.getInstance().getUserAvatar());
    }

    @Test
    public void coldStartWhileLoggedInRegistersPush() throws Exception {
        String userId = register("13711000052", "小强");
        login("13711000052");
        start(null);
        waitFor(() -> pushRegistered(userId));
    }

    @Test
    public void startAsksForTheListedPermissionsAndHandsThemToThePermissionScreen() throws Exception {
        TabMainActivity activity = start(null);
        String[] listed = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS};
        // The same three permissions, in this order, must be both requested and passed to
        // PermissionActivity in its "permissions" extra.
        assertArrayEquals(listed, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertArrayEquals(listed, started(PermissionActivity.class).getStringArrayExtra("permissions"));
    }

    @Test
    public void defaultVoiceIsStoredAndAVoiceFinishedSinceLastTimeShowsTheNotice() throws Exception {
        String userId = register("13711000081", "小丽");
        VoiceStoreTest.makeVoice(userId, "小丽的声音", 8);
        login("13711000081");
        // the voice as the app saw it last time: still being made (the server trains it for three looks)
        List<AudioInfo> voices = null;
        for (int look = 0; look < 3; look++) {
            voices = ApiFactory.getAppApi().getAudioList(userId).execute().body().getData().getUserList();
        }
        // Saving the list fetched at this point records the voice as unfinished. On the next start
        // the server reports it finished, and the notice dialog appears.
        AudioInfoUtils.saveUnfinishedAudios(voices);
        start(null);
        waitFor(() -> dialogWith("有声音制作完成，赶紧去看看吧！") != null);
        // Starting the screen also stores voice_biaobei as the default voice.
        assertEquals("voice_biaobei", VoicePrefs.getInstance().getDefaultVoice().getEngineName());
    }
}
