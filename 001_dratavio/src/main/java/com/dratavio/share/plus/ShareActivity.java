/*
 * Lets the user open a file of favorites and trips, view its records as a checklist, and then
 * either share the checked ones or queue them for import into the navigation app. A received or
 * picked document is read on a worker thread and unpacked into JSON records. The records are
 * cached under a random session id, then shown as check boxes whose order matches items. The
 * checked records are either packed into a provider file and offered through the system share
 * chooser, or staged in the import queue before the navigation app is launched. A generation
 * counter makes stale background results be dropped whenever the screen changes. A history of up
 * to eight screen states drives back navigation and survives recreation through the saved-instance
 * bundle, with records reloaded from the session cache file.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.dratavio.plus.look.PointShare;
import com.dratavio.plus.look.ShareAuto;
import com.dratavio.plus.look.ShareNames;
import com.dratavio.share.Edition;
import com.dratavio.share.ShareFilesProvider;
import com.dratavio.share.core.Exchange;
import com.dratavio.share.core.Store;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class ShareActivity extends Activity {
  /**
   * Package of the navigation app; it is the target of browse requests, the signature check in
   * accept and openNavigation's launch intent.
   */
  public static final String IGO = "jp.pioneer.mbg.avicsync";
  /**
   * Request code of the document picker, matched again in onActivityResult.
   */
  private static final int PICK = 411;

  /**
   * shell is the whole page and root the column inside it; both are rebuilt from scratch by every
   * call to base.
   */
  private LinearLayout shell, root;
  private TextView status;
  private HomePulse homePulse;
  /**
   * Kept in the same order as boxes, because checkedIds and selected pair box i with item i.
   */
  private List<JSONObject> items = new ArrayList<>();
  private final List<CheckBox> boxes = new ArrayList<>();
  private CheckBox selectAll;
  /**
   * incoming picks the list's main action (stage vs send); busy makes buttons ignore clicks while
   * work runs; changingSelection mutes the per-box listeners during select-all.
   */
  private boolean incoming, busy, changingSelection;
  /**
   * Id of the cached session file for the current list; null means the home screen is shown.
   */
  private String session;
  /**
   * Raised on every screen change; background work captures it and applies its result only while
   * it is unchanged.
   */
  private int generation;
  /**
   * Back stack of earlier screens; remember keeps it at most eight entries long.
   */
  private final Deque<ScreenState> history = new ArrayDeque<>();

  private String t(String key, Object... values) { return ShareText.get(this, key, values); }

  /**
   * Collects identities of checked records; a record whose identity throws is left out, so the
   * result can be shorter than the number of checked boxes.
   */
  private String[] checkedIds() {
    ArrayList<String> values = new ArrayList<>();
    for (int i = 0; i < boxes.size() && i < items.size(); i++)
      if (boxes.get(i).isChecked()) try { values.add(Exchange.identity(items.get(i))); } catch (IOException ignored) { }
    return values.toArray(new String[0]);
  }

  /**
   * Copies the list container but shares the JSONObject records themselves with the live screen.
   */
  private ScreenState snapshot() { return new ScreenState(new ArrayList<>(items), incoming, session, checkedIds()); }

  /**
   * Drops the oldest entry once eight are stored, so a ninth push keeps entries two through nine.
   */
  private void remember(ScreenState state) {
    if (history.size() == 8) history.removeFirst();
    history.addLast(state);
  }

  /**
   * A null session means home; null items (a state restored from a bundle) means records must be
   * reloaded from the cache file; otherwise the stored list is redrawn at once.
   */
  private void restoreScreen(ScreenState state) {
    incoming = state.incoming; session = state.session; busy = false; boxes.clear();
    if (state.session == null) { home(); return; }
    items = state.items == null ? new ArrayList<>() : new ArrayList<>(state.items);
    if (state.items == null) loadSession(state.checked);
    else showItems(state.checked);
  }

  /**
   * Bumping generation first makes any load still running discard its result before the earlier
   * screen is shown; an empty history closes the activity.
   */
  private void back() {
    PageTransitions.manual(this, () -> {
      generation++; busy = false;
      if (history.isEmpty()) PageTransitions.finish(this);
      else restoreScreen(history.removeLast());
    });
  }

  @Override public void onBackPressed() { back(); }

  /**
   * When the edition is not full, history and any pending result are dropped and home is forced;
   * otherwise home is redrawn only if no list is open.
   */
  void modeChanged() { if (!Edition.full(this)) { generation++; history.clear(); home(); } else if (items.isEmpty()) home(); }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // From API 33 back gestures reach back() through the dispatcher; older versions use
    // onBackPressed.
    if (Build.VERSION.SDK_INT >= 33)
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    if (saved != null) {
      // Saved entries carry no records; restoreScreen later reloads them from their session files.
      ArrayList<Bundle> saved_history = saved.getParcelableArrayList("history");
      if (saved_history != null)
        for (Bundle value : saved_history) remember(ScreenState.restore(value));
    }
    // When the compatibility check fails, restored history is discarded and only the home screen
    // with its explanation is shown.
    if (!Compatibility.check(this).ready) { history.clear(); home(); Compatibility.show(this, Compatibility.check(this)); return; }
    // A saved session id means a list was on screen, so it is reloaded from cache with the same
    // boxes checked.
    if (saved != null && saved.getString("session") != null) {
      incoming = saved.getBoolean("incoming"); session = saved.getString("session");
      loadSession(saved.getStringArray("checked"));
    } else if (saved != null && saved.getBoolean("loading") && !history.isEmpty()) {
      restoreScreen(history.removeLast());
    } else accept(getIntent());
  }

  /**
   * setIntent keeps getIntent pointing at the latest delivery before it is handled.
   */
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); accept(intent); }

  /**
   * Only ids, flags and checked identities are written; the records stay in the session cache
   * file, which keeps the bundle small.
   */
  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out); out.putString("session", session); out.putBoolean("incoming", incoming);
    out.putBoolean("loading", busy); out.putStringArray("checked", checkedIds());
    ArrayList<Bundle> saved_history = new ArrayList<>();
    for (ScreenState state : history) saved_history.add(state.save());
    out.putParcelableArrayList("history", saved_history);
  }

  /**
   * Bumping generation makes done callbacks of still-running threads do nothing after destruction.
   */
  @Override protected void onDestroy() { generation++; if (homePulse != null) homePulse.stop(); super.onDestroy(); }

  @Override public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // Rebuilds the current screen for the new configuration: a list keeps its checked records, a
    // running load keeps its progress text.
    if (!items.isEmpty()) showItems(checkedIds()); else if (!busy) home(); else base(t("checking_file"));
  }

  /**
   * Converts dp to pixels, for example 16 at density 2.75 gives 44.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  /**
   * Stops the home animation, then rebuilds the page and adds the title and status rows to which
   * the other screens append.
   */
  private void base(String message) {
    if (homePulse != null) { homePulse.stop(); homePulse = null; }
    shell = DrataVioStyle.page(this, "DrataVio Plus", () -> MainHome.open(this));
    DrataVioStyle.navigation(this, navBack());
    root = DrataVioStyle.column(this); root.setPadding(dp(16), dp(4), dp(16), dp(12));
    // Compact mode is landscape with less than 480dp of height; it shrinks text and padding.
    boolean compactHome = getResources().getConfiguration()
        .orientation == Configuration.ORIENTATION_LANDSCAPE
        && getResources().getConfiguration().screenHeightDp < 480;
    // On screens wider than 1000dp the page is capped at 1000dp and centered.
    int width = getResources().getConfiguration().screenWidthDp > 1000 ? dp(1000) : LinearLayout.LayoutParams.MATCH_PARENT;
    LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams(width, 0, 1f);
    pageParams.gravity = Gravity.CENTER_HORIZONTAL;
    shell.addView(root, pageParams);
    TextView title = new TextView(this);
    // Title rule: no records gives the compatibility title; favorites plus routes give
    // received_records; favorites alone give favorites; anything else gives trips.
    title.setText(items.isEmpty() ? Compatibility.title(this) : hasType("favorite")
        ? (hasType("route") ? t("received_records") : t("favorites")) : t("trips"));
    title.setTextSize(compactHome ? 18 : 21); title.setTypeface(null, Typeface.BOLD);
    title.setTextColor(0xFF173A57); title.setGravity(Gravity.CENTER); root.addView(title);
    status = new TextView(this); status.setText(message); status.setTextSize(compactHome ? 13 : 15);
    status.setTextColor(0xFF173A57); status.setGravity(Gravity.CENTER);
    status.setPadding(0, dp(compactHome ? 3 : 5), 0, dp(compactHome ? 5 : 10)); root.addView(status);
  }

  /**
   * text is a string key: it is translated for the label and matched to choose an icon; clicks are
   * ignored while busy.
   */
  private Button button(String text, Runnable action) {
    Button button = new Button(this); button.setText(t(text)); DrataVioStyle.button(button, false);
    if (text.equals("favorites")) UiIcons.button(button, "favorite");
    else if (text.equals("trips")) UiIcons.button(button, "route");
    else if (text.equals("import_file")) UiIcons.button(button, "import");
    PageTransitions.setClick(button, value -> { if (!busy) action.run(); }); return button;
  }

  /**
   * Resets list and session state; when not ready, only the status message is shown and no actions
   * are offered.
   */
  private void home() {
    Compatibility.State state = Compatibility.check(this);
    items.clear(); boxes.clear(); session = null; busy = false;
    if (!state.ready) { base(state.message); PageTransitions.built(this, root, "home"); return; }
    base(t("home_info"));
    boolean compactHome = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
        && getResources().getConfiguration().screenHeightDp < 480;
    LinearLayout actions = DrataVioStyle.column(this); actions.setGravity(Gravity.CENTER);
    actions.setPadding(0, 0, 0, dp(compactHome ? 0 : 12));
    if (compactHome) actions.setOrientation(LinearLayout.HORIZONTAL);
    // Portrait width is min(440, screen width minus 32) dp, for example 328dp on a 360dp-wide
    // screen.
    int actionWidth = compactHome ? LinearLayout.LayoutParams.MATCH_PARENT
        : dp(Math.min(440, getResources().getConfiguration().screenWidthDp - 32));
    LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(actionWidth, 0, 1f);
    actionsParams.gravity = Gravity.CENTER_HORIZONTAL; root.addView(actions, actionsParams);
    Button favorites = button("favorites", () -> browse("favorites"));
    Button routes = button("trips", () -> browse("routes"));
    Button import_file = button("import_file", this::pick);
    for (Button button : new Button[]{favorites, routes, import_file}) {
      button.setMaxLines(3); button.setMinWidth(0); button.setMinimumWidth(0);
      button.setAutoSizeTextTypeUniformWithConfiguration(12, 16, 1, TypedValue.COMPLEX_UNIT_SP);
    }
    // In compact mode the three buttons share one row with equal weight and 8dp gaps between them.
    if (compactHome)
      for (int i = 0; i < 3; i++) {
        Button button = new Button[]{favorites, routes, import_file}[i];
        button.setMinHeight(dp(64)); button.setMinimumHeight(dp(64));
        button.setPadding(dp(10), dp(8), dp(10), dp(8)); button.setCompoundDrawablePadding(dp(6));
        LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        if (i > 0) weight.leftMargin = dp(8); actions.addView(button, weight);
      }
    else { DrataVioStyle.add(actions, favorites); DrataVioStyle.add(actions, routes); DrataVioStyle.add(actions, import_file); }
    // The pulse is stopped again by base and onDestroy.
    homePulse = new HomePulse(favorites, routes, import_file);
    PageTransitions.built(this, root, "home");
  }

  /**
   * Builds the 48dp back button placed in the page's navigation area; it calls back() like the
   * system back action.
   */
  private LinearLayout navBack() {
    LinearLayout zone = new LinearLayout(this); zone.setGravity(Gravity.BOTTOM);
    zone.setPadding(0, 0, 0, 0); zone.setMinimumHeight(dp(48));
    ImageButton back = new ImageButton(this); back.setImageDrawable(new BackArrow());
    back.setScaleType(ImageView.ScaleType.FIT_CENTER);
    back.setPadding(dp(10), dp(10), dp(10), dp(10));
    back.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x18185B96),
        DrataVioStyle.shape(this, -1, 17),
        DrataVioStyle.shape(this, -1, 17)));
    back.setContentDescription(t("back"));
    PageTransitions.setClick(back, value -> back());
    zone.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48))); return zone;
  }

  /**
   * Asks the navigation app's request screen for the chosen kind of records; any failure to start
   * it is reported as a need to update that app.
   */
  private void browse(String kind) {
    if (!Compatibility.require(this)) return;
    try {
      startActivity(new Intent().setClassName(IGO, "com.dratavio.share.igo.RequestActivity")
          .putExtra("kind", kind).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception e) { error(t("nav_update_needed")); }
  }

  /**
   * Opens the system document picker for any file type; the result arrives in onActivityResult.
   */
  private void pick() {
    if (!Compatibility.require(this)) return;
    Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
    try { startActivityForResult(picker, PICK); }
    catch (ActivityNotFoundException e) { error(t("picker_unavailable")); }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == PICK && result == RESULT_OK && data != null && data.getData() != null)
      PageTransitions.manual(this, () -> { ScreenState before = snapshot(); remember(before); load(data.getData(), true, null, before); });
  }

  private void accept(Intent deliveredIntent) {
    // A new delivery starts fresh: pending results are invalidated and the back stack is cleared.
    generation++; busy = false; history.clear();
    if (!Compatibility.check(this).ready) { home(); Compatibility.show(this, Compatibility.check(this)); return; }
    Intent relayed = PointShare.incoming(this, deliveredIntent);
    // The URI comes from the relayed intent's data, overridden by the stream extra for
    // ACTION_SEND.
    Uri uri = relayed == null ? null : relayed.getData();
    if (relayed != null && Intent.ACTION_SEND.equals(relayed.getAction())) {
      Parcelable stream = relayed.getParcelableExtra(Intent.EXTRA_STREAM);
      if (stream instanceof Uri) uri = (Uri) stream;
    }
    if (uri == null) { home(); return; }
    // Only the export screen trusts files from the navigation app's own provider, and only when signed alike.
    boolean signedImport = this instanceof ExportActivity &&
        getPackageManager().checkSignatures(IGO, getPackageName()) == PackageManager.SIGNATURE_MATCH &&
        "content".equals(uri.getScheme()) &&
        "jp.pioneer.mbg.avicsync.share.files".equals(uri.getAuthority());
    // Unless signedImport holds, only content URIs with an authority are accepted, excluding
    // authorities starting com.dratavio.plus.share. and the navigation app's provider; a file URI,
    // for example, is rejected.
    if (!signedImport && (!"content".equals(uri.getScheme()) || uri.getAuthority() == null ||
        uri.getAuthority().startsWith("com.dratavio.plus.share.") ||
        uri.getAuthority().equals("jp.pioneer.mbg.avicsync.share.files"))) {
      home(); error(t("open_external")); return;
    }
    // A signed import is treated as outgoing (incoming false) and may preselect one record through
    // the selected extra.
    load(uri, !signedImport, signedImport ? relayed.getStringExtra("selected") : null);
  }

  /**
   * Background job; token is the generation it must match to publish results.
   */
  private interface Work { void run(int token) throws Exception; }

  // Results are applied only if no newer screen change happened meanwhile.
  private void done(int token, Runnable action) { runOnUiThread(() -> { if (token == generation && !isFinishing()) action.run(); }); }

  private void work(Work work) { work(work, null); }

  /**
   * Sets busy and takes a new token, then runs the job on a named thread. Errors reach the UI only
   * if the token is still current; then, if failureState is still the last history entry, it is
   * popped and restored before the message is shown.
   */
  private void work(Work work, ScreenState failureState) {
    busy = true; int token = ++generation;
    new Thread(() -> { try { work.run(token); } catch (Exception e) { runOnUiThread(() -> { if (token == generation && !isFinishing()) { busy = false; if (failureState != null && history.peekLast() == failureState) { history.removeLast(); restoreScreen(failureState); } error(e.getMessage() == null
        ? t("file_failed") : ShareErrors.localize(this, e.getMessage())); } }); } }, "DrataVio-Share").start();
  }

  /**
   * Only ids of 36 lowercase hex digits and hyphens, the shape of UUID.randomUUID, map to a cache
   * file; null or anything else throws, which work reports as an error.
   */
  private File sessionFile(String id) throws IOException {
    if (id == null || !id.matches("[a-f0-9-]{36}")) throw new IOException("Сеанс обмена не найден");
    return new File(new File(getCacheDir(), "dratavio-share-sessions"), id + ".Dratavio");
  }

  /**
   * Loads from a delivered intent using an incoming-style transition and no failure screen.
   */
  private void load(Uri uri, boolean external, String selectedId) { load(uri, external, selectedId, null, PageTransitions.incoming(this)); }

  private void load(Uri uri, boolean external, String selectedId, ScreenState failureState) {
    load(uri, external, selectedId, failureState, PageTransitions.request(this));
  }

  /**
   * Clears the list and shows progress, then reads, unpacks and caches the file off the UI thread
   * before deciding what to show.
   */
  private void load(Uri uri, boolean external, String selectedId, ScreenState failureState,
      PageTransitions.Request request) {
    items = new ArrayList<>(); boxes.clear(); session = null;
    base(t("checking_file")); incoming = external;
    work(token -> {
      byte[] raw;
      try (InputStream in = getContentResolver().openInputStream(uri)) {
        if (in == null) throw new IOException("Файл недоступен");
        raw = Exchange.read(in, Exchange.MAX_PACKED);
      }
      List<JSONObject> loaded = Exchange.unpack(raw);
      String savedSession = UUID.randomUUID().toString();
      // The cache copy is written before publishing, so a later recreation can reload this list by
      // session id.
      Store.atomic(sessionFile(savedSession).toPath(), Exchange.pack(loaded));
      done(token, () -> {
        items = loaded; session = savedSession; busy = false;
        // ShareAuto decides: 1 repacks everything and opens the share chooser at once, 2 stages
        // records into the queue with replace, anything else shows the list.
        int autoMode = ShareAuto.mode(this, loaded, selectedId, incoming);
        // The nested job takes a fresh token, so a screen change during packing cancels the
        // chooser.
        if (autoMode == 1) work(sendToken -> {
          String sendId = UUID.randomUUID().toString();
          Store.atomic(ShareFilesProvider.file(this, sendId).toPath(), Exchange.pack(loaded));
          Uri shared = ShareFilesProvider.uri(this, sendId);
          done(sendToken, () -> {
            busy = false;
            Intent send = new Intent(Intent.ACTION_SEND).setType("application/vnd.dratavio.drive")
                .putExtra(Intent.EXTRA_STREAM, shared)
                .putExtra(Intent.EXTRA_SUBJECT, "My_drive.dratavio").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            send.setClipData(ClipData.newUri(getContentResolver(), "My_drive.dratavio", shared));
            ShareNames.apply(this, send);
            Intent chooser = Intent.createChooser(send, t("share"));
            // This app's own share targets are removed from the chooser so the file is not offered
            // back to it.
            chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[]{
                new ComponentName(this, ShareActivity.class),
                new ComponentName(this, "com.dratavio.share.plus.IncomingActivity")});
            startActivity(chooser);
            ShareAuto.sent(this);
          });
        });
        else if (autoMode == 2) stageNow(ShareAuto.forStage(this, loaded), true);
        else { busy = false; showItems(selectedId == null ? null : new String[]{selectedId}, request); }
      });
    }, failureState);
  }

  /**
   * Reads the current session's cache file and redraws with the given checks; null checked checks
   * everything.
   */
  private void loadSession(String[] checked) {
    PageTransitions.Request request = PageTransitions.request(this);
    String savedSession = session;
    base(t("restoring_list")); work(token -> {
      List<JSONObject> loaded = Exchange.unpack(Exchange.read(sessionFile(savedSession).toPath()));
      done(token, () -> { items = loaded; busy = false; showItems(checked, request); });
    });
  }

  private void showItems(String[] checked) { showItems(checked, null); }

  /**
   * Rebuilds the list page. Landscape with at least 600dp of width puts the list left and a 280dp
   * action column right; otherwise a new action column is appended below the list.
   */
  private void showItems(String[] checked, PageTransitions.Request request) {
    boxes.clear(); base(t(incoming ? "received_count" : "available_count", items.size()));
    boolean twoPane = getResources().getConfiguration().screenWidthDp >= 600 &&
        getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    LinearLayout layout = new LinearLayout(this); layout.setOrientation(twoPane ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    root.addView(layout, new LinearLayout.LayoutParams(-1, 0, 1f));
    ScrollView scroll = new ScrollView(this); scroll.setClipToPadding(false); scroll.setPadding(0, 0, dp(4), dp(4));
    LinearLayout list = DrataVioStyle.column(this); scroll.addView(list); LinearLayout listside = DrataVioStyle.column(this);
    selectAll = new CheckBox(this); selectAll.setTextSize(14); selectAll.setTextColor(0xFF173A57);
    selectAll.setButtonTintList(ColorStateList.valueOf(0xFF2271B1));
    selectAll.setMinHeight(dp(48)); selectAll.setPadding(dp(10), dp(6), dp(12), 0);
    selectAll.setPaintFlags(selectAll.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    // The select-all box is inserted directly above the list container.
    root.addView(selectAll, root.indexOfChild(layout),
        new LinearLayout.LayoutParams(-1, -2));
    listside.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
    // changingSelection keeps each box listener from syncing on every change; a single sync runs
    // at the end.
    selectAll.setOnClickListener(ignored -> { changingSelection = true;
      boolean all = selectAll.isChecked(); for (CheckBox box : boxes) box.setChecked(all);
      changingSelection = false; syncSelection(); });
    LinearLayout actions = DrataVioStyle.column(this); actions.setPadding(twoPane ? dp(18) : 0, 0, 0, dp(4));
    if (twoPane) {
      layout.addView(listside, new LinearLayout.LayoutParams(0, -1, 1f));
      ScrollView commandScroll = new ScrollView(this);
      commandScroll.setFillViewport(true); commandScroll.addView(actions);
      layout.addView(commandScroll, new LinearLayout.LayoutParams(dp(280), -1));
    } else { layout.addView(actions); layout.addView(listside, new LinearLayout.LayoutParams(-1, 0, 1f)); }
    // null means no saved selection, so every box starts checked; otherwise only records whose
    // identity is in the set.
    Set<String> selection = checked == null ? null
        : new HashSet<>(Arrays.asList(checked));
    for (JSONObject object : items) {
      CheckBox box = new CheckBox(this);
      // Favorites show their group name; trips show whether they were planned or recorded.
      String detail = object.optString("type").equals("favorite")
          ? t("favorite_detail", groupName(object.optString("group")))
          : t(object.optBoolean("planned") ? "planned_trip" : "recorded_trip");
      box.setText(object.optString("title", t("untitled")) + "\n" + detail);
      box.setTextSize(16); box.setTextColor(0xFF173A57);
      box.setButtonTintList(ColorStateList.valueOf(0xFF2271B1));
      box.setMinHeight(dp(72)); box.setPadding(dp(10), dp(12), dp(12), dp(12));
      DrataVioStyle.selectionCard(box);
      try { box.setChecked(selection == null || selection.contains(Exchange.identity(object))); }
      catch (IOException ignored) { }
      DrataVioStyle.add(list, box); boxes.add(box);
    }
    if (!twoPane) actions = DrataVioStyle.column(this);
    if (!twoPane) layout.addView(actions);
    Button primary = button(incoming ? "add_selected" : "share_selected", incoming ? this::stage : this::send);
    DrataVioStyle.button(primary, true);
    DrataVioStyle.add(actions, primary); DrataVioStyle.add(actions, button("import_file", this::pick));
    // Listeners are attached only after the initial checks, so building the list triggers no syncs
    // until the final one.
    for (CheckBox box : boxes) box.setOnCheckedChangeListener((ignored, checked1) -> {
      if (!changingSelection) syncSelection(); });
    syncSelection(); PageTransitions.built(this, root, "list:" + session, request);
  }

  /**
   * Select-all shows checked only when at least one box exists and all are checked: 3 of 3 gives
   * deselect_all, 0 of 0 gives select_all.
   */
  private void syncSelection() {
    int count = 0; for (CheckBox box : boxes) if (box.isChecked()) count++;
    boolean all = count == boxes.size() && !boxes.isEmpty();
    selectAll.setChecked(all);
    selectAll.setText(t(all ? "deselect_all" : "select_all"));
    selectAll.setContentDescription(t("selection_description", t(all ? "deselect_all" : "select_all"),
        count, boxes.size()));
  }

  private String groupName(String qualifiedName) {
    switch (qualifiedName) {
      case "@Favourites": return t("group_favorites");
      case "@Fav-Loading": return t("group_loading");
      case "@Fav-Unloading": return t("group_unloading");
      case "@Fav-MyPlace": return t("group_places");
      case "@Fav-Parking": return t("group_parking");
      case "@Fav-Promzona": return t("group_industrial");
      default: return qualifiedName.replaceFirst("^@", "");
    }
  }

  private boolean hasType(String type) {
    for (JSONObject item : items) if (type.equals(item.optString("type"))) return true;
    return false;
  }

  /**
   * Pairs box i with item i, relying on showItems building both lists in the same order.
   */
  private List<JSONObject> selected() {
    List<JSONObject> chosen = new ArrayList<>();
    for (int i = 0; i < boxes.size(); i++) if (boxes.get(i).isChecked()) chosen.add(items.get(i));
    return chosen;
  }

  /**
   * Requires at least one checked record; packs them into a provider file on a worker thread, then
   * opens the chooser with read permission granted.
   */
  private void send() {
    if (!Compatibility.require(this)) return;
    List<JSONObject> chosen = selected();
    if (chosen.isEmpty()) { error(t("select_one")); return; }
    work(token -> {
      String id = UUID.randomUUID().toString();
      Store.atomic(ShareFilesProvider.file(this, id).toPath(), Exchange.pack(chosen));
      Uri uri = ShareFilesProvider.uri(this, id);
      done(token, () -> {
        busy = false;
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/vnd.dratavio.drive")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, "My_drive.dratavio")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setClipData(ClipData.newUri(getContentResolver(), "My_drive.dratavio", uri));
        ShareNames.apply(this, share);
        Intent chooser = Intent.createChooser(share, t("share"));
        chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[]{
            new ComponentName(this, ShareActivity.class), new ComponentName(this, "com.dratavio.share.plus.IncomingActivity")});
        startActivity(chooser);
        ShareAuto.sent(this);
      });
    });
  }

  /**
   * If the import queue already holds records, the user must confirm replacing them; a failure to
   * read the queue is shown as an error.
   */
  private void stage() {
    if (!Compatibility.require(this)) return;
    List<JSONObject> chosen = selected(); if (chosen.isEmpty()) { error(t("select_one")); return; }
    try {
      if (!QueueProvider.pending(this).isEmpty()) {
        DrataVioStyle.dialog(new AlertDialog.Builder(this).setTitle(t("replace_import_title")).setMessage(t("replace_import_message"))
            .setNegativeButton(t("cancel"), null).setPositiveButton(t("replace"), (ignored, which) -> stageNow(chosen, true)), false);
        return;
      }
    } catch (IOException e) { error(ShareErrors.localize(this, e.getMessage())); return; }
    stageNow(chosen, false);
  }

  /**
   * Writes to the queue in the background; unless ShareAuto handles the outcome, the navigation
   * app is opened and this screen closes.
   */
  private void stageNow(List<JSONObject> chosen, boolean replace) {
    if (!Compatibility.require(this)) return;
    work(token -> {
      QueueProvider.stage(this, chosen, replace);
      done(token, () -> {
        busy = false;
        if (ShareAuto.staged(this)) return;
        openNavigation(this);
        finish();
      });
    });
  }

  /**
   * Static so other screens can reuse it; a missing launch intent shows a message instead.
   * REORDER_TO_FRONT brings a running instance forward.
   */
  public static void openNavigation(Activity activity) {
    Intent launch = activity.getPackageManager().getLaunchIntentForPackage(IGO);
    if (launch == null) {
      DrataVioStyle.dialog(new AlertDialog.Builder(activity).setMessage(ShareText.get(activity, "igo_missing"))
          .setPositiveButton(ShareText.get(activity, "ok"), null), true); return;
    }
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    activity.startActivity(launch);
  }

  /**
   * Nothing is shown once finishing; confirming with no records open returns to home.
   */
  private void error(String message) {
    if (isFinishing()) return;
    DrataVioStyle.dialog(new AlertDialog.Builder(this).setTitle(t("exchange_dialog_title"))
        .setMessage(message).setPositiveButton(t("ok"), (ignored, which) -> {
          if (items.isEmpty()) home();
        }), true);
  }

  /**
   * One back-stack entry; items is null when rebuilt from a bundle, since save stores only the
   * flag, session id and checked identities.
   */
  private static final class ScreenState {
    final List<JSONObject> items; final boolean incoming; final String session; final String[] checked;

    ScreenState(List<JSONObject> items, boolean incoming, String session, String[] checked) {
      this.items = items; this.incoming = incoming; this.session = session; this.checked = checked;
    }

    Bundle save() {
      Bundle bundle = new Bundle();
      bundle.putBoolean("incoming", incoming); bundle.putString("session", session);
      bundle.putStringArray("checked", checked); return bundle;
    }

    static ScreenState restore(Bundle bundle) {
      return new ScreenState(null, bundle.getBoolean("incoming"), bundle.getString("session"),
          bundle.getStringArray("checked"));
    }
  }
}
