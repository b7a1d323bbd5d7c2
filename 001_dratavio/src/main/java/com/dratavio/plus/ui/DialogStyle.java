/*
 * Restyles platform AlertDialogs into the app's card look after they are shown, and on some
 * screens moves them over the activity's column of buttons. Every show method calls dialog.show()
 * first and then apply, which finds the framework's internal panels by resource name, draws a
 * bordered rounded card, centers and sizes the text, and restyles and regroups the action buttons
 * by dialog kind. apply runs several times per dialog, so each step either detects earlier work or
 * rewrites the same values. A decor layout listener keeps the window size in step through
 * resizeWindow, which either sets a centered width or, through coverControls and coverPlace,
 * places the window over the body's buttons and hides buttons its edge cuts. Two static weak maps
 * hold the only shared state: which dialogs are errors, and which views each dialog window made
 * invisible.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratavio.plus.look.DialogBand;
import com.dratavio.plus.look.HomeChoice;
import com.dratavio.share.plus.DialogBranding;
import com.dratavio.share.plus.PageTransitions;
import com.dratavio.share.plus.PressFeedback;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Never instantiated; every member is static. The two weak maps are not synchronized, so every
 * call must stay on the UI thread, as the view calls here already require.
 */
public final class DialogStyle {

/**
 * Accent color for normal card borders, filled primary buttons and the text of restyled ripple
 * buttons.
 */
private static final int BORDER = 0xFF2271B1;

/**
 * Card border used only for dialogs recorded in ERRORS.
 */
private static final int ERROR_BORDER = 0xFFC8404D;

/**
 * Fill of every card drawn by styleCard.
 */
private static final int SURFACE = 0xFFECF4FD;

/**
 * Text color for titles, messages, the close glyph and secondary buttons.
 */
private static final int INK = 0xFF183B5A;

// WeakHashMap: error dialogs should disappear from memory when closed

private static final WeakHashMap<AlertDialog, Boolean> ERRORS = new WeakHashMap<AlertDialog, Boolean>();

/** Shows a dialog styled as an error, with the error border. */

public static AlertDialog showError(AlertDialog.Builder builder) {

		AlertDialog dialog = builder.create();

		// The entry must exist before show runs, because apply picks ERROR_BORDER by looking the
		// dialog up here.
		ERRORS.put(dialog, Boolean.TRUE);

		show(dialog);

		return dialog;

	}

/** Shows an error dialog and adds a close button in its top right corner. */

public static AlertDialog showErrorClosable(AlertDialog.Builder builder) {

		AlertDialog dialog = showError(builder);

		Context context = dialog.getContext();

		// parentPanel is an internal framework id looked up by name. getIdentifier returns 0 when
		// the platform has no such id, and then no close button is added.
		int panelId = Resources.getSystem().getIdentifier("parentPanel", "id", "android");

		View panel = panelId == 0 ? null : dialog.findViewById(panelId);

		// The glyph is overlaid on the panel's parent, so that parent must be a FrameLayout; any
		// other parent returns the dialog without a close button.
		if (panel == null || !(panel.getParent() instanceof FrameLayout)) return dialog;

		TextView close = new TextView(context);

		close.setText("✕");

		close.setTextSize(18);

		close.setTextColor(INK);

		close.setGravity(Gravity.CENTER);

		close.setIncludeFontPadding(false);

		close.setContentDescription(closeWord(context));

		close.setClickable(true);

		close.setFocusable(true);

		// Tapping the glyph only dismisses the dialog. No button callback runs.
		PageTransitions.setClick(close, ignored -> dialog.dismiss());

		// The 44dp square touch target is pinned to the top right corner and inset 4dp from both
		// edges.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(toPixels(context, 44), toPixels(context, 44), Gravity.TOP | Gravity.RIGHT);

		params.topMargin = toPixels(context, 4);

		params.rightMargin = toPixels(context, 4);

		((FrameLayout) panel.getParent()).addView(close, params);

		// Elevation decides z-order among siblings, so the raised elevation keeps the glyph drawn
		// above the card even if the panel has its own elevation.
		close.setElevation(toPixels(context, 30));

		TextView message = dialog.findViewById(android.R.id.message);

		if (message != null) {

			// Keep the message text clear of the close button after every layout pass.

			int reserve = toPixels(context, 40);

			// Both sides are padded so the centered text stays centered. Padding changes only when
			// a side is below the 40dp reserve, so the layout it causes does not change it again.
			// Example at density 2: the reserve is 80px, padding 48/48 becomes 80/80, and 96/60
			// becomes 96/80.
			Runnable layout = () -> {

				if (message.getPaddingLeft() < reserve || message.getPaddingRight() < reserve) {

					message.setPadding(

						Math.max(reserve, message.getPaddingLeft()), message.getPaddingTop(),

						Math.max(reserve, message.getPaddingRight()), message.getPaddingBottom()

					);

				}

			};

			layout.run();

			// The change is posted rather than made inside the callback, so padding never changes
			// in the middle of a layout pass. If other code later lowers the padding, this
			// restores the reserve.
			message.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> message.post(layout));

		}

