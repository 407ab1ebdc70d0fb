/*
 * Builds the activity named by the launch intent, then walks its view tree and prints one line for
 * the clock and one line for each alarm row. Each row is read by position: a TableRow whose first
 * child is a LinearLayout holding the time text, the day views and the label, and whose last child
 * is the on/off CheckBox. Any change to that layout breaks the casts.
 */
package com.alronix.android.talkingalarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app as a phone's launcher does, from the manifest's MAIN/LAUNCHER
 * activity, on a phone whose media store holds one ringtone, and prints what the list shows.
 * Not part of the tests: run it with  mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestDevice.installRingtone();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher's class is loaded by name, so the start follows whichever activity the
        // manifest marks as MAIN/LAUNCHER.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        System.out.println(((TextView) activity.findViewById(R.id.ala_currentTime)).getText() + "  "
                + ((TextView) activity.findViewById(R.id.ala_currentDate_year)).getText() + " "
                + ((TextView) activity.findViewById(R.id.ala_currentDate_month_day)).getText());
        TableLayout table = (TableLayout) ((ScrollView) activity.findViewById(R.id.scrollView1)).getChildAt(0);
        int dayOn = context.getColor(R.color.day_on);
        // The loop stops before the table's last child, so that child is not read as an alarm row.
        for (int i = 0; i < table.getChildCount() - 1; i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            LinearLayout element = (LinearLayout) row.getChildAt(0);
            LinearLayout dayViews = (LinearLayout) element.getChildAt(1);
            StringBuilder days = new StringBuilder();
            for (int d = 0; d < 7; d++) {
                TextView day = (TextView) dayViews.getChildAt(d);
                // A day counts as set when its text colour equals R.color.day_on; other days are
                // left out of the line.
                if (day.getCurrentTextColor() == dayOn) days.append(day.getText()).append(' ');
            }
            TextView label = (TextView) element.getChildAt(2);
            System.out.println(((TextView) element.getChildAt(0)).getText() + "  " + days + " " + label.getText()
                    + (((CheckBox) row.getChildAt(row.getChildCount() - 1)).isChecked() ? "  on" : "  off"));
        }
    }
}
