// Stand-in for the push messaging client library: the service that hands registrations and
// incoming messages to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        // Unlike the library, which also reports errors and unregistration, this only calls
        // onRegistered and onMessage.
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction()))
            onRegistered(this, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
        else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction()))
            onMessage(this, intent);
    }
}
