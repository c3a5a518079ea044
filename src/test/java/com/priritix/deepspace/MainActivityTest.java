/*
 * Checks that tapping the visitor button registers a device-bound anonymous user on the backend,
 * opens PresentActivity and finishes the entry screen.
 */
package com.priritix.deepspace;

import com.priritix.deepspace.providers.Authority;
import com.priritix.deepspace.utils.PrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older entry screen: its visitor button creates the anonymous user in the shared store. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
    public void visitorCreatesAnonymousUser() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.visitor).performClick();
        // Waits for the start request itself, since it follows the server reply that is delivered
        // on the main looper.
        LocalBackend.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(PresentActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The user's id is read back from the profile the app saved, then looked up on the server
        // side.
        Backend.User u = backend.user(PrefHelper.getUserProfile(main).id);
        assertTrue(u.device_id > 0);
        // device_id must be positive, and the udid sent must match what Authority derives from the
        // content resolver.
        assertEquals(Authority.getUdid(main.getContentResolver()), u.udid);
    }
}
