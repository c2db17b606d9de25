/*
 * Robolectric tests that a mid is read back unchanged, once through MidManager and once through
 * SettingsMidStore after the write-settings permission is granted, so the value goes to system
 * settings.
 */
package com.tencent.mid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MidManagerTest {

    @Test
    public void savedMidIsLoadedBack() {
        MidManager manager = MidManager.getInstance(RuntimeEnvironment.getApplication());
        manager.save("4f1c9a7e");
        assertEquals("4f1c9a7e", manager.load().getMid());
    }

    @Test
    public void midIsKeptInSystemSettingsWhenTheAppMayWriteThem() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before saving, so the store runs with permission to write system settings, which
        // is the case this test covers.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        MidInfo midInfo = new MidInfo();
        midInfo.mid = "7d2e5b10";
        new SettingsMidStore(app).save(midInfo);

        assertNotNull(Settings.System.getString(app.getContentResolver(), MidUtils.decode("")));
        // A second store instance does the read.
        assertEquals("7d2e5b10", new SettingsMidStore(app).load().getMid());
    }
}
