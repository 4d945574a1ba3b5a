/*
 * Stand-in for the phone, its user and the computer together, under Robolectric: the app opened
 * the way a user opens it, with Android's part (AndroidHost), USB plugged in, the stand-in desktop
 * server connecting in a given tether mode, and the internet probe answered on this machine.
 * StartApp and the job tests run through it.
 */
package host;

import android.app.Application;
import android.widget.TextView;

import com.obvivik.reversetethering.RTService;
import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.ui.MainActivity;
import com.obvivik.reversetethering.util.AppIdentity;
import com.obvivik.reversetethering.util.Preferences;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.IOException;
import java.net.InetSocketAddress;

public class AppRun implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final AndroidHost host = new AndroidHost(app);
    public final DesktopServer server;
    public final MainActivity activity;
    private final HttpServer probe;

    /** Plugs USB in (the service starts and links up), then opens the app on its Status page. */
    public AppRun(String mode) throws IOException {
        probe = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        probe.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        probe.start();
        System.setProperty("reversetethering.probe.url", "http://127.0.0.1:" + probe.getAddress().getPort() + "/");
        // MainActivity fetches the remote config on its first start: from this machine too.
        System.setProperty("reversetethering.config.url", "http://127.0.0.1:" + probe.getAddress().getPort() + "/config");

        new Preferences(app).setString(R.string.pref_key_tether_mode, mode);
        host.grantSecureSettings();
        server = new DesktopServer(AppIdentity.getMinServerVersion());
        server.start();
        host.plugUsb();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_status));
        host.waitFor(() -> activity.findViewById(R.id.connect) != null, 5000);
    }

    /** Waits for the link, presses Connect and waits until the status page shows Connected. */
    public boolean connect() {
        if (!host.waitFor(() -> service() != null && service().isConnected()
                && status().equals(app.getString(R.string.status_disabled))
                && button().equals(app.getString(R.string.status_connect)), 15000)) {
            return false;
        }
        activity.findViewById(R.id.connect).performClick();
        return host.waitFor(() -> status().equals(app.getString(R.string.status_connected)), 15000);
    }

    public RTService service() {
        return host.service(RTService.class);
    }

    public String status() {
        return text(R.id.status);
    }

    public String button() {
        return text(R.id.connect);
    }

    /** The text a view of the main window shows, or "-" when it is not there. */
    public String text(int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "-" : view.getText().toString();
    }

    @Override
    public void close() throws Exception {
        server.stop();
        host.shutdown();
        probe.stop(0);
    }
}
