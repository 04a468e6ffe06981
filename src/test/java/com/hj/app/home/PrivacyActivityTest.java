/*
 * Checks that PrivacyActivity shows the right title and loads the right static page with
 * JavaScript on, when opened from the consent screen's four links and from the More tab's FAQ row.
 * The expected address is the server url with /api/ replaced by /static/ and the page name.
 * Without the api.base.url setting, the page comes from the default site over https.
 */
package com.hj.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.hj.app.TestSupport;
import com.hj.app.home.fragment.MoreFragment;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    @Test
    public void termsFromConsentAndFaqFromMoreTabShowTheirPages() throws Exception {
        // A fresh launch without consent opens the agreement screen first.
        AgreementActivity agree = app.next(app.launch());
        int[] links = {R.id.rl_agree_view_1, R.id.rl_agree_view_2, R.id.rl_agree_view_3, R.id.rl_agree_view_4};
        int[] titles = {R.string.agree_1, R.string.agree_2, R.string.agree_3, R.string.agree_4};
        // Index i of links, titles and pages describes the same page.
        String[] pages = {"license", "policy", "location", "access"};
        for (int i = 0; i < 4; i++) {
            agree.findViewById(links[i]).performClick();
            check(app.<PrivacyActivity>next(agree), agree.getString(titles[i]), app.server().url().replace("/api/", "/static/") + pages[i] + ".php");
        }

        MainActivity main = app.signedIn("테스터", "m");
        MoreFragment more = new MoreFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, more).commitNow();
        more.getView().findViewById(R.id.ll_set_faq).performClick();
        check(app.<PrivacyActivity>next(main), "FAQ", app.server().url().replace("/api/", "/static/faq.php"));
    }

    @Test
    public void withoutTheSettingThePagesComeFromTheSiteOverHttps() throws Exception {
        // With the setting cleared, the screen falls back to its default https site.
        System.clearProperty("api.base.url");
        // PARAM_IDX 5 is expected to select the FAQ page.
        PrivacyActivity page = app.start(new Intent(app.context(), PrivacyActivity.class).putExtra("PARAM_IDX", 5));
        assertEquals("https://site.example/static/faq.php", shadowOf((WebView) page.findViewById(R.id.wv_contents)).getLastLoadedUrl());
    }

    private static void check(PrivacyActivity page, String title, String url) {
        assertEquals(title, ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        WebView web = (WebView) page.findViewById(R.id.wv_contents);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The back button finishes the page, which lets the loop open the next link from the same
        // screen.
        page.findViewById(R.id.rl_back).performClick();
        assertTrue(page.isFinishing());
    }
}
