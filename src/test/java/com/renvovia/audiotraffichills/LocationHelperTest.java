/*
 * Checks that defineLocation falls back to LocationHelper.DEFAULT_LAT and DEFAULT_LNG when the
 * network, GPS and passive providers are all disabled in the shadow LocationManager.
 */
package com.renvovia.audiotraffichills;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

    @Test
    public void noProviderFallsBackToTheDefaultCoordinates() {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            // Each of the three providers is switched off, so none of them can supply a fix and
            // only the defaults remain.
            shadowOf(manager).setProviderEnabled(provider, false);
        }
        LocationHelper helper = new LocationHelper(RuntimeEnvironment.getApplication());
        helper.defineLocation();
        assertEquals(LocationHelper.DEFAULT_LAT, helper.getDefinedLat(), 0);
        assertEquals(LocationHelper.DEFAULT_LNG, helper.getDefinedLng(), 0);
    }
}
