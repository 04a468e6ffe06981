package com.hj.app.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.hj.app.TestSupport;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PointChargeActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    private static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

    /** Plays the device's Play Store: binding the billing service hands over the stand-in. */
    private void playStore() {
        shadowOf(app.context()).setComponentNameAndServiceForBindServiceForIntent(BIND,
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());
    }

    private Activity main;

    private PointChargeActivity open() throws Exception {
        if (main == null) main = app.signedIn("테스터", "m");
        main.findViewById(R.id.ll_point).performClick();
        final PointChargeActivity charge = app.next(main);
        final ListView list = (ListView) charge.findViewById(R.id.lv_points);
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 3;
            }
        });
        return charge;
    }

    private static String money(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_item_money)).getText().toString();
    }

    @Test
    public void listsProductsAndAnUnpaidBuyCreditsNothing() throws Exception {
        playStore();
        PointChargeActivity charge = open();
        ListView list = (ListView) charge.findViewById(R.id.lv_points);
        assertEquals("500", ((TextView) charge.findViewById(R.id.tv_point)).getText().toString());
        assertEquals("5,000P", ((TextView) list.getChildAt(1).findViewById(R.id.tv_item_point)).getText().toString());
        assertEquals("+ 500P", ((TextView) list.getChildAt(1).findViewById(R.id.tv_item_point_extra)).getText().toString());
        assertEquals("₩ 5,500", money(list, 1));

        list.getChildAt(1).performClick();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(500, app.server().points(app.myId()));
        assertEquals("500", ((TextView) charge.findViewById(R.id.tv_point)).getText().toString());
    }

    /** Plays Play's side of a completed payment for point_5000: the account now owns it, unconsumed. */
    private static void paid(String token) {
        IInAppBillingService.Stub.putPurchase("{\"orderId\":\"GPA." + token + "\",\"packageName\":\"com.kkk.buddycamp\","
                + "\"productId\":\"point_5000\",\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"\","
                + "\"purchaseToken\":\"" + token + "\"}", "sig");
    }

    @Test
    public void ownedPurchaseIsRestoredVerifiedConsumedAndCreditedOnce() throws Exception {
        playStore();
        paid("tok1");
        final PointChargeActivity charge = open();
        ListView list = (ListView) charge.findViewById(R.id.lv_points);
        assertEquals("결제 복구", money(list, 1));
        assertEquals("₩ 1,100", money(list, 0));

        list.getChildAt(1).performClick();
        final TextView mainPoint = (TextView) main.findViewById(R.id.tv_my_point);
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mainPoint.getText().toString().equals("6,000");
            }
        });
        assertEquals(6000, app.server().points(app.myId()));
        assertEquals("6,000", ((TextView) charge.findViewById(R.id.tv_point)).getText().toString());
        assertEquals(charge.getString(R.string.purchase_complete), ShadowToast.getTextOfLatestToast());
        assertEquals("₩ 5,500", money(list, 1));
        assertEquals(0, new IInAppBillingService.Stub().getPurchases(3, "com.kkk.buddycamp", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());

        // The same purchase offered again (a replay) is accepted but not credited a second time.
        paid("tok1");
        charge.finish();
        main.findViewById(R.id.ll_point).performClick();
        PointChargeActivity again = open();
        ((ListView) again.findViewById(R.id.lv_points)).getChildAt(1).performClick();
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() == 2;
            }
        });
        assertEquals(6000, app.server().points(app.myId()));
    }

    @Test
    public void failedBillingSetupClosesTheScreen() throws Exception {
        shadowOf(app.context()).declareActionUnbindable(BIND.getAction());
        Activity main = app.signedIn("테스터", "m");
        main.findViewById(R.id.ll_point).performClick();
        PointChargeActivity charge = app.next(main);
        assertTrue(charge.isFinishing());
        assertEquals(charge.getString(R.string.purchase_fail), ShadowToast.getTextOfLatestToast());
    }
}
