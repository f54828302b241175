/*
 * Shows the full-screen alarm on the watch when an alarm fires, and lets the user either
 * acknowledge it or snooze it. onCreate wakes and unlocks the screen, then waits for the
 * WatchViewStub layout. Once it is ready, it colours the icons from saved preferences, rebuilds
 * the AlarmClock from a marshalled Parcel in the launching intent, and starts vibration, a pulsing
 * circle and a timeout. Dragging the centre handle into the top-left corner acknowledges, the
 * bottom-right corner snoozes, and anywhere else restarts the notice. Both choices and the timeout
 * end in finish(), which re-arms or disables a non-snooze alarm and, when snoozing, schedules a
 * one-off alarm and posts an ongoing notification.
 */
package com.quavora.alarmclockextended;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Represente l'activity de la boite ayant sonne.
 */
public class AlarmedActivity extends FragmentActivity {
    /**
     * Bit 12 (4096) is ORed into an alarm id to mark a snooze copy, which isSnooze tests; for
     * example, id 5 becomes 4101.
     */
    public static long SNOOZE_ID_MASK = 1 << 12;
    /**
     * ORed into an alarm id and cast to int to give the notification id that createCard posts and
     * closeCard cancels.
     */
    public static long NOTIFICATION_ID_MASK = 1 << 12;

