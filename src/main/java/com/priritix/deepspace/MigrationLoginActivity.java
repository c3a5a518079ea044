/*
 * Signs the user in to a music service inside a WebView so the server can import from it, with the
 * page load shown in the window progress bar. Every navigation the page starts is inspected. If
 * the decoded URL carries err_no, its err_msg is shown and the load is blocked. Any other URL is
 * taken as success: a start message is shown and the screen closes.
 */
package com.priritix.deepspace;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.utils.PrefHelper;

import java.net.URLDecoder;

public class MigrationLoginActivity extends ActionBarActivity {
    public static final String JING = "jing";
    public static final String DOUBAN = "douban";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Activity activity = this;

        final WebView webview = new WebView(this);
        // The progress feature is requested before super.onCreate and setContentView. Window
        // features must be requested before content is set.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        webview .setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView progress runs from 0 to 100, but the window bar takes 0 to 10000. So 50
                // becomes 5000.
                activity . setProgress ( progress * 100 );
            }
        });

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                try {
                    // The whole URL is decoded before parsing, so query parameters are read from
                    // the decoded form.
                    Uri uri = Uri.parse(URLDecoder.decode(urlNewString, "UTF8"));
                    String error = uri.getQueryParameter("err_no");
                    // Returning true keeps the WebView on the current page. Any navigation without
                    // err_no counts as success, whatever its target.
                    if (error != null) {
                        Toast.makeText(MigrationLoginActivity.this, uri.getQueryParameter("err_msg"),
                                Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(MigrationLoginActivity.this, getString(R.string.begin_migrate),
                                                            Toast.LENGTH_LONG).show();
                        finish();
                        return false;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }

            public void onPageFinished(WebView view, String url) {
            }

        });


        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // setMixedContentMode exists only from API 21 on. Compatibility mode lets some http
        // content load inside an https page.
        if (Build.VERSION.SDK_INT > 20) webSettings.setMixedContentMode(
                WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        super.onCreate(savedInstanceState);
        setContentView(webview);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(3.6f);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        User user = PrefHelper.getUserProfile(this);
        // Action "jing" picks the jing login string, and any other action, including none, picks
        // douban. Both are formatted with the search host and the user id.
        if (JING.equals(getIntent().getAction()))
            webview.loadUrl(getString(R.string.jing_login, Global.SEARCH_HOST, user.id));
        else webview.loadUrl(getString(R.string.douban_login, Global.SEARCH_HOST, user.id));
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
