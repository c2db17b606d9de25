/*
 * Robolectric tests of making one's own voice: routing by server progress, the noise check,
 * reading and uploading texts, and naming the result. Each test starts the backend and ASR
 * servers, grants RECORD_AUDIO, sets FakeMicrophone to a tone whose amplitude is read from a
 * field, and signs in a new account. Services started by the app are not run by Robolectric, so
 * deliverStartedServices hands their intents to the AudioUploadService singleton after any step
 * that may start it. Waits mix real sleeps, for worker threads, with idling the main looper.
 */
package com.zenvivo.fininfo.view;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.model.entities.FindAudioListResponse.AudioInfo;
import com.zenvivo.fininfo.network.ApiFactory;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.testing.FakeMicrophone;
import com.zenvivo.fininfo.testing.SystemServices;
import com.zenvivo.fininfo.vioceCollection.VoiceCollectionApi;
import com.zenvivo.fininfo.vioceCollection.VoiceCollectionManager;
import com.zenvivo.fininfo.vioceCollection.audio.AudioUploadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import standin.asrserver.AsrServerStandIn;
import standin.backend.BackendServer;

/** Making one's own voice: routing, noise check, reading checked by the asr-server stand-in, naming. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMakingTest {

    private Application app;
    private String userId;
    /**
     * Read through the microphone's supplier, possibly off the test thread, so it is volatile and
     * a change made mid-test is seen. Values in use: 3000 is loud, 30 is quiet, 0 is silent.
     */
    private volatile int amplitude = 3000;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        AsrServerStandIn.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        FakeMicrophone.tone(() -> amplitude, 220);
        deliverStartedServices();
        userId = VoiceStoreTest.signIn();
    }

    /** Plays the system: starts the upload service that the code asked for. */
    private void deliverStartedServices() {
        SystemServices.deliverStartedServices(app,
                intent -> SystemServices.service(intent, AudioUploadService.class, AudioUploadService.getInstance()));
    }

    /** The screen that "create my voice" opens with the server's progress as it stands. */
    private String route(final Activity from) throws InterruptedException {
        // Asks the server for the progress. Once a screen start is recorded, that start is
        // consumed and its class name returned.
        VoiceCollectionManager.VoiceCollectionRequests.checkProgress(from);
        VoiceStoreTest.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private VoiceStoreActivity store() throws InterruptedException {
        final VoiceStoreActivity store = Robolectric.buildActivity(VoiceStoreActivity.class).setup().get();
        // The name "小明" appears only after the store's lists have loaded.
        VoiceStoreTest.waitUntil(() -> VoiceStoreTest.shown(store).contains("小明"));
        return store;
    }

    @Test
    public void progressRoutesToHelpNoiseCheckResumePromptAndNaming() throws Exception {
        // With no readings, "create my voice" opens the help screen. After the task's texts are
        // fetched with zero readings, routing gives the noise check. After one reading it gives
        // the resume prompt, and after seven more it gives naming.
        VoiceStoreActivity store = store();
        store.findViewById(R.id.btnCreateMyVoice).performClick();
        VoiceStoreTest.waitUntil(() -> shadowOf(store).peekNextStartedActivity() != null);
        assertEquals(VoiceCollectionHelpActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());

        String task = VoiceCollectionManager.getInstance().getTaskId();
        VoiceStoreTest.read(userId, task, 0);
        assertEquals(DecibelCheckActivity.class.getName(), route(store));
        VoiceStoreTest.read(userId, task, 1);
        assertEquals(VoiceCollectionProgressHintActivity.class.getName(), route(store));
        VoiceStoreTest.read(userId, task, 7);
        assertEquals(VoiceCollectionFinishActivity.class.getName(), route(store));
    }

    /** Runs the 3 s check on the main looper while the microphone delivers; the verdict shown. */
    private String measure(Activity check) throws InterruptedException {
        // 500 ms lets the microphone thread start. The 16 rounds then advance the looper 16 × 200
        // ms = 3.2 s, just past the 3 s check, with 20 ms of real time between rounds for samples
        // to arrive.
        Thread.sleep(500);
        for (int i = 0; i < 16; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return ((TextView) check.findViewById(R.id.tv_env_explain)).getText().toString();
    }

    @Test
    public void noiseCheckStartsOnTheGrantAndTellsLoudFromQuiet() throws Exception {
        // With the permission denied, creating the screen requests it. After granting it, the
        // result callback is invoked by hand, since the shadow does not deliver one.
        shadowOf(app).denyPermissions(RECORD_AUDIO);
        DecibelCheckActivity check = Robolectric.buildActivity(DecibelCheckActivity.class).setup().get();
        assertEquals(RECORD_AUDIO, shadowOf(check).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        check.onRequestPermissionsResult(123, new String[]{RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("环境吵闹，换个安静的地方吧", measure(check));

        amplitude = 30;
        check.findViewById(R.id.btn_recheck).performClick();
        assertEquals("环境安静，适合定制", measure(check));
    }

    /** One reading: the record button, a little over the 10 s minimum, the button again. */
    private void readAloud(Activity reading) throws InterruptedException {
        reading.findViewById(R.id.tv_audio_state).performClick();
        deliverStartedServices();
        // 103 sleeps of 100 ms give about 10.3 s of real recording. Each idle runs only what is
        // due on the looper, without advancing its clock.
        for (int i = 0; i < 103; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        reading.findViewById(R.id.tv_audio_state).performClick();
    }

    @Test
    public void loudReadingIsAcceptedSilentOneIsReadAgainAndSkipReplacesTheText() throws Exception {
        // route is called only for the progress check it makes; the screen it returns is ignored.
        route(store());
        VoiceCollectionActivity reading = Robolectric.buildActivity(VoiceCollectionActivity.class).setup().get();
        final TextView text = reading.findViewById(R.id.tv_read_content);
        final TextView progress = reading.findViewById(R.id.tv_progress_hint);
        VoiceStoreTest.waitUntil(() -> !"正在获取文本内容".equals(text.getText().toString()));
        // The count reads "0/8" before any reading. An accepted reading moves it to "1/8", changes
        // the text and sets madeIndex 1 on the server.
        assertEquals("0/8", progress.getText().toString());
        String first = text.getText().toString();

        readAloud(reading);
        VoiceStoreTest.waitUntil(() -> "1/8".equals(progress.getText().toString()));
        assertNotEquals(first, text.getText().toString());
        VoiceCollectionApi api = ApiFactory.createService("http://voice.example:6080/", VoiceCollectionApi.class);
        assertEquals(1, api.getProgress(userId).execute().body().getData().getProcess().getMadeIndex());

        final String second = text.getText().toString();
        // With amplitude 0 the reading is rejected with a toast and the count stays at "1/8".
        amplitude = 0;
        readAloud(reading);
        VoiceStoreTest.waitUntil(() -> "音质较差，请重念".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1/8", progress.getText().toString());

        // Skipping replaces the text without counting a reading.
        reading.findViewById(R.id.tv_change_read_content).performClick();
        VoiceStoreTest.waitUntil(() -> !second.equals(text.getText().toString()));
        assertEquals("1/8", progress.getText().toString());
    }

    @Test
    public void textListWithoutDataShowsTheLoadFailure() throws Exception {
        // With no stored progress and user id "0", fetching the texts fails and the failure dialog
        // appears.
        VoiceCollectionManager.getInstance().setProgress(null);
        UserPrefs.getInstance().setUserId("0");
        Robolectric.buildActivity(VoiceCollectionActivity.class).setup();
        VoiceStoreTest.waitUntil(() -> TabMainActivityTest.dialogWith("获取朗读内容失败，请返回重试") != null);
    }

    @Test
    public void leavingWhileRecordingStopsTheMicrophone() throws Exception {
        route(store());
        ActivityController<VoiceCollectionActivity> screen = Robolectric.buildActivity(VoiceCollectionActivity.class).setup();
        final TextView text = screen.get().findViewById(R.id.tv_read_content);
        VoiceStoreTest.waitUntil(() -> !"正在获取文本内容".equals(text.getText().toString()));
        screen.get().findViewById(R.id.tv_audio_state).performClick();
        deliverStartedServices();
        Thread.sleep(300);
        screen.pause().stop().destroy();
        // The names are sorted and the last one is taken as the recording just started. Its length
        // must not grow over the next 300 ms once the screen is destroyed.
        String[] names = new File(app.getFilesDir(), "voice/collection").list();
        Arrays.sort(names);
        File recording = new File(app.getFilesDir(), "voice/collection/" + names[names.length - 1]);
        long length = recording.length();
        Thread.sleep(300);
        assertEquals(length, recording.length());
    }

    @Test
    public void saveStaysOffUntilANameIsTyped() throws Exception {
        VoiceCollectionFinishActivity finish = Robolectric.buildActivity(VoiceCollectionFinishActivity.class).setup().get();
        EditText name = finish.findViewById(R.id.et_input_name);
        View save = finish.findViewById(R.id.btn_voice_register);
        // Save stays unclickable for an empty name and for a name of only spaces, and becomes
        // clickable once real characters are typed.
        assertFalse(save.isClickable());
        name.setText("  ");
        assertFalse(save.isClickable());
        name.setText("小花");
        assertTrue(save.isClickable());
    }

    @Test
    public void namingFinishesAndATakenNameShowsItsMessage() throws Exception {
        // A task with eight readings under a random id routes to the naming screen, which is built
        // with the routed intent.
        VoiceStoreTest.read(userId, UUID.randomUUID().toString(), 8);
        Intent naming = new Intent(app, Class.forName(route(store())));
        final VoiceCollectionFinishActivity finish = Robolectric.buildActivity(VoiceCollectionFinishActivity.class, naming).setup().get();
        EditText name = finish.findViewById(R.id.et_input_name);
        final TextView hint = finish.findViewById(R.id.tv_input_hint);
        name.setText("小花");
        finish.findViewById(R.id.btn_voice_register).performClick();
        // "小花" is taken, so the hint shows the taken-name message. A name containing the user id
        // is unique, so saving finishes with result code 1 and opens VoiceStoreActivity.
        VoiceStoreTest.waitUntil(() -> "该名称已存在，请重试！".equals(hint.getText().toString()));

        name.setText("我的声音" + userId);
        finish.findViewById(R.id.btn_voice_register).performClick();
        VoiceStoreTest.waitUntil(finish::isFinishing);
        assertEquals(1, shadowOf(finish).getResultCode());
        assertEquals(VoiceStoreActivity.class.getName(), shadowOf(finish).getNextStartedActivity().getComponent().getClassName());
        AudioInfo made = ApiFactory.getAppApi().getAudioList(userId).execute().body().getData().getUserList().get(0);
        assertEquals("我的声音" + userId, made.getAudioName());
        // The server's first own voice carries the new name, and its finish flag is not -1.
        assertNotEquals(-1, made.getFinishFlag());
    }
}
