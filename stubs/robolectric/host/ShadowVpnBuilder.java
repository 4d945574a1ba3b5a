/*
 * Stand-in for the phone's VPN setup (android.net.VpnService.Builder). Under Robolectric the
 * Builder's String forms addAddress(String, int), addRoute(String, int) and addDnsServer(String)
 * throw NoSuchMethodError (they call an Android-only InetAddress method) and establish() returns
 * null. This shadow maps the String forms onto the InetAddress forms and makes establish() open a
 * host.TunDevice, the stand-in for the phone's tun device, and return the app's descriptor of it.
 */
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(parse(address));
    }

    /** Opens a new TunDevice and returns the app's end of it. */
    @Implementation
    protected ParcelFileDescriptor establish() {
        // This never returns null and needs no earlier VpnService.prepare consent, unlike Android,
        // where establish() returns null when the app is not prepared.
        try {
            return TunDevice.establish();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A numeric address, as the framework's String forms take it (never a name lookup). */
    private static InetAddress parse(String address) {
        if (!address.matches("[0-9.]+|.*:.*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }
}
