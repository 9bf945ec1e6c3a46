/*
 * Exercises an AMA thread end to end against the test server. It covers Detail's two tabs and
 * asking from Detail's dialog and from Ask, the owner answering through Answer, and likes on
 * answers. It also covers AnswerDetail comments, replies and deletes, paging, notices, the thread
 * and row menus, and closing and reopening, plus the logged-out and missing-thread cases. The
 * helpers set up state through the forum API and keep the thread id and both user ids in fields.
 * Tests use those fields with login to switch users.
 */
package com.mp.roundtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** An AMA's tabs, asking, answering, likes, comments, and the thread menus. */
public class ThreadTest extends AppTestBase {
    /**
     * JUnit makes a new instance per test, so these start null in every test and are filled by
     * amaWithQuestion or the test itself.
     */
    String amaTid, ownerUid, askerUid;

    /** The owner posts an AMA; the asker signs up and asks one question; the asker stays logged in. */
    private void amaWithQuestion() {
        ownerUid = signUp("13600000001", "owner", "101");
        amaTid = postAma("问我任何事", "我是一个程序员", "101");
        askerUid = signUp("13600000002", "asker", "101");
        reply(amaTid, "你每天几点起床？");
    }

    /**
     * Needs amaWithQuestion first and leaves the owner logged in. It fetches the new-thread form
     * for fid 39 with the question's pid to get formhash and posttime, then posts the answer as a
     * new thread linked by amapid and returns that thread's tid.
     */
    private String answerAsOwner(String answer) {
        login("13600000001", ownerUid, "owner");
        String pid = questionPid();
        JSONObject form = api("GET", "forum.php?mod=post&action=newthread&fid=39&amapid=" + pid + "&appflag=1");
        return get(api("POST", "forum.php?mod=post&appflag=1&action=newthread&topicsubmit=yes&fid=39&uid=" + ownerUid,
                "formhash", get(form, "formhash"), "posttime", get(form, "posttime"), "fid", "39",
                "subject", answer, "amapid", pid, "message", answer, "attachnew_app", ""), "tid");
    }

