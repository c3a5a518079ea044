/*
 * Drives SignActivity under Robolectric through sign-up by email and by mobile, sign-in by
 * username, email and mobile, and password reset by mobile. It runs against a Backend that setUp
 * starts and tearDown stops for each test. A test opens the activity with an action and waits with
 * step for each fragment's view. It types into the view and clicks, then reads the outcome from
 * error texts, toasts, the next started activity, PrefHelper's stored token and profile, and the
 * server's own records. tapAndRotate swaps in a recreated activity, so every later lookup goes
 * through the activity field.
 */
package com.priritix.deepspace.account;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.priritix.deepspace.LocalBackend;
import com.priritix.deepspace.PresentActivity;
import com.priritix.deepspace.R;
import com.priritix.deepspace.utils.PrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignActivityTest {

    private Backend backend;
    private Application app;
    /**
     * Replaced on each recreation, and find reads fragments through it, so a view taken before a
     * recreation belongs to the destroyed activity.
     */
    private SignActivity activity;
    private ActivityController<SignActivity> controller;
    /**
     * Holds the last intent nextActivity took; it is a field because the lambda given to waitUntil
     * cannot assign a local.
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

    private void open(String action) {
        // setup() takes the activity through create, start and resume so that its first step is
        // shown; the controller is kept for recreate().
        activity = (controller = Robolectric.buildActivity(SignActivity.class, new Intent(action)).setup()).get();
    }

    /** Taps the view and turns the screen while the server has not yet answered. */
    private void tapAndRotate(View v, int id) {
        // Backend.handle runs dispatch inside synchronized(this), so holding this monitor keeps
        // the request the click sends from being answered until the activity has been recreated.
        synchronized (backend) {
            v.findViewById(id).performClick();
            // The field is updated so that find and step look at the new activity's fragments.
            activity = controller.recreate().get();
        }
    }

    private static long timers() {
        // java.util.Timer names its thread Timer-N by default, so this counts the timers running
        // in the process, such as the resend countdown.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private Fragment find(Class<?> c) {
        // A fragment counts only when it is added and holds a view, so one being torn down or not
        // yet laid out is skipped; the first match in the manager's list is returned.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (c.isInstance(f) && f.isAdded() && f.getView() != null) return f;
        return null;
    }

    /** The view of the step of that class in sign_container, once it is there. */
    private View step(Class<?> c) throws Exception {
        // find runs again after the wait, so the step is looked up in whatever activity is current
        // by then.
        LocalBackend.waitUntil(() -> find(c) != null);
        return find(c).getView();
    }

    private static void type(View v, int id, String text) {
        ((TextView) v.findViewById(id)).setText(text);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the view: the server refuses, and its error is the toast shown. */
    private void tapShowsServerError(View v, int id) throws Exception {
        // The toasts are cleared first, so a toast from an earlier step cannot satisfy the wait
        // below.
        ShadowToast.reset();
        v.findViewById(id).performClick();
        LocalBackend.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // lastError holds the text of the server's last failed /v1/ reply, so equality shows the
        // app toasted the server's own message.
        assertEquals(backend.lastError(), ShadowToast.getTextOfLatestToast());
    }

    private String nextActivity() throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call moves on to the next
        // activity started.
        LocalBackend.waitUntil(() -> (next = shadowOf(app).getNextStartedActivity()) != null);
        return next.getComponent().getClassName();
    }

    /** Fills SignUpFragment, signs up and checks the signed-in user the server now holds. */
    private Backend.User signUp(String username, String password) throws Exception {
        View v = step(SignUpFragment.class);
        type(v, R.id.username, username);
        type(v, R.id.password, password);
        type(v, R.id.password_confirmation, password);
        // The request is answered only after the rotation, so the sign-in that follows must
        // survive recreation.
        tapAndRotate(v, R.id.sign_up_btn);
        assertEquals(PresentActivity.class.getName(), nextActivity());
        Backend.User u = backend.userOfToken(PrefHelper.getAuthenticationToken(app));
        assertEquals(username, u.username);
        // The server keeps the password as the app sends it, so this shows the app sends the MD5
        // of the typed text.
        assertEquals(Backend.md5(password), u.password);
        assertEquals(0, u.device_id);
        assertEquals(u.id, PrefHelper.getUserProfile(app).id);
        return u;
    }

    /** Signs in on the SignInFragment shown and checks the token stored is the user's. */
    private void signIn(String login, String password, Backend.User u) throws Exception {
        View v = step(SignInFragment.class);
        type(v, R.id.username, login);
        type(v, R.id.password, password);
        tapAndRotate(v, R.id.sign_in);
        assertEquals(PresentActivity.class.getName(), nextActivity());
        assertEquals(u.id, backend.userOfToken(PrefHelper.getAuthenticationToken(app)).id);
        assertEquals(u.id, PrefHelper.getUserProfile(app).id);
    }

    @Test
    public void signUpByEmail() throws Exception {
        open(SignActivity.ACTION_SIGN_UP);
        View code = step(RegisterCodeFragment.class);
        type(code, R.id.mobile_or_email, "carol@example.com");
        code.findViewById(R.id.send_register_code_btn).performClick();

        View v = step(SignUpFragment.class);
        // With both fields empty, only the username error is expected; the password error appears
        // once a username is typed.
        v.findViewById(R.id.sign_up_btn).performClick();
        assertEquals(app.getString(R.string.username_empty), text(v, R.id.username_error));
        type(v, R.id.username, "carol");
        v.findViewById(R.id.sign_up_btn).performClick();
        assertEquals(app.getString(R.string.password_empty), text(v, R.id.password_error));
        // Backend records the fields of every /v1/ request it gets, so null here shows that
        // neither empty-field check sent a request.
        assertNull(backend.lastParams("/v1/users/sign_up"));
        // the app leaves comparing the two passwords to the server
        type(v, R.id.password, "pw1");
        type(v, R.id.password_confirmation, "pw2");
        // Backend's sign-up compares password with password_confirmation and refuses with its
        // mismatch error.
        tapShowsServerError(v, R.id.sign_up_btn);
        assertNull(backend.findUser("carol"));

        // signUp types the fields again, matching this time.
        Backend.User u = signUp("carol", "pw1");
        // The email typed on the code step is the one the new account holds.
        assertEquals("carol@example.com", u.email);
    }

    @Test
    public void signUpByMobile() throws Exception {
        String mobile = "13800000002";
        open(SignActivity.ACTION_SIGN_UP);
        View v = step(RegisterCodeFragment.class);
        type(v, R.id.mobile_or_email, mobile);
        v.findViewById(R.id.send_register_code_btn).performClick();
        // The verify layout shows only after the server has accepted the send, so lastCode is set
        // by then.
        LocalBackend.waitUntil(() -> v.findViewById(R.id.verify_register_code_layout).isShown());
        String first = backend.lastCode(mobile);
        long n = timers();
        v.findViewById(R.id.resend_register_code).performClick();
        // the answer restarts the countdown; no earlier timer is left running
        LocalBackend.waitUntil(() -> !first.equals(backend.lastCode(mobile)) && timers() <= n);
        String issued = backend.lastCode(mobile);

        // Five digits of the six are rejected by the app's own check and shown in code_error.
        type(v, R.id.register_code, issued.substring(1));
        v.findViewById(R.id.confirm_btn).performClick();
        assertEquals(app.getString(R.string.register_code_error), text(v, R.id.code_error));
        // A six-digit code that cannot be the issued one: when the issued code is 000000, 111111
        // is typed instead.
        String wrong = issued.equals("000000") ? "111111" : "000000";
        type(v, R.id.register_code, wrong);
        tapShowsServerError(v, R.id.confirm_btn);
        assertNull(find(SignUpFragment.class));

        type(v, R.id.register_code, issued);
        // turned before the server answers, the screen stays on this step
        tapAndRotate(v, R.id.confirm_btn);
        // The code step is looked up again in the recreated activity, because v belongs to the
        // destroyed one.
        View w = step(RegisterCodeFragment.class);
        // A fresh send replaces the code and clears any verification the earlier confirm made on
        // the server, so the confirm below is the one that counts.
        sendCode(w, mobile);
        w.findViewById(R.id.confirm_btn).performClick();
        // Backend accepts a mobile sign-up only after that mobile's register code has been
        // verified.
        Backend.User u = signUp("dave", "pw1");
        assertEquals(mobile, u.mobile);
    }

    @Test
    public void signInByUsernameAndByEmail() throws Exception {
        // The password is stored as the MD5 of secret, the form the app sends at sign-in.
        Backend.User u = backend.register("alice", "alice@example.com", null, "secret");
        open(SignActivity.ACTION_SIGN_IN);
        View v = step(SignInFragment.class);
        type(v, R.id.username, u.username);
        type(v, R.id.password, "wrong");
        // The server answers a wrong password with a 403 error, and no profile is stored.
        tapShowsServerError(v, R.id.sign_in);
        assertNull(PrefHelper.getUserProfile(app));
        signIn(u.username, "secret", u);

        PrefHelper.signOut(app);
        open(SignActivity.ACTION_SIGN_IN);
        // Backend matches an email login without regard to case.
        signIn(u.email, "secret", u);
    }

    /** Has a code sent to the mobile typed on the code step and types it in. */
    private void sendCode(View v, String mobile) throws Exception {
        v.findViewById(R.id.send_register_code_btn).performClick();
        // lastCode is read only after the layout shows, so the server has already stored the new
        // code.
        LocalBackend.waitUntil(() -> v.findViewById(R.id.verify_register_code_layout).isShown());
        type(v, R.id.register_code, backend.lastCode(mobile));
    }

    /** From sign-in, has a reset code sent to the mobile and confirms it: the reset step shows. */
    private View resetStep(String mobile) throws Exception {
        step(SignInFragment.class).findViewById(R.id.forgot_password).performClick();
        View v = step(PasswordVerificationCodeFragment.class);
        type(v, R.id.mobile_or_email, mobile);
        sendCode(v, mobile);
        v.findViewById(R.id.confirm_btn).performClick();
        return step(ResetPasswordFragment.class);
    }

    @Test
    public void resetPasswordByMobile() throws Exception {
        Backend.User u = backend.register("erin", null, "13900000003", "oldpw");
        open(SignActivity.ACTION_SIGN_IN);
        // The activity is recreated at once, to check that the Up arrow is still set on the
        // rebuilt activity.
        activity = controller.recreate().get();
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        step(SignInFragment.class).findViewById(R.id.forgot_password).performClick();
        View v = step(PasswordVerificationCodeFragment.class);
        type(v, R.id.mobile_or_email, u.mobile);
        sendCode(v, u.mobile);
        // each step turned before the server answers stays shown
        tapAndRotate(v, R.id.confirm_btn);
        // w is the code step of the recreated activity.
        View w = step(PasswordVerificationCodeFragment.class);
        sendCode(w, u.mobile);
        w.findViewById(R.id.confirm_btn).performClick();
        View r = step(ResetPasswordFragment.class);
        type(r, R.id.password, "midpw");
        type(r, R.id.password_confirmation, "midpw");
        tapAndRotate(r, R.id.reset_password_btn);
        // The server holds the MD5 the app sent, so the wait ends once the reset has been applied.
        LocalBackend.waitUntil(() -> Backend.md5("midpw").equals(backend.user(u.id).password));
        // Back leaves the reset step for the code step, and Back again returns to sign-in
        activity.onBackPressed();
        // The wait lets the reset step go before the second Back, so each Back acts on a different
        // step.
        LocalBackend.waitUntil(() -> find(ResetPasswordFragment.class) == null);
        activity.onBackPressed();

        // A successful reset removes its code on the server, so resetStep has a new one sent.
        r = resetStep(u.mobile);
        type(r, R.id.password, "newpw");
        type(r, R.id.password_confirmation, "newpw");
        r.findViewById(R.id.reset_password_btn).performClick();
        LocalBackend.waitUntil(() -> find(ResetPasswordFragment.class) == null);
        // After a completed reset the screen is back on sign-in with an empty back stack.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        View s = step(SignInFragment.class);
        type(s, R.id.username, u.mobile);
        type(s, R.id.password, "oldpw");
        // The old password is now refused.
        tapShowsServerError(s, R.id.sign_in);
        signIn(u.mobile, "newpw", u);
    }
}
