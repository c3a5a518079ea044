/*
 * Shows one service's import result from intent extras: the total, matched and failed counts as
 * text, the same split as a pie, and the service logo. Tapping the layout goes back.
 */
package com.priritix.deepspace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priritix.deepspace.views.PieView;

public class MigrationStateActivity extends Activity {
    ImageView mWebsite;
    TextView mMigrationCount, mMatch, mError;
    PieView mPie;
    View mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migration_state);
        mWebsite = (ImageView) findViewById(R.id.website);
        mMigrationCount = (TextView)findViewById(R.id.migration_count);
        mMatch = (TextView) findViewById(R.id.match);
        mError = (TextView) findViewById(R.id.error);
        mPie = (PieView) findViewById(R.id.pie);
        mLayout = findViewById(R.id.layout);
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Running in onStart refreshes the views each time the screen becomes visible. Missing
        // extras default to 0.
        Intent intent = getIntent();
        if (intent != null) {
            int website = intent.getIntExtra(MigrationActivity.WEBSITE, 0);
            int match = intent.getIntExtra(MigrationActivity.MATCH, 0);
            int error = intent.getIntExtra(MigrationActivity.ERROR, 0);
            // The total is match plus error. For example, 7 matched and 3 failed shows 10.
            mMigrationCount.setText(getString(R.string.migration_count, Integer.toString(match + error)));
            mMatch.setText(getString(R.string.migration_success, Integer.toString(match)));
            mError.setText(getString(R.string.migration_error, Integer.toString(error)));
            mPie.resetPercentage(match, error);
            // Website 1 gets the douban logo, and 2 gets the jing logo on a green background. Any
            // other value leaves the image as the layout sets it.
            if (website == MigrationActivity.DOUBAN)  mWebsite.setImageResource(R.drawable.migrate_douban);
            else if (website == MigrationActivity.JING) {
                mWebsite.setImageResource(R.drawable.migrate_jing);
                mWebsite.setBackgroundColor(getResources().getColor(R.color.green));
            }
        }
    }
}
