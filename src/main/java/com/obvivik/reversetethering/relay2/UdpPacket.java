/*
 * Holds the four 16-bit fields of a UDP header plus a payload slice, and converts between them and
 * wire bytes. parse reads a received segment into the fields. For sending, a caller sets ports and
 * payload, calls writeTo to fill the 8-byte header with a zero checksum, then calls writeChecksum
 * to sum the IPv4 pseudo-header, the header and the payload and patch the result in. setPayload
 * keeps the length field at 8 plus the payload length, so it must run before writeTo and
 * writeChecksum.
 */
package com.obvivik.reversetethering.relay2;

import com.obvivik.reversetethering.ip.Ipv4Header;
import com.obvivik.reversetethering.util.ByteSlice;
import com.obvivik.reversetethering.util.NetUtils;

public class UdpPacket {

    private int sourcePort;
    private int destPort;
    private int length;
    private short checksum;
    private ByteSlice payload;

    /**
     * The zero byte and protocol number 17 (UDP) that sit between the addresses and the length in
     * the pseudo-header.
     */
    private static final ByteSlice PROTOCOL_HEADER  = new ByteSlice(new byte[]{(byte)0, (byte)17});

    public UdpPacket() {
        payload = ByteSlice.EMPTY;
    }

    public int headerSize() {
        return 4*2;
    }

    private Ipv4Header ipHeader;

    public UdpPacket parse(Ipv4Header ipHeader, ByteSlice packet) {
        setIpHeader(ipHeader);

        if (packet.getLength() < headerSize()) {
            throw new IllegalArgumentException("Packet too short: " + packet.getLength());
        }

        byte[] buffer = packet.getData();
        int offset = packet.getOffset();

        // The cast to short sign-extends, so port 50000 is stored as -15536; writeTo masks each
        // byte, so the same two bytes are written back.
        this.sourcePort = (short)((buffer[offset++] & 0xFF) << 8 | (buffer[offset++] & 0xFF));
        this.destPort = (short)((buffer[offset++] & 0xFF) << 8 | (buffer[offset++] & 0xFF));
        this.length = (short)((buffer[offset++] & 0xFF) << 8 | (buffer[offset++] & 0xFF));
        this.checksum = (short)((buffer[offset++] & 0xFF) << 8 | (buffer[offset++] & 0xFF));

        // The payload length comes from the slice size, not from the parsed length field.
        int payloadLength = packet.getLength() - headerSize();
        payload = new ByteSlice(buffer, offset, payloadLength);
        return this;
    }

    public void setSourcePort(int port) {
        this.sourcePort = port;
    }

    public void writeTo(ByteSlice packet) {

        byte[] buffer = packet.getData();
        int offset = packet.getOffset();

        buffer[offset++] = (byte)((sourcePort >> 8) & 0xFF);
        buffer[offset++] = (byte)((sourcePort) & 0xFF);

        buffer[offset++] = (byte)((destPort >> 8) & 0xFF);
        buffer[offset++] = (byte)((destPort) & 0xFF);

        buffer[offset++] = (byte)((length >> 8) & 0xFF);
        buffer[offset++] = (byte)((length) & 0xFF);

        // The checksum field stays zero while the sum is computed. writeChecksum fills it in
        // afterwards.
        buffer[offset++] = 0;
        buffer[offset++] = 0;

        // payloads follows...
    }


    public void writeChecksum(ByteSlice protocolHeaderSlice, ByteSlice udpSegment) {

        // checksum over the pseudo header (addresses, protocol, length) and the udp segment
        byte[] lengthBytes = new byte[] { (byte)((length >> 8) & 0xFF), (byte)((length) & 0xFF)};
        // Moves the slice to offset 12 of the IPv4 header, where the source and destination
        // addresses begin; advance(-12) below restores it for the caller.
        protocolHeaderSlice.advance(12);
        short sum = (short) NetUtils.computeChecksum(
                protocolHeaderSlice,
                PROTOCOL_HEADER,
                new ByteSlice(lengthBytes),
                udpSegment, payload
        );
        protocolHeaderSlice.advance(-12);

        // Bytes 6 and 7 of the UDP header hold the checksum, high byte first.
        udpSegment.getData()[udpSegment.getOffset() + 6] = (byte)((sum >> 8) & 0xFF);
        udpSegment.getData()[udpSegment.getOffset() + 7] = (byte)(sum & 0xFF);
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public int getDestPort() {
        return destPort;
    }

    public void setDestPort(int port) {
        destPort = port;
    }

    public ByteSlice getPayload() {
        return payload;
    }

    public void setPayload(ByteSlice payload) {
        this.payload = payload;
        // Example: a 100-byte payload gives a length field of 108.
        length = 8 + payload.getLength();
    }

    public Ipv4Header getIpHeader() {
        return ipHeader;
    }

    public void setIpHeader(Ipv4Header ipHeader) {
        this.ipHeader = ipHeader;
    }
}
