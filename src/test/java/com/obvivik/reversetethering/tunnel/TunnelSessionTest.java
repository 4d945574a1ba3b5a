package com.obvivik.reversetethering.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.obvivik.reversetethering.transport.AdbTunnel;
import com.obvivik.reversetethering.transport.TunnelPacket;
import com.obvivik.reversetethering.util.ByteSlice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.ShadowLocalSocketImpl;

/** A session on 127.0.0.1:59753 over an AdbTunnel whose desktop end the test holds. */
@RunWith(RobolectricTestRunner.class)
public class TunnelSessionTest {
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private AdbTunnel tunnel;
    private LocalSocket desktop;
    private DataInputStream fromApp;
    private TunnelSession session;

    @Before
    public void setUp() throws Exception {
        // A session from an earlier test may still hold the port.
        assertTrue("59753 still taken", portFree());
        ShadowLocalSocketImpl.reset();
        tunnel = new AdbTunnel();
        // getSocket blocks until the desktop end connects, so it runs on its own thread while the
        // loop below connects, trying up to 200 times.
        Thread opener = new Thread(tunnel::getSocket);
        opener.start();
        for (int i = 0; desktop == null && i < 200; i++) {
            try {
                (desktop = new LocalSocket()).connect(new LocalSocketAddress("revtet"));
            } catch (IOException notYet) {
                // A failed connect leaves desktop null, which keeps the loop going.
                desktop = null;
                Thread.sleep(10);
            }
        }
        opener.join(5000);
        assertTrue(tunnel.isConnected());
        fromApp = new DataInputStream(desktop.getInputStream());
        // The greeting is a length-prefixed frame like any other; it is read and dropped.
        fromApp.readFully(new byte[fromApp.readInt()]); // "123"
        startSession();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the session first, then closes its tunnel, then the desktop end.
        session.stop();
        tunnel.close();
        desktop.close();
        ShadowLocalSocketImpl.reset();
    }

    @Test
    public void eachEndClosesItsOwnStream() throws Exception {
        Socket a = client();
        // Flags 0 with "OK" on stream 5 reach a as plain bytes.
        send(a.getLocalPort(), 0, "OK");
        assertEquals("OK", new String(a.getInputStream().readNBytes(2)));

        // The desktop closes a's stream: a ends, and nothing goes back for it (the next frame is b's).
        send(a.getLocalPort(), 10, "");
        assertEquals(-1, a.getInputStream().read());

        Socket b = client();
        b.close();
        // b's own close goes to the desktop as flags 10 with b's port and no payload.
        assertEquals("5 10 " + b.getLocalPort() + " ", frame());
    }

    @Test
    public void stopTellsTheDesktopButAnAdbErrorCannot() throws Exception {
        Socket a = client();
        // A local stop sends a frame for stream 2 with flags 10 and ack 0, then a close for each
        // open stream. It reports a retry, not an error.
        session.stop();
        assertEquals("2 10 0 ", frame());
        assertEquals("5 10 " + a.getLocalPort() + " ", frame());
        assertEquals(-1, a.getInputStream().read());
        assertEquals(List.of("retry"), reports);
        assertTrue(portFree());

        // A new session on the same link, which the desktop then drops.
        reports.clear();
        startSession();
        Socket b = client();
        // Losing the desktop end closes b and reports an error within 5 s.
        desktop.close();
        assertEquals(-1, b.getInputStream().read());
        for (int i = 0; reports.isEmpty() && i < 500; i++) Thread.sleep(10);
        assertEquals(List.of("error"), reports);
        assertTrue(portFree());
    }

