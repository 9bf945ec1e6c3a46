/*
 * Tests the home feed end to end against the fake server. openFeed builds a school with eleven
 * AMAs from one user and opens the feed as a second user, and each test then drives the screens
 * through the base helpers. The tests cover paging and pull-to-refresh, recovery after a failed
 * load, managing the user's schools through the side menu, a follow set on a row and undone in the
 * detail screen, and search with its history. The expected counts rest on pages of ten rows.
 */
package com.mp.roundtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.mp.roundtable.user.RegisterMain;
import com.mp.roundtable.utils.DragListViewFooterGone;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The home feed, my schools, follows handed back, and search. */
public class FeedTest extends AppTestBase {

    /**
     * tid of the eleventh AMA, which is posted last and to two schools.
     */
    private String otherTid;

    /** Someone else posts 11 AMAs at school 101 (one about 考研), then the test user signs up there. */
    private AllList openFeed() {
        // Ten plain AMAs plus one at schools 101 and 103 make eleven at 101, one more than a page.
        signUp("13700000001", "poster", "101");
        for (int i = 1; i <= 10; i++) {
            postAma("AMA " + i, "intro " + i, "101");
        }
        otherTid = postAma("我考研成功了", "A & B 问我吧", "101,103");
        // The feed is opened by a second user at 101, so none of the AMAs are theirs.
        signUp("13700000002", "reader", "101");
        IndexMain home = Robolectric.buildActivity(IndexMain.class).setup().get();
        // The feed runs as the home screen's current tab.
        AllList feed = tab(home, AllList.class);
        waitFor(() -> rows(feed, R.id.all_list_listview) == 10);
        return feed;
    }

