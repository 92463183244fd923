/*
 * Keeps home-screen widgets current with two one-shot alarms that broadcast to
 * WidgetRefreshReceiver: a tick 30 minutes ahead and a day change at 00:02 Shanghai time. Each
 * alarm fires once, so the receiver must call scheduleTick or scheduleMidnight again after it
 * fires. refreshAll then sends a standard widget update broadcast to each provider class that has
 * widgets placed. Alarms are told apart by their request code and their mode extra.
 */
package top.melvania.jingzhao;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

final class WidgetAlarms {
    static final String ACTION_REFRESH = "top.melvania.jingzhao.WIDGET_REFRESH";
    static final String EXTRA_MODE = "refresh_mode";
    static final String MODE_TICK = "tick";
    static final String MODE_MIDNIGHT = "midnight";

    private static final int REQUEST_TICK = 4201;
    private static final int REQUEST_MIDNIGHT = 4202;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms between tick refreshes.
     */
    private static final long TICK_INTERVAL_MS = 30L * 60L * 1000L;
    /**
     * refreshAll and anyWidgets go through these providers in this order.
     */
    private static final Class<?>[] PROVIDERS = new Class<?>[] {
        CalendarWidgetProvider.class,
        BuddhistCalendarWidgetProvider.class,
        LiurenWidgetProvider.class
    };

    private WidgetAlarms() {
    }

    static void schedule(Context context) {
        scheduleTick(context);
        scheduleMidnight(context);
    }

    static void scheduleTick(Context context) {
        setAlarm(context, MODE_TICK, REQUEST_TICK, System.currentTimeMillis() + TICK_INTERVAL_MS);
    }

    /**
     * Always aims at 00:02 on the next day. From 23:59 on day D that is three minutes away, and
     * from 00:01 on day D it is about 24 hours away. The two minutes past midnight let the refresh
     * land after the date has changed.
     */
    static void scheduleMidnight(Context context) {
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"), Locale.ROOT);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 2);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        setAlarm(context, MODE_MIDNIGHT, REQUEST_MIDNIGHT, calendar.getTimeInMillis());
    }

    /**
     * Providers with no placed widgets are skipped, so no broadcast is sent for them.
     */
    static void refreshAll(Context context) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        for (Class<?> provider : PROVIDERS) {
            final int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            if (ids == null || ids.length == 0) {
                continue;
            }
            final Intent intent = new Intent(context, provider);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }

    static boolean anyWidgets(Context context) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return false;
        }
        for (Class<?> provider : PROVIDERS) {
            final int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            if (ids != null && ids.length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The PendingIntents built here match the scheduled ones because they use the same request
     * code, action and target. Intent matching ignores extras, so cancel finds the alarm.
     */
    static void cancelAll(Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        alarmManager.cancel(pendingIntent(context, MODE_TICK, REQUEST_TICK));
        alarmManager.cancel(pendingIntent(context, MODE_MIDNIGHT, REQUEST_MIDNIGHT));
    }

    private static void setAlarm(
        Context context,
        String mode,
        int requestCode,
        long triggerAtMillis
    ) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        final PendingIntent operation = pendingIntent(context, mode, requestCode);
        // Cancelling first leaves at most one pending alarm per mode when this is called again
        // before the earlier alarm fires.
        alarmManager.cancel(operation);
        // setAndAllowWhileIdle still fires while the device is idle, but only once, which is why
        // the receiver re-arms.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
    }

    private static PendingIntent pendingIntent(Context context, String mode, int requestCode) {
        final Intent intent = new Intent(context, WidgetRefreshReceiver.class);
        intent.setAction(ACTION_REFRESH);
        intent.putExtra(EXTRA_MODE, mode);
        // FLAG_UPDATE_CURRENT replaces the mode extra on an existing PendingIntent with the same
        // request code. FLAG_IMMUTABLE stops the receiving side from changing it.
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
