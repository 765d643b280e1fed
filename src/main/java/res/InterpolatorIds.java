/*
 * Holds one mutable integer identifier for the interpolator category.
 */
package res;

public abstract class InterpolatorIds {
  public static int interpolator_7f0a001d = 2131361821;
}
