/*
 * Checks TunnelPacket's 28-byte header of seven big-endian ints before the payload. The packet is
 * parsed from a slice that starts 2 bytes into its array, so parse must honour the offset.
 */
package com.obvivik.reversetethering.transport;

import static org.junit.Assert.*;

import com.obvivik.reversetethering.util.ByteSlice;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.*;

public class TunnelPacketTest {
    @Test
    public void headerIsSevenBigEndianWordsBeforeThePayload() {
        byte[] frame = ByteBuffer.allocate(32).putShort((short) 0).putInt(6).putInt(0x0A000002).putInt(40000)
                .putInt(0x7F000001).putInt(80).putInt(-1).putInt(10).put("hi".getBytes()).array();
        TunnelPacket t = new TunnelPacket().parse(new ByteSlice(frame, 2));
        // The order read is stream, seq, ack, window, timestamp, flags. The sixth word, -1, has no
        // getter checked here, and the payload offset stays relative to frame.
        assertEquals(List.of(6, 0x0A000002, 40000, 0x7F000001, 80, 10), List.of(t.getStreamId(),
                t.getSeqNumber(), t.getAckNumber(), t.getWindow(), t.getTimestamp(), t.getFlags()));
        assertEquals("hi", new String(frame, t.getPayload().getOffset(), t.getPayload().getLength()));
        // toBytes must reproduce the 30 bytes that were parsed, header and payload.
        assertArrayEquals(Arrays.copyOfRange(frame, 2, 32), t.toBytes());
        // 27 bytes is one short of the header.
        assertThrows(IllegalArgumentException.class, () -> t.parse(new ByteSlice(frame, 2, 27)));
    }
}
