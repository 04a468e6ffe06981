/*
 * Covers incoming calls. ring() has the server send a call request from a peer to the signed-in
 * user, delivers the push and returns the VideoReceiveDialog it opens. pushTo() polls the server's
 * pushes to a user until one of the wanted type appears. The tests accept a call and follow it
 * into the room and out. They also cover the caller giving up, a refusal, a male user short of
 * points, and a report that blocks the caller so the server turns away later calls.
 */
package com.hj.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.hj.app.TestSupport;
import com.kkk.buddycamp.R;

import org.bradarex.apprtc.VideoChatActivity;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoReceiveDialogTest {

    @Rule
    public final TestSupport app = new TestSupport();

    /** The peer calls through the server; its push reaches the app, which opens the ringing screen. */
    public static VideoReceiveDialog ring(TestSupport app, Activity from, String peer, String kind) throws Exception {
        // With pay_type "no", the request is sent the way a caller's phone would send it.
        app.server().act("videoProc.php", "type", "send", "id", peer, "kind", kind, "pay_type", "no", "peer_id", app.myId(), "content", "");
        app.deliverPushes(app.myId());
        // Whatever screen the push opened is taken as the next one started from the given
        // activity.
        return app.next(from);
    }

    /** Waits for the server's push of this type to a user. */
    public static Map<String, String> pushTo(TestSupport app, String user, String type) throws Exception {
        // A one-element array lets the polling lambda record the match.
        Map<String, String>[] found = new Map[1];
        app.waitFor(() -> {
            // If one batch holds several pushes of the type, the last one is kept.
            for (Map<String, String> push : app.server().takePushes(user)) if (type.equals(push.get("type"))) found[0] = push;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void acceptingAnIncomingCallOpensARoomAndAnswersTheCaller() throws Exception {
        Activity main = app.signedIn("민수", "m");
        String peer = app.server().createPeer("지은", "f", "24", 0);
        // With the main screen in front, the delivered push opens the ringing screen over it.
        app.onTop(main);
        VideoReceiveDialog ringing = ring(app, main, peer, "video");
        assertEquals("지은", ((TextView) ringing.findViewById(R.id.tv_nickname)).getText().toString());

        ringing.findViewById(R.id.ll_receive).performClick();
        assertTrue(ringing.isFinishing());
        // The answer with the caller's details goes to this app's own receiver only.
        List<Intent> sent = shadowOf(app.context()).getBroadcastIntents();
        // The last broadcast is the answer, addressed by package to this app alone.
        assertEquals("google1204RESPONSE_VIDEO_DIALOG", sent.get(sent.size() - 1).getAction());
        assertEquals(app.context().getPackageName(), sent.get(sent.size() - 1).getPackage());
        VideoChatActivity call = app.next(main);
        Map<String, String> answer = pushTo(app, peer, "response_video_chat");
        // The room id begins with the receiver's own id with hyphens removed.
        assertTrue(answer.get("videosockid").startsWith(app.myId().replace("-", "")));
        // The caller joins the room and leaves it again.
        app.joinRoom(answer.get("videosockid")).close(1000, "bye");
        // Closing with code 1000, the normal WebSocket closure, stands for the caller leaving; the
        // call screen then finishes with the end-of-call toast.
        app.waitFor(call::isFinishing);
        assertEquals(app.context().getString(R.string.end_call), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callerGivesUpRefuseReportAndAMaleShortOfPoints() throws Exception {
        String peer = app.server().createPeer("지은", "f", "24", 0);
        Activity main = VideoCallDialogTest.shortOfPoints(app, peer);

        // In the background the push service opens the ringing screen itself; the caller gives up.
        VideoReceiveDialog ringing = ring(app, main, peer, "video");
        // The caller's refusal reaches the ringing screen, which closes without any user action.
        app.server().act("fcmProc.php", "type", "refuse_video_audio_chat", "friendUserId", app.myId(), "calluserid", peer, "callnickname", "지은");
        app.deliverPushes(app.myId());
        // Checked without waiting: the ringing screen has already finished once the push has been
        // delivered.
        assertTrue(ringing.isFinishing());
        assertEquals(app.context().getString(R.string.videocall_cancel), ShadowToast.getTextOfLatestToast());

        ring(app, main, peer, "video").findViewById(R.id.ll_refuse).performClick();
        // Refusing sends the caller a refusal naming this user as calluserid.
        assertEquals(app.myId(), pushTo(app, peer, "refuse_video_audio_chat").get("calluserid"));

        ring(app, main, peer, "video").findViewById(R.id.ll_receive).performClick();
        // Accepting while short of points answers the caller with the not-enough refusal instead
        // of opening a call.
        pushTo(app, peer, "refuse_video_audio_chat_notenough");
        assertEquals(app.context().getString(R.string.ask_point_charge), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        app.waitFor(() -> {
            JSONArray rooms = app.server().act("chatProc.php", "type", "get_chat_room_v2", "id", peer).getJSONArray("chatRoomList");
            // The rejection is also posted as the latest message in the caller's first chat room,
            // so the room list is polled until it shows up.
            return rooms.length() > 0 && app.context().getString(R.string.reject_video_chat).equals(rooms.getJSONObject(0).getString("content"));
        });

        ring(app, main, peer, "video").findViewById(R.id.ll_report).performClick();
        // Runs the main looper so the block question is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.context().getString(R.string.ask_block_user), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the block, a new call attempt from the peer is answered with "not_video".
        app.waitFor(() -> "not_video".equals(app.server().act("videoProc.php", "type", "send", "id", peer, "kind", "video",
                "peer_id", app.myId()).optString("msg")));
    }
}
