/*
 * Tests AdbTunnel's framing over the local socket "revtet": every message in either direction is a
 * 4-byte big-endian length followed by that many bytes. getSocket runs on its own thread because
 * it returns only once the test's peer has connected, and connectPeer retries until it can. After
 * that the test reads the greeting, sends and receives one message each way, and checks that an
 * oversized length is refused.
 */
package com.obvivik.reversetethering.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import host.ShadowLocalSocketImpl;

@RunWith(RobolectricTestRunner.class)
public class AdbTunnelTest {

    @After
    public void tearDown() {
        ShadowLocalSocketImpl.reset();
    }

    private static LocalSocket connectPeer() throws Exception {
        // Up to 200 tries, 10 ms apart; a refused connect means the tunnel is not listening yet.
        for (int i = 0; i < 200; i++) {
            LocalSocket peer = new LocalSocket();
            try {
                peer.connect(new LocalSocketAddress("revtet"));
                return peer;
            } catch (IOException notYet) {
                Thread.sleep(10);
            }
        }
        throw new AssertionError("the tunnel never listened");
    }

    @Test
    public void framesEachMessageWithItsLengthAndRejectsOversizedOnes() throws Exception {
        AdbTunnel tunnel = new AdbTunnel();
        Thread opener = new Thread(tunnel::getSocket);
        opener.start();
        LocalSocket peer = connectPeer();
        // The socket is in place once the opener returns; the join waits at most 5 s.
        opener.join(5000);
        DataInputStream in = new DataInputStream(peer.getInputStream());
        DataOutputStream out = new DataOutputStream(peer.getOutputStream());

        // The greeting goes out as 00 00 00 03 "123".
        assertEquals(3, in.readInt());
        byte[] greeting = new byte[3];
        in.readFully(greeting);
        assertEquals("123", new String(greeting));

        out.writeInt(5);
        out.write("hello".getBytes());
        out.flush();
        assertArrayEquals("hello".getBytes(), tunnel.receive());

        tunnel.sendString("ok");
        // Only the length is read: 2 for "ok".
        assertEquals(2, in.readInt());

        // Over 5 MB is refused.
        out.writeInt(5 * 1024 * 1024 + 1);
        out.flush();
        assertNull(tunnel.receive());
        tunnel.close();
        peer.close();
    }
}
