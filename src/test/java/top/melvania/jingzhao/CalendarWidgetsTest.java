/*
 * Robolectric tests for the two calendar widgets. Each test places a widget through WidgetServers,
 * reads the view tree the shadow AppWidgetManager holds for that id, and compares its texts and
 * visible chips with the day data. Days that WidgetCalendarData's bundled table holds are read
 * right after placing. Tests that blank that table through reflection make the provider use the
 * calendar API answer set on WidgetServers, and then wait for a matching update signature. The
 * table field is reset after every test, so the tests need no set order.
 */
package top.melvania.jingzhao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetsTest {
    /**
     * Every chip slot in the layout, in the order chips() reads them. The expected festival lists
     * are compared in this order, so reordering the array changes what a passing layout must look
     * like.
     */
    private static final int[] CHIPS = {
        R.id.calendar_widget_event_center_1, R.id.calendar_widget_event_center_2,
        R.id.calendar_widget_event_wide_1, R.id.calendar_widget_event_wide_2,
        R.id.calendar_widget_event_1a, R.id.calendar_widget_event_1b,
        R.id.calendar_widget_event_single_1, R.id.calendar_widget_event_2a,
        R.id.calendar_widget_event_2b, R.id.calendar_widget_event_single_2
    };
    private final Application context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);

    @Before
    public void setUp() throws Exception {
        // Runs before each test. Later tests set WidgetServers.calendarBody and calendarStatus to
        // choose what the calendar request gets back.
        WidgetServers.start();
    }

    @After
    public void restoreDayTable() throws Exception {
        // Puts null back into the static table after each test, so an empty table set by one test
        // does not leak into the next.
        dayTable(null);
    }

    /** Stands the offline table in for a day the asset does not hold, so the API path runs. */
    private static void dayTable(JSONObject table) throws Exception {
        // The field is private and static, so it is opened with setAccessible and set with a null
        // receiver.
        Field field = WidgetCalendarData.class.getDeclaredField("table");
        field.setAccessible(true);
        field.set(null, table);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> chips(View root) {
        List<String> shown = new ArrayList<>();
        for (int id : CHIPS) {
            View chip = root.findViewById(id);
            boolean visible = true;
            // A chip counts as shown only if it and every ancestor up to the root are VISIBLE,
            // since a chip can be hidden by its own flag or by a hidden row around it. The root's
            // own visibility is not checked.
            for (View v = chip; v != root; v = (View) v.getParent()) visible &= v.getVisibility() == View.VISIBLE;
            if (visible) shown.add(((TextView) chip).getText().toString());
        }
        return shown;
    }

    private static JSONObject todayRow() {
        // Calendar.MONTH is zero-based, hence the +1 before asking payload for the row.
        Calendar today = WidgetCalendarData.today();
        return WidgetCalendarData.payload(RuntimeEnvironment.getApplication(), today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
    }

    private static List<String> names(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    private static String yearOf(String text) {
        // Cuts the text after its first 年, so "四七二六年正月十五" gives "四七二六年". With no 年, indexOf
        // returns -1 and the result is empty.
        return text.substring(0, text.indexOf('年') + 1);
    }

    @Test
    public void taoistWidgetDrawsTodayFromTheBundledTable() throws Exception {
        // The view is read right after place with no wait, so this test expects a day from the
        // bundled table to be drawn by then.
        int id = WidgetServers.place(context, CalendarWidgetProvider.class);
        View root = shadowOf(manager).getViewFor(id);
        JSONObject day = todayRow();
        assertEquals(day.getJSONObject("lunar").getString("text"), text(root, R.id.calendar_widget_lunar));
        assertEquals(" · 道纪" + yearOf(day.getJSONObject("taoist").getString("text")),
                text(root, R.id.calendar_widget_daoji));
        // The chips must list exactly the day's taoist festivals, in their JSON order.
        assertEquals(names(day.getJSONObject("taoist").getJSONArray("festivals")), chips(root));
    }

    @Test
    public void buddhistWidgetShowsTheBuddhistYearAndFestivals() throws Exception {
        int id = WidgetServers.place(context, BuddhistCalendarWidgetProvider.class);
        View root = shadowOf(manager).getViewFor(id);
        JSONObject buddhist = todayRow().getJSONObject("buddhist");
        assertEquals(" · 佛历" + yearOf(buddhist.getString("text")), text(root, R.id.calendar_widget_daoji));
        // Besides matching the row, the label must begin with the year digits 二五, which pins that
        // the buddhist year is used and not the taoist one.
        assertTrue(text(root, R.id.calendar_widget_daoji).startsWith(" · 佛历二五"));
        assertEquals(names(buddhist.getJSONArray("festivals")), chips(root));
    }

    /**
     * Builds an API answer for solar 2029-2-28, lunar 正月十五. The argument is pasted in as raw JSON
     * array text, so callers pass it already quoted.
     */
    private static String apiDay(String taoistFestivals) {
        return "{\"success\":true,\"data\":{\"solar\":{\"year\":2029,\"month\":2,\"day\":28,\"weekday\":\"三\"},"
                + "\"lunar\":{\"year\":2029,\"month\":1,\"day\":15,\"monthText\":\"正\",\"dayText\":\"十五\"},"
                + "\"taoist\":{\"text\":\"四七二六年正月十五\",\"festivals\":" + taoistFestivals + "},"
                + "\"buddhist\":{\"text\":\"二五七三年正月十五\",\"festivals\":[]}}}";
    }

    @Test
    public void apiDayGetsTheBundledDaoliFestivalMergedOnce() throws Exception {
        // An empty table holds no day, so the provider has to take this day from the API body set
        // below.
        dayTable(new JSONObject());
        WidgetServers.calendarBody = apiDay("[\"天腊之辰\"]");
        int id = WidgetServers.place(context, CalendarWidgetProvider.class);
        // The signature is "taoist|" plus the solar date and weekday as the API gave them. Waiting
        // on it ensures this widget drew the API day and not today.
        WidgetServers.awaitSignature(context, id, s -> s.startsWith("taoist|2029-2-28|三|"));
        View root = shadowOf(manager).getViewFor(id);
        assertEquals("2月28日 星期三", text(root, R.id.calendar_widget_month_label));
        assertEquals("农历正月十五", text(root, R.id.calendar_widget_lunar));
        assertEquals(" · 道纪四七二六年", text(root, R.id.calendar_widget_daoji));
        // The API's festival comes first, and the bundled one for this lunar day is appended after
        // it.
        assertEquals(List.of("天腊之辰", "上元天官圣诞"), chips(root));

        // A name the API already gives is not added a second time.
        WidgetServers.calendarBody = apiDay("[\"上元天官圣诞\"]");
        int again = WidgetServers.place(context, CalendarWidgetProvider.class);
        String signature = WidgetServers.awaitSignature(context, again, s -> s.startsWith("taoist|2029"));
        // The signature ends with the chip list. "[上元天官圣诞]" with a single entry shows that the
        // API's name and the bundled one merged into one chip.
        assertTrue(signature, signature.endsWith("|[上元天官圣诞]"));
    }

    @Test
    public void failedOrRefusedApiShowsThePlainMonthGrid() throws Exception {
        dayTable(new JSONObject());
        Calendar today = WidgetCalendarData.today();
        // With no API day the month label is just "M月D日" with no weekday, built here from today's
        // date.
        String date = (today.get(Calendar.MONTH) + 1) + "月" + today.get(Calendar.DAY_OF_MONTH) + "日";
        WidgetServers.calendarStatus = 500;
        int failed = WidgetServers.place(context, CalendarWidgetProvider.class);
        // An HTTP 500 and, below, a 200 whose body says success false must both end in the
        // "unavailable" signature.
        WidgetServers.awaitSignature(context, failed, s -> s.contains("|unavailable|"));
        // Put back to 200 so the second widget's failure comes from the body alone.
        WidgetServers.calendarStatus = 200;
        WidgetServers.calendarBody = "{\"success\":false,\"data\":{}}";
        int refused = WidgetServers.place(context, BuddhistCalendarWidgetProvider.class);
        WidgetServers.awaitSignature(context, refused, s -> s.startsWith("buddhist|") && s.contains("|unavailable|"));
        for (int id : new int[] {failed, refused}) {
            View root = shadowOf(manager).getViewFor(id);
            assertEquals(date, text(root, R.id.calendar_widget_month_label));
            // Neither failure shows a year label or any chip.
            assertEquals("", text(root, R.id.calendar_widget_daoji));
            assertEquals(List.of(), chips(root));
        }
    }

    @Test
    public void tapOpensTheNongliTabInMainActivity() throws Exception {
        int id = WidgetServers.place(context, BuddhistCalendarWidgetProvider.class);
        // The click goes to the root view as soon as the widget is placed, with no wait for a
        // signature. The extra it carries holds a site path rather than a full URL.
        shadowOf(manager).getViewFor(id).performClick();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("/index?tab=nongli", started.getStringExtra("notification_target_url"));
    }
}
