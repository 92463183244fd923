/*
 * Builds per-day calendar data for the widgets from an offline asset, "calendar-days.json". The
 * asset maps "yyyy-MM-dd" keys to rows. The first call to table parses the whole asset into one
 * shared JSONObject, and every later lookup reads from that object. payload turns a row into the
 * nested solar, lunar, taoist and buddhist object, and lunarText returns only the lunar date
 * string. Dates are read in the Asia/Shanghai time zone.
 */
package top.melvania.jingzhao;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetCalendarData {
    private static final String ASSET_NAME = "calendar-days.json";
    private static final String TAG = "JingZhaoWidgetData";
    private static final String[] WEEKDAYS = new String[] {
        "日", "一", "二", "三", "四", "五", "六"
    };
    private static final char[] CHINESE_DIGITS = new char[] {
        '〇', '一', '二', '三', '四', '五', '六', '七', '八', '九'
    };

    /**
     * Holds the parsed asset, or an empty object if parsing failed. Only table() assigns it, under
     * the class lock.
     */
    private static JSONObject table;

    private WidgetCalendarData() {
    }

    /**
     * Produces the zero-padded lookup key. For example, 2024, 3, 5 gives "2024-03-05", matching
     * the asset's keys.
     */
    static String key(int year, int month, int day) {
        return String.format(
            Locale.ROOT,
            "%04d-%02d-%02d",
            year,
            month,
            day
        );
    }

    /**
     * Returns null when the date has no row or assembly throws, so callers must handle a missing
     * payload.
     */
    static JSONObject payload(Context context, int year, int month, int day) {
        final JSONArray dayRow = row(context, key(year, month, day));
        if (dayRow == null) {
            return null;
        }
        try {
            // Row layout read here: [0] text, [1] lunar month, [2] lunar day, [3] lunar year, [4]
            // taoist festivals, [5] buddhist festivals. Missing numbers become 0.
            final String text = dayRow.optString(0, "");
            final int lunarMonth = dayRow.optInt(1, 0);
            final int lunarDay = dayRow.optInt(2, 0);
            final int lunarYear = dayRow.optInt(3, 0);
            final JSONArray taoistFestivals = dayRow.optJSONArray(4);
            final JSONArray buddhistFestivals = dayRow.optJSONArray(5);
            // Drops the two-character "农历" prefix, so the taoist and buddhist texts start with the
            // date itself.
            final String lunarDate = text.startsWith("农历") ? text.substring(2) : text;
            final JSONObject payload = new JSONObject();
            payload.put("solar", new JSONObject()
                .put("year", year)
                .put("month", month)
                .put("day", day)
                .put("weekday", weekday(year, month, day)));
            payload.put("lunar", new JSONObject()
                .put("year", lunarYear)
                .put("month", lunarMonth)
                .put("day", lunarDay)
                .put("monthText", "")
                .put("dayText", "")
                .put("text", text)
                .put("isLeapMonth", lunarMonth < 0));
            payload.put("taoist", new JSONObject()
                .put("text", chineseNumber(lunarYear + 2697) + "年" + lunarDate)
                .put("festivals", taoistFestivals != null
                    ? taoistFestivals : new JSONArray())
                .put("specialDays", new JSONArray()));
            payload.put("buddhist", new JSONObject()
                .put("text", chineseNumber(lunarYear + 544) + "年" + lunarDate)
                .put("festivals", buddhistFestivals != null
                    ? buddhistFestivals : new JSONArray()));
            return payload;
        } catch (Exception error) {
            Log.w(TAG, "离线日历数据组装失败: " + error.getClass().getSimpleName());
            return null;
        }
    }

    static String lunarText(Context context, int year, int month, int day) {
        final JSONArray dayRow = row(context, key(year, month, day));
        if (dayRow == null) {
            return "";
        }
        final String text = dayRow.optString(0, "");
        return text.startsWith("农历") ? text.substring(2) : text;
    }

    private static JSONArray row(Context context, String date) {
        final JSONObject source = table(context);
        return source == null ? null : source.optJSONArray(date);
    }

    /**
     * synchronized so that concurrent widget updates parse the asset only once. When reading
     * fails, an empty object is cached, so later calls do not try again and every row lookup
     * returns null.
     */
    private static synchronized JSONObject table(Context context) {
        if (table != null) {
            return table;
        }
        try (InputStream stream = context.getAssets().open(ASSET_NAME)) {
            table = new JSONObject(readUtf8(stream));
        } catch (Exception error) {
            Log.w(TAG, "离线日历表不可用: " + error.getClass().getSimpleName());
            table = new JSONObject();
        }
        return table;
    }

    static Calendar today() {
        return Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"), Locale.ROOT);
    }

    static String weekday(int year, int month, int day) {
        final Calendar calendar = today();
        // clear() removes the current time of day, and the month is shifted because Calendar
        // months start at 0.
        calendar.clear();
        calendar.set(year, month - 1, day);
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so Sunday maps to index 0, "日".
        return WEEKDAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Converts digit by digit, with no place words. For example, 544 gives "五四四". The sign is
     * dropped. Any non-digit character, such as the '-' that Math.abs(Integer.MIN_VALUE) leaves,
     * becomes '〇'.
     */
    static String chineseNumber(int number) {
        final String digits = String.valueOf(Math.abs(number));
        final StringBuilder result = new StringBuilder(digits.length());
        for (int index = 0; index < digits.length(); index++) {
            final int digit = digits.charAt(index) - '0';
            result.append(digit >= 0 && digit <= 9
                ? CHINESE_DIGITS[digit] : '〇');
        }
        return result.toString();
    }

    /**
     * Reads the whole stream in 8 KB chunks before decoding, so a multi-byte UTF-8 character is
     * never split across buffers.
     */
    private static String readUtf8(InputStream stream) throws Exception {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int size;
        while ((size = stream.read(buffer)) != -1) {
            output.write(buffer, 0, size);
        }
        return output.toString("UTF-8");
    }
}
