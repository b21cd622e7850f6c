/*
 * Checks LocationService.isBetterLocation against a stored 50 m GPS fix taken at NOW. The cases
 * vary age by one or three minutes, accuracy and provider. They show that a three-minute
 * difference decides on age alone, while within one minute accuracy and provider decide.
 */
package com.renvovia.audiotraffichills.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private static final long NOW = 1_000_000_000L;
    /**
     * One minute in milliseconds, matching the unit Location.setTime uses.
     */
    private static final long MINUTE = 60 * 1000;

    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void isBetterLocationWeighsAgeAccuracyAndProvider() {
        LocationService service = Robolectric.setupService(LocationService.class);
        // With no fix stored yet, any fix counts as better.
        assertTrue(service.isBetterLocation(fix("gps", NOW, 50)));
        // onLocationChanged stores the GPS fix at 50 m that every later case is compared with.
        service.onLocationChanged(fix("gps", NOW, 50));
        // Three minutes newer wins even at 1000 m accuracy from another provider, and three
        // minutes older loses even at 1 m.
        assertTrue("significantly newer", service.isBetterLocation(fix("network", NOW + 3 * MINUTE, 1000)));
        assertFalse("significantly older", service.isBetterLocation(fix("gps", NOW - 3 * MINUTE, 1)));
        assertTrue("more accurate", service.isBetterLocation(fix("network", NOW - MINUTE, 10)));
        assertTrue("newer, as accurate", service.isBetterLocation(fix("network", NOW + MINUTE, 50)));
        // At 150 m against 50 m, a fix one minute newer wins only from the same provider, while
        // 300 m loses even from the same provider.
        assertTrue("newer, a little less accurate, same provider", service.isBetterLocation(fix("gps", NOW + MINUTE, 150)));
        assertFalse("newer, less accurate, other provider", service.isBetterLocation(fix("network", NOW + MINUTE, 150)));
        assertFalse("newer, far less accurate", service.isBetterLocation(fix("gps", NOW + MINUTE, 300)));
        assertFalse("older, as accurate", service.isBetterLocation(fix("gps", NOW - MINUTE, 50)));
    }
}
