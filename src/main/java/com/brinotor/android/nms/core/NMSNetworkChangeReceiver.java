package com.brinotor.android.nms.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Registered by JNIHelper.initServices() for connectivity changes; logs whether the device is
 * online (JNIHelper.getConnectionStatus()).
 */
public class NMSNetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = NMSNetworkChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Connection status: " + JNIHelper.getConnectionStatus());
    }
}
