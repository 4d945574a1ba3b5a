/*
 * Both helpers use lastIndexOf('.'), so "a.tar.gz" splits into "a.tar" and ".gz", and ".bashrc"
 * gives "" and ".bashrc". A null name throws.
 */
package com.obvivik.reversetethering.util;

/**
 * Splits a file name at its last dot: "report.pdf" gives "report" and ".pdf".
 */
public class FileNameUtils {

    /**
     * The name without its extension; the whole name when it has no dot.
     */
    public static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * The extension with its dot; "" when the name has no dot.
     */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }
}
