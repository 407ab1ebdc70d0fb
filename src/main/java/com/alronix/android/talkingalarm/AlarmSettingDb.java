/*
 * Keeps one SQLite row per alarm and converts the compact forms its columns use. insert and
 * replace write the eleven caller-supplied settings and fill the six trailing columns with -1.
 * query and hasEnabledAlarm read rows back through cursors whose column positions are the
 * DB_INDEX_* constants, and delete removes a row by id. The static helpers convert the
 * digit-per-day value to and from a seven-element boolean array, split an HHMM time into hour and
 * minute, and map list positions to snooze minutes and talking-interval seconds and back. Each
 * database method opens the helper's database and closes it before returning.
 */
package com.alronix.android.talkingalarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

// DB： アラーム毎の設定情報を保存するDB

//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

public class AlarmSettingDb extends SQLiteOpenHelper{

    /**
     * Serves as both the database file name passed to the helper constructor and the table name in
     * every statement.
     */
    public static final String DB_TABLE_NAME = "my_map_info";
    public static final String DB_LABEL_DEFAULT = "";
    public static final String DB_CATEGORY_DEFAULT = "0000";
    public static final int DB_SOUND_VOLUME_DEFAULT = 75;
    public static final int DB_SNOOZE_DURATION_DEFAULT = 5;
    public static final int DB_TALKING_INTERVAL_DEFAULT = 10;

    // 各インデックス（テーブルから関連データへのインデックス）
    public static final int DB_INDEX_ID = 0;
    public static final int DB_INDEX_ENABLE = 1;
    public static final int DB_INDEX_TIME = 2;
    public static final int DB_INDEX_DAY = 3;
    public static final int DB_INDEX_LABEL = 4;
    public static final int DB_INDEX_SOUND = 5;
    public static final int DB_INDEX_SOUND_VOLUME = 6;
    public static final int DB_INDEX_SOUND_IN_MANNER_MODE = 7;
    public static final int DB_INDEX_VIBRATION = 8;
    public static final int DB_INDEX_SNOOZE = 9;
    public static final int DB_INDEX_SNOOZE_DURATION = 10;
    public static final int DB_INDEX_TALKING_INTERVAL = 11;
    public static final int DB_INDEX_SOUND_FADEIN = 12;
    public static final int DB_INDEX_VIBRATION_STRENGTH = 13;
    public static final int DB_INDEX_SOUND_DURATION = 14;
    public static final int DB_INDEX_STOP_BUTTON_SETTING = 15;
    public static final int DB_INDEX_SNOOZE_BUTTON_SETTING = 16;
    public static final int DB_INDEX_SNOOZE_REPEAT_NUM = 17;

    // DB_INDEX_ENABLE用
    public static final int DB_BOOLEAN_TRUE = 1;
    public static final int DB_BOOLEAN_FALSE = 0;

    // DB_INDEX_DAY用(0：OFF、1：ON)
    public static final int    DB_DAY_INDEX_MONDAY = 0;
    public static final int    DB_DAY_INDEX_TUESDAY = 1;
    public static final int    DB_DAY_INDEX_WEDNESDAY = 2;
    public static final int    DB_DAY_INDEX_THURSDAY = 3;
    public static final int    DB_DAY_INDEX_FRIDAY = 4;
    public static final int    DB_DAY_INDEX_SATURDAY = 5;
    public static final int    DB_DAY_INDEX_SUNDAY = 6;

    // DB_INDEX_SOUND_IN_MANNER_MODE用
    public static final int DB_SOUND_IN_MANNER_MODE_ON = 1;
    public static final int DB_SOUND_IN_MANNER_MODE_OFF = 0;

    // DB_INDEX_SNOOZE_DURATION用[分]
    public static final int DB_SNOOZE_DURATION_INDEX_1MIN = 0;
    public static final int DB_SNOOZE_DURATION_INDEX_2MIN = 1;
    public static final int DB_SNOOZE_DURATION_INDEX_3MIN = 2;
    public static final int DB_SNOOZE_DURATION_INDEX_5MIN = 3;
    public static final int DB_SNOOZE_DURATION_INDEX_10MIN = 4;
    public static final int DB_SNOOZE_DURATION_INDEX_15MIN = 5;
    public static final int DB_SNOOZE_DURATION_INDEX_30MIN = 6;

