package com.hj.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.hj.app.TestSupport;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.bradarex.apprtc.VideoChatActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoCallDialogTest {

    @Rule
    public final TestSupport app = new TestSupport();

    /** Opens the peer's profile as a list row does and, once its popup has loaded, taps video call there. */
    static ProfileActivity tapVideoCall(TestSupport app, String peer, String nick, String sex) throws Exception {
        ProfileActivity screen = app.start(new Intent(app.context(), ProfileActivity.class).putExtra("peer_id", peer).putExtra("nickname", nick)
                .putExtra("sex", sex).putExtra("age", "28").putExtra("profile_img_url", "").putExtra("confirm", "1"));
        screen.findViewById(R.id.bn_video_call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment popup = screen.getSupportFragmentManager().findFragmentByTag("PopupProfileDialog");
        app.waitFor(() -> ((TextView) popup.getView().findViewById(R.id.tv_video_call_score)).getText().toString().endsWith("+"));
        popup.getView().findViewById(R.id.ll_video_call).performClick();
        return screen;
    }

    /** Calls the peer from its profile (the last try long ago); returns the profile, with the started VideoCallDialog next. */
    static ProfileActivity callFromProfile(TestSupport app, String peer, String nick, String sex) throws Exception {
        MyApplication.startTime = 0;
        return tapVideoCall(app, peer, nick, sex);
    }

    private VideoCallDialog dial(String peer) throws Exception {
        return app.next(callFromProfile(app, peer, "민수", "m"));
    }

    @Test
    public void callFromProfileRingsThePeerAndOpensTheCallWhenAccepted() throws Exception {
        Activity main = app.signedIn("지은", "f");
        String peer = app.server().createPeer("민수", "m", "28", 5000);
        VideoCallDialog dialog = dial(peer);
        assertEquals("민수", ((TextView) dialog.findViewById(R.id.tv_nickname)).getText().toString());
        List<Map<String, String>> rung = app.server().takePushes(peer);
        assertEquals("request_video_chat", rung.get(0).get("type"));
        assertEquals(app.myId(), rung.get(0).get("calluserid"));

        // The peer accepts from its own room.
        app.server().act("videoProc.php", "type", "receive", "kind", "video", "id", peer, "videosockid", "room1",
                "callnickname", "민수", "callkind", "send", "peerid", app.myId());
        app.onTop(dialog);
        app.deliverPushes(app.myId());
        Intent call = app.startedFrom(main);
        assertEquals(VideoChatActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("room1", call.getStringExtra("peer_video_sock_id"));
        assertEquals("send", call.getStringExtra("kind"));
        assertTrue(dialog.isFinishing());
        assertNull(VideoCallDialog.getInstance());
    }

    @Test
    public void sameSexShortOfPointsAndTooSoonSendNoRequest() throws Exception {
        String her = app.server().createPeer("지은", "f", "24", 0);
        String him = app.server().createPeer("철수", "m", "30", 0);
        // Registered earlier; 300 of the 500 sign-up points went on balloons, so 200 are left for a 300-point video call.
        app.grantPermissions();
        app.server().act("accountProc.php", "type", "regist", "id", app.myId(), "nickname", "민수", "gender", "m", "age", "25");
        app.server().act("balloonProc.php", "type", "send", "sendId", app.myId(), "receiveId", her, "balloon_count", "3");
        app.signedIn("민수", "m");

        callFromProfile(app, him, "철수", "m");
        assertEquals(app.context().getString(R.string.same_sex_va_stop), ShadowToast.getTextOfLatestToast());
        tapVideoCall(app, her, "지은", "f");
        assertEquals(app.context().getString(R.string.ask_point_charge), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tapVideoCall(app, her, "지은", "f");
        // "N초 후에 다시 걸 수 있습니다." with the seconds left of the five.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.context().getString(R.string.vcall_delay_msg, 5).substring(1)));
        assertTrue(app.server().takePushes(her).isEmpty());
        assertTrue(app.server().takePushes(him).isEmpty());
    }

    @Test
    public void cancelAndThePeersRefusalsCloseTheDialogWithTheirToast() throws Exception {
        app.signedIn("지은", "f");
        String peer = app.server().createPeer("민수", "m", "28", 5000);
        VideoCallDialog dialog = dial(peer);
        dialog.findViewById(R.id.tv_video_call_cancel).performClick();
        app.waitFor(dialog::isFinishing);
        List<Map<String, String>> pushes = app.server().takePushes(peer);
        assertEquals("refuse_video_audio_chat", pushes.get(pushes.size() - 1).get("type"));

        String[][] answers = {{"refuse_video_audio_chat", "videocall_cancel"}, {"busy_video_audio_chat", "videocall_busy"},
                {"refuse_video_audio_chat_notenough", "man_point_empty"}};
        for (String[] answer : answers) {
            VideoCallDialog ringing = dial(peer);
            app.server().act("fcmProc.php", "type", answer[0], "friendUserId", app.myId(), "calluserid", peer, "callnickname", "민수");
            app.onTop(ringing);
            app.deliverPushes(app.myId());
            app.waitFor(ringing::isFinishing);
            int text = app.context().getResources().getIdentifier(answer[1], "string", app.context().getPackageName());
            assertEquals(answer[0], app.context().getString(text), ShadowToast.getTextOfLatestToast());
        }
    }
}
