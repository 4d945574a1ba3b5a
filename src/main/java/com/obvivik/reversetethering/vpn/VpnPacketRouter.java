/*
 * Sits between IP packets from the device and framed messages on an AdbTunnel. handleDevicePacket
 * sorts device packets by IP protocol number into a ConnectionManager for TCP, a PacketRelay for
 * UDP or an IcmpEchoHandler, all built on one PacketWriter. The TCP and UDP listeners wrap what
 * those components emit into TunnelPacket frames and send them over the tunnel. Frames coming
 * back, read by the receive thread or passed in through handleTunnelPacket, are routed into the
 * same components. The byte and pending counters are written on the routing paths and read once a
 * second by a reporter thread that pushes them to the StatsListener.
 */
package com.obvivik.reversetethering.vpn;

import com.obvivik.reversetethering.tcp.ConnectionManager;
import com.obvivik.reversetethering.tcp.TcpPacket;
import com.obvivik.reversetethering.icmp.IcmpEchoHandler;
import com.obvivik.reversetethering.icmp.IcmpPacket;
import com.obvivik.reversetethering.ip.Ipv4Header;
import com.obvivik.reversetethering.ip.PacketWriter;
import com.obvivik.reversetethering.relay2.PacketRelay;
import com.obvivik.reversetethering.relay2.UdpPacket;
import com.obvivik.reversetethering.transport.AdbTunnel;
import com.obvivik.reversetethering.transport.TunnelPacket;
import com.obvivik.reversetethering.util.AppLogger;
import com.obvivik.reversetethering.util.ByteSlice;

import java.net.SocketTimeoutException;

/**
 * This class routes packets between the device and the tunnel. It also handles
 * statistics gathering and periodic reporting.
 */
public class VpnPacketRouter {
    private ConnectionManager connectionManager;
    private IcmpEchoHandler icmpHandler;

    /**
     * onStopped comes from the receive thread and the three counters from the reporter thread,
     * never from the caller's thread.
     */
    public interface StatsListener {
		void onStopped();
		void onPendingChanged(int pending);
        void onBytesSent(long sent);
		void onBytesReceived(long received);
    }

    /**
     * May stay null; each use checks it, and reports are then skipped.
     */
    private StatsListener listener;

    private PacketRelay udpRelay;
    /**
     * Counts only TCP payload bytes sent into the tunnel; UDP frames and frame headers are not
     * added.
     */
    private long bytesSent = 0;
    /**
     * Payload bytes of every frame handled by handleTunnelPacket, whatever its stream or flags.
     */
    private long bytesReceived = 0;
    /**
     * Open TCP connections as seen through the listener callbacks, kept at zero or above by
     * adjustPending.
     */
    private int pending = 0;

    // scratchpads
    private TcpPacket tcpPacketBuffer = new TcpPacket();
	/**
	 * These scratch packets are reparsed in place by handleDevicePacket, so each holds only the
	 * latest packet of its protocol and those calls must not run concurrently.
	 */
	private UdpPacket udpPacketBuffer = new UdpPacket();
	private IcmpPacket icmpPacketBuffer = new IcmpPacket();

