/*
 * Started service that cancels one snooze: it passes the snooze_id extra (-1 when absent) to
 * AlarmCommonDefs.cancelSnooze, shows a short toast and stops itself at once. START_NOT_STICKY
 * keeps the system from restarting it after it is killed.
 */
package com.alronix.android.talkingalarm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

public class AlarmSnoozeCancelService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        int id = intent.getIntExtra("snooze_id", -1);
        AlarmCommonDefs.cancelSnooze(this, id);
        Toast.makeText(this, getResources().getString(R.string.toast_cancel_snooze), Toast.LENGTH_SHORT).show();
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
