/*
 * Stand-in for Android's own part under Robolectric, which records startService and bindService
 * but starts and binds nothing. This host builds and starts the app's services from the recorded
 * intents, hands the app its own services' binders, reports USB charging, grants what the desktop
 * server grants over adb (WRITE_SECURE_SETTINGS) and gives the VPN consent.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.obvivik.reversetethering.USBBroadcastReceiver;
import com.obvivik.reversetethering.vpn.VpnReverseTetheringService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class AndroidHost {
    private final Application app;
    /** The live instance of each of the app's services, by class. */
    private final Map<Class<?>, ServiceController<? extends Service>> live = new LinkedHashMap<>();
    private int startId;
    /** Android's clock runs in real time: each pump moves the main looper's clock on by as much. */
    private long lastPump = System.currentTimeMillis();

    /**
     * Reports an unplugged phone, gives the VPN consent, creates the app's VPN service for binding
     * and installs the licence stand-in.
     */
    public AndroidHost(Application app) {
        this.app = app;
        setPlugged(0);
        ShadowVpnService.setPrepareResult(null);
        create(VpnReverseTetheringService.class);
        LicenceServer.install(app);
    }

    /**
     * Reports USB charging and broadcasts ACTION_POWER_CONNECTED. Robolectric does not deliver it
     * to the manifest's USBBroadcastReceiver, so the host does.
     */
    public void plugUsb() {
        setPlugged(BatteryManager.BATTERY_PLUGGED_USB);
        Intent intent = new Intent(Intent.ACTION_POWER_CONNECTED);
        app.sendBroadcast(intent);
        if (shadowOf(app).getReceiversForIntent(intent).stream()
                .noneMatch(r -> r instanceof USBBroadcastReceiver)) {
            new USBBroadcastReceiver().onReceive(app, intent);
        }
    }

    /** Reports no charging and broadcasts ACTION_POWER_DISCONNECTED. */
    public void unplugUsb() {
        setPlugged(0);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
    }

    /** Grants what the desktop server grants over adb. */
    public void grantSecureSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
    }

    /**
     * One round of Android: destroys services that stopped themselves, creates and starts the
     * app's services from the recorded startService intents, then runs the main looper up to now.
     */
    public void pump() {
        // A service that called stopSelf is destroyed only here, at the next pump, while Android
        // destroys it without being driven.
        for (Iterator<ServiceController<? extends Service>> it = live.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> sc = it.next();
            if (shadowOf(sc.get()).isStoppedBySelf()) {
                it.remove();
                sc.destroy();
            }
        }
        // The VPN service is only ever bound: it is there whenever the app binds it.
        if (!live.containsKey(VpnReverseTetheringService.class)) {
            create(VpnReverseTetheringService.class);
        }

        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            // Robolectric records bindService calls in the same list. The app's binds carry no
            // extras and its starts always do.
            if (component == null || !app.getPackageName().equals(component.getPackageName())
                    || intent.getExtras() == null) {
                continue;
            }
            Class<? extends Service> cls;
            try {
                cls = Class.forName(component.getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ServiceController<? extends Service> sc = live.get(cls);
            if (sc == null) {
                sc = create(cls);
            }
            // The flags passed to onStartCommand are always 0, and startId counts across all
            // services, while Android numbers start requests per service.
            sc.withIntent(intent).startCommand(0, ++startId);
        }
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastPump)));
        lastPump = now;
    }

    /** Pumps about every 10 ms until cond holds or timeoutMs passes; returns cond's last value. */
    public boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return cond.getAsBoolean();
            }
        }
    }

    /** The live instance of the service class, or null. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> sc = live.get(cls);
        return sc == null ? null : cls.cast(sc.get());
    }

    /**
     * Reports no charging (so no connect thread retries), destroys the live services and clears
     * the local socket names.
     */
    public void shutdown() {
        setPlugged(0);
        for (ServiceController<? extends Service> sc : live.values()) {
            sc.destroy();
        }
        live.clear();
        ShadowLocalSocketImpl.reset();
    }

    /**
     * Creates the service and registers its binder for bindService before anything starts it
     * (RTService's first start broadcasts STARTED, on which MainActivity binds).
     */
    private <T extends Service> ServiceController<T> create(Class<T> cls) {
        Intent intent = new Intent(app, cls);
        ServiceController<T> sc = Robolectric.buildService(cls, intent).create();
        live.put(cls, sc);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, cls), sc.get().onBind(intent));
        return sc;
    }

    /** Sends the sticky battery state that registerReceiver(null, ACTION_BATTERY_CHANGED) reads. */
    private void setPlugged(int plugged) {
        // Only EXTRA_PLUGGED is set, so a reader of level, status or any other extra gets its
        // default, unlike Android's battery broadcast, which carries them all.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        app.sendStickyBroadcast(battery);
    }
}