    /**
     * Reads page 1 with ordertype=3 and returns the pid of the second entry of details, so the
     * thread must hold at least one question. JSONException is rethrown unchecked so callers need
     * no throws clause.
     */
    private String questionPid() {
        try {
            return api("GET", "forum.php?mod=viewthread&tid=" + amaTid + "&appflag=1&ordertype=3&page=1")
                    .getJSONArray("details").getJSONObject(1).getString("pid");
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits until the progress view is gone and the list holds expectedRows. Callers pass the row
     * count the logged-in user's default tab should show; a wrong count keeps the wait from being
     * met.
     */
    private Detail openDetail(int expectedRows) {
        Detail detail = Robolectric.buildActivity(Detail.class, new Intent().putExtra("tid", amaTid)).setup().get();
        waitFor(() -> detail.findViewById(R.id.detail_pro).getVisibility() == View.GONE
                && rows(detail, R.id.detail_listview) == expectedRows);
        return detail;
    }

    @Test
    public void readAnAmaAndAskInDetailAndInAsk() {
        ownerUid = signUp("13600000001", "owner", "101");
        amaTid = postAma("问我任何事", "我是一个程序员", "101");
        askerUid = signUp("13600000002", "asker", "101");
        // A fresh AMA has no questions, so the list is empty and the empty-state prompt is shown.
        Detail detail = openDetail(0);
        assertEquals("最新", text(detail, R.id.detail_header_new));
        assertEquals("最热", text(detail, R.id.detail_header_hot));
        assertEquals("还没有提问哦，点击提出第一个问题", text(detail, R.id.detail_header_2_nodata));
        assertEquals("我是一个程序员", text(detail, R.id.detail_header_message));

        click(detail, R.id.detail_ask);
        // An empty submit only gives the enter-a-question toast, so the dialog is reopened before
        // typing.
        dialogClick(R.id.detail_ask_submit);
        assertEquals("请输入要问的问题", ShadowToast.getTextOfLatestToast());
        click(detail, R.id.detail_ask);
        ((EditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.detail_ask_edit)).setText("第一个问题");
        dialogClick(R.id.detail_ask_submit);
        waitFor(() -> rows(detail, R.id.detail_listview) == 1);

        // Ask is opened straight from extras, with fid "2" and an empty pid, not from Detail.
        Ask ask = Robolectric.buildActivity(Ask.class, new Intent().putExtra("tid", amaTid).putExtra("fid", "2")
                .putExtra("pid", "").putExtra("title", "问我任何事")).setup().get();
        waitFor(() -> true);
        type(ask, R.id.ask_edit, "第二个问题");
        click(ask, R.id.ask_submit);
        waitForToast("发送成功");
        assertTrue(ask.isFinishing());
        // Detail is not told about the question sent from Ask; switching to the hot tab reloads
        // it, and the header then counts two questions and zero replies.
        click(detail, R.id.detail_header_hot);
        waitFor(() -> rows(detail, R.id.detail_listview) == 2);
        assertEquals("2 提问 · 0 回复", text(detail, R.id.detail_header_count));
    }

    @Test
    public void answerAQuestionAsTheOwnerAndLikeTheAnswer() {
        amaWithQuestion();
        login("13600000001", ownerUid, "owner");
        Detail detail = openDetail(1);
        // For the owner the first tab is labelled as unanswered instead of newest.
        assertEquals("未回答", text(detail, R.id.detail_header_new));
        ListView list = detail.findViewById(R.id.detail_listview);
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.detail_item_answer).performClick();
        Answer answer = next(detail, Answer.class);
        waitFor(() -> true);
        type(answer, R.id.answer_edit, "七点起床");
        click(answer, R.id.answer_submit);
        waitFor(answer::isFinishing);
        // After the answer the unanswered tab is empty, the hot tab still lists the question, and
        // going back to unanswered shows 0 again.
        deliverResult(answer, detail);
        assertEquals(0, rows(detail, R.id.detail_listview));
        click(detail, R.id.detail_header_hot);
        waitFor(() -> rows(detail, R.id.detail_listview) == 1);
        click(detail, R.id.detail_header_new);
        assertEquals(0, rows(detail, R.id.detail_listview));

        login("13600000002", askerUid, "asker");
        Detail seen = openDetail(1);
        ListView rowsList = seen.findViewById(R.id.detail_listview);
        View answered = rowsList.getAdapter().getView(rowsList.getHeaderViewsCount(), null, rowsList);
        assertEquals(View.VISIBLE, answered.findViewById(R.id.detail_item_answer_layout).getVisibility());
        // The like count updates on the row at once; the text is cut to its digits before
        // comparing with "1".
        answered.findViewById(R.id.detail_item_answer_like_layout).performClick();
        assertEquals("1", text(answered, R.id.detail_item_answer_like_text).replaceAll("\\D", ""));
        // The server's answerisliked flag is polled; a JSON error counts as not yet, so polling
        // goes on.
        waitFor(() -> {
            try {
                return api("GET", "forum.php?mod=viewthread&tid=" + amaTid + "&appflag=1&page=1")
                        .getJSONArray("details").getJSONObject(1).getString("answerisliked").equals("1");
            } catch (org.json.JSONException e) {
                return false;
            }
        });
    }

    @Test
    public void aPageLoadedAfterATabSwitchShowsEachQuestionOnce() {
        amaWithQuestion();
        // Eleven more questions make twelve, more than the ten rows the first page shows.
        for (int i = 2; i <= 12; i++) {
            reply(amaTid, "问题 " + i);
        }
        Detail detail = openDetail(10);
        click(detail, R.id.detail_header_hot);
        waitFor(() -> rows(detail, R.id.detail_listview) == 10);
        click(detail, R.id.detail_header_new);
        // A page loaded after switching tabs and back must not repeat rows already shown.
        detail.onLoadMore();
        ListView list = detail.findViewById(R.id.detail_listview);
        // Waiting for at least twelve, not exactly twelve, lets duplicated rows show up in the
        // checks below.
        waitFor(() -> list.getCount() - list.getHeaderViewsCount() >= 12);
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            shown.add(((java.util.Map<?, ?>) list.getItemAtPosition(i)).get("message").toString());
        }
        // The first check catches duplicates and the second catches missing questions.
        assertEquals(list.getCount() - list.getHeaderViewsCount(), shown.size());
        assertEquals(12, shown.size());
    }

