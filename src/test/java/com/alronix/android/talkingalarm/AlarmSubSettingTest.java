/*
 * Exercises the general settings screen, whose vibration and snooze choices are saved in
 * AlarmPreference and also written into every row of AlarmSettingDb, enabled or not. assertRow
 * reads one row back and compares its enable, vibration, snooze and talking interval columns. The
 * second test checks that the privacy row starts a view of an https page and that the up arrow
 * finishes the screen.
 */
package com.alronix.android.talkingalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlarmSubSettingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmSettingDb db = new AlarmSettingDb(app);

    private AlarmSubSetting open() {
        return Robolectric.buildActivity(AlarmSubSetting.class).setup().get();
    }

    /**
     * Enable is stored as 1 or 0, so the boolean is turned into that number before it is compared.
     */
    private void assertRow(int id, boolean enable, int vibration, int snoozeDuration, int talkingInterval) {
        Cursor c = db.query(id);
        assertEquals(enable ? 1 : 0, c.getInt(AlarmSettingDb.DB_INDEX_ENABLE));
        assertEquals(vibration, c.getInt(AlarmSettingDb.DB_INDEX_VIBRATION));
        assertEquals(snoozeDuration, c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION));
        assertEquals(talkingInterval, c.getInt(AlarmSettingDb.DB_INDEX_TALKING_INTERVAL));
        c.close();
    }

    @Test
    public void vibrationAndSnoozeChoicesAreStoredAndCopiedIntoEveryAlarm() {
        int first = db.insert(true, 700, 1111100, "", "", 75, 1, true, true, 5, 10);
        // The second row is disabled and has talking interval -1, so the checks show that only
        // vibration and snooze are overwritten while the other columns keep their values.
        int second = db.insert(false, 800, 11, "", "", 75, 1, true, true, 5, -1);
        AlarmSubSetting activity = open();
        assertTrue(TestDevice.endsInsideItsRow(activity.findViewById(R.id.setting_snooze_duration_val)));

        // One click turns vibration off in the preference and writes 0 into both rows, the
        // disabled one included.
        activity.findViewById(R.id.setting_vibration_row).performClick();
        assertFalse(AlarmPreference.getVibration(app));
        assertRow(first, true, 0, 5, 10);
        assertRow(second, false, 0, 5, -1);

        activity.findViewById(R.id.setting_snooze_duration_row).performClick();
        // The snooze row opens a dialog, and idling shows it before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the 30-minute item stores 30, shows "30 min" and writes 30 into both rows,
        // while their talking intervals stay 10 and -1.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(AlarmSettingDb.DB_SNOOZE_DURATION_INDEX_30MIN);
        assertEquals(30, AlarmPreference.getSnoozeDuration(app));
        assertEquals("30 min", ((TextView) activity.findViewById(R.id.setting_snooze_duration_val)).getText().toString());
        assertRow(first, true, 0, 30, 10);
        assertRow(second, false, 0, 30, -1);
    }

    @Test
    public void privacyRowOpensItsPageAndTheUpArrowCloses() {
        AlarmSubSetting activity = open();

        activity.findViewById(R.id.setting_privacy_policy_row).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https", page.getData().getScheme());

        // android.R.id.home is the action bar's up arrow.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
