/*
 * A Robolectric test that the warning screen shows its text once and that its back row finishes
 * the screen.
 */
package com.hj.app.more;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.hj.app.TestSupport;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WarningActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    @Test
    public void showsTheWarningAndGoesBack() throws Exception {
        Activity main = app.signedIn("테스터", "m");
        WarningActivity warning = app.start(new Intent(main, WarningActivity.class));
        ArrayList<View> shown = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT collects every view whose text matches, so a size of exactly one
        // also rules out the text appearing twice.
        warning.getWindow().getDecorView().findViewsWithText(shown, warning.getString(R.string.warning_content), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        warning.findViewById(R.id.rl_back).performClick();
        assertTrue(warning.isFinishing());
    }
}
