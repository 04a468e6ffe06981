/*
 * Robolectric tests of the call screen. takeCall signs the user in, makes a peer of the other sex
 * ring and accepts; it reads the room id from the reply pushed to the peer. connected also has the
 * peer report the start and join that room. The tests then advance the main looper's clock with
 * seconds to drive the timer, the charges every half minute, the balloon gifts and the cut when
 * points run out. They also cover the connect timeout when nobody joins.
 */
package org.bradarex.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.hj.app.TestSupport;
import com.hj.app.home.VideoCallDialogTest;
import com.hj.app.home.VideoReceiveDialogTest;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
public class VideoChatActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    /**
     * Both are set by takeCall and used by the later steps of the same test.
     */
    private String peer;
    private String room;

    /** The user takes a call from a peer of the other sex; returns the call screen before the peer joins. */
    private VideoChatActivity takeCall(String mySex, long peerPoints, String kind) throws Exception {
        // The user's nickname and the peer's sex follow the user's sex, so a female user always
        // gets a male peer and the reverse.
        Activity main = app.signedIn(mySex.equals("f") ? "지은" : "민수", mySex);
        peer = app.server().createPeer(mySex.equals("f") ? "민수" : "지은", mySex.equals("f") ? "m" : "f", "28", peerPoints);
        app.onTop(main);
        VideoReceiveDialogTest.ring(app, main, peer, kind).findViewById(R.id.ll_receive).performClick();
        VideoChatActivity call = app.next(main);
        // The room id comes from the response push the peer receives, which is how the peer would
        // learn where to join.
        room = VideoReceiveDialogTest.pushTo(app, peer, "response_" + kind + "_chat").get("videosockid");
        return call;
    }

    /** The peer's phone reports the start and joins the room; returns once the call is connected. */
    private VideoChatActivity connected(String mySex, long peerPoints) throws Exception {
        VideoChatActivity call = takeCall(mySex, peerPoints, "video");
        app.server().act("videoProc.php", "type", "videostate_v2", "kind", "start", "id", peer, "peerid", app.myId(), "room_id", room,
                "req_res", "send", "chat_type", "video", "proc_time", "");
        app.joinRoom(room);
        // The waiting overlay leaves once the peer is in the room, which marks the call as
        // connected.
        app.waitFor(() -> call.findViewById(R.id.ID_RL_WAITING).getVisibility() != View.VISIBLE);
        return call;
    }

    /**
     * Advances the main looper's clock by n seconds, running every timer due in that span.
     */
    private void seconds(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    @Test
    public void aConnectedCallCountsAndChargesTheCallerEveryHalfMinuteUntilHisPointsRunOut() throws Exception {
        // She takes a call from a man with 600 points: the first charge at 10 seconds takes 300
        // from him and adds 150 to her 500, giving 650.
        VideoChatActivity call = connected("f", 600);
        seconds(11);
        assertEquals("00 : 10", ((TextView) call.findViewById(R.id.tv_chat_time)).getText().toString());
        app.waitFor(() -> app.server().points(peer) == 300);
        assertEquals(500 + 150, app.server().points(app.myId()));

        // Mute and earpiece during the call.
        AudioManager audio = (AudioManager) app.context().getSystemService(Context.AUDIO_SERVICE);
        call.findViewById(R.id.iv_bottom_mic).performClick();
        assertTrue(audio.isMicrophoneMute());
        call.findViewById(R.id.iv_bottom_speaker).performClick();
        assertFalse(audio.isSpeakerphoneOn());

        // The peer sends balloons: their animation plays here.
        app.server().act("fcmProc.php", "type", "point_working", "friendUserId", app.myId(), "calluserid", peer, "callnickname", "민수",
                "callkind", "balloon_send", "point", "3");
        app.deliverPushes(app.myId());
        assertEquals(View.VISIBLE, call.findViewById(R.id.gift_animation_layout).getVisibility());
        assertEquals(app.context().getString(R.string.send_balloon_presented, "3"), ShadowToast.getTextOfLatestToast());
        // She sends him one balloon: 100 of her points, 50 to him.
        VideoCallDialogTest.tap(call.getWindow().getDecorView(), "선물");
        shadowOf(Looper.getMainLooper()).idle();
        call.getSupportFragmentManager().findFragmentByTag("SendBalloonDialog").getView().findViewById(R.id.tv_send_gift).performClick();
        app.waitFor(() -> app.server().points(peer) == 350);
        assertEquals(550, app.server().points(app.myId()));

        // The charge at 40 leaves him 50 points, the one at 70 finds them short (60 reports her rank point).
        seconds(29);
        app.waitFor(() -> app.server().points(peer) == 50);
        // At 69 seconds the call still runs; the charge at 70 finds 50 short of 300 and ends the
        // call.
        seconds(29);
        assertFalse(call.isFinishing());
        seconds(1);
        app.waitFor(call::isFinishing);
        // The main screen's balance refresh after the call may toast her earnings before this check.
        assertTrue(ShadowToast.showedToast(app.context().getString(R.string.point_small)));
        // After the call ends the peer can call again, so the server no longer counts either side
        // as in a call.
        app.waitFor(() -> "send".equals(app.server().act("videoProc.php", "type", "send", "id", peer, "kind", "video",
                "peer_id", app.myId()).optString("msg")));
    }

    @Test
    public void aMaleCalleeCountsHisOwnPointsDownAndIsCutWhenTheyAreGone() throws Exception {
        // A male callee with 500 points takes a call from a woman who has none.
        VideoChatActivity call = connected("m", 0);
        // 500 points, 300 every half minute from 10: 200, -100 at 40, cut at 70.
        seconds(69);
        assertFalse(call.isFinishing());
        seconds(1);
        app.waitFor(call::isFinishing);
        assertEquals(app.context().getString(R.string.point_small_charge), ShadowToast.getTextOfLatestToast());
        // His countdown on screen does not change the server's balance, which stays at 500.
        assertEquals(500, app.server().points(app.myId()));
    }

    @Test
    public void anAudioCallNobodyJoinsEndsAfterTheConnectTimeout() throws Exception {
        VideoChatActivity call = takeCall("m", 0, "audio");
        // Before anyone joins, the timer row shows the connecting text instead of a time.
        assertEquals("상대방과 연결중입니다.", ((TextView) call.findViewById(R.id.tv_chat_time)).getText().toString());
        MyApplication.setReadyTime("1"); // the server's video_max_delay
        // The wait appears to be measured in real time, so the test sleeps past one second and
        // then runs the looper so the timeout check fires.
        Thread.sleep(2100);
        seconds(1);
        app.waitFor(call::isFinishing);
        assertTrue(ShadowToast.showedToast(app.context().getString(R.string.waiting_3)));
    }

    @Test
    public void withTheMainScreenGoneTheTakenCallOpensItsRoomAndWaits() throws Exception {
        Activity main = app.signedIn("민수", "m");
        app.onTop(main);
        VideoReceiveDialogTest.ring(app, main, app.server().createPeer("지은", "f", "24", 0), "audio").findViewById(R.id.ll_receive).performClick();
        Intent intent = app.startedFrom(main);
        // The main screen is destroyed before the call screen starts, so the call screen has to
        // open its room without it.
        new Instrumentation().callActivityOnDestroy(main); // the system reclaims the main screen
        VideoChatActivity call = app.start(intent);
        MyApplication.setReadyTime("1");
        Thread.sleep(2100);
        seconds(1);
        app.waitFor(call::isFinishing);
        assertTrue(ShadowToast.showedToast(app.context().getString(R.string.waiting_3)));
    }
}
