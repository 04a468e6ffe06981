/*
 * Exercises the chat room under Robolectric against the fake server from TestSupport. It covers
 * history paging and push refresh, admin rooms, text and photo sends with their point moves,
 * balloons, reports, blocks and calls. room() signs in, has the shared peer write messages, opens
 * the room through MainActivity and waits for the first page. The helpers then send, tap adapter
 * views and wait on toasts, dialogs, pushes and unread counts. Loads run on delayed handler
 * messages, so most waits advance the main looper while polling.
 */
package com.hj.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.hj.app.TestSupport;
import com.hj.app.dialog.ReportDialog;
import com.hj.app.dialog.SendBalloonDialog;
import com.hj.app.home.adapter.ChatAdapter;
import com.hj.app.model.NoticeItem;
import com.hj.app.more.PhotoViewPagerActivity;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomDetailActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    /**
     * Null until room() creates a peer; tests that need a particular peer, such as the admin
     * account or one whose location is cleared, set this first, and room() then keeps it.
     */
    String peer;

    /** Signs in, has the peer write n rows, and opens the room as MainActivity.requestChat does. */
    ChatRoomDetailActivity room(String sex, String peerSex, int n) throws Exception {
        MainActivity main = app.signedIn("나", sex);
        if (peer == null) peer = app.server().createPeer("상대", peerSex, "23", 1000);
        // A man's message to a woman is marked "wait", the paid row that the woman's reply later
        // earns from, and every other pairing is "no".
        String pay = peerSex.equals("m") && sex.equals("f") ? "wait" : "no"; // as the peer's room sends it
        for (int i = 1; i <= n; i++) say(peer, app.myId(), "말" + i, pay);
        main.requestChat(main, peer, "상대", peerSex, "23", "", "1", "");
        ChatRoomDetailActivity room = app.next(main);
        // The first page holds at most 20 rows, so with 25 messages only the newest 20 are waited
        // for.
        rows(room, Math.min(n, 20));
        return room;
    }

    void say(String from, String to, String text, String pay) {
        app.server().act("chatProc.php", "type", "send", "id", from, "peer_id", to, "kind", "text", "pay_type", pay, "content", text);
    }

    void rows(ChatRoomDetailActivity room, int count) throws Exception {
        ListView list = room.findViewById(R.id.lv_chat);
        app.waitFor(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // the room loads its history 100 ms after the profile
            return list.getAdapter() != null && list.getAdapter().getCount() == count;
        });
    }

    NoticeItem row(ChatRoomDetailActivity room, int position) {
        return (NoticeItem) ((ListView) room.findViewById(R.id.lv_chat)).getAdapter().getItem(position);
    }

    /** Taps a view of a chat row, as the room's adapter builds it. */
    static void tapRow(ChatRoomDetailActivity room, int position, int viewId) {
        ListView list = room.findViewById(R.id.lv_chat);
        // Builds a fresh row view from the adapter and clicks it, so the adapter's listener runs
        // without the list having to lay out or scroll to that row.
        list.getAdapter().getView(position, null, list).findViewById(viewId).performClick();
    }

    void send(ChatRoomDetailActivity room, String text) {
        ((EditText) room.findViewById(R.id.et_input_content)).setText(text);
        room.findViewById(R.id.fl_write_complete).performClick();
    }

    void toast(int text) throws Exception {
        // Polls the latest toast until it shows the given string.
        app.waitFor(() -> app.context().getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    void chargeAsked() throws Exception {
        String ask = app.context().getString(R.string.ask_point_charge);
        app.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && ask.equals(shadowOf(d).getMessage().toString());
        });
        // Dismissing the dialog makes a later chargeAsked wait for a new one; otherwise it would
        // match this dialog, which would still be the latest and showing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /** Waits until the server has queued a push of this type for the user. */
    void pushed(String id, String type) throws Exception {
        List<String> types = new ArrayList<>();
        app.waitFor(() -> {
            // Types are kept across polls, so a push taken in an earlier poll still counts.
            for (Map<String, String> p : app.server().takePushes(id)) types.add(p.get("type"));
            return types.contains(type);
        });
    }

    int unread(String id) throws Exception {
        // Asks the server how many messages addressed to id are still unread.
        return app.server().act("chatProc.php", "type", "getReadCount", "myId", id).getInt("count");
    }

    /** Waits until the room shows this title (the peer's profile has loaded). */
    void titled(Activity room, String title) throws Exception {
        app.waitFor(() -> title.equals(TestSupport.text(room, R.id.tv_peer_nickname)));
    }

    @Test
    public void historyLoadsPagesBackAndRefreshes() throws Exception {
        ChatRoomDetailActivity room = room("m", "f", 25);
        titled(room, "상대");
        // Row 19 is the last of the 20 newest rows, so it holds message 25.
        assertEquals("말25", row(room, 19).getContent());
        // Opening the room marks the peer's messages as read on the server.
        assertEquals(0, unread(app.myId()));
        ((ListView) room.findViewById(R.id.lv_chat)).setSelection(0);
        rows(room, 25);
        assertEquals("말1", row(room, 0).getContent());
        say(peer, app.myId(), "새 말", "no");
        // Sends the chat push through the server and delivers it to the app, which reloads and
        // appends the new message as row 26.
        app.server().act("fcmProc.php", "type", "send_chat_contents", "friendUserId", app.myId(), "calluserid", peer, "point", "0");
        app.deliverPushes(app.myId());
        rows(room, 26);
        assertEquals("새 말", row(room, 25).getContent());
        // An older page with a message that lacks a field leaves the shown messages and says why.
        ListView list = room.findViewById(R.id.lv_chat);
        ((ChatAdapter) list.getAdapter()).loadItems("[{\"ind\":\"1\"}]", true);
        assertEquals(26, list.getAdapter().getCount());
        assertEquals("No value for id", ShadowToast.getTextOfLatestToast());
    }

    /** The stored coordinates of a user who never sent a fix, as the real back end sends them: empty (the replacement keeps "0"). */
    void noLocation(String id) throws Exception {
        // Reaches the fake server's private accounts map by reflection and sets lat and lng to
        // empty strings for this account only.
        java.lang.reflect.Field accounts = app.server().getClass().getDeclaredField("accounts");
        accounts.setAccessible(true);
        Object account = ((Map<?, ?>) accounts.get(app.server())).get(id);
        for (String name : new String[]{"lat", "lng"}) {
            java.lang.reflect.Field field = account.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(account, "");
        }
    }

    @Test
    public void peerWithoutStoredLocation() throws Exception {
        peer = app.server().createPeer("상대", "f", "23", 1000);
        // The location is cleared before room() reuses this peer, so the room's first profile load
        // already sees no location.
        noLocation(peer);
        ChatRoomDetailActivity room = room("m", "f", 1);
        titled(room, "상대");
        // The distance part after " / " reads as unknown instead of a number.
        assertTrue(TestSupport.text(room, R.id.tv_age_distance).endsWith(" / " + app.context().getString(R.string.unknown)));
    }

    @Test
    public void adminRooms() throws Exception {
        // With the admin id and no sex, room() sends its row unpaid and opens the notice room.
        peer = "admin";
        ChatRoomDetailActivity room = room("m", "", 1);
        titled(room, "=알림=");
        // The notice room hides the send bar, and tapping the profile picture starts no screen.
        assertEquals(View.GONE, room.findViewById(R.id.ll_send_chat).getVisibility());
        tapRow(room, 0, R.id.peer_profile_image);
        assertNull(shadowOf(room).getNextStartedActivity());

        MainActivity main = MainActivity.getInstance();
        // Opens the one-to-one admin room, which has a different id from the notice room.
        main.requestChat(main, "adminchat", "관리자", "", "", "", "1", "");
        room = app.next(main);
        titled(room, "관리자(1:1)");
        // The room reads its (empty) history 100 ms after the profile and then tells the peer; a send's reload
        // made while that read is in flight would be dropped, so let it land first.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        pushed("adminchat", "peer_read_chat");
        // Photo sending is hidden in this room, though text can still be sent.
        assertEquals(View.GONE, room.findViewById(R.id.fl_write_extra).getVisibility());
        send(room, "문의합니다");
        rows(room, 1);
        // The sent row counts as one unread message for the admin chat account.
        assertEquals(1, unread("adminchat"));
    }

    @Test
    public void sendTextMovesPointsAndPushesThePeer() throws Exception {
        ChatRoomDetailActivity room = room("m", "f", 1);
        // Taken from the server just before sending, since a man's text costs 50.
        long before = app.server().points(app.myId());
        send(room, "안녕하세요");
        rows(room, 2);
        assertEquals("send", row(room, 1).getType());
        assertEquals("안녕하세요", row(room, 1).getContent());
        assertEquals(before - 50, app.server().points(app.myId()));
        // The peer also gets a chat push for the new message.
        pushed(peer, "send_chat_contents");
    }

    @Test
    public void womansReplyEarnsTheRewardOfTheMansPaidRows() throws Exception {
        ChatRoomDetailActivity room = room("f", "m", 1);
        // The peer's one row was sent as "wait" by a man, and the woman's reply earns 25 for it,
        // half of the 50 that a man's text costs.
        long mine = app.server().points(app.myId());
        send(room, "반가워요");
        rows(room, 2);
        // The reward reaches the server and the app's stored balance.
        app.waitFor(() -> app.server().points(app.myId()) == mine + 25 && MyApplication.getPoint().equals("" + (mine + 25)));
    }

    @Test
    public void sendRulesByLevelBlockWordsAndAnswers() throws Exception {
        ChatRoomDetailActivity room = room("m", "f", 1);
        send(room, "욕설 하지마");
        // A message containing a blocked word is refused with a toast before anything is sent.
        toast(R.string.include_block_word);
        // Below the chat price, a man under level 5 is stopped here; from level 5 the server decides.
        MyApplication.setPoint("0");
        send(room, "하이");
        chargeAsked();
        // Nothing reached the server, so the peer has no unread message yet.
        assertEquals(0, unread(peer));
        MyApplication.setLevel("5");
        send(room, "하이");
        rows(room, 2);
        // At level 5 the local zero balance no longer stops the send, because the server balance
        // covers it, and the peer has one unread message.
        assertEquals(1, unread(peer));
        // A balloon and one more paid message spend the rest of the server balance, which must
        // reach exactly 0.
        app.server().act("balloonProc.php", "type", "send", "sendId", app.myId(), "receiveId", peer, "balloon_count", "4");
        say(app.myId(), peer, "마지막 50포인트", "wait");
        assertEquals(0, app.server().points(app.myId()));
        send(room, "또 하이");
        // This time the server refuses the send for lack of points, and the app asks for a charge.
        chargeAsked();
        // The peer blocks the user on the server, so the next send gets the block toast and the
        // unread count stays at 2.
        app.server().act("friendProc.php", "type", "block", "id", peer, "peer_id", app.myId());
        send(room, "차단?");
        toast(R.string.stop_message_by_block);
        assertEquals(2, unread(peer));
    }

    @Test
    public void sendPhotosAndOpenTheViewerAtTheTappedOne() throws Exception {
        ChatRoomDetailActivity room = room("m", "f", 1);
        long before = app.server().points(app.myId());
        for (int i = 0; i < 2; i++) {
            // Each round opens the extra menu, picks the gallery entry and answers the pick intent
            // with a new file.
            room.findViewById(R.id.fl_write_extra).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // gallery
            Intent pick = shadowOf(room).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            File photo = new File(app.context().getCacheDir(), "p" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // A five-byte file whose third byte is the round number, so the two photos are
                // different files.
                out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) i, (byte) 0xFF, (byte) 0xD9});
            }
            Uri uri = Uri.fromFile(photo);
            // Every column the room asks for yields the file path, and moveToFirst reports a row.
            shadowOf(room.getContentResolver()).setCursor(uri, new BaseCursor() { // the media store's row for the picked file
                public int getColumnIndexOrThrow(String column) {
                    return 0;
                }
                public boolean moveToFirst() {
                    return true;
                }
                public String getString(int column) {
                    return photo.getPath();
                }
                public void deactivate() {
                }
            });
            // Delivers the pick result to the room as the gallery would, which starts the upload.
            shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            // Each uploaded photo adds a row, giving 2 rows after the first photo and 3 after the
            // second.
            rows(room, 2 + i);
        }
        assertEquals("photo", row(room, 2).getKind());
        // Two photos at 100 each leave before − 200.
        assertEquals(before - 200, app.server().points(app.myId()));
        // The stored balance: each photo's reply lowers it and asks MainActivity to reload it; a reload sent
        // before the second photo may land after it.
        app.waitFor(() -> MyApplication.getPoint().equals(before - 200 + ""));
        tapRow(room, 2, R.id.my_chat_photo);
        Intent viewer = shadowOf(room).getNextStartedActivity();
        // Tapping the second photo's row opens the viewer with both photos, starting at index 1,
        // the tapped one.
        assertEquals(PhotoViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
        ArrayList<?> photos = (ArrayList<?>) viewer.getSerializableExtra("photo_url");
        assertEquals(2, photos.size());
        assertEquals(row(room, 2).getPhotoUrl(), photos.get(1));
        assertEquals(1, viewer.getIntExtra("select_position", -1));
    }

    @Test
    public void balloonsMovePointsAndShowInTheRoom() throws Exception {
        ChatRoomDetailActivity room = room("m", "f", 1);
        long mine = app.server().points(app.myId()), theirs = app.server().points(peer);
        room.findViewById(R.id.ll_send_gift).performClick();
        // Runs pending main-thread work so the balloon dialog fragment is attached before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        View dialog = room.getSupportFragmentManager().findFragmentByTag("SendBalloonDialog").getView();
        dialog.findViewById(R.id.tv_balloon2).performClick();
        // Sends the second balloon option, for which the sender pays 300 and the peer receives
        // 150, as checked below.
        dialog.findViewById(R.id.tv_send_gift).performClick();
        rows(room, 2);
        assertEquals("balloon_send", row(room, 1).getKind());
        // The dialog closes itself after the send.
        assertNull(room.getSupportFragmentManager().findFragmentByTag("SendBalloonDialog"));
        assertEquals(mine - 300, app.server().points(app.myId()));
        assertEquals(theirs + 150, app.server().points(peer));
        // The peer is pushed a point notice.
        pushed(peer, "point_working");
    }

    /** Reports through the dialog that opened last, with a text and a reason. */
    void report(String text, int radio, int reason) throws Exception {
        // Casts the latest dialog, so this must run right after the report button has opened it.
        ReportDialog report = (ReportDialog) ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.ID_ET_REPORT)).setText(text);
        report.findViewById(radio).performClick();
        report.findViewById(R.id.btn_report).performClick();
        toast(R.string.report_success);
        // The first report filed on the server must name the peer and carry the typed text and the
        // chosen reason's label.
        Map<String, String> filed = app.server().reports().get(0);
        assertEquals(peer, filed.get("r_id"));
        assertEquals(text, filed.get("r_report"));
        assertEquals(app.context().getString(reason), filed.get("r_reason"));
    }

    /** Confirms the block dialog that opened last; the peer is then on the server's block list. */
    void block() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast(R.string.added_to_block);
        // The first entry of the user's block list on the server must be the peer.
        assertEquals(peer, app.server().act("friendProc.php", "type", "get_list", "stype", "block", "id", app.myId())
                .getJSONArray("friendList").getJSONObject(0).getString("id"));
    }

    @Test
    public void blockAndReport() throws Exception {
        ChatRoomDetailActivity room = room("m", "f", 1);
        room.findViewById(R.id.fl_report_user).performClick();
        report("광고를 보내요", R.id.lly_radio3, R.string.str_report_radio3);
        room.findViewById(R.id.fl_block_user).performClick();
        block();
        send(room, "안녕");
        // After blocking, the user's own messages to the peer are refused too.
        toast(R.string.stop_message_by_block);
    }

    @Test
    public void callsFromTheRoomReachTheCallScreen() throws Exception {
        ChatRoomDetailActivity room = room("m", "f", 1);
        // MyApplication's static field is kept across tests in the same run, so the last call
        // request time is reset before the tap.
        MyApplication.lastCallRequestTime = 0;
        room.findViewById(R.id.ll_video_call).performClick();
        // The room must start the call screen with the video flag set, and the peer is pushed a
        // video-chat request.
        Intent call = app.startedFrom(room);
        assertEquals(VideoCallDialog.class.getName(), call.getComponent().getClassName());
        assertTrue(call.getBooleanExtra("is_video", false));
        pushed(peer, "request_video_chat");
    }
}
