/*
 * Callbacks through which a running tethering mode reports link, traffic and ADB loss events to
 * RTService.
 */
package com.obvivik.reversetethering;

public interface TetherListener {
	void onIdle();
	void onConnectionCountChanged(int count);
	void onConnected();
	void onRxBytes(long bytes);
	void onTxBytes(long bytes);
	void onAdbLost(boolean frequent);
}
