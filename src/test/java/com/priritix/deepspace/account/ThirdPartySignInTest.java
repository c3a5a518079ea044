/*
 * Checks that third-party sign-in from SignActivity ends with the user signed in. The Weibo
 * button's SsoHandler grants authorization on the main looper. The WeChat button's IWXAPI starts
 * the app's WXEntryActivity with a response, and the test builds that activity itself from the
 * intent. Either way PresentActivity must start, the stored token must belong to a user on the
 * Backend, and the stored profile must name that user.
 */
package com.priritix.deepspace.account;

import android.app.Activity;
import android.content.Intent;

import com.priritix.deepspace.LocalBackend;
import com.priritix.deepspace.PresentActivity;
import com.priritix.deepspace.R;
import com.priritix.deepspace.utils.PrefHelper;
import com.priritix.deepspace.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Weibo and WeChat sign-in from the sign-in screen, through the SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartySignInTest {

    private Backend backend;
    private SignActivity sign;

    @Before
    public void setUp() throws Exception {
        backend = LocalBackend.start();
        sign = Robolectric.buildActivity(SignActivity.class,
                new Intent(SignActivity.ACTION_SIGN_IN)).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void weiboSignIn() throws Exception {
        sign.findViewById(R.id.sign_in_through_wb).performClick();
        Backend.User u = signedInAfter(sign);
        // A Weibo identity is now bound to the signed-in user.
        assertNotNull(u.weibo);
    }

    @Test
    public void weChatSignInThroughWXEntryActivity() throws Exception {
        sign.findViewById(R.id.sign_in_through_wx).performClick();
        // This is the intent sendReq started, carrying the response in its extras; Robolectric
        // only records it, so the test creates WXEntryActivity from it.
        Intent fromWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get();
        Backend.User u = signedInAfter(entry);
        assertNotNull(u.weixin);
    }

    /** Waits for PresentActivity; returns the server's user of the stored token, which the stored profile names. */
    private Backend.User signedInAfter(Activity a) throws Exception {
        // peek leaves the intent queued, so the next line can take it and check it.
        LocalBackend.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(PresentActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Backend.User u = backend.userOfToken(PrefHelper.getAuthenticationToken(a));
        assertNotNull(u);
        assertEquals(u.id, PrefHelper.getUserProfile(a).id);
        return u;
    }
}
