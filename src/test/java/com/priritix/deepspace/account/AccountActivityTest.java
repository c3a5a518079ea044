/*
 * Tests AccountActivity's screens under Robolectric against a local backend. setUp starts the
 * backend, registers alice, stores a profile marked as having a password with a fresh token, and
 * only then builds the activity; tearDown stops the backend. Each test clicks a row, builds any
 * activity that row starts from the captured intent, and waits for its asynchronous request. It
 * then checks both the backend user and the stored profile. Activity results and new intents go
 * back through the shadow and the kept controller, so the account screen itself can be checked
 * after the child activity ends.
 */
package com.priritix.deepspace.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.priritix.deepspace.LocalBackend;
import com.priritix.deepspace.R;
import com.priritix.deepspace.StartUpActivity;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.ui.activities.AccountActivity;
import com.priritix.deepspace.ui.activities.BindingActivity;
import com.priritix.deepspace.utils.PrefHelper;
import com.priritix.deepspace.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AccountActivity's jobs: update password, sign out, bind mobile/email, bind Weibo and WeChat. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    private Backend backend;
    private Backend.User me;
    private String token;
    /**
     * Kept so a test can deliver a new intent to the same activity instance and resume it.
     */
    private ActivityController<AccountActivity> controller;
    private AccountActivity account;

    @Before
    public void setUp() throws Exception {
        backend = LocalBackend.start();
        me = backend.register("alice", null, null, "secret1");
        token = backend.newToken(me.id);
        User u = new User();
        u.id = me.id;
        u.username = me.username;
        // bindMobileAndEmail later overwrites this stored profile with has_password set to false.
        u.has_password = true;
        PrefHelper.saveAuthority(RuntimeEnvironment.getApplication(), u, token);
        controller = Robolectric.buildActivity(AccountActivity.class).setup();
        account = controller.get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void updatePasswordChecksTheOldOneOnTheServer() throws Exception {
        clickText(account, R.string.account_update_password);
        // The update screen is built from the intent the account screen started, since Robolectric
        // does not launch started activities by itself.
        UpdatePasswordActivity up = Robolectric.buildActivity(UpdatePasswordActivity.class,
                shadowOf(account).getNextStartedActivity()).setup().get();
        View send = up.findViewById(R.id.update_password_btn);

        // Empty fields are reported one at a time, in the order old, new, confirmation, and a null
        // lastParams shows that none of these clicks sent a request.
        send.performClick();
        assertEquals(up.getString(R.string.old_password_empty), text(up, R.id.old_password_error));
        type(up, R.id.old_password, "wrong");
        send.performClick();
        assertEquals(up.getString(R.string.password_empty), text(up, R.id.password_error));
        type(up, R.id.password, "newpass");
        send.performClick();
        assertEquals(up.getString(R.string.password_confirmation_empty), text(up, R.id.password_confirmation_error));
        assertNull(backend.lastParams("/v1/users/update_password"));

        type(up, R.id.password_confirmation, "newpass");
        // With every field filled but a wrong old password, the server's error appears as a toast,
        // the stored hash stays md5 of secret1, and the screen stays open.
        send.performClick();
        LocalBackend.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(backend.lastError(), ShadowToast.getTextOfLatestToast());
        assertEquals(Backend.md5("secret1"), backend.user(me.id).password);
        assertFalse(up.isFinishing());

        // setText replaces the wrong old password; this time the activity finishes and the backend
        // holds the hash of newpass.
        type(up, R.id.old_password, "secret1");
        send.performClick();
        LocalBackend.waitUntil(up::isFinishing);
        assertEquals(Backend.md5("newpass"), backend.user(me.id).password);
    }

    @Test
    public void signOutDropsTokenAndProfileAndOpensStartUp() throws Exception {
        clickText(account, R.string.account_sign_out);
        // Sign-out completes asynchronously, so peek is used to wait without consuming the intent
        // that the next check reads.
        LocalBackend.waitUntil(() -> shadowOf(account).peekNextStartedActivity() != null);
        assertEquals(StartUpActivity.class.getName(),
                shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        // The token is revoked on the backend, and the local profile and sign-in state are
        // cleared.
        assertNull(backend.userOfToken(token));
        assertNull(PrefHelper.getUserProfile(account));
        assertFalse(PrefHelper.isSignIn(account));
    }

    @Test
    public void bindMobileAndEmail() throws Exception {
        // An account without a password gives one with its mobile, and nothing is sent until it does.
        me.password = null;
        User u = PrefHelper.getUserProfile(account);
        u.has_password = false;
        PrefHelper.saveAuthorityUser(account, u);
        // The mobile "12345" is refused locally, and the password step in bind then supplies
        // secret2, whose hash the backend must hold afterwards.
        bind(R.id.mobile_direction, "12345", R.string.mobile_error, "13800138000");
        assertEquals("13800138000", backend.user(me.id).mobile);
        assertEquals(Backend.md5("secret2"), backend.user(me.id).password);
        assertEquals(backend.user(me.id).mobile, text(account, R.id.mobile_value));
        // The bound number replaces the row's value and the row's direction view is hidden.
        assertEquals(View.GONE, account.findViewById(R.id.mobile_direction).getVisibility());

        // "alice@" is refused with the email error; the good address must then reach the backend,
        // the row and the stored profile.
        bind(R.id.email_direction, "alice@", R.string.email_error, "alice@example.com");
        assertEquals("alice@example.com", backend.user(me.id).email);
        assertEquals(backend.user(me.id).email, text(account, R.id.email_value));
        assertEquals(backend.user(me.id).email, PrefHelper.getUserProfile(account).email);
    }

    @Test
    public void bindWeibo() throws Exception {
        account.findViewById(R.id.wb_direction).performClick();
        // No screen is driven here, so the hidden direction view is the sign that binding
        // finished.
        LocalBackend.waitUntil(() -> account.findViewById(R.id.wb_direction).getVisibility() == View.GONE);
        assertNotNull(backend.user(me.id).weibo);
        assertEquals(account.getString(R.string.binding), text(account, R.id.wb_value));
        assertTrue(PrefHelper.getUserProfile(account).is_binding_weibo);
    }

    @Test
    public void bindWeChatThroughWXEntryActivity() throws Exception {
        account.findViewById(R.id.wx_direction).performClick();
        // The intent the click started is fed to WXEntryActivity as if it came back from WeChat,
        // and the entry activity then starts AccountActivity again.
        Intent fromWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get();
        LocalBackend.waitUntil(() -> shadowOf(entry).peekNextStartedActivity() != null);
        Intent back = shadowOf(entry).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), back.getComponent().getClassName());
        assertNotNull(backend.user(me.id).weixin);
        assertTrue(PrefHelper.getUserProfile(account).is_binding_weixin);

        // The return intent goes to the existing account screen through its controller, and after
        // resuming, the row must show the binding state.
        controller.newIntent(back).resume();
        assertEquals(View.GONE, account.findViewById(R.id.wx_direction).getVisibility());
        assertEquals(account.getString(R.string.binding), text(account, R.id.wx_value));
    }

    /** Opens BindingActivity from a row, tries bad input, then good input, and hands the result back. */
    private void bind(int row, String bad, int error, String good) throws Exception {
        account.findViewById(row).performClick();
        // The row starts BindingActivity for a result, and the request is kept so the result can
        // later be returned for that same request.
        ShadowActivity.IntentForResult req = shadowOf(account).getNextStartedActivityForResult();
        BindingActivity binding = Robolectric.buildActivity(BindingActivity.class, req.intent).setup().get();
        type(binding, R.id.symbol, bad);
        binding.findViewById(R.id.binding).performClick();
        assertEquals(binding.getString(error), text(binding, R.id.symbol_error));
        type(binding, R.id.symbol, good);
        // The password step is driven only when its container is shown; an empty password is
        // refused before any request, so the button stays clickable.
        if (binding.findViewById(R.id.password_container).isShown()) {
            binding.findViewById(R.id.binding).performClick();
            assertEquals(binding.getString(R.string.password_empty), text(binding, R.id.password_error));
            assertTrue(binding.findViewById(R.id.binding).isClickable());   // not sent
            type(binding, R.id.password, "secret2");
        }
        binding.findViewById(R.id.binding).performClick();
        // The activity finishes once the backend accepts the binding, and its result code and
        // intent are then passed back to the account screen.
        LocalBackend.waitUntil(binding::isFinishing);
        shadowOf(account).receiveResult(req.intent, shadowOf(binding).getResultCode(),
                shadowOf(binding).getResultIntent());
    }

    /**
     * Finds views by their displayed text and clicks the first match; if nothing matches,
     * found.get(0) throws IndexOutOfBoundsException and the test fails.
     */
    private static void clickText(Activity a, int res) {
        ArrayList<View> found = new ArrayList<View>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(res), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * The whole field text is replaced, so typing into a field again discards the earlier value.
     */
    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
