/*
 * Reads all alarms from the database in sorted order, passes each enabled one to
 * MainActivity.startAlarmClockContext, then closes the database.
 */
package com.quavora.alarmclockextended;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class StartAllAlarmClocks extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmClockDataSource datasource = new AlarmClockDataSource(context);
        datasource.open();
        List<AlarmClock> values = datasource.getSortedAllAlarmClocks();
        for (AlarmClock ac : values) {
            // Disabled alarms are skipped and left untouched.
            if (ac.isEnabled()) {
                MainActivity.startAlarmClockContext(context, ac);
            }
        }
        datasource.close();
    }
}
