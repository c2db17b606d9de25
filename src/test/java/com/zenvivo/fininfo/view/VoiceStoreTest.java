/*
 * Robolectric tests of VoiceStoreActivity, the voice card, deleting, changing a picture and
 * sharing, against BackendServer and SynthesizerServer. setUp builds the server state: another
 * account makes a voice, and a second, signed-in account collects it and makes four voices that
 * differ in list fetches and readings, so they end up in different states. The static helpers
 * signIn, read, makeVoice, waitUntil and shown are also used by VoiceMakingTest and
 * TabMainActivityTest. The h1000dp qualifier gives a tall screen, so the RecyclerView lays out
 * more rows for row to find.
 */
package com.zenvivo.fininfo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.FindAudioListResponse.AudioInfo;
import com.zenvivo.fininfo.model.entities.ThsUserInfo;
import com.zenvivo.fininfo.network.AppApi;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.testing.SystemServices;
import com.zenvivo.fininfo.vioceCollection.VoiceCollectionApi;
import com.zenvivo.fininfo.view.fragment.dialog.ShareDialog;
import com.zenvivo.synthesize.library.session.CommunicationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;
import standin.synthesizer.SynthesizerServer;

/** The voice library, the voice card and sharing, against the backend and synthesizer stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class VoiceStoreTest {

    /**
     * Engine names of the voices created in setUp.
     */
    private String ready, making, queued, failed, collected;

    /** A new account on the server, signed in as the login screens leave it. */
    public static String signIn() throws Exception {
        // Registers by sign code and writes the user id, session id and login flag to UserPrefs
        // directly, with no password and no screen.
        AppApi api = ApiFactory.getAppApi();
        String mobile = AccountActivitiesTest.newMobile();
        api.requestSignCode(mobile, "2").execute();
        ThsUserInfo user = api.registerBySignCode(mobile, BackendServer.lastSignCode(mobile)).execute().body().getData();
        UserPrefs.getInstance().setUserId(user.getUserId());
        UserPrefs.getInstance().setSessionId(user.getSessionId());
        UserPrefs.getInstance().setLogin(true);
        return user.getUserId();
    }

    /** Fetches the task's texts (starting it on the server) and uploads the given number of readings. */
    static VoiceCollectionApi read(String userId, String task, int readings) throws Exception {
        // Fetching the texts starts the task on the server. Each reading is then posted with an
        // 80-character string of 'A' as its audio, a text and the file name i.wav.
        VoiceCollectionApi api = ApiFactory.createService("http://voice.example:6080/", VoiceCollectionApi.class);
        api.getReadContents(userId, task).execute();
        for (int i = 0; i < readings; i++) {
            api.postAudioFile(new String(new char[80]).replace('\0', 'A'), "文本", i + ".wav", userId, task).execute();
        }
        return api;
    }

    /** A voice made on the server from a task with the given number of readings; its engine name. */
    static String makeVoice(String userId, String name, int readings) throws Exception {
        String task = UUID.randomUUID().toString();
        // Naming the task returns the voice's engine name in the response data.
        return read(userId, task, readings).putAudioName(name, userId, task).execute().body().getData();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms real sleep plus 50 ms of looper time: about 5 s real and 25 s
        // on the looper in the worst case.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    static List<String> shown(Activity activity) {
        return TabMainActivityTest.texts(activity.getWindow().getDecorView(), new ArrayList<String>());
    }

    private static List<AudioInfo> ownVoices(String userId) throws Exception {
        return ApiFactory.getAppApi().getAudioList(userId).execute().body().getData().getUserList();
    }

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        String other = signIn();
        collected = makeVoice(other, "别人的" + other, 8);
        String userId = signIn();
        // The user id from its fourth character on makes the voice names unique per run, while
        // their leading words stay fixed for row to match by prefix.
        String tag = userId.substring(3);
        ready = makeVoice(userId, "好了" + tag, 8);
        // The first voice is followed by three list fetches, the second by one and the third by
        // none. The fourth has only three of eight readings.
        for (int look = 0; look < 3; look++) {
            ownVoices(userId);
        }
        making = makeVoice(userId, "在做" + tag, 8);
        ownVoices(userId);
        queued = makeVoice(userId, "排队" + tag, 8);
        failed = makeVoice(userId, "失败" + tag, 3);
        ApiFactory.getAppApi().saveAudioCollection(userId, collected).execute();
    }

    /** The screen as the "my" tab opens it, once both of its list requests are answered. */
    private VoiceStoreActivity openStore() throws InterruptedException {
        // "小明" is a default voice, so the wait ends when one list is drawn. The 300 ms sleep and
        // idle give the other list request time to arrive and be drawn.
        final VoiceStoreActivity store = Robolectric.buildActivity(VoiceStoreActivity.class).setup().get();
        waitUntil(() -> shown(store).contains("小明"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    /** The row view of the voice with this name. */
    static View row(Activity store, String name) {
        // Only children currently attached to the RecyclerView are searched. On no match, the
        // error lists every shown text.
        RecyclerView list = store.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nameView = list.getChildAt(i).findViewById(R.id.tvVoiceName);
            if (nameView != null && nameView.getText().toString().startsWith(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in " + shown(store));
    }

    private static <T extends Fragment> T dialog(FragmentActivity activity, Class<T> type) {
        // Idling first commits pending fragment transactions, so a dialog shown just before is in
        // the list.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static View dialogView(DialogFragment dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    @Test
    public void listShowsOwnVoicesInEveryStateThenCollectedAndDefaultOnes() throws Exception {
        VoiceStoreActivity store = openStore();
        List<String> shown = shown(store);
        // Own voices come under "我的声音" ahead of the failed row, and the collected section follows
        // the failed row.
        assertTrue(shown.toString(), shown.indexOf("我的声音") < shown.indexOf("声音制作失败"));
        assertTrue(shown.toString(), shown.indexOf("收藏声音") > shown.indexOf("声音制作失败"));
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("制作中", "前面还有1人在排队", "小花", "小明")));
        assertEquals(View.VISIBLE, row(store, "好了").findViewById(R.id.imvRightArray).getVisibility());
        assertEquals(View.VISIBLE, row(store, "在做").findViewById(R.id.tvDoing).getVisibility());
        assertEquals("前面还有1人在排队", ((TextView) row(store, "排队").findViewById(R.id.tvWaitNum)).getText().toString());
        assertEquals("声音制作失败", ((TextView) row(store, "失败").findViewById(R.id.tvHint)).getText().toString());
        // The default voice "小花" is listed after the collected voice.
        assertTrue(shown.indexOf("小花") > shown.indexOf(((TextView) row(store, "别人的").findViewById(R.id.tvVoiceName)).getText().toString()));
    }

    @Test
    public void cardReadsItsSampleWithThatVoice() throws Exception {
        SynthesizerServer.start();
        // Every data source reports a 200 ms duration and no preparation delay, so playing the
        // sample can prepare on any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        VoiceStoreActivity store = openStore();
        row(store, "好了").findViewById(R.id.lltContent).performClick();
        Intent open = shadowOf(store).getNextStartedActivity();
        final VoiceDetailActivity card = Robolectric.buildActivity(VoiceDetailActivity.class, open).setup().get();
        assertTrue(((TextView) card.findViewById(R.id.tvVoiceName)).getText().toString().startsWith("好了"));

        CommunicationService service = Robolectric.buildService(CommunicationService.class).create().get();
        // Playing starts CommunicationService, which gets the app's start intents through
        // SystemServices. The synthesizer must then have been asked for the ready voice.
        card.findViewById(R.id.imvPlay).performClick();
        SystemServices.deliverStartedServices(RuntimeEnvironment.getApplication(),
                intent -> SystemServices.service(intent, CommunicationService.class, service));
        waitUntil(() -> ready.equals(SynthesizerServer.lastVoice()));
    }

    @Test
    public void deletedVoiceLeavesTheServersList() throws Exception {
        final VoiceStoreActivity store = openStore();
        // A long click must be handled (true) and open a confirm dialog. Confirming removes the
        // row and the voice from the server's list.
        assertTrue(row(store, "失败").findViewById(R.id.lltContent).performLongClick());
        dialogView(dialog(store, DialogFragment.class), R.id.btn_confirm).performClick();
        waitUntil(() -> !shown(store).toString().contains("失败"));
        for (AudioInfo voice : ownVoices(UserPrefs.getInstance().getUserId())) {
            assertFalse(failed.equals(voice.getEngineName()));
        }
    }

    @Test
    public void newPictureIsStoredOnTheServer() throws Exception {
        final VoiceStoreActivity store = openStore();
        row(store, "好了").findViewById(R.id.imvVoiceAvatar).performClick();
        dialogView(dialog(store, DialogFragment.class), R.id.tvSelectFromAlbum).performClick();
        // the gallery writes the cropped picture where it was asked to
        Intent pick = shadowOf(store).getNextStartedActivityForResult().intent;
        Uri output = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(store).receiveResult(pick, Activity.RESULT_OK, new Intent());
        waitUntil(() -> {
            try {
                for (AudioInfo voice : ownVoices(UserPrefs.getInstance().getUserId())) {
                    if (ready.equals(voice.getEngineName())) {
                        return voice.getPhotoPath().endsWith(".jpg");
                    }
                }
            } catch (Exception e) {
                // BooleanSupplier cannot throw, so API failures are rethrown as AssertionError.
                throw new AssertionError(e);
            }
            return false;
        });
    }

    @Test
    public void shareLinkHoldsTheServersAudioIdAndCopyPutsItOnTheClipboard() throws Exception {
        final VoiceStoreActivity store = openStore();
        row(store, "好了").findViewById(R.id.tvShareVoice).performClick();
        waitUntil(() -> store.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ShareDialog));
        ShareDialog share = dialog(store, ShareDialog.class);
        String url = share.getArguments().getString("share_url");
        // The share URL's engineName is the ready voice. The page it points to must show that
        // voice's name followed by "的声音".
        assertEquals(ready, Uri.parse(url).getQueryParameter("engineName"));
        String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page, page.contains("好了" + UserPrefs.getInstance().getUserId().substring(3) + "的声音"));

        dialogView(share, R.id.ll_wechat_copy_url).performClick();
        ClipboardManager clipboard = (ClipboardManager) store.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();

        // without the WeChat app the OpenSDK sends nothing, and the sheet still closes
        row(store, "好了").findViewById(R.id.tvShareVoice).performClick();
        waitUntil(() -> store.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ShareDialog));
        ShareDialog wechat = dialog(store, ShareDialog.class);
        dialogView(wechat, R.id.ll_wechat_talk_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the WeChat share must still remove the dialog fragment.
        assertFalse(wechat.isAdded());

        // a collected voice shares too
        row(store, "别人的").findViewById(R.id.tvShareVoice).performClick();
        waitUntil(() -> store.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ShareDialog));
        // Sharing a collected voice puts that voice's engine name in its share URL.
        assertEquals(collected, Uri.parse(dialog(store, ShareDialog.class).getArguments().getString("share_url")).getQueryParameter("engineName"));
    }

    @Test
    public void shareAnsweredAfterTheUserLeftShowsWhenHeComesBack() throws Exception {
        ActivityController<VoiceStoreActivity> controller = Robolectric.buildActivity(VoiceStoreActivity.class).setup();
        final VoiceStoreActivity store = controller.get();
        waitUntil(() -> shown(store).stream().anyMatch(text -> text.startsWith("好了")));
        row(store, "好了").findViewById(R.id.tvShareVoice).performClick();
        // The screen is stopped before the share dialog is added. After start and resume, the
        // dialog that was added while the screen was stopped must be showing.
        controller.pause().stop();
        waitUntil(() -> store.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ShareDialog));
        controller.start().resume();
        assertTrue(dialog(store, ShareDialog.class).getDialog().isShowing());
    }
}
