/*
 * Exercises editing from the list: the row switch updates the stored flag, the AlarmManager
 * schedule and the row's place, and swipes made through App.drag delete an alarm only when the row
 * is dragged far enough or flung. Each test stores and schedules the same three alarms before
 * launching, then reads the results back from the store, AlarmManager and the list rows.
 */
package com.quavora.alarmclockextended;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListEditTest {
    @After
    public void close() {
        App.closeAll();
    }

    /**
     * Id 0 rings at 07:30 on Monday and Friday (17), id 1 at 06:00 every day (127), and id 2 at
     * 08:00 on Sunday only (64 = bit 6); each is scheduled before launch, so AlarmManager starts
     * with three exact alarms.
     */
    private static MainActivity launchWithThreeAlarms() throws Exception {
        for (AlarmClock alarmClock : Arrays.asList(App.store(0, true, 17, 7, 30), App.store(1, true, 127, 6, 0),
                App.store(2, true, 64, 8, 0))) {
            MainActivity.startAlarmClockContext(App.context(), alarmClock);
        }
        return App.launch().get();
    }

    /** The row that shows time, as the list has laid it out. */
    private static View row(MainActivity main, String time) {
        // Idling first lets the list lay out any pending change before its children are searched.
        App.idle(100);
        ListView list = (ListView) main.findViewById(R.id.listOfAlarmClocks);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The header child has no time view, so a null result is skipped.
            TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.time);
            if (shown != null && shown.getText().toString().equals(time)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + time);
    }

    private static void swipe(MainActivity main, View row, float fraction, long millis) {
        ListView list = (ListView) main.findViewById(R.id.listOfAlarmClocks);
        float y = row.getTop() + row.getHeight() / 2f;
        // The drag starts 10 px in and covers the given fraction of the row: with width 400, 0.8
        // moves 320 px, past the half width of 200, while 0.3 moves only 120.
        App.drag(list, 10, 10 + row.getWidth() * fraction, y, millis);
        // Gives the slide, spring-back and fold animations time to finish.
        App.idle(1000);
    }

    @Test
    public void theSwitchCancelsOrSchedulesTheAlarm() throws Exception {
        MainActivity main = launchWithThreeAlarms();
        row(main, "06:00").findViewById(R.id.switchAlarmClock).performClick();

        // Switching off removes only this alarm's schedule and moves the row down to the disabled
        // group, the last of three.
        assertNull(App.scheduled().get(1L));
        assertFalse(App.stored(1).isEnabled());
        assertEquals("06:00  Every day  off", App.rows(main).get(2));
        assertEquals(2, App.scheduled().size());

        row(main, "06:00").findViewById(R.id.switchAlarmClock).performClick();

        assertEquals(App.nextRing(127, 6, 0), (long) App.scheduled().get(1L));
        assertTrue(App.stored(1).isEnabled());
        assertEquals("06:00  Every day  on", App.rows(main).get(0));
    }

    @Test
    public void swipingARowAwayDeletesItsAlarm() throws Exception {
        MainActivity main = launchWithThreeAlarms();
        // 0.8 of the width is past half, so the row is dismissed at any speed.
        swipe(main, row(main, "07:30"), 0.8f, 300);

        assertNull(App.stored(0));
        assertNull(App.scheduled().get(0L));
        assertEquals(2, App.stored().size());
        assertEquals(2, App.scheduled().size());
        assertEquals(2, App.rows(main).size());
        assertFalse(App.rows(main).contains("07:30  Mon, Fri  on"));
    }

    @Test
    public void shortDragsHeaderAndVerticalDragsDeleteNothingButAFlingDoes() throws Exception {
        MainActivity main = launchWithThreeAlarms();
        View row = row(main, "07:30");
        // 0.3 of the width over a full second is neither far enough nor fast enough, so the row
        // springs back to translation 0.
        swipe(main, row, 0.3f, 1000);
        assertEquals(0f, row.getTranslationX(), 0);
        ListView list = (ListView) main.findViewById(R.id.listOfAlarmClocks);
        // Child 0 is the header, which has a negative wrapped position and cannot be swiped.
        swipe(main, list.getChildAt(0), 0.8f, 300);
        // Start and end x are equal, so the drag never passes the slop and no swipe starts.
        App.drag(list, 20, 20, row.getTop() + 5, 300);
        App.idle(1000);
        assertEquals(3, App.stored().size());
        assertEquals(3, App.rows(main).size());

        // The same short distance in 40 ms is a fling, and it deletes id 2.
        swipe(main, row(main, "08:00"), 0.3f, 40);
        assertNull(App.stored(2));
        assertEquals(2, App.rows(main).size());
    }
}