    @Test
    public void aCommentNoticeJumpsToItsCommentOnPageTwo() {
        amaWithQuestion();
        String answerTid = answerAsOwner("七点起床");
        login("13600000002", askerUid, "asker");
        // Eleven comments put the eleventh on the second page of ten.
        for (int i = 1; i <= 11; i++) {
            reply(answerTid, "评论 " + i);
        }
        login("13600000001", ownerUid, "owner");
        com.mp.roundtable.user.Notice notice = Robolectric.buildActivity(com.mp.roundtable.user.Notice.class).setup().get();
        // The notice list shows a first page of ten.
        waitFor(() -> rows(notice, R.id.notice_listview) == 10);
        tapRow(notice, R.id.notice_listview, ((ListView) notice.findViewById(R.id.notice_listview)).getHeaderViewsCount());
        AnswerDetail answer = next(notice, AnswerDetail.class);
        waitFor(() -> rows(answer, R.id.answer_detail_listview) == 11);
        // Opening the notice must load past the first page and select the eleventh comment.
        assertEquals("评论 11", selected(answer, R.id.answer_detail_listview).get("message"));
    }

    /**
     * Takes any View, so row views from getView can be read. It fails with a cast or null error if
     * the id is not a TextView inside v.
     */
    static String text(View v, int id) {
        return ((android.widget.TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void commentReplyAndDeleteOwnComment() {
        amaWithQuestion();
        String answerTid = answerAsOwner("七点起床");
        login("13600000002", askerUid, "asker");
        AnswerDetail answer = Robolectric.buildActivity(AnswerDetail.class, new Intent().putExtra("tid", answerTid))
                .setup().get();
        // Both conditions are waited on together so the header has loaded before the title is
        // read.
        waitFor(() -> rows(answer, R.id.answer_detail_listview) == 0
                && text(answer, R.id.answer_detail_header_message).equals("七点起床"));
        assertEquals("问我任何事", text(answer, R.id.answer_detail_title));

        type(answer, R.id.answer_detail_edit, "好早");
        click(answer, R.id.answer_detail_post);
        waitFor(() -> rows(answer, R.id.answer_detail_listview) == 1);

        login("13600000001", ownerUid, "owner");
        AnswerDetail mine = Robolectric.buildActivity(AnswerDetail.class, new Intent().putExtra("tid", answerTid))
                .setup().get();
        waitFor(() -> rows(mine, R.id.answer_detail_listview) == 1);
        ListView list = mine.findViewById(R.id.answer_detail_listview);
        tapRow(mine, R.id.answer_detail_listview, list.getHeaderViewsCount());
        // Tapping another user's comment prefills the edit with an @-mention and a trailing space,
        // and the appended text follows it in the posted reply.
        assertEquals("@asker ", text(mine, R.id.answer_detail_edit));
        ((EditText) mine.findViewById(R.id.answer_detail_edit)).append("习惯了");
        click(mine, R.id.answer_detail_post);
        waitFor(() -> rows(mine, R.id.answer_detail_listview) == 2);
        View reply = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        assertTrue(text(reply, R.id.answer_detail_item_message).startsWith("@asker"));
        assertTrue(text(reply, R.id.answer_detail_item_message).endsWith("习惯了"));

        // The owner's own reply offers a visible delete entry. Confirming it removes the row
        // locally at once, and the server's replies count drops back to 1.
        reply.findViewById(R.id.answer_detail_item_more).performClick();
        assertEquals(View.VISIBLE, org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.adid_delete).getVisibility());
        dialogClick(R.id.adid_delete);
        dialogClick(R.id.alldd_text_ok);
        assertEquals(1, rows(mine, R.id.answer_detail_listview));
        waitFor(() -> get(api("GET", "forum.php?mod=viewthread&tid=" + answerTid + "&appflag=1&page=1"), "replies").equals("1"));

        // This AnswerDetail is created while offline and the network returns before posting; it
        // must still post and then list the earlier comment plus the new one.
        network(false);
        AnswerDetail openedOffline = Robolectric.buildActivity(AnswerDetail.class, new Intent().putExtra("tid", answerTid))
                .setup().get();
        network(true);
        type(openedOffline, R.id.answer_detail_edit, "网络回来了");
        click(openedOffline, R.id.answer_detail_post);
        waitFor(() -> rows(openedOffline, R.id.answer_detail_listview) == 2);
    }

    @Test
    public void ownerDeletesFromTheMenuAndOthersReport() {
        amaWithQuestion();
        Detail other = openDetail(1);
        click(other, R.id.detail_menu);
        // For a non-owner the thread menu hides delete but still lets them report.
        assertEquals(View.GONE, org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.detail_dialog_delete).getVisibility());
        dialogClick(R.id.detail_dialog_report);
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());

        login("13600000001", ownerUid, "owner");
        Detail detail = openDetail(1);
        click(detail, R.id.detail_menu);
        dialogClick(R.id.detail_dialog_delete);
        dialogClick(R.id.alldd_text_ok);
        assertTrue(detail.isFinishing());
        // The server must answer with thread_nonexistence once the owner's delete goes through.
        waitFor(() -> api("GET", "forum.php?mod=viewthread&tid=" + amaTid + "&appflag=1&page=1").optString("message")
                .equals("thread_nonexistence"));
    }

