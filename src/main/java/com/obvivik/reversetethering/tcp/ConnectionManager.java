/*
 * Runs the accepting side of TCP for flows that a peer opens through the PacketWriter device.
 * onPacket drives a per-flow state machine: it answers the handshake, acknowledges in-order data,
 * hands that data to the listener and closes on FIN or RST. Outgoing bytes enter through onData
 * and are buffered in ConnectionState. sendPending sends them within the peer's window and MSS,
 * and onSendReady tells the listener how much more it may supply. The connections map is keyed by
 * the incoming direction, with the peer as source, and every public method that touches it locks
 * it. Close timers run on their own threads and call back into closeConnection.
 */
package com.obvivik.reversetethering.tcp;

import com.obvivik.reversetethering.ip.Ipv4Header;
import com.obvivik.reversetethering.ip.PacketWriter;
import com.obvivik.reversetethering.util.ByteSlice;
import com.obvivik.reversetethering.util.NetUtils;
import com.obvivik.reversetethering.util.DelayedTaskThread;

import java.util.HashMap;
import java.util.Map;

public class ConnectionManager {
    public static interface ConnectionListener {
        public void onConnected(ConnectionManager manager,int srcAddr, int srcPort, int dstAddr, int dstPort);
        public void onSendReady(ConnectionManager manager,int srcAddr, int srcPort, int dstAddr, int dstPort, int numbytes);
        public void onClosed(ConnectionManager manager,int srcAddr, int srcPort, int dstAddr, int dstPort, boolean reset);
        public void onData(ConnectionManager manager,int srcAddr, int srcPort, int dstAddr, int dstPort, ByteSlice data);
    }

    /**
     * Keyed by incoming orientation. The first segment of a flow creates its entry, which is
     * removed on reset, on a refused handshake or at the end of a close.
     */
    private final HashMap<ConnectionKey, ConnectionState> connections = new HashMap<ConnectionKey, ConnectionState>();
    private PacketWriter device;
    private ConnectionListener listener;

    public ConnectionManager(PacketWriter device) {
        this.device=device;
    }

    /**
     * At most one timer per connection: while a timer is set, a new call changes nothing, force
     * included. After 2000 ms TimeoutTask calls closeConnection for this key. The timer is stored
     * before it starts, so onData and closeConnection can interrupt it.
     */
    private void startTimeout(ConnectionKey connectionKey,ConnectionState state,boolean force) {
        if (state.getCloseTimer()==null) {
            TimeoutTask task=new TimeoutTask(this,connectionKey);
            DelayedTaskThread timer = new DelayedTaskThread(2000, task);
            state.setCloseTimer(timer,force);
            timer.start();
        }
    }


    /**
     * Sends a RST for every tracked flow, iterating a copy of the map. Entries stay in the map and
     * the listener is not told.
     */
    public void flushAll() {
        synchronized (connections) {
            for(Map.Entry<ConnectionKey,ConnectionState> e : ((HashMap<ConnectionKey,ConnectionState>)connections.clone()).entrySet()) {
                TcpPacket resetPacket = buildSegment(e.getKey().reversed(),e.getValue());

                // RST
                resetPacket.addFlags(4);
                sendPacket(resetPacket, e.getKey().reversed());
            }
        }
    }


    /**
     * Our initial sequence is 0 and the SYN takes one number, so the next sequence is acked bytes
     * plus bytes in flight plus 1. Example: 300 acked and 100 unacked give 401.
     */
    public int nextSeq(ConnectionState state) {
        return (int) (state.getBytesSent() + state.getSendOffset() +1);
    }

    /**
     * Expects the incoming orientation (peer as src). Arms the close timer.
     */
    public void close(int srcAddr,int srcPort,int dstAddr,int dstPort) {
        // force is false, so later outgoing data does not cancel this timer.
        scheduleClose(new ConnectionKey(srcAddr,srcPort,dstAddr,dstPort),false);
    }

