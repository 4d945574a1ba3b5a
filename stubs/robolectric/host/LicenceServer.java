/*
 * Stand-in for the store's licensing server (the service bound through
 * "com.android.vending.licensing.ILicensingService"). It always refuses: every request gets
 * NOT_LICENSED with an empty signature.
 */
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import org.robolectric.Shadows;

/**
 * Answers transaction 1 (nonce, package name, version code) with response code 1, signed data
 * "1|nonce|package|versionCode|0|now" and an empty signature.
 */
public class LicenceServer extends Binder {

    private static final int NOT_LICENSED = 1;

    /**
     * Makes the app's bindService to the licensing service reach a new LicenceServer.
     */
    public static void install(Application app) {
        Intent intent = new Intent("com.android.vending.licensing.ILicensingService");
        intent.setPackage("com.android.vending");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "LicensingService"), new LicenceServer());
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            return false;
        }
        long nonce = data.readLong();
        String packageName = data.readString();
        int versionCode = data.readInt();

        // The refusal code and an empty signature come back for every nonce, package and version
        // code, whereas the store's service answers each app according to its licence and signs
        // the response data.
        reply.writeInt(NOT_LICENSED);
        reply.writeString(NOT_LICENSED + "|" + nonce + "|" + packageName + "|" + versionCode + "|0|"
                + System.currentTimeMillis());
        reply.writeString("");
        return true;
    }
}
