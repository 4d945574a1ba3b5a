/*
 * Models one TCP segment: parse decodes a raw segment into fields, options and a payload view,
 * while setters and addOption build a segment that serialize writes out and fillChecksum then
 * signs. Ports, flags, window and the other 16-bit fields are kept as signed shorts, so getWindow
 * and toString mask with 0xffff to get unsigned values. headerLength tracks the header size in
 * bytes and dataOffset the same size in 32-bit words. updateDataOffset, which getHeaderLength
 * calls, brings dataOffset in line after options are added, and serialize relies on dataOffset
 * being current.
 */
package com.obvivik.reversetethering.tcp;

import com.obvivik.reversetethering.ip.Ipv4Header;
import com.obvivik.reversetethering.util.ByteSlice;
import com.obvivik.reversetethering.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

public class TcpPacket {

	// zero byte followed by the protocol number of TCP
	private static final ByteSlice pseudoHeader = new ByteSlice(new byte[] {0, 6}, 0, 2);
	private Ipv4Header ipHeader;
	private short srcPort;
	private short dstPort;
	private int seq;
	private int ack;
	private short flags;
	private short window;
	private short checksum;
	private short urgentPointer;
	private int headerLength = 20; // min. header length
	private ArrayList<TcpOption> options = new ArrayList<>(7);
	private ByteSlice payload = ByteSlice.EMPTY;
	private byte dataOffset = 5;

	/**
	 * Parses a TCP segment from the given buffer
	 *
	 * @param ipHeader header of the Ip packet this tcp segment belongs to
	 * @param raw buffer holding the tcp segment
	 */
	public TcpPacket parse(Ipv4Header ipHeader, ByteSlice raw) {
		setIpHeader(ipHeader);

		// The 20-byte fixed header must be present before any field is read, or the reads below
		// would run past the slice.
		if (raw.getLength() < 20)
			throw new IllegalArgumentException("TCP segment shorter than minimum header length: " + raw.getLength());

		byte[] data = raw.getData();
		int pos = raw.getOffset();
		// Fields are big-endian, and each byte is masked with 0xff so sign extension cannot leak
		// into the higher bits before the OR.
		srcPort = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
		dstPort = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
		seq = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
		ack = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
		short offsetAndFlags = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
		// The upper 4 bits hold the header length in 32-bit words, and the & 0xf drops the
		// sign-extended bits of a promoted negative short: 0x8018 gives dataOffset 8, a 32-byte
		// header.
		dataOffset = (byte) ((byte) (offsetAndFlags >>> 12) & 0xf);
		headerLength = dataOffset * 4;
		if (dataOffset < 5 || dataOffset * 4 > raw.getLength())
			throw new IllegalArgumentException("Invalid TCP data offset: " + dataOffset);
		// The low 9 bits are kept as flags, and the three reserved bits above them are dropped.
		flags = (short) (offsetAndFlags & 0x1ff);
		window = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
		checksum = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
		urgentPointer = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);

		// Header length minus the fixed 20 bytes is the length of the options
		int optionsLength = dataOffset * 4 - 20;
		// Options are decoded one byte at a time. A new option starts with its kind byte, and
		// kinds 0 and 1 are single-byte. Any other kind reads a length byte that covers the kind
		// and length bytes, followed by length-2 data bytes.
		TcpOption currentOption = null;
		int optionDataPos = 0;
		options.clear();
		for (int count = 20; count < 20 + optionsLength; count++) {
			int d = data[pos++];
			if (currentOption == null) {
				currentOption = new TcpOption();
				currentOption.kind = d;
				if (d == 0 || d == 1)
					currentOption.length = 1;
			} else {
				if (currentOption.length == 0) {
					int optionLength = d & 0xff;
					// A length below 2 could not even cover the kind and length bytes.
					if (optionLength < 2)
						throw new IllegalArgumentException("Invalid TCP option length: " + optionLength);
					currentOption.length = optionLength;
					currentOption.data = new byte[optionLength - 2];
				} else {
					currentOption.data[optionDataPos++] = (byte) d;
				}
			}

			// An option is complete when it is single-byte or when all its data bytes are read; a
			// maximum segment size option of length 4 finishes after 2 data bytes. An option still
			// incomplete when the header ends is not added.
			if (currentOption.length == 1 || currentOption.length == optionDataPos+2) {
				options.add(currentOption);
				currentOption = null;
				optionDataPos = 0;
			}
		}