    /**
     * Turns ConnectionManager events into tunnel frames with stream id 6, the IP protocol number
     * of TCP. Each frame carries source address, source port, destination address and destination
     * port in the sequence, ack, window and timestamp fields, in that order.
     */
    private ConnectionManager.ConnectionListener connectionListener = new ConnectionManager.ConnectionListener() {
        @Override
        public void onConnected(ConnectionManager manager, int srcAddr, int srcPort, int dstAddr,
                                int dstPort) {
            // Each onConnected raises the pending count by one, and onClosed lowers it again.
            adjustPending(1);
        }

        @Override
        public void onData(ConnectionManager manager, int srcAddr, int srcPort, int dstAddr,
                           int dstPort, ByteSlice data) {
            TunnelPacket message = new TunnelPacket();
            message.setSeqNumber(srcAddr);
            message.setAckNumber(srcPort);
            message.setWindow(dstAddr);
            message.setTimestamp(dstPort);
            message.setStreamId(6);
            message.setPayload(data);
            // Writes are serialized on the connection so that frames from the TCP and UDP callbacks
            // never interleave on the tunnel.
            synchronized (connection) {
            	connection.sendBytes(message.toBytes());
            }
            addBytesSent(data.getLength());
        }

        @Override
        public void onClosed(ConnectionManager manager, int srcAddr, int srcPort, int dstAddr,
                             int dstPort, boolean reset) {
            TunnelPacket message = new TunnelPacket();
            message.setSeqNumber(srcAddr);
            message.setAckNumber(srcPort);
            message.setWindow(dstAddr);
            message.setTimestamp(dstPort);
            message.setStreamId(6);
            // 11 marks a reset and 10 a normal close, the same values handleTunnelPacket decodes
            // on the way in.
            message.setFlags(reset ? 11 : 10);
            synchronized (connection) {
            	connection.sendBytes(message.toBytes());
            }
            // A close without a matching onConnected would take the count to -1; adjustPending
            // clamps it back to 0.
            adjustPending(-1);
        }

        @Override
        public void onSendReady(ConnectionManager manager, int srcAddr, int srcPort, int dstAddr,
                                int dstPort, int numbytes) {
            // Carries no payload, so nothing is added to bytesSent.
            TunnelPacket message = new TunnelPacket();
            message.setSeqNumber(srcAddr);
            message.setAckNumber(srcPort);
            message.setWindow(dstAddr);
            message.setTimestamp(dstPort);
            message.setStreamId(6);
            // The number of bytes the far side may send travels in the checksum field.
            message.setChecksum(numbytes);
            synchronized (connection) {
            	connection.sendBytes(message.toBytes());
            }
        }
    };

    /**
     * Uses the same field layout as the TCP frames but stream id 17, the IP protocol number of
     * UDP.
     */
    private PacketRelay.RelayListener udpRelayListener = new PacketRelay.RelayListener() {
		@Override
		public void onPacket(PacketRelay relay, int srcAddr, int srcPort, int dstAddr, int dstPort, ByteSlice data) {
			TunnelPacket message = new TunnelPacket();
			message.setSeqNumber(srcAddr);
			message.setAckNumber(srcPort);
			message.setWindow(dstAddr);
			message.setTimestamp(dstPort);
			message.setStreamId(17);
			message.setPayload(data);
            synchronized (connection) {
                connection.sendBytes(message.toBytes());
            }
		}
    };

    /**
     * Example: with pending at 0, a stray onClosed gives -1, which is reset to 0.
     */
    private void adjustPending(int value) {
        pending += value;
        if (pending < 0) pending = 0;
    }

    private void addBytesSent(int value) {
        bytesSent += value;
    }
    
    private void addBytesReceived(int value) {
    	bytesReceived += value;
    }

