package uk.dralarix.drmylesmunroe;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of the player controls, taken from the app theme and from the toolbar theme that the
 * attribute toolbar_theme names.
 */
public final class ThemeUtils {

  private ThemeUtils() {
  }

  /**
   * The resource id the theme attribute points to, for example the style of toolbar_theme, or 0
   * when the theme does not set it.
   */
  public static int resolveAttr(Context context, int attr) {
    TypedValue value = new TypedValue();
    if (context.getTheme().resolveAttribute(attr, value, true))
      return value.resourceId;
    return 0;
  }

  /**
   * The context's theme with the given style applied on top of it.
   */
  public static Resources.Theme getTheme(Context context, int styleRes) {
    Resources.Theme theme = context.getResources().newTheme();
    theme.setTo(context.getTheme());
    theme.applyStyle(styleRes, true);
    return theme;
  }

  /**
   * The colour the theme gives its icons (colorControlNormal), white when it gives none.
   */
  public static int getIconColor(Resources.Theme theme) {
    return getColor(theme, R.attr.colorControlNormal, Color.WHITE);
  }

  /**
   * The colour halfway between the given one and the theme's background, so an indicator that is
   * off stands back from the icons; the colour itself when the theme has no background colour.
   */
  public static int blend(Resources.Theme theme, int color) {
    TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
    try {
      if (!a.hasValue(0))
        return color;
      int background = a.getColor(0, color);
      return Color.argb((Color.alpha(color) + Color.alpha(background)) / 2,
          (Color.red(color) + Color.red(background)) / 2,
          (Color.green(color) + Color.green(background)) / 2,
          (Color.blue(color) + Color.blue(background)) / 2);
    } finally {
      a.recycle();
    }
  }

  /**
   * The colour of a theme attribute of the context, for example R.attr.colorPrimary; 0 when unset.
   */
  public static int getThemeColor(Context context, int attr) {
    return getColor(context.getTheme(), attr, 0);
  }

  private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
    TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
    try {
      return a.getColor(0, defaultColor);
    } finally {
      a.recycle();
    }
  }
}
