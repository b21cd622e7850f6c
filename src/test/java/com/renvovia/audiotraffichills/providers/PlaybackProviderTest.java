/*
 * Tests PlaybackProvider's two MediaPlayers directly. provider() reads each player from its
 * private field and sets ASSERT behaviour, so a call made in a state that doesn't allow it fails
 * the test. idle() runs the main looper so that posted prepare completions are delivered. The
 * tests check resuming without a second prepare, preparing again after a failed source, and that
 * only the last request plays when several arrive while one is still preparing.
 */
package com.renvovia.audiotraffichills.providers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.renvovia.audiotraffichills.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaybackProviderTest {

    private static final String REPORT = "http://localhost/report1.wav";
    private static final String BULLETIN = "http://localhost/bulletin11.wav";
    private static final String OTHER_BULLETIN = "http://localhost/bulletin12.wav";

    /**
     * As on a device, a player call in a state that doesn't allow it fails.
     */
    private static PlaybackProvider provider() {
        AppHost.prepare(AppHost.FIX_LAT, AppHost.FIX_LNG);
        PlaybackProvider provider = new PlaybackProvider();
        for (String player : new String[]{"trafficReportPlayer", "bulletinPlayer"}) {
            shadowOf((MediaPlayer) ReflectionHelpers.getField(provider, player))
                    .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        }
        return provider;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sameBulletinResumesWithoutPreparingAgain() {
        PlaybackProvider provider = provider();
        provider.playBulletin(BULLETIN);
        idle();
        assertTrue(provider.isBulletinPlaying());
        provider.stop();
        assertFalse(provider.isBulletinPlaying());
        // After stop, the same bulletin is playing again without an idle, which shows it resumed
        // rather than being prepared again.
        provider.playBulletin(BULLETIN);
        assertTrue(provider.isBulletinPlaying());
        // A different bulletin has to be prepared first, so it isn't playing until the looper
        // runs.
        provider.playBulletin(OTHER_BULLETIN);
        assertFalse(provider.isBulletinPlaying());
    }

    @Test
    public void bulletinWhoseSourceFailedIsPreparedAgain() {
        PlaybackProvider provider = provider();
        DataSource source = DataSource.toDataSource(BULLETIN);
        // addException makes setting this data source throw the IOException, so the first play
        // fails; passing null afterwards lets the source load again.
        ShadowMediaPlayer.addException(source, new IOException("unreachable"));
        provider.playBulletin(BULLETIN);
        // The source answers again.
        ShadowMediaPlayer.addException(source, (IOException) null);
        provider.playBulletin(BULLETIN);
        idle();
        assertTrue(provider.isBulletinPlaying());
    }

    @Test
    public void onlyTheLastRequestPlaysWhileAnEarlierOneIsPreparing() {
        PlaybackProvider provider = provider();
        provider.playTrafficReport(REPORT);
        provider.playBulletin(BULLETIN);
        // A repeated request for the bulletin that is already preparing must not make an invalid
        // player call, because ASSERT would fail the test.
        provider.playBulletin(BULLETIN);
        idle();
        assertFalse(provider.isTrafficReportPlaying());
        assertTrue(provider.isBulletinPlaying());
        provider.playBulletin(OTHER_BULLETIN);
        // The report is requested after the other bulletin but before any idle, so only the report
        // may be playing once preparation completes.
        provider.playTrafficReport(REPORT);
        idle();
        assertFalse(provider.isBulletinPlaying());
        assertTrue(provider.isTrafficReportPlaying());
    }
}
