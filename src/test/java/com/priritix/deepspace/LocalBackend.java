package com.priritix.deepspace;

import backend.Backend;

import com.priritix.deepspace.providers.Global;

/** Starts the backend replacement on loopback and points the app's hosts at it. */
public class LocalBackend {

    public static Backend start() throws Exception {
        Backend backend = Backend.start();
        Global.HOST = backend.url();
        Global.SEARCH_HOST = backend.url();
        Global.UPLOAD_HOST = backend.url();
        return backend;
    }
}
