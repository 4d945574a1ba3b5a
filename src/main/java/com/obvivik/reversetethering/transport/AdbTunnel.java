/*
 * Serves one local-socket connection and exchanges length-prefixed messages over it. open listens
 * on the local socket name "revtet", blocks in accept until a client connects, then sends "123" as
 * a first message. sendBytes and receive do nothing until open has set the socket. Each message is
 * a 4-byte big-endian length followed by that many bytes, written by sendBytes and read back by
 * receive. close shuts the connection and the listening socket, and isConnected then reports false
 * because the socket field is cleared.
 */
package com.obvivik.reversetethering.transport;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import com.obvivik.reversetethering.util.AppLogger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

public class AdbTunnel {

    private OutputStream output;
    private InputStream input;
    private LocalSocket socket;
    private LocalServerSocket serverSocket;

    public LocalSocket getSocket() {
        // Each call runs open, so it blocks until a new client connects and returns null if the
        // handshake fails.
        return open();
    }

    public void setTimeout(int timeout) throws IOException {
        if(isConnected()) {
            socket.setSoTimeout(timeout);
        }
    }

    public boolean sendString(String s ) {
        // getBytes uses the platform default charset.
        return sendBytes(s.getBytes());
    }

    /**
     * Writes the 4-byte big-endian length, then the bytes, then flushes. Returns false when no
     * connection is held or the write fails.
     */
    public boolean sendBytes(byte[] bytes) {
        if(isConnected() && output != null) {
            try {
                DataOutputStream dos = new DataOutputStream(output);
                dos.writeInt(bytes.length);
                dos.write(bytes);
                flush();
                return true;
            } catch (IOException e) {
               e.printStackTrace();
            }
        }
        return false;
    }

    public void close() {

        if(isConnected()) {

            try {
                output.flush();
                output.close();
                output = null;
                // The shutdowns are skipped when the socket has no file descriptor.
                if(socket.getFileDescriptor() != null) {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                }
                socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(serverSocket != null) {
            try {
                serverSocket.close();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void flush() {
        if(isConnected()) {
            try {
                output.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public byte[] receive() throws SocketTimeoutException {
        byte[] bytes = null;
        if(isConnected() && input != null) {

            // Thread.interrupted clears the interrupt flag. An interrupt ends the loop, and the
            // method returns null.
            while(!Thread.interrupted()) {
                try {

                    // read 4 bytes
                    DataInputStream dis = new DataInputStream(input);
                    int msgLength = dis.readInt();

                    // 5242880 is 5 * 1024 * 1024. A negative or larger length ends reading, and
                    // the method returns null.
                    if(msgLength > 5242880 || msgLength < 0) { // max. 5MB
                        AppLogger.log(this, "Packet has invalid size");
                        break;
                    }

                    bytes = new byte[msgLength];
                    // readFully blocks until all msgLength bytes arrive. If the stream ends first
                    // it throws EOFException, which lands in the IOException branch below.
                    dis.readFully(bytes); // blocking read
                    break;

                }
                catch(SocketTimeoutException tex) {
                    // passed on to the caller
                    throw tex;
                }
                catch(IOException ex) {
                    // An IOException whose message starts with "Try again" retries the read from
                    // the length prefix. Any other error is logged and gives null.
                    if (ex.getMessage() != null && ex.getMessage().startsWith("Try again")) {
                        continue; // nonblocking read
                    }
                    AppLogger.log(this, "Error while receiving from ADB: " + ex);
                    ex.printStackTrace();
                    return null;
                }
            }
        }

        return bytes;
    }

    public boolean isConnected() {
        return socket != null;
    }

    public LocalSocket open() {
        try {
            serverSocket = new LocalServerSocket("revtet");
            socket = serverSocket.accept();
            // Reads go through a 256 KiB buffer.
            input = new BufferedInputStream(socket.getInputStream(), 256 * 1024);
            output = socket.getOutputStream();

            // The handshake is itself a framed message: length 3, then the bytes of "123".
            if (sendString("123")) {
                flush();
                return socket;
            }
        }
        catch(IOException ex) {

        }

        // A failed bind, accept or handshake all end here with null, and the IOException is not
        // reported.
        return null;
    }
}
