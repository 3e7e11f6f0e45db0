/*
 * Reads styled attributes for views. For resource references it prefers the AppCompat resource
 * loader and falls back to the plain TypedArray readers for literal values. It also resolves
 * theme-attribute dimensions, builds an optional TextAppearance and checks the font scale against
 * two thresholds.
 */
package app.ui.styles;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.resources.TextAppearance;

public class TintTypedArrayUtils
{
  public static ColorStateList readColorStateList(Context context, TypedArray attrs, int indexAttr)
  {
    // A resource id of 0 means the attribute holds a literal value such as a raw color, so it
    // skips the AppCompat loader and falls through to the plain TypedArray read.
    if (attrs.hasValue(indexAttr)) {
      final int resId = attrs.getResourceId(indexAttr, 0);
      if (resId != 0) {
        final ColorStateList value = AppCompatResources.getColorStateList(context, resId);
        if (value != null) {
          return value;
        }
      }
    }

    // Also reached when the attribute is absent, in which case the TypedArray returns null.
    return attrs.getColorStateList(indexAttr);
  }

  /**
   * Same steps as readColorStateList, for AppCompat's TintTypedArray wrapper instead of a plain
   * TypedArray.
   */
  public static ColorStateList readColorStateListCompat(Context context, TintTypedArray attrs, int indexAttr)
  {
    if (attrs.hasValue(indexAttr)) {
      final int resId = attrs.getResourceId(indexAttr, 0);
      if (resId != 0) {
        final ColorStateList value = AppCompatResources.getColorStateList(context, resId);
        if (value != null) {
          return value;
        }
      }
    }

    return attrs.getColorStateList(indexAttr);
  }

  public static int readDimensionPixelSize(
      Context context, TypedArray attrs, int indexAttr, int defaultValue
  )
  {
    final TypedValue value = new TypedValue();
    // TypedValue is a theme attribute reference, resolve it through the theme.
    if (attrs.getValue(indexAttr, value) && value.type == TypedValue.TYPE_ATTRIBUTE) {
      // The one-element array puts the referenced attribute at index 0, which is why the next read
      // uses index 0.
      final TypedArray themeStyle =
          context.getTheme().obtainStyledAttributes(new int[] { value.data });
      final int dimension = themeStyle.getDimensionPixelSize(0, defaultValue);
      // Recycled right after the read because TypedArray instances are pooled and must not be used
      // afterwards.
      themeStyle.recycle();
      return dimension;
    }

    // Handles plain dimensions and missing attributes; defaultValue is returned when nothing is
    // set.
    return attrs.getDimensionPixelSize(indexAttr, defaultValue);
  }

  /**
   * A nonzero resource id goes through AppCompatResources first; a literal value or a null result
   * from that loader falls back to the TypedArray drawable read.
   */
  public static Drawable readDrawable(Context context, TypedArray attrs, int indexAttr)
  {
    if (attrs.hasValue(indexAttr)) {
      final int resId = attrs.getResourceId(indexAttr, 0);
      if (resId != 0) {
        final Drawable value = AppCompatResources.getDrawable(context, resId);
        if (value != null) {
          return value;
        }
      }
    }

    return attrs.getDrawable(indexAttr);
  }

  static int getAttributeIndex(TypedArray attrs, int indexAttr, int defaultAttr)
  {
    // Picks the attribute that is actually set, for example the default attribute's index when
    // indexAttr has no value.
    return attrs.hasValue(indexAttr) ? indexAttr : defaultAttr;
  }

  public static TextAppearance readTextAppearance(Context context, TypedArray attrs, int indexAttr)
  {
    if (attrs.hasValue(indexAttr)) {
      final int resId = attrs.getResourceId(indexAttr, 0);
      if (resId != 0) {
        // Only a nonzero resource id yields a TextAppearance; otherwise the result is null.
        return new TextAppearance(context, resId);
      }
    }

    return null;
  }

  public static boolean isLargeFont(Context context)
  {
    // For example, a font scale of 1.3 or 1.5 counts as large and 1.0 does not.
    return context.getResources().getConfiguration().fontScale >= 1.3f;
  }

  public static boolean isExtraLargeFont(Context context)
  {
    // Any scale of 2.0 or more also passes isLargeFont, so extra-large is a subset of large.
    return context.getResources().getConfiguration().fontScale >= 2f;
  }
}
