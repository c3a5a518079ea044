/*
 * Checks the import screen for the DOUBAN and JING sources against the backend. setUp registers a
 * user and saves its token as the signed-in authority, so the screens call the server as that
 * user. One test seeds match results and follows the state button into MigrationStateActivity's
 * counts and pie chart. The other follows an import button into MigrationLoginActivity's WebView
 * and feeds it the redirects the server returns for a failing login form and then a successful
 * one.
 */
package com.priritix.deepspace;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.priritix.deepspace.models.User;
import com.priritix.deepspace.utils.PrefHelper;
import com.priritix.deepspace.views.PieView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MigrationActivityTest {

    private Backend backend;
    private Backend.User u;

    @Before
    public void setUp() throws Exception {
        backend = LocalBackend.start();
        u = backend.register("mover", "mover@example.com", null, "secret1");
        // Only the id is copied into the app's User model; that id and a fresh token are all the
        // saved authority carries here.
        User me = new User();
        me.id = u.id;
        PrefHelper.saveAuthority(RuntimeEnvironment.getApplication(), me, backend.newToken(u.id));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void showsEachSourceAndItsResults() throws Exception {
        // The returned array is live server state: slot 0 counts matched items and slot 1 counts
        // errors, as the state screen's assertions below read them.
        backend.match(u.id, MigrationActivity.DOUBAN)[0] = 7;
        backend.match(u.id, MigrationActivity.DOUBAN)[1] = 3;
        // JING gets two errors and no matches.
        backend.match(u.id, MigrationActivity.JING)[1] = 2;
        MigrationActivity a = Robolectric.buildActivity(MigrationActivity.class).setup().get();
        String redo = a.getString(R.string.migrate_redo);
        // Both buttons switch to the redo label once each source's results have arrived from the
        // server.
        LocalBackend.waitUntil(() -> text(a, R.id.douban_import).equals(redo) && text(a, R.id.jing_import).equals(redo));
        assertTrue(a.findViewById(R.id.douban_import_state).isShown() && a.findViewById(R.id.jing_import_state).isShown());

        // The click only records the intent; the test builds the next activity from it by hand.
        a.findViewById(R.id.douban_import_state).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        Activity state = Robolectric.buildActivity(MigrationStateActivity.class, next).setup().get();
        // The total is matched plus errors: 7 + 3 = 10.
        assertEquals(a.getString(R.string.migration_count, "10"), text(state, R.id.migration_count));
        assertEquals(a.getString(R.string.migration_success, "7"), text(state, R.id.match));
        assertEquals(a.getString(R.string.migration_error, "3"), text(state, R.id.error));
        assertTrue(state.findViewById(R.id.pie) instanceof PieView && state.findViewById(R.id.pie).isShown());
    }

    @Test
    public void importLogsInOnTheSourcesPage() throws Exception {
        MigrationActivity a = Robolectric.buildActivity(MigrationActivity.class).setup().get();
        a.findViewById(R.id.jing_import).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        MigrationLoginActivity login = Robolectric.buildActivity(MigrationLoginActivity.class, next).setup().get();
        WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        // The WebView opens the backend's own page for the source, with the user's id in the
        // query.
        assertEquals(backend.url() + "/migrate/jing?user_id=" + u.id, shadow.getLastLoadedUrl());

        // Without username and password, the server answers with a redirect whose err_msg
        // parameter carries the message.
        String error = post("/migrate/jing/login", "user_id=" + u.id);
        // The client treats the redirect target as a navigation; it must toast err_msg and keep
        // the screen open.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, error);
        assertEquals(Uri.parse(error).getQueryParameter("err_msg"), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        // With credentials, the redirect means success: a begin-migrate toast, the screen
        // finishes, and the server starts counting JING matches.
        String done = post("/migrate/jing/login", "user_id=" + u.id + "&username=mover&password=secret");
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, done);
        assertEquals(login.getString(R.string.begin_migrate), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        assertTrue(backend.match(u.id, MigrationActivity.JING)[0] > 0);
    }

    /** Submits the login form as the page would and returns where the server sends the WebView. */
    private String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        // Redirects are not followed, so the first response's Location header is what comes back.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes("UTF-8"));
        // Sends the request; the status itself is ignored, and Location is null if the server did
        // not redirect.
        c.getResponseCode();
        return c.getHeaderField("Location");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
