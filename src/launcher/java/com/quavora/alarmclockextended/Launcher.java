package com.quavora.alarmclockextended;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of starting the app, with Robolectric as the Android host: delivers the
 * SET_ALARM intents that -Dalarms=HH:MM,... names, as another app would send them, then starts the
 * manifest's MAIN/LAUNCHER activity as a launcher does and prints what its list shows, a line per
 * row. Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Dalarms=07:30]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Without -Dalarms the split yields one empty string, which the isEmpty check skips. Each
        // entry must be H:MM with both parts numeric, or parseInt throws and nothing after it
        // runs.
        for (String time : System.getProperty("alarms", "").split(",")) {
            if (!time.isEmpty()) {
                Intent setAlarm = new Intent(android.provider.AlarmClock.ACTION_SET_ALARM)
                        .putExtra(android.provider.AlarmClock.EXTRA_HOUR, Integer.parseInt(time.split(":")[0]))
                        .putExtra(android.provider.AlarmClock.EXTRA_MINUTES, Integer.parseInt(time.split(":")[1]));
                start(context, setAlarm);
                // Runs what the set-alarm activity posted, up to 5 seconds ahead, so its work is
                // done before the next intent and before the list is read.
                ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            }
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = start(context, main).get();
        // rows() leaves out header and footer views, so this line is printed by hand ahead of the
        // alarm rows.
        System.out.println("[+] add alarm");
        for (String row : rows((ListView) activity.findViewById(R.id.listOfAlarmClocks))) {
            System.out.println(row);
        }
    }

    /**
     * Resolves intent within this package through the manifest and starts that activity.
     */
    static ActivityController<? extends Activity> start(Context context, Intent sent) throws ClassNotFoundException {
        // Works on a copy, so the caller's intent is left as sent. Limiting the package keeps
        // resolution inside this app.
        Intent intent = new Intent(sent).setPackage(context.getPackageName());
        // With no matching activity this is null, and the next line throws.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        // The activity then gets an explicit intent naming itself, as it would after the host
        // resolved it.
        intent.setClassName(context, info.activityInfo.name);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() drives create, start, resume and makes the window visible, so the list is laid
        // out when this returns.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * What each alarm row of the list shows: time, days text and the switch.
     */
    static List<String> rows(ListView list) {
        // The cast holds only while the list has a header or footer view. The wrapped adapter's
        // positions and count leave those rows out.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView inflates a fresh row for each item, so rows scrolled off screen
            // are read too.
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.time)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.repeatDays)).getText() + "  "
                    + (((Switch) row.findViewById(R.id.switchAlarmClock)).isChecked() ? "on" : "off"));
        }
        return rows;
    }
}