    /**
     * Takes the outgoing orientation, with this side as source, and looks up the reversed key.
     * Data is dropped without notice when the flow is unknown or canSend is false, as in states 3,
     * 6, 7 and 9.
     */
    public void onData(int srcAddr, int srcPort, int dstAddr, int dstPort, ByteSlice data) {
        if (data==null || data.getLength()==0)
            return;

        ConnectionKey key = new ConnectionKey(srcAddr,srcPort,dstAddr,dstPort);
        synchronized (connections) {
            ConnectionState state = connections.get(key.reversed());
            if (state!=null && state.canSend()) {
                // A forced timer is armed when the peer sends FIN. New outgoing data cancels it,
                // and clearing the slot lets a later close arm a new timer.
                if (state.getCloseTimer()!=null && state.isTimerForced()) {
                    state.getCloseTimer().interrupt();
                    state.setCloseTimer(null,true);
                }

                // Once the bytes received since the last onSendReady reach the amount offered
                // then, onSendReady may fire again. An offered amount of -1 keeps the offer open.
                state.setReceivedSinceOffer(state.getReceivedSinceOffer() +data.getLength());
                if (state.getReceivedSinceOffer() >= state.getOffered() && state.getOffered()!=-1)
                    state.setOfferPending(false);

                state.append(data);
                // With ack false, a segment goes out only if unsent data fits the window.
                sendPending(key, state, false);
            }
        }
    }

    /**
     * Takes the incoming orientation. Sends our FIN unless the flow is gone or inactive, and first
     * cancels any running timer.
     */
    public void closeConnection(ConnectionKey connectionKey) {
        synchronized (connections) {
            ConnectionState state = connections.get(connectionKey);
            if (state==null) // Already closed
                return;

            if (!state.isActive())
                return;

            if (state.getCloseTimer()!=null) {
                // Interrupt current timer, even if it was forced
                state.getCloseTimer().interrupt();
                state.setCloseTimer(null,true);
            }

            // State 8 means the peer already sent FIN, so our FIN leaves only its ACK pending
            // (state 9); otherwise we close first (state 6).
            if (state.getState()==8) {
                state.setState(9);
            } else
                state.setState(6);
            // The FIN is built before bytesSent is raised. It carries the current next sequence,
            // and the increment counts its one sequence number for later acks.
            TcpPacket finPacket = buildSegment(connectionKey.reversed(),state);
            // FIN
            finPacket.addFlags(1);
            state.setBytesSent(state.getBytesSent()+1);
            sendPacket(finPacket,connectionKey.reversed());
        }
    }

    public void setListener(ConnectionListener listener) {
        this.listener=listener;
    }

    /**
     * Takes the outgoing orientation and sends at most one segment. Its size is the smallest of
     * the window room left, the peer MSS and the unsent buffered bytes. Example: window 8192, 1000
     * in flight, MSS 1460 and 5000 buffered give min(7192, 1460, 4000) = 1460. When nothing can be
     * sent, a bare ACK goes out only if ack is true.
     */
    private void sendPending(ConnectionKey reversed, ConnectionState state,boolean ack) {
        int max = state.getWindowBytes() - state.getSendOffset();
        int canSend = Math.min(Math.min(max, state.getPeerMss()),state.getBufferedCount()-state.getSendOffset());
        if (canSend > 0) {
            TcpPacket segment = buildSegment(reversed,state);
            // PSH
            segment.addFlags(8);
            segment.setPayload(state.peekData(canSend));
            // Advance send offset
            state.setSendOffset(state.getSendOffset() + segment.getPayload().getLength());

            sendPacket(segment, reversed);
        } else if (ack) {
            // Send empty ACK packet
            TcpPacket segment = buildSegment(reversed,state);
            sendPacket(segment,reversed);
        }

        // Offers the listener the window room measured before this send, in the incoming
        // orientation.
        scheduleSend(reversed.reversed(), state, max);
    }

    /**
     * Fires onSendReady only when no earlier offer is outstanding. Records the offered amount and
     * resets the received count.
     */
    private void scheduleSend(ConnectionKey reversed, ConnectionState state, int canSend) {
        // No room, no offer.
        if (canSend<=0)
            return;

        if (!state.isOfferPending() && listener!=null) {
            state.setOffered(canSend);
            state.setReceivedSinceOffer(0);
            state.setOfferPending(true);
            listener.onSendReady(this, reversed.srcAddr, reversed.srcPort, reversed.dstAddr, reversed.dstPort, canSend);
        }
    }

