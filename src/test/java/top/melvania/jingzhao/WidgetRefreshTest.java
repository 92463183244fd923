/*
 * Robolectric tests of widget refreshing: which alarms get armed and when, and which widgets get
 * redrawn. The helpers find scheduled alarms in the shadow AlarmManager by the "refresh_mode"
 * extra on each alarm's saved intent. They also read the application's recorded broadcasts,
 * filtered to APPWIDGET_UPDATE. Each test places widgets or sends broadcasts, idles the main
 * looper, then checks the alarms, the update broadcasts and the "signature_<id>" entries in the
 * "jingzhao_widget" preferences.
 */
package top.melvania.jingzhao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    /**
     * Null when the saved intent carries no "refresh_mode" extra.
     */
    private static String mode(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra("refresh_mode");
    }

    /**
     * Returns the first armed alarm with that mode, or null when none matches, so a test that then
     * reads a field fails with a NullPointerException. Calling equals on the argument lets an
     * alarm whose mode is null compare as unequal.
     */
    private ScheduledAlarm alarm(String mode) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (mode.equals(mode(alarm))) return alarm;
        }
        return null;
    }

    private List<String> armed() {
        List<String> modes = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) modes.add(mode(alarm));
        return modes;
    }

    /**
     * Cancels by each alarm's PendingIntent so the next step of a test starts with no alarm armed.
     */
    private void cancelAlarms() {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);
    }

    private List<Intent> widgetUpdates() {
        List<Intent> updates = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) updates.add(intent);
        }
        return updates;
    }

    /**
     * Gives tomorrow's 00:02:00.000 in Asia/Shanghai as epoch milliseconds, the exact time the
     * midnight alarm is expected at. The day is added before the time is set, so at 00:01 this
     * gives the next day's 00:02, not the one a minute away. At 15:30 Shanghai time (UTC+8) it
     * gives 00:02 the next day, which is 16:02 UTC the same day.
     */
    private static long nextShanghaiTwoPastMidnight() {
        Calendar next = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"), Locale.ROOT);
        next.add(Calendar.DAY_OF_MONTH, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 2);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        return next.getTimeInMillis();
    }

    @Test
    public void firedTickAlarmRearmsAndRedrawsThePlacedWidgets() {
        int id = WidgetServers.place(context, CalendarWidgetProvider.class);
        ScheduledAlarm tick = alarm("tick");
        assertTrue(tick.isAllowWhileIdle());
        // Drops the update broadcast sent by placing the widget, so only the one caused by the
        // fired alarm is counted.
        shadowOf(context).clearBroadcastIntents();

        // Taken before firing, so the re-armed trigger minus this is at least 30 minutes; the
        // one-minute window below absorbs the time the firing takes.
        long before = System.currentTimeMillis();
        shadowOf(alarms).fireAlarm(tick);
        // Runs the receivers queued by the firing before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> updates = widgetUpdates();
        assertEquals(1, updates.size());
        assertEquals(CalendarWidgetProvider.class.getName(), updates.get(0).getComponent().getClassName());
        assertArrayEquals(new int[] {id}, updates.get(0).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        long next = alarm("tick").triggerAtTime - before;
        assertTrue(String.valueOf(next), next >= 30 * 60 * 1000L && next < 31 * 60 * 1000L);
        assertEquals(nextShanghaiTwoPastMidnight(), alarm("midnight").triggerAtTime);
    }

    @Test
    public void refreshRedrawsEachWidgetOnlyWithItsOwnProvider() throws Exception {
        // Starts the local API servers and resets their canned answers before any widget is
        // placed.
        WidgetServers.start();
        int taoist = WidgetServers.place(context, CalendarWidgetProvider.class);
        int liuren = WidgetServers.place(context, LiurenWidgetProvider.class);
        // Waits out the liuren widget's first draw, so it cannot later pass for the redraw checked
        // below.
        WidgetServers.awaitSignature(context, liuren, s -> s.startsWith("liuren|"));
        SharedPreferences prefs = context.getSharedPreferences("jingzhao_widget", Context.MODE_PRIVATE);
        // Clearing every key removes both signatures, so each await below succeeds only once
        // refreshAll has redrawn that widget.
        prefs.edit().clear().commit();

        WidgetAlarms.refreshAll(context);
        String redrawn = WidgetServers.awaitSignature(context, taoist, s -> !s.isEmpty());
        // A "taoist|" signature shows the calendar widget was redrawn by CalendarWidgetProvider
        // and not by the liuren provider.
        assertTrue(redrawn, redrawn.startsWith("taoist|"));
        redrawn = WidgetServers.awaitSignature(context, liuren, s -> !s.isEmpty());
        assertTrue(redrawn, redrawn.startsWith("liuren|"));
    }

    @Test
    public void systemEventsClearSignaturesAndArmBothAlarms() {
        SharedPreferences prefs = context.getSharedPreferences("jingzhao_widget", Context.MODE_PRIVATE);
        String[] events = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED};
        for (String event : events) {
            // Reseeded each round because the previous event removed the signature; "other" checks
            // that a key outside the signature keys survives.
            prefs.edit().putString("signature_7", "old").putString("other", "kept").commit();
            cancelAlarms();
            context.sendBroadcast(new Intent(event));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(event, prefs.contains("signature_7"));
            assertEquals("kept", prefs.getString("other", ""));
            // Exactly two alarms, one of them the midnight alarm checked on the next line.
            assertEquals(event, 2, armed().size());
            assertEquals(nextShanghaiTwoPastMidnight(), alarm("midnight").triggerAtTime);
        }
        // With no widget placed, nothing is asked to redraw.
        assertEquals(List.of(), widgetUpdates());
    }

    @Test
    public void eachAlarmRearmsOnlyItselfAndOtherActionsAreIgnored() {
        WidgetRefreshReceiver receiver = new WidgetRefreshReceiver();
        receiver.onReceive(context, new Intent(WidgetAlarms.ACTION_REFRESH).putExtra("refresh_mode", "midnight"));
        assertEquals(List.of("midnight"), armed());
        cancelAlarms();
        // A missing mode counts as a tick.
        receiver.onReceive(context, new Intent(WidgetAlarms.ACTION_REFRESH));
        assertEquals(List.of("tick"), armed());
        cancelAlarms();
        // An unknown action, an intent without an action and a null intent must each be ignored
        // without throwing or arming anything.
        receiver.onReceive(context, new Intent("top.melvania.jingzhao.OTHER"));
        receiver.onReceive(context, new Intent());
        receiver.onReceive(context, null);
        assertEquals(List.of(), armed());
    }
}
