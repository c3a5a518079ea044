/*
 * Defines the table names, column names, projections and SQL text for the offline radio and track
 * tables, and the SQL for a "tracks" table. DatabaseOpenHelper splits CREATE_OFFLINE_RADIOS and
 * CREATE_OFFLINE_TRACKS on ";" and runs each piece, so each of these strings carries a table plus
 * its indexes. The nested entry classes hold the names that the projections and the SQL are built
 * from, and the DROP strings remove the same tables by name.
 */
package com.priritix.deepspace.storage;

import android.provider.BaseColumns;

public final class YuFmContract {
  private static final String TEXT_TYPE = " TEXT";
  private static final String COMMA_SEP = ",";
  private static final String INT_TYPE = " INTEGER";
  /**
   * Cursor column indexes follow the order of this array, so reordering it shifts every
   * index-based read of a track row.
   */
  public static final String[] TRACK_PROJECTION =
          new String[]{TrackEntry._ID, TrackEntry.NAME, TrackEntry.DOWNLOAD, TrackEntry.ARTISTS_NAME,
                  TrackEntry.TRACK_ID, TrackEntry.RADIO_ID, TrackEntry.ALBUM_COVER,
                  TrackEntry.URL, TrackEntry.CREATED_AT};
  /**
   * Selects radio_id and COUNT(radio_id) aliased as "count", the same name as the radios table's
   * count column; with a GROUP BY on radio_id this gives one row per radio with its track count.
   */
  public static final String[] TRACK_MAP_PROJECTION =
          new String[]{TrackEntry.RADIO_ID, "COUNT(" +
                  TrackEntry.RADIO_ID +
                  ") AS " + RadioEntry.COUNT};
  /**
   * Includes COUNT, a column that DatabaseOpenHelper.onUpgrade adds only for databases older than
   * schema 4, alongside its presence in CREATE_OFFLINE_RADIOS.
   */
  public static final String[] RADIO_PROJECTION =
          new String[]{RadioEntry._ID, RadioEntry.RADIO_ID, RadioEntry.RADIO_NAME, RadioEntry.USERNAME,
                  RadioEntry.USER_ID, RadioEntry.PROGRESS, RadioEntry.CREATED_AT, RadioEntry.COUNT};
  public static final String SQL_DELETE_TRACK = "DROP TABLE IF EXISTS " + TrackEntry.TABLE_NAME;
  /**
   * A single statement for the "tracks" table, with no radio_id, download or created_at columns,
   * unlike the offline table below.
   */
  public static final String SQL_CREATE_TRACK =
          "CREATE TABLE " + TrackEntry.TABLE_NAME + " (" +
                  TrackEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                  TrackEntry.ALBUM_COVER + TEXT_TYPE + COMMA_SEP +
                  TrackEntry.ARTISTS_NAME + TEXT_TYPE + COMMA_SEP +
                  TrackEntry.TRACK_ID + TEXT_TYPE + COMMA_SEP +
                  TrackEntry.URL + TEXT_TYPE + COMMA_SEP +
                  TrackEntry.NAME + TEXT_TYPE + COMMA_SEP +
                  TrackEntry.DURATION + INT_TYPE +
                  " )";
  public static final String DROP_OFFLINE_TRACKS = "DROP TABLE IF EXISTS " + TrackEntry.TABLE_NAME_OFFLINE;
  /**
   * Three statements joined by ";": the table, then an index on tid and an index on radio_id. No
   * column or index name may contain ";", or the split in DatabaseOpenHelper would cut a statement
   * apart.
   */
  public static final String CREATE_OFFLINE_TRACKS =
          "CREATE TABLE " + TrackEntry.TABLE_NAME_OFFLINE + " (" +
                  TrackEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                  TrackEntry.ALBUM_COVER + TEXT_TYPE + COMMA_SEP +
                  TrackEntry.CREATED_AT + INT_TYPE + COMMA_SEP +
                  TrackEntry.NAME + TEXT_TYPE + COMMA_SEP +
                  TrackEntry.ARTISTS_NAME + TEXT_TYPE + COMMA_SEP +
                  TrackEntry.DOWNLOAD + INT_TYPE + " DEFAULT 0" + COMMA_SEP +
                  TrackEntry.RADIO_ID + TEXT_TYPE + COMMA_SEP +
                  TrackEntry.URL + TEXT_TYPE + COMMA_SEP +
                  TrackEntry.TRACK_ID + TEXT_TYPE + " " +
                  ");" +
                  "CREATE INDEX IF NOT EXISTS " + TrackEntry.TRACK_ID_INDEX +
                  " ON " + TrackEntry.TABLE_NAME_OFFLINE + "(" + TrackEntry.TRACK_ID + ");" +
                  "CREATE INDEX IF NOT EXISTS " + TrackEntry.RADIO_ID_INDEX +
                  " ON " + TrackEntry.TABLE_NAME_OFFLINE + "(" + TrackEntry.RADIO_ID + ")";
  public static final String DROP_OFFLINE_RADIOS = "DROP TABLE IF EXISTS " + RadioEntry.TABLE_NAME_OFFLINE;
  /**
   * Two statements joined by ";": the table and an index on radio_id. Progress and count start at
   * 0 when an insert omits them.
   */
  public static final String CREATE_OFFLINE_RADIOS =
          "CREATE TABLE " + RadioEntry.TABLE_NAME_OFFLINE + " (" +
                  RadioEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                  RadioEntry.RADIO_ID + TEXT_TYPE + COMMA_SEP +
                  RadioEntry.RADIO_NAME + TEXT_TYPE + COMMA_SEP +
                  RadioEntry.PROGRESS + INT_TYPE + " DEFAULT 0" + COMMA_SEP +
                  RadioEntry.COUNT + INT_TYPE + " DEFAULT 0" + COMMA_SEP +
                  RadioEntry.USER_ID + TEXT_TYPE + COMMA_SEP +
                  RadioEntry.CREATED_AT + INT_TYPE + COMMA_SEP +
                  RadioEntry.USERNAME + TEXT_TYPE +
                  ");" +
                  "CREATE INDEX IF NOT EXISTS " + RadioEntry.RADIO_ID_INDEX +
                  " ON " + RadioEntry.TABLE_NAME_OFFLINE + "(" + RadioEntry.RADIO_ID + ")";

