/*
 * Plays a timed tutorial. Views from the layout are shown or hidden at fixed delays after onStart,
 * while the hand view slides on a translate animation, and the screen closes itself fifteen
 * seconds later. onCreate finds the views and reads the screen size and the hand drawable's
 * intrinsic size, which onStart needs to compute the slide. Every delayed step goes through the
 * one Handler, so onStop can drop them all at once. The iKnow button cancels the pending close
 * before leaving.
 */
package com.priritix.deepspace.ui.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.TranslateAnimation;

import com.priritix.deepspace.R;

public class RedHeartModeAnimActivity extends Activity {

    /**
     * Screen size in pixels, read once in onCreate from the default display.
     */
    int width;
    int height;

    View exploreMode;
    View hand;
    /**
     * Intrinsic size of the hand drawable, used as the hand's size when computing the slide
     * offset.
     */
    int handHeight;
    int handWidth;
    View redHeartMode;
    View exploreDial;
    View exploreToggle;
    View redHeartDial;
    View redHeartToggle;
    View iKnow;
    View redHeart;
    View prompt;

    Handler handler;
    /**
     * Pending auto-close task, kept so the iKnow click can cancel it before closing by hand.
     */
    Runnable mFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_heart_mode_anim);

        handler = new Handler();

        hand = findViewById(R.id.hand);
        exploreMode = findViewById(R.id.explore_mode);
        redHeartMode = findViewById(R.id.red_heart_mode);
        exploreDial = findViewById(R.id.explore_dial);
        redHeartDial = findViewById(R.id.red_heart_dial);
        redHeartToggle = findViewById(R.id.red_heart_toggle);
        exploreToggle = findViewById(R.id.explore_toggle);
        redHeart = findViewById(R.id.red_heart);
        prompt = findViewById(R.id.prompt);
        iKnow = findViewById(R.id.i_know);

        iKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		if(mFinished != null)
        			handler.removeCallbacks(mFinished);
                onBackPressed();
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        height = dm.heightPixels;
        width = dm.widthPixels;

        Drawable drawable = getResources().getDrawable(R.drawable.ic_anim_hand);
        handHeight = drawable.getIntrinsicHeight();
        handWidth = drawable.getIntrinsicWidth();
    }

    @Override
    protected void onStart() {
        super.onStart();
        display(exploreMode, 2000);
        display(hand, 3000);
        display(redHeartMode, 4000);
        display(exploreDial, 6000);
        display(exploreToggle, 6000);
        display(redHeartDial, 9000);
        display(redHeartToggle, 9000);
        // exploreToggle, shown at 6 s, is removed at 9 s as the red-heart dial and toggle appear.
        hide(exploreToggle, 9000);
        display(prompt, 9000);
        display(iKnow, 9000);
        // Moves left by half of (width - handWidth - 30) and down by half of (height - handHeight
        // + 20), using integer division. On a 1080x1920 screen with a 200x200 hand, that is -425
        // px in x and 870 px in y.
        TranslateAnimation animation = new TranslateAnimation(0, (width - handWidth - 30) / (-2), 0, (height - handHeight + 20) / 2);
        animation.setDuration(2000);
        // Starts at 6 s as the dials appear, runs 2 s, and holds its end position because of
        // fill-after.
        animation.setStartOffset(6000);
        animation.setFillAfter(true);
        hand.startAnimation(animation);

        back();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // What onStart posted is dropped here; the next onStart posts it again.
        handler.removeCallbacksAndMessages(null);
    }

    private void back() {
        mFinished = new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        };
        // Fires 15 s after onStart, which is after the last views appear at 9 s.
        handler.postDelayed(mFinished, 15000);

    }

    private void display(final View view, long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
            }
        }, delay);
    }

    private void hide(final View view, long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        }, delay);
    }
}
