package com.hj.app.home;

import static com.hj.app.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import com.hj.app.TestSupport;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertTrue(MyApplication.isNoticeReadToday());
        row(list, 1).findViewById(R.id.ll_notice).performClick();
        Intent link = app.startedFrom(notices);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(app.server().url().replace("/api/", "/static/faq.php"), link.getDataString());

        notices.findViewById(R.id.tv_title_event).performClick();
        app.waitFor(() -> list.getAdapter().getCount() == 2 && row(list, 0).findViewById(R.id.rl_item) != null);
        row(list, 0).findViewById(R.id.rl_item).performClick();
        assertTrue(app.startedFrom(notices).getDataString().startsWith(app.server().url() + "event/1?id="));
        row(list, 1).findViewById(R.id.rl_item).performClick();
        assertEquals("이벤트 종료되었습니다.", toast());
    }
}
