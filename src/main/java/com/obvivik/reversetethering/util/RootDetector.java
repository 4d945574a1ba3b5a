/*
 * Checks a fixed list of common su locations with File.exists and returns true at the first one
 * that exists. An su binary anywhere else, or one this app cannot see, is not found.
 */
package com.obvivik.reversetethering.util;

import android.content.Context;

import java.io.File;

/**
 * Tells whether the device looks rooted.
 */
public class RootDetector {

    private static final String[] SU_PATHS = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/su",
            "/system/sbin/su",
            "/vendor/bin/su",
            "/su/bin/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su"
    };

    /**
     * True when an su binary exists in one of the usual system paths.
     */
    public static boolean isRooted(Context context) {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
