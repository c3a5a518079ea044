/*
 * A list fragment whose rows expand and collapse with a height animation when clicked, with at
 * most one row expanded. mPosition holds the expanded row and is mirrored into the adapter's
 * select position. mType picks the adapter cast: OFFLINE expects a LocalRadiosAdapter, any other
 * value a RadiosAdapter. Expanded rows show play or pause from PlayerService state, and protected
 * update methods let subclasses resync them. setService must come before any row is expanded or
 * updated, because those paths call mService without a null check.
 */
package com.priritix.deepspace.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import com.priritix.deepspace.R;
import com.priritix.deepspace.adapters.LocalRadiosAdapter;
import com.priritix.deepspace.adapters.RadiosAdapter;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.service.PlayerService;

import java.util.ArrayList;

public class RadioListFragment extends ListFragment {

    /**
     * Sets the view's layout height on every frame, moving linearly from the start height to the
     * target height.
     */
    private static class ResizeAnimation extends Animation {
        final int targetHeight;
        final int startHeight;
        View view;

        public ResizeAnimation(View view, int fromHeight, int toHeight) {

            this.view = view;
            this.targetHeight = toHeight;
            this.startHeight = fromHeight;

        }

        /**
         * The target is the height measured from the view's content at construction time, at the
         * view's own width.
         */
        public ResizeAnimation(View view, int fromHeight) {

            // An exact width with unspecified height makes the measured height the full height of
            // the content.
            view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            this.view = view;
            this.targetHeight = view.getMeasuredHeight();
            this.startHeight = fromHeight;

        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            // Example: start 120, target 300, time 0.5 gives 120 + 180 × 0.5 = 210.
            int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);

