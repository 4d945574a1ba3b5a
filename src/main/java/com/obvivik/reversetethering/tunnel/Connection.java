/*
 * Wraps one accepted client socket and identifies it by the client's remote port. Incoming bytes
 * go from a SocketReader thread, which startReading starts at most once, to the listener's onData.
 * Outgoing bytes go through write. A failed write and a reader-detected close both end in close,
 * which stops the reader, closes the socket and reports onClosed.
 */
package com.obvivik.reversetethering.tunnel;

import com.obvivik.reversetethering.util.AppLogger;
import com.obvivik.reversetethering.util.ByteSlice;

import java.io.IOException;
import java.net.Socket;

public class Connection {

	private Socket socket;
	private int port = 0;
	private SocketReader reader = null;
	private ConnectionListener listener;

	public Connection(Socket socket) {
		this.socket = socket;
		// The remote port is read once here and becomes the connection's identity: the session
		// uses it as its map key and as the packet ack number.
		port = socket.getPort();
	}

	public int getPort() {
		return port;
	}

	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	public void write(ByteSlice payload) {
		try {
			socket.getOutputStream().write(payload.getData(),
					payload.getOffset(), payload.getLength());
		} catch (IOException e) {
			// A failed write closes with informServer true, so the far end learns that the stream
			// ended.
			close(true);
		}
	}

	public void close(boolean informServer) {
		// The reader is interrupted before the socket closes, so its failing read finds the
		// interrupt flag set and skips its own onClosed, avoiding a second close.
		if (reader != null)
			reader.close();
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (listener != null)
			listener.onClosed(this, informServer);
	}

	public void startReading() {
		if (reader != null) {
			AppLogger.log(this, "Already have a read thread");
			return;
		}

		reader = new SocketReader(socket);
		reader.setCallback(new SocketReader.ReadCallback() {
			@Override
			public void onTimeout() {

			}

			@Override
			public void onData(byte[] bytes) {
				if (listener != null)
					listener.onData(Connection.this, bytes);
			}

			@Override
			public void onClosed() {
				// Without a listener, a close detected by the reader leaves this socket open.
				if (listener != null) {
					close(true);
				}
			}

		});
		reader.start();
	}

	public interface ConnectionListener {
		void onData(Connection connection, byte[] bytes);

		void onClosed(Connection connection, boolean informServer);
	}

}
