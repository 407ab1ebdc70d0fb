/*
 * Rings one alarm as a started service. A start intent without an action carries the alarm's id.
 * startAlarm reads that row, goes foreground with a Stop and an optional Snooze notification, and
 * sets the alarm's next occurrence. Only when the alarm is enabled for today does it start the
 * looping sound, the vibration and the speech that speakTime repeats through mHandler. Stop and
 * Snooze come back as new start commands to the running instance, so the mId and mSnoozeDuration
 * that startAlarm left decide which snooze is set. silence undoes everything; it runs before each
 * start, on each action and in onDestroy.
 */
package com.alronix.android.talkingalarm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;
import java.util.Calendar;

/**
 * Rings an alarm as its stored settings say: the sound, the vibration and the spoken time, in the
 * foreground with a notification that offers Stop and, when the alarm's snooze is on, Snooze.
 */
public class BellService extends Service {

    /**
     * Both actions point back at this service. Their different action strings keep the two
     * PendingIntents apart, even though both use request code 0.
     */
    static final String ACTION_STOP = "com.alronix.android.talkingalarm.action.STOP";
    static final String ACTION_SNOOZE = "com.alronix.android.talkingalarm.action.SNOOZE";
    private static final String CHANNEL_ID = "alarm";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Off 0 ms, on 1000 ms, off 1000 ms. vibrate repeats it from index 0 until silence calls
     * mVibrator.cancel.
     */
    private static final long[] VIBRATION_PATTERN = {0, 1000, 1000};

