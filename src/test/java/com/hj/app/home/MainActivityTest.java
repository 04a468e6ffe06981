/*
 * Checks MainActivity's header, back handling, chat room tab and location fix under Robolectric,
 * with TestSupport's fake server and the geocoder shadowed by TestSupport.FixedGeocoder. Each test
 * starts from a signed-in main screen, changes server state through act calls, then taps the
 * screen and waits on the rule's rows, settle and waitFor helpers for the asynchronous loads. tab
 * is public and static so the tab bar can be switched by position from outside this class as well.
 */
package com.hj.app.home;

import static com.hj.app.TestSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.*;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.hj.app.TestSupport;
import com.hj.app.model.ChatRoomInfo;
import com.hj.app.more.PointChargeActivity;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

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
        // A new account starts with 500 points, shown in the header and matching the server.
        assertEquals("500", text(main, R.id.tv_my_point));
        assertEquals(500, app.server().points(app.myId()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_notice_unread).getVisibility());
        main.findViewById(R.id.ll_point).performClick();
        assertEquals(PointChargeActivity.class.getName(), app.startedFrom(main).getComponent().getClassName());

        // Back closes things in order: first the ranking reward dialog, then the open drawer, then
        // a first press only shows a toast, and the second press finishes.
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
        // 22 senders, the first being the peer checked below; the first page shows 20 rooms, so
        // the last two arrive only when the list is scrolled to its end.
        for (int i = 0; i < 22; i++) {
            String from = i == 0 ? peer : app.server().createPeer("친구" + i, "f", "23", 0);
            app.server().act("chatProc.php", "type", "send", "id", from, "peer_id", app.myId(), "kind", "text", "content", "안녕", "pay_type", "no");
        }
        tab(main, 3);
        // After this broadcast the list is expected to reload from the server and fill to its
        // first page of 20.
        main.sendBroadcast(new Intent("google1204UPDATE_CHAT_ROOM_LIST"));
        app.rows(rooms, 20);
        app.settle(main);
        // Selecting row 19, the last of the first page, reaches the end of the list and starts the
        // next page's load.
        rooms.setSelection(19);
        app.settle(main);
        app.rows(rooms, 22); // the end of the list brought the last page
        int at = 0;
        while (!peer.equals(((ChatRoomInfo) rooms.getAdapter().getItem(at)).getPeerId())) at++;
        View row = row(rooms, at);
        assertEquals("수지", text(row, R.id.tv_nickname));
        assertEquals("안녕", text(row, R.id.tv_msg));
        assertEquals("1", text(row, R.id.tv_unread_count));
        rooms.performItemClick(row, at, 0);
        Intent open = app.startedFrom(main);
        assertEquals(ChatRoomDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(peer, open.getStringExtra("calluserid"));

        // Read-all replaces the list's adapter, so a different adapter object marks the reload.
        Object before = rooms.getAdapter();
        main.findViewById(R.id.tv_read_all).performClick();
        app.waitFor(() -> rooms.getAdapter() != before);
        assertEquals(0, app.server().act("chatProc.php", "type", "getReadCount", "myId", app.myId()).getInt("count"));
        assertEquals(View.INVISIBLE, row(rooms, 0).findViewById(R.id.tv_unread_count).getVisibility());

        String left = ((ChatRoomInfo) rooms.getAdapter().getItem(0)).getPeerId();
        // Long-pressing a room and confirming leaves it: the shown list drops from 20 to 19, while
        // the server's second page still holds one room, since 21 remain and 20 fit on a page.
        rooms.getOnItemLongClickListener().onItemLongClick(rooms, row(rooms, 0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.rows(rooms, 19);
        JSONArray listed = app.server().act("chatProc.php", "type", "get_chat_room_v2", "id", app.myId(), "page", "1").getJSONArray("chatRoomList");
        assertEquals(1, listed.length());
        assertNotEquals(left, listed.getJSONObject(0).getString("peer_id"));
        assertNotEquals(left, ((ChatRoomInfo) rooms.getAdapter().getItem(0)).getPeerId());

        // Leave-all, once confirmed, empties both the shown list and the server's room list.
        main.findViewById(R.id.tv_leave_all).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.rows(rooms, 0);
        assertEquals(0, app.server().act("chatProc.php", "type", "get_chat_room_v2", "id", app.myId()).getJSONArray("chatRoomList").length());
    }

    @Test
    public void locationFix() throws Exception {
        // Sets the location fix and the address parts the shadowed geocoder returns for it.
        app.locatedAt(37.5, 127.0, "서울특별시", "강남구", "역삼동");
        MainActivity main = app.signedIn("테스터", "m");
        // The fix is stored as three parts: the street part in city2, the district in city1 and
        // the region in location; the latitude is then sent to the server.
        app.waitFor(() -> "역삼동".equals(MyApplication.getCity2()));
        assertEquals("강남구", MyApplication.getCity1());
        assertEquals("서울특별시", MyApplication.getLocation());
        app.waitFor(() -> "37.5".equals(app.server().act("accountProc.php", "type", "get_profile_info", "id", app.myId()).optString("latitude")));
        app.locatedAt(37.5, 127.0, "경기도", null, null); // an address without locality or street, as is common
        main.updateGpsLocation();
        // Missing address parts become empty strings, not null.
        app.waitFor(() -> "".equals(MyApplication.getCity2()));
        assertEquals("", MyApplication.getCity1());
        assertEquals("경기도", MyApplication.getLocation());
    }

    @Test
    public void chatRoomRowReusedBeforeItsPhotoLands() throws Exception {
        MainActivity main = app.signedIn("테스터", "m");
        ListView rooms = app.fragment(main, MainActivity.ChatRoomListFragment.class).getListView();
        app.rows(rooms, 0);
        // This account's profile photo is an image served by the fake server; the other sender's
        // room is the one the reused row ends on.
        String url = app.server().url() + "img/p.png", withPhoto = "newevecam-photo";
        app.server().act("accountProc.php", "type", "regist", "id", withPhoto, "nickname", "사진", "gender", "f", "age", "23",
                "profile_msg", "", "profile_img_url", url, "location", "", "pid", "");
        for (String from : new String[]{withPhoto, app.server().createPeer("민지", "f", "23", 0)})
            app.server().act("chatProc.php", "type", "send", "id", from, "peer_id", app.myId(), "kind", "text", "content", "안녕", "pay_type", "no");
        main.sendBroadcast(new Intent("google1204UPDATE_CHAT_ROOM_LIST"));
        app.rows(rooms, 2);
        ListAdapter adapter = rooms.getAdapter();
        // The room order is not fixed, so the index of the room with the photo is looked up.
        int photo = withPhoto.equals(((ChatRoomInfo) adapter.getItem(0)).getPeerId()) ? 0 : 1;
        View row = adapter.getView(1 - photo, null, rooms);
        ImageView image = row.findViewById(R.id.iv_profile);
        image.layout(0, 0, 60, 60); // a row on screen has its size: the photo's load starts at once
        // Binding the photo room to the sized row starts its photo load, just before the row is
        // bound to the other room.
        adapter.getView(photo, row, rooms);
        adapter.getView(1 - photo, row, rooms); // scrolled on: the row now shows the room without a photo
        ImageView control = new ImageView(main);
        control.layout(0, 0, 60, 60);
        Picasso.get().load(Uri.parse(url)).fit().memoryPolicy(MemoryPolicy.NO_CACHE).into(control); // lands with or after the row's load
        // The control's load lands with or after the row's, so once the control has an image the
        // row's stale load has landed too.
        app.waitFor(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // Picasso hands its results over in batches
            return control.getDrawable() != null;
        });
        // The row keeps its own image: a PicassoDrawable here would mean the stale load was put
        // into the reused row.
        assertNotEquals("PicassoDrawable", image.getDrawable().getClass().getSimpleName());
    }
}
