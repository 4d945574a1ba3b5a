/*
 * Holds a byte stream as a list of appended slices, where length counts unread bytes and
 * headOffset counts bytes already consumed from the first slice; every method synchronizes on the
 * queue.
 */
package com.obvivik.reversetethering.tcp;

import com.obvivik.reversetethering.util.ByteSlice;

import java.util.ArrayList;

public class PacketQueue {
	private ArrayList<ByteSlice> buffers = new ArrayList<>(100);
	private int length = 0;
	private int headOffset = 0;

	public synchronized int getLength() {
		return length;
	}

	/**
	 * Returns at most maxLength bytes starting offset bytes past the unread start, never spanning
	 * two slices: with slices of 10 and 20 bytes and headOffset 4, peek(8, 100) skips the first
	 * and views 18 bytes from index 2 of the second.
	 */
	public synchronized ByteSlice peek(int offset, int maxLength) {
		if (buffers.size() == 0)
			return null;
		int pos = offset + headOffset;
		if (pos == 0 && buffers.get(0).getLength() <= maxLength)
			return buffers.get(0);
		for (int i = 0; i < buffers.size(); i++) {
			ByteSlice b = buffers.get(i);
			if (pos >= b.getLength()) {
				pos -= b.getLength();
			} else {
				if (pos == 0 && b.getLength() <= maxLength)
					return b;
				else
					return new ByteSlice(b.getData(), b.getOffset()+pos, Math.min(b.getLength()-pos, maxLength));
			}
		}
		return null;
	}

	/**
	 * Discarding more than is queued throws and changes nothing.
	 */
	public synchronized void discard(int len) {
		if (len == 0)
			return;
		if (len > length)
			throw new IllegalArgumentException("Cannot discard " + len + " of " + length + " bytes");

		// Fully consumed slices are dropped, and the leftover count becomes the new headOffset.
		int offset = headOffset + len;
		while (buffers.size() > 0) {
			ByteSlice b = buffers.get(0);
			if (offset >= b.getLength()) {
				offset -= b.getLength();
				buffers.remove(0);
			}
			else {
				break;
			}
		}

		headOffset = offset;
		length -= len;
	}

	public synchronized void append(ByteSlice payload) {
		buffers.add(payload);
		length += payload.getLength();
	}
}
