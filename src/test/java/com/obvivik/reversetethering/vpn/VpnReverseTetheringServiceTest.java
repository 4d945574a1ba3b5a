/*
 * Runs the VPN service end to end. It connects through AppRun, is refused the VPN consent once,
 * and connects after the second consent is given; then it feeds raw IPv4 packets into the
 * TunDevice and checks what the app writes back. The phone side is played by hand here: TCP to a
 * local HTTP server, UDP to a local echo socket, and an ICMP ping that the app answers itself. The
 * connection counters on the status page are checked along the way. A second test shuts the
 * service down directly and checks the exact order of its listener events.
 */
package com.obvivik.reversetethering.vpn;

import static com.obvivik.reversetethering.ip.TestPackets.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.transport.AdbTunnel;
import com.obvivik.reversetethering.ui.ActivityResultActivity;
import com.obvivik.reversetethering.util.UnitFormat;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.net.*;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.AndroidHost;
import host.AppRun;
import host.TunDevice;

@RunWith(RobolectricTestRunner.class)
public class VpnReverseTetheringServiceTest {
    /**
     * A body of 4000 characters; the read loop accepts it in however many segments arrive.
     */
    private static final String BODY = "0123456789".repeat(400);
    private TunDevice tun;
    private int port;

    /** The next packet the app writes to the tun, checksums checked. */
    private byte[] receive() throws InterruptedException {
        // Fails on a checksum error, and returns null if nothing arrives within 5000 ms.
        byte[] p = tun.receive(5000);
        assertChecksums(p);
        return p;
    }

    /** A TCP segment of the phone's from port 40000 to the web server. */
    private void send(int seq, int ack, int flags, String data) throws Exception {
        // The MSS option of 1460 is only sent with a SYN; the window is always 65535.
        tun.send(ip(6, tcp(40000, port, seq, ack, flags, (flags & SYN) != 0 ? 1460 : 0, 65535, data.getBytes())));
    }

