package com.obvivik.reversetethering.tunnel;

import android.content.Context;

import com.obvivik.reversetethering.TetherListener;
import com.obvivik.reversetethering.TetherStrategy;
import com.obvivik.reversetethering.transport.AdbTunnel;
import com.obvivik.reversetethering.transport.TunnelPacket;
import com.obvivik.reversetethering.util.AppLogger;

public class Mode2Controller implements TetherStrategy {

	private Context context;
	private TetherListener callback;
	private TunnelSession tunnel;
	private TunnelSession.TunnelListener listener;

	private boolean sharedConnection = false;

	@Override
	public void stop(Context context) {
		stop(context, false);
	}

	private void stop(Context context, boolean error) {
		// A null address with port 0 sends TetherHelper down its null-address branch, undoing what
		// startTethering wrote; the stored context is used, not the argument.
		TetherHelper.startTethering(this.context, null, 0);

		if (tunnel != null) {
			tunnel.stop();
			tunnel = null;
		}
		if (error) {
			// callback is only set in startTethering, so stop must not run before it.
			callback.onAdbLost(false);
		} else {
			callback.onIdle();
		}
	}

	@Override
	public void startWithConnection(AdbTunnel connection) {
		// The old session (if any) stops without its listener, whose onRetry would stop this
		// controller.
		if (tunnel != null) {
			tunnel.setListener(null);
			tunnel.stop();
		}

		// The new session is built on the new connection, with the listener and sharedConnection
		// stored by startTethering.
		tunnel = new TunnelSession(connection, 59753, sharedConnection);
		tunnel.setListener(listener);
		tunnel.start();
	}

	public void handlePacket(TunnelPacket packet) {
		if (tunnel != null) {
			// This matters when sharedConnection is set: the session then starts no reader of its
			// own, and packets read elsewhere arrive here.
			tunnel.dispatchPacket(packet);
		}
	}

	@Override
	public boolean isActive() {
		return tunnel != null;
	}

	@Override
	public boolean startTethering(Context context,
			AdbTunnel connection, TetherListener callback, boolean sharedConnection) {
		this.context = context;
		this.callback = callback;
		this.sharedConnection = sharedConnection;

		AppLogger.log(this, "Using Mode 2");

		tunnel = new TunnelSession(connection, 59753, sharedConnection);
		tunnel.setListener(listener = new TunnelSession.TunnelListener() {
			@Override
			public void onConnectionCountChanged(int count) {
				if (Mode2Controller.this.callback != null)
					Mode2Controller.this.callback.onConnectionCountChanged(count);
			}

			@Override
			public void onDownloadBytes(long bytes) {
				if (Mode2Controller.this.callback != null)
					Mode2Controller.this.callback.onRxBytes(bytes);
			}

			@Override
			public void onUploadBytes(long bytes) {
				if (Mode2Controller.this.callback != null)
					Mode2Controller.this.callback.onTxBytes(bytes);
			}

			@Override
			public void onError() {
				// The session has already shut down when it calls onError, so tunnel is cleared
				// first and stop does not call tunnel.stop on it again.
				tunnel = null;
				if (Mode2Controller.this.callback != null)
					Mode2Controller.this.stop(Mode2Controller.this.context, true);
			}

			@Override
			public void onRetry() {
				tunnel = null;
				if (Mode2Controller.this.callback != null)
					Mode2Controller.this.stop(Mode2Controller.this.context, false);
			}


		});
		tunnel.start();

		// onConnected fires once the session threads are started and before the settings change;
		// the return value is whatever TetherHelper reports.
		this.callback.onConnected();

		return TetherHelper.startTethering(this.context,
				"127.0.0.1", 59753);
	}

}
