/*
 * Drives the ringing flow end to end under Robolectric. Each test stores and arms alarms through
 * App and MainActivity.startAlarmClockContext, then fires one with App.fire. It acts on the
 * ringing AlarmedActivity with simulated drags, then checks the armed times in App.scheduled(),
 * the stored rows, the notification shade and the vibrator shadow. A snooze is kept under the
 * alarm id OR'd with AlarmedActivity.SNOOZE_ID_MASK, and that value cast to int is also its
 * notification id. Repeat values are day bitmasks, as WizardTest shows (Monday 1, Wednesday 4,
 * Friday 16, Sunday 64), and 0 marks a one-shot alarm.
 */
package com.quavora.alarmclockextended;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RingingTest {
    @Before
    public void freshProcess() {
        // StartAlarmReceiver.active is static, so it is cleared before each test. While it is
        // true, a fired alarm opens no ringing screen, as
        // alarmsFiringWhileOneRingsOpenNoSecondScreen checks.
        StartAlarmReceiver.active = false;
    }

    @After
    public void close() {
        App.closeAll();
    }

    /**
     * Stores the alarm, then arms it through the app's own call so App.scheduled() holds its next
     * ring. App.store alone arms nothing, which bootReArmsEnabledAlarmsOnly and WizardTest rely
     * on.
     */
    private static AlarmClock schedule(long id, boolean enabled, int repeat, int hour, int minute) {
        AlarmClock alarmClock = App.store(id, enabled, repeat, hour, minute);
        MainActivity.startAlarmClockContext(App.context(), alarmClock);
        return alarmClock;
    }

    /** The user presses the handle and drops it at (x, y) on the screen. */
    private static void dropAt(AlarmedActivity ringing, float x, float y) {
        // A press on dragLayout comes before the drag events, as a real press of the handle would.
        ringing.findViewById(R.id.dragLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        View root = ringing.getWindow().getDecorView();
        // The start point is fixed. Only the location and end events carry (x, y), and the end
        // reports the drop as accepted, so the outcome depends on where the drop lands.
        root.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 160, 235, 0, 0, 0, null, null, null, null, null, false));
        root.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_LOCATION, x, y, 0, 0, 0, null, null, null, null, null, false));
        root.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, x, y, 0, 0, 0, null, null, null, null, null, true));
        // Lets work posted by the drop run before the caller asserts.
        App.idle(0);
    }

    /**
     * Drops at width() - 5 and height() - 5 land in the bottom-right corner, and drops at half of
     * each land in the middle.
     */
    private static int width() {
        return App.context().getResources().getDisplayMetrics().widthPixels;
    }

    private static int height() {
        return App.context().getResources().getDisplayMetrics().heightPixels;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) App.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void draggingToTheTopLeftDismisses() throws Exception {
        schedule(3, true, 17, 7, 30);
        ActivityController<AlarmedActivity> ringing = App.fire(3);
        dropAt(ringing.get(), 5, 5);

        assertTrue(ringing.get().isFinishing());
        // Dismissing a repeating alarm (17, Monday and Friday) re-arms id 3 at its next 07:30 on
        // those days instead of leaving it unarmed.
        assertEquals(App.nextRing(17, 7, 30), (long) App.scheduled().get(3L));
        assertNull(App.scheduled().get(3L | AlarmedActivity.SNOOZE_ID_MASK));
        ringing.close();
        // Checked after close(), which destroys the screen; by then the ringing flag is cleared
        // and vibration has stopped.
        assertFalse(StartAlarmReceiver.active);
        assertFalse(shadowOf((Vibrator) App.context().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void dismissDisablesAOneShotAndClearsTheSnoozeCard() throws Exception {
        // Repeat 0 is a one-shot, so dismissing it disables the stored row and leaves nothing
        // armed.
        schedule(4, true, 0, 6, 0);
        ActivityController<AlarmedActivity> oneShot = App.fire(4);
        dropAt(oneShot.get(), 5, 5);
        oneShot.close();
        assertFalse(App.stored(4).isEnabled());
        assertEquals(0, App.scheduled().size());

        // Second part: snoozing one-shot 5 posts its single card. Ringing that snooze and
        // dismissing it removes the card and arms nothing more.
        schedule(5, true, 0, 7, 30);
        ActivityController<AlarmedActivity> ringing = App.fire(5);
        dropAt(ringing.get(), width() - 5, height() - 5);
        ringing.close();
        assertEquals(1, shadowOf(notifications()).size());
        dropAt(App.fire(5L | AlarmedActivity.SNOOZE_ID_MASK).get(), 5, 5);
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(0, App.scheduled().size());
    }

    @Test
    public void draggingToTheBottomRightSnoozes() throws Exception {
        schedule(3, true, 0, 7, 30);
        ActivityController<AlarmedActivity> ringing = App.fire(3);
        // now is read just before the drop, and the 2000 ms tolerance below covers the gap until
        // the snooze is armed.
        long now = System.currentTimeMillis();
        dropAt(ringing.get(), width() - 5, height() - 5);

        assertTrue(ringing.get().isFinishing());
        long snoozeId = 3L | AlarmedActivity.SNOOZE_ID_MASK;
        // The snooze here is five minutes, so it is armed at now + 300000 ms.
        assertEquals(now + 5 * 60000, App.scheduled().get(snoozeId), 2000);
        Notification card = shadowOf(notifications()).getNotification((int) snoozeId);
        // The card text gives the snooze's clock time, computed the same way: now plus five
        // minutes, formatted as HH:mm.
        Calendar snoozeAt = Calendar.getInstance();
        snoozeAt.add(Calendar.MINUTE, 5);
        // The title keeps the alarm's own time, 07:30, not the snooze time.
        assertEquals("Alarm 07:30", card.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(String.format("Rings again at %02d:%02d", snoozeAt.get(Calendar.HOUR_OF_DAY), snoozeAt.get(Calendar.MINUTE)),
                card.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Cancel", card.actions[0].title);
        // An ongoing card cannot be swiped away; its Cancel action is the way out, as
        // cancelOnTheSnoozeCardStopsTheSnooze checks.
        assertTrue((card.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Snoozing a one-shot already disables its stored row, so only the snooze stays armed.
        assertFalse(App.stored(3).isEnabled());
    }

    @Test
    public void firedAlarmOpensTheRingingScreen() throws Exception {
        schedule(3, true, 17, 7, 30);
        AlarmedActivity ringing = App.fire(3).get();

        // Firing consumes the armed entry for id 3.
        assertNull(App.scheduled().get(3L));
        assertTrue(StartAlarmReceiver.active);
        Vibrator vibrator = (Vibrator) App.context().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The pattern waits 0 ms, vibrates 600 ms and pauses 400 ms; repeat index 0 loops it from
        // the start until it is cancelled.
        assertArrayEquals(new long[] {0, 600, 400}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());
        assertNotNull(ringing.findViewById(R.id.circleLayout).getAnimation());
        Calendar now = Calendar.getInstance();
        // The screen shows the current time, not the alarm's 07:30.
        assertEquals(String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)),
                ((TextView) ringing.findViewById(R.id.timeTextView)).getText().toString());
        // FLAG_TURN_SCREEN_ON lets the ringing window switch the display on.
        assertTrue((ringing.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
    }

    @Test
    public void leftRingingForItsDurationItSnoozes() throws Exception {
        AlarmClock alarmClock = schedule(4, true, 17, 7, 30);
        // Duration is in milliseconds (WizardTest reads 5 * 60000 for five minutes), so 300 ends
        // the ringing after 0.3 s.
        alarmClock.setDurationAlarm(300);
        // The row is written before firing, so the stored alarm carries the short duration when it
        // rings.
        AlarmClockDataSource datasource = new AlarmClockDataSource(App.context());
        datasource.open();
        datasource.updateAlarmClockRow(alarmClock);
        datasource.close();
        ActivityController<AlarmedActivity> ringing = App.fire(4);
        long now = System.currentTimeMillis();
        // Polls up to 50 × 100 ms = 5 s, running the looper each time, until the screen finishes
        // on its own.
        for (int i = 0; i < 50 && !ringing.get().isFinishing(); i++) {
            Thread.sleep(100);
            App.idle(0);
        }

        assertTrue(ringing.get().isFinishing());
        // Timing out acts as a snooze: the snooze is armed five minutes on and its card is posted,
        // while the repeating alarm is still re-armed for its next day.
        assertEquals(now + 5 * 60000, App.scheduled().get(4L | AlarmedActivity.SNOOZE_ID_MASK), 2000);
        assertNotNull(shadowOf(notifications()).getNotification((int) (4L | AlarmedActivity.SNOOZE_ID_MASK)));
        assertEquals(App.nextRing(17, 7, 30), (long) App.scheduled().get(4L));
    }

    @Test
    public void cancelOnTheSnoozeCardStopsTheSnooze() throws Exception {
        schedule(3, true, 0, 7, 30);
        dropAt(App.fire(3).get(), width() - 5, height() - 5);
        long snoozeId = 3L | AlarmedActivity.SNOOZE_ID_MASK;
        // Sends the card's first action, Cancel, as a tap would; idle lets what it starts run.
        shadowOf(notifications()).getNotification((int) snoozeId).actions[0].actionIntent.send();
        App.idle(0);

        assertEquals(0, shadowOf(notifications()).size());
        assertNull(App.scheduled().get(snoozeId));
    }

    @Test
    public void bootReArmsEnabledAlarmsOnly() throws Exception {
        // Stored directly, so nothing is armed before the boot broadcast: 0 repeats on Sunday
        // (64), 1 is disabled and 2 is a one-shot.
        App.store(0, true, 64, 8, 0);
        App.store(1, false, 0, 9, 0);
        App.store(2, true, 0, 10, 15);
        App.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        App.idle(0);

        // Only the two enabled alarms are re-armed, each at its next ring.
        assertEquals(2, App.scheduled().size());
        assertEquals(App.nextRing(64, 8, 0), (long) App.scheduled().get(0L));
        assertEquals(App.nextRing(0, 10, 15), (long) App.scheduled().get(2L));
    }

    @Test
    public void dropOutsideBothZonesKeepsRinging() throws Exception {
        schedule(3, true, 0, 7, 30);
        AlarmedActivity ringing = App.fire(3).get();
        // The centre is in neither zone, so the drop changes nothing: the handle stays,
        // awokeLayout and zzzLayout stay invisible, and vibration goes on.
        dropAt(ringing, width() / 2f, height() / 2f);

        assertFalse(ringing.isFinishing());
        assertEquals(View.VISIBLE, ringing.findViewById(R.id.dragLayout).getVisibility());
        assertEquals(View.INVISIBLE, ringing.findViewById(R.id.awokeLayout).getVisibility());
        assertEquals(View.INVISIBLE, ringing.findViewById(R.id.zzzLayout).getVisibility());
        assertTrue(shadowOf((Vibrator) App.context().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void aSnoozeThatRingsAndIsSnoozedAgainKeepsItsIdAndCard() throws Exception {
        schedule(5, true, 0, 7, 30);
        ActivityController<AlarmedActivity> first = App.fire(5);
        dropAt(first.get(), width() - 5, height() - 5);
        first.close();
        long snoozeId = 5L | AlarmedActivity.SNOOZE_ID_MASK;
        // before holds the row as the first snooze left it.
        AlarmClock before = App.stored(5);

        ActivityController<AlarmedActivity> again = App.fire(snoozeId);
        // Firing the snooze consumes its own armed entry.
        assertNull(App.scheduled().get(snoozeId));
        dropAt(again.get(), width() - 5, height() - 5);

        // Snoozing again re-arms the same masked id rather than masking it twice. That leaves one
        // armed entry and one card, still titled with the alarm's time, and the stored row keeps
        // its enabled state.
        assertEquals(1, App.scheduled().size());
        assertNotNull(App.scheduled().get(snoozeId));
        assertEquals(1, shadowOf(notifications()).size());
        assertEquals("Alarm 07:30", shadowOf(notifications()).getNotification((int) snoozeId).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(before.isEnabled(), App.stored(5).isEnabled());
    }

    @Test
    public void alarmsFiringWhileOneRingsOpenNoSecondScreen() throws Exception {
        // Alarm 5 is snoozed first so a card exists; then alarm 1 rings and leaves
        // StartAlarmReceiver.active set.
        schedule(5, true, 0, 7, 30);
        ActivityController<AlarmedActivity> snoozed = App.fire(5);
        dropAt(snoozed.get(), width() - 5, height() - 5);
        snoozed.close();
        schedule(1, true, 17, 7, 30);
        schedule(2, true, 0, 6, 0);
        schedule(3, true, 64, 8, 0);
        App.fire(1);

        // While a screen rings, each further firing returns null but still does its bookkeeping:
        // one-shot 2 is disabled, repeating 3 is re-armed for its next Sunday 08:00, and the
        // snooze of 5 drops its card.
        assertNull(App.fire(2));
        assertFalse(App.stored(2).isEnabled());
        assertNull(App.fire(3));
        assertEquals(App.nextRing(64, 8, 0), (long) App.scheduled().get(3L));
        assertNull(App.fire(5L | AlarmedActivity.SNOOZE_ID_MASK));
        assertEquals(0, shadowOf(notifications()).size());
    }
}
