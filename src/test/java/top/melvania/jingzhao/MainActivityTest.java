/*
 * Robolectric tests for MainActivity as a WebView shell. They launch it with launcher or
 * notification intents, then play the host's part: they call its WebViewClient and WebChromeClient
 * hooks, answer its evaluateJavascript calls and press dialog buttons. Each main tab has its own
 * WebView and only the visible one is current, so webView() and click() act on the tab on show.
 * Results are read from Robolectric shadows: started activities, toasts, dialogs, the clipboard,
 * content resolver inserts, the download manager and the text-to-speech engine. Work the activity
 * posts or runs on background threads is seen only after the main looper is idled.
 */
package top.melvania.jingzhao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static java.nio.file.Files.readAllBytes;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "https://app-site.example/";
    /**
     * Matches the slice(start,end) the app puts in its script to fetch one piece of the poster
     * payload; groups 1 and 2 are the bounds.
     */
    private static final Pattern SLICE = Pattern.compile("slice\\((\\d+),(\\d+)\\)");
    private final Application app = RuntimeEnvironment.getApplication();

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so the WebViews exist when
        // a test reads them.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(MainActivity activity) {
        // The content view's first child holds the tab WebViews. find returns the first visible
        // one, or null if none is visible.
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        return find((ViewGroup) root.getChildAt(0));
    }

    private static WebView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebView && child.getVisibility() == View.VISIBLE) return (WebView) child;
        }
        return null;
    }

    static String body(WebResourceResponse response) throws Exception {
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static MainActivity start() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    /** The host finishing the visible WebView's page, then the splash's delay passing. */
    private static WebView loaded(MainActivity activity) {
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Start, then finish, as the host reports a load. The 1000 ms idle lets the splash's
        // delayed hide run.
        client.onPageStarted(web, web.getUrl(), null);
        client.onPageFinished(web, web.getUrl());
        idle(1000);
        return web;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A main-frame navigation in the visible WebView, as the host asks the client about it. */
    private static boolean click(MainActivity activity, String url) {
        // Returns shouldOverrideUrlLoading's result: true when the app took the link itself, false
        // when the WebView is left to load it.
        WebView web = webView(activity);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, true));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A GET main-frame request with a user gesture and no redirect, the shape a plain link tap
        // takes.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The page's answer to the last evaluateJavascript call. */
    private static void answer(WebView web, String value) {
        // The value is passed JSON-encoded, as the host passes it, which is why callers wrap
        // strings in escaped quotes or use JSONObject.quote.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    private static TextView text(View view, CharSequence text) {
        // Depth-first search for the first TextView whose text equals the given text exactly;
        // returns null if there is none.
        if (view instanceof TextView && text.toString().equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void press(CharSequence label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The newest dialog must be showing. The idle after the click runs whatever the click
        // posted.
        assertTrue(dialog.isShowing());
        text(dialog.getWindow().getDecorView(), label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View errorView(MainActivity activity) {
        // The error screen is found by its title text and taken as that title's parent view.
        return (View) text(activity.getWindow().getDecorView(), activity.getString(R.string.error_title)).getParent();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static byte[] png(int size) {
        byte[] bytes = new byte[size];
        byte[] header = {(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a};
        System.arraycopy(header, 0, bytes, 0, header.length);
        // After the header each byte is just i cast to a byte, so the content is known and the
        // round trip can be compared byte for byte.
        for (int i = header.length; i < size; i++) bytes[i] = (byte) i;
        return bytes;
    }

    /** Loads a poster page and asks for its payload, answering each chunk the app reads. */
    private static MainActivity posterReady(String query, String payload) {
        MainActivity activity = start();
        webView(activity).loadUrl(HOME + "baogao-detail?id=7");
        WebView web = loaded(activity);
        // The poster-ready link must be taken by the app, which then asks the page for the payload
        // through evaluateJavascript.
        assertTrue(click(activity, "jingzhao://poster-ready?" + query));
        int end = 0;
        // Each pass reads the bounds from the app's latest script and answers with that slice of
        // the payload. The loop ends when the app has asked up to the payload's end or stops
        // asking. With a null payload nothing is answered, so the caller can answer itself or
        // check an early refusal.
        while (payload != null && end < payload.length()) {
            Matcher slice = SLICE.matcher(shadowOf(web).getLastEvaluatedJavascript());
            if (!slice.find()) break;
            end = Integer.parseInt(slice.group(2));
            answer(web, JSONObject.quote(payload.substring(Integer.parseInt(slice.group(1)), end)));
        }
        return activity;
    }

    /** Runs the main looper until work from the app's background threads has come back. */
    private static void awaitMainThread(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times with 20 ms sleeps, about five seconds in all. It idles the main
        // looper each time so that results posted from background threads run. The final assert
        // fails the test on timeout.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void launchOpensTheBundledIndexPage() throws Exception {
        MainActivity activity = start();
        WebView web = webView(activity);
        String url = shadowOf(web).getLastLoadedUrl();
        // A launcher start loads the index path with no .html suffix.
        assertEquals("https://app-site.example/index", url);
        // shouldInterceptRequest serves the bundled page, so its body can be read without any
        // network.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, true));
        assertTrue(body(page).contains("<h1>首页</h1>"));
        TextView title = text(activity.getWindow().getDecorView(), activity.getString(R.string.app_name));
        assertTrue(title.isShown());
        loaded(activity);
        // The app-name title is the splash. It is shown at start and gone once the page has
        // finished and the delay has passed.
        assertFalse(title.isShown());
    }

    @Test
    public void notificationTargetOpensThatPage() throws Exception {
        WebView web = webView(launch(new Intent().putExtra("notification_target_url", "/books")).get());
        assertEquals(HOME + "books", web.getUrl());
        assertTrue(body(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(web.getUrl(), true)))
                .contains("<h1>典籍</h1>"));
    }

    private String launchedFor(String target) {
        return webView(launch(new Intent().putExtra("notification_target_url", target)).get()).getUrl();
    }

    @Test
    public void notificationTargetsOffTheSiteFallBackHome() {
        // A full URL on the site is kept. Other hosts and protocol-relative links go to the site
        // root, and a blank target opens index.
        assertEquals(HOME + "chart?day=1", launchedFor("https://app-site.example/chart?day=1"));
        assertEquals(HOME, launchedFor("https://other.example/chart"));
        assertEquals(HOME, launchedFor("//other.example/chart"));
        assertEquals(HOME + "index", launchedFor(" "));

        ActivityController<MainActivity> running = launch(new Intent());
        // A new intent to a running activity switches it to the target too.
        running.newIntent(new Intent().putExtra("notification_target_url", "/profile"));
        assertEquals(HOME + "profile", webView(running.get()).getUrl());
    }

    @Test
    public void mainTabsKeepTheirOwnWebViews() {
        MainActivity activity = start();
        WebView index = loaded(activity);
        assertTrue(click(activity, HOME + "chart"));
        WebView chart = webView(activity);
        assertNotSame(index, chart);
        assertEquals(HOME + "chart", chart.getUrl());
        // Each tab gets its own WebView, and leaving a tab sets its WebView to GONE instead of
        // loading the new page into it.
        assertEquals(View.GONE, index.getVisibility());

        // index.html counts as the index tab, so the first WebView comes back and its last load is
        // still the suffix-free index URL.
        assertTrue(click(activity, HOME + "index.html"));
        assertSame(index, webView(activity));
        assertEquals(HOME + "index", shadowOf(index).getLastLoadedUrl());
        assertTrue(click(activity, HOME + "chart"));
        assertSame(chart, webView(activity));
    }

    @Test
    public void externalLinkOpensInAnotherApp() {
        MainActivity activity = start();
        loaded(activity);
        assertTrue(click(activity, "https://other.example/page"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/page", view.getDataString());
        // The BROWSABLE category limits the view intent to apps that accept links from a browser.
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void linkRoutingRules() {
        MainActivity activity = start();
        WebView web = loaded(activity);
        // false means a page on the site, or about:blank, is loaded in place by the WebView and
        // starts nothing.
        assertFalse(click(activity, HOME + "article/1"));
        assertFalse(click(activity, "about:blank"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An http link to the site host is taken by the app and loaded over https in the same
        // WebView.
        assertTrue(click(activity, "http://app-site.example/article/2"));
        assertEquals(HOME + "article/2", shadowOf(web).getLastLoadedUrl());

        // A subdomain of the site, another host and a mailto link all leave the app, each with its
        // URL as the intent data.
        for (String external : new String[] {"https://dl.app-site.example/app.apk", "http://other.example/", "mailto:a@other.example"}) {
            assertTrue(click(activity, external));
            assertEquals(external, shadowOf(activity).getNextStartedActivity().getDataString());
        }
        // Repeating the last external link right away starts nothing.
        assertTrue(click(activity, "mailto:a@other.example"));
        assertNull("the same link twice at once opens once", shadowOf(activity).getNextStartedActivity());

        // file: links are taken and blocked with a toast, and no activity is started.
        assertTrue(click(activity, "file:///sdcard/secret.txt"));
        assertEquals(activity.getString(R.string.unsafe_link_blocked), toast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        String scan = "intent://scan/#Intent;scheme=zxing;package=com.other.scanner;"
                + "S.browser_fallback_url=http%3A%2F%2Fapp-site.example%2Fbooks;end";
        // intent: links become a view of their own data with the package cleared, so any app that
        // handles the scheme can open it.
        assertTrue(click(activity, scan));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("zxing://scan/", opened.getDataString());
        assertNull(opened.getPackage());
        // From here on a start with no matching activity fails. The same link then falls back to
        // browser_fallback_url, which is decoded and loaded on the site over https.
        shadowOf(app).checkActivities(true);
        assertTrue(click(activity, scan));
        assertEquals(HOME + "books", shadowOf(web).getLastLoadedUrl());

        // After the tab switch the first WebView is hidden. Its client takes the link and loads
        // nothing, so its last URL stays the same.
        assertTrue(click(activity, HOME + "chart"));
        assertTrue("a hidden tab cannot navigate", shadowOf(web).getWebViewClient()
                .shouldOverrideUrlLoading(web, request(HOME + "article/3", true)));
        assertEquals(HOME + "books", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void cloudDriveLinkAsksThenOpensTheStore() {
        MainActivity activity = start();
        WebView web = loaded(activity);
        assertTrue(click(activity, "https://pan.baidu.com/s/1abc"));
        // The page's answer to the app's script; the confirm dialog appears only after it.
        answer(web, "\"40,90,80\"");
        assertNotNull(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "打开百度网盘"));
        press(activity.getString(R.string.open));
        // With no drive app installed, Open sends the user to the app store listing.
        assertEquals("market://details?id=com.baidu.netdisk", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        // Registered as installed and enabled so the package manager reports it.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void openCloudDrive(MainActivity activity, String link) {
        // The link is taken, the page's script gets an empty answer, and the dialog's Open button
        // is pressed.
        assertTrue(click(activity, link));
        answer(webView(activity), "\"\"");
        press(activity.getString(R.string.open));
    }

    @Test
    public void cloudDriveOpensTheInstalledAppTheBrowserOrCopiesTheLink() {
        MainActivity activity = start();
        loaded(activity);
        install("com.quark.browser");
        openCloudDrive(activity, "https://pan.quark.cn/s/1");
        // When the drive app is installed, the intent is aimed at its package.
        assertEquals("com.quark.browser", shadowOf(activity).getNextStartedActivity().getPackage());

        openCloudDrive(activity, "https://share.weiyun.com/2");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // With no app for this host, the result is a plain view of the link with no package, for a
        // browser to open.
        assertNull(browser.getPackage());
        assertEquals("https://share.weiyun.com/2", browser.getDataString());

        assertTrue(click(activity, "https://www.alipan.com/s/3"));
        answer(webView(activity), "\"\"");
        press(activity.getString(R.string.cancel));
        // Cancel closes the dialog and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        install("com.alicloud.databox");
        ComponentName launcher = new ComponentName("com.alicloud.databox", "com.alicloud.databox.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // With activity checks on, the start must resolve, hence the launcher activity and its
        // MAIN/LAUNCHER filter registered above.
        shadowOf(app).checkActivities(true);
        openCloudDrive(activity, "https://www.alipan.com/s/3");
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // On this path the app is opened by its launcher component and the link goes to the
        // clipboard, with a toast naming the drive.
        assertEquals("https://www.alipan.com/s/3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.cloud_drive_link_copied, "阿里云盘"), toast());
    }

    @Test
    public void copyTextPutsTheTextOnTheClipboard() {
        MainActivity activity = start();
        loaded(activity);
        // The text is URL-encoded in the query and must come back decoded, space included.
        assertTrue(click(activity, "jingzhao://copy-text?text=" + Uri.encode("静坐 一刻")));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("静坐 一刻", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("静照自明", clipboard.getPrimaryClip().getDescription().getLabel().toString());
    }

    @Test
    public void themeSetsTheBarsAndHandsAccentAndCookieToTheWidgets() {
        // Placed before the activity starts, so this widget id is the one the theme broadcast must
        // name.
        int widget = WidgetServers.place(app, CalendarWidgetProvider.class);
        CookieManager.getInstance().setCookie(HOME, "sid=abc");
        MainActivity activity = start();
        WebView web = loaded(activity);

        assertTrue(click(activity, "jingzhao://theme-chrome?accent=30,60,90"));
        // theme-chrome colours both system bars with the accent's RGB triple.
        assertEquals(Color.rgb(30, 60, 90), activity.getWindow().getStatusBarColor());
        assertEquals(Color.rgb(30, 60, 90), activity.getWindow().getNavigationBarColor());

        // Cleared so the first broadcast after the bridge call is the widget update. The bridge is
        // the object registered on the WebView under that name, called directly, and spaces after
        // the commas are accepted.
        shadowOf(app).clearBroadcastIntents();
        ((MainActivity.ThemeAccentBridge) shadowOf(web).getJavascriptInterface("XwgThemeAccentBridge")).sync("200, 80, 40");
        // The accent is stored as a packed colour int in the widget preferences.
        SharedPreferences prefs = app.getSharedPreferences("jingzhao_widget", 0);
        assertEquals(Color.rgb(200, 80, 40), prefs.getInt("theme_accent", 0));
        // The sync also copies the site cookie for the widgets to send.
        assertEquals("sid=abc", prefs.getString("widget_cookie", ""));
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(CalendarWidgetProvider.class.getName(), update.getComponent().getClassName());
        // The update goes to CalendarWidgetProvider and lists exactly the placed id.
        assertArrayEquals(new int[] {widget}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    @Test
    public void logoutConfirmRunsThePageLogout() {
        MainActivity activity = start();
        loaded(activity);
        assertTrue(click(activity, "jingzhao://logout-confirm?accent=30,60,90"));
        // From the index tab the request is taken, but no dialog opens.
        assertNull("only the profile page may ask", ShadowDialog.getLatestDialog());

        click(activity, HOME + "profile");
        WebView profile = loaded(activity);
        assertTrue(click(activity, "jingzhao://logout-confirm?accent=30,60,90"));
        press(activity.getString(R.string.logout_confirm_action));
        // Confirming runs the page's logout function through evaluateJavascript.
        assertTrue(shadowOf(profile).getLastEvaluatedJavascript().contains("__jingzhaoPerformLogout"));
        answer(profile, "false");
        // A false answer means the page could not log out, which is shown as a toast.
        assertEquals(activity.getString(R.string.logout_not_ready), toast());
    }

    @Test
    public void pageConfirmShowsTheThemedDialogAndReturnsTheAnswer() {
        MainActivity activity = start();
        WebView web = loaded(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        // confirm() holds the page's script, so the dialog shows with no answer from the page.
        JsResult yes = new JsResult(result -> { });
        // The listener ignores the outcome, and getResult is read later to see what the dialog
        // answered. onJsConfirm returning true means the app shows its own dialog.
        assertTrue(chrome.onJsConfirm(web, web.getUrl(), "删除这条记录？", yes));
        assertNotNull(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除这条记录？"));
        press(activity.getString(R.string.web_confirm_action));
        assertTrue(yes.getResult());

        JsResult no = new JsResult(result -> { });
        // An empty message still opens the dialog, and Cancel answers false.
        assertTrue(chrome.onJsConfirm(web, web.getUrl(), "", no));
        press(activity.getString(R.string.cancel));
        assertFalse(no.getResult());
    }

    @Test
    public void posterIsSavedToPictures() throws Exception {
        byte[] poster = png(300);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Uri item = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Insert ids start at 1, so the inserted row's URI is the one whose output stream is
        // registered above.
        resolver.setNextDatabaseIdForInserts(1);
        resolver.registerOutputStream(item, written);
        String payload = Base64.getEncoder().encodeToString(poster);
        // The length parameter is the Base64 text length, the number of characters the app must
        // read from the page.
        MainActivity activity = posterReady("action=save&filename=" + Uri.encode("问事报告") + "&length=" + payload.length(), payload);

        awaitMainThread(() -> activity.getString(R.string.poster_saved).equals(toast()));
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        // The image goes to the app's folder under Pictures, and .png is added to the given name.
        assertEquals("Pictures/静照自明", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("问事报告.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertArrayEquals(poster, written.toByteArray());
    }

    @Test
    public void posterIsSharedThroughThePosterProvider() throws Exception {
        // 60,000 bytes make 80,000 Base64 characters (4 × 60,000 / 3), a far longer payload than
        // the save test sends through the slice loop.
        byte[] poster = png(60_000);
        String payload = Base64.getEncoder().encodeToString(poster);
        MainActivity activity = posterReady("action=share&filename=poster.png&length=" + payload.length(), payload);

        ShadowActivity shadow = shadowOf(activity);
        // The chooser is started after background work, so the test waits for it.
        awaitMainThread(() -> shadow.peekNextStartedActivity() != null);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent carries a read grant for its content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI uses the poster provider's authority and the file name given in the query.
        assertEquals("content://top.melvania.jingzhao.poster/poster.png", stream.toString());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(poster, in.readAllBytes());
        }
    }

    @Test
    public void posterPayloadChecks() {
        String failed = app.getString(R.string.poster_action_failed);
        String tooLarge = app.getString(R.string.poster_too_large);
        String png = Base64.getEncoder().encodeToString(png(40));

        MainActivity index = start();
        loaded(index);
        // Sent from the index page rather than a poster page, so it is refused.
        assertTrue(click(index, "jingzhao://poster-ready?action=save&length=10"));
        assertEquals("only a poster page may send one", failed, toast());

        // These are refused before any payload is asked for: an unknown action, a non-numeric
        // length, a zero length, and a length of 12 × 1024 × 1024 + 1 = 12,582,913 characters. The
        // last two get the too-large message.
        posterReady("action=print&length=10", null);
        assertEquals(failed, toast());
        posterReady("action=save&length=ten", null);
        assertEquals(failed, toast());
        posterReady("action=save&length=0", null);
        assertEquals(tooLarge, toast());
        posterReady("action=save&length=" + (12 * 1024 * 1024 + 1), null);
        assertEquals(tooLarge, toast());

        // Declares four characters more than it then sends in one answer, and the short read
        // fails.
        MainActivity shortChunk = posterReady("action=save&length=" + (png.length() + 4), null);
        answer(webView(shortChunk), JSONObject.quote(png));
        assertEquals(failed, toast());
        MainActivity noPayload = posterReady("action=save&length=8", null);
        // A null answer from the page counts as a failure.
        answer(webView(noPayload), "null");
        assertEquals(failed, toast());
        String gif = Base64.getEncoder().encodeToString("GIF89a, not a PNG".getBytes(StandardCharsets.UTF_8));
        // Well-formed Base64 of bytes without the header png() writes, sent in full, still fails.
        posterReady("action=share&length=" + gif.length(), gif);
        assertEquals(failed, toast());
    }

    @Test
    public void downloadGoesToTheDownloadManager() {
        MainActivity activity = start();
        WebView web = loaded(activity);
        CookieManager.getInstance().setCookie("https://dl.app-site.example/", "sid=abc");
        String url = "https://dl.app-site.example/files/daodejing.pdf";
        // The same URL twice in a row yields one request. Its title comes from the first call's
        // Content-Disposition.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "UA/1", "attachment; filename=\"daodejing.pdf\"", "application/pdf", 1234);
        shadowOf(web).getDownloadListener().onDownloadStart(url, "UA/1", "", "application/pdf", 1234);

        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(url, shadowOf(request).getUri().toString());
        assertEquals("daodejing.pdf", shadowOf(request).getTitle().toString());
        String headers = shadowOf(request).getRequestHeaders().toString();
        // The request carries the download host's cookie and the current page as Referer.
        assertTrue(headers, headers.contains("Cookie sid=abc") && headers.contains("Referer " + HOME + "index"));
        assertEquals(activity.getString(R.string.download_started), toast());
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        MainActivity activity = start();
        WebView web = loaded(activity);
        Uri[][] picked = new Uri[1][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // true means the app handles the chooser and will call the callback.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> picked[0] = value, params));

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The app adds CATEGORY_OPENABLE to the page's intent, so only files that can be opened as
        // streams are offered.
        assertTrue(chooser.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri file = Uri.parse("content://media/external/images/media/9");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        // The picked URI reaches the callback as a one-element array.
        assertArrayEquals(new Uri[] {file}, picked[0]);
    }

    /** Back as the host delivers it to the app's OnBackInvokedCallback. */
    private static void back(MainActivity activity) {
        // Calls the top registered callback directly, as the host would on a back gesture.
        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
                .getTopCallback().onBackInvoked();
    }

    /** The pages the host's WebView history holds. */
    private static void visit(WebView web, String... urls) {
        for (String url : urls) {
            web.loadUrl(url);
            // pushEntryToHistory gives the WebView a back stack to walk.
            shadowOf(web).pushEntryToHistory(url);
        }
    }

    private MainActivity startForBack() throws Exception {
        // The host reads the manifest's enableOnBackInvokedCallback; Robolectric's parser predates it.
        String manifest = new String(readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
        // Only the literal attribute text with value "true" is matched, so writing it differently
        // in the manifest turns the flag off here.
        app.getApplicationInfo().setEnableOnBackInvokedCallback(
                manifest.contains("android:enableOnBackInvokedCallback=\"true\""));
        return start();
    }

    @Test
    public void backWalksPageHistoryThenTabsThenLeaves() throws Exception {
        MainActivity activity = startForBack();
        WebView index = loaded(activity);
        click(activity, HOME + "chart");
        WebView chart = loaded(activity);
        visit(chart, HOME + "chart", HOME + "chart-result");

        // Each back first asks the page, and an answer of false lets the app act. The chart tab
        // has history, so the first back goes back one page.
        back(activity);
        answer(chart, "false");
        assertEquals(1, shadowOf(chart).getGoBackInvocations());
        // With no history left, back switches to the index tab instead of closing.
        back(activity);
        answer(chart, "false");
        assertSame(index, webView(activity));
        assertFalse(activity.isFinishing());
        // On the index tab with no history, back finishes the activity.
        back(activity);
        answer(index, "false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesToThePageFirst() throws Exception {
        MainActivity activity = startForBack();
        WebView web = loaded(activity);
        visit(web, HOME + "index", HOME + "article/1");
        back(activity);
        // true means the page handled back, so no goBack happens.
        answer(web, "true");
        assertEquals("the page handled it", 0, shadowOf(web).getGoBackInvocations());
        idle(200);
        // This time the page never answers, and after the wait the app goes back itself.
        back(activity);
        idle(500);
        assertEquals("no answer in time", 1, shadowOf(web).getGoBackInvocations());
    }

    private static WebResourceError networkError() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    @Test
    public void networkErrorShowsTheErrorViewAndRetryReloads() {
        MainActivity activity = start();
        WebView web = loaded(activity);
        // A main-frame host lookup failure shows the error screen with the network message.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(HOME + "article/3", true), networkError());
        assertTrue(errorView(activity).isShown());
        assertNotNull(text(errorView(activity), activity.getString(R.string.error_network)));

        // Retry hides the error and reloads the URL that failed.
        text(errorView(activity), activity.getString(R.string.retry)).performClick();
        assertFalse(errorView(activity).isShown());
        assertEquals(HOME + "article/3", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void errorViewRules() {
        MainActivity activity = start();
        WebView web = loaded(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, request(HOME + "style.css", false), networkError());
        // A failed sub-resource leaves the page as it is.
        assertFalse("a sub-resource is no failure", errorView(activity).isShown());

        // An HTTP error status on the main frame shows the HTTP message, and a new page start
        // hides it.
        client.onReceivedHttpError(web, request(HOME + "index", true),
                new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", null, null));
        assertNotNull(text(errorView(activity), activity.getString(R.string.error_http)));
        assertTrue(errorView(activity).isShown());
        client.onPageStarted(web, HOME + "index", null);
        assertFalse(errorView(activity).isShown());

        boolean[] cancelled = new boolean[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        };
        // Certificate errors are cancelled and shown with the SSL message.
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, HOME + "index"));
        assertTrue(cancelled[0]);
        assertNotNull(text(errorView(activity), activity.getString(R.string.error_ssl)));

        // The error belongs to the index tab: it is hidden while another tab shows and comes back
        // when index returns.
        click(activity, HOME + "books");
        assertFalse("the error stays with its tab", errorView(activity).isShown());
        click(activity, HOME + "index");
        assertTrue(errorView(activity).isShown());
    }

    @Test
    public void readAloudSpeaksThroughTextToSpeech() {
        // Chinese and one voice are registered with the shadow engine before the activity starts.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        ShadowTextToSpeech.addVoice(new Voice("cmn-cn-x-a", Locale.SIMPLIFIED_CHINESE,
                Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        MainActivity activity = start();
        WebView web = loaded(activity);
        MainActivity.ListenTtsBridge tts = (MainActivity.ListenTtsBridge) shadowOf(web).getJavascriptInterface("XwgTtsBridge");
        // The bridge is not ready until the engine reports init.
        assertFalse(tts.isReady());

        // speak accepts text before init, and the text is spoken once init succeeds.
        assertTrue(tts.speak("道可道，非常道", 1.0f));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(tts.isReady());
        assertEquals("道可道，非常道", shadowOf(engine).getLastSpokenText());
        idle(100);
        // After speaking, the app reports the chunk's end to the page through onChunkEnd.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("onChunkEnd"));
        // getVoices returns JSON that lists voice names.
        assertTrue(tts.getVoices().contains("\"name\":\"cmn-cn-x-a\""));

        idle(1000);
        tts.stop();
        // stop halts the engine.
        assertTrue(shadowOf(engine).isStopped());
    }
}
