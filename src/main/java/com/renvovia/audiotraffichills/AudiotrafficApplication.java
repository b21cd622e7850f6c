/*
 * Keeps process-wide app state and brokers data between the network, location and playback layers
 * and the one activity registered as DataListener. Load methods answer from the cached
 * ApplicationModel when it already holds a sponsor, banner or reports; otherwise they ask
 * NetworkProvider. NetworkProvider's callbacks land in the private listener, which stores each
 * result in the model and forwards it to the current DataListener. restoreState must run before
 * the load, location and play methods, since they read applicationModel without a null check.
 * Loaded banners arm a Timer that asks for a fresh banner at each banner's end date.
 */
package com.renvovia.audiotraffichills;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.renvovia.audiotraffichills.activities.BaseActivity;
import com.renvovia.audiotraffichills.models.ApplicationModel;
import com.renvovia.audiotraffichills.models.BannerModel;
import com.renvovia.audiotraffichills.models.BulletInModel;
import com.renvovia.audiotraffichills.models.LocationModel;
import com.renvovia.audiotraffichills.models.ReportsModel;
import com.renvovia.audiotraffichills.models.SponsorModel;
import com.renvovia.audiotraffichills.models.TrafficReportModel;
import com.renvovia.audiotraffichills.providers.NetworkProvider;
import com.renvovia.audiotraffichills.providers.PlaybackProvider;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AudiotrafficApplication extends Application {

    private static final String TAG = AudiotrafficApplication.class.getSimpleName();
    private static final String APP_MODEL_STATE_KEY = "applicationModel";

    /**
     * A null sponsor, banner or reports result is turned into onLoadingFailed, so the DataListener
     * is never handed a null model; each success is stored first and the listener receives what
     * the model then returns.
     */
    private final NetworkProvider.Listener networkProviderListener = new NetworkProvider.Listener() {
        // Each banner schedules a refresh at its end date, on the one banner Timer thread.
        private void handleBannerLoaded(BannerModel model) {
            applicationModel.setBannerModel(model);
            // The task is built on this callback thread, so its Handler ties to that thread's
            // Looper and the later request is posted back there; an end date already past makes
            // the Timer run the task at once.
            bannerTimer.schedule(new UpdateBannerTask(), model.getEndDate());
        }

        @Override
        public void onSponsorLoaded(SponsorModel sponsorModel) {
            if (sponsorModel != null) {
                applicationModel.setSponsorModel(sponsorModel);
                if (dataListener != null) {
                    dataListener.onSponsorLoaded(applicationModel.getSponsorModel());
                }
            } else {
                onLoadingFailed();
            }
        }

        @Override
        public void onBannerLoaded(BannerModel model) {
            if (model != null) {
                handleBannerLoaded(model);
                if (dataListener != null) {
                    dataListener.onBannerLoaded(applicationModel.getBannerModel());
                }
            } else {
                onLoadingFailed();
            }
        }

        @Override
        public void onReportsLoaded(ReportsModel reportsModel) {
            if (reportsModel != null) {
                applicationModel.setReportsModel(reportsModel);
                //update location
                LocationModel currentLocationModel = reportsModel.getCurrentLocation();
                if (currentLocationModel != null) {
                    // Adopting the server's current location replaces the -1 "none selected"
                    // value, so later report loads send this id.
                    applicationModel.setSelectedLocationId(currentLocationModel.getId());
                }

                //update bulletIn new/old state
                List<BulletInModel> bulletInModels = reportsModel.getBulletInModels();
                if (bulletInModels != null) {
                    for (BulletInModel model : bulletInModels) {
                        // A bulletin stays new only if the server flags it new and its id is not
                        // in the played set kept in preferences; new from the server but played
                        // earlier becomes not new.
                        model.setNew(
                                model.isNew() &&
                                        !AudioTrafficPreferenceManager.
                                                isBulletinPlayed(getApplicationContext(), model.getId()));
                    }
                    Collections.sort(bulletInModels, BulletInModel.COMPARATOR);
                }

                if (dataListener != null) {
                    dataListener.onReportsLoaded(applicationModel.getReportsModel());
                }
            } else {
                onLoadingFailed();
            }
        }

        @Override
        public void onLoadingFailed() {
            // With no listener registered the failure is dropped and nothing retries it.
            if (dataListener != null) {
                dataListener.onLoadingFailed();
            }
        }

        @Override
        public void onDeviceRegistered() {
            if (dataListener != null) {
                dataListener.onDeviceRegistered();
            }
        }

        @Override
        public void onBannerUpdated(BannerModel model) {
            // Timer-driven refreshes come back here; storing and rescheduling through
            // handleBannerLoaded keeps the chain going, one scheduled task per banner received.
            if (model != null) {
                handleBannerLoaded(model);
                if (dataListener != null) {
                    dataListener.onBannerUpdated(applicationModel.getBannerModel());
                }
            } else {
                onLoadingFailed();
            }
        }
    };
    private NetworkProvider networkProvider;
    private LocationHelper locationHelper;
    private DataListener dataListener;
    private ApplicationModel applicationModel;
    private PlaybackProvider playbackProvider;
    /**
     * One background Timer thread for the application's life; it only waits and then hands work to
     * a Handler.
     */
    private final Timer bannerTimer = new Timer("UpdateBannerTask");

    /**
     * Created on first use and then reused, so every request reports to the same
     * networkProviderListener.
     */
    public NetworkProvider getNetworkProvider() {
        if (networkProvider == null) {
            networkProvider = new NetworkProvider(networkProviderListener);
        }
        return networkProvider;
    }

    private LocationHelper getLocationHelper() {
        if (locationHelper == null) {
            locationHelper = new LocationHelper(this);
        }
        return locationHelper;
    }

    private PlaybackProvider getPlaybackProvider() {
        if (playbackProvider == null) {
            playbackProvider = new PlaybackProvider();
        }
        return playbackProvider;
    }

    /**
     * Reference comparison: true only for the exact activity instance currently registered.
     */
    public boolean isDataListener(BaseActivity baseActivity) {
        return baseActivity == dataListener;
    }

    /**
     * Only one listener is kept; passing null detaches it, after which callbacks are dropped and
     * the methods that check for a listener throw.
     */
    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void saveState(Bundle outState) {
        if (applicationModel != null) {
            Log.d(TAG, "Saving state");
            outState.putParcelable(APP_MODEL_STATE_KEY, applicationModel);
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        // An in-memory model wins: the bundle is read only when no model exists yet, and with
        // neither an in-memory nor a saved model an empty ApplicationModel is created.
        if (applicationModel == null && savedInstanceState != null && savedInstanceState.containsKey(APP_MODEL_STATE_KEY)) {
            Log.d(TAG, "Restoring state");

            applicationModel = savedInstanceState.getParcelable(APP_MODEL_STATE_KEY);

            Log.d(TAG, "State restored");
        } else if (applicationModel == null) {
            Log.d(TAG, "Creating empty application model");

            applicationModel = new ApplicationModel();
        }
    }

    public void registerDevice() {
        assertDataListener();

        // Registration sends the default coordinates, not those from defineLocation, with the
        // device ANDROID_ID and the stored GCM registration id; the outcome arrives as
        // onDeviceRegistered.
        getNetworkProvider().registerDevice(
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                AudioTrafficPreferenceManager.getGcmRegId(this),
                LocationHelper.DEFAULT_LAT, LocationHelper.DEFAULT_LNG
        );
    }

    public void defineLocation() {
        assertDataListener();

        // The lookup can block for up to fifteen seconds, so it runs in the background;
        // onPostExecute runs on the main thread, where the model and listener are touched.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                getLocationHelper().defineLocation();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The helper holds either a fix or, after a failure, the default coordinates, and
                // these overwrite the model's current position.
                applicationModel.setCurrentLat(getLocationHelper().getDefinedLat());
                applicationModel.setCurrentLng(getLocationHelper().getDefinedLng());

                if (dataListener != null) {
                    dataListener.onLocationDefined();
                }
            }
        }.execute();
    }

    public void loadSponsor() {
        assertDataListener();

        // A cached sponsor goes to the listener synchronously with no request; a network load
        // reports later through networkProviderListener.
        if (applicationModel.getSponsorModel() == null) {
            getNetworkProvider().loadSponsor(
                    applicationModel.getCurrentLat(),
                    applicationModel.getCurrentLng(),
                    LocationHelper.DEFAULT_LAT,
                    LocationHelper.DEFAULT_LNG
            );
        } else {
            dataListener.onSponsorLoaded(applicationModel.getSponsorModel());
        }
    }

    public void loadBanner() {
        assertDataListener();

        // Same cache-or-fetch rule as loadSponsor; a fetched banner also starts the Timer refresh
        // chain.
        if (applicationModel.getBannerModel() == null) {
            getNetworkProvider().loadBanner(
                    applicationModel.getCurrentLat(),
                    applicationModel.getCurrentLng(),
                    LocationHelper.DEFAULT_LAT,
                    LocationHelper.DEFAULT_LNG
            );
        } else {
            dataListener.onBannerLoaded(applicationModel.getBannerModel());
        }
    }

    public void loadReports() {
        assertDataListener();

        // changeLocation clears the reports, so a location change makes this branch fetch again.
        if (applicationModel.getReportsModel() == null) {
            // -1 means no location has been selected yet
            if (applicationModel.getSelectedLocationId() == -1L) {
                getNetworkProvider().loadReports(
                        applicationModel.getCurrentLat(),
                        applicationModel.getCurrentLng(),
                        LocationHelper.DEFAULT_LAT,
                        LocationHelper.DEFAULT_LNG,
                        Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)
                        );
            } else {
                // With a location selected, its id is sent along with the coordinates.
                getNetworkProvider().loadReports(
                        applicationModel.getCurrentLat(),
                        applicationModel.getCurrentLng(),
                        LocationHelper.DEFAULT_LAT, LocationHelper.DEFAULT_LNG,
                        applicationModel.getSelectedLocationId(),
                        Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)
                        );
            }
        } else {
            dataListener.onReportsLoaded(applicationModel.getReportsModel());
        }
    }

    public boolean changeLocation(long locationId) {
        // Example: with 5 selected, calling with 5 returns false and keeps the cached reports;
        // calling with 7 stores 7, drops the reports so the next loadReports fetches, and returns
        // true.
        boolean result = (applicationModel.getSelectedLocationId() != locationId);
        if (result) {
            applicationModel.setSelectedLocationId(locationId);
            applicationModel.setReportsModel(null);
        }
        return result;
    }

    public void playTrafficReport() {
        // A running traffic report is not restarted; with no reports or no traffic report loaded,
        // the call does nothing.
        if (!getPlaybackProvider().isTrafficReportPlaying()) {
            ReportsModel reports = applicationModel.getReportsModel();
            if (reports != null) {
                TrafficReportModel report = reports.getTrafficReportModel();
                if (report != null) {
                    getPlaybackProvider().playTrafficReport(report.getUrl());
                }
            }
        }
    }

    /**
     * Does nothing while no reports are loaded. The played id is stored so the bulletin stays not
     * new after reports reload.
     */
    public void playBulletin(long bulletinId) {
        if (applicationModel.getReportsModel() == null) {
            return;
        }
        // The loop does not stop at the first match; every entry with this id is played and
        // marked.
        for (BulletInModel model : applicationModel.getReportsModel().getBulletInModels()) {
            if (model.getId() == bulletinId) {
                getPlaybackProvider().playBulletin(model.getUrl());

                AudioTrafficPreferenceManager.addPlayedBulletinId(this, bulletinId);

                model.setNew(false);
            }
        }
    }

    public void stopPlaying() {
        getPlaybackProvider().stop();
    }

    public boolean isTrafficReportPlaying() {
        return getPlaybackProvider().isTrafficReportPlaying();
    }

    public void setPlaybackListener(PlaybackProvider.Listener listener) {
        getPlaybackProvider().setOnProgressListener(listener);
    }

    public void releaseMediaResources() {
        getPlaybackProvider().release();
        // The next playback call then builds a fresh PlaybackProvider without the earlier
        // listener, so setPlaybackListener must be called again.
        playbackProvider = null;
    }

    /**
     * Entry points that lead to listener callbacks call this, so a missing listener fails at once
     * rather than losing the result.
     */
    private void assertDataListener() {
        if (dataListener == null) {
            throw new IllegalStateException("Data listener is not set");
        }
    }

    /**
     * Adds the location callback to the network callbacks, so one activity receives every event
     * the application forwards.
     */
    public interface DataListener extends NetworkProvider.Listener {
        void onLocationDefined();
    }

    /**
     * run() executes on the Timer thread and only posts, so the network request is made on the
     * Handler's thread.
     */
    private class UpdateBannerTask extends TimerTask {
        private final Handler handler = new Handler();

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The model is read when the task runs, so a refresh uses the latest defined
                    // coordinates.
                    getNetworkProvider().updateBanner(
                            applicationModel.getCurrentLat(), applicationModel.getCurrentLng(),
                            LocationHelper.DEFAULT_LAT,  LocationHelper.DEFAULT_LNG
                            );
                }
            });
        }
    }
}
