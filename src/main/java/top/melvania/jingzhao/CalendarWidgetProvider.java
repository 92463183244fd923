/*
 * Renders a home-screen almanac widget: a month grid drawn into a bitmap, today's lunar date, the
 * year label from the widget's block ("taoist", or "buddhist" in the 佛历 twin), and up to five
 * festival chips. onUpdate first asks WidgetCalendarData for a payload for today's date and
 * renders it right away. Otherwise it keeps the broadcast alive with goAsync and fetches the
 * calendar API on a worker thread. Fetched data has entries from a bundled asset table merged into
 * its festival list. Both paths end in updateAll, or in updateUnavailable when no usable data
 * exists, and each widget id gets the same click target into the app's calendar tab.
 */
package top.melvania.jingzhao;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 老黄历桌面卡片。
 *
 * 数据：今日缓存 → 否则后台线程 HTTP GET calendar API → 更新 RemoteViews。
 */
public class CalendarWidgetProvider extends AppWidgetProvider {

    /**
     * Used as the log tag and as the name of the fetch thread.
     */
    private static final String TAG = "JingZhaoCalendarWidget";
    private static final String CALENDAR_API = System.getProperty("jingzhao.calendar.api", "https://widget-api.example/api/native-calendar.php");
    public static final String EXTRA_TARGET_URL = "notification_target_url";
    /**
     * Path placed in the EXTRA_TARGET_URL extra of every click intent built by
     * attachOpenCalendarIntent.
     */
    private static final String CALENDAR_TARGET = "/index?tab=nongli";
    private static final String PREFS_NAME = "jingzhao_widget";
    private static final String THEME_ACCENT_KEY = "theme_accent";

    /** 保存主题色（buildMonthCalendar 读取）。 */
    public static void saveThemeAccent(Context context, int color) {
        // apply() writes asynchronously, so a render started right after this call may still read
        // the old accent.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(THEME_ACCENT_KEY, color).apply();
    }

    /** 当前主题色；未存过时用辰砂红兜底。 */
    private static int themeAccent(Context context) {
        // The stored value 0 doubles as "unset", so an accent saved as 0 (fully transparent) also
        // falls back to the resource color.
        int stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(THEME_ACCENT_KEY, 0);
        return stored == 0 ? context.getResources().getColor(R.color.cinnabar) : stored;
    }

    /** The payload block this widget shows: "taoist" here, "buddhist" in the 佛历 twin. */
    String block() {
        return "taoist";
    }

