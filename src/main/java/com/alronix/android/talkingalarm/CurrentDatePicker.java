package com.alronix.android.talkingalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.TextView;

/**
 * Keeps two views showing the current year, and the month and day with the weekday.
 * AlarmCommonDefs.setupCurrentDate registers it for the system's time and date broadcasts.
 */
public class CurrentDatePicker extends BroadcastReceiver {
    private final TextView mYear;
    private final TextView mMonthDay;

    public CurrentDatePicker(TextView year, TextView monthDay) {
        mYear = year;
        mMonthDay = monthDay;
    }

    static void showCurrentDate(TextView year, TextView monthDay) {
        long now = System.currentTimeMillis();
        year.setText(DateFormat.format("yyyy", now));
        monthDay.setText(DateFormat.format("MM/dd (EEE)", now));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        showCurrentDate(mYear, mMonthDay);
    }
}
