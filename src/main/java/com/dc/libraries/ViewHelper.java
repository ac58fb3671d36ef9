/*
 * Static helpers that find a child view by id under a parent view or an activity, check its type,
 * and then set its visibility, background, image, adapter, typeface or styled text. Each returns
 * the view it found, or null, so callers can check or chain the result. Overloads taking resource
 * ids turn them into drawables or strings and hand off to a few core methods. Setting text clears
 * the view and then goes through appendText, which wraps only the newly added characters in the
 * given spans. The two nested span classes swap in a typeface from FontHelper, and both route
 * through applyCustomTypeFace.
 */
package com.dc.libraries;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class ViewHelper {

	public static View setViewVisibility(View v,int id,int visibility)
	{
		View view = null;
		// A null parent or an id with no match both give a null result, and no visibility change
		// is made.
		if(v!=null)
		{
			view = v.findViewById(id);
			if(view!=null)
				view.setVisibility(visibility);
		}
		return view;
	}


	public static View setViewVisibility(Activity activity,int id,int visibility)
	{
		View view = null;
		if(activity!=null){
			view = activity.findViewById(id);
			if(view!=null)
				view.setVisibility(visibility);
		}
		return view;
	}

	public static View setViewBackground(Context context, View view, int id, int drawableId) {
		// The drawable is resolved from the context before the lookup, then the parent-lookup
		// overload finds the child.
		return setViewBackground(view, id, context.getDrawable(drawableId));
	}

	public static View setViewBackground(Activity activity, int id, int drawableId)
	{
		return setViewBackground(activity, id, activity.getDrawable(drawableId));
	}

	public static View setViewBackground(Activity activity, int id, Drawable drawable)
	{
		return setViewBackground(activity.findViewById(id), drawable);
	}

	public static View setViewBackground(View parent, int id, Drawable drawable)
	{
		return setViewBackground(parent.findViewById(id), drawable);
	}

	/**
	 * Core of the background overloads; a null drawable passed to setBackground removes the view's
	 * background.
	 */
	public static View setViewBackground(View view, Drawable drawable)
	{
		if(view!=null)
			view.setBackground(drawable);
		return view;
	}

	public static View initImageView(View view,int id,String path)
	{
		View v = view.findViewById(id);
		// Nothing is set when the path is null, does not exist, names a directory, or the view is
		// not an ImageView, so the view keeps its previous image.
		if(v!=null && v instanceof ImageView && path!=null)
		{
			File file = new File(path);
			if(file.exists() && file.isFile())
				((ImageView)v).setImageURI(Uri.fromFile(file));
		}
		return v;
	}

	public static View setImageViewDrawable(Context context, View view, int id, int drawableId)
	{
		View v = view.findViewById(id);
		if(v!=null && v instanceof ImageView) {
			((ImageView)v).setImageDrawable(context.getDrawable(drawableId));
		}
		return v;
	}

	public static View setImageViewDrawable(Activity activity, int id, int drawableId)
	{
		View v = activity.findViewById(id);
		if(v!=null && v instanceof ImageView) {
			((ImageView)v).setImageDrawable(activity.getDrawable(drawableId));
		}
		return v;
	}

	public static View setImageViewDrawable(View view, int id, Drawable drawable)
	{
		View v = view.findViewById(id);
		if(v!=null && v instanceof ImageView)
			((ImageView)v).setImageDrawable(drawable);
		return v;
	}



	public static <T> View initListView(Context context,View view,int listViewId,int resourceId,int textViewResourceId,List<T> objects)
	{
		View v = null;
		if(view!=null )
		{
			v = view.findViewById(listViewId);
			if(v!=null && v instanceof AbsListView)
			{
				// A new adapter is built on each call and replaces any earlier one; each item's
				// toString is shown in the TextView with textViewResourceId inside the resourceId
				// layout.
				ArrayAdapter<T> adapter = new ArrayAdapter<T>(context,resourceId,textViewResourceId,objects);
				((AbsListView)v).setAdapter(adapter);
			}
		}
		return v;
	}

	public static <T> View initSpinnerView(Context context,View view,int spinnerId,int resourceId, int textViewResourceId, List<T> objects)
	{
		View v = null;
		if(view!=null )
		{
			v = view.findViewById(spinnerId);
			if(v!=null && v instanceof AbsSpinner)
			{
				ArrayAdapter<T> adapter = new ArrayAdapter<T>(context,resourceId,textViewResourceId,objects);
				((AbsSpinner)v).setAdapter(adapter);
			}
		}
		return v;
	}

	public static View setTypeFace(View view, int id, String family) {
		// Same as the four-argument overload with the style fixed at Typeface.NORMAL.
		return setTypeFace(view, id, family, Typeface.NORMAL);
	}

	public static View setTypeFace(View view, int id, String family, int style)
	{
		if(view!=null)
		{
			return setTypeFace(view.findViewById(id), family, style);
		}
		return null;
	}

	public static View setTypeFace(View view, String family) {
		return setTypeFace(view, family, Typeface.NORMAL);
	}

	public static View setTypeFace(View view, String family, int style)
	{
		if(view!=null && view instanceof TextView)
		{
			Typeface typeFace = FontHelper.getCustomFont(family, style);
			((TextView)view).setTypeface(typeFace);
		}
		return view;
	}

	public static View setText(Activity activity, int id, int textId, int appearance)
	{
		// The appearance is a style resource wrapped in the nested TextAppearanceSpan, not the
		// framework class, so the FontHelper typeface is used when drawing.
		return setText(activity.findViewById(id), activity.getString(textId), new TextAppearanceSpan(activity, appearance));
	}


	public static View setText(Activity activity, int id, int textId, Object... spans)
	{
		return setText(activity.findViewById(id), activity.getString(textId), spans);
	}

	public static View setText(Context context, View parent, int id, int textId, int appearance)
	{
		return setText(parent, id, context.getString(textId), new TextAppearanceSpan(context, appearance));
	}

	public static View setText(Context context, View parent, int id, int textId, Object... spans)
	{
		return setText(parent, id, context.getString(textId), spans);
	}

	public static View setText(View parent, int id, CharSequence text, Object... spans) {
		View v = null;
		if(parent!=null)
		{
			v = parent.findViewById(id);
			if(v!=null && v instanceof TextView)
				setText(v, text, spans);
		}
		return v;
	}

	public static View setText(View view, CharSequence text, Object... spans) {
		if(view!=null && view instanceof TextView) {
			((TextView) view).setText(null);
			view = appendText(view, text, spans);
		}
		return view;
	}

	public static View appendText(Context context, View parent, int id, int textId, int appearance)
	{
		return appendText(parent, id, context.getString(textId), new TextAppearanceSpan(context, appearance));
	}

	public static View appendText(Context context, View parent, int id, int textId, Object... spans)
	{
		return appendText(parent, id, context.getString(textId), spans);
	}

	public static View appendText(Context context, View view, int textId, int appearance)
	{
		return appendText(view, context.getString(textId), new TextAppearanceSpan(context, appearance));
	}

	public static View appendText(Context context, View view, CharSequence text, int appearance) {
		return appendText(view, text, new TextAppearanceSpan(context, appearance));
	}

	public static View appendText(View parent, int id, CharSequence text, Object... spans) {
		View v = null;
		if(parent!=null)
		{
			v = parent.findViewById(id);
			if(v!=null && v instanceof TextView)
				appendText(v, text, spans);
		}
		return v;
	}

	public static View appendText(View view, CharSequence text, Object... spans) {
		if(view!=null && view instanceof TextView) {
			// Null or empty text leaves the view and its existing spans untouched, and the given
			// spans are not attached.
			if (text != null && text.length() > 0) {
				TextView textView = (TextView) view;
				// Copies the current text with its existing spans; startPos marks where the new
				// text begins, e.g. "Hi " plus "there" puts the spans over 3..8.
				SpannableStringBuilder ssb = new SpannableStringBuilder(textView.getText());
				int startPos = ssb.length();
				ssb.append(text);
				boolean hasClickable = false;
				for (Object span : spans) {
					// Exclusive bounds stop the span from growing over text appended later, so
					// each appended piece keeps its own styling.
					ssb.setSpan(span, startPos, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (span instanceof ClickableSpan)
						hasClickable = true;
				}
				textView.setText(ssb);
				if (hasClickable)
					textView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
		return view;
	}



	public static class TypefaceSpan extends android.text.style.TypefaceSpan
	{
		/**
		 * Resolved once at construction and reused for every draw and measure pass.
		 */
		private final Typeface customTypeface;

		public TypefaceSpan(String family)
		{
			super(family);
			customTypeface = FontHelper.getCustomFont(family, Typeface.NORMAL);
		}

		public TypefaceSpan(String family, int style)
		{
			super(family);
			customTypeface = FontHelper.getCustomFont(family, style);
		}

		public TypefaceSpan(Typeface typeface) {
			super("");
			customTypeface = typeface;
		}

		@Override
		public void updateDrawState(TextPaint ds)
		{
			// Only the typeface is put on the paint here; the base class's own update is not
			// called.
			applyCustomTypeFace(ds, customTypeface);
		}

		@Override
		public void updateMeasureState(TextPaint paint)
		{
			applyCustomTypeFace(paint, customTypeface);
		}
	}

	public static class TextAppearanceSpan extends android.text.style.TextAppearanceSpan
	{
		/**
		 * Field initialisers run after the super constructor returns, so getFamily and
		 * getTextStyle already hold the values read from the appearance or the explicit arguments.
		 */
		private final Typeface customTypeface = FontHelper.getCustomFont(getFamily(), getTextStyle());

		public TextAppearanceSpan(Context context, int appearance) {
			super(context, appearance);
		}

		public TextAppearanceSpan(Context context, int appearance, int colorList) {
			super(context, appearance, colorList);
		}

		public TextAppearanceSpan(String family, int style, int textSize, ColorStateList colorList, ColorStateList linkColor) {
			super(family, style, textSize, colorList, linkColor);
		}

		@Override
		public void updateDrawState(TextPaint ds)
		{
			// As in TypefaceSpan, only the custom typeface reaches the paint;
			// super.updateDrawState is not called.
			applyCustomTypeFace(ds, customTypeface);
		}

		@Override
		public void updateMeasureState(TextPaint paint)
		{
			applyCustomTypeFace(paint, customTypeface);
		}
	}

	// Fakes bold/italic that the paint had but the new typeface lacks
	private static void applyCustomTypeFace(Paint paint, Typeface typeface)
	{
		// A null typeface leaves the paint unchanged, keeping whatever font it already had.
		if(typeface!=null) {
			Typeface oldTypeface = paint.getTypeface();
			// A paint with no typeface counts as style 0, so nothing is faked for it.
			int oldStyle = 0;
			if (oldTypeface != null)
				oldStyle = oldTypeface.getStyle();

			// Style bits the old face had but the new one lacks, e.g. old BOLD_ITALIC (3) with new
			// ITALIC (2) gives 3 & ~2 = 1, so only bold is faked.
			int fakeStyle = oldStyle & ~typeface.getStyle();

			if ((fakeStyle & Typeface.BOLD) != 0)
				paint.setFakeBoldText(true);
			// A negative skew slants the glyphs to the right, standing in for the missing italic
			// face.
			if ((fakeStyle & Typeface.ITALIC) != 0)
				paint.setTextSkewX(-0.25f);
			// Set after the fake flags so the new typeface replaces the old one whose style was
			// just read.
			paint.setTypeface(typeface);
		}
	}
}
