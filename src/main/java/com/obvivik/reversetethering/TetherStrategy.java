package com.obvivik.reversetethering;

import android.content.Context;

import com.obvivik.reversetethering.transport.AdbTunnel;

/**
 * One implementation per mode. startWithConnection hands a new connection to an already running
 * mode. With sharedConnection the caller reads the connection and hands the frames on, so the
 * mode starts no receive thread of its own.
 */
public interface TetherStrategy {
	boolean isActive();
	boolean startTethering(Context context, AdbTunnel connection, TetherListener listener, boolean sharedConnection);
	void startWithConnection(AdbTunnel connection);
	void stop(Context context);
}
