/*
 * Builds each outgoing IPv4 packet in one array, header first and payload after, and writes whole
 * packets to the output stream. createPacket returns the header so callers can fill its payload
 * slice; send then checksums the header and writes the array. Write errors are logged, not thrown.
 */
package com.obvivik.reversetethering.ip;

import com.obvivik.reversetethering.util.AppLogger;
import com.obvivik.reversetethering.util.ByteSlice;

import java.io.IOException;
import java.io.OutputStream;

public class PacketWriter {
    private OutputStream output;

    /**
     * Incremented per built packet; the short cast lets it wrap through the 16-bit identification
     * range.
     */
    private int nextId = 1;

    public PacketWriter(OutputStream output) {
        this.output = output;
    }

    private Ipv4Header buildPacket(int src, int destination, int protocol, int payloadSize) {
        Ipv4Header ipHeader = new Ipv4Header();
        ipHeader.setDestination(destination);
        ipHeader.setIdentification((short) nextId++);
        ipHeader.setSource(src);
        ipHeader.setProtocol((byte) protocol);

        int ipHeaderSize = ipHeader.headerLength();

        byte[] rawData = new byte[payloadSize + ipHeaderSize];

        // setPayload must run before write, since it sets the totalLength that write puts into the
        // header; for a 64-byte payload the array is 84 bytes.
        ipHeader.setPayload(new ByteSlice(rawData, ipHeaderSize));
        ipHeader.write(new ByteSlice(rawData, 0, ipHeaderSize));
        return ipHeader;
    }

    public Ipv4Header createPacket(int src, int destination, int protocol, int payloadSize) {
        return buildPacket(src, destination, protocol, payloadSize);
    }

    public void send(Ipv4Header ipHeader) {
        // The header is taken from offset 0 of the payload's backing array, which holds because
        // buildPacket placed both in the same array.
        ByteSlice header = new ByteSlice(ipHeader.getPayload().getData(), 0, ipHeader.headerLength());
        ipHeader.computeChecksum(header);

        // write the whole packet, header and payload
        try {
            output.write(header.getData(), 0, header.getData().length);
        } catch (IOException e) {
            AppLogger.log(this, "Error sending to interface: " + e);
        }
    }
}
// vim: ts=4:sw=4
