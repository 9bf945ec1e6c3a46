/*
 * Checks where the splash MainActivity goes once it has loaded the app config from the server. It
 * opens Welcome when no user is stored, and IndexMain when a user and the config's host are
 * stored. It starts nothing and only finishes after the data-error toast when the server is down
 * or answers with a config lacking its keys. The last case also proves that the stored host and
 * user preferences survive that reply.
 */
package com.mp.roundtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The splash fetches the app config and opens Welcome or the home tabs. */
public class StartTest extends AppTestBase {

    @Test
    public void freshInstallReachesWelcome() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The splash finishes itself once it has chosen where to go.
        waitFor(splash::isFinishing);
        Welcome welcome = next(splash, Welcome.class);
        assertTrue(text(welcome, R.id.welcome_login).contains("点击登录"));
    }

    @Test
    public void storedUserReachesHomeTabs() {
        setUser("7", "someone");
        splashHostIsKept();
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(splash::isFinishing);
        next(splash, IndexMain.class);
    }

    @Test
    public void serverDownClosesSplashAfterToast() {
        server.stop();
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForToast("获取数据失败");
        waitFor(splash::isFinishing);
        // A null next activity means the splash closed without opening anything.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        server = null;
    }

    @Test
    public void aConfigWithoutItsKeysKeepsTheStoredHostAndUser() throws Exception {
        splashHostIsKept();
        setUser("7", "someone");
        server.stop();
        server = null;
        com.sun.net.httpserver.HttpServer config = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 80), 0);
        config.createContext("/", ex -> {
            // Every path gets status 200 and a data object with no fields.
            byte[] body = "{\"data\":{}}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        config.start();
        try {
            MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitForToast("获取数据失败");
            waitFor(splash::isFinishing);
            assertEquals(null, shadowOf(splash).getNextStartedActivity());
        } finally {
            // Stopping in finally frees the port even when an assert fails.
            config.stop(0);
        }
        // Both stored values must be unchanged after the keyless config.
        assertEquals("http://forum.example/", RuntimeEnvironment.getApplication().getSharedPreferences("hostaddr", Context.MODE_PRIVATE)
                .getString("server_ip", ""));
        assertEquals("7", RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", ""));
    }

    private void splashHostIsKept() {
        // the host the app config names is already stored, so the stored user stays
        RuntimeEnvironment.getApplication().getSharedPreferences("hostaddr", Context.MODE_PRIVATE).edit()
                .putString("server_ip", "http://forum.example/").commit();
    }
}
