/*
 * Shows a web page in a WebView, with the window progress bar tracking the load. The URL and the
 * screen title come from intent extras, and the home button goes back.
 */
package com.priritix.deepspace;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class PagesActivity extends ActionBarActivity {
    /**
     * Callers put the page address and screen title under these keys.
     */
    public static final String URL = "url";
    public static final String TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Activity activity = this;
        
        WebView webview = new WebView(this);
        // The progress feature must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        webview .setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The 0 to 100 page progress is scaled to the window's 0 to 10000 range.
                activity . setProgress ( progress * 100 );
            }
        });

        super.onCreate(savedInstanceState);
        setContentView(webview);
        // The URL and TITLE extras are read with no fallback value.
        webview.loadUrl(getIntent().getStringExtra(URL));

        setTitle(getIntent().getStringExtra(TITLE));

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(3.6f);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