    /**
     * Builds the IPv4 packet in the device's buffer. The payload is copied in after the TCP
     * header, the header is serialized in front of it, and the checksum over the IP header and the
     * written bytes comes last.
     */
    private void sendPacket(TcpPacket tcpPacket, ConnectionKey connection) {
        int length = tcpPacket.getHeaderLength() + tcpPacket.getPayload().getLength();

        // Protocol 6 = TCP
        Ipv4Header header=device.createPacket(connection.srcAddr,connection.dstAddr,
                6,length);

        tcpPacket.setIpHeader(header);
        ByteSlice payload = header.getPayload().from(tcpPacket.getHeaderLength());

        if (payload.getLength()>0)
            System.arraycopy(tcpPacket.getPayload().getData(),tcpPacket.getPayload().getOffset(),
                    payload.getData(),payload.getOffset(),
                    tcpPacket.getPayload().getLength());

        // Points the payload at the copy in the outgoing buffer, so serialize and fillChecksum
        // read those bytes.
        tcpPacket.setPayload(payload);

        ByteSlice outBuffer = header.getPayload().first(tcpPacket.getHeaderLength());

        tcpPacket.serialize(outBuffer);


        tcpPacket.fillChecksum(new ByteSlice(header.getPayload().getData(),0,header.headerLength()),
                outBuffer);

        device.send(header);
    }

    /**
     * Takes the outgoing orientation. Builds a bare ACK with the current seq and ack and our
     * window, plus a timestamp option. Its first four bytes are the low 32 bits of the current
     * time in ms, and its last four echo the peer's last timestamp.
     */
    private TcpPacket buildSegment(ConnectionKey connection, ConnectionState state) {
        TcpPacket tcpPacket = new TcpPacket();
        tcpPacket.setSrcPort((short) connection.srcPort);
        tcpPacket.setDstPort((short) connection.dstPort);
        // Casting 65535 to short keeps the 16 bits 0xFFFF.
        tcpPacket.setWindow((short) state.getMaxWindow());
        // ACK
        tcpPacket.setFlags((short) 16);
        tcpPacket.setAck(ackLimit(state));
        tcpPacket.setSeq(nextSeq(state));

        TcpPacket.TcpOption timestampOption = new TcpPacket.TcpOption();
        timestampOption.kind = 8;
        timestampOption.length = 10;

        byte[] peerTimestamp = NetUtils.intToBytes(state.getPeerTimestamp());
        long now = System.currentTimeMillis();

        byte[] data = new byte[8];
        data[0] = (byte) ((now >> 24L) & 0xFFL);
        data[1] = (byte) ((now >> 16L) & 0xFFL);
        data[2] = (byte) ((now >> 8L) & 0xFFL);
        data[3] = (byte) (now & 0xFFL);
        data[4] = peerTimestamp[0];
        data[5] = peerTimestamp[1];
        data[6] = peerTimestamp[2];
        data[7] = peerTimestamp[3];
        timestampOption.data = data;
        tcpPacket.addOption(timestampOption);

        return tcpPacket;
    }


    /**
     * Expects the incoming orientation. Sends RST, drops the state and reports reset=true.
     */
    public void abort(ConnectionKey connection) {
        synchronized (connections) {
            ConnectionState state = connections.get(connection);
            if (state==null)
                return;

            // Send RST segment
            TcpPacket resetPacket = buildSegment(connection.reversed(),state);

            resetPacket.addFlags(4);
            sendPacket(resetPacket,connection.reversed());

            // Removed only after the RST is sent, since the RST is built from this state.
            connections.remove(connection);
            listener.onClosed(this, connection.srcAddr, connection.srcPort, connection.dstAddr, connection.dstPort, true);
        }
    }

    /**
     * Takes the incoming orientation, like abort.
     */
    public void reset(int srcAddr,int srcPort,int dstAddr,int dstPort) {
        abort(new ConnectionKey(srcAddr,srcPort,dstAddr,dstPort));
    }

