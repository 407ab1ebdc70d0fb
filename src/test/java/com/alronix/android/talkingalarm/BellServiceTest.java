/*
 * Plays out an alarm going off, from its AlarmManager entry to the running BellService. goOff
 * removes the entry, fires AlarmingReceiver with the entry's saved intent, answers the keyguard,
 * builds the service from the intent it started and completes the speech engine's start. tap then
 * sends a foreground notification action back to that same service. The tests check sound,
 * vibration, speech repeated each talking interval, the wake lock, the rescheduled next alarm, and
 * the snooze with its notification and cancel service.
 */
package com.alronix.android.talkingalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.IOnKeyguardExitResult;
import android.view.IWindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BellServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private String sound;
    private MediaPlayer player;

    @Before
    public void setUp() {
        TestDevice.setLocalHour(9);
        sound = TestDevice.installRingtone().toString();
        // Every MediaPlayer the service creates is captured into player, so a null player means
        // none was created.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    // today's flag alone, or every flag but today's
    private static int days(boolean today) {
        boolean[] day = new boolean[7];
        // Maps Calendar's DAY_OF_WEEK to 0 for Monday through 6 for Sunday: Monday is 2, and (2 +
        // 5) % 7 = 0; Sunday is 1, and (1 + 5) % 7 = 6.
        int index = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Flag i is set when "is today" matches the argument, so days(false) sets six flags and
        // clears today's.
        for (int i = 0; i < 7; i++) day[i] = (i == index) == today;
        return AlarmSettingDb.getDayValue(day);
    }

    // the alarm of this type goes off: AlarmingReceiver starts BellService, whose speech engine is ready;
    // the keyguard's answer comes after onReceive, as the window manager's does
    private BellService goOff(String type) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = TestDevice.scheduled(type);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        Object[] keyguardExit = new Object[1];
        // KeyguardManager's window manager is replaced by a proxy that stores the first argument
        // of any call, which is the exit callback, so the test can answer after onReceive returns.
        ReflectionHelpers.setField(app.getSystemService(KeyguardManager.class), "mWM", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IWindowManager.class}, (proxy, method, args) -> keyguardExit[0] = args[0]));
        new AlarmingReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        ((IOnKeyguardExitResult) keyguardExit[0]).onKeyguardExitResult(true);
        Intent start = shadowOf(app).getNextStartedService();
        // The service starts with start id 1; tap later uses 2 for the same instance.
        BellService service = Robolectric.buildService(BellService.class, start).create().startCommand(0, 1).get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // No speech engine is created for a silent alarm, so init is reported only when one
        // exists.
        if (tts != null) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return service;
    }

    // a tap on the foreground notification's action
    private void tap(BellService service, int action) throws Exception {
        shadowOf(service).getLastForegroundNotification().actions[action].actionIntent.send();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    }

    @Test
    public void alarmOfTodayRingsSpeaksAgainEachIntervalAndStopEndsIt() throws Exception {
        int id = new AlarmSettingDb(app).insert(true, 700, days(true), "", sound, 60, 1, true, true, 5, 10);
        AlarmCommonDefs.setAlarm(app, 700, id);

        BellService service = goOff("A" + id);

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        // Volume 60 from the row reaches the player as 0.6.
        assertEquals(0.6f, shadowOf(player).getLeftVolume(), 0.001f);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Repeat index 0 makes the vibration pattern loop from its start.
        assertEquals(0, shadowOf(vibrator).getRepeat());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(tts.getLastSpokenText().matches("It is 9:\\d\\d"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // With the row's talking interval of 10, ten seconds yield the second announcement.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, tts.getSpokenTextList().size());
        // Going off has already set the 7:00 alarm again, for the next day.
        assertEquals(700, TestDevice.scheduledTime("A" + id));
        assertEquals(2, shadowOf(service).getLastForegroundNotification().actions.length);

        tap(service, 0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(tts.isShutdown());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After stop, thirty more seconds add no speech, and the wake lock is no longer held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, tts.getSpokenTextList().size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void alarmOfAnotherDayStaysSilentAndSetsTheNextOne() throws Exception {
        // Today's flag is clear, so the service only reschedules and stops, with a notification
        // that has one action.
        int id = new AlarmSettingDb(app).insert(true, 700, days(false), "", sound, 60, 1, true, false, 5, 10);
        AlarmCommonDefs.setAlarm(app, 700, id);

        BellService service = goOff("A" + id);

        assertNull(player);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, shadowOf(service).getLastForegroundNotification().actions.length);
        assertEquals(700, TestDevice.scheduledTime("A" + id));
    }

    @Test
    public void snoozeRingsAgainLaterAndItsNotificationTapCancelsIt() throws Exception {
        // Vibration is false and talking interval is -1, so thirty seconds give one announcement
        // and no vibration.
        int id = new AlarmSettingDb(app).insert(true, 700, days(true), "", sound, 60, 1, false, true, 10, -1);
        AlarmCommonDefs.setAlarm(app, 700, id);
        BellService service = goOff("A" + id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size());
        assertFalse(shadowOf(vibrator).isVibrating());

        // Action 1 snoozes: the player ends and an "S" alarm is set for the row's 10 minutes
        // ahead, checked to within 5 seconds.
        tap(service, 1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        long snoozeAt = TestDevice.scheduled("S" + id).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(Math.abs(snoozeAt - 10 * 60 * 1000L) < 5000);

        // The snooze entry goes off through the same path as the alarm and rings again.
        goOff("S" + id);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // Setting the snooze again posts its notification under SNOOZE_NOTIFICATION_TAG with the
        // row id.
        AlarmCommonDefs.setSnooze(app, 10, id);
        Notification snoozing = shadowOf(notifications).getNotification(AlarmCommonDefs.SNOOZE_NOTIFICATION_TAG, id);
        assertTrue((snoozing.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The auto-cancel notification's content intent starts AlarmSnoozeCancelService, which is
        // built here with that intent; it removes the "S" entry and shows the cancel toast.
        snoozing.contentIntent.send();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(AlarmSnoozeCancelService.class.getName(), cancel.getComponent().getClassName());
        Robolectric.buildService(AlarmSnoozeCancelService.class, cancel).create().startCommand(0, 1);
        assertNull(TestDevice.scheduled("S" + id));
        assertEquals(app.getString(R.string.toast_cancel_snooze), ShadowToast.getTextOfLatestToast());
    }
}
