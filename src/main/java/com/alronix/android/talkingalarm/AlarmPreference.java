package com.alronix.android.talkingalarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * The app-wide settings and launch state, kept in the app's SharedPreferences.
 */
public class AlarmPreference {

    private static final String PREF_NAME = "alarm_preference";
    private static final String KEY_BOOT_FLAG = "bootFlag";
    private static final String KEY_VIBRATION = "vibration";
    private static final String KEY_SNOOZE_DURATION = "snoozeDuration";
    private static final String KEY_SORT_SETTING = "sortSetting";
    private static final String KEY_SYSTEM_FINGERPRINT = "systemFingerprint";
    private static final String KEY_SUGGEST_EVALUATION_COUNTER = "suggestEvaluationCounter";
    private static final String KEY_SUGGEST_EVALUATION_DISABLED = "suggestEvaluationDisabled";

    /**
     * The rating prompt is due once isSuggestEvaluationFired has counted this many launches.
     */
    private static final int SUGGEST_EVALUATION_THRESHOLD = 10;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // true until setBootFlag has run once
    public static boolean isInitialBoot(Context context) {
        return !getPreferences(context).getBoolean(KEY_BOOT_FLAG, false);
    }

    public static void setBootFlag(Context context) {
        getPreferences(context).edit().putBoolean(KEY_BOOT_FLAG, true).apply();
    }

    public static boolean getVibration(Context context) {
        return getPreferences(context).getBoolean(KEY_VIBRATION, true);
    }

    public static void setVibration(Context context, boolean vibration) {
        getPreferences(context).edit().putBoolean(KEY_VIBRATION, vibration).apply();
    }

    // in minutes
    public static int getSnoozeDuration(Context context) {
        return getPreferences(context).getInt(KEY_SNOOZE_DURATION, AlarmSettingDb.DB_SNOOZE_DURATION_DEFAULT);
    }

    public static void setSnoozeDuration(Context context, int snoozeDuration) {
        getPreferences(context).edit().putInt(KEY_SNOOZE_DURATION, snoozeDuration).apply();
    }

    // 1: sorted by time
    public static int getSortSetting(Context context) {
        return getPreferences(context).getInt(KEY_SORT_SETTING, 0);
    }

    public static void setSortSetting(Context context, int sortSetting) {
        getPreferences(context).edit().putInt(KEY_SORT_SETTING, sortSetting).apply();
    }

    /**
     * Stores the current system build and answers whether it differs from the one stored at the
     * last call. The first call has nothing to compare with and answers false.
     */
    public static boolean isSystemUpdated(Context context) {
        String stored = getPreferences(context).getString(KEY_SYSTEM_FINGERPRINT, null);
        getPreferences(context).edit().putString(KEY_SYSTEM_FINGERPRINT, Build.FINGERPRINT).apply();
        return stored != null && !stored.equals(Build.FINGERPRINT);
    }

    /**
     * Counts one call and answers whether the rating prompt is due, unless it was disabled.
     */
    public static boolean isSuggestEvaluationFired(Context context) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences.getBoolean(KEY_SUGGEST_EVALUATION_DISABLED, false)) return false;
        int counter = preferences.getInt(KEY_SUGGEST_EVALUATION_COUNTER, 0) + 1;
        preferences.edit().putInt(KEY_SUGGEST_EVALUATION_COUNTER, counter).apply();
        return counter >= SUGGEST_EVALUATION_THRESHOLD;
    }

    public static void resetSuggestEvaluationCounter(Context context) {
        getPreferences(context).edit().putInt(KEY_SUGGEST_EVALUATION_COUNTER, 0).apply();
    }

    public static void disableSuggestEvaluationCounter(Context context) {
        getPreferences(context).edit().putBoolean(KEY_SUGGEST_EVALUATION_DISABLED, true).apply();
    }
}
