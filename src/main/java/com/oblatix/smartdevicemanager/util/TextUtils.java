/*
 * Keeps a static registry of typefaces loaded from assets, keyed by a name and a style, and
 * applies them to TextViews and text spans. addCustomFont fills the registry, getCustomFont reads
 * it, and the setTypeFace helpers and both span classes look fonts up there, so a font must be
 * registered before it is used. The appendText helpers append text to a TextView with the given
 * spans, wrapping style resources in this class's TextAppearanceSpan so registered fonts also
 * reach styled fragments. Both span classes apply their font through applyCustomTypeFace, which
 * installs the face and simulates bold or italic it lacks.
 */
package com.oblatix.smartdevicemanager.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class TextUtils {
	/**
	 * Keyed by the caller-chosen name, then by Typeface style constant; being static,
	 * registrations are shared by all callers and last until cleanup.
	 */
	private static Map<String, Map<Integer, Typeface>> customFonts = new HashMap<>();
	
	
	/*
	 * CUSTOM FONT STORAGE METHODS
	 * */
	public static Typeface getCustomFont(final String path) {
		return getCustomFont(path, Typeface.NORMAL);
	}
	
	/**
	 * An unregistered name gives Typeface.DEFAULT, but a registered name without the requested
	 * style gives null.
	 */
	public static Typeface getCustomFont(final String path, int style) {
		Typeface findFont = null;
		Map<Integer, Typeface> fontStyles = customFonts.get(path);
		if (fontStyles != null) {
			findFont = fontStyles.get(style);
		} else {
			findFont = Typeface.DEFAULT;
		}
		
		return findFont;
	}
	
	public static void addCustomFont(Context context, String asset, String path) {
		addCustomFont(context, asset, path, Typeface.NORMAL);
	}
	
	public static void addCustomFont(Context context, String asset, String path, int style) {
		// The asset name only loads the face; the path argument is the registry key, and
		// registering the same key and style again replaces the earlier face.
		Typeface face = Typeface.createFromAsset(context.getAssets(), asset);
		if (face != null) {
			Map<Integer, Typeface> fontStyles = customFonts.get(path);
			if (fontStyles == null) {
				fontStyles = new HashMap<>();
				customFonts.put(path, fontStyles);
			}
			
			fontStyles.put(style, face);
		}
	}
	
	/**
	 * Spans already created keep the face they looked up; clearing affects only later lookups.
	 */
	public static void cleanup() {
		customFonts.clear();
	}
	
	
	/*
	 * UTILITY FUNCTION TO SET THE TYPEFACE OF A VIEW
	 * */
	public static View setTypeFace(View view, int id, String path) {
		return setTypeFace(view, id, path, Typeface.NORMAL);
	}
	
	/**
	 * Returns the found child, or null when the parent is null or has no such id, whether or not
	 * it is a TextView.
	 */
	public static View setTypeFace(View view, int id, String path, int style) {
		View findView = null;
		if (view != null) {
			findView = view.findViewById(id);
			findView = setTypeFace(findView, path, style);
		}
		
		return findView;
	}
	
	public static View setTypeFace(View view, String path) {
		return setTypeFace(view, path, Typeface.NORMAL);
	}
	
	/**
	 * Views that are not TextViews are returned unchanged.
	 */
	public static View setTypeFace(View view, String path, int style) {
		if (view != null) {
			if (view instanceof TextView) {
				((TextView)view).setTypeface(getCustomFont(path, style));
			}
		}
		
		return view;
	}
	
	
	/*
	 * UTILITY FUNCTION TO APPEND TEXT TO A VIEW
	 * and add a style for the appended text
	 * */
	public static View appendText(Context context, View view, int id, int stringRsrcID, int styleRsrcId) {
		// The style resource becomes this class's TextAppearanceSpan, so a font registered for
		// that appearance's family is applied too.
		return appendText(view, id, context.getString(stringRsrcID), new TextAppearanceSpan(context, styleRsrcId));
	}
	
	public static View appendText(Context context, View view, int stringRsrcID, int styleRsrcId) {
		return appendText(view, context.getString(stringRsrcID), new TextAppearanceSpan(context, styleRsrcId));
	}
	
	public static View appendText(Context context, View view, String text, int styleRsrcId) {
		return appendText(view, text, new TextAppearanceSpan(context, styleRsrcId));
	}
	
	public static View appendText(Context context, View view, int id, int stringRsrcID, Object... newSpans) {
		return appendText(view, id, context.getString(stringRsrcID), newSpans);
	}
	
	/**
	 * Only a found TextView gets the text, but the found view is returned either way.
	 */
	public static View appendText(View view, int id, String text, Object... newSpans) {
		View findView = null;
		if (view != null) {
			findView = view.findViewById(id);
			if (findView != null && findView instanceof TextView) {
				appendText(findView, text, newSpans);
			}
		}
		
		return findView;
	}
	
	public static View appendText(View view, String text, Object... newSpans) {
		if (view != null && view instanceof TextView) {
			// Empty text leaves the view untouched.
			if (text.length() > 0) {
				TextView tv = (TextView)view;
				CharSequence currentText = tv.getText();
				SpannableStringBuilder spanBuilder = new SpannableStringBuilder(currentText);
				
				// Adds a separating space only when neither side has whitespace at the join:
				// 'Hello' then 'world' gives 'Hello world'.
				if (currentText.length() > 0 && !Character.isWhitespace(currentText.charAt(currentText.length()-1)) && !Character.isWhitespace(text.charAt(0))) {
					spanBuilder.append(" ");
				}
				
				// start is taken after any added space, so spans cover only the new text; the
				// exclusive flags keep text later inserted at either edge unstyled.
				int start = spanBuilder.length();
				spanBuilder.append(text);

				boolean hasClickable = false;
				for (Object newSpan : newSpans) {
					spanBuilder.setSpan(newSpan, start, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					if (newSpan instanceof ClickableSpan) {
						hasClickable = true;
					}
				}

				tv.setText(spanBuilder);

				if (hasClickable) {
					// Without a link movement method, ClickableSpans in a TextView do not receive
					// taps.
					tv.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}


		}
		
		return view;
	}

	/**
	 * Styles the paint's current typeface asks for but the custom face lacks are simulated: an old
	 * BOLD_ITALIC face with a BOLD custom face leaves ITALIC, giving a -0.25 skew. A null face
	 * leaves the paint untouched.
	 */
	private static void applyCustomTypeFace(Paint paint, Typeface customTypeFace) {
		if (customTypeFace != null) {
			Typeface oldTypeface = paint.getTypeface();
			int oldStyle = oldTypeface != null ? oldTypeface.getStyle() : 0;
			int fakeStyle = oldStyle & ~customTypeFace.getStyle();

			if ((fakeStyle & Typeface.BOLD) != 0) {
				paint.setFakeBoldText(true);
			}

			if ( (fakeStyle & Typeface.ITALIC) != 0 ) {
				paint.setTextSkewX(-0.25f);
			}

			paint.setTypeface(customTypeFace);
		}
	}
	
	/**
	 * The family name is looked up in this class's registry when the span is built, so the font
	 * must be registered first.
	 */
	public static class TypefaceSpan extends android.text.style.TypefaceSpan {
		private final Typeface customTypeface;

		public TypefaceSpan(String family) {
			super(family);
			customTypeface = TextUtils.getCustomFont(family);
		}

		/**
		 * Passes an empty family to the parent, whose typeface handling the overrides below never
		 * call.
		 */
		public TypefaceSpan(Typeface type) {
			super("");
			customTypeface = type;
		}

		/**
		 * Does not call super, so only the custom face and any simulated style reach the paint.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
			applyCustomTypeFace(ds, customTypeface);
		}

		@Override
		public void updateMeasureState(TextPaint paint) {
			applyCustomTypeFace(paint, customTypeface);
		}
	}
	
	/**
	 * Applies the normal appearance first, then overlays the font registered under the
	 * appearance's family and text style.
	 */
	public static class TextAppearanceSpan extends android.text.style.TextAppearanceSpan {
		private final Typeface customTypeface;

		public TextAppearanceSpan(Context context, int appearance) {
			super(context, appearance);
			// Looked up once here: an unregistered family gives Typeface.DEFAULT, and a registered
			// family missing this style gives null, which leaves the parent's typeface in place.
			customTypeface = TextUtils.getCustomFont(getFamily(), getTextStyle());
		}

		public TextAppearanceSpan(Context context, int appearance, int colorList) {
			super(context, appearance, colorList);
			customTypeface = TextUtils.getCustomFont(getFamily(), getTextStyle());
		}

		public TextAppearanceSpan(String family, int style, int size, ColorStateList color, ColorStateList linkColor) {
			super(family, style, size, color, linkColor);
			customTypeface = TextUtils.getCustomFont(getFamily(), getTextStyle());
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			applyCustomTypeFace(ds, customTypeface);
		}

		@Override
		public void updateMeasureState(TextPaint paint) {
			super.updateMeasureState(paint);
			applyCustomTypeFace(paint, customTypeface);
		}
	}
	
}
