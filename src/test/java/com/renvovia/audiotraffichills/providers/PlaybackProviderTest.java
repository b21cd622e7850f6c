package com.renvovia.audiotraffichills.providers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvovia.audiotraffichills.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackProviderTest {

    @Test
    public void sameBulletinResumesWithoutPreparingAgain() {
        AppHost.prepare(AppHost.FIX_LAT, AppHost.FIX_LNG);
        PlaybackProvider provider = new PlaybackProvider();
        provider.playBulletin("http://localhost/bulletin11.wav");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(provider.isBulletinPlaying());
        provider.stop();
        assertFalse(provider.isBulletinPlaying());
        provider.playBulletin("http://localhost/bulletin11.wav");
        assertTrue(provider.isBulletinPlaying());
        provider.playBulletin("http://localhost/bulletin12.wav");
        assertFalse(provider.isBulletinPlaying());
    }
}