    /**
     * Assigned only in startNotice, so stopNotice and onDestroy, which cancel it, expect
     * startNotice to have run first.
     */
    private Vibrator mVibrator;
    private Timer mTimer;
    private AlarmClock mAlarmClock;
    /**
     * Static, so it is created by the first onCreate and reused by later instances; onResume
     * acquires it and onPause releases it.
     */
    private static PowerManager.WakeLock sWakeLock;
    /**
     * Decides whether finish() schedules a snooze; only a drop on the acknowledge target sets it
     * to false.
     */
    private boolean snooze;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else so that any ending other than acknowledge counts as a snooze.
        snooze = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_alarmed);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        // These flags turn the screen on, keep it on and dismiss the keyguard, so the alarm
        // appears over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE);

        if (sWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP makes the acquire in onResume switch the screen on, not just
            // keep it on.
            sWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "AlarmClock"
            );
        }

        WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // The views below exist only after the stub has inflated its round or square layout, so
        // all setup runs in this callback.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
                final FrameLayout awokeLayout = (FrameLayout) findViewById(R.id.awokeLayout);
                final FrameLayout zzzLayout = (FrameLayout) findViewById(R.id.zzzLayout);
                final FrameLayout dragLayout = (FrameLayout) findViewById(R.id.dragLayout);
                SharedPreferences pref = getSharedPreferences("com.quavora.alarmclockextended.wear.Preferences", MODE_PRIVATE);
                // 0 means no colour was saved and the layout background is kept. A missing icon or
                // text colour falls back to white.
                int backgroundColor = pref.getInt("bg_color", 0);
                if (backgroundColor != 0) {
                    mainLayout.setBackgroundColor(backgroundColor);
                    mainLayout.requestLayout();
                }
                int iconColor = pref.getInt("icon_color", Color.WHITE);

                ImageView dragImage = (ImageView) dragLayout.findViewById(R.id.imageView);
                // mutate() gives this view its own drawable, so changing the stroke does not
                // recolour other users of the same resource.
                GradientDrawable dragCircle = (GradientDrawable) getResources().getDrawable(R.drawable.shape_circle).mutate();
                dragCircle.setStroke(3, iconColor);
                dragImage.setImageDrawable(dragCircle);

                FrameLayout circleLayout = (FrameLayout) findViewById(R.id.circleLayout);
                GradientDrawable circleLayoutBackground = (GradientDrawable) circleLayout.getBackground().mutate();
                circleLayoutBackground.setStroke(3, iconColor);
                circleLayout.setBackground(circleLayoutBackground);

                ImageView awokeImage = (ImageView) awokeLayout.findViewById(R.id.imageView2);
                GradientDrawable awokeCircle = (GradientDrawable) awokeImage.getDrawable().mutate();
                awokeCircle.setStroke(3, iconColor);
                awokeImage.setImageDrawable(awokeCircle);
                ImageView awokeIcon = (ImageView) awokeLayout.findViewById(R.id.imageView3);
                // MULTIPLY tints the icon's pixels with the saved icon colour.
                awokeIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);

                ImageView zzzImage = (ImageView) zzzLayout.findViewById(R.id.imageView03);
                GradientDrawable zzzCircle = (GradientDrawable) zzzImage.getDrawable().mutate();
                zzzCircle.setStroke(3, iconColor);
                zzzImage.setImageDrawable(zzzCircle);
                ImageView zzzIcon = (ImageView) zzzLayout.findViewById(R.id.imageView4);
                zzzIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);

                mainLayout.setOnDragListener(new View.OnDragListener() {
                    // ACTION_DRAG_ENDED carries no usable position, so the last
                    // ACTION_DRAG_LOCATION coordinates are kept here and judged when the drag
                    // ends.
                    private float lastX = 0;
                    private float lastY = 0;

                    @Override
                    public boolean onDrag(View v, DragEvent event) {
                        // Calcul snooze
                        if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                            // The display size gives the bottom-right corner, where the snooze
                            // target sits.
                            int dispWidth = getResources().getDisplayMetrics().widthPixels;
                            int dispHeight = getResources().getDisplayMetrics().heightPixels;
                            ImageView ai = (ImageView) awokeLayout.findViewById(R.id.imageView2);
                            // The distance from the top-left corner (0,0) is compared with the
                            // awoke image's bottom edge, used as a radius; for example, last
                            // (30,40) gives 50, which acknowledges when getBottom() is 80.
                            if (Math.sqrt(Math.pow(0 - this.lastX, 2) + Math.pow(0 - this.lastY, 2)) <= ai.getBottom()) {
                                // With snooze false, finish() schedules nothing; closeCard removes
                                // any notification posted for this alarm's id.
                                snooze = false;
                                // ACK
                                closeCard();
                                finish();
                            } else if (Math.sqrt(Math.pow(dispWidth - this.lastX, 2) + Math.pow(dispHeight - this.lastY, 2)) <= ai.getBottom()) {
                                snooze = true;
                                // SNOOZE
                                finish();
                            } else {
                                // A drop outside both targets puts the handle back, hides the
                                // targets and restarts vibration and animation.
                                dragLayout.setVisibility(View.VISIBLE);
                                awokeLayout.setVisibility(View.INVISIBLE);
                                zzzLayout.setVisibility(View.INVISIBLE);
                                startNotice();
                            }
                        } else if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
                            // Starting a drag pauses the notice and shows both drop targets in
                            // place of the handle.
                            stopNotice();
                            awokeLayout.setVisibility(View.VISIBLE);
                            zzzLayout.setVisibility(View.VISIBLE);
                            dragLayout.setVisibility(View.INVISIBLE);
                        } else if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                            lastX = event.getX();
                            lastY = event.getY();
                        }
                        // Returning true for every event keeps this listener receiving the rest of
                        // the drag, including ACTION_DRAG_ENDED.
                        return true;
                    }
                });

                dragLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        boolean dragCase = false;
                        // Only ACTION_DOWN starts a drag and is consumed. The ClipData is empty
                        // because only the drop position matters.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            ClipData data = ClipData.newPlainText("", "");
                            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                            view.startDrag(data, shadowBuilder, view, 0);
                            dragCase = true;
                        }
                        return dragCase;
                    }
                });

                // Object
                Intent intent = getIntent();
                // The bytes must come from marshalling an AlarmClock; they are read back through
                // AlarmClock.CREATOR.
                byte[] bytes = intent.getByteArrayExtra("AlarmClockMarshall");
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the read position at the end, so it is rewound before
                // createFromParcel reads.
                parcel.setDataPosition(0);
                mAlarmClock = AlarmClock.CREATOR.createFromParcel(parcel);
                parcel.recycle();


                // On met l'heure courante
                Calendar c = Calendar.getInstance();
                int textColor = pref.getInt("text_color", Color.WHITE);
                TextView time = (TextView) findViewById(R.id.timeTextView);
                // Shows the current time, not the alarm's set time; for example, 7:05 is formatted
                // as "07:05".
                time.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
                time.setTextColor(textColor);

                // On demarre
                startNotice();

                mTimer = new Timer();
                // The alarm ends itself as a snooze after getDurationAlarm() milliseconds if the
                // user does not answer. This TimerTask runs off the UI thread, so it hands the end
                // to the UI thread, where an answer that came first has already finished.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    snooze = true;
                                    finish();
                                }
                            }
                        });
                    }
                }, mAlarmClock.getDurationAlarm());
            }
        });


        // On renvoie le controle
        // Enfin presque ...
    }


    /**
     * Cancels the vibration and hides the circle. The listener is detached before cancel() so
     * onAnimationEnd does not schedule another cycle. clearAnimation() makes getAnimation() return
     * null, which the delayed restart in startNotice checks.
     */
    public void stopNotice() {
        mVibrator.cancel();
        final FrameLayout animateCircleLayout = (FrameLayout) findViewById(R.id.circleLayout);

        // findViewById returns null if the stub has not inflated yet, so the view work is skipped
        // then.
        if (animateCircleLayout != null) {
            animateCircleLayout.setVisibility(View.INVISIBLE);
            Animation animation = animateCircleLayout.getAnimation();
            if (animation != null) {
                animation.setAnimationListener(null);
                animation.cancel();
            }
            animateCircleLayout.clearAnimation();
        }
    }

    public void startNotice() {
        int durationNotice = 600;
        // On fait vibrer le vibreur
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Waits 0 ms, vibrates 600 ms, then pauses 400 ms; repeat index 0 loops this 1000 ms cycle
        // until cancel().
        long[] patern = {0, durationNotice, 400};
        mVibrator.vibrate(patern, 0);

        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.alarm);
        animation.setDuration(durationNotice);
        animation.setFillEnabled(true);
        // fillAfter keeps the last animation frame on screen between cycles.
        animation.setFillAfter(true);

        final FrameLayout animateCircleLayout = (FrameLayout) findViewById(R.id.circleLayout);
        animateCircleLayout.setVisibility(View.VISIBLE);

        // The animation is looped by hand: each end schedules the next start.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // L'animatino de boucle semble craquer, mais la vibration suit !
                Handler handler = new Handler();
                // The next cycle starts 370 ms (600 − 230) after the end. It runs only while an
                // animation is still attached, so the loop stops once stopNotice clears it.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (animateCircleLayout.getAnimation() != null) {
                            animateCircleLayout.startAnimation(animation);
                        }
                    }
                }, durationNotice - 230);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animateCircleLayout.startAnimation(animation);
    }


    // Permet d'identifier si cela a boucle
    public static boolean isSnooze(AlarmClock alarmClock) {
        // For example, id 4101 has bit 12 set and returns true; id 5 returns false.
        return (alarmClock.getId() & SNOOZE_ID_MASK) != 0;
    }

    public void closeCard() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // If mAlarmClock is already a snooze copy, its id already has bit 12 set, so ORing the
        // mask again gives the same notification id.
        notificationManager.cancel((int) (NOTIFICATION_ID_MASK | mAlarmClock.getId()));
    }

    /**
     * Posts an ongoing notification for the snooze alarm. Its action broadcasts the alarm id to
     * StopSnoozeAlarmReceiver.
     */
    public void createCard(AlarmClock alarmClock) {
        Intent pingIntent = new Intent(this, StopSnoozeAlarmReceiver.class);
        pingIntent.putExtra("AlarmClockId", alarmClock.getId());
        // A distinct data URI per id makes the PendingIntents of different alarms compare as
        // different, even though all use request code 0.
        pingIntent.setData(Uri.parse("/id/" + alarmClock.getId()));
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(this, 0, pingIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_icon, getString(R.string.cancel), actionPendingIntent).build();

        // The text shows the snooze alarm's new time, while the title shows the time of the alarm
        // that just rang.
        String text = String.format("%s %02d:%02d",
                getString(R.string.repeat_in),
                alarmClock.getHour(), alarmClock.getMinute());

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.alarmclock) + String.format(
                        " %02d:%02d",
                        mAlarmClock.getHour(), mAlarmClock.getMinute()))
                .setContentText(text)
                .addAction(action)
                .setOngoing(true)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify((int) (NOTIFICATION_ID_MASK | alarmClock.getId()), notification);
    }


    /**
     * Clones the alarm, marks the copy with SNOOZE_ID_MASK and schedules it snooze-time from now.
     * If the current alarm is itself a snooze, its notification is removed first, because
     * createCard will post a new one.
     */
    public AlarmClock snooze(Context context, AlarmClock alarmClock) {
        if (isSnooze(alarmClock)) {
            closeCard();
        }

        AlarmClock snoozeAlarmClock = alarmClock.clone();
        // ORing an id that is already marked leaves it unchanged, so repeated snoozes of one alarm
        // reuse one id.
        snoozeAlarmClock.setId(SNOOZE_ID_MASK | alarmClock.getId());
        // On prend l'instant t, on ajoute snooze
        Calendar c = Calendar.getInstance();
        // getSnoozeTime() is in milliseconds and is cut down to whole minutes: 300000 gives 5 and
        // 90000 gives 1. Seconds are kept from the current time.
        c.add(Calendar.MINUTE, snoozeAlarmClock.getSnoozeTime() / 60 / 1000);
        snoozeAlarmClock.setHour(c.get(Calendar.HOUR_OF_DAY));
        snoozeAlarmClock.setMinute(c.get(Calendar.MINUTE));

        // On démarre le thread d'alarm
        Intent startAlarmIntent = MainActivity.createSpecialIntent(context, snoozeAlarmClock.getId());

        // With request code 0 and FLAG_UPDATE_CURRENT, a matching pending broadcast is updated in
        // place rather than duplicated.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, startAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The trigger is the exact Calendar instant; the hour and minute stored on the clone are
        // used only for display.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);

        Log.d("SNOOZE START", "----------------(begin #" + snoozeAlarmClock.getId() + ")----------------");
        Log.d("SNOOZE START", "" + pendingIntent);
        Log.d("SNOOZE START", "id = " + snoozeAlarmClock.getId());
        Log.d("SNOOZE START", MainActivity.getFormatAlarm(c));
        Log.d("SNOOZE START", "----------------(end #" + snoozeAlarmClock.getId() + ")----------------");

        return snoozeAlarmClock;
    }


    // Cette Fonction relance l'alarm dans le système au bon endroit
    public static void reloadAlarmClock(Context context, AlarmClock alarmClock) {
        // A repeat value of 0 marks a one-time alarm, which is disabled and saved. Otherwise
        // MainActivity schedules the next occurrence. The data source stays open only for this
        // work.
        AlarmClockDataSource datasource = new AlarmClockDataSource(context);
        datasource.open();

        byte daysStatus = alarmClock.getRepeat();
        if (daysStatus == 0) {
            alarmClock.setEnabled(false);
            datasource.updateAlarmClockRow(alarmClock);
        } else {
            MainActivity.startAlarmClockContext(context, alarmClock);
        }
        datasource.close();
    }


    @Override
    public void finish() {
        // On s'assure de relancer la boite si besoin
        if (!isSnooze(mAlarmClock)) {
            reloadAlarmClock(getApplicationContext(), mAlarmClock);
        }

        // SETUP SNOOZE
        if (snooze) {
            AlarmClock snoozeAlarmClock = snooze(getApplicationContext(), mAlarmClock);
            createCard(snoozeAlarmClock);
        }

        // stopNotice() touches views, so it is posted to the UI thread instead of being called
        // directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopNotice();
            }
        });

        super.finish();
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops a pending timeout from calling finish() after the activity is
        // gone. Afterwards, the static StartAlarmReceiver.active flag is cleared.
        mTimer.cancel();
        mVibrator.cancel();
        StartAlarmReceiver.active = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Releasing here pairs with the acquire in onResume, so the lock is held only while the
        // activity is in the foreground.
        sWakeLock.release();
        super.onPause();
    }

    @Override
    protected void onResume() {
        sWakeLock.acquire();
        super.onResume();
    }
}
