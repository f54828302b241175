/*
 * Covers creating alarms with AlarmSetActivity, a ViewPager wizard of day checkboxes, a time
 * picker, snooze and duration seek bars and an accept page. The wizard is reached either from
 * MainActivity's add image through startActivityForResult or from another app's
 * AlarmClock.ACTION_SET_ALARM intent. Results are followed into storage (App.stored), the armed
 * times (App.scheduled) and the list rows (App.rows). Robolectric does not move activities between
 * lifecycle states for the host, so the tests pause, stop and resume MainActivity and hand it the
 * wizard's result themselves. The last test compares MainActivity.startAlarmClockContext with
 * App.nextRing over several day masks.
 */
package com.quavora.alarmclockextended;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.AlarmClock;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    @After
    public void close() {
        App.closeAll();
    }

    /** A user's swipe to the next page, left until the pager has settled. */
    private static void swipe(ViewPager pager) {
        // Drags from near the right edge to x = 10 at mid-height. The 60 frames of 16 ms (about 1
        // s) with computeScroll then let the pager settle on the next page, so that page's views
        // exist.
        App.drag(pager, pager.getWidth() - 10, 10, pager.getHeight() / 2f, 300);
        for (int i = 0; i < 60; i++) {
            App.idle(16);
            pager.computeScroll();
        }
    }

    /** The user taps the list's add image; returns what MainActivity asked to start. */
    private static ShadowActivity.IntentForResult tapAdd(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.addNewAlarmClockImage).performClick();
        // Takes the next intent started for result from the shadow, or null if the click started
        // none.
        return shadowOf(main.get()).getNextStartedActivityForResult();
    }

    @Test
    public void addButtonWizardStoresAndSchedulesTheAlarm() throws Exception {
        App.store(0, true, 0, 5, 0);
        App.store(1, true, 0, 6, 0);
        App.store(3, true, 0, 8, 0);
        ActivityController<MainActivity> main = App.launch();
        ShadowActivity.IntentForResult request = tapAdd(main);
        // receiveResult later matches the wizard's result to this request by its intent.
        assertEquals(291, request.requestCode);
        // Pausing mirrors the host moving MainActivity behind the wizard.
        main.pause();

        AlarmSetActivity wizard = App.<AlarmSetActivity>start(request.intent).get();
        // As the host does: the window below one that is not translucent is stopped.
        if (!wizard.obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent}).getBoolean(0, false)) {
            main.stop();
        }
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.pager);
        ((CheckBox) wizard.findViewById(R.id.mondayCheckBox)).performClick();
        ((CheckBox) wizard.findViewById(R.id.fridayCheckBox)).performClick();
        // Monday and Friday are checked on the first page, so repeat becomes 1 + 16 = 17.
        swipe(pager);
        TimePicker timePicker = (TimePicker) wizard.findViewById(R.id.timePicker);
        // The second page sets the time to 07:30.
        timePicker.setCurrentHour(7);
        timePicker.setCurrentMinute(30);
        swipe(pager);
        ((SeekBar) wizard.findViewById(R.id.snoozeSeek)).setProgress(2);
        ((SeekBar) wizard.findViewById(R.id.durationSeek)).setProgress(4);
        // Seek bars show progress + 1: snooze 2 shows "3" and duration 4 shows "5", stored as 3
        // and 5 minutes in milliseconds.
        assertEquals("3", ((TextView) wizard.findViewById(R.id.textView3)).getText().toString());
        assertEquals("5", ((TextView) wizard.findViewById(R.id.textView4)).getText().toString());
        swipe(pager);
        // Three swipes reach the accept page.
        assertEquals(AlarmSetActivity.ALARM_ACCEPT_PAGE_ID, pager.getCurrentItem());
        wizard.findViewById(R.id.imageView).performClick();
        // The accept click's effects run within the 2000 ms idle, before finishing is checked.
        App.idle(2000);

        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        // Hands MainActivity the wizard's result as the host would, then resumes it so it stores,
        // arms and lists the alarm.
        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());
        main.resume();

        // Ids 0, 1 and 3 are taken, so the new alarm fills the gap at id 2.
        com.quavora.alarmclockextended.AlarmClock alarm = App.stored(2);
        assertEquals(17, alarm.getRepeat());
        assertEquals(7, alarm.getHour());
        assertEquals(30, alarm.getMinute());
        assertEquals(3 * 60000, alarm.getSnoozeTime());
        assertEquals(5 * 60000, alarm.getDurationAlarm());
        // A row gives the time, the days and then on or off, two spaces apart.
        assertTrue(App.rows(main.get()).contains("07:30  Mon, Fri  on"));
        assertEquals(App.nextRing(17, 7, 30), (long) App.scheduled().get(2L));
    }

    @Test
    public void setAlarmFromAnotherAppIsStoredAndScheduled() throws Exception {
        App.store(0, true, 0, 5, 0);
        // Days come as java.util.Calendar constants in an ArrayList<Integer>; Monday, Wednesday
        // and Sunday become 1 + 4 + 64 = 69.
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, 6).putExtra(AlarmClock.EXTRA_MINUTES, 30)
                .putExtra(AlarmClock.EXTRA_DAYS, new ArrayList<Integer>(Arrays.asList(Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.SUNDAY)));
        ActivityController<AlarmSetActivity> wizard = App.start(intent);
        // There is no UI step: the wizard saves and finishes within the idle.
        App.idle(2000);

        assertTrue(wizard.get().isFinishing());
        // Started without a result request, so no result intent is set.
        assertNull(shadowOf(wizard.get()).getResultIntent());
        // Id 0 is taken, so the alarm gets id 1.
        com.quavora.alarmclockextended.AlarmClock alarm = App.stored(1);
        assertTrue(alarm.isEnabled());
        assertEquals(69, alarm.getRepeat());
        assertEquals(6, alarm.getHour());
        assertEquals(30, alarm.getMinute());
        // The intent gives no snooze or duration, so the defaults apply: 5 and 2 minutes.
        assertEquals(5 * 60000, alarm.getSnoozeTime());
        assertEquals(2 * 60000, alarm.getDurationAlarm());
        assertEquals(App.nextRing(69, 6, 30), (long) App.scheduled().get(1L));
        assertTrue(App.rows(App.launch().get()).contains("06:30  Mon, Wed, Sun  on"));
    }

    @Test
    public void theWizardKeepsItsPagesWhenTheHostRecreatesIt() throws Exception {
        ActivityController<AlarmSetActivity> wizard = App.start(new Intent(App.context(), AlarmSetActivity.class));
        // Recreating rebuilds the activity as a configuration change would; the pager must still
        // hold its pages.
        wizard.recreate();

        assertNotNull(wizard.get().findViewById(R.id.mondayCheckBox));
        swipe((ViewPager) wizard.get().findViewById(R.id.pager));
        assertNotNull(wizard.get().findViewById(R.id.timePicker));
    }

    @Test
    public void rejectStoresNothing() throws Exception {
        ActivityController<MainActivity> main = App.launch();
        ShadowActivity.IntentForResult request = tapAdd(main);
        main.pause();
        AlarmSetActivity wizard = App.<AlarmSetActivity>start(request.intent).get();
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.pager);
        swipe(pager);
        swipe(pager);
        swipe(pager);
        // imageView2 on the accept page rejects, and whatever result code it sets is passed on
        // unchanged.
        wizard.findViewById(R.id.imageView2).performClick();

        assertTrue(wizard.isFinishing());
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        main.resume();
        assertEquals(0, App.stored().size());
        assertEquals(0, App.scheduled().size());
        assertEquals(0, App.rows(main.get()).size());
    }

    @Test
    public void sameDaysAndTimeAddNoSecondAlarmButSwitchOnADisabledTwin() throws Exception {
        // 0 is an enabled 07:30 on Monday and Friday; 1 and 2 are disabled one-shots at 06:45 and
        // 09:15. None is armed, since store arms nothing.
        App.store(0, true, 17, 7, 30);
        App.store(1, false, 0, 6, 45);
        App.store(2, false, 0, 9, 15);
        ActivityController<MainActivity> main = App.launch();
        for (com.quavora.alarmclockextended.AlarmClock returned : new com.quavora.alarmclockextended.AlarmClock[] {
                App.stored(0), App.stored(1)}) {
            ShadowActivity.IntentForResult request = tapAdd(main);
            // The wizard returns copies of 0 and 1, switched on and given id 99; matching goes by
            // days and time, so no row with id 99 appears.
            returned.setId(99);
            returned.setEnabled(true);
            shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("AlarmClock", returned));
        }
        // The intent gives no days, so repeat is 0 and it matches disabled alarm 2.
        App.start(new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, 9).putExtra(AlarmClock.EXTRA_MINUTES, 15));
        App.idle(2000);

        // No rows are added. The enabled twin of 0 changes nothing and 0 stays unarmed, while the
        // disabled 1 and 2 are switched on and armed.
        assertEquals(3, App.stored().size());
        assertTrue(App.stored(1).isEnabled());
        assertTrue(App.stored(2).isEnabled());
        assertEquals(2, App.scheduled().size());
        assertEquals(App.nextRing(0, 6, 45), (long) App.scheduled().get(1L));
        assertEquals(App.nextRing(0, 9, 15), (long) App.scheduled().get(2L));
        assertEquals(3, App.rows(main.get()).size());
        for (String row : App.rows(main.get())) {
            // Any 06:45 row must show on.
            assertTrue(row, !row.startsWith("06:45") || row.endsWith("on"));
        }
    }

    @Test
    public void nextRingIsTheFirstChosenDayWhoseTimeIsAhead() {
        Calendar now = Calendar.getInstance();
        // Two times: the current minute, the boundary case, and 23:59.
        int[][] times = {{now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)}, {23, 59}};
        for (int[] time : times) {
            // 0, each single-day bit from Monday (1) to Sunday (64), and 65 = Monday + Sunday.
            for (int repeat : new int[] {0, 1, 2, 4, 8, 16, 32, 64, 65}) {
                com.quavora.alarmclockextended.AlarmClock alarm = new com.quavora.alarmclockextended.AlarmClock();
                alarm.setRepeat((byte) repeat);
                alarm.setHour(time[0]);
                alarm.setMinute(time[1]);
                Calendar ring = MainActivity.startAlarmClockContext(App.context(), alarm);
                // Drops the milliseconds from the returned Calendar so it compares with
                // App.nextRing at whole seconds.
                assertEquals("days " + repeat + " at " + time[0] + ":" + time[1],
                        App.nextRing(repeat, time[0], time[1]), ring.getTimeInMillis() / 1000 * 1000);
            }
        }
    }
}
