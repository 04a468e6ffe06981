package com.hj.app.more;

import static org.junit.Assert.assertEquals;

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
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PointHistoryActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    private ListView list;

    /** Opens the history as the More menu's usage-history row does and waits for n rows. */
    private PointHistoryActivity open(Activity main, int rows) throws Exception {
        PointHistoryActivity history = app.start(new Intent(main, PointHistoryActivity.class));
        list = (ListView) history.findViewById(R.id.lv_history);
        rows(rows);
        return history;
    }

    private void rows(final int n) throws Exception {
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == n;
            }
        });
    }

    private String row(int i, int id) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void pagesOnScrollAndRefreshesOnPull() throws Exception {
        Activity main = app.signedIn("테스터", "m");
        String peer = app.server().createPeer("민지", "f", "24", 100000);
        for (int i = 0; i < 25; i++) {
            app.server().act("balloonProc.php", "type", "send", "sendId", peer, "receiveId", app.myId(), "balloon_count", "1");
        }
        PointHistoryActivity history = open(main, 20);
        assertEquals("민지님 별풍선 받음", row(0, R.id.tv_title));
        assertEquals("50", row(0, R.id.tv_point));

        list.setSelection(19);
        rows(26);
        assertEquals("가입 축하 포인트", row(25, R.id.tv_title));
        assertEquals("500", row(25, R.id.tv_point));

        app.server().act("purchaseProcClone.php", "type", "purchase", "id", app.myId(),
                "purchase_info", "{\"productId\":\"point_1000\",\"purchaseToken\":\"t1\"}");
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(history.findViewById(R.id.pull_refresh))).onRefresh();
        rows(20);
        assertEquals("포인트 충전", row(0, R.id.tv_title));
        assertEquals("1,000", row(0, R.id.tv_point));
    }

    @Test
    public void titlesAndSignsFollowTheKind() throws Exception {
        Activity main = app.signedIn("테스터", "m");
        String peer = app.server().createPeer("민지", "f", "24", 0);
        app.server().act("balloonProc.php", "type", "send", "sendId", app.myId(), "receiveId", peer, "balloon_count", "2");
        app.server().act("pointProc.php", "type", "group_msg", "myId", app.myId(), "target1", "latest", "target2", "f", "message", "안녕");
        open(main, 3);
        assertEquals("단체 메시지", row(0, R.id.tv_title));
        assertEquals("-10", row(0, R.id.tv_point));
        assertEquals("민지님에게 별풍선", row(1, R.id.tv_title));
        assertEquals("-200", row(1, R.id.tv_point));
        assertEquals(290, app.server().points(app.myId()));
    }
}
