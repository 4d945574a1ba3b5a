/*
 * Reads a socket on its own thread in chunks of up to 1024 bytes and hands each chunk to a
 * ReadCallback. End of stream or an I/O error ends the loop and reports onClosed, unless close has
 * interrupted the thread first, in which case nothing is reported.
 */
package com.obvivik.reversetethering.tunnel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class SocketReader extends Thread {

	private Socket socket;
	private ReadCallback callback;

	public SocketReader(Socket socket) {
		this.socket = socket;
	}

	public void close() {
		// Interrupting first sets the flag that run checks after the read fails, so a deliberate
		// close is not reported as onClosed.
		interrupt();
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setCallback(ReadCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			InputStream is = new BufferedInputStream(socket.getInputStream());

			int n = 0;
			byte[] buf = new byte[1024];
			while (!isInterrupted()) {
				try {
					n = is.read(buf);
				} catch (SocketTimeoutException e) {
					if (callback != null) {
						callback.onTimeout();
						// A read timeout, which only happens if the socket has one set, is
						// reported and the read is retried.
						continue;
					}
				}
				if (n < 0)
					break;
				// A fresh copy of exactly n bytes is handed out because buf is reused by the next
				// read.
				byte[] received = Arrays.copyOf(buf, n);
				if (callback != null)
					callback.onData(received);
			}

			if (callback != null && !isInterrupted()) {
				callback.onClosed();
			}
		} catch (IOException e) {
			if (callback != null && !isInterrupted()) {
				callback.onClosed();
			}
		}
	}

	public interface ReadCallback {
		void onTimeout();

		void onData(byte[] data);

		void onClosed();
	}

}
