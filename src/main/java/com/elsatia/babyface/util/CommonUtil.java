package com.elsatia.babyface.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.elsatia.babyface.ui.ExoApplication;

import java.util.Map;
import java.util.Random;

/**
 * Event statistics, saved settings, the device ID and small helpers shared by the screens.
 */
public class CommonUtil {
    private static final String PREFERENCES_NAME = "BabyFace";

    /**
     * Event statistics: the event is written to the log.
     */
    public static void mobEvent(String eventId) {
        Log.i("MobEvent", eventId);
    }

    public static void mobEvent(String eventId, Map<String, String> map) {
        Log.i("MobEvent", eventId + " " + map);
    }

    /**
     * Opens a web page in the browser.
     */
    public static void showNewsWeb(Context context, String url, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static SharedPreferences preferences() {
        return ExoApplication.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getPreferencesSetting(String key) {
        return preferences().getString(key, null);
    }

    /**
     * Saves a setting; a null value removes it.
     */
    public static void savePreferencesSetting(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static String androidID() {
        return Settings.Secure.getString(ExoApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A random number from min to max, both included.
     */
    public static int randomNumber(int min, int max) {
        return min + new Random().nextInt(max - min + 1);
    }

    public static boolean isNetworkAvailabel() {
        ConnectivityManager manager = (ConnectivityManager) ExoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int dipToPix(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
