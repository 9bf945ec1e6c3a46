/*
 * Checks the helpers the screens depend on: avatar URLs built from uids, JSONParser's null result,
 * and the session cookie kept across restarts.
 */
package com.mp.roundtable.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mp.roundtable.AppTestBase;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The rules the jobs rest on: avatar paths, the client's answers and the kept session. */
public class RulesTest extends AppTestBase {

    @Test
    public void avatarPathsForOneToNineDigitUids() {
        CommonUtil util = new CommonUtil(RuntimeEnvironment.getApplication());
        // Each uid is padded with zeros to nine digits and split 3/2/2/2. For example, "123"
        // becomes 000000123, which gives 000/00/01/23.
        String[][] cases = { { "1", "000/00/00/01" }, { "12", "000/00/00/12" }, { "123", "000/00/01/23" },
                { "1234", "000/00/12/34" }, { "12345", "000/01/23/45" }, { "123456", "000/12/34/56" },
                { "1234567", "001/23/45/67" }, { "12345678", "012/34/56/78" }, { "123456789", "123/45/67/89" } };
        for (String[] c : cases) {
            assertEquals(CommonUtil.SERVER_IP + "ucenter/data/avatar/" + c[1] + "_avatar_big.jpg",
                    util.getImageUrl(c[0], "big"));
        }
    }

    @Test
    public void aBodyThatIsNotJsonOrNoServerGivesNull() {
        JSONParser jp = new JSONParser(RuntimeEnvironment.getApplication());
        // The privacy page answers with HTML, which is not JSON, so the parser returns null.
        assertNull(jp.makeHttpRequest(CommonUtil.SERVER_IP + "misc.php?mod=about&do=privacy", "GET",
                new ArrayList<NameValuePair>()));
        // With the server stopped, the request has no server to reach and still gives null.
        server.stop();
        assertNull(jp.makeHttpRequest(CommonUtil.SERVER_IP + "api/appversion/android.php?appflag=1", "GET",
                new ArrayList<NameValuePair>()));
        server = null;
    }

    @Test
    public void theSessionCookieIsSentBackAndSurvivesARestart() {
        String uid = signUp("13200000001", "kept", "101");
        assertEquals(uid, get(api("GET", "member.php?mod=baseinfo&appflag=1"), "uid"));
        // A new store built from the application reads the saved cookies back, and a single one,
        // sid, was saved.
        PersistentCookieStore restarted = new PersistentCookieStore(RuntimeEnvironment.getApplication());
        assertEquals(1, restarted.getCookies().size());
        assertEquals("sid", restarted.getCookies().get(0).getName());

        // Clearing the store also empties later loaded stores, and once the application's own
        // store is cleared too, baseinfo answers with an empty uid.
        restarted.clear();
        assertTrue(new PersistentCookieStore(RuntimeEnvironment.getApplication()).getCookies().isEmpty());
        ((MyApplication) RuntimeEnvironment.getApplication()).getCookies().clear();
        assertEquals("", get(api("GET", "member.php?mod=baseinfo&appflag=1"), "uid"));
    }
}
