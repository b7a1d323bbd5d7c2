/*
 * Shows a PDF guide one page at a time, with pan, zoom, fling and tappable links. A single
 * background executor reads the file (up to 40 MiB, falling back once to a bundled copy), opens a
 * PdfRenderer and later renders each requested page into a bitmap. The bitmap is handed back to
 * the main thread, where the inner PdfPageView draws it through a GuideViewport. For a recognised
 * guide, page 0 is replaced by a native GuideContents view. Navigation goes through go, which
 * records a back trail, and then show, which switches views, bumps generation and posts render. A
 * render result is kept only if its generation token still matches.
 */
package com.dratavio.plus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavio.plus.core.GuideLinks;
import com.dratavio.plus.ui.BundledGuide;
import com.dratavio.plus.ui.DratavioVisualPolicy;
import com.dratavio.plus.ui.GuideChrome;
import com.dratavio.plus.ui.GuideContents;
import com.dratavio.plus.ui.GuideDocumentPolicy;
import com.dratavio.plus.ui.GuideHeader;
import com.dratavio.plus.ui.GuideNavStyle;
import com.dratavio.plus.ui.GuideNavigation;
import com.dratavio.plus.ui.GuideRasterBudget;
import com.dratavio.plus.ui.GuideReadingLayout;
import com.dratavio.plus.ui.GuideTexts;
import com.dratavio.plus.ui.GuideViewport;
import com.dratavio.plus.ui.ThemeBackground;
import com.dratavio.share.plus.PageTransitions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Threading rule: all view and navigation state is read and written on the main thread. Only
 * renderer, descriptor, destroyed and generation are touched from the executor, and every executor
 * result is posted back through ui before it changes state.
 */
public final class GuideActivity extends Activity {
  static final String EXTRA_ANCHOR = "anchor";
  static final String EXTRA_PATH = "path";
  /**
   * 40 × 1024 × 1024 = 41,943,040 bytes. The limit is checked against the file length before
   * reading and again for each chunk, so a file that grows while it is being read is still
   * bounded.
   */
  private static final long MAX_BYTES = 40L * 1024L * 1024L;
  private static final int BOTTOM = 0xFFEAF3FB;
  private static final int TOP = 0xFFD1E2F1;
  private static final int TEXT = 0xFF173A57;
  private static final int MAX_DOCUMENT_WIDTH_DP = 820;
  /**
   * One entry per page. It is used only when the guide is recognised and has exactly 41 pages.
   * maxDocumentWidth adds 8 to the current page's entry and divides the scaled page height by the
   * result.
   */
  private static final int[] FIRST_SCREEN_PT = {
      125, 290, 350, 341, 571, 406, 479, 769, 531, 528, 460, 492,
      585, 512, 588, 517, 409, 560, 560, 769, 341, 352, 406, 394,
      524, 495, 334, 525, 525, 525, 525, 525, 258, 324, 324, 402,
      324, 324, 258, 279, 272
  };

  /**
   * A single thread runs open, every render and the final close in order. The renderer is
   * therefore never used by two threads at once, and only one PdfRenderer page is open at a time.
   */
  private final ExecutorService pdf = Executors.newSingleThreadExecutor();
  private final Handler ui = new Handler(Looper.getMainLooper());
  private ParcelFileDescriptor descriptor;
  private PdfRenderer renderer;
  private PdfPageView page;
  private TextView scrollHint;
  private TextView inlineTitle;
  private LinearLayout navigationRow;
  private FrameLayout sideLeft;
  private LinearLayout sideRight;
  private Button prev;
  private Button counter;
  private Button next;
  private ViewGroup.LayoutParams prevParams;
  private ViewGroup.LayoutParams counterParams;
  private ViewGroup.LayoutParams nextParams;
  private GuideContents contents;
  private int count;
  private int index;
  private boolean ready;
  private volatile boolean destroyed;
  /**
   * Incremented by show, render and onDestroy. A render captures the value as a token and drops
   * its result if the value has moved on. Touches also snapshot it, so a tap that began before a
   * navigation is ignored.
   */
  private volatile int generation;
  private boolean compactLandscape;
  private float documentFooterHeight;
  private boolean knownGuide;

  private List<GuideLinks.Link> links = new ArrayList<>();
  /**
   * Index of the page whose render is still pending, or -1 when none is. While it is 0 or more,
   * prev, next and link taps are blocked.
   */
  private int requested = -1;
  private String anchor;
  /**
   * Stack of page indexes used by the back button. go caps it at 200 entries, and it is cleared
   * whenever the native contents page is shown.
   */
  private final ArrayList<Integer> trail = new ArrayList<>();
  /**
   * The saved-state bundle, consumed once: either by open when it restores the contents list, or
   * by setPage when it restores zoom and scroll on a document page.
   */
  private Bundle restoredView;

  /**
   * Subtracts the 4dp inset on each side that onDraw applies, keeps the result at least 1, and
   * caps it at 820dp. Example at density 2: a 1000px view gives 984, which is under the 1640px
   * cap, so 984.
   */
  private int rasterWidth() {
    int available = Math.max(1, page.getWidth() - dp(8));
    return Math.min(available, dp(MAX_DOCUMENT_WIDTH_DP));
  }

