/*
 * Runs as a foreground service that links the phone to a desktop server over an ADB tunnel and
 * runs the chosen tethering mode over that link. onStartCommand reads preferences, posts the
 * status notification, picks a TetherStrategy and registers one receiver for power, notification
 * and clock events. A ConnectThread then does the handshake: it reads the server banner and
 * version, sends the app version and the mode name, and either starts the mode or holds the link
 * in the disabled state. The state field drives the notification and an optional StatusListener.
 * Failed handshakes and lost links go through retryConnect, which may start a new thread. Starting
 * or stopping tethering is published through a broadcast, the StateProvider bundle and
 * TimeLimiter.
 */
package com.obvivik.reversetethering;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.obvivik.reversetethering.api.StateProvider;
import com.obvivik.reversetethering.config.ConfigStore;
import com.obvivik.reversetethering.download.DownloadActivity;
import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.relay.TetherManager;
import com.obvivik.reversetethering.transport.AdbTunnel;
import com.obvivik.reversetethering.tunnel.Mode2Controller;
import com.obvivik.reversetethering.ui.DialogActivity;
import com.obvivik.reversetethering.ui.MainActivity;
import com.obvivik.reversetethering.util.AppIdentity;
import com.obvivik.reversetethering.util.AppLogger;
import com.obvivik.reversetethering.util.AppState;
import com.obvivik.reversetethering.util.InternetCheckTask;
import com.obvivik.reversetethering.util.NetUtils;
import com.obvivik.reversetethering.util.Preferences;
import com.obvivik.reversetethering.util.Shop;
import com.obvivik.reversetethering.util.SocketServer;
import com.obvivik.reversetethering.util.StartupCheckTask;
import com.obvivik.reversetethering.util.TimeLimiter;
import com.obvivik.reversetethering.vpn.VpnController;

import java.util.UUID;

public class RTService extends Service {
	/**
	 * Sent only through LocalBroadcastManager, so only receivers in this process see it; it goes
	 * out on every start command after running is set.
	 */
	private static final String EVENT_START = "com.obvivik.reversetethering.RTService.STARTED";

	/**
	 * Used as an extra key, not as an intent action: its presence marks a start from
	 * USBBroadcastReceiver. Such a start needs USB charging, and a later power disconnect ends the
	 * service.
	 */
	public static final String ACTION_START_AUTOMATICALLY = "com.example.reversetethering.RTService.STARTED_AUTOMATICALLY";
	/**
	 * Extra key; when present, onStartCommand calls startTethering before the link exists, so the
	 * handshake starts the mode.
	 */
	public static final String ACTION_ENABLE = "com.obvivik.reversetethering.RTService.ENABLE";
	private static final String ACTION_NOTIFICATION = "com.example.reversetethering.RTService.notification";
	private static final String EXTRA_NOTIFICATION_TOKEN = "notificationToken";

	/**
	 * Random per service instance; the receiver drops any ACTION_NOTIFICATION broadcast without
	 * this exact token, so only this instance's own notification button acts.
	 */
	private final String notificationToken = UUID.randomUUID().toString();
	
	/**
	 * One id for startForeground, every notify and cancel, so each update replaces the single
	 * ongoing notification.
	 */
	private static final int notificationId = 123;

	/**
	 * DISABLED means the handshake finished but tethering is off or blocked by the time limiter;
	 * isConnected counts both CONNECTED and DISABLED as linked.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 3;
	private static final int STATE_DISABLED = 4;
	private static final int STATE_CONNECTED = 5;

	private int state = STATE_DISCONNECTED;
	private StatusListener statusListener;
	/**
	 * Chosen in onStartCommand from the tether mode preference; it stays as it was, possibly
	 * unset, when the preference matches no known mode.
	 */
	private TetherStrategy tetherMode;
	/**
	 * Replaced by each handshake; closed by disconnect and by a failed handshake.
	 */
	private AdbTunnel connection;
	/**
	 * Counters are cached so that a listener set later gets current values from setStatusListener.
	 * connectedSince stays 0 until the first move to CONNECTED.
	 */
	private int connectionCount = 0;
	private long txBytes = 0, rxBytes = 0;
	private long connectedSince = 0;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The user's wish for tethering, not whether a mode runs: it can be true while unlinked, and
     * the next successful handshake then starts the mode.
     */
    private boolean tethering = false;
    /**
     * Static so USBBroadcastReceiver can read it; onStartCommand sets it and stopAll clears it.
     */
    private static boolean running;
    /**
     * Set once stopAll has run; retryConnect then does nothing.
     */
    private boolean stopped;
    
