/*
 * Stores and reads alarm clocks in one SQLite table, turning each AlarmClock into ContentValues
 * for writes and back from a Cursor for reads. open must run before any other method, since
 * database stays null until it is assigned there. Rows are addressed by the alarm's own id, and
 * every read goes through cursorToAlarmClock, which reads columns by position.
 */
package com.quavora.alarmclockextended;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlarmClockDataSource {

  // Database fields
  private SQLiteDatabase database;
  private AlarmClockSQLiteHelper dbHelper;
  /**
   * This order must match positions 0 to 11 in cursorToAlarmClock; it also matches the
   * create-table order, so the select * queries below read the same positions.
   */
  private String[] allColumns = {
  		AlarmClockSQLiteHelper.COLUMN_ID,
  		AlarmClockSQLiteHelper.COLUMN_ENABLED,
  		AlarmClockSQLiteHelper.COLUMN_REPEAT,
  		AlarmClockSQLiteHelper.COLUMN_DAY_OF_MONTH,
  		AlarmClockSQLiteHelper.COLUMN_MONTH,
  		AlarmClockSQLiteHelper.COLUMN_YEAR,
  		AlarmClockSQLiteHelper.COLUMN_HOUR,
  		AlarmClockSQLiteHelper.COLUMN_MINUTE,
  		AlarmClockSQLiteHelper.COLUMN_SECOND,
  		AlarmClockSQLiteHelper.COLUMN_TIME_TO_REPEAT,
  		AlarmClockSQLiteHelper.COLUMN_DURATION_ALARM,
  		AlarmClockSQLiteHelper.COLUMN_TEXT_MESSAGE,  		
  };

  public AlarmClockDataSource(Context context) {
    dbHelper = new AlarmClockSQLiteHelper(context);
  }

  public void open() throws SQLException {
    // getWritableDatabase may run the helper's onCreate or onUpgrade, and throws if the database
    // cannot be opened.
    database = dbHelper.getWritableDatabase();
  }

  public void close() {
    dbHelper.close();
  }
  
  public boolean isOpen() {
  	return database.isOpen();
  }  

  /**
   * The id is included, so inserts keep the caller's id and updates rewrite it unchanged; enabled
   * is stored as 1 or 0 and repeat is widened from byte to int.
   */
  public ContentValues createValuesFromAlarmClock(AlarmClock alarmClock) {
  	ContentValues values = new ContentValues();
    values.put(AlarmClockSQLiteHelper.COLUMN_ID, alarmClock.getId());
    values.put(AlarmClockSQLiteHelper.COLUMN_ENABLED, alarmClock.isEnabled() ? 1 : 0);
    values.put(AlarmClockSQLiteHelper.COLUMN_REPEAT, (int) alarmClock.getRepeat());
    values.put(AlarmClockSQLiteHelper.COLUMN_DAY_OF_MONTH, alarmClock.getDayOfMonth());
    values.put(AlarmClockSQLiteHelper.COLUMN_MONTH, alarmClock.getMonth());
    values.put(AlarmClockSQLiteHelper.COLUMN_YEAR, alarmClock.getYear());		
    values.put(AlarmClockSQLiteHelper.COLUMN_HOUR, alarmClock.getHour());
    values.put(AlarmClockSQLiteHelper.COLUMN_MINUTE, alarmClock.getMinute());
    values.put(AlarmClockSQLiteHelper.COLUMN_SECOND, alarmClock.getSecond());
    values.put(AlarmClockSQLiteHelper.COLUMN_TIME_TO_REPEAT, alarmClock.getSnoozeTime());
    values.put(AlarmClockSQLiteHelper.COLUMN_DURATION_ALARM, alarmClock.getDurationAlarm());
    values.put(AlarmClockSQLiteHelper.COLUMN_TEXT_MESSAGE, alarmClock.getTextMessage());
    return values;
  }      
  
  public boolean createAlarmClockRow(AlarmClock alarmClock) {
  	ContentValues values = createValuesFromAlarmClock(alarmClock);
    long insertId = database.insert(AlarmClockSQLiteHelper.TABLE_ALARMCLOCKS, null,
        values);
    // insert returns the new row id, or -1 on failure such as a duplicate id, so an alarm with id
    // 7 yields true only when row 7 was written.
    return alarmClock.getId() == insertId;
  } 
  
  public void deleteAlarmClockRow(AlarmClock alarmClock) {
  	long id = alarmClock.getId();
    // Deletes at most one row, since the id is the primary key; an id with no row deletes nothing
    // and raises no error.
    database.delete(AlarmClockSQLiteHelper.TABLE_ALARMCLOCKS, AlarmClockSQLiteHelper.COLUMN_ID
        + " = " + id, null);
  }  
  
  public void updateAlarmClockRow(AlarmClock alarmClock) {
  	long id = alarmClock.getId();
  	ContentValues values = createValuesFromAlarmClock(alarmClock);
    database.update(AlarmClockSQLiteHelper.TABLE_ALARMCLOCKS, values, AlarmClockSQLiteHelper.COLUMN_ID
        + " = " + id, null);
  }    

  /**
   * Alarms are split by enabled state while reading, so each group is sorted on its own and the
   * disabled group is appended after the enabled one.
   */
  public List<AlarmClock> getSortedAllAlarmClocks() {
  	List<AlarmClock> alarmClocksOn = new ArrayList<AlarmClock>();
  	List<AlarmClock> alarmClocksOff = new ArrayList<AlarmClock>();
  	
    Cursor cursor = database.query(AlarmClockSQLiteHelper.TABLE_ALARMCLOCKS,
        allColumns, null, null, null, null, null);

    // On an empty table moveToFirst leaves the cursor after the last row, so the loop is skipped
    // and an empty list is returned.
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
    	AlarmClock alarmClock = cursorToAlarmClock(cursor);
      if (alarmClock.isEnabled()) {
      	alarmClocksOn.add(alarmClock);	
      }
      else {
      	alarmClocksOff.add(alarmClock);
      }
      cursor.moveToNext();
    }
    
    // Make sure to close the cursor
    cursor.close();
    
    AlarmClockComparator comparator = new AlarmClockComparator();
    Collections.sort(alarmClocksOn, comparator);
    Collections.sort(alarmClocksOff, comparator);
    alarmClocksOn.addAll(alarmClocksOff);    
  	return alarmClocksOn;
  }

  private AlarmClock cursorToAlarmClock(Cursor cursor) {
    AlarmClock alarmClock = new AlarmClock();
    alarmClock.setId(cursor.getLong(0));
    // Any positive stored value counts as enabled, matching the 1 or 0 written by
    // createValuesFromAlarmClock.
    alarmClock.setEnabled(cursor.getInt(1) > 0);
    // Casting back to byte restores the value widened to int on write.
    alarmClock.setRepeat((byte) cursor.getInt(2));
    alarmClock.setDayOfMonth(cursor.getInt(3));
    alarmClock.setMonth(cursor.getInt(4));
    alarmClock.setYear(cursor.getInt(5));
    alarmClock.setHour(cursor.getInt(6));
    alarmClock.setMinute(cursor.getInt(7));
    alarmClock.setSecond(cursor.getInt(8));
    alarmClock.setSnoozeTime(cursor.getInt(9));
    alarmClock.setDurationAlarm(cursor.getInt(10));
    alarmClock.setTextMessage(cursor.getString(11));
    return alarmClock;
  }
	
	public boolean rowWithIdIsExists(long id) {
		// True when at least one row has this id.
		String mQuery = "select * from " + AlarmClockSQLiteHelper.TABLE_ALARMCLOCKS + " where " + AlarmClockSQLiteHelper.COLUMN_ID + "=" + id;
		Cursor cursor = database.rawQuery(mQuery, null);
		// moveToFirst is false for an empty result, and the cursor is closed before returning
		// either way.
		boolean exists = cursor.moveToFirst();
		cursor.close();
		return exists;
	}
	
	public AlarmClock getAlarmClockById(long id) {
		AlarmClock alarmClock = null;
		String mQuery = "select * from " + AlarmClockSQLiteHelper.TABLE_ALARMCLOCKS + " where " + AlarmClockSQLiteHelper.COLUMN_ID + "=" + id;
		Cursor cursor = database.rawQuery(mQuery, null);
		// Stays null when no row has the id, so callers must check the result.
		if (cursor.moveToFirst()) {
			alarmClock = cursorToAlarmClock(cursor);
		}
		cursor.close();
		return alarmClock;
	}
	
	public AlarmClock getFirstSimilarAlarmClock(AlarmClock alarmClock) {
		AlarmClock similarAlarmClock = null;
		// Only repeat, hour and minute are compared, so alarms differing in second, date, enabled
		// state or message still match; the first matching row is returned, or null when none.
		String mQuery = "select * from " + AlarmClockSQLiteHelper.TABLE_ALARMCLOCKS + " where " + AlarmClockSQLiteHelper.COLUMN_REPEAT + "=" + alarmClock.getRepeat() + " and " + AlarmClockSQLiteHelper.COLUMN_HOUR + "=" + alarmClock.getHour() + " and " + AlarmClockSQLiteHelper.COLUMN_MINUTE + "=" + alarmClock.getMinute();
		Cursor cursor = database.rawQuery(mQuery, null);
		if (cursor.moveToFirst()) {
			similarAlarmClock = cursorToAlarmClock(cursor);
		}
		cursor.close();
		return similarAlarmClock;
	}	
}
