/*
 * Stand-in for the calendar API server (native-calendar.php) that CalendarWidgetProvider calls.
 * Not the real service: a small local server that computes today's date in Asia/Shanghai with
 * icu4j's ChineseCalendar and answers the envelope the widget reads. Run alone with
 * `main(port)`, or let the start launcher start it.
 */
package stubs;

import com.ibm.icu.util.ChineseCalendar;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CalendarApiStub implements HttpHandler {
    static final String MONTHS = "正二三四五六七八九十冬腊";
    static final String WEEKDAYS = "日一二三四五六";
    private static final Map<String, String> TAOIST = table(
            "1-1", "元始天尊圣诞", "1-9", "玉皇大帝圣诞", "1-15", "上元天官圣诞", "2-15", "太上老君圣诞",
            "3-3", "玄天上帝圣诞", "4-14", "吕祖圣诞", "6-24", "关圣帝君圣诞", "7-15", "中元地官圣诞",
            "9-9", "斗姆元君圣诞", "10-15", "下元水官圣诞", "12-22", "重阳祖师圣诞");
    private static final Map<String, String> BUDDHIST = table(
            "1-1", "弥勒菩萨圣诞", "2-8", "释迦牟尼佛出家", "2-15", "释迦牟尼佛涅槃", "2-19", "观世音菩萨圣诞",
            "2-21", "普贤菩萨圣诞", "4-4", "文殊菩萨圣诞", "4-8", "释迦牟尼佛圣诞", "6-19", "观世音菩萨成道",
            "7-13", "大势至菩萨圣诞", "7-15", "盂兰盆节", "7-30", "地藏菩萨圣诞", "9-19", "观世音菩萨出家",
            "9-30", "药师佛圣诞", "11-17", "阿弥陀佛圣诞", "12-8", "释迦牟尼佛成道");

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new CalendarApiStub());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("calendar API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static Map<String, String> table(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    @Override
    public void handle(HttpExchange exchange) {
        try (exchange) {
            boolean get = "GET".equals(exchange.getRequestMethod());
            byte[] body = (get ? today() : new JSONObject().put("success", false)).toString()
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(get ? 200 : 405, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        } catch (Exception e) {
            System.err.println("calendar stand-in: " + e);
        }
    }

    /** Today's envelope: {success, data: {solar, lunar, taoist, buddhist}}. */
    static JSONObject today() throws Exception {
        TimeZone zone = TimeZone.getTimeZone("Asia/Shanghai");
        Calendar solar = Calendar.getInstance(zone);
        ChineseCalendar lunar = new ChineseCalendar(com.ibm.icu.util.TimeZone.getTimeZone("Asia/Shanghai"));
        lunar.setTimeInMillis(solar.getTimeInMillis());
        // The cycle (ERA) and its year count from 2637 BC; newer icu4j's EXTENDED_YEAR is Gregorian.
        int lunarYear = (lunar.get(ChineseCalendar.ERA) - 1) * 60 + lunar.get(ChineseCalendar.YEAR) - 2637;
        int lunarMonth = lunar.get(ChineseCalendar.MONTH) + 1;
        int lunarDay = lunar.get(ChineseCalendar.DAY_OF_MONTH);
        boolean leap = lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
        String date = (leap ? "闰" : "") + MONTHS.charAt(lunarMonth - 1) + "月" + dayText(lunarDay);
        String key = lunarMonth + "-" + lunarDay;
        JSONObject data = new JSONObject()
                .put("solar", new JSONObject()
                        .put("year", solar.get(Calendar.YEAR))
                        .put("month", solar.get(Calendar.MONTH) + 1)
                        .put("day", solar.get(Calendar.DAY_OF_MONTH))
                        .put("weekday", String.valueOf(WEEKDAYS.charAt(solar.get(Calendar.DAY_OF_WEEK) - 1))))
                .put("lunar", new JSONObject()
                        .put("year", lunarYear)
                        .put("month", leap ? -lunarMonth : lunarMonth)
                        .put("day", lunarDay)
                        .put("monthText", "")
                        .put("dayText", "")
                        .put("text", "农历" + date)
                        .put("isLeapMonth", leap))
                .put("taoist", new JSONObject()
                        .put("text", digits(lunarYear + 2697) + "年" + date)
                        .put("festivals", festivals(TAOIST, leap, key))
                        .put("specialDays", new JSONArray()))
                .put("buddhist", new JSONObject()
                        .put("text", digits(lunarYear + 544) + "年" + date)
                        .put("festivals", festivals(BUDDHIST, leap, key)));
        return new JSONObject().put("success", true).put("data", data);
    }

    private static JSONArray festivals(Map<String, String> table, boolean leap, String key) {
        JSONArray names = new JSONArray();
        if (!leap && table.containsKey(key)) names.put(table.get(key));
        return names;
    }

    static String dayText(int day) {
        String tens = day <= 10 ? "初" : day < 20 ? "十" : day == 20 ? "二" : day < 30 ? "廿" : "三";
        String ones = "十一二三四五六七八九".substring(day % 10, day % 10 + 1);
        return tens + ones;
    }

    static String digits(int number) {
        StringBuilder text = new StringBuilder();
        for (char c : String.valueOf(number).toCharArray()) text.append("〇一二三四五六七八九".charAt(c - '0'));
        return text.toString();
    }
}
