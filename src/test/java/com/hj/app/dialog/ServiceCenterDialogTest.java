/*
 * Tests the customer-centre inquiry dialog opened from the point-charge screen, and checks what
 * reaches the fake server from TestSupport. open() signs in, moves to the charge screen and taps
 * its admin row. It then runs pending fragment transactions so the dialog fragment can be found by
 * its tag. write() fills the text and taps send.
 */
package com.hj.app.dialog;

import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.hj.app.TestSupport;
import com.hj.app.more.PointChargeActivity;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServiceCenterDialogTest {

    @Rule
    public final TestSupport app = new TestSupport();

    /**
     * Set by open() and used afterwards for string lookups, since the activity hosts the form
     * fragment.
     */
    private PointChargeActivity charge;

    /** The inquiry form as the point-charge screen's customer-centre row opens it. */
    private Fragment open() throws Exception {
        Activity main = app.signedIn("테스터", "m");
        main.findViewById(R.id.ll_point).performClick();
        charge = app.next(main);
        charge.findViewById(R.id.rl_admin).performClick();
        charge.getSupportFragmentManager().executePendingTransactions();
        return charge.getSupportFragmentManager().findFragmentByTag("ServiceCenterDialog");
    }

    private void write(Fragment form, String text) {
        ((EditText) form.getView().findViewById(R.id.et_talk)).setText(text);
        form.getView().findViewById(R.id.tv_write).performClick();
    }

    @Test
    public void inquiryIsSentToTheHelpDesk() throws Exception {
        Fragment form = open();
        write(form, " 결제가 안 돼요\n확인 부탁드립니다 ");
        // The dialog removes itself once the inquiry is sent, and the toast is checked only after
        // that.
        app.waitFor(() -> !form.isAdded());
        assertEquals(charge.getString(R.string.received_comments), ShadowToast.getTextOfLatestToast());
        Map<String, String> inquiry = app.server().records().get(0);
        assertEquals("helpDeskProc.php", inquiry.get("php"));
        assertEquals(app.myId(), inquiry.get("id"));
        // The surrounding spaces and the line break are removed before sending, so the two lines
        // are joined with nothing between them.
        assertEquals("결제가 안 돼요확인 부탁드립니다", inquiry.get("content"));
    }

    @Test
    public void blankOrOverlongTextIsNotSent() throws Exception {
        Fragment form = open();
        write(form, " \n ");
        assertEquals(charge.getString(R.string.input_content), ShadowToast.getTextOfLatestToast());
        // 201 copies of one character, one over the 200 limit that the toast states.
        write(form, new String(new char[201]).replace('\0', '가'));
        assertEquals("The maximum input character is 200.", ShadowToast.getTextOfLatestToast());
        app.quiet();
        // Neither the blank text nor the overlong text produced a server record.
        assertTrue(app.server().records().isEmpty());
    }
}
