/*
 * Tests the cashback request form's refusals under Robolectric against the fake server from
 * TestSupport. Each case funds a signed-in user and opens the form with the extras the agreement
 * screen passes. It waits for the loading dialog to close so the prefill is in place, then fills
 * the identity and phone fields and taps request. Finally it reads the latest toast and checks on
 * the server that no points moved.
 */
package com.hj.app.cashback;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.hj.app.TestSupport;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CashbackActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    /** A woman with 500 P plus the given 11,500 P purchases, on the main screen. */
    private Activity funded(int purchases) throws Exception {
        // The balance after funded(n) is 500 + 11,500 × n: 3 purchases give 35,000 and 6 give
        // 69,500, the figures the tests assert.
        Activity main = app.signedIn("수지", "f");
        for (int i = 0; i < purchases; i++) app.buyPoints("point_10000");
        return main;
    }

    /** The request form as the agreement screen opens it (50 %, from 3 units), once its prefill has loaded. */
    private Activity form(Activity main) throws Exception {
        Activity form = app.start(new Intent(main, CashbackActivity.class).putExtra("backPercent", "50").putExtra("backMinValue", "3"));
        // Reading the fields before the dialog closes would see them before the prefill request
        // returns.
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return form;
    }

    private static void set(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private void request(Activity form, String units) {
        set(form, R.id.et_resident_number, "9901012345678");
        set(form, R.id.et_phone_number, "01055556666");
        set(form, R.id.et_request_point, units);
        form.findViewById(R.id.tv_request).performClick();
    }

    @Test
    public void amountBelowMinimumOrAboveBalanceIsRefused() throws Exception {
        Activity form = form(funded(3));
        set(form, R.id.tv_bank, "신한은행");
        set(form, R.id.et_account_number, "110-222-333");
        set(form, R.id.et_account_name, "김수지");
        set(form, R.id.et_address, "서울시 중구");
        // With a minimum of 3 units, a request for 2 is refused, and the toast leads with the
        // minimum.
        request(form, "2");
        assertEquals("3" + form.getString(R.string.cashback_request_point_limit), ShadowToast.getTextOfLatestToast());
        // Taken as 10,000 each (3 units are 30,000 in the agreement flow), 4 units pass the
        // minimum but exceed the 35,000 balance, and the refused amount is cleared from the field.
        request(form, "4");
        assertEquals(form.getString(R.string.empty_my_point), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) form.findViewById(R.id.et_request_point)).getText().toString());
        app.quiet();
        // The server balance must still be the 35,000 that funded(3) gave.
        assertEquals(35000, app.server().points(app.myId()));
    }

    @Test
    public void pendingRequestPrefillsTheFormAndBlocksANewOne() throws Exception {
        Activity main = funded(6);
        // Files a 30,000 request directly on the server, which takes it from the 69,500 balance
        // and leaves it pending, so the form opens prefilled from it.
        app.server().act("refundProc.php", "type", "request_refund", "myId", app.myId(), "requestPoint", "30000", "bank", "신한은행",
                "account", "110-222-333", "name", "김수지", "jumin1", "9901012345678", "jumin2", "서울시 중구", "tel", "01055556666");
        Activity form = form(main);
        assertEquals("신한은행", ((TextView) form.findViewById(R.id.tv_bank)).getText().toString());
        assertEquals("110-222-333", ((TextView) form.findViewById(R.id.et_account_number)).getText().toString());
        assertEquals("김수지", ((TextView) form.findViewById(R.id.et_account_name)).getText().toString());
        assertEquals("서울시 중구", ((TextView) form.findViewById(R.id.et_address)).getText().toString());
        // 3 units would otherwise be valid, so the refusal comes only from the pending request,
        // and the balance stays at 69,500 − 30,000.
        request(form, "3");
        assertEquals(form.getString(R.string.pending_exist_app), ShadowToast.getTextOfLatestToast());
        app.quiet();
        assertEquals(69500 - 30000, app.server().points(app.myId()));
    }
}
