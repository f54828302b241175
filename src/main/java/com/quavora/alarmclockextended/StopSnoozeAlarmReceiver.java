/*
 * Handles a broadcast carrying an alarm id: cancels that alarm's notification, then stops the
 * alarm through MainActivity using an AlarmClock holding only the id.
 */
package com.quavora.alarmclockextended;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

public class StopSnoozeAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long mId = intent.getLongExtra("AlarmClockId", 0);
        NotificationManagerCompat NManager = NotificationManagerCompat.from(context);

        // The notification id is the alarm id OR'd with NOTIFICATION_ID_MASK, narrowed to int.
        NManager.cancel((int)(AlarmedActivity.NOTIFICATION_ID_MASK | mId));

        AlarmClock mAlarmClock = new AlarmClock();
        mAlarmClock.setId(mId);

        MainActivity.stopAlarmClockContext(context, mAlarmClock);
    }
}
