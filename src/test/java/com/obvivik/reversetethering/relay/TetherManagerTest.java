/*
 * Tests TetherManager, which runs a proxy controller and a VPN controller side by side. One test
 * runs the app in hybrid mode through AppRun. It sends an HTTP request through the proxy port
 * 59753 and a UDP datagram through the tun device, both over the same link. The other test reaches
 * the manager's private listener fields by reflection and drives both controllers' listeners by
 * hand. It then checks what the manager passes on to its own listener.
 */
package com.obvivik.reversetethering.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvivik.reversetethering.TetherListener;
import com.obvivik.reversetethering.tunnel.TunnelSessionTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import host.AppRun;
import host.TunDevice;

@RunWith(RobolectricTestRunner.class)
public class TetherManagerTest {

    @Test
    public void hybridCarriesAProxyStreamAndAVpnStreamOverOneLink() throws Exception {
        // The proxy port must be free before the app binds it, because an earlier test may still
        // be releasing it.
        assertTrue("59753 still taken", TunnelSessionTest.portFree());
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("page".getBytes());
            exchange.close();
        });
        web.start();
        String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
        try (AppRun run = new AppRun("hybrid"); Socket browser = new Socket();
             DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            assertTrue(run.connect());
            // A proxy client's request goes out; its answer is read after a UDP echo through the tun.
            browser.connect(new InetSocketAddress("127.0.0.1", 59753), 5000);
            browser.setSoTimeout(5000);
            // The request is written now, but its answer is read only after the echo, so both
            // streams are open on the link at once.
            browser.getOutputStream().write(("GET " + url + " HTTP/1.1\r\nConnection: close\r\n\r\n").getBytes());

            byte[] ping = "ping".getBytes();
            ByteBuffer ip = ByteBuffer.allocate(32).put(new byte[]{0x45, 0, 0, 32, 0, 0, 0, 0, 64, 17, 0, 0})
                    .put(new byte[]{10, 0, 0, 2}).put(new byte[]{127, 0, 0, 1})
                    .putShort((short) 40000).putShort((short) echo.getLocalPort()).putShort((short) 12)
                    .putShort((short) 0).put(ping);
            TunDevice tun = TunDevice.await(5000);
            tun.send(ip.array());
            echo.setSoTimeout(5000);
            DatagramPacket datagram = new DatagramPacket(new byte[100], 100);
            // receive fills in the sender's address, so sending the same packet back returns
            // "ping" to where it came from: through the app and into the tun.
            echo.receive(datagram);
            echo.send(datagram);
            byte[] reply = tun.receive(5000);
            // The payload starts after the 20-byte IP header and the 8-byte UDP header.
            assertEquals("ping", new String(reply, 28, reply.length - 28));

            String response = new String(browser.getInputStream().readAllBytes());
            assertTrue(response, response.startsWith("HTTP/1.1 200") && response.endsWith("page"));
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void reportsStartAndStopOncePerPairAndTheFirstLossOnly() throws Exception {
        TetherManager manager = new TetherManager();
        List<String> reports = new ArrayList<>();
        // The manager's own listener is replaced by reflection, so every report the manager makes
        // lands in reports.
        field("listener").set(manager, new TetherListener() {
            public void onIdle() { reports.add("idle"); }
            public void onConnectionCountChanged(int n) { reports.add("connections " + n); }
            public void onConnected() { reports.add("connected"); }
            public void onRxBytes(long n) { reports.add("rx " + n); }
            public void onTxBytes(long n) { reports.add("tx " + n); }
            public void onAdbLost(boolean reconnect) { reports.add("lost " + reconnect); }
        });
        // The manager gives these two listeners to its controllers; calling them directly plays
        // the controllers' part.
        TetherListener proxy = (TetherListener) field("proxyListener").get(manager);
        TetherListener vpn = (TetherListener) field("vpnListener").get(manager);

        // Connected is reported once both have connected. The third call starts a new pair that
        // vpn never completes, so it adds nothing. Idle is reported on the first idle after a
        // start, and the two later idles add nothing.
        proxy.onConnected();
        vpn.onConnected();
        proxy.onConnected(); // a new pair needs both again
        vpn.onIdle();
        proxy.onIdle();
        vpn.onIdle();
        // Figures are the two controllers' sums.
        proxy.onConnectionCountChanged(2);
        vpn.onConnectionCountChanged(3);
        proxy.onRxBytes(10);
        vpn.onRxBytes(20);
        proxy.onTxBytes(100);
        vpn.onTxBytes(200);
        // Both controllers see the same lost link: it is reported once.
        vpn.onAdbLost(true);
        proxy.onAdbLost(true);
        assertEquals(List.of("connected", "idle", "connections 2", "connections 5", "rx 10", "rx 30",
                "tx 100", "tx 300", "lost true"), reports);
    }

    /**
     * Looks up a private field of TetherManager by name and makes it accessible for the test.
     */
    private static Field field(String name) throws Exception {
        Field f = TetherManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
