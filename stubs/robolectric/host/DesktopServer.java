/*
 * Stand-in for the desktop server, the program on the computer that reaches the phone through
 * "adb forward" to the phone's local socket "revtet" and gives the phone the computer's internet.
 * This one connects to "revtet" with android.net.LocalSocket (host.ShadowLocalSocketImpl makes that
 * a loopback connection), answers the app's handshake and relays for real, as the app's code
 * defines the protocol: vpn mode opens the TCP and UDP streams the phone's apps ask for, proxy
 * mode is an HTTP proxy (CONNECT and absolute-URI requests), hybrid mode is both. Frames are a
 * 4-byte big-endian length and a body; after the handshake every body is a TunnelPacket.
 */
package host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.obvivik.reversetethering.transport.TunnelPacket;
import com.obvivik.reversetethering.util.ByteSlice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connects (and reconnects after a lost link) until stop(); each connection does the handshake,
 * then relays until the link ends.
 */
public class DesktopServer {
    private final String greeting;
    private final CountDownLatch handshake = new CountDownLatch(1);
    private volatile boolean stopped;
    private volatile LocalSocket link;
    private DataOutputStream out;
    private Thread thread;
    private volatile String mode;
    private volatile int appVersionCode = -1;

    /** TCP streams by "device address:port>remote address:port" as the frames give them. */
    private final Map<String, TcpStream> tcp = new ConcurrentHashMap<>();
    /** One UDP socket per "device address:port". */
    private final Map<String, DatagramSocket> udp = new ConcurrentHashMap<>();
    /** Proxy clients by their port on the phone. */
    private final Map<Integer, ProxyClient> clients = new ConcurrentHashMap<>();

    /** A server that greets with "ReverseTetheringServer <version>". */
    public DesktopServer(int version) {
        this("ReverseTetheringServer " + version);
    }

    /** A server that greets with the given string (tests use it for a wrong greeting). */
    public DesktopServer(String greeting) {
        this.greeting = greeting;
    }

    /** Starts the background thread: connect, handshake, relay. */
    public void start() {
        thread = new Thread(this::run, "DesktopServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Waits up to ms for the first completed handshake; says whether one completed. */
    public boolean awaitHandshake(long ms) throws InterruptedException {
        return handshake.await(ms, TimeUnit.MILLISECONDS);
    }

    /** The mode the app asked for in the last handshake ("vpn", "proxy", "hybrid"), or null. */
    public String getMode() {
        return mode;
    }

    /** The version code the app sent in the last handshake, or -1. */
    public int getAppVersionCode() {
        return appVersionCode;
    }

    /** Closes the link (the app sees the ADB connection lost) and every relayed stream. */
    public void stop() throws InterruptedException {
        stopped = true;
        closeQuietly(link);
        if (thread != null) {
            thread.interrupt();
            thread.join(2000);
        }
    }

    private void run() {
        while (!stopped) {
            LocalSocket socket = new LocalSocket();
            try {
                socket.connect(new LocalSocketAddress("revtet"));
            } catch (IOException e) {
                closeQuietly(socket);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    return;
                }
                continue;
            }
            link = socket;
            try {
                if (stopped) {
                    break;
                }
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                synchronized (this) {
                    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                }
                readFrame(in); // the app's "123"
                sendFrame(greeting.getBytes(StandardCharsets.UTF_8));
                appVersionCode = Integer.parseInt(new String(readFrame(in), StandardCharsets.UTF_8).trim());
                mode = new String(readFrame(in), StandardCharsets.UTF_8);
                handshake.countDown();
                while (true) {
                    dispatch(readFrame(in));
                }
            } catch (IOException | RuntimeException e) {
                // The link ended: the app closed it, a handshake step failed, or stop() closed it.
            } finally {
                closeQuietly(socket);
                closeVpn();
                closeProxy();
            }
        }
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > 5 * 1024 * 1024) {
            throw new IOException("Bad frame length " + length);
        }
        byte[] body = new byte[length];
        in.readFully(body);
        return body;
    }

