/*
 * Checks that TcpPacket.parse reads a 35-byte segment's header fields, its options in order and
 * its payload slice. It also checks that parse throws IllegalArgumentException for three malformed
 * headers made from the same bytes.
 */
package com.obvivik.reversetethering.tcp;

import static org.junit.Assert.*;

import com.obvivik.reversetethering.util.ByteSlice;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.List;

public class TcpPacketTest {
    @Test
    public void parseReadsFieldsOptionsAndPayloadAndRejectsBadLengths() {
        // Data offset 8, PSH|ACK; options NOP, MSS 1460, window scale 7, SACK permitted, EOL, EOL.
        byte[] s = ByteBuffer.allocate(35).putInt(50000 << 16 | 80).putInt(-2).putInt(7).putInt(0x8018FFFF).putInt(0)
                .put(new byte[]{1, 2, 4, 5, (byte) 0xB4, 3, 3, 7, 4, 2, 0, 0}).put("abc".getBytes()).array();
        // parse gets no IP header here; the segment alone is enough.
        TcpPacket t = new TcpPacket().parse(null, new ByteSlice(s));
        // 0x8018FFFF is data offset 8 (32 bytes), flags 0x18 and window 65535. So the payload
        // starts at 32 and holds 35 - 32 = 3 bytes. The source port is masked because 50000 does
        // not fit a signed short.
        assertEquals(List.of(50000, 80, -2, 7, 0x18, 65535, 32, 3), List.of(t.getSrcPort() & 0xFFFF, (int) t.getDstPort(),
                t.getSeq(), t.getAck(), (int) t.getFlags(), t.getWindow(), t.getPayload().getOffset(), t.getPayload().getLength()));
        // Both trailing EOL bytes come back as options of kind 0.
        assertEquals(List.of(1, 2, 3, 4, 0, 0), t.getOptions().stream().map(o -> o.kind).toList());
        assertArrayEquals(new byte[]{5, (byte) 0xB4}, t.getOptions().get(1).data);
        assertArrayEquals(new byte[]{7}, t.getOptions().get(2).data);

        // A data offset under 5 or past the end, or an option length under 2, is refused.
        for (int[] bad : new int[][]{{12, 0x40}, {12, 0x90}, {22, 1}}) {
            byte[] b = s.clone();
            // Byte 12 = 0x40 gives a data offset of 4. 0x90 gives 9 words, which is 36 bytes and
            // past the 35 available. Byte 22 is the MSS option's length, set to 1.
            b[bad[0]] = (byte) bad[1];
            assertThrows(IllegalArgumentException.class, () -> new TcpPacket().parse(null, new ByteSlice(b)));
        }
    }
}
