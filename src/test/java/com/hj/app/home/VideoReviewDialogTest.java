/*
 * Checks the review dialog's refusals after real calls made through VideoCallDialogTest.talk.
 * Sending without stars is refused and the dialog stays open. Reporting twice gives the success
 * message and then the server's duplicate message, with the first report stored. A second call of
 * only 59 seconds gets its review refused, the dialog closes, and nothing is saved.
 */
package com.hj.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RatingBar;

import java.util.Map;

import com.hj.app.TestSupport;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A review sent after a call is shown in VideoCallDialogTest (a call from a profile to its review). */
@RunWith(RobolectricTestRunner.class)
public class VideoReviewDialogTest {

    @Rule
    public final TestSupport app = new TestSupport();

    @Test
    public void noStarsReportsAndShortCalls() throws Exception {
        app.signedIn("지은", "f");
        String peer = app.server().createPeer("민수", "m", "28", 5000);
        VideoReviewDialog review = VideoCallDialogTest.talk(app, peer, 61);
        // No stars have been set, so the send is refused with the rating prompt.
        review.findViewById(R.id.tv_review_other_user).performClick();
        assertEquals(app.context().getString(R.string.evaluation_dialog_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(review.isFinishing());

        String[] answers = {app.context().getString(R.string.report_success), "이미 신고한 회원입니다."};
        // The report dialog is filled in the same way both times; only the server's answer
        // differs.
        for (String answer : answers) {
            review.findViewById(R.id.ll_report).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ID_ET_REPORT)).setText("욕설을 했어요");
            ShadowDialog.getLatestDialog().findViewById(R.id.lly_radio2).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_report).performClick();
            // The answer comes back asynchronously, so the toast is polled.
            app.waitFor(() -> answer.equals(ShadowToast.getTextOfLatestToast()));
        }
        // The stored report keeps the typed text and the reason of the chosen radio row.
        Map<String, String> filed = app.server().reports().get(0);
        assertEquals("욕설을 했어요", filed.get("r_report"));
        assertEquals(app.context().getString(R.string.str_report_radio2), filed.get("r_reason"));

        review.findViewById(R.id.fl_close).performClick();
        review = VideoCallDialogTest.talk(app, peer, 59);
        ((RatingBar) review.findViewById(R.id.rtb_value)).setRating(5);
        // Even with five stars, a call under a minute is refused.
        review.findViewById(R.id.tv_review_other_user).performClick();
        assertEquals(app.context().getString(R.string.warning_one_minute), ShadowToast.getTextOfLatestToast());
        assertTrue(review.isFinishing());
        // Neither send stored a review: the first had no stars and the second was too short.
        assertEquals(0, app.server().act("getReviewList.php", "id", peer).getJSONArray("reviewList").length());
    }
}