    @Test
    public void phoneTrafficCrossesTheTunnelUntilDisconnect() throws Exception {
        // Port 0 gets a free port on loopback, and the TCP and UDP tests both aim at these local
        // servers.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", x -> {
            x.sendResponseHeaders(200, BODY.length());
            x.getResponseBody().write(BODY.getBytes());
            x.close();
        });
        web.start();
        port = web.getAddress().getPort();
        DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        echo.setSoTimeout(5000);
        try (AppRun run = new AppRun("vpn")) {
            Intent consent = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
            // prepare now returns this intent, so the service has to ask for consent before it can
            // connect.
            ShadowVpnService.setPrepareResult(consent);
            // The service has to be linked up while the page still offers Connect before the click
            // can ask for consent.
            assertTrue(run.host.waitFor(() -> run.service() != null && run.service().isConnected()
                    && run.button().equals(run.app.getString(R.string.status_connect)), 15000));
            run.activity.findViewById(R.id.connect).performClick();
            // Clears the intents already started, so the wait below sees only the new consent
            // request.
            ActivityResultActivity dialog = Robolectric.buildActivity(ActivityResultActivity.class).setup().get();
            while (shadowOf(run.app).getNextStartedActivity() != null);
            // Refused, the consent is asked again once the service has linked up anew.
            shadowOf(dialog).receiveResult(consent, Activity.RESULT_CANCELED, null);
            // The relaunched ActivityResultActivity shows that the consent is being asked again.
            assertTrue(run.host.waitFor(() -> {
                Intent started = shadowOf(run.app).getNextStartedActivity();
                return started != null && ActivityResultActivity.class.getName().equals(started.getComponent().getClassName());
            }, 15000));
            dialog = Robolectric.buildActivity(ActivityResultActivity.class).setup().get();
            shadowOf(dialog).receiveResult(consent, Activity.RESULT_OK, null);
            assertTrue(run.host.waitFor(() -> run.status().equals(run.app.getString(R.string.status_connected)), 15000));
            tun = TunDevice.await(5000);

            // TCP with an HTTP server: handshake, request, response, FIN.
            send(1000, 0, SYN, "");
            byte[] synAck = receive();
            assertEquals(SYN | ACK, flags(synAck));
            // The SYN-ACK acknowledges 1001, the ISN of 1000 plus one for the SYN; the app's own
            // data starts at sequence 1.
            assertEquals(1001, ack(synAck));
            send(1001, 1, ACK, "");
            // The page counts the connection once the handshake has completed.
            assertTrue(run.host.waitFor(() -> run.text(R.id.connections).equals("1"), 5000));
            String request = "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n";
            // mine is the phone's next sequence number, which the request's bytes have moved past.
            int mine = 1001 + request.length();
            send(1001, 1, PSH | ACK, request);
            assertEquals(mine, ack(receive()));
            String response = "";
            // Each segment has to start exactly after the bytes received so far, and each one is
            // acknowledged before the next is read.
            while (!response.endsWith(BODY)) {
                byte[] p = receive();
                assertEquals(1 + response.length(), seq(p));
                response += data(p);
                send(mine, 1 + response.length(), ACK, "");
            }
            // The app first acknowledges the phone's FIN, then sends a FIN of its own, which the
            // phone acknowledges in turn.
            send(mine, 1 + response.length(), FIN | ACK, "");
            assertEquals(mine + 1, ack(receive()));
            byte[] fin = receive();
            assertEquals(FIN | ACK, flags(fin));
            send(mine + 1, seq(fin) + 1, ACK, "");
            // Received counts the whole response, headers included, and sent counts the request;
            // the connection count returns to 0.
            String received = UnitFormat.formatBytes(response.length());
            assertTrue(run.host.waitFor(() -> run.text(R.id.connections).equals("0") && run.text(R.id.received)
                    .equals(received) && run.text(R.id.sent).equals(UnitFormat.formatBytes(request.length())), 5000));

            // UDP to a local echo server and back.
            tun.send(ip(17, ByteBuffer.allocate(13).putShort((short) 40001).putShort((short) echo.getLocalPort())
                    .putInt(13 << 16).put("hello".getBytes()).array()));
            DatagramPacket datagram = new DatagramPacket(new byte[100], 100);
            echo.receive(datagram);
            echo.send(datagram);
            byte[] reply = receive();
            // Bytes 12 to 25 hold the IP source and destination followed by the UDP ports and
            // length, so the reply comes from LOCAL to PHONE with the ports swapped.
            assertArrayEquals(ByteBuffer.allocate(14).putInt(LOCAL).putInt(PHONE).putShort((short) echo.getLocalPort())
                    .putShort((short) 40001).putShort((short) 13).array(), Arrays.copyOfRange(reply, 12, 26));
            // The payload starts after the 20-byte IP header and the 8-byte UDP header.
            assertEquals("hello", new String(reply, 28, 5));

            // A ping, answered on the phone: an echo reply (type 0) with the same id, sequence and data.
            tun.send(ip(1, ByteBuffer.allocate(13).putInt(0x08000000).putInt(0x12340001).put("ping!".getBytes()).array()));
            byte[] pong = receive();
            // The reply goes to the phone's address, and its ICMP header starts at byte 20.
            assertEquals(PHONE, ByteBuffer.wrap(pong).getInt(16));
            assertEquals(0, pong[20]);
            assertArrayEquals(ByteBuffer.allocate(9).putInt(0x12340001).put("ping!".getBytes()).array(),
                    Arrays.copyOfRange(pong, 24, 33));

            run.activity.findViewById(R.id.connect).performClick();
            // Disconnect has to close the tun within 5000 ms.
            assertTrue(run.host.waitFor(() -> !tun.isOpen(), 5000));
        } finally {
            // The servers are stopped even when an assertion fails.
            web.stop(0);
            echo.close();
        }
    }

    /** Shut down, the service tells its listener once that it stopped; its thread's end adds nothing. */
    @Test
    public void shutdownReportsTheStopOnce() throws Exception {
        AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
        // The service is driven directly, without the activity, and records each listener event as
        // a string.
        VpnReverseTetheringService vpn = host.service(VpnReverseTetheringService.class);
        List<String> events = new CopyOnWriteArrayList<>();
        vpn.setListener(new VpnReverseTetheringService.ServiceListener() {
            public void onSentBytes(long sentBytes) {}
            public void onReceivedBytes(long receivedBytes) {}
            public void onPendingChanged(int pendingConnections) {}
            public void onTunnelEstablished() { events.add("up"); }
            public void onTunnelLost(boolean reconnect) { events.add("failed"); }
            public void onServiceStopped() { events.add("stopped"); }
        });
        vpn.startTunnel(new AdbTunnel(), true);
        vpn.start();
        assertTrue(host.waitFor(() -> events.contains("up"), 5000));
        // The service thread is found by name, so that the test can wait for it to end after the
        // shutdown.
        Thread vpnThread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("RTVpnServiceThread")).findFirst().get();
        vpn.shutdown();
        vpnThread.join(5000);
        // Waits 300 ms longer so that any late event from the ending thread would appear in the
        // list.
        host.waitFor(() -> false, 300);
        // Only the link coming up and a single stop are allowed; no loss and no second stop.
        assertEquals(List.of("up", "stopped"), events);
        host.shutdown();
    }
}
