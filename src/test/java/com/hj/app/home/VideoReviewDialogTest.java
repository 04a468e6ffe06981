package com.hj.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VideoReviewDialogTest {

    @Rule
    public final TestSupport app = new TestSupport();

    private String peer;

    /**
     * She calls him from his profile; he answers from his phone in a room he opens; they talk for some seconds and
     * she hangs up. Returns the review popup the app opens after the call.
     */
    private VideoReviewDialog callFromProfile(int seconds) throws Exception {
        Activity main = app.signedIn("지은", "f");
        peer = app.server().createPeer("민수", "m", "28", 5000);
        MyApplication.startTime = 0; // the last try was long ago
        ProfileActivity profile = app.start(new Intent(app.context(), ProfileActivity.class).putExtra("peer_id", peer)
                .putExtra("nickname", "민수").putExtra("sex", "m").putExtra("age", "28").putExtra("profile_img_url", "").putExtra("confirm", "1"));
        profile.findViewById(R.id.bn_video_call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Fragment popup = profile.getSupportFragmentManager().findFragmentByTag("PopupProfileDialog");
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) popup.getView().findViewById(R.id.tv_video_call_score)).getText().toString().endsWith("+");
            }
        });
        popup.getView().findViewById(R.id.ll_video_call).performClick();
        Activity dialing = app.next(profile);

        String room = "room" + System.nanoTime();
        app.joinRoom(room);
        app.server().act("videoProc.php", "type", "receive", "kind", "video", "id", peer, "calluserid", peer, "videosockid", room,
                "callnickname", "민수", "callkind", "send", "peerid", app.myId());
        app.onTop(dialing);
        app.deliverPushes(app.myId());
        final VideoChatActivity call = app.next(main);
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return call.findViewById(R.id.ID_RL_WAITING).getVisibility() != View.VISIBLE;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        tapText(call.getWindow().getDecorView(), "종료");
        return app.next(profile);
    }

    private static boolean tapText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private JSONArray reviewsOfPeer() throws Exception {
        return app.server().act("getReviewList.php", "id", peer).getJSONArray("reviewList");
    }

    @Test
    public void aCallFromAProfileEndsInAReviewOnTheServer() throws Exception {
        VideoReviewDialog review = callFromProfile(61);
        // Two charges (at 10 and 40 seconds) moved 300 points to her and took 600 from him.
        assertEquals(app.context().getString(R.string.total_point_reserve, "300"), ShadowToast.getTextOfLatestToast());
        assertEquals(4400, app.server().points(peer));
        assertFalse("the call is over on the server", "videoing".equals(app.server().act("videoProc.php", "type", "send",
                "id", peer, "kind", "video", "peer_id", app.myId()).optString("msg")));

        ((RatingBar) review.findViewById(R.id.rtb_value)).setRating(4);
        ((EditText) review.findViewById(R.id.et_review)).setText("즐거웠어요");
        review.findViewById(R.id.tv_review_other_user).performClick();
        waitFinishing(review);
        assertEquals(app.context().getString(R.string.warning_review), ShadowToast.getTextOfLatestToast());
        JSONObject saved = reviewsOfPeer().getJSONObject(0);
        assertEquals(app.myId(), saved.getString("id"));
        assertEquals("즐거웠어요", saved.getString("review"));
        assertEquals("4.0", saved.getString("stars"));
        assertEquals("61", saved.getString("seconds"));
    }

    @Test
    public void noStarsShortCallsAndReports() throws Exception {
        VideoReviewDialog review = callFromProfile(61);
        review.findViewById(R.id.tv_review_other_user).performClick();
        assertEquals(app.context().getString(R.string.evaluation_dialog_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(review.isFinishing());

        review.findViewById(R.id.ll_report).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.ID_ET_REPORT)).setText("욕설을 했어요");
        report.findViewById(R.id.btn_report).performClick();
        waitToast(R.string.report_success);
        review.findViewById(R.id.ll_report).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ID_ET_REPORT)).setText("욕설을 했어요");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_report).performClick();
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "이미 신고한 회원입니다.".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        review.findViewById(R.id.fl_close).performClick();
        review = callFromProfile(59);
        ((RatingBar) review.findViewById(R.id.rtb_value)).setRating(5);
        review.findViewById(R.id.tv_review_other_user).performClick();
        assertEquals(app.context().getString(R.string.warning_one_minute), ShadowToast.getTextOfLatestToast());
        assertTrue(review.isFinishing());
        assertEquals(0, reviewsOfPeer().length());
    }

    private void waitToast(final int text) throws Exception {
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.context().getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private void waitFinishing(final Activity activity) throws Exception {
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }
}
