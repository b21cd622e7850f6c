/*
 * Finds the device position once, blocking the calling thread until a first fix arrives or fifteen
 * seconds pass, then stores the fix or the default coordinates for the getters. defineLocation
 * picks the first enabled provider (network, then GPS, then passive), starts a HandlerThread whose
 * Looper receives updates, and waits on a one-permit Semaphore. The thread takes that permit as it
 * starts and returns it in quit. quit runs after the first location update or when the caller
 * times out.
 */
package com.renvovia.audiotraffichills;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class LocationHelper {

    /**
     * Fallback position used when no fix can be obtained; the application also sends it with its
     * network requests.
     */
    public static final double DEFAULT_LNG = -82.35;
    public static final double DEFAULT_LAT = 27.91;

    private static final int MAX_DEFINE_SECONDS = 15;
    /**
     * One hour and 10 meters between updates; the first update ends the wait and removes updates,
     * so these values only keep later updates rare.
     */
    private static final int LOCATION_UPDATE_MS = 1000 * 60 * 60;
    private static final int LOCATION_UPDATE_METERS = 10;

    private static final String TAG = LocationHelper.class.getSimpleName();

    /**
     * Created per call and shared with the listener thread, which holds its single permit while a
     * fix is pending.
     */
    private Semaphore semaphore;
    /**
     * Set only while defineLocation runs, because the listener thread reads it to register and
     * remove updates.
     */
    private LocationManager locationManager;

    /**
     * Zero until a call stores a fix or the defaults.
     */
    private double definedLng;
    private double definedLat;

    private final Context context;
    private HandlerThread listenerThread;

    public LocationHelper(Context context) {
        this.context = context;
    }

    public void defineLocation() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        String provider = null;

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            provider = LocationManager.PASSIVE_PROVIDER;
        }

        // With no enabled provider the defaults are stored at once and nothing waits.
        if (provider == null) {
            onLocationDefineFailed();
        } else {
            semaphore = new Semaphore(1);
            // start() takes the only permit on this calling thread, so the tryAcquire below blocks
            // until quit releases it.
            listenerThread = new LocationHandlerThread(provider);
            listenerThread.start();

            try {
                // Example: a fix after 3 seconds releases the permit, and tryAcquire returns true
                // with the fix stored; no fix within 15 seconds returns false, and quitting here
                // removes updates before the defaults are written.
                if (!semaphore.tryAcquire(1, MAX_DEFINE_SECONDS, TimeUnit.SECONDS)) {
                    listenerThread.quit();
                    onLocationDefineFailed();
                }
            } catch (InterruptedException e) {
                // An interrupted wait writes neither a fix nor defaults, so the previous
                // coordinates remain.
                e.printStackTrace();
            }

            // Cleanup runs on every path; the next call builds a new semaphore and thread.
            listenerThread.interrupt();
            listenerThread = null;
            semaphore = null;
        }

        locationManager = null;
    }

    private void onLocationDefined(double lat, double lng) {
        Log.d(TAG, "Location defined.");
        definedLng = lng;
        definedLat = lat;
    }

    private void onLocationDefineFailed() {
        Log.e(TAG, "Failed to define location. Setting defaults.");
        definedLng = DEFAULT_LNG;
        definedLat = DEFAULT_LAT;
    }

    public double getDefinedLat() {
        return definedLat;
    }

    public double getDefinedLng() {
        return definedLng;
    }

    private final class LocationHandlerThread extends HandlerThread implements LocationListener {
        private final String selectedProvider;

        public LocationHandlerThread(String selectedProvider) {
            super("LocationHandlerThread");
            this.selectedProvider = selectedProvider;
        }

        /**
         * Acquiring before the Looper exists guarantees the permit is held before any update can
         * call quit.
         */
        @Override
        public synchronized void start() {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.start();
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();

            Log.d(TAG, "Requesting location updates");

            // Passing this thread's Looper delivers onLocationChanged on the listener thread, not
            // on the thread that called defineLocation.
            locationManager.requestLocationUpdates(selectedProvider, LOCATION_UPDATE_MS, LOCATION_UPDATE_METERS,
                    this,
                    Looper.myLooper());
        }

        /**
         * Releasing the permit wakes the waiting caller, which then clears locationManager, so
         * updates are removed first.
         */
        @Override
        public boolean quit() {
            locationManager.removeUpdates(this);
            semaphore.release();
            return super.quit();
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                LocationHelper.this.onLocationDefined(location.getLatitude(), location.getLongitude());
            } else {
                onLocationDefineFailed();
            }
            // Quitting after the first callback, whatever it held, removes updates and releases
            // the waiting caller.
            quit();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            //nop
        }

        @Override
        public void onProviderEnabled(String provider) {
            //nop
        }

        @Override
        public void onProviderDisabled(String provider) {
            //nop
        }
    }
}
