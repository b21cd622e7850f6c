/*
 * Tests MainActivity as launched by AppHost at a fix. The tests cover the report title, date and
 * bulletin rows, start and stop of the traffic report, playing bulletins from the list, the share
 * and banner buttons, and banner replacement. They also cover restoring from a parcelled state
 * without a server and releasing the media players on back. The static helpers read rows straight
 * from the list's adapter and identify the play or stop mark by its background resource. tapRow
 * idles the main looper so the click's posted work has finished before anything is asserted.
 */
package com.renvovia.audiotraffichills.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.renvovia.audiotraffichills.AppHost;
import com.renvovia.audiotraffichills.AudioTrafficPreferenceManager;
import com.renvovia.audiotraffichills.AudiotrafficApplication;
import com.renvovia.audiotraffichills.R;
import com.renvovia.audiotraffichills.adapters.BulletInArrayAdapter;
import com.renvovia.audiotraffichills.providers.NetworkProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final AudiotrafficApplication app = (AudiotrafficApplication) RuntimeEnvironment.getApplication();

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.bulletinListView);
        // A null convertView makes the adapter build a fresh row, so every call reflects the
        // adapter's current state rather than a recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    private static int mark(View row) {
        // The play button's background resource id tells R.drawable.playmark apart from
        // R.drawable.stopmark.
        return shadowOf(row.findViewById(R.id.bulletinPlayBtn).getBackground()).getCreatedFromResId();
    }

    private static void tapRow(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.bulletinListView);
        list.performItemClick(row(main, position), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenShowsTheReportsOfTheFix() {
        MainActivity main = AppHost.launch(AppHost.FIX_LAT, AppHost.FIX_LNG).get();
        View screen = main.getWindow().getDecorView();
        assertEquals("Tampa", text(screen, R.id.locationBtn));
        assertEquals("Tampa traffic report", text(screen, R.id.reportTitleTxtView));
        // The date is matched by pattern because it depends on the day the test runs: a
        // capitalised month name, a day of one or two digits, a comma and a four-digit year.
        assertTrue(text(screen, R.id.dateTxtView).matches("[A-Z][a-z]+ \\d{1,2}, \\d{4}"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.latestImgView).getVisibility());
        String[] titles = {"Crash on I-275 northbound at Busch Blvd, Tampa", "Howard Frankland Bridge cleared, Tampa",
                "Lane closure on Dale Mabry Hwy, Tampa"};
        // The first two bulletins show the new icon and the third doesn't.
        int[] newIcons = {View.VISIBLE, View.VISIBLE, View.GONE};
        for (int i = 0; i < titles.length; i++) {
            View row = row(main, i);
            assertEquals(titles[i], text(row, R.id.btTitleTxtView));
            assertTrue(text(row, R.id.locItemTxtView).matches("[A-Z][a-z]+ \\d{1,2}, \\d{4} \\d{1,2}:\\d{2}"));
            assertEquals(newIcons[i], row.findViewById(R.id.bulletInNewIcon).getVisibility());
            assertEquals(R.drawable.playmark, mark(row));
        }
        NetworkImageView banner = main.findViewById(R.id.bannerBtn);
        // Only a BitmapDrawable that actually holds a bitmap counts as loaded, so an empty or
        // placeholder drawable keeps the wait going.
        AppHost.runUntil("the banner image", () -> banner.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) banner.getDrawable()).getBitmap() != null);
    }

    @Test
    public void startAndStopControlTheTrafficReport() {
        MainActivity main = AppHost.launch(AppHost.FIX_LAT, AppHost.FIX_LNG).get();
        Button start = main.findViewById(R.id.startBtn);
        Button stop = main.findViewById(R.id.stopBtn);
        // The report plays from launch, so start is disabled and stop is enabled.
        assertFalse(start.isEnabled());
        assertTrue(stop.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds of main-looper time must move the progress bar to at least 20.
        assertTrue(((ProgressBar) main.findViewById(R.id.progressBar)).getProgress() >= 20);
        stop.performClick();
        assertFalse(app.isTrafficReportPlaying());
        assertTrue(start.isEnabled());
        assertFalse(stop.isEnabled());
        start.performClick();
        // After start the playing flag may not be set at once, so it is awaited before the buttons
        // are checked.
        AppHost.runUntil("the report", app::isTrafficReportPlaying);
        assertFalse(start.isEnabled());
        assertTrue(stop.isEnabled());
    }

    @Test
    public void tappingABulletinPlaysAndStopsItUntilItEnds() {
        MainActivity main = AppHost.launch(AppHost.FIX_LAT, AppHost.FIX_LNG).get();
        BulletInArrayAdapter adapter = (BulletInArrayAdapter) ((ListView) main.findViewById(R.id.bulletinListView)).getAdapter();
        // The first tap on row 0 plays bulletin 11, shows the stop mark, marks the bulletin played
        // and stops the traffic report.
        tapRow(main, 0);
        assertEquals(R.drawable.stopmark, mark(row(main, 0)));
        assertTrue(AudioTrafficPreferenceManager.isBulletinPlayed(main, 11));
        assertFalse(app.isTrafficReportPlaying());
        tapRow(main, 0);
        assertEquals(R.drawable.playmark, mark(row(main, 0)));
        // After the second tap stopped it, a third tap plays it again; running MEDIA_DURATION_MS
        // lets it end, and the adapter's playing id returns to -1.
        tapRow(main, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.MEDIA_DURATION_MS));
        assertEquals(-1, adapter.getPlayingId());
    }

    @Test
    public void shareButtonsOpenAChooserWithThePost() {
        MainActivity main = AppHost.launch(AppHost.FIX_LAT, AppHost.FIX_LNG).get();
        // Both buttons must produce the same post text and app id, so a single loop checks both.
        for (int button : new int[]{R.id.facebookBtn, R.id.twitterBtn}) {
            main.findViewById(button).performClick();
            Intent chooser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT, and that inner
            // intent is the one checked.
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("text/plain", share.getType());
            assertEquals(main.getString(R.string.twitter_post), share.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals(main.getString(R.string.app_id), share.getStringExtra("com.facebook.platform.extra.APPLICATION_ID"));
        }
    }

    @Test
    public void bannerTapOpensItsLink() {
        MainActivity main = AppHost.launch(AppHost.FIX_LAT, AppHost.FIX_LNG).get();
        main.findViewById(R.id.bannerBtn).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/bay-auto", view.getDataString());
    }

    @Test
    public void bannerTapAfterAFailedLoadOpensNothing() {
        AppHost.prepare(AppHost.FIX_LAT, AppHost.FIX_LNG);
        System.setProperty(NetworkProvider.SERVER_PROPERTY, "http://localhost:1/");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.runUntil("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        main.findViewById(R.id.bannerBtn).performClick();
        // After a failed load the banner has no link, so tapping it starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void bannerIsReplacedAtItsEndDate() {
        // Plant City's banners last three seconds.
        ActivityController<MainActivity> controller = AppHost.launch(28.02, -82.11);
        View banner = controller.get().findViewById(R.id.bannerBtn);
        // The banner's tag holds its link; the wait ends once the tag changes, and the new tag
        // must still be one of Plant City's links.
        Object first = banner.getTag();
        AppHost.runUntil("a new banner", () -> !first.equals(banner.getTag()));
        assertTrue(((String) banner.getTag()).startsWith("https://example.com/plant-city-"));
        controller.pause().stop().destroy();
    }

    @Test
    public void recreatedProcessShowsTheSavedReportsWithoutTheServer() {
        ActivityController<MainActivity> controller = AppHost.launch(AppHost.FIX_LAT, AppHost.FIX_LNG);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle to a Parcel and reading it back pushes every saved value through real
        // parceling, as a process restart would.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // A new process: nothing in memory, and no server to ask.
        ReflectionHelpers.setField(app, "applicationModel", null);
        ReflectionHelpers.setField(app, "networkProvider", null);
        System.setProperty(NetworkProvider.SERVER_PROPERTY, "http://localhost:1/");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
        // No dialog after 300 ms means the restored screen made no request that could fail against
        // the unreachable server.
        AppHost.runFor(300);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Tampa", text(main.getWindow().getDecorView(), R.id.locationBtn));
        assertEquals(3, ((ListView) main.findViewById(R.id.bulletinListView)).getAdapter().getCount());
    }

    @Test
    public void backReleasesTheMediaPlayers() {
        MainActivity main = AppHost.launch(AppHost.FIX_LAT, AppHost.FIX_LNG).get();
        // The report player is read from the provider's private field before back is pressed; END
        // is the MediaPlayer state after release().
        Object provider = ReflectionHelpers.getField(app, "playbackProvider");
        MediaPlayer player = ReflectionHelpers.getField(provider, "trafficReportPlayer");
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
