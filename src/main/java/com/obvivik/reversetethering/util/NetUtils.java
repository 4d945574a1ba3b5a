/*
 * Helpers for packet-level byte work: big-endian conversion between ints and byte arrays, a 16-bit
 * ones'-complement checksum over several byte slices treated as one continuous buffer, dotted IPv4
 * text from a long, a binary string view, and an emulator check based on the build product name.
 */
package com.obvivik.reversetethering.util;

import android.os.Build;

/**
 * Protocol specific helper methods.
 */
public class NetUtils {

    /**
     * Combines bytes big-endian into an int: the last byte is the low byte, the two before it fill
     * bits 8 to 23, and b[0] fills the top byte only when there are four or more bytes. For
     * example, {0x01, 0x02} gives 258. An empty array throws ArrayIndexOutOfBoundsException.
     */
    public static int bytesToInt(byte[] b) {

        return (b.length > 3 ? (b[0] & 0xFF) << 24 : 0) |
                (b.length > 2 ? (b[b.length - 3] & 0xFF) << 16 : 0) |
                (b.length > 1 ? (b[b.length - 2] & 0xFF) << 8 : 0) |
                (b[b.length - 1] & 0xFF);
    }

    /**
     * Sums 16-bit big-endian words across all slices in order. A slice with an odd length lends
     * its last byte to the first byte of the next slice, so word pairs can cross slice boundaries.
     */
    public static long computeChecksum(ByteSlice... slices) {
        long sum = 0;
        byte trailingByte = 0;
        boolean hasTrailingByte = false;

        for (int b = 0; b < slices.length; b++) {

            ByteSlice slice = slices[b];

            byte[] source = slice.getData();
            int readable = slice.getLength();
            int index = slice.getOffset();

            // Stops once fewer than two bytes are left, unless a carried byte is waiting and one
            // byte is enough to complete the word.
            while (readable > 1 || hasTrailingByte && readable > 0) {

                long twoBytes;

                if (!hasTrailingByte) {
                    twoBytes = (source[index] << 8 & 0xFF00) | (source[index + 1] & 0xFF);
                    index = index + 2;
                    readable = readable - 2;
                } else {
                    twoBytes = (trailingByte << 8 & 0xFF00) | (source[index] & 0xFF);
                    index++;
                    readable--;
                    hasTrailingByte = false;
                }

                sum += twoBytes;

                // Folds the carry back in. Each word is at most 0xFFFF, so one fold is enough:
                // 0xFFFF + 0x0002 = 0x10001 becomes 0x0001 + 1 = 0x0002.
                if ((sum & 0xFFFFFFFFFFFF0000L) > 0) {
                    sum = sum & 0xFFFF;
                    sum += 1;
                }
            }

            // Keeps an odd leftover byte for the next slice instead of dropping it.
            if (readable > 0) {
                trailingByte = source[index];
                hasTrailingByte = true;
            }
        }

        // A byte still unpaired after the last slice counts as a high byte with a zero low byte.
        if (hasTrailingByte) {
            sum += (trailingByte << 8 & 0xFF00);

            if ((sum & 0xFFFFFFFFFFFF0000L) > 0) {
                sum = (sum & 0xFFFF) + 1;
            }
        }

        // Returns the 16-bit complement, so a folded sum of 0x1234 gives 0xEDCB.
        return ~sum & 0xFFFF;
    }

    public static String toIpString(long ip) {
        return String.format("%d.%d.%d.%d", (ip >> 24 & 0xFF), (ip >> 16 & 0xFF), (ip >> 8 & 0xFF), (ip & 0xFF));
    }

    public static boolean isEmulator() {
        return Build.PRODUCT.contains("sdk");
    }

    public static byte[] intToBytes(int i) {

        // Big-endian, the inverse of bytesToInt for four-byte arrays: 258 gives {0, 0, 1, 2}.
        return new byte[]{
                (byte) ((i >> 24) & 0xFF),
                (byte) ((i >> 16) & 0xFF),
                (byte) ((i >> 8) & 0xFF),
                (byte) (i & 0xFF)
        };
    }

    public static String toBinary(int i) {
        // No leading zeros; a negative value prints all 32 bits of its two's-complement form.
        return Integer.toBinaryString(i);
    }
}
