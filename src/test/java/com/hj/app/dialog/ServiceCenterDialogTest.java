package com.hj.app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ServiceCenterDialogTest {

    @Rule
    public final TestSupport app = new TestSupport();

    /** The inquiry form as the point-charge screen's customer-centre row opens it. */
    private Fragment open(final PointChargeActivity charge) {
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
        Activity main = app.signedIn("테스터", "m");
        main.findViewById(R.id.ll_point).performClick();
        final PointChargeActivity charge = app.next(main);
        write(open(charge), " 결제가 안 돼요\n확인 부탁드립니다 ");
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return charge.getSupportFragmentManager().findFragmentByTag("ServiceCenterDialog") == null;
            }
        });
        assertEquals(charge.getString(R.string.received_comments), ShadowToast.getTextOfLatestToast());
        Map<String, String> inquiry = app.server().records().get(0);
        assertEquals("helpDeskProc.php", inquiry.get("php"));
        assertEquals(app.myId(), inquiry.get("id"));
        assertEquals("결제가 안 돼요확인 부탁드립니다", inquiry.get("content"));
    }

    @Test
    public void blankOrOverlongTextIsNotSent() throws Exception {
        Activity main = app.signedIn("테스터", "m");
        main.findViewById(R.id.ll_point).performClick();
        PointChargeActivity charge = app.next(main);
        Fragment form = open(charge);
        write(form, " \n ");
        assertEquals(charge.getString(R.string.input_content), ShadowToast.getTextOfLatestToast());
        write(form, new String(new char[201]).replace('\0', '가'));
        assertEquals("The maximum input character is 200.", ShadowToast.getTextOfLatestToast());
        Thread.sleep(200);
        assertEquals(0, app.server().records().size());
        form.getView().findViewById(R.id.tv_cancel).performClick();
        charge.getSupportFragmentManager().executePendingTransactions();
        assertNull(charge.getSupportFragmentManager().findFragmentByTag("ServiceCenterDialog"));
    }
}
