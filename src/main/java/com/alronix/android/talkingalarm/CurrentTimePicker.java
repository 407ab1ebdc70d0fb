package com.alronix.android.talkingalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.TextView;

/**
 * Keeps a view showing the current time (HH:mm). AlarmCommonDefs.setupCurrentTime registers it
 * for the system's time broadcasts.
 */
public class CurrentTimePicker extends BroadcastReceiver {
    private final TextView mTime;

    public CurrentTimePicker(TextView time) {
        mTime = time;
    }

    static void showCurrentTime(TextView time) {
        time.setText(DateFormat.format("HH:mm", System.currentTimeMillis()));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        showCurrentTime(mTime);
    }
}