    /**
     * Starts a reply to original with the ports swapped and our window. Option objects are reused,
     * not copied. Kind 4 (SACK permitted) is dropped, the timestamp is rewritten in the original's
     * own array, and other options such as MSS and window scale are echoed as they are.
     */
    private TcpPacket copyPacket(TcpPacket original,ConnectionState state) {
        TcpPacket reply = new TcpPacket();
        reply.setDstPort(original.getSrcPort());
        reply.setSrcPort(original.getDstPort());
        reply.setUrgentPointer((short) 0);
        reply.setWindow((short) state.getMaxWindow());

        // Copy options
        for (TcpPacket.TcpOption o  : original.getOptions()) {
            if (o.kind!=8 && o.kind!=4)
                reply.addOption(o);
            else if (o.kind==8 && o.data!=null && o.data.length>=8) {
                // Echo the timestamp option with the current time
                long now = System.currentTimeMillis();
                // The peer's send time moves to the echo bytes 4-7, then bytes 0-3 get the low 32
                // bits of our clock.
                o.data[4] = o.data[0];
                o.data[5] = o.data[1];
                o.data[6] = o.data[2];
                o.data[7] = o.data[3];
                o.data[3] = (byte) (now & 0xFFL);
                o.data[2] = (byte) ((now >> 8L) & 0xFFL);
                o.data[1] = (byte) ((now >> 16L) & 0xFFL);
                o.data[0] = (byte) ((now >> 24L) & 0xFFL);

                reply.addOption(o);
            }
        }

        return reply;
    }


    /**
     * RST|ACK whose seq is the peer's ack and whose ack is the peer's seq, used to refuse a
     * segment in states 0 and 3.
     */
    private TcpPacket buildResetPacket(TcpPacket original,ConnectionState state) {
        TcpPacket resetPacket = copyPacket(original,state);
        // RST | ACK
        resetPacket.setFlags((short) 20);
        resetPacket.setSeq(original.getAck());
        resetPacket.setAck(original.getSeq());

        return resetPacket;
    }

    /**
     * Replies with the current sequence and the next expected byte; through copyPacket it echoes
     * the peer's timestamp.
     */
    private TcpPacket buildAckPacket(TcpPacket original,ConnectionState state) {
        TcpPacket ackPacket = copyPacket(original,state);
        ackPacket.setSeq(nextSeq(state));
        ackPacket.setAck(ackLimit(state));
        // ACK
        ackPacket.setFlags((short) 16);

        return ackPacket;
    }


    /**
     * Takes the incoming orientation. Arms the close timer only for an active flow; force marks a
     * timer that outgoing data may cancel.
     */
    public void scheduleClose(ConnectionKey connectionKey,boolean force) {
        synchronized (connections) {
            ConnectionState state = connections.get(connectionKey);
            if (state==null)
                return;

            if (!state.isActive())
                return;

            startTimeout(connectionKey,state,force);
        }
    }

    /**
     * Turns an ack number into bytes newly acked beyond bytesSent, less 1 for our SYN. Example:
     * bytesSent 300 and ack 401 give 100; an old ack gives 0 or less.
     */
    public int bytesAcked(int ack,ConnectionState state) {
        return (int) (ack-state.getBytesSent()-1);
    }

