/*
 * Formats seconds as hh:mm:ss and byte counts with 1000-based unit prefixes.
 */
package com.obvivik.reversetethering.util;

import java.util.Locale;

public class UnitFormat {

    public static String byteUnit = "B";
    public static String bitUnit = "Bit";

    /**
     * Hours do not wrap at 24: 3725 gives "01:02:05".
     */
    public static String formatDuration(int totalSecond) {

        int hour = totalSecond / 3600;
        int min = totalSecond % 3600 / 60;
        int second = totalSecond % 60;

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, min, second);
    }

    /**
     * The exponent is the base-1000 magnitude: 1500 gives "1.5 kB" and 1000000 gives "1.0 MB".
     * Negative values take the first branch.
     */
    public static String formatBytes(long bytes) {

        if (bytes < 1000)
            return bytes + " " + byteUnit;
        int exp = (int) (Math.log(bytes) / Math.log(1000));

        String pre = ("" + "kMGTPE".charAt(exp - 1));

        return String.format(Locale.getDefault(), "%.1f %s" + byteUnit, bytes / Math.pow(1000, exp), pre);
    }

}
