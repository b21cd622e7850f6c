package com.renvovia.audiotraffichills;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Static access to the values the app keeps across restarts: the GCM registration id, the GCM
 * registration error flag and the ids of the bulletins already played.
 */
public class AudioTrafficPreferenceManager {

    private static final String PREFERENCES_NAME = "audiotraffic";
    private static final String GCM_REG_ID_KEY = "gcmRegId";
    private static final String GCM_REG_ERROR_KEY = "gcmRegError";
    private static final String PLAYED_BULLETIN_IDS_KEY = "playedBulletinIds";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Empty until the GCM service has stored an id.
     */
    public static String getGcmRegId(Context context) {
        return getPreferences(context).getString(GCM_REG_ID_KEY, "");
    }

    public static void setGcmRegId(Context context, String gcmRegId) {
        getPreferences(context).edit().putString(GCM_REG_ID_KEY, gcmRegId).commit();
    }

    public static boolean isGcmRegError(Context context) {
        return getPreferences(context).getBoolean(GCM_REG_ERROR_KEY, false);
    }

    public static void setGcmRegError(Context context, boolean gcmRegError) {
        getPreferences(context).edit().putBoolean(GCM_REG_ERROR_KEY, gcmRegError).commit();
    }

    public static boolean isBulletinPlayed(Context context, long bulletinId) {
        return getPreferences(context).getStringSet(PLAYED_BULLETIN_IDS_KEY, new HashSet<String>())
                .contains(String.valueOf(bulletinId));
    }

    public static void addPlayedBulletinId(Context context, long bulletinId) {
        // The returned set must not be modified, so a copy is stored.
        Set<String> ids = new HashSet<String>(getPreferences(context)
                .getStringSet(PLAYED_BULLETIN_IDS_KEY, new HashSet<String>()));
        ids.add(String.valueOf(bulletinId));
        getPreferences(context).edit().putStringSet(PLAYED_BULLETIN_IDS_KEY, ids).commit();
    }
}
