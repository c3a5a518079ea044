/*
 * Shared app helpers: device and date strings, track-time formatting, time-of-day background keys,
 * toast messages (including parsing a Retrofit error body into a Notice), empty-value checks, and
 * reads of the acoustics preference and manifest metadata. All methods are static, and none keeps
 * state between calls.
 */
package com.priritix.deepspace.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.google.gson.Gson;
import com.priritix.deepspace.R;
import com.priritix.deepspace.models.Notice;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

public class Common {

    public static String getDeviceInfo(){
        return String.format("\r\n From %s, Device type: %s, System version: %s, App version: Android %s",
                Build.BRAND,Build.MODEL,Build.VERSION.RELEASE,"0.9.6");
    }

    public static String RadioDate(){
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd,HH:mm", Locale.CHINA);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives 0 for
        // Sunday through 6 for Saturday.
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1;
        return String.format("%s,%s",dateFormat.format(new Date()),dayOfWeek);
    }

    public static String  getDateTime() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd,HH:mm", Locale.CHINA);
        return dateFormat.format(new Date());
    }

    /**
     * Splits seconds into minutes and zero-padded seconds; for example, 125 gives "2:05" and 600
     * gives "10:00".
     */
    public static String TrackTime(int second){
        int sec = second%60;

        return sec<10 ? String.format("%s:0%s",second/60,sec) :
                String.format("%s:%s",second/60,sec);
    }

    public static String convertInputStreamToString(InputStream stream) {
        // \A matches only at the start, so the one token is the whole stream
        Scanner scanner = new Scanner(stream).useDelimiter("\\A");
        // An empty stream has no token, so "" is returned.
        return scanner.hasNext() ? scanner.next() : "";
    }

    public static String getStringMoment(){
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 0 to 4 match no branch and keep this default.
        String moment = "bg_night";
        if(now >= 5 && now <7){
            moment = "bg_down";
        }else if( now >=7 && now < 12){
            moment = "bg_morning";
        }else if(now >= 12 && now < 17){
            moment = "bg_afternoon";
        }else if( now >= 17 && now < 20){
            moment = "bg_twilight";
        }else if( now >= 20 && now <=24){
            moment = "bg_night";
        }

        return moment;
    }

    // Tips
    public static void showTips(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    // Error Tips
    public static void showErrorTips(Context context, RetrofitError error){
        try{
            // Any failure here, such as no response, a body that is not a TypedByteArray, or JSON
            // that doesn't parse, lands in the catch and shows the generic connection error.
            String errorResponse = new String(((TypedByteArray)error.getResponse().getBody()).getBytes());
            Notice notice = new Gson().fromJson(errorResponse,Notice.class);
            showTips(context,notice.error);
        }catch (Exception e){
            showTips(context,context.getString(R.string.connect_error));
        }
    }

    // String is Empty
    public static boolean isEmpty(CharSequence text) {
        // Whitespace-only text counts as empty.
        return text == null || text.toString().trim().length() == 0;
    }
    
    // Boolean is NULL or False
    public static boolean isFalse(Boolean aBoolean){
        return aBoolean == null || aBoolean == false;
    }

    // Get Acoustics setting Value
    public static String getAcousticsValue(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                Global.ACOUSTICS_KEY, Global.MODE_PRIVATE);

        // When nothing has been saved yet, the default is ACOUSTICS_HQ ("high"), not
        // ACOUSTICS_DEFAULT.
        return sharedPreferences.getString(Global.ACOUSTICS_VALUE, Global.ACOUSTICS_HQ);
    }

    public static String getMetadata(Context context, String metadata){
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // Returns null when the package has no metadata bundle, when the key is absent, or
            // when the package lookup fails.
            if (info.metaData != null) {
                return info.metaData.getString(metadata);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }
}
