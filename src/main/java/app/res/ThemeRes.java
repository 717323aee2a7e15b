/*
 * Holds a single theme resource id as a constant.
 */
package app.res;

public final class ThemeRes {
  public static final int themeId = 2130903040;
}
