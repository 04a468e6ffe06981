/*
 * Robolectric tests of push handling. TestSupport's server queues pushes, and deliverPushes hands
 * them to the app, which posts notifications. Tapping a notification starts the intent saved in
 * its PendingIntent, and startedFrom gives the screen that screen goes on to. Where the push lands
 * depends on app.onTop: a foreground activity, none (the background), or a call screen, which
 * blocks everything but a policy block.
 */
package com.hj.evecams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.hj.app.TestSupport;
import com.hj.app.home.ChatRoomDetailActivity;
import com.hj.app.home.LoginActivity;
import com.hj.app.home.NoticeActivity;
import com.hj.app.home.VideoReceiveDialogTest;
import com.kkk.buddycamp.R;

import org.bradarex.apprtc.VideoChatActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Rule
    public final TestSupport app = new TestSupport();

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the latest notification; returns where the screen it opens goes on. */
    private Intent tapLatest() throws Exception {
        List<Notification> all = notifications();
        // contentIntent is the notification's PendingIntent; getSavedIntent gives the intent it
        // wraps, which is started here as a tap would and then followed one step on.
        return app.startedFrom(app.start(shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent()));
    }

    private void firstMessage(String from) {
        app.server().act("newMessage.php", "type", "send", "id", from, "peer_id", app.myId(), "kind", "text", "content", "안녕하세요");
    }

    @Test
    public void aFirstMessageShowsANotificationThatOpensTheChatRoomAndANewTokenReachesTheServer() throws Exception {
        Activity main = app.signedIn("민수", "m");
        String peer = app.server().createPeer("지은", "f", "24", 0);
        firstMessage(peer);
        // Marks the main screen as foreground, so the push below is handled as if the app is open,
        // and the tap goes straight to the room.
        app.onTop(main);
        app.deliverPushes(app.myId());

        Notification shown = notifications().get(0);
        assertEquals(app.context().getString(R.string.recv_message), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent room = tapLatest();
        assertEquals(ChatRoomDetailActivity.class.getName(), room.getComponent().getClassName());
        // The room is opened for the sender, identified by the calluserid extra.
        assertEquals(peer, room.getStringExtra("calluserid"));

        // Firebase refreshes the token: it reaches the server.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The refreshed token reaches the server after some delay, so the test polls the server
        // before checking the stored copy.
        app.waitFor(() -> token.equals(app.server().pushKey(app.myId())));
        assertEquals(token, MyApplication.getPushKey());

        // In the background her next message replaces the notification; its tap signs in first, as this push says.
        app.onTop(null);
        firstMessage(peer);
        app.deliverPushes(app.myId());
        assertEquals(LoginActivity.class.getName(), tapLatest().getComponent().getClassName());
    }

    @Test
    public void anAdminNoticeWithoutANicknameIsShownAndATapWithoutATypeOpensTheRoom() throws Exception {
        app.onTop(app.signedIn("민수", "m"));
        Map<String, String> notice = new HashMap<>();
        notice.put("type", "admin_msg");
        notice.put("calluserid", "admin");
        notice.put("adminmsg", "점검 안내");
        // The push is built and handed to the service directly, without the server; it has type
        // and sender but no nickname.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(notice));
        assertEquals("점검 안내", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(NoticeActivity.class.getName(), tapLatest().getComponent().getClassName());

        // A tap whose intent carries no push type opens the sender's room.
        Intent room = app.startedFrom(app.start(new Intent(app.context(), PushControlActivity.class).putExtra("calluserid", "admin")));
        assertEquals(ChatRoomDetailActivity.class.getName(), room.getComponent().getClassName());
    }

    @Test
    public void inTheBackgroundATapSignsInFirstAndDuringACallOnlyABlockGetsThrough() throws Exception {
        Activity main = app.signedIn("민수", "m");
        String her = app.server().createPeer("지은", "f", "24", 0);
        firstMessage(her);
        app.onTop(null);
        app.deliverPushes(app.myId());
        Intent login = tapLatest();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen gets isnoti and the sender in calluserid, so after signing in it can go
        // on to the sender's room.
        assertTrue(login.getBooleanExtra("isnoti", false));
        assertEquals(her, login.getStringExtra("calluserid"));

        // She calls; he takes it.
        VideoReceiveDialogTest.ring(app, main, her, "video").findViewById(R.id.ll_receive).performClick();
        VideoChatActivity call = app.next(main);
        // Counted while the call is on, so the assert below shows that the pushes that follow add
        // no notification.
        int before = notifications().size();
        String other = app.server().createPeer("수진", "f", "23", 0);
        firstMessage(other);
        app.server().act("videoProc.php", "type", "send", "id", other, "kind", "video", "peer_id", app.myId());
        for (int i = 0; i < 3; i++) {
            // Three reports against this user, each from a new peer and room, lead to the
            // policy-violation block that the dialog assert below checks.
            app.server().act("insertChatReport.php", "w_id", app.server().createPeer("신고" + i, "f", "20", 0), "r_id", app.myId(), "v_roomid", "r" + i);
        }
        // With the call screen in front, the message and video pushes are dropped: no
        // notification, no new call screen. Only the block shows, as a dialog.
        app.onTop(call);
        app.deliverPushes(app.myId());
        assertEquals(before, notifications().size());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.context().getString(R.string.stop_by_policy_violation),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Two back presses are needed before the call screen finishes.
        call.onBackPressed();
        call.onBackPressed();
        app.waitFor(call::isFinishing);
    }
}
