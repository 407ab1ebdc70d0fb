/*
 * Robolectric tests that launch AlarmListActivity and check what it shows and stores. They cover
 * the two default alarms on the first launch, the exit when no ringtone exists, navigation to the
 * setting screens, rescheduling after a system update, the rating prompt, the overlay permission
 * dialog, the add button and the enable checkbox. Several tests launch more than once, because the
 * rating counter and the stored fingerprint in AlarmPreference are read on each launch. Views are
 * reached by position: ScrollView, then TableLayout rows, with the time text first and the
 * checkbox last in each row.
 */
package com.alronix.android.talkingalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application as the activity, so rows it inserts are the ones the activity
     * lists.
     */
    private final AlarmSettingDb db = new AlarmSettingDb(app);

    @Before
    public void setUp() {
        // With overlays allowed, the overlay dialog stays away, so the dialog counts below see
        // only the rating prompt.
        ShadowSettings.setCanDrawOverlays(true);
        // The hour matters to the clock text check and to the rating prompt, which appears only at
        // some hours.
        TestDevice.setLocalHour(9);
    }

    private AlarmListActivity launch() {
        // setup runs create, start and resume, so each call is a full launch that reads the
        // preferences again.
        return Robolectric.buildActivity(AlarmListActivity.class).setup().get();
    }

    private static TableLayout table(AlarmListActivity activity) {
        // The scroll view's first child is the table, whose rows each hold one alarm.
        return (TableLayout) ((ScrollView) activity.findViewById(R.id.scrollView1)).getChildAt(0);
    }

    private static LinearLayout element(AlarmListActivity activity, int index) {
        return (LinearLayout) ((TableRow) table(activity).getChildAt(index)).getChildAt(0);
    }

    private static String timeText(AlarmListActivity activity, int index) {
        return ((TextView) element(activity, index).getChildAt(0)).getText().toString();
    }

    private static CheckBox checkBox(AlarmListActivity activity, int index) {
        TableRow row = (TableRow) table(activity).getChildAt(index);
        // The checkbox is the row's last child, whatever comes before it.
        return (CheckBox) row.getChildAt(row.getChildCount() - 1);
    }

    private long alarmCount() {
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), AlarmSettingDb.DB_TABLE_NAME);
    }

    private static AlertDialog latestDialog() {
        // Dialogs are shown through posted work, so the main looper is idled before the latest one
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs what the click posted, such as the next dialog or an activity start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchStoresAndListsTheTwoDefaultAlarmsOnce() {
        TestDevice.installRingtone();
        AlarmListActivity activity = launch();

        // Two alarm rows plus one further child of the table.
        assertEquals(3, table(activity).getChildCount());
        assertEquals("07:00", timeText(activity, 0));
        assertEquals("08:00", timeText(activity, 1));
        // Each row's view id is its alarm id in the database.
        Cursor c = db.query(table(activity).getChildAt(0).getId());
        assertEquals(0, c.getInt(AlarmSettingDb.DB_INDEX_ENABLE));
        assertEquals(1111100, c.getInt(AlarmSettingDb.DB_INDEX_DAY));
        c.close();
        // Day views follow setDayStatus's Monday-first order: the second alarm shows child 6
        // (Sunday) on and child 0 (Monday) off.
        assertEquals(app.getColor(R.color.day_on), ((TextView) ((LinearLayout) element(activity, 1).getChildAt(1)).getChildAt(6)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.day_off), ((TextView) ((LinearLayout) element(activity, 1).getChildAt(1)).getChildAt(0)).getCurrentTextColor());
        assertFalse(checkBox(activity, 0).isChecked());
        // Positive heights show that the list and its rows were laid out, not only added.
        assertTrue(activity.findViewById(R.id.scrollView1).getHeight() > 0);
        for (int i = 0; i < 2; i++) {
            assertTrue(table(activity).getChildAt(i).getHeight() > 0 && TestDevice.endsInsideItsRow(checkBox(activity, i)));
        }
        assertTrue(AlarmPreference.getVibration(app));
        assertEquals(5, AlarmPreference.getSnoozeDuration(app));
        // The boot flag is set once the defaults are stored.
        assertFalse(AlarmPreference.isInitialBoot(app));
        assertTrue(((TextView) activity.findViewById(R.id.ala_currentTime)).getText().toString().matches("09:\\d\\d"));
        assertEquals(Integer.toString(Calendar.getInstance().get(Calendar.YEAR)),
                ((TextView) activity.findViewById(R.id.ala_currentDate_year)).getText().toString());
        // The first launch asks for the storage permission that isDangerousPermissionGranted
        // checks.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A second launch must not store the defaults again, so the count stays at 2.
        launch();
        assertEquals(2, alarmCount());
    }

    @Test
    public void withoutRingtoneTheMessageShowsAndOkClosesTheScreen() {
        TestDevice.installMediaStore();
        AlarmListActivity activity = launch();

        // With a media store but no ringtone, the only dialog is the no-ringtone message.
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.toast_no_ringtone), shadowOf(dialog).getMessage());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Nothing is stored and the boot flag stays unset, so the next launch tries the defaults
        // again.
        assertEquals(0, alarmCount());
        assertTrue(AlarmPreference.isInitialBoot(app));
    }

    @Test
    public void rowTapOpensItsSettingAndTheSettingsButtonTheSubSetting() {
        TestDevice.installRingtone();
        AlarmListActivity activity = launch();

        TableRow row = (TableRow) table(activity).getChildAt(1);
        row.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmSetting.class.getName(), started.getComponent().getClassName());
        // The setting screen receives the row's id as its id extra.
        assertEquals(row.getId(), started.getIntExtra("id", 0));

        activity.findViewById(R.id.ala_sub_setting_button_container).performClick();
        assertEquals(AlarmSubSetting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchAfterSystemUpdateShowsTheToastAndSetsEnabledAlarmsAgain() {
        TestDevice.installRingtone();
        launch();
        // An enabled alarm at 6:30 on every day. The defaults stay disabled, so only this alarm
        // can be scheduled.
        int enabled = db.insert(true, 630, 1111111, "", "", 75, 1, true, true, 5, 10);
        launch();
        // The fingerprint matches the one stored at the first launch, so no toast appears.
        assertNull(ShadowToast.getLatestToast());

        ShadowBuild.setFingerprint("updated/build");
        launch();
        assertEquals(app.getString(R.string.system_update_alert_message), ShadowToast.getTextOfLatestToast());
        // resetAllAlarm sets only enabled alarms, so exactly one is scheduled, under intent type A
        // followed by its id.
        assertEquals(1, TestDevice.alarms().getScheduledAlarms().size());
        assertEquals(630, TestDevice.scheduledTime("A" + enabled));
    }

    @Test
    public void dueRatingPromptLeadsToTheStoreAndDoesNotComeBack() {
        TestDevice.installRingtone();
        TestDevice.setLocalHour(12);
        // Nine launches leave the counter below the threshold of 10.
        for (int i = 0; i < 9; i++) launch();
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // The tenth launch reaches the threshold and shows the first request dialog.
        AlarmListActivity activity = launch();
        AlertDialog first = latestDialog();
        assertEquals(app.getString(R.string.eval_1st_request_dialog_title), shadowOf(first).getTitle());
        // Declining the first dialog leads to the second, a custom view with five children.
        click(first, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog second = latestDialog();
        assertEquals(app.getString(R.string.eval_2nd_request_dialog_title), shadowOf(second).getTitle());
        assertEquals(5, ((LinearLayout) shadowOf(second).getView()).getChildCount());
        // The second dialog's negative button opens the store page.
        click(second, DialogInterface.BUTTON_NEGATIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.google_play_url), store.getDataString());

        // Still two dialogs in total after another launch, so the prompt is off for good.
        launch();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refusedRatingPromptThanksAndDoesNotComeBack() {
        TestDevice.installRingtone();
        // Hour 0 is within the prompt's hours, unlike hour 4 in the next test.
        TestDevice.setLocalHour(0);
        for (int i = 0; i < 10; i++) launch();
        // Ten launches bring up the first dialog, and its positive button leads to the thank-you
        // message.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.eval_thankyou_dialog_message), shadowOf(latestDialog()).getMessage());

        launch();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void ratingPromptWaitsOutsideItsHours() {
        TestDevice.installRingtone();
        TestDevice.setLocalHour(4);
        // Twelve launches pass the threshold of 10, yet at hour 4 no dialog appears.
        for (int i = 0; i < 12; i++) launch();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void withoutOverlayPermissionTheDialogOpensItsSettingsScreen() {
        TestDevice.installRingtone();
        ShadowSettings.setCanDrawOverlays(false);
        AlarmListActivity activity = launch();

        // With overlays refused, the only dialog is the overlay one, and OK opens the system
        // screen for this package.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void addButtonStoresAnEnabledAlarmNowOnEveryDaySetsItAndOpensItsSetting() {
        TestDevice.installRingtone();
        AlarmListActivity activity = launch();
        Calendar now = Calendar.getInstance();
        // The expected time is hour * 100 + minute, taken three seconds before the clock. For
        // example, 09:15:30 becomes 09:15:27, so 915.
        now.setTimeInMillis(ShadowSystem.currentTimeMillis() - 3000);
        int time = now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE);

        activity.findViewById(R.id.ala_add_alarm_button).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmSetting.class.getName(), started.getComponent().getClassName());
        int id = started.getIntExtra("id", 0);
        Cursor c = db.query(id);
        assertEquals(1, c.getInt(AlarmSettingDb.DB_INDEX_ENABLE));
        assertEquals(time, c.getInt(AlarmSettingDb.DB_INDEX_TIME));
        assertEquals(1111111, c.getInt(AlarmSettingDb.DB_INDEX_DAY));
        c.close();
        // The new row comes after the two defaults at index 2, making four children.
        assertEquals(4, table(activity).getChildCount());
        assertEquals(String.format("%02d:%02d", time / 100, time % 100), timeText(activity, 2));
        assertTrue(checkBox(activity, 2).isChecked());
        // The added alarm is scheduled at the time it was stored with.
        assertEquals(time, TestDevice.scheduledTime("A" + id));
    }

    @Test
    public void checkboxEnablesAndDisablesTheAlarmKeepingItsTalkingInterval() {
        TestDevice.installRingtone();
        AlarmListActivity activity = launch();
        int id = table(activity).getChildAt(0).getId();
        TextView time = (TextView) element(activity, 0).getChildAt(0);
        // A disabled alarm shows its time at half opacity.
        assertEquals(0.5f, time.getAlpha(), 0f);

        // Enabling schedules the 07:00 alarm, shows the set-alarm toast and leaves the talking
        // interval at 10.
        checkBox(activity, 0).performClick();
        Cursor c = db.query(id);
        assertEquals(1, c.getInt(AlarmSettingDb.DB_INDEX_ENABLE));
        assertEquals(10, c.getInt(AlarmSettingDb.DB_INDEX_TALKING_INTERVAL));
        c.close();
        assertEquals(700, TestDevice.scheduledTime("A" + id));
        assertEquals(app.getString(R.string.toast_set_alarm), ShadowToast.getTextOfLatestToast());
        assertEquals(1.0f, time.getAlpha(), 0f);

        // A pending snooze and its notification are set up by hand, so the disable step can be
        // shown to clear both.
        AlarmCommonDefs.setSnooze(app, 5, id);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(AlarmCommonDefs.SNOOZE_NOTIFICATION_TAG, id, new Notification.Builder(app, "alarm").build());
        checkBox(activity, 0).performClick();
        c = db.query(id);
        assertEquals(0, c.getInt(AlarmSettingDb.DB_INDEX_ENABLE));
        assertEquals(10, c.getInt(AlarmSettingDb.DB_INDEX_TALKING_INTERVAL));
        c.close();
        // Disabling cancels both the alarm and its snooze, leaving nothing scheduled.
        assertTrue(TestDevice.alarms().getScheduledAlarms().isEmpty());
        // The snooze notification under the shared tag and the alarm's id is removed too.
        assertNull(shadowOf(notifications).getNotification(AlarmCommonDefs.SNOOZE_NOTIFICATION_TAG, id));
        assertEquals(0.5f, time.getAlpha(), 0f);
    }
}
