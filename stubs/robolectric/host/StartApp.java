/*
 * Starts the app the way a user does, under Robolectric (the app's host here), through AppRun:
 * USB plugged in, the stand-in desktop server connecting in the tether mode that the property
 * "mode" names (vpn, proxy or hybrid; vpn by default), the app opened on its Status page and
 * Connect pressed. A little traffic then crosses the tether (a UDP echo through the phone's tun
 * in vpn and hybrid modes, a web page through the phone's proxy in proxy and hybrid modes). It
 * prints what the status page shows as it changes, presses Disconnect and stops by itself.
 *
 * Run: mvn -q test -Dtest=StartApp [-Dmode=proxy]
 */
package host;

import com.obvivik.reversetethering.free.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private String shown = "";

    @Test
    public void run() throws Exception {
        String mode = System.getProperty("mode", "vpn");
        System.out.println("Tether mode: " + mode);
        try (AppRun run = new AppRun(mode)) {
            run.host.waitFor(() -> print(run) && run.service() != null && run.service().isConnected(), 15000);
            run.host.waitFor(() -> print(run) && false, 1500);

            System.out.println("> Connect");
            run.connect();
            print(run);
            if (!mode.equals("proxy")) {
                udpEcho(run);
            }
            if (!mode.equals("vpn")) {
                webPage(run);
            }
            run.host.waitFor(() -> print(run) && false, 2500);

            System.out.println("> Disconnect");
            run.activity.findViewById(R.id.connect).performClick();
            run.host.waitFor(() -> print(run) && false, 2000);
        }
    }

    /** A phone app's UDP datagram to an echo server on this machine, through the tun. */
    private void udpEcho(AppRun run) throws Exception {
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread echoer = new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
                    echo.receive(p);
                    echo.send(p);
                } catch (Exception ignored) {
                }
            });
            echoer.start();
            byte[] data = "hello over UDP".getBytes();
            ByteBuffer packet = ByteBuffer.allocate(28 + data.length);
            packet.put((byte) 0x45).put((byte) 0).putShort((short) (28 + data.length)).putInt(0)
                    .put((byte) 64).put((byte) 17).putShort((short) 0)
                    .put(new byte[]{10, 0, 0, 2}).put(new byte[]{127, 0, 0, 1})
                    .putShort((short) 40000).putShort((short) echo.getLocalPort())
                    .putShort((short) (8 + data.length)).putShort((short) 0).put(data);
            TunDevice tun = TunDevice.await(5000);
            tun.send(packet.array());
            byte[] reply = tun.receive(5000);
            System.out.println("UDP echo through the tun: " + (reply == null ? "none"
                    : new String(reply, 28, reply.length - 28)));
            echoer.join(1000);
        }
    }

    /** A page from a web server on this machine, through the phone's proxy port. */
    private void webPage(AppRun run) throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            byte[] body = "hello over the proxy".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        try {
            URL url = new URL("http://127.0.0.1:" + web.getAddress().getPort() + "/");
            HttpURLConnection c = (HttpURLConnection) url.openConnection(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 59753)));
            try (InputStream in = c.getInputStream()) {
                System.out.println("Web page through the proxy: " + new String(in.readAllBytes()));
            }
        } finally {
            web.stop(0);
        }
    }

    /** Prints the status page when what it shows has changed. */
    private boolean print(AppRun run) {
        String now = run.status() + " | " + run.text(R.id.description)
                + " | received " + run.text(R.id.received) + ", sent " + run.text(R.id.sent)
                + ", connections " + run.text(R.id.connections) + ", time " + run.text(R.id.time)
                + " | [" + run.button() + "]";
        if (!now.equals(shown)) {
            shown = now;
            System.out.println(now);
        }
        return true;
    }
}