		return dialog;

	}

/**
 * Uses the same four-language pattern as understood and the Cancel label, but takes the language
 * from ConsentTexts. Any other code, or null, falls back to English.
 */
private static String closeWord(Context context) {

		String language = ConsentTexts.language(context);

		if ("uk".equals(language)) return "Закрити";

		if ("pl".equals(language)) return "Zamknij";

		if ("ru".equals(language)) return "Закрыть";

		return "Close";

	}

private DialogStyle() {}

/** Shows a Help dialog anchored to the activity. */

public static void showHelp(Activity activity, AlertDialog dialog) {

		// The dialog is prepared before show because show triggers apply and resizeWindow, which
		// ask AnchoredDialogs how to treat it. The flag here is true, while showMapResult passes
		// false.
		AnchoredDialogs.prepare(activity, dialog, true);

		show(dialog);

	}

/** Creates and shows a map result dialog anchored to the activity. */

public static AlertDialog showMapResult(Activity activity, AlertDialog.Builder builder) {

		AlertDialog dialog = builder.create();

		// Preparation must come before show, since apply, which show triggers, branches on what
		// AnchoredDialogs records.
		AnchoredDialogs.prepare(activity, dialog, false);

		show(dialog);

		return dialog;

	}

/** Localized "Got it" label. */

public static String understood(Activity activity) {

		// Takes the language from ContactUi. Any unmatched code returns the English label.
		String language = ContactUi.language(activity);

		if ("uk".equals(language)) return "Зрозуміло";

		if ("pl".equals(language)) return "Rozumiem";

		if ("ru".equals(language)) return "Понятно";

		return "Got it";

	}

/** Creates, styles, and shows an AlertDialog in one consistent step. */

public static AlertDialog show(AlertDialog.Builder builder) {

		// The dialog is returned so the caller can keep a reference, for example to dismiss it
		// later.
		AlertDialog dialog = builder.create();

		show(dialog);

		return dialog;

	}

/** Shows an already-built dialog with the app visual language. */

public static void show(AlertDialog dialog) {

		// show() must run first, because AlertDialog builds its content views and buttons only
		// when shown. Before that, apply and getButton would find nothing to style.
		dialog.show();

		apply(dialog);

		AnchoredDialogs.shown(dialog);

		PressFeedback.dialog(dialog);

		Window window = dialog.getWindow();

		if (window != null) {

			// Dims and blurs the activity behind the dialog.
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			window.setDimAmount(0.28f);

			WindowManager.LayoutParams background = window.getAttributes();

			// The blur radius is 3dp, but never below 1px, so a very low density cannot round it
			// to zero.
			background.setBlurBehindRadius(Math.max(1, toPixels(dialog.getContext(), 3)));

			background.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;

			window.setAttributes(background);

			// Keep the window size in step with every relayout.

			window.getDecorView().addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {

					// Runs on every relayout of the decor. resizeWindow writes window attributes
					// only when they differ, so the layout it requests does not loop.
					if (dialog.isShowing()) resizeWindow(dialog);

				});

			// apply runs again after the first frame and once more 150 ms later, because some
			// panels and buttons get their final text, visibility or size only after layout. The
			// isShowing checks skip a dialog that was dismissed in between.
			window.getDecorView().post(() -> { if (dialog.isShowing()) apply(dialog); });

			window.getDecorView().postDelayed(() -> { if (dialog.isShowing()) apply(dialog); }, 150L);

		}

	}

/** Applies the shared visual language to an already-created AlertDialog. */

