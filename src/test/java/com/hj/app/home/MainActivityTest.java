package com.hj.app.home;

import static com.hj.app.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.*;
import android.widget.ListView;

import com.hj.app.TestSupport;
import com.hj.app.more.PointChargeActivity;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.FixedGeocoder.class)
public class MainActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    /** Taps the main tab bar: 0 live, 1 talk, 2 ranking, 3 chat rooms, 4 more. */
    public static void tab(MainActivity main, int index) {
        ((ViewGroup) main.findViewById(R.id.ll_main_tab)).getChildAt(index).performClick();
    }

    @Test
    public void headerAndBack() throws Exception {
        MainActivity main = app.signedIn("테스터", "m");
        assertEquals("500", text(main, R.id.tv_my_point));
        assertEquals(500, app.server().points(app.myId()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_notice_unread).getVisibility());
        main.findViewById(R.id.ll_point).performClick();
        assertEquals(PointChargeActivity.class.getName(), app.startedFrom(main).getComponent().getClassName());

        main.showRankingRewardDialog();
        main.findViewById(R.id.rl_menu).performClick();
        app.settle(main);
        assertTrue(main.drawerLayout.isDrawerOpen(main.rightDrawer));
        main.onBackPressed();
        app.settle(main);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("RankingRewardGuideDialog"));
        assertTrue(main.drawerLayout.isDrawerOpen(main.rightDrawer));
        main.onBackPressed();
        app.settle(main);
        assertFalse(main.drawerLayout.isDrawerOpen(main.rightDrawer));
        main.onBackPressed();
        assertEquals(main.getString(R.string.text_back_press), toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void chatRoomTab() throws Exception {
        MainActivity main = app.signedIn("테스터", "m");
        ListView rooms = app.fragment(main, MainActivity.ChatRoomListFragment.class).getListView();
        app.rows(rooms, 0); // the start's load has come: a late reply of it would empty the list again
        String peer = app.server().createPeer("수지", "f", "23", 0);
        app.server().act("chatProc.php", "type", "send", "id", peer, "peer_id", app.myId(), "kind", "text", "content", "안녕", "pay_type", "no");
        tab(main, 3);
        main.sendBroadcast(new Intent("google1204UPDATE_CHAT_ROOM_LIST"));
        app.rows(rooms, 1);
        View row = row(rooms, 0);
        assertEquals("수지", text(row, R.id.tv_nickname));
        assertEquals("안녕", text(row, R.id.tv_msg));
        assertEquals("1", text(row, R.id.tv_unread_count));
        rooms.performItemClick(row, 0, 0);
        Intent open = app.startedFrom(main);
        assertEquals(ChatRoomDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(peer, open.getStringExtra("calluserid"));
    }

    @Test
    public void locationFix() throws Exception {
        app.locatedAt(37.5, 127.0, "서울특별시", "강남구", "역삼동");
        app.signedIn("테스터", "m");
        app.waitFor(() -> "역삼동".equals(MyApplication.getCity2()));
        assertEquals("강남구", MyApplication.getCity1());
        assertEquals("서울특별시", MyApplication.getLocation());
        app.waitFor(() -> "37.5".equals(app.server().act("accountProc.php", "type", "get_profile_info", "id", app.myId()).optString("latitude")));
    }
}
