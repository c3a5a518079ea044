/*
 * Shared onCreate for the app's screens: it sets the action bar elevation and shows the Up arrow
 * only for screens started without an intent action.
 */
package com.priritix.deepspace.ui.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

/**
 * Gives its screens the flat action bar of the other screens and, when the screen was opened
 * without an action, the Up arrow. Subclasses handle android.R.id.home themselves.
 */
public class BaseActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(3.6f);
        // An explicit intent without an action gets the arrow. A screen opened with an action,
        // such as the launcher's MAIN, does not.
        if (getIntent().getAction() == null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }
}
