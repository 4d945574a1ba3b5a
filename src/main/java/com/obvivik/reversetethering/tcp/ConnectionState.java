/*
 * Holds the bookkeeping ConnectionManager keeps for one flow: the state code; the peer's window,
 * scale, MSS and timestamp; our sequence counters; and a PacketQueue of outgoing bytes. The buffer
 * front is the oldest unacknowledged byte, sendOffset marks how far sending has reached, and
 * removeAcked drops bytes once the peer acks them. The close-timer fields track the delayed close,
 * and the offer fields gate onSendReady.
 */
package com.obvivik.reversetethering.tcp;

import com.obvivik.reversetethering.util.AppLogger;
import com.obvivik.reversetethering.util.ByteSlice;

class ConnectionState {
    private int peerWindow;
    private int windowScale;
    /**
     * Stays 1 until the peer's MSS option arrives, so segments carry 1 byte before then.
     */
    private int peerMss = 1;
    /**
     * 6 = our FIN sent first, 7 = that FIN acked, 8 = peer FIN received, 9 = both FINs sent and
     * waiting for the last ACK.
     */
    private int state = 0; // 0=new, 3=SYN received, 4=established, 6-9=closing
    private Thread closeTimer;
    private boolean timerForced;
    /**
     * The peer's initial sequence plus 1, set when its SYN arrives.
     */
    private int ackNumber=0;
    /**
     * Bytes the peer has acked, plus 1 for our FIN once sent; ConnectionManager casts sums with it
     * to int, so sequence numbers wrap at 32 bits.
     */
    private long bytesSent=0;
    /**
     * Bytes at the buffer front already sent but not yet acked.
     */
    private int sendOffset=0;
    /**
     * Window we advertise; its low 16 bits go into each segment.
     */
    private int maxWindow=65535;
    private int ownWindowScale=7;

    /**
     * Bytes supplied through onData since the last onSendReady, compared with offered, the amount
     * that offer named.
     */
    private int receivedSinceOffer=0;
    private int offered=0;

    /**
     * Outgoing bytes not yet acked, oldest first.
     */
    private PacketQueue buffer=new PacketQueue();
    /**
     * In-order bytes accepted from the peer, plus 1 for its FIN.
     */
    private long bytesReceived=0;

    private int peerTimestamp=0;
    private boolean offerPending=false;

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
     * forced lets new outgoing data in ConnectionManager.onData cancel this timer.
     */
    public void setCloseTimer(Thread timer,boolean forced) {
        timerForced=forced;
        closeTimer=timer;
    }

    public void setOfferPending(boolean offerPending) {
        this.offerPending = offerPending;
    }


    public int getPeerMss() {
        return peerMss;
    }

    public void setPeerMss(int peerMss) {
        this.peerMss = peerMss;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived=bytesReceived;
    }

    public int getMaxWindow() {
        return maxWindow;
    }

    public void setWindowScale(int windowScale) {
        this.windowScale =windowScale;
    }

    public int getBufferedCount() {
        return buffer.getLength();
    }

    public void setPeerWindow(int peerWindow) {
        this.peerWindow = peerWindow;
    }

    public int getPeerWindow() {
        return peerWindow;
    }

    public void setSendOffset(int sendOffset) {
        this.sendOffset = sendOffset;
    }

    /**
     * The peer's last advertised window, scaled. Example: window 1024 with shift 3 gives 8192.
     */
    public int getWindowBytes() {
        // onPacket clamps the scale to 14, so 65535 shifted by 14 still fits in an int.
        return (int) (peerWindow * Math.pow(2, windowScale));
    }

    public void removeAcked(int bytesAcked) {
        try {
            // If discard throws, the error is logged and the whole buffer, sent or unsent, is
            // replaced by an empty queue.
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
     * Returns up to numbytes starting at sendOffset, never past the buffer end, or ByteSlice.EMPTY
     * when every buffered byte has been sent.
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

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setPeerTimestamp(int peerTimestamp) {
        this.peerTimestamp=peerTimestamp;
    }

    public int getAckNumber() {
        return ackNumber;
    }

    public void setReceivedSinceOffer(int n) {
        this.receivedSinceOffer =n;
    }

    /**
     * Always 7, since no setter writes it.
     */
    public int getOwnWindowScale() {
        return ownWindowScale;
    }

    public void setOffered(int n) {
        this.offered=n;
    }

    public int getPeerTimestamp() {
        return peerTimestamp;
    }

    public boolean isOfferPending() {
        return offerPending;
    }

    public int getReceivedSinceOffer() {
        return receivedSinceOffer;
    }
    public int getOffered() {
        return offered;
    }

    public Thread getCloseTimer() {
        return closeTimer;
    }

    public boolean isTimerForced() {
        return timerForced;
    }

    /**
     * False in states 3, 6, 7 and 9, so such flows take no close timer and no new data; true in 0,
     * 4 and 8.
     */
    public boolean isActive() {
        return state != 6 && state != 7 && state != 9 && state != 3;
    }

    public boolean canSend() {
        return isActive();
    }
}
