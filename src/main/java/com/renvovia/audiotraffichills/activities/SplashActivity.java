/*
 * Startup screen that runs a chain of asynchronous steps before handing over to MainActivity: GCM
 * registration, device registration, location, sponsor, banner, reports, and finally starting
 * traffic report playback. Each step is started from the previous step's callback, so the order is
 * fixed and a step runs only after the one before it has reported back. GCM registration is
 * awaited by polling stored preferences through a main thread Handler, whose pending checks
 * onDestroy clears. After a network error dialog is dismissed, a connectivity receiver restarts
 * the chain from device registration once a connection appears; it is unregistered then or in
 * onDestroy.
 */
package com.renvovia.audiotraffichills.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.renvovia.audiotraffichills.AudioTrafficPreferenceManager;
import com.renvovia.audiotraffichills.R;
import com.renvovia.audiotraffichills.models.BannerModel;
import com.renvovia.audiotraffichills.models.ReportsModel;
import com.renvovia.audiotraffichills.models.SponsorModel;
import com.renvovia.audiotraffichills.providers.PlaybackProvider;
import com.renvovia.audiotraffichills.services.LocationService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;

/**
 * Implements PlaybackProvider.Listener to learn when traffic report playback starts; the other
 * playback callbacks have empty bodies.
 */
public class SplashActivity extends BaseActivity implements PlaybackProvider.Listener {

    private ImageView sponsorLogoView;
    private TextView sponsorTxtView;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; it is used only by the GCM polling.
     */
    private final Handler handler = new Handler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        sponsorLogoView = (ImageView) findViewById(R.id.locArrowImgView);
        sponsorTxtView = (TextView) findViewById(R.id.sponsorMessageTxtView);
        
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        final String regId = AudioTrafficPreferenceManager.getGcmRegId(this);

        // An empty stored id means GCM registration is still needed; the polling below finishes
        // only once a non-empty id appears in the same preferences or the error flag is set.
        if (TextUtils.isEmpty(regId)) {

            // Automatically registers application on startup.
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            waitGcmRegistration();
        } else {
            // Device is already registered on GCM, check server.
            Toast.makeText(getApplicationContext(),
                    "Already registered with GCM", Toast.LENGTH_LONG).show();
            onGcmRegistrationCompleted();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the GCM polling.
        handler.removeCallbacksAndMessages(null);
        // The receiver exists only after the network error dialog has been dismissed, until it
        // runs the chain again.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }
    
    // Polls until GCM registration yields an id or reports an error.
    private void waitGcmRegistration() {
        // The Handler is created on the main thread, so each check runs there. Checks repeat every
        // 500 ms with no upper limit until an id is stored, an error is flagged or the screen is
        // destroyed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(AudioTrafficPreferenceManager
                        .getGcmRegId(SplashActivity.this))) {
                    Toast.makeText(
                            SplashActivity.this,
                            "Your device registred with GCM",
                            Toast.LENGTH_LONG).show();
                    onGcmRegistrationCompleted();
                } else {
                    if (AudioTrafficPreferenceManager.isGcmRegError(SplashActivity.this)) {
                        AudioTrafficPreferenceManager.setGcmRegError(SplashActivity.this, false);
                        onLoadingFailed();
                    } else {
                        waitGcmRegistration();
                    }
                }
            }
        }, 500);
    }
    
    /**
     * Entry point of the chain after GCM, and also the restart point used by the connectivity
     * receiver, so a retry skips GCM and begins again with device registration.
     */
    private void onGcmRegistrationCompleted() {
        registerDevice();
    }
    
    @Override
    public void onDeviceRegistered() {
        super.onDeviceRegistered();
        // Each callback below starts the next step, so the chain runs device registration,
        // location, sponsor, banner, reports and playback in that order.
        defineLocation();
    }
    
    @Override
    public void onLocationDefined() {
        super.onLocationDefined();
        loadSponsor();
        Intent intent = new Intent(this, LocationService.class);
        // Binds LocationService with the inherited connection; BIND_AUTO_CREATE creates the
        // service if it is not already running.
        bindService(intent, connection, BIND_AUTO_CREATE);
    } 
    
    @Override
    public void onSponsorLoaded(final SponsorModel sponsorModel) {
        super.onSponsorLoaded(sponsorModel);
        // The logo is fetched asynchronously while loadBanner runs right after, so the chain does
        // not wait for the image; on an error neither the logo nor the sponsor text is set.
        getImageLoader().get(sponsorModel.getImageUrl(), new ImageListener() {
            
            @Override
            public void onErrorResponse(VolleyError error) {
                
            }
            
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader can call onResponse first with a null bitmap when the image
                // is not cached, so the text and layout change only once a bitmap is present.
                if (response.getBitmap() != null) {
                    sponsorTxtView.setText(sponsorModel.getSponsorText());
                    
                    // Limit the logo height to the space left beside the sponsor text
                    ViewGroup parent = (ViewGroup) sponsorTxtView.getParent();
                    int parentHeight = parent.getMeasuredHeight();
                    int parentWidth = parent.getMeasuredWidth();
                    // AT_MOST with the parent's size lets the text take its natural height, capped
                    // by the parent.
                    sponsorTxtView.measure(
                            MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST));
                    int txtViewHeight = sponsorTxtView.getMeasuredHeight();
                    int height = parentHeight - txtViewHeight;
                    
                    Bitmap bitmap = response.getBitmap();
                    // Example: a 200 px parent with 60 px of text leaves 140; a 300 px logo is
                    // capped to 140, while a 100 px logo keeps 100.
                    sponsorLogoView.getLayoutParams().height = Math.min(bitmap.getHeight(), height);
                    sponsorLogoView.setImageBitmap(response.getBitmap());
                }
            }
        });
        loadBanner();
    }
    
    @Override
    public void onBannerLoaded(BannerModel bannerModel) {
        super.onBannerLoaded(bannerModel);
        loadReports();
    }
    
    @Override
    public void onReportsLoaded(ReportsModel reportsModel) {
        super.onReportsLoaded(reportsModel);
        // The listener is set before playback starts so the start event reaches
        // onTrafficReportPlaybackStarted.
        setPlaybackListener(this);
        playTrafficReport();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Analytics screen tracking is paired: activityStart here, activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
    
    @Override
    protected void onNetworkErrorDialogDismissed() {
        super.onNetworkErrorDialogDismissed();
        // One receiver at a time: one left from an earlier dismissal is replaced.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        // Retry loading once the network comes back
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null
                        && activeNetwork.isConnectedOrConnecting();

                // Connectivity broadcasts also arrive on disconnects, and the sticky broadcast is
                // delivered at registration, so the active network is checked before retrying.
                if (isConnected) {
                    // The chain runs once; a later failure registers a new receiver.
                    unregisterReceiver(this);
                    connectivityReceiver = null;
                    onGcmRegistrationCompleted();
                }
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }
    
    @Override
    public void onTrafficReportPlaybackStarted() {
        // The listener is cleared before finishing so this closing screen stops receiving playback
        // events.
        setPlaybackListener(null);
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }
    
    @Override
    public void onTrafficReportProgressUpdated(int progress) {
    }
    
    @Override
    public void onTrafficReportPlaybackFinished() {
        
    }
    
    @Override
    public void onBulletinPlaybackStarted() {
        
    }
    
    @Override
    public void onBulletinPlaybackPaused() {
        
    }
    
    @Override
    public void onBulletinPlaybackFinished() {
        
    }
}
