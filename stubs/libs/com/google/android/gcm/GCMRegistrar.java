/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm), which no package
 * registry serves. GCM itself, Google's push service, can't be reached here. register() answers as
 * the GCM service would: a new registration id when the phone has an active network, else the
 * SERVICE_NOT_AVAILABLE error. The answer goes to the app as a REGISTRATION broadcast.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";
    static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private GCMRegistrar() {
    }

    /**
     * GCM needs Android 2.2 (API 8) or later.
     */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("Device must be at least API Level 8");
        }
    }

    /**
     * The app must declare its C2D_MESSAGE permission for GCM to deliver messages to it.
     */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    public static void register(Context context, String... senderIds) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        if (activeNetwork != null && activeNetwork.isConnected()) {
            intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        } else {
            intent.putExtra(EXTRA_ERROR, ERROR_SERVICE_NOT_AVAILABLE);
        }
        context.sendBroadcast(intent);
    }
}
