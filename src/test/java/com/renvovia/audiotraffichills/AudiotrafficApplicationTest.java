/*
 * Runs the app against AppHost's server and checks two behaviours. AudiotrafficApplication answers
 * repeated loads from what it already holds until changeLocation reports a change. A bulletin
 * recorded as played before launch loses its new mark and ranks after the remaining new one.
 */
package com.renvovia.audiotraffichills;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.renvovia.audiotraffichills.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudiotrafficApplicationTest {

    private final AudiotrafficApplication app = (AudiotrafficApplication) RuntimeEnvironment.getApplication();

    @Test
    public void loadedDataIsCachedUntilAnotherLocationIsChosen() {
        AppHost.launch(AppHost.FIX_LAT, AppHost.FIX_LNG);
        List<String> calls = new ArrayList<>();
        // A dynamic proxy implements every DataListener method and records only the method name,
        // in call order, so the assertions can check which callbacks fired and when.
        app.setDataListener((AudiotrafficApplication.DataListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AudiotrafficApplication.DataListener.class}, (proxy, method, args) -> calls.add(method.getName())));
        // Cached results come back at once; the server's only after the main looper runs.
        app.loadSponsor();
        app.loadBanner();
        // changeLocation(1) returns false and the loadReports after it still answers at once.
        // Location 2 returns true, and its loadReports adds nothing until the looper runs.
        assertFalse(app.changeLocation(1));
        app.loadReports();
        assertEquals(asList("onSponsorLoaded", "onBannerLoaded", "onReportsLoaded"), calls);
        assertTrue(app.changeLocation(2));
        app.loadReports();
        assertEquals(3, calls.size());
        AppHost.runUntil("the reports", () -> calls.size() == 4);
        assertEquals("onReportsLoaded", calls.get(3));
    }

    @Test
    public void playedBulletinIsNoLongerNew() {
        // Stored before launch, so the played set is already in place when the first reports
        // answer is shown.
        AudioTrafficPreferenceManager.addPlayedBulletinId(app, 11);
        MainActivity main = AppHost.launch(AppHost.FIX_LAT, AppHost.FIX_LNG).get();
        ListView list = main.findViewById(R.id.bulletinListView);
        // Bulletin 13 is the only new one left, so it comes first.
        assertEquals(13, list.getAdapter().getItemId(0));
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.bulletInNewIcon).getVisibility());
        assertEquals(11, list.getAdapter().getItemId(1));
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.bulletInNewIcon).getVisibility());
    }
}