  /**
   * Returns the plain 820dp ceiling until a page is measured and loaded. naturalWidth is the width
   * at which the page content (footer band excluded) exactly fills the view height. Example in
   * portrait: view height 1600, pageW 595, contentHeight 842 gives 1600 × 595 / 842 ≈ 1131. That
   * is at least the limit of 74% × 1000 = 740, so the method returns min(1000, 1131) = 1000.
   */
  private int maxDocumentWidth() {
    int ceiling = dp(MAX_DOCUMENT_WIDTH_DP);
    if (page == null || page.getHeight() <= 0 || page.getWidth() <= 0 || !page.hasPage()) {
      return ceiling;
    }
    int available = Math.min(ceiling, Math.max(1, page.getWidth() - dp(8)));
    boolean landscape = getResources().getConfiguration().orientation
        == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    float pageHeightPixels = page.getHeight() * Math.max(1f, page.pageW);
    int naturalWidth = Math.round(pageHeightPixels / page.contentHeight());
    int narrowRatioLimit = landscape ? dp(270) : Math.round(available * 0.74f);
    if (naturalWidth >= narrowRatioLimit) return Math.min(available, naturalWidth);

    // For a recognised guide the value comes from the per-page table. Otherwise it is 345 in
    // landscape, and 0 in portrait, which makes the method return the full available width.
    float firstScreenPt = knownGuide && count == FIRST_SCREEN_PT.length && index >= 0 && index < count
        ? FIRST_SCREEN_PT[index] + 8f
        : (landscape ? 345f : 0f);
    if (firstScreenPt <= 0f) return available;

    // Width at which the page's first screen fits, bounded below by the orientation minimum.
    int minimum = Math.max(Math.min(available, landscape ? dp(250) : narrowRatioLimit), Math.min(available,
        Math.round(pageHeightPixels / firstScreenPt)));
    return minimum;
  }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // A fresh launch starts at the intent's start_page. A restore uses the saved page, which
    // already reflects any anchor, so the anchor is read only on a fresh launch.
    index = state == null ? getIntent().getIntExtra("start_page", 0)
        : state.getInt("page", 0);
    anchor = state == null ? getIntent().getStringExtra(EXTRA_ANCHOR) : null;
    restoredView = state;
    if (state != null && state.getIntegerArrayList("trail") != null) trail.addAll(state.getIntegerArrayList("trail"));
    getWindow().setStatusBarColor(TOP);
    getWindow().setNavigationBarColor(BOTTOM);
    // The window draws behind the status and navigation bars. The insets listener below pads root
    // by the system insets so the header and footer are not covered.
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    ThemeBackground.apply(this, root);
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    FrameLayout headerFrame = new FrameLayout(this);
    // The first callback finishes the activity only when the guide is loaded, no render is pending
    // and page 0 is showing; otherwise it goes to GuideNavigation.home(). The second callback
    // always finishes.
    headerFrame.addView(new GuideHeader(this,
        () -> {
          if (ready && requested < 0 && index == 0) PageTransitions.finish(this);
          else show(GuideNavigation.home());
        },
        () -> PageTransitions.finish(this)),
        new FrameLayout.LayoutParams(-1, -1));
    inlineTitle = new TextView(this);
    inlineTitle.setText(GuideTexts.title(this));
    inlineTitle.setTextSize(18);
    inlineTitle.setTextColor(TEXT);
    inlineTitle.setTypeface(null, Typeface.BOLD);
    inlineTitle.setIncludeFontPadding(false);
    inlineTitle.setSingleLine(true);
    inlineTitle.setVisibility(View.GONE);
    FrameLayout.LayoutParams inlineTitleLayout = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    headerFrame.addView(inlineTitle, inlineTitleLayout);
    root.addView(headerFrame, new LinearLayout.LayoutParams(-1, dp(56)));
    LinearLayout sectionHeader = sectionHeading();
    root.addView(sectionHeader, new LinearLayout.LayoutParams(-1, -2));

