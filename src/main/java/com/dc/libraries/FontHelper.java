/*
 * Keeps a process-wide registry of asset typefaces keyed by family name and style. It also
 * provides a LayoutInflater factory that applies those typefaces as views are inflated. The
 * factory lets AppCompatDelegate create each view, then for a TextView looks up the
 * android:fontFamily and android:textStyle values in the registry. It also reads custom attributes
 * that add prefix and suffix text, lowercasing, HTML parsing, and leading or trailing inline
 * images built by getImageSpanForDrawable. Fonts must be registered with addCustomFont before
 * inflation, since each lookup happens only once, when the view is created.
 */
package com.dc.libraries;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.HashMap;
import java.util.Map;

public class FontHelper {
    /**
     * Family name maps to a style-to-typeface map; it is static, so it is shared by all callers
     * until clearCustomFonts empties it.
     */
    private static Map<String, Map<Integer, Typeface>> customFonts = new HashMap<>();

    public static Typeface getCustomFont(String name, Integer style) {
        // Returns null when the family or the style was never registered; HashMap accepts a null
        // key, so a view without a fontFamily just finds nothing.
        Map<Integer, Typeface> map = customFonts.get(name);
        if(map != null) {
            return map.get(style);
        }

        return null;
    }
    public static void addCustomFont(Context context, String fileNameWithPrefix, String name, Integer style) {
        // The path is relative to the app's assets folder; registering the same name and style
        // again replaces the earlier typeface.
        Typeface font = Typeface.createFromAsset(context.getAssets(), fileNameWithPrefix);
        if(font != null) {
            Map<Integer, Typeface> map = customFonts.get(name);
            if(map == null) {
                map = new HashMap<>();
                customFonts.put(name, map);
            }

            map.put(style, font);
        }
    }

    public static void clearCustomFonts() {
        customFonts.clear();
    }

