package top.melvania.jingzhao;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import stubs.LiurenApiStub;

/** Test helper: servers on the ports that the build points the widget API settings at. */
final class WidgetServers {
    /**
     * Volatile because the server threads read these while test threads write them.
     */
    static volatile int calendarStatus = 200;
    static volatile String calendarBody = "{\"success\":false}";
    static volatile boolean liurenDown;
    static volatile String liurenBody;
    static volatile String lastCookie;
    static volatile int liurenRequests;
    private static boolean started;
    private static int placed;

    static synchronized void start() throws Exception {
        calendarStatus = 200;
        calendarBody = "{\"success\":false}";
        liurenDown = false;
        liurenBody = null;
        lastCookie = null;
        liurenRequests = 0;
        // Defaults are restored before the started check, so each call resets them even when the
        // servers already run.
        if (started) return;
        started = true;
        HttpServer calendar = HttpServer.create(address("jingzhao.calendar.api"), 0);
        calendar.createContext("/", exchange -> send(exchange, calendarStatus, calendarBody));
        calendar.start();
        LiurenApiStub stub = new LiurenApiStub();
        HttpServer liuren = HttpServer.create(address("jingzhao.liuren.api"), 0);
        liuren.createContext("/", exchange -> {
            liurenRequests++;
            lastCookie = exchange.getRequestHeaders().getFirst("Cookie");
            // Closing without sending a response makes the request fail on the client side.
            if (liurenDown) exchange.close();
            else if (liurenBody != null) send(exchange, 200, liurenBody);
            else stub.handle(exchange);
        });
        liuren.start();
    }

    private static InetSocketAddress address(String property) throws Exception {
        // Only the port of the property's URL is used; an unset property makes new URL throw, so
        // start fails.
        return new InetSocketAddress("127.0.0.1", new URL(System.getProperty(property)).getPort());
    }

    private static void send(HttpExchange exchange, int status, String text) {
        try (exchange) {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        } catch (Exception ignored) {
        }
    }

    /** Places a widget as a home screen does: a bound id, then APPWIDGET_UPDATE to its provider. */
    static int place(Context context, Class<?> provider) {
        // Ids start at 1 and are never reused, since the counter is never reset.
        int widgetId = ++placed;
        ComponentName component = new ComponentName(context, provider);
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(widgetId, component);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        // Idling runs the provider's update before the id is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return widgetId;
    }

    /** Waits, running the main looper, until the widget's pushed signature matches. */
    static String awaitSignature(Context context, int widgetId, Predicate<String> done) throws Exception {
        String signature = "";
        // Polls up to 200 times, 50 ms apart (about 10 seconds of sleep), idling the looper each
        // round. A missing key reads as empty, and on timeout the last value read goes into the
        // AssertionError.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            signature = context.getSharedPreferences("jingzhao_widget", Context.MODE_PRIVATE)
                    .getString("signature_" + widgetId, "");
            if (done.test(signature)) return signature;
            Thread.sleep(50);
        }
        throw new AssertionError("widget " + widgetId + " not redrawn, signature " + signature);
    }
}
