/*
 * Checks that the launched list shows stored alarms with enabled ones ahead of disabled ones, each
 * group ordered by next ring time, and that it takes its background, text and icon colours from
 * the app's preferences. The expected rows come from App.nextRing and from a day text per alarm
 * id, in the same format Launcher.rows reads back.
 */
package com.quavora.alarmclockextended;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {
    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from Sunday = 1 to Saturday = 7; index 0 is
     * unused.
     */
    private static final String[] SHORT_DAYS = {"", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    @After
    public void close() {
        // Ends the activities this test started so the next test launches fresh ones.
        App.closeAll();
    }

    /**
     * Expected day text of a one-shot alarm: "Today" or "Tomorrow" plus the short name of the day
     * App.nextRing picks. An alarm at the current hour:minute is not ahead, so it reads
     * "Tomorrow".
     */
    private static String oneShotText(int hour, int minute) {
        Calendar ring = Calendar.getInstance();
        ring.setTimeInMillis(App.nextRing(0, hour, minute));
        boolean today = ring.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        return (today ? "Today" : "Tomorrow") + " (" + SHORT_DAYS[ring.get(Calendar.DAY_OF_WEEK)] + ")";
    }

    @Test
    public void listShowsStoredAlarmsEnabledFirstInRingOrderInThePrefsColours() throws Exception {
        // commit writes synchronously, so the colours are stored before the activity starts.
        App.context().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt("bg_color", 0xFF203040).putInt("text_color", 0xFFFFEE00).putInt("icon_color", 0xFF00FF00).commit();
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        // Repeat masks, Monday = bit 0: 31 is Monday to Friday, 127 every day, 17 (bits 0 and 4)
        // Monday and Friday; in the disabled group, 96 (bits 5 and 6) is Saturday and Sunday and
        // 68 (bits 2 and 6) Wednesday and Sunday.
        final List<AlarmClock> on = new ArrayList<AlarmClock>(Arrays.asList(
                App.store(0, true, 31, 7, 0), App.store(1, true, 0, hour, minute), App.store(2, true, 0, 23, 59),
                App.store(3, true, 127, 6, 0), App.store(4, true, 17, 7, 30)));
        List<AlarmClock> off = new ArrayList<AlarmClock>(Arrays.asList(
                App.store(5, false, 96, 8, 0), App.store(6, false, 0, 9, 0), App.store(7, false, 68, 5, 0)));
        Comparator<AlarmClock> byRing = new Comparator<AlarmClock>() {
            @Override
            public int compare(AlarmClock a, AlarmClock b) {
                return Long.compare(App.nextRing(a.getRepeat(), a.getHour(), a.getMinute()),
                        App.nextRing(b.getRepeat(), b.getHour(), b.getMinute()));
            }
        };
        // Each group is sorted by next ring time on its own, and the enabled group is listed
        // first.
        Collections.sort(on, byRing);
        Collections.sort(off, byRing);
        // Indexed by alarm id.
        String[] text = {"Weekdays", oneShotText(hour, minute), oneShotText(23, 59), "Every day", "Mon, Fri",
                "Weekends", "", "Wed, Sun"};
        List<String> expected = new ArrayList<String>();
        for (AlarmClock alarmClock : on) {
            // The same layout as Launcher.rows: time, two spaces, day text, two spaces, then on or
            // off.
            expected.add(String.format("%02d:%02d  %s  on", alarmClock.getHour(), alarmClock.getMinute(), text[(int) alarmClock.getId()]));
        }
        for (AlarmClock alarmClock : off) {
            expected.add(String.format("%02d:%02d  %s  off", alarmClock.getHour(), alarmClock.getMinute(), text[(int) alarmClock.getId()]));
        }

        MainActivity main = App.launch().get();

        assertEquals(expected, App.rows(main));
        ListView list = (ListView) main.findViewById(R.id.listOfAlarmClocks);
        assertEquals(0xFF203040, ((ColorDrawable) ((View) list.getParent()).getBackground()).getColor());
        // Child 0 of the list is the header, so child 1 is the first alarm row.
        assertEquals(0xFFFFEE00, ((TextView) list.getChildAt(1).findViewById(R.id.time)).getCurrentTextColor());
        // The add icon is expected to be tinted with a MULTIPLY colour filter in the preference
        // colour.
        assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY),
                ((ImageView) main.findViewById(R.id.addNewAlarmClockImage)).getColorFilter());
    }
}