    /** Writes one frame; frames never interleave. */
    private synchronized void sendFrame(byte[] body) throws IOException {
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    /** Sends one TunnelPacket with the given fields and payload. */
    private void sendPacket(int stream, int seq, int ack, int window, int timestamp, int flags,
                            byte[] data, int length) throws IOException {
        TunnelPacket packet = new TunnelPacket();
        packet.setStreamId(stream);
        packet.setSeqNumber(seq);
        packet.setAckNumber(ack);
        packet.setWindow(window);
        packet.setTimestamp(timestamp);
        packet.setFlags(flags);
        packet.setPayload(new ByteSlice(data, 0, length));
        sendFrame(packet.toBytes());
    }

    /** Routes an app frame by stream id: 1, 6, 17 are the VPN's, 2 and 5 the proxy's. */
    private void dispatch(byte[] body) throws IOException {
        TunnelPacket packet = new TunnelPacket().parse(new ByteSlice(body));
        int stream = packet.getStreamId();
        if (stream == 1 && packet.getFlags() == 10) {
            closeVpn();
        } else if (stream == 6) {
            // TunnelPacket has no getter for the checksum field, which carries the send credit.
            onTcp(packet, ByteBuffer.wrap(body, 20, 4).getInt());
        } else if (stream == 17) {
            onUdp(packet);
        } else if (stream == 2 && packet.getFlags() == 10) {
            closeProxy();
        } else if (stream == 5) {
            onProxy(packet);
        }
    }

    private void onTcp(TunnelPacket packet, int credit) throws IOException {
        String key = packet.getSeqNumber() + ":" + packet.getAckNumber() + ">"
                + packet.getWindow() + ":" + packet.getTimestamp();
        TcpStream stream = tcp.get(key);
        if (packet.getFlags() == 10 || packet.getFlags() == 11) {
            if (stream != null) {
                tcp.remove(key);
                stream.close();
            }
            return;
        }
        if (stream == null) {
            stream = new TcpStream(packet.getSeqNumber(), packet.getAckNumber(),
                    packet.getWindow(), packet.getTimestamp());
            tcp.put(key, stream);
            stream.open();
        }
        if (packet.getPayload().getLength() > 0) {
            stream.write(packet.getPayload());
        }
        if (credit > 0) {
            stream.addCredit(credit);
        }
    }

    private void onUdp(TunnelPacket packet) {
        int deviceAddress = packet.getSeqNumber();
        int devicePort = packet.getAckNumber();
        ByteSlice data = packet.getPayload();
        try {
            DatagramSocket socket = udp.get(deviceAddress + ":" + devicePort);
            if (socket == null) {
                DatagramSocket created = new DatagramSocket();
                socket = created;
                udp.put(deviceAddress + ":" + devicePort, created);
                startThread(() -> relayReplies(created, deviceAddress, devicePort));
            }
            socket.send(new DatagramPacket(data.getData(), data.getOffset(), data.getLength(),
                    toAddress(packet.getWindow()), packet.getTimestamp() & 0xFFFF));
        } catch (IOException e) {
            // dropped, as UDP may be
        }
    }

    /** Sends each reply that reaches the socket back as a stream 17 frame, until it is closed. */
    private void relayReplies(DatagramSocket socket, int deviceAddress, int devicePort) {
        byte[] buffer = new byte[65536];
        try {
            while (true) {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                byte[] from = reply.getAddress().getAddress();
                sendPacket(17, ByteBuffer.wrap(from, from.length - 4, 4).getInt(), reply.getPort(),
                        deviceAddress, devicePort, 0, buffer, reply.getLength());
            }
        } catch (IOException e) {
            socket.close();
        }
    }

    /** Closes every VPN stream: the VPN is shutting down or the link ended. */
    private void closeVpn() {
        for (TcpStream stream : tcp.values()) {
            stream.close();
        }
        tcp.clear();
        for (DatagramSocket socket : udp.values()) {
            socket.close();
        }
        udp.clear();
    }

    private void onProxy(TunnelPacket packet) {
        int port = packet.getAckNumber();
        ProxyClient client = clients.get(port);
        if (packet.getFlags() == 10) {
            if (client != null) {
                clients.remove(port);
                client.close();
            }
            return;
        }
        if (client == null) {
            client = new ProxyClient(port);
            clients.put(port, client);
        }
        ByteSlice data = packet.getPayload();
        client.onData(data.getData(), data.getOffset(), data.getLength());
    }

    /** Closes every proxy client: the proxy is shutting down or the link ended. */
    private void closeProxy() {
        for (ProxyClient client : clients.values()) {
            client.close();
        }
        clients.clear();
    }

    /**
     * One TCP connection of the phone's, relayed to its destination. Bytes go back to the app only
     * as far as the send credit the app offered.
     */
    private class TcpStream {
        private final int deviceAddress, devicePort, remoteAddress, remotePort;
        private final Socket socket = new Socket();
        private int credit;
        private boolean closed;

        TcpStream(int deviceAddress, int devicePort, int remoteAddress, int remotePort) {
            this.deviceAddress = deviceAddress;
            this.devicePort = devicePort;
            this.remoteAddress = remoteAddress;
            this.remotePort = remotePort;
        }

        /** Connects to the destination and starts reading from it; resets the stream on failure. */
        void open() {
            try {
                socket.connect(new InetSocketAddress(toAddress(remoteAddress), remotePort & 0xFFFF), 5000);
                startThread(this::relay);
            } catch (IOException e) {
                finish(11);
            }
        }

        void write(ByteSlice data) {
            try {
                socket.getOutputStream().write(data.getData(), data.getOffset(), data.getLength());
            } catch (IOException e) {
                finish(11);
            }
        }

        synchronized void addCredit(int bytes) {
            credit += bytes;
            notifyAll();
        }

        /** Reads from the destination within the credit; its end closes (10) or resets (11). */
        private void relay() {
            byte[] buffer = new byte[16384];
            try {
                InputStream in = socket.getInputStream();
                while (true) {
                    int room;
                    synchronized (this) {
                        while (credit <= 0 && !closed) {
                            wait();
                        }
                        if (closed) {
                            return;
                        }
                        room = Math.min(credit, buffer.length);
                    }
                    int n = in.read(buffer, 0, room);
                    if (n < 0) {
                        finish(10);
                        return;
                    }
                    synchronized (this) {
                        credit -= n;
                    }
                    sendPacket(6, remoteAddress, remotePort, deviceAddress, devicePort, 0, buffer, n);
                }
            } catch (IOException | InterruptedException e) {
                finish(11);
            }
        }

        /** Tells the app the destination's end (flags 10 close, 11 reset) unless already closed. */
        private void finish(int flags) {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
                notifyAll();
            }
            closeQuietly(socket);
            try {
                sendPacket(6, remoteAddress, remotePort, deviceAddress, devicePort, flags, new byte[0], 0);
            } catch (IOException ignored) {
            }
        }

        /** Closes the destination socket without telling the app (its side closed). */
        void close() {
            synchronized (this) {
                closed = true;
                notifyAll();
            }
            closeQuietly(socket);
        }
    }

