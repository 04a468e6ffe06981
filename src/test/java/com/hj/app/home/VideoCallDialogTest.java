/*
 * Covers outgoing calls from a profile, with static helpers that VideoReceiveDialogTest and
 * VideoReviewDialogTest reuse with their own TestSupport. openProfile and tapVideoCall reach the
 * profile's popup and tap its video-call row. callFromProfile also clears
 * MyApplication.lastCallRequestTime so the five-second delay cannot block the try. talk plays a
 * whole call: the dialing screen, a server push answering it, the VideoChatActivity, per-period
 * charges while main-looper time is advanced, and the hang-up that leads to the review dialog. The
 * tests check charges and the stored review, the refusals that send no request, and the cancel and
 * refusal pushes that close the dialog.
 */
package com.hj.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.hj.app.TestSupport;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.bradarex.apprtc.VideoChatActivity;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoCallDialogTest {

    @Rule
    public final TestSupport app = new TestSupport();

    /** Opens the peer's profile as a list row does and returns it once its video-call popup has loaded. */
    static ProfileActivity openProfile(TestSupport app, String peer, String nick, String sex) throws Exception {
        // Passes the same extras a list row sends; the profile image URL is left empty.
        ProfileActivity screen = app.start(new Intent(app.context(), ProfileActivity.class).putExtra("peer_id", peer).putExtra("nickname", nick)
                .putExtra("sex", sex).putExtra("age", "28").putExtra("profile_img_url", "").putExtra("confirm", "1"));
        screen.findViewById(R.id.bn_video_call).performClick();
        // Runs the pending fragment transaction so the popup can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment popup = screen.getSupportFragmentManager().findFragmentByTag("PopupProfileDialog");
        // The score text ends with "+" only after the popup's server data has been bound, so this
        // is the loaded signal.
        app.waitFor(() -> ((TextView) popup.getView().findViewById(R.id.tv_video_call_score)).getText().toString().endsWith("+"));
        return screen;
    }

    /** Taps video call in a profile's loaded popup. */
    static ProfileActivity tapVideoCall(ProfileActivity screen) {
        // Expects a popup already loaded by openProfile.
        screen.getSupportFragmentManager().findFragmentByTag("PopupProfileDialog").getView().findViewById(R.id.ll_video_call).performClick();
        return screen;
    }

    /**
     * Opens the profile and taps at once; the delay test reuses the two steps separately.
     */
    static ProfileActivity tapVideoCall(TestSupport app, String peer, String nick, String sex) throws Exception {
        return tapVideoCall(openProfile(app, peer, nick, sex));
    }

    /** Calls "민수" from his profile, the last try long ago; returns the profile, which starts VideoCallDialog. */
    static ProfileActivity callFromProfile(TestSupport app, String peer) throws Exception {
        // Zero puts the last try far in the past, so the five-second check never blocks.
        MyApplication.lastCallRequestTime = 0;
        return tapVideoCall(app, peer, "민수", "m");
    }

    /**
     * She (signed in) calls him from his profile; he answers from his phone in a room he opens; they talk for some
     * seconds and she hangs up. Returns the review popup the app opens after the call.
     */
    static VideoReviewDialog talk(TestSupport app, String peer, int seconds) throws Exception {
        // A previous talk() with the same peer may still be ending on the server; starting before
        // that lands would overlap the two calls.
        app.waitFor(() -> !app.inCall(peer)); // the end of an earlier call between them has landed
        ProfileActivity profile = callFromProfile(app, peer);
        Activity dialing = app.next(profile);
        assertEquals("민수", ((TextView) dialing.findViewById(R.id.tv_nickname)).getText().toString());
        // Uses nanoTime so each call gets its own room, even when a test calls talk() twice.
        String room = "room" + System.nanoTime();
        // The test takes the peer's side and joins the room before telling her phone to connect.
        app.joinRoom(room);
        // Has the server send her the peer's answer, carrying the room id, as his phone would.
        app.server().act("videoProc.php", "type", "receive", "kind", "video", "id", peer, "videosockid", room,
                "callnickname", "민수", "callkind", "send", "peerid", app.myId());
        // The dialing screen must be in front for the delivered push to reach it.
        app.onTop(dialing);
        app.deliverPushes(app.myId());
        VideoChatActivity call = app.next(dialing);
        // The dialing screen closes as soon as the call screen starts.
        assertTrue(dialing.isFinishing());
        // The waiting layer is hidden once the call connects.
        app.waitFor(() -> call.findViewById(R.id.ID_RL_WAITING).getVisibility() != View.VISIBLE);
        // Her phone's report that the call started reaches the server before any charge does.
        app.waitFor(() -> app.inCall(app.myId()));
        long before = app.server().points(peer);
        // Advances only simulated time, so the charge schedule runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Each charge (at 10 s, then every 30 s) takes 300 of his points: they land before she hangs up.
        long charged = before - 300 * (seconds < 10 ? 0 : (seconds - 10) / 30 + 1);
        // The first charge comes at 10 s and then one every 30 s. For 61 s: (61 − 10) / 30 + 1 = 2
        // charges, so 600 points. For 59 s, 49 / 30 = 1 plus 1 also gives 2. Under 10 s there is
        // no charge.
        app.waitFor(() -> app.server().points(peer) == charged);
        // Hangs up by finding the button through its label.
        tap(call.getWindow().getDecorView(), "종료");
        // The review dialog is the next screen started from the profile.
        return app.next(profile);
    }

    /** Taps the view showing this text. */
    public static boolean tap(View view, String text) {
        // Depth-first search for the first TextView, button subclasses included, whose text equals
        // the given text. It returns that view's performClick result, or false when nothing
        // matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view.performClick();
        // The ViewGroup check sits in the loop condition, so a leaf that does not match simply
        // ends the search in this branch.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void aCallFromAProfileIsAcceptedChargedAndReviewed() throws Exception {
        app.signedIn("지은", "f");
        String peer = app.server().createPeer("민수", "m", "28", 5000);
        VideoReviewDialog review = talk(app, peer, 61);
        List<Map<String, String>> rung = app.server().takePushes(peer);
        assertEquals("request_video_chat", rung.get(0).get("type"));
        // Two charges (at 10 and 40 seconds) moved 300 points to her and took 600 from him.
        assertEquals(app.context().getString(R.string.total_point_reserve, "300"), ShadowToast.getTextOfLatestToast());
        // He had 5000 points; two charges of 300 leave 4400, and her toast reports the 300
        // credited to her.
        assertEquals(4400, app.server().points(peer));

        ((RatingBar) review.findViewById(R.id.rtb_value)).setRating(4);
        ((EditText) review.findViewById(R.id.et_review)).setText("즐거웠어요");
        // The star rating and text are filled in before sending.
        review.findViewById(R.id.tv_review_other_user).performClick();
        // A saved review closes the dialog.
        app.waitFor(review::isFinishing);
        assertEquals(app.context().getString(R.string.warning_review), ShadowToast.getTextOfLatestToast());
        JSONObject saved = app.server().act("getReviewList.php", "id", peer).getJSONArray("reviewList").getJSONObject(0);
        assertEquals(app.myId(), saved.getString("id"));
        // Review text, stars and the call's 61 seconds are checked together as one string.
        assertEquals("즐거웠어요 4.0 61", saved.getString("review") + " " + saved.getString("stars") + " " + saved.getString("seconds"));
    }

    /** He signs in with 200 points (300 of 500 went on balloons to her), short of a 300-point video call. */
    static Activity shortOfPoints(TestSupport app, String her) throws Exception {
        // The account is registered under the signed-in id before the balloons go out, so the
        // balloon send can charge it.
        app.grantPermissions();
        app.server().act("accountProc.php", "type", "regist", "id", app.myId(), "nickname", "민수", "gender", "m", "age", "25");
        app.server().act("balloonProc.php", "type", "send", "sendId", app.myId(), "receiveId", her, "balloon_count", "3");
        return app.signedIn("민수", "m");
    }

    @Test
    public void sameSexShortOfPointsAndTooSoonSendNoRequest() throws Exception {
        String her = app.server().createPeer("지은", "f", "24", 0);
        String him = app.server().createPeer("철수", "m", "30", 0);
        shortOfPoints(app, her);

        // Clears the delay so the first, same-sex try reaches its own check.
        MyApplication.lastCallRequestTime = 0;
        tapVideoCall(app, him, "철수", "m");
        assertEquals(app.context().getString(R.string.same_sex_va_stop), ShadowToast.getTextOfLatestToast());
        // Loading her profile ahead means the later retry can be tapped right after the point try,
        // still inside the delay.
        ProfileActivity again = openProfile(app, her, "지은", "f"); // loaded now, so that the retry follows the try at once
        tapVideoCall(app, her, "지은", "f");
        // The point try ends in the charge prompt instead of a request.
        assertEquals(app.context().getString(R.string.ask_point_charge), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Tapping again within five seconds of the point try gives the delay toast. The first
        // character of the expected text, the formatted number, is dropped so any remaining count
        // matches.
        tapVideoCall(again);
        // "N초 후에 다시 걸 수 있습니다." with the seconds left of the five.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.context().getString(R.string.vcall_delay_msg, 5).substring(1)));
        // None of the refused tries reached the server as a call request.
        assertTrue(app.server().takePushes(her).isEmpty());
        assertTrue(app.server().takePushes(him).isEmpty());
    }

    @Test
    public void cancelAndThePeersRefusalsCloseTheDialogWithTheirToast() throws Exception {
        app.signedIn("지은", "f");
        String peer = app.server().createPeer("민수", "m", "28", 5000);
        // callFromProfile leaves the profile starting VideoCallDialog, which is taken as the next
        // screen.
        VideoCallDialog dialog = app.next(callFromProfile(app, peer));
        dialog.findViewById(R.id.tv_video_call_cancel).performClick();
        app.waitFor(dialog::isFinishing);
        // Push 0 to him is the call request and push 1 is the cancel.
        assertEquals("refuse_video_audio_chat", app.server().takePushes(peer).get(1).get("type"));

        // The answers and expected toasts are paired by index.
        String[] answers = {"refuse_video_audio_chat", "busy_video_audio_chat", "refuse_video_audio_chat_notenough"};
        int[] toasts = {R.string.videocall_cancel, R.string.videocall_busy, R.string.man_point_empty};
        for (int i = 0; i < answers.length; i++) {
            VideoCallDialog ringing = app.next(callFromProfile(app, peer));
            // The server sends her the refusal as if it came from him.
            app.server().act("fcmProc.php", "type", answers[i], "friendUserId", app.myId(), "calluserid", peer, "callnickname", "민수");
            app.onTop(ringing);
            app.deliverPushes(app.myId());
            app.waitFor(ringing::isFinishing);
            // The answer is used as the failure message to name the failing case.
            assertEquals(answers[i], app.context().getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
    }
}
