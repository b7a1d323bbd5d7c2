/*
 * Attaches bitmap icons from the app's assets, and vector-drawn framed icons, to buttons, choosing
 * them by a button's class name, tag or exact label text. decorate walks a view tree recursively
 * and routes each matching button to button, details or folder. Those methods record the applied
 * icon key per button in a weak map, so repeated passes skip buttons that already carry that icon.
 * The language-choice button instead has its icon kept in a second weak map and painted by
 * drawLanguage, while languageLeft reports the left padding reserved for it.
 */
package com.dratavio.share.plus;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

import com.dratavio.plus.look.HomeChoice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

public final class UiIcons {
	/**
	 * Selects which glyph FramedDrawable paints; its name also becomes part of the key stored in
	 * applied.
	 */
	private enum Kind {ERROR, DELETE, RENAME}

	/**
	 * Last icon key applied to each button: an asset name from button(), or a framed_ key from
	 * framed(); weak keys let buttons no longer referenced elsewhere drop out.
	 */
	private static final Map<Button, String> applied = new WeakHashMap<>();
	/**
	 * Language icon per button, drawn by drawLanguage rather than set as a compound drawable;
	 * having a key also marks the button as already padded.
	 */
	private static final Map<Button, Drawable> language =
		new WeakHashMap<>();

	/**
	 * Opens dratavio_share_<name>.png from the button's assets, e.g. name "update" reads
	 * dratavio_share_update.png; try-with-resources closes the stream, and a missing asset reaches
	 * the caller as IOException.
	 */
	private static Drawable load(Button button, String name)
	throws IOException {
		try (InputStream stream =
			button.getContext().getAssets()
				.open("dratavio_share_" + name + ".png")) {
			return Drawable.createFromStream(stream, null);
		}
	}

	public static void button(Button button, String name) {
		// Returns early when the same named icon is already applied; the key is stored only after
		// a successful load, so a failed load is retried on the next call.
		if (name.equals(applied.get(button))) return;
		try {
			Drawable icon = load(button, name);
			int size = DrataVioStyle.dp(button.getContext(), 32);
			icon.setBounds(0, 0, size, size);
			HomeChoice.icon(button, icon);
			button.setCompoundDrawablePadding(
				DrataVioStyle.dp(button.getContext(), 12)
			);
			// Recorded last, so an IOException from load leaves the previous entry untouched and
			// nothing is applied.
			applied.put(button, name);
		} catch (IOException ignored) {
		}
	}

	/**
	 * Puts the favorite icon on the left and the route icon on the right. It records nothing in
	 * applied, so every call reloads both assets; if either load fails, neither icon is set.
	 */
	public static void exchange(Button button) {
		try {
			Drawable left = load(button, "favorite");
			Drawable right = load(button, "route");
			int size = DrataVioStyle.dp(button.getContext(), 32);
			left.setBounds(0, 0, size, size);
			right.setBounds(0, 0, size, size);
			button.setCompoundDrawables(
				left, null, right, null
			);
			button.setCompoundDrawablePadding(
				DrataVioStyle.dp(button.getContext(), 10)
			);
		} catch (IOException ignored) {
		}
	}

	public static void details(Button button) {
		framed(button, Kind.ERROR, false);
	}

	public static void folder(Button button, boolean rename) {
		folder(button, rename, false);
	}

	/**
	 * compact picks a 24-unit icon with 6-unit padding instead of 32 with 12.
	 */
	public static void folder(Button button, boolean rename, boolean compact) {
		framed(button, rename ? Kind.RENAME : Kind.DELETE,
			compact);
	}

	private static void framed(
		Button button, Kind kind, boolean compact
	) {
		// Key combines glyph kind and size, e.g. framed_RENAME_24 for a compact rename icon, so a
		// size change replaces the drawable while an identical request returns early.
		String key = "framed_" + kind.name() + "_" +
			(compact ? 24 : 32);
		if (key.equals(applied.get(button))) return;
		FramedDrawable icon = new FramedDrawable(kind);
		int size = DrataVioStyle.dp(button.getContext(), compact ? 24 : 32);
		icon.setBounds(0, 0, size, size);
		// Fills only the left slot and clears the other three compound drawable slots.
		button.setCompoundDrawables(icon, null, null, null);
		button.setCompoundDrawablePadding(
			DrataVioStyle.dp(button.getContext(), compact ? 6 : 12)
		);
		applied.put(button, key);
	}

