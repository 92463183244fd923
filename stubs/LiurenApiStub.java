/*
 * Stand-in for the site's 大六壬 chart API (/api/da6ren.php) that LiurenWidgetProvider calls.
 * Not the real service: a small local server that computes a simplified 大六壬 plate from the
 * posted date and time (Asia/Shanghai): pillars, 月将 from a short sun-longitude formula, the
 * heaven plate, generals, four lessons and three transmissions. Run alone with `main(port)`, or
 * let the start launcher start it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiurenApiStub implements HttpHandler {
    static final String GAN = "甲乙丙丁戊己庚辛壬癸";
    static final String ZHI = "子丑寅卯辰巳午未申酉戌亥";
    /** Five phases: 0 木, 1 火, 2 土, 3 金, 4 水. */
    private static final int[] ZHI_PHASE = {4, 2, 0, 0, 2, 1, 1, 2, 3, 3, 2, 4};
    /** 寄宫 of each day stem. */
    private static final int[] JI_GONG = {2, 4, 5, 7, 5, 7, 8, 10, 11, 1};
    /** 贵人 by day and by night for each day stem. */
    private static final int[] GUI_DAY = {1, 0, 11, 11, 1, 0, 1, 6, 5, 5};
    private static final int[] GUI_NIGHT = {7, 8, 9, 9, 7, 8, 7, 2, 3, 3};
    private static final String[] GENERALS = {"贵", "蛇", "雀", "合", "勾", "龙", "空", "虎", "常", "玄", "阴", "后"};
    private static final String LUCKY = "贵合龙常阴后";

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new LiurenApiStub());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("liuren API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @Override
    public void handle(HttpExchange exchange) {
        try (exchange) {
            JSONObject answer;
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer = new JSONObject().put("success", true).put("data", new JSONObject().put("presentation",
                        chart(request.getInt("year"), request.getInt("month"), request.getInt("day"),
                                request.getInt("hour"), request.optInt("minute", 0))));
            } catch (Exception unreadable) {
                answer = new JSONObject().put("success", false);
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        } catch (Exception e) {
            System.err.println("liuren stand-in: " + e);
        }
    }

    private static JSONArray pillar(int stem, int branch) {
        return new JSONArray().put(String.valueOf(GAN.charAt(stem))).put(String.valueOf(ZHI.charAt(branch)));
    }

    private static long julianDayNumber(int y, int m, int d) {
        int a = (14 - m) / 12, yy = y + 4800 - a, mm = m + 12 * a - 3;
        return d + (153L * mm + 2) / 5 + 365L * yy + yy / 4 - yy / 100 + yy / 400 - 32045;
    }

    /** Apparent solar longitude in degrees for a Julian date (short low-precision formula). */
    static double sunLongitude(double jd) {
        double n = jd - 2451545.0;
        double g = Math.toRadians(357.528 + 0.9856003 * n);
        double l = 280.460 + 0.9856474 * n + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g);
        return ((l % 360) + 360) % 360;
    }

    private static int phaseOfStem(int stem) {
        return stem / 2;
    }

    /** 0 when a equals b, 1 when a generates b, 2 when a conquers b, 3 when b conquers a, 4 when b generates a. */
    private static int relation(int a, int b) {
        return ((b - a) % 5 + 5) % 5;
    }

    static JSONObject chart(int year, int month, int day, int hour, int minute) throws Exception {
        long jdn = julianDayNumber(year, month, day);
        // A fixed eight hours is subtracted to reach universal time, so for the past summers in
        // which the Asia/Shanghai zone kept daylight-saving time, the instant used here is an hour
        // off from what that zone gives.
        double jd = jdn - 0.5 + (hour - 8 + minute / 60.0) / 24.0;
        double sun = sunLongitude(jd);
        int dayIndex = (int) ((jdn + 49) % 60);
        int dayStem = dayIndex % 10, dayBranch = dayIndex % 12;
        int hourBranch = ((hour + 1) / 2) % 12;
        int hourStem = (dayStem % 5 * 2 + hourBranch) % 10;
        int monthBranch = ((int) (((sun - 315 + 360) % 360) / 30) + 2) % 12;
        // Before 立春 (315°) in January or February the pillar year is still the previous one.
        int pillarYear = month <= 2 && monthBranch <= 1 ? year - 1 : year;
        int yearIndex = ((pillarYear - 4) % 60 + 60) % 60;
        int monthStem = (yearIndex % 10 % 5 * 2 + 2 + (monthBranch - 2 + 12) % 12) % 10;
        int yuejiang = (11 - (int) (((sun - 330 + 360) % 360) / 30) + 12) % 12;

        int[] heaven = new int[12];
        for (int earth = 0; earth < 12; earth++) heaven[earth] = (yuejiang + earth - hourBranch + 12) % 12;
        boolean daytime = hourBranch >= 3 && hourBranch <= 8;
        int gui = daytime ? GUI_DAY[dayStem] : GUI_NIGHT[dayStem];
        int guiEarth = (gui - yuejiang + hourBranch + 12) % 12;
        int step = guiEarth == 11 || guiEarth <= 4 ? 1 : -1;
        int[] generalOf = new int[12];
        for (int i = 0; i < 12; i++) generalOf[((gui + step * i) % 12 + 12) % 12] = i;

        int xunStart = ((dayBranch - dayStem) % 12 + 12) % 12;
        int dayPhase = phaseOfStem(dayStem);

        // Four lessons: [below, above, general of the above].
        int[] below = new int[4], above = new int[4];
        String[] belowText = new String[4];
        above[0] = heaven[JI_GONG[dayStem]];
        belowText[0] = String.valueOf(GAN.charAt(dayStem));
        above[1] = heaven[above[0]];
        below[1] = above[0];
        below[2] = dayBranch;
        above[2] = heaven[dayBranch];
        below[3] = above[2];
        above[3] = heaven[above[2]];
        JSONArray lessons = new JSONArray();
        for (int i = 0; i < 4; i++) {
            if (belowText[i] == null) belowText[i] = String.valueOf(ZHI.charAt(below[i]));
            lessons.put(new JSONArray().put(belowText[i]).put(String.valueOf(ZHI.charAt(above[i])))
                    .put(GENERALS[generalOf[above[i]]]));
        }

        int first = firstTransmission(dayStem, dayPhase, below, above, heaven);
        int[] chuan = {first, heaven[first], heaven[heaven[first]]};
        JSONArray transmissions = new JSONArray();
        String[] kin = {"兄弟", "子孙", "妻财", "官鬼", "父母"};
        for (int branch : chuan) {
            int offset = (branch - xunStart + 12) % 12;
            transmissions.put(new JSONArray().put(String.valueOf(ZHI.charAt(branch)))
                    .put(offset < 10 ? String.valueOf(GAN.charAt(offset)) : "")
                    .put(GENERALS[generalOf[branch]])
                    .put(kin[relation(dayPhase, ZHI_PHASE[branch])]));
        }

        JSONArray palaces = new JSONArray();
        for (int earth = 0; earth < 12; earth++) {
            String general = GENERALS[generalOf[heaven[earth]]];
            JSONArray marks = new JSONArray();
            for (int i = 0; i < 3; i++) {
                if (chuan[i] == heaven[earth]) {
                    boolean empty = (heaven[earth] - xunStart + 12) % 12 >= 10;
                    marks.put(new JSONObject().put("index", i + 1).put("voidMarker", empty ? "空" : ""));
                }
            }
            palaces.put(new JSONObject()
                    .put("earthZhi", String.valueOf(ZHI.charAt(earth)))
                    .put("heavenZhi", String.valueOf(ZHI.charAt(heaven[earth])))
                    .put("generalShort", general)
                    .put("generalTone", LUCKY.contains(general) ? "吉" : "凶")
                    .put("transmissions", marks));
        }

        return new JSONObject()
                .put("date", String.format("%04d-%02d-%02d %02d:%02d", year, month, day, hour, minute))
                .put("yuejiang", String.valueOf(ZHI.charAt(yuejiang)))
                .put("siZhu", new JSONArray()
                        .put(pillar(yearIndex % 10, yearIndex % 12))
                        .put(pillar(monthStem, monthBranch))
                        .put(pillar(dayStem, dayBranch))
                        .put(pillar(hourStem, hourBranch)))
                .put("data", new JSONObject()
                        .put("palaceList", palaces)
                        .put("_4keList", lessons)
                        .put("_3chuanList", transmissions));
    }

    /** 贼克 (with 比用), else 遥克, else 昂星. */
    private static int firstTransmission(int dayStem, int dayPhase, int[] below, int[] above, int[] heaven) {
        List<Integer> thieves = new ArrayList<>(), conquests = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            int low = i == 0 ? dayPhase : ZHI_PHASE[below[i]];
            int rel = relation(low, ZHI_PHASE[above[i]]);
            if (rel == 2) thieves.add(above[i]);
            else if (rel == 3) conquests.add(above[i]);
        }
        List<Integer> found = !thieves.isEmpty() ? thieves : conquests;
        if (found.isEmpty()) {
            // 遥克: a lesson's upper branch conquering the day stem, else one the day stem conquers.
            for (int wanted : new int[] {3, 2}) {
                for (int i = 1; i < 4; i++) {
                    if (relation(dayPhase, ZHI_PHASE[above[i]]) == wanted && !found.contains(above[i])) found.add(above[i]);
                }
                if (!found.isEmpty()) break;
            }
        }
        if (found.isEmpty()) {
            // 昂星: a yang day takes what sits above 酉, a yin day what lies below 酉.
            if (dayStem % 2 == 0) return heaven[9];
            for (int earth = 0; earth < 12; earth++) if (heaven[earth] == 9) return earth;
        }
        for (int branch : found) if (branch % 2 == dayStem % 2) return branch;
        return found.get(0);
    }
}
