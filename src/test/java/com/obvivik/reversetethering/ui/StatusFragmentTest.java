/*
 * Checks the status page's three texts, status, description and button, across service states. The
 * first test runs the service without an internet link. The second uses an AppRun to get a fully
 * connected session and then checks the session timer, the rate prompt and the disconnect. The
 * third forces TimeLimiter into its lockout and follows the countdown until it ends. shows
 * compares all three texts at once, so a test that waits on it passes only when the whole page has
 * changed.
 */
package com.obvivik.reversetethering.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obvivik.reversetethering.RTService;
import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.util.RatePrompt;
import com.obvivik.reversetethering.util.TimeLimiter;

import org.junit.Test;

import host.AppRun;

public class StatusFragmentTest extends MainWindow {

    private boolean shows(int status, int description, int button) {
        return text(R.id.status).equals(app.getString(status))
                && text(R.id.description).equals(app.getString(description))
                && text(R.id.connect).equals(app.getString(button));
    }

    @Test
    public void connectStartsTheServiceAndShowsItLiveStopEndsIt() {
        open();
        // A fresh start shows disabled, with a Connect button.
        assertTrue(shows(R.string.status_disabled, R.string.status_disabled_description, R.string.status_connect));
        activity.findViewById(R.id.connect).performClick();
        // With the service started but no USB cable, the page moves to disconnected while the
        // button still reads Connect.
        assertTrue(host.waitFor(() -> shows(R.string.status_disconnected,
                R.string.status_disconnected_description, R.string.status_connect), 5000));

        // Plugging in USB takes the page to connecting, and the button turns into Stop.
        host.plugUsb();
        assertTrue(host.waitFor(() -> shows(R.string.status_connecting,
                R.string.status_connecting_description, R.string.status_stop), 5000));
        activity.findViewById(R.id.connect).performClick();
        // Stop ends the service itself, not only the link.
        assertTrue(host.waitFor(() -> host.service(RTService.class) == null, 5000));
        assertFalse(RTService.isRunning());
    }

    @Test
    public void connectedPageCountsTimePromptsRatingAndDisconnectStopsOnlyTethering() throws Exception {
        // AppRun is closed by the try, even when an assertion fails.
        try (AppRun run = new AppRun("vpn")) {
            activity = run.activity;
            for (int i = 0; i < 4; i++) RatePrompt.countEvent(app);
            assertTrue(run.connect());
            assertTrue(shows(R.string.status_connected, R.string.status_connected_description, R.string.status_disconnect));
            // The timer reads hh:mm:ss and has to move past zero within 5 seconds.
            assertTrue(run.host.waitFor(() -> text(R.id.time).matches("00:00:0[1-9]"), 5000));
            // The fifth connect with internet brings the rate prompt.
            Intent[] prompt = new Intent[1];
            assertTrue(run.host.waitFor(() -> (prompt[0] = startedDialog()) != null, 15000));
            assertEquals(app.getString(R.string.rate_prompt_title), prompt[0].getStringExtra("TITLE"));

            // Disconnect brings the page back to disabled, yet the service stays connected; only
            // tethering stops.
            activity.findViewById(R.id.connect).performClick();
            assertTrue(run.host.waitFor(() -> shows(R.string.status_disabled,
                    R.string.status_disabled_description, R.string.status_connect), 5000));
            String time = text(R.id.time);
            // After 1.5 s without change, the timer is shown to have stopped with the disconnect.
            run.host.waitFor(() -> false, 1500);
            assertEquals(time, text(R.id.time));
            assertTrue(run.service().isConnected());
        }
    }

    @Test
    public void lockedTimeLimitShowsCountdownLeadingToStoreUntilItEnds() throws Exception {
        // TimeLimiter needs init before its fields are set directly.
        TimeLimiter.init(app);
        // The limit was hit 18.5 minutes ago: 90 s of the 20-minute lockout are left.
        setStatic(TimeLimiter.class, "lastActive", System.currentTimeMillis() - 1110_000);
        open();
        // At about 90 s left, the countdown shows 00:01: followed by the seconds.
        assertTrue(text(R.id.connect).startsWith(app.getString(R.string.status_wait) + " 00:01:"));
        assertEquals(app.getString(R.string.upgrade_dialog_text), text(R.id.description));
        // While locked, the button leads to the store instead of starting the service.
        activity.findViewById(R.id.connect).performClick();
        assertEquals("market://details?id=com.obvivik.reversetethering",
                shadowOf(app).getNextStartedActivity().getDataString());

        // lastActive 0 ends the lockout, and the page must notice it within 3000 ms.
        setStatic(TimeLimiter.class, "lastActive", 0L);
        assertTrue(host.waitFor(() -> shows(R.string.status_disabled,
                R.string.status_disabled_description, R.string.status_connect), 3000));
        activity.findViewById(R.id.connect).performClick();
        assertEquals(RTService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
