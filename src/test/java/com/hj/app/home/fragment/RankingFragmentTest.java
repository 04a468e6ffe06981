/*
 * Tests the ranking page against the TestSupport rule's server. Peers are created and linked on
 * the server first, then the user signs in and the page's grid and real-time strip are read back
 * as they fill. Tab clicks switch the grid's listing, while pull-to-refresh and scrolling to the
 * end reload or page it. Tapping a grid cell or a strip card opens the profile popup, whose peer
 * id is checked. Each test sets the page field before calling waitFirst, because waitFirst idles
 * it.
 */
package com.hj.app.home.fragment;

import static org.junit.Assert.*;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import com.hj.app.TestSupport;
import com.hj.app.dialog.ProfileDialog;
import com.hj.app.home.MainActivity;
import com.hj.app.home.adapter.RecommendAdapter;
import com.hj.app.model.BoardEntry;
import com.kkk.buddycamp.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankingFragmentTest {

    @Rule
    public final TestSupport app = new TestSupport();

    private RankingFragment page;

    /**
     * Polls until the grid holds exactly count entries with nickname first, so a reply of the
     * right size in the old order never satisfies it. It then idles the page so the strip's later
     * reply is in before the next step.
     */
    private void waitFirst(GridView grid, int count, String nickname) throws Exception {
        app.waitFor(() -> grid.getAdapter().getCount() == count && nickname.equals(((BoardEntry) grid.getAdapter().getItem(0)).nickname));
        app.idle(page); // the strip's load follows the grid's: both have come
    }

    /**
     * Waits for the overlay fragment tagged PopupProfileDialog, lets its load finish, and returns
     * the peer id it was opened for.
     */
    private String popup(MainActivity main) throws Exception {
        ProfileDialog popup = (ProfileDialog) app.overlay(main, "PopupProfileDialog");
        app.loaded();
        return popup.peerId;
    }

    @Test
    public void liveTab() throws Exception {
        // Only rich starts with points (10000). The two actions below give liked a like and gifted
        // a balloon from rich, so the two women differ in popularity and in today's earnings.
        String rich = app.server().createPeer("부자", "m", "40", 10000);
        String liked = app.server().createPeer("가영", "f", "22", 0);
        String gifted = app.server().createPeer("나영", "f", "23", 0);
        app.server().act("videoBoardProc.php", "type", "set_user_like", "id", rich, "peer_id", liked);
        app.server().act("balloonProc.php", "type", "send", "sendId", rich, "receiveId", gifted, "balloon_count", "1");
        MainActivity main = app.signedIn("테스터", "m");
        page = app.fragment(main, RankingFragment.class);
        View live = page.getView();
        GridView grid = (GridView) live.findViewById(R.id.gv_live);
        RecyclerView strip = (RecyclerView) live.findViewById(R.id.sv_recom);
        // Both the grid and the strip must hold two entries before their order is read.
        app.waitFor(() -> grid.getAdapter().getCount() == 2 && strip.getAdapter().getItemCount() == 2);
        // The real-time strip ranks by today's earnings: the gifted woman first.
        assertEquals(gifted, ((RecommendAdapter) strip.getAdapter()).getItem(0).id);

        // The popularity tab puts the liked woman first among two rows. The men tab shows only
        // rich, so the signed-in man is not listed.
        live.findViewById(R.id.tv_popularity).performClick();
        waitFirst(grid, 2, "가영");
        live.findViewById(R.id.tv_man).performClick();
        waitFirst(grid, 1, "부자");
        // A man created after the men listing loaded appears only after the pull, which brings the
        // grid to 2 rows.
        app.server().createPeer("다훈", "m", "31", 0);
        app.pull((SwipeRefreshLayout) live.findViewById(R.id.pull_refresh));
        app.rows(grid, 2);
        app.idle(page); // the strip reloads after the grid: its reply would redraw the strip under the tap below

        // Settling lays the grid out so getChildAt(0) exists before the item click.
        app.settle(main);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(((BoardEntry) grid.getAdapter().getItem(0)).id, popup(main));
        main.onBackPressed();
        app.settle(main);
        // After the tabs and the refresh, the strip's first card is rich rather than the gifted
        // woman shown at the start.
        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(rich, popup(main));
    }

    @Test
    public void lastTabWinsAndLeavingDropsReply() throws Exception {
        String rich = app.server().createPeer("부자", "m", "40", 10000);
        app.server().createPeer("가영", "f", "22", 0);
        MainActivity main = app.signedIn("테스터", "m");
        page = app.fragment(main, RankingFragment.class);
        View live = page.getView();
        GridView grid = (GridView) live.findViewById(R.id.gv_live);
        // With one woman and one man on the server, the first listing shows only the woman.
        waitFirst(grid, 1, "가영");
        // The second tap comes while the first one's load is out: the grid shows men, and the spinner stops.
        live.findViewById(R.id.tv_popularity).performClick();
        live.findViewById(R.id.tv_man).performClick();
        waitFirst(grid, 1, "부자");
        // quiet lets every outstanding reply arrive, so the late popularity reply has had its
        // chance to overwrite the men listing; the asserts below show it did not.
        app.quiet();
        assertEquals(rich, ((BoardEntry) grid.getAdapter().getItem(0)).id);
        assertFalse(((SwipeRefreshLayout) live.findViewById(R.id.pull_refresh)).isRefreshing());

        // The women tab starts a load and the page is left before its reply, which, as the test
        // name says, must be dropped.
        app.leaveBeforeReply(page, () -> live.findViewById(R.id.tv_women).performClick());
    }

    @Test
    public void gridPagingEnds() throws Exception {
        // Twenty-five women give the grid two pages: 20 rows, then 5.
        for (int i = 0; i < 25; i++) {
            app.server().createPeer("여자" + i, "f", "20", 0);
        }
        MainActivity main = app.signedIn("테스터", "m");
        page = app.fragment(main, RankingFragment.class);
        GridView grid = (GridView) page.getView().findViewById(R.id.gv_live);
        app.rows(grid, 20);
        // The loop runs twice: the first scroll fetches the last 5 rows, and the second finds no
        // more, so the count stays at 25.
        for (int i = 0; i < 2; i++) {
            app.idle(page); // a scroll to the end while the strip still loads asks for nothing
            app.settle(main);
            grid.setSelection(grid.getAdapter().getCount() - 1);
            app.settle(main);
            app.idle(page); // what the scroll asked for has come: the last page, then nothing more
            app.rows(grid, 25);
        }
    }
}
