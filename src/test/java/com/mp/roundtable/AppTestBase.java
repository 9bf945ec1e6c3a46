package com.mp.roundtable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.mp.roundtable.server.ForumServer;
import com.mp.roundtable.utils.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the forum server replacement for each test and does the host's part (tabs, waiting). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ForumServer server;

    @Before
    public void startServer() throws Exception {
        server = new ForumServer(new File("stubs/server/data.json"));
        server.start(80);
        MyApplication.mSelectedImage = null;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper, letting AsyncTasks finish and delayed posts fire, until cond holds. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Starts, as the system would, the activity that from has started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The host's part for a TabActivity: builds the current tab's activity inside it. */
    public static <T extends Activity> T tab(ActivityGroup host, Class<T> type) {
        TabHost tabs = host.findViewById(android.R.id.tabhost);
        Intent intent = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
        T child = Robolectric.buildActivity(type, intent).create().get();
        shadowOf(child).setParent(host);
        shadowOf(host).setCurrentActivity(child);
        return child;
    }

    public static void setUser(String uid, String username) {
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0).edit()
                .putString("uid", uid).putString("username", username).commit();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        v.performClick();
    }
}
