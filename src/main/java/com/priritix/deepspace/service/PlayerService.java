/*
 * Runs radio playback in the background: it fetches batches of tracks over Retrofit, plays them
 * one at a time through a single MediaPlayer, and keeps a foreground notification with play,
 * pause, next, like and cancel controls. Commands arrive from bound clients through PlayerBinder,
 * and from notification and headset intents through onStartCommand. Phone call state, a sleep
 * timer and MediaPlayer callbacks also drive it. Online play uses mTracks, whose head is always
 * the current track, while offline play walks a cached list by index. isPrepared and isPause gate
 * every control, and onPrepared is the one place where a newly loaded track starts and the
 * notification is rebuilt. State changes go out as LocalBroadcastManager intents under the
 * ACTION_* names, and a once-a-second timer broadcasts the play position.
 */
package com.priritix.deepspace.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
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
import com.priritix.deepspace.providers.OfflineRadioProvider;
import com.priritix.deepspace.receivers.RemoteControlReceiver;
import com.priritix.deepspace.storage.YuFmContract;
import com.priritix.deepspace.utils.PrefHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * One MediaPlayer is reused for every track, and the service is its own prepared and error
 * listener.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private IBinder mBinder;
    private MediaPlayer mMediaPlayer;
    /**
     * Online queue; index 0 is the playing track, which nextOnlineTrack removes before it moves
     * on.
     */
    private ArrayList<Track> mTracks;
    private RestAdapter mRestAdapter;
    private Context mContext;
    private User mCurrentUser;

    /**
     * Set only when a ringing or answered call paused playback, so the end of the call resumes
     * only what the call itself stopped.
     */
    private Boolean mCallComeIn = false;
    private Boolean isPause = false;
    /**
     * False from each reset until onPrepared runs; play, pause, toggle and headset-next do nothing
     * while it is false.
     */
    private Boolean isPrepared = false; /* 预缓冲 */
    private Boolean mHeartMode = false; /* 红心模式 */
    private Boolean mFavorite = false;
    /**
     * Set by sendInitRadioCast so that spreadChangedTrack skips its broadcasts once for the first
     * prepared track of a newly started radio.
     */
    private Boolean mInitRadio = false;
    /**
     * Sent with each skip report: 1 for a skip started by a caller, and 0 when the completion
     * listener advanced because a track ended.
     */
    private int mNextType = 1;
    private String mToken;

    private Radio mCurrentRadio = null;
    private Track mCurrentTrack = null;
    private Handler mHandler;
    private Runnable mRunnable;
    private SharedPreferences mRadioTimerSettings;
    private WifiManager.WifiLock mWifiLock;
    private LocalBroadcastManager mBroadcast;
    private NotificationCompat.Builder mNotifyBuilder;
    private RemoteViews mRemoteView;
    private RemoteViews mSmallRemoteView;
    private Notification mNotification;
    private NotificationManager mNotificationManager;
    private TimerTask timerTask;
    private Timer timer;
    private Intent mPlayPosition;
    private AudioManager mAudioManager;
    private ComponentName mRemoteControlReceiver;
    private PhoneStateListener mPhoneStateListener;
    private static final int NOTIFICATION_ID = 1;
    public static final String TAG = PlayerService.class.getSimpleName();

    private static final String INITIAL = "initial_radio";
    private static final String APPEND = "append_radio";

    /**
     * Bound clients call getService on this to reach the running instance and its public methods
     * directly.
     */
    public class PlayerBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Static, so it is shared by all instances; false while a track request is in flight, which
     * stops nextOnlineTrack from starting a second append fetch.
     */
    private static Boolean mFinishFetchTracks = true;//检查track获取是否结束

    public static final String ACTION_PLAY = "com.priritix.deepspace.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.priritix.deepspace.ACTION_PAUSE";
    public static final String ACTION_PLAYING_TOGGLE = "com.priritix.deepspace.ACTION_PLAYING_TOGGLE";
    public static final String ACTION_CANCEL = "com.priritix.deepspace.ACTION_CANCEL";
    public static final String ACTION_NEXT = "com.priritix.deepspace.ACTION_NEXT";
    public static final String ACTION_LIKE = "com.priritix.deepspace.ACTION_LIKE";
    public static final String ACTION_UNLIKE = "com.priritix.deepspace.ACTION_UNLIKE";
    public static final String ACTION_HEADSET_NEXT = "com.priritix.deepspace.ACTION_HEADSET_NEXT";
    public static final String ACTION_INIT_RADIO = "com.priritix.deepspace.ACTION_INIT_RADIO";
    public static final String CHANGE_AUDIO_CURRENT_POSITION = "com.priritix.deepspace.CHANGE_AUDIO_CURRENT_POSITION";
    public static final String AUDIO_CURRENT_POSITION = "com.priritix.deepspace.AUDIO_CURRENT_POSITION";
    public static final String AUDIO_DURATION = "com.priritix.deepspace.AUDIO_DURATION";
    public static final String CURRENT_AUDIO_NAME = "com.priritix.deepspace.CURRENT_AUDIO_NAME";

    /**
     * Sets up the player, the REST adapter, the notification, the call listener, the sleep-timer
     * handler and media-button routing. Public play methods rely on all of these existing first.
     */
    @Override
    public void onCreate() {
        /* 列表广播 */
        mBroadcast = LocalBroadcastManager.getInstance(this);
        mBinder = new PlayerBinder();
        mContext = this;
        mTracks = new ArrayList<>();


        // initialize offline radio
        mCacheRoot = new File(Environment.getExternalStorageDirectory(), "com.priritix.deepspace");

        /* 当前用户 */
        mCurrentUser = PrefHelper.getUserProfile(this);

        // The completion listener also fires after an unhandled error, because onError returns
        // false, so failures advance the queue as well.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);

        mRestAdapter = new RestAdapter.Builder()
                .setEndpoint(Global.SEARCH_HOST)
                .build();

        mToken = PrefHelper.getAuthenticationToken(this);

        mRadioTimerSettings = getSharedPreferences("RadioTimerKey", MODE_PRIVATE);
        // A full Wi-Fi lock keeps streaming alive while the screen is off. It is held from
        // creation until onDestroy.
        mWifiLock = ((WifiManager) getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "PlayerService");
        mWifiLock.acquire();

        mPlayPosition = new Intent(CHANGE_AUDIO_CURRENT_POSITION);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyBuilder = new NotificationCompat.Builder(this);

        // Tapping the notification body brings back the existing PresentActivity instead of
        // stacking a new one.
        Intent i = new Intent(getApplicationContext(), PresentActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mNotifyBuilder.setContentIntent(pi);

        /* 初始化通知栏 */
        initRemoteViews();

        // Ringing and off-hook are handled alike. If a track is audibly playing, it is paused and
        // mCallComeIn is set, and that flag is what idle checks.
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (mMediaPlayer != null) {
                        // The !isPause test leaves a track the user had already paused untouched,
                        // so the call will not resume it.
                        if (mMediaPlayer.isPlaying() && !isPause) {
                            mCallComeIn = true;
                            pause();
                        }
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    if (mMediaPlayer != null) {
                        // Resumes only a pause caused by a call; play itself does nothing if the
                        // player is not prepared.
                        if (mCallComeIn) {
                            play();
                            mCallComeIn = false;
                        }
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (mMediaPlayer != null) {
                        if (mMediaPlayer.isPlaying() && !isPause) {
                            mCallComeIn = true;
                            pause();
                        }
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Created on the main thread, so the sleep-timer stop posted by setRadioTimerHandler also
        // runs there.
        mHandler = new Handler();
        mRunnable = new Runnable() {

            @Override
            public void run() {

                stop();

            }
        };

        /* 耳机控制 */
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mRemoteControlReceiver = new ComponentName(this, RemoteControlReceiver.class);
        // Hands hardware media buttons to RemoteControlReceiver; it is unregistered again in
        // onDestroy.
        mAudioManager.registerMediaButtonEventReceiver(mRemoteControlReceiver);
    }

    /**
     * Notification buttons reach this method through the PendingIntents built in initRemoteViews.
     * Null intents and empty or unknown actions fall through without effect.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case ACTION_PLAY:
                        play();
                        break;
                    case ACTION_PAUSE:
                        pause();
                        break;
                    case ACTION_PLAYING_TOGGLE:
                        playingToggle();
                        break;
                    case ACTION_HEADSET_NEXT:
                        headsetNext();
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
     * Returning false tells MediaPlayer the error is unhandled, so it then calls
     * mCompletionListener, which moves to the next track.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Only runs after prepareAsync finishes. It starts sound and the progress timer, republishes
     * the foreground notification, and then marks the player prepared and unpaused.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        startTimer();
        updateRemoteView();
        spreadChangedTrack();
        isPause = false;
        isPrepared = true;
    }

    /**
     * Undoes what onCreate set up: the media-button receiver, the timers, the Wi-Fi lock, the
     * notification, the call listener, and finally the player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRemoteControlReceiver != null) {
            mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlReceiver);
        }
        stopTimer();
        mHandler.removeCallbacks(mRunnable);
        mWifiLock.release();
        mNotificationManager.cancel(NOTIFICATION_ID);
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
    }

    /**
     * Starting an online radio clears offline mode and re-arms the sleep timer. The initial fetch
     * is asynchronous, so playback begins later in onPrepared.
     */
    public void playRadio(Radio radio) {
        setRadioTimerHandler();
        mCurrentRadio = radio;
        mHeartMode = false;
        mIsOffline = false;
        start(INITIAL);
        // The cover may arrive before any notification is published; it then appears when
        // updateRemoteView next runs.
        updateRemoteViewCover();
    }

    /**
     * Keeps the current radio but replaces the whole queue with a fresh INITIAL fetch in the new
     * mode.
     */
    public void changeToHeartMode(Boolean mode) {
        mHeartMode = mode;
        start(INITIAL);
    }

    private void start(String mode) {
        fetchTracks(mode);
    }

    /**
     * Takes the queue head as the current track and loads it asynchronously. fetchTracks calls it
     * only when the fetched list is non-empty.
     */
    public void initPlayer() {
        mCurrentTrack = mTracks.get(0);
        if (mCurrentTrack != null) {
            mMediaPlayer.reset();
            isPrepared = false;
            try {
                mMediaPlayer.setDataSource(mCurrentTrack.url);
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Offline play steps through the cached list by index, while online play consumes the queue
     * from its head.
     */
    public void nextTrack() {
        if (mIsOffline) {
            nextOfflineTrack();
        } else {
            nextOnlineTrack();
        }
    }

    /**
     * The skip report is sent before the track is removed and before reset, because it reads the
     * current position from the still-loaded player.
     */
    private void nextOnlineTrack() {
        if (mCurrentTrack != null) {
            sendNextAudioReq(mCurrentTrack);
            mTracks.remove(mCurrentTrack);
        }
        /* 预获取 */
        if (mTracks.size() < 3 && mFinishFetchTracks) {
            // Prefetch: with 3 queued and the current one removed, 2 remain, so a batch is
            // appended. The append is asynchronous and does not help this call.
            start(PlayerService.APPEND);
        }
        // If the queue ran dry, nothing new is loaded and the player keeps its old state until an
        // append arrives.
        if (mTracks == null || mTracks.size() == 0) {
            return;
        }

        mCurrentTrack = mTracks.get(0);
        if (mCurrentTrack != null) {
            mMediaPlayer.reset();
            isPrepared = false;
            try {
                mMediaPlayer.setDataSource(mCurrentTrack.url);
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Restores the default type after each move, so only the move that followed a completion
        // reports 0.
        mNextType = 1;
    }

    /**
     * Called from onPrepared. It broadcasts the new track as JSON under CURRENT_AUDIO_NAME and
     * then ACTION_PLAY, except right after a radio init, when it only clears the flag.
     */
    public void spreadChangedTrack() {
        if (mInitRadio) {
            mInitRadio = false;
        } else {
            Intent intent = new Intent(ACTION_NEXT);
            if (getCurrentTrack() != null) {
                Gson gson = new Gson();
                intent.putExtra(CURRENT_AUDIO_NAME, gson.toJson(getCurrentTrack()));
            }
            mBroadcast.sendBroadcast(intent);
            mBroadcast.sendBroadcast(new Intent(ACTION_PLAY));
        }
    }

    public Radio getCurrentRadio() {
        return mCurrentRadio;
    }

    public Track getCurrentTrack() {
        return mCurrentTrack;
    }

    /**
     * Offline mode wraps past the end: with 5 tracks at index 4, next becomes 5, equals the size,
     * and is reset to 0. Online mode returns index 1, because index 0 is the playing track.
     */
    public Track getNextTrack() {
        if (mIsOffline) {
            int next = mOfflineTrackIndex + 1;
            if (mOfflineTrackList.size() == next) {
                next = 0;
            }
           return mOfflineTrackList.get(next);
        } else {
            Track nextTrack = null;
            if (mTracks.size() > 1) {
                nextTrack = mTracks.get(1);
            }
            return nextTrack;
        }
    }

    /**
     * Updates the flag and buttons on the current track, reposts the notification, tells the
     * server, and then tells local listeners. unlike mirrors this with false.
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
     * Only a prepared player can pause. The progress timer stops so no position broadcasts go out
     * while paused.
     */
    public void pause() {
        if (mMediaPlayer != null && isPrepared) {
            isPause = true;
            mMediaPlayer.pause();
            showPauseButton(false);
            sendNotification();
            mBroadcast.sendBroadcast(new Intent(ACTION_PAUSE));
            stopTimer();
        }
    }

    /**
     * Mirrors pause: it requires a prepared player, shows the pause button, and restarts the
     * once-a-second progress broadcasts.
     */
    public void play() {
        if (mMediaPlayer != null && isPrepared) {
            isPause = false;
            mMediaPlayer.start();
            showPauseButton(true);
            sendNotification();
            mBroadcast.sendBroadcast(new Intent(ACTION_PLAY));
            startTimer();
        }
    }

    /**
     * Ignores headset skips while a track is still loading, so repeated presses cannot stack
     * resets.
     */
    public void headsetNext() {
        if (mMediaPlayer != null && isPrepared) {
            nextTrack();
        }
    }

    /**
     * Decides from isPause rather than from MediaPlayer.isPlaying, so it follows the last pause or
     * play call.
     */
    public void playingToggle() {
        if (mMediaPlayer != null && isPrepared) {
            if (isPause) {
                play();
            } else {
                pause();
            }
        }
    }

    /**
     * Used by the cancel button and the sleep timer. stopForeground(true) also removes the
     * notification, and listeners receive ACTION_PAUSE.
     */
    public void stop() {
        stopForeground(true);
        mBroadcast.sendBroadcast(new Intent(ACTION_PAUSE));
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        stopTimer();
    }

    public Boolean isPaused() {
        return isPause;
    }

    public Boolean isPrepared() {
        return isPrepared;
    }

    public boolean getFavorite() {
        return mFavorite;
    }

    public boolean isHeartMode() {
        return mHeartMode;
    }

    public String getRadioId() {
        return (mCurrentRadio == null) ? null : mCurrentRadio.id;
    }

    /**
     * Sets mInitRadio before broadcasting, so the first onPrepared of this radio does not also
     * send ACTION_NEXT.
     */
    public void sendInitRadioCast() {
        mInitRadio = true;
        Intent intent = new Intent(ACTION_INIT_RADIO);
        mBroadcast.sendBroadcast(intent);
    }

    /**
     * Picks one of three endpoints from the radio id and heart mode. mode decides whether the
     * result replaces the queue or extends it.
     */
    private void fetchTracks(final String mode) {
        RadioService service = mRestAdapter.create(RadioService.class);
        Callback<Track.Collection> cb = new Callback<Track.Collection>() {

            @Override
            public void success(Track.Collection t, Response response) {
                // Both outcomes clear the in-flight flag, so a failed fetch does not block later
                // prefetches.
                mFinishFetchTracks = true;
                // INITIAL replaces the queue and the favorite flag, announces the radio, and
                // starts the first track if the list is non-empty.
                if (mode.equals(INITIAL)) {
                    mTracks = t.tracks;
                    mFavorite = t.favorite;
                    sendInitRadioCast();
                    if (mTracks.size() > 0) {
                        initPlayer();
                    }
                } else {
                    // APPEND keeps the current head and adds the new batch after it.
                    mTracks.addAll(t.tracks);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure leaves the queue as it was; the next skip may try to prefetch again.
                mFinishFetchTracks = true;
            }
        };

        // Cleared before the request goes out, so a skip made while it is in flight will not start
        // another append.
        mFinishFetchTracks = false;

        // A radio without an id is the user's private radio, so no radio id is sent for it.
        if (mCurrentRadio.id == null) { /* 私人电台 */
            if (mHeartMode) {
                // type:private, fav_mode: true, radio_id: null
                service.getFavoriteTracks(mToken, mCurrentUser.id, null, PrefHelper.getAcoustics(mContext), cb);
            } else {
                service.getPrivateTracks(mToken, mCurrentUser.id, PrefHelper.getAcoustics(mContext), cb);
            }
        } else {
            if (mHeartMode) {
                // type:system, fav_mode:true
                service.getFavoriteTracks(mToken, mCurrentUser.id, mCurrentRadio.id, PrefHelper.getAcoustics(mContext), cb);
            } else {
                // type:system, fav_mode:false
                service.getTracks(mToken, mCurrentUser.id, mCurrentRadio.id, PrefHelper.getAcoustics(mContext), cb);
            }
        }
    }

    /**
     * Tells the server how far into the track the skip happened, using a separate adapter on the
     * same endpoint.
     */
    private void sendNextAudioReq(Track t) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Global.SEARCH_HOST)
                .build();
        GeniusApi api = restAdapter.create(GeniusApi.class);
        Callback<Object> cb = new Callback<Object>() {
            @Override
            public void success(Object radio, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
            }
        };
        User u = PrefHelper.getUserProfile(mContext);
        // Read before nextOnlineTrack resets the player, so it is the position at the moment of
        // the skip.
        int current = mMediaPlayer.getCurrentPosition();

        // The track's own duration is preferred when it is present and positive; otherwise the
        // player's duration is used.
        int duration = (t.duration != null && t.duration > 0) ? t.duration : mMediaPlayer.getDuration();
        // Fraction of the track that was heard; for example 30000 of 120000 gives 0.25, sent as
        // the string "0.25".
        float progress = (float) current / duration;
        api.nextTrack(mToken, u.id, mCurrentRadio.id, mCurrentTrack.tid, String.valueOf(progress), mNextType, cb);
    }

    /**
     * Called on each start and resume, so the once-a-second position broadcasts follow the playing
     * state.
     */
    private void startTimer() {

        // Every start creates a fresh Timer, after cancelling the one before. stopTimer cancels it
        // and drops the reference.
        stopTimer();
        timer = new Timer();

        initializeTimerTask();

        // A zero delay sends the first position right away, and then one follows every 1000 ms on
        // the Timer's own thread.
        timer.schedule(timerTask, 0, 1000);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Builds a new task for each Timer, since startTimer replaces the Timer each time.
     */
    private void initializeTimerTask() {

        timerTask = new TimerTask() {

            public void run() {

                // The single mPlayPosition intent is reused, and its two extras are overwritten on
                // each tick before it is sent.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mPlayPosition.putExtra(PlayerService.AUDIO_CURRENT_POSITION, mMediaPlayer.getCurrentPosition());
                    mPlayPosition.putExtra(PlayerService.AUDIO_DURATION, mMediaPlayer.getDuration());
                    mBroadcast.sendBroadcast(mPlayPosition);
                }

            }
        };
    }


    /**
     * Reads the saved choice from the RadioTimerKey preferences and posts mRunnable, which calls
     * stop, after the matching delay.
     */
    private void setRadioTimerHandler() {

        // 0 or any value outside 1 to 4 leaves no sleep timer. A stop posted for an earlier radio
        // is dropped first.
        mHandler.removeCallbacks(mRunnable);
        int time = mRadioTimerSettings.getInt("RadioTimerValue", 0);
        switch (time) {
            case RadioTimerActivity.FIFTEEN:
                // The delays are in milliseconds: 900000 is 15 minutes, 1800000 is 30, 3600000 is
                // one hour and 7200000 is two hours.
                mHandler.postDelayed(mRunnable, 900000);
                break;
            case RadioTimerActivity.THIRTY:
                mHandler.postDelayed(mRunnable, 1800000);
                break;
            case RadioTimerActivity.ONE_HOUR:
                mHandler.postDelayed(mRunnable, 3600000);
                break;
            case RadioTimerActivity.TWO_HOUR:
                mHandler.postDelayed(mRunnable, 7200000);
                break;
            default:
                break;
        }

    }

    /**
     * true shows the pause control, for the playing state, and false shows play. Both layouts are
     * changed so the compact and expanded views agree.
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

    private void hideLikeButton() {
        mRemoteView.setViewVisibility(R.id.like, View.GONE);
        mRemoteView.setViewVisibility(R.id.unlike, View.GONE);
        mSmallRemoteView.setViewVisibility(R.id.like, View.GONE);
        mSmallRemoteView.setViewVisibility(R.id.unlike, View.GONE);
    }

    /**
     * Also writes the state onto the current track, so updateRemoteView shows the same button the
     * next time it runs.
     */
    private void showLikeButton(Boolean state) {
        if (state) {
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
     * Builds both notification layouts once and wires every button to an intent that goes back to
     * onStartCommand.
     */
    private void initRemoteViews() {
        mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.big_notification_player);
        mSmallRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.notification_player);

        //Cancel Button
        // Each names the package, so the system takes it to this service through the manifest's filter.
        Intent cancel = new Intent(ACTION_CANCEL).setPackage(getPackageName());

        //Like Button
        Intent like = new Intent(ACTION_LIKE).setPackage(getPackageName());
        Intent unlike = new Intent(ACTION_UNLIKE).setPackage(getPackageName());
        //Next Button
        Intent next = new Intent(ACTION_NEXT).setPackage(getPackageName());
        //Pause/Play Button
        Intent pause = new Intent(ACTION_PAUSE).setPackage(getPackageName());
        Intent play = new Intent(ACTION_PLAY).setPackage(getPackageName());

        // All of these share request code 100, but their actions differ, so each stays a distinct
        // PendingIntent.
        PendingIntent pendingCancel = PendingIntent.getService(this, 100, cancel, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingLike = PendingIntent.getService(this, 100, like, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingUnlike = PendingIntent.getService(this, 100, unlike, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingNext = PendingIntent.getService(this, 100, next, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingPause = PendingIntent.getService(this, 100, pause, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingPlay = PendingIntent.getService(this, 100, play, PendingIntent.FLAG_UPDATE_CURRENT);

        //Big RemoteView Setting
        mRemoteView.setOnClickPendingIntent(R.id.cancel, pendingCancel);
        mRemoteView.setOnClickPendingIntent(R.id.next, pendingNext);
        // The like view is shown for a liked track, so pressing it sends unlike, and the unlike
        // view sends like; the pair works as a toggle.
        mRemoteView.setOnClickPendingIntent(R.id.like, pendingUnlike);
        mRemoteView.setOnClickPendingIntent(R.id.unlike, pendingLike);
        mRemoteView.setOnClickPendingIntent(R.id.pause, pendingPause);
        mRemoteView.setOnClickPendingIntent(R.id.play, pendingPlay);

        //Small RemoteView Setting
        mSmallRemoteView.setOnClickPendingIntent(R.id.cancel, pendingCancel);
        mSmallRemoteView.setOnClickPendingIntent(R.id.next, pendingNext);
        mSmallRemoteView.setOnClickPendingIntent(R.id.like, pendingUnlike);
        mSmallRemoteView.setOnClickPendingIntent(R.id.unlike, pendingLike);
        mSmallRemoteView.setOnClickPendingIntent(R.id.pause, pendingPause);
        mSmallRemoteView.setOnClickPendingIntent(R.id.play, pendingPlay);

        // Creates an early notification, so that sendNotificationView has an object to attach the
        // big view to before the first track is ready.
        mNotification = mNotifyBuilder.setSmallIcon(R.drawable.ic_action_play).setContent(mSmallRemoteView).build();
    }

    /**
     * Fills in radio, track and artist text, sets the playing state, rebuilds the notification,
     * and makes the service foreground. It needs mCurrentRadio and mCurrentTrack to be set.
     */
    private void updateRemoteView() {
        mRemoteView.setTextViewText(R.id.radio_name, mCurrentRadio.name);
        mRemoteView.setTextViewText(R.id.audio_name, mCurrentTrack.n);
        mRemoteView.setTextViewText(R.id.artists_name, mCurrentTrack.atn);

        mSmallRemoteView.setTextViewText(R.id.radio_name, mCurrentRadio.name);
        mSmallRemoteView.setTextViewText(R.id.audio_name, mCurrentTrack.n);
        mSmallRemoteView.setTextViewText(R.id.artists_name, mCurrentTrack.atn);

        showPauseButton(true);
        // Like and unlike are hidden offline, because those buttons call the server.
        if(getIsOffline()) {
            hideLikeButton();
        } else {
            showLikeButton(mCurrentTrack.like);
        }

        // Notification priority only exists from Jelly Bean on; earlier versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mNotifyBuilder.setPriority(Notification.PRIORITY_MAX);
        }

        mNotification = mNotifyBuilder.setSmallIcon(R.drawable.ic_action_play).setContent(mSmallRemoteView).build();

        sendNotificationView();

        // Each call reposts the same notification id, so there is only ever one player
        // notification.
        startForeground(NOTIFICATION_ID, mNotification);
    }

    private void updateRemoteViewCover() {
        setRemoteViewBitmap();
    }

    /**
     * Offline covers are decoded from the cache file. Online covers load asynchronously, and a
     * radio with no cover gets the bundled default image.
     */
    private void setRemoteViewBitmap() {
        if(mIsOffline) {
            File coverPath = new File(mCurrentRadio.cover);
            if (coverPath.exists()) {
                BitmapFactory.Options options=new BitmapFactory.Options();
                // A sample size of 2 halves each side, so a 600x600 cover is decoded as 300x300,
                // which keeps the bitmap sent through RemoteViews smaller.
                options.inSampleSize=2;
                Bitmap cover = BitmapFactory.decodeFile(coverPath.getAbsolutePath(), options);
                mRemoteView.setImageViewBitmap(R.id.player_cover, cover);
                mSmallRemoteView.setImageViewBitmap(R.id.player_cover, cover);
            }
        }else {
            if (mCurrentRadio.cover != null) {
                // The image arrives later; only a completed load changes the views, while a
                // failure or cancel keeps the previous cover.
                ImageLoader.getInstance().loadImage(ImageParams.TrackBigCover(mCurrentRadio.cover), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    // Reapplies the big view and calls startForeground again, because the
                    // notification that is already showing does not pick up view changes by
                    // itself.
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
            } else {
                // The offline and default branches publish nothing here and rely on the next
                // notification update.
                Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.private_radio_cover);
                mRemoteView.setImageViewBitmap(R.id.player_cover, defaultImage);
                mSmallRemoteView.setImageViewBitmap(R.id.player_cover, defaultImage);
            }
        }
    }

    /**
     * Used for in-place changes such as pause or like; it reposts the notification without
     * touching foreground state.
     */
    private void sendNotification() {
        sendNotificationView();
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    /**
     * The expanded layout is set as bigContentView on API 16 and above; older versions show only
     * the small layout.
     */
    private void sendNotificationView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (mNotification != null) {
                mNotification.bigContentView = mRemoteView;
            }
        }
    }

    /**
     * Sends the toggle for the current track and radio; a server failure is shown to the user
     * through Common.showErrorTips.
     */
    private void changeLikeState(Boolean like) {
        GeniusApi api = mRestAdapter.create(GeniusApi.class);
        Callback<Notice> callback = new Callback<Notice>() {
            @Override
            public void success(Notice n, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                Common.showErrorTips(mContext, error);
            }
        };
        if (like) {
            api.likeTrackToggle(mToken, mCurrentTrack.tid, mCurrentUser.id, getRadioId(), "unlike", callback);
        } else {
            api.likeTrackToggle(mToken, mCurrentTrack.tid, mCurrentUser.id, getRadioId(), null, callback);
        }
    }

    /**
     * Marks the move as a natural end before advancing. This also covers errors, because onError
     * lets them reach this listener.
     */
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mNextType = 0;
            nextTrack();
        }
    };








    // offline feature
    private Boolean mIsOffline = false;
    /**
     * Position in mOfflineTrackList; nextOfflineTrack increments it and setMediaPlayerSource wraps
     * it back to 0.
     */
    private int mOfflineTrackIndex = 0;
    private String mOfflineRadioId = "";
    public boolean getIsOffline() {
        return mIsOffline;
    }
    public String getOfflineRadioId() {
        return mOfflineRadioId;
    }

    /**
     * Loads the radio and its tracks from the content provider at once, then starts the first
     * track. Nothing plays if the radio row or all track rows are missing.
     */
    public void playOfflineRadioThroughId(String id) {
        mIsOffline = true;
        mOfflineRadioId = id;
        // A new radio starts from its first cached track.
        mOfflineTrackIndex = 0;
        // Replaces mCurrentRadio and mOfflineTrackList before the checks below read them.
        requestRadioAndTracks(id);
        // Without its radio row there is no cover to show.
        if (mCurrentRadio != null) updateRemoteViewCover();
        playOfflineRadio();
    }
    // caches info
    File mCacheRoot;
    private String getRadioCover(String radioId) {
        // Cache layout is root/radioId/cover.png. For example, radio "42" maps to
        // .../com.priritix.deepspace/42/cover.png.
        return mCacheRoot + "/" + radioId + "/cover.png";
    }
    ArrayList<Track> mOfflineTrackList;
    /**
     * Tracks are stored as root/radioId/trackId.mp3 next to the radio's cover, and getAlbumCover
     * uses the same name with .jpg.
     */
    private String getTrackUrl(String radioId, String trackId) {
        return mCacheRoot + "/" + radioId + "/" + trackId + ".mp3";
    }
    private String getAlbumCover(String radioId, String trackId) {
        return mCacheRoot + "/" + radioId + "/" + trackId + ".jpg";
    }


    /**
     * No bounds check here; setMediaPlayerSource handles stepping past the last track.
     */
    private void nextOfflineTrack() {
        mOfflineTrackIndex++;
        setMediaPlayerSource();
    }

    /**
     * Announces the radio after loading begins, so the first onPrepared is kept out of the
     * track-change broadcasts.
     */
    private void playOfflineRadio() {
        if(mCurrentRadio == null || mOfflineTrackList == null || mOfflineTrackList.size() == 0)
            return;

        setMediaPlayerSource();
        sendInitRadioCast();
    }

    /**
     * Shared by the start of offline play and by offline skips. It resets the player and prepares
     * the track at the current index asynchronously.
     */
    private void setMediaPlayerSource() {

        // Only an index equal to the size is wrapped; for example, with 5 tracks, 5 becomes 0.
        if(mOfflineTrackList.size() == mOfflineTrackIndex){
            mOfflineTrackIndex = 0;
        }
        mCurrentTrack = mOfflineTrackList.get(mOfflineTrackIndex);
        isPrepared = false;
        mMediaPlayer.reset();
        try {
            // url already holds a local cache path built in initTrackList.
            mMediaPlayer.setDataSource(new File(mCurrentTrack.url).toString());
            mMediaPlayer.prepareAsync();
        }catch (Exception e) {

        }
    }

    /**
     * Two queries: the radio row by id appended to the radio URI, and every track row whose
     * radio_id matches.
     */
    private void requestRadioAndTracks(String radio_id) {
        Cursor cursor = getContentResolver().query(
                Uri.withAppendedPath(OfflineRadioProvider.CONTENT_RADIO_URI, radio_id),
                YuFmContract.RADIO_PROJECTION, null, null, null);
        if(cursor != null) {
            initCurrentRadio(cursor);
        }
        cursor = getContentResolver().query(
                OfflineRadioProvider.CONTENT_TRACK_URI,
                YuFmContract.TRACK_PROJECTION, "radio_id=?", new String[]{radio_id}, null);
        if(cursor != null) {
            initTrackList(radio_id, cursor);
        }
    }


    /**
     * Builds the radio from the cursor, with its cover pointing to the cached cover.png, and
     * always closes the cursor.
     */
    private void initCurrentRadio(Cursor cursor) {
        mCurrentRadio = new Radio();
        // Only the first row is read. Without one there is no radio, and playOfflineRadio does
        // nothing.
        if (!cursor.moveToFirst()) {
            mCurrentRadio = null;
            cursor.close();
            return;
        }
        // Same column as the id; the cover path comes from the radio id through getRadioCover.
        mCurrentRadio.cover = getRadioCover(cursor.getString(cursor.getColumnIndex("radio_id")));
        mCurrentRadio.id = cursor.getString(cursor.getColumnIndex("radio_id"));
        mCurrentRadio.name = cursor.getString(cursor.getColumnIndex("radio_name"));
        mCurrentRadio.user = new User();
        mCurrentRadio.user.username = cursor.getString(cursor.getColumnIndex("username"));
        cursor.close();
    }

    /**
     * Replaces the offline list even if the cursor is empty, which playOfflineRadio then treats as
     * nothing to play.
     */
    private void initTrackList(String radioId, Cursor cursor) {
        // loop the track and add url and pic to the Track object
        mOfflineTrackList = new ArrayList<>();

        // A fresh cursor starts before the first row, so moveToNext visits every row in order.
        while (cursor.moveToNext()) {
            Track track = new Track();
            String id = cursor.getString(cursor.getColumnIndex("tid"));
            track.n = cursor.getString(cursor.getColumnIndex("n"));
            track.atn = cursor.getString(cursor.getColumnIndex("atn"));
            // The playable url and the picture are derived from the cache layout rather than read
            // from the row.
            track.url = getTrackUrl(radioId, id);
            track.pic = getAlbumCover(radioId, id);
            mOfflineTrackList.add(track);
        }
        cursor.close();

    }
}
