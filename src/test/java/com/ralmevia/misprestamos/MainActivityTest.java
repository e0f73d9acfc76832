/*
 * Checks that launching MainActivity re-arms the alarms, through the broadcast it sends in
 * onCreate, from the stored settings, and that the app label is PrestaPro.
 */
package com.ralmevia.misprestamos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startingTheAppRearmsTheAlarms() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(AutoCashCloseReceiver.PREFS, Context.MODE_PRIVATE);
        // Two hours ahead at the start of a minute, so the close has not passed and stays today.
        long closeAt = AutoCashCloseReceiverTest.minute(System.currentTimeMillis() + 120 * AutoCashCloseReceiverTest.MINUTE);
        prefs.edit().putBoolean("enabled", true).commit();
        AutoCashCloseReceiverTest.closeSetting(prefs, closeAt);

        // setupActivity runs onCreate, which sends the broadcast; idling the looper lets the
        // receiver arm before the checks.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("PrestaPro", activity.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        // Close, backup and warning, with the warning at the default 15 minutes.
        assertEquals(3, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertEquals(closeAt, prefs.getLong("next_close_at", 0L));
        assertEquals(closeAt - 15 * AutoCashCloseReceiverTest.MINUTE, prefs.getLong("next_warn_at", 0L));
    }
}
