/*
 * Checks that AlarmStartupResetter, the receiver the manifest resolves for boot and
 * package-replaced broadcasts, sets an alarm for each enabled row and none for the disabled one.
 * setUp stores an enabled 6:30 row and a disabled 7:00 row at local hour 9. broadcast() sends
 * through the application and idles the main looper, so the receiver has run before the checks.
 */
package com.alronix.android.talkingalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmStartupResetterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int enabled;
    private int disabled;

    @Before
    public void setUp() {
        TestDevice.setLocalHour(9);
        AlarmSettingDb db = new AlarmSettingDb(app);
        // All seven day digits are 1 on both rows, so only the enable flag tells them apart.
        enabled = db.insert(true, 630, 1111111, "", "", 75, 1, true, true, 5, 10);
        disabled = db.insert(false, 700, 1111111, "", "", 75, 1, true, true, 5, 10);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void afterBootEveryEnabledAlarmIsSetAndItsSnoozeCleared() {
        // A pending snooze on the enabled row must be gone after boot.
        AlarmCommonDefs.setSnooze(app, 5, enabled);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(630, TestDevice.scheduledTime("A" + enabled));
        assertNull(TestDevice.scheduled("A" + disabled));
        assertNull(TestDevice.scheduled("S" + enabled));
    }

    // Robolectric registers manifest receivers by their actions alone, so an intent with data is
    // handed to the receiver as the system would, after the manifest's filter is seen to take it.
    private void packageReplaced(String packageName) {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + packageName));
        // The manifest's filter must resolve this intent to AlarmStartupResetter before the
        // receiver is called directly.
        assertEquals(AlarmStartupResetter.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
        new AlarmStartupResetter().onReceive(app, intent);
    }

    @Test
    public void packageReplacedSetsTheAlarmsOnlyWhenItNamesThisApp() {
        // Another package's replacement leaves every alarm unset.
        packageReplaced("com.example.other");
        assertTrue(TestDevice.alarms().getScheduledAlarms().isEmpty());

        packageReplaced(app.getPackageName());
        assertEquals(630, TestDevice.scheduledTime("A" + enabled));
        // Exactly one entry is set, because the disabled row stays unset.
        assertEquals(1, TestDevice.alarms().getScheduledAlarms().size());
    }
}
