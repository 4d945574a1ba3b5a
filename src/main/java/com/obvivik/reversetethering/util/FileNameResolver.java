/*
 * A one-line delegation to Android's URLUtil.guessFileName; all naming rules, including defaults
 * and extension choice, belong to that method.
 */
package com.obvivik.reversetethering.util;

import android.webkit.URLUtil;

/**
 * Picks a file name for a download.
 */
public class FileNameResolver {

    /**
     * Uses the Content-Disposition header, the URL and the MIME type, as URLUtil.guessFileName
     * does.
     */
    public static String guessFileName(String url, String contentDisposition, String mimeType) {
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }
}
