/*
 * Robolectric tests of the settings screen. Each test signs in through the TestSupport rule, opens
 * SettingActivity from the main screen and clicks its switches. It then checks where the change
 * lands: the switches after reopening, the notifications and call screen a peer's pushes produce,
 * the stored video-allow value and the server's answer to a call, or the account gone after
 * leaving. pushesFromPeer reads the peer field, so a test must set it before calling that helper.
 */
package com.hj.app.more;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.View;
import android.widget.TextView;

import com.hj.app.TestSupport;
import com.hj.app.home.VideoReceiveDialog;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    /**
     * Set by each test before pushesFromPeer runs; that helper sends both requests from this id,
     * so it must be a peer the server created.
     */
    private String peer;

    /** The peer writes a first message and asks for a video call; returns the notifications then posted. */
    private int pushesFromPeer() {
        app.server().act("newMessage.php", "type", "send", "id", peer, "peer_id", app.myId(), "content", "안녕");
        app.server().act("videoProc.php", "type", "send", "id", peer, "peer_id", app.myId(), "kind", "video");
        // Clearing every notification first makes the returned size count only what this one
        // delivery posts, whatever earlier steps left behind.
        NotificationManager nm = (NotificationManager) app.context().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        app.deliverPushes(app.myId());
        return shadowOf(nm).size();
    }

    @Test
    public void switchesAreSavedAndObeyedByPushes() throws Exception {
        Activity main = app.signedIn("테스터", "m");
        peer = app.server().createPeer("민지", "f", "24", 1000);
        SettingActivity setting = app.start(new Intent(main, SettingActivity.class));
        assertEquals("1.0", ((TextView) setting.findViewById(R.id.tv_app_version)).getText().toString());
        // Defaults on a fresh sign-in: the alarm switch starts on and the chatting switch starts
        // off, so the three clicks below flip alarm and video alarm off and chatting on.
        assertTrue(setting.findViewById(R.id.bn_switch_alarm).isSelected());
        assertFalse(setting.findViewById(R.id.bn_switch_chatting_setting).isSelected());

        setting.findViewById(R.id.bn_switch_alarm).performClick();
        setting.findViewById(R.id.bn_switch_video_alarm).performClick();
        setting.findViewById(R.id.bn_switch_chatting_setting).performClick();
        // With both alarms off, the message and the video request together post nothing, and the
        // next assert shows no call screen opens either.
        assertEquals(0, pushesFromPeer());
        assertNull(shadowOf(app.context()).getNextStartedActivity());

        // Finishing and starting the screen again makes it read the switches back from storage, so
        // these asserts prove the clicks were saved, not just drawn.
        setting.finish();
        setting = app.start(new Intent(main, SettingActivity.class));
        assertFalse(setting.findViewById(R.id.bn_switch_alarm).isSelected());
        assertFalse(setting.findViewById(R.id.bn_switch_video_alarm).isSelected());
        assertTrue(setting.findViewById(R.id.bn_switch_chatting_setting).isSelected());
        // Only the two alarms are turned back on; chatting stays on from the saved state, and then
        // one notification is posted and the video request opens VideoReceiveDialog for the peer.
        setting.findViewById(R.id.bn_switch_alarm).performClick();
        setting.findViewById(R.id.bn_switch_video_alarm).performClick();
        assertEquals(1, pushesFromPeer());
        Intent call = shadowOf(app.context()).getNextStartedActivity();
        assertEquals(VideoReceiveDialog.class.getName(), call.getComponent().getClassName());
        assertEquals(peer, call.getStringExtra("peer_id"));
    }

    @Test
    public void videoRequestSwitchIsSavedHereAndOnTheServer() throws Exception {
        Activity main = app.signedIn("테스터", "m");
        peer = app.server().createPeer("민지", "f", "24", 1000);
        SettingActivity setting = app.start(new Intent(main, SettingActivity.class));
        View video = setting.findViewById(R.id.bn_switch_video_request);
        assertTrue(video.isSelected());
        video.performClick();
        // The switch changes after the click's work completes, not at once, so the test polls for
        // it before reading the stored value.
        app.waitFor(() -> !video.isSelected());
        assertEquals("n", MyApplication.getVideoAllow());
        // With the value "n" saved, the server refuses the peer's video request with "not_video";
        // turning it back on below makes the same request answer "send".
        assertEquals("not_video", app.server().act("videoProc.php", "type", "send", "id", peer, "peer_id", app.myId(), "kind", "video").getString("msg"));
        video.performClick();
        app.waitFor(() -> video.isSelected());
        assertEquals("y", MyApplication.getVideoAllow());
        assertEquals("send", app.server().act("videoProc.php", "type", "send", "id", peer, "peer_id", app.myId(), "kind", "video").getString("msg"));
    }

    @Test
    public void leavingDeletesTheAccountAndClosesTheApp() throws Exception {
        Activity main = app.signedIn("테스터", "m");
        SettingActivity setting = app.start(new Intent(main, SettingActivity.class));
        setting.findViewById(R.id.tv_user_exit).performClick();
        // Confirms the leave dialog that the exit row opens; leaving happens only after this
        // positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving finishes both the settings screen and the main screen it was opened from, and it
        // turns auto-login off.
        app.waitFor(() -> setting.isFinishing() && main.isFinishing());
        assertFalse(MyApplication.getAutoLogin());
        // A point query for this id failing shows the server no longer has the account.
        assertEquals("fail", app.server().act("accountProc.php", "type", "get_point_info", "id", app.myId()).getString("result"));
    }
}
