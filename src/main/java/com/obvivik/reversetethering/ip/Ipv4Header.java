/*
 * Models an IPv4 header as fields that parse fills from a byte slice and write serializes back,
 * big-endian, in the layout below. Parse also sets the payload to the bytes after the header,
 * bounded by both the total length field and the bytes present. For building, the constructor
 * supplies defaults and setPayload keeps totalLength in step with the payload. write emits the
 * fixed 20 bytes with a zero checksum, and computeChecksum then fills bytes 10 and 11.
 */
package com.obvivik.reversetethering.ip;

import com.obvivik.reversetethering.util.ByteSlice;
import com.obvivik.reversetethering.util.NetUtils;

public class Ipv4Header {


    /*
    0               1               2               3
   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |Ver| IHL |Type of Service|          Total Length               |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |         Identification        |Flags|     Fragment Offset     |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |  Time to Live |    Protocol   |          Header Checksum        |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |                         Source Address                        |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |                      Destination Address                      |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |                    Options                    |    Padding    |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     */

    private byte version, ihl, dscp, ecn;
    /**
     * The 3-bit flags field, kept in the low bits of this byte; write shifts it to the top of byte
     * 6.
     */
    private byte flags;
    /**
     * Header plus payload in bytes; as a signed short it has to be read with & 0xFFFF once sizes
     * pass 32767, as parse does.
     */
    private short totalLength;
    private byte protocol;
    private short identification;
    private short fragmentOffset;
    private byte ttl;
    private short checksum;
    private int source;
    private int destination;
    private ByteSlice payload = ByteSlice.EMPTY;

    /**
     * Defaults for an outgoing header without options: ihl 5 means 5 × 4 = 20 header bytes, which
     * is also totalLength for an empty payload, and flags 2 sets the don't-fragment bit.
     */
    public Ipv4Header() {
        version = 4;
        ihl = 5;
        ttl = 100;
        totalLength = (short) (ihl * 4);
        flags = 2;
    }

    public int headerLength() {
        return 20;
    }

    /**
     * Throws for slices under 20 bytes; version and checksum are stored but not checked.
     */
    public Ipv4Header parse(ByteSlice data) {
        if (data.getLength() < headerLength()) {
            throw new IllegalArgumentException("IPv4 packet too short: " + data.getLength());
        }
        byte[] rawData = data.getData();
        int offset = data.getOffset();

        byte versionIhl = rawData[offset++];
        // The usual first byte 0x45 yields version 4 and ihl 5.
        version = (byte) (versionIhl >> 4);
        ihl = (byte) (versionIhl & 0xF);

        byte dscpEcn = rawData[offset++];
        // DSCP is the upper 6 bits and ECN the lower 2.
        dscp = (byte) (dscpEcn >> 2);
        ecn = (byte) (dscpEcn & 3);

        totalLength = (short) ((rawData[offset++] & 0xFF) << 8 | rawData[offset++] & 0xFF);
        identification = (short) ((rawData[offset++] & 0xFF) << 8 | rawData[offset++] & 0xFF);

        byte bflags = rawData[offset++];

        // Flags take the top 3 bits of byte 6; its low 5 bits together with byte 7 form the 13-bit
        // fragment offset.
        flags = (byte) (bflags >> 5);
        fragmentOffset = (short) ((bflags & 0x1F) << 8 | rawData[offset] & 0xFF);

        // Byte 7 was read above without advancing, so offset moves past it here.
        offset++;
        ttl = rawData[offset++];
        protocol = rawData[offset++];

        checksum = (short) ((rawData[offset++] & 0xFF) << 8 | rawData[offset++] & 0xFF);

        source = (rawData[offset++] & 0xFF) << 24;
        source |= (rawData[offset++] & 0xFF) << 16;
        source |= (rawData[offset++] & 0xFF) << 8;
        source |= rawData[offset++] & 0xFF;

        destination = (rawData[offset++] & 0xFF) << 24;
        destination |= (rawData[offset++] & 0xFF) << 16;
        destination |= (rawData[offset++] & 0xFF) << 8;
        destination |= rawData[offset++] & 0xFF;

        // The payload starts after the header's options (ihl counts 4-byte words). It is clamped
        // to the bytes actually present and never negative. Example: totalLength 84 and ihl 5 give
        // 64, but with only 50 bytes after the header the payload is 50.
        offset = data.getOffset() + ihl*4;
        int available = data.getLength() - (offset - data.getOffset());
        int payloadSize = (totalLength & 0xFFFF) - ihl*4;
        payloadSize = Math.max(0, Math.min(payloadSize, available));
        payload = new ByteSlice(rawData, offset, payloadSize);
        return this;
    }

    public void setProtocol(byte protocol) {
        this.protocol = protocol;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setIdentification(short identification) {
        this.identification = identification;
    }

    public byte getProtocol() {
        return protocol;
    }

    public void setDestination(int destination) {
        this.destination = destination;
    }

    /**
     * output must hold at least 20 bytes; options are never written, so the bytes match the layout
     * only while ihl is 5.
     */
    public void write(ByteSlice output) {
        byte[] rawData = output.getData();
        int offset = output.getOffset();

        rawData[offset++] = (byte) (version << 4 | ihl);
        rawData[offset++] = (byte) (dscp << 2 | ecn);

        rawData[offset++] = (byte) (totalLength >> 8 & 0xff);
        rawData[offset++] = (byte) (totalLength & 0xff);

        rawData[offset++] = (byte) (identification >> 8 & 0xff);
        rawData[offset++] = (byte) (identification & 0xff);

        // With flags 2 and fragment offset 0 this byte is 0x40.
        rawData[offset++] = (byte) ((flags << 5 | fragmentOffset >> 8) & 0xff);
        rawData[offset++] = (byte) (fragmentOffset & 0xff);

        rawData[offset++] = ttl;
        rawData[offset++] = protocol;

        // checksum = offset 10, 11
        rawData[offset++] = 0;
        rawData[offset++] = 0;

        rawData[offset++] = (byte) (source >> 24 & 0xff);
        rawData[offset++] = (byte) (source >> 16 & 0xff);
        rawData[offset++] = (byte) (source >> 8 & 0xff);
        rawData[offset++] = (byte) (source & 0xff);

        rawData[offset++] = (byte) (destination >> 24 & 0xff);
        rawData[offset++] = (byte) (destination >> 16 & 0xff);
        rawData[offset++] = (byte) (destination >> 8 & 0xff);
        rawData[offset++] = (byte) (destination & 0xff);
    }

    public int getSource() {
        return source;
    }

    /**
     * data must be exactly the header as written by write, whose zeroed bytes 10 and 11 keep any
     * old checksum out of the sum; the result goes back big-endian at those offsets.
     */
    public void computeChecksum(ByteSlice data) {
        byte[] rawData = data.getData();
        int offset = data.getOffset();
        short checksum = (short) NetUtils.computeChecksum(new ByteSlice[]{data});
        rawData[offset + 10] = (byte) (checksum >> 8 & 0xff);
        rawData[offset + 11] = (byte) (checksum & 0xff);
    }

    public int getDestination() {
        return destination;
    }

    /**
     * Recomputes totalLength from ihl: a 64-byte payload with ihl 5 gives 84.
     */
    public void setPayload(ByteSlice payload) {
        this.payload = payload;
        totalLength = (short) (ihl * 4 + payload.getLength());
    }

    public ByteSlice getPayload() {
        return payload;
    }
}
// vim: ts=4:sw=4
