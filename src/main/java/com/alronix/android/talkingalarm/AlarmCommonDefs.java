package com.alronix.android.talkingalarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;

/**
 * Helpers shared by the screens, the receivers and BellService: alarm scheduling, the snooze
 * notification, the clock and date views, the ad banner and the permission checks.
 */
public class AlarmCommonDefs {

    // The first letter of the intent type that AlarmingReceiver gets; the id follows it.
    private static final String ALARM_TYPE = "A";
    private static final String SNOOZE_TYPE = "S";

    static final String SNOOZE_NOTIFICATION_TAG = "snooze";

    // -----------------------------------------------------------
    // alarm scheduling
    // -----------------------------------------------------------

    private static PendingIntent getAlarmingIntent(Context context, String type, int id) {
        Intent intent = new Intent(context, AlarmingReceiver.class);
        intent.setType(type + id);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void setExactAlarm(Context context, long triggerAtMillis, PendingIntent operation) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
    }

    /**
     * Sets the alarm at the next occurrence of time (hour * 100 + minute): today if it is still
     * ahead, else tomorrow.
     */
    public static void setAlarm(Context context, int time, int id) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, AlarmSettingDb.getHour(time));
        calendar.set(Calendar.MINUTE, AlarmSettingDb.getMin(time));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        setExactAlarm(context, calendar.getTimeInMillis(), getAlarmingIntent(context, ALARM_TYPE, id));
    }

    public static void cancelAlarm(Context context, int id) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getAlarmingIntent(context, ALARM_TYPE, id));
    }

    // sets the snooze of this alarm, minutes from now
    public static void setSnooze(Context context, int minutes, int id) {
        setExactAlarm(context, System.currentTimeMillis() + minutes * 60 * 1000L, getAlarmingIntent(context, SNOOZE_TYPE, id));
    }

    public static void cancelSnooze(Context context, int id) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getAlarmingIntent(context, SNOOZE_TYPE, id));
    }

    // removes the notification that BellService posts for this alarm's snooze
    public static void cancelSnoozeNotification(Context context, AlarmSettingDb db, int id) {
        NotificationManagerCompat.from(context).cancel(SNOOZE_NOTIFICATION_TAG, id);
    }

    public static void resetAllAlarm(Context context) {
        resetAllAlarm(context, false);
    }

    /**
     * Sets every enabled alarm again from its stored time. With clearSnooze, each alarm's snooze
     * and snooze notification are cleared too, as after a boot, when none of them survive.
     */
    public static void resetAllAlarm(Context context, boolean clearSnooze) {
        AlarmSettingDb db = new AlarmSettingDb(context);
        SQLiteDatabase readableDb = db.getReadableDatabase();
        Cursor c = readableDb.query(AlarmSettingDb.DB_TABLE_NAME, new String[]{"id", "enable", "time"}, null, null, null, null, null);
        while (c.moveToNext()) {
            int id = c.getInt(AlarmSettingDb.DB_INDEX_ID);
            if (c.getInt(AlarmSettingDb.DB_INDEX_ENABLE) == AlarmSettingDb.DB_BOOLEAN_TRUE) {
                setAlarm(context, c.getInt(AlarmSettingDb.DB_INDEX_TIME), id);
            }
            if (clearSnooze) {
                cancelSnooze(context, id);
                cancelSnoozeNotification(context, db, id);
            }
        }
        c.close();
        readableDb.close();
    }

    // -----------------------------------------------------------
    // screens
    // -----------------------------------------------------------

    public static void setStatusBarColor(Activity activity, Window window) {
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.status_bar));
    }

    public static void loadAdBanner(FrameLayout adContainerView, Activity activity, Context context) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(context.getString(R.string.ad_unit_id));
        adView.setAdSize(AdSize.BANNER);
        adContainerView.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    // child i of the container shows day i (Monday first) as on or off
    public static void setDayStatus(LinearLayout dayContainer, boolean[] day) {
        for (int i = 0; i < 7; i++) {
            TextView dayView = (TextView) dayContainer.getChildAt(i);
            dayView.setTextColor(ContextCompat.getColor(dayContainer.getContext(), day[i] ? R.color.day_on : R.color.day_off));
        }
    }

    public static void setupCurrentTime(Context context, TextView time, CurrentTimePicker picker) {
        CurrentTimePicker.showCurrentTime(time);
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        context.registerReceiver(picker, filter);
    }

    public static void unsetupCurrentTime(Context context, CurrentTimePicker picker) {
        context.unregisterReceiver(picker);
    }

    public static void setupCurrentDate(Context context, TextView year, TextView monthDay, CurrentDatePicker picker) {
        CurrentDatePicker.showCurrentDate(year, monthDay);
        IntentFilter filter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        context.registerReceiver(picker, filter);
    }

    public static void unsetupCurrentDate(Context context, CurrentDatePicker picker) {
        context.unregisterReceiver(picker);
    }

    // -----------------------------------------------------------
    // permissions
    // -----------------------------------------------------------

    public static boolean isDangerousPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    // the user has refused the permission before, so it is not asked again at launch
    public static boolean isAlreadyDangerousPermissionDenied(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Without the permission to draw over other apps, shows a dialog whose OK opens the system's
     * screen for it and returns the dialog; else returns null.
     */
    public static AlertDialog showDrawOverOtherAppDialog(final Activity activity, final Context context) {
        if (Settings.canDrawOverlays(context)) return null;
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.draw_over_other_apps_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + context.getPackageName())));
                    }
                })
                .show();
    }
}
