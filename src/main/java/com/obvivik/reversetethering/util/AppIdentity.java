/*
 * Static helpers that read the package name, package info, string resources, Build fields and
 * connectivity state. The edition is decided from the package name alone, and the version code and
 * name come from PackageManager, falling back to 0 and "" when the lookup fails. getVersion and
 * getSupportInfo combine these values into display text.
 */
package com.obvivik.reversetethering.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.obvivik.reversetethering.free.R;

/**
 * Facts about the installed app, the device and the network.
 */
public class AppIdentity {

    /**
     * False for the free edition, whose package name ends with ".free".
     */
    public static boolean isPro(Context context) {
        // Only the suffix is tested, so a package ending in ".free" is the free edition and any
        // other name, the paid one included, gives true.
        return !context.getPackageName().endsWith(".free");
    }

    /**
     * Returns 0 when the package info cannot be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    /**
     * Returns "" when the package info cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /**
     * The drawer header's text, e.g. "Version 1.0 Free".
     */
    public static String getVersion(Context context) {
        return "Version " + getVersionName(context) + (isPro(context) ? "" : " Free");
    }

    public static String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    /**
     * HTML lines for the About page: app version, Android release and SDK, device model. Ends
     * with "<br><br>".
     */
    public static String getSupportInfo(Context context) {
        return "App version: " + getVersionName(context) + " (" + getVersionCode(context) + ")<br>"
                + "Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")<br>"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "<br><br>";
    }

    /**
     * The lowest desktop server version accepted in its "ReverseTetheringServer <version>"
     * greeting.
     */
    public static int getMinServerVersion() {
        return 7;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both give false rather than
        // an exception.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for the basic package info only; NameNotFoundException becomes null,
            // which the version getters turn into their defaults.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
