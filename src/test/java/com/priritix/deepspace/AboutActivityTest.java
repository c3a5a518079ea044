/*
 * Robolectric tests of the about screens. They check the version line, the three info pages opened
 * in PagesActivity, the feedback link, and the older AboutUsActivity's WebView and progress bar.
 * The helpers click a view by its text, take the WebView as the content frame's first child and
 * collect every ProgressBar in a tree.
 */
package com.priritix.deepspace;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priritix.deepspace.ui.activities.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheVersionAndOpensItsPagesAndFeedback() throws Exception {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        android.content.pm.PackageInfo p = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
        // The line must read Android, a space, the versionName, and then the versionCode in
        // brackets with no space before them.
        assertEquals("Android " + p.versionName + "(" + p.versionCode + ")", ((TextView) a.findViewById(R.id.version)).getText().toString());

        // Each title's click must start PagesActivity, and the page is built from that same
        // intent, so the title and URL checked come from the extras the about screen set.
        for (int title : new int[]{R.string.about_us, R.string.copyright, R.string.privacy}) {
            click(a, a.getString(title));
            // getNextStartedActivity takes the intent off Robolectric's queue, so each pass sees
            // only the intent from its own click.
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(PagesActivity.class.getName(), next.getComponent().getClassName());
            PagesActivity page = Robolectric.buildActivity(PagesActivity.class, next).setup().get();
            assertEquals(a.getString(title), page.getTitle().toString());
            String url = shadowOf(webView(page)).getLastLoadedUrl();
            assertEquals(next.getStringExtra(PagesActivity.URL), url);
            assertFalse(url.isEmpty());
        }
        click(a, a.getString(R.string.about_feedback));
        assertEquals(FeedbackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void olderAboutScreenLoadsItsPageAndReportsProgress() {
        AboutUsActivity a = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        WebView web = webView(a);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://radio.example/about.html", shadow.getLastLoadedUrl());
        // Progress is fed to the activity's chrome client by hand: 40 of 100.
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        ArrayList<ProgressBar> bars = new ArrayList<>();
        find(a.getWindow().getDecorView(), bars);
        boolean shown = false;
        // Passes when any bar shows 40 percent, whatever its max. Cross-multiplying avoids
        // division: max 1000 with progress 400 gives 40000 on both sides.
        for (ProgressBar bar : bars) shown |= bar.getProgress() * 100 == bar.getMax() * 40;
        assertTrue(shown);
    }

    /**
     * Depth-first over the whole tree, including nested groups and views that are not visible.
     */
    private static void find(View v, ArrayList<ProgressBar> out) {
        if (v instanceof ProgressBar) out.add((ProgressBar) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), out);
    }

    private static void click(android.app.Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view may contain the text, so a label repeated on screen fails the test
        // instead of clicking the wrong view.
        assertEquals(1, found.size());
        found.get(0).performClick();
    }

    private static WebView webView(android.app.Activity a) {
        // Relies on the activity using the WebView itself as its content view.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }
}
