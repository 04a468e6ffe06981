/*
 * Tests the talk board page. Posts are written straight to the server with coordinates and city
 * fields, and the user signs in at a fixed location through the FixedGeocoder shadow. The list is
 * then checked per scope tab (all, zone, town, near, mine) through paging of 20 rows and then the
 * rest, pull-to-refresh, writing and deleting. signIn must run before show, write or scrollToEnd,
 * since it sets main, page, talk and list. Server-side counts from get_list_v2 confirm deletes and
 * the post limit.
 */
package com.hj.app.home.fragment;

import static com.hj.app.TestSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.*;

import com.hj.app.TestSupport;
import com.hj.app.home.*;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.FixedGeocoder.class)
public class TalkListFragmentTest {

    @Rule
    public final TestSupport app = new TestSupport();

    private MainActivity main;
    private TalkListFragment page;
    private View talk;
    private ListView list;

    /** Signs in on a device in 역삼동; the talk page is made with the main screen. */
    private void signIn() throws Exception {
        app.locatedAt(37.5, 127.0, "서울특별시", "강남구", "역삼동");
        // The field is static, so it outlives one test in the same process; without this reset an
        // earlier test's post time could hold back the first write here.
        MyApplication.lastTalkPostTime = 0; // a fresh process: no post yet
        main = app.signedIn("테스터", "m");
        // Waits until the geocoded district is stored, because the zone and town scopes compare
        // posts against it.
        app.waitFor(() -> "역삼동".equals(MyApplication.getCity2()));
        page = app.fragment(main, TalkListFragment.class);
        talk = page.getView();
        list = (ListView) talk.findViewById(R.id.community_list);
        app.idle(page); // the first page has come
    }

    /** A post by a new user, its text the user's nickname. */
    private void post(String nickname, String sex, String city1, String city2, String lat, String lng) {
        // createPeer runs first, so each post's author is a fresh user of the given sex aged 25.
        // The content equals the nickname, so rows can be matched by their text.
        app.server().act("communityBoardProc.php", "type", "write", "id", app.server().createPeer(nickname, sex, "25", 0), "nickname", nickname,
                "sex", sex, "latitude", lat, "longitude", lng, "city1", city1, "city2", city2, "content", nickname);
    }

    /**
     * A scope of 0 clicks no tab and only waits for the current list to reach rows entries.
     */
    private void show(int scope, int rows) throws Exception {
        if (scope != 0) {
            talk.findViewById(scope).performClick();
        }
        app.rows(list, rows);
    }

    private void write(String text) throws Exception {
        talk.findViewById(R.id.tv_talk_write).performClick();
        View dialog = app.overlay(main, "TalkWriteDialog").getView();
        ((EditText) dialog.findViewById(R.id.et_talk)).setText(text);
        dialog.findViewById(R.id.tv_write).performClick();
    }

    /**
     * Asks the server directly for the first page of the given scope, so the count reflects what
     * the server kept rather than what the list shows.
     */
    private int serverPosts(String scope) throws Exception {
        return app.server().act("communityBoardProc.php", "type", "get_list_v2", "id", app.myId(), "condition", scope).getJSONArray("boardList").length();
    }

    @Test
    public void talkTab() throws Exception {
        post("수지", "f", "", "", "35.1", "129.0");
        post("철수", "m", "", "", "35.1", "129.0");
        signIn();
        // Index 1 is the talk tab.
        MainActivityTest.tab(main, 1);
        app.idle(page); // showing the tab reloads the list
        show(0, 2);
        // Rows run newest first, so row 0 is the man's post: a male user messaging it gets the
        // same-sex toast, while the woman's row opens MsgSendDialog.
        row(list, 0).findViewById(R.id.rl_write_delete).performClick();
        assertEquals(main.getString(R.string.same_sex_msg_stop), toast());
        row(list, 1).findViewById(R.id.rl_write_delete).performClick();
        app.overlay(main, "MsgSendDialog");
        main.onBackPressed();

        write("안녕하세요");
        // The user's own post goes to the top, making 3 rows.
        show(0, 3);
        assertEquals("안녕하세요", text(row(list, 0), R.id.tv_content));
        show(R.id.rl_menu_mytalk, 1);
        row(list, 0).findViewById(R.id.rl_write_delete).performClick();
        // Confirms the delete in the alert. The my-talk scope stays selected, so the list empties,
        // and the server still holds the two other posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        show(0, 0);
        assertEquals(main.getString(R.string.success_del), toast());
        assertEquals(2, serverPosts("all"));
    }

