package com.welvatix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A BroadcastReceiver may also be used as a trigger to initiate network connected services and
 * upload new data.
 */
public class UploadBroadcastReceiver extends BroadcastReceiver {

    /**
     * These are instance fields, unlike the static flags in SynchronizeBroadcastReceiver, so they
     * do not carry over between broadcasts.
     */
    boolean wifi = false;
    boolean pluggedIn = false;

    @Override
    public void onReceive(Context context, Intent intent) {

    }

    private void upload() {

    }

}
