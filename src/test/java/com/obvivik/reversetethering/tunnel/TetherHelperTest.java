/*
 * Checks that TetherHelper.startTethering needs WRITE_SECURE_SETTINGS. Without it the call returns
 * false and no global setting changes, whether it is given a proxy address or none. After the
 * permission is granted through the Robolectric shadow, the same call returns true and writes at
 * least one setting, as seen through Mode2ControllerTest's GlobalSettingsLog.
 */
package com.obvivik.reversetethering.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TetherHelperTest {

    @Test
    public void touchesNoSettingWithoutWriteSecureSettings() {
        Application app = RuntimeEnvironment.getApplication();
        try (Mode2ControllerTest.GlobalSettingsLog settings = new Mode2ControllerTest.GlobalSettingsLog()) {
            assertFalse(TetherHelper.startTethering(app, "127.0.0.1", 59753));
            assertFalse(TetherHelper.startTethering(app, null, 0));
            assertEquals(0, settings.writes.size());

            // Granted (as the desktop server grants it over adb), the same call writes.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
            assertTrue(TetherHelper.startTethering(app, null, 0));
            assertTrue(settings.writes.size() > 0);
        }
    }
}