    @Test
    public void stopEndsWhenAnAppsDataFailsToGoOutMeanwhile() throws Exception {
        // The default session is stopped first so that other can take the port.
        session.stop();
        assertTrue(portFree());
        // A one-element array lets the anonymous tunnel reach a socket that is assigned after the
        // tunnel is built.
        Socket[] app = new Socket[1];
        CountDownLatch sent = new CountDownLatch(1), stopping = new CountDownLatch(1), failed = new CountDownLatch(1);
        TunnelSession other = new TunnelSession(new AdbTunnel() {
            @Override
            public boolean isConnected() { // asked by stop() while it holds the session
                // Writes more app data and waits up to 2 s for its send to fail, so the failure
                // happens while stop() is still inside this call.
                stopping.countDown();
                try {
                    app[0].getOutputStream().write("again".getBytes());
                    failed.await(2, TimeUnit.SECONDS);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return false;
            }

            @Override
            public boolean sendBytes(byte[] bytes) { // the app's data goes out until stop() begins
                // sent marks the first send; once stopping has begun, every send fails and counts
                // failed down.
                sent.countDown();
                if (stopping.getCount() == 0) failed.countDown();
                return stopping.getCount() > 0;
            }
        }, 59753, true);
        other.start();
        // Waits up to 300 tries for other to listen.
        for (int i = 0; app[0] == null && i < 300; i++) {
            try {
                app[0] = new Socket("127.0.0.1", 59753);
            } catch (IOException notYet) {
                Thread.sleep(10);
            }
        }
        app[0].getOutputStream().write("hi".getBytes());
        // hi going out shows the session forwards data before stop is called.
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        // stop runs on its own thread so that a hang shows up as a timeout instead of blocking the
        // test.
        Thread stop = new Thread(other::stop);
        stop.start();
        stop.join(5000);
        assertFalse("stop() hangs", stop.isAlive());
    }

    private void startSession() {
        session = new TunnelSession(tunnel, 59753, false);
        session.setListener(new TunnelSession.TunnelListener() {
            public void onConnectionCountChanged(int count) {}
            public void onDownloadBytes(long bytes) {}
            public void onUploadBytes(long bytes) {}
            public void onError() { reports.add("error"); }
            public void onRetry() { reports.add("retry"); }
        });
        session.start();
    }

    /** A local app on the proxy port whose first bytes reached the desktop as its stream 5. */
    private Socket client() throws Exception {
        Socket s = null;
        // Up to 200 tries, each connect bounded at 1 s.
        for (int i = 0; s == null && i < 200; i++) {
            try {
                (s = new Socket()).connect(new InetSocketAddress("127.0.0.1", 59753), 1000);
            } catch (IOException notYet) {
                s = null;
                Thread.sleep(10);
            }
        }
        // Reads on the socket give up after 5 s instead of blocking the test.
        s.setSoTimeout(5000);
        s.getOutputStream().write("hi".getBytes());
        // The first bytes open the stream: stream 5, flags 0, and ack set to the app socket's
        // port.
        assertEquals("5 0 " + s.getLocalPort() + " hi", frame());
        return s;
    }

    /** The next frame to the desktop: "stream flags ack payload". */
    private String frame() throws IOException {
        // Reads one length-prefixed frame; the payload follows the 28-byte header.
        byte[] body = new byte[fromApp.readInt()];
        fromApp.readFully(body);
        TunnelPacket p = new TunnelPacket().parse(new ByteSlice(body));
        return p.getStreamId() + " " + p.getFlags() + " " + p.getAckNumber() + " "
                + new String(body, 28, body.length - 28);
    }

    private void send(int clientPort, int flags, String payload) throws IOException {
        TunnelPacket p = new TunnelPacket();
        p.setStreamId(5);
        // The desktop names the local socket by its port in the timestamp field.
        p.setTimestamp(clientPort);
        p.setFlags(flags);
        p.setPayload(new ByteSlice(payload.getBytes()));
        DataOutputStream toApp = new DataOutputStream(desktop.getOutputStream());
        // The length goes first, then the packet, in the same framing AdbTunnel uses for every
        // message.
        toApp.writeInt(p.toBytes().length);
        toApp.write(p.toBytes());
        toApp.flush();
    }

    /** Waits (bounded) until 59753 can be bound, i.e. no session holds it. */
    public static boolean portFree() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            // Binding on loopback fails while a session listens there; it tries up to 300 times,
            // 50 ms apart, 15 s in all.
            try (ServerSocket probe = new ServerSocket(59753, 1, InetAddress.getLoopbackAddress())) {
                return true;
            } catch (IOException taken) {
                Thread.sleep(50);
            }
        }
        return false;
    }
}