    // DB_INDEX_TALKING_INTERVAL用[秒]
    public static final int DB_TALKING_INTERVAL_INDEX_NO_REPEAT = 0;
    public static final int DB_TALKING_INTERVAL_INDEX_1SEC = 1;
    public static final int DB_TALKING_INTERVAL_INDEX_5SEC = 2;
    public static final int DB_TALKING_INTERVAL_INDEX_10SEC = 3;
    public static final int DB_TALKING_INTERVAL_INDEX_30SEC = 4;
    public static final int DB_TALKING_INTERVAL_INDEX_1MIN = 5;
    public static final int DB_TALKING_INTERVAL_INDEX_3MIN = 6;
    public static final int DB_TALKING_INTERVAL_INDEX_5MIN = 7;
    public static final int DB_TALKING_INTERVAL_INDEX_10MIN = 8;
    public static final int DB_TALKING_INTERVAL_INDEX_30MIN = 9;

    // 使用予定なDB_INDEX用のデフォルト値
    private static final int DB_SOUND_FADEIN_DEFAULT = -1;
    private static final int DB_VIBRATION_STRENGTH_DEFAULT = -1;
    private static final int DB_SOUND_DURATION_DEFAULT = -1;
    private static final int DB_STOP_BUTTON_SETTING_DEFAULT = -1;
    private static final int DB_SNOOZE_BUTTON_SETTING_DEFAULT = -1;
    private static final int DB_SNOOZE_REPEAT_NUM_DEFAULT = -1;


