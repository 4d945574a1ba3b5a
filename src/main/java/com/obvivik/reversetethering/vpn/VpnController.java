/*
 * Runs tethering in VPN mode by handing the tunnel to a bound VpnReverseTetheringService.
 * startTethering stores the context, tunnel, listener and sharing flag. It then either asks the
 * user for VPN consent through ActivityResultActivity or, when VpnService.prepare returns null,
 * goes straight to onResult. A positive result binds the service, and the connection callback
 * gives the service the listener and tunnel and starts it. Service events are then forwarded to
 * the TetherListener until stop or a lost tunnel unbinds it, and a non-null service field is what
 * marks the strategy as active.
 */
package com.obvivik.reversetethering.vpn;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;

import com.obvivik.reversetethering.TetherListener;
import com.obvivik.reversetethering.TetherStrategy;
import com.obvivik.reversetethering.transport.AdbTunnel;
import com.obvivik.reversetethering.transport.TunnelPacket;
import com.obvivik.reversetethering.util.AppLogger;
import com.obvivik.reversetethering.ui.ActivityResultActivity;

public class VpnController implements TetherStrategy, ActivityResultActivity.ResultCallback {
    private Context context;
    private TetherListener callback;
    /**
     * Set only once the bind completes and cleared on unbind or disconnect; every call into the
     * service checks it first.
     */
    private VpnReverseTetheringService service;
    /**
     * Kept so that a tunnel supplied before the bind completes is still handed over in
     * onServiceConnected.
     */
    private AdbTunnel connection;
    private boolean sharedConnection = false;


    private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The cast requires the binder to be the service's LocalBinder.
            service = ((VpnReverseTetheringService.LocalBinder) iBinder).getService();
            // The listener is attached before startTunnel and start, so events those calls raise
            // already reach this controller.
            service.setListener(serviceListener);
            service.startTunnel(connection, sharedConnection);
            service.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only drops the reference; the TetherListener is not told.
            service = null;
        }

    };

    private VpnReverseTetheringService.ServiceListener serviceListener = new VpnReverseTetheringService.ServiceListener() {
        @Override
        public void onTunnelLost(boolean reconnect) {
            // Without reconnect it tears down permanently, which reports onAdbLost(false). With
            // reconnect it reports onAdbLost(true).
            if (!reconnect) unbind(context, true);
            else {
                callback.onAdbLost(true);
            }
        }

        @Override
        public void onPendingChanged(int pendingConnections) {
            callback.onConnectionCountChanged(pendingConnections);
        }

        @Override
        public void onServiceStopped() {
            callback.onIdle();
        }

        @Override
        public void onReceivedBytes(long bytes) {
            callback.onRxBytes(bytes);
        }

        @Override
        public void onTunnelEstablished() {
            callback.onConnected();
        }

        @Override
        public void onSentBytes(long bytes) {
            callback.onTxBytes(bytes);
        }
    };

    /**
     * Shuts the service down before unbinding, and unbinds through the context saved by
     * startTethering. Only a permanent unbind reports onAdbLost(false), so stop tears down without
     * notifying the listener.
     */
    private void unbind(Context context, boolean permanent) {
        if (service != null) {
            service.shutdown();
            this.service = null;
        }

        try {
            this.context.unbindService(serviceConnection);
        } catch (Exception ex) {
            // ignored: the service may not be bound
        }
        if (permanent) {
            callback.onAdbLost(false);
        }
    }

    @Override
    public void stop(Context context) {
        unbind(context, false);
    }

    @Override
    public void startWithConnection(AdbTunnel connection) {
        this.connection = connection;
        if (service != null) {
            service.startTunnel(connection, sharedConnection);
        }
    }

    /**
     * Packets are dropped without notice while no service is bound.
     */
    public void sendPacket(TunnelPacket packet) {
        if (service != null) {
            service.sendMessage(packet);
        }
    }

    @Override
    public boolean isActive() {
        return service != null;
    }

    @Override
    public boolean onResult(int requestCode, int result, Intent data) {
        // Always returns true. A refused consent or a failed bind is logged and torn down like a VPN
        // that fails to start, which reports onAdbLost(false).
        final String message;
        Intent intent;
        if (result == Activity.RESULT_OK) {
            intent = new Intent(context, VpnReverseTetheringService.class);
            // A true result only means the bind was accepted; the service itself arrives later in
            // onServiceConnected.
            if (context.bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE)) {
                return true;
            } else {
                message = "Could not bind to service";
            }
        } else {
            message = "onActivityResult did not report ok";
        }
        AppLogger.log(this, message);
        unbind(context, true);
        return true;
    }

    @Override
    public boolean startTethering(Context context, AdbTunnel connection, TetherListener listener, boolean sharedConnection) {
        this.context = context;
        this.connection = connection;
        this.callback = listener;
        this.sharedConnection = sharedConnection;

        AppLogger.log(this, "Using Mode 1");

        // prepare returns an Intent while the user still has to grant VPN consent, and null once
        // it is granted.
        Intent consentIntent = VpnService.prepare(context);
        if (consentIntent != null) {
            // The outcome of the consent screen comes back through onResult.
            ActivityResultActivity.start(context, consentIntent, this);
        } else {
            // onResult does not check the request code, so 0 is enough here.
            onResult(0, Activity.RESULT_OK, null);
        }
        // Returns true even when consent or binding fails afterwards; those failures reach the
        // listener as onAdbLost(false).
        return true;
    }
}
