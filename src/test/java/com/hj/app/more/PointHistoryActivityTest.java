/*
 * Tests the point history screen: 27 rows of server history, paged 20 and then 7, with titles and
 * signed amounts per kind. Scrolling to the last row of the first page loads the second page. A
 * pull after a new charge brings that charge to the top. A pull made while the second page is
 * still loading must still leave the refreshed first page in order. Rows are built through the
 * adapter, so positions off screen can be read.
 */
package com.hj.app.more;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hj.app.TestSupport;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;


@RunWith(RobolectricTestRunner.class)
public class PointHistoryActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    private ListView list;

    private void rows(int n) throws Exception {
        // Checks only the adapter count, since rows are read through getView and not from laid-out
        // children.
        app.waitFor(() -> list.getAdapter().getCount() == n);
    }

    private String row(int i, int id) {
        // Builds a fresh row view for position i with no convertView, so any position can be read,
        // on screen or not.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    /** 27 rows of history (two pages), opened as the More menu's usage-history row opens it; waits for the first page. */
    private PointHistoryActivity open() throws Exception {
        Activity main = app.signedIn("테스터", "m");
        // The peer's 100000 points pay for 25 balloons of 50 each. With one send of 2 (-200) and
        // the 500 sign-up points, that makes 27 rows, 20 on the first page.
        String peer = app.server().createPeer("민지", "f", "24", 100000);
        app.server().act("balloonProc.php", "type", "send", "sendId", app.myId(), "receiveId", peer, "balloon_count", "2");
        for (int i = 0; i < 25; i++) {
            app.server().act("balloonProc.php", "type", "send", "sendId", peer, "receiveId", app.myId(), "balloon_count", "1");
        }
        PointHistoryActivity history = app.start(new Intent(main, PointHistoryActivity.class));
        list = (ListView) history.findViewById(R.id.lv_history);
        rows(20);
        return history;
    }

    private void charge() throws Exception {
        // Records a point_1000 purchase on the server, so a refresh brings a new top row.
        app.server().act("purchaseProcClone.php", "type", "purchase", "id", app.myId(),
                "purchase_info", "{\"productId\":\"point_1000\",\"purchaseToken\":\"t1\"}");
    }

    @Test
    public void pagesTitledRowsOnScrollAndRefreshesOnPull() throws Exception {
        PointHistoryActivity history = open();
        assertEquals("민지님 별풍선 받음", row(0, R.id.tv_title));
        assertEquals("50", row(0, R.id.tv_point));

        // Row 19 is the last of the first page, and selecting it asks for the next page.
        list.setSelection(19);
        rows(27);
        assertEquals("민지님에게 별풍선", row(25, R.id.tv_title));
        assertEquals("-200", row(25, R.id.tv_point));
        assertEquals("가입 축하 포인트", row(26, R.id.tv_title));
        assertEquals("500", row(26, R.id.tv_point));

        charge();
        // Lets any reply in flight arrive before the pull, so the refresh is the last change to
        // the list.
        app.quiet();
        app.pull((SwipeRefreshLayout) history.findViewById(R.id.pull_refresh));
        app.waitFor(() -> "포인트 충전".equals(row(0, R.id.tv_title)));
        assertEquals("1,000", row(0, R.id.tv_point));
    }

    @Test
    public void pullWhileTheNextPageLoadsShowsTheFirstPage() throws Exception {
        PointHistoryActivity history = open();
        charge();
        // Reads the private "loading" flag by reflection to know that the next-page request is out
        // before pulling.
        Field loading = PointHistoryActivity.class.getDeclaredField("loading");
        loading.setAccessible(true);
        list.setSelection(19);
        app.waitFor(() -> loading.getBoolean(history)); // page 1 is asked for
        // The pull lands during the page load; the list must show the refreshed first page, the
        // charge followed by the newest received balloon, and no late second page placed above it.
        app.pull((SwipeRefreshLayout) history.findViewById(R.id.pull_refresh));
        app.waitFor(() -> "포인트 충전".equals(row(0, R.id.tv_title)));
        assertEquals("민지님 별풍선 받음", row(1, R.id.tv_title));
    }
}