public static void apply(AlertDialog dialog) {

		// Must stay idempotent, since show calls it three times for each dialog.
		Window window = dialog.getWindow();

		if (window == null) return;

		View root = window.getDecorView();

		Context context = dialog.getContext();

		// Framework panels are found by internal id name. Without parentPanel, the whole content
		// view becomes the card.
		View panel = findNamed(root, "parentPanel");

		if (panel == null) panel = root.findViewById(android.R.id.content);

		if (panel == null) return;

		// The transparent window and section backgrounds leave the rounded card from styleCard as
		// the only visible surface.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		for (String name : new String[]{"topPanel", "contentPanel", "customPanel", "buttonPanel"}) {

			View internal = findNamed(panel, name);

			if (internal != null) internal.setBackgroundColor(Color.TRANSPARENT);

		}

		// DialogBand is cleared before the card is drawn, so the card's background and border are
		// set last.
		DialogBand.clear(dialog);

		// The border is red only if showError recorded the dialog before it was shown.
		styleCard(panel, ERRORS.containsKey(dialog) ? ERROR_BORDER : BORDER);

		View rawTitle = findNamed(panel, "alertTitle");

		TextView title = rawTitle instanceof TextView ? (TextView) rawTitle : null;

		if (title != null) {

			center(title);

			title.setTextSize(20);

			title.setTypeface(title.getTypeface(), Typeface.BOLD);

			// Lets long titles wrap over any number of lines instead of being cut with an
			// ellipsis.
			title.setSingleLine(false);

			title.setMaxLines(Integer.MAX_VALUE);

			title.setEllipsize(null);

		}

		View rawMessage = panel.findViewById(android.R.id.message);

		TextView message = rawMessage instanceof TextView ? (TextView) rawMessage : null;

		if (message != null) {

			center(message);

			// hasTitle needs a title that is shown and not empty. isShown is false when any
			// ancestor panel is hidden. Example: a titled confirmation gets 17sp, while an
			// untitled dialog or any map dialog gets 19sp.
			boolean hasTitle = title != null && title.isShown() && title.getText().length() != 0;

			// A message under a visible title is smaller, except in map dialogs.

			float size = hasTitle && !AnchoredDialogs.maps(dialog) ? 17 : 19;

			message.setTextSize(size);

			message.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

			message.setLineSpacing(0, 1.12f);

		}

		View custom = findNamed(panel, "custom");

		// Only non-interactive labels in the custom view are centered. Inputs, lists and buttons
		// keep their own alignment.
		if (custom != null) centerPassiveLabels(custom);

		// Help dialogs drop the padding around the custom view, and their contact buttons are
		// handed to ContactChoiceButton.
		if (AnchoredDialogs.help(dialog)) {

			if (custom != null) {

				custom.setPadding(0, 0, 0, 0);

				styleContacts(custom);

			}

			View container = findNamed(panel, "customPanel");

			if (container != null) container.setPadding(0, 0, 0, 0);

		}

		int[] ids = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};

		for (int id : ids) {

			// Missing buttons are skipped. Every other button gets a 48dp minimum height through
			// both the TextView and View setters.
			Button button = dialog.getButton(id);

			if (button == null) continue;

			button.setTextSize(16);

			button.setMinHeight(toPixels(context, 48));

			button.setMinimumHeight(toPixels(context, 48));

			// Plain ripple buttons without white text get the app's text colors.

			if (button.getCurrentTextColor() != Color.WHITE

				&& button.getBackground() instanceof RippleDrawable) {

				// White text marks a filled button, which keeps its colors. Because this block
				// sets the text color to BORDER, later passes still match and simply apply the
				// same values again.
				button.setAllCaps(false);

				button.setTypeface(null, Typeface.BOLD);

				// Disabled buttons get grey text. The disabled entry comes before the empty
				// catch-all state because the first matching state wins.
				button.setTextColor(new ColorStateList(

					new int[][]{{-android.R.attr.state_enabled}, {}},

					new int[]{0xFF7C8D9E, BORDER}));

			}

			// Replace the system Cancel label with the app's own translation.

			if (id == DialogInterface.BUTTON_NEGATIVE

				&& context.getString(android.R.string.cancel).contentEquals(button.getText())) {

				// Only a label equal to the platform's own Cancel string is replaced, so custom
				// negative labels stay as given.
				String language = FailureReporter.language(context);

				button.setText("ru".equals(language) ? "Отмена" : "uk".equals(language) ? "Скасувати" : "pl".equals(language) ? "Anuluj" : "Cancel");

			}

			// Filled buttons get a rounded BORDER face. The InsetDrawable check skips buttons that
			// already have one, including on apply's repeat passes.
			if (button.getCurrentTextColor() == Color.WHITE && !(button.getBackground() instanceof InsetDrawable)) {

				GradientDrawable face = new GradientDrawable();

				face.setColor(BORDER);

				face.setCornerRadius(toPixels(context, 13));

				button.setBackground(new InsetDrawable(face, 0, toPixels(context, 7), 0, toPixels(context, 7)));

				// Clearing the tint, state animator and elevation stops the theme from recoloring
				// or shadowing the new face.
				button.setBackgroundTintList(null);

				button.setStateListAnimator(null);

				button.setElevation(0);

			}

		}

		if (AnchoredDialogs.help(dialog)) {

			// In help dialogs, only the negative button is compacted, with the white outlined
			// style.
			compactAction(dialog, DialogInterface.BUTTON_NEGATIVE, false);

		} else if (AnchoredDialogs.maps(dialog)) {

			// Counts the visible, labeled actions and remembers the last one. If there is exactly
			// one, it gets the filled style; otherwise the positive button does. Example: with
			// only the neutral button shown, actions is 1 and only is BUTTON_NEUTRAL.
			int only = DialogInterface.BUTTON_POSITIVE;

			int actions = 0;

			for (int id : ids) {

				Button button = dialog.getButton(id);

				if (button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0) {

					only = id;

					actions++;

				}

			}

			compactAction(dialog, actions == 1 ? only : DialogInterface.BUTTON_POSITIVE, true);

		} else {

			// Two or three visible actions are laid out in full-width rows.

			arrangeActions(dialog, context);

		}

		// Branding, window sizing and HomeChoice.fitButtons run after all button restyling and
		// regrouping above.
		DialogBranding.apply(dialog);

		resizeWindow(dialog);

		HomeChoice.fitButtons(dialog);

	}

