/*
 * Keeps six layout identifiers as mutable public static fields, separate from the activity_main
 * identifier in AppResources.
 */
package res;

public abstract class LayoutIds {
  public static int layout_7f0b003b = 2131427387;
  public static int layout_7f0b0055 = 2131427413;
  public static int layout_7f0b0056 = 2131427414;
  public static int layout_7f0b005c = 2131427420;
  public static int layout_7f0b005d = 2131427421;
  public static int layout_7f0b005e = 2131427422;
}
