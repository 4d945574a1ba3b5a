/*
 * Reads raw packets from the VPN interface's file descriptor, choosing a strategy by Android
 * version. create returns SimplePacketReader on Lollipop and later, where
 * VpnReverseTetheringService also builds a blocking interface, so each read waits for a packet.
 * Older versions get BackoffPacketReader, which polls and sleeps between empty reads. prepareVpn
 * is called from stopTunnel after the interface closes; it sends one empty UDP datagram and
 * ignores every failure.
 */
package com.obvivik.reversetethering.vpn;

import android.os.Build;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public abstract class PacketReader {
    /**
     * The descriptor is ignored here; each subclass opens its own FileInputStream on it.
     */
    PacketReader(FileDescriptor fd) {
    }

    public abstract int readPacket(byte[] buffer) throws IOException, InterruptedException;

    public static PacketReader create(FileDescriptor fileDescriptor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return new SimplePacketReader(fileDescriptor);
        return new BackoffPacketReader(fileDescriptor);
    }

    public static void prepareVpn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DatagramSocket s = null;
            try {
                // Send an empty datagram to 128.0.0.1, port 1, unless the settings name another
                // address (runs and tests point it at this machine)
                s = new DatagramSocket();
                InetAddress address = InetAddress.getByName(System.getProperty("reversetethering.wakeup.host", "128.0.0.1"));
                DatagramPacket p = new DatagramPacket(new byte[0], 0, 0, address, Integer.getInteger("reversetethering.wakeup.port", 1));
                s.send(p);
            } catch (Exception e) {
                // Don't care
            } finally {
                if (s != null) {
                    try {
                        s.close();
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
        }
    }

    private static class BackoffPacketReader extends PacketReader {
        private int backoff;
        private FileInputStream input;

        BackoffPacketReader(FileDescriptor fd) {
            super(fd);
            this.input = new FileInputStream(fd);
        }

        @Override
        public int readPacket(byte[] buffer) throws IOException, InterruptedException {
            int n = 0;
            // Loops until read returns non-zero; a negative result (end of stream) sleeps once and
            // is then returned as is.
            while (n == 0) {
                n = input.read(buffer);
                if (n > 0) {
                    backoff = 0;
                } else {
                    // Add a back-off to avoid wasting 100% CPU here
                    if (backoff < 500) {
                        // Starting from 0, the sleeps grow as 1, 3, 6, 10, 16, 25, 39, 60, 91,
                        // 138, 208, 313, 471 and 708 ms, then stay at 500; any packet resets the
                        // sequence.
                        backoff = (int) ((backoff + 1) * 1.5f);
                    } else {
                        backoff = 500;
                    }
                    Thread.sleep(backoff);
                }
            }
            return n;
        }
    }

    private static class SimplePacketReader extends PacketReader {
        private FileInputStream input;

        SimplePacketReader(FileDescriptor fd) {
            super(fd);
            this.input = new FileInputStream(fd);
        }

        @Override
        public int readPacket(byte[] buffer) throws IOException {
            return input.read(buffer);
        }
    }
}
