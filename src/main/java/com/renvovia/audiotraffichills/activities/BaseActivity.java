/*
 * Base class for the app's screens: it forwards data and playback requests to the shared
 * application object and receives the application's loading callbacks. Each instance makes itself
 * the application's single data listener in onCreate and onStart. In onStop or onDestroy it gives
 * that role up, but only if it still holds it, so the most recently started screen gets the
 * callbacks. Every subclass except the splash screen also binds to the location service, becomes
 * the service's listener once connected, and sends each location change to the network provider
 * with the device's Android ID. When the user leaves for another app, playback stops.
 */
package com.renvovia.audiotraffichills.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.renvovia.audiotraffichills.AudiotrafficApplication;
import com.renvovia.audiotraffichills.models.BannerModel;
import com.renvovia.audiotraffichills.models.ReportsModel;
import com.renvovia.audiotraffichills.models.SponsorModel;
import com.renvovia.audiotraffichills.providers.PlaybackProvider;
import com.renvovia.audiotraffichills.services.LocationService;

import java.util.List;

/**
 * All callback methods from both interfaces are empty here, so a subclass overrides only the ones
 * it needs.
 */
public abstract class BaseActivity extends Activity implements AudiotrafficApplication.DataListener, LocationService.Listener {

    /**
     * One instance is shared by every activity in the process. getImageLoader creates it on first
     * use, so all screens share one request queue.
     */
    private static ImageLoader imageLoader;

    private AudiotrafficApplication getAudiotrafficApplication() {
        return (AudiotrafficApplication) getApplication();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the bundle to the application, which pairs with saveState in onSaveInstanceState.
        // The bundle is null on a first launch.
        getAudiotrafficApplication().restoreState(savedInstanceState);
        // The application holds one listener at a time, and a call with null clears it. Setting
        // the listener here replaces whichever screen held it before.
        if (!getAudiotrafficApplication().isDataListener(this)) {
            getAudiotrafficApplication().setDataListener(this);
        }
        // BIND_AUTO_CREATE creates the service if it is not running. onDestroy skips unbinding for
        // the same class, so binds and unbinds stay paired.
        if (!(this instanceof SplashActivity)) {
            Intent i= new Intent(this, LocationService.class);
            bindService(i, connection, Context.BIND_AUTO_CREATE);
        }
    }

    protected ImageLoader getImageLoader() {
        // The cache below stores nothing, and getBitmap always returns null. Every lookup
        // therefore misses, and the loader fetches each image through the request queue.
        if (imageLoader == null) {
            // The queue gets the application context, not the activity. The loader lives in a
            // static field, and this keeps it from holding on to the screen that created it.
            imageLoader = new ImageLoader(Volley.newRequestQueue(getApplicationContext()), new ImageLoader.ImageCache() {
                @Override
                public void putBitmap(String key, Bitmap bitmap) {
                }

                @Override
                public Bitmap getBitmap(String key) {
                    return null;
                }
            });
        }
        return imageLoader;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        getAudiotrafficApplication().saveState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the role only while this screen still holds it. A newer screen that has already
        // registered stays registered.
        if (getAudiotrafficApplication().isDataListener(this)) {
            getAudiotrafficApplication().setDataListener(null);
        }
        // The splash screen never binds to the location service
        if (!(this instanceof SplashActivity)) {
            unbindService(connection);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Takes the role back when this screen returns to the front, for example when MainActivity
        // starts again after LocationListActivity finishes.
        if (!getAudiotrafficApplication().isDataListener(this)) {
            getAudiotrafficApplication().setDataListener(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // If the top activity of the most recent task belongs to another package, the user has
        // left the app, so playback stops and the listener role is kept. Otherwise another screen
        // of this app is taking over.
        if (isApplicationSentToBackground()) {
            stopPlayback();
        } else if (getAudiotrafficApplication().isDataListener(this)) {
            getAudiotrafficApplication().setDataListener(null);
        }
    }

    @Override
    public void onSponsorLoaded(final SponsorModel sponsorModel) {

    }

    @Override
    public void onBannerLoaded(final BannerModel bannerModel) {

    }

    @Override
    public void onReportsLoaded(final ReportsModel reportsModel) {

    }

    @Override
    public void onDeviceRegistered() {

    }

    @Override
    public void onLocationDefined() {

    }

    @Override
    public void onBannerUpdated(BannerModel bannerModel) {
    }

    /**
     * Once a network error occurs, shows an alert dialog; dismissing it calls onNetworkErrorDialogDismissed()
     */
    @Override
    public void onLoadingFailed() {
        Dialog alertDlg = new AlertDialog.Builder(BaseActivity.this)
                .setTitle("Network error")
                .setMessage("Please check your network.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        // Hook for subclasses that runs after the dialog closes. The base version
                        // does nothing.
                        onNetworkErrorDialogDismissed();
                    }
                }).create();
        alertDlg.show();
    }

    protected void onNetworkErrorDialogDismissed() {
    }

    /**
     * These helpers only forward to the application. Loading results come back through the
     * DataListener callbacks to whichever screen is the listener at that moment.
     */
    protected void registerDevice() {
        getAudiotrafficApplication().registerDevice();
    }

    protected void defineLocation() {
        getAudiotrafficApplication().defineLocation();
    }

    protected void loadSponsor() {
        getAudiotrafficApplication().loadSponsor();
    }

    protected void loadBanner() {
        getAudiotrafficApplication().loadBanner();
    }

    protected void loadReports() {
        getAudiotrafficApplication().loadReports();
    }

    /**
     * Passes on the application's boolean. LocationListActivity treats true as a switch to a new
     * location, then stops playback and reloads reports.
     */
    protected boolean changeLocation(final long newLocationId) {
        return  getAudiotrafficApplication().changeLocation(newLocationId);
    }

    protected void playTrafficReport() {
        getAudiotrafficApplication().playTrafficReport();
    }

    protected void stopPlayback() {
        getAudiotrafficApplication().stopPlaying();
    }

    protected void playBulletin(final long id) {
        getAudiotrafficApplication().playBulletin(id);
    }

    protected void setPlaybackListener(final PlaybackProvider.Listener listener) {
        getAudiotrafficApplication().setPlaybackListener(listener);
    }

    protected boolean isTrafficReportPlaying() {
        return getAudiotrafficApplication().isTrafficReportPlaying();
    }

    protected void releaseMediaResources() {
        getAudiotrafficApplication().releaseMediaResources();
    }

    private boolean isApplicationSentToBackground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for just the most recent task. An empty list counts as still in the foreground.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same object must be passed to bindService and unbindService, so it is final and created
     * once per activity.
     */
    protected final ServiceConnection connection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            Log.d(LocationService.TAG, "Service disconnected");
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationService.LocationBinder binder = (LocationService.LocationBinder) service;
            LocationService locationService = binder.getService();
            // Each connecting screen replaces the service's listener with itself, so location
            // updates go to the screen that bound last.
            locationService.setListener(BaseActivity.this);
            Log.d(LocationService.TAG, "Service connected");
        }
    };

    @Override
    public void onLocationChanged(double latitude, double longitude) {
        // The Android ID identifies this device to the server with each coordinate pair.
        final String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        getAudiotrafficApplication().getNetworkProvider().reportCoordinates(deviceId, latitude, longitude);
    }

}
