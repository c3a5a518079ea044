/*
 * Serves offline radios and their tracks from a local SQLite database as a ContentProvider. A
 * UriMatcher maps each URI to a code; query, insert, update and delete switch on that code to pick
 * a table and, for item URIs, add a filter taken from the last path segment. One database handle
 * opened in onCreate is shared by every operation, and each successful write notifies observers of
 * the URI that was used. A separate map URI returns per-radio track counts through a raw grouped
 * query.
 */
package com.priritix.deepspace.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.priritix.deepspace.storage.DatabaseOpenHelper;

public class OfflineRadioProvider extends ContentProvider{

    public final static String PROVIDER_NAME = "com.priritix.deepspace.offline";

    public final static String RADIO_URI     = "content://" + PROVIDER_NAME + "/offline_radios";
    public final static String TRACK_URI     = "content://" + PROVIDER_NAME + "/offline_tracks";
    /**
     * A path without a scheme, because it is added to the matcher and also joined into
     * TRACK_MAP_URI.
     */
    public final static String TRACK_MAP     = "offline_tracks/map";

    public final static Uri CONTENT_RADIO_URI   = Uri.parse(RADIO_URI);
    public final static Uri CONTENT_TRACK_URI   = Uri.parse(TRACK_URI);
    public final static Uri TRACK_MAP_URI       = Uri.parse("content://" + PROVIDER_NAME + "/" + TRACK_MAP);

    /**
     * Opened once in onCreate, before any other callback runs, and used by every operation without
     * being reopened.
     */
    private SQLiteDatabase mDatabase;

    private static final int OFFLINE_RADIOS = 1;
    private static final int OFFLINE_RADIO_ITEM = 2;
    private static final int OFFLINE_RADIO_EXACT_ITEM = 3;

    private static final int OFFLINE_TRACKS = 10;
    private static final int OFFLINE_TRACKS_ITEM = 11;
    private static final int OFFLINE_TRACK_COLLECTION = 12;
    private static final int OFFLINE_RADIO_TRACKS_COUNT_MAP = 13;

