/*
 * Relays TCP clients accepted on a loopback port over one AdbTunnel link. Each client becomes a
 * Connection keyed by its remote port; its bytes go out as stream 5 packets carrying that port as
 * the ack number, and dispatchPacket matches returning packets to that key through getTimestamp.
 * adbReader reads incoming packets unless the link is shared, in which case the owner calls
 * dispatchPacket. StatsReporter pushes totals each second, and shutdown stops the threads, closes
 * every client and fires onError or onRetry once.
 */
package com.obvivik.reversetethering.tunnel;

import com.obvivik.reversetethering.transport.AdbTunnel;
import com.obvivik.reversetethering.transport.TunnelPacket;
import com.obvivik.reversetethering.util.AppLogger;
import com.obvivik.reversetethering.util.ByteSlice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class TunnelSession {

	private AcceptThread acceptThread = new AcceptThread();
	private final AdbTunnel adbConnection;
	private int port;
	private boolean sharedConnection = false;

	private final HashMap<Integer, Connection> connections = new HashMap<Integer, Connection>();

	private long uploadBytes = 0;
	private long downloadBytes = 0;
	// Set by stop() under the link lock.
	private boolean stopping = false;

	private Thread adbReader = new Thread() {
		@Override
		public void run() {
			// One TunnelPacket is reused for every iteration; parse refills it before each
			// dispatch.
			TunnelPacket tunnelPacket = new TunnelPacket();
			while (!isInterrupted()) {
				byte[] response;
				try {
					response = adbConnection.receive();
					tunnelPacket.parse(new ByteSlice(response));
				} catch (SocketTimeoutException e) {
					continue;
				} catch (Exception e) {
					// An interrupt comes from shutdown itself, so only an uninterrupted failure
					// triggers shutdown(true); this avoids a second shutdown.
					if (!isInterrupted()) {
						AppLogger.log(this, "Exception while receiving from ADB: " + e);
						shutdown(true);
					}
					break;
				}
				dispatchPacket(tunnelPacket);
			}
		}
	};

	private StatsReporter statsThread = new StatsReporter();
	private TunnelListener listener;

	public TunnelSession(AdbTunnel adbConnection, int port, boolean sharedConnection) {
		this.adbConnection = adbConnection;
		this.port = port;
		this.sharedConnection = sharedConnection;
	}

	/**
	 * Each thread field is nulled after it is stopped and the listener after it fires, so a
	 * repeated call skips them and onError or onRetry fires at most once.
	 */
	private synchronized void shutdown(boolean mainError) {

		if (adbReader != null) {
			adbReader.interrupt();
			adbReader = null;
		}

		if (acceptThread != null) {
			acceptThread.closeServer();
			acceptThread = null;
		}

		if (statsThread != null) {
			statsThread.interrupt();
			statsThread = null;
		}

		if (!mainError && adbConnection.isConnected()) {
			TunnelPacket p = new TunnelPacket();
			p.setStreamId(2);
			p.setFlags(10);
			// On a clean stop over a live link, a stream 2 packet with flags 10 is sent, followed
			// by a 100 ms pause before the clients are closed.
			adbConnection.sendBytes(p.toBytes());
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Iterates a copy because each close calls onClosed, which removes that entry from
		// connections; clients tell the far end only on a clean stop.
		Map<Integer, Connection> clone = (Map<Integer, Connection>) connections.clone();
		for (Connection connection : clone.values()) {
			connection.close(!mainError);
		}

		if (listener != null) {
			if (mainError)
				listener.onError();
			else
				listener.onRetry();
			listener = null;
		}
	}

	private void sendToAdb(byte[] bytes) {
		// Callers already hold this reentrant lock. Holding it keeps writes from several reader
		// threads from interleaving on the link. Once stop() has begun, a failed send shuts down
		// only on stop()'s own thread: another thread would wait for the session lock while
		// holding the link lock that stop() waits for.
		synchronized (adbConnection) {
			boolean mayShutdown = !stopping || Thread.holdsLock(this);
			try {
				if (!adbConnection.sendBytes(bytes) && mayShutdown) {
					shutdown(true);
				}
			} catch (Exception e) {
				AppLogger.log(this, "Could not send: " + e);
				if (mayShutdown)
					shutdown(true);
			}
		}
	}

	public void start() {
		// On a shared connection no reader is started, so incoming packets arrive only through
		// dispatchPacket.
		if (!sharedConnection)
			adbReader.start();

		acceptThread.start();
		statsThread.start();
	}

	public void setListener(TunnelListener callback) {
		this.listener = callback;
	}

	public void dispatchPacket(TunnelPacket tunnelPacket) {
		synchronized (connections) {
			// The packet's getTimestamp value is the client port key; packets for unknown or
			// already closed ports are dropped.
			Connection connection = connections.get(tunnelPacket.getTimestamp());

			if (connection == null)
				return;
			int flags = tunnelPacket.getFlags();

			// Flags 10 means the far end closed the stream, so the client closes without sending a
			// close packet back.
			if (flags == 10) {
				connection.close(false);
			} else {
				connection.write(tunnelPacket.getPayload());
				// downloadBytes keeps a running total of payload bytes written to clients.
				downloadBytes += tunnelPacket.getPayload().getLength();
			}
		}
	}

	public interface TunnelListener {
		void onConnectionCountChanged(int count);

		void onDownloadBytes(long downloadBytes);

		void onUploadBytes(long uploadBytes);

		void onError();

		void onRetry();
	}

	public void stop() {
		synchronized (adbConnection) {
			// Setting the flag under the link lock lets any sendToAdb already running finish
			// first, and every later one sees the flag.
			stopping = true;
		}
		shutdown(false);
	}

	private class AcceptThread extends Thread {

		private ServerSocket serverSocket;

		public void closeServer() {
			interrupt();
			try {
				serverSocket.close();
			} catch (Exception ignore) {
			}
		}

		@Override
		public void run() {
			try {
				// InetAddress.getByName(null) yields the loopback address, so only local clients
				// can connect; 50 is the accept backlog.
				serverSocket = new ServerSocket(port, 50, InetAddress.getByName(null));

				while (!isInterrupted()) {
					Socket socket = serverSocket.accept();
					Connection connection = new Connection(socket);
					// The listener is set and the map entry added before startReading, so the
					// first bytes read already find the connection.
					connection.setListener(connectionListener);

					synchronized (connections) {
						connections.put(socket.getPort(), connection);
					}

					connection.startReading();
				}
				// Interrupted before accept(): closeServer may have run before the socket existed.
				serverSocket.close();
			} catch (IOException e) {
				if (!isInterrupted()) {
					AppLogger.log(this, "Server error: " + e);
				}
			}
		}
	}

	private Connection.ConnectionListener connectionListener = new Connection.ConnectionListener() {

		@Override
		public void onData(Connection connection, byte[] data) {
			// Holding the link lock makes the send and the uploadBytes update one step across
			// client reader threads.
			synchronized (adbConnection) {
				TunnelPacket packet = new TunnelPacket();
				packet.setStreamId(5);
				packet.setPayload(new ByteSlice(data));
				packet.setAckNumber(connection.getPort());
				sendToAdb(packet.toBytes());
				uploadBytes += data.length;
			}
		}

		@Override
		public void onClosed(Connection connection, boolean informServer) {
			synchronized (connections) {
				connections.remove(connection.getPort());
			}

			if (listener != null) {
				// The count is read after the removal, so it already excludes this client.
				listener.onConnectionCountChanged(connections.size());
			}

			if (informServer) {
				synchronized (adbConnection) {
					TunnelPacket packet = new TunnelPacket();
					packet.setStreamId(5);
					packet.setFlags(10);
					packet.setAckNumber(connection.getPort());
					// A stream 5 packet with flags 10 and the client port tells the far end that
					// this stream closed.
					sendToAdb(packet.toBytes());
				}
			}
		}
	};

	private class StatsReporter extends Thread {
		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					if (listener != null) {
						// Every 1000 ms it reports totals since start, not per-second deltas; an
						// interrupt from shutdown ends the loop.
						listener.onConnectionCountChanged(connections.size());
						listener.onDownloadBytes(downloadBytes);
						listener.onUploadBytes(uploadBytes);
					}
					Thread.sleep(1000);
				}
			} catch (InterruptedException ignore) {
				AppLogger.logVerbose(this, "LUT interrupted");
			}
		}
	}

}
