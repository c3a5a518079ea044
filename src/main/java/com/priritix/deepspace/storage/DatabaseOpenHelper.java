package com.priritix.deepspace.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
  private static final String DATABASE_NAME = "yufm.db";
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so each bump needs a
   * matching case there that brings old tables to the layout the create strings build.
   */
  private static final int SCHEMA = 4;

  public DatabaseOpenHelper(Context context) {

    super(context, DATABASE_NAME, null, SCHEMA);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {

    // Fresh installs get the full current layout here and never pass through onUpgrade.
    // Each string holds its table and its indexes, and execSQL runs only the first statement.
    for (String sql : YuFmContract.CREATE_OFFLINE_RADIOS.split(";")) db.execSQL(sql);
    for (String sql : YuFmContract.CREATE_OFFLINE_TRACKS.split(";")) db.execSQL(sql);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // each case falls through so that every later migration is applied as well
    switch (oldVersion) {
      // Starting at version 1 runs every ALTER below in order, ending at the version 4 layout.
      case 1:
        db.execSQL("ALTER TABLE offline_tracks ADD COLUMN download INTEGER default 0;");
      case 2:
        db.execSQL("ALTER TABLE offline_tracks ADD COLUMN created_at INTEGER;");
        db.execSQL("ALTER TABLE offline_tracks ADD COLUMN url TEXT;");
        db.execSQL("ALTER TABLE offline_tracks ADD COLUMN pic TEXT;");
        db.execSQL("ALTER TABLE offline_radios ADD COLUMN created_at INTEGER;");
      case 3:
        db.execSQL("ALTER TABLE offline_radios ADD COLUMN count INTEGER default 0;");
        break;
      // Any other old version gets no changes at all.
      default:
        break;
    }

  }
}
