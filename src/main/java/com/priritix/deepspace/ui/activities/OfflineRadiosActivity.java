/*
 * Lists offline radios in a fragment and keeps a small player bar in sync with the shared
 * PlayerService. onCreate places the fragment, starts the service so it outlives any binding, and
 * builds the player bar and a broadcast receiver. onStart binds and onStop unbinds, while onResume
 * and onPause register and drop the receiver. Once connected, the service is handed to the
 * fragment and mBound is set, and play and pause forward to the service only while mBound is true.
 * Broadcasts from the service then refresh the shown track, the play/pause button and the progress
 * bar.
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
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.priritix.deepspace.PlayerInterfaceActivity;
import com.priritix.deepspace.PresentActivity;
import com.priritix.deepspace.R;
import com.priritix.deepspace.models.Track;
import com.priritix.deepspace.service.PlayerService;
import com.priritix.deepspace.ui.fragments.OfflineRadiosFragment;
import com.priritix.deepspace.utils.ImageLoaderHelper;

public class OfflineRadiosActivity extends ActionBarActivity {

    /**
     * Created fresh on first launch or fetched from the fragment manager after recreation; the
     * connection callback calls into it, so it must not be null by then.
     */
    OfflineRadiosFragment mOfflineRadiosFragment = null;

    /**
     * Built once in onCreate and registered only between onResume and onPause, so the player bar
     * updates only while the activity is in the foreground.
     */
    private BroadcastReceiver mReceiver;

    // player service
    private PlayerService mService;
    /**
     * True only from onServiceConnected until onStop or a disconnect; it guards mService use in
     * play, pause and the track-refresh broadcasts.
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
            mOfflineRadiosFragment = OfflineRadiosFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, mOfflineRadiosFragment)
                    .commit();
        } else {
            // the restored fragment, which the service connection hands the service to
            mOfflineRadiosFragment = (OfflineRadiosFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

        ActionBar toolbar = getSupportActionBar();
        toolbar.setElevation(3.6f);

        // Only an intent without an action gets the up arrow; a launch that carries an action
        // leaves it off.
        if(getIntent().getAction() == null){
            toolbar.setDisplayHomeAsUpEnabled(true);
            toolbar.setHomeButtonEnabled(true);
        }

        // start playerService
        startService(new Intent(this, PlayerService.class));

        // The widget views and mReceiver are built here, once, before onResume registers the
        // receiver and before the connection callback writes to the views.
        initPlayerWidget();
        initBroadcastReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_offline_radios, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home acts as back. Each item handled here returns true; unknown items go to the
        // superclass.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }else{
            switch (item.getItemId()){
                case android.R.id.home:
                    onBackPressed();
                    break;
                case R.id.offline_down:
                    Intent intent = new Intent(OfflineRadiosActivity.this, PresentActivity.class);
                    // With CLEAR_TOP, if a PresentActivity already sits in the task, the
                    // activities above it, this one included, are finished instead of a second
                    // copy being stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }


    @Override
    public void onStart(){
        super.onStart();

        Intent intent = new Intent(this, PlayerService.class);
        // The service was also started in onCreate, so the unbind in onStop does not end it.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume(){
        super.onResume();

        // One receiver under five filters; the single unregister in onPause removes it from all of
        // them.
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

        // Cleared before unbinding, so play() and pause() stop reaching the service at once. onStart
        // always binds, so the binding is dropped even when the connection never came up.
        mBound = false;
        // Unbind from the service
        unbindService(mConnection);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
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

            // Rebuilds the UI from the service's current state, since broadcasts sent while
            // unbound never arrived here: the bar first, then the fragment.
            String radioId = mService.getOfflineRadioId();
            Track currentTrack = mService.getCurrentTrack();

            if(currentTrack != null){
                //update widget
                updatePlayerWidget(currentTrack);
                // The button shows pause while the service plays and play while it is paused.
                updatePlayerWidget(mService.isPaused() ? false : true);
            }

            // A non-empty id with playback running marks that radio as current in the fragment; a
            // paused radio is not marked. The id must not be null, or equals would throw.
            if(!radioId.equals("") && !mService.isPaused()){
                //the service is already play an offline radio
                //we set the id and update the fragment
                mOfflineRadiosFragment.setCurrentRadioId(radioId);
            }

            // The fragment gets the service on every connection, including each rebind after a
            // stop and start.
            mOfflineRadiosFragment.setService(mService);


            // Set only once mService holds the new instance.
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service's process is lost, not on unbind; mService keeps its old
            // reference, but clearing mBound stops the guarded uses.
            mBound = false;
        }
    };

    /**
     * Plays a radio by id. If the service already holds that radio it is resumed only when paused,
     * so a running stream is not restarted: with radio "a" paused, play("a") calls play(), while
     * play("b") switches the service to "b". Before binding the call is dropped without error.
     */
    public void play(String radioId){
        if(mBound){

            //we check if the played radio is the same than the fragment radio
            if(mService.getOfflineRadioId().equals(radioId)){
                //we resume it if it is paused
                if(mService.isPaused()){
                    mService.play();
                }
            }else{
                //we tell to the service to play an new radio
                mService.playOfflineRadioThroughId(radioId);
            }
        }
    }

    public void pause(){
        if(mBound){
            // Ignored while not bound.
            mService.pause();
        }
    }

    private void initPlayerWidget(){

        mPlayerWidget = findViewById(R.id.widget);
        // Tapping the bar itself opens the full player screen.
        mPlayerWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //navigate to the player
                startActivity(new Intent(OfflineRadiosActivity.this, PlayerInterfaceActivity.class));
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
        // Consuming every touch makes the seek bar display-only: it cannot be dragged, and its
        // progress moves only through the position broadcasts.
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
                // Track-changing actions re-read the track from the service; play and pause
                // broadcasts only swap the button.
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
                        // Both extras default to 0, so a broadcast without a duration leaves the
                        // bar untouched and never divides by zero.
                        int duration = intent.getIntExtra("com.priritix.deepspace.AUDIO_DURATION", 0);
                        int currentPosition = intent.getIntExtra("com.priritix.deepspace.AUDIO_CURRENT_POSITION", 0);

                        if(duration > 0){
                            // Progress is a whole percent, rounded down by integer division:
                            // position 30000 of duration 120000 gives 3000000/120000 = 25.
                            mSeekBar.setProgress((currentPosition*100)/duration);
                        }

                        break;
                }
            }
        };
    }

    private void updatePlayerWidget(Track currentTrack){
        // The bar stays hidden until a track is first shown and is then left visible.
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

    private void updatePlayerWidget(Boolean isPlaying){
        // Exactly one of the two buttons is visible, the one for the action available. A null
        // Boolean would throw on unboxing; the callers here pass only true, false or a computed
        // boolean.
        if(isPlaying){
            mPlay.setVisibility(View.GONE);
            mPause.setVisibility(View.VISIBLE);
        }else{
            mPlay.setVisibility(View.VISIBLE);
            mPause.setVisibility(View.GONE);
        }
    }
}
