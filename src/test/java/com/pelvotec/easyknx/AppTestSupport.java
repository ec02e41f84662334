package com.pelvotec.easyknx;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.models.User;
import com.vorlonsoft.android.rate.AppRate;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the gateway setting on loopback, waiting on the main looper, and a clean start per test. */
public final class AppTestSupport {

    private AppTestSupport() {}

    /** Discovery off, unicast 127.0.0.1 (where the stand-in gateway listens), as the settings would store it. */
    public static void pointGatewayAtLoopback() {
        User user = DataBaseHelper.getInstance().getUser();
        user.setAutoDiscovery(false);
        user.setUnicastIp("127.0.0.1");
        user.setMulticastIp("127.0.0.1");
        DataBaseHelper.getInstance().updateUser(user);
    }

    /** Runs the main looper, letting its clock and the real one go on, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Ends the connection and drops the database singleton, so the next test's application opens its own store;
     *  forgets FileProvider's cached roots, so the next test's provider uses its own files dir. */
    public static void reset() throws Exception {
        Connection.getInstance().foregroundSet(false);
        Connection.getInstance().stateDisconnect();
        // Settings and the import screen turn auto-connect off; the singleton outlives the test.
        Connection.getInstance().autoConnectSet(true);
        for (int i = 0; i < 20; i++) {
            idle(100);
            Thread.sleep(5);
        }
        ShadowLooper.idleMainLooper();
        Field instance = DataBaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // FileProvider keeps each authority's roots in a static cache: the next test's files dir is another one.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        forgetAppRate();
    }

    /** AppRate keeps the first context it is given for the whole process: the next test's application must get its own. */
    public static void forgetAppRate() throws Exception {
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }
}
