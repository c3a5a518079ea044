/*
 * Shows the radio named in the intent extras (name, author label and cover). When the layout's
 * share control calls share, it sends a plain-text message naming the radio through the system
 * chooser. The name and author read in onCreate are kept in fields for that later call.
 */
package com.priritix.deepspace;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.priritix.deepspace.processor.ImageParams;

/**
 * Shares a radio. A stand-in for the missing share screen: no WeChat/Weibo share calls exist in
 * the app, so the radio's name and author go out as text through the system chooser.
 * Extras (all strings): radio_id, radio_name, radio_author, radio_url (the raw cover url).
 */
public class ShareActivity extends ActionBarActivity {
    /**
     * Set in onCreate from the extras. A missing extra leaves null, which the formatted texts
     * print as the word null.
     */
    String mRadioName, mRadioAuthor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(3.6f);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Intent intent = getIntent();
        mRadioName = intent.getStringExtra("radio_name");
        mRadioAuthor = intent.getStringExtra("radio_author");

        ((TextView) findViewById(R.id.share_radio_name)).setText(mRadioName);
        ((TextView) findViewById(R.id.share_radio_author))
                .setText(getString(R.string.radio_author) + mRadioAuthor);
        // The raw cover url is passed through ImageParams.ShareRadioSize before loading.
        ImageLoader.getInstance().displayImage(
                ImageParams.ShareRadioSize(intent.getStringExtra("radio_url")),
                (ImageView) findViewById(R.id.share_radio_cover));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like back and returns to the screen that started this one.
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 分享按钮的点击事件
     */
    public void share(View view) {
        // Wrapping the intent in createChooser shows the list of text-accepting apps every time,
        // even when a default app is set.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_radio_text, mRadioName, mRadioAuthor));
        startActivity(Intent.createChooser(send, getString(R.string.share_to)));
    }
}
