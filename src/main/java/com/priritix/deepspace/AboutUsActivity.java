/*
 * Shows a web page in a full-screen WebView, reports its load progress in the window's progress
 * bar, and adds an action-bar Up button that acts like Back.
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

public class AboutUsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Activity activity = this;
        WebView webView = new WebView(this);
        // The progress feature has to be requested before any content view is set, so it comes
        // ahead of setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports 0 to 100, while the window progress bar runs from 0 to 10000, so
                // 45 percent becomes 4500.
                activity.setProgress(progress * 100);
            }
        });
        super.onCreate(savedInstanceState);
        setContentView(webView);
        webView.loadUrl("https://radio.example/about.html");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(3.6f);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
