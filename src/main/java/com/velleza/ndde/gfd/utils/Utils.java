/*
 * Static helpers shared across screens. One SharedPreferences file named settings, opened by init,
 * backs the four read and save helpers, and all of them need init to have run first. The other
 * helpers format dates and durations for display, report whether the current locale lays out right
 * to left, and send permission checks through MainActivity.
 */
package com.velleza.ndde.gfd.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.velleza.ndde.gfd.MainActivity;
import com.velleza.ndde.gfd.PermissionHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static boolean isRTL() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static String getDate(long time) {
        // A new formatter is made on each call because SimpleDateFormat is not safe to share
        // across threads; the output is day, short month name and four-digit year in the default
        // locale.
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(time));
    }

    /**
     * 65000 ms gives "1:05", 3725000 ms gives "1:02:05".
     */
    public static String getReadableDuration(long millis) {
        // Integer division drops any part second, so 65999 ms still shows 1:05.
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            // Minutes are taken modulo 60 only in the hour form; below an hour the minutes field
            // is the whole count, e.g. 3599 s gives 59:59.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Calls onGranted at once when the permission is held; otherwise the activity asks for it and
     * hands the answer to the handler.
     */
    public static void checkPermission(Context context, String permission, PermissionHandler handler) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted();
        } else if (context instanceof MainActivity) {
            ((MainActivity) context).requestPermission(permission, handler);
        }
    }

    public static boolean readFromSharedPreferencesBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static long readFromSharedPreferencesLong(String key) {
        // A missing long key reads as 0.
        return preferences.getLong(key, 0);
    }

    public static void saveToSharedPreferencesBoolean(String key, boolean value) {
        // apply writes to disk in the background, but later reads through the same preferences see
        // the new value at once.
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void saveToSharedPreferencesLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