    /**
     * Pushes the three counters every 1000 ms until interrupted. An interrupt during the sleep
     * throws InterruptedException and ends the thread, and a null listener only skips that tick's
     * report.
     */
    private class StatsReporter extends Thread {
        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    if (listener != null) {
                        listener.onPendingChanged(pending);
                        listener.onBytesSent(bytesSent);
                        listener.onBytesReceived(bytesReceived);
                    }
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                AppLogger.logVerbose(this, "LUT interrupted");
            }
        }
    }

    /**
     * Receive loop that reads frames from the connection and routes them. It ends on a null frame
     * or a parse error, and reports onStopped either way.
     */
    private Thread receiveThread = new Thread() {
        private long windowStart = 0;
        private long bytesThisSecond = 0;

    	// One frame object is reparsed for each message; handleTunnelPacket runs on this thread
    	// and finishes before the next parse.
    	private TunnelPacket packet = new TunnelPacket();

    	@Override
        public void run() {
            while (!isInterrupted()) {
            	if (System.currentTimeMillis() - windowStart > 1000) {
            		windowStart = System.currentTimeMillis();
            		bytesThisSecond = 0;
            	}
                byte[] msg;
                try {
					// A timeout is not an error: the loop retries, which also gives it a chance to
					// see an interrupt.
					msg = connection.receive();
				}
				catch (SocketTimeoutException e) {
					continue;
				}

                // A null result ends the loop for good and tells the listener the tunnel stopped.
                if (msg == null) {
                	if (listener != null) {
                		listener.onStopped();
                	}
                    break;
                }

                // An interrupt that arrived while receive was blocked drops the frame just read
                // instead of routing it after stop.
                if (isInterrupted()) break;

				try {
					// Any exception from parse ends the thread with onStopped rather than skipping
					// the bad frame.
					packet.parse(new ByteSlice(msg));
				}
				catch (Exception e) {
					AppLogger.log(this, "Error while building TransportPacket from received data");
					if (listener != null) {
						listener.onStopped();
					}
					return;
				}

                if (packet == null) {
                    if (listener != null) {
                    	listener.onStopped();
                    }
                    return;
                }

                bytesThisSecond += packet.getPayload().getLength();
                handleTunnelPacket(packet);
        	}
        }
    };

    /**
     * All three handlers write to the device through the same writer. The threads start here, so a
     * router is live from construction, and because a Thread cannot be started twice, it cannot
     * run again after stop.
     */
    public VpnPacketRouter(PacketWriter writer, AdbTunnel connection, boolean sharedConnection) {
		connectionManager = new ConnectionManager(writer);
        connectionManager.setListener(connectionListener);
        udpRelay = new PacketRelay(writer);
        udpRelay.setListener(udpRelayListener);
		icmpHandler = new IcmpEchoHandler(writer);

		// connection must be set before the receive loop starts, because run() reads it
		// immediately.
		this.connection = connection;

        // The receive loop runs only when the connection is not shared. The stats reporter always
        // starts.
        if (!sharedConnection) {
            receiveThread.setPriority(Thread.MIN_PRIORITY);
            receiveThread.start();
        }

		this.statsThread = new StatsReporter();
		this.statsThread.start();
    }

    /**
     * Interrupts both threads and calls flushAll on the connection manager; interrupting a receive
     * thread that was never started has no effect.
     */
    public void stop() {
    	receiveThread.interrupt();
        connectionManager.flushAll();
        statsThread.interrupt();
    }

    /**
     * Dispatches on the IP protocol field: 17 is UDP, 6 is TCP and 1 is ICMP. Anything else is
     * logged and dropped.
     */
    public void handleDevicePacket(Ipv4Header hdr) {
        byte proto = hdr.getProtocol();

        if (proto == 17) {
            udpPacketBuffer.parse(hdr, hdr.getPayload());

        	// inject packet into relay for processing and forwarding to server
            udpRelay.dispatch(udpPacketBuffer);
        }
        else if (proto == 6) {
            tcpPacketBuffer.parse(hdr, hdr.getPayload());

        	connectionManager.onPacket(tcpPacketBuffer);
        }
		else if (proto == 1) {
        	icmpPacketBuffer.parse(hdr, hdr.getPayload());
        	icmpHandler.handle(icmpPacketBuffer);
		}
        else {
            AppLogger.log(this, "Packet of unknown protocol " + proto);
        }
    }

    public void handleTunnelPacket(TunnelPacket packet) {
    	// Counted before routing, so frames later dropped for unknown flags still add to
    	// bytesReceived.
    	addBytesReceived(packet.getPayload().getLength());
        // Stream 17 goes to the UDP relay. Otherwise, nonzero flags mark a control frame: 10
        // closes, 11 resets, and any other value is dropped. Zero flags mean TCP data.
        if (packet.getStreamId() == 17) {
        	// inject message into relay for processing and forwarding to device
    		udpRelay.relayPacket(packet.getSeqNumber(), packet.getAckNumber(),
    							 packet.getWindow(), packet.getTimestamp(),
    							 packet.getPayload());
        } else if (packet.getFlags() != 0) {
            if (packet.getFlags() == 10) {
                // close and reset take the window and timestamp fields first and then sequence and
                // ack, whereas onData below takes sequence and ack first.
                connectionManager.close(packet.getWindow(), packet.getTimestamp(), packet.getSeqNumber(),
                        packet.getAckNumber());
            } else if (packet.getFlags() == 11) {
                connectionManager.reset(packet.getWindow(), packet.getTimestamp(),
                        packet.getSeqNumber(), packet.getAckNumber());
            }
        } else {
            connectionManager.onData(packet.getSeqNumber(), packet.getAckNumber(), packet.getWindow(), packet.getTimestamp(),
            		packet.getPayload());
        }
    }

    /**
     * Assigned once by the constructor and also used as the lock that keeps whole frames from
     * interleaving on the tunnel.
     */
    private AdbTunnel connection;

	private StatsReporter statsThread;

    /**
     * Can be set after construction; both threads read the field on each use, so reports begin
     * once it is set.
     */
    public void setListener  (StatsListener listener) {
    	this.listener = listener;
    }
}
