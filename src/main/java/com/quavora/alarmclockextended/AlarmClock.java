/*
 * Holds one alarm's settings as plain fields, sends them through a Parcel, and copies them with
 * clone. writeToParcel and CREATOR.createFromParcel must write and read the same fields in the
 * same order and with the same widths, so a new field has to be added at the same place in both.
 * clone is a field-by-field copy, so the copy shares the textMessage reference, which as a String
 * cannot change.
 */
package com.quavora.alarmclockextended;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stored alarm. repeat holds the days as bits, Monday = bit 0 up to Sunday = bit 6, and 0 for
 * a one-shot alarm; snoozeTime and durationAlarm are in milliseconds. A new alarm holds what the
 * set-alarm wizard's untouched pages give: enabled, one-shot, snooze 5 minutes, ringing 2 minutes.
 */
public class AlarmClock implements Parcelable, Cloneable {
    private long id;
    private boolean enabled = true;
    private byte repeat;
    private int dayOfMonth;
    private int month;
    private int year;
    private int hour;
    private int minute;
    private int second;
    /**
     * 5 * 60 * 1000 = 300000 ms; createFromParcel overwrites this default and durationAlarm's, so
     * the defaults only reach alarms built in code.
     */
    private int snoozeTime = 5 * 60 * 1000;
    private int durationAlarm = 2 * 60 * 1000;
    private String textMessage;

    /**
     * Android finds this public static CREATOR field to rebuild the object; it reads the fields in
     * exactly the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<AlarmClock> CREATOR = new Parcelable.Creator<AlarmClock>() {
        @Override
        public AlarmClock createFromParcel(Parcel in) {
            AlarmClock alarmClock = new AlarmClock();
            alarmClock.id = in.readLong();
            // The flag travels as an int, so any nonzero value reads back as true.
            alarmClock.enabled = in.readInt() != 0;
            alarmClock.repeat = in.readByte();
            alarmClock.dayOfMonth = in.readInt();
            alarmClock.month = in.readInt();
            alarmClock.year = in.readInt();
            alarmClock.hour = in.readInt();
            alarmClock.minute = in.readInt();
            alarmClock.second = in.readInt();
            alarmClock.snoozeTime = in.readInt();
            alarmClock.durationAlarm = in.readInt();
            // readString returns null for a null written by writeString, so a missing message
            // survives the round trip as null.
            alarmClock.textMessage = in.readString();
            return alarmClock;
        }

        @Override
        public AlarmClock[] newArray(int size) {
            return new AlarmClock[size];
        }
    };

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order and types here are the wire format that createFromParcel reads back; changing
        // one side without the other shifts every later field.
        dest.writeLong(id);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeByte(repeat);
        dest.writeInt(dayOfMonth);
        dest.writeInt(month);
        dest.writeInt(year);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(second);
        dest.writeInt(snoozeTime);
        dest.writeInt(durationAlarm);
        dest.writeString(textMessage);
    }

    @Override
    public AlarmClock clone() {
        try {
            // Object.clone copies every field; the class implements Cloneable, so the catch can
            // only be reached if that is removed, and AssertionError then reports it.
            return (AlarmClock) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Seven day bits fit in a byte without touching the sign bit: 127 means every day, 0 means one
     * shot.
     */
    public byte getRepeat() {
        return repeat;
    }

    public void setRepeat(byte repeat) {
        this.repeat = repeat;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getSnoozeTime() {
        return snoozeTime;
    }

    public void setSnoozeTime(int snoozeTime) {
        this.snoozeTime = snoozeTime;
    }

    public int getDurationAlarm() {
        return durationAlarm;
    }

    public void setDurationAlarm(int durationAlarm) {
        this.durationAlarm = durationAlarm;
    }

    public String getTextMessage() {
        return textMessage;
    }

    public void setTextMessage(String textMessage) {
        this.textMessage = textMessage;
    }
}
