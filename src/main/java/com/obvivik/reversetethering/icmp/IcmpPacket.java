/*
 * Reads and writes the 8-byte ICMP header: one byte each for type and code, a 16-bit checksum and
 * a 32-bit rest word, all big-endian, plus a data slice that parse builds over the bytes after the
 * header. Outgoing packets are built by setting fields, calling writeTo and then writeChecksum
 * over the header and data together.
 */
package com.obvivik.reversetethering.icmp;

import com.obvivik.reversetethering.ip.Ipv4Header;
import com.obvivik.reversetethering.util.ByteSlice;
import com.obvivik.reversetethering.util.NetUtils;
import com.obvivik.reversetethering.util.UnitFormat;

public class IcmpPacket {

    /*
    0                   1                   2                   3
   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |     Type      |     Code      |          Checksum           |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |          Identifier           |       Sequence Number       |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    */

    private byte type, code;

    /**
     * Filled only by parse; the value sent out comes from writeChecksum instead.
     */
    private short checksum;

    /**
     * Bytes 4 to 7 as one int; for echo messages the upper 16 bits are the identifier and the
     * lower 16 bits the sequence number.
     */
    private int rest;

    private Ipv4Header ipHeader;

    /**
     * Starts as EMPTY so toString and getData work before parse or setData.
     */
    private ByteSlice data = ByteSlice.EMPTY;

    public int headerLength() {
        return 8;
    }

    /**
     * The IP header is stored before the length check, so it is set even when parsing throws.
     */
    public IcmpPacket parse(Ipv4Header header, ByteSlice slice) {
        setIpHeader(header);
        if (slice.getLength() < headerLength()) {
            throw new IllegalArgumentException("ICMP packet too short: " + slice.getLength());
        }
        byte[] rawData = slice.getData();
        int offset = slice.getOffset();
        type = rawData[offset++];
        code = rawData[offset++];

        // Masking with 0xFF stops sign extension: bytes 0xAB and 0xCD give 0xABCD.
        checksum = (short) ((rawData[offset++] & 0xFF) << 8 | rawData[offset++] & 0xFF);

        rest = (rawData[offset++] & 0xFF) << 24;
        rest |= (rawData[offset++] & 0xFF) << 16;
        rest |= (rawData[offset++] & 0xFF) << 8;
        rest |= rawData[offset++] & 0xFF;

        // Data
        int dataSize = slice.getLength() - headerLength();
        // Everything after the 8 header bytes is data: a 64-byte slice leaves 56.
        data = new ByteSlice(rawData, offset, dataSize);
        return this;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setRest(int rest) {
        this.rest = rest;
    }

    public void setIpHeader(Ipv4Header ipHeader) {
        this.ipHeader = ipHeader;
    }

    public void writeTo(ByteSlice slice) {
        byte[] rawData = slice.getData();
        int offset = slice.getOffset();
        rawData[offset++] = type;
        rawData[offset++] = code;
        rawData[offset++] = 0;
        rawData[offset++] = 0;

        rawData[offset++] = (byte) (rest >> 24 & 0xff);
        rawData[offset++] = (byte) (rest >> 16 & 0xff);
        rawData[offset++] = (byte) (rest >> 8 & 0xff);
        rawData[offset++] = (byte) (rest & 0xff);
    }

    public byte getType() {
        return type;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    /**
     * packetData must start at the ICMP header and cover header plus data, with its checksum bytes
     * already zero so no old value enters the sum; the result is stored big-endian at offsets 2
     * and 3.
     */
    public void writeChecksum(ByteSlice packetData) {
        short checksum = (short) NetUtils.computeChecksum(new ByteSlice[]{packetData});
        byte[] array = packetData.getData();
        int offset = packetData.getOffset();
        array[offset + 2] = (byte) (checksum >> 8 & 0xff);
        array[offset + 3] = (byte) (checksum & 0xff);
    }

    public int getRest() {
        return rest;
    }

    public void setData(ByteSlice data) {
        this.data = data;
    }

    public ByteSlice getData() {
        return data;
    }

    public Ipv4Header getIpHeader() {
        return ipHeader;
    }

    @Override
    public String toString() {
        return "ICMP type: " + type + " code: " + code + " rest: " + NetUtils.toBinary(rest) + " data: " + UnitFormat.formatBytes(data.getLength());
    }
}
// vim: ts=4:sw=4
