package com.hj.app.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hj.app.TestSupport;
import com.hj.app.home.ChatRoomDetailActivity;
import com.kkk.buddycamp.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FriendListActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    private Activity main;
    private FriendListActivity screen;
    private ListView list;

    /** Opens the list as the More menu's friend/block rows do (extra "type") and waits for n rows. */
    private void open(String type, int rows) throws Exception {
        screen = app.start(new Intent(main, FriendListActivity.class).putExtra("type", type));
        list = (ListView) screen.findViewById(R.id.list);
        rows(rows);
    }

    private void rows(final int n) throws Exception {
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == n && list.getChildCount() == n;
            }
        });
    }

    private void click(int row, int id) {
        list.getChildAt(row).findViewById(id).performClick();
    }

    private int listed(String type) throws Exception {
        JSONObject r = app.server().act("friendProc.php", "type", "get_list", "id", app.myId(), "stype", type, "page", "0");
        return r.getJSONArray("friendList").length();
    }

    private String relate(String type, String nick, String sex) {
        String peer = app.server().createPeer(nick, sex, "24", 0);
        app.server().act("friendProc.php", "type", type, "id", app.myId(), "peer_id", peer);
        return peer;
    }

    @Test
    public void friendsAreShownOpenedMessagedAndDeleted() throws Exception {
        main = app.signedIn("테스터", "m");
        relate("add", "민지", "f");
        relate("add", "수지", "f");
        open("friend", 2);
        assertEquals("친구 목록", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("수지", ((TextView) list.getChildAt(0).findViewById(R.id.tv_nickname)).getText().toString());

        click(0, R.id.rl_video_req);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("PopupProfileDialog"));
        screen.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("PopupProfileDialog"));

        click(1, R.id.rl_msg_write);
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.getSupportFragmentManager().findFragmentByTag("MsgSendDialog") != null;
            }
        });
        screen.onBackPressed();

        click(0, R.id.iv_delete);
        rows(1);
        assertEquals(screen.getString(R.string.delete_friend), ShadowToast.getTextOfLatestToast());
        assertEquals("민지", ((TextView) list.getChildAt(0).findViewById(R.id.tv_nickname)).getText().toString());
        click(0, R.id.iv_delete);
        rows(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lly_friend_list_empty).getVisibility());
        assertEquals(0, listed("friend"));
    }

    @Test
    public void blockedUsersAreUnblocked() throws Exception {
        main = app.signedIn("테스터", "m");
        relate("block", "민지", "f");
        open("block", 1);
        assertEquals("차단 목록", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.rl_msg_write).getVisibility());
        click(0, R.id.iv_delete);
        rows(0);
        assertEquals(screen.getString(R.string.delete_block), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lly_block_list_empty).getVisibility());
        assertEquals(0, listed("block"));
    }

    @Test
    public void messageIsRefusedForSameSexOrLowPointsAndOpensAnOpenRoom() throws Exception {
        main = app.signedIn("테스터", "m");
        String jisu = relate("add", "지수", "f");
        relate("add", "철수", "m");
        app.server().act("chatProc.php", "type", "send", "id", jisu, "peer_id", app.myId(), "content", "안녕", "kind", "text");
        open("friend", 2);
        click(0, R.id.rl_msg_write);
        assertEquals(screen.getString(R.string.same_sex_msg_stop), ShadowToast.getTextOfLatestToast());

        click(1, R.id.rl_msg_write);
        assertEquals(ChatRoomDetailActivity.class.getName(), app.startedFrom(main).getComponent().getClassName());

        app.server().act("balloonProc.php", "type", "send", "sendId", app.myId(), "receiveId", jisu, "balloon_count", "4");
        main.sendBroadcast(new Intent("google1204ACT_UPDATE_MORE"));
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) main.findViewById(R.id.tv_my_point)).getText().toString().equals("100");
            }
        });
        click(1, R.id.rl_msg_write);
        assertEquals(screen.getString(R.string.ask_point_charge),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
