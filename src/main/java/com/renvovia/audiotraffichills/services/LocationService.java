/*
 * Tracks the device location from the network and GPS providers as a bound service, keeping the
 * best fix and passing its coordinates to one Listener. Fixes arrive through onLocationChanged,
 * both from the last-known locations read in onCreate and from requested updates, and
 * isBetterLocation decides whether a fix replaces currentLocation. An accepted fix is marked as
 * not yet notified. sendCurrentLocationIfNeed delivers it once, as soon as a listener is set and a
 * connected network is reported. A connectivity broadcast receiver keeps isInternetConnected
 * current and retries delivery on each change. Clients reach the instance through LocationBinder
 * and then call setListener.
 */
package com.renvovia.audiotraffichills.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class LocationService extends Service implements LocationListener {

    public static String TAG = LocationService.class.getSimpleName();

    public interface Listener {
        void onLocationChanged(double latitude, double longitude);
    }

    public class LocationBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    /**
     * Two minutes in milliseconds; a fix newer or older than the current one by more than this is
     * judged by time alone.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * A zero minimum time together with the 100-metre minimum distance means updates come as often
     * as a provider produces them, but only after that much movement.
     */
    private static final long MIN_MILLIS = 0;
    private static final float MIN_DISTANCE = 100.0f;

    private final LocationBinder binder = new LocationBinder();

    private Location currentLocation;
    private LocationManager locationManager;
    private Listener listener;
    /**
     * Set once currentLocation has been sent to the listener; it is reset whenever currentLocation
     * is replaced, so each accepted fix is sent at most once.
     */
    private boolean currentLocationNotified;
    private boolean isInternetConnected;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A missing active network counts as disconnected.
            isInternetConnected = activeNetwork != null && activeNetwork.isConnected();
            sendCurrentLocationIfNeed();
        }
    };

    public void setListener(Listener listener) {
        this.listener = listener;
        // A listener set after a fix was accepted receives that fix at once, if the network is
        // connected.
        sendCurrentLocationIfNeed();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Calling the receiver directly sets isInternetConnected before any fix is processed; the
        // receiver reads connectivity from ConnectivityManager and ignores the intent it is given.
        connectivityReceiver.onReceive(this, new Intent());

        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // getLastKnownLocation may return null, which onLocationChanged ignores.
        Location lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        onLocationChanged(lastKnown);
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Log.d(TAG, "Network provider disabled");
        } else {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_MILLIS, MIN_DISTANCE, this);
            Log.d(TAG, "Requested updates by network provider ");
        }
        // The GPS last-known fix is checked after the network one and replaces it only if
        // isBetterLocation prefers it.
        lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        onLocationChanged(lastKnown);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.d(TAG, "GPS provider disabled");
        } else {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_MILLIS, MIN_DISTANCE, this);
            Log.d(TAG, "Requested updates by gps provider ");
        }
    }

    private void sendCurrentLocationIfNeed() {
        // All four conditions must hold; otherwise the fix stays pending until the next new fix,
        // setListener call or connectivity change.
        if (currentLocation != null && !currentLocationNotified && listener != null && isInternetConnected) {
            listener.onLocationChanged(currentLocation.getLatitude(), currentLocation.getLongitude());
            currentLocationNotified = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            Log.d(TAG, "Listener removed");
        }
        // The receiver is registered in onCreate, so it is unregistered here.
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it; the
        // service's work runs while it is bound.
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            Log.d(TAG, "onLocationChanged " + location.getLatitude() + "; " + location.getLongitude());
            if (isBetterLocation(location)) {
                Log.d(TAG, "Location is better");
                currentLocation = location;
                // A worse fix leaves both currentLocation and this flag unchanged, so the fix
                // already sent is not sent again.
                currentLocationNotified = false;
                sendCurrentLocationIfNeed();
            } else {
                Log.d(TAG, "Location is worse");
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "onStatusChanged provider: " + provider + "; status: " + status + "; extras: " + extras);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "onProviderEnabled provider: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "onProviderDisabled provider: " + provider);
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     */
    protected boolean isBetterLocation(Location location) {
        boolean isBetterLocation;
        if(currentLocation == null) {
            // A new location is always better than no location
            isBetterLocation = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentLocation.getTime();
            // Worked example: a fix 180000 ms newer gives timeDelta 180000, which exceeds 120000,
            // so it is accepted whatever its accuracy.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            if (isSignificantlyNewer) {
                isBetterLocation = true;
                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                isBetterLocation = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isBetterLocation = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetterLocation = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetterLocation = true;
                } else {
                    isBetterLocation = false;
                }
            }
        }
        return isBetterLocation;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        return provider1 == null ? provider2 == null : provider1.equals(provider2);
    }

}
