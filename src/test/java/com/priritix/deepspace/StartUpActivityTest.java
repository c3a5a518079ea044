package com.priritix.deepspace;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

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
    public void launcherShowsSignInSignUpAndVisitor() {
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.sign_in).isShown());
        assertTrue(activity.findViewById(R.id.sign_up).isShown());
        assertTrue(activity.findViewById(R.id.visitor).isShown());
    }
}
