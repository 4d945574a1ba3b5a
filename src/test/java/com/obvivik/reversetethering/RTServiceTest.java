/*
 * Drives the tethering service end to end under Robolectric. An AndroidHost stands in for the
 * phone's USB and service life, and a DesktopServer or the greet helper plays the desktop side
 * over the "revtet" local socket. State is read mostly from the service's notification: shows
 * reads its title and first action label, and press taps that action. attempts counts handshake
 * tries by greeting until the app has stopped listening for over a second, while setCharging and
 * the port helpers set the scene. Static state and two system properties are reset before each
 * test, and host and server are torn down after it.
 */
package com.obvivik.reversetethering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import com.obvivik.reversetethering.api.StateProvider;
import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.ui.MainActivity;
import com.obvivik.reversetethering.util.AppIdentity;
import com.obvivik.reversetethering.util.InternetCheckTask;
import com.obvivik.reversetethering.util.Preferences;
import com.obvivik.reversetethering.util.TimeLimiter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.AndroidHost;
import host.AppRun;
import host.DesktopServer;
import host.ShadowLocalSocketImpl;
import host.TunDevice;

@RunWith(RobolectricTestRunner.class)
public class RTServiceTest {
    /**
     * The Robolectric application that every service start, preference and broadcast in these
     * tests goes through.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Lowest server version the app accepts; greetings are built at it or one below it to land on
     * each side of the check.
     */
    private final int minServer = AppIdentity.getMinServerVersion();
    /**
     * host and server are assigned only by the tests that need them and stay null otherwise, which
     * is why tearDown checks both.
     */
    private AndroidHost host;
    private DesktopServer server;

    /**
     * Static fields outlive a single test in the same JVM, so the time limiter, the provider's
     * state and the local-socket shadow are cleared before each one.
     */
    @Before
    public void setUp() {
        new Preferences(app);
        TimeLimiter.reset(new Preferences(app));
        StateProvider.state = null;
        ShadowLocalSocketImpl.reset();
        // Nothing here may reach past this machine (AppRun sets its own probe).
        System.setProperty("reversetethering.config.url", "http://127.0.0.1:1/");
        System.setProperty(InternetCheckTask.PROBE_URL_PROPERTY, "http://127.0.0.1:1/");
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
        if (host != null) host.shutdown();
    }

    /**
     * AppRun is closed by try-with-resources even when an assertion fails. The server's recorded
     * version code and mode show that the handshake carried the app's identity and the chosen
     * mode.
     */
    @Test
    public void connectOnTheStatusPageTethersThroughTheDesktopServer() throws Exception {
        try (AppRun run = new AppRun("vpn")) {
            assertTrue(run.connect());
            assertEquals(AppIdentity.getVersionCode(app), run.server.getAppVersionCode());
            assertEquals("vpn", run.server.getMode());
            assertTrue(shows(R.string.status_connected, R.string.status_disconnect));
        }
    }

