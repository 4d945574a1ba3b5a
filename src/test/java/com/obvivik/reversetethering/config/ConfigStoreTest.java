/*
 * Checks how ConfigStore reads its window settings and how its first load behaves, reaching its
 * private static state through reflection. reset clears the settings map, the listener collection,
 * the first-load flag and the config URL property. parse feeds text straight to parseSettings.
 * await polls while idling the main looper, so listener calls posted there run.
 */
package com.obvivik.reversetethering.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.util.AppState;
import com.obvivik.reversetethering.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    /**
     * Current time in whole seconds, the unit the ts, te, as and ae values are written in;
     * getEndDate gives milliseconds, hence the times 1000 below.
     */
    private final long now = System.currentTimeMillis() / 1000;

    /**
     * Runs both before and after each test, so static ConfigStore state and the URL property never
     * carry over between tests.
     */
    @Before
    @After
    public void clean() throws Exception {
        reset();
    }

    /** Forgets ConfigStore's settings, listeners and first load, and the config URL. */
    public static void reset() throws Exception {
        ((Map<?, ?>) field("settings").get(null)).clear();
        ((Collection<?>) field("listeners").get(null)).clear();
        field("initialized").setBoolean(null, false);
        System.clearProperty("reversetethering.config.url");
    }

    /**
     * The fields are private, and setAccessible lets get and set reach them.
     */
    private static Field field(String name) throws Exception {
        Field f = ConfigStore.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Hands ConfigStore decrypted config text through its own parser. */
    private static void parse(String data) throws Exception {
        // The private parser is called directly, so settings can be set without encrypted input.
        Method parse = ConfigStore.class.getDeclaredMethod("parseSettings", String.class);
        parse.setAccessible(true);
        parse.invoke(null, data);
    }

    @Test
    public void windowsAreOpenOnlyBetweenTheirStartAndEnd() throws Exception {
        // te appears twice: now−30 would close the window, but now+60 keeps it open and gives an
        // end date of (now+60)×1000 ms. The two-colon as line is dropped, leaving ae with no
        // start.
        parse("ts:" + (now - 60) + "\nte:" + (now - 30) + "\nte:" + (now + 60) + "\nas:1:2\nae:" + (now + 60));
        assertTrue("the later te wins", ConfigStore.isTsWindowActive());
        assertEquals((now + 60) * 1000, ConfigStore.getEndDate().getTime());
        assertFalse("a line with two colons is skipped", ConfigStore.isAsWindowActive());
        assertTrue("an open trial window gives full access", AppState.isConnected());

        // An open as window while ts is closed does not count as connected.
        parse("as:" + (now - 60) + "\nae:" + (now + 60) + "\nts:" + (now - 60) + "\nte:" + (now - 30));
        assertTrue(ConfigStore.isAsWindowActive());
        assertFalse(AppState.isConnected());

        // Closed cases: a start with no end, a start in the future, and a start or end that is not
        // a number. The last case also leaves no end date.
        for (String closed : new String[]{"ts:" + (now - 60), "ts:" + (now + 30) + "\nte:" + (now + 60),
                "ts:soon\nte:" + (now + 60), "ts:" + (now - 60) + "\nte:later"}) {
            parse(closed);
            assertFalse(closed, ConfigStore.isTsWindowActive());
        }
        assertNull(ConfigStore.getEndDate());
    }

    @Test
    public void initOnceLoadsTheStoredConfigThenRefreshesIt() throws Exception {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        preferences.setString(R.string.pref_key_rcc, "c3RvcmVk");
        // An open window is parsed first, so the false right after initOnce shows that loading the
        // stored copy replaced it.
        parse("ts:" + (now - 60) + "\nte:" + (now + 60));
        System.setProperty("reversetethering.config.url", "http://127.0.0.1:1/");

        AtomicInteger first = new AtomicInteger(), second = new AtomicInteger();
        ConfigStore.initOnce(RuntimeEnvironment.getApplication(), first::incrementAndGet);
        // The stored copy is not encrypted with the config key: no window, at once.
        assertFalse(ConfigStore.isTsWindowActive());
        await(() -> first.get() == 1);
        assertEquals("no window open: the stored config is cleared", "",
                preferences.getStringPref(R.string.pref_key_rcc));

        // A second initOnce still refreshes and calls its own listener, but no longer the first
        // one.
        ConfigStore.initOnce(RuntimeEnvironment.getApplication(), second::incrementAndGet);
        await(() -> second.get() == 1);
        assertEquals("the first listener was let go", 1, first.get());
    }

    private static void await(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so callbacks
        // posted there run.
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cond.getAsBoolean());
    }
}
