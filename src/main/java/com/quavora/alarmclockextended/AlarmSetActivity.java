/*
 * Runs a four-page swipe wizard that builds one alarm: weekdays, a 24-hour time, snooze and ring
 * length, then an accept/reject page. The widgets of pages 0 to 2 are read into mAlarmClock only
 * when the pager comes to rest on the page after them, so values are collected as the user moves
 * forward. Accepting plays a frame animation, polls until its last frame shows and then calls
 * finish(true), while rejecting calls finish(false). A normal caller gets the alarm back as an
 * activity result. A SET_ALARM intent instead has its hour, minutes and days applied, and the
 * alarm is stored in the database and started directly.
 */
package com.quavora.alarmclockextended;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Hosts the pager and holds the alarm being built; finish(boolean) is the exit that the accept
 * page calls.
 */
public class AlarmSetActivity extends FragmentActivity {

    /**
     * Page indexes in swipe order; the adapter's page count of 4 and the layout switch in
     * onCreateView both follow them.
     */
    public static final int CHOICE_DAY_PAGE_ID = 0;
    public static final int CHOICE_TIME_PAGE_ID = 1;
    public static final int CHOICE_REPEAT_PAGE_ID = 2;
    public static final int ALARM_ACCEPT_PAGE_ID = 3;

    /**
     * Text colour from preferences, static so that the static page fragment can read it while
     * building its views; it is set in onCreate before the adapter is attached.
     */
    private static int textColor;

    private ViewPager mPager;
    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private ScreenSlidePagerAdapter mPagerAdapter;

    private AlarmClock mAlarmClock;

    private SharedPreferences mSharedPreferences;

    /**
     * Hour and minutes from an incoming intent, or -1 when absent; they are reset on every
     * onCreate because static values outlive the activity instance.
     */
    private static int externalHour, externalMinutes;
    /**
     * Calendar day numbers from the intent's EXTRA_DAYS, or null when not given.
     */
    private static ArrayList<Integer> externalDays;

