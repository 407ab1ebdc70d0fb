/*
 * Runs the alarm list screen: it builds one table row per stored alarm and turns row taps and
 * checkbox toggles into database writes and alarm scheduling. onCreate sets up the clock and date
 * indicators and the buttons, may show the rating dialogs, adds two default alarms on first boot,
 * resets alarms after a system update, and then calls loadAlarms. loadAlarms clears the table and
 * rebuilds it from the database, and addAlarmEntry decides where each row goes from the sort
 * preference. Opening an alarm's settings sets mUiRefreshFlag, so the next onResume rebuilds the
 * list. Each row's checkbox listener writes the enable flag back to the database before it
 * schedules or cancels the alarm.
 */
package com.alronix.android.talkingalarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.Calendar;

public class AlarmListActivity extends Activity {
    /**
     * Request code passed with the storage permission request in onCreate.
     */
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;

    /**
     * Alpha for the time text and day strip of an enabled alarm; disabled alarms use the
     * half-transparent value below.
     */
    private static final float ENABLED_ALPHA = 1.0f;
    private static final float DISABLED_ALPHA = 0.5f;

    private AlarmSettingDb mDb;
    /**
     * Set when the settings screen is opened for an alarm and cleared after the list is reloaded
     * in onResume, so that edits made there show up on return.
     */
    private boolean mUiRefreshFlag = false;
    /**
     * Both pickers are kept so that onDestroy can stop the clock and date updates started in
     * onCreate.
     */
    private CurrentTimePicker currentTimePicker = null;
    private CurrentDatePicker currentDatePicker = null;
    /**
     * Holds the last overlay-permission dialog so that onResume can tell whether one is still on
     * screen.
     */
    private AlertDialog drawOverlaysDialog = null;


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarmlist);

        AlarmCommonDefs.setStatusBarColor(this, getWindow());

        AlarmCommonDefs.loadAdBanner(findViewById(R.id.ad_view_container), this, this);

        setupButtons();

        // setup the current time indicator
        currentTimePicker = new CurrentTimePicker(findViewById(R.id.ala_currentTime));
        AlarmCommonDefs.setupCurrentTime(this, findViewById(R.id.ala_currentTime), currentTimePicker);

        // setup the current date indicator
        currentDatePicker = new CurrentDatePicker(findViewById(R.id.ala_currentDate_year), findViewById(R.id.ala_currentDate_month_day));
        AlarmCommonDefs.setupCurrentDate(this, findViewById(R.id.ala_currentDate_year), findViewById(R.id.ala_currentDate_month_day), currentDatePicker);

        // Must exist before the first-boot inserts and loadAlarms below, which both use it.
        mDb = new AlarmSettingDb(getApplicationContext());

        // The rating prompt is only offered when both the hour check and the stored preference
        // agree.
        if (isSuggestEvaluationProperTime() && AlarmPreference.isSuggestEvaluationFired(this)) {
            show1stSuggestEvaluationDialog();
        }

        if (AlarmPreference.isInitialBoot(this)) {
            // Without a usable ringtone no default alarm can be built. The boot flag is then left
            // unset, so the defaults are tried again on the next launch. onCreate still goes on to
            // load whatever alarms already exist.
            if (RingtoneManager.getValidRingtoneUri(getApplicationContext()) == null) {
                noRingtoneFinish();
            } else {
                initializeSettingDefaultInPreference();

                // First default alarm at 700 (hour*100+minute, so 07:00), with the first five day
                // flags set and the last two cleared. The second default below uses 800 (08:00)
                // with the opposite day pattern.
                mDb.insert(false, 700, AlarmSettingDb.getDayValue(new boolean[] {true, true, true, true, true, false, false}),
                        AlarmSettingDb.DB_LABEL_DEFAULT, RingtoneManager.getValidRingtoneUri(getApplicationContext()).toString(), AlarmSettingDb.DB_SOUND_VOLUME_DEFAULT,
                        AlarmSettingDb.DB_SOUND_IN_MANNER_MODE_ON, AlarmPreference.getVibration(this), true, AlarmPreference.getSnoozeDuration(this), AlarmSettingDb.DB_TALKING_INTERVAL_DEFAULT);
                mDb.insert(false, 800, AlarmSettingDb.getDayValue(new boolean[] {false, false, false, false, false, true, true}),
                        AlarmSettingDb.DB_LABEL_DEFAULT, RingtoneManager.getValidRingtoneUri(getApplicationContext()).toString(), AlarmSettingDb.DB_SOUND_VOLUME_DEFAULT,
                        AlarmSettingDb.DB_SOUND_IN_MANNER_MODE_ON, AlarmPreference.getVibration(this), true, AlarmPreference.getSnoozeDuration(this), AlarmSettingDb.DB_TALKING_INTERVAL_DEFAULT);
                
                // Set only after both defaults are inserted, so this branch runs once per install.
                AlarmPreference.setBootFlag(this);

                // sort alarms by time by default
                AlarmPreference.setSortSetting(this, 1);
            }
        }

        if(AlarmPreference.isSystemUpdated(this)) {
            // reset all alarms after a system update
            AlarmCommonDefs.resetAllAlarm(this);
            Toast.makeText(this, getResources().getString(R.string.system_update_alert_message), Toast.LENGTH_LONG).show();
        }

        // request permission to access external storage
        if (!AlarmCommonDefs.isDangerousPermissionGranted(this) && !AlarmCommonDefs.isAlreadyDangerousPermissionDenied(this)) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }

        loadAlarms();
    }

    private void initializeSettingDefaultInPreference() {
        AlarmPreference.setVibration(this, true);
        AlarmPreference.setSnoozeDuration(this, AlarmSettingDb.DB_SNOOZE_DURATION_DEFAULT);
    }

    private void setupButtons() {
        findViewById(R.id.ala_add_alarm_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int newId = addAlarmButtonPressed();
                startAlarmSettingActivity(newId);
            }
        });

        findViewById(R.id.ala_sub_setting_button_container).setOnClickListener(new  View.OnClickListener() {
            public void onClick(View v) {
                startAlarmSubSettingActivity();
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();

        // A new overlay dialog is requested only when none is held or the held one is no longer
        // showing, so repeated resumes do not stack dialogs.
        if (drawOverlaysDialog == null) drawOverlaysDialog = AlarmCommonDefs.showDrawOverOtherAppDialog(this, this);
        else if (!drawOverlaysDialog.isShowing()) drawOverlaysDialog = AlarmCommonDefs.showDrawOverOtherAppDialog(this, this);


        // onCreate already loaded the list, so the reload here only follows a return from the
        // settings screen.
        if (mUiRefreshFlag) {
            loadAlarms();
            mUiRefreshFlag = false;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // stop current time clock
        AlarmCommonDefs.unsetupCurrentTime(this, currentTimePicker);

        // stop current date clock
        AlarmCommonDefs.unsetupCurrentDate(this, currentDatePicker);

    }


    private boolean isSuggestEvaluationProperTime() {
        // Returns true for hours 0-3 and 11-23 and false for 4-10. For example, 07:xx gives false,
        // while 11:xx and 02:xx give true.
        Calendar cal = Calendar.getInstance();
        int nowHour = cal.get(Calendar.HOUR_OF_DAY);
        if (nowHour < 4 || nowHour > 10) return true;
        else return false;
    }

    // user press add_alarm button.
    private int addAlarmButtonPressed() {
        return addAlarm();
    }

    // remove all alarm entries before load alarms.
    private void clearAlarmEntries() {
        // The table is the ScrollView's single child. The spacer row is added back at once, so
        // each rebuild starts from exactly one row.
        TableLayout tableLayout = (TableLayout) ((ScrollView)findViewById(R.id.scrollView1)).getChildAt(0);
        tableLayout.removeAllViews();

        addSpacerToScrollView(tableLayout);
    }

    // add spacer row to the ScrollView
    private void addSpacerToScrollView(TableLayout tableLayout) {
        TableRow tr = (TableRow)getLayoutInflater().inflate(R.layout.alarmlist_element_spacer, tableLayout, false);
        tableLayout.addView(tr);
    }


    // load alarms from db into the list
    private void loadAlarms() {
        clearAlarmEntries();
        SQLiteDatabase db = mDb.getReadableDatabase();
        // No orderBy is given. The order on screen is set later by addAlarmEntry from the sort
        // preference. The DB_INDEX_* constants are used as positions in this column list, so its
        // order must stay in step with them.
        Cursor c = db.query(
                "my_map_info",
                new String[]{"id", "enable", "time", "day", "label", "sound", "soundVolume", "soundInMannerMode", "vibration",
                "snooze", "snoozeDuration", "soundFadeIn", "vibrationStrength", "soundDuration", "stopButtonSetting",
                "snoozeButtonSetting", "snoozeRepeatNum"},
                null, null, null, null, null);
        c.moveToFirst();
        // The cursor is read only when the count is non-zero. A do-while on an empty result would
        // read a row that does not exist.
        if (c.getCount() == 0) {
        } else  {
            do {
                Log.d("exampleapps", "[" + c.getInt(0) + "," + c.getInt(1) + "," + c.getInt(2) + "," + c.getInt(3) + "," + c.getString(4) + "," + c.getString(5) + "," + c.getInt(6) + "," + c.getInt(7) + "," + c.getInt(8) + "," + c.getInt(9) + "," + c.getInt(10) +"]");
                addAlarmEntry(c.getInt(AlarmSettingDb.DB_INDEX_ID), (c.getInt(AlarmSettingDb.DB_INDEX_ENABLE) == AlarmSettingDb.DB_BOOLEAN_TRUE ? true: false),
                        c.getInt(AlarmSettingDb.DB_INDEX_TIME), AlarmSettingDb.getDayValue(c.getInt(AlarmSettingDb.DB_INDEX_DAY)),
                        c.getString(AlarmSettingDb.DB_INDEX_LABEL), c.getString(AlarmSettingDb.DB_INDEX_SOUND),
                        c.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME), c.getInt(AlarmSettingDb.DB_INDEX_SOUND_IN_MANNER_MODE),
                        (c.getInt(AlarmSettingDb.DB_INDEX_VIBRATION) == AlarmSettingDb.DB_BOOLEAN_TRUE ? true: false),
                        (c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE) == AlarmSettingDb.DB_BOOLEAN_TRUE ? true: false),
                        c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION)
                        );
            } while (c.moveToNext());
        }
        c.close();
        // The database is closed after the cursor, so that every column has been read first.
        db.close();
    }

    // create new AlarmEntry
    private int addAlarm() {
        Time t = new Time();
        t.setToNow();

        // step back 3 seconds from the current time
        t.set(t.toMillis(false) - 3000);

        // The new alarm gets all seven day flags set and takes vibration and snooze duration from
        // the saved preferences. insert returns the id that is used afterwards for the row, the
        // schedule and the settings screen.
        int newId = mDb.insert(true, t.hour * 100 + t.minute, AlarmSettingDb.getDayValue(new boolean[] {true, true, true, true, true, true, true}),
                AlarmSettingDb.DB_LABEL_DEFAULT, RingtoneManager.getValidRingtoneUri(getApplicationContext()).toString(), AlarmSettingDb.DB_SOUND_VOLUME_DEFAULT,
                        AlarmSettingDb.DB_SOUND_IN_MANNER_MODE_ON, AlarmPreference.getVibration(this), true, AlarmPreference.getSnoozeDuration(this), AlarmSettingDb.DB_TALKING_INTERVAL_DEFAULT);

        // The row is built from the stored record, not from the local values, so the list shows
        // exactly what was saved.
        addAlarmEntry(newId);
        setAlarm(newId);

        // The add button's handler passes this id to the settings screen, which also sets
        // mUiRefreshFlag.
        return newId;
    }

    // just add AlarmEntry to ScrollView
    private void addAlarmEntry(int newId) {
        // Columns are read without moving the cursor, so mDb.query must return it already on the
        // row.
        Cursor c = mDb.query(newId);
        addAlarmEntry(newId, (c.getInt(AlarmSettingDb.DB_INDEX_ENABLE) == AlarmSettingDb.DB_BOOLEAN_TRUE ? true: false),
                c.getInt(AlarmSettingDb.DB_INDEX_TIME), AlarmSettingDb.getDayValue(c.getInt(AlarmSettingDb.DB_INDEX_DAY)),
                c.getString(AlarmSettingDb.DB_INDEX_LABEL), c.getString(AlarmSettingDb.DB_INDEX_SOUND),
                c.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME), c.getInt(AlarmSettingDb.DB_INDEX_SOUND_IN_MANNER_MODE),
                (c.getInt(AlarmSettingDb.DB_INDEX_VIBRATION) == AlarmSettingDb.DB_BOOLEAN_TRUE ? true: false),
                (c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE) == AlarmSettingDb.DB_BOOLEAN_TRUE ? true: false),
                c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION)
                );

        c.close();
    }

    // add AlarmEntry to ScrollView
    private void addAlarmEntry(int id, boolean alarmEnable, int time, boolean[] day, String label, String soundUri,
                               int soundVolume, int soundInMannerMode, boolean vibration, boolean snooze, int snoozeDuration) {
        TableLayout tableLayout = (TableLayout) ((ScrollView)findViewById(R.id.scrollView1)).getChildAt(0);
        TableRow tr = (TableRow)getLayoutInflater().inflate(R.layout.alarmlist_element, tableLayout, false);
        // The row's view id is the alarm id. The click listener below recovers the alarm through
        // v.getId().
        tr.setId(id);

        LinearLayout rowLinearLayout = (LinearLayout)tr.getChildAt(0);
        TextView alarmTime = (TextView) rowLinearLayout.getChildAt(0);
        LinearLayout dayLinearLayout = (LinearLayout) rowLinearLayout.getChildAt(1);
        TextView alarmLabel = (TextView)rowLinearLayout.getChildAt(2);

        // set alarm time
        alarmTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, alarmTime.getTextSize() * 1.5f);
        // The zero-padded "HH:MM" form is also the input of getTimeSortIndex, which reads
        // characters 0-2 and 3-5 back as a number. For example, 730 shows as "07:30" and parses
        // back to 730.
        alarmTime.setText(String.format("%02d:%02d", AlarmSettingDb.getHour(time), AlarmSettingDb.getMin(time)));

        // change TextView alpha relative to alarm-enabled
        updateEnabledView(alarmEnable, alarmTime, dayLinearLayout);

        // set alarm day
        AlarmCommonDefs.setDayStatus(dayLinearLayout, day);

        // set alarm label
        if (label.length() != 0) {
            alarmLabel.setText(label);
        }else {
            alarmLabel.setVisibility(View.GONE);
        }

        // set OnClickListener
        tr.setOnClickListener(new View.OnClickListener() {
            public void onClick(android.view.View v) {
                startAlarmSettingActivity(v.getId());
            }
        });

        // spacer for checkbox
        View dataSpacer = new View(this);
        // Zero width with weight 1 lets the spacer take the free width and push the checkbox to
        // the end of the row.
        dataSpacer.setLayoutParams(new TableRow.LayoutParams(0, 1, 1));

        // add alarm-enable checkbox
        CheckBox checkBox = (CheckBox)getLayoutInflater().inflate(R.layout.alarmlist_element_checkbox, tr, false);
        // The initial state is set before the listener is attached, so filling the list does not
        // write to the database or reschedule alarms.
        checkBox.setChecked(alarmEnable);
        checkBox.setOnCheckedChangeListener(new CheckBoxOnCheckedChangeListener(id, alarmTime, dayLinearLayout));

        // add to ScrollView
        if (AlarmPreference.getSortSetting(this) == 1) {
            // With sort setting 1, the row goes into time order. Any other value puts it at index
            // 0, ahead of every existing child, so the most recently added row comes first.
            tableLayout.addView(tr, getTimeSortIndex(tableLayout, time));
        } else {
            tableLayout.addView(tr, 0);
        }
        // The spacer and checkbox are appended after the row's inflated content, so the layout at
        // child 0 stays where getTimeSortIndex and this method expect it.
        tr.addView(dataSpacer);
        tr.addView(checkBox);

    }

    private int getTimeSortIndex(TableLayout tableLayout, int time) {
        // The default is the child count, which appends the row when no existing row has a later
        // time.
        int sortIndex = tableLayout.getChildCount();

        // Every child is visited, including the spacer row added by clearAlarmEntries, and each is
        // read as a TableRow whose first LinearLayout begins with the time TextView.
        for (int index = 0; index < tableLayout.getChildCount(); index++) {
            TableRow tempTr = (TableRow)tableLayout.getChildAt(index);
            TextView tempTv = (TextView)((LinearLayout)tempTr.getChildAt(0)).getChildAt(0);
            // Turns the displayed "HH:MM" back into hour*100+minute. For example, "08:00" becomes
            // "0800", which is 800.
            int rowTime = Integer.parseInt(tempTv.getText().toString().substring(0, 2) + tempTv.getText().toString().substring(3, 5));
            // A strict comparison places a new row after existing rows with the same time.
            // Inserting 730 among 700 and 800 returns the index of the 800 row.
            if (time < rowTime) {
                sortIndex = index;
                break;
            }
        }
        return sortIndex;
    }

    // start AlarmSetting activity for set on click alarm-entry
    private void startAlarmSettingActivity(int id) {
        Intent intent = new Intent(this, AlarmSetting.class);
        intent.putExtra("id", id);
        startActivity(intent);

        // Set after startActivity so that onResume, on returning, rebuilds the list with any
        // changes.
        mUiRefreshFlag = true;
    }


    // start AlarmSubSetting activity
    private void startAlarmSubSettingActivity() {
        startActivity(new Intent(this, AlarmSubSetting.class));
    }


    // change TextView alpha relative to alarm-enabled
    private void updateEnabledView(boolean alarmEnable, TextView alarmTime, LinearLayout linearLayout) {
        if (alarmEnable) {
            alarmTime.setAlpha(ENABLED_ALPHA);
            linearLayout.setAlpha(ENABLED_ALPHA);
        } else {
            alarmTime.setAlpha(DISABLED_ALPHA);
            linearLayout.setAlpha(DISABLED_ALPHA);
        }
    }

    // show toast when set alarm
    private void showSetAlarmToast() {
        Toast.makeText(this, getResources().getString(R.string.toast_set_alarm), Toast.LENGTH_SHORT).show();
    }


    // schedule the alarm at its stored time
    private void setAlarm(int alarmId) {
        // The time is read from the database rather than from the view. Callers must therefore
        // store the record, including any enable change, before calling this.
        Cursor c = mDb.query(alarmId);
        int alarmTime = c.getInt(AlarmSettingDb.DB_INDEX_TIME);
        AlarmCommonDefs.setAlarm(this, alarmTime, alarmId);
        c.close();
    }

    // cancel alarm
    private void cancelAlarm(int id) {
        AlarmCommonDefs.cancelAlarm(this, id);
    }

    // cancel snooze
    private void cancelSnooze(int id) {
        AlarmCommonDefs.cancelSnooze(this, id);
    }

    // cancel NotificationManager for snooze
    private void cancelSnoozeNotification(int id) {
        AlarmCommonDefs.cancelSnoozeNotification(this, mDb, id);
    }

    // update the status of alarm enable
    private void updateAlarmEnable(int alarmId, boolean checked) {
        // Each column of the stored record is read so that replace can write it back unchanged,
        // with only the enable flag set to the checkbox state. This includes the talking interval,
        // which loadAlarms does not query.
        Cursor c = mDb.query(alarmId);
        int time = c.getInt(AlarmSettingDb.DB_INDEX_TIME);
        int day = c.getInt(AlarmSettingDb.DB_INDEX_DAY);
        String label = c.getString(AlarmSettingDb.DB_INDEX_LABEL);
        String soundUri = c.getString(AlarmSettingDb.DB_INDEX_SOUND);
        int soundVolume = c.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME);
        int soundInMannerMode = c.getInt(AlarmSettingDb.DB_INDEX_SOUND_IN_MANNER_MODE);
        boolean vibration = (c.getInt(AlarmSettingDb.DB_INDEX_VIBRATION) == AlarmSettingDb.DB_BOOLEAN_TRUE ? true: false);
        boolean snooze = (c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE) == AlarmSettingDb.DB_BOOLEAN_TRUE ? true: false);
        int snoozeDuration = c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);
        int talkingInterval = c.getInt(AlarmSettingDb.DB_INDEX_TALKING_INTERVAL);

        mDb.replace(checked, alarmId, time, day, label, soundUri,
                soundVolume, soundInMannerMode, vibration, snooze, snoozeDuration,talkingInterval);

        // The cursor stays open until replace has run, since the copied values were read from it.
        c.close();
    }


    /**
     * Each row gets its own listener, which holds the alarm id and that row's time and day views
     * so it can dim or restore them.
     */
    private class CheckBoxOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private int id;
        private TextView timeTextView;
        private LinearLayout dayLinearLayout;

        CheckBoxOnCheckedChangeListener(int alarmId, TextView time, LinearLayout day) {
            id = alarmId;
            timeTextView = time;
            dayLinearLayout = day;
        }
        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
            // The database is updated first, so that setAlarm and the next rebuild see the new
            // enable state.
            updateAlarmEnable(id, checked);

            if (checked) {
                setAlarm(id);
                showSetAlarmToast();
            } else {
                // Turning an alarm off also cancels a pending snooze and its notification, not
                // only the main alarm.
                cancelAlarm(id);
                cancelSnooze(id);
                cancelSnoozeNotification(id);
            }
            updateEnabledView(checked, timeTextView, dayLinearLayout);
        }
    }


    private void showLowPowerAppAlartDialog() {
        new AlertDialog.Builder(this)
                .setTitle("title")
                .setMessage("message")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }


    private void show1stSuggestEvaluationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.eval_1st_request_dialog_title))
                .setMessage(getResources().getString(R.string.eval_1st_request_dialog_message))
                .setNegativeButton(getResources().getString(R.string.eval_1st_request_dialog_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        show2ndSuggestEvaluationDialog();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.eval_1st_request_dialog_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        disableSuggestEvaluationCounter();
                        showSuggestThankYouDialog();
                    }
                })
                .show();
    }

    private void show2ndSuggestEvaluationDialog() {
        // Inflated with no parent because the view is handed to the dialog through setView.
        LinearLayout fiveStarsLayout =(LinearLayout)getLayoutInflater().inflate(R.layout.alarmlist_five_stars, null, false);

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.eval_2nd_request_dialog_title))
                .setMessage(getResources().getString(R.string.eval_2nd_request_dialog_message))
                .setView(fiveStarsLayout)
                .setNegativeButton(getResources().getString(R.string.eval_2nd_request_dialog_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // open google play for app evaluation
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The store page is opened with ACTION_VIEW on the URL string resource.
                        intent.setData(Uri.parse(getResources().getString(R.string.google_play_url)));
                        startActivity(intent);

                        // disable app evaluate dialog
                        disableSuggestEvaluationCounter();

                    }
                })
                .setPositiveButton(getResources().getString(R.string.eval_2nd_request_dialog_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        disableSuggestEvaluationCounter();
                        showSuggestThankYouDialog();

                    }
                })
                .show();
    }

    private void showSuggestThankYouDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.eval_thankyou_dialog_message))
                .setPositiveButton(getResources().getString(R.string.eval_thankyou_dialog_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    // reset activation counter of suggest evaluation dialog
    private void resetSuggestEvaluationCounter() {
        AlarmPreference.resetSuggestEvaluationCounter(this);
    }

    // disable activation counter of suggest evaluation dialog
    private void disableSuggestEvaluationCounter() {
        AlarmPreference.disableSuggestEvaluationCounter(this);
    }


    // there is no useable ringtone at device
    private void noRingtoneFinish() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.toast_no_ringtone));
        builder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishAlarmSetting();
                    }
                });
        // Not cancelable, so the OK button, which closes the screen, is the only way out of the
        // dialog.
        builder.setCancelable(false);
        builder.create().show();
    }

    // finish alarm setting
    private void finishAlarmSetting() {
        finish();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
    
}
