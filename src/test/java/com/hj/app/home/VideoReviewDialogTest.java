package com.hj.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.hj.app.TestSupport;
import com.kkk.buddycamp.R;

import org.bradarex.apprtc.VideoChatActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoReviewDialogTest {

    @Rule
    public final TestSupport app = new TestSupport();

    private String peer;

    /**
     * She calls him from his profile; he answers from his phone in a room he opens; they talk for some seconds and
     * she hangs up. Returns the review popup the app opens after the call.
     */
    private VideoReviewDialog talk(int seconds) throws Exception {
        Activity main = app.signedIn("지은", "f");
        peer = app.server().createPeer("민수", "m", "28", 5000);
        ProfileActivity profile = VideoCallDialogTest.callFromProfile(app, peer, "민수", "m");
        Activity dialing = app.next(profile);
        String room = "room" + System.nanoTime();
        app.joinRoom(room);
        app.server().act("videoProc.php", "type", "receive", "kind", "video", "id", peer, "videosockid", room,
                "callnickname", "민수", "callkind", "send", "peerid", app.myId());
        app.onTop(dialing);
        app.deliverPushes(app.myId());
        VideoChatActivity call = app.next(main);
        app.waitFor(() -> call.findViewById(R.id.ID_RL_WAITING).getVisibility() != View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        tap(call.getWindow().getDecorView(), "종료");
        return app.next(profile);
    }

    /** Taps the view showing this text. */
    private static boolean tap(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private JSONArray reviewsOfPeer() throws Exception {
        return app.server().act("getReviewList.php", "id", peer).getJSONArray("reviewList");
    }

    @Test
    public void aCallFromAProfileEndsInAReviewOnTheServer() throws Exception {
        VideoReviewDialog review = talk(61);
        // Two charges (at 10 and 40 seconds) moved 300 points to her and took 600 from him.
        assertEquals(app.context().getString(R.string.total_point_reserve, "300"), ShadowToast.getTextOfLatestToast());
        assertEquals(4400, app.server().points(peer));
        assertFalse("the call is over on the server", "videoing".equals(app.server().act("videoProc.php", "type", "send",
                "id", peer, "kind", "video", "peer_id", app.myId()).optString("msg")));

        ((RatingBar) review.findViewById(R.id.rtb_value)).setRating(4);
        ((EditText) review.findViewById(R.id.et_review)).setText("즐거웠어요");
        review.findViewById(R.id.tv_review_other_user).performClick();
        app.waitFor(review::isFinishing);
        assertEquals(app.context().getString(R.string.warning_review), ShadowToast.getTextOfLatestToast());
        JSONObject saved = reviewsOfPeer().getJSONObject(0);
        assertEquals(app.myId(), saved.getString("id"));
        assertEquals("즐거웠어요", saved.getString("review"));
        assertEquals("4.0", saved.getString("stars"));
        assertEquals("61", saved.getString("seconds"));
    }

    @Test
    public void noStarsShortCallsAndReports() throws Exception {
        VideoReviewDialog review = talk(61);
        review.findViewById(R.id.tv_review_other_user).performClick();
        assertEquals(app.context().getString(R.string.evaluation_dialog_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(review.isFinishing());

        String[] answers = {app.context().getString(R.string.report_success), "이미 신고한 회원입니다."};
        for (String answer : answers) {
            review.findViewById(R.id.ll_report).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ID_ET_REPORT)).setText("욕설을 했어요");
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_report).performClick();
            app.waitFor(() -> answer.equals(ShadowToast.getTextOfLatestToast()));
        }

        review.findViewById(R.id.fl_close).performClick();
        review = talk(59);
        ((RatingBar) review.findViewById(R.id.rtb_value)).setRating(5);
        review.findViewById(R.id.tv_review_other_user).performClick();
        assertEquals(app.context().getString(R.string.warning_one_minute), ShadowToast.getTextOfLatestToast());
        assertTrue(review.isFinishing());
        assertEquals(0, reviewsOfPeer().length());
    }
}
