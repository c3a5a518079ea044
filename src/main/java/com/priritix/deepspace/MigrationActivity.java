/*
 * Shows the import state for two music services, identified by the codes 1 and 2. On creation it
 * asks the server for match and error counts for each service. A reply with any positive count
 * switches that service's button to the redo label and reveals its state link. The state link
 * opens MigrationStateActivity with the stored counts. The import buttons open
 * MigrationLoginActivity, with an action string choosing the service.
 */
package com.priritix.deepspace;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.priritix.deepspace.apis.GeniusApi;
import com.priritix.deepspace.models.Migration;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.utils.PrefHelper;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MigrationActivity extends ActionBarActivity{
    /**
     * These codes are sent to matchState and passed as the WEBSITE extra. MigrationStateActivity
     * compares against them to pick a logo.
     */
    public static final int DOUBAN = 1;
    public static final int JING = 2;
    /**
     * These are the extra keys that MigrationStateActivity reads back.
     */
    public static final String ERROR = "error";
    public static final String MATCH = "match";
    public static final String WEBSITE = "website";

    TextView mJingImport, mJingImportState, mDoubanImport, mDoubanImportState;
    /**
     * The counts stay 0 until the matching server reply sets them.
     */
    private int mJingMatch = 0, mJingError = 0, mDoubanMatch = 0, mDoubanError = 0;
    private RestAdapter mRestAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migration);

        //init jing
        mJingImport = (TextView) findViewById(R.id.jing_import);
        mJingImportState = (TextView) findViewById(R.id.jing_import_state);
        // The listener reads the fields at click time, so it passes the latest counts the
        // callbacks have stored.
        mJingImportState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MigrationActivity.this, MigrationStateActivity.class);
                intent.putExtra(MATCH, mJingMatch);
                intent.putExtra(ERROR, mJingError);
                intent.putExtra(WEBSITE, JING);
                startActivity(intent);
            }
        });

        //init douban
        mDoubanImport =  (TextView) findViewById(R.id.douban_import);
        mDoubanImportState = (TextView) findViewById(R.id.douban_import_state);
        mDoubanImportState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MigrationActivity.this, MigrationStateActivity.class);
                intent.putExtra(MATCH, mDoubanMatch);
                intent.putExtra(ERROR, mDoubanError);
                intent.putExtra(WEBSITE, DOUBAN);
                startActivity(intent);
            }
        });

        // One adapter is built here and reused by updateMigrateState.
        mRestAdapter = new RestAdapter.Builder()
                .setEndpoint(Global.SEARCH_HOST)
                .build();

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(3.6f);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        updateMigrateState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added means no menu items are shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The action "jing" matches MigrationLoginActivity.JING. That activity loads the douban login
     * for any other action.
     */
    public void migrateJing(View v) {
        Intent intent = new Intent(this, MigrationLoginActivity.class);
        intent.setAction("jing");
        startActivity(intent);
    }

    public void migrateDouban(View v) {
        Intent intent = new Intent(this, MigrationLoginActivity.class);
        intent.setAction("douban");
        startActivity(intent);
    }

    private void updateMigrateState() {
        GeniusApi api = mRestAdapter.create(GeniusApi.class);
        retrofit.Callback<Migration> doubanCallback = new retrofit.Callback<Migration>(){

            @Override
            public void success(Migration migration, Response response) {
                mDoubanMatch = migration.matchCount;
                mDoubanError = migration.errorCount;
                // When both counts are zero or below, the button keeps the plain label. Otherwise
                // it gets the redo label and the state link is shown. For example, 5 matched and 0
                // errors gives the redo label.
                if (mDoubanMatch <=0 && mDoubanError <= 0) {
                    mDoubanImport.setText(getString(R.string.migrate));
                }else {
                    mDoubanImport.setText(getString(R.string.migrate_redo));
                    mDoubanImportState.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(RetrofitError e) {
                Common.showErrorTips(MigrationActivity.this, e);
            }
        };

        retrofit.Callback<Migration> jingCallback = new retrofit.Callback<Migration>(){

            @Override
            public void success(Migration migration, Response response) {
                mJingMatch = migration.matchCount;
                mJingError = migration.errorCount;
                if (mJingMatch <=0 && mJingError <= 0) {
                    mJingImport.setText(getString(R.string.migrate));
                }else {
                    mJingImport.setText(getString(R.string.migrate_redo));
                    mJingImportState.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(RetrofitError e) {
                Common.showErrorTips(MigrationActivity.this, e);
            }
        };

        User user = PrefHelper.getUserProfile(this);
        // These are two independent requests, and their replies may arrive in either order. Each
        // callback writes only its own service's fields and views.
        api.matchState(PrefHelper.getAuthenticationToken(this), user.id, DOUBAN, doubanCallback);
        api.matchState(PrefHelper.getAuthenticationToken(this), user.id, JING, jingCallback);
    }

}
