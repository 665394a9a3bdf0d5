package uk.dralarix.drmylesmunroe;

import android.content.Context;

public final class AppNames {

  private AppNames() {
  }

  /**
   * The name that stands in the share text when no track gives one. The screens pass -1 (no
   * track), and every index gives the app's name.
   */
  public static String get(Context context, int index) {
    return context.getString(R.string.app_name);
  }
}