    /**
     * Handles one segment from the peer, keyed in incoming orientation; a flow's first segment
     * creates a fresh entry in state 0.
     */
    public void onPacket(TcpPacket tcpPacket) {
        int syn=(tcpPacket.getFlags() & 2) > 0 ? 1 : 0;
        int rst=(tcpPacket.getFlags() & 4) > 0 ? 1 : 0;
        int ack=(tcpPacket.getFlags() & 0x10) > 0 ? 1 : 0;
        int fin=(tcpPacket.getFlags() & 1) > 0 ? 1 : 0;

        ConnectionKey connection = new ConnectionKey(tcpPacket.getIpHeader().getSource(), tcpPacket.getSrcPort(),
                tcpPacket.getIpHeader().getDestination(), tcpPacket.getDstPort());


        synchronized (connections) {
            ConnectionState state = connections.get(connection);
            if (state==null) {
                state=new ConnectionState();
                connections.put(connection,state);
            }

            if (rst==0) {
                // Options are read from every non-RST segment, not only the SYN, so later segments
                // can change the scale, MSS and timestamp.
                for(TcpPacket.TcpOption option : tcpPacket.getOptions()) {
                    if (option.kind==3) {
                        // Window scale (RFC 7323 allows at most 14)
                        int scale=NetUtils.bytesToInt(option.data);
                        if (scale<0)
                            scale=0;
                        else if (scale>14)
                            scale=14;
                        state.setWindowScale(scale);
                    } else if (option.kind==2) {
                        // MSS
                        state.setPeerMss(NetUtils.bytesToInt(option.data));
                    } else if (option.kind==8) {
                        // Timestamp options
                        state.setPeerTimestamp(NetUtils.bytesToInt(option.data));
                    }
                }

                // peerWindow tracks the peer's latest advertised window.
                if (state.getPeerWindow()!=tcpPacket.getWindow()) {
                    state.setPeerWindow(tcpPacket.getWindow());
                }


                if (state.getState()==0) {
                    TcpPacket synAckPacket=null;

                    // A first segment without SYN gets a RST, and the entry just created is
                    // dropped.
                    if (syn==0) {
                        // Send RST
                        sendPacket(buildResetPacket(tcpPacket,state),connection.reversed());

                        connections.remove(connection);
                        return;
                    } else {
                        // ackNumber is the peer's initial sequence plus 1; every later ack adds
                        // bytesReceived to it.
                        state.setAckNumber(tcpPacket.getSeq() + 1);
                        synAckPacket = buildSynAckPacket(tcpPacket, state);
                        state.setState(3);

                        sendPacket(synAckPacket,connection.reversed());
                    }
                } else if (state.getState()==3) {
                    // Any ACK completes the handshake; a segment without ACK in this state is
                    // answered with RST and the entry is dropped.
                    if (ack!=0) {
                        state.setState(4);
                        // onConnected and the first offer of the whole peer window happen only
                        // when a listener is set.
                        if (listener!=null) {
                            listener.onConnected(this,connection.srcAddr, connection.srcPort, connection.dstAddr, connection.dstPort);
                            scheduleSend(connection,state,state.getWindowBytes());
                        }
                    } else {
                        TcpPacket resetPacket=null;

                        // Send RST
                        resetPacket=buildResetPacket(tcpPacket,state);

                        sendPacket(resetPacket,connection.reversed());

                        connections.remove(connection);
                    }
                } else if (state.getState()==4 || state.getState()==8 || state.getState()==6 || state.getState()==7) {
                    boolean sendAck=false;
                    boolean dataAccepted=false;
                    int finSeq=0;


                    if (state.getState()==4) {
                        // The peer's FIN takes one sequence number, counted after any data it
                        // carries. The forced timer closes our side unless outgoing data cancels
                        // it.
                        if (fin!=0) {
                            finSeq=1;
                            state.setState(8);
                            startTimeout(connection, state, true);
                            sendAck=true;
                        }
                    } else if (state.getState()==6) {
                        // A peer FIN while in state 6 drops the flow at once, and the ACK counts
                        // the FIN's sequence number.
                        if (fin!=0) {
                            connections.remove(connection);
                            listener.onClosed(this, connection.srcAddr, connection.srcPort, connection.dstAddr, connection.dstPort, false);

                            state.setBytesReceived(state.getBytesReceived() + 1);
                            TcpPacket ackPacket=buildAckPacket(tcpPacket,state);
                            sendPacket(ackPacket,connection.reversed());
                            return;
                        } else {
                            // Moves to 7 when the ack covers more than the buffered bytes, and
                            // returns without handling this segment's data.
                            int bytesAcked = bytesAcked(tcpPacket.getAck(), state);
                            if (ack!=0 && bytesAcked>state.getBufferedCount()) {
                                state.setState(7);
                                return;
                            }
                        }
                    } else if (state.getState()==7) {
                        if (fin!=0) {
                            connections.remove(connection);
                            listener.onClosed(this, connection.srcAddr, connection.srcPort, connection.dstAddr, connection.dstPort, false);

                            // Respond with ACK and close connection
                            state.setBytesReceived(state.getBytesReceived() + 1);
                            TcpPacket ackPacket=buildAckPacket(tcpPacket,state);
                            sendPacket(ackPacket,connection.reversed());
                            return;
                        }
                    }


                    // Only in-order data is taken, meaning a seq equal to the next expected byte.
                    // Any other data segment gets an ACK repeating the current ack number, and its
                    // bytes are dropped.
                    if (tcpPacket.getPayload().getLength()>0) {
                        // Send ACK for data packets
                        if (tcpPacket.getSeq()==seqLimit(state)) {
                            state.setBytesReceived(state.getBytesReceived()+tcpPacket.getPayload().getLength());

                            sendAck=true;
                            dataAccepted=true;
                        } else {
                            sendAck=true;
                        }
                    }
                    state.setBytesReceived(state.getBytesReceived()+finSeq);

                    boolean canSend=false;
                    if (ack!=0) {
                        int bytesAcked = bytesAcked(tcpPacket.getAck(), state);

                        // Acked bytes leave the buffer front, sendOffset shrinks by as much
                        // (floored at 0) and bytesSent grows. Example: 100 in flight and 100 acked
                        // give sendOffset 0 and bytesSent raised by 100.
                        if (bytesAcked > 0) {
                            state.removeAcked(bytesAcked);

                            state.setSendOffset(state.getSendOffset()-bytesAcked);
                            if (state.getSendOffset()<0)
                                state.setSendOffset(0);

                            state.setBytesSent(state.getBytesSent() + bytesAcked);
                        }

                        // canSend stays false for a segment without the ACK flag, so only a bare
                        // ACK can answer it.
                        canSend=state.canSend();
                        scheduleSend(connection, state,state.getWindowBytes()-state.getSendOffset());
                    }

                    // When sending is allowed, sendPending carries any needed ACK on a data
                    // segment or sends it bare; otherwise a bare ACK answers data or FIN.
                    if (canSend)
                        sendPending(connection.reversed(), state,sendAck);
                    else if (sendAck) {
                        TcpPacket ackPacket=buildAckPacket(tcpPacket,state);
                        sendPacket(ackPacket,connection.reversed());
                    }


                    // The listener gets the data after the ACK is sent, as the received packet's
                    // payload slice.
                    if (dataAccepted && this.listener!=null) {
                        listener.onData(this,connection.srcAddr,connection.srcPort,connection.dstAddr,connection.dstPort,tcpPacket.getPayload());
                    }

                } else if (state.getState()==9 && ack!=0) {
                    connections.remove(connection);
                    if (listener!=null)
                        listener.onClosed(this, connection.srcAddr, connection.srcPort, connection.dstAddr, connection.dstPort, false);
                }
            } else { // RST packet, close connection
                // A reset drops the entry, and for any connection past state 0 reports
                // reset=true.
                connections.remove(connection);
                if (state.getState()!=0) {
                    listener.onClosed(this, connection.srcAddr, connection.srcPort, connection.dstAddr, connection.dstPort, true);
                }
            }
        }
    }