		// Payload
		int payloadLength = raw.getLength() - dataOffset * 4;
		// The payload is a view over the same array, starting right after the header, not a copy.
		payload = new ByteSlice(data, pos, payloadLength);
		return this;
	}

	public void updateDataOffset() {
		// Rounds headerLength up to whole 32-bit words: 20 bytes plus a 3-byte option gives 23,
		// and ceil(5.75) is 6 words, or 24 bytes.
		dataOffset = (byte) Math.ceil(headerLength / 4f);
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public void setIpHeader(Ipv4Header ipHeader) {
		this.ipHeader = ipHeader;
	}

	public void addOption(TcpOption option) {
		options.add(option);
		// option.length must be the option's full wire size, and dataOffset is not updated until
		// updateDataOffset runs.
		headerLength += option.length;
	}

	/**
	 * Writes only the header, starting at the buffer's offset, so the buffer needs room for
	 * dataOffset*4 bytes; the payload is not written.
	 */
	public void serialize(ByteSlice buffer) {
		byte[] data = buffer.getData();
		int pos = buffer.getOffset();
		int i = pos;

		// dataOffset goes into the top 4 bits, above the 9 flag bits.
		short offsetAndFlags = (short)((short)dataOffset << 12 | flags);

		data[pos++] = (byte)(srcPort>>8 & 0xff);
		data[pos++] = (byte)(srcPort & 0xff);
		data[pos++] = (byte)(dstPort>>8 & 0xff);
		data[pos++] = (byte)(dstPort & 0xff);
		data[pos++] = (byte)(seq>>24 & 0xff);
		data[pos++] = (byte)(seq>>16 & 0xff);
		data[pos++] = (byte)(seq>>8 & 0xff);
		data[pos++] = (byte)(seq & 0xff);
		data[pos++] = (byte)(ack>>24 & 0xff);
		data[pos++] = (byte)(ack>>16 & 0xff);
		data[pos++] = (byte)(ack>>8 & 0xff);
		data[pos++] = (byte)(ack & 0xff);
		data[pos++] = (byte)(offsetAndFlags>>8 & 0xff);
		data[pos++] = (byte)(offsetAndFlags & 0xff);
		data[pos++] = (byte)(window>>8 & 0xff);
		data[pos++] = (byte)(window & 0xff);
		data[pos++] = (byte)(checksum >> 8 & 0xff);
		data[pos++] = (byte)(checksum & 0xff);
		data[pos++] = (byte)(urgentPointer>>8 & 0xff);
		data[pos++] = (byte)(urgentPointer & 0xff);
		// Each option is written as kind, then length if longer than one byte, then its data; an
		// option of length 2 has no data.
		for (TcpOption option : options) {
			data[pos++] = (byte) option.kind;
			if (option.length > 1)
				data[pos++] = (byte) option.length;
			if (option.length > 2) {
				System.arraycopy(option.data, 0, data, pos, option.data.length);
				pos += option.data.length;
			}
		}

		// Zero bytes pad the options out to the word boundary set by dataOffset, so a 23-byte
		// header gets one padding byte.
		while ((pos-i) < dataOffset*4) {
			data[pos++] = 0;
		}
	}

	/**
	 * Computes the tcp checksum over the pseudo header, the tcp header and
	 * the payload and writes it into the tcp header buffer
	 *
	 * @param ipHeaderBuffer ip header buffer
	 * @param tcpHeaderBuffer tcp header buffer
	 */
	public void fillChecksum(ByteSlice ipHeaderBuffer, ByteSlice tcpHeaderBuffer) {
		// The TCP length for the pseudo header is header plus payload: a 24-byte header with 100
		// payload bytes gives 124.
		short tcpLength = (short) (payload.getLength() + dataOffset * 4);
		byte[] tcpLengthByteArray = new byte[]{(byte)(tcpLength>>8 & 0xff), (byte)(tcpLength & 0xff)};
		// Shifting the start to byte 12 puts it on the source address, and advance(-12) afterwards
		// returns the slice to where the caller had it.
		ipHeaderBuffer.advance(12); // ip src and dst (8 bytes)
		// The sum covers addresses, zero byte and protocol, TCP length, the header in
		// tcpHeaderBuffer and the payload, so serialize must have filled tcpHeaderBuffer first.
		short tcpChecksum = (short) NetUtils.computeChecksum(
				ipHeaderBuffer,
				pseudoHeader,
				new ByteSlice(tcpLengthByteArray),
				tcpHeaderBuffer,
				payload);
		ipHeaderBuffer.advance(-12);

		byte[] data = tcpHeaderBuffer.getData();
		int pos = tcpHeaderBuffer.getOffset();
		// Bytes 16 and 17 of the TCP header hold the checksum, big-endian.
		data[pos+16] = (byte)(tcpChecksum>>8 & 0xff);
		data[pos+17] = (byte)(tcpChecksum & 0xff);
	}

	public void setSrcPort(short srcPort) {
		this.srcPort = srcPort;
	}

	public int getHeaderLength() {
		// dataOffset is recomputed from headerLength, so the result is the padded size, such as 24
		// rather than 23.
		updateDataOffset();
		return dataOffset * 4;
	}

	public void setAck(int ack) {
		this.ack = ack;
	}

	public void setPayload(ByteSlice payload) {
		this.payload = payload;
	}

	public void setDstPort(short dstPort) {
		this.dstPort = dstPort;
	}

	public Ipv4Header getIpHeader() {
		return ipHeader;
	}

	public void addFlags(int flags) {
		// OR-ing keeps flags already set, so adding SYN and then ACK yields 0x12.
		this.flags |= flags;
	}

	public void setFlags(short flags) {
		this.flags = flags;
	}

	public short getSrcPort() {
		return srcPort;
	}

	public void setWindow(short window) {
		this.window = window;
	}

	public short getDstPort() {
		return dstPort;
	}

	public void setUrgentPointer(short urgentPointer) {
		this.urgentPointer = urgentPointer;
	}

	public int getSeq() {
		return seq;
	}

	public int getAck() {
		return ack;
	}

	public short getFlags() {
		return flags;
	}

	public int getWindow() {
		return window & 0xffff;
	}

	public ArrayList<TcpOption> getOptions() {
		return options;
	}

	public ByteSlice getPayload() {
		return payload;
	}

	@Override
	public String toString() {
		// The masks follow TCP flag positions; ECE, CWR and NS are not shown.
		boolean SYN = (getFlags() & 0x0002) > 0;
		boolean PSH = (getFlags() & 0x0008) > 0;
		boolean RST = (getFlags() & 0x0004) > 0;
		boolean ACK = (getFlags() & 0x0010) > 0;
		boolean FIN = (getFlags() & 0x0001) > 0;
		boolean URG = (getFlags() & 0x0020) > 0;

		List<String> flags = new ArrayList<>(6);
		if (SYN)
			flags.add("SYN");
		if (PSH)
			flags.add("PSH");
		if (RST)
			flags.add("RST");
		if (ACK)
			flags.add("ACK");
		if (FIN)
			flags.add("FIN");
		if (URG)
			flags.add("URG");

		String text;
		// Without an IP header, addresses print as "(Not set)" and the window is left out.
		if (ipHeader != null) {
			text = "TCP " +
					flags +
					"Src:" + NetUtils.toIpString(ipHeader.getSource()) + ":" + (srcPort & 0xffffL) +
					", Dst:" + NetUtils.toIpString(ipHeader.getDestination()) + ":" + (dstPort & 0xffffL) +
					", Seq:" + seq +
					", Ack:" + ack +
					", Len:" + payload.getLength()+
					", Win:" + window;
		} else {
			text = "TCP " +
					flags +
					"Src:" + "(Not set)" + ":" + (srcPort & 0xffffL) +
					", Dst:" + "(Not set)" + ":" + (dstPort & 0xffffL) +
					", Seq:" + seq +
					", Ack:" + ack +
					", Len:" + payload.getLength();
		}
		// Only option kinds are listed, not their data.
		if (options.size() != 0) {
			for (TcpOption option: options) {
				text += " "+option.kind;
			}
		}

		return text;
	}

	/**
	 * length is the full wire size including the kind and length bytes, 1 for kinds 0 and 1, and
	 * data holds the remaining length-2 bytes.
	 */
	public static class TcpOption {
		int kind;
		int length;
		byte[] data = new byte[0];
	}
}