	/**
	 * True only when the button has been laid out narrower than 260 units and has an ancestor with
	 * the framework id parentPanel.
	 */
	private static boolean compactDialog(Button button) {
		// A width of 0 means the button has not been measured yet, so the full-size icon is used.
		if (button.getWidth() <= 0 ||
			button.getWidth() >= DrataVioStyle.dp(button.getContext(), 260)
		) {
			return false;
		}
		// getIdentifier returns 0 when no such id exists; the id != 0 check below keeps a failed
		// lookup from matching anything.
		int id = button.getResources()
			.getIdentifier("parentPanel",
				"id", "android");
		ViewParent parent = button.getParent();
		// Climbs ancestor views and stops at the first parent that is not a View.
		while (parent instanceof View) {
			if (((View) parent).getId() == id && id != 0) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * A null root returns at once. Buttons are tested in order: the language-choice class, then
	 * label lists for error details, rename, delete and guide, then the update tag or labels. Only
	 * the first matching branch applies, and labels must equal the whole text, so extra spaces or
	 * different case do not match.
	 */
	public static void decorate(View root) {
		if (root == null) return;
		if (root instanceof Button) {
			Button button = (Button) root;
			String text = button.getText().toString();
			// Compared by exact class name rather than instanceof, so subclasses of that class are
			// not matched.
			if (
				"com.dratavio.plus.ui.LanguageChoiceButton"
					.equals(button.getClass().getName())
			) {
				// Loaded once per button; the left padding widens to 56 units to make room for the
				// icon drawn by drawLanguage, and invalidate requests a redraw.
				if (!language.containsKey(button)) {
					try {
						language.put(
							button,
							load(button, "language")
						);
						button.setPadding(
							DrataVioStyle.dp(
								button.getContext(),
								56
							),
							button.getPaddingTop(),
							button.getPaddingRight(),
							button.getPaddingBottom()
						);
						button.invalidate();
					} catch (IOException ignored) {
					}
				}
			} else if (Arrays.asList(
				"Подробности ошибки",
				"Подробиці помилки",
				"Szczegóły błędu",
				"Error details"
			).contains(text)) {
				details(button);
			} else if (Arrays.asList(
				"Переименовать",
				"Перейменувати",
				"Zmień nazwę",
				"Rename",
				"Переименовать папку",
				"Перейменувати папку",
				"Zmień nazwę folderu",
				"Rename folder"
			).contains(text)) {
				// Rename and delete icons switch to the compact size when compactDialog reports a
				// narrow button under parentPanel.
				folder(button, true, compactDialog(button));
			} else if (Arrays.asList(
				"Удалить папку",
				"Видалити папку",
				"Usuń folder",
				"Delete folder",
				"Удалить",
				"Видалити",
				"Usuń",
				"Delete"
			).contains(text)) {
				folder(button, false,
					compactDialog(button));
			} else if (Arrays.asList(
				"Инструкция",
				"Інструкція",
				"Instrukcja",
				"Guide"
			).contains(text)) {
				button(button, "instruction");
			} else if (
				"dratavio.map.update".equals(button.getTag()) ||
				Arrays.asList(
					"Обновить файлы", "Оновити файли",
					"Aktualizuj pliki", "Update files",
					"Проверить обновление",
					"Перевірити оновлення",
					"Sprawdź aktualizację",
					"Check for an update"
				).contains(text)
			) {
				// Reached by the dratavio.map.update tag whatever the text, or by one of the listed
				// labels.
				button(button, "update");
			}
		}
		// A button that is also a ViewGroup is still descended into after its own handling.
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (
				int i = 0; i < group.getChildCount(); i++
			) decorate(group.getChildAt(i));
		}
	}

	/**
	 * Places the icon 12 units from the left and centres it vertically: for a 48-pixel-high button
	 * and a 32-pixel icon, top = (48 - 32) / 2 = 8. Buttons without a stored icon draw nothing.
	 */
	public static void drawLanguage(Button button, Canvas canvas) {
		Drawable icon = language.get(button);
		if (icon == null) return;
		int size = DrataVioStyle.dp(button.getContext(), 32);
		int left = DrataVioStyle.dp(button.getContext(), 12);
		int top = (button.getHeight() - size) / 2;
		// Bounds are reset on every draw because the button height can change between layouts.
		icon.setBounds(
			left, top, left + size, top + size
		);
		icon.draw(canvas);
	}

	/**
	 * Reserves at least 56 units when a language icon is stored; otherwise returns the button's
	 * own left padding.
	 */
	public static int languageLeft(Button button) {
		return language.containsKey(button) ? Math.max(
			button.getPaddingLeft(),
			DrataVioStyle.dp(button.getContext(), 56)
		) : button.getPaddingLeft();
	}

	/**
	 * Paints in a 96x96 design space scaled to the bounds: a gradient rounded tile with an
	 * outline, then a glyph chosen by kind. Alpha and colour filter live in fields and are
	 * reapplied to the paint on each draw.
	 */
	private static final class FramedDrawable
	extends Drawable {
		private final Kind kind;
		private final Paint paint =
			new Paint(Paint.ANTI_ALIAS_FLAG);
		private int alpha = 255;
		private ColorFilter filter;

		FramedDrawable(Kind kind) {
			this.kind = kind;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			int save = canvas.save();
			canvas.translate(bounds.left, bounds.top);
			// Non-square bounds stretch the drawing, e.g. 64x32 bounds scale x by 0.667 and y by
			// 0.333.
			canvas.scale(
				bounds.width() / 96f,
				bounds.height() / 96f
			);
			paint.setAlpha(alpha);
			paint.setColorFilter(filter);
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(
				new LinearGradient(
					0, 3, 0, 93,
					new int[]{
						0xFFC5CED3,
						0xFF717D83,
						0xFF18262C
					},
					null, Shader.TileMode.CLAMP
				)
			);
			canvas.drawRoundRect(
				new RectF(2, 2, 94, 94), 23, 23, paint
			);
			paint.setShader(null);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2.5f);
			color(0xFF13BDC6);
			canvas.drawRoundRect(
				new RectF(2, 2, 94, 94), 23, 23, paint
			);
			paint.setStyle(Paint.Style.FILL);
			color(
				kind == Kind.ERROR
					? 0xFFE84650 : 0xFFE9F7FB
			);
			// ERROR draws a bar with a dot below it, DELETE a tapered body with two lid bars and
			// two strokes, and the remaining kind, RENAME, a pencil.
			if (kind == Kind.ERROR) {
				canvas.drawRoundRect(
					new RectF(41, 19, 55, 58),
					6, 6, paint
				);
				canvas.drawCircle(48, 73, 7, paint);
			} else if (kind == Kind.DELETE) {
				paint.setShader(
					new LinearGradient(
						25, 34, 69, 78,
						new int[]{
							0xFFEEF9FC,
							0xFFAABFC9,
							0xFF64838F
						},
						null, Shader.TileMode.CLAMP
					)
				);
				Path bag = new Path();
				bag.moveTo(28, 36);
				bag.lineTo(68, 36);
				bag.lineTo(64, 75);
				bag.quadTo(64, 80, 59, 80);
				bag.lineTo(37, 80);
				bag.quadTo(32, 80, 32, 75);
				bag.close();
				canvas.drawPath(bag, paint);
				// Gradient removed so the lid and strokes use flat colours.
				paint.setShader(null);
				color(0xFFC9E5EE);
				canvas.drawRoundRect(
					new RectF(23, 25, 73, 33),
					3, 3, paint
				);
				canvas.drawRoundRect(
					new RectF(37, 17, 59, 25),
					3, 3, paint
				);
				color(0xFF385D6D);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(4);
				paint.setStrokeCap(Paint.Cap.ROUND);
				canvas.drawLine(41, 44, 42, 69, paint);
				canvas.drawLine(55, 44, 54, 69, paint);
			} else {
				// Pencil is drawn upright, then rotated 43 degrees about the tile centre (48, 48);
				// restoring afterwards keeps the rotation to the pencil alone.
				int pencilSave = canvas.save();
				canvas.rotate(43, 48, 48);
				color(0xFFF2C24F);
				canvas.drawRoundRect(
					new RectF(39, 26, 57, 68),
					2, 2, paint
				);
				color(0xFFFFDE79);
				canvas.drawRect(40, 27, 45, 67, paint);
				color(0xFFB98B29);
				canvas.drawRect(52, 27, 56, 67, paint);
				color(0xFFE97883);
				canvas.drawRoundRect(
					new RectF(39, 16, 57, 27),
					4, 4, paint
				);
				color(0xFFD4E3E9);
				canvas.drawRect(
					39, 26, 57, 31, paint
				);
				color(0xFFF6DFB5);
				Path lead = new Path();
				lead.moveTo(39, 68);
				lead.lineTo(57, 68);
				lead.lineTo(48, 83);
				lead.close();
				canvas.drawPath(lead, paint);
				color(0xFF253E49);
				Path point = new Path();
				point.moveTo(44, 77);
				point.lineTo(52, 77);
				point.lineTo(48, 83);
				point.close();
				canvas.drawPath(point, paint);
				canvas.restoreToCount(pencilSave);
			}
			// Undoes the translate and scale, leaving the canvas as it was received.
			canvas.restoreToCount(save);
		}

		/**
		 * Alpha is set again after setColor, because setColor also replaces the paint's alpha with
		 * the colour's own alpha byte.
		 */
		private void color(int value) {
			paint.setColor(value);
			paint.setAlpha(alpha);
		}

		@Override
		public void setAlpha(int value) {
			// Stored rather than applied here; draw picks it up on the pass that invalidateSelf
			// triggers.
			alpha = value;
			invalidateSelf();
		}

		@Override
		public void setColorFilter(ColorFilter value) {
			filter = value;
			invalidateSelf();
		}

		@Override
		public int getOpacity() {
			// Reported as translucent because the rounded corners leave transparent pixels.
			return PixelFormat.TRANSLUCENT;
		}
	}
}
