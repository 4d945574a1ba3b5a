/*
 * Builds UDP-over-IPv4 packets toward the device and hands them to a PacketWriter, and passes
 * parsed UDP packets from the other direction to a registered listener. relayPacket asks the
 * writer for an IPv4 packet big enough for an 8-byte UDP header plus the payload, copies the
 * payload in, then writes the UDP header and its checksum into that same buffer before sending.
 * dispatch takes addresses from the packet's IPv4 header and ports and payload from the UdpPacket.
 */
package com.obvivik.reversetethering.relay2;

import com.obvivik.reversetethering.ip.Ipv4Header;
import com.obvivik.reversetethering.ip.PacketWriter;
import com.obvivik.reversetethering.util.ByteSlice;

public class PacketRelay {

    private PacketWriter transport;

    public PacketRelay(PacketWriter transport) {
        this.transport = transport;
    }

    public void relayPacket(int sourceAddress, int sourcePort, int destAddress, int destPort, ByteSlice packet) {

        UdpPacket packetToDevice = new UdpPacket();

        packetToDevice.setDestPort(destPort);
        packetToDevice.setSourcePort(sourcePort);

        // create new packet and inject original payload
        int packetSize = packetToDevice.headerSize() + packet.getLength();
        // 17 is the IPv4 protocol number for UDP; packetSize counts only the UDP header and
        // payload, e.g. 8 + 100 = 108 for a 100-byte payload.
        Ipv4Header ipHeader = transport.createPacket(sourceAddress, destAddress, 17, packetSize);

        packetToDevice.setIpHeader(ipHeader);

        // copy content
        ByteSlice copy = ipHeader.getPayload().from(packetToDevice.headerSize());

        if(copy.getLength() > 0) {
            System.arraycopy(packet.getData(), packet.getOffset(), copy.getData(), copy.getOffset(), copy.getLength());
        }

        // Must come before writeTo, because setPayload sets the UDP length field that writeTo
        // serializes.
        packetToDevice.setPayload(copy);

        // create udp (and udp pseudo-ip) header
        ByteSlice udpHeader = ipHeader.getPayload().first(packetToDevice.headerSize());
        packetToDevice.writeTo(udpHeader);

        // The IP header slice starts at index 0 of the payload's backing array and spans
        // headerLength bytes. This runs after writeTo so the sum covers the zeroed checksum field.
        packetToDevice.writeChecksum(
                new ByteSlice(ipHeader.getPayload().getData(), 0, ipHeader.headerLength()), udpHeader
        );

        transport.send(ipHeader);
    }

    public void setListener(RelayListener listener) {
        this.listener = listener;
    }

    private RelayListener listener;

    public void dispatch(UdpPacket packet) {

        // With no listener set, the packet is dropped silently.
        if(listener != null) {
            listener.onPacket(this, packet.getIpHeader().getSource(), packet.getSourcePort(), packet.getIpHeader().getDestination(), packet.getDestPort(), packet.getPayload());
        }
    }

    public interface RelayListener {
        void onPacket(PacketRelay sender, int sourceAddress, int sourcePort, int destAddress, int destPort, ByteSlice payload);
    }
}
