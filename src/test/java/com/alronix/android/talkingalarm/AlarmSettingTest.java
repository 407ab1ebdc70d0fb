/*
 * Drives the alarm editing screen through Robolectric against one stored alarm row and the
 * in-memory media store. It then reads the row back from AlarmSettingDb and the AlarmManager
 * entries through TestDevice. setUp fixes the local hour at 9 and inserts a disabled 7:00 alarm
 * whose sound is the ringtone "Morning Bell", and open() starts the screen on that row's id. The
 * tests check four paths: saving writes every edited field, enables the row and schedules it; back
 * writes nothing; delete removes the row and both its alarms; and the sound row asks for storage
 * permission before it opens the ringtone picker.
 */
package com.alronix.android.talkingalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import mediastore.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class AlarmSettingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmSettingDb db = new AlarmSettingDb(app);
    private MediaStoreStandIn mediaStore;
    private Uri ringtone;
    private int id;

    @Before
    public void setUp() {
        // Reports the overlay permission as granted before any activity is built.
        ShadowSettings.setCanDrawOverlays(true);
        // With the local hour at 9, the 7:00 and 6:30 alarms fall on the next day, inside the 24
        // hours that TestDevice.scheduledTime accepts.
        TestDevice.setLocalHour(9);
        mediaStore = TestDevice.installMediaStore();
        ringtone = TestDevice.addRingtone(mediaStore, "Morning Bell");
        // Times are hour * 100 + minute, and each decimal digit of the day value is one day's
        // flag, the first digit for the first day view. The row starts disabled, with vibration on
        // (1), snooze 5 and talking interval 10, so each edit below shows up as a change.
        id = db.insert(false, 700, 1111100, "", ringtone.toString(), 75, 1, true, true, 5, 10);
    }

    private AlarmSetting open() {
        // The id extra selects the row the screen edits, and setup() carries the activity through
        // create, start and resume so that its views are laid out.
        return Robolectric.buildActivity(AlarmSetting.class, new Intent().putExtra("id", id)).setup().get();
    }

    private static AlertDialog clickRow(Activity activity, int rowId) {
        activity.findViewById(rowId).performClick();
        // Idling the main looper lets the click's dialog be shown before it is fetched as the
        // latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void savedChangesAreStoredAndTheAlarmIsSetAtTheNewTime() {
        AlarmSetting activity = open();
        assertEquals("Morning Bell", ((TextView) activity.findViewById(R.id.setting_sound_val)).getText().toString());
        TimePicker picker = activity.findViewById(R.id.setting_time_picker);
        // The picker's grandparent must have been given room on screen, not collapsed to zero
        // height.
        assertTrue(((View) picker.getParent().getParent()).getHeight() > 0);
        assertTrue(TestDevice.endsInsideItsRow(activity.findViewById(R.id.setting_snooze_duration_val)));
        picker.setHour(6);
        picker.setMinute(30);
        LinearLayout days = activity.findViewById(R.id.setting_day_container);
        // Toggling the first and sixth day views turns 1111100 into 0111110, stored as the int
        // 111110 that is checked below.
        days.getChildAt(0).performClick();
        days.getChildAt(5).performClick();
        AlertDialog label = clickRow(activity, R.id.setting_label_row);
        ((EditText) label.findViewById(R.id.setting_label_editText)).setText("Work");
        label.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog items are picked by AlarmSettingDb's index constants, so the list order must
        // match them; the stored value is the number the item shows, 30 seconds here and 10
        // minutes for snooze.
        shadowOf(clickRow(activity, R.id.setting_talking_interval_row)).clickOnItem(AlarmSettingDb.DB_TALKING_INTERVAL_INDEX_30SEC);
        shadowOf(clickRow(activity, R.id.setting_snooze_duration_row)).clickOnItem(AlarmSettingDb.DB_SNOOZE_DURATION_INDEX_10MIN);
        ((SeekBar) activity.findViewById(R.id.setting_sound_volume_seekbar)).setProgress(40);
        // A click on the row flips vibration, from 1 to 0 for this row.
        activity.findViewById(R.id.setting_vibration_row).performClick();

        activity.findViewById(R.id.setting_save).performClick();

        Cursor c = db.query(id);
        // Saving also enables the row, which setUp stored as disabled.
        assertEquals(1, c.getInt(AlarmSettingDb.DB_INDEX_ENABLE));
        assertEquals(630, c.getInt(AlarmSettingDb.DB_INDEX_TIME));
        assertEquals(111110, c.getInt(AlarmSettingDb.DB_INDEX_DAY));
        assertEquals("Work", c.getString(AlarmSettingDb.DB_INDEX_LABEL));
        assertEquals(30, c.getInt(AlarmSettingDb.DB_INDEX_TALKING_INTERVAL));
        assertEquals(10, c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION));
        assertEquals(40, c.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME));
        assertEquals(0, c.getInt(AlarmSettingDb.DB_INDEX_VIBRATION));
        c.close();
        assertEquals("Work", ((TextView) activity.findViewById(R.id.setting_label_val)).getText().toString());
        assertEquals("30 sec", ((TextView) activity.findViewById(R.id.setting_talking_interval_val)).getText().toString());
        // Picker time 6:30 is scheduled under type "A" + id; at local hour 9 that is tomorrow.
        assertEquals(630, TestDevice.scheduledTime("A" + id));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWritesNothing() {
        AlarmSetting activity = open();
        ((TimePicker) activity.findViewById(R.id.setting_time_picker)).setHour(6);
        // These edits would change the time and vibration if they were written, so the checks
        // below show that back drops them.
        activity.findViewById(R.id.setting_vibration_row).performClick();

        activity.findViewById(R.id.setting_back).performClick();

        Cursor c = db.query(id);
        assertEquals(0, c.getInt(AlarmSettingDb.DB_INDEX_ENABLE));
        assertEquals(700, c.getInt(AlarmSettingDb.DB_INDEX_TIME));
        assertEquals(1, c.getInt(AlarmSettingDb.DB_INDEX_VIBRATION));
        c.close();
        // No alarm is set either, since setUp scheduled none.
        assertTrue(TestDevice.alarms().getScheduledAlarms().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteAfterOkRemovesTheRowAndCancelsItsAlarm() {
        // Both an alarm and a snooze are set first, so the delete has an entry of each kind to
        // cancel.
        AlarmCommonDefs.setAlarm(app, 700, id);
        AlarmCommonDefs.setSnooze(app, 5, id);
        AlarmSetting activity = open();

        AlertDialog confirmation = clickRow(activity, R.id.setting_delete);
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the positive button posted before the row and schedule are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, db.query(id).getCount());
        assertTrue(TestDevice.alarms().getScheduledAlarms().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void soundRowAsksForThePermissionThenPicksAndSavesARingtone() {
        AlarmSetting activity = open();
        ShadowActivity shadow = shadowOf(activity);
        // Without READ_EXTERNAL_STORAGE granted, the click only requests it, and the request shows
        // up as a started permission activity.
        activity.findViewById(R.id.setting_sound_row).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Once the permission is granted, the same click opens the ringtone picker, preselected
        // with the row's saved sound.
        activity.findViewById(R.id.setting_sound_row).performClick();
        Intent picker = shadow.getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(ringtone, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

        Uri rooster = TestDevice.addRingtone(mediaStore, "Rooster");
        // The picked URI comes back through the activity result; its title is looked up in the
        // media store for the label, and saving writes the URI as a string.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, rooster));
        assertEquals("Rooster", ((TextView) activity.findViewById(R.id.setting_sound_val)).getText().toString());
        activity.findViewById(R.id.setting_save).performClick();
        Cursor c = db.query(id);
        assertEquals(rooster.toString(), c.getString(AlarmSettingDb.DB_INDEX_SOUND));
        c.close();
    }
}
