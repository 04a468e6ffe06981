package com.hj.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.hj.app.TestSupport;
import com.hj.app.more.PointChargeActivity;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.FixedGeocoder.class)
public class MainActivityTest {

    /** The device's geocoder: answers every fix with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        public static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return addresses;
        }
    }

    @Rule
    public final TestSupport app = new TestSupport();

    @Test
    public void headerShowsPointsBadgeChargeAndBackClosesOverlayDrawerThenExits() throws Exception {
        final MainActivity main = app.signedIn("테스터", "m");
        assertEquals("500", ((TextView) main.findViewById(R.id.tv_my_point)).getText().toString());
        assertEquals(500, app.server().points(app.myId()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_notice_unread).getVisibility());
        main.findViewById(R.id.ll_point).performClick();
        assertEquals(PointChargeActivity.class.getName(), app.startedFrom(main).getComponent().getClassName());

        main.showRankingRewardDialog();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rl_menu).performClick();
        app.settle(main);
        assertTrue(main.drawerLayout.isDrawerOpen(main.rightDrawer));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("RankingRewardGuideDialog"));
        assertTrue(main.drawerLayout.isDrawerOpen(main.rightDrawer));
        main.onBackPressed();
        app.settle(main);
        assertFalse(main.drawerLayout.isDrawerOpen(main.rightDrawer));
        main.onBackPressed();
        assertEquals(main.getString(R.string.text_back_press), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void chatRoomTabListsRoomsReloadsOnBroadcastAndOpensOne() throws Exception {
        final MainActivity main = app.signedIn("테스터", "m");
        String peer = app.server().createPeer("수지", "f", "23", 0);
        app.server().act("chatProc.php", "type", "send", "id", peer, "peer_id", app.myId(), "kind", "text", "content", "안녕", "pay_type", "no");
        ((ViewGroup) main.findViewById(R.id.ll_main_tab)).getChildAt(3).performClick();
        main.sendBroadcast(new Intent("google1204UPDATE_CHAT_ROOM_LIST"));
        final ListView rooms = app.fragment(main, MainActivity.ChatRoomListFragment.class).getListView();
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rooms.getAdapter() != null && rooms.getAdapter().getCount() == 1;
            }
        });
        View row = rooms.getAdapter().getView(0, null, rooms);
        assertEquals("수지", ((TextView) row.findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals("안녕", ((TextView) row.findViewById(R.id.tv_msg)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_unread_count)).getText().toString());
        rooms.performItemClick(row, 0, 0);
        Intent open = app.startedFrom(main);
        assertEquals(ChatRoomDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(peer, open.getStringExtra("calluserid"));
    }

    @Test
    public void locationFixIsSentWithItsCities() throws Exception {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.0);
        LocationManager lm = (LocationManager) app.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Address address = new Address(Locale.KOREA);
        address.setAdminArea("서울특별시");
        address.setLocality("강남구");
        address.setThoroughfare("역삼동");
        FixedGeocoder.addresses = Collections.singletonList(address);
        app.signedIn("테스터", "m");
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "역삼동".equals(MyApplication.getCity2());
            }
        });
        assertEquals("강남구", MyApplication.getCity1());
        assertEquals("서울특별시", MyApplication.getLocation());
        assertEquals("37.5", MyApplication.getLatitude());
        // The server stored the fix: a board reader nearby sees this user's position.
        assertEquals("37.5", app.server().act("accountProc.php", "type", "get_profile_info", "id", app.myId()).getString("latitude"));
    }
}
