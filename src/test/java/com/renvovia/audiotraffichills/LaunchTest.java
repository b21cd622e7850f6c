/*
 * Drives the app end to end under Robolectric. Each test prepares a location fix through AppHost
 * and starts SplashActivity or MainActivity. It then lets AppHost run the app until a visible
 * effect appears, such as a started activity, a toast, an alert dialog or a notification. The
 * helpers all read the same application object through its shadow. The waits in runUntilMainOpens
 * and runUntilNetworkError therefore only make sense after an activity has been built.
 * pushBulletin returns the notification's saved intent, so a test can open a new MainActivity on
 * it or hand it to a running one.
 */
package com.renvovia.audiotraffichills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovia.audiotraffichills.activities.MainActivity;
import com.renvovia.audiotraffichills.activities.SplashActivity;
import com.renvovia.audiotraffichills.adapters.BulletInArrayAdapter;
import com.renvovia.audiotraffichills.providers.NetworkProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The start-up chain, GCM registration, server failures, position reports and bulletin pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * AppHost is prepared with its fixed coordinates before the activity exists; setup() then
     * takes the splash through create, start and resume.
     */
    private SplashActivity startSplash() {
        AppHost.prepare(AppHost.FIX_LAT, AppHost.FIX_LNG);
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private void runUntilMainOpens() {
        // peekNextStartedActivity leaves the intent queued, so the assertion below can still take
        // it with getNextStartedActivity; a second take would return the next intent or null.
        AppHost.runUntil("MainActivity", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private AlertDialog runUntilNetworkError() {
        // The wait accepts any alert dialog and the title is checked afterwards, so a dialog with
        // some other title fails the test instead of being waited past.
        AppHost.runUntil("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network error", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /**
     * Only receivers whose class is nested in SplashActivity are counted, which separates the
     * splash's own connectivity receivers from any others registered for the same action.
     */
    private long splashConnectivityReceivers() {
        return shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).stream()
                .filter(receiver -> receiver.getClass().getEnclosingClass() == SplashActivity.class).count();
    }

    @Test
    public void firstLaunchRegistersWithGcmAndRunsTheChainUntilTheReportPlays() {
        SplashActivity splash = startSplash();
        // An empty stored GCM id is the first-launch case; storedGcmIdSkipsRegistration covers a
        // stored id.
        assertEquals("", AudioTrafficPreferenceManager.getGcmRegId(app));
        runUntilMainOpens();
        assertEquals("Your device registred with GCM", ShadowToast.getTextOfLatestToast());
        assertFalse(AudioTrafficPreferenceManager.getGcmRegId(app).isEmpty());
        // By the time MainActivity is started, the splash is finishing and the traffic report is
        // already playing.
        assertTrue(splash.isFinishing());
        assertTrue(((AudiotrafficApplication) app).isTrafficReportPlaying());
        TextView sponsorText = splash.findViewById(R.id.sponsorMessageTxtView);
        // The sponsor text can arrive after MainActivity has opened, so it gets its own wait
        // rather than an immediate check.
        AppHost.runUntil("the sponsor", () -> sponsorText.getText().length() > 0);
        assertEquals("Traffic brought to you by Bay Auto Service", sponsorText.getText().toString());
        assertNotNull(((ImageView) splash.findViewById(R.id.locArrowImgView)).getDrawable());
    }

    @Test
    public void storedGcmIdSkipsRegistration() {
        AudioTrafficPreferenceManager.setGcmRegId(app, "stored-id");
        AppHost.launch(AppHost.FIX_LAT, AppHost.FIX_LNG);
        // The toast and the unchanged id together show that a stored id is kept and no new
        // registration replaces it.
        assertEquals("Already registered with GCM", ShadowToast.getTextOfLatestToast());
        assertEquals("stored-id", AudioTrafficPreferenceManager.getGcmRegId(app));
    }

    @Test
    public void gcmErrorShowsNetworkErrorAndConnectivityRunsTheChainAgain() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the GCM request fails and the network-error dialog appears; the
        // saved NetworkInfo is restored later so the retry can proceed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = startSplash();
        // Pressing the positive button arms a retry; after 100 ms the GCM error flag already reads
        // false.
        runUntilNetworkError().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.runFor(100);
        assertFalse(AudioTrafficPreferenceManager.isGcmRegError(app));
        // A second failure, as from a banner refresh, while the first retry still waits.
        splash.onLoadingFailed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.runFor(100);
        // Two failures and two retry presses still leave exactly one splash connectivity receiver,
        // so retries don't stack.
        assertEquals(1, splashConnectivityReceivers());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Restoring the network and broadcasting the change is what lets the waiting retry run the
        // chain through to MainActivity.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runUntilMainOpens();
        // The chain runs once; later connectivity changes don't run it again.
        assertEquals(0, splashConnectivityReceivers());
    }

    @Test
    public void leavingTheSplashBeforeGcmAnswersEndsThePolling() {
        AppHost.prepare(AppHost.FIX_LAT, AppHost.FIX_LNG);
        // The splash is destroyed right after setup, before GCM can answer.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        AppHost.runUntil("the GCM id", () -> !AudioTrafficPreferenceManager.getGcmRegId(app).isEmpty());
        // Registration still completes and stores the id, but an extra second of running shows
        // that no toast appears from the destroyed splash.
        AppHost.runFor(1000);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownShowsNetworkError() {
        AppHost.prepare(AppHost.FIX_LAT, AppHost.FIX_LNG);
        // The server URL points at localhost port 1, where the requests get no answer, so the
        // splash must end in the network-error dialog.
        System.setProperty(NetworkProvider.SERVER_PROPERTY, "http://localhost:1/");
        Robolectric.buildActivity(SplashActivity.class).setup();
        runUntilNetworkError();
    }

    @Test
    public void locationFixIsReportedToTheServer() {
        // These coordinates differ from FIX_LAT and FIX_LNG, so a matching report can only come
        // from this fix.
        AppHost.prepare(28.1, -82.2);
        Robolectric.buildActivity(MainActivity.class).setup();
        List<double[]> reported = AppHost.server().getCoordinates(AppHost.DEVICE_ID);
        // Only the last reported entry is checked, so earlier reports with other coordinates don't
        // satisfy the wait.
        AppHost.runUntil("the coordinates", () -> !reported.isEmpty() && reported.get(reported.size() - 1)[0] == 28.1);
        assertEquals(-82.2, reported.get(reported.size() - 1)[1], 0);
    }

    private Intent pushBulletin(long id) {
        // The GCM receive broadcast is limited to the app's package and carries the bulletin id as
        // a string together with the message text that the notification must show.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("bulletinId", String.valueOf(id)).putExtra("message", "Signal out"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        AppHost.runUntil("the notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Signal out", shadowOf(notification).getContentText().toString());
        // The content intent is returned unopened, so each caller chooses whether it starts a new
        // MainActivity or reaches a running one.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private void assertPlaying(MainActivity main, long id) {
        BulletInArrayAdapter adapter = (BulletInArrayAdapter) ((ListView) main.findViewById(R.id.bulletinListView)).getAdapter();
        // Once the bulletin is marked played, the adapter must report it as the playing id and the
        // traffic report must not be playing alongside it.
        AppHost.runUntil("the bulletin", () -> AudioTrafficPreferenceManager.isBulletinPlayed(app, id));
        assertEquals(id, adapter.getPlayingId());
        assertFalse(((AudiotrafficApplication) app).isTrafficReportPlaying());
    }

    @Test
    public void bulletinPushOpensANewMainScreenOnThatBulletin() {
        AppHost.prepare(AppHost.FIX_LAT, AppHost.FIX_LNG);
        Intent open = pushBulletin(41);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // A fresh MainActivity is built from the notification's intent, the path used when no main
        // screen is open.
        assertPlaying(Robolectric.buildActivity(MainActivity.class, open).setup().get(), 41);
    }

    @Test
    public void bulletinPushReachesTheOpenMainScreen() {
        ActivityController<MainActivity> main = AppHost.launch(AppHost.FIX_LAT, AppHost.FIX_LNG);
        // newIntent delivers the push to the MainActivity that is already running instead of
        // building another.
        main.newIntent(pushBulletin(12));
        assertPlaying(main.get(), 12);
    }
}
