/*
 * Integer resource ids for four layouts, kept as compile-time constants.
 */
package app.res;

public final class LayoutRes {
  public static final int layoutDialog = 2131558660;
  public static final int layoutMain = 2131558404;
  public static final int layoutSettings = 2131558647;
  public static final int layoutStatus = 2131558659;
}
