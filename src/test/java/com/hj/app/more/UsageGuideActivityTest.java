/*
 * Robolectric tests of the usage guide. The guide shows the per-action point costs for a male user
 * and the rewards for a female user, in separate areas chosen by the signed-in sex. Each terms row
 * opens a PrivacyActivity titled with the matching agreement string.
 */
package com.hj.app.more;

import static com.hj.app.TestSupport.text;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.hj.app.TestSupport;
import com.hj.app.home.PrivacyActivity;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsageGuideActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    @Test
    public void manGuideShowsPricesAndRowsOpenTheTermsPages() throws Exception {
        Activity main = app.signedIn("테스터", "m");
        UsageGuideActivity guide = app.start(new Intent(main, UsageGuideActivity.class));
        // A user signed in as "m" sees only the man's area; the woman's area is GONE, not just
        // hidden.
        assertEquals(View.VISIBLE, guide.findViewById(R.id.ll_area_man).getVisibility());
        assertEquals(View.GONE, guide.findViewById(R.id.ll_area_woman).getVisibility());
        assertEquals("채팅 메시지 1건에 50포인트가 차감됩니다.", text(guide, R.id.tv_usage_guide_man2));
        assertEquals("영상통화는 1분에 600포인트가 차감됩니다.", text(guide, R.id.tv_usage_guide_man3));
        assertEquals("음성통화는 1분에 400포인트가 차감됩니다.", text(guide, R.id.tv_usage_guide_man4));
        assertEquals("사진 1장을 보내면 100포인트가 차감됩니다.", text(guide, R.id.tv_usage_guide_man5));

        // rows and titles are paired by index, so both arrays must stay in the same order and
        // length.
        int[] rows = {R.id.rl_license, R.id.rl_policy, R.id.rl_location, R.id.rl_access};
        int[] titles = {R.string.agree_1, R.string.agree_2, R.string.agree_3, R.string.agree_4};
        for (int i = 0; i < rows.length; i++) {
            guide.findViewById(rows[i]).performClick();
            // Takes the activity the guide just started; each pass clicks one row, so each pass
            // finds exactly one new page.
            PrivacyActivity page = app.next(guide);
            assertEquals(guide.getString(titles[i]), text(page, R.id.tv_title));
        }
    }

    @Test
    public void womanGuideShowsRewards() throws Exception {
        Activity main = app.signedIn("민지", "f");
        UsageGuideActivity guide = app.start(new Intent(main, UsageGuideActivity.class));
        assertEquals(View.VISIBLE, guide.findViewById(R.id.ll_area_woman).getVisibility());
        // Every reward here is half the matching cost in the man's guide: 25 for 50, 300 for 600,
        // 200 for 400, 50 for 100.
        assertEquals("채팅 메시지 1건에 25포인트가 적립됩니다.", text(guide, R.id.tv_usage_guide_woman2));
        assertEquals("영상통화는 1분에 300포인트가 적립됩니다.", text(guide, R.id.tv_usage_guide_woman3));
        assertEquals("음성통화는 1분에 200포인트가 적립됩니다.", text(guide, R.id.tv_usage_guide_woman4));
        assertEquals("사진 1장을 받으면 50포인트가 적립됩니다.", text(guide, R.id.tv_usage_guide_woman5));
    }
}
