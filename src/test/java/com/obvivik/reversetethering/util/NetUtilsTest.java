/*
 * Checks NetUtils.computeChecksum against an eight-byte example and against two edge cases.
 */
package com.obvivik.reversetethering.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NetUtilsTest {
    @Test
    public void checksumIsTheComplementedOnesComplementSumAcrossSlices() {
        byte[] b = {0, 1, (byte) 0xF2, 3, (byte) 0xF4, (byte) 0xF5, (byte) 0xF6, (byte) 0xF7}; // RFC 1071's example
        assertEquals(0x220D, NetUtils.computeChecksum(new ByteSlice(b)));
        // 0x0001+0xF203+0xF4F5+0xF6F7 is 0x2DDF0, which folds to 0xDDF2 and complements to 0x220D;
        // split slices, including empty ones and a split in mid-word, give the same sum.
        assertEquals(0x220D, NetUtils.computeChecksum(new ByteSlice(b, 0, 3), ByteSlice.EMPTY,
                new ByteSlice(b, 3, 1), new ByteSlice(b, 4)));
        assertEquals(0xFEFF, NetUtils.computeChecksum(new ByteSlice(new byte[]{1}))); // odd end: high byte
        // 0xFFFF+0x0002 is 0x10001, which folds to 0x0002, so the complement is 0xFFFD.
        assertEquals(0xFFFD, NetUtils.computeChecksum(new ByteSlice(new byte[]{-1, -1, 0, 2}))); // end-around carry
    }
}