            view.getLayoutParams().height = newHeight;
            // Without requestLayout the changed height would not be laid out on each frame.
            view.requestLayout();
        }


        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the framework the animation changes the view's size.
            return true;
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // mType stays 0 here, so clicks take the RadiosAdapter path.
        mContext = activity;
    }

    public static final int OFFLINE = 1;

    /**
     * The framework calls only the one-argument onAttach; this overload sets mType only when code
     * calls it directly.
     */
    public void onAttach(Activity activity, int type) {
        super.onAttach(activity);

        mContext = activity;
        mType = type;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Resets the collapsed-height resource, so a setItemHeightId call made before this point
        // is overwritten.
        mItemHeightId = R.dimen.radio_cover_collapse_height;
    }

    protected void setItemHeightId(int id) {
        mItemHeightId = id;
    }

    public void setService(PlayerService service) {
        mService = service;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {

        Radio radio = (Radio) listView.getAdapter().getItem(position);

        if (mType == OFFLINE) {
            LocalRadiosAdapter adapter = (LocalRadiosAdapter) getListAdapter();

            // A different row collapses the old one and expands this one; the same row toggles.
            // Initially mPosition is -1, which collapseView treats as off screen.
            if (mPosition != position) {
                collapseView(listView, radio.id, mPosition);
                slideToggle(view, radio.id, true);
                adapter.setSelectPosition(position);

                mPosition = position;
            } else {
                // A select position above -1 means this row is currently expanded.
                if (adapter.getSelectPosition() > -1) {
                    slideToggle(view, radio.id, false);
                    adapter.setSelectPosition(-1);
                    mPosition = -1;
                } else {
                    slideToggle(view, radio.id, true);
                    adapter.setSelectPosition(position);
                    mPosition = position;
                }
            }
        } else {
            RadiosAdapter adapter = (RadiosAdapter) getListAdapter();

            if (mPosition != position) {
                collapseView(listView, radio.id, mPosition);
                slideToggle(view, radio.id, true);
                adapter.setSelectPosition(position);

                mPosition = position;
            } else {
                if (adapter.getSelectPosition() > -1) {
                    slideToggle(view, radio.id, false);
                    adapter.setSelectPosition(-1);
                    mPosition = -1;
                } else {
                    slideToggle(view, radio.id, true);
                    adapter.setSelectPosition(position);
                    mPosition = position;
                }
            }
        }
    }

    /**
     * Rows scrolled off screen are not animated; the child index is position minus the first
     * visible position.
     */
    private void collapseView(ListView listView, String radioId, int position) {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        if ( first <= position && position <= last) {
            View convertView = listView.getChildAt(position - first);
            slideToggle(convertView, radioId, false);
        }
    }

    protected void slideToggle(View view, String radioId, Boolean isVisible) {

        View detail = view.findViewById(R.id.detail);

        View radio_cover = view.findViewById(R.id.radio_cover);
        View radio_cover_mask = view.findViewById(R.id.radio_cover_mask);

        View radio_play = view.findViewById(R.id.radio_play);
        View radio_pause = view.findViewById(R.id.radio_pause);
        TextView title = (TextView) view.findViewById(R.id.title);
        View profile = view.findViewById(R.id.profile);

        // Expanding and collapsing use the same duration.
        int duration = getResources().getInteger(R.integer.radio_cover_anim);

        if (isVisible) {
            int currentHeight = view.getHeight();

            // Expands from the current height to the height the content measures at the row's
            // width.
            ResizeAnimation resizeAnimation = new ResizeAnimation(view, currentHeight);
            resizeAnimation.setDuration(duration);

            view.setBackgroundColor(Color.WHITE);
            view.startAnimation(resizeAnimation);

            radio_cover.getLayoutParams().height = (int) getResources().getDimension(R.dimen.radio_cover_height);

            radio_cover_mask.setVisibility(View.GONE);
            title.setVisibility(View.GONE);

            Animation fadeInAnimation = AnimationUtils.loadAnimation(
                    mContext, android.R.anim.fade_in);
            fadeInAnimation.setRepeatCount(0);
            fadeInAnimation.setDuration(200);

            // Pause shows only if this row's radio is the one the service holds and it is not
            // paused; otherwise play shows.
            if (radioId.equals(mService.getRadioId()) && !mService.isPaused()) {
                radio_pause.startAnimation(fadeInAnimation);
                radio_pause.setVisibility(View.VISIBLE);
            } else {
                radio_play.startAnimation(fadeInAnimation);
                radio_play.setVisibility(View.VISIBLE);
            }

            profile.startAnimation(fadeInAnimation);
            profile.setVisibility(View.VISIBLE);

            detail.startAnimation(fadeInAnimation);
            detail.setVisibility(View.VISIBLE);

        } else {

            radio_cover_mask.setVisibility(View.VISIBLE);

            Animation fadeOutAnimation = AnimationUtils.loadAnimation(
                    mContext, android.R.anim.fade_out);
            fadeOutAnimation.setDuration(200);

            // Only controls that are currently visible fade out.
            if (radio_play.getVisibility() == View.VISIBLE) {
                radio_play.startAnimation(fadeOutAnimation);
                radio_play.setVisibility(View.GONE);
            }
            if (radio_pause.getVisibility() == View.VISIBLE) {
                radio_pause.startAnimation(fadeOutAnimation);
                radio_pause.setVisibility(View.GONE);
            }

            title.setVisibility(View.VISIBLE);
            profile.setVisibility(View.INVISIBLE);
            detail.setVisibility(View.INVISIBLE);

            // The collapse target is the dimension named by mItemHeightId.
            int destHeight = (int) getResources().getDimension(mItemHeightId);

            int currentHeight = view.getHeight();

            ResizeAnimation resizeAnimation = new ResizeAnimation(view, currentHeight, destHeight);
            resizeAnimation.setDuration(duration);

            view.startAnimation(resizeAnimation);
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        view.requestLayout();
    }


    protected void updateVisibleRadios(ArrayList<Radio> radios) {

        ListView listView = getListView();

        int first = listView.getFirstVisiblePosition();
        int last =listView.getLastVisiblePosition();

        // Acts only while the expanded row is on screen.
        if (first <= mPosition && mPosition <= last) {
            View convertView = listView.getChildAt(mPosition - first);

            View radio_play = convertView.findViewById(R.id.radio_play);
            View radio_pause = convertView.findViewById(R.id.radio_pause);

            // Three cases: the service's radio is not in radios while pause shows, so play shows;
            // paused while pause shows, so play shows; playing while play shows, so pause shows.
            if ((radios.indexOf(mService.getCurrentRadio()) < 0 &&
                    radio_pause.getVisibility() == View.VISIBLE)) {
                radio_play.setVisibility(View.VISIBLE);
                radio_pause.setVisibility(View.GONE);

            } else if (mService.isPaused() && radio_pause.getVisibility() == View.VISIBLE) {
                radio_play.setVisibility(View.VISIBLE);
                radio_pause.setVisibility(View.GONE);

            } else if (!mService.isPaused() && radio_play.getVisibility() == View.VISIBLE) {
                radio_play.setVisibility(View.GONE);
                radio_pause.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void updatePlayingRadioItemState(Boolean status) {

        // Acts only when a row is expanded and its radio has the same id as the service's current
        // radio.
        if (mPosition >= 0 && ((Radio) getListAdapter().getItem(mPosition)).id.equals(mService.getCurrentRadio().id)) {
            ListView listView = getListView();

            int first = listView.getFirstVisiblePosition();
            int last =listView.getLastVisiblePosition();

            if (first <= mPosition && mPosition <= last) {
                View convertView = listView.getChildAt(mPosition - first);

                TextView title = (TextView) convertView.findViewById(R.id.title);
                // A visible title means the row is collapsed, so its controls stay hidden.
                if (title.getVisibility() != View.VISIBLE) {

                    View radio_pause = convertView.findViewById(R.id.radio_pause);
                    View radio_play = convertView.findViewById(R.id.radio_play);

                    if (status) {
                        radio_pause.setVisibility(View.VISIBLE);
                        radio_play.setVisibility(View.GONE);

                    } else {
                        radio_pause.setVisibility(View.GONE);
                        radio_play.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private Context mContext;
    private PlayerService mService;

    private int mType = 0;

    /**
     * Dimension resource for a collapsed row's height.
     */
    private int mItemHeightId;

    /**
     * Position of the expanded row, or -1 when none is.
     */
    private int mPosition = -1;
}
