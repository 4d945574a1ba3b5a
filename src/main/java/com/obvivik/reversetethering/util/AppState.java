/*
 * Runs the store licence check and keeps its outcome in static fields. initialize binds to the
 * store's licensing service; once connected, checkLicence sends one request, verifies the signed
 * reply against the key from setToken, records the response in LicencePolicy, then reports through
 * LicenceCallback, whose methods set the allowed flag read by isConnected. setToken must run
 * before the reply arrives, otherwise verification fails and the install counts as not licensed.
 * release and initialize share boundContext and connection under the class lock.
 */
package com.obvivik.reversetethering.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Base64;

import com.google.android.a.a.c;
import com.google.android.a.a.e;
import com.google.android.a.a.f;
import com.obvivik.reversetethering.config.ConfigStore;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The licence state. initialize() asks the store's licensing service whether this install is
 * licensed; only a response signed with the token's key that says LICENSED allows access.
 */
public class AppState {

    /**
     * Response code of a licensed install.
     */
    private static final int LICENSED = 0;
    /**
     * Used in place of the real response code whenever the reply fails any trust test.
     */
    private static final int NOT_LICENSED = 1;

    /**
     * Error codes handed to the callback's c().
     */
    private static final int ERROR_NOT_BOUND = 1;
    /**
     * Passed when the binder call or the reading of the reply throws.
     */
    private static final int ERROR_CHECK_FAILED = 2;

    private static boolean started;
    /**
     * Written by the callback and read by isConnected, possibly on different threads; it stays
     * false until a check allows access.
     */
    private static volatile boolean allowed;
    private static String token;
    private static byte[] bytes;

    private static final LicencePolicy policy = new LicencePolicy();
    private static final LicenceCallback callback = new LicenceCallback();
    private static Context boundContext;
    private static ServiceConnection connection;

    public static boolean isStarted() {
        return started;
    }

    /**
     * The licence key: a Base64 X.509 RSA public key. Null when there is none.
     */
    public static void setToken(String token) {
        AppState.token = token;
    }

    public static void setBytes(byte[] bytes) {
        AppState.bytes = bytes;
    }

    /**
     * Full access: the licence check allowed it, or a trial window is open.
     */
    public static boolean isConnected() {
        // A trial window from ConfigStore grants access even when no check has allowed it yet.
        return allowed || ConfigStore.isTsWindowActive();
    }

    /**
     * Marks the state as started and runs the licence check. A check already bound is released
     * first.
     */
    public static void initialize(Context context) {
        started = true;
        // Releasing first keeps at most one connection bound, so calling initialize again does not
        // leave the earlier binding open.
        release(context);

        final Context appContext = context.getApplicationContext();
        // A random non-negative int widened to long; the signed reply must echo it, which ties the
        // response to this request.
        final long nonce = new SecureRandom().nextInt(Integer.MAX_VALUE);
        final String packageName = appContext.getPackageName();
        final int versionCode = AppIdentity.getVersionCode(appContext);

        // The check runs only after the service connects; a disconnect is ignored, so allowed
        // keeps whatever the last check set.
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                checkLicence(service, nonce, packageName, versionCode);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent intent = new Intent("com.android.vending.licensing.ILicensingService");
        // Limiting the intent to the store package means the bind can only reach that app's
        // licensing service.
        intent.setPackage("com.android.vending");
        boolean bound;
        try {
            // A false return and an exception both count as not bound.
            bound = appContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            AppLogger.log(AppState.class, "Licence bind failed: " + ex);
            bound = false;
        }

        if (bound) {
            synchronized (AppState.class) {
                boundContext = appContext;
                connection = conn;
            }
        } else {
            // Without a binding no reply will come, so access is refused at once through the error
            // path.
            callback.c(ERROR_NOT_BOUND);
        }
    }

    /**
     * Unbinds from the licensing service if bound.
     */
    public static void release(Context context) {
        ServiceConnection conn;
        Context ctx;
        // The fields are taken and cleared under the lock, so two calls cannot unbind the same
        // connection twice; the unbind itself runs outside the lock.
        synchronized (AppState.class) {
            conn = connection;
            ctx = boundContext;
            connection = null;
            boundContext = null;
        }
        if (conn != null) {
            try {
                ctx.unbindService(conn);
            } catch (Exception ex) {
                AppLogger.log(AppState.class, "Licence unbind failed: " + ex);
            }
        }
    }

    /**
     * Sends one request (nonce, package name, version code) and hands the reply (response code,
     * signed data, signature) to the policy, then tells the callback.
     */
    private static void checkLicence(IBinder service, long nonce, String packageName, int versionCode) {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeLong(nonce);
            request.writeString(packageName);
            request.writeInt(versionCode);
            // Transaction code 1 with flags 0 waits for the reply. Its fields are read in a fixed
            // order, response code then signed data then signature, and any read failure ends in
            // the catch below.
            service.transact(1, request, reply, 0);

            int responseCode = reply.readInt();
            String signedData = reply.readString();
            String signature = reply.readString();

            f data = null;
            if (signedData != null) {
                try {
                    // A parse failure leaves data null, which makes the response untrusted instead
                    // of ending the check.
                    data = f.a(signedData);
                } catch (Exception ex) {
                    AppLogger.log(AppState.class, "Bad licence data: " + ex);
                }
            }

            // An untrusted response counts as not licensed.
            boolean trusted = verify(signedData, signature) && data != null
                    && data.b == nonce && packageName.equals(data.c);
            // LicencePolicy keeps only the code, so a verified LICENSED reply (0) is the only way
            // to make policy.a() true.
            policy.a(trusted ? responseCode : NOT_LICENSED, data);

            // policy.a() picks the callback method, but the raw responseCode is passed either way,
            // so b may log 0 for an untrusted LICENSED reply.
            if (policy.a()) {
                callback.a(responseCode);
            } else {
                callback.b(responseCode);
            }
        } catch (Exception ex) {
            AppLogger.log(AppState.class, "Licence check failed: " + ex);
            // Any exception, including a RemoteException from transact, ends as a check error that
            // refuses access.
            callback.c(ERROR_CHECK_FAILED);
        } finally {
            request.recycle();
            reply.recycle();
        }
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the token's
     * key. A missing or invalid key gives false.
     */
    private static boolean verify(String signedData, String signature) {
        if (token == null || signedData == null || signature == null) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(token, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the signed data string exactly as it was
            // received.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception ex) {
            AppLogger.log(AppState.class, "Licence signature not verified: " + ex);
            return false;
        }
    }

    /**
     * Allows access only after a trusted LICENSED response.
     */
    private static class LicencePolicy implements e {

        /**
         * Starts as NOT_LICENSED so that a() is false until a response has been recorded.
         */
        private volatile int lastResponse = NOT_LICENSED;

        @Override
        public void a(int responseCode, f data) {
            lastResponse = responseCode;
        }

        @Override
        public boolean a() {
            return lastResponse == LICENSED;
        }
    }

    /**
     * Records the outcome of the check: a allows, b refuses, c is an application error.
     */
    private static class LicenceCallback implements c {

        @Override
        public void a(int value) {
            // The value argument is ignored here; b and c only log it.
            allowed = true;
            AppLogger.log(AppState.class, "Licence allowed");
        }

        @Override
        public void b(int value) {
            allowed = false;
            AppLogger.log(AppState.class, "Licence not allowed: " + value);
        }

        @Override
        public void c(int value) {
            allowed = false;
            AppLogger.log(AppState.class, "Licence check error: " + value);
        }
    }
}