    public static ImageSpan getImageSpanForDrawable(Context context, int drawableRes, int verticalAlignment) {
        // The span is built with ALIGN_BOTTOM, but the overridden draw applies the requested
        // verticalAlignment itself.
        return new ImageSpan(context, drawableRes, ImageSpan.ALIGN_BOTTOM) {
            @Override
            public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                Drawable b = getDrawable();
                canvas.save();

                // Font metrics give ascent as a negative offset above the baseline and descent as
                // a positive offset below it.
                int intrinsicHeight = b.getIntrinsicHeight();
                int ascent = paint.getFontMetricsInt().ascent;
                int descent = paint.getFontMetricsInt().descent;

                // Start from the bottom of the line and shift the drawable according to the requested alignment
                int transY = bottom - b.getBounds().bottom;
                // transY first puts the drawable's bottom edge on the line bottom; for example,
                // with intrinsic height 40, ascent -30 and descent 8, ALIGN_BOTTOM adds (40 - 8 -
                // 30) / 2 = 1 and ALIGN_BASELINE adds -8 + (40 - 30) / 2 = -3, using integer
                // division.
                switch (verticalAlignment) {
                    case DynamicDrawableSpan.ALIGN_BOTTOM:
                        transY += (intrinsicHeight - descent + ascent) / 2;
                        break;
                    case DynamicDrawableSpan.ALIGN_BASELINE:
                        transY += -descent + (intrinsicHeight + ascent) / 2;
                        break;
                    // Any other alignment value keeps the drawable resting on the line bottom.
                    default:
                        break;
                }

                canvas.translate(x, transY);

                b.draw(canvas);
                // restore undoes the translation so text drawn after the span is not shifted.
                canvas.restore();
            }
        };
    }

    /**
     * Install as the inflater's Factory2 so every view passes through setupView; the image getter
     * and tag handler are used only for htmlText and stay null with the one-argument constructor.
     */
    public static class CustomFontFactory implements LayoutInflater.Factory2 {

        private AppCompatDelegate appCompatDelegate;
        private Html.ImageGetter imageGetter;
        private Html.TagHandler tagHandler;

        public CustomFontFactory(AppCompatDelegate appCompatDelegate) {
            this.appCompatDelegate = appCompatDelegate;
        }

        public CustomFontFactory(AppCompatDelegate appCompatDelegate, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
            this.appCompatDelegate = appCompatDelegate;
            this.imageGetter = imageGetter;
            this.tagHandler = tagHandler;
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            // With no parent available, null is passed through to the delegate.
            View view = appCompatDelegate.createView(null, name, context, attrs);
            return setupView(view, context, attrs);
        }

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            View view = appCompatDelegate.createView(parent, name, context, attrs);
            return setupView(view, context, attrs);
        }

        private View setupView(View view, Context context, AttributeSet attrs) {
            if(view instanceof TextView) {
                TextView textView = (TextView)view;

                // Each attribute is read from its own single-entry array, so index 0 addresses it,
                // and each array is recycled right after use.
                TypedArray fontFamilyArray =
                        context.obtainStyledAttributes(attrs, new int[] { android.R.attr.fontFamily });
                String fontFamily = fontFamilyArray.getString(0);
                fontFamilyArray.recycle();

                TypedArray fontStyleArray =
                        context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textStyle });
                // textStyle flags are 0 normal, 1 bold, 2 italic and 3 both, matching the Typeface
                // style constants, so fonts should be registered under those values.
                int fontStyle = fontStyleArray.getInt(0, 0);
                fontStyleArray.recycle();

                Typeface typeface = getCustomFont(fontFamily, fontStyle);
                if(typeface != null) {
                    textView.setTypeface(typeface);
                }

                // These attributes come from a TextView styleable declared in this library's
                // resources.
                TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TextView);
                boolean htmlText = array.getBoolean(R.styleable.TextView_htmlText, false);
                boolean allLowercase = array.getBoolean(R.styleable.TextView_textAllLowercase, false);
                String prefix = array.getString(R.styleable.TextView_textPrefix);
                String suffix = array.getString(R.styleable.TextView_textSuffix);
                String hintPrefix = array.getString(R.styleable.TextView_hintPrefix);
                String hintSuffix = array.getString(R.styleable.TextView_hintSuffix);
                // A resource id of 0 means the attribute is absent, so only positive ids add an
                // image below.
                int leadingDrawable = array.getResourceId(R.styleable.TextView_leadingDrawable, 0);
                int trailingDrawable = array.getResourceId(R.styleable.TextView_trailingDrawable, 0);
                // The alignment defaults to 0, which is DynamicDrawableSpan.ALIGN_BOTTOM.
                int leadingDrawableVerticalAlignment = array.getInteger(R.styleable.TextView_leadingDrawableVerticalAlignment, 0);
                int trailingDrawableVerticalAlignment = array.getInteger(R.styleable.TextView_trailingDrawableVerticalAlignment, 0);
                array.recycle();

                // At inflation time this holds the text set in the layout XML.
                CharSequence text = textView.getText();
                if (suffix != null) {
                    // Concatenation turns the text into a plain String, dropping any styling spans
                    // it carried.
                    text = text + suffix;
                }
                if (prefix != null) {
                    text = prefix + text;
                }
                if(text != null) {
                    if(allLowercase) {
                        // Lowercasing runs before HTML parsing, so it also lowercases tags and
                        // entities in HTML text.
                        text = text.toString().toLowerCase();
                    }
                    if(htmlText) {
                        text = Html.fromHtml(text.toString(), imageGetter, tagHandler);
                    }

                    SpannableStringBuilder result = new SpannableStringBuilder();
                    // Each image takes two spaces, but the span covers only one of them; the other
                    // is a gap between the image and the text.
                    int imageSpanCharLength = 1;
                    if (leadingDrawable > 0) {
                        result.append("  ");
                        // For a leading image the span covers index 0, and the space at index 1
                        // separates it from the text.
                        result.setSpan(FontHelper.getImageSpanForDrawable(context, leadingDrawable, leadingDrawableVerticalAlignment), 0, imageSpanCharLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    result.append(text);
                    if (trailingDrawable > 0) {
                        result.append("  ");
                        // For a trailing image, after appending to length n the span covers index
                        // n-1, leaving the space at n-2 as the gap.
                        result.setSpan(FontHelper.getImageSpanForDrawable(context, trailingDrawable, trailingDrawableVerticalAlignment), result.length() - imageSpanCharLength, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // The rebuilt text always replaces the original, even when no image was added.
                    textView.setText(result);
                }
                CharSequence hint = textView.getHint();
                // Unlike the text, the hint gets its prefix and suffix only when a hint is
                // present.
                if (hintPrefix != null && hint != null) {
                    hint = hintPrefix + hint;
                }
                if (hintSuffix != null && hint != null) {
                    hint = hint + hintSuffix;
                }

                if(hint != null) {
                    // The same lowercase and HTML flags that apply to the text apply to the hint.
                    if(allLowercase) {
                        hint = hint.toString().toLowerCase();
                    }
                    if(htmlText) {
                        hint = Html.fromHtml(hint.toString(), imageGetter, tagHandler);
                    }

                    textView.setHint(hint);
                }
            }

            // Non-TextView views are returned unchanged, and a null view returned by the delegate
            // passes through, which lets the inflater create the view itself.
            return view;
        }
    }
}
