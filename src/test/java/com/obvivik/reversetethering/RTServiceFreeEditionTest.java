/*
 * Robolectric tests of the free edition's time limit, which drive the whole app through the AppRun
 * harness. Ten minutes of tethering end in an upgrade dialog and a twenty-minute countdown. A
 * stored lockout survives a restart and is restarted by a time change. A finished trial is ended
 * by the trial check once the internet probe succeeds. Each test starts from reset TimeLimiter and
 * ConfigStore state and a fresh Preferences, with the remote config URL pointed at a closed local
 * port.
 */
package com.obvivik.reversetethering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obvivik.reversetethering.config.ConfigStoreTest;
import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.ui.DialogActivity;
import com.obvivik.reversetethering.util.Preferences;
import com.obvivik.reversetethering.util.TimeLimiter;
import com.obvivik.reversetethering.util.TimeLimiterTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import host.AppRun;

@RunWith(RobolectricTestRunner.class)
public class RTServiceFreeEditionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TimeLimiterTest.reset();
        ConfigStoreTest.reset();
        // Constructing Preferences applies the XML defaults and, when the set-up marker is
        // missing, also runs the first-run set-up.
        new Preferences(app);
        // The remote config fetch finds nothing on this machine.
        System.setProperty("reversetethering.config.url", "http://127.0.0.1:1/");
    }

    @After
    public void tearDown() throws Exception {
        TimeLimiterTest.reset();
        ConfigStoreTest.reset();
    }

    /** The countdown's minutes and seconds, e.g. 1200 for "Wait 00:20:00". */
    private static int waitSeconds(AppRun run) {
        // Splitting "Wait 00:20:00" on spaces and colons gives Wait, 00, 20, 00, so parts[2] is
        // minutes and parts[3] is seconds; the hour field is ignored.
        String[] parts = run.button().split("[ :]");
        assertEquals(run.app.getString(R.string.status_wait), parts[0]);
        return Integer.parseInt(parts[2]) * 60 + Integer.parseInt(parts[3]);
    }

    @Test
    public void tenMinutesOfTetheringEndInTheUpgradeDialogAndACountdown() throws Exception {
        try (AppRun run = new AppRun("proxy")) {
            assertTrue(run.connect());
            while (shadowOf(app).getNextStartedActivity() != null) ;

            // At 9.5 minutes the limit has not been reached and the status stays connected; the
            // next 30 seconds bring the total to ten minutes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9).plusSeconds(30));
            run.host.pump();
            assertEquals(app.getString(R.string.status_connected), run.status());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            run.host.pump();
            Intent dialog = shadowOf(app).getNextStartedActivity();
            assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
            assertEquals(app.getString(R.string.upgrade_dialog_text), dialog.getStringExtra("TEXT"));
            assertEquals(app.getString(R.string.status_disabled), run.status());
            // At least 1195 of the 1200 countdown seconds must remain, which allows a few seconds
            // for elapsed time.
            assertTrue(waitSeconds(run) >= 1195);
        }
    }

    @Test
    public void lockoutOutlivesARestartATimeChangeRestartsItAndItEndsAfterTwentyMinutes() throws Exception {
        TimeLimiter.init(app);
        // Recording activity five minutes ago and then calling TimeLimiterTest.reset before the
        // app starts mimics a restart during a lockout with 15 minutes left, which is why 880 to
        // 900 s is expected.
        TimeLimiter.setLastActive(System.currentTimeMillis() - 5 * 60000);
        TimeLimiterTest.reset();

        try (AppRun run = new AppRun("proxy")) {
            assertTrue(run.host.waitFor(() -> run.service() != null && run.service().isConnected(), 15000));
            // A predicate that never holds simply lets the app run for 500 ms.
            run.host.waitFor(() -> false, 500);
            assertEquals(app.getString(R.string.status_disabled), run.status());
            int left = waitSeconds(run);
            assertTrue(left > 880 && left <= 900);

            // A manual start during the lockout must leave the status disabled.
            run.service().startTethering();
            run.host.waitFor(() -> false, 500);
            assertEquals(app.getString(R.string.status_disabled), run.status());

            app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            // A time-change broadcast restarts the full 20-minute countdown.
            assertTrue(run.host.waitFor(() -> waitSeconds(run) >= 1195, 3000));

            // Moving the last activity back past 20 minutes ends the lockout, so the button
            // returns to Connect and a new connect succeeds.
            TimeLimiter.setLastActive(System.currentTimeMillis() - 20 * 60000 - 1000);
            assertTrue(run.host.waitFor(() -> run.button().equals(app.getString(R.string.status_connect)), 3000));
            assertTrue(run.connect());
        }
    }

    @Test
    public void tetherWithInternetRunsTheTrialCheckWhichEndsAPastTrial() throws Exception {
        Preferences preferences = new Preferences(app);
        preferences.setBoolean(R.string.pref_key_trial, true);
        preferences.setBoolean(R.string.pref_key_auto_connect, true);
        TimeLimiter.init(app);
        TimeLimiter.start(app, () -> { });
        TimeLimiter.stop();
        // Starting and stopping the limiter and then adding five minutes gives a nonzero used
        // time, which the trial end is later expected to reset to 0.
        TimeLimiter.addUsedTime(5 * 60000);
        TimeLimiterTest.reset();

        // Plugged in with auto-connect: tethering starts, the probe finds the internet, and the
        // trial check sees the trial's window closed.
        try (AppRun run = new AppRun("proxy")) {
            assertTrue(run.host.waitFor(() -> !preferences.getBooleanPref(R.string.pref_key_trial), 20000));
            assertEquals(app.getString(R.string.status_connected), run.status());
            Intent dialog;
            while (!(dialog = shadowOf(app).getNextStartedActivity()).hasExtra("TITLE")) ;
            assertEquals(app.getString(R.string.trial_end_title), dialog.getStringExtra("TITLE"));
            assertEquals("the time limit starts afresh", 0, TimeLimiter.getUsedTime());
        }
    }
}