    @Test
    public void rowMenuDeletesOwnAma() {
        ownerUid = signUp("13600000001", "owner", "101");
        amaTid = postAma("问我任何事", "", "101");
        IndexMain home = Robolectric.buildActivity(IndexMain.class).setup().get();
        AllList feed = tab(home, AllList.class);
        waitFor(() -> rows(feed, R.id.all_list_listview) == 1);
        ListView list = feed.findViewById(R.id.all_list_listview);
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // A long press on the owner's own row opens a menu whose delete, after confirming, empties
        // both the feed and the server's school list.
        row.performLongClick();
        dialogClick(R.id.all_list_item_dialog_delete);
        dialogClick(R.id.alldd_text_ok);
        waitFor(() -> rows(feed, R.id.all_list_listview) == 0);
        waitFor(() -> api("GET", "forum.php?mod=threadlist&ac=school&schoolid=101&appflag=1&page=1").toString()
                .contains("\"list\":[]"));
    }

    @Test
    public void ownerClosesAndReopensAndAskingStops() {
        amaWithQuestion();
        login("13600000001", ownerUid, "owner");
        Detail detail = openDetail(1);
        assertEquals("关闭AMA", text(detail, R.id.detail_ask_no));
        // Closing hides the ask button at once, and the server's isclosed flag becomes "1".
        click(detail, R.id.detail_ask_no);
        assertEquals(View.GONE, detail.findViewById(R.id.detail_ask).getVisibility());
        waitFor(() -> get(api("GET", "forum.php?mod=viewthread&tid=" + amaTid + "&appflag=1&page=1"), "isclosed").equals("1"));

        login("13600000002", askerUid, "asker");
        Detail closed = openDetail(1);
        assertEquals(View.GONE, closed.findViewById(R.id.detail_ask).getVisibility());
        assertEquals("该AMA已关闭", text(closed, R.id.detail_ask_no));
        // Others see the closed label on the same view, with no click listener, so they cannot act
        // on it.
        assertFalse(closed.findViewById(R.id.detail_ask_no).hasOnClickListeners());

        login("13600000001", ownerUid, "owner");
        Detail again = openDetail(1);
        // The owner's second click reopens the AMA: the label and ask button come back and
        // isclosed returns to "0".
        click(again, R.id.detail_ask_no);
        assertEquals("关闭AMA", text(again, R.id.detail_ask_no));
        assertEquals(View.VISIBLE, again.findViewById(R.id.detail_ask).getVisibility());
        waitFor(() -> get(api("GET", "forum.php?mod=viewthread&tid=" + amaTid + "&appflag=1&page=1"), "isclosed").equals("0"));
    }

    @Test
    public void aPushedThreadOpenedLoggedOutIsKeptForAfterLogin() {
        // The pushed tid is static. Detail gets no intent extras and no user is stored, so it
        // sends the user to Welcome and keeps the screen name and tid in the "activity"
        // preferences.
        com.mp.roundtable.utils.MyApplication.PushTid = "42";
        Detail detail = Robolectric.buildActivity(Detail.class).create().get();
        next(detail, Welcome.class);
        android.content.SharedPreferences kept = detail.getSharedPreferences("activity", Context.MODE_PRIVATE);
        assertEquals("detail", kept.getString("name", ""));
        assertEquals("42", kept.getString("tid", ""));
    }

    @Test
    public void aMissingThreadIsToldAndCloses() {
        signUp("13600000003", "reader", "101");
        // Tid 999 was never posted, so Detail shows the not-found toast and finishes.
        Detail detail = Robolectric.buildActivity(Detail.class, new Intent().putExtra("tid", "999")).setup().get();
        waitForToast("该内容不存在");
        assertTrue(detail.isFinishing());
    }
}
