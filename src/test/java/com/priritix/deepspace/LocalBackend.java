/*
 * Test helper shared by the activity tests. start() launches the backend and aims all of the app's
 * hosts at it, and waitUntil() polls a condition while draining the Robolectric main looper.
 */
package com.priritix.deepspace;

import android.os.Looper;

import backend.Backend;

import com.priritix.deepspace.providers.Global;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Starts the backend replacement on loopback and points the app's hosts at it. */
public class LocalBackend {

    public static Backend start() throws Exception {
        Backend backend = Backend.start();
        // All three hosts are replaced, so search and upload calls also reach the loopback server;
        // this must happen before any activity is built.
        Global.HOST = backend.url();
        Global.SEARCH_HOST = backend.url();
        Global.UPLOAD_HOST = backend.url();
        return backend;
    }

    /** Runs the main looper until the condition holds: Retrofit answers on its own threads, then posts to it. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds with an AssertionError instead of hanging the run.
        long end = System.currentTimeMillis() + 10000;
        // Drains once before the first check, so callbacks that are already posted count.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
