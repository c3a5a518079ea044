/*
 * Downloads a radio's tracks, covers and owner avatar to external storage for offline play, and
 * keeps the radio's progress in OfflineRadioProvider. A plain start parses a Radio from JSON,
 * notifies the server, replaces the radio's rows, fetches the track list and starts one AsyncTask
 * per file. ACTION_RESTART_DOWNLOAD loads radios below 100 percent, then either refetches stale
 * ones or resumes tracks whose download flag is 0. ACTION_CLEAN_CACHE deletes a radio's track rows
 * and folder. mOfflineRadioMap and mOfflineRadioCompleteMap are shared by the network callbacks
 * and the download tasks, which turn them into a percentage that is broadcast locally and stored
 * on the radio row.
 */
package com.priritix.deepspace.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.priritix.deepspace.apis.GeniusApi;
import com.priritix.deepspace.models.Notice;
import com.priritix.deepspace.models.OfflineTrack;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.processor.ImageParams;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.providers.OfflineRadioProvider;
import com.priritix.deepspace.storage.YuFmContract;
import com.priritix.deepspace.utils.NetworkHelper;
import com.priritix.deepspace.utils.PrefHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OfflineRadioService extends Service implements Loader.OnLoadCompleteListener<Cursor> {

    private static String TAG = "OfflineRadioService";

    /**
     * Track id to radio id for sound files whose row has not yet been flagged downloaded;
     * DownloadFileTask removes an entry after flagging it.
     */
    private HashMap<String, String> mDownloadList = new HashMap<String, String>();
    /**
     * Radio id to the number of tracks expected, the denominator of every progress value; removed
     * once the radio reaches 100.
     */
    private HashMap<String, Integer> mOfflineRadioMap = new HashMap<String, Integer>();
    /**
     * Radio id to the number of sound files finished so far; a radio with no entry here gets no
     * progress updates from DownloadFileTask.
     */
    private HashMap<String, Integer> mOfflineRadioCompleteMap = new HashMap<String, Integer>();

    /**
     * Loader ids that let onLoadComplete tell the radio query from the per-radio track queries.
     */
    private static final int LOAD_UNFINISHED_RADIOS = 1;
    private static final int LOAD_UNFINISHED_TRACKS = 2;

    public static final String OFFLINE_RADIO = "offline_radio";
    public static final String OFFLINE_RADIO_ID = "offline_radio_id";
    /**
     * Also the folder name under external storage that holds one subfolder per radio id.
     */
    public static final String PATH = "com.priritix.deepspace";
    public static final String ACTION_DOWNLOAD_PROGRESS = "com.priritix.deepspace.action_download_progress";
    public static final String ACTION_DOWNLOAD_RADIO = "com.priritix.deepspace.action_download_radio";
    public static final String ACTION_RESTART_DOWNLOAD = "com.priritix.deepspace.ACTION_RESTART_DOWNLOAD";
    public static final String ACTION_CLEAN_CACHE = "com.priritix.deepspace.ACTION_CLEAN_CACHE";

    private DownloadManager mDownloadManager;
    private Radio mRadio;
    private User mCurrentUser;
    private String mDownloadType;

    private CursorLoader mCursorLoader;

    private LocalBroadcastManager mBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Read once per service instance and sent to every track-list request as the download
        // type.
        mDownloadType = PrefHelper.getOfflineAcoustics(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            if (intent.getAction() != null && intent.getAction().equals(ACTION_CLEAN_CACHE)) {
                cleanUpCache(intent.getStringExtra(OFFLINE_RADIO_ID));
            }

            else if (intent.getAction() != null && intent.getAction().equals(ACTION_RESTART_DOWNLOAD)) {
                mCurrentUser = PrefHelper.getUserProfile(this);
                // Selects only radios whose stored progress is below 100; DownloadFileTask writes
                // 100 when a radio finishes, which keeps it out of this query.
                mCursorLoader = new CursorLoader(this, OfflineRadioProvider.CONTENT_RADIO_URI, YuFmContract.RADIO_PROJECTION, "progress < 100", null, null);
                mCursorLoader.registerListener(LOAD_UNFINISHED_RADIOS, this);
                mCursorLoader.startLoading();
            }

            else {
                // The order below matters: saveOfflineRadio clears the old rows before the async
                // track-list callback inserts new ones, and mCurrentUser must be set before
                // saveTracksInfo reads its id.
                mRadio = new Gson().fromJson(intent.getStringExtra(OFFLINE_RADIO), Radio.class);
                sendOfflineRadioReq(mRadio);
                saveOfflineRadio(mRadio);

                mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                mCurrentUser = PrefHelper.getUserProfile(this);

                saveRadioInfo(mRadio);
                saveTracksInfo(mRadio);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCursorLoader != null) {
            mCursorLoader.unregisterListener(this);
            mCursorLoader.cancelLoad();
            mCursorLoader.stopLoading();
        }
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        String radio_id;
        switch (loader.getId()) {
            case LOAD_UNFINISHED_RADIOS:
                // With no unfinished radios there is nothing to resume, so the service stops
                // itself.
                int count = cursor.getCount();
                if (count == 0) {
                    cursor.close();
                    stopSelf();
                    return;
                }
                while (cursor.moveToNext()) {
                    int created_at = cursor.getInt(cursor.getColumnIndex("created_at"));
                    radio_id = cursor.getString(cursor.getColumnIndex("radio_id"));
                    // Radios older than 90 minutes get their downloaded tracks replaced by a fresh list
                    if (created_at + 90 * 60 < System.currentTimeMillis() / 1000) {
                        // Deletes only rows already downloaded, and that number caps how many
                        // fresh tracks are fetched: 12 deleted rows means at most 12 new tracks.
                        // If none were downloaded, 0 is passed and nothing is fetched.
                        int deleted = getContentResolver().delete(Uri.withAppendedPath(OfflineRadioProvider.CONTENT_TRACK_URI, "radio/" + radio_id), "download = 1", null);
                        saveTracksInfo(radio_id, deleted);
                    } else {
                        // Both counts start at 0 and are rebuilt from this radio's track rows in
                        // the LOAD_UNFINISHED_TRACKS pass.
                        mOfflineRadioMap.put(radio_id, 0);
                        mOfflineRadioCompleteMap.put(radio_id, 0);
                        // Each radio gets its own loader under the same id, so the track pass
                        // tells radios apart by the radio_id column of each row.
                        mCursorLoader = new CursorLoader(this, OfflineRadioProvider.CONTENT_TRACK_URI, YuFmContract.TRACK_PROJECTION, "radio_id" + " = '" + radio_id + "'", null, null);
                        mCursorLoader.registerListener(LOAD_UNFINISHED_TRACKS, this);
                        mCursorLoader.startLoading();
                    }
                }
                cursor.close();
                break;

            case LOAD_UNFINISHED_TRACKS:
                while (cursor.moveToNext()) {
                    radio_id = cursor.getString(cursor.getColumnIndex("radio_id"));
                    // Every row adds one to the expected total, downloaded or not, so the total
                    // equals the radio's row count.
                    if (mOfflineRadioMap.get(radio_id) != null) {
                        mOfflineRadioMap.put(radio_id, mOfflineRadioMap.get(radio_id) + 1);
                    } else mOfflineRadioMap.put(radio_id, 1);

                    // Rows flagged 0 are downloaded again, and rows flagged 1 count as complete.
                    // With 20 rows and 15 downloaded, expected is 20 and complete is 15, so the
                    // next finished file reports 16 * 100 / 20 = 80.
                    if (cursor.getInt(cursor.getColumnIndex("download")) == 0) {
                        OfflineTrack offlineTrack = new OfflineTrack();
                        offlineTrack.url = cursor.getString(cursor.getColumnIndex("url"));
                        offlineTrack.pic = cursor.getString(cursor.getColumnIndex("pic"));
                        offlineTrack.tid = cursor.getString(cursor.getColumnIndex("tid"));
                        mDownloadList.put(offlineTrack.tid, radio_id);
                        downloadTrack(offlineTrack, radio_id);
                    } else {
                        if (mOfflineRadioCompleteMap.get(radio_id) != null) {
                            mOfflineRadioCompleteMap.put(radio_id, mOfflineRadioCompleteMap.get(radio_id) + 1);
                        } else mOfflineRadioCompleteMap.put(radio_id, 1);
                    }
                }
                cursor.close();
        }
    }

    private void sendOfflineRadioReq(Radio radio) {

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Global.HOST)
                .build();

        UserService userService = restAdapter.create(UserService.class);

        // The reply is ignored and a failure only prints the stack trace; the download goes ahead
        // either way.
        userService.sendOfflineReq(PrefHelper.getAuthenticationToken(this), radio.id, new Callback<Notice>() {
            @Override
            public void success(Notice notice, Response response) {}
            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
            }
        });
    }

    private void cleanUpCache(String radio_id) {

        // Nothing happens when Common.isEmpty reports the id as empty.
        if (!Common.isEmpty(radio_id)) {
            // Removes every track row of the radio regardless of its download flag; the radio row
            // itself is left in place.
            getContentResolver().delete(Uri.withAppendedPath(OfflineRadioProvider.CONTENT_TRACK_URI, "radio/" + radio_id), null, null);
            File base = new File(Environment.getExternalStorageDirectory() + "/" + OfflineRadioService.PATH);
            File f = new File(Environment.getExternalStorageDirectory() + "/" + OfflineRadioService.PATH + "/" + radio_id);
            // The folder is removed only when its canonical path lies strictly inside the PATH
            // folder, so an id such as "../x" that resolves elsewhere, or to the base itself, is
            // refused.
            if (f.exists() && isInsideFolder(base, f)) {
                Runtime r = Runtime.getRuntime();
                try {
                    // Runtime.exec starts the removal without waiting for it; an IOException from
                    // starting the process is ignored.
                    r.exec(new String[]{"rm", "-r", f.getPath()});
                } catch (IOException e) {
                }
            }
        }
    }

    private static boolean isInsideFolder(File base, File f) {
        try {
            // The appended separator keeps a sibling such as com.priritix.deepspaceX from matching
            // the prefix; an IOException while resolving counts as outside.
            return f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void saveRadioInfo(Radio radio) {
        File folderID = new File(Environment.getExternalStorageDirectory() + "/" + OfflineRadioService.PATH + "/" + radio.id);
        if (!isInsideFolder(new File(Environment.getExternalStorageDirectory() + "/" + OfflineRadioService.PATH), folderID)) {
            return;
        }
        // An existing folder is emptied one level deep: plain files are deleted, but File.delete
        // fails on non-empty subfolders, so those remain.
        if (!folderID.exists()) {
            folderID.mkdirs();
        } else {
            String[] children = folderID.list();
            for (int i = 0; i < children.length; i++) {
                new File(folderID, children[i]).delete();
            }
        }

        final String radio_cover = folderID + "/" + "cover" + ".png";
        // Cover and avatar tasks get two arguments, so they never touch the progress counts.
        new DownloadFileTask().execute(new String[]{ImageParams.RadioStripeCover(radio.cover), radio_cover});

        final String avatar = folderID + "/" + radio.user.id + ".png";
        new DownloadFileTask().execute(new String[]{ImageParams.UserAvatar(radio.user.avatar_url), avatar});
    }

    private void saveOfflineRadio(Radio radio) {
        // A download again replaces the radio's rows rather than adding a second set
        getContentResolver().delete(Uri.withAppendedPath(OfflineRadioProvider.CONTENT_RADIO_URI, radio.id), null, null);
        getContentResolver().delete(Uri.withAppendedPath(OfflineRadioProvider.CONTENT_TRACK_URI, "radio/" + radio.id), null, null);
        ContentValues values = new ContentValues();
        values.put("radio_name", radio.name);
        values.put("radio_id", radio.id);
        values.put("username", radio.user.username);
        values.put("user_id", radio.user.id);
        // The stored count is 30 for VIP users and 20 otherwise; the track list fetched later is
        // not cut to it here.
        if (radio.user.is_vip) {
            values.put("count", 30);
        } else {
            values.put("count", 20);
        }
        // Seconds since the epoch, the unit the 90-minute check in onLoadComplete compares
        // against.
        values.put("created_at", System.currentTimeMillis() / 1000);
        getContentResolver().insert(OfflineRadioProvider.CONTENT_RADIO_URI, values);
    }

    private void saveTracksInfo(final Radio radio) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Global.SEARCH_HOST)
                .build();

        GeniusApi geniusApi = restAdapter.create(GeniusApi.class);

        // The callback fires later. On failure the radio keeps no track rows, because
        // saveOfflineRadio already deleted them, and no progress entries.
        geniusApi.getOfflineTracks(mCurrentUser.id, radio.id, mDownloadType, null, new Callback<OfflineTrack.Collection>() {

            @Override
            public void success(OfflineTrack.Collection collection, Response response) {
                // Counts are set before any download starts, so the first finished file already
                // finds its radio's entries.
                mOfflineRadioMap.put(radio.id, collection.tracks.size());
                mOfflineRadioCompleteMap.put(radio.id, 0);

                // All rows are inserted before any download begins, so a finished download's
                // update finds its track row.
                for (OfflineTrack offlineTrack : collection.tracks) {
                    saveOfflineTrack(offlineTrack, radio.id);
                }

                for (OfflineTrack offlineTrack : collection.tracks) {
                    downloadTrack(offlineTrack, radio.id);
                }
            }

            @Override
            public void failure(final RetrofitError error) {
            }
        });
    }

    /**
     * Refills a stale radio with at most count fresh tracks; count is the number of downloaded
     * rows onLoadComplete just deleted.
     */
    private void saveTracksInfo(final String radio_id, final int count) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Global.SEARCH_HOST)
                .build();

        GeniusApi geniusApi = restAdapter.create(GeniusApi.class);

        geniusApi.getOfflineTracks(mCurrentUser.id, radio_id, mDownloadType, null, new Callback<OfflineTrack.Collection>() {

            @Override
            public void success(OfflineTrack.Collection collection, Response response) {
                // The fresh list may be shorter or longer than the rows it replaces
                mOfflineRadioMap.put(radio_id, Math.min(count, collection.tracks.size()));
                mOfflineRadioCompleteMap.put(radio_id, 0);
                // With count 12 and 20 tracks returned, 12 are saved and downloaded and the
                // expected total is 12.
                for (int k = 0; k < count && k < collection.tracks.size(); k++) {
                    saveOfflineTrack(collection.tracks.get(k), radio_id);
                    downloadTrack(collection.tracks.get(k), radio_id);
                }
            }

            @Override
            public void failure(final RetrofitError error) {
            }
        });
    }

    private void downloadTrack(OfflineTrack offlineTrack, String radio_id) {
        // Only saveRadioInfo creates this folder.
        File folderID = new File(Environment.getExternalStorageDirectory() + "/" + OfflineRadioService.PATH + "/" + radio_id);
        String pic = folderID + "/" + offlineTrack.tid + ".jpg";
        // The cover task gets two arguments, so only the sound file below advances progress.
        new DownloadFileTask().execute(new String[]{ImageParams.TrackBigCover(offlineTrack.pic), pic});

        String sound = folderID + "/" + offlineTrack.tid + ".mp3";
        // Registered before the task starts, so the track's row can be flagged downloaded once the
        // file is complete.
        mDownloadList.put(offlineTrack.tid, radio_id);
        new DownloadFileTask().execute(new String[]{offlineTrack.url, sound, radio_id, offlineTrack.tid});
    }

    private void saveOfflineTrack(OfflineTrack offlineTrack, String radio_id) {
        ContentValues values = new ContentValues();
        values.put("n", offlineTrack.n);
        values.put("atn", offlineTrack.atn);
        values.put("radio_id", radio_id);
        values.put("tid", offlineTrack.tid);
        values.put("url", offlineTrack.url);
        values.put("pic", offlineTrack.pic);
        values.put("created_at", System.currentTimeMillis() / 1000);
        getContentResolver().insert(OfflineRadioProvider.CONTENT_TRACK_URI, values);
    }

    /**
     * Each task copies one URL to one file in the background. A four-argument task also updates
     * the progress maps, broadcasts the percentage and writes it to the radio row, then flags the
     * track row downloaded.
     */
    private class DownloadFileTask extends AsyncTask<String, Void, Void> {

        // Arguments: source url, target path and, for tracks, radio id and track id
        @Override
        protected Void doInBackground(String... str) {

            // Without Wi-Fi nothing is fetched and no count changes; the track row stays flagged
            // 0, so a restart retries it.
            if (!NetworkHelper.isWifi(OfflineRadioService.this)) return null;

            File file = new File(str[1]);

            try {
                // An existing file is emptied before the copy writes it again.
                if (file.exists()) {
                    PrintWriter writer = new PrintWriter(file);
                    writer.print("");
                    writer.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            try {

                URL url = new URL(str[0]);

                DataInputStream dataStream = new DataInputStream(url.openStream());

                DataOutputStream fileOutputStream = new DataOutputStream(new FileOutputStream(str[1]));

                // Copied until the stream ends, as a reply may carry no length
                byte[] buffer = new byte[8192];
                int read;
                while ((read = dataStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, read);
                }
                dataStream.close();

                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                // Left undownloaded, so the next restart fetches it again
                return null;
            }
            // Only sound-file tasks pass four arguments; cover and avatar tasks end here.
            if (str.length == 4 && str[2] != null && str[3] != null) {
                // A radio with no entry, either never counted or already finished, skips progress,
                // but its track is still flagged below.
                if (mOfflineRadioCompleteMap.get(str[2]) != null) {
                    int newCount = mOfflineRadioCompleteMap.get(str[2]) + 1;
                    mOfflineRadioCompleteMap.put(str[2], newCount);

                    Intent downloadProgress = new Intent(ACTION_DOWNLOAD_PROGRESS);
                    // An integer percent of the expected tracks: 7 of 20 gives 7 * 100 / 20 = 35.
                    downloadProgress.putExtra(ACTION_DOWNLOAD_PROGRESS, newCount * 100 / mOfflineRadioMap.get(str[2]));
                    downloadProgress.putExtra(ACTION_DOWNLOAD_RADIO, str[2]);
                    mBroadcastManager.sendBroadcast(downloadProgress);

                    // Reaching the expected count stores 100, which keeps the radio out of the
                    // restart query, and drops both map entries.
                    if (newCount == mOfflineRadioMap.get(str[2])) {
                        ContentValues values = new ContentValues();
                        values.put("progress", 100);
                        getContentResolver().update(Uri.withAppendedPath(OfflineRadioProvider.CONTENT_RADIO_URI, str[2]), values, null, null);
                        mOfflineRadioMap.remove(str[2]);
                        mOfflineRadioCompleteMap.remove(str[2]);
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("progress", newCount * 100 / mOfflineRadioMap.get(str[2]));
                        getContentResolver().update(Uri.withAppendedPath(OfflineRadioProvider.CONTENT_RADIO_URI, str[2]), values, null, null);
                    }
                }
                // The track row is flagged download 1 only while mDownloadList holds some entry;
                // the removal then takes this track out.
                if (mDownloadList != null && mDownloadList.size() > 0) {
                    ContentValues values = new ContentValues();
                    values.put("download", 1);
                    getContentResolver().update(Uri.withAppendedPath(OfflineRadioProvider.CONTENT_TRACK_URI, str[3]), values, null, null);
                    mDownloadList.remove(str[3]);
                }

            }
            return null;
        }
    }
}
