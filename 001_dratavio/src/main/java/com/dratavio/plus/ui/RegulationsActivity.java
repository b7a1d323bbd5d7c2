/*
 * Shows the regulations text for the current consent language in a locked-down WebView under a
 * header row, and lets the user save the raw asset to a file they pick. render builds the whole
 * view tree, reads the language's HTML asset into source and shows it with an extra save link
 * appended; onResume calls render again if the language has changed. Link clicks pass through
 * navigate: the save link starts the document picker, in-page anchors scroll, web, mail and phone
 * links open outside, and anything else is blocked. onActivityResult then writes source to the
 * chosen file.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavio.share.plus.PageTransitions;
import com.dratavio.share.plus.SecondaryLogos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class RegulationsActivity extends Activity {
    /**
     * SAVE is the request code passed to startActivityForResult and checked again in
     * onActivityResult; the other two are ARGB colors shared by the header and the footer link.
     */
    private static final int SAVE = 9013, BLUE = 0xFF2271B1, INK = 0xFF183B5A;
    /**
     * source is null after a failed asset read, which turns save into a no-op; language records
     * which language the current render used.
     */
    private WebView document; private String source, language;
    public static void open(Activity a) { PageTransitions.start(a, new Intent(a, RegulationsActivity.class)); }

    /**
     * Static so other screens can put this link in their footers; a click opens this activity from
     * the caller, and the 48dp minimum height keeps the touch target usable.
     */
    public static android.widget.TextView footerLink(Activity a) {
        android.widget.TextView link = new android.widget.TextView(a);
        link.setTag("dratavio.regulations.link"); link.setText(ConsentTexts.get(a, "regulations"));
        link.setTextSize(12); link.setTextColor(BLUE); link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        link.setGravity(Gravity.CENTER);
        link.setIncludeFontPadding(false);
        link.setMinHeight(dp(a, 48)); link.setTranslationX(dp(a, 10));
        link.setClickable(true); link.setFocusable(true);
        PageTransitions.setClick(link, v -> open(a));
        return link;
    }

    @Override public void onCreate(Bundle b) { super.onCreate(b); render(); }
    @Override public void onResume() {
        super.onResume();
        // A render is only repeated when the consent language changed while another screen was in
        // front, since render rebuilds every view.
        if (language != null && !language.equals(ConsentTexts.language(this))) render();
    }

    private void render() {
        language = ConsentTexts.language(this);
        // The old WebView is destroyed before a new one is made, because setContentView below
        // drops it from the hierarchy.
        if (document != null) document.destroy();
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE); root.setFitsSystemWindows(true);
        getWindow().setStatusBarColor(Color.WHITE); getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(this, 10), dp(this, 6), dp(this, 10), dp(this, 6));
        Button back = new Button(this); back.setText("← " + ConsentTexts.get(this, "back")); back.setAllCaps(false); back.setTextSize(16); back.setTextColor(INK);
        GradientDrawable shape = new GradientDrawable(); shape.setColor(Color.WHITE); shape.setCornerRadius(dp(this, 13)); shape.setStroke(dp(this, 1), BLUE); back.setBackground(shape);
        back.setBackgroundTintList(null); back.setStateListAnimator(null); back.setElevation(0);
        // -2 is WRAP_CONTENT, so the button is as wide as its text and exactly 48dp tall.
        back.setMinWidth(0); back.setMinimumWidth(0); back.setPadding(dp(this, 10), 0, dp(this, 10), 0); PageTransitions.setClick(back, v -> PageTransitions.finish(this)); row.addView(back, new LinearLayout.LayoutParams(-2, dp(this, 48)));
        // Width 0 with weight 1 gives the title whatever row space is left after the button and
        // anything SecondaryLogos adds.
        TextView title = new TextView(this); title.setText(ConsentTexts.get(this, "reg_title")); title.setTextSize(17); title.setTextColor(INK); title.setTypeface(null, Typeface.BOLD); title.setGravity(Gravity.CENTER); row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2); SecondaryLogos.regulations(this, row); root.addView(row, rowParams);
        View rule = new View(this); rule.setBackgroundColor(0xFFD8E0E7); root.addView(rule, new LinearLayout.LayoutParams(-1, dp(this, 1)));
        // JavaScript, file and content access and network loads are all off, so the view only
        // renders the inline HTML handed to it.
        document = new WebView(this); document.setBackgroundColor(Color.WHITE); document.getSettings().setJavaScriptEnabled(false); document.getSettings().setAllowFileAccess(false); document.getSettings().setAllowContentAccess(false); document.getSettings().setBlockNetworkLoads(true); document.getSettings().setDefaultTextEncodingName("UTF-8"); document.getSettings().setDefaultFontSize(17);
        // Both callback overloads go to navigate so older and newer WebView versions act the same;
        // returning true stops the WebView's own load.
        document.setWebViewClient(new WebViewClient() { public boolean shouldOverrideUrlLoading(WebView view, String url) { return navigate(url); } public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return navigate(request.getUrl().toString()); } });
        root.addView(document, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
        try {
            // For example, language "de" reads "regulations-de.html"; a missing asset throws,
            // clears source and shows the save_error text instead.
            source = read("regulations-" + language + ".html");
            // The save link is only added to the displayed page; the saved file keeps the original asset text
            String button = "<a class=\"dlx-save\" href=\"dratavio:save\">" + ConsentTexts.get(this, "save") + "</a>"; String page = source.contains("</body>") ? source.replace("</body>", button + "</body>") : source + button;
            // The fixed base URL lets navigate recognise in-page fragment links; the style block
            // is placed ahead of the asset markup.
            document.loadDataWithBaseURL("https://dratavio.invalid/", "<style>html,body{background:#fff;color:#183b5a;font-family:sans-serif;font-size:17px;line-height:1.45}body{margin:18px}h1,h2,h3{line-height:1.25}.dlx-save{display:block;border:1px solid #2271b1;border-radius:13px;padding:12px;text-align:center;color:#183b5a;text-decoration:none;margin:24px 0}</style>" + page, "text/html", "UTF-8", null);
        } catch (Exception e) { source = null; document.loadData(ConsentTexts.get(this, "save_error"), "text/html; charset=utf-8", "UTF-8"); }
    }

    /**
     * The return value tells the WebView whether to skip loading the URL itself.
     */
    private boolean navigate(String url) {
        if ("dratavio:save".equals(url)) { save(); return true; }
        // Fragment links on the base URL return false, so the WebView scrolls within the page.
        if (url.startsWith("https://dratavio.invalid/#")) return false;
        // Only these three schemes are handed to other apps; a missing handler is ignored, and
        // every other URL falls through to true and is blocked.
        if (url.startsWith("https://") || url.startsWith("mailto:") || url.startsWith("tel:")) try { PageTransitions.start(this, new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) { }
        return true;
    }

    private void save() {
        if (source == null) return;
        // The suggested file name ends with the language code; if no app can handle the picker, an
        // error toast is shown.
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/html"); i.putExtra(Intent.EXTRA_TITLE, "DrataVio-Plus-regulations-0.9.1-" + language + ".html"); try { startActivityForResult(i, SAVE); } catch (Exception e) { failure(); }
    }

    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The result is only used for this request code, when a target was chosen and source is
        // still set, since a later failed render can clear it.
        if (request == SAVE && result == RESULT_OK && data != null && data.getData() != null && source != null) {
            // A null stream counts as a failure; the bytes written are the UTF-8 of the raw asset,
            // without the save link or the style block.
            try (OutputStream out = getContentResolver().openOutputStream(data.getData(), "w")) { if (out == null) throw new IOException("No output stream"); out.write(source.getBytes(StandardCharsets.UTF_8)); Toast.makeText(this, ConsentTexts.get(this, "saved"), Toast.LENGTH_SHORT).show(); } catch (Exception e) { failure(); }
        }
    }

    private void failure() { Toast.makeText(this, ConsentTexts.get(this, "save_error"), Toast.LENGTH_LONG).show(); }
    /**
     * The whole asset is buffered and decoded once, so multibyte UTF-8 characters split across
     * 8192-byte chunks still decode correctly.
     */
    private String read(String name) throws Exception { try (InputStream in = getAssets().open(name); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int n; while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n); return new String(out.toByteArray(), StandardCharsets.UTF_8); } }
    @Override protected void onDestroy() { if (document != null) document.destroy(); super.onDestroy(); }
    /**
     * Converts dp to pixels, e.g. 48dp at density 2.75 gives 132.
     */
    private static int dp(Activity a, int v) { return Math.round(v * a.getResources().getDisplayMetrics().density); }
    // Invoked by name from PageTransitions.nativeBack
    public void dratavioTransitionOriginal_onBackPressed() { super.onBackPressed(); }
    /**
     * Back presses go through PageTransitions, which gets the method name it uses to run the
     * default back behaviour.
     */
    @Override public void onBackPressed() { PageTransitions.nativeBack(this, "dratavioTransitionOriginal_onBackPressed"); }
}
