/*
 * Shows a RadiosFragment full screen for one label. It passes the label id from the launching
 * Intent along with RadiosFragment.ACTION_EXPLORE as the start action, and it uses the label name
 * as the title. The fragment is added only when the content area is empty, which avoids a
 * duplicate after recreation.
 */
package com.priritix.deepspace;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

public class RadiosActivity extends ActionBarActivity {

    public static final String LABEL_ID = "label_id";
    public static final String LABEL_NAME = "label_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every creation: a recreated activity shows its label name again.
        setTitle(getIntent().getStringExtra(LABEL_NAME));

        // After a configuration change the fragment manager restores the earlier fragment on its
        // own, so adding another would stack a second copy over it.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            Intent intent = getIntent();

            Bundle bundle = new Bundle();
            bundle.putInt(RadiosFragment.START_ACTION, RadiosFragment.ACTION_EXPLORE);
            // The literal key "label_id" is the same string as LABEL_ID, so renaming the constant
            // would not change this bundle key.
            bundle.putString("label_id", intent.getStringExtra(RadiosActivity.LABEL_ID));

            Fragment radiosFragment = RadiosFragment.newInstance(bundle);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, radiosFragment).commit();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(3.6f);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == android.R.id.home) {
            // Calls the superclass back handling directly, so the home arrow behaves like the back
            // key.
            super.onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
