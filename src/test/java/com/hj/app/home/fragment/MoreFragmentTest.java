/*
 * Tests the more tab. openMoreTab() signs in, switches MainActivity to tab 4 and keeps the
 * activity and the MoreFragment view in fields the tests share. The tests check the profile
 * fields, the screen each row opens, and the sharing flow. They also check that attendance pays
 * once a day and that an attendance reply arriving after the fragment is removed causes no crash
 * in MoreFragment.
 */
package com.hj.app.home.fragment;

import static com.hj.app.TestSupport.*;
import static org.junit.Assert.*;

import android.content.*;
import android.util.Log;
import android.view.View;

import com.hj.app.TestSupport;
import com.hj.app.home.*;
import com.hj.app.more.*;
import com.kkk.buddycamp.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

    @Rule
    public final TestSupport app = new TestSupport();

    private MainActivity main;
    private View more;

    private void openMoreTab() throws Exception {
        main = app.signedIn("테스터", "m");
        MainActivityTest.tab(main, 4);
        more = app.fragment(main, MoreFragment.class).getView();
    }

    @Test
    public void moreTab() throws Exception {
        openMoreTab();
        assertEquals("테스터", text(more, R.id.tv_nickname));
        assertEquals("25", text(more, R.id.tv_age));
        // Each row pairs a view id with the screen it must start. Friend and block lists share
        // FriendListActivity, and both profile entries lead to LoginActivity.
        Object[][] rows = {
                {R.id.ll_set_gifticon, PointChargeActivity.class}, {R.id.ll_set_usage_history, PointHistoryActivity.class},
                {R.id.ll_set_setting, SettingActivity.class}, {R.id.ll_set_friend_list, FriendListActivity.class},
                {R.id.ll_set_block_list, FriendListActivity.class}, {R.id.ll_set_group_chat, GroupMessageActivity.class},
                {R.id.ll_set_usage_guide, UsageGuideActivity.class}, {R.id.ll_set_faq, PrivacyActivity.class},
                {R.id.ll_set_war, WarningActivity.class}, {R.id.ll_pro_edit, LoginActivity.class}, {R.id.iv_profile, LoginActivity.class}};
        for (Object[] row : rows) {
            more.findViewById((Integer) row[0]).performClick();
            // Reads the intent started from main after each click.
            assertEquals(((Class<?>) row[1]).getName(), app.startedFrom(main).getComponent().getClassName());
        }
        more.findViewById(R.id.ll_set_service_center).performClick();
        // The service center opens over the activity as a dialog tagged ServiceCenterDialog, not
        // as a new screen.
        app.overlay(main, "ServiceCenterDialog");

        more.findViewById(R.id.ll_set_share).performClick();
        // Sharing first asks for confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent share = app.startedFrom(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text carries a store link for this package with a referrer.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + main.getPackageName() + "&hl=ko&referrer="));
    }

    @Test
    public void attendanceOnceADay() throws Exception {
        openMoreTab();
        more.findViewById(R.id.ll_set_present_check).performClick();
        // Attendance pays 100, so the shown balance reaches 600 from 500.
        app.waitFor(() -> "600".equals(text(main, R.id.tv_my_point)));
        assertEquals(main.getString(R.string.check_attend, "100"), toast());
        // A second check the same day is refused, and the balance stays 600 both on screen and on
        // the server.
        more.findViewById(R.id.ll_set_present_check).performClick();
        app.waitFor(() -> main.getString(R.string.already_attend).equals(toast()));
        assertEquals("600", text(main, R.id.tv_my_point));
        assertEquals(600, app.server().points(app.myId()));
    }

    @Test
    public void attendanceReplyAfterTheTabIsGoneCrashesNothing() throws Exception {
        openMoreTab();
        // The list is copy-on-write because the handler may run on any thread.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
        // Only failures whose trace mentions MoreFragment are counted.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (Log.getStackTraceString(e).contains("MoreFragment")) crashes.add(e);
        });
        try {
            more.findViewById(R.id.ll_set_present_check).performClick();
            // commitNow removes the fragment immediately, while the attendance request is still
            // out.
            main.getSupportFragmentManager().beginTransaction().remove(app.fragment(main, MoreFragment.class)).commitNow();
            // Once the server has paid, the reply is on its way to the removed fragment.
            app.waitFor(() -> app.server().points(app.myId()) == 600);
            app.quiet();
        } finally {
            // The previous handler is restored even if the wait fails.
            Thread.setDefaultUncaughtExceptionHandler(reporter);
        }
        // Comparing the list's string form shows any crashes in the failure message.
        assertEquals("[]", crashes.toString());
    }
}
