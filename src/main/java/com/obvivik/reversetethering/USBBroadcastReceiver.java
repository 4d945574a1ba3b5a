/*
 * When its broadcast arrives and no service is running, it starts RTService as an automatic start
 * and adds the enable extra when the auto-connect preference is set, so tethering begins once
 * linked.
 */
package com.obvivik.reversetethering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.util.Preferences;

public class USBBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// running is cleared only by stopAll, so a live service blocks a second start.
		if(!RTService.isRunning()){  // Only start service if it is not already running. 
			Preferences prefs = new Preferences(context);
			
			Intent serviceIntent = new Intent(context, RTService.class);
			serviceIntent.putExtra(RTService.ACTION_START_AUTOMATICALLY, true);
			if (prefs.getBooleanPref(R.string.pref_key_auto_connect)) {
				serviceIntent.putExtra(RTService.ACTION_ENABLE, true);
			}
			context.startService(serviceIntent);
		}
	}
}
