/*
 * Shows the alarm clocks kept by AlarmClockDataSource in a ListView inside a WatchViewStub layout,
 * and keeps AlarmManager broadcasts in step with what is stored. Storage is opened in onCreate or
 * onResume and closed in onStop, which also finishes the activity. An image in the list header
 * opens AlarmSetActivity, and onActivityResult stores and schedules the returned alarm. Each row's
 * switch enables or disables its alarm, and a swipe deletes it. The static helpers turn a repeat
 * bitmask and a time into the next ring, and register or cancel one PendingIntent per alarm id.
 * Colors that arrive through the Wearable data layer are saved to SharedPreferences and applied to
 * the views.
 */
package com.quavora.alarmclockextended;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Instance state is the open data source, the list view and the wear device. The scheduling and
 * date helpers are static, so code that holds only a Context can schedule, cancel and format
 * alarms.
 */
public class MainActivity extends Activity implements DataApi.DataListener {

    /**
     * When true, onCreate creates the wear device, onDataChanged applies incoming colors, onStop
     * disconnects the device, and start and stop log each alarm.
     */
    public static final boolean DEBUG = true;
    public static final int DISPOSABLE_ALARMCLOCK = 0;
    /**
     * The *_PREF names are SharedPreferences keys under PREFS_NAME. The *_KEY strings, with the
     * same text, are searched for in incoming data item URIs and read from their data maps.
     */
    public static final String BG_COLOR_PREF = "bg_color";
    public static final String TEXT_COLOR_PREF = "text_color";
    public static final String ICON_COLOR_PREF = "icon_color";
    public static final String PREFS_NAME = "com.quavora.alarmclockextended.wear.Preferences";
    public static final String BG_COLOR_KEY = "bg_color";
    public static final String TEXT_COLOR_KEY = "text_color";
    public static final String ICON_COLOR_KEY = "icon_color";
    /**
     * As a day for getAlarmCalendar, it means no fixed weekday: the alarm rings at the next time
     * its hour and minute come, today or tomorrow. getDays also leaves 0 in unused slots.
     */
    public static final int EMPTY_WEEK_DAY = 0;
    public static final int DAYS_IN_WEEK = 7;
    /**
     * Repeat bitmask with Monday as the lowest bit. WEEKDAYS_BIT is 1+2+4+8+16 = 31, WEEKENDS_BIT
     * is 32+64 = 96, and all seven bits together give 127.
     */
    public static final int MONDAY_BIT = 1;
    public static final int TUESDAY_BIT = 2;
    public static final int WEDNESDAY_BIT = 4;
    public static final int THURSDAY_BIT = 8;
    public static final int FRIDAY_BIT = 16;
    public static final int WEEKDAYS_BIT = 31;
    public static final int SATURDAY_BIT = 32;
    public static final int WEEKENDS_BIT = 96;
    public static final int SUNDAY_BIT = 64;
    private ListView mListOfAlarmClocks = null;
    private AlarmClockDataSource datasource = null;
    private WearDevice device;
    /**
     * Static, so the last round or rectangular result from the window insets carries over to later
     * instances in the same process. onCreate reads it to decide on a footer before any insets
     * arrive.
     */
    private static boolean roundDislpay = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Connects the wear device created in onCreate; onStop disconnects it.
        device.connect();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Each changed item is matched by which key its URI contains, tested in the order
        // background, text, icon. The color is saved with commit first. The views are then changed
        // on the UI thread, and this is skipped while the stub has not inflated the list.
        if (DEBUG) {
            for (DataEvent event : dataEvents) {
                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    String uri = event.getDataItem().getUri().toString();
                    if (uri.contains(BG_COLOR_KEY)) {
                        DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                        final int color = dataMap.getInt(BG_COLOR_KEY);
                        SharedPreferences preferences =
                                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                        preferences.edit().putInt(BG_COLOR_PREF, color).commit();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mListOfAlarmClocks != null) {
                                    // The list's parent is the root LinearLayout, whose background
                                    // onCreate also sets from the same preference.
                                    LinearLayout root = (LinearLayout) mListOfAlarmClocks.getParent();
                                    root.setBackgroundColor(color);
                                    root.requestLayout();
                                    updateListAlarmClocks();
                                }
                            }
                        });
                    } else if (uri.contains(TEXT_COLOR_KEY)) {
                        DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                        final int color = dataMap.getInt(TEXT_COLOR_KEY);
                        SharedPreferences preferences =
                                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                        preferences.edit().putInt(TEXT_COLOR_PREF, color).commit();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mListOfAlarmClocks != null) {
                                    // No text color is set here. The rebuild below rebinds every
                                    // row, and getView reads TEXT_COLOR_PREF again for each row.
                                    LinearLayout root = (LinearLayout) mListOfAlarmClocks.getParent();
                                    root.requestLayout();
                                    updateListAlarmClocks();
                                }
                            }
                        });
                    }else if (uri.contains(ICON_COLOR_KEY)) {
                        DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                        final int color = dataMap.getInt(ICON_COLOR_KEY);
                        SharedPreferences preferences =
                                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                        preferences.edit().putInt(ICON_COLOR_PREF, color).commit();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mListOfAlarmClocks != null) {
                                    LinearLayout root = (LinearLayout) mListOfAlarmClocks.getParent();
                                    root.requestLayout();
                                    // The add button is in the list's header; the list finds it
                                    // there even while the header is scrolled off screen.
                                    ImageView addNewAlarmClockImage = (ImageView) mListOfAlarmClocks.findViewById(R.id.addNewAlarmClockImage);
                                    // This is the same MULTIPLY filter that onCreate puts on the
                                    // header icon, so the icon's pixels are tinted by the new
                                    // color.
                                    addNewAlarmClockImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                                    updateListAlarmClocks();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Reloads every row from storage into the adapter. Because the list has a header,
     * ListView.getAdapter returns a HeaderViewListAdapter wrapper, and the AlarmAdapter is taken
     * out of it. This is called after any change to an alarm's stored state.
     */
    public void updateListAlarmClocks() {
        if (mListOfAlarmClocks != null) {
            HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) mListOfAlarmClocks.getAdapter();
            if (headerViewListAdapter != null) {
                AlarmAdapter adapter = (AlarmAdapter) headerViewListAdapter.getWrappedAdapter();
                if (adapter != null) {
                    // Re-read what is stored, so that a changed alarm takes its place in the
                    // stored order: enabled ones first, each group by next ring.
                    adapter.clear();
                    adapter.addAll(datasource.getSortedAllAlarmClocks());
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The answer comes from the last window insets seen, and it is false until insets have been
     * applied once.
     */
    public static boolean isRoundDisplay() {
        return roundDislpay;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final SharedPreferences preferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (DEBUG) {
            device = new WearDevice(this);
        }

        //DataBase
        datasource = new AlarmClockDataSource(this);
        datasource.open();
        // Read before the stub inflates, so the adapter built in the callback shows the rows
        // stored at creation.
        final List<AlarmClock> values = datasource.getSortedAllAlarmClocks();

        // Get watch view
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // WatchViewStub inflates the round or rectangular layout later, so all view setup waits
        // here. Until then mListOfAlarmClocks stays null, and the null checks elsewhere skip UI
        // work.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mListOfAlarmClocks = (ListView) stub.findViewById(R.id.listOfAlarmClocks);
                if (mListOfAlarmClocks != null) {
                    stub.getRootView().setOnApplyWindowInsetsListener(
                            new View.OnApplyWindowInsetsListener() {
                                @Override
                                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                                    // On the first start the flag was still false when the list
                                    // was built below, so a round screen gets its footer here.
                                    if (insets.isRound() && !roundDislpay) {
                                        mListOfAlarmClocks.addFooterView(getLayoutInflater().inflate(android.R.layout.two_line_list_item, null), null, false);
                                    }
                                    roundDislpay = insets.isRound();
                                    return insets;
                                }
                            });
                    // Asks for the insets to be dispatched, so the listener above runs and records
                    // roundDislpay for this screen.
                    stub.getRootView().requestApplyInsets();

                    // 0 is the default and means no color has been received yet, so the layout
                    // keeps its own background.
                    int color = preferences.getInt(BG_COLOR_PREF, 0x00000000);
                    if (color != 0) {
                        LinearLayout root = (LinearLayout) mListOfAlarmClocks.getParent();
                        root.setBackgroundColor(color);
                        root.requestLayout();
                    }

                    // The adapter shares the values list. It is set before the header is added
                    // below.
                    AlarmAdapter adapter = new AlarmAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, values);
                    mListOfAlarmClocks.setAdapter(adapter);

                    SwipeDismissListViewTouchListener touchListener =
                            new SwipeDismissListViewTouchListener(
                                    mListOfAlarmClocks,
                                    new SwipeDismissListViewTouchListener.DismissCallbacks() {
                                        @Override
                                        public boolean canDismiss(int position) {
                                            return true;
                                        }

                                        @Override
                                        public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                            if (mListOfAlarmClocks != null) {
                                                HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) mListOfAlarmClocks.getAdapter();
                                                if (headerViewListAdapter != null) {
                                                    AlarmAdapter adapter = (AlarmAdapter) headerViewListAdapter.getWrappedAdapter();
                                                    for (int position : reverseSortedPositions) {
                                                        AlarmClock alarmClock = (AlarmClock) adapter.getItem(position);
                                                        adapter.remove(alarmClock);
                                                        datasource.deleteAlarmClockRow(alarmClock);
                                                        stopAlarmClock(alarmClock);
                                                    }
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }
                                        }
                                    });
                    mListOfAlarmClocks.setOnTouchListener(touchListener);

                    // White is the default tint, matching the default text color in getView.
                    int imageColor = preferences.getInt(ICON_COLOR_PREF, Color.WHITE);

                    View header = getLayoutInflater().inflate(R.layout.header_of_list_of_alarmclocks, null);
                    ImageView addNewAlarmClockImage = (ImageView) header.findViewById(R.id.addNewAlarmClockImage);
                    addNewAlarmClockImage.setColorFilter(imageColor, PorterDuff.Mode.MULTIPLY);
                    addNewAlarmClockImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent newAlarmActivity = new Intent(getApplicationContext(), AlarmSetActivity.class);
                            // 291 is the request code that onActivityResult checks before it reads
                            // the new alarm.
                            startActivityForResult(newAlarmActivity, 291);
                        }
                    });
                    // Added as not selectable, so only its image reacts to taps.
                    mListOfAlarmClocks.addHeaderView(header, null, false);
                    // Tapping a row does nothing; rows change only through their switch or a
                    // swipe.
                    mListOfAlarmClocks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        }
                    });

                    // This covers a flag that is already true from an earlier instance. Otherwise
                    // the insets listener adds the footer, and its !roundDislpay test keeps a
                    // second footer from being added once this branch has run.
                    if(isRoundDisplay()){
                        View footer = getLayoutInflater().inflate(android.R.layout.two_line_list_item, null);
                        mListOfAlarmClocks.addFooterView(footer,null,false);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK answer to request 291 carries the "AlarmClock" parcelable.
        if (requestCode == 291 && resultCode == RESULT_OK) {
            AlarmClock mAlarmClock = data.getParcelableExtra("AlarmClock");
            if (mAlarmClock != null) {
                // A match from getFirstSimilarAlarmClock is not stored again. A disabled match is
                // enabled, saved and rescheduled; an enabled match leaves everything unchanged.
                AlarmClock findedAlarmClock = datasource.getFirstSimilarAlarmClock(mAlarmClock);
                if (findedAlarmClock == null) {
                    // Takes the lowest id with no row by probing upward from 0. For example, with
                    // rows 0, 1 and 3 stored, the new alarm gets id 2. The id also keys its
                    // PendingIntent through createSpecialIntent.
                    long id = 0;
                    while (datasource.rowWithIdIsExists(id)) {
                        id++;
                    }
                    mAlarmClock.setId(id);

                    if (mListOfAlarmClocks != null) {
                        HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) mListOfAlarmClocks.getAdapter();
                        AlarmAdapter adapter = (AlarmAdapter) headerViewListAdapter.getWrappedAdapter();
                        adapter.add(mAlarmClock);
                        // Sorting in place puts the new alarm in order without reloading from
                        // storage.
                        adapter.sort(new AlarmClockComparator());
                        adapter.notifyDataSetChanged();

                        datasource.createAlarmClockRow(mAlarmClock);
                        startAlarmClock(mAlarmClock);
                    }
                } else {
                    if (!findedAlarmClock.isEnabled()) {
                        findedAlarmClock.setEnabled(true);
                        datasource.updateAlarmClockRow(findedAlarmClock);
                        startAlarmClock(findedAlarmClock);
                        updateListAlarmClocks();
                    }
                }
            }
        }
    }

    /**
     * As an inner class, it reads the activity's preferences and calls its start, stop, data
     * source and list refresh. It keeps its own reference to the list given to ArrayAdapter.
     * getItem, getCount, add and insert work on that reference, while clear, addAll, remove and
     * sort come from ArrayAdapter, which holds the same list.
     */
    class AlarmAdapter extends ArrayAdapter<AlarmClock> {
        private List<AlarmClock> list = null;
        private SharedPreferences mSharedPreferences;

        public AlarmAdapter(Context context, int resource, List<AlarmClock> objects) {
            super(context, resource, objects);
            list = objects;
            mSharedPreferences =
                    getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused as is; every view in it is overwritten below.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.alarmlist_item, parent, false);
            }
            // Declared final so that the switch listener below edits this row's alarm.
            final AlarmClock alarmClock = list.get(position);

            // Read for each row that is bound, so a changed text color shows as soon as rows are
            // rebound.
            int color = mSharedPreferences.getInt(TEXT_COLOR_PREF, Color.WHITE);

            TextView time = ((TextView) row.findViewById(R.id.time));
            time.setTextColor(color);
            time.setText("");
            // Zero-padded, so hour 7 and minute 5 show as 07:05.
            time.setText(String.format("%02d:%02d", alarmClock.getHour(), alarmClock.getMinute()));

            TextView repeatDays = ((TextView) row.findViewById(R.id.repeatDays));
            repeatDays.setTextColor(color);
            repeatDays.setText("");
            repeatDays.setText(getRepeatDays(alarmClock));

            Switch switchAlarmClock = (Switch) row.findViewById(R.id.switchAlarmClock);
            // Detach the listener first, otherwise setChecked on a recycled row fires onCheckedChanged while scrolling
            switchAlarmClock.setOnCheckedChangeListener(null);
            switchAlarmClock.setChecked(alarmClock.isEnabled());
            switchAlarmClock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The enabled flag is changed in memory, the broadcast is started or
                    // cancelled, and then the row is saved and the list reloaded from storage.
                    alarmClock.setEnabled(isChecked);
                    if (isChecked) {
                        startAlarmClock(alarmClock);
                    } else {
                        stopAlarmClock(alarmClock);
                    }
                    datasource.updateAlarmClockRow(alarmClock);
                    updateListAlarmClocks();
                }
            });

            return row;
        }

        @Override
        public AlarmClock getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        /**
         * Adds to the shared list without notifying; callers call notifyDataSetChanged themselves.
         */
        @Override
        public void add(AlarmClock object) {
            list.add(object);
        }

        @Override
        public void insert(AlarmClock object, int index) {
            list.add(index, object);
        }

        /**
         * Builds a row's second line. The exact masks 31, 96 and 127 each get one word. Any other
         * nonzero mask lists its set days from Monday to Sunday. Mask 0 shows today or tomorrow
         * with a short weekday name while the alarm is enabled, and an empty string while it is
         * disabled.
         */
        public String getRepeatDays(AlarmClock alarmClock) {
            byte repeat = alarmClock.getRepeat();
            String res = "";
            String separator = ", ";
            if (repeat != 0) {
                if (repeat == WEEKDAYS_BIT) {
                    res = getString(R.string.weekdays);
                } else if (repeat == WEEKENDS_BIT) {
                    res = getString(R.string.weekends);
                } else if (repeat == 127) {
                    res = getString(R.string.everyday);
                } else {
                    if ((repeat & MONDAY_BIT) != 0) {
                        res += getString(R.string.short_monday) + separator;
                    }
                    if ((repeat & TUESDAY_BIT) != 0) {
                        res += getString(R.string.short_tuesday) + separator;
                    }
                    if ((repeat & WEDNESDAY_BIT) != 0) {
                        res += getString(R.string.short_wednesday) + separator;
                    }
                    if ((repeat & THURSDAY_BIT) != 0) {
                        res += getString(R.string.short_thursday) + separator;
                    }
                    if ((repeat & FRIDAY_BIT) != 0) {
                        res += getString(R.string.short_friday) + separator;
                    }
                    if ((repeat & SATURDAY_BIT) != 0) {
                        res += getString(R.string.short_saturday) + separator;
                    }
                    if ((repeat & SUNDAY_BIT) != 0) {
                        res += getString(R.string.short_sunday) + separator;
                    }
                    // Drops the trailing two-character separator after the last day. For mask 5
                    // the result is the short Monday string, ", ", then the short Wednesday
                    // string.
                    res = res.substring(0, res.length() - 2);
                }
            } else {
                if (alarmClock.isEnabled()) {
                    String[] daysOfWeek = getResources().getStringArray(R.array.short_days_of_week);
                    Calendar calendar = Calendar.getInstance();
                    int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
                    int nowMinute = calendar.get(Calendar.MINUTE);
                    int hour = alarmClock.getHour();
                    int minute = alarmClock.getMinute();

                    // True once the current time has reached hour:minute. For an alarm at 07:30,
                    // the label says tomorrow at 07:30 or 09:00 and today at 07:29.
                    // getAlarmCalendar uses the same test.
                    if (nowHour >= hour && (nowHour != hour || nowMinute >= minute)) {
                        calendar.add(Calendar.DAY_OF_WEEK, 1);
                        // daysOfWeek is indexed by Calendar.DAY_OF_WEEK, which runs from 1
                        // (Sunday) to 7 (Saturday).
                        res = getString(R.string.tomorrow) + " (" + daysOfWeek[calendar.get(Calendar.DAY_OF_WEEK)] + ")";
                    } else {
                        res = getString(R.string.today) + " (" + daysOfWeek[calendar.get(Calendar.DAY_OF_WEEK)] + ")";
                    }
                }
            }
            return res;
        }
    }

    public void startAlarmClock(AlarmClock alarmClock) {
        startAlarmClockContext(getApplicationContext(), alarmClock);
    }

    /**
     * getNearDay picks the next weekday from the repeat mask, and getAlarmCalendar turns it into
     * an exact date and time. The date's year, month and day are written into the alarm object,
     * and an exact RTC_WAKEUP broadcast to StartAlarmReceiver is registered. Returns the ring
     * time.
     */
    public static Calendar startAlarmClockContext(Context context, AlarmClock alarmClock) {
        Calendar calendar = getAlarmCalendar(getNearDay(alarmClock), alarmClock.getHour(), alarmClock.getMinute(), alarmClock.getSecond());

        alarmClock.setYear(calendar.get(Calendar.YEAR));
        alarmClock.setMonth(calendar.get(Calendar.MONTH));
        alarmClock.setDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH));

        Intent intent = createSpecialIntent(context, alarmClock.getId());
        // All alarms share request code 0. The per-id data URI from createSpecialIntent keeps
        // their PendingIntents apart. Scheduling the same id again matches its existing
        // PendingIntent, so AlarmManager replaces that id's earlier time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager mAlarmManator = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mAlarmManator.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        if (DEBUG) {
            Log.d("START", "----------------(begin #" + alarmClock.getId() + ")----------------");
            Log.d("START", pendingIntent + "");
            Log.d("START", "id = " + alarmClock.getId());
            Log.d("START", getFormatAlarm(calendar));
            Log.d("START", "----------------(end #" + alarmClock.getId() + ")----------------");
        }

        return calendar;
    }

    /**
     * Formats a calendar for the log as weekday - dd.MM.yyyy - HH:mm, with short weekday names
     * from the "ru" locale. MONTH is zero-based, hence the +1, and getShortWeekdays is indexed by
     * DAY_OF_WEEK.
     */
    public static String getFormatAlarm(Calendar calendar) {
        DateFormatSymbols dfs = new DateFormatSymbols(new Locale("ru"));
        String[] daysOfWeek = dfs.getShortWeekdays();

        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        return String.format("%s - %02d.%02d.%d - %02d:%02d", daysOfWeek[day], dayOfMonth, month, year, hour, minute);
    }

    /**
     * Returns the next hour:minute:second on the given weekday, using Calendar's 1 to 7. For
     * EMPTY_WEEK_DAY it returns today if that time is still ahead, or tomorrow otherwise.
     */
    public static Calendar getAlarmCalendar(int dayOfWeek, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        int nowDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        int nowMinute = calendar.get(Calendar.MINUTE);
        if (dayOfWeek != EMPTY_WEEK_DAY) {
            // The target day is earlier in the week than today, so it comes next week. For
            // example, on Wednesday (4) with Monday (2) as the target, 7 - 2 = 5 days are added to
            // reach next Monday, whichever day the locale's week starts on.
            if (dayOfWeek < nowDayOfWeek) {
                calendar.add(Calendar.DAY_OF_WEEK, DAYS_IN_WEEK - (nowDayOfWeek - dayOfWeek));
            } else if (dayOfWeek == nowDayOfWeek) {
                // Today is the target day. Once hour:minute has been reached, the next ring is a
                // full week later; otherwise it is today.
                if (nowHour >= hour && (nowHour != hour || nowMinute >= minute)) {
                    calendar.add(Calendar.DAY_OF_WEEK, DAYS_IN_WEEK);
                } else {
                    calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                }
            } else {
                // The target comes later this week, so the gap is added. For example, Monday (2)
                // to Friday (6) adds 4 days.
                calendar.add(Calendar.DAY_OF_WEEK, -(nowDayOfWeek - dayOfWeek));
            }
        } else {
            // No fixed day: moves to tomorrow once hour:minute has been reached today.
            if (nowHour >= hour && (nowHour != hour || nowMinute >= minute)) {
                calendar.add(Calendar.DAY_OF_WEEK, 1);
            }
        }
        // The day shifts above are counted from now, and only the clock fields are replaced here.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        return calendar;
    }

    /**
     * Returns the weekday of the earliest coming ring among the days set in the repeat mask. It
     * starts from a bound 14 days ahead, which any real candidate, at most 7 days away, beats.
     * With mask 0 every slot is 0 and skipped, so the fallback gives today or tomorrow. Example:
     * mask 17 (Monday and Friday), Wednesday 10:00, alarm at 08:00. Monday is 5 days away and
     * Friday 2, so Calendar.FRIDAY (6) is returned.
     */
    public static int getNearDay(AlarmClock alarmClock) {
        Calendar currentCalendar = null;
        boolean isSet = false;
        currentCalendar = Calendar.getInstance();
        currentCalendar.add(Calendar.DAY_OF_WEEK, DAYS_IN_WEEK * 2);
        for (int day : getDays(alarmClock.getRepeat())) {
            if (day == EMPTY_WEEK_DAY) continue;
            Calendar calendar = getAlarmCalendar(day, alarmClock.getHour(), alarmClock.getMinute(), alarmClock.getSecond());
            if (currentCalendar.getTimeInMillis() > calendar.getTimeInMillis()) {
                currentCalendar = calendar;
                isSet = true;
            }
        }
        if (!isSet) {
            currentCalendar = getAlarmCalendar(EMPTY_WEEK_DAY, alarmClock.getHour(), alarmClock.getMinute(), alarmClock.getSecond());
        }
        return currentCalendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Turns the repeat bitmask (Monday = 1 up to Sunday = 64) into Calendar day constants in
     * Monday-to-Sunday order. The array always has 7 slots, and the tail is left at 0. For
     * example, 65 gives {MONDAY, SUNDAY, 0, 0, 0, 0, 0}.
     */
    public static int[] getDays(byte repeat) {
        int[] res = new int[DAYS_IN_WEEK];
        if (repeat != 0) {
            int index = 0;
            if ((repeat & MONDAY_BIT) != 0) {
                res[index++] = Calendar.MONDAY;
            }
            if ((repeat & TUESDAY_BIT) != 0) {
                res[index++] = Calendar.TUESDAY;
            }
            if ((repeat & WEDNESDAY_BIT) != 0) {
                res[index++] = Calendar.WEDNESDAY;
            }
            if ((repeat & THURSDAY_BIT) != 0) {
                res[index++] = Calendar.THURSDAY;
            }
            if ((repeat & FRIDAY_BIT) != 0) {
                res[index++] = Calendar.FRIDAY;
            }
            if ((repeat & SATURDAY_BIT) != 0) {
                res[index++] = Calendar.SATURDAY;
            }
            if ((repeat & SUNDAY_BIT) != 0) {
                res[index++] = Calendar.SUNDAY;
            }
        }
        return res;
    }

    /**
     * Builds one alarm's broadcast intent. The id goes both in the "AlarmClockId" extra and in the
     * data URI /id/<id>. Intents are compared by their data but not their extras, so it is the URI
     * that keeps different ids' PendingIntents apart.
     */
    public static Intent createSpecialIntent(Context context, long id) {
        Intent intent = new Intent(context, StartAlarmReceiver.class);
        intent.putExtra("AlarmClockId", id);
        intent.setData(Uri.parse("/id/" + id));
        return intent;
    }

    public void stopAlarmClock(AlarmClock alarmClock) {
        Intent intent = createSpecialIntent(this, alarmClock.getId());
        stopAlarmClockIntent(getApplicationContext(), intent, alarmClock);
    }

    public static void stopAlarmClockContext(Context context, AlarmClock alarmClock) {
        Intent intent = createSpecialIntent(context, alarmClock.getId());
        stopAlarmClockIntent(context, intent, alarmClock);
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so the cancel happens
     * only for a registered alarm. The method still works out the next ring from now and writes
     * its year, month and day into the alarm object, as start does, and it logs when DEBUG is
     * true.
     */
    public static void stopAlarmClockIntent(Context context, Intent intent, AlarmClock alarmClock) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        AlarmManager mAlarmManator = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (pendingIntent != null) {
            mAlarmManator.cancel(pendingIntent);
        }
        Calendar calendar = getAlarmCalendar(getNearDay(alarmClock), alarmClock.getHour(), alarmClock.getMinute(), alarmClock.getSecond());

        alarmClock.setYear(calendar.get(Calendar.YEAR));
        alarmClock.setMonth(calendar.get(Calendar.MONTH));
        alarmClock.setDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH));

        if (DEBUG) {
            Log.d("STOP", "----------------(begin #" + alarmClock.getId() + ")----------------");
            Log.d("STOP", pendingIntent + "");
            Log.d("STOP", "id = " + alarmClock.getId());
            Log.d("STOP", getFormatAlarm(calendar));
            Log.d("STOP", "----------------(end #" + alarmClock.getId() + ")----------------");
        }
    }

    @Override
    protected void onResume() {
        // onStop closes the data source, so it is reopened here before any read.
        if (!datasource.isOpen()) {
            datasource.open();
        }
        // A new adapter over freshly read rows replaces the old one, so changes made elsewhere
        // show on return. This is skipped while the stub has not inflated the list; in that case
        // onCreate's callback builds the adapter.
        if (mListOfAlarmClocks != null) {
            List<AlarmClock> values = datasource.getSortedAllAlarmClocks();
            AlarmAdapter adapter = new AlarmAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, values);
            mListOfAlarmClocks.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Storage is closed while the activity is hidden. The finish() at the end keeps the
        // activity from staying in the background, so a return to it runs onCreate again.
        if (datasource.isOpen()) {
            datasource.close();
        }
        super.onStop();
        if (DEBUG) {
            device.disconnect();
        }
        finish();
    }
}
