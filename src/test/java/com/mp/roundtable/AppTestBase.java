/*
 * Base for app tests run under Robolectric. Each test gets a fresh fake forum server and clean app
 * state, and static helpers do what the device, the user and the system would. Data setup goes
 * through api, which uses the app's own JSONParser and cookie store, so a user signed up or logged
 * in by a helper shares the session the screens then use. Asynchronous work is driven by waitFor,
 * which advances the paused main looper until a condition holds, and lifecycle helpers play the
 * system's part for started activities, results and TabActivity children.
 */
package com.mp.roundtable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the forum server replacement for each test and does the host's part (tabs, waiting). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static so the static helpers, such as signUp reading SMS codes, can reach the current test's
     * server.
     */
    protected static ForumServer server;

    @Before
    public void startServer() throws Exception {
        // Each test reloads the data file, so users and posts from an earlier test are gone; port
        // 80 is the default for the http address set below.
        server = new ForumServer(new File("stubs/server/data.json"));
        server.start(80);
        // The selected-image list is static and outlives each test, so it is emptied here.
        MyApplication.mSelectedImage = null;
        CommonUtil.SERVER_IP = "http://forum.example/";
        // With storage reported as mounted, code that checks the SD card state takes its normal
        // path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        // Null only if startServer never ran.
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper, letting AsyncTasks finish and delayed posts fire, until cond holds. */
    public static void waitFor(BooleanSupplier cond) {
        // A 15-second real-time limit, since background requests run on real threads.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Moves the main looper's clock forward 100 ms, running posted messages and delayed
            // tasks due in that time, including AsyncTask results already handed back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // A short real sleep gives background threads time to finish before the next
                // check.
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
        // Each call takes the next started intent off the queue, so two calls see two different
        // starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        // setup runs create, start, post-create and resume, then makes the window visible, the
        // order the system would use.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Controllers of tab children, keyed by the activity, so resumeTab and destroyTab can drive
     * their lifecycles later.
     */
    private static final Map<Activity, ActivityController<?>> tabs = new HashMap<>();

    /** A tab's activity comes back to the front, as when the screen above it closes. */
    public static void resumeTab(Activity child) {
        // Throws NullPointerException for an activity that was not built through tab.
        tabs.get(child).pause().resume();
    }

    /** A tab's activity is destroyed, as when its host closes. */
    public static void destroyTab(Activity child) {
        tabs.get(child).pause().stop().destroy();
    }

    /** The host's part for a TabActivity: builds the current tab's activity inside it. */
    public static <T extends Activity> T tab(TabActivity host, Class<T> type) {
        TabHost tabHost = host.getTabHost();
        // The intent the host gave as the current tab's content.
        Intent intent = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        tabs.put(controller.get(), controller);
        // The parent and current activity are set before setup, so the child's creation code
        // already sees its host, as getParent would return in a real tab.
        shadowOf(controller.get()).setParent(host);
        shadowOf(host).setCurrentActivity(controller.get());
        return controller.setup().get();
    }

    public static void setUser(String uid, String username) {
        // Written to the "userinfo" preferences with commit, so the values are in place before the
        // next screen reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .putString("uid", uid).putString("username", username).commit();
    }

    /** A request through the app's own client and cookie session, for setting up a test's data. */
    public static JSONObject api(String method, String path, String... form) {
        // form holds names and values in turn, so ("formhash", "x", "mobilenumber", "137") becomes
        // two fields; an odd count throws at the last name.
        List<NameValuePair> params = new ArrayList<>();
        for (int i = 0; i < form.length; i += 2) {
            params.add(new BasicNameValuePair(form[i], form[i + 1]));
        }
        try {
            JSONObject json = new JSONParser(RuntimeEnvironment.getApplication())
                    .makeHttpRequest(CommonUtil.SERVER_IP + path, method, params);
            // Replies that wrap their payload in "data" are unwrapped; a failed request gives null
            // here, and the test stops with an exception.
            return json.has("data") ? json.getJSONObject("data") : json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static String get(JSONObject o, String key) {
        try {
            return o.getString(key);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Signs up and logs in a new user in the app's session; returns the uid. */
    public static String signUp(String phone, String name, String schoolid) {
        // Logging out first clears the cookies, so registration starts in a session of its own.
        logout();
        // The formhash from the registration page must be sent with every later post of the
        // sign-up.
        String formhash = get(api("GET", "member.php?mod=register&appflag=1"), "formhash");
        api("POST", "misc.php?mod=mobileverify&getmobilesubmit=1&submitgetmobile=1&appflag=1",
                "formhash", formhash, "mobilenumber", phone);
        // The SMS code is read from the server's record for this phone.
        JSONObject d = api("POST", "member.php?mod=register&appflag=1&mobile=0&regandlgn=regandlgn",
                "formhash", formhash, "username", name, "password", "secret1", "password2", "secret1",
                "phone", phone, "schoolid", schoolid, "smscode", server.smsCode(phone));
        try {
            // Throws if the reply lacks userinfo, which stops the test.
            String uid = d.getJSONObject("userinfo").getString("uid");
            // Stores the new user as the app's logged-in user for the screens.
            setUser(uid, name);
            return uid;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** The device's network, as the connectivity service reports it. */
    public static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a mobile connection as connected or disconnected, which is what app code asking
        // the connectivity service then sees.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Logs a signed-up user in again, in a new session. */
    public static void login(String phone, String uid, String name) {
        // The previous user's cookies are dropped, so only this login's session remains.
        logout();
        String formhash = get(api("GET", "member.php?mod=logging&action=login&appflag=1"), "formhash");
        api("POST", "member.php?mod=logging&action=login&appflag=1&mobile=0&regandlgn=regandlgn",
                "formhash", formhash, "username", phone, "password", "secret1");
        // The uid is passed in, not read from the reply, so it must match the one signUp returned.
        setUser(uid, name);
    }

    /**
     * Clears the cookie store, both in memory and in its saved file, and the stored user, leaving
     * no session.
     */
    public static void logout() {
        ((MyApplication) RuntimeEnvironment.getApplication()).getCookies().clear();
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** Posts a new AMA in the given schools as the session's user; returns its tid. */
    public static String postAma(String subject, String intro, String schools) {
        // The new-thread form supplies the formhash and posttime that the submission must send
        // back.
        JSONObject form = api("GET", "forum.php?mod=post&action=newthread&fid=2&appflag=1");
        // schools is a comma-separated list of school ids, as in "101,103"; the tid from the reply
        // is returned.
        return get(api("POST", "forum.php?mod=post&appflag=1&action=newthread&topicsubmit=yes&fid=2",
                "formhash", get(form, "formhash"), "posttime", get(form, "posttime"), "fid", "2",
                "subject", subject, "intro", intro, "message", subject, "selschooleids", schools,
                "attachnew_app", ""), "tid");
    }

    /** Replies in a thread (a question in an AMA, a comment on an answer). */
    public static void reply(String tid, String message) {
        // Same form-then-submit order as postAma, applied to a reply.
        JSONObject form = api("GET", "forum.php?mod=post&action=reply&fid=2&tid=" + tid + "&reppost=&appflag=1");
        api("POST", "forum.php?mod=post&action=reply&fid=2&tid=" + tid + "&replysubmit=yes&appflag=1",
                "formhash", get(form, "formhash"), "posttime", get(form, "posttime"), "tid", tid,
                "message", message);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Taps row position of a list (headers count), as a user would. */
    public static void tapRow(Activity a, int listId, int position) {
        ListView list = a.findViewById(listId);
        // Builds a new row view from the adapter rather than using the one on screen; a row with
        // its own click listener gets the click, and otherwise the list's item click runs with the
        // adapter's id.
        View row = list.getAdapter().getView(position, null, list);
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
        }
    }

    /** Hands the result that from has set to the activity that started it, as the system would. */
    public static void deliverResult(Activity from, Activity to) {
        // The system hands a result back only after the activity finishes, so a screen that set a
        // result but never finished fails here.
        assertTrue(from.isFinishing());
        // The request code is always 0.
        shadowOf(to).callOnActivityResult(0, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Taps a view of the dialog shown last. */
    public static void dialogClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** The view a list shows at position (headers count), laid out in the list as on screen. */
    public static View shownRow(Activity a, int listId, int position) {
        ListView list = a.findViewById(listId);
        // Idling lets pending layout run first; the child index is the position less the first
        // visible one, and null means the row is off screen.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The row a list has selected once it is laid out, as a screen's jump to a row leaves it. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> selected(Activity a, int listId) {
        shadowOf(Looper.getMainLooper()).idle();
        // getSelectedItem returns the adapter's item, cast unchecked to a map of strings.
        return (Map<String, String>) ((ListView) a.findViewById(listId)).getSelectedItem();
    }

    /** Rows of a list, without its header and footer views. */
    public static int rows(Activity a, int listId) {
        ListAdapter adapter = ((ListView) a.findViewById(listId)).getAdapter();
        // Unwraps the adapter a list builds when it has header or footer views, so only data rows
        // count; -1 means no adapter is set yet, unlike an empty list's 0.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter == null ? -1 : adapter.getCount();
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // Fails with a clear assertion when the view is not in the activity, rather than with a
        // NullPointerException.
        assertNotNull(v);
        v.performClick();
    }
}