    private static final UriMatcher mUriMatcher;
    static{
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        mUriMatcher.addURI(PROVIDER_NAME,"offline_radios",OFFLINE_RADIOS);
        mUriMatcher.addURI(PROVIDER_NAME,"offline_radios/#",OFFLINE_RADIO_EXACT_ITEM);
        mUriMatcher.addURI(PROVIDER_NAME,"offline_radios/*",OFFLINE_RADIO_ITEM);

        mUriMatcher.addURI(PROVIDER_NAME,"offline_tracks",OFFLINE_TRACKS);
        mUriMatcher.addURI(PROVIDER_NAME,"offline_tracks/radio/*", OFFLINE_TRACK_COLLECTION);
        mUriMatcher.addURI(PROVIDER_NAME,"offline_tracks/map", OFFLINE_RADIO_TRACKS_COUNT_MAP);
        mUriMatcher.addURI(PROVIDER_NAME,"offline_tracks/*",OFFLINE_TRACKS_ITEM);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        // Item URIs replace the caller's selection with a filter built from the path; collection
        // URIs pass the selection through unchanged.
        switch (mUriMatcher.match(uri)){
            case OFFLINE_TRACKS:
                count = mDatabase.delete(
                        "offline_tracks",
                        selection,
                        selectionArgs);
                break;
            case OFFLINE_TRACKS_ITEM:
                count = mDatabase.delete(
                        "offline_tracks",
                        "tid=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()),
                        selectionArgs);
                break;
            case OFFLINE_TRACK_COLLECTION:
                count = mDatabase.delete(
                        "offline_tracks",
                        "radio_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()),
                        selectionArgs);
                break;
            case OFFLINE_RADIOS:
                count = mDatabase.delete(
                        "offline_radios",
                        selection,
                        selectionArgs);
                break;
            case OFFLINE_RADIO_ITEM:
                count = mDatabase.delete(
                        "offline_radios",
                        "radio_id= " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()),
                        selectionArgs);
                break;
            case OFFLINE_RADIO_EXACT_ITEM:
                count = mDatabase.delete(
                        "offline_radios",
                        "_id=" + uri.getLastPathSegment(),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified of the URI as given, even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public String getType(Uri uri) {
        // TRACK_MAP_URI has no case here, so asking for its type throws.
        switch (mUriMatcher.match(uri)){
            case OFFLINE_RADIOS:
                return "vnd.android.cursor.dir/vnd.com.yufm.deepspace.offline.offline_radios";
            case OFFLINE_RADIO_ITEM:
                return "vnd.android.cursor.item/vnd.com.yufm.deepspace.offline.offline_radios";
            case OFFLINE_RADIO_EXACT_ITEM:
                return "vnd.android.cursor.item/vnd.com.yufm.deepspace.offline.offline_radios";

            case OFFLINE_TRACKS:
                return "vnd.android.cursor.dir/vnd.com.yufm.deepspace.offline.offline_tracks";
            case OFFLINE_TRACKS_ITEM:
                return "vnd.android.cursor.item/vnd.com.yufm.deepspace.offline.offline_tracks";
            case OFFLINE_TRACK_COLLECTION:
                return "vnd.android.cursor.dir/vnd.com.yufm.deepspace.offline.offline_tracks";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long row = 0;
        // Only the two collection URIs insert; any other URI leaves row at 0 and ends in the
        // SQLException below.
        switch (mUriMatcher.match(uri)){
            case OFFLINE_RADIOS:
                row = mDatabase.insert(
                        "offline_radios",
                        null,
                        values);
                break;
            case OFFLINE_TRACKS:
                row = mDatabase.insert(
                        "offline_tracks",
                        null,
                        values);
                break;
        }

        // SQLiteDatabase.insert returns -1 on failure, which also fails this test.
        if ( row > 0 ){
            // The new row id is appended to the collection URI, for example RADIO_URI + "/7" for
            // row 7.
            Uri _uri = ContentUris.withAppendedId(uri,row);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }

        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public boolean onCreate() {
        DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(getContext());

        // Gets the writable database at provider start; the provider reports failure if no handle
        // was obtained.
        mDatabase = dbHelper.getWritableDatabase();
        return mDatabase != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (mUriMatcher.match(uri)) {
            case OFFLINE_RADIOS:
                queryBuilder.setTables("offline_radios");
                break;
            case OFFLINE_TRACKS:
                queryBuilder.setTables("offline_tracks");
                break;
            case OFFLINE_RADIO_ITEM:
                queryBuilder.setTables("offline_radios");
                queryBuilder.appendWhere("radio_id=" +
                        DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                break;
            case OFFLINE_TRACKS_ITEM:
                queryBuilder.setTables("offline_tracks");
                queryBuilder.appendWhere("tid=" +
                        DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                break;
            case OFFLINE_TRACK_COLLECTION:
                queryBuilder.setTables("offline_tracks");
                // concatenateWhere ANDs the filter onto the caller's selection, for example
                // "downloaded=1" becomes "(downloaded=1) AND (radio_id=?)". The radio id is
                // appended last among the arguments, so it binds to this final placeholder.
                selection = DatabaseUtils.concatenateWhere(selection, "radio_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                break;
            case OFFLINE_RADIO_EXACT_ITEM:
                queryBuilder.setTables("offline_radios");
                selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                break;
            case OFFLINE_RADIO_TRACKS_COUNT_MAP:
                // Returns one row per radio_id with a count column. This raw query ignores the
                // projection, selection, arguments and sort order passed in.
                String SQL = "SELECT *, COUNT(radio_id) AS count"
                        + " FROM offline_tracks"
                        + " GROUP BY radio_id";
                return mDatabase.rawQuery(SQL,null);
        }

        // Without a caller-supplied sort order, rows come back in _id order.
        if (sortOrder == null || sortOrder.isEmpty()){
            sortOrder = "_id";
        }

        // No grouping or having clause is used; the filters come from appendWhere or from the
        // merged selection.
        Cursor cursor = queryBuilder.query(
                mDatabase,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;
        // Only collection URIs and the tid/radio_id item URIs can be updated; the numeric _id URI,
        // the track collection URI and the map URI throw.
        switch (mUriMatcher.match(uri)){
            case OFFLINE_TRACKS:
                count = mDatabase.update(
                        "offline_tracks",
                        values,
                        selection,
                        selectionArgs);
                break;
            case OFFLINE_TRACKS_ITEM:
                count = mDatabase.update(
                        "offline_tracks",
                        values,
                        "tid=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()),
                        selectionArgs);
                break;
            case OFFLINE_RADIOS:
                count = mDatabase.update(
                        "offline_radios",
                        values,
                        selection,
                        selectionArgs);
                break;
            case OFFLINE_RADIO_ITEM:
                count = mDatabase.update(
                        "offline_radios",
                        values,
                        "radio_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }
        // As with delete, observers hear about the URI as given, whatever the count.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