    static void pull(ListView list) {
        // A press at y 10, a move to y 400 and a release make a 390-pixel downward drag, the pull
        // the list's refresh answers in these tests.
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 400, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    @Test
    public void feedWithBannersRefreshAndLoadMore() {
        AllList feed = openFeed();
        assertEquals("北京大学", text(feed, R.id.all_list_title));
        ViewPager banners = feed.findViewById(R.id.all_list_listview).getRootView().findViewById(R.id.all_list_header_viewpager);
        // The two banners come from the server's data file.
        assertEquals(2, banners.getAdapter().getCount());
        View more = feed.findViewById(R.id.load_more_view);
        assertEquals(View.VISIBLE, more.getVisibility());
        // The second page holds the one remaining AMA, after which the load-more footer is hidden
        // because nothing is left.
        more.performClick();
        waitFor(() -> rows(feed, R.id.all_list_listview) == 11);
        assertEquals(View.GONE, more.getVisibility());

        // The poster logs back in to add a twelfth AMA; a pull then reloads only the first page,
        // newest on top, and the footer returns.
        login("13700000001", "1", "poster");
        postAma("最新的AMA", "", "101");
        pull(feed.findViewById(R.id.all_list_listview));
        waitFor(() -> rows(feed, R.id.all_list_listview) == 10
                && firstSubject(feed).equals("最新的AMA"));
        assertEquals(View.VISIBLE, more.getVisibility());

        // a closed feed stops turning its banners
        int shown = banners.getCurrentItem();
        destroyTab(feed);
        // Three seconds of looper time are run after the tab is destroyed, and the current banner
        // must not change.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(shown, banners.getCurrentItem());
    }

    private static String firstSubject(AllList feed) {
        ListView list = feed.findViewById(R.id.all_list_listview);
        // Skips the header rows to read the first data row's map.
        return ((java.util.Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount())).get("subject").toString();
    }

    @Test
    public void aFailedLoadDoesNotLockTheList() {
        AllList feed = openFeed();
        // With the server gone, the load-more request fails.
        server.stop();
        View more = feed.findViewById(R.id.load_more_view);
        more.performClick();
        waitForToast("获取数据失败");
        // After the failure toast the spinner is hidden and the load-more text is back, so the
        // user can try again.
        assertEquals(View.GONE, feed.findViewById(R.id.loading_layout).getVisibility());
        assertEquals(View.VISIBLE, feed.findViewById(R.id.load_more_tv).getVisibility());
        // A new server reloads the data file and has none of this test's posts, so a refresh
        // yields no rows and the empty view shows.
        restartServerKeepingNothing();
        pull(feed.findViewById(R.id.all_list_listview));
        waitFor(() -> rows(feed, R.id.all_list_listview) == 0);
        assertEquals(View.VISIBLE, feed.findViewById(R.id.all_list_nodata).getVisibility());
    }

    private void restartServerKeepingNothing() {
        try {
            startServer();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void switchAddAndDeleteASchool() {
        AllList feed = openFeed();
        // Opening the menu hides the bottom bar, shows the overlay and tags the button "1", as
        // SlidingMenu.toggle does.
        feed.findViewById(R.id.all_list_menu).performClick();
        assertEquals(View.GONE, ((View) feed.getParent().findViewById(R.id.index_main_bottom_layout)).getVisibility());
        assertEquals(View.VISIBLE, feed.findViewById(R.id.all_list_top_view).getVisibility());
        assertEquals("1", feed.findViewById(R.id.all_list_menu).getTag());
        // The user starts with one school.
        waitFor(() -> rows(feed, R.id.all_list_left_listview) == 1);

        feed.findViewById(R.id.all_list_left_item_school).performClick();
        // Choosing the same school again leaves the title and the ten rows as they were.
        RegisterMain picker = com.mp.roundtable.user.AccountTest.pickUniversity(feed);
        deliverResult(picker, feed);
        assertEquals("北京大学", text(feed, R.id.all_list_title));
        waitFor(() -> rows(feed, R.id.all_list_listview) == 10);

        // Adding a second school switches the feed to it, where only the two-school AMA is listed,
        // and the menu now lists two schools.
        picker = pickAnother(feed);
        deliverResult(picker, feed);
        waitFor(() -> text(feed, R.id.all_list_title).equals("复旦大学") && rows(feed, R.id.all_list_listview) == 1
                && rows(feed, R.id.all_list_left_listview) == 2);

        // Position 2 counts the list's header views; tapping it switches back to the first school.
        tapRow(feed, R.id.all_list_left_listview, 2);
        waitFor(() -> text(feed, R.id.all_list_title).equals("北京大学") && rows(feed, R.id.all_list_listview) == 10);

        ListView schools = feed.findViewById(R.id.all_list_left_listview);
        // A long press on row 1 and a confirm remove that school from the menu at once; the
        // server's list drops it a little later.
        schools.getOnItemLongClickListener().onItemLongClick(schools, null, 1, 0);
        dialogClick(R.id.alldd_text_ok);
        assertEquals(1, rows(feed, R.id.all_list_left_listview));
        waitFor(() -> api("GET", "forum.php?mod=school&action=myschoolist&appflag=1").toString().indexOf("复旦") < 0);
    }

    private RegisterMain pickAnother(AllList feed) {
        feed.findViewById(R.id.all_list_left_item_school).performClick();
        RegisterMain picker = next(feed, RegisterMain.class);
        com.mp.roundtable.user.RegisterProvince provinces = tab(picker, com.mp.roundtable.user.RegisterProvince.class);
        // The province list has three rows, and row 1 leads to a list with one school.
        waitFor(() -> com.mp.roundtable.user.AccountTest.listSize(provinces) == 3);
        tapRow(provinces, R.id.register_province_listview, 1);
        com.mp.roundtable.user.RegisterSchool schools = next(picker, com.mp.roundtable.user.RegisterSchool.class);
        waitFor(() -> com.mp.roundtable.user.AccountTest.listSize(schools) == 1);
        tapRow(schools, R.id.register_province_listview, 0);
        // The school screen's result goes to the picker here; the caller then passes the picker's
        // result on to the feed.
        deliverResult(schools, picker);
        return picker;
    }

    /** Whether the server lists otherTid among the user's follows (the formhash beside the list may hold its digits). */
    private boolean followsOther() {
        // The closing quote matters: with otherTid "11", a listed tid "111" does not match.
        return api("GET", "home.php?mod=space&do=threadaskmeanythinglike&from=space&appflag=1&page=1")
                .optJSONArray("list").toString().contains("\"tid\":\"" + otherTid + "\"");
    }

    @Test
    public void followFromARowAndTheStateHandedBackFromDetail() {
        AllList feed = openFeed();
        ListView list = feed.findViewById(R.id.all_list_listview);
        // The first data row is the newest AMA, otherTid, built as a fresh view with the adapter's
        // click handlers.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("+关注", ((android.widget.TextView) row.findViewById(R.id.all_list_item_more)).getText().toString());
        // The row's follow button updates the count at once, before the server records the follow.
        row.findViewById(R.id.all_list_item_more).performClick();
        assertEquals("1 关注", ((android.widget.TextView) row.findViewById(R.id.all_list_item_like_text)).getText().toString());
        waitFor(this::followsOther);

        row.performClick();
        Detail detail = next(feed, Detail.class);
        // Waits for the detail data to load, since the header is filled from the reply.
        waitFor(() -> detail.findViewById(R.id.detail_header_zoom_follow) != null
                && text(detail, R.id.detail_header_zoom_follow).equals("已关注"));
        // Unfollowing in the detail screen drops the count to 0 and sets result 321 through the
        // header's click handler.
        detail.findViewById(R.id.detail_header_zoom_follow).performClick();
        assertEquals("0 关注", text(detail, R.id.detail_header_zoom_follow_count));
        assertEquals(321, shadowOf(detail).getResultCode());
        detail.finish();
        // The feed applies the returned liketimes to its row data, and the server then drops the
        // follow.
        deliverResult(detail, feed);
        assertEquals("0", ((java.util.Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount())).get("liketimes"));
        waitFor(() -> !followsOther());
    }

    @Test
    public void searchWithSpaceAndAmpersandAndItsHistory() {
        openFeed();
        // Search takes the formhash from the school list reply as an extra.
        Search search = Robolectric.buildActivity(Search.class, new Intent().putExtra("formhash",
                get(api("GET", "forum.php?mod=school&action=myschoolist&appflag=1"), "formhash"))).setup().get();
        EditText edit = search.findViewById(R.id.search_edit);
        assertEquals(EditorInfo.IME_ACTION_SEARCH, edit.getImeOptions());
        // The space and ampersand must survive encoding to match the intro "A & B 问我吧", which
        // gives one hit.
        edit.setText("A & B");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rows(search, R.id.search_listview) == 1);
        assertEquals(View.GONE, search.findViewById(R.id.search_nodata).getVisibility());

        edit.setText("没有这个");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A query with no hits shows the empty view.
        waitFor(() -> search.findViewById(R.id.search_nodata).getVisibility() == View.VISIBLE);

        // A new Search screen lists both earlier queries as history; the footer and a confirm
        // clear it.
        Search again = Robolectric.buildActivity(Search.class, new Intent().putExtra("formhash", "")).setup().get();
        assertEquals(2, rows(again, R.id.search_history_listview));
        again.findViewById(R.id.search_history_footer_layout).performClick();
        dialogClick(R.id.alldd_text_ok);
        assertEquals(0, rows(again, R.id.search_history_listview));

        // a refresh and a load-more whose results arrive together each show their own page
        edit.setText("A");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rows(search, R.id.search_listview) == 10);
        // The refresh and the load-more start back to back, and the real sleep lets both requests
        // finish before the looper runs, so their results are delivered in the same pass.
        search.onRefresh();
        search.onLoadMore();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // "A" matches the ten numbered AMAs and the one with "A & B", so page one plus page two
        // gives eleven, newest first.
        waitFor(() -> rows(search, R.id.search_listview) == 11);
        ListView found = search.findViewById(R.id.search_listview);
        assertEquals("我考研成功了", ((java.util.Map<?, ?>) found.getAdapter().getItem(found.getHeaderViewsCount())).get("subject"));
    }

    @Test
    public void refreshAndLoadMoreCallbacksAndTheEndState() {
        AllList feed = openFeed();
        DragListViewFooterGone list = feed.findViewById(R.id.all_list_listview);
        // calls[0] counts refreshes and calls[1] load-mores; an array lets the listener change
        // them.
        int[] calls = new int[2];
        list.setOnRefreshListener(new DragListViewFooterGone.OnRefreshLoadingMoreListener() {
            public void onRefresh() {
                calls[0]++;
            }

            public void onLoadMore() {
                calls[1]++;
            }
        });
        pull(list);
        View more = feed.findViewById(R.id.load_more_view);
        more.performClick();
        // One pull and one footer click give exactly one call each.
        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);
        // Once the list is marked as at its end, further footer clicks bring no call and the
        // footer is hidden, while the header views stay.
        list.onLoadMoreComplete(true);
        more.performClick();
        assertEquals(1, calls[1]);
        assertFalse(more.isShown());
        assertTrue(list.getHeaderViewsCount() > 0);
    }
}
