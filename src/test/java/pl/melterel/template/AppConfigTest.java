/*
 * Robolectric tests of AppConfig's asynchronous loading of the raw config resource. Before and
 * after each test, reflection clears AppConfig's static parser so every load parses afresh. A
 * ContextWrapper whose Resources return given XML, optionally after a latch opens, lets a test
 * control what is parsed and when. waitFor steps the main looper until a TaskListener sets its
 * flag, because the listeners run there.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test, and whatever runs after it, loads the config afresh. */
    @Before
    @After
    public void forgetConfig() throws Exception {
        // Without this reset, one test's config would be served to the next test run in the same
        // JVM.
        Field parser = AppConfig.class.getDeclaredField("parser");
        parser.setAccessible(true);
        parser.set(null, null);
    }

    /** Runs the main looper until the listener has run. */
    static void waitFor(AtomicBoolean done) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep and an idle looper, about 5 s, before the assertion
        // fails.
        for (int i = 0; i < 500 && !done.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.get());
    }

    private static TaskListener setting(AtomicBoolean done) {
        return new TaskListener() {
            @Override
            public void onFinished() {
                done.set(true);
            }
        };
    }

    /** A context whose raw config is the given text, handed out once the gate opens. */
    private Context config(String items, CountDownLatch reading, CountDownLatch gate) {
        Resources base = app.getResources();
        // The Resources reuse the app's assets, display metrics and configuration; only
        // openRawResource is replaced, and it returns the same text for any id.
        Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                // Counting down before blocking tells the test that the parse has started reading;
                // the gate then holds the parse until the test opens it.
                reading.countDown();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return new ByteArrayInputStream(("<resources>" + items + "</resources>").getBytes(StandardCharsets.UTF_8));
            }
        };
        // The wrapper hands these Resources to AppConfig while every other call goes to the app.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    @Test
    public void initAsyncLoadsRawConfig() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        // Reads the app's real raw config; the asserted values are that file's settings.
        AppConfig.initAsync(app, setting(done));
        waitFor(done);
        assertEquals(0xff1565c0, AppConfig.getStartupColor());
        assertEquals("czytnik-android", AppConfig.getServerApp());
        assertTrue(AppConfig.isLoginEnabled());
        assertTrue(AppConfig.isSubscriptionEnabled());
        assertTrue(AppConfig.isPushEnabled());
        assertFalse(AppConfig.isLoginUserOnly());
        assertEquals("", AppConfig.getPublicKey());
    }

    @Test
    public void startupColorKeepsAHighAlpha() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // A latch of count 0 never blocks, so this config is served at once.
        CountDownLatch open = new CountDownLatch(0);
        AppConfig.initAsync(config("<item name=\"config_startup_color\">80336699</item>", open, open), setting(done));
        waitFor(done);
        // The alpha byte 0x80 must survive parsing; as an int, 0x80336699 is negative, so its top
        // bit must be kept.
        assertEquals(0x80336699, AppConfig.getStartupColor());
    }

    @Test
    public void aCheckDuringTheFirstParseWaitsForTheConfig() throws Exception {
        CountDownLatch reading = new CountDownLatch(1), gate = new CountDownLatch(1);
        // A null listener: this first parse reports to no one.
        AppConfig.initAsync(config("<item name=\"config_server_app\">czytnik-android</item>", reading, gate), null);
        // Once reading has counted down, the parse is blocked on the gate, so checkConfig runs
        // while the first parse is still in progress.
        assertTrue(reading.await(5, TimeUnit.SECONDS));
        String[] seen = {null};
        AtomicBoolean done = new AtomicBoolean();
        AppConfig.checkConfig(app, new TaskListener() {
            @Override
            public void onFinished() {
                seen[0] = AppConfig.getServerApp();
                done.set(true);
            }
        });
        // The gate opens only after checkConfig has been called, so its listener can see the
        // server app only if it waited for the first parse.
        gate.countDown();
        waitFor(done);
        assertEquals("czytnik-android", seen[0]);
    }
}
