/*
 * Lists the available locations and lets the user pick one. The pick is committed only when the
 * user leaves this screen. Tapping a row only marks it in the adapter. The title click and the
 * back key both pass the marked id to changeLocation; a true result stops playback and requests
 * reports for the new location before the screen finishes. Reports that load while the screen is
 * open refill the list and reset the mark to the server's current location.
 */
package com.renvovia.audiotraffichills.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovia.audiotraffichills.R;
import com.renvovia.audiotraffichills.adapters.LocationsAdapter;
import com.renvovia.audiotraffichills.flurry.FlurryAnalyticsWrapper;
import com.renvovia.audiotraffichills.models.LocationModel;
import com.renvovia.audiotraffichills.models.ReportsModel;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

public class LocationListActivity extends BaseActivity {

    /**
     * Bundle key for the location id that is marked but not yet committed.
     */
    private static final String SELECTED_LOCATION_STATE_KEY = "selectedLocation";

    private TextView navTitleTxtView;
    private ListView locListsView;
    private LocationsAdapter adapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_list);
        navTitleTxtView = (TextView) findViewById(R.id.locaionListTitle);
        locListsView = (ListView) findViewById(R.id.locListView);
        adapter = new LocationsAdapter(this);
        locListsView.setBackgroundColor(Color.TRANSPARENT);
        locListsView.setAdapter(adapter);
        locListsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                FlurryAnalyticsWrapper.onEvent(FlurryAnalyticsWrapper.FlurryEvent.LOCATION_SELECTED);
                // Only the adapter changes here; nothing is sent until the screen is left.
                // Invalidating makes the list rebuild its rows, so the old mark disappears and the
                // new one shows.
                adapter.setSelectedLocationId(id);
                adapter.notifyDataSetInvalidated();
            }
        });
        navTitleTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                FlurryAnalyticsWrapper.onEvent(FlurryAnalyticsWrapper.FlurryEvent.BACK_FROM_LOCATION);
                // When the location really changed, the old report stops and reports for the new
                // place are requested. The reply goes to whichever screen is the data listener
                // when it arrives.
                if (changeLocation(adapter.getSelectedLocationId())) {
                    stopPlayback();
                    loadReports();
                }
                finish();
            }
        });
        // onReportsLoaded fills both the rows and the current-location mark.
        loadReports();
        // Restores the pending choice across recreation, after cached reports have set the
        // current location. A later report load from the server may overwrite it.
        if (savedInstanceState != null) {
            adapter.setSelectedLocationId(savedInstanceState.getLong(SELECTED_LOCATION_STATE_KEY));
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even if no row was tapped, so recreation restores whatever id the adapter held.
        outState.putLong(SELECTED_LOCATION_STATE_KEY, adapter.getSelectedLocationId());
    }

    @Override
    public void onReportsLoaded(final ReportsModel reportsModel) {
        super.onReportsLoaded(reportsModel);
        // A current location from the server replaces any pending tap. A null location leaves the
        // mark as it is.
        final LocationModel currentLocation = reportsModel.getCurrentLocation();
        if (currentLocation != null) {
            adapter.setSelectedLocationId(currentLocation.getId());
        }
        final List<LocationModel> locations = reportsModel.getLocations();
        // A null list keeps the old rows, while an empty list clears them.
        if (locations != null) {
            adapter.clear();
            adapter.addAllItems(locations);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAnalyticsWrapper.onStartSession(this);
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAnalyticsWrapper.onEndSession(this);
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity. As with the title, a new location
        // stops current playback and requests its reports.
        super.onBackPressed();
        FlurryAnalyticsWrapper.onEvent(FlurryAnalyticsWrapper.FlurryEvent.BACK_FROM_LOCATION);
        if (changeLocation(adapter.getSelectedLocationId())) {
            stopPlayback();
            loadReports();
        }
        finish();
    }

}