    @Override
    public void onEnabled(Context context) {
        // Called once when the first instance is placed; onUpdate schedules again on every refresh
        // as well.
        WidgetAlarms.schedule(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Alarms are cancelled only when WidgetAlarms.anyWidgets reports false.
        if (!WidgetAlarms.anyWidgets(context)) WidgetAlarms.cancelAll(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        WidgetAlarms.schedule(context);

        Calendar today = WidgetCalendarData.today();
        // Month is converted from Calendar's 0-based value to 1–12 before the lookup.
        JSONObject cached = WidgetCalendarData.payload(
                context, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)
        );
        // A payload for today is rendered synchronously with no network access and no goAsync.
        if (cached != null) {
            updateAll(context, manager, ids, cached, block());
            return;
        }

        // goAsync keeps the broadcast alive past onUpdate's return so the worker thread can finish
        // its HTTP call and RemoteViews push.
        final BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                JSONObject data = requestCalendar(context);
                if (data != null) {
                    updateAll(context, manager, ids, data, block());
                } else {
                    // Any failed fetch (non-2xx status, exception, or success=false) ends here, so
                    // widgets still show a plain month grid instead of staying stale.
                    updateUnavailable(context, manager, ids, block());
                }
            } finally {
                // finish() sits in finally so the pending broadcast is released even if rendering
                // throws.
                pending.finish();
            }
        }, TAG).start();
    }

    private static void updateAll(Context context, AppWidgetManager manager, int[] ids, JSONObject data, String block) {
        JSONObject solar = data.optJSONObject("solar");
        JSONObject lunar = data.optJSONObject("lunar");
        // Both blocks are required; a payload missing either falls back to the unavailable layout
        // rather than showing partial text.
        if (solar == null || lunar == null) { updateUnavailable(context, manager, ids, block); return; }

        // Missing solar fields fall back to the device's default-zone calendar, not the
        // Asia/Shanghai zone used in updateUnavailable.
        int year = solar.optInt("year", Calendar.getInstance().get(Calendar.YEAR));
        int month = solar.optInt("month", Calendar.getInstance().get(Calendar.MONTH) + 1);
        int day = solar.optInt("day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        String weekday = solar.optString("weekday", "");

        String monthText = lunar.optString("monthText", "");
        String dayText = lunar.optString("dayText", "");
        // With monthText "正", dayText "初一" and isLeapMonth true this yields "农历闰正月初一"; if either
        // part is empty, the preassembled "text" field is used as is.
        String lunarLine = !monthText.isEmpty() && !dayText.isEmpty()
                ? "农历" + (lunar.optBoolean("isLeapMonth", false) ? "闰" : "") + monthText + "月" + dayText
                : lunar.optString("text", "");

        List<String> events = collectEvents(data, block);
        // The bitmap is built once and shared by every widget id in the loop below.
        Bitmap monthBmp = buildMonthCalendar(context, year, month, day);

        // 道纪（或佛历）年号
        String yearLine = "";
        JSONObject blockData = data.optJSONObject(block);
        if (blockData != null) {
            String text = blockData.optString("text", "");
            int idx = text.indexOf('年');
            // Keeps the text up to and including the first '年'; idx > 0 requires at least one
            // character before it, so "4721年…" gives " · 道纪4721年" (" · 佛历…" for the buddhist
            // block) and a leading or absent '年' leaves the line empty.
            if (idx > 0) yearLine = ("buddhist".equals(block) ? " · 佛历" : " · 道纪") + text.substring(0, idx + 1);
        }

        for (int widgetId : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);
            views.setImageViewBitmap(R.id.calendar_widget_month, monthBmp);
            views.setTextViewText(R.id.calendar_widget_month_label, month + "月" + day + "日 星期" + weekday);
            views.setTextViewText(R.id.calendar_widget_lunar, lunarLine);
            views.setTextViewText(R.id.calendar_widget_daoji, yearLine);
            showEvents(views, events);
            attachOpenCalendarIntent(context, views, widgetId);
            // The key joins date, weekday, current accent and the event list, so a change in any
            // of these gives a different key for WidgetUpdate.apply.
            String key = block + "|" + year + "-" + month + "-" + day + "|" + weekday
                    + "|" + themeAccent(context) + "|" + events;
            WidgetUpdate.apply(context, manager, widgetId, views, key);
        }
    }

    private static void updateUnavailable(Context context, AppWidgetManager manager, int[] ids, String block) {
        for (int widgetId : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);
            // Current date in a fixed Asia/Shanghai zone, independent of the device time zone.
            Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"), Locale.ROOT);
            int year = today.get(Calendar.YEAR);
            int month = today.get(Calendar.MONTH) + 1;
            int day = today.get(Calendar.DAY_OF_MONTH);
            Bitmap monthBmp = buildMonthCalendar(context, year, month, day);
            views.setImageViewBitmap(R.id.calendar_widget_month, monthBmp);
            // No weekday here because it only comes from the API payload.
            views.setTextViewText(R.id.calendar_widget_month_label, month + "月" + day + "日");
            views.setTextViewText(R.id.calendar_widget_lunar, "");
            views.setTextViewText(R.id.calendar_widget_daoji, "");
            hideEventRows(views);
            views.setViewVisibility(R.id.calendar_widget_event_rows, View.GONE);
            attachOpenCalendarIntent(context, views, widgetId);
            // The "unavailable" marker keeps this key distinct from any key updateAll builds for
            // the same date.
            String key = block + "|" + year + "-" + month + "-" + day + "|unavailable|" + themeAccent(context);
            WidgetUpdate.apply(context, manager, widgetId, views, key);
        }
    }

    /** 节日 + 特殊日合并去重。 */
    private static List<String> collectEvents(JSONObject data, String block) {
        // LinkedHashSet drops duplicates while keeping first-seen order, festivals before
        // specialDays, so a name in both lists appears once at its festival position.
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        JSONObject blockData = data.optJSONObject(block);
        if (blockData != null) {
            addEvents(ordered, blockData.optJSONArray("festivals"));
            addEvents(ordered, blockData.optJSONArray("specialDays"));
        }
        return new ArrayList<>(ordered);
    }

    private static void addEvents(LinkedHashSet<String> ordered, JSONArray arr) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            // optString supplies "" for missing entries; names are trimmed, and blank ones are
            // skipped.
            String name = arr.optString(i, "").trim();
            if (!name.isEmpty()) ordered.add(name);
        }
    }

    /**
     * Resets every chip container and chip so that no chip from an earlier layout remains visible
     * when the RemoteViews are applied.
     */
    private static void hideEventRows(RemoteViews views) {
        views.setViewVisibility(R.id.calendar_widget_event_center, View.GONE);
        views.setViewVisibility(R.id.calendar_widget_event_center_1, View.GONE);
        views.setViewVisibility(R.id.calendar_widget_event_center_2, View.GONE);
        views.setViewVisibility(R.id.calendar_widget_event_rows, View.GONE);
        views.setViewVisibility(R.id.calendar_widget_event_single_1, View.GONE);
        views.setViewVisibility(R.id.calendar_widget_event_pair_1, View.GONE);
        views.setViewVisibility(R.id.calendar_widget_event_single_2, View.GONE);
        views.setViewVisibility(R.id.calendar_widget_event_pair_2, View.GONE);
        views.setViewVisibility(R.id.calendar_widget_event_wide_1, View.GONE);
        views.setViewVisibility(R.id.calendar_widget_event_wide_2, View.GONE);
        views.setViewVisibility(R.id.calendar_widget_event_1a, View.GONE);
        views.setViewVisibility(R.id.calendar_widget_event_1b, View.GONE);
        views.setViewVisibility(R.id.calendar_widget_event_2a, View.GONE);
        views.setViewVisibility(R.id.calendar_widget_event_2b, View.GONE);
    }

    /** 长名称（≥12 字）用整行宽格显示。 */
    private static boolean isLongName(String name) {
        // Counts UTF-16 chars, so a 12-character Chinese name already counts as long.
        return name != null && name.length() >= 12;
    }

    /**
     * 节日/特殊日标签（最多取 5 个）：长名称用整行宽格；短名称按两行成对格排列。
     */
    private static void showEvents(RemoteViews views, List<String> events) {
        // Everything starts hidden; each branch below turns on only the containers and chips it
        // fills.
        hideEventRows(views);
        if (events.isEmpty()) return;

        // Only the first five events are sorted into long and short lists; later ones only feed
        // the "+N项" text in the all-short case.
        int total = Math.min(events.size(), 5);

        List<String> longs = new ArrayList<>();
        List<String> shorts = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            // A name goes to the long or short list by length alone, keeping its order within each
            // list.
            if (isLongName(events.get(i))) longs.add(events.get(i));
            else shorts.add(events.get(i));
        }

        // 全部为短名称：≤2 个居中显示，否则分两行
        if (longs.isEmpty()) {
            // One or two short names go into the centered row at 9sp instead of the paired rows.
            if (total <= 2) {
                views.setViewVisibility(R.id.calendar_widget_event_center, View.VISIBLE);
                setChipText(views, R.id.calendar_widget_event_center_1, events.get(0), 9f);
                views.setViewVisibility(R.id.calendar_widget_event_center_1, View.VISIBLE);
                setChipColor(views, R.id.calendar_widget_event_center_1, 0);
                if (total == 2) {
                    setChipText(views, R.id.calendar_widget_event_center_2, events.get(1), 9f);
                    views.setViewVisibility(R.id.calendar_widget_event_center_2, View.VISIBLE);
                    setChipColor(views, R.id.calendar_widget_event_center_2, 1);
                }
                return;
            }
            // Three to five short names: the first two always fill pair row 1.
            views.setViewVisibility(R.id.calendar_widget_event_rows, View.VISIBLE);
            setChipText(views, R.id.calendar_widget_event_1a, events.get(0), 10f);
            setChipText(views, R.id.calendar_widget_event_1b, events.get(1), 10f);
            views.setViewVisibility(R.id.calendar_widget_event_pair_1, View.VISIBLE);
            setChipColor(views, R.id.calendar_widget_event_1a, 0);
            setChipColor(views, R.id.calendar_widget_event_1b, 1);
            // With exactly three, the third gets the single slot of row 2 instead of a half-empty
            // pair.
            if (total == 3) {
                setChipText(views, R.id.calendar_widget_event_single_2, events.get(2), 9f);
                views.setViewVisibility(R.id.calendar_widget_event_single_2, View.VISIBLE);
                setChipColor(views, R.id.calendar_widget_event_single_2, 2);
            } else {
                setChipText(views, R.id.calendar_widget_event_2a, events.get(2), 10f);
                setChipText(views, R.id.calendar_widget_event_2b,
                        events.size() > 5 ? "+" + (events.size() - 4) + "项" : events.get(3), 10f);
                views.setViewVisibility(R.id.calendar_widget_event_pair_2, View.VISIBLE);
                setChipColor(views, R.id.calendar_widget_event_2a, 2);
                setChipColor(views, R.id.calendar_widget_event_2b, 3);
                // The fifth event is placed in the single_2 slot whenever total is 5, which also
                // covers lists longer than five.
                if (total == 5) {
                    setChipText(views, R.id.calendar_widget_event_single_2, events.get(4), 9f);
                    views.setViewVisibility(R.id.calendar_widget_event_single_2, View.VISIBLE);
                    setChipColor(views, R.id.calendar_widget_event_single_2, 4);
                }
            }
            return;
        }

        views.setViewVisibility(R.id.calendar_widget_event_rows, View.VISIBLE);

        // colorIdx advances once per chip actually shown, so palette colors follow display order
        // whatever mix of long and short chips appears.
        int colorIdx = 0;
        // At most two wide chips are used; a third or later long name among the first five does
        // not appear.
        int wideShown = Math.min(longs.size(), 2);
        if (wideShown >= 1) {
            setChipText(views, R.id.calendar_widget_event_wide_1, longs.get(0), 8f);
            views.setViewVisibility(R.id.calendar_widget_event_wide_1, View.VISIBLE);
            setChipColor(views, R.id.calendar_widget_event_wide_1, colorIdx++);
        }
        if (wideShown >= 2) {
            setChipText(views, R.id.calendar_widget_event_wide_2, longs.get(1), 8f);
            views.setViewVisibility(R.id.calendar_widget_event_wide_2, View.VISIBLE);
            setChipColor(views, R.id.calendar_widget_event_wide_2, colorIdx++);
        }

        // 短名称依次填入两行成对格
        int shortTotal = shorts.size();
        if (shortTotal >= 1) {
            setChipText(views, R.id.calendar_widget_event_1a, shorts.get(0), 10f);
            views.setViewVisibility(R.id.calendar_widget_event_pair_1, View.VISIBLE);
            setChipColor(views, R.id.calendar_widget_event_1a, colorIdx++);
        }
        if (shortTotal >= 2) {
            setChipText(views, R.id.calendar_widget_event_1b, shorts.get(1), 10f);
            setChipColor(views, R.id.calendar_widget_event_1b, colorIdx++);
        }
        if (shortTotal >= 3) {
            setChipText(views, R.id.calendar_widget_event_2a, shorts.get(2), 10f);
            views.setViewVisibility(R.id.calendar_widget_event_pair_2, View.VISIBLE);
            setChipColor(views, R.id.calendar_widget_event_2a, colorIdx++);
        }
        if (shortTotal >= 4) {
            setChipText(views, R.id.calendar_widget_event_2b,
                    shorts.size() > 4 ? "+" + (shorts.size() - 3) + "项" : shorts.get(3), 10f);
            setChipColor(views, R.id.calendar_widget_event_2b, colorIdx++);
        }
    }

    private static float autoTextSize(String text, float baseSp) {
        // Shrinks by length but never exceeds baseSp: a 10-char name with base 10sp gets 8.5sp,
        // while with base 8sp it stays 8sp; null counts as length 0.
        int len = text == null ? 0 : text.length();
        if (len >= 13) return Math.min(baseSp, 7.5f);
        if (len >= 10) return Math.min(baseSp, 8.5f);
        if (len >= 8) return Math.min(baseSp, 9f);
        if (len >= 6) return Math.min(baseSp, 9.5f);
        return baseSp;
    }

    private static void setChipText(RemoteViews views, int viewId, String text, float maxSp) {
        views.setTextViewText(viewId, text);
        // Size is in sp, so it also follows the user's font-scale setting.
        views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, autoTextSize(text, maxSp));
        views.setViewVisibility(viewId, View.VISIBLE);
    }

    private static void setChipColor(RemoteViews views, int viewId, int index) {
        int[] palette = {
                R.drawable.widget_calendar_event_chip,
                R.drawable.widget_calendar_event_chip_gold,
                R.drawable.widget_calendar_event_chip_green,
                R.drawable.widget_calendar_event_chip_purple,
                R.drawable.widget_calendar_event_chip_pink,
        };
        // The index wraps over the five backgrounds: index 5 uses the same drawable as index 0.
        views.setInt(viewId, "setBackgroundResource", palette[index % palette.length]);
    }

    /** 生成月历 Bitmap：今日以主题色圆点强调。密度跟随系统。 */
    private static Bitmap buildMonthCalendar(Context context, int year, int month, int today) {
        float density = context.getResources().getDisplayMetrics().density;
        // Fixed 168×206 dp canvas; at density 3 this is 504×618 px.
        int width = Math.round(168 * density);
        int height = Math.round(206 * density);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Tagging the bitmap with the screen dpi keeps the launcher from rescaling it.
        bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(0xFF6F6863);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(15 * density);
        canvas.drawText(month + "月", 8 * density, 14 * density, paint);

        String[] weekdays = {"日", "一", "二", "三", "四", "五", "六"};
        float startX = 4 * density;
        // Seven equal columns inside 4dp margins on each side.
        float cellWidth = (width - 8 * density) / 7f;
        float weekdayY = 43 * density;
        float firstDayY = 67 * density;
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(10.5f * density);
        paint.setColor(0xFF8E8E93);
        for (int i = 0; i < 7; i++) {
            float cx = startX + cellWidth * (i + 0.5f);
            drawCentered(canvas, paint, weekdays[i], cx, weekdayY);
        }

        Calendar calendar = Calendar.getInstance(
                TimeZone.getTimeZone("Asia/Shanghai"), Locale.ROOT);
        // clear() resets time fields left over from getInstance so that only year, month and day 1
        // are set.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        // Column of day 1 with Sunday as 0, matching the weekday header order.
        int first = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Ceiling of (first + days) / 7: a 31-day month starting on Saturday (first=6) gives
        // (6+31+6)/7 = 6 rows.
        int rows = (first + days + 6) / 7;
        // Spreads rows over the height below the first row, capped at 30dp: 6 rows get
        // (206−12−67)/5 = 25.4dp, 5 rows would get 31.75dp and are capped to 30dp; max(1, …)
        // avoids dividing by zero.
        float rowGap = Math.min(30 * density, (height - 12 * density - firstDayY) / Math.max(1, rows - 1));
        paint.setTextSize(12 * density);

        for (int day = 1; day <= days; day++) {
            int cell = first + day - 1;
            int row = cell / 7;
            float cx = startX + cellWidth * (cell % 7 + 0.5f);
            float cy = firstDayY + rowGap * row;
            // today is compared only as a day number within the month being drawn.
            if (day == today) {
                // The accent is read per call, so a new saveThemeAccent value shows on the next
                // render.
                paint.setColor(themeAccent(context));
                canvas.drawCircle(cx, cy - 3 * density, 8 * density, paint);
                paint.setColor(Color.WHITE);
                paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            } else {
                // Color and typeface are reset on every non-today cell because the shared Paint
                // may still hold the today styling.
                paint.setColor(0xFF1C1C1E);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            }
            // The circle is drawn 3dp above the digit's baseline, which moves down by only 0.3dp.
            drawCentered(canvas, paint, String.valueOf(day), cx, cy + 0.3f * density);
        }
        return bitmap;
    }

    private static void drawCentered(Canvas canvas, Paint paint, String text, float cx, float baseline) {
        // Centers horizontally by measured width; y is the text baseline, not its vertical center.
        canvas.drawText(text, cx - paint.measureText(text) / 2f, baseline, paint);
    }

    /** 点击卡片、月历或农历行 → 打开 App 老黄历页（/index?tab=nongli）。 */
    private static void attachOpenCalendarIntent(Context context, RemoteViews views, int widgetId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("top.melvania.jingzhao.OPEN_CALENDAR_WIDGET");
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on top of the stack, passing
        // it the intent instead of starting another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_TARGET_URL, CALENDAR_TARGET);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent pending = PendingIntent.getActivity(
                context, widgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Root, month grid and lunar line all get the same intent.
        views.setOnClickPendingIntent(R.id.calendar_widget_root, pending);
        views.setOnClickPendingIntent(R.id.calendar_widget_month, pending);
        views.setOnClickPendingIntent(R.id.calendar_widget_lunar, pending);
    }

    /** 在后台线程调用：拉取 native-calendar API。请求失败返回 null。 */
    private static JSONObject requestCalendar(Context context) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(CALENDAR_API).openConnection();
            conn.setRequestMethod("GET");
            // At most 8s to connect and 10s between reads, which bounds how long the goAsync
            // broadcast can stay pending.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "JingZhaoAndroid-Widget/1.4.21");

            int status = conn.getResponseCode();
            // Any non-2xx status yields null, and the caller then shows the unavailable layout.
            if (status < 200 || status >= 300) { Log.w(TAG, "Calendar API returned HTTP " + status); return null; }

            String body = readUtf8(conn.getInputStream());
            JSONObject json = new JSONObject(body);
            // Data is returned only when the envelope has success=true and a "data" object.
            JSONObject data = json.optBoolean("success", false) ? json.optJSONObject("data") : null;
            // Bundled festivals are merged into the returned object in place before it is
            // rendered.
            if (data != null) mergeBundledDaoliFestivals(context, data);
            return data;
        } catch (Exception e) {
            // Only the exception class is logged; malformed JSON and I/O errors both end as null.
            Log.w(TAG, "Calendar API request failed: " + e.getClass().getSimpleName());
            return null;
        } finally {
            // disconnect runs on every path, including early returns.
            if (conn != null) conn.disconnect();
        }
    }

    private static void mergeBundledDaoliFestivals(Context context, JSONObject data) {
        try {
            JSONObject lunar = data.optJSONObject("lunar");
            if (lunar == null) return;
            // Lookup key is "lunarMonth-lunarDay", such as "1-15"; missing fields give "0-0".
            String key = lunar.optInt("month", 0) + "-" + lunar.optInt("day", 0);
            JSONObject table;
            try (InputStream input = context.getAssets().open("calendar-daoli-festivals.json")) {
                // The asset is read and parsed on every fetch.
                table = new JSONObject(readUtf8(input));
            }
            JSONArray extra = table.optJSONArray(key);
            if (extra == null) return;
            JSONObject taoist = data.optJSONObject("taoist");
            // Missing taoist or festivals containers are created and attached to data, so
            // collectEvents sees the merged names.
            if (taoist == null) { taoist = new JSONObject(); data.put("taoist", taoist); }
            JSONArray festivals = taoist.optJSONArray("festivals");
            if (festivals == null) { festivals = new JSONArray(); taoist.put("festivals", festivals); }
            for (int i = 0; i < extra.length(); i++) {
                JSONObject item = extra.optJSONObject(i);
                // Table entries may be plain strings or objects with a "name" field; empty names
                // are skipped.
                String name = item == null ? extra.optString(i, "") : item.optString("name", "");
                if (name.isEmpty()) continue;
                boolean exists = false;
                // Linear duplicate check against the festivals array, which also covers names
                // added earlier in this loop.
                for (int j = 0; j < festivals.length(); j++) {
                    if (name.equals(festivals.optString(j, ""))) { exists = true; break; }
                }
                if (!exists) festivals.put(name);
            }
        } catch (Exception e) {
            Log.w(TAG, "Bundled Taoist festival table unavailable: " + e.getClass().getSimpleName());
        }
    }

    private static String readUtf8(InputStream input) throws Exception {
        // try-with-resources closes the caller's stream as well.
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            // Bytes are decoded only after the whole stream is read, so multibyte UTF-8 characters
            // split across 4096-byte reads still decode correctly.
            return out.toString("UTF-8");
        }
    }
}
