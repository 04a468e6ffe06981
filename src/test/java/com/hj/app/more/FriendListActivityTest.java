/*
 * Tests the list screen behind the More menu's friend and block rows. Relations are created on the
 * server with friendProc, and the screen is then opened with a "type" extra that sets the title,
 * the row buttons and the empty view. Row clicks go through laid-out children, so rows waits for
 * both the adapter and the layout. Deletes are checked on screen, by toast, and against the
 * server's page 0 for the same type.
 */
package com.hj.app.more;

import static com.hj.app.TestSupport.text;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.hj.app.TestSupport;
import com.hj.app.home.ChatRoomDetailActivity;
import com.kkk.buddycamp.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendListActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    private Activity main;
    private FriendListActivity screen;
    private ListView list;

    /** Opens the list as the More menu's friend/block rows do (extra "type") and waits for n rows. */
    private void open(String type, int rows) throws Exception {
        // The "type" extra selects which relation the screen lists: "friend" or "block".
        screen = app.start(new Intent(main, FriendListActivity.class).putExtra("type", type));
        list = (ListView) screen.findViewById(R.id.list);
        rows(rows);
    }

    private void rows(int n) throws Exception {
        // Both counts must match, because clicks reach rows through getChildAt and an unlaid row
        // would be null.
        app.waitFor(() -> list.getAdapter().getCount() == n && list.getChildCount() == n);
    }

    private boolean shown(String dialog) {
        return screen.getSupportFragmentManager().findFragmentByTag(dialog) != null;
    }

    private void click(int row, int id) {
        list.getChildAt(row).findViewById(id).performClick();
    }

    private int listed(String type) throws Exception {
        JSONObject r = app.server().act("friendProc.php", "type", "get_list", "id", app.myId(), "stype", type, "page", "0");
        return r.getJSONArray("friendList").length();
    }

    /**
     * Creates a peer aged 24, applies the friendProc action (for example add or block) from the
     * user to that peer, and returns the peer id.
     */
    private String relate(String type, String nick, String sex) {
        String peer = app.server().createPeer(nick, sex, "24", 0);
        app.server().act("friendProc.php", "type", type, "id", app.myId(), "peer_id", peer);
        return peer;
    }

    @Test
    public void friendsAreShownOpenedMessagedAndDeleted() throws Exception {
        main = app.signedIn("테스터", "m");
        String minji = relate("add", "민지", "f");
        relate("add", "수지", "f");
        relate("add", "철수", "m");
        // This message gives 민지 an existing chat, so her message button later opens the chat room
        // instead of the send dialog.
        app.server().act("chatProc.php", "type", "send", "id", minji, "peer_id", app.myId(), "content", "안녕", "kind", "text");
        // Rows run newest-added first: the man, then 수지, then 민지.
        open("friend", 3);
        assertEquals("친구 목록", text(screen.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("수지", text(list.getChildAt(1), R.id.tv_nickname));

        click(1, R.id.rl_video_req);
        app.waitFor(() -> shown("PopupProfileDialog"));
        app.loaded();
        screen.onBackPressed();
        app.waitFor(() -> !shown("PopupProfileDialog"));

        // The male user is stopped from messaging the man in row 0, while 수지 in row 1 gets the
        // send dialog.
        click(0, R.id.rl_msg_write);
        assertEquals(screen.getString(R.string.same_sex_msg_stop), ShadowToast.getTextOfLatestToast());
        click(1, R.id.rl_msg_write);
        app.waitFor(() -> shown("MsgSendDialog"));
        screen.onBackPressed();
        click(2, R.id.rl_msg_write);
        assertEquals(ChatRoomDetailActivity.class.getName(), app.startedFrom(main).getComponent().getClassName());

        // Deleting 수지 moves 민지 up to row 1; two more deletes empty the list and show its empty
        // view.
        click(1, R.id.iv_delete);
        rows(2);
        assertEquals(screen.getString(R.string.delete_friend), ShadowToast.getTextOfLatestToast());
        assertEquals("민지", text(list.getChildAt(1), R.id.tv_nickname));
        click(0, R.id.iv_delete);
        rows(1);
        click(0, R.id.iv_delete);
        rows(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lly_friend_list_empty).getVisibility());
        assertEquals(0, listed("friend"));
    }

    @Test
    public void recycledRowOfAFriendInACallOpensNoOtherFriend() throws Exception {
        main = app.signedIn("테스터", "m");
        String minji = relate("add", "민지", "f");
        // Puts 민지 in a call with a male peer before the list loads.
        app.server().act("videoProc.php", "type", "videostate_v2", "kind", "start", "id", minji,
                "peerid", app.server().createPeer("철수", "m", "30", 0), "room_id", "r1");
        relate("add", "수지", "f");
        open("friend", 2);
        // The list reuses 수지's row view for 민지, who is in a call.
        View recycled = list.getAdapter().getView(1, list.getChildAt(0), list);
        assertEquals("민지", text(recycled, R.id.tv_nickname));
        recycled.findViewById(R.id.rl_video_req).performClick();
        app.quiet();
        assertFalse(shown("PopupProfileDialog"));
    }

    @Test
    public void blockedUsersAreUnblocked() throws Exception {
        main = app.signedIn("테스터", "m");
        relate("block", "민지", "f");
        open("block", 1);
        assertEquals("차단 목록", text(screen.getWindow().getDecorView(), R.id.tv_title));
        // Blocked rows hide the message button; their delete button unblocks.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.rl_msg_write).getVisibility());
        click(0, R.id.iv_delete);
        rows(0);
        assertEquals(screen.getString(R.string.delete_block), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lly_block_list_empty).getVisibility());
        assertEquals(0, listed("block"));
    }
}
