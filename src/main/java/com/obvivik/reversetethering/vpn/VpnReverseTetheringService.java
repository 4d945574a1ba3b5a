/*
 * Routes all IPv4 traffic into a tun interface and, through VpnPacketRouter, over an AdbTunnel.
 * start() launches a worker thread whose run() builds the interface, wraps its output in a
 * PacketWriter and router, then reads packets, parses their IPv4 headers and hands them to the
 * router. Packets arriving from the tunnel enter through sendMessage. Events from run() reach the
 * ServiceListener through a Handler on the thread that called start(), while router statistics are
 * forwarded directly by tunnelListener. tunInterface, tunnel and connection are plain fields
 * shared by the caller and the worker, and the public startTunnel may come before or after the
 * interface exists.
 */
package com.obvivik.reversetethering.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.obvivik.reversetethering.ip.Ipv4Header;
import com.obvivik.reversetethering.ip.PacketWriter;
import com.obvivik.reversetethering.transport.AdbTunnel;
import com.obvivik.reversetethering.transport.TunnelPacket;
import com.obvivik.reversetethering.util.AppLogger;
import com.obvivik.reversetethering.util.ByteSlice;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class VpnReverseTetheringService extends VpnService implements Handler.Callback, Runnable {

    private Handler handler;
    private Thread thread;
    private ParcelFileDescriptor tunInterface;

    /**
     * Null until the private startTunnel runs; sendMessage and the read loop skip packets while it
     * is null.
     */
    private VpnPacketRouter tunnel;
    private AdbTunnel connection;
    /**
     * Passed to each new VpnPacketRouter; set together with connection by the public startTunnel.
     */
    private boolean sharedConnection = false;
    private long startTime = 0;
    private ServiceListener listener;

    public class LocalBinder extends Binder {
        public VpnReverseTetheringService getService() {
            return VpnReverseTetheringService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Forwards router statistics to the ServiceListener on whatever thread the router calls from;
     * onStopped also tears down the interface and stops the service.
     */
    private VpnPacketRouter.StatsListener tunnelListener = new VpnPacketRouter.StatsListener() {
        @Override
        public void onStopped() {
            stopTunnel();
            if (listener != null) {
                listener.onTunnelLost(false);
            }
            stopSelf();
        }

        @Override
        public void onPendingChanged(int pendingConnections) {
            if (listener != null) {
                listener.onPendingChanged(pendingConnections);
            }
        }

        @Override
        public void onBytesSent(long bytesSent) {
            if (listener != null) {
                listener.onSentBytes(bytesSent);
            }
        }

        @Override
        public void onBytesReceived(long bytesReceived) {
            if (listener != null) {
                listener.onReceivedBytes(bytesReceived);
            }
        }
    };

    /**
     * Device-bound packets from the router are written to the tun descriptor through PacketWriter,
     * so tunInterface must already be established.
     */
    private void startTunnel(AdbTunnel connection) {
        FileOutputStream tunOut = new FileOutputStream(tunInterface.getFileDescriptor());
        PacketWriter packetWriter = new PacketWriter(tunOut);
        tunnel = new VpnPacketRouter(packetWriter, connection, sharedConnection);
        tunnel.setListener(tunnelListener);
    }

    private void stopTunnel() {
        if (tunnel != null) {
            tunnel.stop();
        }
        // If thread is null the interrupt throws, and the catch logs it instead of aborting the
        // teardown.
        try {
            thread.interrupt();
            AppLogger.log(this, "Interrupting thread");
        } catch (Exception e) {
            AppLogger.log(this, "Interrupting thread error: " + e);
        }
        try {
            tunInterface.close();
        } catch (Exception e) {
            // ignore
        }
        PacketReader.prepareVpn();
    }

    private void establishVpn() {
        VpnService.Builder builder = new VpnService.Builder().setSession("ReverseTethering");

        // Closes any interface from an earlier run; with none yet, the call throws on null and is
        // ignored.
        try {
            tunInterface.close();
        } catch (Exception e) {
            // ignore
        }
        AppLogger.log(this, "Starting VPN service ");

        startTime = System.currentTimeMillis();

        // Blocking mode pairs with the SimplePacketReader that PacketReader.create picks on the
        // same versions, so each read waits for a packet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setBlocking(true);
        // One /32 address, a default route that sends all IPv4 traffic into the interface, one DNS
        // server and a 24576-byte MTU. establish() returns null if the app has not been prepared
        // for VPN; the getFileDescriptor call in run then throws into its generic catch.
        tunInterface = builder.addDnsServer("8.8.8.8")
                .addAddress("10.0.0.2", 32)
                .addRoute("0.0.0.0", 0)
                .setMtu(24576)
                .establish();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                throw new RuntimeException("Could not get ConnectivityManager!");
            }
            // Each network whose interface name contains tun becomes the sole underlying network,
            // so when several match, the last one listed wins.
            for (Network network : connectivityManager.getAllNetworks()) {
                AppLogger.log(this, "Found network: " + network.toString());

                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                if (linkProperties != null && linkProperties.getInterfaceName() != null
                        && linkProperties.getInterfaceName().contains("tun")) {
                    setUnderlyingNetworks(new Network[]{network});
                    AppLogger.log(this, "Setting underlying network: " + linkProperties);
                }
            }
        }

        AppLogger.log(this, "Started VPN");
    }


    /**
     * Starts the VPN thread
     */
    public void start() {
        // Created on the first start() call and bound to that thread's Looper, so every post from
        // run() executes there.
        if (handler == null) {
            handler = new Handler(this);
        }
        // The old thread is only interrupted, not joined, so both can run for a short time; it
        // leaves the interface to the new thread (see run()).
        if (thread != null) {
            thread.interrupt();
        }
        thread = new Thread(this, "RTVpnServiceThread");
        thread.start();
    }

    /**
     * Sets the connection and starts the tunnel if the interface is established
     */
    public void startTunnel(AdbTunnel connection, boolean sharedConnection) {
        this.connection = connection;
        this.sharedConnection = sharedConnection;
        if (tunInterface != null) {
            startTunnel(connection);
        }
    }

    public void sendMessage(TunnelPacket tunnelPacket) {
      if (tunnel != null) {
          tunnel.handleTunnelPacket(tunnelPacket);
      }
    }

    public void setListener(ServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Requires startTunnel(AdbTunnel, boolean) and setListener to have been called first, since
     * connection and listener are used without null checks.
     */
    public void shutdown() {
        // With the connection down, no packet is sent and teardown starts at once; an interrupt
        // during the sleep is printed and teardown continues.
        if (connection.isConnected()) {
            // Send a final packet and wait briefly before stopping
            TunnelPacket packet = new TunnelPacket();
            packet.setStreamId(1);
            packet.setFlags(10);
            connection.sendBytes(packet.toBytes());
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        stopTunnel();
        stopSelf();
        // Called directly on the caller's thread, unlike the handler-posted onServiceStopped from
        // run().
        listener.onServiceStopped();
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message != null) {
            // message.what is used as a string resource id for the toast.
            Toast.makeText(this, message.what, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returning START_STICKY ensures that the service is recreated when it is killed
        return START_STICKY;
    }

    @Override
    public void run() {
        try {
            establishVpn();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onTunnelEstablished();
                    }
                }
            });

            // Needs the descriptor made by establishVpn. The router is then built on the same
            // interface, using the connection stored by the public startTunnel if that ran
            // earlier.
            PacketReader packetReader = PacketReader.create(tunInterface.getFileDescriptor());

            startTunnel(connection);

            // 32767 bytes leaves room above the 24576-byte MTU, so one read holds a whole packet.
            ByteBuffer buffer = ByteBuffer.allocate(32767);
            Ipv4Header ipv4Header = new Ipv4Header();

            // Interrupts come from start(), stopTunnel and onDestroy; the flag is checked once per
            // packet.
            while (!Thread.currentThread().isInterrupted()) {
                int packetSize = packetReader.readPacket(buffer.array());
                if (packetSize == 0) {
                    continue;
                }
                // The same buffer and Ipv4Header are reused for every packet, so each read
                // overwrites the data of the one before.
                ipv4Header.parse(new ByteSlice(buffer.array(), 0, packetSize));
                if (tunnel != null) {
                    tunnel.handleDevicePacket(ipv4Header);
                }
            }

        } catch (InterruptedException e) {
            AppLogger.log(this, e.toString());
            // Kept, so that the intended stop posts nothing below.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // An error after an interrupt is treated as part of the stop and reported to no one.
            if (!Thread.currentThread().isInterrupted()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onTunnelLost(false);
                        }
                    }
                });
                e.printStackTrace();
            }
        } finally {
            // A thread that start() has replaced leaves the interface, by then the new thread's,
            // alone.
            if (thread == Thread.currentThread()) {
                try {
                    tunInterface.close();
                } catch (Exception e) {
                    // ignore
                }
                tunInterface = null;

                AppLogger.log(this, "Set interface to null");
            }
            // onServiceStopped is posted only when the loop ended without an interrupt, as after
            // an error; shutdown reports it itself.
            if (!Thread.currentThread().isInterrupted()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onServiceStopped();
                        }
                    }
                });
            }
        }
    }

    /**
     * Receives traffic counters, pending connection counts and tunnel lifecycle events from this
     * service.
     */
    interface ServiceListener {
        void onSentBytes(long sentBytes);

        void onReceivedBytes(long receivedBytes);

        void onPendingChanged(int pendingConnections);

        void onTunnelEstablished();

        void onTunnelLost(boolean reconnect);

        void onServiceStopped();
    }
}
