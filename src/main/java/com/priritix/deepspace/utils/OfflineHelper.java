/*
 * Reads the offline radio table through the content provider to report which radios are stored and
 * how many. One method builds a map from radio_id to a finished flag taken from the progress
 * column; the other counts every row whatever its progress. Each method opens and closes its own
 * cursor, so they need no call order.
 */
package com.priritix.deepspace.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.priritix.deepspace.providers.OfflineRadioProvider;
import com.priritix.deepspace.storage.YuFmContract;

import java.util.HashMap;

public class OfflineHelper
{
    /**
     * Maps each stored radio_id to whether its download has finished (progress 100). If a
     * radio_id appears twice, the row read last wins.
     */
    public static HashMap<String, Boolean> getOfflineRadioIds(Context context) {
        HashMap<String, Boolean> offlineRadioIds = new HashMap<>();
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(OfflineRadioProvider.CONTENT_RADIO_URI, YuFmContract.RADIO_PROJECTION, null, null, null);
        while (cursor.moveToNext()) {
            int progress = cursor.getInt(cursor.getColumnIndex("progress"));
            // A progress of 100 or more counts as finished: 99 maps to false, 100 to true.
            if (progress >= 100)
                offlineRadioIds.put(cursor.getString(cursor.getColumnIndex("radio_id")), true);
            else
                offlineRadioIds.put(cursor.getString(cursor.getColumnIndex("radio_id")), false);
        }

        cursor.close();
        return offlineRadioIds;
    }

    public static int getOfflineRadioCount(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // A null projection asks for all columns, but only the row count is used.
        Cursor cursor = resolver.query(OfflineRadioProvider.CONTENT_RADIO_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
