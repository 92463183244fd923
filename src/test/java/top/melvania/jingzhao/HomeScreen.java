/*
 * The start launcher: plays the home screen with Robolectric as the Android host. It starts the
 * stand-in servers of stubs/ on the ports that the build gives the widget API settings, starts
 * MainActivity with the launcher intent (or with -Dstart.target as its target URL), prints the URL
 * it loaded and what the bundled site answered, places the three widgets as a home screen does (a
 * bound id, then APPWIDGET_UPDATE through the manifest's receiver), prints their texts and writes
 * each as a PNG under target/. Its name keeps it out of the test run; README gives the command.
 */
package top.melvania.jingzhao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.CalendarApiStub;
import stubs.LiurenApiStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {
    private final Application context = RuntimeEnvironment.getApplication();

    private static int port(String property) throws Exception {
        return new URL(System.getProperty(property)).getPort();
    }

    @Test
    public void start() throws Exception {
        CalendarApiStub.start(port("jingzhao.calendar.api"));
        LiurenApiStub.start(port("jingzhao.liuren.api"));

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String target = System.getProperty("start.target", "");
        if (!target.isEmpty()) intent.putExtra("notification_target_url", target);
        WebView web = MainActivityTest.webView(MainActivityTest.launch(intent).get());
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("MainActivity loaded " + url);
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url);
        System.out.println(page == null ? "(no bundled page)" : MainActivityTest.body(page));

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        show(manager, CalendarWidgetProvider.class, "calendar", 250, 240);
        show(manager, BuddhistCalendarWidgetProvider.class, "buddhist", 250, 240);
        show(manager, LiurenWidgetProvider.class, "liuren", 320, 180);
    }

    private void show(AppWidgetManager manager, Class<? extends AppWidgetProvider> provider,
            String name, int widthDp, int heightDp) throws Exception {
        int id = WidgetServers.place(context, provider);
        String signature = WidgetServers.awaitSignature(context, id, s -> !s.isEmpty() && !s.contains("|empty|"));
        System.out.println("\n" + name + " widget (" + signature + "):");
        View root = shadowOf(manager).getViewFor(id);
        print(root);
        float density = context.getResources().getDisplayMetrics().density;
        int width = Math.round(widthDp * density);
        int height = Math.round(heightDp * density);
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", "widget-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  drawn to " + file.getAbsolutePath());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
