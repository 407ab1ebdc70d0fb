/*
 * Settings screen for two app-wide alarm options, vibration and snooze duration. On creation it
 * fills the toggle and the duration text from AlarmPreference and then wires the rows: tapping the
 * vibration row flips the toggle, and tapping the snooze row opens a choice dialog. Each change is
 * saved to the preferences and copied into every stored alarm by updateAllAlarms, which rewrites
 * each row through AlarmSettingDb.replace. A further row opens the privacy policy page.
 */
package com.alronix.android.talkingalarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

// Setting画面　動作定義クラス

//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

public class AlarmSubSetting extends AppCompatActivity {

    // -----------------------------------------------------------
    // 一般処理
    // -----------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_sub_setting);

        // Toolbar 設定
        Toolbar settingToolbar = findViewById(R.id.toolbar);
        settingToolbar.setTitle(" ");  // タイトル消し
        setSupportActionBar(settingToolbar);
        // The up arrow reaches onOptionsItemSelected as android.R.id.home, which closes the
        // screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);   // 戻るアイコンの表示
        getSupportActionBar().setHomeButtonEnabled(true);

        setupSettingMenu();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:  // Toolbar アイコン（左矢印）
                finish();   // 戻る
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    // -----------------------------------------------------------
    // Setting画面用メソッド
    // -----------------------------------------------------------
    private void setupSettingMenu(){

        // All four views come from the layout set in onCreate, so this has to run after
        // setContentView.
        TableRow vibration_row = findViewById(R.id.setting_vibration_row);
        TableRow snooze_duration_row = findViewById(R.id.setting_snooze_duration_row);
        ToggleButton vibration_toggle = findViewById(R.id.setting_vibration_toggleButton);
        TableRow privacy_policy_row = findViewById(R.id.setting_privacy_policy_row);

        // Setting値の設定
        setSettingVal(AlarmPreference.getVibration(AlarmSubSetting.this),
                      AlarmPreference.getSnoozeDuration(AlarmSubSetting.this));

        // Vibration設定
        vibration_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This only flips and saves the toggle; the toggle's own listener then runs
                // setVibration, which pushes the value into every alarm.
                reverseVibrationCheckbox();
            }
        });

        // Snooze Duration設定
        snooze_duration_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSnoozeDurationDialog();
            }
        });

        // Vibration設定ボタン
        vibration_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // The listener is attached after setSettingVal has set the stored value, so filling
            // the screen does not trigger setVibration and a rewrite of every alarm.
            @Override
            public void onCheckedChanged(
                    CompoundButton buttonView, boolean isChecked) {
                setVibration(isChecked);
            }
        });


        // プライバシーポリシー画面を開く
        privacy_policy_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrivacyPolicyPage();
            }
        });
    }


    /**
     * Saves the toggle state and copies it, together with the stored snooze duration, into every
     * alarm row.
     */
    private void setVibration(boolean isChecked){
        AlarmPreference.setVibration(AlarmSubSetting.this, isChecked);
        updateAllAlarms(isChecked, AlarmPreference.getSnoozeDuration(AlarmSubSetting.this));
    }


    /**
     * Opens a single-choice dialog with the stored duration preselected. A tap converts the chosen
     * position to minutes, saves it and dismisses the dialog. Example: a stored 7 is not a listed
     * value, so position 3 (5 minutes) is preselected.
     */
    private void showSnoozeDurationDialog(){
        // Items are matched to minutes by position through getSnoozeDuration, so the array's order
        // has to follow DB_SNOOZE_DURATION_INDEX_*, from 1 minute at 0 to 30 minutes at 6.
        String[] snoozeDurationItems = getResources().getStringArray(R.array.setting_snooze_duration_items);
        final int snoozeDuration = AlarmPreference.getSnoozeDuration(AlarmSubSetting.this);

        // ダイアログ作成
        new AlertDialog.Builder(AlarmSubSetting.this)
                .setSingleChoiceItems(snoozeDurationItems, AlarmSettingDb.getSnoozeDurationIndex(snoozeDuration), new DialogInterface.OnClickListener() {
                    // ボタンをクリックした時
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        setSnoozeDuration(AlarmSettingDb.getSnoozeDuration(index));
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Saves the inverted state before setting it on the toggle; setChecked then fires the toggle
     * listener, which saves again and updates all alarms.
     */
    private void reverseVibrationCheckbox(){
        ToggleButton vibration_toggle = findViewById(R.id.setting_vibration_toggleButton);
        boolean isChecked = !vibration_toggle.isChecked();
        AlarmPreference.setVibration(AlarmSubSetting.this, isChecked);
        vibration_toggle.setChecked(isChecked);
    }

    /**
     * Saves the minutes, shows them as for example 10 followed by the minute unit, and copies them
     * with the stored vibration setting into every alarm row.
     */
    private void setSnoozeDuration(int snoozeDuration){

        // Pref更新
        AlarmPreference.setSnoozeDuration(AlarmSubSetting.this, snoozeDuration);

        // 表示値更新
        TextView setting_snooze_duration_val = findViewById(R.id.setting_snooze_duration_val);
        String unit = getString(R.string.setting_minute);
        setting_snooze_duration_val.setText(Integer.toString(snoozeDuration)+" "+unit);

        updateAllAlarms(AlarmPreference.getVibration(AlarmSubSetting.this), snoozeDuration);
    }


    /**
     * Only updates the views and saves nothing.
     */
    private void setSettingVal(boolean vibration, int snoozeDuration){

        ToggleButton vibration_toggle = findViewById(R.id.setting_vibration_toggleButton);
        TextView setting_snooze_duration_val = findViewById(R.id.setting_snooze_duration_val);

        vibration_toggle.setChecked(vibration);

        String unit = getString(R.string.setting_minute);
        setting_snooze_duration_val.setText(Integer.toString(snoozeDuration)+" "+unit);
    }


    /**
     * Rewrites every alarm row with the given vibration and snooze duration and passes back the
     * row's enable, time, day, label, sound, volume, manner-mode, snooze and talking-interval
     * values unchanged. Because replace always writes -1 into the six trailing columns, every row
     * holds -1 there after this runs.
     */
    private void updateAllAlarms(boolean vibration, int snoozeDuration){
        AlarmSettingDb db = new AlarmSettingDb(getApplicationContext());
        SQLiteDatabase readableDb = db.getReadableDatabase();

        String[] columns = {
                "id", "enable", "time", "day", "label", "sound", "soundVolume", "soundInMannerMode", "vibration", "snooze", "snoozeDuration", "talkingInterval",
                "soundFadeIn", "vibrationStrength", "soundDuration", "stopButtonSetting", "snoozeButtonSetting", "snoozeRepeatNum"
        };
        // The projection lists all columns in schema order so the DB_INDEX_* constants address
        // them; an empty table skips the loop.
        Cursor c = readableDb.query(AlarmSettingDb.DB_TABLE_NAME, columns,  null, null, null, null, null);
        c.moveToFirst();
        if (  c.getCount() != 0) {
            do {
                boolean enable = c.getInt(AlarmSettingDb.DB_INDEX_ENABLE) == AlarmSettingDb.DB_BOOLEAN_TRUE;
                db.replace(enable, c.getInt(AlarmSettingDb.DB_INDEX_ID),
                        c.getInt(AlarmSettingDb.DB_INDEX_TIME),  c.getInt(AlarmSettingDb.DB_INDEX_DAY),
                        c.getString(AlarmSettingDb.DB_INDEX_LABEL),  c.getString(AlarmSettingDb.DB_INDEX_SOUND),
                        c.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME),  c.getInt(AlarmSettingDb.DB_INDEX_SOUND_IN_MANNER_MODE),
                        vibration, c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE) == AlarmSettingDb.DB_BOOLEAN_TRUE, snoozeDuration, c.getInt(AlarmSettingDb.DB_INDEX_TALKING_INTERVAL));
            } while (c.moveToNext());
        }
        c.close();
        readableDb.close();
    }

    /**
     * Passes the policy URI to an app that handles ACTION_VIEW for it.
     */
    private void openPrivacyPolicyPage(){
        Uri uri= Uri.parse("https://policy.example/privacy");
        Intent i= new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }



}