    /**
     * Id of the ringing alarm, -1 until startAlarm runs. The Snooze action schedules its snooze
     * and tags the snooze notification with it.
     */
    private int mId = -1;
    private int mSnoozeDuration = AlarmSettingDb.DB_SNOOZE_DURATION_DEFAULT;
    /**
     * Seconds between spoken times, read from the alarm's row. speakTime repeats only when it is
     * above 0.
     */
    private int mTalkingInterval = -1;
    private MediaPlayer mPlayer;
    private Vibrator mVibrator;
    private TextToSpeech mTts;
    /**
     * Runs mSpeakTime on the main thread. silence removes the pending run, which ends the
     * repetition.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mSpeakTime = new Runnable() {
        public void run() {
            speakTime();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop only ends the ringing; startAlarm has already set the alarm's next occurrence.
        if (ACTION_STOP.equals(intent.getAction())) {
            silence();
            stopSelf();
        } else if (ACTION_SNOOZE.equals(intent.getAction())) {
            // Snooze silences first, then sets a type S alarm for mId mSnoozeDuration minutes
            // ahead and posts the notification that can cancel it. For example, a duration of 5
            // fires 300000 ms from now.
            silence();
            AlarmCommonDefs.setSnooze(this, mSnoozeDuration, mId);
            showSnoozeNotification();
            stopSelf();
        } else {
            // A missing id extra passes -1 to startAlarm.
            startAlarm(intent.getIntExtra("id", -1));
        }
        // The system does not restart the service after killing it, so a killed alarm does not
        // ring again.
        return START_NOT_STICKY;
    }

    private void startAlarm(int id) {
        // Clears any alarm still ringing in this instance before its fields are overwritten for
        // the new id.
        silence();
        mId = id;
        Cursor c = new AlarmSettingDb(getApplicationContext()).query(id);
        // Booleans are stored as integers and compared with DB_BOOLEAN_TRUE.
        boolean enable = c.getInt(AlarmSettingDb.DB_INDEX_ENABLE) == AlarmSettingDb.DB_BOOLEAN_TRUE;
        int time = c.getInt(AlarmSettingDb.DB_INDEX_TIME);
        boolean[] day = AlarmSettingDb.getDayValue(c.getInt(AlarmSettingDb.DB_INDEX_DAY));
        String sound = c.getString(AlarmSettingDb.DB_INDEX_SOUND);
        int soundVolume = c.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME);
        boolean vibration = c.getInt(AlarmSettingDb.DB_INDEX_VIBRATION) == AlarmSettingDb.DB_BOOLEAN_TRUE;
        boolean snooze = c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE) == AlarmSettingDb.DB_BOOLEAN_TRUE;
        mSnoozeDuration = c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);
        mTalkingInterval = c.getInt(AlarmSettingDb.DB_INDEX_TALKING_INTERVAL);
        c.close();

        // The ringing notification goes up before the day check, so it is posted even for a run
        // that stops at once in the else branch.
        startForeground(NOTIFICATION_ID, buildNotification(snooze));

        // An AlarmManager alarm goes off once, so the next one is set whether or not it rings today.
        if (enable) AlarmCommonDefs.setAlarm(this, time, id);

        // Calendar counts the week from Sunday (1); the day flags start on Monday.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // On Monday, DAY_OF_WEEK 2 gives (2 + 5) % 7 = 0; on Sunday, 1 gives 6, the last flag. A
        // disabled alarm, or a day that is off, stops the service without sound.
        if (enable && day[today]) {
            playSound(sound, soundVolume);
            if (vibration) {
                mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                mVibrator.vibrate(VIBRATION_PATTERN, 0);
            }
            // Speech waits for the engine to initialize. If initialization fails, the alarm rings
            // without speaking.
            mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) speakTime();
                }
            });
        } else {
            stopSelf();
        }
    }

    private void playSound(String sound, int soundVolume) {
        mPlayer = new MediaPlayer();
        mPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        try {
            mPlayer.setDataSource(this, Uri.parse(sound));
            mPlayer.setLooping(true);
            // The stored volume is a percentage applied to both channels, so 75 plays at 0.75.
            mPlayer.setVolume(soundVolume / 100f, soundVolume / 100f);
            // prepare blocks until the source is ready. An IOException from setDataSource or
            // prepare is logged, and the vibration and speech go on without sound.
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            Log.e("alronix", "cannot play " + sound, e);
        }
    }

    // speaks the current time, and again every talking interval; once only when it is -1
    private void speakTime() {
        Calendar now = Calendar.getInstance();
        String text = getString(R.string.talking_time, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "time");
        // With an interval of 60, the time is spoken again a minute later, and each run posts the
        // next. QUEUE_FLUSH drops anything left unspoken from the previous run.
        if (mTalkingInterval > 0) mHandler.postDelayed(mSpeakTime, mTalkingInterval * 1000L);
    }

    // ends the sound, the vibration and the speech
    private void silence() {
        // Each field is set to null after it is released, so a second call does nothing more, as
        // when onDestroy follows a stop.
        mHandler.removeCallbacks(mSpeakTime);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        if (mTts != null) {
            mTts.shutdown();
            mTts = null;
        }
    }

    private NotificationCompat.Builder newNotification(int title) {
        // Creating a channel whose id already exists keeps that channel and only updates its name,
        // so running this on each build is harmless.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                        .setName(getString(R.string.channel_alarm)).build());
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(getString(title))
                .setCategory(NotificationCompat.CATEGORY_ALARM);
    }

    private PendingIntent getActionIntent(String action) {
        Intent intent = new Intent(this, BellService.class).setAction(action);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildNotification(boolean snooze) {
        NotificationCompat.Builder builder = newNotification(R.string.notification_ringing)
                .addAction(0, getString(R.string.notification_stop), getActionIntent(ACTION_STOP));
        // Snooze is offered only when the alarm's snooze flag is on.
        if (snooze) builder.addAction(0, getString(R.string.notification_snooze), getActionIntent(ACTION_SNOOZE));
        return builder.build();
    }

    // a tap cancels the snooze through AlarmSnoozeCancelService and removes the notification
    private void showSnoozeNotification() {
        Intent intent = new Intent(this, AlarmSnoozeCancelService.class).putExtra("snooze_id", mId);
        // Request code mId gives each alarm its own PendingIntent, so FLAG_UPDATE_CURRENT does not
        // replace one alarm's snooze_id extra with another's.
        Notification notification = newNotification(R.string.notification_snoozing)
                .setContentIntent(PendingIntent.getService(this, mId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        // The tag and mId match AlarmCommonDefs.cancelSnoozeNotification, which removes this
        // notification when the snooze is cleared.
        NotificationManagerCompat.from(this).notify(AlarmCommonDefs.SNOOZE_NOTIFICATION_TAG, mId, notification);
    }

    @Override
    public void onDestroy() {
        // Stops the sound, the vibration and the repeating speech whenever the system or stopSelf
        // ends the service.
        silence();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
