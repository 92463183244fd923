/*
 * Robolectric tests for the liuren widget. Each one places a widget through WidgetServers and
 * waits until its update signature shows the state it should reach: live, offline or empty. It
 * then checks whether the chart or the hint is visible. WidgetServers fields drive each case:
 * liurenDown makes the chart request fail, liurenBody replaces the answer, and liurenRequests and
 * lastCookie record what the server received.
 */
package top.melvania.jingzhao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiurenWidgetTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);

    @Before
    public void setUp() throws Exception {
        WidgetServers.start();
    }

    private int addWidget() {
        return WidgetServers.place(context, LiurenWidgetProvider.class);
    }

    /**
     * Also asserts that the chart and the hint are never both shown or both hidden, so every
     * caller checks that rule too.
     */
    private boolean chartShown(int id) {
        View root = shadowOf(manager).getViewFor(id);
        boolean chart = root.findViewById(R.id.liuren_widget_chart).getVisibility() == View.VISIBLE;
        assertEquals(chart, root.findViewById(R.id.liuren_widget_hint).getVisibility() != View.VISIBLE);
        return chart;
    }

    @Test
    public void liveChartComesFromTheApiWithTheSiteCookie() throws Exception {
        // The cookie set on the site origin must reach the chart request, which is checked through
        // lastCookie below.
        CookieManager.getInstance().setCookie(LiurenWidgetProvider.SITE_ORIGIN, "session=abc123");
        int id = addWidget();
        String signature = WidgetServers.awaitSignature(context, id, s -> s.contains("|live|"));
        // The signature is "liuren|", then a chart time as yyyy-MM-dd HH:mm, then "|live|" and
        // more.
        assertTrue(signature, signature.matches("liuren\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\|live\\|.*"));
        assertTrue(WidgetServers.lastCookie, WidgetServers.lastCookie.contains("session=abc123"));
        assertTrue(chartShown(id));
    }

    @Test
    public void cachedChartIsShownOfflineAndHintWithoutCache() throws Exception {
        // The server is down before any chart has been fetched. There is nothing to fall back to,
        // so the widget ends empty with the hint.
        WidgetServers.liurenDown = true;
        int empty = addWidget();
        WidgetServers.awaitSignature(context, empty, s -> s.startsWith("liuren|empty|"));
        assertTrue(!chartShown(empty));

        WidgetServers.liurenDown = false;
        int live = addWidget();
        WidgetServers.awaitSignature(context, live, s -> s.contains("|live|"));
        // A fresh widget id placed after the live fetch still gets a chart while the server is
        // down, so the chart kept from the live answer is not tied to the widget that fetched it.
        WidgetServers.liurenDown = true;
        int offline = addWidget();
        WidgetServers.awaitSignature(context, offline, s -> s.contains("|offline|"));
        assertTrue(chartShown(offline));
    }

    @Test
    public void answerWithWrongCountsIsRefused() throws Exception {
        // success is true, but _4keList has three entries and palaceList none. A body with these
        // counts must end empty, like a failed request.
        WidgetServers.liurenBody = "{\"success\":true,\"data\":{\"presentation\":{\"date\":\"2026-12-25 10:00\","
                + "\"data\":{\"_4keList\":[[],[],[]],\"_3chuanList\":[[],[],[]],\"palaceList\":[]}}}}";
        int id = addWidget();
        WidgetServers.awaitSignature(context, id, s -> s.startsWith("liuren|empty|"));
        assertTrue(!chartShown(id));
    }

    @Test
    public void resizeRedrawsTheChart() throws Exception {
        int id = addWidget();
        WidgetServers.awaitSignature(context, id, s -> s.contains("|live|"));
        // The request count before the resize; exactly one more request must follow it.
        int before = WidgetServers.liurenRequests;
        WidgetServers.liurenDown = true;
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        // An options change with a new minimum width. The widget fetches once, fails because the
        // server is down and redraws from the kept chart, hence the offline signature.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(context, LiurenWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        WidgetServers.awaitSignature(context, id, s -> s.contains("|offline|"));
        assertEquals(before + 1, WidgetServers.liurenRequests);
    }

    @Test
    public void tapOpensTheLiurenTabInMainActivity() throws Exception {
        int id = addWidget();
        // Any signature means the widget has drawn, so the root has its click behaviour before
        // performClick.
        WidgetServers.awaitSignature(context, id, s -> !s.isEmpty());
        shadowOf(manager).getViewFor(id).performClick();
        Intent started = shadowOf(context).getNextStartedActivity();
        // The intent the click started is fed to a real MainActivity launch, so this checks the
        // whole path from tap to the loaded tab URL.
        MainActivity activity = MainActivityTest.launch(started).get();
        WebView web = MainActivityTest.webView(activity);
        assertEquals("https://app-site.example/index?tab=liuren", shadowOf(web).getLastLoadedUrl());
    }
}
