/*
 * Runs a listening test. Setup builds the API, loads the profile, prepares a MediaPlayer, shows
 * the guide fragment and starts fetching the tracks in the background. Starting the test shows the
 * first track, and each answer swaps in the next track fragment and posts that answer. mPosition
 * and mTracks are shared by the click handlers, changeFragment and the save callback. When a save
 * reply comes back with mPosition at the end of the list, the activity stores the tested time in
 * the profile, returns it as the result and goes back.
 */
package com.priritix.deepspace;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.priritix.deepspace.apis.GeniusApi;
import com.priritix.deepspace.genes.GuideFragment;
import com.priritix.deepspace.genes.TrackFragment;
import com.priritix.deepspace.models.GeneTrack;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.utils.PrefHelper;

import java.util.ArrayList;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Plays the fetched tracks one at a time and asks for an up or down choice on each. Every choice
 * up to the last track moves mPosition forward and saves that answer to the server.
 */
public class GeneActivity extends Activity
        implements MediaPlayer.OnPreparedListener,
        GuideFragment.onStartTestListener,
        TrackFragment.onSelectorListener {
    /**
     * These choice codes are sent to the server as the answer for a track.
     */
    private static final int UP = 1;
    private static final int DOWN = 2;

    private MediaPlayer mMediaPlayer;
    private ArrayList<GeneTrack> mTracks;
    private int mPosition = 0;
    private GeniusApi mApi;
    private User mCurrentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup runs only when no fragment is attached to the content container yet.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            mTracks = new ArrayList<GeneTrack>();
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Global.SEARCH_HOST)
                    .build();
            mApi = restAdapter.create(GeniusApi.class);
            mCurrentUser = PrefHelper.getUserProfile(this);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(this);
            getFragmentManager().beginTransaction().add(android.R.id.content, new GuideFragment()).commit();
            getGeneTracks();
        }
    }

    @Override
    public void onStop() {
        // Leaving the screen ends the test, because onStop finishes the activity. onDestroy then
        // releases the player.
        super.onStop();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }


    @Override
    public void onStartTest() {
        changeFragment();
    }

    @Override
    public void onClickUp() {
        // A tap after the last answer, while its reply is still on the way, counts for nothing.
        if (mPosition == mTracks.size()) return;
        mPosition++;
        changeFragment();
        // The finish flag is "true" only for the last answer. With 3 tracks, the third answer
        // moves mPosition from 2 to 3, which equals the size, so the flag is "true". Earlier
        // answers send null. The answered track is at mPosition - 1.
        String finished = mTracks.size() == mPosition ? "true" : null;
        saveGeneResult(mPosition - 1, UP, finished);
    }

    @Override
    public void onClickDown() {
        if (mPosition == mTracks.size()) return;
        mPosition++;
        changeFragment();
        String finished = mTracks.size() == mPosition ? "true" : null;
        saveGeneResult(mPosition - 1, DOWN, finished);
    }

    private void changeFragment() {
        // Nothing happens when every track is answered or the list is still empty. If the test is
        // started before the tracks arrive, the guide fragment stays on screen.
        if (mPosition != mTracks.size() && mTracks.size() > 0) {
            GeneTrack track = mTracks.get(mPosition);
            mMediaPlayer.reset();
            try {
                mMediaPlayer.setDataSource(track.url);
                // The track loops until the user answers. Playback starts in onPrepared once
                // prepareAsync finishes. A track that cannot be set is not prepared.
                mMediaPlayer.setLooping(true);
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Fragment fragment = TrackFragment.newInstance(track.color);
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    private void getGeneTracks() {
        retrofit.Callback<GeneTrack.Collection> cb = new retrofit.Callback<GeneTrack.Collection>() {
            @Override
            public void success(GeneTrack.Collection collection, Response response) {
                // The fetched list replaces the empty list made in onCreate. Until it arrives,
                // mTracks.size() is 0.
                mTracks = collection.tracks;
            }

            @Override
            public void failure(RetrofitError error) {
                Common.showErrorTips(GeneActivity.this, error);
            }
        };
        mApi.getGeneTracks(mCurrentUser.id, cb);
    }


    private void saveGeneResult(int position, int choice, String finish){
        retrofit.Callback cb = new retrofit.Callback () {

            @Override
            public void success(Object object, Response response) {
                // The check reads mPosition when the reply arrives, not the position that was
                // saved.
                if (mPosition == mTracks.size()){
                    mCurrentUser.tasted_at = Common.getDateTime();
                    PrefHelper.saveAuthorityUser(GeneActivity.this, mCurrentUser);

                    Intent intent = new Intent();
                    intent.putExtra(UserRadiosFragment.KEY_GENE_TASTED_AT, mCurrentUser.tasted_at);
                    // Result code 1 carries the new tested time under the key that
                    // UserRadiosFragment defines.
                    setResult(1, intent);
                    onBackPressed();
                }

            }

            @Override
            public void failure(RetrofitError error) {
                // A failed save is only logged. The position has already moved on, so the answer
                // is not sent again.
                error.printStackTrace();
            }
        };
        // The track id at the answered index is sent with choice 1 for up or 2 for down.
        mApi.saveGeneResult(mCurrentUser.id, mTracks.get(position).tid, choice, finish, cb);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

}
