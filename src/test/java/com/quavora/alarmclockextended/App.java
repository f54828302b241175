/*
 * Keeps every activity it starts in a static list so that closeAll, run after each test, ends
 * them. Alarms are written and read through AlarmClockDataSource, opened and closed around each
 * call. What is scheduled is read from Robolectric's shadow AlarmManager, which also fires the
 * alarms. nextRing computes the expected ring time on its own, without the app's code, and drag
 * builds synthetic touch sequences.
 */
package com.quavora.alarmclockextended;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Test helpers: start the app's components as the host does, act as a user, read what is left.
 */
final class App {
    /**
     * Static and therefore shared by every test in the JVM; closeAll has to run after each test.
     */
    private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the activity the manifest resolves intent to; closeAll() ends it after the test.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        // The cast is unchecked: if the manifest resolves the intent to another class than the
        // caller's T, the error only shows when get() is used.
        ActivityController<T> controller = (ActivityController<T>) Launcher.start(context(), intent);
        started.add(controller);
        return controller;
    }

    static ActivityController<MainActivity> launch() throws Exception {
        // The return type expects the launcher intent to resolve to MainActivity.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static void closeAll() {
        for (ActivityController<?> controller : started) {
            // Controllers whose activity is already destroyed are skipped, so nothing is destroyed
            // twice.
            if (!controller.get().isDestroyed()) {
                controller.close();
            }
        }
        started.clear();
    }

    static List<String> rows(Activity activity) {
        return Launcher.rows((ListView) activity.findViewById(R.id.listOfAlarmClocks));
    }

    /**
     * Stores the alarm under the given id and returns the object built here, not a copy read back;
     * fields not set keep AlarmClock's defaults.
     */
    static AlarmClock store(long id, boolean enabled, int repeat, int hour, int minute) {
        AlarmClock alarmClock = new AlarmClock();
        alarmClock.setId(id);
        alarmClock.setEnabled(enabled);
        alarmClock.setRepeat((byte) repeat);
        alarmClock.setHour(hour);
        alarmClock.setMinute(minute);
        AlarmClockDataSource datasource = new AlarmClockDataSource(context());
        datasource.open();
        datasource.createAlarmClockRow(alarmClock);
        datasource.close();
        return alarmClock;
    }

    static List<AlarmClock> stored() {
        AlarmClockDataSource datasource = new AlarmClockDataSource(context());
        datasource.open();
        List<AlarmClock> all = datasource.getSortedAllAlarmClocks();
        datasource.close();
        return all;
    }

    /**
     * Linear search over everything stored; null means the id is not stored, which the tests use
     * to detect deletion.
     */
    static AlarmClock stored(long id) {
        for (AlarmClock alarmClock : stored()) {
            if (alarmClock.getId() == id) {
                return alarmClock;
            }
        }
        return null;
    }

    static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The exact RTC_WAKEUP alarms that AlarmManager holds: alarm id to trigger time, in whole seconds.
     */
    static Map<Long, Long> scheduled() {
        // Keyed by the "AlarmClockId" extra, -1 when it is missing; for a duplicate id the later
        // alarm wins. Times drop their milliseconds: 1234567 becomes 1234000.
        Map<Long, Long> scheduled = new HashMap<Long, Long>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            // Other alarm types and inexact windows are left out.
            if (alarm.getType() == AlarmManager.RTC_WAKEUP && alarm.getWindowLengthMs() == ShadowAlarmManager.WINDOW_EXACT) {
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                scheduled.put(intent.getLongExtra("AlarmClockId", -1), alarm.triggerAtTime / 1000 * 1000);
            }
        }
        return scheduled;
    }

    /**
     * When an alarm for hour:minute should next ring: the first of the repeat days (Monday = bit 0)
     * whose hour:minute is still ahead, or for repeat 0 the first such day at all.
     */
    static long nextRing(int repeat, int hour, int minute) {
        // Tries today, tomorrow and so on; the loop ends within eight days for repeat 0 or any
        // mask with a bit from 0 to 6.
        Calendar now = Calendar.getInstance();
        for (int day = 0; ; day++) {
            Calendar ring = (Calendar) now.clone();
            ring.add(Calendar.DAY_OF_MONTH, day);
            ring.set(Calendar.HOUR_OF_DAY, hour);
            ring.set(Calendar.MINUTE, minute);
            ring.set(Calendar.SECOND, 0);
            ring.set(Calendar.MILLISECOND, 0);
            // Maps Calendar days to the mask bits: Monday (2) gives (2 + 5) % 7 = 0, Saturday (7)
            // gives 5 and Sunday (1) gives 6.
            int dayBit = 1 << ((ring.get(Calendar.DAY_OF_WEEK) + 5) % 7);
            // Today counts only if hour:minute is strictly after the current minute; seconds are
            // ignored, so an alarm at the current minute moves to its next matching day.
            boolean ahead = day > 0 || hour * 60 + minute > now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            if (ahead && (repeat == 0 || (repeat & dayBit) != 0)) {
                return ring.getTimeInMillis();
            }
        }
    }

    /** Lets AlarmManager fire the alarm scheduled under id; returns the ringing screen it opens. */
    static ActivityController<AlarmedActivity> fire(long id) throws Exception {
        // Sends every PendingIntent whose extra matches the id, then runs the queued work, so that
        // whatever the alarm starts shows up as the next started activity.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("AlarmClockId", -1) == id) {
                alarm.operation.send();
            }
        }
        idle(0);
        // getNextStartedActivity removes the intent it returns; null means the alarm opened no
        // screen.
        Intent started = shadowOf(context()).getNextStartedActivity();
        return started == null ? null : App.<AlarmedActivity>start(started);
    }

    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * A finger pressed at (fromX, y), drawn to (toX, y) over the given time and lifted.
     */
    static void drag(View view, float fromX, float toX, float y, long millis) {
        // All events share one down time; ten moves follow, evenly spaced in time and distance.
        // From 10 to 330 over 300 ms, each step moves 32 px in 30 ms.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis * step / 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 10, y, 0));
        }
        // The lift comes at the final point and time, so the velocity tracker sees the whole drag.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
