/*
 * Describes a window into a byte array by offset and length without copying. from and first create
 * new windows on the same array, while advance moves this one in place. No bounds are checked, so
 * callers must keep offset and length inside the array.
 */
package com.obvivik.reversetethering.util;

/**
 * A view of part of a byte array. The bytes are shared, not copied.
 */
public class ByteSlice {

    /**
     * A slice of no bytes.
     */
    public static final ByteSlice EMPTY = new ByteSlice(new byte[0]);

    private final byte[] data;
    private int offset;
    private int length;

    /**
     * The whole array.
     */
    public ByteSlice(byte[] data) {
        this(data, 0, data.length);
    }

    /**
     * From offset to the end of the array.
     */
    public ByteSlice(byte[] data, int offset) {
        // With a 10-byte array and offset 4, this covers bytes 4 to 9, which is length 6.
        this(data, offset, data.length - offset);
    }

    public ByteSlice(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    /**
     * A new slice from n bytes into this one to its end.
     */
    public ByteSlice from(int n) {
        // On a slice at offset 2 with length 8, from(3) gives offset 5 and length 5.
        return new ByteSlice(data, offset + n, length - n);
    }

    /**
     * A new slice of the first n bytes of this one.
     */
    public ByteSlice first(int n) {
        return new ByteSlice(data, offset, n);
    }

    /**
     * Moves the start of this slice by n bytes and shortens it by n; advance(-n) undoes it.
     */
    public void advance(int n) {
        offset += n;
        length -= n;
    }
}
