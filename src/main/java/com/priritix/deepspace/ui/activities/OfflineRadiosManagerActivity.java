/*
 * Shows the offline radio manager fragment and keeps a small player bar in sync with the shared
 * PlayerService. onCreate places the fragment, starts the service, and builds the bar and a
 * broadcast receiver; onStart binds and onStop unbinds, while onResume and onPause register and
 * drop the receiver. On connection the service state is copied into the bar and the fragment, and
 * mBound is set. Later broadcasts refresh the track, the progress bar and the play/pause state,
 * which is also passed on to the fragment.
 */
package com.priritix.deepspace.ui.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.priritix.deepspace.PlayerInterfaceActivity;
import com.priritix.deepspace.R;
import com.priritix.deepspace.models.Track;
import com.priritix.deepspace.service.PlayerService;
import com.priritix.deepspace.ui.fragments.OfflineRadiosManagerFragment;
import com.priritix.deepspace.utils.ImageLoaderHelper;

public class OfflineRadiosManagerActivity extends BaseActivity {

    /**
     * Created on first launch or taken back after recreation; both the connection callback and
     * every play/pause state update call into it.
     */
    OfflineRadiosManagerFragment managerFragment = null;

    /**
     * Registered only between onResume and onPause, so updates reach the bar while the activity is
     * in the foreground.
     */
    private BroadcastReceiver mReceiver;

    // player service
    private PlayerService mService;
    /**
     * True from onServiceConnected until onStop or a disconnect; the track-refresh broadcasts read
     * mService only while it is set.
     */
    private boolean mBound = false;