    @Test
    public void scopesPagingAndRefresh() throws Exception {
        // One post is in the user's own district, one is in the same borough but a nearby
        // district, and one is far away. Zone therefore counts 2, town 1, near 2 and all 3.
        post("가", "f", "강남구", "역삼동", "37.5", "127.0");
        post("나", "f", "강남구", "삼성동", "37.51", "127.05");
        post("다", "f", "부산진구", "서면", "35.1", "129.0");
        signIn();
        show(0, 3);
        show(R.id.rl_menu_zone, 2);
        show(R.id.rl_menu_town, 1);
        assertEquals("가", text(row(list, 0), R.id.tv_content));
        show(R.id.rl_menu_near, 2);
        show(R.id.rl_menu_all, 3);

        // Twenty-two more posts make 25: the refresh shows 20, the first scroll fetches the last
        // 5, and the second scroll adds nothing.
        for (int i = 0; i < 22; i++) {
            post("작성" + i, "f", "", "", "35.1", "129.0");
        }
        app.pull((SwipeRefreshLayout) talk.findViewById(R.id.pull_refresh));
        show(0, 20);
        for (int i = 0; i < 2; i++) {
            app.settle(main);
            list.setSelection(list.getAdapter().getCount() - 1);
            app.settle(main);
            app.idle(page); // what the scroll asked for has come: the last page, then nothing more
            show(0, 25);
        }
    }

    /**
     * Settles before and after jumping to the last row, so the list is laid out and the scroll
     * that asks for the next page is seen.
     */
    private void scrollToEnd() {
        app.settle(main);
        list.setSelection(list.getAdapter().getCount() - 1);
        app.settle(main);
    }

    @Test
    public void tabDuringPageLoadDeleteAfterPagingAndLeaving() throws Exception {
        for (int i = 0; i < 24; i++) {
            post("작성" + i, "f", "", "", "35.1", "129.0");
        }
        signIn();
        // With the user's own post there are 25 in all, so the refresh shows a first page of 20.
        app.server().act("communityBoardProc.php", "type", "write", "id", app.myId(), "content", "내 글");
        app.pull((SwipeRefreshLayout) talk.findViewById(R.id.pull_refresh));
        show(0, 20);
        app.idle(page);
        // While this monitor is held the server does not answer, so the my-talk click lands while
        // the second page of the all scope is still out.
        synchronized (app.server()) { // the server answers once the tab is tapped while the next page loads
            scrollToEnd();
            talk.findViewById(R.id.rl_menu_mytalk).performClick();
        }
        // Only the user's own post shows, and after quiet the late page of the old scope must
        // still not be appended.
        show(0, 1);
        app.quiet(); // the old tab's page has come and is not added
        show(0, 1);

        // Deleting after the second page: the list reloads from the top and pages on from there.
        show(R.id.rl_menu_all, 20);
        app.idle(page);
        scrollToEnd();
        show(0, 25);
        // Row 0 is the user's post. Deleting it reloads the first 20, and paging from there ends
        // at 24.
        row(list, 0).findViewById(R.id.rl_write_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        show(0, 20);
        app.idle(page);
        scrollToEnd();
        show(0, 24);

        app.leaveBeforeReply(page, () -> talk.findViewById(R.id.rl_menu_zone).performClick());
    }

    @Test
    public void writeRuleAndServerLimit() throws Exception {
        signIn();
        write("첫 글");
        show(0, 1);
        write("둘째 글");
        assertTrue(toast().endsWith(main.getString(R.string.register_after_sec)));
        for (int i = 0; i < 4; i++) {
            app.server().act("communityBoardProc.php", "type", "write", "id", app.myId(), "content", "더" + i);
        }
        Thread.sleep(10000); // the rule counts on the wall clock
        write("여섯째 글");
        app.waitFor(() -> toast().contains("5개"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("TalkWriteDialog"));
        assertEquals(5, serverPosts("me"));
    }
}
