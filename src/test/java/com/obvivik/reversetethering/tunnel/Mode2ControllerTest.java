/*
 * Tests Mode2Controller, the proxy mode, in two ways. The first runs the whole app through AppRun
 * and watches Settings.Global with GlobalSettingsLog to see which setting takes the proxy address.
 * It then fetches a page through the proxy, checks the UI counters, disconnects, and checks that
 * the setting is written back and the port freed. The second drives a Mode2Controller directly
 * with Link tunnels that stay up until released. It checks how sessions are replaced when a new
 * connection arrives.
 */
package com.obvivik.reversetethering.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;

import com.obvivik.reversetethering.TetherListener;
import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.transport.AdbTunnel;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import host.AppRun;

@RunWith(RobolectricTestRunner.class)
public class Mode2ControllerTest {
    private static final String PROXY = "127.0.0.1:59753";

    @Test
    public void proxyModeCarriesAPageAndSetsThePhoneProxyWhileTethering() throws Exception {
        assertTrue("59753 still taken", TunnelSessionTest.portFree());
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("page".getBytes());
            exchange.close();
        });
        web.start();
        try (GlobalSettingsLog settings = new GlobalSettingsLog(); AppRun run = new AppRun("proxy")) {
            assertTrue(run.connect());
            // As tethering started, some global setting held the proxy's address.
            String key = settings.writes.stream().filter(w -> w.endsWith("=" + PROXY))
                    .map(w -> w.substring(0, w.indexOf('='))).findFirst().orElse(null);
            assertNotNull(key);

            // This connection is held open across the fetch and the counter check, with nothing
            // sent on it.
            try (Socket idle = new Socket()) {
                idle.connect(new InetSocketAddress("127.0.0.1", 59753), 5000);
                HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:"
                        + web.getAddress().getPort() + "/").openConnection(
                        new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 59753)));
                // Closing after the response lets readAllBytes return at the end of the page.
                page.setRequestProperty("Connection", "close");
                assertEquals("page", new String(page.getInputStream().readAllBytes()));
                // Polls the screen for up to 5 s until it shows 1 connection and sizes other than
                // "0 B".
                assertTrue(run.host.waitFor(() -> run.text(R.id.connections).equals("1")
                        && !run.text(R.id.received).equals("0 B")
                        && !run.text(R.id.sent).equals("0 B"), 5000));
            }

            // Only writes after this point count as the reset.
            int before = settings.writes.size();
            run.activity.findViewById(R.id.connect).performClick(); // Disconnect
            // Stopping writes that setting again, to something else.
            assertTrue(run.host.waitFor(() -> settings.writes.subList(before, settings.writes.size())
                    .stream().anyMatch(w -> w.startsWith(key + "=") && !w.endsWith(PROXY)), 5000));
            assertTrue(TunnelSessionTest.portFree());
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void aNewConnectionGetsASessionOnItThatReportsToTheCallback() throws Exception {
        assertTrue("59753 still taken", TunnelSessionTest.portFree());
        // Callbacks may arrive from session threads while the test thread reads, so the list is
        // copy-on-write.
        List<String> events = new CopyOnWriteArrayList<>();
        TetherListener callback = new TetherListener() {
            public void onIdle() { events.add("idle"); }
            public void onConnectionCountChanged(int count) {}
            public void onConnected() { events.add("connected"); }
            public void onRxBytes(long bytes) {}
            public void onTxBytes(long bytes) {}
            public void onAdbLost(boolean frequent) { events.add("lost " + frequent); }
        };
        Mode2Controller mode = new Mode2Controller();
        Link second = new Link();
        mode.startTethering(RuntimeEnvironment.getApplication(), new Link(), callback, false);
        listening();
        // The old session goes quietly; the new one runs on the new link and reports its loss.
        mode.startWithConnection(second);
        listening();
        // Releasing the latch makes the second link's receive return null, after which "lost
        // false" is expected.
        second.up.countDown();
        // Waits up to 3 s for both events.
        for (int i = 0; events.size() < 2 && i < 300; i++) Thread.sleep(10);
        assertEquals(List.of("connected", "lost false"), events);
        assertTrue(TunnelSessionTest.portFree());

        // With no session left, a new connection starts one again.
        mode.startWithConnection(new Link());
        listening();
        mode.stop(RuntimeEnvironment.getApplication());
        assertTrue(TunnelSessionTest.portFree());
    }

    /** A link that stays up until up is counted down or its session stops; every send goes out. */
    static class Link extends AdbTunnel {
        /**
         * Counted down once to end receive.
         */
        final CountDownLatch up = new CountDownLatch(1);

        @Override
        public byte[] receive() {
            try {
                // Blocks until released or interrupted; either way receive returns null, which
                // ends the link.
                up.await();
            } catch (InterruptedException stopped) {
                // Restores the interrupt flag so the session's thread can still see it was
                // stopped.
                Thread.currentThread().interrupt();
            }
            return null;
        }

        @Override
        public boolean sendBytes(byte[] bytes) { return true; }
    }

    /** Waits (bounded) until a session listens on 59753. */
    private static void listening() throws InterruptedException {
        // Up to 300 connects, 10 ms apart; if none succeeds it returns quietly and leaves the
        // caller's later checks to catch it.
        for (int i = 0; i < 300; i++) {
            try (Socket probe = new Socket("127.0.0.1", 59753)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(10);
            }
        }
    }

    /** Each write to Settings.Global as it happens: "name=value it then has". */
    static class GlobalSettingsLog extends ContentObserver implements AutoCloseable {
        final List<String> writes = new CopyOnWriteArrayList<>();

        GlobalSettingsLog() {
            // With no Handler, onChange is called directly rather than posted to a looper.
            super(null);
            RuntimeEnvironment.getApplication().getContentResolver()
                    .registerContentObserver(Settings.Global.CONTENT_URI, true, this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The value is read when the notice arrives, so it is the value at that moment, not
            // necessarily the one written.
            String name = uri.getLastPathSegment();
            writes.add(name + "=" + Settings.Global.getString(
                    RuntimeEnvironment.getApplication().getContentResolver(), name));
        }

        @Override
        public void close() {
            RuntimeEnvironment.getApplication().getContentResolver().unregisterContentObserver(this);
        }
    }
}