    /**
     * A wrong greeting, a server older than the minimum (toast), a send that fails: each attempt
     * is retried at once, ten in all. The last server hangs up after a long greeting: the app is
     * still parsing it when the link closes, so its next send fails.
     */
    @Test
    public void failedHandshakesAreRetriedTenTimesWhileCharging() {
        // The third header is valid but padded with 500000 repeats of " a", which is 1,000,000
        // extra chars, so the app is still reading when the link drops.
        String[] greetings = {"OtherServer " + minServer, "ReverseTetheringServer " + (minServer - 1),
                "ReverseTetheringServer " + minServer + " a".repeat(500000)};
        // Counts are cumulative, because Robolectric clears toasts only between tests. The wrong
        // name gives 0, ten too-old servers give one toast each for 10, and the long greeting adds
        // none, leaving 10.
        int[] toasts = {0, 10, 10};
        for (int i = 0; i < greetings.length; i++) {
            // A fresh host per greeting, so each run starts from its own plug-in event; it is shut
            // down at the end of the iteration.
            host = new AndroidHost(app);
            host.plugUsb();
            assertEquals("greeting " + i, 10, attempts(greetings[i]));
            assertTrue(shows(R.string.status_connecting, R.string.status_stop));
            assertFalse(host.service(RTService.class).isConnected());
            assertEquals(toasts[i], ShadowToast.shownToastCount());
            host.shutdown();
        }
        // The latest toast is still the one from the too-old server, since the long greeting added
        // none.
        assertEquals(app.getString(R.string.error_upgrade_server), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void retriesNeedUsbChargingOrTheCableCheckOff() {
        // With the cable check on, a failed attempt is retried only while the sticky battery state
        // says USB. Setting it to 0 after plug-in leaves one attempt and a Disconnected service.
        host = new AndroidHost(app);
        host.plugUsb();
        assertTrue(host.waitFor(() -> shows(R.string.status_connecting, R.string.status_stop), 5000));
        setCharging(0); // no power event: the cable check alone sees it
        assertEquals(1, attempts("OtherServer 1"));
        assertTrue(shows(R.string.status_disconnected, R.string.status_stop));
        host.shutdown();

        // The second half keeps the unplugged battery state. With the cable check disabled, an
        // explicit enable start still retries all ten times.
        new Preferences(app).setBoolean(R.string.pref_key_disable_cable_check, true);
        app.startService(new Intent(app, RTService.class).putExtra(RTService.ACTION_ENABLE, true));
        assertEquals(10, attempts("OtherServer 1"));
    }

    @Test
    public void anOldServerKnockingOnPort19671WhileConnectingGetsTheUpgradeToast() {
        host = new AndroidHost(app);
        // The port is fixed: wait until no other process on this machine holds it.
        assertTrue(host.waitFor(RTServiceTest::port19671Free, 30000));
        host.plugUsb();
        // The knock succeeds only once something listens on the port, and it is repeated until a
        // toast has followed it.
        assertTrue(host.waitFor(() -> knock19671() && ShadowToast.shownToastCount() > 0, 5000));
        assertEquals(app.getString(R.string.error_upgrade_server), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNotificationButtonActsOnTheCurrentState() throws Exception {
        try (AppRun run = new AppRun("vpn")) {
            assertTrue(run.connect());
            // The saved intent of the first action's PendingIntent is what a real tap would
            // broadcast.
            Intent button = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
            // Only this service's own button (it carries a token) acts.
            app.sendBroadcast(new Intent(button.getAction()).setPackage(app.getPackageName()));
            // The condition never holds, so this waits the full 300 ms for a wrongly accepted
            // broadcast to take effect before checking that nothing changed.
            run.host.waitFor(() -> false, 300);
            assertTrue(shows(R.string.status_connected, R.string.status_disconnect));

            // Pressing while connected disconnects, and both the notification and the status page
            // must reach Disabled; a second press must reconnect.
            press();
            assertTrue(run.host.waitFor(() -> shows(R.string.status_disabled, R.string.status_connect)
                    && run.status().equals(app.getString(R.string.status_disabled)), 5000));
            run.host.waitFor(() -> false, 500); // the mode stops on its own thread
            press();
            assertTrue(run.host.waitFor(() -> shows(R.string.status_connected, R.string.status_disconnect)
                    && run.status().equals(app.getString(R.string.status_connected)), 10000));
        }

        // Second half: a service started by plugging in and still connecting with no server. Its
        // button is Stop, which ends the service itself.
        host = new AndroidHost(app);
        host.plugUsb();
        assertTrue(host.waitFor(() -> shows(R.string.status_connecting, R.string.status_stop), 5000));
        press();
        assertTrue(host.waitFor(() -> notification() == null && host.service(RTService.class) == null, 5000));
        assertFalse(RTService.isRunning());
        // After 300 ms a greet must fail, showing the service also stopped listening on "revtet".
        host.waitFor(() -> false, 300);
        assertFalse("still listening for the desktop server", greet("OtherServer 1"));
    }

    @Test
    public void unpluggingEndsOnlyAnAutomaticStartAndPluggingInReconnects() throws Exception {
        host = new AndroidHost(app);
        server = new DesktopServer(minServer);
        server.start();
        // Plugged in earlier, service not running: Connect on the status page starts it, and then
        // unplugging only drops the link.
        setCharging(BatteryManager.BATTERY_PLUGGED_USB);
        // The activity is built fully set up, and selecting the status item shows the page; its
        // connect button is clicked once it exists.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_status));
        host.waitFor(() -> activity.findViewById(R.id.connect) != null, 5000);
        activity.findViewById(R.id.connect).performClick();
        assertTrue(host.waitFor(() -> shows(R.string.status_connected, R.string.status_disconnect), 15000));
        host.unplugUsb();
        assertTrue(host.waitFor(() -> shows(R.string.status_disconnected, R.string.status_stop), 5000));
        // Still running after unplugging, because it was started from the page and not by the
        // cable.
        assertTrue(RTService.isRunning());
        host.plugUsb();
        assertTrue(host.waitFor(() -> shows(R.string.status_connected, R.string.status_disconnect), 15000));
        // The next plug-in begins a new run, this time with auto-connect on.
        host.shutdown();

        // Started by plugging in, with auto-connect: it tethers at once, and unplugging ends it.
        new Preferences(app).setBoolean(R.string.pref_key_auto_connect, true);
        host.plugUsb();
        assertTrue(host.waitFor(() -> shows(R.string.status_connected, R.string.status_disconnect), 15000));
        host.unplugUsb();
        assertTrue(host.waitFor(() -> notification() == null && host.service(RTService.class) == null, 5000));
        assertFalse(RTService.isRunning());
    }

    /**
     * States reach the listener on the main thread, also those set on the connect thread. A second
     * start while linked (Connect pressed before the page was bound) keeps the link and the
     * running mode, which Disconnect then stops.
     */
    @Test
    public void aSecondStartKeepsTheLinkAndTheModeAndStatesReachTheMainThread() throws Exception {
        host = new AndroidHost(app);
        host.plugUsb();
        // The test waits for the service to exist before attaching the listener, so no later state
        // is missed.
        assertTrue(host.waitFor(() -> host.service(RTService.class) != null, 5000));
        // Thread-safe list, because callbacks add to it from whichever thread delivers them while
        // the test thread reads it at the end.
        List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
        host.service(RTService.class).setStatusListener(new RTService.StatusListener() {
            public void onStateChanged(int state, boolean initial) {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
            public void onConnectionCountChanged(int count) {}
            public void onTxBytes(long bytes) {}
            public void onRxBytes(long bytes) {}
            public void onConnectedSince(long time) {}
        });
        // The server starts only after the listener is set, so states set on the connect thread
        // are recorded too.
        server = new DesktopServer(minServer);
        server.start();
        // Linked but not yet tethering, so the notification offers Connect.
        assertTrue(host.waitFor(() -> shows(R.string.status_disabled, R.string.status_connect), 15000));
        press();
        assertTrue(host.waitFor(() -> shows(R.string.status_connected, R.string.status_disconnect), 15000));
        // Kept so Disconnect can later be shown to close the same tun the first connect opened.
        TunDevice tun = TunDevice.await(5000);

        // A second enable start while linked; after one second the notification must still read
        // Connected, and the tun must still be open for Disconnect to close.
        app.startService(new Intent(app, RTService.class).putExtra(RTService.ACTION_ENABLE, true));
        host.waitFor(() -> false, 1000);
        assertTrue(shows(R.string.status_connected, R.string.status_disconnect));
        press();
        assertTrue(host.waitFor(() -> !tun.isOpen(), 5000));
        // Any callback that ran off the main looper recorded false.
        assertFalse(onMainThread.contains(false));
    }

    @Test
    public void otherAppsReadTheStateFromTheBroadcastAndTheProvider() throws Exception {
        try (AppRun run = new AppRun("vpn")) {
            assertTrue(run.connect());
            // Both the provider and the broadcast must agree on the connected flag, sub-type and
            // version, both while tethering and after Disconnect.
            checkState(providerState(), true);
            checkState(lastStateBroadcast().getExtras(), true);

            run.activity.findViewById(R.id.connect).performClick(); // Disconnect
            assertTrue(run.host.waitFor(() -> run.status().equals(app.getString(R.string.status_disabled)), 5000));
            checkState(providerState(), false);
            checkState(lastStateBroadcast().getExtras(), false);
        }
        // Once the run closes, the provider has no state, and the final broadcast must say
        // connected=false. The default of true makes a missing extra fail as well.
        assertNull(providerState());
        assertFalse(lastStateBroadcast().getBooleanExtra("connected", true));
    }

    /**
     * Checks one state bundle against the expected connected flag, sub-type 1 and the app's own
     * version code and name.
     */
    private void checkState(Bundle state, boolean connected) {
        assertEquals(connected, state.getBoolean("connected"));
        assertEquals(1, state.getInt("subType"));
        assertEquals(AppIdentity.getVersionCode(app), state.getInt("versionCode"));
        assertEquals(AppIdentity.getVersionName(app), state.getString("versionName"));
    }

    /**
     * Asks the app's state provider through ContentResolver.call with method "state". The result
     * is null once the provider has nothing to report, as after the service ends.
     */
    private Bundle providerState() {
        return app.getContentResolver().call(Uri.parse("content://com.obvivik.reversetethering.free.state"),
                "state", null, null);
    }

    /**
     * Scans recorded broadcasts newest first, so the most recent state change wins; having none
     * fails the test.
     */
    private Intent lastStateBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.example.reversetethering.STATE_CHANGED".equals(sent.get(i).getAction())) return sent.get(i);
        }
        throw new AssertionError("no STATE_CHANGED broadcast");
    }

    /**
     * Plays a desktop server that greets with the given text and hangs up, each time the app
     * listens on "revtet", until it has stopped listening for a while; returns how many times.
     */
    private int attempts(String greeting) {
        // Single-element arrays let the lambda update the count and the time of the last
        // successful greet.
        int[] count = {0};
        long[] last = {System.currentTimeMillis()};
        host.waitFor(() -> {
            if (greet(greeting)) {
                count[0]++;
                last[0] = System.currentTimeMillis();
            }
            // Ends once over 1000 ms pass with no successful greet, or after 20 s at most. For
            // example, ten quick retries followed by silence return 10.
            return System.currentTimeMillis() - last[0] > 1000;
        }, 20000);
        return count[0];
    }

    private static boolean greet(String greeting) {
        // One handshake per call: connect to "revtet", read the app's length-prefixed message,
        // answer with a length-prefixed greeting, then close. Any IOException, such as no listener
        // or the 2-second read timeout, counts as no attempt.
        try (LocalSocket peer = new LocalSocket()) {
            peer.setSoTimeout(2000);
            peer.connect(new LocalSocketAddress("revtet"));
            DataInputStream in = new DataInputStream(peer.getInputStream());
            in.readFully(new byte[in.readInt()]); // the app's "123"
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            out.writeInt(greeting.length());
            out.write(greeting.getBytes());
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens and at once closes a TCP connection to loopback port 19671, returning true only if
     * something accepted it.
     */
    private static boolean knock19671() {
        try (Socket socket = new Socket("127.0.0.1", 19671)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Binding on loopback succeeds only if no other process holds the port. try-with-resources
     * frees it again straight away.
     */
    private static boolean port19671Free() {
        try (ServerSocket socket = new ServerSocket(19671, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A sticky battery-changed broadcast, so any later read of the battery state returns this plug
     * value; 0 means no power source.
     */
    private void setCharging(int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /**
     * The notification stored under id 123 by the shadow NotificationManager, or null once it is
     * removed.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
    }

    /** Whether the notification shows the state's title and the button's label. */
    private boolean shows(int title, int button) {
        // A missing notification counts as not showing, so waitFor keeps polling while the service
        // starts or after it ends.
        Notification n = notification();
        return n != null && app.getString(title).equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
                && app.getString(button).equals(n.actions[0].title.toString());
    }

    private void press() {
        // Broadcasts the first action's saved intent as a tap would; it needs a posted
        // notification.
        app.sendBroadcast(shadowOf(notification().actions[0].actionIntent).getSavedIntent());
    }
}