    /**
     * One client of the phone's proxy port: reads its request head, connects where it names, then
     * relays both ways.
     */
    private class ProxyClient {
        private final int port;
        private final ByteArrayOutputStream head = new ByteArrayOutputStream();
        private Socket remote;
        private boolean closed;

        ProxyClient(int port) {
            this.port = port;
        }

        void onData(byte[] data, int offset, int length) {
            try {
                // Once the first request head has been handled, all later bytes go unparsed to the
                // first destination, so a kept-alive client's next request, even one naming
                // another host, reaches that same host; a standard HTTP proxy reads each request.
                if (remote != null) {
                    remote.getOutputStream().write(data, offset, length);
                    return;
                }
                head.write(data, offset, length);
                String text = new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
                if (!text.contains("\r\n\r\n")) {
                    return;
                }
                int lineEnd = text.indexOf("\r\n");
                String[] request = text.substring(0, lineEnd).split(" ");
                if (request[0].equals("CONNECT")) {
                    int colon = request[1].lastIndexOf(':');
                    connect(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1)));
                    sendToClient("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    int bodyStart = text.indexOf("\r\n\r\n") + 4;
                    remote.getOutputStream().write(head.toByteArray(), bodyStart, head.size() - bodyStart);
                } else {
                    URI uri = URI.create(request[1]);
                    // A missing port means 80 whatever the scheme, so an https absolute URI
                    // without a port goes to port 80, not the standard 443; an origin-form target
                    // such as /path has no host, so the InetSocketAddress constructor throws and
                    // the client gets the 502 below.
                    connect(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort());
                    String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                    if (uri.getRawQuery() != null) {
                        path += "?" + uri.getRawQuery();
                    }
                    // Header lines after the request line go on unchanged, Proxy-Connection and
                    // the other hop-by-hop headers included, which a proxy following the HTTP
                    // standard drops.
                    String forwarded = request[0] + " " + path + " " + request[2] + text.substring(lineEnd);
                    remote.getOutputStream().write(forwarded.getBytes(StandardCharsets.ISO_8859_1));
                }
                startThread(this::relay);
            } catch (IOException | RuntimeException e) {
                if (remote == null) {
                    try {
                        sendToClient("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                                .getBytes(StandardCharsets.ISO_8859_1));
                    } catch (IOException ignored) {
                    }
                }
                finish();
            }
        }

        private void connect(String host, int port) throws IOException {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 5000);
            remote = socket;
        }

        private void sendToClient(byte[] data) throws IOException {
            sendPacket(5, 0, 0, 0, port, 0, data, data.length);
        }

        /** Sends what the destination answers to the client until either side ends. */
        private void relay() {
            byte[] buffer = new byte[16384];
            try {
                InputStream in = remote.getInputStream();
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    sendPacket(5, 0, 0, 0, port, 0, buffer, n);
                }
            } catch (IOException ignored) {
            }
            finish();
        }

        /** Closes the client on the phone (flags 10) unless it is already closed. */
        private void finish() {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
            }
            clients.remove(port, this);
            closeQuietly(remote);
            try {
                sendPacket(5, 0, 0, 0, port, 10, new byte[0], 0);
            } catch (IOException ignored) {
            }
        }

        /** Closes the destination without telling the app (the client closed). */
        void close() {
            synchronized (this) {
                closed = true;
            }
            closeQuietly(remote);
        }
    }

    private static InetAddress toAddress(int address) throws IOException {
        return InetAddress.getByAddress(new byte[]{(byte) (address >>> 24), (byte) (address >>> 16),
                (byte) (address >>> 8), (byte) address});
    }

    private static void startThread(Runnable task) {
        Thread thread = new Thread(task, "DesktopServer relay");
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
