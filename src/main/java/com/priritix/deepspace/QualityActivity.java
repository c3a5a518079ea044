/*
 * Lets the user pick one of four levels, stored as "mini", "low", "normal" or "high", for two
 * separate settings: the online group (mAuto, mSQ, mMQ, mHQ) and the offline group (the mOffline*
 * views). PrefHelper holds both values. Each click runs three steps in a fixed order: clear the
 * highlight of the value stored now, store the new value, then highlight its view. A highlighted
 * view has a blue background with white text, and a cleared one has a white background with the
 * default font color. onCreate finds all eight views first, then restores both highlights from the
 * stored values.
 */
package com.priritix.deepspace;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.priritix.deepspace.utils.PrefHelper;

public class QualityActivity extends ActionBarActivity implements View.OnClickListener{

    private SharedPreferences.Editor mEditor;

    /**
     * Each of the eight views stands for one stored string. The first four belong to the online
     * setting and the four mOffline* views to the offline one, and in both groups mapping runs
     * Auto→"mini", SQ→"low", MQ→"normal", HQ→"high".
     */
    TextView mAuto;
    TextView mSQ;
    TextView mMQ;
    TextView mHQ;
    TextView mOfflineAuto;
    TextView mOfflineSQ;
    TextView mOfflineMQ;
    TextView mOfflineHQ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quality);

        // Every view sends its clicks to this activity's onClick, which tells them apart by view
        // id.
        mAuto = (TextView)findViewById(R.id.auto);
        mAuto.setOnClickListener(this);

        mSQ = (TextView)findViewById(R.id.sq);
        mSQ.setOnClickListener(this);

        mMQ = (TextView)findViewById(R.id.mq);
        mMQ.setOnClickListener(this);

        mHQ = (TextView)findViewById(R.id.hq);
        mHQ.setOnClickListener(this);

        mOfflineAuto = (TextView)findViewById(R.id.offline_auto);
        mOfflineAuto.setOnClickListener(this);

        mOfflineHQ = (TextView)findViewById(R.id.offline_hq);
        mOfflineHQ.setOnClickListener(this);

        mOfflineMQ = (TextView)findViewById(R.id.offline_mq);
        mOfflineMQ.setOnClickListener(this);

        mOfflineSQ = (TextView)findViewById(R.id.offline_sq);
        mOfflineSQ.setOnClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(3.6f);

        // The home-as-up arrow raises android.R.id.home, which onOptionsItemSelected turns into a
        // back press.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mEditor = getSharedPreferences("acoustics_key", MODE_PRIVATE).edit();

        // This must come after the findViewById calls, because the change methods use the view
        // fields. If a stored value matches none of the four strings, nothing is highlighted,
        // since the switches have no default case.
        changeAcoustics(PrefHelper.getAcoustics(this));
        changeOfflineAcoustics(PrefHelper.getOfflineAcoustics(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // Returning true marks the home item as handled. Any other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        }
        else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        // Trace: stored "low", the user taps hq. clearAcoustics reads "low" and turns mSQ white,
        // setAcoustics stores "high", and changeAcoustics turns mHQ blue. If the clear ran after
        // the set, it would reset mHQ instead and leave mSQ highlighted too.
        switch (v.getId()){
            case R.id.auto:
                clearAcoustics();
                PrefHelper.setAcoustics(this, "mini");
                changeAcoustics("mini");
                break;
            case R.id.sq:
                clearAcoustics();
                PrefHelper.setAcoustics(this, "low");
                changeAcoustics("low");
                break;
            case R.id.mq:
                clearAcoustics();
                PrefHelper.setAcoustics(this, "normal");
                changeAcoustics("normal");
                break;
            case R.id.hq:
                clearAcoustics();
                PrefHelper.setAcoustics(this, "high");
                changeAcoustics("high");
                break;
            // The offline cases follow the same steps against the offline value. They never touch
            // the online views, so the two groups keep independent highlights.
            case R.id.offline_auto:
                clearOfflineAcoustics();
                PrefHelper.setOfflineAcoustics(this, "mini");
                changeOfflineAcoustics("mini");
                break;

            case R.id.offline_sq:
                clearOfflineAcoustics();
                PrefHelper.setOfflineAcoustics(this, "low");
                changeOfflineAcoustics("low");
                break;

            case R.id.offline_mq:
                clearOfflineAcoustics();
                PrefHelper.setOfflineAcoustics(this, "normal");
                changeOfflineAcoustics("normal");
                break;

            case R.id.offline_hq:
                clearOfflineAcoustics();
                PrefHelper.setOfflineAcoustics(this, "high");
                changeOfflineAcoustics("high");
                break;

            default:
                break;
        }
    }

    /**
     * Finds the view to reset from the value stored at this moment. It must run before
     * PrefHelper.setAcoustics overwrites that value, or it resets the wrong view. An unknown value
     * resets nothing.
     */
    private void clearAcoustics(){
        switch (PrefHelper.getAcoustics(this)){
            case "mini":
                mAuto.setBackgroundColor(getResources().getColor(R.color.white));
                mAuto.setTextColor(getResources().getColor(R.color.font_default_color));
                break;
            case "low":
                mSQ.setBackgroundColor(getResources().getColor(R.color.white));
                mSQ.setTextColor(getResources().getColor(R.color.font_default_color));
                break;
            case "normal":
                mMQ.setBackgroundColor(getResources().getColor(R.color.white));
                mMQ.setTextColor(getResources().getColor(R.color.font_default_color));
                break;
            case "high":
                mHQ.setBackgroundColor(getResources().getColor(R.color.white));
                mHQ.setTextColor(getResources().getColor(R.color.font_default_color));
                break;
        }
    }
    /**
     * Only paints the view that matches the argument. It neither stores the value nor unhighlights
     * other views, so the caller must clear the previous choice first.
     */
    private void changeAcoustics(String acoustics)
    {
        switch (acoustics) {
            case "mini":
                mAuto.setBackgroundColor(getResources().getColor(R.color.font_blue_color));
                mAuto.setTextColor(getResources().getColor(R.color.white));
                break;
            case "low":
                mSQ.setBackgroundColor(getResources().getColor(R.color.font_blue_color));
                mSQ.setTextColor(getResources().getColor(R.color.white));
                break;
            case "normal":
                mMQ.setBackgroundColor(getResources().getColor(R.color.font_blue_color));
                mMQ.setTextColor(getResources().getColor(R.color.white));
                break;
            case "high":
                mHQ.setBackgroundColor(getResources().getColor(R.color.font_blue_color));
                mHQ.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }

    /**
     * Offline twin of clearAcoustics. It reads PrefHelper.getOfflineAcoustics, so it too must run
     * before the new offline value is stored.
     */
    private void clearOfflineAcoustics(){
        switch (PrefHelper.getOfflineAcoustics(this)){
            case "mini":
                mOfflineAuto.setBackgroundColor(getResources().getColor(R.color.white));
                mOfflineAuto.setTextColor(getResources().getColor(R.color.font_default_color));
                break;
            case "low":
                mOfflineSQ.setBackgroundColor(getResources().getColor(R.color.white));
                mOfflineSQ.setTextColor(getResources().getColor(R.color.font_default_color));
                break;
            case "normal":
                mOfflineMQ.setBackgroundColor(getResources().getColor(R.color.white));
                mOfflineMQ.setTextColor(getResources().getColor(R.color.font_default_color));
                break;
            case "high":
                mOfflineHQ.setBackgroundColor(getResources().getColor(R.color.white));
                mOfflineHQ.setTextColor(getResources().getColor(R.color.font_default_color));
                break;
        }
    }
    /**
     * Offline twin of changeAcoustics. It highlights one of the mOffline* views and leaves the
     * stored value and the online group alone.
     */
    private void changeOfflineAcoustics(String acoustics)
    {
        switch (acoustics) {
            case "mini":
                mOfflineAuto.setBackgroundColor(getResources().getColor(R.color.font_blue_color));
                mOfflineAuto.setTextColor(getResources().getColor(R.color.white));
                break;
            case "low":
                mOfflineSQ.setBackgroundColor(getResources().getColor(R.color.font_blue_color));
                mOfflineSQ.setTextColor(getResources().getColor(R.color.white));
                break;
            case "normal":
                mOfflineMQ.setBackgroundColor(getResources().getColor(R.color.font_blue_color));
                mOfflineMQ.setTextColor(getResources().getColor(R.color.white));
                break;
            case "high":
                mOfflineHQ.setBackgroundColor(getResources().getColor(R.color.font_blue_color));
                mOfflineHQ.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }
}
