/*
 * Encodes and decodes tunnel frames made of a 28-byte header of seven signed 32-bit big-endian
 * fields, followed by a payload. The field order is stream id, sequence number, acknowledgement
 * number, window, timestamp, checksum and flags. parse and toBytes use the same order, so bytes
 * from toBytes parse back to the same values. parse fills this instance in place and builds the
 * payload ByteSlice from the input's array, starting just after the header; toBytes builds a new
 * array sized for header plus payload. Values are stored as given: the class computes no checksum
 * and checks no field.
 */
package com.obvivik.reversetethering.transport;

import com.obvivik.reversetethering.util.ByteSlice;

public class TunnelPacket {

    private int streamId;
    private int seqNumber;
    private int ackNumber;
    private int window;
    private int timestamp;
    private int checksum;
    private int flags;

    private ByteSlice payload;

    public TunnelPacket() {

        payload = ByteSlice.EMPTY;
    }

    /**
     * Throws IllegalArgumentException for fewer than 28 bytes; exactly 28 bytes give an empty
     * payload. Returns this so calls can be chained.
     */
    public TunnelPacket parse(ByteSlice packet) {
        if (packet.getLength() < HEADER_SIZE) {
            throw new IllegalArgumentException("Packet too short: " + packet.getLength());
        }

        byte[] buffer = packet.getData();
        int offset = packet.getOffset();

        // Each field is assembled high byte first. Bytes 01 02 03 04 give 0x01020304, and a first
        // byte of 0x80 or more gives a negative int.
        streamId = ((buffer[offset++] & 0xFF) << 24) | ((buffer[offset++] & 0xFF) << 16) | ((buffer[offset++] & 0xFF) << 8) | (buffer[offset++] & 0xFF);
        seqNumber = ((buffer[offset++] & 0xFF) << 24) | ((buffer[offset++] & 0xFF) << 16) | ((buffer[offset++] & 0xFF) << 8) | (buffer[offset++] & 0xFF);
        ackNumber = ((buffer[offset++] & 0xFF) << 24) | ((buffer[offset++] & 0xFF) << 16) | ((buffer[offset++] & 0xFF) << 8) | (buffer[offset++] & 0xFF);
        window = ((buffer[offset++] & 0xFF) << 24) | ((buffer[offset++] & 0xFF) << 16) | ((buffer[offset++] & 0xFF) << 8) | (buffer[offset++] & 0xFF);
        timestamp = ((buffer[offset++] & 0xFF) << 24) | ((buffer[offset++] & 0xFF) << 16) | ((buffer[offset++] & 0xFF) << 8) | (buffer[offset++] & 0xFF);
        checksum = ((buffer[offset++] & 0xFF) << 24) | ((buffer[offset++] & 0xFF) << 16) | ((buffer[offset++] & 0xFF) << 8) | (buffer[offset++] & 0xFF);
        flags = ((buffer[offset++] & 0xFF) << 24) | ((buffer[offset++] & 0xFF) << 16) | ((buffer[offset++] & 0xFF) << 8) | (buffer[offset++] & 0xFF);

        // After seven reads the offset has advanced by 28, so the payload begins right after the
        // header.
        int payloadLength = packet.getLength() - HEADER_SIZE;
        payload = new ByteSlice(buffer, offset, payloadLength);
        return this;
    }


    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    /**
     * Seven 4-byte fields, 28 bytes.
     */
    private static final int HEADER_SIZE = 7 * 4;

    public byte[] toBytes() {

        // Example: a 100-byte payload gives a 128-byte array with the payload starting at index
        // 28.
        byte[] b = new byte[HEADER_SIZE + payload.getLength()];

        // Fields go out high byte first at fixed indices 0, 4, 8 and so on up to 24, mirroring the
        // read order in parse.
        b[0] = (byte)((streamId >> 24) & 0xFF);
        b[1] = (byte)((streamId >> 16) & 0xFF);
        b[2] = (byte)((streamId >> 8) & 0xFF);
        b[3] = (byte)((streamId) & 0xFF);

        b[4] = (byte)((seqNumber >> 24) & 0xFF);
        b[5] = (byte)((seqNumber >> 16) & 0xFF);
        b[6] = (byte)((seqNumber >> 8) & 0xFF);
        b[7] = (byte)(seqNumber & 0xFF);

        b[8] = (byte)((ackNumber >> 24) & 0xFF);
        b[9] = (byte)((ackNumber >> 16) & 0xFF);
        b[10] = (byte)((ackNumber >> 8) & 0xFF);
        b[11] = (byte)(ackNumber & 0xFF);

        b[12] = (byte)((window >> 24) & 0xFF);
        b[13] = (byte)((window >> 16) & 0xFF);
        b[14] = (byte)((window >> 8) & 0xFF);
        b[15] = (byte)(window & 0xFF);

        b[16] = (byte)((timestamp >> 24) & 0xFF);
        b[17] = (byte)((timestamp >> 16) & 0xFF);
        b[18] = (byte)((timestamp >> 8) & 0xFF);
        b[19] = (byte)(timestamp & 0xFF);

        b[20] = (byte)((checksum >> 24) & 0xFF);
        b[21] = (byte)((checksum >> 16) & 0xFF);
        b[22] = (byte)((checksum >> 8) & 0xFF);
        b[23] = (byte)(checksum & 0xFF);

        b[24] = (byte)((flags >> 24) & 0xFF);
        b[25] = (byte)((flags >> 16) & 0xFF);
        b[26] = (byte)((flags >> 8) & 0xFF);
        b[27] = (byte)(flags & 0xFF);

        // The copy is skipped for an empty payload, which leaves a 28-byte header-only frame.
        if(payload.getLength() > 0) {
            System.arraycopy(payload.getData(), payload.getOffset(), b, HEADER_SIZE, payload.getLength());
        }

        return b;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setSeqNumber(int seqNumber) {
        this.seqNumber = seqNumber;
    }

    public int getSeqNumber() {
        return seqNumber;
    }

    public void setAckNumber(int ackNumber) {
        this.ackNumber = ackNumber;
    }

    public int getAckNumber() {
        return ackNumber;
    }

    public void setWindow(int window) {
        this.window = window;
    }

    public int getWindow() {
        return window;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public ByteSlice getPayload() {
        return payload;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    /**
     * No length is kept here; toBytes takes the length from the slice when it runs.
     */
    public void setPayload(ByteSlice payload) {
        this.payload = payload;
    }

    public int getFlags() {
        return flags;
    }
}
