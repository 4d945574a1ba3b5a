/*
 * Runs a proxy controller and a VPN controller side by side over one AdbTunnel and presents them
 * to the outer listener as a single strategy. A ReceiveThread reads tunnel packets and
 * handlePacket routes them by stream id. Each controller reports through its own listener: counts
 * and byte totals are summed before being forwarded, onConnected fires only after both have
 * started and onIdle only after both have stopped. startTethering has to run first, as it sets the
 * listener and context that later calls use.
 */
package com.obvivik.reversetethering.relay;

import android.content.Context;

import com.obvivik.reversetethering.TetherListener;
import com.obvivik.reversetethering.TetherStrategy;
import com.obvivik.reversetethering.transport.AdbTunnel;
import com.obvivik.reversetethering.transport.TunnelPacket;
import com.obvivik.reversetethering.tunnel.Mode2Controller;
import com.obvivik.reversetethering.util.AppLogger;
import com.obvivik.reversetethering.util.ByteSlice;
import com.obvivik.reversetethering.vpn.VpnController;

import java.net.SocketTimeoutException;

/**
 * Combines the proxy based controller and the VPN based controller. Packets received over ADB
 * are dispatched to one of them by their transport protocol.
 */
public class TetherManager implements TetherStrategy {

    private Context context;
    private AdbTunnel connection;
    private TetherListener listener;

    /**
     * Makes stop(boolean) act once per session; startWithConnection clears it.
     */
    private boolean stopped = false;
    /**
     * Set by each controller's onConnected and cleared together once onConnected has been
     * forwarded.
     */
    private boolean proxyStarted = false;
    private boolean vpnStarted = false;
    private boolean proxyStopped = false;
    private boolean vpnStopped = false;
    private ReceiveThread receiveThread;

    /**
     * Each side's latest figures; the controllers' listeners overwrite them and the outer listener
     * is sent the sum.
     */
    private int proxyConnections = 0;
    private int vpnConnections = 0;

    /**
     * If the proxy reports 100 and the VPN 50, the outer listener sees 150.
     */
    private long proxyRxBytes = 0;
    private long vpnRxBytes = 0;

    private long proxyTxBytes = 0;
    private long vpnTxBytes = 0;

    private TetherListener proxyListener = new TetherListener() {
        @Override
        public void onConnected() {
            AppLogger.log(this, "Proxy started");
            proxyStarted = true;
            notifyStartedIfReady();
        }

        @Override
        public void onConnectionCountChanged(int count) {
            proxyConnections = count;
            reportConnections();
        }

        @Override
        public void onRxBytes(long bytes) {
            proxyRxBytes = bytes;
            reportRxBytes();
        }

        @Override
        public void onAdbLost(boolean reconnecting) {
            AppLogger.log(this, "Proxy error");
            // Either controller losing the link stops the whole manager.
            stop(reconnecting);
        }

        @Override
        public void onIdle() {
            AppLogger.log(this, "Proxy stopped");
            proxyStopped = true;
            notifyStoppedIfReady();
        }

        @Override
        public void onTxBytes(long bytes) {
            proxyTxBytes = bytes;
            reportTxBytes();
        }
    };

    private TetherListener vpnListener = new TetherListener() {
        @Override
        public void onConnected() {
            AppLogger.log(this, "Vpn started");
            vpnStarted = true;
            notifyStartedIfReady();
        }

        @Override
        public void onConnectionCountChanged(int count) {
            vpnConnections = count;
            reportConnections();
        }

        @Override
        public void onRxBytes(long bytes) {
            vpnRxBytes = bytes;
            reportRxBytes();
        }

        @Override
        public void onAdbLost(boolean reconnecting) {
            AppLogger.log(this, "vpn error");
            stop(reconnecting);
        }

        @Override
        public void onIdle() {
            AppLogger.log(this, "vpn stopped");
            vpnStopped = true;
            notifyStoppedIfReady();
        }

        @Override
        public void onTxBytes(long bytes) {
            vpnTxBytes = bytes;
            reportTxBytes();
        }
    };

    /**
     * With reconnect both controllers are kept and only the receive thread ends, so
     * startWithConnection can resume on a new tunnel; otherwise stop(context) shuts everything
     * down. The outer listener hears onAdbLost once, since a second error from the other
     * controller finds stopped already set.
     */
    private void stop(boolean reconnect){
        if(stopped) return;
        stopped = true;

        if(reconnect){
            if(receiveThread != null){
                receiveThread.interrupt();
                receiveThread = null;
            }
        }else {
            stop(context);
        }

        if(listener != null){
            listener.onAdbLost(reconnect);
        }
    }

