/*
 * Tests the launcher's routing under Robolectric against a local backend that is started and
 * stopped around each test. With no network it opens the offline radios list, and with a stored
 * registered user it goes on to PresentActivity and keeps the token. A critical app version blocks
 * it with a non-cancelable upgrade dialog. The visitor button creates an anonymous user even after
 * one failed request. Started activities are read from the application's shadow and waited for,
 * since the launcher starts them after asynchronous calls.
 */
package com.priritix.deepspace;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.priritix.deepspace.models.User;
import com.priritix.deepspace.ui.activities.OfflineRadiosActivity;
import com.priritix.deepspace.utils.PrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    private Backend backend;
    private Application app;
    /**
     * This is a field rather than a local because the lambda in nextIntent assigns it, and a Java
     * lambda cannot assign a captured local variable.
     */
    private Intent next;

    @Before
    public void setUp() throws Exception {
        backend = LocalBackend.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private StartUpActivity start() {
        return Robolectric.buildActivity(StartUpActivity.class).setup().get();
    }

    /** The next activity the app starts, once it has started one. */
    private Intent nextIntent() throws Exception {
        // getNextStartedActivity removes the intent it returns, so the value is kept in next
        // instead of being asked for a second time.
        LocalBackend.waitUntil(() -> (next = shadowOf(app).getNextStartedActivity()) != null);
        return next;
    }

    private String nextActivity() throws Exception {
        return nextIntent().getComponent().getClassName();
    }

    /** A stored signed-in profile of a registered user (device_id 0) and its token. */
    private Backend.User storeRegisteredUser() {
        Backend.User u = backend.register("alice", "alice@example.com", null, "secret");
        User profile = new User();
        profile.id = u.id;
        // Only the id is stored; the username arrives later from the backend, and
        // storedRegisteredUserGoesOnWithInitsToken checks that it does.
        PrefHelper.saveAuthority(app, profile, backend.newToken(u.id));
        return u;
    }

    @Test
    public void launcherShowsSignInSignUpAndVisitor() {
        StartUpActivity activity = start();
        assertTrue(activity.findViewById(R.id.sign_in).isShown());
        assertTrue(activity.findViewById(R.id.sign_up).isShown());
        assertTrue(activity.findViewById(R.id.visitor).isShown());
    }

    @Test
    public void offlineOpensOfflineRadios() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info makes the device look offline to the launcher.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        assertEquals(OfflineRadiosActivity.class.getName(), nextActivity());
    }

    @Test
    public void storedRegisteredUserGoesOnWithInitsToken() throws Exception {
        Backend.User u = storeRegisteredUser();
        String token = PrefHelper.getAuthenticationToken(app);
        start();
        assertEquals(PresentActivity.class.getName(), nextActivity());
        // After start the stored token is unchanged and the backend still maps it to the same
        // user.
        assertEquals(token, PrefHelper.getAuthenticationToken(app));
        assertEquals(u.id, backend.userOfToken(token).id);
        // the profile is the one init answered
        assertEquals(u.username, PrefHelper.getUserProfile(app).username);
    }

    @Test
    public void criticalNewVersionForcesUpgrade() throws Exception {
        storeRegisteredUser();
        String url = backend.url() + "/download/app.apk";
        // The true flag marks this version as critical, and url is what the upgrade button must
        // open.
        backend.setAppVersion("0.9.7", true, url);
        start();
        LocalBackend.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.upgrade_app), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // Nothing may start while the dialog is shown; only the positive button leads on, to an
        // intent whose data string is the download url.
        assertNull(shadowOf(app).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(url, nextIntent().getDataString());
    }

    @Test
    public void visitorGetsAnAnonymousUser() throws Exception {
        StartUpActivity activity = start();
        // The failure is armed after setup, so only the click's anonymize request gets status 500.
        // Its error text must reach a toast, and the button must stay clickable for a retry.
        backend.failNext("/v1/users/anonymize", 500);
        activity.findViewById(R.id.visitor).performClick();
        LocalBackend.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(backend.lastError(), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.visitor).isClickable());

        activity.findViewById(R.id.visitor).performClick();
        assertEquals(PresentActivity.class.getName(), nextActivity());
        User stored = PrefHelper.getUserProfile(app);
        // A device id above zero sets this anonymous user apart from a registered one (device_id
        // 0), and the visitor does not count as signed in.
        assertTrue(backend.user(stored.id).device_id > 0);
        assertFalse(PrefHelper.isSignIn(app));
    }
}
