/*
 * Answers ICMP echo requests arriving as parsed IcmpPacket objects and logs every other type. A
 * reply reuses the request's rest word and data and swaps the IP addresses. It is written into a
 * fresh IPv4 packet from the shared PacketWriter, then checksummed and sent.
 */
package com.obvivik.reversetethering.icmp;

import com.obvivik.reversetethering.ip.Ipv4Header;
import com.obvivik.reversetethering.ip.PacketWriter;
import com.obvivik.reversetethering.util.AppLogger;
import com.obvivik.reversetethering.util.ByteSlice;

public class IcmpEchoHandler {

    private PacketWriter writer;

    public IcmpEchoHandler(PacketWriter writer) {
        this.writer = writer;
    }

    /**
     * Type 0 code 0 is an echo reply; copying rest keeps the identifier and sequence number the
     * sender uses to match replies.
     */
    private void replyEcho(IcmpPacket original) {
        IcmpPacket echoReply = new IcmpPacket();
        echoReply.setType((byte) 0);
        echoReply.setCode((byte) 0);
        echoReply.setRest(original.getRest());
        echoReply.setData(original.getData());
        send(original.getIpHeader().getDestination(), original.getIpHeader().getSource(), echoReply);
    }

    public void send(int src, int destination, IcmpPacket packet) {
        ByteSlice originalPayload = packet.getData();
        int payloadSize = originalPayload.getLength();
        // For a request with 56 data bytes this gives 8 + 56 = 64, and createPacket, asked for
        // protocol 1 (ICMP), adds the 20-byte IP header on top.
        int packetSize = packet.headerLength() + payloadSize;

        Ipv4Header ipHeader = writer.createPacket(src, destination, 1, packetSize);

        // copy the packet's data into the new payload
        ByteSlice newPayload = ipHeader.getPayload().from(packet.headerLength());
        if (newPayload.getLength() > 0) {
            System.arraycopy(originalPayload.getData(), originalPayload.getOffset(), newPayload.getData(), newPayload.getOffset(), newPayload.getLength());
        }
        // From here on the packet's data refers to the copy in the outgoing buffer, not to the
        // received bytes.
        packet.setData(newPayload);

        ByteSlice newPayloadHeaderSlice = ipHeader.getPayload().first(packet.headerLength());
        // writeTo zeroes the checksum bytes, so it must run before writeChecksum sums the header
        // and the data.
        packet.writeTo(newPayloadHeaderSlice);
        packet.writeChecksum(ipHeader.getPayload());
        writer.send(ipHeader);
    }

    public void handle(IcmpPacket packet) {
        if (packet.getType() == 8) {
            replyEcho(packet);
        } else {
            AppLogger.log(this, "Received unimplemented ICMP packet: " + packet);
        }
    }
}
// vim: ts=4:sw=4