private static Button visibleButton(Button button) {

		// A hidden button, or one with an empty label, counts as absent.
		return button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0 ? button : null;

	}

private static void arrangeActions(AlertDialog dialog, Context context) {

		Button positive = visibleButton(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

		Button negative = visibleButton(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));

		Button neutral = visibleButton(dialog.getButton(DialogInterface.BUTTON_NEUTRAL));

		int count = (positive == null ? 0 : 1) + (negative == null ? 0 : 1) + (neutral == null ? 0 : 1);

		// A single action keeps the styling from apply's button loop and its original bar.
		if (count < 2) return;

		// Role mapping: with all three buttons, primary is positive, secondary is negative and
		// utility is neutral on its own top row. Positive with neutral gives primary positive and
		// secondary neutral. Negative with neutral gives primary negative and secondary neutral.
		Button primary = positive != null ? positive : negative;

		Button secondary = positive != null && negative != null ? negative : neutral;

		Button utility = positive != null && negative != null ? neutral : null;

		actionFace(context, primary, true);

		if (secondary != null) actionFace(context, secondary, false);

		if (utility != null) actionFace(context, utility, false);

		// The rows built below carry the ACTIONS tag and become the primary button's parent. A
		// repeat pass of apply therefore stops here instead of rebuilding.
		if (!(primary.getParent() instanceof LinearLayout)) return;

		LinearLayout row = (LinearLayout) primary.getParent();

		if (ACTIONS.equals(row.getTag())) return;

		// Clearing the original bar detaches the buttons so they can join the new rows, and drops
		// any spacers the bar held.
		row.removeAllViews();

		LinearLayout actions = new LinearLayout(context);

		actions.setOrientation(LinearLayout.VERTICAL);

		if (utility != null) {

			LinearLayout top = new LinearLayout(context);

			top.setTag(ACTIONS);

			top.setGravity(Gravity.CENTER);

			LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(

				ViewGroup.LayoutParams.WRAP_CONTENT, toPixels(context, 48));

			// The utility action sits alone and centered, at least 190dp wide.
			utility.setMinWidth(toPixels(context, 190));

			utility.setMinimumWidth(toPixels(context, 190));

			top.addView(utility, topParams);

			LinearLayout.LayoutParams topRowParams = new LinearLayout.LayoutParams(

				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			topRowParams.bottomMargin = toPixels(context, 4);

			actions.addView(top, topRowParams);

		}

		LinearLayout bottom = new LinearLayout(context);

		bottom.setTag(ACTIONS);

		bottom.setGravity(Gravity.CENTER);

		if (secondary != null) {

			// Equal weights split the bottom row between secondary on the left and primary on the
			// right, with 6dp on each side of the gap.
			LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(

				0, toPixels(context, 48), 1);

			secondaryParams.rightMargin = toPixels(context, 6);

			bottom.addView(secondary, secondaryParams);

		}

		LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(

			0, toPixels(context, 48), 1);

		if (secondary != null) primaryParams.leftMargin = toPixels(context, 6);

		bottom.addView(primary, primaryParams);

		actions.addView(bottom, new LinearLayout.LayoutParams(

			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Padding goes on the original bar, which now holds only the vertical actions column.
		row.setPadding(

			toPixels(context, 16), toPixels(context, 10),

			toPixels(context, 16), toPixels(context, 12));

		row.addView(actions, new LinearLayout.LayoutParams(

			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

	}

private static void actionFace(Context context, Button button, boolean primary) {

		GradientDrawable face = new GradientDrawable();

		// The primary action is filled with BORDER. The secondary and utility actions are white
		// with a thin outline.
		face.setColor(primary ? BORDER : Color.WHITE);

		face.setCornerRadius(toPixels(context, 14));

		if (!primary) face.setStroke(toPixels(context, 1), 0xFF94B5CF);

		GradientDrawable pressed = new GradientDrawable();

		pressed.setColor(0xFFE3EAF2);

		pressed.setCornerRadius(toPixels(context, 14));

		pressed.setStroke(toPixels(context, 1), 0xFFB8C5D3);

		StateListDrawable background =

			new StateListDrawable();

		// The grey face is used only for the disabled state. It is added before the empty state
		// set because that set matches every state and StateListDrawable uses the first match.
		background.addState(new int[]{-android.R.attr.state_enabled}, pressed);

		background.addState(new int[0], face);

		button.setBackground(new InsetDrawable(background, 0,

			toPixels(context, 3), 0, toPixels(context, 3)));

		button.setBackgroundTintList(null);

		button.setStateListAnimator(null);

		button.setElevation(0);

		button.setTextColor(new ColorStateList(

			new int[][]{{-android.R.attr.state_enabled}, {}},

			new int[]{0xFF7C8D9E, primary ? Color.WHITE : INK}));

		button.setAllCaps(false);

		button.setTypeface(null, Typeface.BOLD);

		button.setGravity(Gravity.CENTER);

		button.setIncludeFontPadding(false);

		button.setSingleLine(true);

		// Zero minimum width lets the layout weights alone decide the width. The 48dp minimum
		// height matches the row height.
		button.setPadding(toPixels(context, 12), 0, toPixels(context, 12), 0);

		button.setMinWidth(0);

		button.setMinimumWidth(0);

		button.setMinHeight(toPixels(context, 48));

		button.setMinimumHeight(toPixels(context, 48));

		// Long labels shrink in 1sp steps from 15sp down to 11sp, so they fit on one line in the
		// fixed-height button.
		button.setAutoSizeTextTypeUniformWithConfiguration(11, 15, 1,

			android.util.TypedValue.COMPLEX_UNIT_SP);

	}

private static void resizeWindow(AlertDialog dialog) {

		// Anchored dialogs size themselves, and a dialog placed over the body keeps the geometry
		// coverControls set. Only other dialogs get the centered width.
		if (AnchoredDialogs.resize(dialog)) return;

		if (coverControls(dialog)) return;

		Window window = dialog.getWindow();

		if (window == null) return;

		Context context = dialog.getContext();

		// At most 560dp wide, leaving 16dp on each side of the screen.

		int width = Math.min(

			context.getResources().getDisplayMetrics().widthPixels - toPixels(context, 32),

			toPixels(context, 560));

		width = Math.max(1, width);

		// Writing only on change matters because this runs from the decor layout listener and
		// setLayout requests another layout. Example at density 2.75 on a 1080px screen: 1080 - 88
		// = 992, which is below 1540, so the width is 992.
		if (window.getAttributes().width != width) {

			window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

		}

	}

private static boolean coverControls(AlertDialog dialog) {

		Window window = dialog.getWindow();

		Context base = dialog.getContext();

		// Unwraps the dialog's context until an Activity is reached. A wrapper whose base is
		// itself ends the loop.
		while (base instanceof ContextWrapper && !(base instanceof Activity)) {

			Context unwrapped = ((ContextWrapper) base).getBaseContext();

			if (unwrapped == base) break;

			base = unwrapped;

		}

		if (window == null || !(base instanceof Activity)) return false;

		Activity activity = (Activity) base;

		LinearLayout body = DratavioVisualPolicy.bodyFor(activity);

		View root = window.getDecorView();

		// Needs a shown body and a measured dialog. Before its first layout the decor height is 0,
		// so normal sizing is used instead.
		if (body == null || !body.isShown() || root.getHeight() <= 0) return false;

		Rect anchor = new Rect();

		// Visible frame of the activity's own window.

		android.view.Window activityWindow = activity.getWindow();

		// The visible display frame leaves out system bars and an open keyboard, so the placement
		// avoids them.
		activityWindow.getDecorView().getWindowVisibleDisplayFrame(anchor);

		if (anchor.width() <= 0 || anchor.height() <= 0) return false;

		// Caps the height at the visible frame minus 16dp. Example at density 2: decor 1400px and
		// frame 1200px give min(1400, 1168) = 1168.
		int height = Math.min(root.getHeight(), anchor.height() - toPixels(activity, 16));

		int[] place = coverPlace(activity, body, anchor, height);

		if (place == null) return false;

		int x = place[0];

		int width = place[1];

		int y = place[2];

		// hideCut works in the same screen coordinates that coverPlace returned.
		hideCut(window, body, y, height);

		WindowManager.LayoutParams attributes = window.getAttributes();

		// Screen coordinates become offsets inside the visible frame, which is how x and y are
		// read with TOP|LEFT gravity.
		int rawX = x - anchor.left;

		int rawY = y - anchor.top;

		// A dialog no taller than the cap keeps WRAP_CONTENT. A taller one is fixed to the cap so
		// it stays inside the frame, and stays fixed while it fills the cap exactly.
		int rawHeight = root.getHeight() < height || (root.getHeight() == height && attributes.height != height)
			? ViewGroup.LayoutParams.WRAP_CONTENT : height;

		// Attributes are written only when something changed, for the same layout-loop reason as
		// in resizeWindow.
		if (attributes.width != width || attributes.height != rawHeight

			|| attributes.gravity != (Gravity.TOP | Gravity.LEFT)

			|| attributes.x != rawX || attributes.y != rawY) {

			attributes.width = width;

			attributes.height = rawHeight;

			attributes.gravity = Gravity.TOP | Gravity.LEFT;

			attributes.x = rawX;

			attributes.y = rawY;

			window.setAttributes(attributes);

		}

		return true;

	}

/**
 * Tag on the rows built by arrangeActions. Finding it on the primary button's parent means the
 * actions were already rearranged.
 */
private static final String ACTIONS = "dratavio.dialog.actions";

// Views hidden for each dialog's decor view; restored when that view detaches.

private static final java.util.WeakHashMap<View, java.util.ArrayList<View>>

	HIDDEN_BY_WINDOW = new java.util.WeakHashMap<View, java.util.ArrayList<View>>();

static void hideCut(Window window, LinearLayout body, int top, int height) {

		// A non-positive height means there is no dialog edge to test, so nothing is hidden or
		// restored.
		if (window == null || body == null || height <= 0) return;

		View decor = window.getDecorView();

		java.util.ArrayList<View> changed = HIDDEN_BY_WINDOW.get(decor);

		if (changed == null) {

			changed = new java.util.ArrayList<View>();

			HIDDEN_BY_WINDOW.put(decor, changed);

			java.util.ArrayList<View> owner = changed;

			// The listener is registered once per decor, when its list is created. On detach it
			// shows again only views still INVISIBLE, so a view another caller has since set GONE
			// or VISIBLE is left as it is.
			decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

					@Override public void onViewAttachedToWindow(View value) {}

					@Override public void onViewDetachedFromWindow(View value) {

						for (View hidden : owner) {

							if (hidden.getVisibility() == View.INVISIBLE) hidden.setVisibility(View.VISIBLE);

						}

						owner.clear();

						HIDDEN_BY_WINDOW.remove(decor);

					}

				});

		}

		int[] location = new int[2];

		int bottom = top + height;

		java.util.ArrayList<View> controls = new java.util.ArrayList<View>();

		collectButtons(body, controls);

		// Besides the buttons, the tagged intro text is tested, since it can be cut too.
		View text = body.findViewWithTag("dratavio.visual.intro");

		if (text != null) controls.add(text);

		int tolerance = toPixels(body.getContext(), 4);

		for (View control : controls) {

			if (control.getHeight() <= 0) continue;

			control.getLocationOnScreen(location);

			int itemTop = location[1];

			int itemBottom = location[1] + control.getHeight();

			// A control counts as cut when it overlaps the dialog by more than the 4dp tolerance
			// but is not fully inside it. Example: a dialog from 500 to 900 cuts a button from 480
			// to 560. It does not cut a button from 600 to 700, which is fully covered.
			boolean cut = itemTop + tolerance < bottom && itemBottom - tolerance > top

				&& (itemTop < top || itemBottom > bottom);

			// Hide controls the dialog edge cuts through; restore those it no longer cuts.

			if (cut && control.getVisibility() == View.VISIBLE) {

				control.setVisibility(View.INVISIBLE);

				changed.add(control);

			} else if (!cut && changed.contains(control) && control.getVisibility() == View.INVISIBLE) {

				// Only views this window hid are restored. Invisible views hidden by other code
				// stay untouched.
				control.setVisibility(View.VISIBLE);

				changed.remove(control);

			}

		}

	}

private static void collectButtons(ViewGroup group, java.util.ArrayList<View> output) {

		for (int index = 0; index < group.getChildCount(); index++) {

			View child = group.getChildAt(index);

			// Recursion descends only into LinearLayouts, so buttons inside other container types
			// are never collected.
			if (child instanceof Button) output.add(child);

			else if (child instanceof LinearLayout) collectButtons((LinearLayout) child, output);

		}

	}

// Places the dialog over the body's buttons: returns {x, width, y}, or null

// when the body has no visible buttons.

static int[] coverPlace(Activity activity, LinearLayout body, Rect screen, int height) {

		// Starts vertically centered in the visible frame. Example: a frame from 0 to 2000 and a
		// height of 600 give 700.
		int ownTop = screen.top + ((screen.height() - height) / 2);

		int margin = toPixels(activity, 3);

		int[] location = new int[2];

		int left = -1;

		int widest = 0;

		ArrayList<int[]> controls = new ArrayList<int[]>();

		for (int index = 0; index < body.getChildCount(); index++) {

			View child = body.getChildAt(index);

			// Only direct Button children of the body count. Buttons nested in rows are ignored
			// here.
			if (!(child instanceof Button) || child.getVisibility() != View.VISIBLE || child.getWidth() <= 0) continue;

			child.getLocationOnScreen(location);

			// x comes from the widest visible button. Among equal widths the earlier button wins,
			// because the comparison is strict.
			if (left < 0 || child.getWidth() > widest) {

				left = location[0];

				widest = child.getWidth();

			}

			controls.add(new int[]{location[1], location[1] + child.getHeight()});

		}

		if (left < 0) return null;

		// If the top edge falls strictly inside a control, the dialog moves up to start margin
		// above it, covering it whole. Example at 3dp = 8px: a control from 650 to 800 moves
		// ownTop from 700 to 642.
		for (int[] control : controls) {

			if (ownTop > control[0] && ownTop < control[1]) ownTop = control[0] - margin;

		}

		// If the bottom edge falls inside a control, the top moves so the bottom ends margin below
		// that control. The move is skipped if the new top lands inside another control. Example:
		// height 600, top 642 and a control from 1200 to 1350 give 1350 + 8 - 600 = 758.
		for (int[] control : controls) {

			int ownBottom = ownTop + height;

			if (ownBottom > control[0] && ownBottom < control[1]) {

				int aboveTop = control[1] + margin - height;

				boolean hidesAnother = false;

				for (int[] other : controls) {

					if (aboveTop > other[0] && aboveTop < other[1]) hidesAnother = true;

				}

				if (!hidesAnother) ownTop = aboveTop;

			}

		}

		// Keep the dialog above the logo when it would reach into it.

		int permitted = EmptySpaceBranding.logoTop(body);

		// A logoTop of 0 or less skips this step. Otherwise a dialog that would reach within 10dp
		// of the logo's top moves up so its bottom ends 10dp above it.
		if (permitted > 0 && ownTop < permitted && ownTop + height > permitted - toPixels(activity, 10)) {

			ownTop = permitted - toPixels(activity, 10) - height;

		}

		// Returns {x, width, y}. The width is the widest button plus a margin on each side, capped
		// at the frame width minus 8dp. x and y are clamped into the frame with 4dp and 8dp
		// insets. When the dialog is taller than that room allows, the outer max wins and the top
		// inset is kept.
		return new int[]{Math.max(screen.left + toPixels(activity, 4),

			Math.min(left - margin, screen.right - toPixels(activity, 4)

				- Math.min(widest + margin * 2, screen.width() - toPixels(activity, 8)))),

			Math.min(widest + margin * 2, screen.width() - toPixels(activity, 8)),

			Math.max(screen.top + toPixels(activity, 8),

				Math.min(ownTop, screen.bottom - toPixels(activity, 8) - height))};

	}

/** Styles a view as a card with the default border. */

public static void styleCard(View view) {

		styleCard(view, BORDER);

	}

private static void styleCard(View view, int borderColor) {

		Context context = view.getContext();

		// The rounded background also supplies the outline that clipping to the outline uses.
		GradientDrawable surface = new GradientDrawable();

		surface.setColor(SURFACE);

		surface.setCornerRadius(toPixels(context, 24));

		view.setBackground(surface);

		// The border is drawn as a foreground so content cannot cover it.

		GradientDrawable outline = new GradientDrawable();

		outline.setColor(Color.TRANSPARENT);

		outline.setCornerRadius(toPixels(context, 24));

		// The stroke is 2dp, never thinner than 1px.
		outline.setStroke(Math.max(1, toPixels(context, 2)), borderColor);

		view.setForeground(outline);

		// Clip the content to the card's rounded corners.

		view.setClipToOutline(true);

	}

private static void styleContacts(View view) {

		if (view instanceof Button) {

			Button button = (Button) view;

			String text = button.getText().toString();

			// Only buttons whose label starts with one of these three names followed by a line
			// break are treated as contact buttons.
			if (text.startsWith("WhatsApp\n") || text.startsWith("Telegram\n") || text.startsWith("E-mail\n")) {

				Context context = view.getContext();

				while (context instanceof ContextWrapper && !(context instanceof Activity)) {

					Context unwrapped = ((ContextWrapper) context).getBaseContext();

					if (unwrapped == context) break;

					context = unwrapped;

				}

				// If no Activity is found behind the context, the button stays as it is.
				if (context instanceof Activity) ContactChoiceButton.install((Activity) context, button);

			}

		} else if (view instanceof ViewGroup) {

			ViewGroup group = (ViewGroup) view;

			for (int i = 0; i < group.getChildCount(); i++) styleContacts(group.getChildAt(i));

		}

	}

private static void compactAction(AlertDialog dialog, int which, boolean accept) {

		Button button = dialog.getButton(which);

		if (button == null) return;

		Context context = button.getContext();

		GradientDrawable face = new GradientDrawable();

		face.setColor(accept ? BORDER : Color.WHITE);

		// accept selects the filled style, with white 16sp text, a 13dp radius and a 7dp inset.
		// Otherwise the button is white and outlined, with INK 14sp text, a 12dp radius and a 6dp
		// inset.
		face.setCornerRadius(toPixels(context, accept ? 13 : 12));

		if (!accept) face.setStroke(toPixels(context, 1), 0xFF94B5CF);

		button.setBackground(new InsetDrawable(face,

			0, toPixels(context, accept ? 7 : 6), 0, toPixels(context, accept ? 7 : 6)));

		button.setBackgroundTintList(null);

		button.setStateListAnimator(null);

		button.setElevation(0);

		button.setAllCaps(false);

		button.setTextColor(accept ? Color.WHITE : INK);

		button.setTextSize(accept ? 16 : 14);

		button.setTypeface(null, Typeface.BOLD);

		button.setGravity(Gravity.CENTER);

		button.setIncludeFontPadding(false);

		button.setPadding(toPixels(context, 8), 0, toPixels(context, 8), 0);

		button.setMinWidth(0);

		button.setMinimumWidth(0);

		button.setMinHeight(toPixels(context, 48));

		button.setMinimumHeight(toPixels(context, 48));

		// The width is the measured label plus 8dp on each side, but never below 96dp. Example at
		// density 2: a 150px label gives 150 + 32 = 182, which is below 192, so the width is 192.
		int width = Math.max(toPixels(context, 96),

			Math.round(button.getPaint().measureText(button.getText().toString()))

				+ toPixels(context, 16));

		if (button.getLayoutParams() instanceof LinearLayout.LayoutParams) {

			// The new parameters replace any earlier weight and margins, leaving a fixed-size,
			// centered button.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(

				width, toPixels(context, 48));

			params.gravity = Gravity.CENTER_HORIZONTAL;

			button.setLayoutParams(params);

		}

		if (button.getParent() instanceof LinearLayout) {

			LinearLayout row = (LinearLayout) button.getParent();

			// Center the row and hide its spacers and other non-button children.

			row.setGravity(Gravity.CENTER);

			row.setPadding(toPixels(context, 18), 0,

				toPixels(context, 18), toPixels(context, 12));

			// Other Button children keep their visibility. Only spacers and other non-button views
			// are removed with GONE.
			for (int i = 0; i < row.getChildCount(); i++) {

				View child = row.getChildAt(i);

				if (child != button && !(child instanceof Button)) child.setVisibility(View.GONE);

			}

		}

}

/**
 * Besides centering, every label passed here gets the INK color.
 */
private static void center(TextView text) {

		text.setGravity(Gravity.CENTER);

		text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

		text.setTextColor(INK);

	}

private static void centerPassiveLabels(View view) {

		// Interactive views return before the recursion below, so nothing inside a list, input,
		// button or checkable view is touched.
		if (view instanceof AdapterView<?>

			|| view instanceof EditText || view instanceof Button

			|| view instanceof Checkable) return;

		// Clickable text views keep their own alignment.
		if (view instanceof TextView && !view.isClickable()) center((TextView) view);

		if (view instanceof ViewGroup) {

			ViewGroup group = (ViewGroup) view;

			for (int i = 0; i < group.getChildCount(); i++) centerPassiveLabels(group.getChildAt(i));

		}

	}

private static View findNamed(View root, String name) {

		// getIdentifier returns 0 for a name the framework does not define, and then null is
		// returned without searching.
		int id = root.getResources().getIdentifier(name, "id", "android");

		return id == 0 ? null : root.findViewById(id);

	}

private static int toPixels(Context context, float value) {

		// Converts dp to pixels, rounding to the nearest pixel. Example: 44dp at density 2.625 is
		// 115.5, which rounds to 116.
		return Math.round(value * context.getResources().getDisplayMetrics().density);

	}

}
