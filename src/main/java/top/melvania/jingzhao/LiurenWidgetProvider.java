/*
 * Builds a Liuren chart image for the current moment and pushes it into every instance of this
 * widget. onUpdate does the work on a background thread kept open with goAsync. It calls
 * requestChart, saves a good result with saveChartCache or falls back to readChartCache, then runs
 * lunarTextFor and buildChart, and finally updateAll. buildChart always paints in the same order:
 * header, twelve-palace grid, four lessons, three transmissions. Every size is in dp multiplied by
 * display density. Shared state is the jingzhao_widget preferences (cookie snapshot and theme
 * accent) plus one JSON cache file in the app's files directory.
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
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 六壬课盘桌面小组件。
 *
 * <p>按当前时刻向排盘接口 {@code POST /api/da6ren.php} 取课盘，在桌面一侧画成位图：
 * 抬头（日期、四柱、月将）、十二宫、四课、三传。取不到时改用上次缓存的课盘并在抬头标注「离线」；
 * 连缓存也没有时只显示提示文字。日志里只写异常类名。
 */
public final class LiurenWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "JingZhaoLiurenWidget";
    /**
     * Package-visible. It is the base for the chart request, the CookieManager lookup and the
     * absolute page URL placed in the click intent.
     */
    static final String SITE_ORIGIN = "https://app-site.example";
    private static final String API_URL = System.getProperty("jingzhao.liuren.api", SITE_ORIGIN + "/api/da6ren.php");
    private static final String TARGET_URL = "/index?tab=liuren";
    /**
     * Extra key under which openIntent stores the absolute page URL in the launch intent.
     */
    public static final String EXTRA_TARGET_URL = "notification_target_url";
    /**
     * This one preferences file holds both the cookie snapshot and the theme accent.
     */
    private static final String PREFS_NAME = "jingzhao_widget";
    private static final String COOKIE_KEY = "widget_cookie";
    private static final String THEME_ACCENT_KEY = "theme_accent";
    /**
     * Packed ARGB colour ints. COLOR_JI is also the accent used when no theme accent has been
     * saved; the others are fixed.
     */
    private static final int COLOR_JI = 0xFFB94132;
    private static final int COLOR_XIONG = 0xFF2A6E77;
    private static final int COLOR_GAN = 0xFF6B8E23;
    private static final int COLOR_DAY = 0xFF3A6EA5;
    private static final int COLOR_HOUR = 0xFF2F5F8C;
    private static final int COLOR_INK = 0xFF2B2B2B;
    private static final int COLOR_MUTED = 0xFF8A8580;
    private static final int COLOR_LIUQIN = 0xFF6F6863;

    @Override
    public void onEnabled(Context context) {
        // Called when the first instance is placed, so refresh alarms exist from the start.
        WidgetAlarms.schedule(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Alarms are cancelled only when WidgetAlarms reports that no instance of any widget is
        // left.
        if (!WidgetAlarms.anyWidgets(context)) WidgetAlarms.cancelAll(context);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager manager,
                         final int[] appWidgetIds) {
        // Scheduling happens before the fetch, so periodic refresh survives a failed or slow
        // request.
        WidgetAlarms.schedule(context);
        // The application context is captured because the worker thread outlives this receiver
        // call.
        final Context app = context.getApplicationContext();
        // The cookie is read on the calling thread, before the worker starts, and then handed to
        // requestChart.
        final String cookie = cookieHeader(app);
        // goAsync keeps the broadcast open past this method's return. The finally block must
        // always call finish, or the broadcast is never completed.
        final BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Returns null on any network, HTTP or validation failure; it never throws.
                    JSONObject chartData = requestChart(cookie);
                    boolean offline = false;
                    if (chartData != null) {
                        saveChartCache(app, chartData);
                    } else {
                        // 接口取不到时用上次的课盘。
                        chartData = readChartCache(app);
                        // offline is true only when the cache supplied the data. If both the
                        // request and the cache fail, chartData stays null, offline stays false,
                        // and updateAll shows the hint.
                        offline = chartData != null;
                    }
                    String lunarText = chartData == null ? "" : lunarTextFor(app, chartData);
                    Bitmap chart = chartData == null
                            ? null
                            : buildChart(app, chartData, lunarText, offline);
                    updateAll(app, AppWidgetManager.getInstance(app),
                            appWidgetIds, chart, chartData, offline);
                } catch (Throwable e) {
                    // 文案里不带具体异常信息，避免后台广播展开时外泄内部细节。
                    Log.w(TAG, "六壬小组件更新失败: "
                            + e.getClass().getSimpleName());
                    updateAll(app, AppWidgetManager.getInstance(app),
                            appWidgetIds, null, null, false);
                } finally {
                    pending.finish();
                }
            }
        }, "liuren-widget").start();
    }

    /**
     * Resizing triggers a full update, including a network request, but only for the one id. The
     * bitmap size is fixed in dp, so newOptions itself is never read.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, manager, appWidgetId, newOptions);
        // Goes through the whole onUpdate path, so alarms are rescheduled as well.
        onUpdate(context, manager, new int[]{appWidgetId});
    }

    private static void updateAll(Context context, AppWidgetManager manager,
                                  int[] appWidgetIds, Bitmap chart,
                                  JSONObject chartData, boolean offline) {
        // The stamp is built once for all ids. With a chart it takes the form "liuren|<date>|live
        // or offline|<accent>"; without one it is "liuren|empty|<accent>". A change of accent
        // therefore changes the stamp even when the data is the same.
        String stamp = chart == null
                ? "liuren|empty|" + themeAccent(context)
                : "liuren|" + (chartData == null ? "" : chartData.optString("date"))
                + "|" + (offline ? "offline" : "live") + "|" + themeAccent(context);
        // Each id gets its own RemoteViews and its own click PendingIntent, keyed by the id.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views =
                    new RemoteViews(context.getPackageName(), R.layout.widget_liuren);
            // The chart image and the hint text are always mutually exclusive: one is VISIBLE and
            // the other GONE.
            if (chart != null) {
                views.setImageViewBitmap(R.id.liuren_widget_chart, chart);
                views.setViewVisibility(R.id.liuren_widget_chart, View.VISIBLE);
                views.setViewVisibility(R.id.liuren_widget_hint, View.GONE);
            } else {
                views.setViewVisibility(R.id.liuren_widget_chart, View.GONE);
                views.setViewVisibility(R.id.liuren_widget_hint, View.VISIBLE);
            }
            views.setOnClickPendingIntent(
                    R.id.liuren_widget_root, openIntent(context, appWidgetId));
            // The finished views go to WidgetUpdate.apply together with the stamp computed above.
            WidgetUpdate.apply(context, manager, appWidgetId, views, stamp);
        }
    }

    /** 把排盘结果里的阳历日期换成农历文字。 */
    private static String lunarTextFor(Context context, JSONObject chartData) {
        String datePart = chartData.optString("date");
        if (!datePart.isEmpty()) {
            // Keeps only the text before the first space, so a value such as "yyyy-MM-dd HH:mm"
            // becomes "yyyy-MM-dd".
            datePart = datePart.split(" ")[0];
        }
        String[] parts = datePart.split("-");
        // An empty date splits into a single empty piece, so it returns "" here rather than
        // reaching parseInt.
        if (parts.length != 3) return "";
        try {
            int solarYear = Integer.parseInt(parts[0]);
            int solarMonth = Integer.parseInt(parts[1]);
            int solarDay = Integer.parseInt(parts[2]);
            // Ranges are not checked at this point; only non-numeric pieces are caught, and they
            // give "".
            return WidgetCalendarData.lunarText(context, solarYear, solarMonth, solarDay);
        } catch (NumberFormatException ignored) {
            return "";
        }
    }

    private static File chartCacheFile(Context context) {
        // A single fixed file, overwritten by every successful fetch.
        return new File(context.getFilesDir(), "liuren-widget-chart.json");
    }

    /**
     * Writes the same presentation object that requestChart returns, so readChartCache can hand it
     * back unchanged. Append is false, so the old content is replaced.
     */
    private static void saveChartCache(Context context, JSONObject chartData) {
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(chartCacheFile(context), false), StandardCharsets.UTF_8)) {
            writer.write(chartData.toString());
        } catch (Exception e) {
            // A failed write is only logged; the fresh chart is still drawn.
            Log.w(TAG, "六壬课盘缓存失败: " + e.getClass().getSimpleName());
        }
    }

    private static JSONObject readChartCache(Context context) {
        File file = chartCacheFile(context);
        // If no file exists yet, it returns null, which makes onUpdate fall through to the hint.
        if (!file.isFile()) return null;
        try (InputStream stream = new FileInputStream(file)) {
            JSONObject data = new JSONObject(readUtf8(stream));
            // 缺少十二宫的缓存画不出整盘，按没有缓存处理。
            JSONObject chart = data.optJSONObject("data");
            // Only the presence of data.palaceList is checked here, whereas requestChart also
            // checks lengths. Only data that passed those checks is ever saved.
            if (chart == null || chart.optJSONArray("palaceList") == null) return null;
            return data;
        } catch (Exception e) {
            Log.w(TAG, "六壬课盘缓存读取失败: " + e.getClass().getSimpleName());
            // A parse or read failure counts as no cache.
            return null;
        }
    }

    private static PendingIntent openIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, MainActivity.class);
        // The target is the absolute page URL, origin plus the fixed path and query.
        intent.putExtra(EXTRA_TARGET_URL, SITE_ORIGIN + TARGET_URL);
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP brings an
        // existing MainActivity forward instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using appWidgetId as the request code keeps one PendingIntent per instance.
        // UPDATE_CURRENT replaces the extras on an existing one.
        return PendingIntent.getActivity(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Prefers the saved snapshot and falls back to the WebView CookieManager for the site origin.
     * Any failure in either step is swallowed, and the result is never null.
     */
    private static String cookieHeader(Context context) {
        try {
            String snapshot = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(COOKIE_KEY, "");
            if (snapshot != null && !snapshot.isEmpty()) return snapshot;
        } catch (Throwable ignored) { }
        try {
            String cookie = CookieManager.getInstance().getCookie(SITE_ORIGIN);
            return cookie == null ? "" : cookie;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** 保存 Cookie 快照，供后台刷新时使用。 */
    static void saveCookieSnapshot(Context context, String cookie) {
        // Blank values are ignored, so an empty cookie never overwrites a stored snapshot.
        // Non-blank values are stored untrimmed.
        if (cookie == null || cookie.trim().isEmpty()) return;
        // apply writes asynchronously, so a background update started right away may still read
        // the previous snapshot.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(COOKIE_KEY, cookie)
                .apply();
    }

    /**
     * Returns the presentation object, which holds date, yuejiang, siZhu and data, rather than the
     * whole payload. It requires success to be true, exactly 4 lessons, 3 transmissions and 12
     * palaces; otherwise it returns null.
     */
    private static JSONObject requestChart(String cookie) {
        HttpURLConnection connection = null;
        try {
            // 按上海时区的当前时刻起课，姓名留空。
            Calendar now = Calendar.getInstance(
                    TimeZone.getTimeZone("Asia/Shanghai"), Locale.ROOT);
            JSONObject request = new JSONObject();
            request.put("year", now.get(Calendar.YEAR));
            // Calendar.MONTH is zero-based, so January reads 0 and is sent as 1.
            request.put("month", now.get(Calendar.MONTH) + 1);
            request.put("day", now.get(Calendar.DAY_OF_MONTH));
            request.put("hour", now.get(Calendar.HOUR_OF_DAY));
            request.put("minute", now.get(Calendar.MINUTE));
            // Seconds are always sent as 0; the remaining fields are fixed values and do not
            // depend on the user.
            request.put("second", 0);
            request.put("name", "");
            request.put("gender", "男");
            request.put("isman", true);
            request.put("dateType", 1);
            request.put("timeUnknown", false);
            request.put("layoutStyle", "横排盘");
            request.put("sect", 1);

            connection = (HttpURLConnection) new URL(API_URL).openConnection();
            connection.setRequestMethod("POST");
            // A 4 s connect timeout plus a 6 s read timeout keep the worst case near ten seconds
            // while the broadcast is held open.
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(6000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty(
                    "User-Agent", "JingZhaoAndroid-Widget-Liuren/1.0");
            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }
            // The body is converted to bytes first so the fixed length counts UTF-8 bytes, not
            // chars. The one-char value "男", for example, takes 3 bytes.
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            // A non-2xx response is logged with its code and its body is never read.
            if (code < 200 || code >= 300) {
                Log.w(TAG, "六壬 API 返回 HTTP " + code);
                return null;
            }
            try (InputStream stream = connection.getInputStream()) {
                JSONObject payload = new JSONObject(readUtf8(stream));
                if (!payload.optBoolean("success", false)) return null;
                JSONObject result = payload.optJSONObject("data");
                JSONObject presentation =
                        result == null ? null : result.optJSONObject("presentation");
                if (presentation == null) return null;
                JSONObject chart = presentation.optJSONObject("data");
                if (chart == null) return null;
                JSONArray ke = chart.optJSONArray("_4keList");
                JSONArray chuan = chart.optJSONArray("_3chuanList");
                JSONArray palaces = chart.optJSONArray("palaceList");
                // Length checks come before drawing so that drawLessons and drawTransmissions
                // always receive complete rows from a live response.
                if (ke == null || ke.length() != 4
                        || chuan == null || chuan.length() != 3
                        || palaces == null) return null;
                // 十二宫必须齐全。
                if (palaces.length() != 12) return null;
                return presentation;
            }
        } catch (Exception e) {
            Log.w(TAG, "六壬 API 请求失败: " + e.getClass().getSimpleName());
            return null;
        } finally {
            // Runs on every path, including early returns and exceptions.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Reads the whole stream into memory in 8 KiB chunks and decodes once at the end. A multi-byte
     * character split across two chunks therefore still decodes correctly.
     */
    private static String readUtf8(InputStream stream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }

    /**
     * Read both for the stamp in updateAll and for drawing in buildChart; it falls back to
     * COLOR_JI when unset.
     */
    private static int themeAccent(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(THEME_ACCENT_KEY, COLOR_JI);
    }

    // ===== 课盘底稿 =====

    private static final float WIDGET_WIDTH_DP = 473f;
    private static final float WIDGET_HEIGHT_DP = 294f;

    /** 十二宫 4×4 格的单元格边长与左边距。 */
    private static final float GRID_CELL_DP = 34f;
    private static final float GRID_LEFT_DP = 16f;

    /** 十二地支，与 ZHI_CELL 逐项对应。 */
    private static final String[] ZHI_RING =
            {"巳", "午", "未", "申", "辰", "酉", "卯", "戌", "寅", "丑", "子", "亥"};

    // 每个元素是 {行, 列}：十二地支落在 4×4 格的外圈，中间四格留空。
    private static final int[][] ZHI_CELL = {
            {0, 0}, {0, 1}, {0, 2}, {0, 3},   // 巳 午 未 申
            {1, 0},                 {1, 3},   // 辰        酉
            {2, 0},                 {2, 3},   // 卯        戌
            {3, 0}, {3, 1}, {3, 2}, {3, 3}    // 寅 丑 子 亥
    };

    /** 地支 → {行,列}；不是地支时返回 null。 */
    private static int[] palaceCell(String zhi) {
        for (int i = 0; i < ZHI_RING.length; i++) {
            if (ZHI_RING[i].equals(zhi)) return ZHI_CELL[i];
        }
        return null;
    }

    private static Bitmap buildChart(Context context, JSONObject chartData,
                                     String lunarDate, boolean offline) {
        float unit = context.getResources().getDisplayMetrics().density;
        int width = Math.round(WIDGET_WIDTH_DP * unit);
        int height = Math.round(WIDGET_HEIGHT_DP * unit);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Tagging the bitmap with the screen's densityDpi keeps its pixels from being rescaled
        // when displayed.
        bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        Canvas canvas = new Canvas(bitmap);
        JSONObject chart = chartData.optJSONObject("data");
        // Without a data object the result is a blank bitmap of full size, not null, so the chart
        // view is still shown.
        if (chart == null) return bitmap;
        int accent = themeAccent(context);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // May be null; drawPalaces and transmissionMarkers both handle that case.
        JSONArray palaceList = chart.optJSONArray("palaceList");

        // ① 抬头：日期、四柱、月将一行居中。
        drawHeader(canvas, paint, chartData, lunarDate, offline, unit, width, accent);

        // ② 十二宫：4×4 格，竖直居中。
        float cell = GRID_CELL_DP * unit;
        // At density 1 the grid spans x 16–152 dp and starts at y (294 − 136) / 2 = 79 dp.
        float gridLeft = GRID_LEFT_DP * unit;
        float gridSize = cell * 4F;
        drawPalaces(canvas, paint, palaceList,
                unit, gridLeft, (height - gridSize) / 2F, cell, accent);

        // ③ 四课：排在十二宫右侧，三行竖直居中。
        float lessonLeft = gridLeft + (gridLeft + gridSize);
        float rowHeight = 46F * unit;
        // Three 46 dp rows take 138 dp, so rowsTop is (294 − 138) / 2 = 78 dp. The transmissions
        // reuse the same rows so the two blocks line up.
        float rowsTop = (height - 3F * rowHeight) / 2F;
        drawLessons(canvas, paint, chart.optJSONArray("_4keList"),
                unit, lessonLeft, rowsTop, cell, rowHeight, accent);

        // ④ 三传：四列文字加一列空亡圈，排在四课右侧。
        float narrowColumn = 28F * unit;
        // The five columns total 32 + 28 + 30 + 28 + 15 = 133 dp.
        float[] chuanWidths =
                {32F * unit, narrowColumn, 30F * unit, narrowColumn, 15F * unit};
        // The lessons are four cell-wide columns (136 dp). With a 12 dp gap the transmissions
        // start at 168 + 136 + 12 = 316 dp and end at 449 dp, inside the 473 dp width.
        drawTransmissions(canvas, paint, chart.optJSONArray("_3chuanList"),
                transmissionMarkers(palaceList), unit,
                lessonLeft + gridSize + 12F * unit, rowsTop, chuanWidths, rowHeight, accent);

        return bitmap;
    }

    // ===== 抬头 =====

    /** 把「yyyy-MM-dd HH:mm」换成「yyyy年M月d日(农历)HH:mm」；解析不了时原样返回。 */
    private static String headerStamp(String date, String lunarDate) {
        if (date == null) return "";
        // Turning T into a space lets a "yyyy-MM-ddTHH:mm" value split the same way as the
        // space-separated form.
        String text = date.trim().replace('T', ' ');
        String[] pieces = text.split("\\s+");
        String[] dateParts = pieces[0].split("-");
        if (dateParts.length != 3) return text;
        String dayText;
        try {
            // parseInt drops leading zeros, so "03" becomes 3 in the output.
            dayText = Integer.parseInt(dateParts[0]) + "年" + Integer.parseInt(dateParts[1])
                    + "月" + Integer.parseInt(dateParts[2]) + "日";
        } catch (NumberFormatException ignored) {
            return text;
        }
        // The time is kept only when the second piece has at least 5 chars, and then only its
        // first five: "08:05:00" becomes "08:05".
        String timeText = pieces.length > 1 && pieces[1].length() >= 5
                ? pieces[1].substring(0, 5) : "";
        String lunarText = lunarDate != null && !lunarDate.isEmpty()
                ? "(" + lunarDate + ")" : "";
        // No separator is added, so the lunar text in parentheses runs straight into the time.
        return dayText + lunarText + timeText;
    }

    private static void drawHeader(Canvas canvas, Paint paint, JSONObject chartData,
                                   String lunarDate, boolean offline,
                                   float unit, float width, int accent) {
        // The offline suffix is added only when there is date text, so a dateless offline chart
        // shows no mark.
        String dateText = headerStamp(chartData.optString("date"), lunarDate);
        if (offline && !dateText.isEmpty()) dateText = dateText + "·离线";
        String yueJiang = chartData.optString("yuejiang");
        JSONArray siZhu = chartData.optJSONArray("siZhu");

        // 最多 7 项：日期、四柱、「月将」标签与月将。
        String[] texts = new String[7];
        int[] colors = new int[7];
        float[] scales = new float[7];
        boolean[] narrowGap = new boolean[7];
        // Colours follow the siZhu index, with index 0 taking the theme accent. A pillar skipped
        // for being empty does not shift the colours of the others.
        int[] pillarColors = {accent, COLOR_GAN, COLOR_DAY, COLOR_HOUR};
        int count = 0;
        if (!dateText.isEmpty()) {
            texts[count] = dateText;
            colors[count] = COLOR_INK;
            scales[count] = 1.0F;
            count++;
        }
        if (siZhu != null) {
            for (int i = 0; i < 4 && i < siZhu.length(); i++) {
                JSONArray pillar = siZhu.optJSONArray(i);
                if (pillar != null && pillar.length() >= 2) {
                    // Pillars with fewer than two elements, or whose first two parts are both
                    // empty, are left out.
                    String pillarText = pillar.optString(0) + pillar.optString(1);
                    if (!pillarText.isEmpty()) {
                        texts[count] = pillarText;
                        colors[count] = pillarColors[i];
                        scales[count] = 1.0F;
                        count++;
                    }
                }
            }
        }
        if (!yueJiang.isEmpty()) {
            texts[count] = "月将";
            colors[count] = COLOR_MUTED;
            scales[count] = 0.86F;
            count++;
            texts[count] = yueJiang;
            colors[count] = accent;
            scales[count] = 1.0F;
            // Only the yuejiang value gets the narrow 2.5 dp gap, so it sits tight against its
            // smaller label, while every other gap is 10 dp.
            narrowGap[count] = true;
            count++;
        }
        // With nothing to show, no header is drawn and the rest of the chart keeps its own
        // positions.
        if (count == 0) return;

        float narrowSpacing = unit * 2.5F;
        float maxWidth = width - 24F * unit;
        float spacing = 10F * unit;
        float textSize = 14.5F * unit;
        // 太宽时整体缩小字号。
        float measured = headerWidth(paint, texts, scales, narrowGap, count,
                textSize, spacing, narrowSpacing);
        // The text shrinks in proportion to the overflow: measured 500 px against a maximum of 449
        // px scales it by about 0.898. The gaps are not scaled.
        if (measured > maxWidth) textSize *= maxWidth / measured;
        // Measuring again at the final size lets the row be centred on what will actually be
        // drawn.
        float x = (width - headerWidth(paint, texts, scales, narrowGap, count,
                textSize, spacing, narrowSpacing)) / 2F;
        float baseline = 26F * unit;
        for (int i = 0; i < count; i++) {
            // Gap logic and typeface choice must stay identical to headerWidth, or the centring
            // drifts.
            if (i > 0) x += narrowGap[i] ? narrowSpacing : spacing;
            paint.setTextSize(scales[i] * textSize);
            paint.setColor(colors[i]);
            paint.setTypeface(Typeface.create(
                    i == 0 ? "sans-serif" : "sans-serif-medium", Typeface.NORMAL));
            canvas.drawText(texts[i], x, baseline, paint);
            x += paint.measureText(texts[i]);
        }
        // Leaves the shared paint on the regular face for the drawing that follows.
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    /**
     * Mirrors drawHeader's loop exactly, and changes the text size and typeface of the paint it is
     * given as a side effect.
     */
    private static float headerWidth(Paint paint, String[] texts, float[] scales,
                                     boolean[] narrowGap, int count, float textSize,
                                     float spacing, float narrowSpacing) {
        float total = 0F;
        for (int i = 0; i < count; i++) {
            if (i > 0) total += narrowGap[i] ? narrowSpacing : spacing;
            paint.setTextSize(scales[i] * textSize);
            paint.setTypeface(Typeface.create(
                    i == 0 ? "sans-serif" : "sans-serif-medium", Typeface.NORMAL));
            total += paint.measureText(texts[i]);
        }
        return total;
    }

    // ===== 十二宫、四课、三传 =====

    private static void drawPalaces(Canvas canvas, Paint paint, JSONArray palaceList,
                                    float unit, float left, float top, float cell,
                                    int accent) {
        if (palaceList == null) return;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Position comes from earthZhi, not from array order. An unknown or missing branch makes
        // palaceCell return null and the palace is skipped.
        for (int i = 0; i < palaceList.length(); i++) {
            JSONObject palace = palaceList.optJSONObject(i);
            if (palace == null) continue;
            int[] position = palaceCell(palace.optString("earthZhi"));
            if (position == null) continue;
            int row = position[0];
            int column = position[1];
            // For the {0, 1} cell this gives centerX = 1.5 × cell + left and centerY = 0.5 × cell
            // + top.
            float centerX = (column + 0.5F) * cell + left;
            float centerY = (row + 0.5F) * cell + top;

            // 天盘地支写在格子正中。
            String heavenZhi = palace.optString("heavenZhi");
            textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            textPaint.setTextSize(18F * unit);
            textPaint.setColor(COLOR_INK);
            // The baseline sits 6 dp below the centre so the 18 dp glyphs look vertically centred.
            drawCentered(canvas, textPaint, heavenZhi, centerX, 6F * unit + centerY);

            // 天将写在格子外侧，吉将用主题色。
            String general = palace.optString("generalShort");
            // Skips only the label; the heaven branch for this cell is already drawn.
            if (general.isEmpty()) continue;
            // Any tone other than exactly "吉", including a missing one, is drawn in COLOR_XIONG.
            boolean lucky = "吉".equals(palace.optString("generalTone"));
            textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            textPaint.setTextSize(9.5F * unit);
            textPaint.setColor(lucky ? accent : COLOR_XIONG);
            // Labels sit outside the ring: above the top row, below the bottom row, left of column
            // 0, and right of column 3 for the middle rows.
            if (row == 0) {
                drawCentered(canvas, textPaint, general,
                        centerX, centerY - cell / 2F - 1F * unit);
            } else if (row == 3) {
                drawCentered(canvas, textPaint, general,
                        centerX, centerY + cell / 2F + 8F * unit);
            } else if (column == 0) {
                drawCentered(canvas, textPaint, general,
                        centerX - cell / 2F - 4F * unit, centerY + 3F * unit);
            } else {
                drawCentered(canvas, textPaint, general,
                        centerX + cell / 2F + 4F * unit, centerY + 3F * unit);
            }
        }
    }

    private static void drawLessons(Canvas canvas, Paint paint, JSONArray lessons,
                                    float unit, float left, float top,
                                    float columnWidth, float rowHeight, int accent) {
        if (lessons == null) return;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < lessons.length(); i++) {
            JSONArray lesson = lessons.optJSONArray(i);
            // Rows with fewer than three entries are skipped, and their column stays empty.
            if (lesson == null || lesson.length() < 3) continue;
            // 四课从右往左排。
            float centerX = (lessons.length() - 1 - i + 0.5F) * columnWidth + left;
            // Element 0 is drawn at the bottom and element 2 at the top, so the stored order is
            // the reverse of the visual order.
            String bottom = lesson.optString(0);
            String middle = lesson.optString(1);
            String upper = lesson.optString(2);
            textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            textPaint.setTextSize(12.5F * unit);
            textPaint.setColor(accent);
            drawCentered(canvas, textPaint, upper, centerX, 0.5F * rowHeight + top);
            textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            textPaint.setTextSize(13.5F * unit);
            textPaint.setColor(COLOR_INK);
            // The 2 dp and 4 dp extra offsets push the larger lower lines down so they stay clear
            // of the row above.
            drawCentered(canvas, textPaint, middle, centerX,
                    1.5F * rowHeight + top + 2F * unit);
            drawCentered(canvas, textPaint, bottom, centerX,
                    2.5F * rowHeight + top + 4F * unit);
        }
    }

    /** 从十二宫里收集三传各自的空亡标记，下标 0..2 对应初传到末传。 */
    private static String[] transmissionMarkers(JSONArray palaceList) {
        // Defaults to empty strings, so a transmission without a marker draws no circle.
        String[] markers = {"", "", ""};
        if (palaceList == null) return markers;
        for (int i = 0; i < palaceList.length(); i++) {
            JSONObject palace = palaceList.optJSONObject(i);
            if (palace == null) continue;
            JSONArray transmissions = palace.optJSONArray("transmissions");
            if (transmissions == null) continue;
            for (int j = 0; j < transmissions.length(); j++) {
                JSONObject transmission = transmissions.optJSONObject(j);
                if (transmission == null) continue;
                // Indexes are 1-based. A missing index reads as 0, and 0 or anything past 3 is
                // ignored. If several palaces carry the same index, the last one wins.
                int index = transmission.optInt("index", 0);
                if (index >= 1 && index <= 3) {
                    markers[index - 1] = transmission.optString("voidMarker");
                }
            }
        }
        return markers;
    }

    private static void drawTransmissions(Canvas canvas, Paint paint, JSONArray transmissions,
                                          String[] markers, float unit, float left,
                                          float top, float[] columnWidths, float rowHeight,
                                          int accent) {
        if (transmissions == null) return;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 各列中心相对 left 的偏移。
        float[] centers = new float[columnWidths.length];
        // At density 1 the centres come out at 16, 46, 75, 104 and 125.5 dp from left.
        float offset = 0F;
        for (int i = 0; i < columnWidths.length; i++) {
            centers[i] = columnWidths[i] / 2F + offset;
            offset += columnWidths[i];
        }
        for (int i = 0; i < transmissions.length(); i++) {
            JSONArray row = transmissions.optJSONArray(i);
            // Rows need at least four entries. A skipped row still uses up its vertical slot and
            // its marker index.
            if (row == null || row.length() < 4) continue;
            String first = row.optString(0);
            String second = row.optString(1);
            String third = row.optString(2);
            String fourth = row.optString(3);
            // Uses the same row height and top as the lessons, plus 4 dp, so each transmission
            // lines up with a lesson row.
            float baseline = top + (i + 0.5F) * rowHeight + 4F * unit;
            textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            float smallSize = 12F * unit;
            textPaint.setTextSize(smallSize);
            textPaint.setColor(COLOR_LIUQIN);
            // The columns are filled out of order: element 3, then 1, then 0, then 2, from left to
            // right.
            drawCentered(canvas, textPaint, fourth, left + centers[0], baseline);
            textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            textPaint.setTextSize(12.5F * unit);
            textPaint.setColor(COLOR_GAN);
            drawCentered(canvas, textPaint, second, left + centers[1], baseline);
            textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            textPaint.setTextSize(13.5F * unit);
            textPaint.setColor(COLOR_INK);
            drawCentered(canvas, textPaint, first, left + centers[2], baseline);
            textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            textPaint.setTextSize(smallSize);
            textPaint.setColor(accent);
            drawCentered(canvas, textPaint, third, left + centers[3], baseline);
            if (markers != null && i < markers.length) {
                // Draws with the shared paint rather than textPaint; drawVoidMarker puts it back
                // to FILL before returning.
                drawVoidMarker(canvas, paint, markers[i],
                        left + centers[4], baseline - 4.5F * unit, unit, accent);
            }
        }
    }

    /** 空亡圈：有标记时画空心圈，标记里带实心符号时圈内再加圆点。 */
    private static void drawVoidMarker(Canvas canvas, Paint paint, String marker,
                                       float centerX, float centerY, float unit, int accent) {
        if (marker == null || marker.isEmpty()) return;
        boolean filled = false;
        // A marker that contains any of the four listed code points also gets the inner dot; any
        // other non-empty marker gets only the ring.
        for (int i = 0; i < marker.length(); i++) {
            char c = marker.charAt(i);
            if (c == '\u2a00' || c == '\u2299' || c == '\u25ce' || c == '\u229a') {
                filled = true;
                break;
            }
        }
        // A 4.3 dp ring with a 1.3 dp stroke around an optional 1.5 dp dot.
        float radius = 4.3F * unit;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.3F * unit);
        paint.setColor(accent);
        canvas.drawCircle(centerX, centerY, radius, paint);
        if (filled) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, unit * 1.5F, paint);
        }
        // Puts the shared paint back to FILL whatever path ran above.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Centres horizontally only. The y value is a baseline, which is why callers add their own
     * small downward offsets.
     */
    private static void drawCentered(Canvas canvas, Paint paint, String text,
                                     float centerX, float baseline) {
        if (text == null || text.isEmpty()) return;
        canvas.drawText(text, centerX - paint.measureText(text) / 2F, baseline, paint);
    }
}