    //widget
    View mPlayerWidget;
    ImageView mTrackCover;
    ImageView mPlay;
    ImageView mPause;
    TextView mTrackName;
    TextView mTrackArtists;
    SeekBar mSeekBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offline_radios);

        if (savedInstanceState == null) {
            // init fragment only if there is no savedInstanceState
            managerFragment = OfflineRadiosManagerFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, managerFragment)
                    .commit();
        } else {
            // the restored fragment, which the service connection hands the service to
            managerFragment = (OfflineRadiosManagerFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

        ActionBar toolbar = getSupportActionBar();
        toolbar.setElevation(3.6f);

        // Only an intent without an action shows the up arrow.
        if(getIntent().getAction() == null){
            toolbar.setDisplayHomeAsUpEnabled(true);
            toolbar.setHomeButtonEnabled(true);
        }

        // start playerService
        startService(new Intent(this, PlayerService.class));

        // Run once, before onResume registers mReceiver and before the connection writes to the
        // widget views.
        initPlayerWidget();
        initBroadcastReceiver();

    }


    @Override
    public void onStart(){
        super.onStart();

        Intent intent = new Intent(this, PlayerService.class);
        // Because onCreate also started the service, the unbind in onStop leaves it running.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume(){
        super.onResume();


        // One receiver under five filters, all removed by the single unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("com.priritix.deepspace.ACTION_INIT_RADIO"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("com.priritix.deepspace.ACTION_NEXT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("com.priritix.deepspace.ACTION_PAUSE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("com.priritix.deepspace.ACTION_PLAY"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("com.priritix.deepspace.CHANGE_AUDIO_CURRENT_POSITION"));
    }

    @Override
    public void onPause(){
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    public void onStop(){
        super.onStop();

        // The flag is cleared first so clicks stop going to the service. onStart always binds, so
        // the unbind happens even if no connection was made.
        mBound = false;
        // Unbind from the service
        unbindService(mConnection);
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to PlayerService, cast the IBinder and get the PlayerService instance
            PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service;
            mService = binder.getService();

            // Broadcasts sent while unbound were missed, so the bar and the fragment are rebuilt
            // from the service's state here.
            String radioId = mService.getOfflineRadioId();
            Track currentTrack = mService.getCurrentTrack();

            if(currentTrack != null){
                //update widget
                updatePlayerWidget(currentTrack);
                // Playing unless the service reports paused; this call also updates the fragment's
                // playing state.
                updatePlayerWidget(mService.isPaused() ? false : true);
            }

            // Only a non-empty id whose playback is running becomes the fragment's current radio;
            // the id must not be null.
            if(!radioId.equals("") && !mService.isPaused()){
                //the service is already play an offline radio
                //we set the id and update the fragment
                managerFragment.setCurrentRadioId(radioId);
            }

            // The fragment receives the service on every connection, including rebinds after a
            // restart.
            managerFragment.setService(mService);


            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Runs when the service's process is lost, not on unbind; the stale mService is left,
            // but the guarded uses stop.
            mBound = false;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean activityHandledItem = false;

        // Home behaves as back and counts as handled; every other item's result comes from the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            activityHandledItem = true;
        }else{
            activityHandledItem = super.onOptionsItemSelected(item);
        }

        return activityHandledItem;
    }

    private void initPlayerWidget(){

        mPlayerWidget = findViewById(R.id.widget);
        // Tapping the bar opens the full player screen.
        mPlayerWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //navigate to the player
                startActivity(new Intent(OfflineRadiosManagerActivity.this, PlayerInterfaceActivity.class));
            }
        });

        mTrackCover = (ImageView) mPlayerWidget.findViewById(R.id.cover);

        mPlay = (ImageView) mPlayerWidget.findViewById(R.id.play);
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mService.play();


            }
        });

        mPause = (ImageView) mPlayerWidget.findViewById(R.id.pause);
        mPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mService.pause();
            }
        });

        mSeekBar = (SeekBar) mPlayerWidget.findViewById(R.id.seek_bar);
        // Every touch is consumed, so the seek bar only displays progress and cannot be dragged.
        mSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mTrackName = (TextView) mPlayerWidget.findViewById(R.id.name);
        mTrackArtists = (TextView) mPlayerWidget.findViewById(R.id.artists);
    }


    private void initBroadcastReceiver(){

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Track changes re-read the track from the service; play and pause only set the
                // playing state.
                switch (intent.getAction()){
                    case "com.priritix.deepspace.ACTION_NEXT":
                        // before binding there is no service; the connection then shows its track
                        if(mBound) updatePlayerWidget(mService.getCurrentTrack());
                        break;

                    case "com.priritix.deepspace.ACTION_PAUSE":
                        updatePlayerWidget(false);
                        break;

                    case "com.priritix.deepspace.ACTION_PLAY":
                        updatePlayerWidget(true);
                        break;

                    case "com.priritix.deepspace.ACTION_INIT_RADIO":
                        // before binding there is no service; the connection then shows its track
                        if(mBound) updatePlayerWidget(mService.getCurrentTrack());
                        break;

                    case "com.priritix.deepspace.CHANGE_AUDIO_CURRENT_POSITION":
                        // Missing extras default to 0, and a zero duration skips the update, so
                        // there is no division by zero.
                        int duration = intent.getIntExtra("com.priritix.deepspace.AUDIO_DURATION", 0);
                        int currentPosition = intent.getIntExtra("com.priritix.deepspace.AUDIO_CURRENT_POSITION", 0);

                        if(duration > 0){
                            // A whole percent, rounded down: position 45000 of duration 180000
                            // gives 4500000/180000 = 25.
                            mSeekBar.setProgress((currentPosition*100)/duration);
                        }

                        break;
                }
            }
        };
    }

    private void updatePlayerWidget(Track currentTrack){
        // The bar appears on the first track shown and stays visible afterwards.
        if(mPlayerWidget.getVisibility() == View.GONE){
            //first use of the widget
            mPlayerWidget.setVisibility(View.VISIBLE);
        }

        mTrackName.setText(currentTrack.n);
        mTrackArtists.setText(currentTrack.atn);
        //if the service is offline load the cover from SD card
        if(mService.getIsOffline()){
            ImageLoader.getInstance().displayImage(ImageLoaderHelper.formatPath(currentTrack.pic), mTrackCover);
        }else{
            ImageLoader.getInstance().displayImage(currentTrack.pic, mTrackCover);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and forwards the same state to
     * managerFragment, so play/pause broadcasts reach the fragment even before binding.
     */
    private void updatePlayerWidget(Boolean isPlaying){
        if(isPlaying){
            mPlay.setVisibility(View.GONE);
            mPause.setVisibility(View.VISIBLE);
        }else{
            mPlay.setVisibility(View.VISIBLE);
            mPause.setVisibility(View.GONE);
        }

        //update the playing state in the fragment
        managerFragment.updatePlayingState(isPlaying);
    }
}