    private boolean startedAutomatically = false;

	private Preferences prefs;

	private ConnectThread connectThread;
	
	/**
	 * Built when the service object is created. Listener callbacks, toasts and TimeLimiter.start
	 * are posted here from worker threads.
	 */
	private Handler handler = new Handler();
	
    /**
     * Native values handed to AppState once, before its first initialization in onStartCommand.
     */
    private static native byte[] s();
    private static native String k();
	
	/**
	 * Lets in-process clients reach the service itself to call setStatusListener, startTethering
	 * or stop.
	 */
	public class LocalBinder extends Binder {
		public RTService getService() {
        	return RTService.this;
        }
	}

	/**
	 * Loads the native library when the class is loaded, before s, k or sendVersion can be called.
	 */
	static
	{
		System.loadLibrary("reversetethering");
	}
	
	/**
	 * A false result makes the handshake fail with "Error SHS".
	 */
	private native boolean sendVersion(Context context, AdbTunnel tunnel, int versionCode);

    /* Builds the status notification for the given state and posts it */
    private synchronized Notification buildNotification(int s, String ticker, String message) {
    	
    	if (notificationBuilder == null) {
    		createNotificationChannel();

			notificationBuilder = new NotificationCompat.Builder(this,"deskdock")
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(ticker)
					.setContentText(message);
			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notificationBuilder.setContentIntent(contentIntent);
			notificationBuilder.setOngoing(true);
		}

		notificationBuilder.setContentTitle(ticker);
    	notificationBuilder.setContentText(message);
		notificationBuilder.setOngoing(true);

		Intent intent = new Intent(ACTION_NOTIFICATION);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_NOTIFICATION_TOKEN, notificationToken);
		// FLAG_UPDATE_CURRENT reuses the existing PendingIntent but refreshes its extras with this
		// instance's token.
		PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Clearing first keeps repeated calls from stacking buttons.
		notificationBuilder.mActions.clear();

		if (s == STATE_CONNECTED) {
			notificationBuilder.addAction(R.drawable.ic_stop, getString(R.string.status_disconnect), pIntent);
		} else if (s == STATE_DISABLED) {
			notificationBuilder.addAction(R.drawable.ic_start, getString(R.string.status_connect), pIntent);
		} else {
			notificationBuilder.addAction(R.drawable.ic_stop, getString(R.string.status_stop), pIntent);
		}
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification n = notificationBuilder.build();

