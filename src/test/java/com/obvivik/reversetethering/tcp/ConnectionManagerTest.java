/*
 * Tests ConnectionManager's TCP handling for the phone's connections. Each test feeds hand-built
 * segments from PHONE to LOCAL:80 through phone, which parses them as the app would and returns
 * what the manager wrote to the in-memory tun. server pushes data the other way. The listener
 * turns every callback into a string in events, so a test can check the segments written and the
 * callbacks together. Sequence numbers start at 1000 on the phone's side and at 0 on the
 * manager's.
 */
package com.obvivik.reversetethering.tcp;

import static com.obvivik.reversetethering.ip.TestPackets.*;
import static org.junit.Assert.assertEquals;

import com.obvivik.reversetethering.ip.Ipv4Header;
import com.obvivik.reversetethering.ip.PacketWriter;
import com.obvivik.reversetethering.util.ByteSlice;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.*;

public class ConnectionManagerTest {
    private final ByteArrayOutputStream tun = new ByteArrayOutputStream();
    private final ConnectionManager manager = new ConnectionManager(new PacketWriter(tun));
    private final List<String> events = new ArrayList<>();

    {
        manager.setListener(new ConnectionManager.ConnectionListener() {
            public void onConnected(ConnectionManager m, int sa, int sp, int da, int dp) { events.add("connected"); }
            public void onSendReady(ConnectionManager m, int sa, int sp, int da, int dp, int n) { events.add("ready " + n); }
            public void onClosed(ConnectionManager m, int sa, int sp, int da, int dp, boolean reset) {
                // Closes record the phone's source port, which tells the tests' connections apart.
                events.add((reset ? "reset " : "closed ") + sp);
            }
            public void onData(ConnectionManager m, int sa, int sp, int da, int dp, ByteSlice d) {
                events.add(new String(d.getData(), d.getOffset(), d.getLength()));
            }
        });
    }

    /** Hands the manager a segment from the phone (MSS 100 on a SYN, window 150); returns its answers. */
    private List<byte[]> phone(int port, int seq, int ack, int flags, String data) {
        // Only a SYN carries the MSS option; every segment advertises a window of 150.
        byte[] p = ip(6, tcp(port, 80, seq, ack, flags, (flags & SYN) != 0 ? 100 : 0, 150, data.getBytes()));
        Ipv4Header header = new Ipv4Header().parse(new ByteSlice(p));
        manager.onPacket(new TcpPacket().parse(header, header.getPayload()));
        return split(tun);
    }

    private void open(int port) {
        // The manager answers SYN 1000 with SYN|ACK seq 0, ack 1001. The phone's ACK at 1001 (ack
        // 1) completes the handshake and gets no reply.
        byte[] synAck = phone(port, 1000, 0, SYN, "").get(0);
        assertEquals(List.of(SYN | ACK, 0, 1001), List.of(flags(synAck), seq(synAck), ack(synAck)));
        assertEquals(0, phone(port, 1001, 1, ACK, "").size());
    }

    /** The one packet written within 3 s (the close timer waits 2 s). */
    private byte[] later() throws InterruptedException {
        // Polls every 10 ms, up to 300 times.
        for (int i = 0; i < 300 && tun.size() == 0; i++) Thread.sleep(10);
        return split(tun).get(0);
    }

    private List<byte[]> server(String data) {
        // Data from the server side, addressed from LOCAL:80 to the phone's port 40000.
        manager.onData(LOCAL, 80, PHONE, 40000, new ByteSlice(data.getBytes()));
        return split(tun);
    }

    @Test
    public void handshakeThenDataInOrderIsDeliveredAndDataOutOfOrderOnlyAcked() {
        open(40000);
        // 1001 + 5 bytes = 1006.
        assertEquals(1006, ack(phone(40000, 1001, 1, PSH | ACK, "hello").get(0)));
        // Seq 1010 leaves a gap after 1006, so the segment is not delivered and the ack stays at
        // 1006.
        assertEquals(1006, ack(phone(40000, 1010, 1, PSH | ACK, "late").get(0)));
        assertEquals(List.of("connected", "ready 150", "hello"), events);
    }

    @Test
    public void dataArrivingWithThePhonesFinIsDeliveredAndAckedWithTheFin() {
        open(40000);
        // 3 bytes plus one for the FIN: 1001 + 4 = 1005.
        assertEquals(1005, ack(phone(40000, 1001, 1, FIN | PSH | ACK, "bye").get(0)));
        assertEquals("bye", events.get(events.size() - 1));
    }

    @Test
    public void segmentsKeepToThePhonesMssAndWindow() {
        open(40000);
        // The phone allows 100 bytes per segment and 150 in flight. Seq 1 carries bytes 1-100, the
        // next call sends the 50 bytes left in the window at seq 101, and "c" finds the window
        // full.
        byte[] first = server("a".repeat(400)).get(0);
        assertEquals(1, seq(first));
        assertEquals("a".repeat(100), data(first));
        byte[] second = server("b".repeat(100)).get(0);
        assertEquals(101, seq(second));
        assertEquals("a".repeat(50), data(second));
        assertEquals(0, server("c").size());
        // Acking 151 reopens the window, and the next 100 queued bytes go out at seq 151.
        byte[] third = phone(40000, 1001, 151, ACK, "").get(0);
        assertEquals(151, seq(third));
        assertEquals("a".repeat(100), data(third));
    }

    @Test
    public void anAckBeyondTheBufferedBytesEmptiesTheBufferForLaterData() {
        ConnectionState state = new ConnectionState();
        state.append(new ByteSlice("abc".getBytes()));
        // The ack reaches one past the 3 buffered bytes; the buffer must still start afresh at
        // "def".
        state.removeAcked(4);
        state.append(new ByteSlice("def".getBytes()));
        ByteSlice next = state.peekData(3);
        assertEquals("def", new String(next.getData(), next.getOffset(), next.getLength()));
    }

    @Test
    public void serverCloseSendsFinAfterTwoSecondsAndThePhonesFinEndsTheConnection() throws Exception {
        open(40000);
        manager.close(PHONE, 40000, LOCAL, 80);
        // Nothing goes out at once; the FIN waits for the 2 s timer.
        assertEquals(0, tun.size());
        byte[] fin = later();
        // No data was sent, so the FIN takes seq 1.
        assertEquals(List.of(FIN | ACK, 1), List.of(flags(fin), seq(fin)));
        // The phone's FIN at 1001 with ack 2 covers the app's FIN; the manager answers it with ack
        // 1002.
        assertEquals(1002, ack(phone(40000, 1001, 2, FIN | ACK, "").get(0)));
        assertEquals("closed 40000", events.get(events.size() - 1));
    }

    @Test
    public void resetsCloseConnectionsAndUnknownSegmentsAreReset() {
        open(40000);
        // A reset from the phone is not answered.
        assertEquals(0, phone(40000, 1001, 1, RST, "").size());
        assertEquals("reset 40000", events.get(events.size() - 1));
        open(40001);
        manager.reset(PHONE, 40001, LOCAL, 80);
        assertEquals(RST | ACK, flags(split(tun).get(0)));
        assertEquals("reset 40001", events.get(events.size() - 1));

        events.clear();
        // A segment on an unknown port gets RST|ACK whose seq is the stray segment's ack, 7, and
        // it raises no callback.
        byte[] reset = phone(40002, 5000, 7, ACK, "stray").get(0);
        assertEquals(List.of(RST | ACK, 7), List.of(flags(reset), seq(reset)));
        assertEquals(List.of(), events);
    }
}
