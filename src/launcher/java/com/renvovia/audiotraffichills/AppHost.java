package com.renvovia.audiotraffichills;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.renvovia.audiotraffichills.activities.BaseActivity;
import com.renvovia.audiotraffichills.activities.MainActivity;
import com.renvovia.audiotraffichills.activities.SplashActivity;
import com.renvovia.audiotraffichills.providers.NetworkProvider;
import com.renvovia.audiotraffichills.services.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.AudioTrafficServer;

/**
 * The host's part of running the app under Robolectric, shared by the start command and the tests:
 * the server stand-in, a LocationService binder for bindService, a location fix, media durations,
 * running the services that the app starts, and the main looper kept in step with the real clock.
 */
public final class AppHost {

    /**
     * A fix in Tampa.
     */
    public static final double FIX_LAT = 27.95;
    public static final double FIX_LNG = -82.46;
    public static final String DEVICE_ID = "robolectric-phone";
    public static final int MEDIA_DURATION_MS = 10000;
    private static final long TIMEOUT_MS = 20000;
    private static final long STEP_MS = 10;

    private static AudioTrafficServer server;
    private static Location fix;

    private AppHost() {
    }

    /**
     * Started once, then shared; the app is pointed at it through NetworkProvider's property.
     */
    public static AudioTrafficServer server() {
        try {
            if (server == null) {
                server = AudioTrafficServer.start(0);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty(NetworkProvider.SERVER_PROPERTY, server.getUrl());
        return server;
    }

    /**
     * Sets up the host for one run of the app with the phone at lat, lng.
     */
    public static void prepare(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        server();
        // Each run is a new process: the image loader that a previous run kept in this static field
        // waits for messages that its main looper no longer holds.
        ReflectionHelpers.setStaticField(BaseActivity.class, "imageLoader", null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        LocationService service = Robolectric.setupService(LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocationService.class),
                new ComponentName(app, LocationService.class), service.onBind(null));
    }

    /**
     * Runs the app until the condition holds, failing after 20 seconds.
     */
    public static void runUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            step();
        }
    }

    /**
     * Runs the app for the given real time.
     */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        Application app = RuntimeEnvironment.getApplication();
        if (fix != null) {
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
    }

    /**
     * Launches the app as its launcher icon does and runs the splash chain until MainActivity
     * opens, then hands over to it as the system would.
     */
    public static ActivityController<MainActivity> launch(double lat, double lng) {
        prepare(lat, lng);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        runUntil("the main screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        splash.pause().stop().destroy();
        return main;
    }
}