		notificationManager.notify(notificationId, n);
		return n;
    }
    
    /**
     * Does nothing when the state is unchanged, so the notification and listener fire only on real
     * transitions. The listener gets initial=false here, posted to handler since states also change
     * on the connect thread; setStatusListener sends initial=true.
     */
    private void setState(int s) {
		if (s == state) return;
    	
    	String ticker, message;
		switch (s) {
			case STATE_DISCONNECTED:
				ticker = getString(R.string.status_disconnected);
				message = getString(R.string.status_disconnected_description);
				buildNotification(s, ticker, message);
				break;

			case STATE_CONNECTING:
				ticker = getString(R.string.status_connecting);
				message = getString(R.string.status_connecting_description);
				buildNotification(s, ticker, message);
				break;

			case STATE_DISABLED:
				ticker = getString(R.string.status_disabled);
				message = getString(R.string.status_disabled_description);
				buildNotification(s, ticker, message);
				break;

			case STATE_CONNECTED:
				connectedSince = System.currentTimeMillis();
				ticker = getString(R.string.status_connected);
				message = getString(R.string.status_connected_description);
				buildNotification(s, ticker, message);
				break;
		}
		state = s;
		// The listener is checked again inside the runnable because it may be cleared before the
		// post runs.
		if (statusListener != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (statusListener != null)
						statusListener.onStateChanged(s, false);
				}
			});
    }

    /**
     * reconnect=true keeps the current state on screen. Only one connect thread exists at a time;
     * a second request while one runs only updates the state.
     */
    private synchronized void startConnectThread(int attempt, boolean reconnect) {
		// With reconnect the CONNECTING state is skipped, so the screen keeps showing CONNECTED
		// during a silent reconnect.
		if (!reconnect)
			setState(STATE_CONNECTING);
		// handshake clears connectThread before it returns, so the retryConnect call that follows
		// a failure can create the next thread.
		if (connectThread == null) {
			connectThread = new ConnectThread(attempt, reconnect);
			connectThread.start();
		}
    }
    
    /* Broadcast current tethering state */
    private void broadcastState(boolean connected) {
    	// Any app may listen, but only receivers holding ACCESS_NETWORK_STATE get it. subType is 2
    	// for Mode2Controller and 1 otherwise, including the vpn and hybrid modes and an unset
    	// mode.
    	Intent intent = new Intent("com.example.reversetethering.STATE_CHANGED");
    	
    	intent.putExtra("connected", connected);
    	intent.putExtra("subType", (tetherMode instanceof Mode2Controller ? 2 : 1));

    	intent.putExtra("versionCode", AppIdentity.getVersionCode(this));
    	intent.putExtra("versionName", AppIdentity.getVersionName(this));
    	
    	sendBroadcast(intent, "android.permission.ACCESS_NETWORK_STATE");
    }
    
    /* Update provider that can be read without receiving a broadcast */
    private void updateStateProvider(boolean active, boolean connected) {
    	// active=false publishes null; active=true always publishes a bundle, with connected as
    	// given.
    	Bundle data = null;
    	
    	if (active) {
    		data = new Bundle();
    		data.putBoolean("connected", connected);
    		data.putInt("subType", (tetherMode instanceof Mode2Controller ? 2 : 1));

    		data.putInt("versionCode", AppIdentity.getVersionCode(this));
    		data.putString("versionName", AppIdentity.getVersionName(this));
    	}
    	
    	StateProvider.state = data;
    }
    
    public static boolean isRunning() {
    	return running;
    }
	
	/**
	 * Each failed handshake calls this with attempt+1, so attempts 0..9 are made and attempt 10
	 * gives up. Retries happen only while the cable check passes: USB charging, an emulator, or
	 * the check disabled.
	 */
	private void retryConnect(int attempt, boolean reconnect) {
		if (stopped)
			return;
		// disconnect closes the old tunnel and resets the published state. It interrupts only a
		// connect thread still recorded, and the failing thread has already cleared its own entry.
		disconnect();
		if (isUsbCharging() || NetUtils.isEmulator() || prefs.getBooleanPref(R.string.pref_key_disable_cable_check)) {
			if (attempt < 10) {
				startConnectThread(attempt, reconnect);
			} else {
				// For a silent reconnect, the mode that was kept running is stopped here and the
				// state moves to CONNECTING. No new thread is started.
				if (reconnect) {
					AppLogger.log(this, "Could not silently reconnect");
					tetherMode.stop(this);
					setState(STATE_CONNECTING);
				}
				AppLogger.log(this, "Could not connect despite retries");
			}
		}
		else {
			// A later ACTION_POWER_CONNECTED restarts from attempt 0, since it acts only in
			// DISCONNECTED.
			setState(STATE_DISCONNECTED);
		}
	}
    
    /**
     * One receiver serves all five filters registered in onStartCommand and branches on the
     * action.
     */
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))) {
				// Connectivity changes are ignored
			} else if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
				// With the cable check off, power events are ignored and the link does not depend
				// on the charger.
				if (prefs.getBooleanPref(R.string.pref_key_disable_cable_check)) {
					return;
				}
				// Only from DISCONNECTED, so a running attempt or an existing link is left alone.
				if (state == STATE_DISCONNECTED) {
					startConnectThread(0, false);
				}
				// Publishes a present bundle with connected=false.
				clearStateProvider();
			} else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
				if (prefs.getBooleanPref(R.string.pref_key_disable_cable_check)) {
					return;
				}
				if (state == STATE_CONNECTED || state == STATE_DISABLED || state == STATE_CONNECTING) {
					setState(STATE_DISCONNECTED);
					disconnect();
					if (tetherMode.isActive()) {
						tetherMode.stop(RTService.this);
					}
				}
				// A manual start survives unplugging; only an automatic start ends the service
				// here.
				if (!startedAutomatically)
					return;
				stopAll();
			} else if (ACTION_NOTIFICATION.equals(intent.getAction())) {
				if (!notificationToken.equals(intent.getStringExtra(EXTRA_NOTIFICATION_TOKEN))) {
					return;
				}
				AppLogger.log(this, "Notification button");
				// Mirrors the buttons built in buildNotification: disconnect stops tethering but
				// keeps the link, connect starts it, and stop shuts the service down.
				if (state == STATE_CONNECTED) {
					stopTethering();
					return;
				}
				if (state == STATE_DISABLED) {
					startTethering();
					return;
				}
				AppLogger.log(this, "Shutdown");
				stopAll();
            } else if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
				onTimeSet();
			}
		}
	};
	
	/**
	 * registerReceiver with a null receiver returns the last sticky battery broadcast without
	 * registering anything. The -1 default gives false when the extra is absent, and AC or
	 * wireless charging also gives false.
	 */
	private boolean isUsbCharging() {
		IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = this.registerReceiver(null, batteryIntentFilter);
		int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		return chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
	}

	/**
	 * The channel id "deskdock" must match the one passed to the builder. A null sound keeps
	 * frequent status updates silent.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.notification_channel_name);
			String description = getString(R.string.notification_channel_description);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel("deskdock", name, importance);
			channel.setDescription(description);
			channel.setSound(null,null);
			channel.setShowBadge(false);

			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	private void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}
	
	/**
	 * Shown only from the time limit callback; its button intent comes from Shop.getUpgradeIntent.
	 */
	private void showUpgradeDialog() {
		DialogActivity.start(this,
				getString(R.string.app_name),
				getString(R.string.upgrade_dialog_text), 
				getString(R.string.upgrade_dialog_ok), 
				getString(R.string.upgrade_dialog_upgrade),
				Shop.getUpgradeIntent());
	}
	
	/**
	 * Each thread makes one attempt; on failure it calls retryConnect with attempt+1, which starts
	 * the next thread and lets this one end.
	 */
	private class ConnectThread extends Thread {
		private int attempt;
		private boolean reconnect;
		private SocketServer versionServer;
		
		public ConnectThread(int attempt, boolean reconnect) {
			this.attempt = attempt;
			this.reconnect = reconnect;
		 
			// The SocketServer gets port 19671 and a listener whose only effect is the
			// upgrade-server toast, posted to the main thread; run starts it before the handshake
			// and stops it after.
			versionServer = new SocketServer(19671, new SocketServer.ConnectionListener() {
				@Override
				public void onConnection() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(RTService.this, R.string.error_upgrade_server, Toast.LENGTH_LONG).show();
						}
					});
				}
			});
		}
		 
		/**
		 * Returns true once the mode string is sent, whether tethering then starts or the link is
		 * held DISABLED. Every failure path logs its message, closes the tunnel and returns false.
		 * Both paths clear connectThread.
		 */
		public boolean handshake() {
			AppLogger.log(this, "TT C");
			
			connection = new AdbTunnel();
			connection.getSocket();
			
			AppLogger.log(this, "T C");
			
			String errorMsg = null;
			byte[] data = null;
			try {
				connection.setTimeout(1000);
				data = connection.receive();
				if (data == null) {
					errorMsg = "TC is null";
				}
			} catch (Exception e) {
				errorMsg = "Error receiving HS: " + e.toString();
			}
			if (errorMsg == null) {
				AppLogger.log(this, "R H");

				// The banner's second space-separated word is the version: "ReverseTetheringServer
				// 5" splits so that parseInt gets "5".
				String server = new String(data);
				if (!server.startsWith("ReverseTetheringServer")) {
					errorMsg = "Server HS mismatch";
				} else {
					int serverVersion = Integer.parseInt (server.split(" ")[1]);
					
					AppLogger.log(this, "S V" + serverVersion);
					
					// A server older than the minimum fails the handshake after the toast, and
					// retryConnect then keeps trying up to its attempt limit.
					if (serverVersion < AppIdentity.getMinServerVersion()) {
						errorMsg = "OSV";
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(RTService.this,  R.string.error_upgrade_server, Toast.LENGTH_LONG).show();
							}
						});
					} else {
						if (!sendVersion(RTService.this, connection, AppIdentity.getVersionCode(RTService.this))) {
							errorMsg = "Error SHS";
						} else {
							connection.flush();
							
							AppLogger.log(this, "S H");
							
							// Sends "vpn", "proxy" or "hybrid" by the mode's class, or an empty
							// string when the mode matches none of them.
							String mode = "";
							if (tetherMode instanceof VpnController) mode = "vpn";
							else if (tetherMode instanceof Mode2Controller) mode = "proxy";
							else if (tetherMode instanceof TetherManager) mode = "hybrid";

							if (!connection.sendString(mode)) {
								errorMsg = "Error sending mode";
							} else {
								connection.flush();
								AppLogger.log(this, "H S");
								
								// The link is kept but the mode stays off when the user has
								// tethering off, or when AppState is not connected and TimeLimiter
								// reports recent activity. The state then goes to DISABLED, and
								// the notification offers connect.
								if (!tethering || (!AppState.isConnected() && TimeLimiter.isRecentlyActive())) {
									setState(STATE_DISABLED);
								} else {
									// A silent reconnect hands the new tunnel to the mode that is
									// still running instead of starting it again; false for
									// sharedConnection lets the mode read the tunnel itself.
									if (reconnect) {
										tetherMode.startWithConnection(connection);
									} else {
										tetherMode.startTethering(RTService.this, connection, tetherListener, false);
									}
									onTethered();
									
									// The check runs on its own thread. When its runnable runs, a
									// network per AppIdentity triggers StartupCheckTask; otherwise
									// AppState is initialized again.
									if (!AppState.isConnected() || !AppIdentity.isNetworkAvailable(RTService.this)) {
										InternetCheckTask internetThread = new InternetCheckTask(new Runnable() {
											@Override
											public void run() {
												AppLogger.log(this, "Has Internet");
												
												if (AppIdentity.isNetworkAvailable(RTService.this)) {
													new StartupCheckTask(RTService.this).execute();
												} else {
													AppState.initialize(RTService.this);
												}
											}
										});
										internetThread.start();
									}
								}
								// Cleared before returning, so a later loss report can start a new
								// connect thread.
								connectThread = null;
								return true;
							}
						}
					}
				}
			}
			
			AppLogger.log(this, errorMsg);
			connection.close();
			connectThread = null;
			
			return false;
		 }
	 
	    @Override
	    public void run() {
	    	versionServer.start();
	    	 
	    	if (!handshake()) {
				retryConnect(attempt + 1, reconnect);
			}
	    	
	    	// Reached after retryConnect returns; that call only starts the next thread, so each
	    	// attempt's server lives for one attempt.
	    	versionServer.stop();
	    }
	 }
	
	/**
	 * Restamps the last-active time with the new clock only while TimeLimiter counts the app as
	 * recently active; otherwise a clock change does nothing.
	 */
	private void onTimeSet() {
		if (TimeLimiter.isRecentlyActive()) {
			TimeLimiter.setLastActive(System.currentTimeMillis());
		}
	}
	
	private TimeLimiter.LimitCallback timeLimitListener = new TimeLimiter.LimitCallback() {
		@Override
		public void onLimitReached() {
			// Acts only when AppState is not connected: tethering stops, stopTethering keeps the
			// link as DISABLED, and the upgrade dialog is shown.
			if (!AppState.isConnected()) {
				stopTethering();
				AppLogger.log(this, "Time limit reached");
				showUpgradeDialog();
			}
		}
	};

	/**
	 * Values are stored before being posted, so setStatusListener can replay them, and delivery
	 * always happens on the handler thread.
	 */
	private TetherListener tetherListener = new TetherListener() {
		@Override
		public void onConnected() {
			setState(STATE_CONNECTED);
		}

		@Override
		public void onConnectionCountChanged(final int count) {
			connectionCount = count;
			if (statusListener != null)
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (statusListener != null)
							statusListener.onConnectionCountChanged(count);
					}
				});
		}

		@Override
		public void onRxBytes(final long bytes) {
			rxBytes = bytes;
			if (statusListener != null)
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (statusListener != null)
							statusListener.onRxBytes(bytes);
					}
				});
		}

		@Override
		public void onTxBytes(final long bytes) {
			txBytes = bytes;
			if (statusListener != null)
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (statusListener != null)
							statusListener.onTxBytes(bytes);
					}
				});
		}
		
		@Override
		public void onIdle() {
		}
		
		@Override
		public void onAdbLost(boolean frequent) {
			if (!prefs.getBooleanPref(R.string.pref_key_disable_cable_check) || frequent) {
				AppLogger.log(this, "Lost ADB connection");
				RTService.this.retryConnect(0, frequent);
			}
			else {
				stopAll();
			}
		}
	};
	
	public interface StatusListener {
		void onStateChanged(int state, boolean initial);
		void onConnectionCountChanged(int count);
		void onTxBytes(long bytes);
		void onRxBytes(long bytes);
		void onConnectedSince(long time);
	}
	
	/**
	 * Replays the current snapshot at once on the caller's thread with initial=true; null only
	 * clears the listener. onConnectedSince is sent only here and only after a first connection,
	 * never on later state changes.
	 */
	public void setStatusListener(StatusListener statusListener) {
		this.statusListener = statusListener;
		
		if (this.statusListener != null) {
			this.statusListener.onStateChanged(state, true);
			
			this.statusListener.onTxBytes(txBytes);
			this.statusListener.onRxBytes(rxBytes);
			this.statusListener.onConnectionCountChanged(connectionCount);
			
			if (connectedSince > 0) {
				this.statusListener.onConnectedSince(connectedSince);
			}
		}
	}
	
	/**
	 * True after a finished handshake, whether or not the mode runs.
	 */
	public boolean isConnected() {
		return state == STATE_CONNECTED || state == STATE_DISABLED;
	}
	
	/**
	 * When linked, the mode starts at once. When linked but time-limited, it returns before
	 * recording the wish. When not linked, the wish is recorded and the next handshake starts the
	 * mode.
	 */
	public void startTethering() {
		if (tethering) 
			return;

		if (isConnected()) {
			if (!AppState.isConnected() && TimeLimiter.isRecentlyActive()) {
				return;
			}
				
			AppLogger.log(this, "Starting tethering");
			
			tetherMode.startTethering(RTService.this, connection, tetherListener, false);
			onTethered();
		}
		
		tethering = true;
	}
	
	/**
	 * The mode is stopped on a new thread, so the caller does not wait; the flag, the published
	 * state and the notification change at once. The link itself stays, shown as DISABLED.
	 */
	public void stopTethering() {
		if (!tethering)
			return;

		try {
			AppLogger.log(this, "Stopping tethering");

			new Thread(new Runnable() {
				@Override
				public void run() {
					if (tetherMode != null)
						tetherMode.stop(RTService.this);
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		tethering = false;
		
		onDisconnected();

		if (this.isConnected())
			setState(STATE_DISABLED);
	}
	
	/**
	 * TimeLimiter starts on the main thread and only when AppState is not connected; the
	 * downloader is enabled only when its preference is set.
	 */
	public void onTethered() {
		updateStateProvider(true, true);
		broadcastState(true);
		
		if (!AppState.isConnected()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					TimeLimiter.start(RTService.this, timeLimitListener);
				}
			});
		}
		
		if (prefs.getBooleanPref(R.string.pref_key_show_downloader)) {
			DownloadActivity.setDownloaderEnabled(this, true);
		}
	}

	/**
	 * Unlike resetState, it keeps a present bundle with connected=false.
	 */
	public void onDisconnected() {
		updateStateProvider(true, false);
		broadcastState(false);
		
		if (!AppState.isConnected())
			TimeLimiter.stop();

		DownloadActivity.setDownloaderEnabled(this, false);
	}
	
	/**
	 * Publishes a present bundle with connected=false; unlike resetState it sends no broadcast and
	 * leaves TimeLimiter and the downloader as they are.
	 */
	public void clearStateProvider() {
		updateStateProvider(true, false);
	}
	
	/**
	 * Publishes null, broadcasts disconnected, and stops TimeLimiter only when AppState is not
	 * connected.
	 */
	public void resetState() {
		updateStateProvider(false, false);
		broadcastState(false);
		if (!AppState.isConnected())
			TimeLimiter.stop();
		
		DownloadActivity.setDownloaderEnabled(this, false);
	}
	
	/**
	 * Leaves the state field unchanged; each caller sets the state itself.
	 */
	private void disconnect() {
		AppLogger.log(this, "Disconnect");

		resetState();

		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				// Ignore
			}
		}
		
		if (connectThread != null)
			connectThread.interrupt();
	}
    
	public void stop() {
		stopAll();
	}
	
	private void stopAll() {
		// Set first, so the connect attempt that disconnect() ends, or a later loss report, starts
		// no new attempt.
		stopped = true;
		stopTethering();
		
		disconnect();
		
		// The stopped flag is never reset, so this instance makes no further retries. Clearing
		// running lets USBBroadcastReceiver start the service again.
		stopSelf();

		cancelNotification();
		running = false;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        
        AppState.release(this);
        
        // Fails when onStartCommand returned before registering; a single call removes all five
        // filters.
        try {
	        unregisterReceiver(stateReceiver);
        } catch (Exception e) {
        	// Was not initialized
        }
        stopAll();
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start command, including repeats on a live instance.
		AppLogger.init(this);
		prefs = new Preferences(this);
		TimeLimiter.init(this);
		
		if (!AppIdentity.isNetworkAvailable(this)) {
			ConfigStore.initOnce(this);
		}
		
		// AppState is seeded and initialized once, while it reports it has not started.
		if (!AppState.isStarted()) {
			AppState.setToken(k());
			AppState.setBytes(s());

			AppState.initialize(this);
		}

		// Called on every start, before any early return; the shown text is reset to disconnected,
		// but the state field stays as it was.
		startForeground(notificationId, buildNotification(STATE_DISCONNECTED,
				getString(R.string.status_disconnected),
				getString(R.string.status_disconnected_description)));

		running = true;
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(EVENT_START));

		// A null intent comes from a system restart of the sticky service; the service stops and
		// asks not to be restarted.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		
		if (intent.hasExtra(ACTION_START_AUTOMATICALLY)) {
			// An automatic start needs USB charging and the cable check enabled; otherwise the
			// service stops at once.
			if (!isUsbCharging() || prefs.getBooleanPref(R.string.pref_key_disable_cable_check)) {
				stopSelf();
				return START_NOT_STICKY;
			}
			startedAutomatically = true;
		}
		
		if (intent.hasExtra(ACTION_ENABLE)) {
			startTethering();
		}

		// A start while linked only applies its extras: the connection, the mode and the
		// receivers stay, and the notification shows the link's state again.
		if (isConnected()) {
			boolean on = state == STATE_CONNECTED;
			buildNotification(state, getString(on ? R.string.status_connected : R.string.status_disabled),
					getString(on ? R.string.status_connected_description : R.string.status_disabled_description));
			return START_STICKY;
		}
		
		// A running mode is kept, so that it can still be stopped. Any other value leaves
		// tetherMode as it was.
		if (tetherMode == null || !tetherMode.isActive()) {
			if (prefs.getStringPref(R.string.pref_key_tether_mode).equals("proxy"))
				tetherMode = new Mode2Controller();
			else if (prefs.getStringPref(R.string.pref_key_tether_mode).equals("vpn"))
				tetherMode = new VpnController();
			else if (prefs.getStringPref(R.string.pref_key_tether_mode).equals("hybrid"))
				tetherMode = new TetherManager();
			else
				AppLogger.log(this, "Unknown tether mode");
		}

        registerReceiver(stateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        registerReceiver(stateReceiver, new IntentFilter(ACTION_NOTIFICATION));
		registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));

		// The same cable condition as retryConnect: USB charging, an emulator, or the check
		// disabled.
		if (isUsbCharging() || NetUtils.isEmulator() || prefs.getBooleanPref(R.string.pref_key_disable_cable_check)) {
			startConnectThread(0, false);
		} else {
			setState(STATE_DISCONNECTED);
		}
		
		return START_STICKY;
	}
}
