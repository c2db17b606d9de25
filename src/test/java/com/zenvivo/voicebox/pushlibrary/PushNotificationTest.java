package com.zenvivo.voicebox.pushlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import standin.push.PushService;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private Application app;

    @Before
    public void addLauncher() {
        // The launcher screen comes with the screens; the notification opens it.
        app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, "com.zenvivo.fininfo.view.TabMainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Both the activity and its MAIN/LAUNCHER filter are needed for the package manager to
        // resolve a launch intent for the package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    private Notification posted(int id) {
        // Runs work queued on the main looper first, so the notification is posted before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        assertNotNull(notification);
        return notification;
    }

    @Test
    public void xiaomiMessageBecomesNotification() {
        // The ID field "21" becomes the notification id that posted looks up.
        PushService.pushMi(app, "{\"TITLE\":\"新书上架\",\"DESC\":\"三本新书\",\"ID\":\"21\"}");
        Notification notification = posted(21);
        assertEquals("新书上架", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("三本新书", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getPackageName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getPackageName());
    }

    @Test
    public void huaweiMessageBecomesNotification() {
        PushService.pushHuawei(app, "{\"TITLE\":\"声音完成\",\"DESC\":\"可以使用了\",\"ID\":\"22\"}".getBytes(StandardCharsets.UTF_8));
        Notification notification = posted(22);
        assertEquals("声音完成", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("可以使用了", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void emptyMessageStillBecomesNotification() {
        PushService.pushMi(app, "");
        // A message with no fields is still expected to post a notification, under id 167.
        posted(167);
    }
}
