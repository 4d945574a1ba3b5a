/*
 * A minimal loopback listener used as a trigger. start() spawns a thread that binds the port and
 * calls the listener once for each accepted client, closing the client at once without reading
 * from it. stop() closes the server socket from any thread, which makes accept() throw and ends
 * the loop. The stopped flag and serverSocket are shared between the two under the object's lock.
 */
package com.obvivik.reversetethering.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on a loopback port in its own thread and reports every connection, closing it at once.
 */
public class SocketServer {

    public interface ConnectionListener {
        void onConnection();
    }

    private final int port;
    private final ConnectionListener listener;
    private ServerSocket serverSocket;
    private boolean stopped;

    public SocketServer(int port, ConnectionListener listener) {
        this.port = port;
        this.listener = listener;
    }

    /**
     * Starts listening. A bind failure is logged and ignored.
     */
    public void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ServerSocket socket;
                try {
                    // Backlog 50. getByName(null) gives the loopback address, so only this device
                    // can connect.
                    socket = new ServerSocket(port, 50, InetAddress.getByName(null));
                } catch (IOException e) {
                    AppLogger.log(SocketServer.this, "Cannot listen on " + port + ": " + e);
                    return;
                }
                // The check and the assignment share the lock with stop(), so a stop that races
                // the bind either sees the socket or leaves stopped set for this block to act on.
                synchronized (SocketServer.this) {
                    // stop() may have run before the socket existed.
                    if (stopped) {
                        closeQuietly(socket);
                        return;
                    }
                    serverSocket = socket;
                }

                try {
                    while (true) {
                        Socket client = socket.accept();
                        // The listener runs on the accept thread, and the client is closed only
                        // after it returns. An unchecked exception from the listener leaves the
                        // loop, and finally then closes the server socket.
                        listener.onConnection();
                        client.close();
                    }
                } catch (IOException e) {
                    // Closed by stop()
                } finally {
                    closeQuietly(socket);
                }
            }
        });
        thread.start();
    }

    /**
     * Closes the server socket, which ends the listening thread.
     */
    public synchronized void stop() {
        stopped = true;
        if (serverSocket != null) {
            closeQuietly(serverSocket);
            serverSocket = null;
        }
    }

    private static void closeQuietly(ServerSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
