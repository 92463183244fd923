package top.melvania.jingzhao;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioAttributes;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String HOME_URL = "https://app-site.example/";
    private static final String INTERNAL_DOMAIN = "app-site.example";
    private static final String DOWNLOAD_DOMAIN = "dl.app-site.example";
    private static final String APP_SCHEME = "jingzhao";
    private static final String THEME_CHROME_HOST = "theme-chrome";
    private static final String LOGOUT_CONFIRM_HOST = "logout-confirm";
    private static final String POSTER_READY_HOST = "poster-ready";
    private static final String COPY_TEXT_HOST = "copy-text";
    private static final int FILE_CHOOSER_REQUEST = 4101;
    private static final int STORAGE_PERMISSION_REQUEST = 4102;
    private static final String STATE_SYSTEM_BAR_COLOR = "system_bar_color";
    private static final String PROFILE_CONTROL_ASSET = "profile-cache-control.js";
    private static final String CALENDAR_CONTROL_ASSET = "calendar-tab-resilience.js";
    private static final String WEBVIEW_UI_ASSET = "android-webview-ui.js";
    private static final String THEME_ACCENT_BRIDGE = "XwgThemeAccentBridge";
    private static final String READ_THEME_ACCENT_SCRIPT =
            "(function(){" +
                    "try{" +
                    "var raw=getComputedStyle(document.documentElement)" +
                    ".getPropertyValue('--accent-rgb').trim();" +
                    "var parts=raw.split(',');" +
                    "if(parts.length<3)return '';" +
                    "var result=[];" +
                    "for(var i=0;i<3;i++){" +
                    "var value=parseFloat(parts[i]);" +
                    "if(!isFinite(value))return '';" +
                    "result.push(Math.max(0,Math.min(255,Math.round(value))));" +
                    "}" +
                    "return result.join(',');" +
                    "}catch(error){return '';}" +
                    "})();";
    private static final long WEB_BACK_DISPATCH_TIMEOUT_MS = 450L;
    private static final String WEB_BUSINESS_BACK_SCRIPT =
            "(function(){try{var handler=window.__jingzhaoHandleBack;"
                    + "return typeof handler==='function'&&handler()===true;}catch(error){return false;}})();";

    private static final double MIN_TEXT_CONTRAST = 4.5d;
    private static final long DUPLICATE_ACTION_WINDOW_MS = 1200;
    private static final String POSTER_ACTION_SAVE = "save";
    private static final String POSTER_ACTION_SHARE = "share";
    private static final int MAX_POSTER_PAYLOAD_CHARS = 12 * 1024 * 1024;
    private static final int POSTER_PAYLOAD_CHUNK_SIZE = 64 * 1024;

    private FrameLayout rootView;
    private WebView webView;
    private LinearLayout errorView;
    private TextView errorDetail;
    private View splashView;
    private ValueCallback<Uri[]> fileChooserCallback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Top-level tab WebViews are kept alive so switching tabs does not reload them.
    private final Map<String, WebView> mainTabWebViews = new LinkedHashMap<>();
    private final Map<WebView, Integer> mainTabErrors = new HashMap<>();
    private final List<String> mainTabBackStack = new ArrayList<>();
    private String activeMainTabKey = "";

    private boolean mainFrameFailed;
    private int dynamicSystemBarColor;
    private AlertDialog themedDialog;
    private PendingDownload pendingDownload;
    private byte[] pendingLegacyPosterBytes;
    private String pendingLegacyPosterFileName = "";
    private String pendingPosterAction = "";
    private String pendingPosterFileName = "";
    private StringBuilder pendingPosterPayload;
    private int pendingPosterPayloadLength;
    private int pendingPosterPayloadOffset;
    private long lastExternalOpenAt;
    private boolean cloudDialogPending;
    private boolean webBackRequestPending;
    private String lastFailedUrl = HOME_URL;
    private String lastExternalUrl = "";
    private String lastDownloadUrl = "";
    private long lastDownloadAt;
    private volatile String trustedBridgeUrl = "";

    // Scripts injected into internal pages, read from bundled assets.
    private String profileControlScript = "";
    private String calendarControlScript = "";
    private String webViewUiScript = "";
    private long splashShownAt;
    private boolean splashDismissRequested;

    private static final long SPLASH_MIN_DURATION_MS = 360;
    private static final long SPLASH_FADE_DURATION_MS = 160;
    private static final long SPLASH_MAX_DURATION_MS = 8_000;
    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;
    private int lastThemeAccentColor;
    private boolean serviceWorkerCacheConfigured;
    private int lastWidgetRefreshAccent = Integer.MIN_VALUE;

    private static final class SplashVariant {
        final int backgroundColor;
        final int textColor;
        final int progressColor;
        final int iconSurfaceColor;
        final int iconBorderColor;
        final boolean useDarkSystemIcons;

        SplashVariant(int backgroundColor, int textColor, int progressColor,
                      int iconSurfaceColor, int iconBorderColor, boolean useDarkSystemIcons) {
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.progressColor = progressColor;
            this.iconSurfaceColor = iconSurfaceColor;
            this.iconBorderColor = iconBorderColor;
            this.useDarkSystemIcons = useDarkSystemIcons;
        }

        static SplashVariant forIndex(int index, MainActivity activity) {
            int pine = activity.getColorCompat(R.color.icon_pine);
            int darkInk = Color.rgb(29, 56, 50);
            int moon = activity.getColorCompat(R.color.icon_moon);
            int lightInk = Color.rgb(233, 240, 235);
            int cream = activity.getColorCompat(R.color.icon_cream);
            int warmGold = activity.getColorCompat(R.color.icon_warm_gold);
            int lightBorder = activity.getColorCompat(R.color.icon_light_line);
            int darkBorder = Color.argb(80, 36, 89, 79);

            switch (positiveModulo(index, 3)) {
                case 1:
                    return new SplashVariant(
                            lightInk, darkInk, pine, pine, Color.argb(46, 29, 56, 50), true);
                case 2:
                    return new SplashVariant(cream, pine, warmGold, pine, darkBorder, true);
                case 0:
                default:
                    return new SplashVariant(pine, moon, moon, 0, lightBorder, false);
            }
        }
    }

    private final Runnable hideSplashRunnable = this::hideSplashNow;
    private final Runnable splashFallback = this::dismissSplashImmediately;
    private final Runnable webBackFallback = this::finishPendingWebBack;
    private final Runnable releaseWebBackRequest = () -> webBackRequestPending = false;

    private static final class PendingDownload {
        final String url;
        final String userAgent;
        final String contentDisposition;
        final String mimeType;

        PendingDownload(String url, String userAgent, String contentDisposition, String mimeType) {
            this.url = url;
            this.userAgent = userAgent;
            this.contentDisposition = contentDisposition;
            this.mimeType = mimeType;
        }
    }

    private interface AccentCallback {
        void onAccent(int accent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            int restoredColor = savedInstanceState.getInt(STATE_SYSTEM_BAR_COLOR, 0);
            if (isOpaqueColor(restoredColor)) {
                dynamicSystemBarColor = restoredColor;
                lastThemeAccentColor = restoredColor;
            }
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        WidgetAlarms.schedule(this);

        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(getColorCompat(R.color.page_background));

        webView = new WebView(this);
        webView.setBackgroundColor(getColorCompat(R.color.page_background));
        rootView.addView(webView, matchParentFrameParams());

        errorView = createErrorView();
        rootView.addView(errorView, matchParentFrameParams());

        splashView = createSplashView(selectSplashVariant());
        splashShownAt = SystemClock.uptimeMillis();
        mainHandler.postDelayed(splashFallback, SPLASH_MAX_DURATION_MS);
        rootView.addView(splashView, matchParentFrameParams());
        setContentView(rootView);
        getWindow().setBackgroundDrawable(new ColorDrawable(getColorCompat(R.color.page_background)));

        configureWebView(webView);
        registerSystemBackCallback();

        String startUrl = resolveLaunchUrl(getIntent());
        boolean restored = savedInstanceState != null
                && webView.restoreState(savedInstanceState) != null;
        rememberMainTabView(restored ? webView.getUrl() != null
                ? webView.getUrl() : startUrl : startUrl, webView);
        if (!restored) {
            webView.loadUrl(startUrl);
        }
    }

    private SplashVariant selectSplashVariant() {
        Calendar chinaCalendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"), Locale.ROOT);
        Calendar dayCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        dayCalendar.clear();
        dayCalendar.set(
                chinaCalendar.get(Calendar.YEAR),
                chinaCalendar.get(Calendar.MONTH),
                chinaCalendar.get(Calendar.DAY_OF_MONTH),
                0,
                0,
                0
        );
        long localDay = floorDivide(dayCalendar.getTimeInMillis(), MILLIS_PER_DAY);
        return SplashVariant.forIndex(positiveModulo(localDay, 3), this);
    }

    private static long floorDivide(long value, long divisor) {
        long quotient = value / divisor;
        return value % divisor < 0 ? quotient - 1 : quotient;
    }

    private static int positiveModulo(long value, int modulo) {
        long remainder = value % modulo;
        return (int) (remainder < 0 ? remainder + modulo : remainder);
    }

    private View createSplashView(SplashVariant splashVariant) {
        FrameLayout view = new FrameLayout(this);
        view.setBackgroundColor(splashVariant.backgroundColor);
        view.setClickable(true);
        view.setFocusable(true);
        view.setContentDescription(getString(R.string.splash_content_description));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(28), dp(28), dp(28), dp(28));
        content.setTranslationY(-dp(42));

        FrameLayout iconFrame = new FrameLayout(this);
        GradientDrawable iconBackground = new GradientDrawable();
        iconBackground.setColor(splashVariant.iconSurfaceColor);
        iconBackground.setCornerRadius(dp(28));
        if (splashVariant.iconSurfaceColor != splashVariant.backgroundColor) {
            iconBackground.setStroke(dp(1), splashVariant.iconBorderColor);
            iconFrame.setElevation(dp(8));
        }
        iconFrame.setBackground(iconBackground);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_launcher_foreground);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setPadding(dp(16), dp(16), dp(16), dp(16));
        icon.setContentDescription(getString(R.string.splash_icon_description));
        iconFrame.addView(icon, matchParentFrameParams());
        content.addView(iconFrame, new LinearLayout.LayoutParams(dp(148), dp(148)));

        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextColor(splashVariant.textColor);
        title.setTextSize(26);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setLetterSpacing(0.08f);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleParams.topMargin = dp(28);
        content.addView(title, titleParams);

        ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(splashVariant.progressColor));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(24), dp(24));
        progressParams.topMargin = dp(30);
        content.addView(progress, progressParams);

        view.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        ));

        configureSplashSystemBars(splashVariant);
        return view;
    }

    private void configureSplashSystemBars(SplashVariant splashVariant) {
        getWindow().setStatusBarColor(splashVariant.backgroundColor);
        getWindow().setNavigationBarColor(splashVariant.backgroundColor);

        int visibility = getWindow().getDecorView().getSystemUiVisibility();
        visibility &= ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (splashVariant.useDarkSystemIcons) {
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                visibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        } else {
            visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    private void requestHideSplash() {
        if (splashView == null
                || splashView.getVisibility() != View.VISIBLE
                || splashDismissRequested) {
            return;
        }

        splashDismissRequested = true;
        long visibleDuration = SystemClock.uptimeMillis() - splashShownAt;
        long remaining = Math.max(0, SPLASH_MIN_DURATION_MS - visibleDuration);
        mainHandler.removeCallbacks(hideSplashRunnable);
        mainHandler.postDelayed(hideSplashRunnable, remaining);
    }

    private void hideSplashNow() {
        if (splashView == null || splashView.getVisibility() != View.VISIBLE) {
            return;
        }

        mainHandler.removeCallbacks(splashFallback);
        splashView.animate()
                .alpha(0f)
                .setDuration(SPLASH_FADE_DURATION_MS)
                .withEndAction(() -> {
                    if (splashView != null) {
                        splashView.setVisibility(View.GONE);
                        splashView.setAlpha(1f);
                    }
                    if (webView != null) {
                        webView.requestFocus(View.FOCUS_DOWN);
                    }
                    configureSystemBars();
                })
                .start();
    }

    private void dismissSplashImmediately() {
        mainHandler.removeCallbacks(hideSplashRunnable);
        mainHandler.removeCallbacks(splashFallback);
        splashDismissRequested = true;
        if (splashView != null) {
            splashView.animate().cancel();
            splashView.setAlpha(1f);
            splashView.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.requestFocus(View.FOCUS_DOWN);
        }
        configureSystemBars();
    }

    private void configureSystemBars() {
        int fallbackColor = getColorCompat(R.color.page_background);
        applySystemBarColor(dynamicSystemBarColor != 0 ? dynamicSystemBarColor : fallbackColor);
    }

    private void applySystemBarColor(int color) {
        int safeColor = isOpaqueColor(color) ? color : getColorCompat(R.color.page_background);
        getWindow().setStatusBarColor(safeColor);
        getWindow().setNavigationBarColor(safeColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Disable system contrast scrims so the bars show the exact color.
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
            getWindow().setNavigationBarDividerColor(Color.TRANSPARENT);
        }

        int visibility = getWindow().getDecorView().getSystemUiVisibility();
        visibility &= ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        boolean useDarkIcons = contrastRatio(safeColor, Color.BLACK)
                >= contrastRatio(safeColor, Color.WHITE);
        if (useDarkIcons) {
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                visibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        } else {
            visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    private boolean isSplashVisible() {
        return splashView != null && splashView.getVisibility() == View.VISIBLE;
    }

    private boolean isOpaqueColor(int color) {
        return color != 0 && Color.alpha(color) == 255;
    }

    private void configureWebView(WebView targetWebView) {
        WebSettings settings = targetWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setTextZoom(100);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setGeolocationEnabled(false);
        settings.setUserAgentString(settings.getUserAgentString()
                + " JingZhaoAndroid/1.4.75");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
            targetWebView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        settings.setOffscreenPreRaster(true);

        if (profileControlScript.isEmpty()) {
            profileControlScript = readAssetText(PROFILE_CONTROL_ASSET);
        }
        if (calendarControlScript.isEmpty()) {
            calendarControlScript = readAssetText(CALENDAR_CONTROL_ASSET);
        }
        if (webViewUiScript.isEmpty()) {
            webViewUiScript = readAssetText(WEBVIEW_UI_ASSET);
        }
        if (!serviceWorkerCacheConfigured) {
            configureServiceWorkerCache();
            serviceWorkerCacheConfigured = true;
        }
        WebView.setWebContentsDebuggingEnabled(false);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(targetWebView, true);
        cookieManager.flush();

        targetWebView.addJavascriptInterface(new ListenTtsBridge(), LISTEN_TTS_BRIDGE);
        targetWebView.addJavascriptInterface(new ThemeAccentBridge(), THEME_ACCENT_BRIDGE);
        targetWebView.setWebViewClient(new SecureWebViewClient());
        targetWebView.setWebChromeClient(new AppWebChromeClient());
        targetWebView.setDownloadListener(new AppDownloadListener());
    }

    private void configureServiceWorkerCache() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        ServiceWorkerController controller = ServiceWorkerController.getInstance();
        ServiceWorkerWebSettings swSettings = controller.getServiceWorkerWebSettings();
        swSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        swSettings.setBlockNetworkLoads(false);
        swSettings.setAllowContentAccess(false);
        swSettings.setAllowFileAccess(false);
        controller.setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                return servePackagedWebsiteAsset(request == null ? null : request.getUrl());
            }
        });
    }

    private WebResourceResponse servePackagedWebsiteAsset(Uri requestUri) {
        if (requestUri == null
                || !"https".equalsIgnoreCase(requestUri.getScheme())
                || !isInternalHost(requestUri.getHost())) {
            return null;
        }

        String path = requestUri.getPath();
        if (path == null || path.isEmpty() || path.contains("..")
                || path.indexOf('\u0000') >= 0 || "/api".equals(path)
                || path.startsWith("/api/") || "/admin".equals(path)
                || path.startsWith("/admin/") || path.endsWith(".php")) {
            return null;
        }

        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        String[] candidates;
        if (path.isEmpty()) {
            candidates = new String[] { "index.html" };
        } else if (path.endsWith("/")) {
            candidates = new String[] { path + "index.html" };
        } else {
            int lastSlash = path.lastIndexOf('/');
            int lastDot = path.lastIndexOf('.');
            if (lastDot <= lastSlash) {
                candidates = new String[] { path + ".html", path + "/index.html" };
            } else {
                candidates = new String[] { path };
            }
        }

        for (String candidate : candidates) {
            try {
                InputStream stream = getAssets().open("site/" + candidate);
                String mimeType = bundledAssetMimeType(candidate);
                String encoding = mimeType.startsWith("text/")
                        || mimeType.contains("javascript")
                        || mimeType.contains("json")
                        || mimeType.contains("xml")
                        ? "UTF-8" : null;
                return new WebResourceResponse(mimeType, encoding, stream);
            } catch (IOException ignored) {
                // Try the next candidate.
            }
        }
        return null;
    }

    private String bundledAssetMimeType(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html")) {
            return "text/html";
        }
        if (lower.endsWith(".js") || lower.endsWith(".mjs")) {
            return "application/javascript";
        }
        if (lower.endsWith(".css")) {
            return "text/css";
        }
        if (lower.endsWith(".json")) {
            return "application/json";
        }
        if (lower.endsWith(".webmanifest")) {
            return "application/manifest+json";
        }
        if (lower.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        if (lower.endsWith(".ico")) {
            return "image/x-icon";
        }
        if (lower.endsWith(".woff2")) {
            return "font/woff2";
        }
        if (lower.endsWith(".woff")) {
            return "font/woff";
        }
        if (lower.endsWith(".ttf")) {
            return "font/ttf";
        }
        if (lower.endsWith(".otf")) {
            return "font/otf";
        }
        return "application/octet-stream";
    }

    private String readAssetText(String assetName) {
        StringBuilder builder = new StringBuilder();
        try (InputStream stream = getAssets().open(assetName);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        } catch (IOException exception) {
            return "";
        }
        return builder.toString();
    }

    private void injectProfileControls(WebView targetWebView, String url) {
        if (targetWebView == null || profileControlScript.isEmpty() || !isInternalProfilePage(url)) {
            return;
        }

        targetWebView.evaluateJavascript(profileControlScript, null);
    }

    private void injectCalendarControls(WebView targetWebView, String url) {
        if (targetWebView == null || calendarControlScript.isEmpty() || !isInternalCalendarPage(url)) {
            return;
        }

        targetWebView.evaluateJavascript(calendarControlScript, null);
    }

    private void injectWebViewUiControls(WebView targetWebView, String url) {
        if (targetWebView == null || webViewUiScript.isEmpty() || !isInternalWebPage(url)) {
            return;
        }

        targetWebView.evaluateJavascript(webViewUiScript, null);
    }

    private boolean isInternalWebPage(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }

        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && isInternalHost(uri.getHost());
    }

    private boolean isInternalPosterPage(String url) {
        if (!isInternalWebPage(url)) {
            return false;
        }

        String path = Uri.parse(url).getPath();
        return "/baogao-detail".equals(path)
                || "/baogao-detail.html".equals(path)
                || "/baby-home".equals(path)
                || "/baby-home.html".equals(path)
                || "/baby-home-create".equals(path)
                || "/baby-home-create.html".equals(path)
                || "/baby-home-detail".equals(path)
                || "/baby-home-detail.html".equals(path);
    }

    private boolean isInternalProfilePage(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }

        Uri uri = Uri.parse(url);
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || !isInternalHost(uri.getHost())) {
            return false;
        }

        String path = uri.getPath();
        if (path == null || path.isEmpty()) {
            return false;
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return "/profile".equals(path)
                || "/profile.html".equals(path)
                || "/profile-settings".equals(path)
                || "/profile-settings.html".equals(path);
    }

    private boolean isInternalCalendarPage(String url) {
        if (!isInternalWebPage(url)) {
            return false;
        }

        String path = Uri.parse(url).getPath();
        return path == null
                || path.isEmpty()
                || "/".equals(path)
                || "/index".equals(path)
                || "/index.html".equals(path);
    }

    private int parseThemeAccent(String accentRgb) {
        int fallback = currentThemeAccentFallback();
        Integer parsed = parseRgbColor(accentRgb, true);
        if (parsed == null) {
            return fallback;
        }
        lastThemeAccentColor = parsed;
        CalendarWidgetProvider.saveThemeAccent(this, parsed);
        return parsed;
    }

    private Integer parseRgbColor(String accentRgb, boolean trimParts) {
        if (accentRgb == null || accentRgb.isEmpty()) {
            return null;
        }

        String input = trimParts ? accentRgb.trim() : accentRgb;
        String[] parts = input.split(",", -1);
        if (parts.length != 3) {
            return null;
        }

        int[] values = new int[3];
        for (int index = 0; index < parts.length; index++) {
            String part = trimParts ? parts[index].trim() : parts[index];
            if (!part.matches("\\d{1,3}")) {
                return null;
            }
            try {
                values[index] = Integer.parseInt(part);
            } catch (NumberFormatException exception) {
                return null;
            }
            if (values[index] < 0 || values[index] > 255) {
                return null;
            }
        }

        return Color.rgb(values[0], values[1], values[2]);
    }

    private int parseThemeAccentQuery(Uri uri) {
        try {
            // Invalid or absent values fall back to the last valid accent, then the
            // system accent color.
            return parseThemeAccent(uri == null ? null : uri.getQueryParameter("accent"));
        } catch (IllegalArgumentException exception) {
            return currentThemeAccentFallback();
        }
    }

    private boolean isStrictBridgeUri(Uri uri, String expectedHost, String accentQueryName) {
        if (uri == null
                || !APP_SCHEME.equalsIgnoreCase(uri.getScheme())
                || !expectedHost.equalsIgnoreCase(uri.getHost())
                || uri.getPort() != -1
                || uri.getUserInfo() != null
                || uri.getFragment() != null
                || (uri.getPath() != null && !uri.getPath().isEmpty())) {
            return false;
        }

        try {
            Set<String> names = uri.getQueryParameterNames();
            List<String> values = uri.getQueryParameters(accentQueryName);
            return names.size() == 1
                    && names.contains(accentQueryName)
                    && values.size() == 1
                    && values.get(0) != null;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private boolean isTrustedBridgePage() {
        // Only internal HTTPS pages may use the JavaScript bridges.
        return isInternalWebPage(trustedBridgeUrl);
    }

    private boolean isTrustedWebViewPage() {
        return webView != null && isInternalWebPage(webView.getUrl());
    }

    private void handleThemeChrome(Uri uri) {
        // Only the currently visible trusted page may update the Android chrome colors.
        if (!isTrustedWebViewPage()
                || !isStrictBridgeUri(uri, THEME_CHROME_HOST, "accent")) {
            return;
        }

        Integer parsed = parseRgbColor(uri.getQueryParameter("accent"), false);
        if (parsed == null) {
            return;
        }

        dynamicSystemBarColor = parsed;
        if (!isSplashVisible()) {
            applySystemBarColor(parsed);
        }
    }

    private int currentThemeAccentFallback() {
        return lastThemeAccentColor != 0
                ? lastThemeAccentColor : getColorCompat(R.color.system_accent);
    }

    private void resolveCurrentThemeAccent(AccentCallback callback) {
        resolveCurrentThemeAccent(webView, callback);
    }

    private void resolveCurrentThemeAccent(
            WebView targetWebView, AccentCallback callback) {
        if (targetWebView == null) {
            callback.onAccent(currentThemeAccentFallback());
            return;
        }

        targetWebView.evaluateJavascript(READ_THEME_ACCENT_SCRIPT, value -> {
            // evaluateJavascript() returns strings as quoted JSON literals.
            String raw = value == null ? "" : value.trim();
            if (raw.length() >= 2
                    && raw.startsWith("\"") && raw.endsWith("\"")) {
                raw = raw.substring(1, raw.length() - 1);
            }
            callback.onAccent(parseThemeAccent(raw));
        });
    }

    private void captureCurrentThemeAccent(WebView targetWebView, String url) {
        if (url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || !isInternalHost(uri.getHost())) {
            return;
        }
        resolveCurrentThemeAccent(targetWebView, ignored -> {
            // parseThemeAccent() has already cached a valid accent.
        });
    }

    private void showLogoutConfirmation(int accent) {
        if (webView == null || !isInternalProfilePage(webView.getUrl())) {
            return;
        }

        showThemedConfirmation(
                accent,
                android.R.drawable.ic_dialog_alert,
                getString(R.string.logout_confirm_icon_description),
                getString(R.string.logout_confirm_title),
                getString(R.string.logout_confirm_subtitle),
                getString(R.string.logout_confirm_message),
                getString(R.string.logout_confirm_note),
                getString(R.string.logout_confirm_action),
                this::performJavascriptLogout
        );
    }

    private void performJavascriptLogout() {
        if (webView == null) {
            return;
        }
        // Logout is performed by the page's own handler.
        webView.evaluateJavascript(
                "(function(){var fn=window.__jingzhaoPerformLogout;"
                        + "if(typeof fn==='function'){fn();return true;}return false;})()",
                value -> {
                    if (!"true".equals(value)) {
                        Toast.makeText(this, R.string.logout_not_ready,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void showCloudDriveConfirmation(CloudDriveTarget target) {
        if (target == null || cloudDialogPending || themedDialog != null) {
            return;
        }
        cloudDialogPending = true;
        resolveCurrentThemeAccent(accentRgb -> {
            cloudDialogPending = false;
            if (isFinishing() || isDestroyed()) {
                return;
            }

            String note = target.packageName == null
                    ? getString(R.string.cloud_drive_browser_note)
                    : getString(R.string.cloud_drive_app_note);
            showThemedConfirmation(
                    accentRgb,
                    android.R.drawable.ic_menu_share,
                    getString(R.string.cloud_drive_icon_description, target.displayName),
                    getString(R.string.cloud_drive_title, target.displayName),
                    getString(R.string.cloud_drive_subtitle),
                    getString(R.string.cloud_drive_message, target.displayName),
                    note,
                    getString(R.string.open),
                    () -> openCloudDrive(target)
            );
        });
    }

    private void openCloudDrive(CloudDriveTarget target) {
        if (target.packageName == null || target.packageName.isEmpty()) {
            openExternalUri(target.uri);
            return;
        }

        if (!isPackageInstalled(target.packageName)) {
            openCloudDriveStore(target);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, target.uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setPackage(target.packageName);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException exception) {
            openInstalledCloudDrive(target);
        }
    }

    private boolean isPackageInstalled(String packageName) {
        try {
            return getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException exception) {
            return false;
        }
    }

    private void openInstalledCloudDrive(CloudDriveTarget target) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(target.packageName);
        if (launchIntent == null) {
            openExternalUri(target.uri);
            return;
        }

        // Copy the link so the user can paste it into the launched app.
        copyCloudDriveLink(target);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            startActivity(launchIntent);
            Toast.makeText(this,
                    getString(R.string.cloud_drive_link_copied, target.displayName),
                    Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException | SecurityException exception) {
            openExternalUri(target.uri);
        }
    }

    private void copyCloudDriveLink(CloudDriveTarget target) {
        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(
                ClipData.newPlainText(target.displayName, target.uri.toString()));
    }

    private void handleCopyText(Uri uri) {
        // The native bridge is limited to the currently loaded internal HTTPS page.
        if (!isTrustedWebViewPage()
                || !isStrictBridgeUri(uri, COPY_TEXT_HOST, "text")) {
            return;
        }
        String text;
        try {
            text = uri.getQueryParameter("text");
        } catch (RuntimeException exception) {
            return;
        }
        if (text == null || text.length() > 10000) {
            return;
        }
        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        try {
            clipboard.setPrimaryClip(ClipData.newPlainText("静照自明", text));
        } catch (RuntimeException ignored) {
            // Clipboard write failures are ignored.
        }
    }

    private void openCloudDriveStore(CloudDriveTarget target) {
        try {
            Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id="
                            + Uri.encode(target.packageName)));
            storeIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(storeIntent);
        } catch (ActivityNotFoundException | SecurityException exception) {
            openExternalUri(target.officialWebsite == null
                    ? target.uri
                    : Uri.parse(target.officialWebsite));
        }
    }

    private CloudDriveTarget identifyCloudDrive(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String host = uri.getHost();
        if (hostMatches(host, "pan.quark.cn")) {
            return new CloudDriveTarget("夸克网盘", "com.quark.browser",
                    "https://www.quark.cn/", uri);
        }
        if (hostMatches(host, "pan.baidu.com")) {
            return new CloudDriveTarget("百度网盘", "com.baidu.netdisk",
                    "https://pan.baidu.com/download", uri);
        }
        if (hostMatches(host, "aliyundrive.com")
                || hostMatches(host, "alipan.com")) {
            return new CloudDriveTarget("阿里云盘", "com.alicloud.databox",
                    "https://www.alipan.com/", uri);
        }
        if (hostMatches(host, "cloud.189.cn")) {
            return new CloudDriveTarget("天翼云盘", "com.cn21.ecloud",
                    "https://cloud.189.cn/web/static/download-client/index.html", uri);
        }
        if (hostMatches(host, "share.weiyun.com")) {
            return new CloudDriveTarget("腾讯微云", null, null, uri);
        }
        if (hostMatches(host, "123912.com") || hostMatches(host, "123684.com")
                || hostMatches(host, "123654.com") || hostMatches(host, "123924.com")) {
            return new CloudDriveTarget("123云盘", null, null, uri);
        }
        return null;
    }

    private boolean hostMatches(String host, String domain) {
        if (host == null || domain == null) {
            return false;
        }
        String normalized = host.toLowerCase(Locale.ROOT);
        return normalized.equals(domain) || normalized.endsWith("." + domain);
    }

    private void showThemedConfirmation(
            int accentRgb,
            int iconRes,
            CharSequence iconDescription,
            CharSequence title,
            CharSequence subtitle,
            CharSequence message,
            CharSequence note,
            CharSequence confirmText,
            Runnable onConfirm) {
        showThemedConfirmation(accentRgb, iconRes, iconDescription, title, subtitle, message,
                note, confirmText, onConfirm, null);
    }

    private void showThemedConfirmation(
            int accentRgb,
            int iconRes,
            CharSequence iconDescription,
            CharSequence title,
            CharSequence subtitle,
            CharSequence message,
            CharSequence note,
            CharSequence confirmText,
            Runnable onConfirm,
            Runnable onCancel) {
        if (isFinishing() || isDestroyed() || themedDialog != null) {
            if (onCancel != null) onCancel.run();
            return;
        }

        View content = createThemedDialogContent(
                accentRgb, iconRes, iconDescription, title, subtitle, message, note,
                confirmText, onConfirm, onCancel);
        themedDialog = new AlertDialog.Builder(this)
                .setView(content)
                .create();
        themedDialog.setOnDismissListener(dialog -> themedDialog = null);
        // Dialogs with a cancel callback report cancellation instead of closing on an
        // outside touch.
        themedDialog.setCanceledOnTouchOutside(onCancel == null);
        if (onCancel != null) {
            themedDialog.setOnCancelListener(dialog -> onCancel.run());
        }
        themedDialog.setOnShowListener(dialog ->
                configureRoundedDialogWindow(themedDialog));
        themedDialog.show();
    }

    private View createThemedDialogContent(
            int accentRgb,
            int iconRes,
            CharSequence iconDescription,
            CharSequence title,
            CharSequence subtitle,
            CharSequence message,
            CharSequence note,
            CharSequence confirmText,
            Runnable onConfirm,
            Runnable onCancel) {
        int accessibleAccent = ensureAccessibleAccent(accentRgb);

        FrameLayout frame = new FrameLayout(this);
        frame.setPadding(dp(18), dp(22), dp(18), dp(22));
        frame.setClipToPadding(false);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(20), dp(20), dp(20), dp(18));
        card.setBackground(createRoundedBackground(
                getColorCompat(R.color.system_surface), dp(20), dp(1),
                getColorCompat(R.color.dialog_border)));
        card.setElevation(dp(18));
        frame.addView(card, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout iconMark = new FrameLayout(this);
        iconMark.setBackground(createRoundedBackground(
                colorWithAlpha(accentRgb, 28), dp(14), dp(1),
                colorWithAlpha(accentRgb, 42)));
        header.addView(iconMark, new LinearLayout.LayoutParams(dp(48), dp(48)));

        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setImageTintList(ColorStateList.valueOf(accessibleAccent));
        icon.setContentDescription(iconDescription);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(22), dp(22));
        iconParams.gravity = Gravity.CENTER;
        iconMark.addView(icon, iconParams);

        LinearLayout titleGroup = new LinearLayout(this);
        titleGroup.setOrientation(LinearLayout.VERTICAL);
        titleGroup.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        );
        titleParams.leftMargin = dp(14);
        header.addView(titleGroup, titleParams);

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(getColorCompat(R.color.ink));
        titleView.setTextSize(20f);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleGroup.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView subtitleView = new TextView(this);
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(getColorCompat(R.color.muted));
        subtitleView.setTextSize(12f);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        subtitleParams.topMargin = dp(3);
        titleGroup.addView(subtitleView, subtitleParams);

        LinearLayout messageCard = new LinearLayout(this);
        messageCard.setOrientation(LinearLayout.VERTICAL);
        messageCard.setPadding(dp(15), dp(14), dp(15), dp(14));
        messageCard.setBackground(createRoundedBackground(
                getColorCompat(R.color.dialog_panel), dp(14), dp(1),
                getColorCompat(R.color.dialog_border)));
        LinearLayout.LayoutParams messageCardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        messageCardParams.topMargin = dp(18);
        card.addView(messageCard, messageCardParams);

        TextView messageView = new TextView(this);
        messageView.setText(message);
        messageView.setTextColor(getColorCompat(R.color.ink));
        messageView.setTextSize(14f);
        messageView.setLineSpacing(0f, 1.25f);
        messageCard.addView(messageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView noteView = new TextView(this);
        noteView.setText(note);
        noteView.setTextColor(getColorCompat(R.color.muted));
        noteView.setTextSize(12f);
        noteView.setLineSpacing(0f, 1.20f);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        noteParams.topMargin = dp(8);
        messageCard.addView(noteView, noteParams);

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams actionRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(48)
        );
        actionRowParams.topMargin = dp(18);
        card.addView(actionRow, actionRowParams);

        TextView cancelButton = createDialogButton(
                getString(R.string.cancel),
                getColorCompat(R.color.system_surface),
                getColorCompat(R.color.ink),
                getColorCompat(R.color.dialog_border),
                getColorCompat(R.color.ink)
        );
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                0,
                dp(48),
                1f
        );
        cancelParams.rightMargin = dp(10);
        actionRow.addView(cancelButton, cancelParams);

        int confirmTextColor = chooseReadableTextColor(accessibleAccent);
        TextView confirmButton = createDialogButton(
                confirmText,
                accessibleAccent,
                confirmTextColor,
                accessibleAccent,
                confirmTextColor
        );
        actionRow.addView(confirmButton, new LinearLayout.LayoutParams(
                0,
                dp(48),
                1f
        ));

        cancelButton.setOnClickListener(view -> {
            if (onCancel != null) onCancel.run();
            if (themedDialog != null) themedDialog.dismiss();
        });
        final boolean[] confirmationStarted = {false};
        confirmButton.setOnClickListener(view -> {
            if (confirmationStarted[0]) {
                return;
            }
            confirmationStarted[0] = true;
            confirmButton.setEnabled(false);
            if (themedDialog != null) {
                themedDialog.dismiss();
            }
            if (onConfirm != null) {
                onConfirm.run();
            }
        });

        return frame;
    }

    private TextView createDialogButton(
            CharSequence label,
            int fillColor,
            int textColor,
            int strokeColor,
            int rippleColor) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setTextColor(textColor);
        button.setTextSize(15f);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setClickable(true);
        button.setFocusable(true);
        button.setMinHeight(dp(48));
        button.setBackground(createRippleBackground(
                fillColor, strokeColor, dp(13), rippleColor));
        return button;
    }

    private void configureRoundedDialogWindow(AlertDialog dialog) {
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.dimAmount = 0.42f;
        window.setAttributes(attributes);
        int availableWidth = getResources().getDisplayMetrics().widthPixels;
        int maximumWidth = Math.min(availableWidth, dp(440));
        window.setLayout(maximumWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private Drawable createRippleBackground(
            int fillColor, int strokeColor, int radius, int rippleColor) {
        GradientDrawable content = createRoundedBackground(fillColor, radius, dp(1), strokeColor);
        GradientDrawable mask = createRoundedBackground(Color.WHITE, radius, 0, 0);
        ColorStateList rippleColors = ColorStateList.valueOf(colorWithAlpha(rippleColor, 34));
        return new RippleDrawable(rippleColors, content, mask);
    }

    private GradientDrawable createRoundedBackground(
            int fillColor, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    private int colorWithAlpha(int color, int alpha) {
        int safeAlpha = Math.max(0, Math.min(255, alpha));
        return Color.argb(safeAlpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    private int chooseReadableTextColor(int backgroundColor) {
        int dark = getColorCompat(R.color.ink);
        int light = Color.WHITE;
        return contrastRatio(backgroundColor, light)
                >= contrastRatio(backgroundColor, dark) ? light : dark;
    }

    private int ensureAccessibleAccent(int accentRgb) {
        int dark = getColorCompat(R.color.ink);
        int light = Color.WHITE;
        double lightRatio = contrastRatio(accentRgb, light);
        double darkRatio = contrastRatio(accentRgb, dark);
        if (Math.max(lightRatio, darkRatio) >= MIN_TEXT_CONTRAST) {
            return accentRgb;
        }

        int target = lightRatio >= darkRatio ? dark : light;
        float step = 0.025f;
        for (int index = 1; index <= 20; index++) {
            int candidate = blendColors(accentRgb, target, step * index);
            if (contrastRatio(candidate, lightRatio >= darkRatio ? light : dark)
                    >= MIN_TEXT_CONTRAST) {
                return candidate;
            }
        }
        return target;
    }

    private int blendColors(int from, int to, float fraction) {
        float safeFraction = Math.max(0f, Math.min(1f, fraction));
        int red = Math.round(Color.red(from)
                + (Color.red(to) - Color.red(from)) * safeFraction);
        int green = Math.round(Color.green(from)
                + (Color.green(to) - Color.green(from)) * safeFraction);
        int blue = Math.round(Color.blue(from)
                + (Color.blue(to) - Color.blue(from)) * safeFraction);
        return Color.rgb(red, green, blue);
    }

    private double contrastRatio(int firstColor, int secondColor) {
        double firstLuminance = relativeLuminance(firstColor);
        double secondLuminance = relativeLuminance(secondColor);
        double lighter = Math.max(firstLuminance, secondLuminance);
        double darker = Math.min(firstLuminance, secondLuminance);
        return (lighter + 0.05d) / (darker + 0.05d);
    }

    private double relativeLuminance(int color) {
        double red = linearColorChannel(Color.red(color));
        double green = linearColorChannel(Color.green(color));
        double blue = linearColorChannel(Color.blue(color));
        return 0.2126d * red + 0.7152d * green + 0.0722d * blue;
    }

    private double linearColorChannel(int component) {
        double value = component / 255d;
        return value <= 0.04045d
                ? value / 12.92d : Math.pow((value + 0.055d) / 1.055d, 2.4d);
    }

    private LinearLayout createErrorView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(dp(28), dp(32), dp(28), dp(32));
        layout.setBackgroundColor(Color.WHITE);
        layout.setVisibility(View.GONE);

        TextView title = new TextView(this);
        title.setText(R.string.error_title);
        title.setTextColor(getColorCompat(R.color.ink));
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        layout.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        errorDetail = new TextView(this);
        errorDetail.setText(R.string.error_network);
        errorDetail.setTextColor(getColorCompat(R.color.muted));
        errorDetail.setTextSize(15);
        errorDetail.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        detailParams.topMargin = dp(12);
        layout.addView(errorDetail, detailParams);

        Button retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setTextColor(Color.WHITE);
        retry.setAllCaps(false);
        retry.setBackgroundTintList(ColorStateList.valueOf(getColorCompat(R.color.cinnabar)));
        retry.setOnClickListener(view -> retryFailedPage());
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                dp(148),
                dp(48)
        );
        retryParams.topMargin = dp(24);
        layout.addView(retry, retryParams);

        return layout;
    }

    private void retryFailedPage() {
        mainFrameFailed = false;
        hideError();
        String target = isSafeWebUrl(lastFailedUrl) ? lastFailedUrl : HOME_URL;
        webView.loadUrl(target);
    }

    private void showError(int messageRes, String failedUrl) {
        mainFrameFailed = true;
        lastFailedUrl = isSafeWebUrl(failedUrl) ? failedUrl : HOME_URL;
        errorDetail.setText(messageRes);
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorView.setVisibility(View.GONE);
    }

    private boolean isBundledWebsiteMode() {
        // Launches open /index, which is served from the bundled site assets.
        return true;
    }

    private String resolveLaunchUrl(Intent intent) {
        if (intent == null) {
            return HOME_URL;
        }

        String targetUrl = intent.getStringExtra("notification_target_url");
        if (targetUrl == null || targetUrl.trim().isEmpty()) {
            return isBundledWebsiteMode()
                    ? Uri.parse(HOME_URL).buildUpon().appendPath("index").build().toString()
                    : HOME_URL;
        }

        String trimmed = targetUrl.trim();
        if (trimmed.startsWith("/") && !trimmed.startsWith("//")) {
            return HOME_URL + trimmed.substring(1);
        }

        try {
            Uri uri = Uri.parse(trimmed);
            if ("https".equalsIgnoreCase(uri.getScheme()) && isInternalHost(uri.getHost())) {
                return uri.toString();
            }
        } catch (Exception ignored) {
            // Malformed notification targets fail closed to the app home page.
        }
        return HOME_URL;
    }

    /**
     * Returns the key of the top-level tab the URI points to, or an empty string when it is
     * not a plain internal tab URL.
     */
    private String mainTabKey(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())
                || !isInternalHost(uri.getHost())
                || uri.getUserInfo() != null
                || uri.getPort() != -1
                || uri.getFragment() != null) {
            return "";
        }
        try {
            if (!uri.getQueryParameterNames().isEmpty()) {
                return "";
            }
        } catch (RuntimeException exception) {
            return "";
        }
        String path = uri.getPath();
        if (path == null || path.isEmpty() || "/".equals(path) || "/index".equals(path)
                || "/index.html".equals(path)) {
            return "calendar";
        }
        if ("/chart".equals(path) || "/chart.html".equals(path)) return "chart";
        if ("/books".equals(path) || "/books.html".equals(path)) return "books";
        if ("/archive".equals(path) || "/archive.html".equals(path)) return "archive";
        if ("/profile".equals(path) || "/profile.html".equals(path)) return "profile";
        return "";
    }

    private void rememberMainTabView(String url, WebView targetWebView) {
        if (targetWebView == null || url == null) {
            return;
        }
        String key = mainTabKey(Uri.parse(url));
        if (key.isEmpty()) {
            return;
        }
        mainTabWebViews.put(key, targetWebView);
        activeMainTabKey = key;
    }

    private boolean switchMainTab(Uri uri) {
        return switchMainTab(uri, true);
    }

    private boolean switchMainTab(Uri uri, boolean recordFrom) {
        String key = mainTabKey(uri);
        if (key.isEmpty() || rootView == null) {
            return false;
        }

        WebView target = mainTabWebViews.get(key);
        boolean created = target == null;
        boolean alreadyVisibleTarget = target != null && target == webView;
        String previousUrl = target == null ? null : target.getUrl();
        if (created) {
            target = new WebView(this);
            target.setBackgroundColor(getColorCompat(R.color.page_background));
            configureWebView(target);
            // New tabs are inserted behind the splash and error views.
            rootView.addView(target, 0, matchParentFrameParams());
            target.setVisibility(View.GONE);
            mainTabWebViews.put(key, target);
        }

        // Record the previous tab so Back can return to it.
        if (recordFrom && !activeMainTabKey.isEmpty() && !activeMainTabKey.equals(key)) {
            int lastIndex = mainTabBackStack.size() - 1;
            if (lastIndex < 0 || !activeMainTabKey.equals(mainTabBackStack.get(lastIndex))) {
                mainTabBackStack.add(activeMainTabKey);
            }
        }

        activateMainTab(key, target);
        String targetUrl = uri.toString();
        String previousKey = previousUrl == null ? "" : mainTabKey(Uri.parse(previousUrl));
        boolean needsColdLoad = created || (alreadyVisibleTarget && !key.equals(previousKey));
        if (needsColdLoad) {
            trustedBridgeUrl = targetUrl;
            mainFrameFailed = false;
            target.loadUrl(targetUrl);
        }
        return true;
    }

    private void activateMainTab(String key, WebView target) {
        if (target == null) {
            return;
        }

        // Tab WebViews stay attached; only their visibility changes.
        if (webView != target) {
            if (webView != null) {
                webView.onPause();
                webView.setVisibility(View.GONE);
            }
            webView = target;
            webView.setVisibility(View.VISIBLE);
            webView.onResume();
        }
        activeMainTabKey = key;
        String currentUrl = target.getUrl();
        trustedBridgeUrl = currentUrl == null ? "" : currentUrl;

        Integer failureMessage = mainTabErrors.get(target);
        if (failureMessage == null) {
            mainFrameFailed = false;
            hideError();
        } else {
            mainFrameFailed = true;
            showError(failureMessage,
                    currentUrl == null ? HOME_URL : currentUrl);
        }
        if (currentUrl != null) {
            injectVisiblePageControls(target, currentUrl);
            captureCurrentThemeAccent(target, currentUrl);
        }
    }

    private void injectVisiblePageControls(WebView targetWebView, String url) {
        if (targetWebView == null || url == null) {
            return;
        }
        injectWebViewUiControls(targetWebView, url);
        injectProfileControls(targetWebView, url);
        injectCalendarControls(targetWebView, url);
    }

    /**
     * Returns {@code true} when the Android shell has handled a navigation itself, and
     * {@code false} when the WebView should load it.
     */
    private boolean routeNavigation(Uri uri) {
        return routeNavigation(webView, uri);
    }

    private boolean routeNavigation(WebView sourceWebView, Uri uri) {
        // Navigations requested by hidden tab WebViews are blocked.
        if (sourceWebView != null && sourceWebView != webView) {
            return true;
        }
        if (switchMainTab(uri)) {
            return true;
        }

        if (uri == null || uri.getScheme() == null) {
            return true;
        }

        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        if (APP_SCHEME.equals(scheme)) {
            String host = uri.getHost();
            if (THEME_CHROME_HOST.equalsIgnoreCase(host)) {
                handleThemeChrome(uri);
            } else if (LOGOUT_CONFIRM_HOST.equalsIgnoreCase(host)) {
                showLogoutConfirmation(parseThemeAccentQuery(uri));
            } else if (POSTER_READY_HOST.equalsIgnoreCase(host)) {
                requestPosterPayload(uri);
            } else if (COPY_TEXT_HOST.equalsIgnoreCase(host)) {
                handleCopyText(uri);
            }
            return true;
        }
        if ("https".equals(scheme)) {
            if (DOWNLOAD_DOMAIN.equalsIgnoreCase(uri.getHost())) {
                openExternalUri(uri);
                return true;
            }
            if (isInternalHost(uri.getHost())) {
                return false;
            }

            CloudDriveTarget cloudDrive = identifyCloudDrive(uri);
            if (cloudDrive != null) {
                showCloudDriveConfirmation(cloudDrive);
                return true;
            }

            openExternalUri(uri);
            return true;
        }
        if ("http".equals(scheme)) {
            // Internal HTTP links are upgraded to HTTPS.
            if (isInternalHost(uri.getHost())) {
                Uri secure = uri.buildUpon().scheme("https").build();
                webView.loadUrl(secure.toString());
                return true;
            }
            openExternalUri(uri);
            return true;
        }
        if ("about".equals(scheme)) {
            return false;
        }
        if ("intent".equals(scheme)) {
            openIntentUri(uri);
            return true;
        }
        if ("mailto".equals(scheme) || "tel".equals(scheme) || "sms".equals(scheme)
                || "geo".equals(scheme) || "weixin".equals(scheme)
                || "alipays".equals(scheme)) {
            openExternalUri(uri);
            return true;
        }

        Toast.makeText(this, R.string.unsafe_link_blocked, Toast.LENGTH_SHORT).show();
        return true;
    }

    private void openIntentUri(Uri intentUri) {
        try {
            Intent intent = Intent.parseUri(intentUri.toString(), Intent.URI_INTENT_SCHEME);
            String fallback = intent.getStringExtra("browser_fallback_url");
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setPackage(null);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                if (isSafeWebUrl(fallback)) {
                    Uri fallbackUri = Uri.parse(fallback);
                    if (isInternalHost(fallbackUri.getHost())) {
                        Uri secureFallback = "http".equalsIgnoreCase(fallbackUri.getScheme())
                                ? fallbackUri.buildUpon().scheme("https").build() : fallbackUri;
                        webView.loadUrl(secureFallback.toString());
                    } else {
                        routeNavigation(fallbackUri);
                    }
                } else {
                    Toast.makeText(this, R.string.external_open_failed, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception exception) {
            Toast.makeText(this, R.string.unsafe_link_blocked, Toast.LENGTH_SHORT).show();
        }
    }

    private void openExternalUri(Uri uri) {
        long now = System.currentTimeMillis();
        String value = uri.toString();
        if (value.equals(lastExternalUrl) && now - lastExternalOpenAt < DUPLICATE_ACTION_WINDOW_MS) {
            return;
        }
        lastExternalUrl = value;
        lastExternalOpenAt = now;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException exception) {
            Toast.makeText(this, R.string.external_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isInternalHost(String host) {
        if (host == null) {
            return false;
        }
        String normalized = host.toLowerCase(Locale.ROOT);
        return INTERNAL_DOMAIN.equals(normalized)
                || normalized.endsWith("." + INTERNAL_DOMAIN);
    }

    private boolean isSafeWebUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    private void requestPosterPayload(Uri uri) {
        resetPendingPosterTransfer();
        if (webView == null || !isInternalPosterPage(webView.getUrl())) {
            showPosterToast(R.string.poster_action_failed);
            return;
        }

        String action = uri.getQueryParameter("action");
        if (!POSTER_ACTION_SAVE.equals(action) && !POSTER_ACTION_SHARE.equals(action)) {
            showPosterToast(R.string.poster_action_failed);
            return;
        }

        int length;
        try {
            length = Integer.parseInt(uri.getQueryParameter("length"));
        } catch (Exception exception) {
            showPosterToast(R.string.poster_action_failed);
            return;
        }
        if (length <= 0 || length > MAX_POSTER_PAYLOAD_CHARS) {
            showPosterToast(R.string.poster_too_large);
            return;
        }

        String fileName = sanitizeFileName(uri.getQueryParameter("filename"));
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".png")) {
            fileName = fileName + ".png";
        }

        pendingPosterAction = action;
        pendingPosterFileName = fileName;
        pendingPosterPayloadLength = length;
        pendingPosterPayloadOffset = 0;
        pendingPosterPayload = new StringBuilder(length);
        readNextPosterPayloadChunk();
    }

    private void readNextPosterPayloadChunk() {
        if (webView == null || pendingPosterPayload == null) {
            failPosterTransfer();
            return;
        }

        int start = pendingPosterPayloadOffset;
        int end = Math.min(start + POSTER_PAYLOAD_CHUNK_SIZE, pendingPosterPayloadLength);
        String script = "(function(){var value=String(window.__jingzhaoPosterPayload||'');return value.slice("
                + start + "," + end + ");})()";
        webView.evaluateJavascript(script, value -> {
            String chunk = decodeJavascriptString(value);
            if (chunk == null || chunk.length() != end - start || pendingPosterPayload == null) {
                failPosterTransfer();
                return;
            }

            pendingPosterPayload.append(chunk);
            pendingPosterPayloadOffset = end;
            if (pendingPosterPayloadOffset < pendingPosterPayloadLength) {
                readNextPosterPayloadChunk();
            } else {
                finishPosterTransfer();
            }
        });
    }

    private String decodeJavascriptString(String jsonLiteral) {
        if (jsonLiteral == null || "null".equals(jsonLiteral)) {
            return null;
        }
        try {
            return new JSONArray("[" + jsonLiteral + "]").getString(0);
        } catch (Exception exception) {
            return null;
        }
    }

    private void finishPosterTransfer() {
        String action = pendingPosterAction;
        String fileName = pendingPosterFileName;
        String base64 = pendingPosterPayload == null ? "" : pendingPosterPayload.toString();
        resetPendingPosterTransfer();

        byte[] pngBytes;
        try {
            pngBytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException exception) {
            showPosterToast(R.string.poster_action_failed);
            return;
        }
        if (!isPng(pngBytes)) {
            showPosterToast(R.string.poster_action_failed);
            return;
        }

        if (POSTER_ACTION_SAVE.equals(action)) {
            savePoster(pngBytes, fileName);
        } else if (POSTER_ACTION_SHARE.equals(action)) {
            sharePoster(pngBytes, fileName);
        }
    }

    private boolean isPng(byte[] data) {
        return data != null && data.length >= 8
                && (data[0] & 0xff) == 0x89 && data[1] == 0x50 && data[2] == 0x4e
                && data[3] == 0x47 && data[4] == 0x0d && data[5] == 0x0a
                && data[6] == 0x1a && data[7] == 0x0a;
    }

    private void resetPendingPosterTransfer() {
        pendingPosterAction = "";
        pendingPosterFileName = "";
        pendingPosterPayloadLength = 0;
        pendingPosterPayloadOffset = 0;
        pendingPosterPayload = null;
    }

    private void failPosterTransfer() {
        resetPendingPosterTransfer();
        showPosterToast(R.string.poster_action_failed);
    }

    private void savePoster(byte[] pngBytes, String fileName) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            pendingLegacyPosterBytes = pngBytes;
            pendingLegacyPosterFileName = fileName;
            requestPermissions(
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    STORAGE_PERMISSION_REQUEST
            );
            return;
        }
        savePosterToGalleryAsync(pngBytes, fileName);
    }

    private void savePosterToGalleryAsync(byte[] pngBytes, String fileName) {
        new Thread(() -> {
            boolean saved;
            try {
                savePosterToGallery(pngBytes, fileName);
                saved = true;
            } catch (Exception exception) {
                saved = false;
            }
            final boolean didSave = saved;
            runOnUiThread(() ->
                    showPosterToast(didSave ? R.string.poster_saved : R.string.poster_save_failed));
        }, "jingzhao-poster-save").start();
    }

    private void savePosterToGallery(byte[] pngBytes, String fileName) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/\u9759\u7167\u81ea\u660e"
            );
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri = getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Unable to create media item");
            }
            try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                if (outputStream == null) {
                    throw new IOException("Unable to open media output");
                }
                outputStream.write(pngBytes);
            } catch (IOException exception) {
                getContentResolver().delete(uri, null, null);
                throw exception;
            }

            ContentValues ready = new ContentValues();
            ready.put(MediaStore.Images.Media.IS_PENDING, 0);
            getContentResolver().update(uri, ready, null, null);
            return;
        }

        File picturesDirectory =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File posterDirectory = new File(picturesDirectory, "\u9759\u7167\u81ea\u660e");
        if (!posterDirectory.exists() && !posterDirectory.mkdirs()) {
            throw new IOException("Unable to create poster directory");
        }

        File outputFile = new File(posterDirectory, fileName);
        try (OutputStream outputStream = new FileOutputStream(outputFile, false)) {
            outputStream.write(pngBytes);
        }
        MediaScannerConnection.scanFile(
                this,
                new String[] { outputFile.getAbsolutePath() },
                new String[] { "image/png" },
                null
        );
    }

    private void sharePoster(byte[] pngBytes, String fileName) {
        new Thread(() -> {
            try {
                File shareDirectory = new File(getCacheDir(), PosterShareProvider.CACHE_DIRECTORY);
                if (!shareDirectory.exists() && !shareDirectory.mkdirs()) {
                    throw new IOException("Unable to create share cache");
                }

                File outputFile = new File(shareDirectory, fileName);
                try (OutputStream outputStream = new FileOutputStream(outputFile, false)) {
                    outputStream.write(pngBytes);
                }

                Uri shareUri = new Uri.Builder()
                        .scheme("content")
                        .authority(PosterShareProvider.AUTHORITY)
                        .appendPath(fileName)
                        .build();
                runOnUiThread(() -> openPosterShareSheet(shareUri));
            } catch (Exception exception) {
                runOnUiThread(() -> showPosterToast(R.string.poster_share_failed));
            }
        }, "jingzhao-poster-share").start();
    }

    private void openPosterShareSheet(Uri posterUri) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, posterUri);
            shareIntent.setClipData(ClipData.newRawUri("\u5b9d\u8bf0\u6d77\u62a5", posterUri));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(
                    shareIntent,
                    getString(R.string.poster_share_chooser)
            ));
        } catch (ActivityNotFoundException | SecurityException exception) {
            showPosterToast(R.string.poster_share_failed);
        }
    }

    private void showPosterToast(int messageRes) {
        if (!isFinishing() && !isDestroyed()) {
            Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
        }
    }

    private void startDownload(PendingDownload download) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            pendingDownload = download;
            requestPermissions(
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    STORAGE_PERMISSION_REQUEST
            );
            return;
        }
        enqueueDownload(download);
    }

    private void enqueueDownload(PendingDownload download) {
        Uri source = Uri.parse(download.url);
        if (!"https".equalsIgnoreCase(source.getScheme())) {
            openExternalUri(source);
            return;
        }

        try {
            String fileName = sanitizeFileName(URLUtil.guessFileName(
                    download.url,
                    download.contentDisposition,
                    download.mimeType
            ));
            DownloadManager.Request request = new DownloadManager.Request(source);
            request.setTitle(fileName);
            request.setDescription(getString(R.string.download_description));
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            if (download.mimeType != null && !download.mimeType.trim().isEmpty()) {
                request.setMimeType(download.mimeType);
            }
            if (download.userAgent != null && !download.userAgent.trim().isEmpty()) {
                request.addRequestHeader("User-Agent", download.userAgent);
            }

            String cookie = CookieManager.getInstance().getCookie(download.url);
            if (cookie != null && !cookie.trim().isEmpty()) {
                request.addRequestHeader("Cookie", cookie);
            }
            request.addRequestHeader("Referer",
                    webView.getUrl() == null ? HOME_URL : webView.getUrl());

            DownloadManager manager =
                    (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (manager == null) {
                throw new IllegalStateException("DownloadManager unavailable");
            }
            CookieManager.getInstance().flush();
            manager.enqueue(request);
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
        } catch (Exception exception) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
        }
    }

    private String sanitizeFileName(String name) {
        String source = name == null ? "download" : name.trim();
        String cleaned = source
                .replaceAll("[\\\\/:*?\"<>|]", "_")
                .replaceAll("[\\p{Cntrl}]", "_");
        if (cleaned.isEmpty() || ".".equals(cleaned) || "..".equals(cleaned)) {
            cleaned = "download";
        }
        return cleaned.length() > 120 ? cleaned.substring(0, 120) : cleaned;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != STORAGE_PERMISSION_REQUEST) {
            return;
        }

        PendingDownload download = pendingDownload;
        pendingDownload = null;
        byte[] posterBytes = pendingLegacyPosterBytes;
        String posterFileName = pendingLegacyPosterFileName;
        pendingLegacyPosterBytes = null;
        pendingLegacyPosterFileName = "";

        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            if (download != null) {
                enqueueDownload(download);
            }
            if (posterBytes != null) {
                savePosterToGalleryAsync(posterBytes, posterFileName);
            }
        } else {
            Toast.makeText(this,
                    posterBytes != null
                            ? R.string.poster_save_permission_denied
                            : R.string.download_permission_denied,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FILE_CHOOSER_REQUEST || fileChooserCallback == null) {
            return;
        }

        Uri[] results = WebChromeClient.FileChooserParams
                .parseResult(resultCode, data);
        fileChooserCallback.onReceiveValue(results);
        fileChooserCallback = null;
    }

    private void registerSystemBackCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::handleBack
            );
        }
    }

    private void handleBack() {
        if (webView == null) {
            finish();
            return;
        }
        if (webBackRequestPending) {
            return;
        }
        webBackRequestPending = true;
        mainHandler.removeCallbacks(webBackFallback);
        mainHandler.removeCallbacks(releaseWebBackRequest);
        // If the page does not answer in time, native Back still reaches the WebView
        // history after this short deadline.
        mainHandler.postDelayed(webBackFallback, WEB_BACK_DISPATCH_TIMEOUT_MS);

        try {
            webView.evaluateJavascript(WEB_BUSINESS_BACK_SCRIPT, value -> {
                if (!webBackRequestPending) {
                    return;
                }
                mainHandler.removeCallbacks(webBackFallback);
                if ("true".equalsIgnoreCase(String.valueOf(value))) {
                    // The page handled Back itself. Keep the request token briefly so rapid
                    // repeated Back events do not navigate underneath it.
                    mainHandler.postDelayed(releaseWebBackRequest, 180);
                    return;
                }
                webBackRequestPending = false;
                performWebViewBack();
            });
        } catch (RuntimeException exception) {
            mainHandler.removeCallbacks(webBackFallback);
            webBackRequestPending = false;
            performWebViewBack();
        }
    }

    private void finishPendingWebBack() {
        if (!webBackRequestPending) {
            return;
        }
        webBackRequestPending = false;
        performWebViewBack();
    }

    private void performWebViewBack() {
        if (webView != null && webView.canGoBack()) {
            hideError();
            webView.goBack();
        } else {
            while (!mainTabBackStack.isEmpty()) {
                String previousKey = mainTabBackStack.remove(mainTabBackStack.size() - 1);
                WebView previousWebView = mainTabWebViews.get(previousKey);
                if (previousWebView != null) {
                    activateMainTab(previousKey, previousWebView);
                    return;
                }
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            handleBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (themedDialog != null && themedDialog.isShowing()) {
            mainHandler.post(() -> configureRoundedDialogWindow(themedDialog));
        }
        // Reapply the system-bar colors after a configuration change.
        if (isSplashVisible()) {
            configureSplashSystemBars(selectSplashVariant());
        } else {
            configureSystemBars();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String targetUrl = intent == null
                ? null : intent.getStringExtra("notification_target_url");
        boolean hasNotificationTarget = targetUrl != null
                && !targetUrl.trim().isEmpty();
        if (webView != null && hasNotificationTarget) {
            hideError();
            String launchUrl = resolveLaunchUrl(intent);
            if (switchMainTab(Uri.parse(launchUrl))) {
                return;
            }
            webView.loadUrl(launchUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
        if (!isSplashVisible()) {
            configureSystemBars();
        }
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            webView.saveState(outState);
        }
        if (isOpaqueColor(dynamicSystemBarColor)) {
            outState.putInt(STATE_SYSTEM_BAR_COLOR, dynamicSystemBarColor);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        if (splashView != null) {
            splashView.animate().cancel();
            splashView = null;
        }
        splashDismissRequested = true;
        cloudDialogPending = false;
        pendingDownload = null;
        pendingLegacyPosterBytes = null;
        pendingLegacyPosterFileName = "";
        resetPendingPosterTransfer();
        if (themedDialog != null) {
            themedDialog.setOnDismissListener(null);
            if (themedDialog.isShowing()) {
                themedDialog.dismiss();
            }
            themedDialog = null;
        }
        if (fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(null);
            fileChooserCallback = null;
        }
        if (listenTts != null) {
            listenTts.stop();
            listenTts.shutdown();
            listenTts = null;
        }
        listenTtsReady = false;
        listenTtsStarting = false;
        pendingListenTtsReady = null;
        activeListenTtsUtterance = "";
        Set<WebView> destroyedWebViews = new HashSet<>(mainTabWebViews.values());
        if (webView != null) {
            destroyedWebViews.add(webView);
        }
        for (WebView tabWebView : destroyedWebViews) {
            ViewGroup parent = (ViewGroup) tabWebView.getParent();
            if (parent != null) {
                parent.removeView(tabWebView);
            }
            tabWebView.stopLoading();
            tabWebView.setWebChromeClient(null);
            tabWebView.setWebViewClient(null);
            tabWebView.removeAllViews();
            tabWebView.destroy();
        }
        mainTabWebViews.clear();
        mainTabErrors.clear();
        mainTabBackStack.clear();
        webView = null;
        activeMainTabKey = "";
        rootView = null;
        super.onDestroy();
    }

    // ======================== Listen-mode TTS bridge ========================
    // The page sends text chunks to the platform TextToSpeech engine and receives
    // start, end and error callbacks through window.XwgListen. Speech calls are only
    // accepted from internal HTTPS pages.
    private static final String LISTEN_TTS_BRIDGE = "XwgTtsBridge";
    private static final String LISTEN_TTS_DONE_SCRIPT =
            "(function(){try{var call=function(w){try{if(w&&w.XwgListen){if(typeof w.XwgListen.onChunkEnd==='function'){w.XwgListen.onChunkEnd();}}}catch(e){}};call(window);var fs=document.getElementsByTagName('iframe');for(var i=0;i<fs.length;i++){try{call(fs[i].contentWindow);}catch(e){}}}catch(e){}})();";
    private static final String LISTEN_TTS_START_SCRIPT =
            "(function(){try{var call=function(w){try{if(w&&w.XwgListen){if(typeof w.XwgListen.onChunkStart==='function'){w.XwgListen.onChunkStart();}}}catch(e){}};call(window);var fs=document.getElementsByTagName('iframe');for(var i=0;i<fs.length;i++){try{call(fs[i].contentWindow);}catch(e){}}}catch(e){}})();";
    private static final String LISTEN_TTS_ERROR_SCRIPT =
            "(function(){try{var call=function(w){try{if(w&&w.XwgListen){if(typeof w.XwgListen.onError==='function'){w.XwgListen.onError('朗读失败');}}}catch(e){}};call(window);var fs=document.getElementsByTagName('iframe');for(var i=0;i<fs.length;i++){try{call(fs[i].contentWindow);}catch(e){}}}catch(e){}})();";
    private static final String LISTEN_TTS_CALL_HEAD =
            "(function(){try{var call=function(w){try{if(w&&w.XwgListen){";
    private static final String LISTEN_TTS_CALL_TAIL =
            "}}catch(e){}};call(window);var fs=document.getElementsByTagName('iframe');for(var i=0;i<fs.length;i++){try{call(fs[i].contentWindow);}catch(e){}}}catch(e){}})();";
    private static final int LISTEN_TTS_MAX_CHARS = 3000;
    private static final String LISTEN_TTS_UTTERANCE = "xwg-listen-chunk";
    private TextToSpeech listenTts;
    private boolean listenTtsReady;
    private boolean listenTtsStarting;
    private Runnable pendingListenTtsReady;
    private long listenTtsUtteranceSequence;
    private volatile String activeListenTtsUtterance = "";
    private volatile boolean activeListenTtsStarted = false;
    private volatile boolean listenTtsPending = false;

    private final Runnable listenTtsWatchdog = new Runnable() {
        @Override
        public void run() {
            Log.d("XwgTts", "watchdog fire pending=" + listenTtsPending);
            if (!listenTtsPending) {
                return;
            }
            failOrFinishListenUtterance();
        }
    };
    private volatile long lastListenSpeakAt = 0L;

    private void evalListenScript(String script) {
        if (webView == null || script == null) {
            return;
        }
        runOnUiThread(() -> {
            if (webView != null) {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    private void ensureListenTts(Runnable onReady) {
        if (listenTts != null && listenTtsReady) {
            if (onReady != null) {
                onReady.run();
            }
            return;
        }
        if (listenTtsStarting) {
            pendingListenTtsReady = onReady;
            return;
        }
        listenTtsStarting = true;
        listenTts = new TextToSpeech(getApplicationContext(), status -> {
            listenTtsStarting = false;
            if (status == TextToSpeech.SUCCESS && listenTts != null) {
                try {
                    listenTts.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
                    if (isUnsupportedLanguageResult(
                            listenTts.setLanguage(Locale.SIMPLIFIED_CHINESE))) {
                        failListenTtsInitialization();
                        return;
                    }
                    listenTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(String utteranceId) {
                            if (!isActiveListenTtsUtterance(utteranceId)) {
                                return;
                            }
                            Log.d("XwgTts", "onStart " + utteranceId);
                            activeListenTtsStarted = true;
                            evalListenScript(LISTEN_TTS_START_SCRIPT);
                        }
                        @Override public void onDone(String utteranceId) {
                            if (!isActiveListenTtsUtterance(utteranceId)) {
                                return;
                            }
                            Log.d("XwgTts", "onDone " + utteranceId);
                            mainHandler.removeCallbacks(listenTtsWatchdog);
                            activeListenTtsUtterance = "";
                            activeListenTtsStarted = false;
                            evalListenScript(LISTEN_TTS_DONE_SCRIPT);
                        }
                        @Override public void onError(String utteranceId) {
                            if (!isActiveListenTtsUtterance(utteranceId)) {
                                return;
                            }
                            failOrFinishListenUtterance();
                        }
                        @Override public void onError(String utteranceId, int errorCode) {
                            if (!isActiveListenTtsUtterance(utteranceId)) {
                                return;
                            }
                            Log.d("XwgTts", "onError " + utteranceId + " code=" + errorCode);
                            failOrFinishListenUtterance();
                        }
                        @Override public void onStop(String utteranceId, boolean interrupted) {
                            if (!isActiveListenTtsUtterance(utteranceId)) {
                                return;
                            }
                            Log.d("XwgTts", "onStop " + utteranceId + " interrupted=" + interrupted);
                            failOrFinishListenUtterance();
                        }
                    });
                    listenTtsReady = true;
                    Runnable next = pendingListenTtsReady;
                    pendingListenTtsReady = null;
                    if (onReady != null) {
                        onReady.run();
                    }
                    if (next != null && next != onReady) {
                        next.run();
                    }
                } catch (RuntimeException exception) {
                    failListenTtsInitialization();
                }
            } else {
                failListenTtsInitialization();
            }
        });
    }

    private static boolean isUnsupportedLanguageResult(int result) {
        return result == TextToSpeech.LANG_MISSING_DATA
                || result == TextToSpeech.LANG_NOT_SUPPORTED
                || result == TextToSpeech.ERROR;
    }

    private void failListenTtsInitialization() {
        listenTtsReady = false;
        listenTtsStarting = false;
        pendingListenTtsReady = null;
        activeListenTtsUtterance = "";
        TextToSpeech failedEngine = listenTts;
        listenTts = null;
        if (failedEngine != null) {
            try {
                failedEngine.shutdown();
            } catch (RuntimeException ignored) {
                // Engine shutdown is best-effort; the web caller should still fail visually.
            }
        }
        evalListenScript(LISTEN_TTS_ERROR_SCRIPT);
    }

    private boolean speakListenChunk(String text, float rate) {
        return speakListenChunk(text, rate, 1.0f, "");
    }

    private boolean speakListenChunk(String text, float rate, float pitch, String voiceName) {
        String clipped = text == null ? "" : text;
        if (clipped.length() > LISTEN_TTS_MAX_CHARS) {
            clipped = clipped.substring(0, LISTEN_TTS_MAX_CHARS);
        }
        final String phrase = clipped;
        final float rateValue = Math.max(0.1f, Math.min(4f, rate <= 0 ? 1f : rate));
        final float pitchValue = Math.max(0.5f, Math.min(2f, pitch <= 0 ? 1f : pitch));
        final String requestedVoice = voiceName == null ? "" : voiceName;
        if (phrase.trim().isEmpty()) {
            evalListenScript(LISTEN_TTS_DONE_SCRIPT);
            return true;
        }
        runOnUiThread(() -> ensureListenTts(() -> {
            if (listenTts == null || !listenTtsReady) {
                return;
            }
            try {
                listenTts.setSpeechRate(rateValue);
            } catch (RuntimeException exception) {
                evalListenScript(LISTEN_TTS_ERROR_SCRIPT);
                return;
            }
            try {
                listenTts.setPitch(pitchValue);
            } catch (RuntimeException ignored) {
                // Pitch support varies by engine; a pitch failure must not block reading.
            }

            if (!requestedVoice.isEmpty()) {
                try {
                    Voice selected = null;
                    for (Voice voice : listenTts.getVoices()) {
                        if (!isMandarinVoice(voice)) {
                            continue;
                        }
                        if (selected == null) {
                            selected = voice;
                        }
                        if (requestedVoice.equals(voice.getName())) {
                            selected = voice;
                            break;
                        }
                    }
                    // Without a usable Mandarin voice, fall back to the Simplified Chinese
                    // language setting.
                    if ((selected == null
                            || listenTts.setVoice(selected) == TextToSpeech.ERROR)
                            && isUnsupportedLanguageResult(
                                    listenTts.setLanguage(Locale.SIMPLIFIED_CHINESE))) {
                        evalListenScript(LISTEN_TTS_ERROR_SCRIPT);
                        return;
                    }
                } catch (RuntimeException exception) {
                    try {
                        if (isUnsupportedLanguageResult(
                                listenTts.setLanguage(Locale.SIMPLIFIED_CHINESE))) {
                            evalListenScript(LISTEN_TTS_ERROR_SCRIPT);
                            return;
                        }
                    } catch (RuntimeException ignored) {
                        evalListenScript(LISTEN_TTS_ERROR_SCRIPT);
                        return;
                    }
                }
            } else {
                try {
                    if (isUnsupportedLanguageResult(
                            listenTts.setLanguage(Locale.SIMPLIFIED_CHINESE))) {
                        evalListenScript(LISTEN_TTS_ERROR_SCRIPT);
                        return;
                    }
                } catch (RuntimeException exception) {
                    evalListenScript(LISTEN_TTS_ERROR_SCRIPT);
                    return;
                }
            }
            try {
                final String utteranceId = LISTEN_TTS_UTTERANCE + "-"
                        + (++listenTtsUtteranceSequence);
                activeListenTtsUtterance = utteranceId;
                activeListenTtsStarted = false;
                listenTtsPending = true;
                lastListenSpeakAt = SystemClock.elapsedRealtime();
                Bundle params = new Bundle();
                params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                int status = listenTts.speak(
                        phrase,
                        TextToSpeech.QUEUE_FLUSH,
                        params,
                        utteranceId
                );
                if (status == TextToSpeech.ERROR) {
                    evalListenScript(LISTEN_TTS_ERROR_SCRIPT);
                } else {
                    long watchdogMs = Math.max(10_000L,
                            (long) (phrase.length() * 260f / rateValue) + 6_000L);
                    mainHandler.removeCallbacks(listenTtsWatchdog);
                    mainHandler.postDelayed(listenTtsWatchdog, watchdogMs);
                    Log.d("XwgTts", "schedule watchdog " + watchdogMs + "ms len=" + phrase.length());
                }
            } catch (RuntimeException exception) {
                evalListenScript(LISTEN_TTS_ERROR_SCRIPT);
            }
        }));
        return true;
    }

    private boolean isActiveListenTtsUtterance(String utteranceId) {
        return utteranceId != null && utteranceId.equals(activeListenTtsUtterance);
    }

    private void failOrFinishListenUtterance() {
        mainHandler.removeCallbacks(listenTtsWatchdog);
        Log.d("XwgTts", "finish spoke=" + activeListenTtsStarted);
        listenTtsPending = false;
        boolean spoke = activeListenTtsStarted;
        activeListenTtsUtterance = "";
        activeListenTtsStarted = false;
        evalListenScript(spoke ? LISTEN_TTS_DONE_SCRIPT : LISTEN_TTS_ERROR_SCRIPT);
    }

    /**
     * JavaScript interface for read-aloud. Speech and voice calls require a trusted
     * internal page.
     */
    public final class ListenTtsBridge {
        @android.webkit.JavascriptInterface
        public boolean speak(String text, float rate) {
            if (!isTrustedBridgePage()) {
                return false;
            }
            return speakListenChunk(text, rate);
        }

        @android.webkit.JavascriptInterface
        public boolean speak(String text, float rate, float pitch, String voiceName) {
            if (!isTrustedBridgePage()) {
                return false;
            }
            return speakListenChunk(text, rate, pitch, voiceName);
        }

        @android.webkit.JavascriptInterface
        public String getVoices() {
            JSONArray voices = new JSONArray();
            if (!isTrustedBridgePage()) {
                return voices.toString();
            }
            try {
                if (listenTts == null) {
                    return voices.toString();
                }
                for (Voice voice : listenTts.getVoices()) {
                    if (!isMandarinVoice(voice)) {
                        continue;
                    }
                    JSONObject item = new JSONObject();
                    item.put("id", voice.getName());
                    item.put("name", voice.getName());
                    item.put("locale", voice.getLocale().toString().replace('_', '-'));
                    voices.put(item);
                }
            } catch (Exception ignored) {
                // An empty or partial list is returned.
            }
            return voices.toString();
        }

        @android.webkit.JavascriptInterface
        public void stop() {
            long now = SystemClock.elapsedRealtime();
            long elapsed = now - lastListenSpeakAt;
            Log.d("XwgTts", "bridge.stop active=" + activeListenTtsUtterance
                    + " sinceSpeak=" + elapsed);
            if (elapsed >= 0 && elapsed < 400) {
                return;
            }
            if (!isTrustedBridgePage()) {
                return;
            }
            runOnUiThread(() -> {
                mainHandler.removeCallbacks(listenTtsWatchdog);
                listenTtsPending = false;
                pendingListenTtsReady = null;
                activeListenTtsUtterance = "";
                if (listenTts != null) {
                    listenTts.stop();
                }
            });
        }

        @android.webkit.JavascriptInterface
        public boolean isReady() {
            return listenTtsReady;
        }
    }

    /** Receives the page's accent color as "r,g,b" integers. */
    public final class ThemeAccentBridge {
        @android.webkit.JavascriptInterface
        public void sync(String accentRgb) {
            if (!isTrustedBridgePage()) {
                return;
            }
            Integer parsed = parseRgbColor(accentRgb, true);
            if (parsed == null) {
                return;
            }
            lastThemeAccentColor = parsed;
            CalendarWidgetProvider.saveThemeAccent(MainActivity.this, parsed);
            runOnUiThread(() -> refreshWidgets(parsed));
        }
    }

    private static boolean isMandarinVoice(Voice voice) {
        if (voice == null || voice.getLocale() == null) {
            return false;
        }
        Locale locale = voice.getLocale();
        String language = locale.getLanguage();
        if (!"zh".equalsIgnoreCase(language) && !"cmn".equalsIgnoreCase(language)) {
            return false;
        }
        String country = locale.getCountry();
        String variant = locale.getVariant();
        if ("HK".equalsIgnoreCase(country) || "TW".equalsIgnoreCase(country)
                || "MO".equalsIgnoreCase(country)
                || (variant != null && variant.toUpperCase(Locale.ROOT).contains("HANT"))) {
            return false;
        }
        return country.isEmpty() || "CN".equalsIgnoreCase(country)
                || "SG".equalsIgnoreCase(country) || "MY".equalsIgnoreCase(country);
    }

    private final class SecureWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
            if (request == null || !"GET".equalsIgnoreCase(request.getMethod())) {
                return super.shouldInterceptRequest(view, request);
            }
            WebResourceResponse packaged =
                    servePackagedWebsiteAsset(request.getUrl());
            return packaged != null
                    ? packaged : super.shouldInterceptRequest(view, request);
        }

        @Override
        @SuppressWarnings("deprecation")
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse packaged = servePackagedWebsiteAsset(Uri.parse(url));
            return packaged != null
                    ? packaged : super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame()) {
                return false;
            }
            return routeNavigation(view, request.getUrl());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return routeNavigation(view, Uri.parse(url));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favIcon) {
            super.onPageStarted(view, url, favIcon);
            if (view != webView) {
                return;
            }
            trustedBridgeUrl = url == null ? "" : url;
            mainFrameFailed = false;
            mainTabErrors.remove(view);
            hideError();
            rememberMainTabView(url, view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            if (view != webView) {
                return;
            }
            trustedBridgeUrl = url == null ? "" : url;
            if (!mainFrameFailed) {
                mainTabErrors.remove(view);
                hideError();
            }
            CookieManager.getInstance().flush();
            captureCurrentThemeAccent(view, url);
            injectVisiblePageControls(view, url);
            requestHideSplash();
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            if (view != webView) {
                return;
            }
            // The first visible frame is enough to hide the splash.
            trustedBridgeUrl = url == null ? "" : url;
            injectVisiblePageControls(view, url);
            requestHideSplash();
        }

        @Override
        public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (request.isForMainFrame()) {
                mainTabErrors.put(view, R.string.error_network);
                if (view == webView) {
                    dismissSplashImmediately();
                    showError(R.string.error_network, request.getUrl().toString());
                    mainFrameFailed = true;
                }
            }
        }

        @Override
        public void onReceivedHttpError(
                WebView view,
                WebResourceRequest request,
                WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (request.isForMainFrame()
                    && errorResponse.getStatusCode() >= 400) {
                mainTabErrors.put(view, R.string.error_http);
                if (view == webView) {
                    dismissSplashImmediately();
                    showError(R.string.error_http, request.getUrl().toString());
                    mainFrameFailed = true;
                }
            }
        }

        @Override
        public void onReceivedSslError(
                WebView view,
                SslErrorHandler handler,
                SslError error) {
            handler.cancel();
            mainTabErrors.put(view, R.string.error_ssl);
            if (view == webView) {
                dismissSplashImmediately();
                showError(R.string.error_ssl,
                        error == null ? HOME_URL : error.getUrl());
                mainFrameFailed = true;
            }
        }
    }

    private final class AppWebChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(
                WebView view,
                boolean isDialog,
                boolean isUserGesture,
                Message resultMsg) {
            // Popup windows are not supported.
            return false;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   JsResult result) {
            if (!isInternalWebPage(url)) {
                return super.onJsConfirm(view, url, message, result);
            }

            // confirm() blocks the page's script, so the last accent read from a page is used.
            int accentRgb = currentThemeAccentFallback();
            String bodyMessage = message == null || message.trim().isEmpty()
                    ? getString(R.string.web_confirm_default_message)
                    : message.trim();
            showThemedConfirmation(
                    accentRgb,
                    android.R.drawable.ic_dialog_alert,
                    getString(R.string.web_confirm_icon_description),
                    getString(R.string.web_confirm_title),
                    getString(R.string.web_confirm_subtitle),
                    bodyMessage,
                    getString(R.string.web_confirm_note),
                    getString(R.string.web_confirm_action),
                    result::confirm,
                    result::cancel
            );
            return true;
        }

        @Override
        public boolean onShowFileChooser(
                WebView view,
                ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(null);
            }
            fileChooserCallback = filePathCallback;
            try {
                Intent intent = fileChooserParams.createIntent();
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, FILE_CHOOSER_REQUEST);
                return true;
            } catch (ActivityNotFoundException exception) {
                fileChooserCallback = null;
                Toast.makeText(MainActivity.this, R.string.file_picker_failed,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    private final class AppDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(
                String url,
                String userAgent,
                String contentDisposition,
                String mimeType,
                long contentLength) {
            if (url == null || url.trim().isEmpty()) {
                Toast.makeText(MainActivity.this, R.string.download_failed,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            long now = System.currentTimeMillis();
            if (url.equals(lastDownloadUrl)
                    && now - lastDownloadAt < DUPLICATE_ACTION_WINDOW_MS) {
                return;
            }
            lastDownloadUrl = url;
            lastDownloadAt = now;

            startDownload(new PendingDownload(
                    url,
                    userAgent,
                    contentDisposition,
                    mimeType
            ));
        }
    }

    private static final class CloudDriveTarget {
        final String displayName;
        final String packageName;
        final String officialWebsite;
        final Uri uri;

        CloudDriveTarget(
                String displayName,
                String packageName,
                String officialWebsite,
                Uri uri) {
            this.displayName = displayName;
            this.packageName = packageName;
            this.officialWebsite = officialWebsite;
            this.uri = uri;
        }
    }

    private void refreshWidgets(int accent) {
        syncWidgetCookie();
        WidgetAlarms.schedule(this);

        // Widgets are only rebroadcast when the accent changes.
        if (accent == lastWidgetRefreshAccent) {
            return;
        }
        lastWidgetRefreshAccent = accent;

        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        refreshWidgetProvider(manager, CalendarWidgetProvider.class);
        refreshWidgetProvider(manager, BuddhistCalendarWidgetProvider.class);
        refreshWidgetProvider(manager, LiurenWidgetProvider.class);
    }

    /** Saves the site's cookies for the widget that makes authenticated requests. */
    private void syncWidgetCookie() {
        try {
            String apiCookie = CookieManager.getInstance().getCookie(LiurenWidgetProvider.SITE_ORIGIN);
            if (apiCookie == null || apiCookie.trim().isEmpty()) {
                return;
            }
            LiurenWidgetProvider.saveCookieSnapshot(this, apiCookie);
        } catch (Throwable ignored) {
            // Cookie persistence must never interfere with WebView lifecycle management.
        }
    }

    private void refreshWidgetProvider(
            AppWidgetManager manager, Class<?> provider) {
        int[] ids = manager.getAppWidgetIds(new ComponentName(this, provider));
        if (ids.length == 0) {
            return;
        }
        Intent intent = new Intent(this, provider);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @SuppressWarnings("deprecation")
    private int getColorCompat(int resId) {
        return getColor(resId);
    }

    private FrameLayout.LayoutParams matchParentFrameParams() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
    }
}
