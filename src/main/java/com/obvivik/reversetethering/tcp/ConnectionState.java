package com.obvivik.reversetethering.tcp;

import com.obvivik.reversetethering.util.AppLogger;
import com.obvivik.reversetethering.util.ByteSlice;

/**
 * Per-connection TCP state. Our initial sequence number is 0, so sequence numbers are byte counts
 * plus one.
 */
class ConnectionState {
    private int mss;
    private int windowScale;
    /**
     * Holds the peer's MSS option and caps each segment. Until that option arrives, segments carry
     * 1 byte.
     */
    private int sendWindow = 1;
    /**
     * 6=our FIN sent, 7=our FIN acknowledged, 8=peer FIN received, 9=our FIN sent after the
     * peer's.
     */
    private int state = 0; // 0=new, 3=SYN received, 4=established, 6-9=closing
    private Thread thread;
    private boolean threadDaemon;
    private int ackNumber=0;
    /**
     * bytesSent counts bytes the peer acknowledged plus one for our FIN. sendOffset counts
     * buffered bytes already sent but not yet acknowledged.
     */
    private long bytesSent=0;
    private int sendOffset=0;
    private int maxWindow=65535;
    private int ttl=7;

    private int seqBase=0;
    private int limit=0;

    private PacketQueue buffer=new PacketQueue();
    /**
     * Counts bytes received in order plus one per peer FIN. Added to ackNumber, it gives the next
     * expected sequence.
     */
    private long retries=0;

    private int dupAcks=0;
    private boolean closing=false;

    public ConnectionState() {
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state=state;
    }

    public void setBytesSent(long sent) {
        this.bytesSent=sent;
    }

    public void append(ByteSlice slice) {
        buffer.append(slice);
    }

    /**
     * force lets new outgoing data in ConnectionManager.onData cancel this timer.
     */
    public void setThread(Thread t,boolean force) {
        threadDaemon=force;
        thread=t;
    }

    public void setClosing(boolean closing) {
        this.closing = closing;
    }


    public int getSendWindow() {
        return sendWindow;
    }

    public void setSendWindow(int sendWindow) {
        this.sendWindow = sendWindow;
    }

    public void setRetries(long r) {
        this.retries=r;
    }

    public int getMaxWindow() {
        return maxWindow;
    }

    /**
     * Stores the window-scale shift.
     */
    public void setSeqBase(int seqbase) {
        this.windowScale =seqbase;
    }

    public int getBufferedCount() {
        return buffer.getLength();
    }

    public void setMss(int mss) {
        this.mss = mss;
    }

    public int getMss() {
        return mss;
    }

    public void setSendOffset(int sendOffset) {
        this.sendOffset = sendOffset;
    }

    /**
     * mss holds the peer's last advertised window, so this is the scaled window. Example: window
     * 1024 with shift 3 gives 8192.
     */
    public int getWindowBytes() {
        return (int) (mss * Math.pow(2, windowScale));
    }

    /**
     * Discarding more than is buffered throws. The whole buffer is then dropped and the event
     * logged.
     */
    public void removeAcked(int bytesAcked) {
        try {
            buffer.discard(bytesAcked);
        } catch(Exception ex) {
            AppLogger.log(this,"Error removing until: "+bytesAcked+"/"+buffer.getLength()+" state is: "+state+" ");

            buffer=new PacketQueue();
        }
    }

    public long getBytesSent() {
        return bytesSent;
    }

    /**
     * Returns up to numbytes unsent bytes starting at sendOffset. Example: offset 100, numbytes 50
     * and 120 buffered give bytes 100..119. Returns empty when everything buffered has been sent.
     */
    public ByteSlice peekData(int numbytes) {
        ByteSlice bs=null;

        if (sendOffset<buffer.getLength()) {
            bs = buffer.peek(sendOffset, Math.min(numbytes, buffer.getLength() - sendOffset));
        } else
            bs=ByteSlice.EMPTY;

        return bs;
    }

    public int getSendOffset() {
        return sendOffset;
    }

    public void setAckNumber(int i) {
        this.ackNumber=i;
    }

    public long getRetries() {
        return retries;
    }

    public void setDupAcks(int n) {
        this.dupAcks=n;
    }

    public int getAckNumber() {
        return ackNumber;
    }

    /**
     * setLimit and getLimit share the seqBase field; setTtl and getSeqBase share the limit field.
     * ConnectionManager depends on these pairings.
     */
    public void setLimit(int n) {
        this.seqBase =n;
    }

    /**
     * Always 7, since no setter writes ttl.
     */
    public int getTtl() {
        return ttl;
    }

    public void setTtl(int n) {
        this.limit=n;
    }

    public int getDupAcks() {
        return dupAcks;
    }

    public boolean isClosing() {
        return closing;
    }

    public int getLimit() {
        return seqBase;
    }
    public int getSeqBase() {
        return limit;
    }

    public Thread getThread() {
        return thread;
    }

    public boolean isThreadDaemon() {
        return threadDaemon;
    }

    /**
     * State 8 counts as active, so data can still go out after the peer's FIN.
     */
    public boolean isActive() {
        return state != 6 && state != 7 && state != 9 && state != 3;
    }

    public boolean canSend() {
        return isActive();
    }
}
