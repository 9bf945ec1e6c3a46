/*
 * Covers the signed-in user's screens: the notice badge and list, the user's own page, another
 * user's page, the settings actions and the in-app update. Each test seeds accounts and posts
 * through the shared helpers, then logs in as the user it needs before building the screen under
 * test. Server state is checked through api requests or through fields kept on the test server,
 * such as feedback and version.
 */
package com.mp.roundtable.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.mp.roundtable.AppTestBase;
import com.mp.roundtable.Detail;
import com.mp.roundtable.IndexMain;
import com.mp.roundtable.R;
import com.mp.roundtable.Welcome;
import com.mp.roundtable.service.UpdateService;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Update, notices, my page, another user's page, settings. */
public class UserTest extends AppTestBase {

    @Test
    public void noticesBadgeOpenAndDelete() {
        // The owner posts, a second account replies, and the owner signs in again, so that exactly
        // one notice is waiting for the owner.
        String owner = signUp("13500000001", "owner", "101");
        String tid = postAma("问我任何事", "", "101");
        signUp("13500000002", "asker", "101");
        reply(tid, "你好吗");
        login("13500000001", owner, "owner");

        IndexMain home = Robolectric.buildActivity(IndexMain.class).setup().get();
        waitFor(() -> home.findViewById(R.id.index_main_notice_new).getVisibility() == View.VISIBLE);
        // The test switches to the notice tab and waits for its row before tapping the notice
        // button, and then checks that the badge is hidden.
        home.getTabHost().setCurrentTab(2);
        Notice notice = tab(home, Notice.class);
        waitFor(() -> rows(notice, R.id.notice_listview) == 1);
        click(home, R.id.index_main_notice);
        assertEquals(View.GONE, home.findViewById(R.id.index_main_notice_new).getVisibility());
        ListView list = notice.findViewById(R.id.notice_listview);
        // Header views come first in the list, so the header count is the position of the first
        // notice.
        View row = shownRow(notice, R.id.notice_listview, list.getHeaderViewsCount());
        String said = ((android.widget.TextView) row.findViewById(R.id.notice_item_text)).getText().toString();
        assertTrue(said, said.contains("asker") && said.contains("下向你发出了提问") && said.contains("你好吗"));

        row.performClick();
        Detail detail = next(notice, Detail.class);
        waitFor(() -> rows(detail, R.id.detail_listview) == 1);
        // Opening the notice's question also resets the server's count of new notices to "0".
        assertEquals("0", get(api("GET", "api/appxq/myprompt.php?op=get&v=3"), "countnewnotice"));

        long t = android.os.SystemClock.uptimeMillis();
        // The press is held for two seconds of main-looper time before the up event, long enough
        // for a long press. So no activity opens, and the delete dialog appears instead.
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 2000, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(notice).getNextStartedActivity());
        dialogClick(R.id.alldd_text_ok);
        // Confirming removes the row from the list at once. The server's notice list then has to
        // come back empty as well.
        assertEquals(0, rows(notice, R.id.notice_listview));
        waitFor(() -> api("GET", "home.php?mod=space&do=notice&appflag=1&new=-1&v=3&page=1").toString().contains("\"list\":[]"));
    }

    @Test
    public void aNoticeJumpsToThePageOfItsQuestion() {
        String owner = signUp("13500000008", "owner", "101");
        String tid = postAma("问我任何事", "", "101");
        signUp("13500000009", "asker", "101");
        // Twelve replies make twelve notices, but the first page shows ten of them, and load-more
        // brings in the other two.
        for (int i = 1; i <= 12; i++) {
            reply(tid, "问题 " + i);
        }
        login("13500000008", owner, "owner");
        Notice notice = Robolectric.buildActivity(Notice.class).setup().get();
        waitFor(() -> rows(notice, R.id.notice_listview) == 10);
        notice.findViewById(R.id.load_more_view).performClick();
        waitFor(() -> rows(notice, R.id.notice_listview) == 12);
        ListView list = notice.findViewById(R.id.notice_listview);
        // Header count plus 11 is the twelfth and last notice row, which belongs to the first
        // question, "问题 1".
        list.getAdapter().getView(list.getHeaderViewsCount() + 11, null, list).performClick();
        Detail detail = next(notice, Detail.class);
        // The notice carries the page and the position of the question, and Detail then selects
        // that row once all twelve comments have loaded.
        assertEquals("2", detail.getIntent().getStringExtra("cmtpage"));
        assertEquals("2", detail.getIntent().getStringExtra("cmtpostion"));
        waitFor(() -> rows(detail, R.id.detail_listview) == 12);
        assertEquals("问题 1", selected(detail, R.id.detail_listview).get("message"));
    }

    @Test
    public void myPageListsMyAmasAndOpensSettings() {
        String uid = signUp("13500000003", "me", "101");
        postAma("我发起的", "", "101");
        IndexMain home = Robolectric.buildActivity(IndexMain.class).setup().get();
        click(home, R.id.index_main_my);
        My my = tab(home, My.class);
        assertEquals("me", text(my, R.id.my_name));
        click(my, R.id.my_post);
        MyAskList mine = next(my, MyAskList.class);
        // The user's own list is opened without a uid extra, while the big photo below gets the
        // user's own uid.
        assertEquals(null, mine.getIntent().getStringExtra("uid"));
        waitFor(() -> rows(mine, R.id.my_ask_list_listview) == 1);
        click(my, R.id.my_follow);
        MyAskList follows = next(my, MyAskList.class);
        // This account follows nothing, so the list shows its no-data view rather than rows.
        waitFor(() -> follows.findViewById(R.id.my_ask_list_nodata).getVisibility() == View.VISIBLE);
        click(my, R.id.my_user_layout);
        assertEquals(uid, next(my, MyBigPhoto.class).getIntent().getStringExtra("uid"));
        click(my, R.id.my_set);
        next(my, Set.class);
    }

    @Test
    public void anotherUsersPage() {
        String poster = signUp("13500000004", "poster", "101");
        String tid = postAma("别人的AMA", "", "101");
        signUp("13500000005", "visitor", "101");
        Detail detail = Robolectric.buildActivity(Detail.class, new Intent().putExtra("tid", tid)).setup().get();
        waitFor(() -> text(detail, R.id.detail_header_name).equals("poster"));
        click(detail, R.id.detail_header_photo);
        Other other = next(detail, Other.class);
        assertEquals("poster", text(other, R.id.other_name));
        click(other, R.id.other_post);
        MyAskList theirs = next(other, MyAskList.class);
        waitFor(() -> rows(theirs, R.id.my_ask_list_listview) == 1);
        click(other, R.id.other_part);
        MyAskList joined = next(other, MyAskList.class);
        waitFor(() -> joined.findViewById(R.id.my_ask_list_nodata).getVisibility() == View.VISIBLE);
        click(other, R.id.other_user_layout);
        assertEquals(poster, next(other, MyBigPhoto.class).getIntent().getStringExtra("uid"));
    }

    @Test
    public void settingsClearCacheFeedbackAboutAndLogout() throws Exception {
        signUp("13500000006", "me", "101");
        IndexMain home = Robolectric.buildActivity(IndexMain.class).setup().get();
        click(home, R.id.index_main_my);
        My my = tab(home, My.class);
        Set set = Robolectric.buildActivity(Set.class).setup().get();
        // A file placed in the external cache dir must be gone after the clear-cache toast.
        File cached = new File(set.getExternalCacheDir(), "old.tmp");
        assertTrue(cached.createNewFile());
        click(set, R.id.set_cache);
        waitForToast("清理成功");
        assertFalse(cached.exists());

        click(set, R.id.set_feedback);
        FeedBack feedback = next(set, FeedBack.class);
        type(feedback, R.id.feed_back_message, "很好用");
        type(feedback, R.id.feed_back_conect, "me@example.com");
        click(feedback, R.id.feed_back_submit);
        waitFor(feedback::isFinishing);
        // The server keeps the message and the contact joined by " | ".
        assertEquals("很好用 | me@example.com", server.feedback.get(0));

        click(set, R.id.set_about);
        About about = next(set, About.class);
        assertEquals("版本: " + MyApplication.localVersionName, text(about, R.id.about_us_version));

        click(set, R.id.set_loginout);
        dialogClick(R.id.exit_ok);
        assertTrue(set.isFinishing());
        // Logging out closes settings and empties the application's cookie store.
        assertTrue(((MyApplication) RuntimeEnvironment.getApplication()).getCookies().getCookies().isEmpty());
        // When the My tab resumes after logout it opens Welcome, and it finishes the home screen
        // too.
        resumeTab(my);
        next(my, Welcome.class);
        assertTrue(home.isFinishing());
    }

    @Test
    public void aNewerVersionIsOfferedAndDownloaded() throws Exception {
        signUp("13500000007", "me", "101");
        Set same = Robolectric.buildActivity(Set.class).setup().get();
        waitFor(() -> true);
        click(same, R.id.set_update);
        // With the server at the local version, the update button only shows the toast saying the
        // app is current.
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

        // One version above the local one is enough for a new Set screen to show the update
        // marker.
        server.version = MyApplication.localVersion + 1;
        Set set = Robolectric.buildActivity(Set.class).setup().get();
        waitFor(() -> set.findViewById(R.id.set_update_image).getVisibility() == View.VISIBLE);
        click(set, R.id.set_update);
        dialogClick(R.id.alldd_text_ok);
        assertEquals("正在后台下载最新版本", ShadowToast.getTextOfLatestToast());
        Intent start = shadowOf(set).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());

        UpdateService service = Robolectric.buildService(UpdateService.class, start).create().get();
        // Robolectric's create only runs onCreate, so the start command is delivered by hand.
        service.onStartCommand(start, 0, 1);
        File apk = new File(CommonUtil.DOWNLOAD_PATH, "coly.apk");
        // The download counts as done when the saved file reaches the length of
        // target/resources.ap_.
        waitFor(() -> apk.length() == new File("target/resources.ap_").length());
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // After the install intent has started, no notification is left.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
