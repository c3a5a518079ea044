package com.priritix.deepspace.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.priritix.deepspace.R;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.models.Track;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.OfflineRadioProvider;
import com.priritix.deepspace.storage.YuFmContract;
import com.priritix.deepspace.ui.activities.OfflineRadiosActivity;

import java.io.File;
import java.util.ArrayList;

public class PlaybackService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /**
     * Returned to every bound client; its getService hands back this instance, so clients call the
     * public methods directly in the same process.
     */
    private final PlaybackBinder mBinder = new PlaybackBinder();

    /**
     * initRemoteView attaches four of these actions (cancel, next, play, pause) to notification
     * buttons as PendingIntents aimed at this service.
     */
    public static final String ACTION_PLAY = "com.priritix.deepspace.ACTION_PLAY";
    public static final String ACTION_INIT_RADIO = "com.priritix.deepspace.ACTION_INIT_RADIO";
    public static final String ACTION_PAUSE = "com.priritix.deepspace.ACTION_PAUSE";
    public static final String ACTION_LIKE = "com.priritix.deepspace.ACTION_LIKE";
    public static final String ACTION_UNLIKE = "com.priritix.deepspace.ACTION_UNLIKE";
    public static final String ACTION_NEXT = "com.priritix.deepspace.ACTION_NEXT";
    public static final String ACTION_CANCEL = "com.priritix.deepspace.ACTION_CANCEL";
    public static final String ACTION_PLAYING_TOGGLE = "com.priritix.deepspace.ACTION_PLAYING_TOGGLE";
    public static final String ACTION_HEADSET_NEXT = "com.priritix.deepspace.ACTION_HEADSET_NEXT";

    /**
     * One fixed id, so each startForeground call replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;
    private MediaPlayer mMediaPlayer;

    /**
     * Index into mTrackList of the track being prepared or played; playRadioThroughId resets it to
     * 0 and setMediaPlayerSource wraps it back to 0 past the end.
     */
    private int mCurrentTrackIndex = 0;
    private String mCurrentRadioId = "";
    /**
     * False from each reset until onPrepared, so play does nothing while a source is still
     * preparing or after a source failed to load.
     */
    private boolean mIsPrepared = false;
    /**
     * Only play and pause change this; onPrepared starting the next track leaves it as it was.
     */
    private boolean mIsPaused = false;
    private File mCacheRoot;

    Radio mCurrentRadio;
    ArrayList<Track> mTrackList;

    /**
     * Expanded and collapsed layouts are always edited together; updateRemoteView changes these
     * same objects and then reposts mNotification, which holds both.
     */
    RemoteViews mRemoteView;
    RemoteViews mSmallRemoteView;
    NotificationManager mNotificationManager;
    Notification mNotification;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Offline files are looked up under <external storage>/com.priritix.deepspace/<radioId>/.
        mCacheRoot = new File(Environment.getExternalStorageDirectory(), "com.priritix.deepspace");
        initMediaPlayer();
        initRemoteView();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
    }

    public String getCurrentRadioId() {
        return mCurrentRadioId;
    }

    /**
     * Loads the radio and its tracks from the offline provider and starts preparing from its
     * first track.
     */
    public void playRadioThroughId(String id) {
        // Stored before the query, so getCurrentRadioId reports this id even if the radio then
        // fails to load.
        mCurrentRadioId = id;
        mCurrentTrackIndex = 0;
        queryRadioAndTracks(id);
        // A null cursor leaves the matching field as it was, and an absent radio row leaves no
        // radio, so nothing is prepared then.
        if (mCurrentRadio != null && mTrackList != null) {
            setMediaPlayerSource();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Past the last track the index equals the list size and setMediaPlayerSource wraps it:
        // with 3 tracks, finishing index 2 gives 3, which becomes 0.
        mCurrentTrackIndex++;
        setMediaPlayerSource();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mIsPrepared = true;
        mp.start();
        // The notification is first raised here, once a track has actually been prepared.
        updateRemoteView();
    }

    public void play() {
        if (mIsPrepared && mMediaPlayer != null) {
            mIsPaused = false;
            mMediaPlayer.start();
        }
    }

    public void pause() {
        // The isPlaying check means a pause during preparation does nothing and mIsPaused stays
        // false.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mIsPaused = true;
            mMediaPlayer.pause();
        }
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    private void setMediaPlayerSource() {
        // wrap around to the first track after the last one
        if (mTrackList.size() == mCurrentTrackIndex) {
            mCurrentTrackIndex = 0;
        }
        mIsPrepared = false;
        // reset returns the player to its idle state, which MediaPlayer requires before a new
        // setDataSource on a player that already had one.
        mMediaPlayer.reset();
        try {
            // An empty track list fails here too: size 0 equals index 0, the index stays 0, and
            // get(0) throws inside the try, so nothing is prepared.
            mMediaPlayer.setDataSource(mTrackList.get(mCurrentTrackIndex).url);
            // Returns at once and onPrepared runs later; any exception from the source or the list
            // is swallowed, leaving mIsPrepared false and nothing playing.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
        }
    }

    private void queryRadioAndTracks(String radio_id) {
        // The radio id appended to the radio URI selects the single row that initCurrentRadio
        // reads.
        Cursor cursor = getContentResolver().query(Uri.withAppendedPath(OfflineRadioProvider.CONTENT_RADIO_URI, radio_id), YuFmContract.RADIO_PROJECTION,
                null, null, null);
        if (cursor != null) {
            initCurrentRadio(cursor);
        }
        Cursor trackCursor = getContentResolver().query(OfflineRadioProvider.CONTENT_TRACK_URI, YuFmContract.TRACK_PROJECTION,
                "radio_id=?", new String[]{radio_id}, null);
        if (trackCursor != null) {
            initTrackList(radio_id, trackCursor);
        }
    }

    /**
     * Reads only the first row, since the query addresses one radio by the id appended to the URI.
     * An empty cursor leaves no radio, so playRadioThroughId prepares nothing.
     */
    private void initCurrentRadio(Cursor cursor) {
        mCurrentRadio = new Radio();
        if (!cursor.moveToFirst()) {
            mCurrentRadio = null;
            cursor.close();
            return;
        }
        // The cover is not read from a stored column; it is derived from the row's radio_id
        // through getRadioCover.
        mCurrentRadio.cover = getRadioCover(cursor.getString(cursor.getColumnIndex("radio_id")));
        mCurrentRadio.name = cursor.getString(cursor.getColumnIndex("radio_name"));
        mCurrentRadio.user = new User();
        mCurrentRadio.user.username = cursor.getString(cursor.getColumnIndex("username"));
        cursor.close();
    }

    private void initTrackList(String radioId, Cursor cursor) {
        // Replaced on every call; a cursor with no rows leaves an empty list.
        mTrackList = new ArrayList<Track>();
        // moveToNext from the cursor's starting position before the first row visits each row
        // exactly once.
        while (cursor.moveToNext()) {
            Track track = new Track();
            String id = cursor.getString(cursor.getColumnIndex("tid"));
            track.n = cursor.getString(cursor.getColumnIndex("n"));
            track.atn = cursor.getString(cursor.getColumnIndex("atn"));
            // Track file paths are built from the radio id and the tid column, not read from the
            // database.
            track.url = getTrackUrl(radioId, id);
            track.pic = getAlbumCover(radioId, id);
            mTrackList.add(track);
        }
        cursor.close();
    }

    private void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        // The service itself receives both callbacks, so completion and preparation drive the
        // playback loop.
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
    }

    private void initRemoteView() {
        mRemoteView = new RemoteViews(getPackageName(), R.layout.big_notification_player);
        // The like button is hidden in both layouts.
        mRemoteView.setViewVisibility(R.id.like, View.GONE);

        mSmallRemoteView = new RemoteViews(getPackageName(), R.layout.notification_player);
        mSmallRemoteView.setViewVisibility(R.id.like, View.GONE);

        initPendingIntentAction(R.id.cancel, ACTION_CANCEL);
        initPendingIntentAction(R.id.next, ACTION_NEXT);
        initPendingIntentAction(R.id.play, ACTION_PLAY);
        initPendingIntentAction(R.id.pause, ACTION_PAUSE);

        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        Intent it = new Intent(getApplicationContext(), OfflineRadiosActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing activity instance instead of stacking
        // a new one.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi);
        mNotification = builder.setSmallIcon(R.drawable.ic_action_play)
                .setContent(mSmallRemoteView)
                .build();
        // bigContentView exists from Jelly Bean on; older devices show only the collapsed layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mNotification.bigContentView = mRemoteView;
        }
    }

    private void initPendingIntentAction(int resId, String action) {
        final Intent intent = new Intent(action);
        // All buttons share request code 100, yet the PendingIntents stay distinct because intent
        // matching compares the action; FLAG_UPDATE_CURRENT reuses a matching one.
        final PendingIntent pendingIntent = PendingIntent.getService(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteView.setOnClickPendingIntent(resId, pendingIntent);
        mSmallRemoteView.setOnClickPendingIntent(resId, pendingIntent);
    }


    private String getRadioCover(String radioId) {
        return "file://" + mCacheRoot + "/" + radioId + "/cover.png";
    }

    private String getTrackUrl(String radioId, String trackId) {
        return "file://" + mCacheRoot + "/" + radioId + "/" + trackId + ".mp3";
    }

    private String getAlbumCover(String radioId, String trackId) {
        return "file://" + mCacheRoot + "/" + radioId + "/" + trackId + ".mp3";
    }

    private void playButtonToggle(Boolean state) {
        // True shows the pause button and hides play, as while audio is playing; false shows play
        // instead.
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

    private void updateRemoteView() {
        // the cover is stored as a file:// URI, so strip the scheme to get the path
        final File file = new File(Uri.parse(mCurrentRadio.cover).getPath());
        // When the cover file is missing, the views keep whatever bitmap they showed before.
        if (file.exists()) {
            final Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            mRemoteView.setImageViewBitmap(R.id.player_cover, myBitmap);
            mSmallRemoteView.setImageViewBitmap(R.id.player_cover, myBitmap);
        }
        // The index was already wrapped by setMediaPlayerSource before preparation, so it is in
        // range here.
        Track track = mTrackList.get(mCurrentTrackIndex);
        mRemoteView.setTextViewText(R.id.radio_name, mCurrentRadio.name);
        mRemoteView.setTextViewText(R.id.audio_name, track.n);
        mRemoteView.setTextViewText(R.id.artists_name, track.atn);

        mSmallRemoteView.setTextViewText(R.id.radio_name, mCurrentRadio.name);
        mSmallRemoteView.setTextViewText(R.id.audio_name, track.n);
        mSmallRemoteView.setTextViewText(R.id.artists_name, track.atn);
        // Always true here, since the only caller is onPrepared, just after playback started.
        playButtonToggle(true);
        // Posts the notification with the updated views and keeps the service in the foreground;
        // repeated calls with the same id update it in place.
        startForeground(NOTIFICATION_ID, mNotification);
    }

    public class PlaybackBinder extends Binder {
        /**
         * Returns the enclosing service instance, not a copy, so state seen by clients is this
         * service's state.
         */
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }
}
