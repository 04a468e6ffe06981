/*
 * Tests the ranking tab against balloons sent on the server. In setup, a rich man sends one
 * balloon to one woman and three to another, so the women's list ranks the second first. show()
 * taps a filter and waits until the list has the expected count and first user. The tests check
 * the periods shown, the rank marks, the message, video and guide buttons, and that only the last
 * of two quick filter taps is applied. A reply is also dropped once the tab is left.
 * rankChangeMarks checks RankListAdapter on its own with hand-built JSON.
 */
package com.hj.app.home.fragment;

import static com.hj.app.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.hj.app.TestSupport;
import com.hj.app.home.*;
import com.hj.app.home.adapter.RankListAdapter;
import com.hj.app.model.RankUser;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.time.*;

@RunWith(RobolectricTestRunner.class)
public class RankingFragment2Test {

    @Rule
    public final TestSupport app = new TestSupport();

    private ListView list;
    private View tab;

    private void show(int filter, int count, String firstId) throws Exception {
        tab.findViewById(filter).performClick();
        // With a count of 0 the first-id check is skipped, so the id passed may be empty.
        app.waitFor(() -> list.getAdapter().getCount() == count && (count == 0 || firstId.equals(((RankUser) list.getAdapter().getItem(0)).getPeerId())));
    }

    private void tapRow(int position, int button) {
        // row() returns the row view shown at that list position.
        row(list, position).findViewById(button).performClick();
    }

    @Test
    public void rankingTab() throws Exception {
        String rich = app.server().createPeer("부자", "m", "40", 10000);
        String one = app.server().createPeer("가영", "f", "22", 0);
        String three = app.server().createPeer("나영", "f", "23", 0);
        app.server().act("balloonProc.php", "type", "send", "sendId", rich, "receiveId", one, "balloon_count", "1");
        app.server().act("balloonProc.php", "type", "send", "sendId", rich, "receiveId", three, "balloon_count", "3");
        // Clears the call delay so the video request sent from the list is not blocked.
        MyApplication.lastCallRequestTime = 0; // a fresh process: no call placed yet
        MainActivity main = app.signedIn("테스터", "m");
        MainActivityTest.tab(main, 2);
        tab = app.fragment(main, RankingFragment2.class).getView();
        list = (ListView) tab.findViewById(R.id.lv_ranking);
        // Women are ordered by balloons received: three, with 3, ranks above one, with 1.
        show(R.id.tv_women, 2, three);
        // with(MONDAY) moves to the Monday of the current ISO week, so the period runs Monday to
        // Sunday.
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        assertEquals(monday + " ~ " + monday.plusDays(6), text(tab, R.id.tv_duration));
        View row = row(list, 0);
        assertEquals("1", text(row, R.id.tv_rank));
        // A user with no previous rank shows NEW.
        assertEquals("NEW", text(row, R.id.tv_chage_rank));

        // Last week has no balloons, so its list is empty.
        show(R.id.tv_last_week, 0, "");
        show(R.id.tv_today, 2, three);
        assertEquals(LocalDate.now().toString(), text(tab, R.id.tv_duration));
        show(R.id.tv_man, 1, rich);
        tapRow(0, R.id.rl_msg_write);
        // A man messaging a man from the ranking is refused.
        assertEquals(main.getString(R.string.same_sex_msg_stop), toast());

        show(R.id.tv_women, 2, three);
        tapRow(0, R.id.rl_video_req);
        // The video request shows up in her request list on the server.
        app.waitFor(() -> app.server().act("getNotiAreaList.php", "type", "video_req_list", "id", three).optJSONArray("req_list").length() == 1);
        tapRow(1, R.id.rl_msg_write);
        // Messaging the second-ranked woman opens the message dialog.
        app.overlay(main, "MsgSendDialog");
        // Back closes that dialog before the guide is opened.
        main.onBackPressed();
        tab.findViewById(R.id.ll_guide).performClick();
        app.overlay(main, "RankingRewardGuideDialog");
    }

    @Test
    public void lastFilterWinsAndLeavingDropsReply() throws Exception {
        String rich = app.server().createPeer("부자", "m", "40", 10000);
        String one = app.server().createPeer("가영", "f", "22", 0);
        app.server().act("balloonProc.php", "type", "send", "sendId", rich, "receiveId", one, "balloon_count", "1");
        MainActivity main = app.signedIn("테스터", "m");
        MainActivityTest.tab(main, 2);
        RankingFragment2 page = app.fragment(main, RankingFragment2.class);
        tab = page.getView();
        list = (ListView) tab.findViewById(R.id.lv_ranking);
        // Waits for the first load's single row before the filters are tapped.
        app.rows(list, 1);
        app.idle(page);
        // The second tap comes while the first one's load is out: today's men, and the spinner stops.
        tab.findViewById(R.id.tv_today).performClick();
        // Today is tapped and then men is tapped while today's load is still out. The list must
        // end on men, and the period must show today.
        show(R.id.tv_man, 1, rich);
        app.idle(page);
        assertEquals(LocalDate.now().toString(), text(tab, R.id.tv_duration));
        assertFalse(((SwipeRefreshLayout) tab.findViewById(R.id.pull_refresh)).isRefreshing());

        // Leaving the tab while the women's load is out must drop its reply.
        app.leaveBeforeReply(page, () -> tab.findViewById(R.id.tv_women).performClick());
    }

    @Test
    public void rankChangeMarks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The previous ranks 0, 3, 1 and 4 sit at positions 1 to 4.
        String users = "[" + user("a", "0") + "," + user("b", "3") + "," + user("c", "1") + "," + user("d", "4") + "]";
        RankListAdapter adapter = new RankListAdapter(activity, users, null);
        // Each row is built straight from the adapter, with no list view.
        String[] marks = new String[4];
        for (int i = 0; i < 4; i++) {
            marks[i] = text(adapter.getView(i, null, null), R.id.tv_chage_rank);
        }
        // new; 3rd → 2nd is up 1; 1st → 3rd is down 2; 4th → 4th unchanged.
        assertEquals("NEW 1 2 0", String.join(" ", marks));
    }

    /**
     * Builds one user in the lenient form org.json accepts, with single quotes and unquoted keys.
     * Every field but id, nickname and prev_rank is fixed.
     */
    private static String user(String id, String prevRank) {
        return "{ind:'1',id:'" + id + "',nickname:'" + id + "',sex:'f',age:'20',location:'',profile_msg:'',profile_img_url:'',"
                + "ulike:'0',img_confirm:'1',statevideo:'0',allow_video:'y',point:'10',prev_rank:'" + prevRank + "',latitude:'',longitude:''}";
    }
}
