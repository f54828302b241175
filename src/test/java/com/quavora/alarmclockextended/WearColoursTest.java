/*
 * Checks that colours a paired phone sends over the Wear data layer are saved to the app's
 * preferences and applied to the list, wizard and ringing screens. phonePuts plays the phone: it
 * puts one int under a path and key through the Wearable data API, then idles so the app's data
 * listener can react. Each colour travels under a path and key of the same name, such as /bg_color
 * and bg_color. The tests then read MainActivity.PREFS_NAME and the views' backgrounds, text
 * colours and colour filters.
 */
package com.quavora.alarmclockextended;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WearColoursTest {
    @After
    public void close() {
        App.closeAll();
    }

    /** The phone puts a data item whose DataMap holds value under key. */
    private static void phonePuts(String path, String key, int value) {
        // connect() comes before putDataItem so the put goes through a connected client; idle(100)
        // afterwards gives the app's listener time to run.
        GoogleApiClient phone = new GoogleApiClient.Builder(App.context()).addApi(Wearable.API).build();
        phone.connect();
        PutDataMapRequest request = PutDataMapRequest.create(path);
        request.getDataMap().putInt(key, value);
        Wearable.DataApi.putDataItem(phone, request.asPutDataRequest());
        phone.disconnect();
        App.idle(100);
    }

    private static SharedPreferences prefs() {
        return App.context().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Screens paint their background with a plain colour, so the cast holds; any other drawable
     * type would throw ClassCastException.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void coloursFromThePhoneAreStoredAndPaintEveryScreen() throws Exception {
        // One stored alarm gives the list a row to colour.
        App.store(0, true, 17, 7, 30);
        MainActivity main = App.launch().get();
        phonePuts("/bg_color", "bg_color", 0xFF203040);
        phonePuts("/text_color", "text_color", 0xFFFFEE00);
        phonePuts("/icon_color", "icon_color", 0xFF00FF00);

        assertEquals(0xFF203040, prefs().getInt("bg_color", 0));
        assertEquals(0xFFFFEE00, prefs().getInt("text_color", 0));
        assertEquals(0xFF00FF00, prefs().getInt("icon_color", 0));
        ListView list = (ListView) main.findViewById(R.id.listOfAlarmClocks);
        assertEquals(0xFF203040, background((View) list.getParent()));
        // Row text takes text_color, and the add image is tinted with icon_color in MULTIPLY mode.
        assertEquals(0xFFFFEE00, ((TextView) list.getChildAt(1).findViewById(R.id.time)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY),
                ((ImageView) main.findViewById(R.id.addNewAlarmClockImage)).getColorFilter());

        // Screens opened after the puts read the stored colours: the wizard's pager parent and day
        // labels, then the ringing screen.
        AlarmSetActivity wizard = App.<AlarmSetActivity>start(new Intent(main, AlarmSetActivity.class)).get();
        assertEquals(0xFF203040, background((View) wizard.findViewById(R.id.pager).getParent()));
        assertEquals(0xFFFFEE00, ((TextView) wizard.findViewById(R.id.mondayCheckBox)).getCurrentTextColor());
        // Arms alarm 0 so App.fire can open its ringing screen.
        MainActivity.startAlarmClockContext(App.context(), App.stored(0));
        AlarmedActivity ringing = App.fire(0).get();
        assertEquals(0xFF203040, background(ringing.findViewById(R.id.mainLayout)));
        assertEquals(0xFFFFEE00, ((TextView) ringing.findViewById(R.id.timeTextView)).getCurrentTextColor());
    }

    @Test
    public void theIconColourReachesTheAddButtonWhileTheListIsScrolledDown() throws Exception {
        // Twelve alarms, 06:00 to 06:11, make the list long enough to scroll.
        for (int minute = 0; minute < 12; minute++) {
            App.store(minute, true, 0, 6, minute);
        }
        MainActivity main = App.launch().get();
        ListView list = (ListView) main.findViewById(R.id.listOfAlarmClocks);
        list.setSelection(12);
        App.idle(100);
        // The list must really be scrolled down when icon_color arrives.
        assertTrue(list.getFirstVisiblePosition() > 0);

        phonePuts("/icon_color", "icon_color", 0xFF00FF00);
        // Scrolling back must show the add image with the filter that arrived while the list was
        // scrolled.
        list.setSelection(0);
        App.idle(100);
        assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY),
                ((ImageView) main.findViewById(R.id.addNewAlarmClockImage)).getColorFilter());
    }

    @Test
    public void mainFragmentShowsTheVersionAndSendsThePhoneColour() throws Exception {
        // Seeds a second preferences file, ...mobile.Preferences. The test expects launch to copy
        // its bg_color into PREFS_NAME and paint the list with it.
        App.context().getSharedPreferences("com.quavora.alarmclockextended.mobile.Preferences", Context.MODE_PRIVATE)
                .edit().putInt("bg_color", 0xFF405060).commit();
        MainActivity main = App.launch().get();

        assertEquals("v. 1.0", ((TextView) main.findViewById(R.id.versionTextView)).getText().toString());
        assertEquals(0xFF405060, prefs().getInt("bg_color", 0));
        assertEquals(0xFF405060, background((View) main.findViewById(R.id.listOfAlarmClocks).getParent()));
    }

    @Test
    public void noColourOtherPathsAndAStoppedListChangeNothing() throws Exception {
        ActivityController<MainActivity> main = App.launch();
        // A fresh launch has no colour stored.
        assertFalse(prefs().contains("bg_color"));

        phonePuts("/other", "other", 0xFF203040);
        // A path other than the colour paths stores nothing at all, not even under its own key.
        assertEquals(0, prefs().getAll().size());

        // Once the activity is stopped, a colour put is no longer stored.
        main.pause().stop();
        phonePuts("/bg_color", "bg_color", 0xFF203040);
        assertFalse(prefs().contains("bg_color"));
    }
}
