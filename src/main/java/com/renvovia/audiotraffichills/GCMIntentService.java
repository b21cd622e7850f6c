/*
 * Handles three GCM callbacks. A registration id or a registration error is written to the shared
 * preferences, and a pushed message that carries a bulletin id becomes a notification whose tap
 * opens MainActivity with that id as an extra. The bulletin id is both the pending intent's
 * request code and the notification id, so a second push about the same bulletin replaces the
 * first notification and its extras instead of adding another.
 */
package com.renvovia.audiotraffichills;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.renvovia.audiotraffichills.activities.MainActivity;

/**
 * Stores the GCM registration id or the registration error for SplashActivity, and turns a pushed
 * bulletin into a notification that opens MainActivity on that bulletin.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = GCMIntentService.class.getSimpleName();
    /**
     * Message extras: the pushed bulletin's id and the text to show.
     */
    private static final String BULLETIN_ID_KEY = "bulletinId";
    private static final String MESSAGE_KEY = "message";
    private static final String CHANNEL_ID = "bulletins";

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.d(TAG, "Registered with GCM");
        AudioTrafficPreferenceManager.setGcmRegId(context, registrationId);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(TAG, "GCM registration error " + errorId);
        // Only the flag is stored; the error id itself goes only to the log.
        AudioTrafficPreferenceManager.setGcmRegError(context, true);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String bulletinId = intent.getStringExtra(BULLETIN_ID_KEY);
        // Only messages about a bulletin are shown.
        if (bulletinId == null) {
            return;
        }
        // The id arrives as a string extra; a value that is not a decimal long makes parseLong
        // throw, and no notification is posted.
        long id = Long.parseLong(bulletinId);
        Intent mainIntent = new Intent(context, MainActivity.class)
                .putExtra(MainActivity.BULLETIN_ID_EXTRA, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT puts the new extras into an existing pending intent with the same
        // request code; the int cast keeps only the low 32 bits of the id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) id, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists with this id does not change its importance, so
        // repeating the call on every message leaves the channel as it was set up.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(intent.getStringExtra(MESSAGE_KEY))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        manager.notify((int) id, notification);
    }
}
