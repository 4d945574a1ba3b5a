/*
 * Stand-in for the phone's local sockets and adb forward. Robolectric has no shadow for
 * android.net.LocalServerSocket / LocalSocket, whose native calls do nothing there ("socket not
 * created"). This shadows their package-private implementation, android.net.LocalSocketImpl,
 * with loopback TCP sockets: binding a name opens a server socket on 127.0.0.1 and records it in
 * a name table; connecting to a name (what adb forward does for the desktop server) connects to
 * that port. Both LocalServerSocket and LocalSocket then work through their real code, timeouts
 * included.
 */
package host;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketOptions;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    /** Bound names and the loopback server socket behind each. */
    private static final Map<String, ServerSocket> names = new ConcurrentHashMap<>();

    private volatile FileDescriptor fd;
    private volatile Socket socket;
    private ServerSocket server;
    private String name;
    private int timeout;

    /** Closes every bound name's server socket and empties the name table; call between tests. */
    public static void reset() {
        for (ServerSocket s : names.values()) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        names.clear();
    }

    /**
     * sockType is ignored here, and every impl becomes a loopback TCP stream, whereas Android's
     * LocalSocketImpl creates a Unix-domain socket of that type; the descriptor is only a
     * placeholder with no open file behind it.
     */
    @Implementation
    protected void create(int sockType) {
        fd = new FileDescriptor();
    }

    /** Opens a loopback server socket on an ephemeral port and records it under the name. */
    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Names are keyed without their namespace, so one name bound in two namespaces collides
        // here, unlike Android, which keeps each namespace apart; the backlog is fixed at 50, and
        // listen ignores its argument.
        if (names.putIfAbsent(address.getName(), s) != null) {
            s.close();
            throw new IOException("Address already in use");
        }
        server = s;
        name = address.getName();
    }

    @Implementation
    protected void listen(int backlog) throws IOException {
        if (server == null) throw new IOException("socket not bound");
    }

    /** Waits for a TCP connection and hands it to the other impl, as the accepted socket. */
    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object s) throws IOException {
        if (server == null) throw new IOException("socket not bound");
        Socket c = server.accept();
        c.setTcpNoDelay(true);
        ShadowLocalSocketImpl other = Shadow.extract(s);
        other.socket = c;
        other.fd = new FileDescriptor();
    }

    /** Connects to the loopback port bound under the address's name. */
    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        ServerSocket s = names.get(address.getName());
        if (s == null) throw new IOException("Connection refused");
        Socket c = new Socket(InetAddress.getLoopbackAddress(), s.getLocalPort());
        c.setTcpNoDelay(true);
        c.setSoTimeout(this.timeout);
        socket = c;
    }

    /** The socket's input; closing it closes this impl, as on Android. */
    @Implementation
    protected InputStream getInputStream() throws IOException {
        return new FilterInputStream(connected().getInputStream()) {
            @Override
            public void close() throws IOException {
                ShadowLocalSocketImpl.this.close();
            }
        };
    }

    /** The socket's output; closing it closes this impl, as on Android. */
    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return new FilterOutputStream(connected().getOutputStream()) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                ShadowLocalSocketImpl.this.close();
            }
        };
    }

    @Implementation
    protected int available() throws IOException {
        return connected().getInputStream().available();
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        connected().shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        connected().shutdownOutput();
    }

    /** A placeholder descriptor while open, null once closed (callers test it before shutdown). */
    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    /** Only SO_TIMEOUT (milliseconds, 0 = none), mapped onto the TCP socket's read timeout. */
    @Implementation
    protected void setOption(int optID, Object value) throws IOException {
        // Any option other than SO_TIMEOUT throws here, whereas Android's LocalSocketImpl also
        // accepts options such as buffer sizes and linger.
        if (optID != SocketOptions.SO_TIMEOUT) throw new IOException("Unsupported option " + optID);
        timeout = (Integer) value;
        if (socket != null) socket.setSoTimeout(timeout);
    }

    @Implementation
    protected Object getOption(int optID) throws IOException {
        if (optID != SocketOptions.SO_TIMEOUT) throw new IOException("Unsupported option " + optID);
        return timeout;
    }

    /** Closes the connection and, for a bound impl, its server socket and name. */
    @Implementation
    protected void close() throws IOException {
        fd = null;
        if (socket != null) socket.close();
        if (server != null) {
            names.remove(name, server);
            server.close();
        }
    }

    private Socket connected() throws IOException {
        if (socket == null) throw new IOException("socket not created");
        return socket;
    }
}
