/*
 * Receives the alarm broadcast and starts BellService for the alarm id encoded in the intent's
 * type, as a foreground service from API 26 on. Around that start it requests a keyguard exit,
 * whose callback takes a screen-waking wake lock, and afterwards releases the lock if the callback
 * has already run.
 */
package com.alronix.android.talkingalarm;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

public class AlarmingReceiver extends BroadcastReceiver {

    private Context mContext;
    private PowerManager.WakeLock mWakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("demoapps", "AlarmingReceiver is called.");
        mContext = context;
        disableWakeLockAndKeyguard();

        // アラーム設定値の取得・設定
        Intent serviceIntent = new Intent(mContext, BellService.class);
        // The type's first character is dropped and the rest is parsed as the alarm id, so a rest
        // of 12 gives id 12; a rest that is not a number throws NumberFormatException.
        serviceIntent.putExtra("id", Integer.parseInt(intent.getType().substring(1)));

        // From API 26, startForegroundService is used here, and the platform then requires the
        // started service to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(serviceIntent);
        } else {
            mContext.startService(serviceIntent);
        }

        reenableWakeLockAndKeyguard();

    }


    private void disableWakeLockAndKeyguard(){
        KeyguardManager km = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);

        // mWakeLock is set only inside this callback, which may run after onReceive has returned,
        // so the lock also lapses after 10 s, the time a receiver's onReceive may take.
        km.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
            @Override
            public void onKeyguardExitResult(boolean success){
                PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "FindMyPhone");
                mWakeLock.acquire(10 * 1000L);

                return;
            }
        });
    }

    private void reenableWakeLockAndKeyguard() {
        // mWakeLock is null when the keyguard callback has not run yet; a lock acquired later ends
        // by its timeout.
        if(mWakeLock != null){
            if(mWakeLock.isHeld()) mWakeLock.release();
        }
    }


}
