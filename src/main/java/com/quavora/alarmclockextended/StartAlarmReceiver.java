package com.quavora.alarmclockextended;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.PowerManager;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

/**
 * Handles one alarm firing; the static active flag is the only guard against opening a second
 * alarm screen while one is showing.
 */
public class StartAlarmReceiver extends BroadcastReceiver {
    public static boolean active = false;

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        AlarmClockDataSource datasource = new AlarmClockDataSource(context);
        datasource.open();
        long id = intent.getLongExtra("AlarmClockId", 0L);
        Log.d("StartAlarmReceiver", "id = " + id);
        // snoozed alarms carry the snooze mask in their id
        long restoredId = id < AlarmedActivity.SNOOZE_ID_MASK ? id : id ^ AlarmedActivity.SNOOZE_ID_MASK;
        Log.d("StartAlarmReceiver", "restoredId = " + restoredId);
        AlarmClock mAlarmClock = datasource.getAlarmClockById(restoredId);
        // The masked id is kept so later snooze checks and notification ids still see it.
        mAlarmClock.setId(id);
        datasource.close();
        MainActivity.stopAlarmClockIntent(context, intent, mAlarmClock);
        // When a screen is already active, a plain alarm reloads it and a snoozed one only clears
        // its notification.
        if (!active) {
            active = true;
            PowerManager pm = (PowerManager) context.getSystemService("power");
            PowerManager.WakeLock mWakeLock = pm.newWakeLock(268435466, "Tag");
            mWakeLock.acquire();
            // The alarm travels as marshalled parcel bytes, so the reader must unmarshall from
            // position zero.
            Parcel parcel = Parcel.obtain();
            mAlarmClock.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent2 = new Intent(context, AlarmedActivity.class);
            intent2.putExtra("AlarmClockMarshall", parcel.marshall());
            parcel.recycle();
            intent2.addFlags(268599296);
            context.startActivity(intent2);
            mWakeLock.release();
        } else if (!AlarmedActivity.isSnooze(mAlarmClock)) {
            AlarmedActivity.reloadAlarmClock(context, mAlarmClock);
        } else {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel((int) (AlarmedActivity.NOTIFICATION_ID_MASK | mAlarmClock.getId()));
        }
    }
}
