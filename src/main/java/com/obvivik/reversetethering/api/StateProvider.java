/*
 * Exposes the tethering service's current state to other apps through a ContentProvider whose only
 * working entry point is call(). RTService writes the static state field, and every caller of
 * call() gets that same Bundle back whatever method, arg or extras it passes; the table operations
 * return null or 0.
 */
package com.obvivik.reversetethering.api;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Lets other apps read the service's state through call(). Holds no table.
 */
public class StateProvider extends ContentProvider {

    /**
     * The service's state; null while the service is inactive. Set by RTService.
     */
    public static Bundle state;

    /**
     * Returning true reports a successful start; nothing needs loading because the state lives in
     * a static field.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Returns the current state for any method.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return state;
    }

    /**
     * There is no table, so queries, inserts, deletes and updates all return null or 0 rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
