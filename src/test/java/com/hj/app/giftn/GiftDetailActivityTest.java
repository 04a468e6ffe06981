/*
 * Tests GiftDetailActivity's refusals for a 4,500 P item, opened directly with the extras
 * GiftItemActivity passes. order() types a phone number and taps save. The first case is stopped
 * by local checks before any dialog opens. The second passes those checks on a stale balance and
 * is refused by the fake server after the confirm dialog.
 */
package com.hj.app.giftn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.hj.app.TestSupport;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GiftDetailActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    /** The detail screen as GiftItemActivity opens it for the 4,500 P americano. */
    private Activity americano(Activity main) throws Exception {
        return app.start(new Intent(main, GiftDetailActivity.class).putExtra("title", "아메리카노")
                .putExtra("code", "cafe_a_1").putExtra("img", "").putExtra("price", 4500));
    }

    private void order(Activity detail, String phone) {
        ((EditText) detail.findViewById(R.id.edt_phone)).setText(phone);
        detail.findViewById(R.id.btn_save).performClick();
    }

    @Test
    public void wrongNumberOrTooFewPointsIsRefusedBeforeAsking() throws Exception {
        Activity detail = americano(app.signedIn("수지", "f"));
        // Clears earlier dialogs, such as those left by signing in, so the null check below sees
        // only what the ordering taps opened.
        ShadowDialog.reset();
        // Ten digits are refused as a recipient number, while the eleven-digit number below passes
        // that check.
        order(detail, "0101234567");
        assertEquals(detail.getString(R.string.input_correct_recv_num), ShadowToast.getTextOfLatestToast());
        order(detail, "01012345678");
        // A new user holds 500, below the 4,500 price, so the order is refused locally and the
        // balance stays at 500.
        assertEquals(detail.getString(R.string.empty_my_point), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(500, app.server().points(app.myId()));
    }

    @Test
    public void serverRefusalShowsTheNoticeAndKeepsThePoints() throws Exception {
        Activity main = app.signedIn("수지", "f");
        app.buyPoints("point_10000");
        // Points spent elsewhere since the app last read its balance (12000 → 2000).
        for (int i = 0; i < 2; i++)
            app.server().act("giftProc.php", "type", "item_phurase", "id", app.myId(), "code", "cafe_a_2", "mdn", "010-1111-2222");
        final Activity detail = americano(main);
        order(detail, "01012345678");
        // Accepting the confirm dialog sends the order, which the server refuses for the 2,000
        // balance.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
                return notice.isShowing() && ((TextView) notice.findViewById(android.R.id.message)).getText().toString()
                        .equals(detail.getString(R.string.str_gift_alert));
            }
        });
        // The screen stays open and the server balance is untouched.
        assertFalse(detail.isFinishing());
        assertEquals(2000, app.server().points(app.myId()));
    }
}
