package com.obvivik.reversetethering.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;

import com.obvivik.reversetethering.free.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

            try (Socket idle = new Socket()) {
                idle.connect(new InetSocketAddress("127.0.0.1", 59753), 5000);
                HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:"
                        + web.getAddress().getPort() + "/").openConnection(
                        new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 59753)));
                page.setRequestProperty("Connection", "close");
                assertEquals("page", new String(page.getInputStream().readAllBytes()));
                assertTrue(run.host.waitFor(() -> run.text(R.id.connections).equals("1")
                        && !run.text(R.id.received).equals("0 B")
                        && !run.text(R.id.sent).equals("0 B"), 5000));
            }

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

    /** Each write to Settings.Global as it happens: "name=value it then has". */
    static class GlobalSettingsLog extends ContentObserver implements AutoCloseable {
        final List<String> writes = new CopyOnWriteArrayList<>();

        GlobalSettingsLog() {
            super(null);
            RuntimeEnvironment.getApplication().getContentResolver()
                    .registerContentObserver(Settings.Global.CONTENT_URI, true, this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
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
