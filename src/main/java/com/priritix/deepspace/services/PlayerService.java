/*
 * Streams a radio's track queue from an Android service and mirrors its state in a foreground
 * notification and in local broadcasts. playRadio or changeToHeartMode runs one of three
 * AsyncTasks; an INITIAL result replaces the queue and prepares its head, and onPrepared then
 * starts playback, the per-second position timer, the notification and a track-change broadcast.
 * When a track completes or next is requested, nextTrack reports progress, drops the head, refills
 * the queue once it is below three tracks and prepares the new head. Commands come through the
 * binder, notification buttons routed to onStartCommand, and call-state changes; a handler posts a
 * delayed stop as a sleep timer.
 */
package com.priritix.deepspace.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.priritix.deepspace.PresentActivity;
import com.priritix.deepspace.R;
import com.priritix.deepspace.RadioTimerActivity;
import com.priritix.deepspace.apis.GeniusApi;
import com.priritix.deepspace.models.Notice;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.models.Track;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.processor.ImageParams;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.receivers.MusicIntentReceiver;
import com.priritix.deepspace.utils.PrefHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    public static final String TAG = "PlayerService";

    /**
     * Each ACTION string serves two roles: it is the action of a start intent for this service,
     * built into the notification buttons, and it is a local broadcast that tells listeners what
     * the player did.
     */
    public static final String ACTION_CANCEL = "com.priritix.deepspace.ACTION_CANCEL";
    public static final String ACTION_NEXT = "com.priritix.deepspace.ACTION_NEXT";
    public static final String ACTION_LIKE = "com.priritix.deepspace.ACTION_LIKE";
    public static final String ACTION_UNLIKE = "com.priritix.deepspace.ACTION_UNLIKE";
    public static final String ACTION_PLAY = "com.priritix.deepspace.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.priritix.deepspace.ACTION_PAUSE";
    public static final String ACTION_INIT_RADIO = "com.priritix.deepspace.ACTION_INIT_RADIO";
    /**
     * Extra keys: the two AUDIO keys carry milliseconds in the CHANGE_AUDIO_CURRENT_POSITION
     * broadcast, and CURRENT_AUDIO_NAME carries the current track, serialized to JSON by Gson, in
     * the ACTION_NEXT broadcast.
     */
    public static final String AUDIO_CURRENT_POSITION = "com.priritix.deepspace.AUDIO_CURRENT_POSITION";
    public static final String AUDIO_DURATION = "com.priritix.deepspace.AUDIO_DURATION";
    public static final String CHANGE_AUDIO_CURRENT_POSITION = "com.priritix.deepspace.CHANGE_AUDIO_CURRENT_POSITION";
    public static final String CURRENT_AUDIO_NAME = "com.priritix.deepspace.CURRENT_AUDIO_NAME";

    private LocalBroadcastManager mBroadcast;
    /**
     * Shared by the three track-fetching tasks and by changeLikeState; sendNextAudioReq builds its
     * own adapter on the same endpoint.
     */
    private RestAdapter mRestAdapter;
    private RemoteViews mRemoteView;
    private RemoteViews mSmallRemoteView;
    private static final int NOTIFICATION_ID = 1;
    /**
     * Acquired in onCreate and released in onDestroy, so Wi-Fi is held for streaming for the whole
     * life of the service.
     */
    private WifiManager.WifiLock mWifiLock;

    private IBinder mBinder;
    private Context mContext;
    private User mCurrentUser;
    private Handler mHandler;
    private Runnable mRunnable;
    private MediaPlayer mMediaPlayer;
    private MusicIntentReceiver mReceiver;
    private SharedPreferences mRadioTimerSettings;
    /**
     * Set only when a ringing call paused active playback, so the end of the call resumes just
     * that playback and not a track the user paused.
     */
    private Boolean mCallComeIn = false;
    private Boolean isPause = false;
    /**
     * One intent is reused by every timer tick; its two extras are overwritten each second before
     * it is broadcast.
     */
    private Intent mPlayPosition;
    private PhoneStateListener mPhoneStateListener;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotifyBuilder;
    private Notification mNotification;
    /**
     * When true, tracks come from the favorite-track request instead of the radio or private
     * request.
     */
    private Boolean mHeartMode = false;
    /**
     * Taken from the last fetched collection; TrackTask updates it on every response, while the
     * other two tasks update it only on an INITIAL load.
     */
    private Boolean mFavorite = false;
    /**
     * Set by sendInitRadioCast so that the first track prepared after a new load sends no
     * ACTION_NEXT broadcast; spreadChangedTrack clears it.
     */
    private Boolean mInitRadio = false;
    /**
     * onCompletion sets 0 just before calling nextTrack, and nextTrack sets it back to 1 after
     * preparing the next track, so only an advance caused by a finished track reports 0 to the
     * server.
     */
    private int mNextType = 1;  //0为非手动行为，1为手动行为

    private Timer timer;
    private TimerTask timerTask;

    private Radio mCurrentRadio = null;
    private Track mCurrentTrack = null;
    /**
     * Play queue: index 0 is the current track, and nextTrack removes it when moving on.
     */
    private ArrayList<Track> mTracks;

    /**
     * Load modes, passed as the first task argument. INITIAL replaces the queue and starts
     * playback; APPEND only adds tracks to the end.
     */
    private static final String INITIAL = "initial_radio";
    private static final String APPEND = "append_radio";

    private MediaPlayer.OnCompletionListener mCompletionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mNextType = 0;
                    nextTrack();
                }
            };

    @Override
    public void onCreate() {
        // The player's listeners, the receiver, the notification builder and its click intent are
        // all set up before any radio is played. initRemoteViews wires the notification buttons
        // once for the service's lifetime.
        mBroadcast = LocalBroadcastManager.getInstance(this);
        mBinder = new PlayerBinder();
        mContext = this;
        mTracks = new ArrayList<Track>();
        mCurrentUser = PrefHelper.getUserProfile(PlayerService.this);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mReceiver = new MusicIntentReceiver();
        // The receiver also gets this service's own ACTION_NEXT broadcasts from
        // spreadChangedTrack, because both go through the same local broadcast manager.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver,
                new IntentFilter(ACTION_NEXT));
        mRestAdapter = new RestAdapter.Builder().setEndpoint(Global.SEARCH_HOST).build();
        mRadioTimerSettings = this.getSharedPreferences("RadioTimerKey", MODE_PRIVATE);
        WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PlayerService");
        mWifiLock.acquire();

        mPlayPosition = new Intent(CHANGE_AUDIO_CURRENT_POSITION);
        mNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        mNotifyBuilder = new NotificationCompat.Builder(this);

        // Tapping the notification body brings PresentActivity forward; CLEAR_TOP with SINGLE_TOP
        // reuses an existing instance instead of stacking another one.
        Intent intent = new Intent(getApplicationContext(), PresentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotifyBuilder.setContentIntent(pi);
        initRemoteViews();

        // Pauses playback while the phone rings and resumes it once the call ends
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (mMediaPlayer!=null && mMediaPlayer.isPlaying() && !isPause) {
                        mCallComeIn = true;
                        pause();
                    }
                } else if(state == TelephonyManager.CALL_STATE_IDLE) {
                    if (mMediaPlayer!=null) {
                        if (mCallComeIn) {
                            play();
                            mCallComeIn = false;
                        }
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        // getting the system service TELEPHONY_SERVICE
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(mgr != null) {
            mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        mHandler = new Handler();
        // setRadioTimerHandler posts this with a delay as the sleep timer; when it runs, playback
        // stops and the foreground notification is removed.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                stop();
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification buttons start this service with one of the ACTION strings. An intent with
        // no action, or a null intent, does nothing here.
        if (intent!=null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case ACTION_PLAY:
                        play();
                        break;
                    case ACTION_PAUSE:
                        pause();
                        break;
                    case ACTION_CANCEL:
                        stop();
                        break;
                    case ACTION_NEXT:
                        nextTrack();
                        break;
                    case ACTION_LIKE:
                        like();
                        break;
                    case ACTION_UNLIKE:
                        unlike();
                        break;
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Bound clients get the service instance itself and call its public methods directly.
     */
    public class PlayerBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Returning false makes MediaPlayer call the OnCompletionListener after an error, so a failed
     * track moves on to the next one through mCompletionListener with mNextType set to 0.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs once prepareAsync finishes, after initPlayer or nextTrack. updateRemoteView reads
        // mCurrentTrack, which those callers set before preparing.
        mp.start();
        startTimer();
        updateRemoteView();
        spreadChangedTrack();
        isPause = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
        // The position timer and the sleep stop end before the player they read is released.
        stopTimer();
        mHandler.removeCallbacks(mRunnable);
        if(mMediaPlayer != null) mMediaPlayer.release();
        mMediaPlayer = null;
        mWifiLock.release();
        mNotificationManager.cancel(NOTIFICATION_ID);
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(mgr != null) {
            mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Schedules a fresh sleep timer, leaves heart mode and reloads the queue. mCurrentRadio must
     * be set here before start reads its id.
     */
    public void playRadio(Radio r) {
        setRadioTimerHandler();
        mCurrentRadio = r;
        mHeartMode = false;
        start(INITIAL);
    }

    /**
     * Keeps the current radio but reloads the whole queue from the matching source, so playback
     * restarts from the first fetched track.
     */
    public void changeToHeartMode(Boolean heartMode) {
        this.mHeartMode = heartMode;
        start(INITIAL);
    }

    /**
     * Picks the source from two facts. A radio with a null id loads private tracks, or favorites
     * with an empty radio argument; a radio with an id loads its own tracks or its favorites.
     * mCurrentRadio must be non-null. The tasks only enqueue requests, and their results arrive
     * later in callbacks.
     */
    private void start(String mode) {
        if (mCurrentRadio.id == null) {
            if (mHeartMode) {
                new FavoriteTrackTask().execute(mode, "");
            } else {
                new PrivateTrackTask().execute(mode);
            }
        } else {
            if (mHeartMode) {
                new FavoriteTrackTask().execute(mode, mCurrentRadio.id);
            } else {
                new TrackTask().execute(mode, mCurrentRadio.id);
            }


        }
    }

    /**
     * Requires a non-empty queue, which every caller checks. reset returns the player to idle, the
     * state in which setDataSource is accepted, and prepareAsync then leads to onPrepared. A
     * failing data source is only printed, so no playback starts.
     */
    public void initPlayer(MediaPlayer mp) {
        mCurrentTrack = mTracks.get(0);
        mp.reset();
        if (mCurrentTrack != null) {
            try {
                mp.setDataSource(mCurrentTrack.url);
                mp.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The current track is reported before it is removed, because the report reads the player's
     * position, which reset clears. Example: with three tracks queued, removing the head leaves
     * two, which is under three, so an APPEND load starts. It runs asynchronously, so the new head
     * is taken from the two tracks already present.
     */
    public void nextTrack() {
        if (mCurrentTrack != null) {
            sendNextAudioReq();
            mTracks.remove(mCurrentTrack);
        }

        if (mTracks.size() < 3) {
            start(APPEND);
        }

        // When the queue is empty, the player is left as it is and mNextType keeps its value.
        if (mTracks!=null && mTracks.size()!=0) {
            mCurrentTrack = mTracks.get(0);
            mMediaPlayer.reset();
            if (mCurrentTrack != null) {
                try {
                    mMediaPlayer.setDataSource(mCurrentTrack.url);
                    mMediaPlayer.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mNextType = 1;
        }
    }

    /**
     * Reports the fraction played as text, position over duration; for example, 90,000 ms of
     * 180,000 ms gives "0.5". Together with mNextType, this tells the server whether the track was
     * skipped by hand or finished. The response is ignored and failures are only printed.
     */
    private void sendNextAudioReq() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Global.SEARCH_HOST).build();

        GeniusApi api = restAdapter.create(GeniusApi.class);

        Callback<Object> cb = new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                // Do Nothing
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
            }
        };

        User u = PrefHelper.getUserProfile(mContext);
        int current = mMediaPlayer.getCurrentPosition();
        int duration = mMediaPlayer.getDuration();

        api.nextTrack(
                PrefHelper.getAuthenticationToken(mContext),
                u.id,
                mCurrentRadio.id,
                mCurrentTrack.tid,
                String.valueOf((float)current/duration),
                mNextType,
                cb);
    }

    /**
     * Example: after a new load, sendInitRadioCast sets mInitRadio, so the first onPrepared only
     * clears it. The second and later prepared tracks each broadcast ACTION_NEXT with the track as
     * JSON.
     */
    public void spreadChangedTrack() {
        if(mInitRadio) {
            mInitRadio = false;
        } else {
            Intent intent = new Intent(ACTION_NEXT);
            if (getCurrentTrack() != null) {
                Gson gson = new Gson();
                intent.putExtra(CURRENT_AUDIO_NAME, gson.toJson(getCurrentTrack()));
            }
            mBroadcast.sendBroadcast(intent);
        }

    }

    public Radio getCurrentRadio() {
        return this.mCurrentRadio;
    }

    public Track getCurrentTrack() {
        return this.mCurrentTrack;
    }

    /**
     * Index 1 is used because index 0 holds the current track; the result is null when nothing is
     * queued after it.
     */
    public Track getNextTrack() {
        return this.mTracks.size() > 1 ? this.mTracks.get(1) : null;
    }

    /**
     * Sets the track's like flag and both notification layouts, reposts the notification, sends
     * the toggle to the server and tells listeners. A current track and a built notification are
     * required.
     */
    public void like() {
        showLikeButton(true);
        sendNotification();
        changeLikeState(true);
        mBroadcast.sendBroadcast(new Intent(ACTION_LIKE));
    }

    public void unlike() {
        showLikeButton(false);
        sendNotification();
        changeLikeState(false);
        mBroadcast.sendBroadcast(new Intent(ACTION_UNLIKE));
    }

    /**
     * isPause is set first, so the call-state listener does not treat a user pause as playback to
     * resume. Stopping the timer means no position ticks are broadcast while paused.
     */
    public void pause() {
        isPause = true;
        mMediaPlayer.pause();
        showPauseButton(false);
        sendNotification();
        mBroadcast.sendBroadcast(new Intent(ACTION_PAUSE));
        stopTimer();
    }

    /**
     * Resumes the already prepared track and restarts the per-second position broadcasts. No new
     * source is prepared, so a track must have been prepared before this is called.
     */
    public void play() {
        isPause = false;
        mMediaPlayer.start();
        showPauseButton(true);
        sendNotification();
        mBroadcast.sendBroadcast(new Intent(ACTION_PLAY));
        startTimer();
    }

    /**
     * Removes the foreground notification and tells listeners that playback paused. The player is
     * left stopped, so a track has to be prepared again through initPlayer or nextTrack before
     * playback can restart.
     */
    public void stop() {
        this.stopForeground(true);
        mBroadcast.sendBroadcast(new Intent(ACTION_PAUSE));
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }

        stopTimer();
    }

    public Boolean isPaused() {
        return isPause;
    }

    public boolean getFavorite() {
        return mFavorite;
    }

    public String getRadioId() {
        return mCurrentRadio == null?null:mCurrentRadio.id;
    }

    /**
     * Marks the load as new for spreadChangedTrack and announces it. The tasks call this before
     * the first track is prepared.
     */
    public void sendInitRadioCast() {
        mInitRadio = true;
        Intent intent = new Intent(ACTION_INIT_RADIO);
        mBroadcast.sendBroadcast(intent);
    }

    //to call the method schedule of Timer class
    private void startTimer() {
        //cancel the Timer of the track before
        stopTimer();
        // Any earlier timer is cancelled first, so only one timer ticks at a time, even when both
        // play and onPrepared start it.
        timer = new Timer();
        //initialize the TimerTask's job
        initializeTimerTask();
        //runs the task immediately and then once every second
        timer.schedule(timerTask, 0, 1000);
    }

    //method to stop the Timer and cancel the scheduling
    private void stopTimer() {
        // A cancelled Timer cannot be scheduled again, so the field is cleared and startTimer
        // creates a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    //method used to define the Timer's job
    private void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                // Runs on the Timer's own thread; ticks that arrive while nothing is playing
                // broadcast nothing.
                if (mMediaPlayer.isPlaying()) {
                    mPlayPosition.putExtra(AUDIO_CURRENT_POSITION, mMediaPlayer.getCurrentPosition());
                    mPlayPosition.putExtra(AUDIO_DURATION, mMediaPlayer.getDuration());
                    mBroadcast.sendBroadcast(mPlayPosition);
                }
            }
        };
    }

    private void setRadioTimerHandler() {
        // Stored values 1 to 4 stop playback after 15, 30, 60 or 120 minutes; for example, 2 gives
        // 30 * 60 * 1000 = 1,800,000 ms. Any other value, including the default 0, schedules
        // nothing. A stop posted for an earlier radio is dropped first.
        mHandler.removeCallbacks(mRunnable);
        switch(mRadioTimerSettings.getInt("RadioTimerValue", 0)) {
            case RadioTimerActivity.FIFTEEN:
                mHandler.postDelayed(mRunnable, 15 * 60 * 1000);
                break;
            case RadioTimerActivity.THIRTY:
                mHandler.postDelayed(mRunnable, 30 * 60 * 1000);
                break;
            case RadioTimerActivity.ONE_HOUR:
                mHandler.postDelayed(mRunnable, 60 * 60 * 1000);
                break;
            case RadioTimerActivity.TWO_HOUR:
                mHandler.postDelayed(mRunnable, 120 * 60 * 1000);
                break;
        }
    }

    /**
     * true means playing: pause is shown and play is hidden, in both layouts. The change reaches
     * the screen only when the notification is posted again.
     */
    private void showPauseButton(Boolean state) {
        if (state) {
            mRemoteView.setViewVisibility(R.id.play, View.GONE);
            mRemoteView.setViewVisibility(R.id.pause, View.VISIBLE);
            mSmallRemoteView.setViewVisibility(R.id.play, View.GONE);
            mSmallRemoteView.setViewVisibility(R.id.pause, View.VISIBLE);
        } else {
            mRemoteView.setViewVisibility(R.id.play, View.VISIBLE);
            mRemoteView.setViewVisibility(R.id.pause, View.GONE);
            mSmallRemoteView.setViewVisibility(R.id.play, View.VISIBLE);
            mSmallRemoteView.setViewVisibility(R.id.pause, View.GONE);
        }
    }

    private void showLikeButton(Boolean state) {
        if (state) {
            // Writes the state into the current track, so mCurrentTrack must be non-null.
            // updateRemoteView() reads it back for the next notification.
            mCurrentTrack.like = state;
            mRemoteView.setViewVisibility(R.id.like, View.VISIBLE);
            mRemoteView.setViewVisibility(R.id.unlike, View.GONE);
            mSmallRemoteView.setViewVisibility(R.id.like, View.VISIBLE);
            mSmallRemoteView.setViewVisibility(R.id.unlike, View.GONE);
        } else {
            mCurrentTrack.like = state;
            mRemoteView.setViewVisibility(R.id.unlike, View.VISIBLE);
            mRemoteView.setViewVisibility(R.id.like, View.GONE);
            mSmallRemoteView.setViewVisibility(R.id.unlike, View.VISIBLE);
            mSmallRemoteView.setViewVisibility(R.id.like, View.GONE);
        }
    }

    /**
     * Builds the large and small layouts once. All six PendingIntents share request code 100 but
     * differ in action, so Android keeps them apart. The like view, shown when a track is liked,
     * sends ACTION_UNLIKE, and the unlike view sends ACTION_LIKE, so each tap flips the state.
     */
    private void initRemoteViews() {
        mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.big_notification_player);
        mSmallRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.notification_player);

        Intent cancel = new Intent(ACTION_CANCEL);
        Intent like = new Intent(ACTION_LIKE);
        Intent unlike = new Intent(ACTION_UNLIKE);
        Intent next = new Intent(ACTION_NEXT);
        Intent pause = new Intent(ACTION_PAUSE);
        Intent play = new Intent(ACTION_PLAY);

        PendingIntent pendingCancel = PendingIntent.getService(this, 100, cancel, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingLike = PendingIntent.getService(this, 100, like, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingUnlike = PendingIntent.getService(this, 100, unlike, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingNext = PendingIntent.getService(this, 100, next, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingPause = PendingIntent.getService(this, 100, pause, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingPlay = PendingIntent.getService(this, 100, play, PendingIntent.FLAG_UPDATE_CURRENT);


        mRemoteView.setOnClickPendingIntent(R.id.cancel, pendingCancel);
        mRemoteView.setOnClickPendingIntent(R.id.next, pendingNext);

        mRemoteView.setOnClickPendingIntent(R.id.like, pendingUnlike);
        mRemoteView.setOnClickPendingIntent(R.id.unlike, pendingLike);
        mRemoteView.setOnClickPendingIntent(R.id.pause, pendingPause);
        mRemoteView.setOnClickPendingIntent(R.id.play, pendingPlay);

        mSmallRemoteView.setOnClickPendingIntent(R.id.cancel, pendingCancel);
        mSmallRemoteView.setOnClickPendingIntent(R.id.next, pendingNext);

        mSmallRemoteView.setOnClickPendingIntent(R.id.like, pendingUnlike);
        mSmallRemoteView.setOnClickPendingIntent(R.id.unlike, pendingLike);
        mSmallRemoteView.setOnClickPendingIntent(R.id.pause, pendingPause);
        mSmallRemoteView.setOnClickPendingIntent(R.id.play, pendingPlay);

    }

    /**
     * Needs a current radio and track. The text, the buttons and the notification are built and
     * shown at once. The cover loads later; when it arrives, both layouts get the bitmap and the
     * notification is reposted through startForeground, while a failed load leaves the
     * notification without a cover. Only the small layout is set as content; sendNotificationView
     * attaches the large one.
     */
    private void updateRemoteView() {
        ImageLoader.getInstance().loadImage(
                ImageParams.TrackSmallCover(mCurrentRadio.cover),
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mRemoteView.setImageViewBitmap(R.id.player_cover, loadedImage);
                        mSmallRemoteView.setImageViewBitmap(R.id.player_cover, loadedImage);
                        sendNotificationView();
                        startForeground(NOTIFICATION_ID, mNotification);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

        mRemoteView.setTextViewText(R.id.radio_name, mCurrentRadio.name);
        mRemoteView.setTextViewText(R.id.audio_name, mCurrentTrack.n);
        mRemoteView.setTextViewText(R.id.artists_name, mCurrentTrack.atn);

        mSmallRemoteView.setTextViewText(R.id.radio_name, mCurrentRadio.name);
        mSmallRemoteView.setTextViewText(R.id.audio_name, mCurrentTrack.n);
        mSmallRemoteView.setTextViewText(R.id.artists_name, mCurrentTrack.atn);

        showPauseButton(true);
        showLikeButton(mCurrentTrack.like);

        mNotification = mNotifyBuilder.setSmallIcon(R.drawable.ic_action_play).
                setContent(mSmallRemoteView).setPriority(Notification.PRIORITY_MAX).build();
        sendNotificationView();
        startForeground(NOTIFICATION_ID, mNotification);
    }

    /**
     * Reposts the last built notification after its layouts change; mNotification comes from
     * updateRemoteView.
     */
    private void sendNotification() {
        sendNotificationView();
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);

    }

    /**
     * bigContentView exists only from API 16 (Jelly Bean) on; older devices show the small layout
     * alone.
     */
    private void sendNotificationView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mNotification.bigContentView = mRemoteView;
    }

    /**
     * Sends the track, user and radio ids to the toggle request. The fifth argument is the string
     * "unlike" when like is true and null otherwise. Failures show an error tip; success does
     * nothing.
     */
    private void changeLikeState(Boolean like) {
        GeniusApi api = mRestAdapter.create(GeniusApi.class);
        Callback<Notice> callback = new Callback<Notice>() {
            @Override
            public void success(Notice n, Response response) {

            }

            @Override
            public void failure(RetrofitError e) {
                Common.showErrorTips(mContext, e);
            }
        };

        if (like) {
            api.likeTrackToggle(PrefHelper.getAuthenticationToken(mContext),
                    mCurrentTrack.tid, mCurrentUser.id, getRadioId(),
                    "unlike", callback);
        } else {
            api.likeTrackToggle(PrefHelper.getAuthenticationToken(mContext),
                    mCurrentTrack.tid, mCurrentUser.id, getRadioId(),
                    null, callback);
        }
    }


    /**
     * Each of the three tasks only starts an asynchronous Retrofit request from doInBackground and
     * returns null; the queue is changed in the callback. args[0] is the mode, and args[1] is the
     * radio id, or empty when the radio has no id.
     */
    private class FavoriteTrackTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(final String... args) {
            RadioService service = mRestAdapter.create(RadioService.class);

            Callback<Track.Collection> cb = new Callback<Track.Collection>() {
                @Override
                public void success(Track.Collection t, Response response) {
                    // The mode is compared by reference, so callers must pass the INITIAL constant
                    // itself, as start does.
                    if (args[0] == INITIAL) {
                        mTracks = t.tracks;
                        mFavorite = t.favorite;
                        sendInitRadioCast();
                        // An empty INITIAL result still replaces the queue and sends the init
                        // broadcast, but prepares nothing.
                        if(mTracks.size() > 0) {
                            initPlayer(mMediaPlayer);
                        }
                    } else {
                        mTracks.addAll(t.tracks);
                    }
                }

                // A failed request changes nothing, so the queue stays as it was.
                @Override
                public void failure(RetrofitError error) {

                }
            };
            User u = PrefHelper.getUserProfile(mContext);
            service.getFavoriteTracks(PrefHelper.getAuthenticationToken(mContext),
                    u.id, args[1], Common.getAcousticsValue(mContext), cb);
            return null;
        }
    }

    /**
     * Loads tracks for a radio whose id is null; it reads only the mode argument.
     */
    private class PrivateTrackTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(final String... args) {
            RadioService service = mRestAdapter.create(RadioService.class);

            Callback<Track.Collection> cb = new Callback<Track.Collection>() {
                @Override
                public void success(Track.Collection t, Response response) {
                    if (args[0] == INITIAL) {
                        mTracks = t.tracks;
                        mFavorite = t.favorite;
                        sendInitRadioCast();
                        if(mTracks.size() > 0) {
                            initPlayer(mMediaPlayer);
                        }
                    } else {
                        mTracks.addAll(t.tracks);
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                }
            };
            User u = PrefHelper.getUserProfile(mContext);
            service.getPrivateTracks(PrefHelper.getAuthenticationToken(mContext), u.id,
                    Common.getAcousticsValue(mContext), cb);
            return null;
        }
    }

    /**
     * Loads a radio's own tracks by its id; unlike the other two tasks, it also takes the favorite
     * flag from APPEND responses.
     */
    private class TrackTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(final String... args) {
            RadioService service = mRestAdapter.create(RadioService.class);

            Callback<Track.Collection> cb = new Callback<Track.Collection>() {
                @Override
                public void success(Track.Collection t, Response response) {
                    mFavorite = t.favorite;
                    if (args[0] == INITIAL) {
                        mTracks = t.tracks;
                        sendInitRadioCast();
                        if(mTracks.size() > 0) {
                            initPlayer(mMediaPlayer);
                        }
                    } else {
                        mTracks.addAll(t.tracks);
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                }
            };
            User u = PrefHelper.getUserProfile(mContext);
            service.getTracks(PrefHelper.getAuthenticationToken(mContext),
                    u.id, args[1], Common.getAcousticsValue(mContext), cb);
            return null;
        }
    }
}