    public AlarmSettingDb(Context context){
        // The database file name equals the table name, the default cursor factory is used and the
        // schema version is 1; onCreate builds the table on first open.
        super(context, DB_TABLE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        // Column order here matches the DB_INDEX_* constants. Because id is declared integer
        // primary key, SQLite makes it the row's ROWID, and insert relies on this when it reads
        // the new id back. time holds hours*100+minutes, the form getHour and getMin decode.
        String cmdString = "create table " + DB_TABLE_NAME + " ("
                + "id integer primary key, "
                + "enable integer, "                // 0: 停止、 1: 動作中
                + "time integer, "
                + "day integer, "                   // 曜日毎に10進の桁でセット
                + "label text, "
                + "sound text, "                    // カテゴリ/音源
                + "soundVolume integer, "           // 0 ～ 100 (％)
                + "soundInMannerMode integer, "     // 0:OFF(mute)、1：Manner mode　OFF
                + "vibration integer, "             // 0:OFF、1:ON
                + "snooze integer, "                // 0:OFF、1:ON
                + "snoozeDuration integer, "        // スヌーズ時間(分)
                + "talkingInterval integer, "       // しゃべりの繰り返し間隔(秒)
                + "soundFadeIn integer, "           // フェードイン時間(秒)
                + "vibrationStrength integer, "     // 振動強度
                + "soundDuration integer, "         // 音の再生時間(分)
                + "stopButtonSetting integer, "     // Stopボタン設定
                + "snoozeButtonSetting integer, "   // snoozeボタン設定
                + "snoozeRepeatNum integer"        // スヌーズ繰り返し数
                + ");";
        db.execSQL(cmdString);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
    }


    /**
     * Adds a row for a new alarm and returns its id, or -1 if the insert fails. id is not
     * supplied, so SQLite assigns it.
     */
    public int insert(boolean enable, int time, int dayVal, String label, String sound, int soundVolume, int soundInMannerMode,
                      boolean vibration, boolean snooze, int snoozeDuration, int talkingInterval) {
        SQLiteDatabase db = getReadableDatabase();
        ContentValues values = new ContentValues();

        // A Boolean in ContentValues is stored as 1 or 0, the same values the other flags get from
        // DB_BOOLEAN_TRUE and DB_BOOLEAN_FALSE.
        values.put("enable", enable);
        values.put("time", time);
        values.put("day", dayVal);
        values.put("label", label);
        values.put("sound", sound);
        values.put("soundVolume", soundVolume);
        values.put("soundInMannerMode", soundInMannerMode);
        values.put("vibration", vibration ? DB_BOOLEAN_TRUE : DB_BOOLEAN_FALSE);
        values.put("snooze", snooze ? DB_BOOLEAN_TRUE : DB_BOOLEAN_FALSE);
        values.put("snoozeDuration", snoozeDuration);
        values.put("talkingInterval", talkingInterval);
        values.put("soundFadeIn", DB_SOUND_FADEIN_DEFAULT);
        values.put("vibrationStrength", DB_VIBRATION_STRENGTH_DEFAULT);
        values.put("soundDuration", DB_SOUND_DURATION_DEFAULT);
        values.put("stopButtonSetting", DB_STOP_BUTTON_SETTING_DEFAULT);
        values.put("snoozeButtonSetting", DB_SNOOZE_BUTTON_SETTING_DEFAULT);
        values.put("snoozeRepeatNum", DB_SNOOZE_REPEAT_NUM_DEFAULT);

        int newId = -1;
        // SQLiteDatabase.insert returns the new ROWID, or -1 on failure, in which case newId stays
        // -1.
        long newRowId = db.insert(DB_TABLE_NAME, "", values);
        if(newRowId != -1) {
            String[] columns = {"id"};
            // Reads id back by ROWID; because id is the integer primary key the two are equal, so
            // this yields the id just assigned.
            Cursor c = db.query(DB_TABLE_NAME, columns, "ROWID = "+Long.toString(newRowId), null, null, null, null);
            c.moveToFirst();
            newId = c.getInt(0);
            c.close();
        }


        db.close();
        return newId;
    }


    /**
     * Returns a cursor over the row with the given id, already moved to it, whose columns the
     * DB_INDEX_* constants address. For an unknown id the cursor is empty and moveToFirst returns
     * false.
     */
    public Cursor query(int id){
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = {
                "id", "enable", "time", "day", "label", "sound", "soundVolume", "soundInMannerMode", "vibration", "snooze", "snoozeDuration", "talkingInterval",
                "soundFadeIn", "vibrationStrength", "soundDuration", "stopButtonSetting", "snoozeButtonSetting", "snoozeRepeatNum"
        };
        String where = "id = "+Integer.toString(id);
        Cursor c = db.query(DB_TABLE_NAME, columns, where, null, null,null,null);
        c.moveToFirst();
        db.close();
        return c;
    }

    /**
     * Removes the row with the given id; an id with no row leaves the table unchanged.
     */
    public void delete(int id){
        SQLiteDatabase db = getReadableDatabase();
        String where = "id="+Integer.toString(id);
        db.delete(DB_TABLE_NAME, where, null);
        db.close();
    }

    /**
     * Overwrites every column except id in the row with the given id, resetting the six trailing
     * columns to -1 just as insert does. Because it uses update, an id with no row changes nothing
     * and adds no row.
     */
    public void replace(boolean enable, int id, int time, int dayVal, String label, String sound,int soundVolume, int soundInMannerMode,
                        boolean vibration, boolean snooze, int snoozeDuration, int talkingInterval){
        ContentValues values = new ContentValues();

        values.put("enable", enable);
        values.put("time", time);
        values.put("day", dayVal);
        values.put("label", label);
        values.put("sound", sound);
        values.put("soundVolume", soundVolume);
        values.put("soundInMannerMode", soundInMannerMode);
        values.put("vibration", vibration ? DB_BOOLEAN_TRUE : DB_BOOLEAN_FALSE);
        values.put("snooze", snooze ? DB_BOOLEAN_TRUE : DB_BOOLEAN_FALSE);
        values.put("snoozeDuration", snoozeDuration);
        values.put("talkingInterval", talkingInterval);
        values.put("soundFadeIn", DB_SOUND_FADEIN_DEFAULT);
        values.put("vibrationStrength", DB_VIBRATION_STRENGTH_DEFAULT);
        values.put("soundDuration", DB_SOUND_DURATION_DEFAULT);
        values.put("stopButtonSetting", DB_STOP_BUTTON_SETTING_DEFAULT);
        values.put("snoozeButtonSetting", DB_SNOOZE_BUTTON_SETTING_DEFAULT);
        values.put("snoozeRepeatNum", DB_SNOOZE_REPEAT_NUM_DEFAULT);

        SQLiteDatabase db = getReadableDatabase();
        db.update(DB_TABLE_NAME, values, "id = "+id, null);
        db.close();
    }

    /**
     * Decodes the digit-per-day value into a Monday-first array. For i from 6 down to 0 it takes
     * the decimal digit of weight 10^i and stores the result at position 6-i, and only a digit
     * equal to 1 counts as true. Example: 10100 has digit 1 at i=4 (position 2, Wednesday) and at
     * i=2 (position 4, Friday), so every other position is false.
     */
    public static boolean[] getDayValue(int dayVal){
        boolean[] dayArray = {false, false, false, false, false, false, false};

        for(int i = 6; i >= 0; i--){
            // Math.pow returns a double, so the division is done in floating point and the cast
            // truncates: 10100 / 10^4 = 1.01 becomes 1.
            int decTargetNum = (int)(dayVal / (Math.pow(10, i)));
            // Subtracting the value with its last digit cleared leaves that last digit: 101 - 100
            // = 1.
            int val = decTargetNum - decTargetNum/10 * 10;
            if( val == DB_BOOLEAN_TRUE) {
                dayArray[6-i] = true;
            }else{
                dayArray[6-i] = false;
            }
        }
        return dayArray;
    }

    /**
     * Inverse of the decoder: it adds 10^(6-i) for each true position and reads exactly seven
     * entries, so the array must have at least seven. Example: Monday and Sunday true give 1000000
     * + 1 = 1000001, and all seven give 1111111, well inside int range.
     */
    public static int getDayValue(boolean[] dayArray){
        int result = 0;

        for(int i = 0; i < 7; i++){
            if(dayArray[i]) {
                result += (int) (Math.pow(10,6-i));
            }
        }

        return result;
    }


    /**
     * Minutes of an HHMM-encoded time: 730 gives 30.
     */
    public static int getMin(int time){
        return (time % 100);
    }

    /**
     * Hour of an HHMM-encoded time: 730 gives 7 and 2359 gives 23.
     */
    public static int getHour(int time){
        return (time / 100);
    }


    /**
     * Scans every row and returns true at the first one whose enable column equals 1; an empty
     * table gives false.
     */
    public boolean hasEnabledAlarm(){
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = {
                "id", "enable", "time", "day", "label", "sound", "soundVolume", "soundInMannerMode", "vibration", "snooze", "snoozeDuration", "talkingInterval",
                "soundFadeIn", "vibrationStrength", "soundDuration", "stopButtonSetting", "snoozeButtonSetting", "snoozeRepeatNum"
        };
        Cursor c = db.query(DB_TABLE_NAME, columns,  null, null, null, null, null);
        boolean result = false;
        c.moveToFirst();
        // On an empty cursor moveToFirst fails, so the count check keeps the loop from reading a
        // row that does not exist.
        if (  c.getCount() != 0) {
            do {
                if (c.getInt(AlarmSettingDb.DB_INDEX_ENABLE) == DB_BOOLEAN_TRUE) {
                    result = true;
                    break;
                }
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return result;
    }


    /**
     * Maps a snooze list position to minutes, for example position 4 to 10; any position outside 0
     * to 6 yields the 5-minute default.
     */
    public static int getSnoozeDuration(int index){
        int snoozeDuration = DB_SNOOZE_DURATION_DEFAULT;   // Default: 5分

        switch (index){
            case  DB_SNOOZE_DURATION_INDEX_1MIN:
                snoozeDuration = 1;
                break;
            case  DB_SNOOZE_DURATION_INDEX_2MIN:
                snoozeDuration = 2;
                break;
            case  DB_SNOOZE_DURATION_INDEX_3MIN:
                snoozeDuration = 3;
                break;
            case  DB_SNOOZE_DURATION_INDEX_5MIN:
                snoozeDuration = 5;
                break;
            case  DB_SNOOZE_DURATION_INDEX_10MIN:
                snoozeDuration = 10;
                break;
            case  DB_SNOOZE_DURATION_INDEX_15MIN:
                snoozeDuration = 15;
                break;
            case  DB_SNOOZE_DURATION_INDEX_30MIN:
                snoozeDuration = 30;
                break;
            default:
                break;
        }
        return snoozeDuration;
    }

    /**
     * Maps minutes back to a list position. Minutes other than 1, 2, 3, 5, 10, 15 and 30 give
     * position 3, the 5-minute entry, so a dialog built from the result preselects 5 minutes.
     */
    public static int getSnoozeDurationIndex(int snoozeDuration){
        int index = DB_SNOOZE_DURATION_INDEX_5MIN;   // Default: 5分

        switch (snoozeDuration){
            case  1:
                index = DB_SNOOZE_DURATION_INDEX_1MIN;
                break;
            case  2:
                index = DB_SNOOZE_DURATION_INDEX_2MIN;
                break;
            case  3:
                index = DB_SNOOZE_DURATION_INDEX_3MIN;
                break;
            case  5:
                index = DB_SNOOZE_DURATION_INDEX_5MIN;
                break;
            case  10:
                index = DB_SNOOZE_DURATION_INDEX_10MIN;
                break;
            case  15:
                index = DB_SNOOZE_DURATION_INDEX_15MIN;
                break;
            case  30:
                index = DB_SNOOZE_DURATION_INDEX_30MIN;
                break;
            default:
                break;
        }
        return index;
    }

    /**
     * Maps a talking-interval position to seconds, for example position 5 to 60. Position 0 gives
     * -1 for no repeat, and any position outside 0 to 9 gives 5 seconds.
     */
    public static int getTalkingInterval(int index){
        int interval = 5;   // Default: 5秒

        switch (index){
            case  DB_TALKING_INTERVAL_INDEX_NO_REPEAT:
                interval = -1;
                break;
            case  DB_TALKING_INTERVAL_INDEX_1SEC:
                interval = 1;
                break;
            case  DB_TALKING_INTERVAL_INDEX_5SEC:
                interval = 5;
                break;
            case  DB_TALKING_INTERVAL_INDEX_10SEC:
                interval = 10;
                break;
            case  DB_TALKING_INTERVAL_INDEX_30SEC:
                interval = 30;
                break;
            case  DB_TALKING_INTERVAL_INDEX_1MIN:
                interval = 60;
                break;
            case  DB_TALKING_INTERVAL_INDEX_3MIN:
                interval = 180;
                break;
            case  DB_TALKING_INTERVAL_INDEX_5MIN:
                interval = 300;
                break;
            case  DB_TALKING_INTERVAL_INDEX_10MIN:
                interval = 600;
                break;
            case  DB_TALKING_INTERVAL_INDEX_30MIN:
                interval = 1800;
                break;
            default:
                break;
        }
        return interval;
    }


    /**
     * Maps seconds back to a position. -1 gives the no-repeat position 0, and a value not in the
     * list gives position 3, the 10-second entry that matches DB_TALKING_INTERVAL_DEFAULT.
     */
    public static int getTalkingIntervalIndex(int interval){
        int index = DB_TALKING_INTERVAL_INDEX_10SEC;   // Default: 10秒

        switch (interval){
            case  -1:
                index = DB_TALKING_INTERVAL_INDEX_NO_REPEAT;
                break;
            case  1:
                index = DB_TALKING_INTERVAL_INDEX_1SEC;
                break;
            case  5:
                index = DB_TALKING_INTERVAL_INDEX_5SEC;
                break;
            case  10:
                index = DB_TALKING_INTERVAL_INDEX_10SEC;
                break;
            case  30:
                index = DB_TALKING_INTERVAL_INDEX_30SEC;
                break;
            case  60:
                index = DB_TALKING_INTERVAL_INDEX_1MIN;
                break;
            case  180:
                index = DB_TALKING_INTERVAL_INDEX_3MIN;
                break;
            case  300:
                index = DB_TALKING_INTERVAL_INDEX_5MIN;
                break;
            case  600:
                index = DB_TALKING_INTERVAL_INDEX_10MIN;
                break;
            case  1800:
                index = DB_TALKING_INTERVAL_INDEX_30MIN;
                break;
            default:
                break;
        }
        return index;
    }



}
