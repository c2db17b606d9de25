package com.zenvivo.voicebox.pushlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zenvivo.voicebox.pushlibrary.common.PushPreferences;
import com.zenvivo.voicebox.pushlibrary.config.PushManager;
import com.zenvivo.voicebox.pushlibrary.view.PermissionActivity;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBuild;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, on both ends of the push server's https
public class PushRegistrationTest {

    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The token the push server keeps for the user and device, waiting for the app's request. */
    private String tokenAtServer(String userId, String device) throws Exception {
        // For example, device mi and user mi-user-1 give "push device=mi userid=mi-user-1
        // devicetoken=", and the rest of the matching line is the token.
        String prefix = "push device=" + device + " userid=" + userId + " devicetoken=";
        // Polls up to 100 times with 50 ms pauses, about 5 s in all, idling the main looper each
        // round so callbacks queued there can run. A null result means no matching line appeared.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : BackendServer.logLines()) {
                if (line.startsWith(prefix)) {
                    return line.substring(prefix.length());
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void huaweiRegistrationReachesPushServer() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        PushManager.getInstance().register("hw-user-1");
        String token = tokenAtServer("hw-user-1", "hw");
        assertEquals(PushPreferences.getInstance().getHwPushToken(), token);
    }

    @Test
    public void xiaomiRegistrationReachesPushServer() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PushManager.getInstance().register("mi-user-1");
        String token = tokenAtServer("mi-user-1", "mi");
        assertEquals(PushPreferences.getInstance().getMiRegId(), token);
    }

    @Test
    public void grantedPermissionRetriesRegistration() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        PushManager.getInstance().register("mi-user-2");
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(app).getNextStartedActivity();
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();

        // The shadow grant comes before the result so that the retried registerPush passes its
        // permission check.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        String token = tokenAtServer("mi-user-2", "mi");
        assertEquals(PushPreferences.getInstance().getMiRegId(), token);
    }

    @Test
    public void permissionGrantedMeanwhileRetriesRegistration() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        PushManager.getInstance().register("mi-user-3");
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(app).getNextStartedActivity();

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Here the permission is already granted when the activity is set up, so it finishes
        // without any result callback being delivered.
        assertTrue(Robolectric.buildActivity(PermissionActivity.class, request).setup().get().isFinishing());
        assertEquals(PushPreferences.getInstance().getMiRegId(), tokenAtServer("mi-user-3", "mi"));
    }

    @Test
    public void xiaomiRegistrationBeforeLoginSendsNoUser() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PushManager.getInstance().register(null);
        MiPushClient.registerPush(app, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
        // Expects no line for user null, so this test waits the full polling time before passing.
        assertNull(tokenAtServer("null", "mi"));
    }
}
