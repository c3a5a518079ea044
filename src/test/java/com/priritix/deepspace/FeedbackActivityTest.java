/*
 * Drives the feedback screen under Robolectric against the loopback backend, which is started
 * before the test and stopped after it. An empty message, and then a malformed address, must each
 * show their own error and send nothing to /v1/feedbacks. A valid pair must then be posted once
 * and finish the screen.
 */
package com.priritix.deepspace;

import android.view.View;
import android.widget.TextView;

import com.priritix.deepspace.providers.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = LocalBackend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void badInputShowsItsErrorAndValidInputIsStored() throws Exception {
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        TextView content = (TextView) a.findViewById(R.id.content), email = (TextView) a.findViewById(R.id.email);
        View submit = a.findViewById(R.id.submit);

        // Only the address is filled in, so the missing message is the error expected here.
        email.setText("reader@example.com");
        submit.performClick();
        assertTrue(a.findViewById(R.id.content_error).isShown());

        content.setText("播放时偶尔卡顿");
        email.setText("reader@example");
        submit.performClick();
        assertFalse(a.findViewById(R.id.content_error).isShown());
        assertTrue(a.findViewById(R.id.email_error).isShown());
        // Submitting may post asynchronously, so this pause gives any request that should not
        // exist time to arrive before the check that none did.
        Thread.sleep(200);
        assertNull(backend.lastParams("/v1/feedbacks"));

        email.setText("reader@example.com");
        submit.performClick();
        LocalBackend.waitUntil(a::isFinishing);
        assertEquals(1, backend.feedbacks().size());
        Map<String, String> f = backend.feedbacks().get(0);
        assertEquals("reader@example.com", f.get("email"));
        // The subject is the localized feedback title, a space, a hash and a number; only its
        // shape is checked.
        assertTrue(f.get("subject").matches(a.getString(R.string.feedback_title) + " #\\d+"));
        // The stored message is the typed text with the device info appended directly, with no
        // separator.
        assertEquals("播放时偶尔卡顿" + Common.getDeviceInfo(), f.get("message"));
    }
}