    /**
     * True when launched by a SET_ALARM action; it switches finish(boolean) from returning a
     * result to saving the alarm itself.
     */
    private boolean fromExternal = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_set);

        mSharedPreferences = this.getSharedPreferences("com.quavora.alarmclockextended.wear.Preferences", Context.MODE_PRIVATE);

        externalHour = externalMinutes = -1;
        externalDays = null;

        Intent intent = getIntent();

        if (intent != null)
        {
            Bundle extras = intent.getExtras();

            String action = intent.getAction();
            // Any action containing .SET_ALARM counts, which covers the platform's
            // android.intent.action.SET_ALARM.
            if ( action != null && action.contains(".SET_ALARM") ) //setting from external alarm setting app
                fromExternal = true;

            if (extras != null)
            {
                // Missing extras default to -1, the same "not given" marker checked everywhere
                // below.
                externalHour = extras.getInt(android.provider.AlarmClock.EXTRA_HOUR, -1);
                externalMinutes = extras.getInt(android.provider.AlarmClock.EXTRA_MINUTES, -1);
                externalDays = extras.getIntegerArrayList(android.provider.AlarmClock.EXTRA_DAYS);
                Log.e("AlarmSetActivity", externalHour+":"+externalMinutes);
                if (externalDays!=null)
                    Log.e("AlarmSetActivity", externalDays.toString());
            }
        }

        // Starts blank; the scroll listener below fills it page by page.
        mAlarmClock = new AlarmClock();

        mPager = (ViewPager) findViewById(R.id.pager);

        //load prefference text colour
        textColor = mSharedPreferences.getInt("text_color", Color.WHITE);

        //load prefference background colour
        int bgColor = mSharedPreferences.getInt("bg_color", 0);
        // 0 is the stored default meaning no custom colour, so the layout's own background stays.
        if (bgColor != 0) //if value is custom, change colour
        {
            RelativeLayout parent = (RelativeLayout) mPager.getParent();
            parent.setBackgroundColor(bgColor);
            parent.requestLayout();
        }

        // Page views are styled with textColor when created, so the colour has to be loaded before
        // the adapter is set.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Both offsets are zero only once the pager has settled on a page, so each branch
                // runs after a swipe ends rather than on every animation frame.
                if (positionOffset == 0 && positionOffsetPixels == 0) { //animation stop

                    // Resting on page 1 means the day page was just left; the pager keeps that
                    // neighbour attached, so its checkboxes are still found through mPager.
                    if (position == CHOICE_DAY_PAGE_ID+1) {
                        boolean isMonday = getDayChecked(R.id.mondayCheckBox),
                                isTuesday = getDayChecked(R.id.tuesdayCheckBox),
                                isWednesday = getDayChecked(R.id.wednesdayCheckBox),
                                isThursday = getDayChecked(R.id.thursdayCheckBox),
                                isFriday = getDayChecked(R.id.fridayCheckBox),
                                isSaturday = getDayChecked(R.id.saturdayCheckBox),
                                isSunday = getDayChecked(R.id.sundayCheckBox);

                        // Each ticked day ORs its MainActivity bit into one byte; for example,
                        // Monday and Friday give MONDAY_BIT | FRIDAY_BIT, and no ticks give 0.
                        byte repeat = 0;

                        if (isMonday)
                            repeat |= MainActivity.MONDAY_BIT;
                        if (isTuesday)
                            repeat |= MainActivity.TUESDAY_BIT;
                        if (isWednesday)
                            repeat |= MainActivity.WEDNESDAY_BIT;
                        if (isThursday)
                            repeat |= MainActivity.THURSDAY_BIT;
                        if (isFriday)
                            repeat |= MainActivity.FRIDAY_BIT;
                        if (isSaturday)
                            repeat |= MainActivity.SATURDAY_BIT;
                        if (isSunday)
                            repeat |= MainActivity.SUNDAY_BIT;

                        // Overwrites the earlier value, so swiping back and forward again
                        // recomputes the days.
                        mAlarmClock.setRepeat(repeat);
                    } else if (position == CHOICE_TIME_PAGE_ID+1) {
                        // Resting on page 2; the time page is its left neighbour. The picker is
                        // null if that page isn't attached, and then the alarm keeps its earlier
                        // time.
                        TimePicker mTimePicker = (TimePicker) mPager.findViewById(R.id.timePicker);
                        if (mTimePicker != null) {
                            int hour = mTimePicker.getCurrentHour();
                            int min = mTimePicker.getCurrentMinute();
                            mAlarmClock.setHour(hour);
                            mAlarmClock.setMinute(min);
                            mAlarmClock.setSecond(0);
                        }

                    } else if (position == CHOICE_REPEAT_PAGE_ID+1) {

                        // Resting on the accept page; the snooze and duration bars are on the page
                        // just before it.
                        SeekBar seekSnooze = (SeekBar) mPager.findViewById(R.id.snoozeSeek), seekDuration = (SeekBar) mPager.findViewById(R.id.durationSeek);

                        if (seekSnooze != null && seekDuration != null) {
                            mAlarmClock.setEnabled(true);
                            // Progress 0..9 maps to 1..10 minutes in milliseconds: the default
                            // progress 4 gives (4+1)*60*1000 = 300000 ms.
                            mAlarmClock.setSnoozeTime((seekSnooze.getProgress() + 1) * 60 * 1000);
                            // Same mapping; the duration bar's default progress 1 gives 120000 ms,
                            // two minutes.
                            mAlarmClock.setDurationAlarm((seekDuration.getProgress() + 1) * 60 * 1000);
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Either external value on its own is enough to jump straight to the accept page and
        // confirm with no user input.
        if (externalHour != -1 || externalMinutes != -1) {
            mPager.setCurrentItem(ALARM_ACCEPT_PAGE_ID);

            // Posted so that it runs after the pager has built the accept page's view, which holds
            // the image looked up here.
            mPager.post(new Runnable() {
                @Override
                public void run() {
                    ImageView imageAccept = (ImageView) findViewById(R.id.imageView);
                    // Fires the accept listener, which animates and then calls finish(true), where
                    // the intent's hour, minutes and days are applied.
                    imageAccept.callOnClick();
                }
            });
        }
    }

    /**
     * Returns false when the box isn't found, so a detached day page counts as no days ticked.
     */
    private boolean getDayChecked(int checkBoxId)
    {
        boolean isDayChecked = false;
        CheckBox dayCheckBox = (CheckBox) mPager.findViewById(checkBoxId);
        if (dayCheckBox != null)
            isDayChecked = dayCheckBox.isChecked();

        return isDayChecked;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen closes the wizard; a pending accept-animation check then finds no
        // activity and stops.
        finish();
    }

    /**
     * isAccepted is true from the finished accept animation and false from the reject button.
     */
    public void finish(boolean isAccepted)
    {
        if (!fromExternal)
        {
            // RESULT_OK is set even on reject; the caller tells the two cases apart by whether the
            // "AlarmClock" extra is present.
            Intent returnIntent = new Intent();
            if (isAccepted)
                returnIntent.putExtra("AlarmClock", mAlarmClock);
            setResult(Activity.RESULT_OK, returnIntent);
        }
        else if(isAccepted)
        {
            // Intent values override whatever the pages collected; a missing value keeps the one
            // read from the picker.
            if (externalHour != -1)
                mAlarmClock.setHour(externalHour);
            if (externalMinutes != -1)
                mAlarmClock.setMinute(externalMinutes);
            // EXTRA_DAYS holds Calendar days (Sunday = 1); repeat has Monday as bit 0.
            if (externalDays != null)
            {
                // The intent's days replace the pages' repeat value entirely; an empty list gives
                // 0.
                byte repeat = 0;
                for (int day : externalDays)
                    repeat |= 1 << (day + 5) % 7;
                mAlarmClock.setRepeat(repeat);
            }

            // The data source is opened before the queries below and closed once they are done.
            AlarmClockDataSource datasource = new AlarmClockDataSource(this);

            datasource.open();

            // A null result means no similar alarm is stored; an enabled match leaves the database
            // untouched, so no duplicate row is added.
            AlarmClock findedAlarmClock = datasource.getFirstSimilarAlarmClock(mAlarmClock);
            if (findedAlarmClock == null)
            {
                // Takes the lowest id with no row by probing 0, 1, 2 and so on; with ids 0 and 2
                // stored, the new alarm gets 1.
                long row = 0;
                while (datasource.rowWithIdIsExists(row))
                    row++;

                mAlarmClock.setId(row);

                datasource.createAlarmClockRow(mAlarmClock);

                // Starts the alarm through MainActivity once its row exists.
                MainActivity.startAlarmClockContext(this, mAlarmClock);
            }
            else if (!findedAlarmClock.isEnabled()) {
                // A matching but disabled alarm is re-enabled, saved and then started.
                findedAlarmClock.setEnabled(true);

                datasource.updateAlarmClockRow(findedAlarmClock);

                MainActivity.startAlarmClockContext(this, findedAlarmClock);
            }

            datasource.close();
        }

        // Reached on every path, including reject; the transition override applies to this finish.
        finish();
        overridePendingTransition(R.anim.in_from_right, R.anim.fade_out);

    }



    /**
     * Supplies the four wizard pages; as a state adapter it builds a new fragment for each
     * request.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        private final int COUNT_PAGES = 4;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The position is kept in the fragment arguments so that a restored fragment still
            // knows its page.
            return new ScreenSlidePageFragment(position);
        }

        @Override
        public int getCount() {
            return COUNT_PAGES;
        }
    }

    /**
     * One wizard page; the layout and the wiring it gets depend only on its position.
     */
    public static class ScreenSlidePageFragment extends Fragment
    {
        private int position;

        /**
         * Used when the host restores the page after a configuration change; the position comes
         * back in the arguments.
         */
        public ScreenSlidePageFragment()
        {
        }

        public ScreenSlidePageFragment(int position)
        {
            this.position = position;
            Bundle arguments = new Bundle();
            arguments.putInt("position", position);
            setArguments(arguments);
        }

        /**
         * Colours both the shown value (the EditText child) and the wheel's other numbers, which
         * NumberPicker draws with its private mSelectorWheelPaint, reached by reflection. Returns
         * true after the first EditText child is handled, and false if there is none or the field
         * can't be read.
         */
        public static boolean setNumberPickerTextColor(NumberPicker picker, int color)
        {
            final int count = picker.getChildCount();
            for(int i = 0; i < count; i++){
                View child = picker.getChildAt(i);
                if(child instanceof EditText){
                    try {
                        Field selectorWheelPaintField = picker.getClass()
                                .getDeclaredField("mSelectorWheelPaint");
                        selectorWheelPaintField.setAccessible(true);
                        ((Paint)selectorWheelPaintField.get(picker)).setColor(color);
                        ((EditText)child).setTextColor(color);
                        // Redraws so that the wheel picks up the new paint colour.
                        picker.invalidate();
                        return true;
                    }
                    catch(NoSuchFieldException | IllegalAccessException | IllegalArgumentException e){
                    }

                }
            }
            return false;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Read from the arguments because a fragment rebuilt through the no-argument
            // constructor has 0 in its field.
            position = getArguments().getInt("position");

            int layoutId = 0;

            switch (position)
            {
                case CHOICE_DAY_PAGE_ID: layoutId = R.layout.choice_days;
                    break;
                case CHOICE_TIME_PAGE_ID: layoutId = R.layout.choice_time;

                    break;
                case CHOICE_REPEAT_PAGE_ID: layoutId = R.layout.choice_repeat_and_duration;

                    break;
                case ALARM_ACCEPT_PAGE_ID: layoutId = R.layout.alarm_accept;

                    break;
            }

            final ViewGroup rootView = (ViewGroup) inflater.inflate(layoutId, container, false);

            if (position == CHOICE_DAY_PAGE_ID)
            {
                CheckBox dayCheckBox = (CheckBox) rootView.findViewById(R.id.mondayCheckBox);
                dayCheckBox.setTextColor(textColor);
                dayCheckBox = (CheckBox) rootView.findViewById(R.id.tuesdayCheckBox);
                dayCheckBox.setTextColor(textColor);
                dayCheckBox = (CheckBox) rootView.findViewById(R.id.wednesdayCheckBox);
                dayCheckBox.setTextColor(textColor);
                dayCheckBox = (CheckBox) rootView.findViewById(R.id.thursdayCheckBox);
                dayCheckBox.setTextColor(textColor);
                dayCheckBox = (CheckBox) rootView.findViewById(R.id.fridayCheckBox);
                dayCheckBox.setTextColor(textColor);
                dayCheckBox = (CheckBox) rootView.findViewById(R.id.saturdayCheckBox);
                dayCheckBox.setTextColor(textColor);
                dayCheckBox = (CheckBox) rootView.findViewById(R.id.sundayCheckBox);
                dayCheckBox.setTextColor(textColor);

            }
            else if (position == CHOICE_TIME_PAGE_ID)
            {
                TimePicker mTimePicker = (TimePicker) rootView.findViewById(R.id.timePicker);
                // Reaches into the TimePicker's own view tree: child 0 of its child 0 is taken as
                // the row whose pickers and text views are recoloured below.
                LinearLayout li = (LinearLayout) mTimePicker.getChildAt(0);
                li = (LinearLayout) li.getChildAt(0);
                View v;
                for (int i = 0; i < li.getChildCount(); i++ )
                {
                    v = li.getChildAt(i);
                    if (v instanceof NumberPicker)
                    {
                        NumberPicker np = (NumberPicker) v;
                        AlarmSetActivity.ScreenSlidePageFragment.setNumberPickerTextColor(np, textColor);
                    }
                    else if (v instanceof TextView)
                        ((TextView) v).setTextColor(textColor);
                }
                // 24-hour mode is set before the intent's hour is applied.
                mTimePicker.setIs24HourView(true);
                // Prefills from the intent so that the time read on the next swipe matches it.
                if (externalHour != -1)
                    mTimePicker.setCurrentHour(externalHour);
                if (externalMinutes != -1)
                    mTimePicker.setCurrentMinute(externalMinutes);
            }
            else if(position == CHOICE_REPEAT_PAGE_ID)
            {
                SeekBar seek = (SeekBar) rootView.findViewById(R.id.snoozeSeek);
                // Range 0..9, shown and stored as 1..10 minutes; it starts at 5 minutes.
                seek.setMax(9); //10 minut
                seek.setProgress(5-1);
                TextView label = (TextView) rootView.findViewById(R.id.textView);
                label.setTextColor(textColor);

                label = (TextView) rootView.findViewById(R.id.textView2);
                label.setTextColor(textColor);

                final TextView number = (TextView) rootView.findViewById(R.id.textView3);
                number.setTextColor(textColor);
                // The label shows progress+1, the same offset the activity uses when converting to
                // milliseconds.
                number.setText(String.valueOf(seek.getProgress() + 1));

                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        number.setText(String.valueOf(i + 1));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                seek = (SeekBar) rootView.findViewById(R.id.durationSeek);
                seek.setMax(9); //10 minutes
                // Duration starts at 2 minutes within the same 1..10 range.
                seek.setProgress(2-1);
                final TextView durationLabel = (TextView) rootView.findViewById(R.id.textView4);
                durationLabel.setTextColor(textColor);
                durationLabel.setText(String.valueOf(seek.getProgress()+1));
                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        durationLabel.setText(String.valueOf(i + 1));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            }
            else if(position == ALARM_ACCEPT_PAGE_ID)
            {

                // The activity's auto-accept finds the accept image by this same id.
                final ImageView imageAccept = (ImageView) rootView.findViewById(R.id.imageView), imageReject = (ImageView) rootView.findViewById(R.id.imageView2);

                imageAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Hides both buttons while the confirmation animation plays.
                        imageAccept.setImageAlpha(0);
                        imageReject.setImageAlpha(0);

                        ImageView imageAnim = (ImageView) rootView.findViewById(R.id.imageView3);
                        imageAnim.setImageResource(R.drawable.confirmation_animation);
                        final AnimationDrawable frameAnimation = (AnimationDrawable) imageAnim.getDrawable();
                        frameAnimation.start();

                        // Completion of the frame animation is detected by polling rather than a
                        // callback.
                        checkIfAnimationDone(frameAnimation);
                    }
                });

                imageReject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((AlarmSetActivity) getActivity()).finish(false);
                    }
                });

            }


            return rootView;
        }

        /**
         * Checks every 200 ms whether the last frame is showing and reschedules itself until it
         * is, then calls finish(true) on the host activity. Each round posts through a new Handler
         * bound to the calling thread, which is the UI thread when this is started from the click
         * listener.
         */
        private void checkIfAnimationDone(AnimationDrawable anim)
        {
            final AnimationDrawable a = anim;
            int timeBetweenChecks = 200;
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run(){
                    // The wizard has closed meanwhile (onStop finishes it): nothing is left to finish.
                    if (getActivity() == null) {
                        return;
                    }
                    // Frames are compared by reference; any other frame schedules another check
                    // 200 ms later.
                    if (a.getCurrent() != a.getFrame(a.getNumberOfFrames() - 1)) {
                        checkIfAnimationDone(a);
                    }
                    else {
                        ((AlarmSetActivity) getActivity()).finish(true);
                    }
                }
            }, timeBetweenChecks);
        }
    }

    

}