    private void reportConnections(){
        if(listener != null){
            listener.onConnectionCountChanged(proxyConnections + vpnConnections);
        }
    }

    private void reportRxBytes(){
        if(listener != null){
            listener.onRxBytes(proxyRxBytes + vpnRxBytes);
        }
    }

    private void reportTxBytes(){
        if(listener != null){
            listener.onTxBytes(proxyTxBytes + vpnTxBytes);
        }
    }

    /**
     * Example: the proxy starts and nothing is sent; when the VPN starts, onConnected goes out and
     * both flags clear, so a later start from one side alone is not reported.
     */
    private void notifyStartedIfReady(){
        if(listener != null && proxyStarted && vpnStarted){
            listener.onConnected();
            proxyStarted = false;
            vpnStarted = false;
        }
    }

    private void notifyStoppedIfReady(){
        if(listener != null && proxyStopped && vpnStopped){
            listener.onIdle();
            proxyStopped = false;
            vpnStopped = false;
        }
    }

    /**
     * Created with the manager, so stop and isActive have objects to call before any start;
     * startWithConnection replaces proxy.
     */
    private VpnController vpn = new VpnController();
    private Mode2Controller proxy = new Mode2Controller();

    /**
     * Shuts down the thread and both controllers; unlike stop(boolean) it neither sets stopped nor
     * notifies the listener.
     */
    @Override
    public void stop(Context context) {
        if(receiveThread != null){
            receiveThread.interrupt();
        }
        if(proxy != null){
            proxy.stop(context);
        }
        if(vpn != null){
            vpn.stop(context);
        }
    }

    /**
     * Restarts on a new tunnel with the context kept from startTethering: the VPN is restarted,
     * the proxy is replaced by a fresh controller, and proxyStarted is cleared so onConnected
     * waits for the new proxy again.
     */
    @Override
    public void startWithConnection(AdbTunnel connection) {
        stopped = false;
        this.connection = connection;
        receiveThread = new ReceiveThread();
        receiveThread.start();
        vpn.startWithConnection(connection);

        proxy = new Mode2Controller();
        proxy.startTethering(context, connection, proxyListener, true);
        proxyStarted = false;
    }

    /**
     * Handle packet coming from ADB; Dispatch them either to proxy or vpn
     */
    public void handlePacket(TunnelPacket packet){
        // Stream ids 1, 0x06 and 0x11 go to the VPN and 2 and 5 to the proxy; any other packet is
        // logged and dropped.
        if (packet.getStreamId() == 1
                || packet.getStreamId() == 0x06
                || packet.getStreamId() == 0x11){
           vpn.sendPacket(packet);
        }else if(packet.getStreamId() == 2 || packet.getStreamId() == 5){
            proxy.handlePacket(packet);
        }else{
            AppLogger.log(this, "Unhandled transport protocol: "+ packet.getStreamId());
        }
    }

    /**
     * True only while both controllers are active.
     */
    @Override
    public boolean isActive() {
        return proxy.isActive() && vpn.isActive();
    }

    /**
     * Both controllers get this manager's own listeners, and true for sharedConnection whatever
     * the argument, so their events are merged here.
     */
    @Override
    public boolean startTethering(Context context, AdbTunnel connection, TetherListener listener, boolean sharedConnection) {
        this.listener = listener;
        this.context = context;
        this.connection = connection;
        proxy.startTethering(context, connection, proxyListener, true);
        vpn.startTethering(context, connection, vpnListener, true);

        // On a shared connection no receive thread is started here.
        if (!sharedConnection) {
            receiveThread = new ReceiveThread();
            receiveThread.start();
        }
        return true;
    }

    private class ReceiveThread extends Thread{
        @Override
        public void run() {
            // One packet object is reused; each parse overwrites it, and handlePacket finishes
            // before the next receive.
            TunnelPacket packet = new TunnelPacket();
            while (!isInterrupted()){
                try {
                    packet.parse(new ByteSlice(connection.receive()));
                } catch (SocketTimeoutException ignored){
                    // A receive timeout just loops, so the interrupt flag is checked again.
                    continue;
                }catch (Exception e){
                    // An error after an interrupt counts as a requested stop and ends the thread
                    // quietly; otherwise it is a lost link, and stop(false) shuts everything down
                    // and reports onAdbLost(false).
                    if(!isInterrupted()){
                        AppLogger.log(this, "Exception while receiving from ADB: "+ e);
                        TetherManager.this.stop(false);
                    }
                    return;
                }
                handlePacket(packet);
            }
        }
    }
}
// vim: ts=4:sw=4
