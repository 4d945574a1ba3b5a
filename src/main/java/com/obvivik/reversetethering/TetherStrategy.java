package com.obvivik.reversetethering;

import android.content.Context;

import com.obvivik.reversetethering.transport.AdbTunnel;

/**
 * One implementation per mode. startWithConnection hands a new connection to an already running
 * mode.
 */
public interface TetherStrategy {
	boolean isActive();
	boolean startTethering(Context context, AdbTunnel connection, TetherListener listener, boolean exitEmulator);
	void startWithConnection(AdbTunnel connection);
	void stop(Context context);
}
