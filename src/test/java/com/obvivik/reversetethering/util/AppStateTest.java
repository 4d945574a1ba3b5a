/*
 * Runs AppState's licence check against the licensing service in two situations: a server that
 * refuses, and a binder that answers without a valid signature. reset releases AppState and puts
 * its static fields back to false or null both before and after every test, so each check starts
 * from nothing. accessAfterCheck starts the check, runs the main looper until it is idle so that
 * binding and replies are delivered, and then reads whether access was granted.
 */
package com.obvivik.reversetethering.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import host.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    private static final String LICENSING = "com.android.vending.licensing.ILicensingService";
    private final Application app = RuntimeEnvironment.getApplication();
    private int requests;

    @Before
    @After
    public void reset() throws Exception {
        AppState.release(app);
        // Boolean fields go back to false and every other field to null.
        for (String name : new String[]{"started", "allowed", "token", "bytes"}) {
            Field f = AppState.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? false : null);
        }
    }

    private boolean accessAfterCheck() {
        AppState.initialize(app);
        shadowOf(Looper.getMainLooper()).idle();
        return AppState.isConnected();
    }

    @Test
    public void licenceServerRefusalLeavesTheFreeEdition() {
        LicenceServer.install(app);
        assertFalse(accessAfterCheck());
        // A refusal still leaves exactly one bound connection.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // When the licensing action can't be bound at all, the result is the free edition too.
        shadowOf(app).declareActionUnbindable(LICENSING);
        assertFalse("no licensing service", accessAfterCheck());
    }

    @Test
    public void licensedAnswerWithoutAValidSignatureGivesNoAccess() {
        Intent intent = new Intent(LICENSING).setPackage("com.android.vending");
        // Binding to this intent reaches the binder below instead of a real store service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "LicensingService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        // Counts the requests, then echoes the long, string and int read from the
                        // request into the signed data together with the current time.
                        requests++;
                        reply.writeInt(0);
                        reply.writeString("0|" + data.readLong() + "|" + data.readString() + "|"
                                + data.readInt() + "|0|" + System.currentTimeMillis());
                        // This signature doesn't match the signed data, so the answer must not
                        // grant access.
                        reply.writeString("c2lnbmF0dXJl");
                        return true;
                    }
                });
        assertFalse(accessAfterCheck());
        // A single request means that the failed signature doesn't cause a retry.
        assertEquals(1, requests);
    }
}
