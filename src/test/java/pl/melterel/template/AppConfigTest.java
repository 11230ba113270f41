package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    @Test
    public void initAsyncLoadsRawConfig() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        AppConfig.initAsync(RuntimeEnvironment.getApplication(), new TaskListener() {
            @Override
            public void onFinished() {
                done.set(true);
            }
        });
        for (int i = 0; i < 500 && !done.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.get());
        assertEquals(0xff1565c0, AppConfig.getStartupColor());
        assertEquals("czytnik-android", AppConfig.getServerApp());
        assertTrue(AppConfig.isLoginEnabled());
        assertTrue(AppConfig.isSubscriptionEnabled());
        assertTrue(AppConfig.isPushEnabled());
        assertFalse(AppConfig.isLoginUserOnly());
        assertEquals("", AppConfig.getPublicKey());
    }
}
