/*
 * Shows one track per pager page. create packs the track as JSON together with two flags into the
 * arguments, and onCreateView unpacks them to fill the cover, name and artists. The seek bar flag
 * decides whether the page listens for local position broadcasts. Listening starts in onResume or
 * showSeekBar and always ends in onPause, and mListening keeps the receiver from being registered
 * or unregistered twice.
 */
package com.priritix.deepspace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.priritix.deepspace.models.Track;
import com.priritix.deepspace.processor.ImageParams;
import com.priritix.deepspace.utils.ImageLoaderHelper;

/**
 * One page of the player pager: cover, track name and artists. The current track's page also
 * shows the SquareSeekBar around the cover, which follows the player's position broadcasts.
 */
public class TrackPageFragment extends Fragment {

    /**
     * Argument keys for the JSON track and the two flags.
     */
    private static final String TRACK = "track";
    private static final String IS_OFFLINE = "is_offline";
    private static final String SHOW_SEEK_BAR = "show_seek_bar";

    private SquareSeekBar mSeekBar;
    /**
     * True while mReceiver is registered, so repeated start or stop calls do nothing.
     */
    private boolean mListening = false;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int duration = intent.getIntExtra(
                    "com.priritix.deepspace.AUDIO_DURATION", 0);
            int currentPosition = intent.getIntExtra(
                    "com.priritix.deepspace.AUDIO_CURRENT_POSITION", 0);
            // A zero or missing duration would divide by zero, so such broadcasts are ignored. For
            // example, position 30000 with duration 120000 gives progress 0.25.
            if (duration > 0) {
                mSeekBar.setProgress(currentPosition / (float) duration);
            }
        }
    };

    /**
     * Track 没有实现 Parcelable，按应用惯例以 Gson JSON 放进 arguments。
     */
    public static TrackPageFragment create(Track track, boolean isOffline, boolean showSeekBar) {
        TrackPageFragment fragment = new TrackPageFragment();
        Bundle args = new Bundle();
        // Keeping everything in the arguments lets the system rebuild the page from them alone.
        args.putString(TRACK, new Gson().toJson(track));
        args.putBoolean(IS_OFFLINE, isOffline);
        args.putBoolean(SHOW_SEEK_BAR, showSeekBar);
        fragment.setArguments(args);
        return fragment;
    }

    public static TrackPageFragment create(Track track, boolean isOffline) {
        return create(track, isOffline, false);
    }

    /**
     * The public no-argument constructor lets the system recreate the fragment, and its state
     * comes back from the arguments.
     */
    public TrackPageFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.track_page, container, false);
        // Rebuilds the track from the JSON that create stored.
        Track track = new Gson().fromJson(getArguments().getString(TRACK), Track.class);

        ImageView cover = (ImageView) layout.findViewById(R.id.track_cover);
        TextView name = (TextView) layout.findViewById(R.id.track_name);
        TextView artists = (TextView) layout.findViewById(R.id.track_artists);
        mSeekBar = (SquareSeekBar) layout.findViewById(R.id.track_seek_bar);

        name.setText(track.n);
        artists.setText(track.atn);
        // 离线时 pic 是本地缓存路径
        if (getArguments().getBoolean(IS_OFFLINE)) {
            ImageLoader.getInstance().displayImage(ImageLoaderHelper.formatPath(track.pic), cover);
        } else {
            ImageLoader.getInstance().displayImage(ImageParams.TrackBigCover(track.pic), cover);
        }

        // Pages built after the flag was set show the seek bar from the start.
        if (getArguments().getBoolean(SHOW_SEEK_BAR)) {
            mSeekBar.setVisibility(View.VISIBLE);
            mSeekBar.showProgress();
        }
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pages without the seek bar never register, so off-screen pages receive no position
        // broadcasts.
        if (getArguments().getBoolean(SHOW_SEEK_BAR)) {
            startListening();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume and showSeekBar, so no receiver stays registered while the page is
        // paused.
        stopListening();
    }

    /**
     * Called when this page becomes the current track's page. The flag goes into the arguments,
     * so a page the pager builds again later still shows the seek bar.
     */
    public void showSeekBar() {
        getArguments().putBoolean(SHOW_SEEK_BAR, true);
        if (mSeekBar != null) {
            mSeekBar.setVisibility(View.VISIBLE);
            mSeekBar.showProgress();
        }
        // A page that is not yet resumed starts listening in onResume instead.
        if (isResumed()) {
            startListening();
        }
    }

    private void startListening() {
        if (!mListening) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver,
                    new IntentFilter("com.priritix.deepspace.CHANGE_AUDIO_CURRENT_POSITION"));
            mListening = true;
        }
    }

    private void stopListening() {
        if (mListening) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
            mListening = false;
        }
    }
}