    /**
     * Next byte expected from the peer: its initial sequence plus 1, plus accepted bytes and FIN.
     * Example: SYN seq 1000 and 50 bytes accepted give 1051. seqLimit returns the same value.
     */
    public int ackLimit(ConnectionState state) {
        return (int) (state.getAckNumber() + state.getBytesReceived());
    }

    public int seqLimit(ConnectionState state) {
        return (int) (state.getBytesReceived()+state.getAckNumber());
    }

    /**
     * Our initial sequence is 0 and we ack the peer's SYN. Options come from the peer's SYN
     * through copyPacket, so its MSS and timestamp are echoed.
     */
    private TcpPacket buildSynAckPacket(TcpPacket original,ConnectionState state) {
        TcpPacket synAckPacket = copyPacket(original,state);

        synAckPacket.setAck(original.getSeq() + 1);
        synAckPacket.setSeq(0);

        // SYN | ACK
        synAckPacket.setFlags((short) 18);

        synAckPacket.setWindow((short) state.getMaxWindow());

        // A window-scale option is present only if the peer sent one, and its shift is replaced by
        // ours.
        for (TcpPacket.TcpOption option : synAckPacket.getOptions()) {
            if (option.kind==3 && option.data!=null && option.data.length>0) { /* Wnd scale*/
                // The window-scale shift we advertise is getOwnWindowScale(), which is 7.
                option.data[0]=(byte)(state.getOwnWindowScale());
            }
        }

        return synAckPacket;
    }


    @Override
    public String toString() {
        return "";
    }
}
