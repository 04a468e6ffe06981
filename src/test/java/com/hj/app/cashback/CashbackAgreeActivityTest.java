/*
 * Walks a woman through the whole cashback flow under Robolectric: the agreement screen, the
 * request form, the bank picker, the submission and the request history. The screens are checked
 * against the fake server from TestSupport. Asynchronous results are awaited with app.waitFor, and
 * each new screen is taken from the one that started it with app.next. The history is opened again
 * after the server marks the refund paid, so the second read shows the new status.
 */
package com.hj.app.cashback;

import static com.hj.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hj.app.TestSupport;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CashbackAgreeActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    /** The newest history row, reached as the user does: More → cashback → history. */
    private View historyRow(Activity main) throws Exception {
        // Opens a new agreement screen on each call, so the history list is loaded from the server
        // again rather than reused.
        Activity agree = app.start(new Intent(main, CashbackAgreeActivity.class));
        agree.findViewById(R.id.tv_req_content).performClick();
        final ListView list = (ListView) app.next(agree).findViewById(R.id.lsv_content);
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until at least one row is laid out; child 0 is then taken as the newest
                // request.
                return list.getChildCount() > 0;
            }
        });
        return list.getChildAt(0);
    }

    @Test
    public void womanRequestsCashbackAndSeesItInHistory() throws Exception {
        Activity main = app.signedIn("수지", "f");
        // Three purchases on top of the starting 500 leave 35,000, which the form shows formatted
        // below.
        for (int i = 0; i < 3; i++) app.buyPoints("point_10000");
        final Activity agree = app.start(new Intent(main, CashbackAgreeActivity.class));
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the terms text to carry the server's 50% rate before checking the
                // minimum in the same text.
                return text(agree, R.id.tv_content).contains("50%");
            }
        });
        assertTrue(text(agree, R.id.tv_content).contains("3만 포인트부터"));
        agree.findViewById(R.id.tv_confirm).performClick();
        // Confirming before the agreement row is tapped is refused with a toast, and the screen
        // stays open.
        assertEquals(agree.getString(R.string.exchange_agree_info), ShadowToast.getTextOfLatestToast());
        agree.findViewById(R.id.rly_agree).performClick();
        agree.findViewById(R.id.tv_confirm).performClick();

        final AppCompatActivity form = app.next(agree);
        assertEquals("35,000", text(form, R.id.tv_point));
        ((TextView) form.findViewById(R.id.et_request_point)).setText("3");
        // 3 units at 50 % show 15,000 as the payout, while the server later records 30,000 as
        // requested.
        assertEquals("15,000", text(form, R.id.tv_real_point));
        form.findViewById(R.id.tv_bank).performClick();
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return form.getSupportFragmentManager().findFragmentByTag("SELECT_BANK") != null;
            }
        });
        Fragment banks = form.getSupportFragmentManager().findFragmentByTag("SELECT_BANK");
        // Taps the first entry of the picker fragment, which fills the bank field with that bank's
        // name.
        banks.getView().findViewById(R.id.ll_item).performClick();
        assertEquals("국민은행", text(form, R.id.tv_bank));
        ((TextView) form.findViewById(R.id.et_account_number)).setText("123-456-789");
        ((TextView) form.findViewById(R.id.et_account_name)).setText("김수지");
        ((TextView) form.findViewById(R.id.et_resident_number)).setText("9901012345678");
        ((TextView) form.findViewById(R.id.et_address)).setText("서울시 중구");
        ((TextView) form.findViewById(R.id.et_phone_number)).setText("01055556666");
        form.findViewById(R.id.tv_request).performClick();
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
                // Matches the completion alert by its message, because other dialogs may be the
                // latest while the request is in flight.
                return done != null && done.isShowing() && form.getString(R.string.exchange_req_complete)
                        .equals(((TextView) done.findViewById(android.R.id.message)).getText().toString());
            }
        });
        // 35,000 − 30,000 requested leaves 5,000 on the server.
        assertEquals(5000, app.server().points(app.myId()));

        View row = historyRow(main);
        assertEquals("국민은행 123-456-789", text(row, R.id.tv_req_account));
        assertEquals("30,000", text(row, R.id.tv_req_money));
        assertEquals("15,000", text(row, R.id.tv_deposit_money));
        assertEquals(form.getString(R.string.req_wait), text(row, R.id.tv_status));
        // Marks the user's pending refunds paid on the server; the reopened history then shows the
        // finished status and a deposit date in place of the placeholder text.
        app.server().payRefunds(app.myId());
        row = historyRow(main);
        assertEquals(form.getString(R.string.req_finish), text(row, R.id.tv_status));
        assertNotEquals(form.getString(R.string.deposit_before), text(row, R.id.tv_deposit_date));
    }
}
