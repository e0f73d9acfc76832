/*
 * Runs a daily automatic cash-closing alarm: a warning broadcast some minutes before the
 * configured time, an exact close broadcast, and a backup close two minutes later. All state lives
 * in the "prestapro_auto_cash" preferences. schedule writes hour, minute, warn_minutes,
 * next_close_at and next_warn_at, and onReceive reads them back to reject early or stale alarms.
 * On a close, it turns the day's summary_json into a pending_close_json record, posts a
 * notification and re-arms the next day. When "enabled" is false, the entry points cancel the
 * alarms and zero the stored times.
 */
package com.ralmevia.misprestamos;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class AutoCashCloseReceiver extends BroadcastReceiver {

    public static final String PREFS = "prestapro_auto_cash";
    /**
     * All three actions reach this same receiver. pending() pairs each one with its own request
     * code (close 9201, warn 9202, backup 9204), so each can be replaced or cancelled on its own.
     */
    public static final String ACTION_CLOSE = "com.example.misprestamos.AUTO_CASH_CLOSE";
    public static final String ACTION_CLOSE_BACKUP = "com.example.misprestamos.AUTO_CASH_CLOSE_BACKUP";
    public static final String ACTION_WARN = "com.example.misprestamos.AUTO_CASH_WARN";

    /**
     * Both notifications use this channel: the warning posts with id 2801 and the closed notice
     * with id 2802.
     */
    private static final String CHANNEL_ID = "prestapro_caja_auto_v1";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A disabled schedule clears any leftover alarms here, so an alarm armed before disabling
        // does nothing beyond cleanup.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean("enabled", false)) {
            cancel(context);
            return;
        }

        // A null intent and a null action both match none of the branches below, so they fall
        // through to a plain reschedule.
        String action = intent == null ? "" : intent.getAction();

        if (ACTION_WARN.equals(action)) {
            long now = System.currentTimeMillis();
            long warnAt = prefs.getLong("next_warn_at", 0L);
            long closeAt = prefs.getLong("next_close_at", 0L);

            // cancel() stores zeros, so a warning that arrives after disabling, or after the close
            // time has passed, is dropped.
            if (warnAt <= 0L || closeAt <= 0L || now >= closeAt) {
                return;
            }

            // Si Android dispara el aviso antes de tiempo,
            // se reprograma el aviso exacto y NO se muestra la notificación incorrecta.
            if (now < warnAt - 60_000L) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The same action and request code give the same PendingIntent, so this replaces
                // the early alarm instead of adding a second one. A one-minute tolerance counts as
                // on time.
                if (alarmManager != null) scheduleOne(alarmManager, warnAt, pending(context, ACTION_WARN, 9202));
                return;
            }

            if (isSundayWithoutMovement(prefs, closeAt) || isAlreadyClosedToday(prefs)) {
                return;
            }

            // Rounds up to whole minutes. For example, 14 min 12 s left shows "15 minutes" and 10
            // s left shows "1 minute".
            int warnMinutes = Math.max(1, (int) Math.ceil((closeAt - now) / 60_000.0));
            String title = tr(prefs, "PrestaPro · Cierre de caja", "PrestaPro · Cash closing", "PrestaPro · Fechamento do caixa");
            String msg = tr(prefs, "Tu caja se cerrará automáticamente en ", "Your cashbox will close automatically in ", "Seu caixa será fechado automaticamente em ")
                + warnMinutes
                + (warnMinutes == 1 ? tr(prefs, " minuto.", " minute.", " minuto.") : tr(prefs, " minutos.", " minutes.", " minutos."));
            // Reusing id 2801 replaces an earlier warning, and cancelWarningNotification removes
            // it when the close runs.
            showNotification(context, 2801, title, msg);
            return;
        }

        if (ACTION_CLOSE.equals(action) || ACTION_CLOSE_BACKUP.equals(action)) {
            long now = System.currentTimeMillis();
            long closeAt = prefs.getLong("next_close_at", 0L);
            // Accepts firing up to 30 seconds early. The exact and backup alarms both land here,
            // and createPendingClose's date check stops the second one from writing another
            // record.
            if (closeAt <= 0L || now < closeAt - 30_000L) {
                return;
            }

            cancelWarningNotification(context);
            createPendingClose(context, prefs, closeAt);
            // schedule cancels and re-arms all three alarms, so today's backup is dropped once the
            // exact close is handled. If this runs just before closeAt, today's time is still
            // ahead and the same moment is armed again.
            schedule(context, prefs.getInt("hour", 22), prefs.getInt("minute", 0), prefs.getInt("warn_minutes", 15));
            return;
        }

        // Any other action re-arms from the stored settings, defaulting to 22:00 with a 15-minute
        // warning.
        schedule(context, prefs.getInt("hour", 22), prefs.getInt("minute", 0), prefs.getInt("warn_minutes", 15));
    }

    /**
     * Writes at most one automatic close record per date. It copies the day's totals only when
     * summary_json carries the same date, and it swallows every failure.
     */
    private static void createPendingClose(Context context, SharedPreferences prefs, long closeAt) {
        try {
            if (closeAt <= 0L) closeAt = System.currentTimeMillis();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // The date key uses the device's default time zone. Locale.US keeps the digits ASCII.
            String today = dateFormat.format(new Date(closeAt));

            // On a Sunday with no movement, nothing is recorded and last_close_at stays unchanged.
            if (isSundayWithoutMovement(prefs, closeAt)) return;

            String existing = prefs.getString("pending_close_json", "");
            // A malformed existing record throws into the outer catch, so no new record is
            // written.
            if (existing != null && !existing.isEmpty()) {
                JSONObject old = new JSONObject(existing);
                if (today.equals(old.optString("date", ""))) return;
            }

            JSONObject summary;
            try {
                summary = new JSONObject(prefs.getString("summary_json", "{}"));
            } catch (Exception e) {
                summary = new JSONObject();
            }

            boolean sameDay = today.equals(summary.optString("date", ""));
            // The day was already closed in the summary, so only the last-close markers are
            // updated and no pending record or notification is produced.
            if (sameDay && summary.optBoolean("closed", false)) {
                prefs.edit().putLong("last_close_at", System.currentTimeMillis()).putString("last_close_date", today).apply();
                return;
            }

            JSONObject pending = new JSONObject();
            pending.put("date", today);
            // dateTime is the scheduled close moment and executedAt is when this code actually
            // ran. Both carry the offset, as in "2024-01-01T22:00:00-05:00".
            pending.put("dateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(closeAt)));
            pending.put("executedAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date()));
            // A summary from another date contributes zeros, so a stale day's totals never leak
            // into today's record.
            pending.put("cash", sameDay ? summary.optDouble("cash", 0.0) : 0.0);
            pending.put("qr", sameDay ? summary.optDouble("qr", 0.0) : 0.0);
            pending.put("total", sameDay ? summary.optDouble("total", 0.0) : 0.0);
            pending.put("payments", sameDay ? summary.optInt("payments", 0) : 0);
            pending.put("clients", sameDay ? summary.optInt("clients", 0) : 0);
            // org.json's isNull is also true for a missing key, so an absent countedCash becomes
            // JSON null rather than 0.
            if (sameDay && !summary.isNull("countedCash")) pending.put("countedCash", summary.optDouble("countedCash", 0.0));
            else pending.put("countedCash", JSONObject.NULL);
            if (sameDay && !summary.isNull("difference")) pending.put("difference", summary.optDouble("difference", 0.0));
            else pending.put("difference", JSONObject.NULL);
            pending.put("automatic", true);

            prefs.edit()
                .putString("pending_close_json", pending.toString())
                .putLong("last_close_at", System.currentTimeMillis())
                .putString("last_close_date", today)
                .apply();

            // totalLabel is used as given, already formatted. An empty label selects the message
            // without a total.
            String total = sameDay ? summary.optString("totalLabel", "") : "";
            String msg = total == null || total.isEmpty()
                ? tr(prefs, "La caja del día fue cerrada automáticamente.", "Today’s cashbox was closed automatically.", "O caixa do dia foi fechado automaticamente.")
                : tr(prefs, "Caja cerrada automáticamente · Total ", "Cashbox closed automatically · Total ", "Caixa fechado automaticamente · Total ") + total;
            showNotification(context, 2802, tr(prefs, "PrestaPro · Caja cerrada", "PrestaPro · Cashbox closed", "PrestaPro · Caixa fechado"), msg);
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks against the current date rather than closeAt. A summary that cannot be parsed counts
     * as not closed.
     */
    private static boolean isAlreadyClosedToday(SharedPreferences prefs) {
        try {
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            JSONObject summary = new JSONObject(prefs.getString("summary_json", "{}"));
            return today.equals(summary.optString("date", "")) && summary.optBoolean("closed", false);
        } catch (Exception e) {
            return false;
        }
    }


    private static void cancelWarningNotification(Context context) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(2801);
        } catch (Exception ignored) {
        }
    }

    /**
     * Always false on weekdays. On a Sunday it returns true (skip) when the summary is for another
     * date, cannot be parsed, or shows zero payments with every amount under half a cent. For
     * example, total 0.004 is skipped, but total 0.01 or one payment is not.
     */
    private static boolean isSundayWithoutMovement(SharedPreferences prefs, long closeAt) {
        if (closeAt <= 0L) closeAt = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(closeAt);
        if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) return false;
        try {
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(closeAt));
            JSONObject summary = new JSONObject(prefs.getString("summary_json", "{}"));
            if (!today.equals(summary.optString("date", ""))) return true;
            int payments = Math.max(0, summary.optInt("payments", 0));
            double total = Math.abs(summary.optDouble("total", 0.0));
            double cash = Math.abs(summary.optDouble("cash", 0.0));
            double qr = Math.abs(summary.optDouble("qr", 0.0));
            return payments == 0 && total < 0.005 && cash < 0.005 && qr < 0.005;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Arms the next close at hour:minute, a backup two minutes later and an optional warning,
     * after cancelling the old alarms. It stores the resulting times for onReceive to check.
     */
    public static void schedule(Context context, int hour, int minute, int warnMinutes) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean("enabled", false)) {
            cancel(context);
            return;
        }

        // Out-of-range inputs are clamped rather than rejected. For example, hour 25 becomes 23,
        // warnMinutes -5 becomes 0 (no warning) and 90 becomes 60.
        hour = Math.max(0, Math.min(23, hour));
        minute = Math.max(0, Math.min(59, minute));
        warnMinutes = Math.max(0, Math.min(60, warnMinutes));

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // A time at or before now moves to tomorrow. Setting 22:00 at 22:30 arms 22:00 the next
        // day, and DAY_OF_YEAR rolls over year ends.
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1);

        PendingIntent closePi = pending(context, ACTION_CLOSE, 9201);
        PendingIntent warnPi = pending(context, ACTION_WARN, 9202);
        PendingIntent backupPi = pending(context, ACTION_CLOSE_BACKUP, 9204);

        alarmManager.cancel(closePi);
        alarmManager.cancel(warnPi);
        alarmManager.cancel(backupPi);

        boolean exactOk = scheduleOne(alarmManager, cal.getTimeInMillis(), closePi);
        boolean backupOk = scheduleOne(alarmManager, cal.getTimeInMillis() + 2 * 60_000L, backupPi);

        long warnAt = 0L;
        boolean warnOk = true;
        if (warnMinutes > 0) {
            // For example, 22:00 with 15 minutes gives 21:45. If scheduling happens at 21:50, no
            // warning alarm is armed, but 21:45 is still stored as next_warn_at.
            warnAt = cal.getTimeInMillis() - warnMinutes * 60_000L;
            if (warnAt > System.currentTimeMillis()) {
                warnOk = scheduleOne(alarmManager, warnAt, warnPi);
            }
        }

        // last_schedule_exact is true only when every armed alarm got an exact slot. A warning
        // skipped because its time passed counts as fine.
        prefs.edit()
            .putInt("hour", hour)
            .putInt("minute", minute)
            .putInt("warn_minutes", warnMinutes)
            .putLong("next_close_at", cal.getTimeInMillis())
            .putLong("next_warn_at", warnAt)
            .putBoolean("last_schedule_exact", exactOk && backupOk && warnOk)
            .apply();
    }

    /**
     * Returns true for an exact alarm and false when it falls back to an inexact one. The fallback
     * happens when the exact-alarm permission is missing on Android 12 and later, or when a
     * SecurityException is thrown.
     */
    private static boolean scheduleOne(AlarmManager alarmManager, long triggerAt, PendingIntent pi) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                    return false;
                }
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            }
            return true;
        } catch (SecurityException ignored) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            return false;
        }
    }

    public static void cancel(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pending(context, ACTION_CLOSE, 9201));
                alarmManager.cancel(pending(context, ACTION_WARN, 9202));
                alarmManager.cancel(pending(context, ACTION_CLOSE_BACKUP, 9204));
            }
        } catch (Exception ignored) {
        }
        // Runs even when cancelling the alarms failed. The zeroed times make later warn or close
        // broadcasts return early.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("next_close_at", 0L).putLong("next_warn_at", 0L).apply();
    }

    private static String lang(SharedPreferences prefs) {
        return prefs.getString("language", "es");
    }

    /**
     * "en" matches case-insensitively, and any value starting with "pt" (such as "pt-BR") picks
     * Portuguese. Anything else, including null, falls back to Spanish.
     */
    private static String tr(SharedPreferences prefs, String es, String en, String pt) {
        String l = lang(prefs);
        if ("en".equalsIgnoreCase(l)) return en;
        if (l != null && l.toLowerCase(Locale.US).startsWith("pt")) return pt;
        return es;
    }

    private static PendingIntent pending(Context context, String action, int requestCode) {
        Intent i = new Intent(context, AutoCashCloseReceiver.class);
        i.setAction(action);
        // Building with the same action and request code returns the same PendingIntent, which
        // lets cancel() in schedule and cancel match the alarms armed earlier.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, requestCode, i, flags);
    }

    private static void showNotification(Context context, int id, String title, String text) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists does not duplicate it, so calling this on
                // every notification is harmless and refreshes the localized name.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, tr(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE), "Cierre automático de caja", "Automatic cash closing", "Fechamento automático do caixa"), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(tr(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE), "Avisos del cierre automático de caja de PrestaPro", "PrestaPro automatic cash closing alerts", "Avisos de fechamento automático do caixa do PrestaPro"));
                manager.createNotificationChannel(channel);
            }
            Intent open = new Intent(context, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // Tapping either notification brings MainActivity to the front through request code
            // 9203.
            PendingIntent pi = PendingIntent.getActivity(context, 9203, open, flags);
            // Before Android 8.0, channels do not exist, so the builder is created without a
            // channel id.
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
            builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setPriority(Notification.PRIORITY_DEFAULT);
            manager.notify(id, builder.build());
        } catch (Exception ignored) {
        }
    }
}