    FrameLayout pageFrame = new FrameLayout(this);
    pageFrame.setPadding(0, 0, 0, dp(10));
    pageFrame.setClipChildren(true);
    pageFrame.setClipToPadding(true);
    page = new PdfPageView();
    // openSection goes through go, so jumping from the contents list adds the contents page to the
    // back trail.
    contents = new GuideContents(this, new GuideContents.Listener() {
      @Override public void openSection(int target) { go(target); }
      @Override public void changed() { updateNavigation(); }
    });
    pageFrame.addView(page, new FrameLayout.LayoutParams(-1, -1));
    pageFrame.addView(contents, new FrameLayout.LayoutParams(-1, -1));
    contents.setVisibility(View.GONE);
    LinearLayout viewportBody = new LinearLayout(this);
    sideLeft = new FrameLayout(this);
    sideLeft.setPadding(dp(8), 0, dp(4), 0);
    sideLeft.setVisibility(View.GONE);
    sideRight = new LinearLayout(this);
    sideRight.setOrientation(LinearLayout.VERTICAL);
    sideRight.setGravity(Gravity.CENTER_VERTICAL);
    sideRight.setPadding(dp(4), 0, dp(8), 0);
    sideRight.setVisibility(View.GONE);
    // The two 136dp side columns stay hidden until compact landscape. The page frame has weight 1
    // and takes the remaining width.
    viewportBody.addView(sideLeft, new LinearLayout.LayoutParams(dp(136), -1));
    viewportBody.addView(pageFrame, new LinearLayout.LayoutParams(0, -1, 1));
    viewportBody.addView(sideRight, new LinearLayout.LayoutParams(dp(136), -1));
    root.addView(viewportBody, new LinearLayout.LayoutParams(-1, 0, 1));
    scrollHint = new TextView(this);
    scrollHint.setText(GuideTexts.scroll(this));
    scrollHint.setTextSize(14);
    scrollHint.setTextColor(0xFF365B77);
    scrollHint.setGravity(Gravity.CENTER);
    scrollHint.setIncludeFontPadding(false);
    scrollHint.setVisibility(View.GONE);
    scrollHint.setMinHeight(dp(20));
    root.addView(scrollHint, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout nav = documentNavigation();
    navigationRow = nav;
    root.addView(nav, new LinearLayout.LayoutParams(-1, dp(56)));
    View footer = GuideChrome.footer(this);
    root.addView(footer, new LinearLayout.LayoutParams(-1, dp(56)));

    // Runs after every layout. Compact landscape means landscape orientation, usable height under
    // 900dp, width of at least 600dp and a font scale of at most 1.3. The title swap and the
    // button move happen only when that state flips. They are posted so the buttons are reparented
    // after the current layout pass, and the page is refit to the new width.
    root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      int usableHeight = root.getHeight() - root.getPaddingTop() - root.getPaddingBottom();
      boolean managedHeight = getResources().getConfiguration().orientation
          == android.content.res.Configuration.ORIENTATION_LANDSCAPE && usableHeight < dp(288);
      boolean landscapeConstrained = getResources().getConfiguration().orientation
          == android.content.res.Configuration.ORIENTATION_LANDSCAPE && usableHeight < dp(900)
          && root.getWidth() >= dp(600) && getResources().getConfiguration().fontScale <= 1.3f;
      if (landscapeConstrained != compactLandscape) {
        compactLandscape = landscapeConstrained;
        sectionHeader.setVisibility(compactLandscape ? View.GONE : View.VISIBLE);
        inlineTitle.setVisibility(compactLandscape ? View.VISIBLE : View.GONE);
        root.post(() -> {
          if (!destroyed && page != null) {
            sideNavigation(compactLandscape);
            page.refit();
          }
        });
      }
      // Each setter is guarded by a comparison with the current value. Otherwise every padding or
      // layout-params change would request a new layout, and that layout would run this listener
      // again without end.
      int headerPadding = managedHeight ? 0 : dp(2);
      if (sectionHeader.getPaddingTop() != headerPadding) {
        sectionHeader.setPadding(dp(8), headerPadding, dp(8), headerPadding);
      }
      int headerTargetHeight = dp(managedHeight ? 48 : 52);
      if (sectionHeader.getMinimumHeight() != headerTargetHeight) {
        sectionHeader.setMinimumHeight(headerTargetHeight);
      }
      int navHeight = dp(landscapeConstrained ? 48 : 56);
      int footerHeight = dp(landscapeConstrained ? 48 : 56);
      int footerTop = landscapeConstrained ? 0 : dp(8);
      if (footer.getPaddingTop() != footerTop) footer.setPadding(footer.getPaddingLeft(), footerTop,
          footer.getPaddingRight(), 0);
      if (nav.getLayoutParams().height != navHeight) nav.setLayoutParams(new LinearLayout.LayoutParams(-1, navHeight));
      if (footer.getLayoutParams().height != footerHeight) footer.setLayoutParams(
          new LinearLayout.LayoutParams(-1, footerHeight));
    });
    setContentView(root);
    // The file is opened only after the view tree exists, because open posts show, which needs
    // page and contents.
    root.requestApplyInsets();
    updateNavigation();
    pdf.execute(() -> open(getIntent().getStringExtra(EXTRA_PATH)));
  }

  private LinearLayout sectionHeading() {
    LinearLayout heading = new LinearLayout(this);
    heading.setMinimumHeight(dp(52));
    heading.setGravity(Gravity.CENTER_VERTICAL);
    heading.setPadding(dp(8), dp(2), dp(8), dp(2));
    TextView title = new TextView(this);
    title.setText(GuideTexts.title(this));
    title.setTextSize(20);
    title.setTextColor(TEXT);
    title.setTypeface(null, Typeface.BOLD);
    title.setGravity(Gravity.CENTER);
    title.setIncludeFontPadding(false);
    title.setMinHeight(dp(48));
    heading.addView(title, new LinearLayout.LayoutParams(-1, -2));
    return heading;
  }

  /**
   * Does nothing when the side columns already match enabled. The first call saves the row's
   * original layout params so the buttons can return with the same weights and margins. Each
   * button is detached from its current parent first, because a view can have only one parent.
   */
  private void sideNavigation(boolean enabled) {
    if (navigationRow == null || (sideLeft.getVisibility() == View.VISIBLE) == enabled) return;
    if (prevParams == null) {
      prevParams = prev.getLayoutParams();
      counterParams = counter.getLayoutParams();
      nextParams = next.getLayoutParams();
    }
    ((ViewGroup) prev.getParent()).removeView(prev);
    ((ViewGroup) counter.getParent()).removeView(counter);
    ((ViewGroup) next.getParent()).removeView(next);
    if (enabled) {
      sideLeft.addView(prev, new FrameLayout.LayoutParams(-1, dp(48), Gravity.CENTER_VERTICAL));
      sideRight.addView(counter, new LinearLayout.LayoutParams(-1, dp(48)));
      LinearLayout.LayoutParams below = new LinearLayout.LayoutParams(-1, dp(48));
      below.topMargin = dp(8);
      sideRight.addView(next, below);
    } else {
      navigationRow.addView(prev, prevParams);
      navigationRow.addView(counter, counterParams);
      navigationRow.addView(next, nextParams);
    }
    navigationRow.setVisibility(enabled ? View.GONE : View.VISIBLE);
    sideLeft.setVisibility(enabled ? View.VISIBLE : View.GONE);
    sideRight.setVisibility(enabled ? View.VISIBLE : View.GONE);
  }

  private LinearLayout documentNavigation() {
    LinearLayout nav = new LinearLayout(this);
    nav.setGravity(Gravity.CENTER_VERTICAL);
    nav.setPadding(dp(8), 0, dp(8), 0);
    prev = DratavioVisualPolicy.navigationButton(this,
        words("← Назад", "← Назад", "← Wstecz", "← Back"),
        translate("back"), this::previousPage);
    next = DratavioVisualPolicy.navigationButton(this,
        words("Вперёд →", "Далі →", "Dalej →", "Next →"),
        words("Следующая страница", "Наступна сторінка", "Następna strona", "Next page"),
        this::nextPage);
    GradientDrawable nextBackground = new GradientDrawable();
    nextBackground.setColor(0xFF2271B1);
    nextBackground.setCornerRadius(dp(17));
    next.setBackground(nextBackground);
    next.setTextColor(0xFFFFFFFF);
    GuideNavStyle.button(prev);
    GuideNavStyle.button(next);
    counter = new Button(this);
    counter.setTextColor(0xFF47637D);
    counter.setAllCaps(false);
    counter.setTypeface(null, Typeface.NORMAL);
    counter.setGravity(Gravity.CENTER);
    counter.setIncludeFontPadding(false);
    counter.setPadding(0, 0, 0, 0);
    counter.setMinWidth(0);
    counter.setMinimumWidth(0);
    counter.setMinimumHeight(dp(48));
    counter.setBackgroundColor(0);
    counter.setBackgroundTintList(null);
    counter.setStateListAnimator(null);
    counter.setElevation(0);
    GuideNavStyle.counter(counter);
    // Jumps to page 0 with show instead of go, so no trail entry is added. For a recognised guide
    // show(0) also clears the trail.
    com.dratavio.share.plus.PageTransitions.setClick(counter, view -> show(0));
    LinearLayout.LayoutParams prevLp = new LinearLayout.LayoutParams(0, dp(48), 1);
    prevLp.rightMargin = dp(4);
    // The counter gets a weight of 1.12, against 1 for each arrow button, so it is slightly wider.
    // Its 4dp margins on both sides pair with the inner margins of prev and next.
    LinearLayout.LayoutParams counterLp = new LinearLayout.LayoutParams(0, dp(48), 1.12f);
    counterLp.leftMargin = counterLp.rightMargin = dp(4);
    LinearLayout.LayoutParams nextLp = new LinearLayout.LayoutParams(0, dp(48), 1);
    nextLp.leftMargin = dp(4);
    nav.addView(prev, prevLp);
    nav.addView(counter, counterLp);
    nav.addView(next, nextLp);
    return nav;
  }

  /**
   * Example: at density 2.625, dp(56) = 147 pixels.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private String translate(String key) { return Texts.t(this, key); }
  private String language() { return Texts.language(this); }
  private boolean nativeContentsPage() { return knownGuide && index == 0; }
  /**
   * Both "uk" and "ua" select the Ukrainian text. Any language not listed falls back to English.
   */
  private String words(String ru, String uk, String pl, String en) {
    String language = language();
    if ("uk".equals(language) || "ua".equals(language)) return uk;
    if ("pl".equals(language)) return pl;
    if ("ru".equals(language)) return ru;
    return en;
  }

  /**
   * The true flag allows one fallback to the bundled copy. That fallback is always opened with
   * false, so it can never fall back again.
   */
  private void open(String path) { open(path, true); }

  /**
   * Runs on the executor. It reads the whole file into memory to parse links and check its
   * identity, then reopens the same file through a ParcelFileDescriptor for rendering. Every
   * change to UI state is posted to the main thread.
   */
  private void open(String path, boolean allowRead) {
    try {
      // A null path becomes an empty File. It fails isFile, and the resulting exception leads to
      // the bundled fallback.
      File file = new File(path == null ? "" : path);
      if (!file.isFile() || file.length() <= 0 || file.length() > MAX_BYTES) {
        throw new IllegalArgumentException("GUIDE_MISSING"); }
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      try (FileInputStream input = new FileInputStream(file)) {
        byte[] data = new byte[16384];
        int read;
        while ((read = input.read(data)) != -1) {
          if (buffer.size() + (long) read > MAX_BYTES) {
            throw new IllegalArgumentException("GUIDE_TOO_LARGE");
          }
          buffer.write(data, 0, read);
        }
      }
      byte[] bytes = buffer.toByteArray();
      // A superseded guide is swapped for the bundled copy, unless the bundled copy is the very
      // file already being read.
      if (allowRead && BundledGuide.isSupersededGuide(bytes)) {
        File fallback = BundledGuide.bundledFile(this);
        if (fallback != null && !fallback.getPath().equals(path)) { open(fallback.getPath(), false); return; }
      }
      List<GuideLinks.Link> parsed = GuideLinks.parse(bytes);
      boolean reviewedGuide = BundledGuide.isReviewedGuide(bytes);
      descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      renderer = new PdfRenderer(descriptor);
      int loadedCount = renderer.getPageCount();
      if (loadedCount <= 0) throw new IllegalArgumentException("GUIDE_EMPTY");
      // The page count and links are applied only on the main thread. If the activity was
      // destroyed meanwhile, the post does nothing.
      ui.post(() -> {
        if (destroyed) return;
        links = parsed;
        count = loadedCount;
        ready = true;
        knownGuide = GuideDocumentPolicy.usesNativeContents(reviewedGuide, parsed, loadedCount);
        documentFooterHeight = GuideDocumentPolicy.footerHeight(parsed, loadedCount);
        // An anchor that resolves to no page keeps the start index. The anchor is then cleared so
        // it applies only once.
        if (anchor != null) {
          int anchored = GuideLinks.pageOfAnchor(links, anchor);
          if (anchored >= 0) index = anchored;
          anchor = null;
        }
        // Clamps the start page. Example: start_page 50 with 41 pages gives 40, and a negative
        // value gives 0.
        index = Math.max(0, Math.min(count - 1, index));
        // The contents position is read before show. restoredView is cleared here only when the
        // contents page is showing; on a document page it stays for setPage, which reads the
        // viewport keys.
        int contentsScroll = restoredView == null ? 0 : restoredView.getInt("contents_scroll", 0);
        int contentsEntry = restoredView == null ? -1 : restoredView.getInt("contents_entry", -1);
        show(index);
        if (nativeContentsPage()) {
          if (restoredView != null && restoredView.containsKey("contents_width")) {
            contents.restorePosition(contentsScroll, restoredView.getInt("contents_width", 0),
                restoredView.getFloat("contents_font", 1f), Math.max(0, contentsEntry),
                restoredView.getFloat("contents_offset_fraction", 0f));
          } else if (contentsEntry >= 0) {
            contents.selectEntry(contentsEntry);
          }
          restoredView = null;
        }
      });
    } catch (Exception | OutOfMemoryError error) {
      try { if (renderer != null) renderer.close(); } catch (Exception ignored) {}
      try { if (descriptor != null) descriptor.close(); } catch (Exception ignored) {}
      renderer = null; descriptor = null;
      // On the first attempt the bundled copy is tried, with a toast saying so. If that is
      // impossible, or the fallback itself fails, an error toast is shown and the activity
      // finishes.
      if (allowRead && !destroyed) {
        File fallback = BundledGuide.bundledFile(this);
        if (fallback != null && !fallback.getPath().equals(path)) {
          ui.post(() -> {
            if (!destroyed) Toast.makeText(this, words(
                "Внешняя инструкция не открылась. Открыта встроенная копия.",
                "Зовнішня інструкція не відкрилась. Відкрито вбудовану копію.",
                "Nie można otworzyć pliku zewnętrznego. Otworzono kopię w aplikacji.",
                "The external guide could not be opened. Using the bundled copy."),
                Toast.LENGTH_LONG).show();
          });
          open(fallback.getPath(), false); return;
        }
      }
      ui.post(() -> { if (!destroyed) { Toast.makeText(this, translate("guide_error"), Toast.LENGTH_LONG).show(); PageTransitions.finish(this); } });
    }
  }

  /**
   * The trail records the pending page if one exists, so rapid taps push the page the user was
   * heading to. Navigating to the same page adds nothing. Past 200 entries the oldest is dropped.
   */
  private void go(int target) {
    if (!ready || destroyed || target < 0 || target >= count) return;
    int base = requested >= 0 ? requested : index;
    if (target != base) {
      trail.add(base);
      if (trail.size() > 200) trail.remove(0);
    }
    show(target);
  }

  /**
   * Incrementing generation voids any render still in flight. Page 0 of a recognised guide shows
   * the native contents with no render. Otherwise the page is marked requested and the scroll is
   * reset if the same page is already on screen. The render is posted so it runs once the view has
   * a size.
   */
  private void show(int target) {
    if (!ready || destroyed || target < 0 || target >= count) return;
    generation++;
    page.stopMotion();
    if (target == 0 && knownGuide) {
      trail.clear();
      requested = -1;
      index = 0;
      page.setVisibility(View.GONE);
      contents.setVisibility(View.VISIBLE);
      contents.first();
      updateNavigation();
      return;
    }
    requested = target;
    contents.setVisibility(View.GONE);
    page.setVisibility(View.VISIBLE);
    if (index == target && page.hasPage()) page.goToTop();
    updateNavigation();
    page.post(() -> render(target));
  }

  /**
   * Returns early if the page is hidden or has no size yet; onSizeChanged posts the render again
   * later. The requested check drops a posted render that a newer show has replaced.
   */
  private void render(int target) {
    if (!ready || destroyed || page.getVisibility() != View.VISIBLE || page.getWidth() <= 0
        || page.getHeight() <= 0 || target < 0 || (requested >= 0 && requested != target)) return;
    requested = target;
    int token = ++generation;
    // The width is read here, on the main thread, because the view's size must not be read from
    // the executor.
    int width = rasterWidth();
    pdf.execute(() -> {
      // A newer request or teardown makes this render obsolete.
      if (destroyed || token != generation || renderer == null) return;
      Bitmap bitmap = null;
      try (PdfRenderer.Page source = renderer.openPage(target)) {
        float pageW = source.getWidth();
        float pageH = source.getHeight();
        Runtime runtime = Runtime.getRuntime();
        // Free heap is the maximum heap minus what is in use. GuideRasterBudget.fit takes the page
        // size, the target width and both memory figures, and returns the bitmap size to allocate.
        long availableBytes = runtime.maxMemory()
            - (runtime.totalMemory() - runtime.freeMemory());
        GuideRasterBudget.Size raster = GuideRasterBudget.fit(pageW, pageH, width,
            runtime.maxMemory(), availableBytes);
        bitmap = Bitmap.createBitmap(raster.width, raster.height, Bitmap.Config.ARGB_8888);
        // The bitmap is filled with the top colour before rendering, so areas the PDF leaves
        // unpainted are not transparent.
        bitmap.eraseColor(TOP); source.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        Bitmap finished = bitmap;
        ui.post(() -> {
          // A stale result is recycled here, because nothing else holds a reference to it.
          if (destroyed || token != generation) { finished.recycle(); return; }
          // keepView is true when the same page is rendered again, for example after a resize, so
          // setPage keeps the current zoom and scroll instead of jumping to the top.
          boolean keepView = index == target && page.hasPage(); index = target; requested = -1;
          page.setPage(finished, pageW, pageH, keepView); updateNavigation();
        });
      } catch (Exception | OutOfMemoryError error) {
        if (bitmap != null) bitmap.recycle();
        // Clearing requested re-enables navigation after a failed render. An outdated failure is
        // ignored, like an outdated success.
        ui.post(() -> {
          if (!destroyed && token == generation) {
            requested = -1;
            updateNavigation();
            Toast.makeText(this, translate("guide_error"), Toast.LENGTH_SHORT).show();
          }
        });
      }
    });
  }

  /**
   * Pops the trail with show rather than go, so the popped page is not pushed again. With an empty
   * trail, a recognised guide goes home and any other guide goes to
   * GuideNavigation.previous(index).
   */
  private void previousPage() {
    if (!ready || requested >= 0 || index == 0) return;
    show(!trail.isEmpty() ? trail.remove(trail.size() - 1)
        : (knownGuide ? GuideNavigation.home() : GuideNavigation.previous(index)));
  }

  /**
   * Goes through go, so the current page is pushed onto the trail.
   */
  private void nextPage() {
    if (!ready || requested >= 0 || index + 1 >= count) return;
    go(GuideNavigation.next(index, count));
  }

  private void updateNavigation() {
    if (counter == null) return;
    // Example: on page 3 of 41 the counter reads "Contents" over "3 / 41". Before the file loads
    // it reads "1 / …".
    String pageText = (index + 1) + " / " + (count == 0 ? "…" : count);
    String label = words("Содержание", "Зміст", "Spis treści", "Contents");
    SpannableString text = new SpannableString(label + "\n" + pageText);
    text.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    text.setSpan(new RelativeSizeSpan(1.0714285f), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    text.setSpan(new ForegroundColorSpan(0xFF1476B2), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    counter.setText(text);
    GuideNavStyle.refreshCounter(counter);
    counter.setContentDescription(label + ", " + pageText);
    // This local shadows the field. prev and next are disabled while a render is pending, but the
    // counter is enabled whenever the guide is loaded.
    boolean ready = this.ready && requested < 0;
    boolean previousInPlace = index > 0;
    boolean canAdvance = index + 1 < count;
    // prev is made INVISIBLE rather than GONE on the first page, so the row keeps its spacing.
    prev.setVisibility(previousInPlace ? View.VISIBLE : View.INVISIBLE);
    prev.setEnabled(ready && previousInPlace);
    next.setEnabled(ready && canAdvance);
    next.setAlpha(ready && canAdvance ? 1f : .45f);
    counter.setEnabled(this.ready);
    if (page != null) page.setContentDescription(translate("guide_title") + " " + pageText);
    updateScrollHint();
  }

  private void updateScrollHint() {
    if (scrollHint == null) return;
    // The hint's own height is passed in while it is visible, so the decision accounts for the
    // space it occupies. The hint is never shown in compact landscape.
    int indicatorHeight = scrollHint.getVisibility() == View.VISIBLE ? scrollHint.getHeight() : 0;
    boolean scrollable = nativeContentsPage()
        ? contents.needsScrolling(indicatorHeight)
        : page.hasPage() && GuideReadingLayout.needsScroll(page.contentHeight() * page.geometry.scale,
            page.getHeight(), indicatorHeight, dp(1));
    int visibility = ready && scrollable && !compactLandscape ? View.VISIBLE : View.GONE;
    if (scrollHint.getVisibility() != visibility) scrollHint.setVisibility(visibility);
  }

  /**
   * x and y are in PDF coordinates, with the origin at the bottom. Taps whose y lies within the
   * footer band's height from the page bottom are ignored, as are taps on the contents page and
   * taps while a render is pending.
   */
  private void tap(float x, float y, float slop) {
    if (!ready || requested >= 0 || nativeContentsPage()
        || (y <= page.navigationHeight())) return;
    GuideLinks.Link link = GuideLinks.find(links, index, x, y, slop);
    if (link == null) return;
    // A link with no URL jumps inside the guide. A link with a URL is opened with ACTION_VIEW, and
    // if no app can open it, the URL is shown as a toast instead.
    if (link.url == null) { go(link.target); return; }
    try { com.dratavio.share.plus.PageTransitions.start(this, new Intent(Intent.ACTION_VIEW, Uri.parse(link.url))); }
    catch (Exception ignored) { Toast.makeText(this, link.url, Toast.LENGTH_LONG).show(); }
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    // Saves the pending page if there is one, so a restore lands where the user was heading.
    super.onSaveInstanceState(outState); outState.putInt("page", requested >= 0 ? requested : index);
    outState.putIntegerArrayList("trail", trail);
    outState.putInt("contents_scroll", contents.scrollPosition());
    outState.putInt("contents_entry", contents.firstEntry());
    outState.putInt("contents_width", contents.getWidth());
    outState.putFloat("contents_font", getResources().getConfiguration().fontScale);
    outState.putFloat("contents_offset_fraction", contents.entryOffsetFraction());
    // The viewport is saved only when the page on screen is the page wanted. It is stored as the
    // top in page units, the zoom, and the centre x as a fraction of page width. setPage applies
    // it only when viewport_page matches.
    if (!nativeContentsPage() && page.hasPage() && (requested < 0 || requested == index)) {
      outState.putInt("viewport_page", index);
      outState.putFloat("guide_top_pdf", page.geometry.pageY(0));
      outState.putFloat("guide_zoom", page.geometry.zoom);
      outState.putFloat("guide_center_x", page.geometry.pageX(page.geometry.viewWidth / 2f) / page.pageW);
    }
  }
  /**
   * Setting destroyed and bumping generation makes every posted callback and queued render return
   * early. The close is queued on the executor, so it runs after any render in progress. shutdown
   * still lets the queued tasks run.
   */
  @Override protected void onDestroy() {
    destroyed = true; generation++;
    if (page != null) page.release();
    pdf.execute(() -> {
      try { if (renderer != null) renderer.close(); } catch (Exception ignored) {}
      try { if (descriptor != null) descriptor.close(); } catch (Exception ignored) {}
    });
    pdf.shutdown(); super.onDestroy();
  }

  @Override public void onBackPressed() {
    com.dratavio.share.plus.PageTransitions.nativeBack(this, "dratavioTransitionOriginal_onBackPressed");
  }
  /**
   * Calls the platform Activity back handling, bypassing this class's override.
   */
  public void dratavioTransitionOriginal_onBackPressed() { super.onBackPressed(); }

  /**
   * Draws the bitmap at page-unit size, scaled by geometry.scale and shifted by the 4dp inset and
   * the geometry offsets. Pinch, pan, fling and double tap all change the geometry and then call
   * changed().
   */
  private final class PdfPageView extends View {
    private final GuideViewport geometry = new GuideViewport();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint indicator = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller fling;
    private final ScaleGestureDetector scaling;
    private final GestureDetector gestures;
    private Bitmap bitmap;
    private float pageW;
    private float pageH;
    private boolean multiTouch;
    /**
     * touchPage and touchGeneration are snapshotted on ACTION_DOWN. A confirmed single tap is
     * dropped if the page or generation has changed since, so a tap is never applied to a
     * different page.
     */
    private int touchPage;
    private int touchGeneration;
    /**
     * Set by onSingleTapConfirmed and consumed by performClick. A click that arrives without it,
     * such as one from accessibility, triggers no link lookup.
     */
    private boolean pendingClick;
    private float clickX;
    private float clickY;

    PdfPageView() {
      super(GuideActivity.this);
      fling = new OverScroller(GuideActivity.this);
      setClickable(true);
      setFocusable(true);
      indicator.setColor(0x802271B1);
      scaling = new ScaleGestureDetector(GuideActivity.this,
          new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
              stopMotion();
              multiTouch = true;
              // Returning false when no bitmap exists keeps the scale gesture from starting.
              return bitmap != null;
            }
            @Override public boolean onScale(ScaleGestureDetector detector) {
              // The focus x is shifted by 4dp to match the translate in onDraw, so zooming stays
              // centred under the fingers.
              geometry.zoomBy(detector.getScaleFactor(), detector.getFocusX() - dp(4), detector.getFocusY());
              changed();
              return true;
            }
          });
      // Quick scale is disabled so a double tap reaches onDoubleTap instead of starting a
      // drag-to-zoom.
      scaling.setQuickScaleEnabled(false);
      gestures = new GestureDetector(GuideActivity.this,
          new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { stopMotion(); return true; }
            @Override public boolean onScroll(MotionEvent first, MotionEvent current, float dx, float dy) {
              if (bitmap == null || scaling.isInProgress()) return true;
              geometry.pan(-dx, -dy); changed(); return true;
            }
            @Override public boolean onFling(MotionEvent first, MotionEvent last, float vx, float vy) {
              if (bitmap == null || multiTouch) return false;
              // The offsets run from geometry.minX() and minY() up to 0, so the fling is confined
              // to that range.
              fling.fling(Math.round(geometry.x), Math.round(geometry.y), Math.round(vx), Math.round(vy),
                  Math.round(geometry.minX()), 0, Math.round(geometry.minY()), 0);
              postInvalidateOnAnimation(); return true;
            }
            @Override public boolean onDoubleTap(MotionEvent event) {
              if (bitmap == null) return false;
              // Toggles between 1× and 2×. The factor is the target zoom divided by the current
              // one. Example: zoom 1 gives factor 2, and zoom 2.5 gives 1 / 2.5 = 0.4.
              stopMotion(); geometry.zoomBy((geometry.zoom > 1.05f ? 1f : 2f) / geometry.zoom,
                  event.getX() - dp(4), event.getY());
              changed(); return true;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
              if (bitmap == null || multiTouch || touchPage != index || touchGeneration != generation
                  || requested >= 0) return false;
              clickX = event.getX(); clickY = event.getY();
              pendingClick = true; return performClick();
            }
          });
    }

    boolean hasPage() { return bitmap != null; }
    /**
     * The footer band comes from GuideDocumentPolicy, bounded by the page size. contentHeight
     * excludes it and is at least 1, which avoids dividing by zero in maxDocumentWidth and
     * setPage.
     */
    float navigationHeight() { return GuideDocumentPolicy.boundedFooterHeight(
        documentFooterHeight, pageW, pageH); }
    float contentHeight() { return Math.max(1f, pageH - navigationHeight()); }
    void stopMotion() { fling.abortAnimation(); pendingClick = false; }
    void goToTop() { stopMotion(); geometry.reset(Math.max(1, getWidth() - dp(8)),
        Math.max(1, getHeight()), pageW, contentHeight(), maxDocumentWidth()); changed(); }
    void changed() { invalidate(); updateScrollHint(); }

    /**
     * Keeps the page but resizes the geometry to the new width and maximum document width, for
     * example after the side columns appear.
     */
    void refit() {
      if (bitmap == null || getWidth() <= 0 || getHeight() <= 0) return;
      stopMotion(); geometry.resize(Math.max(1, getWidth() - dp(8)), Math.max(1, getHeight()),
          maxDocumentWidth()); changed();
    }

    /**
     * The old top, zoom and centre are captured before pageW is replaced, because oldCenterX
     * divides by the previous page width. A restored bundle overrides them only for the matching
     * page. It is cleared either way, so later pages never reuse it.
     */
    void setPage(Bitmap value, float width, float height, boolean preserve) {
      stopMotion();
      float oldTop = preserve ? geometry.pageY(0) : 0;
      float oldZoom = preserve ? geometry.zoom : 1;
      float oldCenterX = preserve ? geometry.pageX(geometry.viewWidth / 2f) / pageW : 0.5f;
      bitmap = value; pageW = width; pageH = height;
      if (restoredView != null) {
        if (restoredView.getInt("viewport_page", -1) == index) {
          // Falls back to viewport_top, a fraction of page height, when guide_top_pdf was not
          // saved.
          oldTop = restoredView.containsKey("guide_top_pdf") ? restoredView.getFloat("guide_top_pdf", 0)
              : restoredView.getFloat("viewport_top", 0) * height;
          oldZoom = restoredView.getFloat("guide_zoom", 1);
          oldCenterX = restoredView.getFloat("guide_center_x", 0.5f);
        }
        restoredView = null;
      }
      geometry.reset(Math.max(1, getWidth() - dp(8)), Math.max(1, getHeight()), pageW,
          contentHeight(), maxDocumentWidth());
      // The top is passed as a fraction of content height. Example: top 421 on content 842
      // restores to 0.5.
      geometry.restore(oldZoom, oldCenterX, oldTop / contentHeight());
      changed();
    }

    /**
     * A size change re-renders the page being shown or requested, because the raster width follows
     * the view width.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight); stopMotion();
      if (bitmap != null) geometry.resize(Math.max(1, width - dp(8)), Math.max(1, height),
          maxDocumentWidth());
      if (ready && getVisibility() == View.VISIBLE && width > 0 && height > 0) {
        int target = requested >= 0 ? requested : index;
        if (target >= 0) post(() -> render(target));
      }
      updateNavigation();
    }

    /**
     * Each fling frame copies the scroller position into the geometry and clamps it, so the page
     * never overshoots its bounds.
     */
    @Override public void computeScroll() {
      if (fling.computeScrollOffset()) {
        geometry.x = fling.getCurrX(); geometry.y = fling.getCurrY();
        geometry.clamp(); changed(); postInvalidateOnAnimation();
      }
    }

    /**
     * The scroll range is the rendered content height, never less than the view, and the offset is
     * -y. Together they size the platform scroll state for this view.
     */
    @Override protected int computeVerticalScrollRange() {
      return Math.max(getHeight(), Math.round(contentHeight() * geometry.scale));
    }

    @Override protected int computeVerticalScrollExtent() { return getHeight(); }

    @Override protected int computeVerticalScrollOffset() {
      return Math.max(0, Math.round(-geometry.y));
    }

    /**
     * The clip, in page units, hides the footer band. The bitmap is stretched to pageW × pageH
     * page units whatever its pixel size.
     */
    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (bitmap == null || bitmap.isRecycled()) return;
      canvas.save();
      canvas.translate(dp(4) + geometry.x, geometry.y);
      canvas.scale(geometry.scale, geometry.scale);
      canvas.clipRect(0, 0, pageW, contentHeight());
      canvas.drawBitmap(bitmap, null, new RectF(0, 0, pageW, pageH), paint);
      canvas.restore();
      float renderedHeight = contentHeight() * geometry.scale;
      float viewHeight = getHeight();
      if (renderedHeight > viewHeight + dp(1)) {
        // Example at density 2: view 1000, rendered 4000. The track is 984 and the length is
        // max(64, 984 × 1000 / 4000) = 246. With y = -1500, progress is 1500 / 3000 = 0.5, so top
        // = 8 + (984 − 246) × 0.5 = 377.
        float track = viewHeight - dp(8);
        float length = Math.max(dp(32), track * viewHeight / renderedHeight);
        float progress = Math.max(0f, Math.min(1f,
            -geometry.y / (renderedHeight - viewHeight)));
        float top = dp(4) + (track - length) * progress;
        canvas.drawRoundRect(getWidth() - dp(5), top, getWidth() - dp(2), top + length,
            dp(2), dp(2), indicator);
      }
    }

    /**
     * Always returns true, so the view keeps receiving the whole gesture. Any second pointer marks
     * the gesture as multi-touch, which blocks taps and flings.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        multiTouch = false; touchPage = index; touchGeneration = generation;
      }
      if (event.getPointerCount() > 1) multiTouch = true;
      scaling.onTouchEvent(event); gestures.onTouchEvent(event);
      if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) stopMotion();
      return true;
    }

    @Override public boolean performClick() {
      super.performClick();
      if (pendingClick) {
        pendingClick = false;
        // Converts view coordinates to page units, then flips y to the bottom-origin system the
        // links use. The slop is min(4, 3dp / scale) page units; at density 2 and scale 1.5 that
        // is min(4, 6 / 1.5) = 4.
        float documentX = geometry.pageX(clickX - dp(4));
        float documentY = geometry.pageY(clickY);
        if (documentX >= 0 && documentX <= pageW && documentY >= 0
            && documentY < contentHeight()) {
          tap(documentX, pageH - documentY, Math.min(4f, dp(3) / geometry.scale));
        }
      }
      return true;
    }

    /**
     * Scroll actions are offered only in the directions that still have room, since y ranges from
     * minY() up to 0.
     */
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
      super.onInitializeAccessibilityNodeInfo(info);
      info.setScrollable(geometry.minY() < 0);
      if (geometry.y > geometry.minY())
          info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
      if (geometry.y < 0)
          info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
    }

    @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
      if (bitmap == null || (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
          && action != AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) {
        return super.performAccessibilityAction(action, arguments);
      }
      float old = geometry.y;
      stopMotion();
      // Each accessibility scroll moves 80% of the view height. The method reports success only if
      // the clamped position actually changed.
      geometry.pan(0, getHeight()
          * (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? -.8f : .8f));
      changed();
      return old != geometry.y;
    }

    /**
     * Drops the bitmap reference without recycling it, and stops any fling.
     */
    void release() { stopMotion(); bitmap = null; }
  }
}
