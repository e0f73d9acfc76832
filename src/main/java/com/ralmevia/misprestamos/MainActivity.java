/*
 * Starts the app: from API 33 on it first asks for the notification permission, then sends
 * AutoCashCloseReceiver an action-less broadcast. That broadcast makes every launch re-arm the
 * close, backup and warning alarms from whatever the preferences hold.
 */
package com.ralmevia.misprestamos;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * The app's start, and the screen that a tapped notification opens.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The warning and close notifications need this permission from API 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        // An intent without an action re-arms the alarms from the stored settings.
        sendBroadcast(new Intent(this, AutoCashCloseReceiver.class));
    }
}
