/*
 * Shows a bundled HTML guide in a full-screen WebView that is fed only from app assets. Every
 * request, including the start page, is intercepted and answered from the asset folder with strict
 * headers, and all link navigation is refused. A reflectively loaded native header sits above the
 * page and resizes with the window. Page script talks back through the DrataVioGuideHost bridge to
 * read a configuration JSON, store a sanitized reading position that survives instance-state
 * saves, and signal readiness. Readiness decides whether back goes to the page's
 * window.DrataVioGuide object or closes the guide directly.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class OfflineGuideActivity extends Activity {
    /**
     * LocalClient answers every request itself, so this host is never contacted over the network;
     * it only gives pages an https origin that the policy's 'self' matches.
     */
    static final String ORIGIN = "https://appassets.androidplatform.net";
    static final String START = ORIGIN + "/guide/index.html";
    /**
     * Bundle key under which the sanitized position JSON is saved and restored across recreation.
     */
    private static final String STATE = "dratavio.offline.guide.state";
    /**
     * Sent with every response, including 403s. Scripts, fonts and images may come only from the
     * same origin (images also from data: URLs), inline styles are allowed, and connections,
     * frames, plugins, base changes and form posts are all blocked.
     */
    private static final String CSP = "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; font-src 'self'; connect-src 'none'; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'";

    private WebView web;
    private LinearLayout root;
    private View header;
    private OnBackInvokedCallback systemBack;
    /**
     * Written from the bridge thread and read on the UI thread during save, hence volatile; always
     * holds output of cleanPosition or the empty object.
     */
    private volatile String position = "{}";
    /**
     * Set only after the page calls loaded(); until then back and home close the guide without
     * asking the page.
     */
    private volatile boolean ready;
    /**
     * Holds the latest main-frame error or script failure message, which is overwritten by each
     * new failure.
     */
    private volatile String loadFailure = "";
    /**
     * Set first thing in onDestroy so late bridge callbacks and close requests do nothing.
     */
    private boolean destroyed;

    /**
     * A null anchor leaves the extra unset, so configuration() puts a null anchor, which
     * JSONObject drops from the output.
     */
    public static void open(Activity activity, String anchor) {
        Intent intent = new Intent(activity, OfflineGuideActivity.class);
        if (anchor != null) {
            intent.putExtra("anchor", anchor);
        }
        PageTransitions.start(activity, intent);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) {
            // Saved state is re-sanitized on restore rather than trusted as it was written.
            position = cleanPosition(state.getString(STATE, "{}"));
        }
        // Draws edge to edge; the insets listener below turns system bars and cutout into root
        // padding instead.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setDecorFitsSystemWindows(false);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xffedf6fa);
        // The theme background is optional: if the class or method is missing or throws, the plain
        // colour set above stays.
        try {
            Class<?> theme = Class.forName("com.dratavio.plus.ui.ThemeBackground");
            theme.getMethod("apply", Activity.class, View.class).invoke(null, this, root);
        } catch (ReflectiveOperationException ignored) {
        }
        root.setOnApplyWindowInsetsListener((view, all) -> {
            Insets insets = all.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            // Returns the insets unconsumed so children still receive them.
            return all;
        });
        // Unlike the theme, a missing header class throws from createHeader and stops the activity
        // from starting.
        header = createHeader();
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
        root.addView(header);
        // FixedWebView never scrolls itself, so the page must handle all movement within its own
        // DOM.
        web = new FixedWebView(this);
        web.setTag("dratavio.offline.guide.web");
        web.setBackgroundColor(0xffedf6fa);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        WebSettings settings = web.getSettings();
        // JavaScript is needed for the guide script and bridge, while storage, file and content
        // access, zoom, popups and geolocation are all switched off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        // Follows the system font scale as a percentage: fontScale 1.15 gives a text zoom of 115.
        settings.setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100));
        web.setWebViewClient(new LocalClient());
        web.addJavascriptInterface(new Bridge(), "DrataVioGuideHost");
        // Zero height with weight 1 makes the page fill whatever space the header leaves.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Asks for insets again because the listener was set before the view was attached.
        root.requestApplyInsets();
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Reacts only to real size changes; header height changes from arrangeHeader don't
            // resize root, so they don't retrigger it.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                arrangeHeader();
            }
        });
        arrangeHeader();
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33+ the dispatcher callback goes to onBackPressed, so both back paths end in
            // runGuide.
            systemBack = this::onBackPressed;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, systemBack);
        }
        // The start page is served through LocalClient like every other request.
        web.loadUrl(START);
    }

    private View createHeader() {
        try {
            Class<?> type = Class.forName("com.dratavio.plus.ui.GuideHeader");
            // Both header actions are wired to closeGuide.
            return (View) type.getConstructor(Activity.class, Runnable.class, Runnable.class)
                    .newInstance(this, (Runnable) this::closeGuide, (Runnable) this::closeGuide);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Native guide header unavailable", e);
        }
    }

    private int dp(int value) {
        // Rounds to pixels: 56 dp at density 2.75 gives 154 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void arrangeHeader() {
        if (header == null || root == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // Usable size in dp excluding inset padding; before the first layout both are 0, which
        // selects the 56 dp case.
        int width = Math.round((root.getWidth() - root.getPaddingLeft() - root.getPaddingRight()) / density);
        int height = Math.round((root.getHeight() - root.getPaddingTop() - root.getPaddingBottom()) / density);
        int shortSide = getResources().getConfiguration().smallestScreenWidthDp;
        // Tablets (smallest width at least 600 dp) get 68 dp; short landscape windows, e.g.
        // 780x360 dp usable, get 48; everything else gets 56.
        int headerDp = shortSide >= 600 ? 68 : width > height && height < 450 ? 48 : 56;
        // Updates and requests layout only when the height actually changes.
        if (header.getLayoutParams().height != dp(headerDp)) {
            header.getLayoutParams().height = dp(headerDp);
            header.requestLayout();
        }
    }

    private void closeGuide() {
        // Returns to MainHome instead of finishing, and does nothing once destroyed or finishing.
        if (!destroyed && !isFinishing()) {
            MainHome.open(this);
        }
    }

    private void runGuide(String command) {
        if (web != null && ready) {
            // Calls the named method on the page object; the result arrives as a JSON string, and
            // only "false" closes the guide, which also covers a missing DrataVioGuide object.
            web.evaluateJavascript("Boolean(window.DrataVioGuide&&window.DrataVioGuide." + command + "())",
                    value -> {
                        if ("false".equals(value)) {
                            closeGuide();
                        }
                    });
        } else if ("back".equals(command) || "home".equals(command)) {
            closeGuide();
        }
    }

    @Override
    public void onBackPressed() {
        runGuide("back");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) {
            web.onResume();
            web.getSettings().setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100));
            // Pushes the current language to the page; JSONObject.quote makes it a valid
            // JavaScript string literal.
            web.evaluateJavascript("window.DrataVioGuide&&window.DrataVioGuide.setLanguage("
                    + JSONObject.quote(ShareText.language(this)) + ")", null);
        }
    }

    @Override
    protected void onPause() {
        LogoReset.reset(this);
        if (web != null) {
            web.onPause();
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Window size or density may have changed, so the header height, text zoom and page layout
        // are all refreshed.
        arrangeHeader();
        if (web != null) {
            web.getSettings().setTextZoom(Math.round(newConfig.fontScale * 100));
            web.evaluateJavascript("window.DrataVioGuide&&window.DrataVioGuide.resize()", null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the latest position the page reported through remember().
        outState.putString(STATE, position);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        LogoReset.reset(this);
        ActivationHistoryDialog.close(this);
        if (Build.VERSION.SDK_INT >= 33 && systemBack != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(systemBack);
        }
        // Removes the bridge, stops loading and detaches the view before destroying it; nulling
        // web makes later lifecycle calls skip it.
        if (web != null) {
            web.removeJavascriptInterface("DrataVioGuideHost");
            web.stopLoading();
            ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the object from known keys only, so other fields are dropped. Input that is null,
     * malformed or longer than 2048 chars gives "{}". For example,
     * {"section":"Intro","index":5000,"part":-3} gives {"index":2000,"part":0,"menu":0}, because
     * the uppercase section fails the pattern.
     */
    static String cleanPosition(String source) {
        try {
            if (source == null || source.length() > 2048) {
                return "{}";
            }
            JSONObject input = new JSONObject(source);
            JSONObject output = new JSONObject();
            String section = input.optString("section", "");
            String page = input.optString("pageId", "");
            if (section.matches("[a-z][a-z0-9-]{0,63}")) {
                output.put("section", section);
            }
            if (page.matches("[a-z][a-z0-9-]{0,119}")) {
                output.put("pageId", page);
            }
            output.put("index", Math.max(0, Math.min(2000, input.optInt("index", 0))));
            output.put("part", Math.max(0, Math.min(99, input.optInt("part", 0))));
            output.put("menu", Math.max(0, Math.min(99, input.optInt("menu", 0))));
            return output.toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

    static String assetPath(Uri uri) {
        // A null result from the policy means the request is refused.
        return GuideAssetPolicy.assetPath(uri == null ? null : uri.toString());
    }

    /**
     * Chooses the type from the extension, case-sensitively; unknown extensions get a generic
     * binary type.
     */
    private static String mime(String path) {
        if (path.endsWith(".html")) {
            return "text/html";
        }
        if (path.endsWith(".js")) {
            return "text/javascript";
        }
        if (path.endsWith(".css")) {
            return "text/css";
        }
        if (path.endsWith(".json")) {
            return "application/json";
        }
        if (path.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (path.endsWith(".png")) {
            return "image/png";
        }
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (path.endsWith(".woff2")) {
            return "font/woff2";
        }
        return "application/octet-stream";
    }

    // Serves only assets allowed by GuideAssetPolicy; anything else gets an empty 403.
    private WebResourceResponse response(Uri uri) {
        String path = assetPath(uri);
        String type = path == null ? "text/plain" : mime(path);
        InputStream stream;
        int status;
        try {
            // Routes refused paths through the same branch as missing assets, so both get an empty
            // 403.
            if (path == null) {
                throw new IOException();
            }
            stream = getAssets().open(path);
            status = 200;
        } catch (IOException ignored) {
            stream = new ByteArrayInputStream(new byte[0]);
            status = 403;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Security-Policy", CSP);
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Cache-Control", "no-store");
        // Raster images get no charset, while SVG is text and is sent as UTF-8.
        boolean binary = type.startsWith("image/") && !type.endsWith("svg+xml");
        return new WebResourceResponse(type, binary ? null : "UTF-8", status, status == 200 ? "OK" : "Blocked",
                headers, stream);
    }

    /**
     * Every scroll request is reset to the origin, and scrolling is reported as impossible in both
     * directions.
     */
    private static final class FixedWebView extends WebView {
        FixedWebView(Activity context) {
            super(context);
        }
        @Override
        public void scrollTo(int x, int y) {
            super.scrollTo(0, 0);
        }
        @Override
        public boolean canScrollHorizontally(int direction) {
            return false;
        }
        @Override
        public boolean canScrollVertically(int direction) {
            return false;
        }
    }

    private final class LocalClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return response(request.getUrl());
        }
        /**
         * The string overload covers older WebView versions that still call it.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return response(Uri.parse(url));
        }
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures are recorded; blocked subresources are ignored here.
            if (request.isForMainFrame()) {
                loadFailure = "Local guide error " + error.getErrorCode();
            }
        }
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (request.isForMainFrame()) {
                loadFailure = "Local guide status " + response.getStatusCode();
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Cancels every navigation, so links never leave the loaded page; the initial loadUrl
            // does not pass through this callback.
            return true;
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }
    }

    /**
     * Bridge methods run on a WebView background thread, which is why the shared fields are
     * volatile and UI work goes through runOnUiThread.
     */
    private final class Bridge {
        @JavascriptInterface
        public String configuration() {
            try {
                JSONObject value = new JSONObject();
                value.put("language", ShareText.language(OfflineGuideActivity.this));
                value.put("version", getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionName);
                value.put("tablet", getResources().getConfiguration().smallestScreenWidthDp >= 600);
                value.put("shortSideDp", getResources().getConfiguration().smallestScreenWidthDp);
                value.put("position", new JSONObject(position));
                value.put("anchor", getIntent().getStringExtra("anchor"));
                // Passes the older integer start_page extra through, or 0 when it is absent.
                value.put("legacyPage", getIntent().getIntExtra("start_page", 0));
                return value.toString();
            } catch (Exception ignored) {
                // Any failure while building the JSON, such as the package lookup, yields this
                // fixed minimal configuration.
                return "{\"language\":\"en\",\"version\":\"6.36\",\"position\":{}}";
            }
        }
        @JavascriptInterface
        public void remember(String value) {
            // Page-supplied positions are sanitized before they are stored or saved.
            position = cleanPosition(value);
        }
        @JavascriptInterface
        public void loaded() {
            // Set on the UI thread, which avoids marking ready after teardown has begun.
            runOnUiThread(() -> {
                if (!destroyed) {
                    ready = true;
                }
            });
        }
        @JavascriptInterface
        public void failed(String message) {
            // Truncates page-supplied messages to 160 characters.
            loadFailure = message == null ? "Guide script failed" : message.substring(0, Math.min(160, message.length()));
        }
        @JavascriptInterface
        public void contact(String name) {
            runOnUiThread(() -> {
                // Ignored while another window such as a dialog has focus, or when the activity is
                // closing.
                if (destroyed || isFinishing() || !hasWindowFocus()) {
                    return;
                }
                // Only names that GuideContacts maps to a URL do anything; "email" opens with
                // ACTION_SENDTO, and every other name uses ACTION_VIEW.
                String uri = GuideContacts.url(name);
                if (uri == null) {
                    return;
                }
                try {
                    startActivity(new Intent("email".equals(name)
                            ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, Uri.parse(uri)));
                } catch (ActivityNotFoundException ignored) {
                    // When no app can handle the link, a localized dialog is shown instead.
                    DrataVioStyle.dialog(new AlertDialog.Builder(OfflineGuideActivity.this)
                            .setTitle(ShareText.pick(OfflineGuideActivity.this,
                                    "Не удалось открыть", "Не вдалося відкрити",
                                    "Nie można otworzyć", "Could not open"))
                            .setMessage(ShareText.pick(OfflineGuideActivity.this,
                                    "Установите приложение для открытия этой ссылки.",
                                    "Установіть застосунок для відкриття цього посилання.",
                                    "Zainstaluj aplikację obsługującą ten odnośnik.",
                                    "Install an app that can open this link."))
                            .setPositiveButton("OK", null), false);
                }
            });
        }
    }
}
