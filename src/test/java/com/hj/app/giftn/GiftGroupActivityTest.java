/*
 * Runs a full gifticon order under Robolectric: the group, brand and item grids, then the detail
 * screen, the confirm dialog and the server's charge. tap() waits for a grid to lay out its rows
 * and then clicks the chosen row. app.next takes each new screen from the one that opened it, so
 * the taps must run in this order. The final wait ties the detail screen finishing to the app's
 * stored balance.
 */
package com.hj.app.giftn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.hj.app.TestSupport;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GiftGroupActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    /** Waits for the grid's rows and taps one, as the user does. */
    private void tap(final Activity screen, int gridId, int row) throws Exception {
        final GridView grid = (GridView) screen.findViewById(gridId);
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Rows appear only after the grid's data arrives, and a click made earlier would
                // find no child.
                return grid.getChildCount() > 0;
            }
        });
        grid.getChildAt(row).findViewById(R.id.ll_item_main).performClick();
    }

    @Test
    public void womanOrdersGifticonForAPhoneNumber() throws Exception {
        Activity main = app.signedIn("수지", "f");
        app.buyPoints("point_10000");
        // 500 on sign-in plus the 11,500 that a point_10000 purchase adds.
        assertEquals(12000, app.server().points(app.myId()));

        Activity groups = app.start(new Intent(main, GiftGroupActivity.class));
        tap(groups, R.id.gift_group_list, 0);
        Activity brands = app.next(groups);
        tap(brands, R.id.gift_brand_list, 0);
        Activity items = app.next(brands);
        tap(items, R.id.gift_item_list, 0);
        // The item screen's title joins the group and brand names, and its subtitle counts the
        // brand's items.
        assertEquals("카페 > 별빛커피", ((TextView) items.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("(2개 상품)", ((TextView) items.findViewById(R.id.tv_title2)).getText().toString());

        final Activity detail = app.next(items);
        assertEquals("아메리카노", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("4,500", ((TextView) detail.findViewById(R.id.tv_price)).getText().toString());
        ((EditText) detail.findViewById(R.id.edt_phone)).setText("01098765432");
        detail.findViewById(R.id.btn_save).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog repeats the typed number so it can be checked before paying.
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains("01098765432"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the screen to finish and for the stored balance to read 12,000 − 4,500
                // = 7,500, since both change only after the reply arrives.
                return detail.isFinishing() && "7500".equals(MyApplication.getPoint());
            }
        });
        assertEquals("SUCCESS!!!", ShadowToast.getTextOfLatestToast());
        // The server agrees with the app's stored balance.
        assertEquals(7500, app.server().points(app.myId()));
    }
}
