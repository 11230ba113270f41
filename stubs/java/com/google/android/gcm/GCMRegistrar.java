// Stand-in for the push messaging client library (its service can't be had here). It hands out a
// registration token, keeps it, and delivers it to <package>.GCMIntentService as the push
// service would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_ID = "regId";

    public static void checkDevice(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return getPrefs(context).getString(KEY_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String id = UUID.randomUUID().toString();
        getPrefs(context).edit().putString(KEY_ID, id).commit();
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        intent.putExtra(EXTRA_REGISTRATION_ID, id);
        context.startService(intent);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
