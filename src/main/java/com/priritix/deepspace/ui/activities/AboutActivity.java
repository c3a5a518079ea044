package com.priritix.deepspace.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.priritix.deepspace.FeedbackActivity;
import com.priritix.deepspace.PagesActivity;
import com.priritix.deepspace.R;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mVersion = (TextView) findViewById(R.id.version);
        // The version text is a fixed string, not read from the installed package.
        mVersion.setText("Android 0.9.6(26)");
    }

    TextView mVersion;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The action bar home button goes back, as a hardware back press would.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void gotoAboutUs(View v) {
        // PagesActivity reads the page address from the "url" extra and the screen title from the
        // "title" extra.
        Intent intent = new Intent(this, PagesActivity.class);
        intent.putExtra("url", "https://octo.fm/about.html");
        intent.putExtra("title", getString(R.string.about_us));
        startActivity(intent);
    }

    public void gotoCopyright(View v) {
        Intent intent = new Intent(this, PagesActivity.class);
        intent.putExtra("url", "https://octo.fm/android_copyrights.html");
        intent.putExtra("title", getString(R.string.copyright));
        startActivity(intent);
    }

    public void gotoFeedback(View v) {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    public void gotoPrivacy(View v) {
        Intent intent = new Intent(this, PagesActivity.class);
        intent.putExtra("url", "https://octo.fm/privacy.html");
        intent.putExtra("title", getString(R.string.privacy));
        startActivity(intent);
    }
}
