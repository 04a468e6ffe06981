/*
 * Opens the notice screen from MainActivity and checks its notice and event lists against the fake
 * server, including a case where the notice reply is held back. The second test reaches
 * AppServer's private server field by reflection and installs a dispatcher. That dispatcher holds
 * only noticeProc.php requests on a latch and hands every request on to the app server's own
 * dispatch.
 */
package com.hj.app.home;

import static com.hj.app.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import com.hj.app.TestSupport;
import com.hj.app.model.NoticeItem;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import appserver.AppServer;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    @Test
    public void noticesAndEvents() throws Exception {
        MainActivity main = app.signedIn("테스터", "m");
        main.findViewById(R.id.rl_notice).performClick();
        NoticeActivity notices = app.next(main);
        ListView list = (ListView) notices.findViewById(R.id.lv_notice);
        app.rows(list, 2);
        // Opening the notices marks them read for today.
        assertTrue(MyApplication.isNoticeReadToday());
        // The second notice opens the FAQ page as a view intent.
        row(list, 1).findViewById(R.id.ll_notice).performClick();
        Intent link = app.startedFrom(notices);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(app.server().url().replace("/api/", "/static/faq.php"), link.getDataString());

        notices.findViewById(R.id.tv_title_event).performClick();
        // Waits until both rows are event rows, which carry rl_item.
        app.waitFor(() -> list.getAdapter().getCount() == 2 && row(list, 0).findViewById(R.id.rl_item) != null);
        row(list, 0).findViewById(R.id.rl_item).performClick();
        assertTrue(app.startedFrom(notices).getDataString().startsWith(app.server().url() + "event/1?id="));
        row(list, 1).findViewById(R.id.rl_item).performClick();
        // The second event is over: tapping it gives a toast instead of opening a page.
        assertEquals("이벤트 종료되었습니다.", toast());
    }

    @Test
    public void noticeReplyAfterTheEventTabIsDropped() throws Exception {
        MainActivity main = app.signedIn("테스터", "m");
        CountDownLatch late = new CountDownLatch(1);
        Field web = AppServer.class.getDeclaredField("server");
        web.setAccessible(true);
        ((MockWebServer) web.get(app.server())).setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().endsWith("noticeProc.php")) late.await(10, TimeUnit.SECONDS); // the notice reply comes late
                return app.server().dispatch(request);
            }
        });
        main.findViewById(R.id.rl_notice).performClick();
        NoticeActivity notices = app.next(main);
        notices.findViewById(R.id.tv_title_event).performClick();
        ListView list = (ListView) notices.findViewById(R.id.lv_notice);
        // The event tab's two rows arrive while the notice reply still waits on the latch.
        app.rows(list, 2);
        // Releases the held notice reply, then waits until nothing is pending, so a late reply has
        // had its chance to land.
        late.countDown();
        app.quiet();
        // The late notice reply must not replace the event list that is now showing.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("event", ((NoticeItem) list.getAdapter().getItem(0)).getKind());
    }
}
