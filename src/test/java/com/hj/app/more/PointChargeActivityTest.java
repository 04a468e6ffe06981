/*
 * Tests the point charge screen against a billing service bound through Robolectric's shadow,
 * whose owned purchases are seeded with putPurchase. open signs in once, opens the screen from the
 * main screen's points, and waits for three product rows. A row already owned is labelled for
 * restore. Clicking it consumes the purchase and credits the server once, and a replay of the same
 * token is consumed without being credited again. An unbindable service makes setup fail and
 * closes the screen.
 */
package com.hj.app.more;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.hj.app.TestSupport;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PointChargeActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    /**
     * Both tests key the shadow binding on this intent: one maps it to the service stub, the other
     * declares it unbindable.
     */
    private static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    private Activity main;
    private PointChargeActivity charge;
    private ListView list;

    /** Plays the device's Play Store (binding the billing service hands over the stand-in), then opens the screen from the main screen's points. */
    private void open() throws Exception {
        shadowOf(app.context()).setComponentNameAndServiceForBindServiceForIntent(BIND,
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());
        // open can run twice in one test, and only the first run signs in.
        if (main == null) main = app.signedIn("테스터", "m");
        main.findViewById(R.id.ll_point).performClick();
        charge = app.next(main);
        list = (ListView) charge.findViewById(R.id.lv_points);
        app.waitFor(() -> list.getChildCount() == 3);
    }

    private String text(int row, int id) {
        // A negative row reads a view of the screen itself instead of a list row.
        return ((TextView) (row < 0 ? charge.findViewById(id) : list.getChildAt(row).findViewById(id))).getText().toString();
    }

    /** Plays Play's side of a completed payment for point_5000: the account owns it, unconsumed. */
    private static void paid(String token) {
        // Records an owned, unconsumed point_5000 purchase with purchaseState 0 under the given
        // token.
        IInAppBillingService.Stub.putPurchase("{\"packageName\":\"com.kkk.buddycamp\",\"productId\":\"point_5000\","
                + "\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}", "sig");
    }

    @Test
    public void unpaidBuyCreditsNothingAndAnOwnedPurchaseIsRestoredConsumedAndCreditedOnce() throws Exception {
        paid("tok1");
        open();
        // The user starts with 500. Row 1 offers 5,000P plus 500P and reads as a restore because
        // it is owned; row 0 costs ₩ 1,100.
        assertEquals("500", text(-1, R.id.tv_point));
        assertEquals("5,000P", text(1, R.id.tv_item_point));
        assertEquals("+ 500P", text(1, R.id.tv_item_point_extra));
        assertEquals("₩ 1,100", text(0, R.id.tv_item_money));
        assertEquals("결제 복구", text(1, R.id.tv_item_money));
        // Row 0 has no completed purchase behind it, so the server balance stays at 500.
        list.getChildAt(0).performClick();
        app.quiet();
        assertEquals(500, app.server().points(app.myId()));

        // Restoring credits 5,000 plus the 500 bonus: 500 + 5,500 = 6,000, which is shown on both
        // screens and held on the server.
        list.getChildAt(1).performClick();
        TextView mainPoint = (TextView) main.findViewById(R.id.tv_my_point);
        app.waitFor(() -> mainPoint.getText().toString().equals("6,000"));
        assertEquals(6000, app.server().points(app.myId()));
        assertEquals("6,000", text(-1, R.id.tv_point));
        assertEquals(charge.getString(R.string.purchase_complete), ShadowToast.getTextOfLatestToast());
        assertEquals("₩ 5,500", text(1, R.id.tv_item_money));
        // The owned list is empty after the restore, so the purchase was consumed; row 1 now shows
        // its price of ₩ 5,500.
        assertEquals(0, new IInAppBillingService.Stub().getPurchases(3, "com.kkk.buddycamp", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());

        // The same purchase offered again (a replay) is accepted and consumed, but not credited twice.
        paid("tok1");
        // The screen is reopened so the replayed token is read again at setup.
        charge.finish();
        open();
        list.getChildAt(1).performClick();
        // The second toast shows that the replay was handled, and the balance must stay 6,000.
        app.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(6000, app.server().points(app.myId()));
    }

    @Test
    public void failedBillingSetupClosesTheScreen() throws Exception {
        // With the bind refused, setup fails: the screen finishes at once with the purchase_fail
        // toast.
        shadowOf(app.context()).declareActionUnbindable(BIND.getAction());
        main = app.signedIn("테스터", "m");
        main.findViewById(R.id.ll_point).performClick();
        charge = app.next(main);
        assertTrue(charge.isFinishing());
        assertEquals(charge.getString(R.string.purchase_fail), ShadowToast.getTextOfLatestToast());
    }
}
