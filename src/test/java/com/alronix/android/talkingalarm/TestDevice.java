package com.alronix.android.talkingalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;
import java.util.TimeZone;

import mediastore.MediaStoreStandIn;

/**
 * The phone's part that Robolectric lacks: a media store, ringtones in it whose sound plays, and
 * a clock set to a chosen hour.
 */
final class TestDevice {

    static MediaStoreStandIn installMediaStore() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        return Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info).get();
    }

    static Uri addRingtone(MediaStoreStandIn mediaStore, String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.TITLE_KEY, title);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
        Uri uri = mediaStore.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        return uri;
    }

    // a media store holding one ringtone
    static Uri installRingtone() {
        return addRingtone(installMediaStore(), "Morning Bell");
    }

    // sets the framework's clock to the real time, and the time zone so that it reads the given hour
    static void setLocalHour(int hour) {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        int offset = (hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("Etc/GMT%+d", offset > 12 ? 24 - offset : -offset)));
    }

    // whether the view, laid out on screen, ends inside the row that holds it
    static boolean endsInsideItsRow(View view) {
        return view.getRight() <= ((View) view.getParent()).getWidth();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    // the alarm set for AlarmingReceiver with this intent type, or null
    static ShadowAlarmManager.ScheduledAlarm scheduled(String type) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (type.equals(shadowOf(alarm.operation).getSavedIntent().getType())) return alarm;
        }
        return null;
    }

    // the local hour * 100 + minute at which that alarm goes off, checked to lie within a day
    static int scheduledTime(String type) {
        long at = scheduled(type).getTriggerAtMs();
        long now = System.currentTimeMillis();
        if (at <= now || at > now + 24 * 60 * 60 * 1000L) throw new AssertionError("not within a day: " + at);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(at);
        return calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
    }
}
