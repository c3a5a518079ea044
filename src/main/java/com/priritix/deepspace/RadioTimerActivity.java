/*
 * Lets the user pick one of five timer options and saves the choice as an int under
 * "RadioTimerValue" in the private "RadioTimerKey" preferences. Each clickable row calls
 * changeSelectOption. That method hides every marker in mOptions, shows the chosen one and commits
 * the value. onCreate runs initView first, because changeSelectOption needs mOptions and the
 * marker fields, and then replays the stored value to restore the marker.
 */
package com.priritix.deepspace;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

public class RadioTimerActivity extends Activity{

    /**
     * These values double as the stored "RadioTimerValue". Renumbering would reinterpret values
     * already saved.
     */
    public static final int NONE = 0;
    public static final int FIFTEEN = 1;
    public static final int THIRTY = 2;
    public static final int ONE_HOUR = 3;
    public static final int TWO_HOUR = 4;

    /**
     * Clickable rows, one per option. Their listeners pass the matching constant to
     * changeSelectOption.
     */
    View mNone;
    View mFifteen;
    View mThirty;
    View mOneHour;
    View mTwoHours;

    /**
     * Marker views shown only for the selected option. They are never clicked.
     */
    View mNoneOption;
    View mFifteenOption;
    View mThirtyOption;
    View mOneHourOption;
    View mTwoHoursOption;

    /**
     * Holds all five markers in constant order. It is used only to hide them all at once before
     * one is shown again.
     */
    ArrayList<View> mOptions;

    SharedPreferences mSettings;
    SharedPreferences.Editor mEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_timer);
        // mSettings and mEditor open the same file, so a value committed through mEditor is what
        // mSettings reads back.
        mSettings = getSharedPreferences("RadioTimerKey", MODE_PRIVATE);
        mEditor = getSharedPreferences("RadioTimerKey", MODE_PRIVATE).edit();
        initView();

        // If nothing is stored yet, the default 0 is NONE. Restoring also commits the same value
        // again.
        changeSelectOption(mSettings.getInt("RadioTimerValue", 0));
    }

    private void initView()
    {
        mNone = findViewById(R.id.none);
        mNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSelectOption(NONE);
            }
        });

        mFifteen = findViewById(R.id.fifteen);
        mFifteen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSelectOption(FIFTEEN);
            }
        });

        mThirty = findViewById(R.id.thirty);
        mThirty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSelectOption(THIRTY);
            }
        });

        mOneHour = findViewById(R.id.one_hour);
        mOneHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSelectOption(ONE_HOUR);
            }
        });

        mTwoHours = findViewById(R.id.two_hours);
        mTwoHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSelectOption(TWO_HOUR);
            }
        });

        mOptions = new ArrayList<>();
        mNoneOption = findViewById(R.id.none_option);
        mOptions.add(mNoneOption);

        mFifteenOption = findViewById(R.id.fifteen_option);
        mOptions.add(mFifteenOption);

        mThirtyOption = findViewById(R.id.thirty_option);
        mOptions.add(mThirtyOption);

        mOneHourOption = findViewById(R.id.one_hour_option);
        mOptions.add(mOneHourOption);

        mTwoHoursOption = findViewById(R.id.two_hours_option);
        mOptions.add(mTwoHoursOption);
    }

    private void changeSelectOption(int option)
    {
        // Hiding everything first leaves at most one marker visible. An option outside 0–4 hits no
        // case, so every marker stays hidden and nothing is written.
        for (View v : mOptions)
            v.setVisibility(View.GONE);
        switch (option)
        {
            case NONE:
                mNoneOption.setVisibility(View.VISIBLE);
                // commit() writes to storage before returning, so the choice is saved even if the
                // activity closes right after the click. Its boolean result is ignored.
                mEditor.putInt("RadioTimerValue", NONE).commit();
                break;
            case FIFTEEN:
                mFifteenOption.setVisibility(View.VISIBLE);
                mEditor.putInt("RadioTimerValue", FIFTEEN).commit();
                break;
            case THIRTY:
                mThirtyOption.setVisibility(View.VISIBLE);
                mEditor.putInt("RadioTimerValue", THIRTY).commit();
                break;
            case ONE_HOUR:
                mOneHourOption.setVisibility(View.VISIBLE);
                mEditor.putInt("RadioTimerValue", ONE_HOUR).commit();
                break;
            case TWO_HOUR:
                mTwoHoursOption.setVisibility(View.VISIBLE);
                mEditor.putInt("RadioTimerValue", TWO_HOUR).commit();
                break;
        }
    }

    /**
     * Has the public void name(View) shape that Android's android:onClick layout attribute calls.
     * Nothing needs saving here, because each selection was already committed.
     */
    public void finish(View v) {
        finish();
    }
}
