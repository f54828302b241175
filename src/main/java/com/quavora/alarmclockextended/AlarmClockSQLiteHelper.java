/*
 * Defines the alarm table's name and column names, which the data source reuses in its queries,
 * and creates that table the first time the database file is opened. When the stored version is
 * older than DATABASE_VERSION, onUpgrade drops the table and recreates it empty, so all saved
 * alarms are lost.
 */
package com.quavora.alarmclockextended;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlarmClockSQLiteHelper extends SQLiteOpenHelper {

  public static final String TABLE_ALARMCLOCKS = "alarmclocks";
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_ENABLED = "enabled";
  public static final String COLUMN_REPEAT = "repeat";
  public static final String COLUMN_DAY_OF_MONTH = "dayOfMonth";
  public static final String COLUMN_MONTH = "month";
  public static final String COLUMN_YEAR = "year";
  public static final String COLUMN_HOUR = "hour";
  public static final String COLUMN_MINUTE = "minute";
  public static final String COLUMN_SECOND = "second";
  public static final String COLUMN_TIME_TO_REPEAT = "snoozeTime";
  public static final String COLUMN_DURATION_ALARM = "durationAlarm";
  public static final String COLUMN_TEXT_MESSAGE = "textMessage";  

  private static final String DATABASE_NAME = "alarmclockex.db";
  /**
   * Raising this number makes existing databases go through onUpgrade on their next open.
   */
  private static final int DATABASE_VERSION = 2;

  // Database creation sql statement
  private static final String DATABASE_CREATE = "create table "
      + TABLE_ALARMCLOCKS + "(" + 
      COLUMN_ID + " integer primary key autoincrement, " + 
      COLUMN_ENABLED + " integer," + 
      COLUMN_REPEAT + " integer," + 
      COLUMN_DAY_OF_MONTH + " integer," + 
      COLUMN_MONTH + " integer," + 
      COLUMN_YEAR + " integer," + 
      COLUMN_HOUR + " integer," + 
      COLUMN_MINUTE + " integer," + 
      COLUMN_SECOND + " integer," + 
      COLUMN_TIME_TO_REPEAT + " integer," + 
      COLUMN_DURATION_ALARM + " integer," + 
      COLUMN_TEXT_MESSAGE + " text" + 
      ");";

  public AlarmClockSQLiteHelper(Context context) {
    // A null factory gives the default cursor type; the file itself is only opened on the first
    // getWritableDatabase call.
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // oldVersion and newVersion are not read, so every upgrade discards all rows.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALARMCLOCKS);
    onCreate(db);
  }
}
