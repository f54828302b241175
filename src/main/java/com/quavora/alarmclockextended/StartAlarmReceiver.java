/*
 * Handles an alarm broadcast by looking up the alarm from the id extra and passing the intent and
 * alarm to MainActivity.stopAlarmClockIntent. It then takes one of three paths: open
 * AlarmedActivity with the alarm serialized to bytes, reload the alarm into it, or cancel a
 * notification. The static active flag chooses between launching and the other two paths.
 */
package com.quavora.alarmclockextended;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.PowerManager;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

public class StartAlarmReceiver extends BroadcastReceiver {
    /**
     * Static, so it is shared across receiver instances. While false, the next alarm launches
     * AlarmedActivity and sets it true.
     */
    public static boolean active = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmClockDataSource datasource = new AlarmClockDataSource(context);
        datasource.open();
        long id = intent.getLongExtra("AlarmClockId", 0L);
        Log.d("StartAlarmReceiver", "id = " + id);
        // snoozed alarms carry the snooze mask in their id
        long restoredId = id < AlarmedActivity.SNOOZE_ID_MASK ? id : id ^ AlarmedActivity.SNOOZE_ID_MASK;
        Log.d("StartAlarmReceiver", "restoredId = " + restoredId);
        // The lookup uses the unmasked id, but the received id is then put back, so any snooze
        // mask stays on the alarm passed on below.
        AlarmClock mAlarmClock = datasource.getAlarmClockById(restoredId);
        mAlarmClock.setId(id);
        datasource.close();
        MainActivity.stopAlarmClockIntent(context, intent, mAlarmClock);
        if (!active) {
            active = true;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // This wake lock turns the screen on before the activity starts and is released right
            // after startActivity returns.
            PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tag");
            mWakeLock.acquire();
            Parcel parcel = Parcel.obtain();
            mAlarmClock.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent alarmedIntent = new Intent(context, AlarmedActivity.class);
            alarmedIntent.putExtra("AlarmClockMarshall", parcel.marshall());
            parcel.recycle();
            alarmedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(alarmedIntent);
            mWakeLock.release();
        } else if (!AlarmedActivity.isSnooze(mAlarmClock)) {
            AlarmedActivity.reloadAlarmClock(context, mAlarmClock);
        } else {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // The notification id is the mask ORed with the alarm's possibly masked id, then cut
            // to int by the cast.
            notificationManager.cancel((int) (AlarmedActivity.NOTIFICATION_ID_MASK | mAlarmClock.getId()));
        }
    }
}
