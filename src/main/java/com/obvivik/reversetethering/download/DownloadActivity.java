package com.obvivik.reversetethering.download;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.obvivik.reversetethering.util.AppLogger;

/**
 * Receives a download URL as intent data.
 *
 * It checks if the permission to write to external storage is granted.
 * If yes, it starts the download service immediately. Otherwise it
 * asks the user for permission.
 */
public class DownloadActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Before we get the permission, we have to store the intent
     */
    private Intent pendingIntent;

    /**
     * Turns this activity on or off as a component, so it only receives download URLs while
     * enabled. DONT_KILL_APP keeps the running process alive while the state changes.
     */
    public static void setDownloaderEnabled(Context context, boolean enable) {

        PackageManager pm = context.getPackageManager();

        AppLogger.log(context, ( enable ? "Enabling" : "Disabling" ) + " Downloader");

        pm.setComponentEnabledSetting(
                new ComponentName(context, DownloadActivity.class.getName()),
                enable? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
        );
    }


    private void startDownloadService(Intent intent) {
        Intent downloadService = new Intent(this, DownloadService.class);
        // DownloadService reads the URL under "EXTRA_URL", so both places must use the same key.
        downloadService.putExtra("EXTRA_URL", intent.getDataString());

        startService(downloadService);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Check for intent

        Intent intent = getIntent();

        // Without an intent or a data URI there is nothing to download, so the activity closes
        // without starting the service.
        if (intent == null) {
            finish();
            return;
        }

        if (intent.getData() == null) {
            finish();
            return;
        }


        // Check permission to write to external storage

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);


            // If permission is missing, ask for it.

            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                // Kept so the result callback can start the download. The activity is not finished
                // here, so it stays alive to receive that callback.
                pendingIntent = intent;
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, 0);
                return;
            }
        }

        startDownloadService(intent);


        finish();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permission,
            int[] grant) {

        super.onRequestPermissionsResult(requestCode, permission, grant);

        // Empty result arrays are ignored and leave the pending intent unused.
        if (permission == null || permission.length == 0
                || grant == null || grant.length == 0)
            return;

        // Only the first entry is checked because only one permission is requested. The request
        // code is not checked.
        if (permission[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            && grant[0] == PackageManager.PERMISSION_GRANTED
            && pendingIntent != null) {

            startDownloadService(pendingIntent);
            pendingIntent = null;
        }

        // The activity finishes whether the permission was granted or denied. On denial the URL is
        // dropped.
        finish();
    }

}
