/*
 * Broadcast receiver that reschedules every alarm by calling
 * AlarmCommonDefs.resetAllAlarm(context, true) for the broadcasts it is registered for. A
 * package-replaced broadcast counts only when it names this app.
 */
package com.alronix.android.talkingalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmStartupResetter extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("demoapps", "[XXX] AlarmStartupResetter::onReceive():"+intent.getAction());
        // This passes for any action other than ACTION_PACKAGE_REPLACED, and for that action only
        // when the replaced package is this one.
        if(isOwnPkgReplaced(context, intent) || !Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) { resetAlarms(context); }
        if(Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) { resetAlarms(context); }
    }


    private boolean isOwnPkgReplaced(Context context, Intent intent){
        String intentAction = intent.getAction();
        String intentData = intent.getDataString();
        // The data string of a package broadcast has the form package:<name>, so this matches only
        // when the replaced package is this app.
        return (Intent.ACTION_PACKAGE_REPLACED.equals(intentAction) && intentData.equals("package:"+context.getPackageName()));
    }

    private void resetAlarms(Context context){
        AlarmCommonDefs.resetAllAlarm(context, true);
    }


}
