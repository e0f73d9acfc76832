/*
 * Robolectric tests of AutoCashCloseReceiver that drive it only through its preferences,
 * broadcasts and AlarmManager alarms. Each test arms alarms by writing the close setting and
 * sending a boot broadcast. It then overwrites the stored next close and warning times with due()
 * and fires a captured alarm by its action. Last, it reads back the preferences and the
 * notifications with ids 2801 (warning) and 2802 (close). Every broadcast or fired alarm is
 * followed by idling the main looper, so the receiver has run before the assertions.
 */
package com.ralmevia.misprestamos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The receiver runs on the wall clock, so each test takes its times from the moment it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoCashCloseReceiverTest {

    /**
     * Used as a unit for all offsets, e.g. 120 * MINUTE is two hours.
     */
    static final long MINUTE = 60_000L;
    /**
     * The actions match scheduled alarms to their roles, because the saved intent of each
     * PendingIntent carries one of them.
     */
    static final String CLOSE = AutoCashCloseReceiver.ACTION_CLOSE;
    static final String WARN = AutoCashCloseReceiver.ACTION_WARN;
    static final String BACKUP = AutoCashCloseReceiver.ACTION_CLOSE_BACKUP;

    /**
     * Taken when the instance is built; JUnit 4 builds one instance per test, so each test has its
     * own reference time.
     */
    private final long now = System.currentTimeMillis();
    private Application app;
    private SharedPreferences prefs;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(AutoCashCloseReceiver.PREFS, Context.MODE_PRIVATE);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Every test starts enabled, so a boot broadcast arms alarms unless a test turns this off.
        prefs.edit().putBoolean("enabled", true).commit();
    }

    /** The time at the start of its minute, the way the receiver arms a close. */
    static long minute(long time) {
        // Integer division drops the seconds, e.g. 125_000 / 60_000 = 2, giving 120_000.
        return time / MINUTE * MINUTE;
    }

    /**
     * Uses Calendar rather than adding 24 hours, so the result keeps the same time of day across a
     * daylight-saving change.
     */
    static long days(long time, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal.getTimeInMillis();
    }

    static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }

    /** Stores closeAt's time of day as the close setting. */
    static void closeSetting(SharedPreferences prefs, long closeAt) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(closeAt);
        // Only hour and minute are stored, so the receiver's armed close falls at the start of a
        // minute, which is why expected times go through minute().
        prefs.edit().putInt("hour", cal.get(Calendar.HOUR_OF_DAY)).putInt("minute", cal.get(Calendar.MINUTE)).commit();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Returns the first alarm whose PendingIntent intent has this action, or null when
            // none is scheduled, which the zero-warning test relies on.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    private void arm(long closeAt) {
        closeSetting(prefs, closeAt);
        // The boot broadcast makes the receiver re-arm from the stored settings; idling the main
        // looper delivers it before the caller asserts.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the next close and warning to stand at these times. */
    private void due(long closeAt, long warnAt) {
        // Written after arming, these times replace the armed ones, so a fired alarm is judged
        // against them and can be made early, due or on another day.
        prefs.edit().putLong("next_close_at", closeAt).putLong("next_warn_at", warnAt).commit();
    }

    /** Android delivers the alarm that AlarmManager holds for this action. */
    private void fire(String action) {
        alarms.fireAlarm(alarm(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A summary with movement, so that a Sunday is closed too. */
    private void summary(String date, String more) {
        // more is spliced in before the closing brace, so it must start with a comma; "payments":3
        // marks the day as having movement.
        prefs.edit().putString("summary_json", "{\"date\":\"" + date + "\",\"payments\":3" + more + "}").commit();
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String text(int id) {
        Notification notification = notification(id);
        // Returns null when no notification with this id was posted or it was cancelled.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Arms a warning that is due now, with the close at closeAt. */
    private void warnNow(long closeAt) {
        // Arms first so a WARN alarm exists to fire, then makes the warning due now and gives the
        // summary the close's date, so the day counts as still open.
        arm(now + 120 * MINUTE);
        due(closeAt, now);
        summary(date(closeAt), "");
        fire(WARN);
    }

    @Test
    public void bootArmsCloseBackupAndWarning() {
        long closeAt = minute(now + 120 * MINUTE);
        arm(closeAt);

        // Close, backup and warning: three alarms.
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertEquals(closeAt, alarm(CLOSE).triggerAtTime);
        // The backup trails the close by two minutes; the warning defaults to 15 minutes before.
        assertEquals(closeAt + 2 * MINUTE, alarm(BACKUP).triggerAtTime);
        assertEquals(closeAt - 15 * MINUTE, alarm(WARN).triggerAtTime);
        assertEquals(closeAt, prefs.getLong("next_close_at", 0L));
        assertEquals(closeAt - 15 * MINUTE, prefs.getLong("next_warn_at", 0L));
    }

    @Test
    public void rearmMovesPassedTimeToNextDayAndCancelsWhenDisabled() {
        // A close time an hour in the past must roll to the same time tomorrow, and warn_minutes 5
        // moves the warning to 5 minutes before it.
        long passed = minute(now - 60 * MINUTE);
        prefs.edit().putInt("warn_minutes", 5).commit();
        arm(passed);
        assertEquals(days(passed, 1), prefs.getLong("next_close_at", 0L));
        assertEquals(days(passed, 1) - 5 * MINUTE, alarm(WARN).triggerAtTime);

        // Disabled, the same boot broadcast cancels everything and zeroes both stored times
        // instead of arming.
        prefs.edit().putBoolean("enabled", false).commit();
        arm(passed);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0L, prefs.getLong("next_close_at", -1L));
        assertEquals(0L, prefs.getLong("next_warn_at", -1L));
    }

    @Test
    public void scheduleClampsInputsAndZeroWarningArmsNone() {
        // Out-of-range inputs are clamped: hour 25 to 23, minute 75 to 59 and warning 90 to 60,
        // with the warning stored 60 minutes before the close.
        AutoCashCloseReceiver.schedule(app, 25, 75, 90);
        assertEquals(23, prefs.getInt("hour", 0));
        assertEquals(59, prefs.getInt("minute", 0));
        assertEquals(60, prefs.getInt("warn_minutes", 0));
        assertEquals(prefs.getLong("next_close_at", 0L) - 60 * MINUTE, prefs.getLong("next_warn_at", 0L));

        // A zero warning leaves only the close and the backup, and stores 0 as the warning time.
        AutoCashCloseReceiver.schedule(app, 22, 0, 0);
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertNull(alarm(WARN));
        assertEquals(0L, prefs.getLong("next_warn_at", -1L));
    }

    @Test
    public void cancelRemovesAlarmsAndZeroesTimes() {
        arm(now + 120 * MINUTE);
        AutoCashCloseReceiver.cancel(app);

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0L, prefs.getLong("next_close_at", -1L));
        assertEquals(0L, prefs.getLong("next_warn_at", -1L));
    }

    @Test
    public void warningPostsMinutesLeft() {
        // 14 min 50 s remain, and the count rounds up to 15.
        warnNow(now + 15 * MINUTE - 10_000L);

        assertEquals("Tu caja se cerrará automáticamente en 15 minutos.", text(2801));
    }

    @Test
    public void warningTextFollowsLanguageRoundsUpAndHasSingular() {
        prefs.edit().putString("language", "EN").commit();
        // 50 s rounds up to 1, which takes the singular form.
        warnNow(now + 50_000L);
        assertEquals("Your cashbox will close automatically in 1 minute.", text(2801));

        prefs.edit().putString("language", "pt-BR").commit();
        // 14 min 10 s rounds up to 15.
        warnNow(now + 14 * MINUTE + 10_000L);
        assertEquals("Seu caixa será fechado automaticamente em 15 minutos.", text(2801));
    }

    @Test
    public void warningPostsNothingWhenEarlyOrClosedByHand() {
        arm(now + 120 * MINUTE);
        // The warning is stored for two minutes ahead, so firing now is early: nothing is posted
        // and the WARN alarm stays at the stored time.
        due(now + 10 * MINUTE, now + 2 * MINUTE);
        summary(date(now + 10 * MINUTE), "");
        fire(WARN);
        assertNull(text(2801));
        assertEquals(now + 2 * MINUTE, alarm(WARN).triggerAtTime);

        due(now + 10 * MINUTE, now);
        // A summary marked closed for today stops the warning even when it is due.
        summary(date(now), ",\"closed\":true");
        fire(WARN);
        assertNull(text(2801));
    }

    @Test
    public void closeWritesPendingRecordNotifiesAndRearms() throws Exception {
        // The close is due right now; warnNow first posts a warning so the test can see that the
        // close removes it.
        long closeAt = minute(now);
        warnNow(now + 5 * MINUTE);
        summary(date(closeAt), ",\"cash\":100.5,\"qr\":20,\"total\":120.5,\"clients\":2,\"totalLabel\":\"$120.50\"");
        arm(closeAt);
        // arm may have rolled a close at the current minute to tomorrow, so the stored close is
        // set back to closeAt to make this firing on time.
        due(closeAt, 0L);
        // Captured before the close re-arms, so the loop below resends this alarm's own
        // PendingIntent.
        ShadowAlarmManager.ScheduledAlarm backup = alarm(BACKUP);
        fire(CLOSE);

        String record = prefs.getString("pending_close_json", "");
        JSONObject pending = new JSONObject(record);
        assertEquals(date(closeAt), pending.getString("date"));
        assertEquals(100.5, pending.getDouble("cash"), 0.0);
        assertEquals(20.0, pending.getDouble("qr"), 0.0);
        assertEquals(120.5, pending.getDouble("total"), 0.0);
        assertEquals(3, pending.getInt("payments"));
        assertEquals(2, pending.getInt("clients"));
        // The hand-count fields must be present as JSON null, not missing.
        assertTrue(pending.has("countedCash") && pending.isNull("countedCash"));
        assertTrue(pending.has("difference") && pending.isNull("difference"));
        assertTrue(pending.getBoolean("automatic"));
        long closedAt = prefs.getLong("last_close_at", 0L);
        // last_close_at is the wall clock at the moment of closing, so it can only be bounded by
        // the test's start and the current time.
        assertTrue(closedAt >= now && closedAt <= System.currentTimeMillis());
        assertEquals(date(closeAt), prefs.getString("last_close_date", ""));
        assertNull(notification(2801));
        assertEquals("Caja cerrada automáticamente · Total $120.50", text(2802));
        // After closing, the next close is armed for the same time tomorrow.
        assertEquals(days(closeAt, 1), prefs.getLong("next_close_at", 0L));

        // The backup finds the close moved to the next day, or a record of the same date.
        for (long next : new long[] {days(closeAt, 1), closeAt}) {
            due(next, 0L);
            backup.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(record, prefs.getString("pending_close_json", ""));
            assertEquals(closedAt, prefs.getLong("last_close_at", 0L));
        }
    }

    @Test
    public void closeSkipsEarlyAlarmsHandClosedDaysAndEmptySundaysAndTakesNoOtherDayTotals() throws Exception {
        long closeAt = minute(now);
        arm(closeAt);
        summary(date(closeAt), ",\"total\":50,\"closed\":true");
        // The close is stored 40 s ahead, so this firing is early and records nothing.
        due(now + 40_000L, 0L);
        fire(CLOSE);
        assertEquals("", prefs.getString("last_close_date", ""));

        // The backup on a day closed by hand marks the date closed, but writes no record and posts
        // no notification.
        due(closeAt, 0L);
        fire(BACKUP);
        assertEquals(date(closeAt), prefs.getString("last_close_date", ""));
        assertEquals("", prefs.getString("pending_close_json", ""));
        assertNull(notification(2802));

        // Steps back day by day to the most recent Sunday before closeAt.
        long sunday = days(closeAt, -1);
        while (!new SimpleDateFormat("EEE", Locale.US).format(new Date(sunday)).equals("Sun")) sunday = days(sunday, -1);
        // An empty summary means no movement, so the Sunday is skipped without a record.
        prefs.edit().putString("summary_json", "{}").commit();
        due(sunday, 0L);
        fire(CLOSE);
        assertEquals("", prefs.getString("pending_close_json", ""));
        assertNull(notification(2802));

        long saturday = days(sunday, -1);
        // This summary belongs to another date, so the Saturday record must not take its total or
        // counted cash. Because of this the notification shows no total label.
        summary(date(closeAt), ",\"total\":50,\"countedCash\":50");
        due(saturday, 0L);
        fire(CLOSE);
        JSONObject pending = new JSONObject(prefs.getString("pending_close_json", ""));
        assertEquals(date(saturday), pending.getString("date"));
        assertEquals(0.0, pending.getDouble("total"), 0.0);
        assertTrue(pending.isNull("countedCash"));
        assertEquals("La caja del día fue cerrada automáticamente.", text(2802));
    }

    @Test
    public void tappingNotificationOpensMainActivity() throws Exception {
        warnNow(now + 15 * MINUTE);
        // The content intent of the warning must start MainActivity.
        notification(2801).contentIntent.send();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
