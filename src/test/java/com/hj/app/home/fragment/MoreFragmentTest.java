package com.hj.app.home.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.hj.app.TestSupport;
import com.hj.app.home.LoginActivity;
import com.hj.app.home.MainActivity;
import com.hj.app.home.MainActivityTest;
import com.hj.app.home.PrivacyActivity;
import com.hj.app.more.FriendListActivity;
import com.hj.app.more.GroupMessageActivity;
import com.hj.app.more.PointChargeActivity;
import com.hj.app.more.PointHistoryActivity;
import com.hj.app.more.SettingActivity;
import com.hj.app.more.UsageGuideActivity;
import com.hj.app.more.WarningActivity;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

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
    public void moreTabShowsProfileOpensEachRowAndShares() throws Exception {
        openMoreTab();
        assertEquals("테스터", ((TextView) more.findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals("25", ((TextView) more.findViewById(R.id.tv_age)).getText().toString());
        Object[][] rows = {
                {R.id.ll_set_gifticon, PointChargeActivity.class}, {R.id.ll_set_usage_history, PointHistoryActivity.class},
                {R.id.ll_set_setting, SettingActivity.class}, {R.id.ll_set_friend_list, FriendListActivity.class},
                {R.id.ll_set_block_list, FriendListActivity.class}, {R.id.ll_set_group_chat, GroupMessageActivity.class},
                {R.id.ll_set_usage_guide, UsageGuideActivity.class}, {R.id.ll_set_faq, PrivacyActivity.class},
                {R.id.ll_set_war, WarningActivity.class}, {R.id.ll_pro_edit, LoginActivity.class}, {R.id.iv_profile, LoginActivity.class}};
        for (Object[] row : rows) {
            more.findViewById((Integer) row[0]).performClick();
            assertEquals(((Class<?>) row[1]).getName(), app.startedFrom(main).getComponent().getClassName());
        }
        more.findViewById(R.id.ll_set_service_center).performClick();
        app.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ServiceCenterDialog") != null);

        more.findViewById(R.id.ll_set_share).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent share = app.startedFrom(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + main.getPackageName() + "&hl=ko&referrer="));
    }

    @Test
    public void attendanceCountsOnceADay() throws Exception {
        openMoreTab();
        more.findViewById(R.id.ll_set_present_check).performClick();
        app.waitFor(() -> "600".equals(((TextView) main.findViewById(R.id.tv_my_point)).getText().toString()));
        assertEquals(main.getString(R.string.check_attend, "100"), ShadowToast.getTextOfLatestToast());
        more.findViewById(R.id.ll_set_present_check).performClick();
        app.waitFor(() -> main.getString(R.string.already_attend).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("600", ((TextView) main.findViewById(R.id.tv_my_point)).getText().toString());
        assertEquals(600, app.server().points(app.myId()));
    }
}
