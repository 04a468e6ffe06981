/*
 * Robolectric tests of app start-up. They cover a device already registered reaching the main
 * screen with its stored profile and prices, and a first launch through consent and permissions to
 * sign-up. They also cover an account deleted on the server sending the next launch to sign-up,
 * and a server minimum version forcing the upgrade dialog. TestSupport supplies launch, next and
 * startedFrom to follow which screen each step opens; the helper allow answers the permission
 * requests a screen makes.
 */
package com.hj.evecams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.hj.app.TestSupport;
import com.hj.app.home.AgreementActivity;
import com.hj.app.home.LoginActivity;
import com.hj.app.home.MainActivity;
import com.hj.app.home.PermissionActivity;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final TestSupport app = new TestSupport();

    @Test
    public void registeredDeviceStartsIntoMainScreen() throws Exception {
        Activity main = app.signedIn("테스터", "m");
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(MyApplication.getAutoLogin());
        // The stored profile and settings come from the login and price replies.
        assertEquals("테스터", MyApplication.getNickname());
        assertEquals("m", MyApplication.getSex());
        // The stored point balance is a string, compared to the server's numeric balance turned
        // into text.
        assertEquals("" + app.server().points(app.myId()), MyApplication.getPoint());
        assertEquals("1", MyApplication.getLevel());
        // These values are the ones the test server's price reply carries, as stored on sign-in;
        // colon-separated lists are kept as one string.
        assertEquals("300", MyApplication.getVideoPrice());
        assertEquals("150", MyApplication.getVideoReward());
        assertEquals("1:3:5:10:30:50", MyApplication.getBalloonList());
        assertEquals("100:50", MyApplication.getBalloonPoint());
        assertEquals("30000:20000:10000", MyApplication.getRankWeekPoint());
        assertEquals("10000:5000:3000", MyApplication.getRankDailyPoint());
    }

    @Test
    public void firstLaunchAsksConsentOnceThenOpensSignUp() throws Exception {
        Activity intro = app.launch();
        AgreementActivity agree = app.next(intro);
        // Tapping agree before any box is checked only toasts the agree_alarm text and stays on
        // this screen.
        agree.findViewById(R.id.rl_agreement).performClick();
        assertEquals(agree.getString(R.string.agree_alarm), ShadowToast.getTextOfLatestToast());
        // Some of these ids are the check buttons and some the rows holding them; either kind
        // checks its item, and all four together select "agree all".
        for (int id : new int[]{R.id.bn_agree_1, R.id.rl_agree_2, R.id.bn_agree_3, R.id.rl_agree_4}) {
            agree.findViewById(id).performClick();
        }
        assertTrue(agree.findViewById(R.id.bn_agree_all).isSelected());
        // With everything agreed the same tap now opens PermissionActivity and finishes the
        // agreement screen.
        agree.findViewById(R.id.rl_agreement).performClick();
        PermissionActivity perm = app.next(agree);
        assertTrue(agree.isFinishing());

        perm.findViewById(R.id.rl_allow).performClick();
        // The allow row leads to two permission requests in turn; the screen finishes only once
        // both are granted.
        allow(perm);
        allow(perm);
        assertTrue(perm.isFinishing());
        // Back in the intro the chain runs; the server doesn't know this device, so sign-up opens.
        Intent signUp = app.startedFrom(intro);
        assertEquals(LoginActivity.class.getName(), signUp.getComponent().getClassName());
        // Opened as a new sign-up, not as a profile edit; the server confirms below that it has no
        // registration for this id.
        assertFalse(signUp.getBooleanExtra("PARAM_IS_EDIT", true));
        assertEquals("fail", app.server().act("accountProc.php", "type", "getregisterinfo", "id", app.myId()).optString("result"));

        // A later launch skips consent and goes the same way.
        assertEquals(LoginActivity.class.getName(), app.startedFrom(app.launch()).getComponent().getClassName());
    }

    @Test
    public void accountGoneFromServerLeadsBackToSignUp() throws Exception {
        app.signedIn("테스터", "m");
        // The account is deleted on the server; the next launch finds it gone, opens sign-up and
        // turns auto-login off.
        app.server().act("accountProc.php", "type", "leave_id", "id", app.myId());
        Intent next = app.startedFrom(app.launch());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(MyApplication.getAutoLogin());
    }

    @Test
    public void upgradeDialogOpensTheServersUrl() throws Exception {
        // A minimum version of 2.0 above the app's 1.0 makes the start-up check show the upgrade
        // dialog.
        app.server().catalog().getJSONObject("clone").put("min_version", "2.0");
        app.consentGiven();
        final Activity intro = app.launch();
        // A progress dialog is shown while the check runs, so the test waits until the latest
        // dialog is another kind.
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("새 버전으로 업데이트해 주세요.", shadowOf(dialog).getMessage().toString());
        // The positive button opens the store page for the app's package and finishes the intro.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = app.startedFrom(intro);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.kkk.buddycamp", store.getDataString());
        assertTrue(intro.isFinishing());
    }

    /** The user allows what the system permission dialog asks for. */
    private void allow(Activity activity) {
        // Takes and drops the intent the permission request started, so later checks of started
        // activities don't see it.
        shadowOf(activity).getNextStartedActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app.context()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested permission
        // is reported as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    }
}
