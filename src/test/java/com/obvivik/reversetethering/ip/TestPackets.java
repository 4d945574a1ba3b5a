/*
 * Builds IPv4 test packets as the phone would send them, and reads the fields of packets the app
 * writes back. ip wraps any body in a 20-byte header from PHONE to LOCAL, and tcp builds the
 * segment that goes inside it. split cuts a PacketWriter's output into packets by each one's
 * total-length field and checks every packet's checksums through assertChecksums. flags, seq, ack
 * and data read a TCP packet from split, and all of them assume a 20-byte IP header.
 */
package com.obvivik.reversetethering.ip;

import static org.junit.Assert.assertEquals;

import com.obvivik.reversetethering.util.ByteSlice;
import com.obvivik.reversetethering.util.NetUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.*;

/** The phone's packets built by hand (the app checks no incoming checksum), and checks of the app's. */
public final class TestPackets {
    public static final int PHONE = 0x0A000002, LOCAL = 0x7F000001, FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;

    public static byte[] ip(int protocol, byte[] body) {
        // Version 4 with a 5-word header, then the total length (+ binds tighter than |), zero ID
        // and fragment bits, TTL 64, the protocol and a zero checksum.
        return ByteBuffer.allocate(20 + body.length).putInt(0x45000000 | 20 + body.length).putInt(0)
                .putInt(64 << 24 | protocol << 16).putInt(PHONE).putInt(LOCAL).put(body).array();
    }

    public static byte[] tcp(int srcPort, int dstPort, int seq, int ack, int flags, int mss, int window, byte[] data) {
        int length = mss > 0 ? 24 : 20; // with an MSS option
        // The data offset in words goes into the top four bits with the flags below it: 24 bytes
        // gives 6 << 12, so 0x6000 | flags. The window follows, then a zero checksum and a zero
        // urgent pointer.
        ByteBuffer b = ByteBuffer.allocate(length + data.length).putShort((short) srcPort).putShort((short) dstPort)
                .putInt(seq).putInt(ack).putShort((short) (length / 4 << 12 | flags)).putShort((short) window).putInt(0);
        // Option kind 2, length 4, then the 16-bit MSS.
        return (mss > 0 ? b.putInt(0x02040000 | mss) : b).put(data).array();
    }

    /** The IP header checksum and the ICMP, or TCP/UDP with pseudo-header, checksum. */
    public static void assertChecksums(byte[] p) {
        assertEquals(0, NetUtils.computeChecksum(new ByteSlice(p, 0, 20)));
        // Protocol 1 (ICMP) sums the message alone. TCP and UDP add a 12-byte pseudo-header: both
        // addresses, a zero byte with the protocol, and the segment length.
        ByteSlice pseudo = p[9] == 1 ? ByteSlice.EMPTY : new ByteSlice(ByteBuffer.allocate(12)
                .put(p, 12, 8).putShort(p[9]).putShort((short) (p.length - 20)).array());
        assertEquals(0, NetUtils.computeChecksum(pseudo, new ByteSlice(p, 20)));
    }

    /** The packets a PacketWriter wrote to out since the last call, checksums checked. */
    public static List<byte[]> split(ByteArrayOutputStream out) {
        byte[] all;
        // Holding out's monitor, which its own methods also take, keeps a writer from adding bytes
        // between the copy and the reset, so no bytes are lost.
        synchronized (out) {
            all = out.toByteArray();
            out.reset();
        }
        List<byte[]> packets = new ArrayList<>();
        // Each packet's length is its IP total-length field at bytes 2-3; the loop then steps past
        // the packet just added.
        for (int i = 0; i < all.length; i += packets.get(packets.size() - 1).length) {
            packets.add(Arrays.copyOfRange(all, i, i + ByteBuffer.wrap(all, i + 2, 2).getShort()));
            assertChecksums(packets.get(packets.size() - 1));
        }
        return packets;
    }

    /**
     * Byte 33 is the TCP flags byte (20 + 13); the low six bits run from URG down to FIN.
     */
    public static int flags(byte[] p) { return p[33] & 0x3F; }

    public static int seq(byte[] p) { return ByteBuffer.wrap(p).getInt(24); }

    public static int ack(byte[] p) { return ByteBuffer.wrap(p).getInt(28); }

    public static String data(byte[] p) {
        // The TCP data offset sits in the high nibble of byte 32: 0x50 gives 20 + 5 * 4 = 40.
        int start = 20 + (p[32] >> 4 & 0xF) * 4;
        return new String(p, start, p.length - start);
    }
}
