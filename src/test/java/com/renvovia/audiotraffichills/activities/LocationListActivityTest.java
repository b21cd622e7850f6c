/*
 * Tests LocationListActivity as it is opened from MainActivity's location button. The @Before step
 * launches the main screen at the fixed coordinates, takes the intent the button started, stops
 * the main screen and builds the list from that intent. The helpers tap rows, find the single
 * highlighted row and bring the main screen back in lifecycle order. The tests check that both the
 * title and back load the chosen location, that an unchanged choice keeps the report playing, and
 * that recreation keeps the pending choice.
 */
package com.renvovia.audiotraffichills.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovia.audiotraffichills.AppHost;
import com.renvovia.audiotraffichills.AudiotrafficApplication;
import com.renvovia.audiotraffichills.R;
import com.renvovia.audiotraffichills.adapters.LocationsAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocationListActivityTest {

    private final AudiotrafficApplication app = (AudiotrafficApplication) RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ActivityController<LocationListActivity> locations;

    /**
     * Opens the location list from the main screen, in Tampa.
     */
    @Before
    public void openLocations() {
        main = AppHost.launch(AppHost.FIX_LAT, AppHost.FIX_LNG);
        main.get().findViewById(R.id.locationBtn).performClick();
        // The started intent is reused so the list receives exactly the extras MainActivity sent.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Main is paused and stopped as it would be when the list covers it; backToMain later
        // restarts it.
        main.pause().stop();
        locations = Robolectric.buildActivity(LocationListActivity.class, intent).setup();
    }

    private ListView list() {
        return locations.get().findViewById(R.id.locListView);
    }

    private void tap(int position) {
        // The view, position and id all come from the list's own adapter, so the click reaches the
        // item listener as a real tap would.
        list().performItemClick(list().getAdapter().getView(position, null, list()), position, list().getAdapter().getItemId(position));
    }

    private int highlighted() {
        LocationsAdapter adapter = (LocationsAdapter) list().getAdapter();
        int found = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A row counts as highlighted when its background was created from R.drawable.cellbg;
            // the inner assertion fails the test if a second row also matches.
            if (shadowOf(adapter.getView(i, null, list()).getBackground()).getCreatedFromResId() == R.drawable.cellbg) {
                assertEquals(-1, found);
                found = i;
            }
        }
        return found;
    }

    private void backToMain() {
        assertTrue(locations.get().isFinishing());
        // Main is restarted and resumed before the list is destroyed, which is the order Android
        // uses when the top activity finishes.
        main.restart().resume();
        locations.pause().stop().destroy();
    }

    @Test
    public void titleLoadsTheChosenLocationOnTheMainScreen() {
        assertEquals(4, list().getAdapter().getCount());
        // Row 0 starts highlighted; titleWithTheSameLocationKeepsPlaying leaves that choice
        // unchanged.
        assertEquals(0, highlighted());
        tap(1);
        assertEquals(1, highlighted());
        locations.get().findViewById(R.id.locaionListTitle).performClick();
        // Choosing another location stops the report as soon as the title is pressed, before the
        // main screen is back.
        assertFalse(app.isTrafficReportPlaying());
        backToMain();
        TextView location = main.get().findViewById(R.id.locationBtn);
        AppHost.runUntil("Brandon's reports", () -> location.getText().toString().equals("Brandon"));
        // Brandon's reports hold two bulletins.
        assertEquals(2, ((ListView) main.get().findViewById(R.id.bulletinListView)).getAdapter().getCount());
    }

    @Test
    public void titleWithTheSameLocationKeepsPlaying() {
        locations.get().findViewById(R.id.locaionListTitle).performClick();
        backToMain();
        // Without a tap the choice stays on row 0, so the report that was already playing keeps
        // running.
        assertTrue(app.isTrafficReportPlaying());
    }

    @Test
    public void backAlsoLoadsTheChosenLocation() {
        tap(3);
        locations.get().onBackPressed();
        assertFalse(app.isTrafficReportPlaying());
        backToMain();
        TextView location = main.get().findViewById(R.id.locationBtn);
        AppHost.runUntil("Riverview's reports", () -> location.getText().toString().equals("Riverview"));
    }

    @Test
    public void recreationKeepsThePendingChoice() {
        tap(2);
        // recreate goes through saving and restoring instance state, so the tapped row must
        // survive it.
        locations.recreate();
        assertEquals(2, highlighted());
    }
}
