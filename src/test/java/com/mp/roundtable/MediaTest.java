/*
 * Drives the app's screens under Robolectric against the test server held in the inherited server
 * field. The tests cover a special-topic list and its AMAs, the share popup's copy, chooser and
 * SMS entries, the full-screen image pager's page indicator, and ImageLoader when one ImageView is
 * reused for a second image. Each test signs a user up before opening screens. It follows started
 * activities with next and hands results back with deliverResult. A test that stops the server
 * also sets the field to null.
 */
package com.mp.roundtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.mp.roundtable.imageloader.ImageLoader;
import com.mp.roundtable.photoview.ImagePagerActivity;
import com.mp.roundtable.utils.CommonUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Special topics, sharing, the full-screen images; and how images reach list rows. */
public class MediaTest extends AppTestBase {

    @Test
    public void specialTopicsListAndOneTopicWithItsAmas() {
        signUp("13300000001", "poster", "101");
        // The returned tid is kept so the Detail opened from the topic can be matched to this AMA.
        String tid = postAma("考研经验分享", "问我", "101");
        // This AMA's title and intro lack the topic keyword asserted below as the topic title, so
        // the topic's own list must hold exactly one row, the first AMA.
        postAma("别的话题", "无关", "101");
        // A second user does the following, so the count change comes from someone other than the
        // poster.
        signUp("13300000002", "reader", "102");
        IndexMain home = Robolectric.buildActivity(IndexMain.class).setup().get();
        click(home, R.id.index_main_special);
        SpecialList topics = tab(home, SpecialList.class);
        waitFor(() -> rows(topics, R.id.special_list_listview) == 2);
        ListView list = topics.findViewById(R.id.special_list_listview);
        // ListView positions count header views first, so the first data row sits at
        // getHeaderViewsCount().
        tapRow(topics, R.id.special_list_listview, list.getHeaderViewsCount());
        SpecialDetail topic = next(topics, SpecialDetail.class);
        waitFor(() -> rows(topic, R.id.special_detail_listview) == 1);
        assertEquals("考研", text(topic, R.id.special_detail_title));
        assertEquals("标题或介绍里提到考研的AMA", text(topic, R.id.special_detail_header_intro));

        ListView rows = topic.findViewById(R.id.special_detail_listview);
        // The row is taken straight from the adapter so its own click listener can be fired
        // without tapping the list.
        android.view.View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        row.performClick();
        Detail detail = next(topic, Detail.class);
        assertEquals(tid, detail.getIntent().getStringExtra("tid"));
        // The click must happen while the button shows the not-followed label; otherwise it would
        // unfollow and liketimes would not reach "1".
        waitFor(() -> text(detail, R.id.detail_header_zoom_follow).equals("+关注"));
        click(detail, R.id.detail_header_zoom_follow);
        detail.finish();
        // The row's liketimes must change from Detail's result alone; no reload happens between
        // the click and the assert.
        deliverResult(detail, topic);
        assertEquals("1", ((java.util.Map<?, ?>) rows.getAdapter().getItem(rows.getHeaderViewsCount())).get("liketimes"));

        // With the server stopped, the pull below must fail with the data-error toast and still
        // hide the header progress view.
        server.stop();
        server = null;
        FeedTest.pull(list);
        waitForToast("获取数据失败");
        assertEquals(android.view.View.GONE, topics.findViewById(R.id.head_progress).getVisibility());
    }

    @Test
    public void shareCopiesTheLinkOrHandsItToTheSystem() {
        signUp("13300000003", "poster", "101");
        Detail detail = Robolectric.buildActivity(Detail.class, new Intent().putExtra("tid",
                postAma("分享我", "", "101"))).setup().get();
        waitFor(() -> text(detail, R.id.detail_title).equals("分享我"));
        click(detail, R.id.detail_share);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The copy entry puts the thread link on the clipboard; that same link is then expected in
        // the chooser and SMS texts below.
        popup.getContentView().findViewById(R.id.share_fuzhi).performClick();
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.startsWith("http://forum.example/forum.php?mod=viewthread&tid="));
        // Choosing an entry closes the popup, which is why each later entry first reopens it with
        // another share click.
        assertFalse(popup.isShowing());

