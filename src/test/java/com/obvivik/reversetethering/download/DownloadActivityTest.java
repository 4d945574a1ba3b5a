/*
 * Runs DownloadActivity and DownloadService against a local HttpServer and checks files in the
 * public Downloads directory, DownloadManager registration, notifications and toasts. setUp serves
 * a small file, a named attachment, a 404, a slow body of unknown length and a slower sized one,
 * all on a free loopback port. open grants storage permission, launches the activity on a VIEW
 * intent and creates the host once. serviceStops waits for the service to end after its last
 * download.
 */
package com.obvivik.reversetethering.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.util.Preferences;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import host.AndroidHost;
import host.AppRun;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The public Downloads folder, where files must land; setUp creates it so tests can pre-write
     * files there.
     */
    private final File downloads =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private AndroidHost host;
    private HttpServer web;
    /**
     * A cached pool lets slow handlers run side by side instead of queuing behind each other.
     */
    private final ExecutorService webThreads = Executors.newCachedThreadPool();

    @Before
    public void setUp() throws Exception {
        new Preferences(app);
        downloads.mkdirs();
        // Port 0 takes any free port, and url reads it back.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/files/report.txt", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            // Length 5 matches "hello", which the registered download must report.
            ex.sendResponseHeaders(200, 5);
            ex.getResponseBody().write("hello".getBytes());
            ex.close();
        });
        web.createContext("/get", ex -> {
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // The attachment name, not the URL path or query, must name the file.
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"data.bin\"");
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write("abc".getBytes());
            ex.close();
        });
        web.createContext("/missing", ex -> {
            // A length of -1 sends no body at all.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        web.createContext("/slow", ex -> {
            // 10 MB at 4 KB per 10 ms: the download is still running when the cancel lands. No
            // length is sent, so its notification is posted only at the start.
            ex.sendResponseHeaders(200, 0);
            // 2560 chunks of 4096 bytes make 10,485,760 bytes, equal to 10 << 20, and at 10 ms
            // each they take over 25 s.
            sendChunks(ex, 2560, 10);
        });
        web.createContext("/files/second.bin", ex -> {
            // 400 KB in about 2 s, with a length, so its notification keeps updating.
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // 100 × 4096 = 409,600 bytes; 100 pauses of 20 ms give the 2 s.
            ex.sendResponseHeaders(200, 100 * 4096);
            sendChunks(ex, 100, 20);
        });
        web.setExecutor(webThreads);
        web.start();
    }

    /** Writes 4 KB chunks with a pause after each, until done or the client hangs up. */
    private static void sendChunks(HttpExchange ex, int chunks, int pauseMillis) {
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < chunks; i++) {
                // Once the client hangs up the write fails, and shutdownNow interrupts the sleep;
                // the catch swallows both and the response simply ends.
                out.write(new byte[4096]);
                out.flush();
                Thread.sleep(pauseMillis);
            }
        } catch (Exception closedByClient) {
        }
    }

    @After
    public void tearDown() {
        if (host != null) host.shutdown();
        // Stops with no delay, then interrupts handlers that are still writing.
        web.stop(0);
        webThreads.shutdownNow();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + web.getAddress().getPort() + path;
    }

    /** The link opened in a browser while the downloader is on, with storage permission. */
    private void open(String url) {
        // Granted before the activity is built, so it goes straight to the download instead of
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(DownloadActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        // One host per test, so a second open reuses it.
        if (host == null) host = new AndroidHost(app);
    }

    private ShadowDownloadManager downloadManager() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Waits until the download service has stopped itself after its last download. */
    private boolean serviceStops() {
        return host.waitFor(() -> host.service(DownloadService.class) == null, 10000);
    }

    @Test
    public void viewedLinkIsDownloadedIntoDownloadsAndRegistered() throws Exception {
        // A plain 5-byte file is saved under the last segment of the URL path and registered with
        // DownloadManager with its title, path, type and length.
        open(url("/files/report.txt"));

        assertTrue(host.waitFor(() -> downloadManager().getCompletedDownloadsCount() == 1, 10000));
        File file = new File(downloads, "report.txt");
        assertEquals("hello", new String(Files.readAllBytes(file.toPath())));
        ShadowDownloadManager.CompletedDownload done = downloadManager().getCompletedDownload(0);
        assertEquals("report.txt", done.getTitle());
        assertEquals(file.getPath(), done.getPath());
        assertEquals("text/plain", done.getMimeType());
        assertEquals(5, done.getLength());
        assertTrue(serviceStops());
        // A finished download leaves no notification behind.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void serversNameIsUsedAndTakenNamesGetANumber() throws Exception {
        // data.bin and data-1.bin are taken, so the next free numbered name is data-2.bin, and the
        // query string plays no part in it.
        Files.write(new File(downloads, "data.bin").toPath(), "old".getBytes());
        Files.write(new File(downloads, "data-1.bin").toPath(), "old".getBytes());

        open(url("/get?id=3"));

        assertTrue(host.waitFor(() -> downloadManager().getCompletedDownloadsCount() == 1, 10000));
        assertEquals("data-2.bin", downloadManager().getCompletedDownload(0).getTitle());
        assertEquals("abc", new String(Files.readAllBytes(new File(downloads, "data-2.bin").toPath())));
        // The existing file keeps its contents.
        assertEquals("old", new String(Files.readAllBytes(new File(downloads, "data.bin").toPath())));
    }

    @Test
    public void errorsShowAToastWithTheirCode() throws Exception {
        String error = app.getString(R.string.download_error);
        open(url("/missing"));
        // The 404 shows the error text followed by 2.
        assertTrue(host.waitFor(() -> (error + " 2").equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(serviceStops());

        // Nothing listens on the port: any other failure is -1.
        int closedPort;
        // Binding port 0 and then closing the socket gives a port that was just free and now has
        // no listener.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        open("http://127.0.0.1:" + closedPort + "/files/report.txt");
        assertTrue(host.waitFor(() -> (error + " -1").equals(ShadowToast.getTextOfLatestToast()), 10000));

        assertTrue(serviceStops());
        // Neither failure registers a download or leaves a notification.
        assertEquals(0, downloadManager().getCompletedDownloadsCount());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void cancelActionOfTheNotificationStopsOnlyItsDownload() throws Exception {
        open(url("/slow"));
        // The slow download's notification appears at its start, with cancel as its first action.
        assertTrue(host.waitFor(() -> shadowOf(notifications()).size() == 1, 10000));
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.download_cancel), shown.actions[0].title.toString());
        // A second download runs beside it and updates its own notification after the first's.
        open(url("/files/second.bin"));
        assertTrue(host.waitFor(() -> shadowOf(notifications()).size() == 2, 10000));

        // Sends the first notification's cancel action as a tap would.
        shown.actions[0].actionIntent.send();

        assertTrue(host.waitFor(() -> downloadManager().getCompletedDownloadsCount() == 1, 10000));
        // Only the sized second file completes, and the cancelled one is never registered.
        assertEquals("second.bin", downloadManager().getCompletedDownload(0).getTitle());
        assertTrue(host.waitFor(() -> shadowOf(notifications()).size() == 0, 10000));
        assertTrue(serviceStops());
        // The partial file, named by the notification title, is kept. Being smaller than 10 << 20
        // bytes, the full body, shows the cancel cut it short.
        File partial = new File(downloads, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(partial.exists() && partial.length() < 10 << 20);
    }

    @Test
    public void storagePermissionIsAskedAndDenialDropsTheLink() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:1/a.txt"));
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // No permission is granted here, so the activity asks for storage access and waits without
        // finishing.
        DownloadActivity denied = Robolectric.buildActivity(DownloadActivity.class, view).setup().get();
        assertEquals(asked[0], shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(denied.isFinishing());
        denied.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        // Denial starts no service.
        assertNull(shadowOf(app).peekNextStartedService());

        DownloadActivity granted = Robolectric.buildActivity(DownloadActivity.class, view).setup().get();
        // On a grant, the service starts with the viewed URL under EXTRA_URL.
        granted.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/a.txt", started.getStringExtra("EXTRA_URL"));
    }

    @Test
    public void downloaderIsEnabledOnlyWhileTethering() throws Exception {
        ComponentName downloader = new ComponentName(app, DownloadActivity.class);
        PackageManager pm = app.getPackageManager();
        // Proxy mode; the downloader component must be enabled while tethering and disabled after
        // Disconnect.
        try (AppRun run = new AppRun("proxy")) {
            assertTrue(run.connect());
            assertTrue(run.host.waitFor(() -> pm.getComponentEnabledSetting(downloader)
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 5000));

            run.activity.findViewById(R.id.connect).performClick();
            assertTrue(run.host.waitFor(() -> pm.getComponentEnabledSetting(downloader)
                    == PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 5000));

            // With "show downloader" off, tethering leaves it disabled.
            new Preferences(app).setBoolean(R.string.pref_key_show_downloader, false);
            assertTrue(run.connect());
            // Nothing signals that no change is coming, so the test waits out 500 ms before
            // checking that the setting stayed disabled.
            run.host.waitFor(() -> false, 500);
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(downloader));
        }
    }
}