  public YuFmContract() {
  }

  /* Inner class that defines the table contents */
  public static abstract class TrackEntry implements BaseColumns {
    public static final String ALBUM_COVER = "pic";
    public static final String ARTISTS_NAME = "atn";
    public static final String TABLE_NAME = "tracks";
    public static final String NAME = "n";
    public static final String DURATION = "duration";
    public static final String TRACK_ID = "tid";
    public static final String URL = "url";
    /**
     * Built from TABLE_NAME, giving "offline_tracks", the name DatabaseOpenHelper's ALTER
     * statements use.
     */
    public static final String TABLE_NAME_OFFLINE = "offline_" + TABLE_NAME;
    public static final String RADIO_ID = "radio_id";
    public static final String DOWNLOAD = "download";
    public static final String CREATED_AT = "created_at";
    /**
     * Yields "tracks_radio_id"; SQLite index names share one namespace per database, so it must
     * differ from RadioEntry.RADIO_ID_INDEX and TRACK_ID_INDEX.
     */
    public static final String RADIO_ID_INDEX = TABLE_NAME + "_" + RADIO_ID;
    public static final String TRACK_ID_INDEX = "tracks_track_id";
  }

  public static abstract class RadioEntry implements BaseColumns {
    public static final String TABLE_NAME_OFFLINE = "offline_radios";
    /**
     * Same string as TrackEntry.RADIO_ID, so a radio_id read from a track row matches the radios
     * table column by name.
     */
    public static final String RADIO_ID = "radio_id";
    public static final String RADIO_ID_INDEX = "radio_id_index";
    public static final String COUNT = "count";
    public static final String RADIO_NAME = "radio_name";
    public static final String PROGRESS = "progress";
    public static final String USERNAME = "username";
    public static final String USER_ID = "user_id";
    public static final String CREATED_AT = "created_at";
  }

}