        click(detail, R.id.detail_share);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.share_weixin).performClick();
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, so the test unwraps it
        // before checking the action and text.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));

        click(detail, R.id.detail_share);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.share_message).performClick();
        Intent sms = shadowOf(detail).getNextStartedActivity();
        // The data is a bare smsto: with no number, so only the body carries the content.
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(link));
    }

    @Test
    public void shareFromAFeedRowsMenu() {
        signUp("13300000005", "poster", "101");
        String tid = postAma("分享这一条", "", "101");
        AllList feed = tab(Robolectric.buildActivity(IndexMain.class).setup().get(), AllList.class);
        waitFor(() -> rows(feed, R.id.all_list_listview) == 1);
        ListView list = feed.findViewById(R.id.all_list_listview);
        // A long press on the first data row opens the row's menu dialog.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).performLongClick();
        dialogClick(R.id.all_list_item_dialog_share);
        // The row dialog must already be closed when the share popup it opens is used.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.share_message).performClick();
        String sms = shadowOf(feed).getNextStartedActivity().getStringExtra("sms_body");
        // The body must hold the title with a space on each side and end with this tid's link, so
        // nothing follows the link.
        assertTrue(sms, sms.contains(" 分享这一条 ") && sms.endsWith("viewthread&tid=" + tid));
    }

    @Test
    public void imagesFullScreenWithTheirIndicator() {
        signUp("13300000004", "viewer", "101");
        // The activity is only built, never set up; it serves as the Context and starter for
        // CommonUtil.
        Detail detail = Robolectric.buildActivity(Detail.class, new Intent().putExtra("tid", "1")).get();
        String[] urls = { "http://forum.example/static/banner/1.png", "http://forum.example/static/banner/2.png",
                "http://forum.example/static/topic/1.png" };
        // Index 1 of three URLs opens the pager on the second image; the indicator shows position
        // plus one over the count, here "2/3".
        new CommonUtil(detail).imageBrower(1, urls);
        ImagePagerActivity pager = next(detail, ImagePagerActivity.class);
        assertEquals("2/3", text(pager, R.id.indicator));
        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(2);
        assertEquals("3/3", text(pager, R.id.indicator));
        click(pager, R.id.image_detail_pager_back);
        assertTrue(pager.isFinishing());
    }

    @Test
    public void aRecycledImageViewKeepsTheNewerImage() {
        String older = "http://forum.example/static/banner/1.png";
        String newer = "http://forum.example/static/banner/2.png";
        ImageView other = new ImageView(RuntimeEnvironment.getApplication());
        // The newer image is first shown through a separate view, so it has been loaded once
        // before the race below starts.
        ImageLoader.getInstance().loadImage(newer, other, true);
        waitFor(() -> other.getDrawable() != null);

        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.getInstance().loadImage(older, view, true);
        // the older image has arrived and waits for the main thread when the row is reused
        long end = System.currentTimeMillis() + 10000;
        // The loop spins, for at most ten seconds, while the main looper stays idle, that is until
        // the older image's delivery is queued on the main thread.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        // The same view is asked for the newer image while the older delivery still waits, as when
        // a list row is reused.
        ImageLoader.getInstance().loadImage(newer, view, true);
        // Running the queue delivers both results; the view must keep the newer URL as its tag and
        // show the newer bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(newer, view.getTag());
        // The bitmap's source path ends in the hex hashCode of the URL, which ties what is shown
        // to the newer request.
        assertTrue(shownFrom(view).endsWith(Integer.toHexString(newer.hashCode())));
    }

    /**
     * This returns the path Robolectric's bitmap shadow recorded as the bitmap's source. It fails
     * with a cast or null error if the view shows no BitmapDrawable.
     */
    private static String shownFrom(ImageView view) {
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath();
    }
}
