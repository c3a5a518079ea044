/*
 * Shows a two-page intro pager sized to the screen, with page dots and a dismiss button that
 * appears only on the last page. onCreate sizes the pager, attaches an adapter whose pages are
 * views already in the activity layout, and registers the activity itself as the page-change
 * listener. onPageSelected then swaps the dot images and toggles the button. A fade animation runs
 * on two images once, at creation.
 */
package com.priritix.deepspace.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.priritix.deepspace.R;

public class IntroAnimActivity extends Activity
        implements ViewPager.OnPageChangeListener{

    ImageView indicatorOne;
    ImageView indicatorTwo;

    ImageView window;
    ImageView house;

    Button iKnow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_anim);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);


        //Account for screen size
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        ViewGroup.LayoutParams lp = pager.getLayoutParams();
        // The pager takes 60% of screen height and 80% of width, with the cast dropping fractions:
        // on a 1080x1920 display it becomes 864 wide and 1152 high.
        lp.height = (int)(height*0.6);
        lp.width = (int)(width*0.8);
        pager.setLayoutParams(lp);


        pager.setAdapter(new SlidePageAdapter());

        // Only onPageSelected acts on these events; the scroll callbacks below are left empty.
        pager.setOnPageChangeListener(this);

        indicatorOne = (ImageView)findViewById(R.id.indicator_one);
        indicatorTwo = (ImageView)findViewById(R.id.indicator_two);

        iKnow = (Button)findViewById(R.id.i_know);

        iKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing goes through onBackPressed, so leaving the intro behaves like
                // pressing the back key.
                onBackPressed();
            }
        });

        window = (ImageView) findViewById(R.id.window);
        house = (ImageView) findViewById(R.id.house);

        // load the animation
        Animation anim = AnimationUtils.loadAnimation(IntroAnimActivity.this, R.anim.fade);

        // animation for image
        window.startAnimation(anim);
        // One loaded Animation object is shared by both images, so they fade in step.
        house.startAnimation(anim);
    }


    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        //indicator
        switch (position)
        {
            // The first page highlights the first dot and hides the button; INVISIBLE keeps the
            // button's layout space, so nothing shifts between pages.
            case 0:
                indicatorOne.setImageDrawable(getResources().getDrawable(R.drawable.intro_indicator_selected));
                indicatorTwo.setImageDrawable(getResources().getDrawable(R.drawable.intro_indicator));
                iKnow.setVisibility(View.INVISIBLE);
                break;
            // The last page highlights the second dot and reveals the button. No other positions
            // occur, since getCount is 2.
            case 1:
                indicatorOne.setImageDrawable(getResources().getDrawable(R.drawable.intro_indicator));
                indicatorTwo.setImageDrawable(getResources().getDrawable(R.drawable.intro_indicator_selected));
                iKnow.setVisibility(View.VISIBLE);
                break;
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }



    /**
     * Pages are not inflated here: instantiateItem hands back views that already exist in the
     * activity layout, looked up by id, and does not add them to the container.
     */
    private class SlidePageAdapter extends PagerAdapter {


        public SlidePageAdapter()
        {
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.id.one;
                    break;
                case 1:
                    resId = R.id.two;
                    break;
            }
            return findViewById(resId);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // instantiateItem returns the page view itself as the key, so a page matches its key
            // by identity.
            return view == object;
        }

    }

}
