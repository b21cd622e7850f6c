/*
 * Plays two kinds of audio, a traffic report and a bulletin, on two separate MediaPlayer instances
 * and reports their state to one Listener. Each play call first tells the listener the other kind
 * has finished, then calls stop(), which cancels any pending preparation and halts whatever is
 * playing. Preparation runs asynchronously, and onPrepared starts the player. preparingPlayer
 * records the player awaiting preparation so stop() can cancel it. While the traffic report plays,
 * publishProgress reposts itself every second to send a percentage, and release() releases both
 * players.
 */
package com.renvovia.audiotraffichills.providers;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

public class PlaybackProvider implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = PlaybackProvider.class.getSimpleName();

    public interface Listener {
        void onTrafficReportPlaybackStarted();
        void onTrafficReportPlaybackFinished();
        void onTrafficReportProgressUpdated(int percents);
        void onBulletinPlaybackStarted();
        void onBulletinPlaybackPaused();
        void onBulletinPlaybackFinished();
    }

    /**
     * Created without a looper argument, so it posts to the looper of the constructing thread, and
     * progress callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    private final MediaPlayer trafficReportPlayer = new MediaPlayer();
    private final MediaPlayer bulletinPlayer;
    /**
     * Holds the URL last set as the bulletin's data source; while it is non-null, a play call with
     * the same URL resumes the paused bulletin instead of preparing it again.
     */
    private String playingBulletinUrl;
    /**
     * Holds the player whose prepareAsync is still pending, or null; onPrepared clears it.
     */
    private MediaPlayer preparingPlayer;
    private Listener listener;
    /**
     * Holds the traffic report duration in milliseconds, read in onPrepared and used as the
     * divisor for progress percentages.
     */
    private int trafficReportLength;

    public boolean isTrafficReportPlaying() {
        return trafficReportPlayer.isPlaying();
    }

    public boolean isBulletinPlaying() {
        return bulletinPlayer.isPlaying();
    }

    public PlaybackProvider() {
        trafficReportPlayer.setOnPreparedListener(this);
        trafficReportPlayer.setOnCompletionListener(this);
        bulletinPlayer = new MediaPlayer();
        bulletinPlayer.setOnPreparedListener(this);
        bulletinPlayer.setOnCompletionListener(this);
    }

    public void playBulletin(String url) {
        if (listener != null) {
            listener.onTrafficReportPlaybackFinished();
        }
        // stop() only pauses a playing bulletin, which is what lets a repeat call with the same
        // URL resume from the paused position; a bulletin still preparing is cancelled instead.
        stop();
        // url must not be null. A URL equal to the last prepared one resumes the paused bulletin
        // instead of preparing it again; playingBulletinUrl is cleared on completion, cancel or
        // failure, so such a bulletin starts over.
        if (url.equals(playingBulletinUrl)) {
            bulletinPlayer.start();
        } else {
            // Resetting returns the player to the idle state, which setDataSource requires after
            // any earlier playback.
            bulletinPlayer.reset();
            playingBulletinUrl = url;
            try {
                bulletinPlayer.setDataSource(url);
                bulletinPlayer.prepareAsync();
                preparingPlayer = bulletinPlayer;
            } catch (Exception e) {
                // Clearing the URL after a failure makes a later call with the same URL prepare
                // again rather than start an unprepared player.
                playingBulletinUrl = null;
                Log.e(TAG, "Exception while preparation", e);
            }
        }
    }

    public void playTrafficReport(String url) {
        if (listener != null) {
            listener.onBulletinPlaybackFinished();
        }
        stop();
        // The traffic report is always prepared afresh from its URL; unlike the bulletin it is
        // never resumed.
        trafficReportPlayer.reset();
        try {
            trafficReportPlayer.setDataSource(url);
            trafficReportPlayer.prepareAsync();
            preparingPlayer = trafficReportPlayer;
        } catch (Exception e) {
            Log.e(TAG, "Exception while preparation", e);
        }
    }

    public void stop() {
        // A player still preparing would start in onPrepared, so its preparation is cancelled.
        if (preparingPlayer != null) {
            preparingPlayer.reset();
            if (preparingPlayer == bulletinPlayer) {
                playingBulletinUrl = null;
            }
            preparingPlayer = null;
        }
        if (trafficReportPlayer.isPlaying()) {
            // The traffic report is stopped rather than paused, so it can only play again after
            // the reset in playTrafficReport.
            trafficReportPlayer.stop();
            if (listener != null) {
                listener.onTrafficReportPlaybackFinished();
            }
        }
        if (bulletinPlayer.isPlaying()) {
            bulletinPlayer.pause();
            if (listener != null) {
                listener.onBulletinPlaybackPaused();
            }
        }
    }

    public void setOnProgressListener(Listener listener) {
        this.listener = listener;
        // A newly attached listener is told at once that any idle player has finished, so it
        // starts from the current state; playing states are not replayed to it.
        if (listener != null) {
            if (!isTrafficReportPlaying()) {
                listener.onTrafficReportPlaybackFinished();
            }
            if (!isBulletinPlaying()) {
                listener.onBulletinPlaybackFinished();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Cleared first, so a later stop() no longer resets a player that is already prepared.
        preparingPlayer = null;
        if (mp == trafficReportPlayer) {
            trafficReportLength = mp.getDuration();
            if (listener != null) {
                listener.onTrafficReportPlaybackStarted();
            }
            // The first progress tick runs 1000 ms later, by which time mp.start() below has run.
            publishProgress();
        } else {
            if (listener != null) {
                listener.onBulletinPlaybackStarted();
            }
        }
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null) {
            if (mp == trafficReportPlayer) {
                listener.onTrafficReportPlaybackFinished();
            } else {
                listener.onBulletinPlaybackFinished();
                playingBulletinUrl = null;
            }
        }
    }

    private void publishProgress() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An IllegalStateException from a player in an invalid state ends the loop
                // silently.
                try {
                    if (trafficReportPlayer.isPlaying()) {
                        if (listener != null) {
                            // Worked example: a position of 45000 ms in a report of 180000 ms
                            // gives 0.25 * 100 = 25 percent.
                            int percents = (int) ((double) trafficReportPlayer.getCurrentPosition() / trafficReportLength * 100);
                            listener.onTrafficReportProgressUpdated(percents);
                        }
                        // Reposting only while the report plays ends the loop once it stops or
                        // completes.
                        publishProgress();
                    }
                } catch (IllegalStateException e) {
                    // ignore
                }
            }
        }, 1000);
    }

    public void release() {
        // stop() runs first so the listener receives its finished or paused callbacks and any
        // pending preparation is cancelled.
        stop();
        trafficReportPlayer.reset();
        trafficReportPlayer.release();
        bulletinPlayer.reset();
        bulletinPlayer.release();
    }
}
